/*
 * Stand-in for MPAndroidChart's com.github.mikephil.charting.interfaces.datasets.ILineDataSet
 * (3.0.x API). This is a stand-in: own code written from the app's callers, not copied or
 * recalled from the library's source.
 */
package com.github.mikephil.charting.interfaces.datasets;

import android.graphics.drawable.Drawable;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.IValueFormatter;

/**
 * A line's entries and look, as the chart reads them to draw it.
 */
public interface ILineDataSet {

    int getEntryCount();

    Entry getEntryForIndex(int index);

    float getXMin();

    float getXMax();

    float getYMin();

    float getYMax();

    /**
     * The line colour.
     */
    int getColor();

    /**
     * The line width, in dp.
     */
    float getLineWidth();

    boolean isDrawCirclesEnabled();

    boolean isDrawFilledEnabled();

    /**
     * Drawn under the line when filling; null to fill with {@link #getFillColor()}.
     */
    Drawable getFillDrawable();

    int getFillColor();

    /**
     * The value labels' text size, in dp.
     */
    float getValueTextSize();

    int getValueTextColor();

    /**
     * Null when none was set: the chart then writes the plain value.
     */
    IValueFormatter getValueFormatter();
}
