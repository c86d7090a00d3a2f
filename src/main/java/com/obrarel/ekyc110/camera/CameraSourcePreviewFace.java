/*
 * Subclass of CameraSourcePreview that adds no behaviour; its constructor only forwards the
 * context and layout attributes to the parent.
 */
package com.obrarel.ekyc110.camera;

import android.content.Context;
import android.util.AttributeSet;

import cameraview.CameraSourcePreview;

public class CameraSourcePreviewFace extends CameraSourcePreview
{
    public CameraSourcePreviewFace(Context context, AttributeSet attributeSet)
    {
        super(context, attributeSet);
    }
}
