// Stand-in for Huawei's face analyzer (outside code): reports the faces found in the frame's
// pixels.
package hmsface;

import java.util.ArrayList;
import java.util.List;

import facepixels.FacePixels;
import hmsframe.HmsFrame;
import com.huawei.hmf.tasks.Task;

public class HmsFaceAnalyzer {
    private final HmsFaceAnalyzerSetting setting;

    public HmsFaceAnalyzer(HmsFaceAnalyzerSetting setting) {
        this.setting = setting;
    }

    public Task<List<HmsFace>> analyseFrame(HmsFrame frame) {
        if (frame == null) {
            return new Task<>(null, new IllegalArgumentException("No frame to analyse"));
        }
        List<HmsFace> faces = new ArrayList<>();
        for (FacePixels.Face face : FacePixels.find(frame.getPixels(), frame.getWidth(), frame.getHeight())) {
            faces.add(new HmsFace(face));
        }
        return new Task<>(faces, null);
    }
}
