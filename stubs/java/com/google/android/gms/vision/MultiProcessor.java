package com.google.android.gms.vision;

/** Stand-in for Google Play services vision, which no registry here serves; the camera is a device. */
public class MultiProcessor<T> implements Detector.Processor<T> {
    private final Factory<T> factory;

    private MultiProcessor(Factory<T> factory) {
        this.factory = factory;
    }

    public interface Factory<T> {
        Tracker<T> create(T item);
    }

    public static class Builder<T> {
        private final Factory<T> factory;

        public Builder(Factory<T> factory) {
            this.factory = factory;
        }

        public MultiProcessor<T> build() {
            return new MultiProcessor<>(factory);
        }
    }
}
