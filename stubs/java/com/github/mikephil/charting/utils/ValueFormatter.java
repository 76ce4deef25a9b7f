package com.github.mikephil.charting.utils;

/** Stand-in for MPAndroidChart 2.x (no registry serves it): turns a value into its label. */
public interface ValueFormatter {
    String getFormattedValue(float value);
}
