package com.github.mikephil.charting.components;

import android.graphics.Color;

/** Stand-in for MPAndroidChart 2.x (no registry serves it): what the chart's parts share. */
public abstract class ComponentBase {
    public int textColor = Color.BLACK;

    public void setTextColor(int color) {
        this.textColor = color;
    }
}
