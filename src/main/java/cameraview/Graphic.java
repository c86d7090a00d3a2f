/*
 * Base for items a GraphicOverlay draws; its onDraw calls draw on each item while holding the
 * overlay's lock, after refreshing the factors that scaleX and scaleY multiply by.
 */
package cameraview;

import android.graphics.Canvas;

/**
 * One item drawn by a GraphicOverlay. Subclasses draw in view coordinates; scaleX/scaleY turn
 * preview coordinates into view coordinates with the overlay's scale factors.
 */
public abstract class Graphic {
    private final GraphicOverlay overlay;

    protected Graphic(GraphicOverlay overlay) {
        this.overlay = overlay;
    }

    public abstract void draw(Canvas canvas);

    public float scaleX(float x) {
        return x * overlay.widthScaleFactor;
    }

    public float scaleY(float y) {
        return y * overlay.heightScaleFactor;
    }
}
