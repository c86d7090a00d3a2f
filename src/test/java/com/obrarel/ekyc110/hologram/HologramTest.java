/*
 * Records with the Hologram screen while the camera shows a strip cut from the ID front. The
 * result must give a video path ending in videoHologram.mp4 and three confidences as JSON numbers.
 * Each label must be highlighted exactly when its confidence is above 30. Because setUp crops the
 * image, the hibiscus confidence must be zero while at least one other confidence passes.
 */
package com.obrarel.ekyc110.hologram;

import static com.obrarel.ekyc110.ScreenRig.*;
import static org.junit.Assert.*;

import android.content.Intent;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.obrarel.ekyc110.ScreenRig;

import java.io.File;
import java.util.Locale;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import res.ColorRes;
import res.ViewIdRes;

@RunWith(RobolectricTestRunner.class)
public class HologramTest {
    @Rule
    public final ScreenRig rig = new ScreenRig();

    @Before
    public void setUp() throws Exception {
        // The ID front's lower strip: its map and lines, without the hibiscus row.
        File seen = File.createTempFile("card", ".png");
        // getSubimage takes x 0, y 300, width 640 and height 100, and the strip is written to a
        // temporary PNG that the camera property points to.
        ImageIO.write(ImageIO.read(new File("stubs/camera/id_front.png")).getSubimage(0, 300, 640, 100), "png", seen);
        System.setProperty("ekyc.camera.image", seen.getPath());
    }

    @Test
    public void recordingGivesVideoAndConfidencesAndHighlightsLabels() throws Exception {
        // The default locale is saved so it can be restored once the screen has finished.
        Locale locale = Locale.getDefault();
        Locale.setDefault(Locale.GERMANY); // a decimal comma must not reach the JSON
        Hologram screen = start(Hologram.class, new Intent());
        screen.findViewById(ViewIdRes.recordButton).performClick();
        // Recording and analysis may take long, so the wait allows up to 60 seconds.
        waitFor(screen::isFinishing, 60_000);
        Locale.setDefault(locale);

        JsonObject data = result().getAsJsonObject("data");
        assertTrue(data.get("videoPath").getAsString().endsWith("videoHologram.mp4"));
        int highlight = screen.getColor(ColorRes.highlight);
        // A delta of 0 means the hibiscus confidence must be exactly zero.
        assertEquals(0, data.get("hibiscusConfidence").getAsFloat(), 0);
        int over = 0;
        String[] names = {"hibiscusConfidence", "lineConfidence", "mapConfidence"};
        int[] labels = {ViewIdRes.hibiscusLabel, ViewIdRes.lineLabel, ViewIdRes.mapLabel};
        // For each label, the highlight colour must be set exactly when its confidence exceeds 30.
        // For example, 42.5 must be highlighted, and 30 or 12 must not.
        for (int i = 0; i < 3; i++) {
            boolean isOver = data.get(names[i]).getAsFloat() > 30;
            over += isOver ? 1 : 0;
            assertEquals(names[i], isOver, ((TextView) screen.findViewById(labels[i])).getCurrentTextColor() == highlight);
        }
        // At least one of the map and line confidences must pass the threshold.
        assertTrue(over > 0);
    }
}
