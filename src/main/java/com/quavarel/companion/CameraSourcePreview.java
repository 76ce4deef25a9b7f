/*
 * Puts a full-size SurfaceView beneath its other children and, on start, runs the given
 * CameraSource on that surface. Each GraphicOverlay child then gets the preview size, so graphics
 * in frame coordinates scale to the view.
 */
package com.quavarel.companion;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import com.google.android.gms.vision.CameraSource;

/**
 * Shows a camera source's frames on a surface, under the GraphicOverlay it holds.
 */
public class CameraSourcePreview extends FrameLayout {
    private final SurfaceView mSurfaceView;
    private CameraSource mCameraSource;

    public CameraSourcePreview(Context context, AttributeSet attrs) {
        super(context, attrs);
        mSurfaceView = new SurfaceView(context);
        // Index 0 keeps the surface under children from the layout, such as the overlay.
        addView(mSurfaceView, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void start(CameraSource cameraSource) {
        mCameraSource = cameraSource;
        // A null source only clears the stored one, so a later stop does nothing.
        if (cameraSource == null)
            return;
        cameraSource.start(mSurfaceView.getHolder());
        // The size is read after start, once the source has chosen it.
        for (int i = 0; i < getChildCount(); i++)
            if (getChildAt(i) instanceof GraphicOverlay)
                ((GraphicOverlay) getChildAt(i)).setCameraInfo(cameraSource.getPreviewWidth(), cameraSource.getPreviewHeight());
    }

    public void stop() {
        if (mCameraSource != null)
            mCameraSource.stop();
    }
}
