package com.github.mikephil.charting.components;

/** Stand-in for MPAndroidChart 2.x (no registry serves it): the legend of the data set labels. */
public class Legend extends ComponentBase {
}
