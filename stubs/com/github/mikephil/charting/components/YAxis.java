/*
 * Stand-in for MPAndroidChart's com.github.mikephil.charting.components.YAxis
 * (3.0.x API). This is a stand-in: own code written from the app's callers, not copied or
 * recalled from the library's source.
 */
package com.github.mikephil.charting.components;

/**
 * The chart's Y axis. The stand-in chart draws no axis lines, grid or labels: it keeps the
 * settings and uses the left axis's bounds to place the points.
 */
public class YAxis extends AxisBase {
}
