/*
 * Holds axis settings as plain fields for a chart to read.
 */
package com.github.mikephil.charting.components;

import com.github.mikephil.charting.utils.ValueFormatter;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for MPAndroidChart 2.x (no registry serves it): a value axis and its limit lines. */
public class YAxis extends ComponentBase {
    public final List<LimitLine> limitLines = new ArrayList<>();
    public boolean startAtZero = true;
    public float spaceTop = 10f;
    public float spaceBottom = 10f;
    public boolean drawLabels = true;
    public boolean drawGridLines = true;
    public int labelCount = 6;
    public ValueFormatter valueFormatter;

    public void setStartAtZero(boolean startAtZero) {
        this.startAtZero = startAtZero;
    }

    public void setSpaceTop(float percent) {
        this.spaceTop = percent;
    }

    public void setSpaceBottom(float percent) {
        this.spaceBottom = percent;
    }

    public void setDrawLabels(boolean enabled) {
        this.drawLabels = enabled;
    }

    public void setDrawGridLines(boolean enabled) {
        this.drawGridLines = enabled;
    }

    /**
     * The count is kept as given; the library clamps it to between 2 and 25.
     */
    public void setLabelCount(int count) {
        this.labelCount = count;
    }

    public void setValueFormatter(ValueFormatter formatter) {
        this.valueFormatter = formatter;
    }

    public void addLimitLine(LimitLine line) {
        limitLines.add(line);
    }
}
