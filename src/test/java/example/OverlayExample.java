/*
 * Sizes a CameraSourcePreview with a GraphicOverlay inside it and draws a caller-defined graphic.
 * start tells the overlay the 640x480 frame size, and BoxGraphic maps its preview-frame
 * coordinates through Graphic's scaleX and scaleY. After measure and layout at 1280x1280, the
 * overlay is drawn into a bitmap, and the printed pixel checks show where the scaled box landed.
 */
package example;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import cameraview.CameraSourcePreview;
import cameraview.Graphic;
import cameraview.GraphicOverlay;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Example: a caller of the cameraview library. A 640x480 preview is shown in a 1280x1280 area,
 * an overlay inside it draws a box given in preview coordinates, scaled to the view.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OverlayExample {

    /** The caller's graphic: a red box around a region found in the preview frame. */
    static class BoxGraphic extends Graphic {
        /**
         * The edges are in preview-frame pixels; draw converts them to view pixels.
         */
        private final float left, top, right, bottom;

        BoxGraphic(GraphicOverlay overlay, float left, float top, float right, float bottom) {
            super(overlay);
            this.left = left;
            this.top = top;
            this.right = right;
            this.bottom = bottom;
        }

        @Override
        public void draw(Canvas canvas) {
            // A new Paint uses the default fill style, so the box is drawn filled.
            Paint paint = new Paint();
            paint.setColor(Color.RED);
            canvas.drawRect(scaleX(left), scaleY(top), scaleX(right), scaleY(bottom), paint);
        }
    }

    @Test
    public void run() {
        Context context = RuntimeEnvironment.getApplication();
        CameraSourcePreview preview = new CameraSourcePreview(context, null);
        GraphicOverlay overlay = new GraphicOverlay(context, null);
        // The overlay is a child of the preview, so laying out the preview gives the overlay its
        // size.
        preview.addView(overlay);

        // Gives the frame size that the overlay's scaling is based on; it is set before layout and
        // before the graphic is added.
        preview.start(640, 480, overlay);
        overlay.add(new BoxGraphic(overlay, 100, 100, 300, 200));
        int size = View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY);
        // Measure and layout must come before the bitmap is made, because an unlaid-out view has
        // zero width and createBitmap rejects a zero size.
        preview.measure(size, size);
        preview.layout(0, 0, 1280, 1280);

        Bitmap bitmap = Bitmap.createBitmap(overlay.getWidth(), overlay.getHeight(), Bitmap.Config.ARGB_8888);
        // Draws straight into a bitmap-backed canvas, so no window or screen is needed.
        overlay.draw(new Canvas(bitmap));
        System.out.println("overlay " + overlay.getWidth() + "x" + overlay.getHeight()
                + ", pixel (400,300) red: " + (bitmap.getPixel(400, 300) == Color.RED)
                + ", pixel (100,100) red: " + (bitmap.getPixel(100, 100) == Color.RED));

        overlay.clear(); // the next frame's results replace these
    }
}
