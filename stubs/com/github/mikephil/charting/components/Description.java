/*
 * Stand-in for MPAndroidChart's com.github.mikephil.charting.components.Description
 * (3.0.x API). This is a stand-in: own code written from the app's callers, not copied or
 * recalled from the library's source.
 */
package com.github.mikephil.charting.components;

/**
 * The chart's description. The stand-in chart does not draw it; it only keeps whether it is enabled.
 */
public class Description extends ComponentBase {
}
