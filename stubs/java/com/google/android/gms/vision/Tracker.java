package com.google.android.gms.vision;

/** Stand-in for Google Play services vision, which no registry here serves; the camera is a device. */
public class Tracker<T> {
    public void onNewItem(int id, T item) {
    }

    public void onUpdate(Detector.Detections<T> detections, T item) {
    }

    public void onMissing(Detector.Detections<T> detections) {
    }

    public void onDone() {
    }
}
