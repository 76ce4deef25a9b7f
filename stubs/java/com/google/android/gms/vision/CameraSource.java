package com.google.android.gms.vision;

import android.content.Context;
import android.view.SurfaceHolder;

/** Stand-in for Google Play services vision, which no registry here serves; the camera is a device. */
public class CameraSource {
    public static final int CAMERA_FACING_BACK = 0;
    private int width, height;
    private SurfaceHolder holder;

    private CameraSource() {
    }

    /** Shows the camera's frames in the holder; this stand-in has no camera to read. */
    public void start(SurfaceHolder holder) {
        this.holder = holder;
    }

    public void stop() {
        holder = null;
    }

    public void release() {
        stop();
    }

    public int getPreviewWidth() {
        return width;
    }

    public int getPreviewHeight() {
        return height;
    }

    public static class Builder {
        private final CameraSource source = new CameraSource();

        public Builder(Context context, Detector<?> detector) {
        }

        public Builder setFacing(int facing) {
            return this;
        }

        public Builder setRequestedPreviewSize(int width, int height) {
            source.width = width;
            source.height = height;
            return this;
        }

        public Builder setRequestedFps(float fps) {
            return this;
        }

        public CameraSource build() {
            return source;
        }
    }
}
