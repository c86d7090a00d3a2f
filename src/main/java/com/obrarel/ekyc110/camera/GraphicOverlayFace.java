/*
 * Subclass of GraphicOverlay with no added behaviour; the constructor forwards context and
 * attributes unchanged.
 */
package com.obrarel.ekyc110.camera;

import android.content.Context;
import android.util.AttributeSet;

import cameraview.GraphicOverlay;

public class GraphicOverlayFace extends GraphicOverlay {

    public GraphicOverlayFace(Context context, AttributeSet attrs) {
        super(context, attrs);

    }
}
