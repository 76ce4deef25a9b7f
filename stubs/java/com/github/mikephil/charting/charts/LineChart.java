/*
 * Draws a plain line chart. onDraw maps each entry through range, xOf and yOf into the padded
 * view, then draws the left-axis labels, x labels, limit lines, each data set's path and circles,
 * legend labels and the description. On ACTION_DOWN, onTouchEvent sends the nearest entry to the
 * listener.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.github.mikephil.charting.utils.Highlight;

/**
 * Stand-in for MPAndroidChart 2.x's LineChart (no registry serves the library): draws each data
 * set as a line over the x labels, with the left axis' limit lines, and on a touch tells the
 * listener the nearest entry.
 */
public class LineChart extends View {
    private static final float PAD = 32f;

    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();
    private final XAxis xAxis = new XAxis();
    private final Legend legend = new Legend();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private LineData data;
    private String description;
    private OnChartValueSelectedListener listener;

    public LineChart(Context context) {
        super(context);
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public Legend getLegend() {
        return legend;
    }

    public void setData(LineData data) {
        this.data = data;
        invalidate();
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void notifyDataSetChanged() {
        invalidate();
    }

    public void clear() {
        data = null;
        invalidate();
    }

    public void setOnChartValueSelectedListener(OnChartValueSelectedListener listener) {
        this.listener = listener;
    }

    /** The lowest and highest value shown: entries, limit lines and the axis' spaces. */
    private float[] range() {
        float min = Float.MAX_VALUE, max = -Float.MAX_VALUE;
        for (LineDataSet set : data.dataSets)
            for (Entry e : set.yVals) {
                min = Math.min(min, e.getVal());
                max = Math.max(max, e.getVal());
            }
        for (LimitLine line : axisLeft.limitLines) {
            min = Math.min(min, line.limit);
            max = Math.max(max, line.limit);
        }
        if (min > max)
            return new float[] {0f, 1f};
        if (axisLeft.startAtZero)
            min = Math.min(0f, min);
        float span = max == min ? 1f : max - min;
        return new float[] {min - span * axisLeft.spaceBottom / 100f, max + span * axisLeft.spaceTop / 100f};
    }

    private float xOf(int index) {
        int n = Math.max(1, data.xVals.size() - 1);
        return PAD + (getWidth() - 2 * PAD) * index / n;
    }

    private float yOf(float value, float[] range) {
        return getHeight() - PAD - (getHeight() - 2 * PAD) * (value - range[0]) / (range[1] - range[0]);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // With no data, this stub draws nothing, unlike MPAndroidChart, which shows its no-data
        // text.
        if (data == null)
            return;
        float[] range = range();
        paint.setStyle(Paint.Style.FILL);
        paint.setTextSize(20f);
        if (axisLeft.drawLabels) {
            paint.setColor(axisLeft.textColor);
            for (int i = 0; i <= axisLeft.labelCount; i++) {
                float value = range[0] + (range[1] - range[0]) * i / Math.max(1, axisLeft.labelCount);
                String text = axisLeft.valueFormatter != null ? axisLeft.valueFormatter.getFormattedValue(value)
                        : String.format("%.1f", value);
                canvas.drawText(text, 0, yOf(value, range), paint);
            }
        }
        paint.setColor(xAxis.textColor);
        for (int i = 0; i < data.xVals.size(); i++)
            canvas.drawText(data.xVals.get(i), xOf(i), getHeight() - 4, paint);
        for (LimitLine line : axisLeft.limitLines) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(line.lineColor);
            paint.setStrokeWidth(line.lineWidth);
            paint.setPathEffect(line.dash);
            float y = yOf(line.limit, range);
            canvas.drawLine(PAD, y, getWidth() - PAD, y, paint);
            paint.setPathEffect(null);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(line.textColor);
            paint.setTextSize(line.textSize);
            canvas.drawText(line.label, PAD, y - 4, paint);
        }
        for (int s = 0; s < data.dataSets.size(); s++) {
            LineDataSet set = data.dataSets.get(s);
            Path path = new Path();
            for (int i = 0; i < set.yVals.size(); i++) {
                Entry e = set.yVals.get(i);
                if (i == 0)
                    path.moveTo(xOf(e.getXIndex()), yOf(e.getVal(), range));
                else
                    path.lineTo(xOf(e.getXIndex()), yOf(e.getVal(), range));
            }
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(2f);
            paint.setColor(set.color);
            canvas.drawPath(path, paint);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(set.circleColor);
            for (Entry e : set.yVals)
                canvas.drawCircle(xOf(e.getXIndex()), yOf(e.getVal(), range), set.circleSize, paint);
            paint.setColor(legend.textColor);
            paint.setTextSize(20f);
            canvas.drawText(set.label, PAD + s * 160, 20, paint);
        }
        if (description != null)
            canvas.drawText(description, getWidth() - PAD - paint.measureText(description), getHeight() - 24, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() != MotionEvent.ACTION_DOWN || data == null || listener == null)
            return super.onTouchEvent(event);
        float[] range = range();
        Entry nearest = null;
        int nearestSet = -1;
        double best = Double.MAX_VALUE;
        for (int s = 0; s < data.dataSets.size(); s++)
            for (Entry e : data.dataSets.get(s).yVals) {
                double d = Math.hypot(xOf(e.getXIndex()) - event.getX(), yOf(e.getVal(), range) - event.getY());
                if (d < best) {
                    best = d;
                    nearest = e;
                    nearestSet = s;
                }
            }
        if (nearest == null)
            listener.onNothingSelected();
        else
            listener.onValueSelected(nearest, nearestSet, new Highlight());
        return true;
    }
}
