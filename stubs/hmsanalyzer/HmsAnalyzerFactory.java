// Stand-in for Huawei's analyzer factory (outside code).
package hmsanalyzer;

import hmsface.HmsFaceAnalyzer;
import hmsface.HmsFaceAnalyzerSetting;

public final class HmsAnalyzerFactory {
    private static final HmsAnalyzerFactory INSTANCE = new HmsAnalyzerFactory();

    private HmsAnalyzerFactory() {
    }

    public static HmsAnalyzerFactory getInstance() {
        return INSTANCE;
    }

    public HmsFaceAnalyzer getFaceAnalyzer(HmsFaceAnalyzerSetting setting) {
        return new HmsFaceAnalyzer(setting);
    }
}
