/*
 * Stand-in for MPAndroidChart's com.github.mikephil.charting.formatter.IValueFormatter
 * (3.0.x API). This is a stand-in: own code written from the app's callers, not copied or
 * recalled from the library's source.
 */
package com.github.mikephil.charting.formatter;

import com.github.mikephil.charting.data.Entry;

/**
 * Turns a plotted value into the label drawn above its point.
 */
public interface IValueFormatter {

    String getFormattedValue(float value, Entry entry, int dataSetIndex);
}
