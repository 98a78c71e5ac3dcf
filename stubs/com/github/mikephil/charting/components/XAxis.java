/*
 * Stand-in for MPAndroidChart's com.github.mikephil.charting.components.XAxis
 * (3.0.x API). This is a stand-in: own code written from the app's callers, not copied or
 * recalled from the library's source.
 */
package com.github.mikephil.charting.components;

/**
 * The chart's X axis. The stand-in chart draws no axis lines, grid or labels: it only keeps the
 * settings.
 */
public class XAxis extends AxisBase {
}
