package com.github.mikephil.charting.utils;

/** Stand-in for MPAndroidChart 2.x (no registry serves it): the entry a touch selected. */
public class Highlight {
}
