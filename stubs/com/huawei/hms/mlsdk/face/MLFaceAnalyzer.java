// Stand-in for Huawei's face analyzer (outside code): reports the faces found in the frame's
// pixels.
package com.huawei.hms.mlsdk.face;

import java.util.ArrayList;
import java.util.List;

import facepixels.FacePixels;
import com.huawei.hms.mlsdk.common.MLFrame;
import com.huawei.hmf.tasks.Task;

public class MLFaceAnalyzer {
    private final MLFaceAnalyzerSetting setting;

    public MLFaceAnalyzer(MLFaceAnalyzerSetting setting) {
        this.setting = setting;
    }

    public Task<List<MLFace>> asyncAnalyseFrame(MLFrame frame) {
        if (frame == null) {
            return new Task<>(null, new IllegalArgumentException("No frame to analyse"));
        }
        // The faces are found here, before the call returns; the HMS analyzer works in the
        // background.
        List<MLFace> faces = new ArrayList<>();
        for (FacePixels.Face face : FacePixels.find(frame.getPixels(), frame.getWidth(), frame.getHeight())) {
            faces.add(new MLFace(face));
        }
        return new Task<>(faces, null);
    }
}
