/*
 * Checks the ID-card guide overlay by drawing it into bitmaps of its own size and reading back
 * pixels, the prompt texts drawn, the session flags and the toasts. EkycSession holds static
 * fields that the overlay reads and resets during each draw, so the test sets them right before a
 * draw and tearDown puts them back for later tests. A Canvas subclass records every drawText call
 * in texts, so the last prompt drawn can be asserted. A graphic added before the later draws
 * counts its calls in graphicDraws and paints a red square at the origin.
 */
package com.obrarel.ekyc110.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import cameraview.Graphic;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import util.EkycSession;

/**
 * The ID guide overlay in a window, drawn frame after frame: corners, prompt per
 * side, in-frame flag, the "fit your IC" toast on the eleventh miss in a row, the scale factor
 * once the preview size is known, and the graphics added to it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h1280dp-mdpi") // a screen wide enough that the 150 px corner arms do not meet
public class GraphicOverlayOCRTest {
    /**
     * Every string the overlay draws, in order, across all draws of the test; the last entry is
     * the prompt from the latest draw.
     */
    private final List<String> texts = new ArrayList<>();
    /**
     * Bumped by the added graphic's draw, showing the overlay calls its graphics during a draw.
     */
    private int graphicDraws;

    /**
     * EkycSession fields are static and outlive the test, so they go back to the values other
     * tests expect.
     */
    @After
    public void tearDown() {
        EkycSession.currentSide = "FRONT";
        EkycSession.frontInFrame = false;
        EkycSession.backInFrame = false;
        EkycSession.scaleFactor = 1f;
    }

    @Test
    public void drawsGuidePromptToastAndGraphics() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        GraphicOverlayOCR overlay = new GraphicOverlayOCR(activity, null);
        activity.setContentView(overlay);
        // Lets the pending layout pass run, so getWidth and getHeight are real sizes and not zero.
        ShadowLooper.idleMainLooper();
        int width = overlay.getWidth();
        int height = overlay.getHeight();
        assertTrue(width > 0 && height > 0);

        EkycSession.currentSide = "FRONT";
        EkycSession.frontInFrame = true;
        // A value no real scale would take, so an unchanged -1 after the draw shows the overlay
        // computed nothing without a preview size.
        EkycSession.scaleFactor = -1f;
        Bitmap frame = draw(overlay);
        // Box 90% x 40% of the view, centred: its corners are green, the middle of its top edge is not.
        int startX = width / 2 - width * 90 / 100 / 2;
        // Uses integer division, so with a 1280 px high view the box is 512 px high and starts at
        // 640 - 256 = 384.
        int startY = height / 2 - height * 40 / 100 / 2;
        int endX = width / 2 + width * 90 / 100 / 2;
        int endY = height / 2 + height * 40 / 100 / 2;
        // Points 50 px along each arm from a corner lie on the 150 px corner strokes.
        assertEquals(Color.GREEN, frame.getPixel(startX, startY + 50));
        assertEquals(Color.GREEN, frame.getPixel(startX + 50, startY));
        assertEquals(Color.GREEN, frame.getPixel(endX - 1, endY - 50));
        // The top edge midway between the corners is not on an arm, so only the corners are drawn,
        // not a full rectangle.
        assertNotEquals(Color.GREEN, frame.getPixel(width / 2, startY));
        assertEquals("Hold your Front IC here.", texts.get(texts.size() - 1));
        // The draw consumed the in-frame flag, so each frame must set it again.
        assertFalse(EkycSession.frontInFrame);
        assertEquals(-1f, EkycSession.scaleFactor, 0f); // preview size not known yet

        // A preview twice the view's width gives the 0.5 scale asserted below, for example 800 /
        // 1600.
        overlay.setPreviewSize(width * 2, height);
        overlay.add(new Graphic(overlay) {
            @Override
            public void draw(Canvas canvas) {
                graphicDraws++;
                Paint paint = new Paint();
                paint.setColor(Color.RED);
                // The square runs from scaled 0 to scaled 20, so pixel (5,5) lies inside it once
                // it is drawn.
                canvas.drawRect(scaleX(0), scaleY(0), scaleX(20), scaleY(20), paint);
            }
        });
        // Draws two to ten, with no one setting frontInFrame, stay below the count that raises the
        // toast.
        for (int i = 2; i <= 10; i++) {
            draw(overlay);
        }
        assertNull(ShadowToast.getLatestToast());
        frame = draw(overlay); // the eleventh miss in a row
        assertEquals("Please fit your IC to the green box.", ShadowToast.getTextOfLatestToast());
        assertEquals(0.5f, EkycSession.scaleFactor, 0f);
        assertTrue(graphicDraws > 0);
        // The red square was painted over the overlay in the same frame, so the graphics are drawn
        // after the guide or at least not covered at the origin.
        assertEquals(Color.RED, frame.getPixel(5, 5));

        EkycSession.currentSide = "BACK";
        EkycSession.backInFrame = true;
        // The same draw with the BACK side picks the back prompt and resets backInFrame, not
        // frontInFrame.
        draw(overlay);
        assertEquals("Hold your Back IC here.", texts.get(texts.size() - 1));
        assertFalse(EkycSession.backInFrame);
    }

    /** One draw of the overlay on a bitmap of its size; the texts drawn are kept. */
    private Bitmap draw(GraphicOverlayOCR overlay) {
        // ARGB_8888 keeps exact colour values, so getPixel can be compared with Color.GREEN and
        // Color.RED.
        Bitmap bitmap = Bitmap.createBitmap(overlay.getWidth(), overlay.getHeight(), Bitmap.Config.ARGB_8888);
        overlay.draw(new Canvas(bitmap) {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                // Records before drawing, so a text counts even if nothing visible reaches the
                // bitmap.
                texts.add(text);
                super.drawText(text, x, y, paint);
            }
        });
        return bitmap;
    }
}
