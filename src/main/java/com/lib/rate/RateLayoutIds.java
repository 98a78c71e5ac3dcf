/*
 * Holds the layout ID that RateDialogAct passes to setContentView.
 */
package com.lib.rate;

public final class RateLayoutIds {
    public static final int activity_rate = R.layout.activity_rate;
}
