/*
 * Reports ready only when each added detector is, and builds even with no detectors added, where
 * the library throws a RuntimeException.
 */
package com.google.android.gms.vision;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for Google Play services vision, which no registry here serves; the camera is a device. */
public class MultiDetector extends Detector<Object> {
    private final List<Detector<?>> detectors;

    private MultiDetector(List<Detector<?>> detectors) {
        this.detectors = detectors;
    }

    @Override
    public boolean isOperational() {
        for (Detector<?> detector : detectors)
            if (!detector.isOperational())
                return false;
        return true;
    }

    public static class Builder {
        private final List<Detector<?>> detectors = new ArrayList<>();

        public Builder add(Detector<?> detector) {
            detectors.add(detector);
            return this;
        }

        public MultiDetector build() {
            return new MultiDetector(detectors);
        }
    }
}
