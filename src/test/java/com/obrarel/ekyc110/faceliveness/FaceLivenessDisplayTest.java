/*
 * Checks that the video preview screen plays the recorded video passed to it statically, returns
 * it with the liveness data on submit, and closes at once when no video was set. setVideoResult
 * must be called before the screen starts, because the screen reads it on creation. ScreenRig
 * starts the screen, waits for it to finish and reads its result.
 */
package com.obrarel.ekyc110.faceliveness;

import static com.obrarel.ekyc110.ScreenRig.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.VideoView;

import com.obrarel.ekyc110.ScreenRig;
import com.otaliastudios.cameraview.VideoResult;

import ekyc.R;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FaceLivenessDisplayTest {
    @Rule
    public final ScreenRig rig = new ScreenRig();

    @Test
    public void videoPlaysAndSubmitReturnsLivenessWithVideoPath() throws Exception {
        // An absolute file, so the URI the player got can be compared exactly.
        File video = new File("stubs/camera/face.mp4").getAbsoluteFile();
        FaceLivenessDisplay.setVideoResult(new VideoResult(video, false));
        FaceLivenessDisplay screen = start(FaceLivenessDisplay.class, new Intent());
        VideoView player = screen.findViewById(R.id.video);
        assertEquals(Uri.fromFile(video).toString(), shadowOf(player).getVideoURIString());
        screen.findViewById(R.id.playOverlay).performClick();
        assertTrue(player.isPlaying());
        // Tapping the overlay starts playback and hides the overlay.
        assertEquals(View.GONE, screen.findViewById(R.id.playOverlay).getVisibility());

        screen.findViewById(R.id.submitButton).performClick();
        waitFinished(screen);
        // The result carries the same path the video was given, next to the liveness data.
        assertEquals(video.getPath(), result().get("videoPath").getAsString());
        assertTrue(result().getAsJsonObject("data").get("livenessDetected").getAsBoolean());
    }

    @Test
    public void withoutAVideoTheScreenClosesAtOnce() {
        FaceLivenessDisplay.setVideoResult(null);
        // A null video finishes the screen during start, before any view is used.
        assertTrue(start(FaceLivenessDisplay.class, new Intent()).isFinishing());
    }
}
