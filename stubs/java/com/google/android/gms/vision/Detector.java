package com.google.android.gms.vision;

/** Stand-in for Google Play services vision, which no registry here serves; the camera is a device. */
public abstract class Detector<T> {
    private Processor<T> processor;

    public void setProcessor(Processor<T> processor) {
        this.processor = processor;
    }

    /** The stand-in needs no native parts, so it is always ready. */
    public boolean isOperational() {
        return true;
    }

    public interface Processor<T> {
    }

    public static class Detections<T> {
    }
}
