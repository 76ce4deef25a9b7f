package com.google.android.gms.vision.barcode;

import android.graphics.Rect;

/** Stand-in for Google Play services vision, which no registry here serves; the camera is a device. */
public class Barcode {
    public String rawValue;
    private final Rect boundingBox = new Rect();

    public Rect getBoundingBox() {
        return boundingBox;
    }
}
