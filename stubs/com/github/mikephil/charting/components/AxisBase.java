/*
 * Stand-in for MPAndroidChart's com.github.mikephil.charting.components.AxisBase
 * (3.0.x API). This is a stand-in: own code written from the app's callers, not copied or
 * recalled from the library's source.
 */
package com.github.mikephil.charting.components;

/**
 * An axis: its lines and, when set, fixed bounds. Without a bound the chart uses the data's.
 */
public abstract class AxisBase extends ComponentBase {

    private boolean drawGridLines = true;
    private boolean drawAxisLine = true;
    private Float axisMinimum;
    private Float axisMaximum;

    public void setDrawGridLines(boolean enabled) {
        this.drawGridLines = enabled;
    }

    public void setDrawAxisLine(boolean enabled) {
        this.drawAxisLine = enabled;
    }

    public void setAxisMinimum(float min) {
        this.axisMinimum = min;
    }

    public void setAxisMaximum(float max) {
        this.axisMaximum = max;
    }

    /**
     * The set minimum, else the given data minimum.
     */
    public float getAxisMinimum(float dataMin) {
        return axisMinimum != null ? axisMinimum : dataMin;
    }

    /**
     * The set maximum, else the given data maximum.
     */
    public float getAxisMaximum(float dataMax) {
        return axisMaximum != null ? axisMaximum : dataMax;
    }
}
