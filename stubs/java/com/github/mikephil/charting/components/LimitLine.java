/*
 * Settings are stored as given, whereas the library clamps line width and text size and converts
 * both from dp to pixels.
 */
package com.github.mikephil.charting.components;

import android.graphics.Color;
import android.graphics.DashPathEffect;

/** Stand-in for MPAndroidChart 2.x (no registry serves it): a labelled line at one value. */
public class LimitLine extends ComponentBase {
    public final float limit;
    public final String label;
    public int lineColor = Color.RED;
    public float lineWidth = 2f;
    public float textSize = 10f;
    public DashPathEffect dash;

    public LimitLine(float limit, String label) {
        this.limit = limit;
        this.label = label;
    }

    public void setLineColor(int color) {
        this.lineColor = color;
    }

    public void setLineWidth(float width) {
        this.lineWidth = width;
    }

    public void setTextSize(float size) {
        this.textSize = size;
    }

    public void enableDashedLine(float lineLength, float spaceLength, float phase) {
        dash = new DashPathEffect(new float[] {lineLength, spaceLength}, phase);
    }
}
