/*
 * Stand-in for MPAndroidChart's com.github.mikephil.charting.data.LineDataSet
 * (3.0.x API). This is a stand-in: own code written from the app's callers, not copied or
 * recalled from the library's source.
 */
package com.github.mikephil.charting.data;

import android.graphics.Color;
import android.graphics.drawable.Drawable;

import com.github.mikephil.charting.formatter.IValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.ArrayList;
import java.util.List;

/**
 * A line: its entries (in x order, as given) and how it is drawn.
 */
public class LineDataSet implements ILineDataSet {

    private final String label;
    private List<Entry> values;
    private float xMin;
    private float xMax;
    private float yMin;
    private float yMax;

    private int color = Color.DKGRAY;
    private float lineWidth = 1f;
    private boolean drawCircles = true;
    private boolean drawFilled;
    private Drawable fillDrawable;
    private int fillColor = Color.LTGRAY;
    private float valueTextSize = 10f;
    private int valueTextColor = Color.BLACK;
    private IValueFormatter valueFormatter;

    public LineDataSet(List<Entry> values, String label) {
        this.label = label;
        setValues(values);
    }

    /**
     * Replaces the entries and recomputes their bounds.
     */
    public void setValues(List<Entry> values) {
        this.values = values != null ? values : new ArrayList<Entry>();
        xMin = Float.MAX_VALUE;
        xMax = -Float.MAX_VALUE;
        yMin = Float.MAX_VALUE;
        yMax = -Float.MAX_VALUE;
        for (Entry entry : this.values) {
            xMin = Math.min(xMin, entry.getX());
            xMax = Math.max(xMax, entry.getX());
            yMin = Math.min(yMin, entry.getY());
            yMax = Math.max(yMax, entry.getY());
        }
    }

    /**
     * Whether each point gets a dot; true by default.
     */
    public void setDrawCircles(boolean enabled) {
        this.drawCircles = enabled;
    }

    /**
     * Whether the area under the line is filled; false by default.
     */
    public void setDrawFilled(boolean filled) {
        this.drawFilled = filled;
    }

    public void setColor(int color) {
        this.color = color;
    }

    /**
     * In dp.
     */
    public void setLineWidth(float width) {
        // The width is kept as given in this stub, unlike MPAndroidChart, which clamps it to
        // between 0.2 and 10 dp.
        this.lineWidth = width;
    }

    /**
     * In dp.
     */
    public void setValueTextSize(float size) {
        this.valueTextSize = size;
    }

    public void setValueTextColor(int color) {
        this.valueTextColor = color;
    }

    public void setValueFormatter(IValueFormatter formatter) {
        this.valueFormatter = formatter;
    }

    public void setFillDrawable(Drawable drawable) {
        this.fillDrawable = drawable;
    }

    public void setFillColor(int color) {
        this.fillColor = color;
        this.fillDrawable = null;
    }

    @Override
    public int getEntryCount() {
        return values.size();
    }

    @Override
    public Entry getEntryForIndex(int index) {
        return values.get(index);
    }

    @Override
    public float getXMin() {
        return xMin;
    }

    @Override
    public float getXMax() {
        return xMax;
    }

    @Override
    public float getYMin() {
        return yMin;
    }

    @Override
    public float getYMax() {
        return yMax;
    }

    @Override
    public int getColor() {
        return color;
    }

    @Override
    public float getLineWidth() {
        return lineWidth;
    }

    @Override
    public boolean isDrawCirclesEnabled() {
        return drawCircles;
    }

    @Override
    public boolean isDrawFilledEnabled() {
        return drawFilled;
    }

    @Override
    public Drawable getFillDrawable() {
        return fillDrawable;
    }

    @Override
    public int getFillColor() {
        return fillColor;
    }

    @Override
    public float getValueTextSize() {
        return valueTextSize;
    }

    @Override
    public int getValueTextColor() {
        return valueTextColor;
    }

    @Override
    public IValueFormatter getValueFormatter() {
        // Gives null when no formatter was set in this stub, unlike MPAndroidChart, which then
        // returns its default formatter; the stub chart then labels the point with String.valueOf
        // of its y.
        return valueFormatter;
    }

    @Override
    public String toString() {
        return "LineDataSet " + label + ", " + values.size() + " entries";
    }
}
