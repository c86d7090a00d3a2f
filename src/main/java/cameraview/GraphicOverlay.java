/*
 * Draws a list of graphics over the camera preview and maps preview coordinates to its own size.
 * setPreviewSize, add and clear change state under lock and then call postInvalidate, which may be
 * called from any thread; onDraw recomputes the scale factors and draws every graphic while
 * holding the same lock.
 */
package cameraview;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * A view drawn over a camera preview. It holds graphics (boxes, labels) and draws them on each
 * draw, with scale factors that map preview coordinates to view coordinates.
 */
public class GraphicOverlay extends View {
    /**
     * Guards the graphics list and the preview size, so a change made on another thread never
     * interleaves with a draw.
     */
    protected final Object lock = new Object();
    protected final List<Graphic> graphics = new ArrayList<>();
    protected int previewWidth;
    protected int previewHeight;
    protected float widthScaleFactor = 1.0f;
    protected float heightScaleFactor = 1.0f;

    public GraphicOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Sets the size of the camera preview the graphics' coordinates refer to. */
    public void setPreviewSize(int width, int height) {
        synchronized (lock) {
            previewWidth = width;
            previewHeight = height;
        }
        postInvalidate();
    }

    public void add(Graphic graphic) {
        synchronized (lock) {
            graphics.add(graphic);
        }
        postInvalidate();
    }

    public void clear() {
        synchronized (lock) {
            graphics.clear();
        }
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        synchronized (lock) {
            // Without a preview size the factors keep their last values, 1.0 at first; a
            // 1080-pixel-wide canvas over a 480-pixel-wide preview gives a width factor of 2.25.
            if (previewWidth != 0 && previewHeight != 0) {
                widthScaleFactor = (float) canvas.getWidth() / previewWidth;
                heightScaleFactor = (float) canvas.getHeight() / previewHeight;
            }
            for (Graphic graphic : graphics) {
                graphic.draw(canvas);
            }
        }
    }
}
