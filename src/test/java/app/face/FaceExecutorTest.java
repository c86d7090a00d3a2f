/*
 * Checks FaceExecutor under Robolectric: the option bit mask toJniOptions builds from a
 * FaceConfig, face detection on decoded bitmap frames, and refusal of a raw byte frame that is too
 * short.
 */
package app.face;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.graphics.BitmapFactory;
import android.os.RemoteException;

import detection.ContourResult;
import detection.FaceConfig;
import detection.FaceResult;
import detection.FrameInput;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FaceExecutorTest {

    @Test
    public void optionBitsFollowTheConfig() {
        FaceConfig config = new FaceConfig();
        assertEquals(0, FaceExecutor.toJniOptions(config));
        // The flag value isn't shifted in: 12 gives bits 64 and 128, and 2 gives 8128, which is
        // every bit from 64 through 4096.
        config.featureFlags = 12;
        assertEquals(64 | 128, FaceExecutor.toJniOptions(config));
        config.featureFlags = 2;
        assertEquals(8128, FaceExecutor.toJniOptions(config));

        config = new FaceConfig();
        // Tracking adds bit 1 plus a mode bit: 262144 for mode 0, 524288 for mode 1 and none for
        // mode 2.
        config.trackingEnabled = true;
        assertEquals(1 + 262144, FaceExecutor.toJniOptions(config));
        config.trackingMode = 1;
        assertEquals(1 + 524288, FaceExecutor.toJniOptions(config));
        config.trackingMode = 2;
        assertEquals(1, FaceExecutor.toJniOptions(config));

        config = new FaceConfig();
        config.keyPointMode = 1;
        config.shapeMode = 2;
        config.poseEnabled = false;
        config.maxSizeFaceOnly = true;
        // These four settings together give bits 4, 8, 16 and 32; the test doesn't tie each bit to
        // one setting.
        assertEquals(4 | 8 | 16 | 32, FaceExecutor.toJniOptions(config));
    }

    private static FrameInput frame(String image) throws Exception {
        // Image paths resolve against the working directory.
        byte[] png = Files.readAllBytes(Path.of("stubs/camera", image));
        return new FrameInput(BitmapFactory.decodeByteArray(png, 0, png.length));
    }

    @Test
    public void bitmapFrameGivesFacesWithContoursAndLandmarks() throws Exception {
        List<?> faces = FaceExecutor.detectFaces(frame("face_straight.png"));
        assertEquals(1, faces.size());
        FaceResult face = (FaceResult) faces.get(0);
        assertTrue(face.width > 50 && face.height > 50);
        ContourResult outline = face.faceContours.get(0);
        assertEquals(outline.getPointArray().length, outline.getPoints().size());
        assertFalse(outline.getPoints().isEmpty());
        assertTrue(face.landmarks.size() >= 2);

        // An image with no face gives an empty list rather than null.
        assertTrue(FaceExecutor.detectFaces(frame("face_none.png")).isEmpty());
    }

    @Test
    public void shortByteFrameIsRefused() {
        // A 640 by 480 frame of 640*480 = 307200 bytes counts as too short, so detectFaces must
        // throw RemoteException.
        assertThrows(RemoteException.class, () -> FaceExecutor.detectFaces(new FrameInput(new byte[640 * 480], 640, 480)));
    }
}
