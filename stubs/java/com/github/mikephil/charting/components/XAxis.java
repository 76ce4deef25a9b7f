package com.github.mikephil.charting.components;

/** Stand-in for MPAndroidChart 2.x (no registry serves it): the axis of x labels. */
public class XAxis extends ComponentBase {
}
