/*
 * Sizes a SurfaceView camera preview to the preview's aspect ratio and gives every child the same
 * top-left rectangle, so an overlay added as a child lines up with the picture. start stores the
 * preview size, hands it to the overlay so its scale factors use the same size, then requests a
 * layout that onLayout carries out.
 */
package cameraview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;
import android.view.ViewGroup;

/**
 * A ViewGroup that shows a camera preview in a SurfaceView, with the preview's aspect ratio,
 * and lays out its other children (e.g. a GraphicOverlay) over it at the same size.
 */
public class CameraSourcePreview extends ViewGroup {
    private final SurfaceView surfaceView;
    /**
     * Zero until start runs; while either size is zero, onLayout gives the children the full view
     * size.
     */
    private int previewWidth;
    private int previewHeight;

    public CameraSourcePreview(Context context, AttributeSet attrs) {
        super(context, attrs);
        surfaceView = new SurfaceView(context);
        addView(surfaceView);
    }

    public SurfaceView getSurfaceView() {
        return surfaceView;
    }

    /** Starts showing a preview of the given size; the overlay (may be null) draws over it. */
    public void start(int width, int height, GraphicOverlay overlay) {
        previewWidth = width;
        previewHeight = height;
        if (overlay != null) {
            overlay.setPreviewSize(width, height);
        }
        requestLayout();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int layoutWidth = right - left;
        int layoutHeight = bottom - top;
        int childWidth = layoutWidth;
        int childHeight = layoutHeight;
        // Fits the preview's aspect ratio to the width, or to the height when that is too tall.
        if (previewWidth != 0 && previewHeight != 0) {
            // E.g. a 1080x1920 view with a 480x640 preview gives 1080x1440; a 1080x600 view with a
            // 640x480 preview first gives 810, too tall, so it becomes 800x600.
            childHeight = (int) ((float) layoutWidth / previewWidth * previewHeight);
            if (childHeight > layoutHeight) {
                childHeight = layoutHeight;
                childWidth = (int) ((float) layoutHeight / previewHeight * previewWidth);
            }
        }
        for (int i = 0; i < getChildCount(); ++i) {
            // Children are anchored at the top-left corner, not centered, so spare space stays at
            // the right or bottom.
            getChildAt(i).layout(0, 0, childWidth, childHeight);
        }
    }
}
