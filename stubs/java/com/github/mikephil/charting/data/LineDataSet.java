/*
 * Holds one line's entries and its look as plain fields for a chart to read.
 */
package com.github.mikephil.charting.data;

import android.graphics.Color;

import com.github.mikephil.charting.utils.ValueFormatter;

import java.util.List;

/** Stand-in for MPAndroidChart 2.x (no registry serves it): the entries of one line and its look. */
public class LineDataSet {
    public final List<Entry> yVals;
    public final String label;
    public int color = Color.BLUE;
    public int circleColor = Color.BLUE;
    public int fillColor = Color.BLUE;
    public int fillAlpha = 85;
    public float circleSize = 4f;
    public boolean drawFilled;
    public boolean drawValues = true;
    public ValueFormatter valueFormatter;

    public LineDataSet(List<Entry> yVals, String label) {
        this.yVals = yVals;
        this.label = label;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public void setCircleColor(int color) {
        this.circleColor = color;
    }

    public void setFillColor(int color) {
        this.fillColor = color;
    }

    public void setFillAlpha(int alpha) {
        this.fillAlpha = alpha;
    }

    /**
     * The size is kept as given; the library converts it from dp to pixels.
     */
    public void setCircleSize(float size) {
        this.circleSize = size;
    }

    public void setDrawFilled(boolean filled) {
        this.drawFilled = filled;
    }

    public void setDrawValues(boolean enabled) {
        this.drawValues = enabled;
    }

    public void setValueFormatter(ValueFormatter formatter) {
        this.valueFormatter = formatter;
    }
}
