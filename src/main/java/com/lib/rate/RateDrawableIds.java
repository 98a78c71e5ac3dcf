/*
 * Holds the drawable resource IDs the rating dialog uses, copied from the module's generated R
 * class.
 */
package com.lib.rate;

public final class RateDrawableIds {
	public static final int bg_act_rate = R.drawable.bg_act_rate;
	public static final int bg_rate = R.drawable.bg_rate;
	public static final int bg_star_empty = R.drawable.bg_star_empty;
	public static final int bg_star_filled = R.drawable.bg_star_filled;

	/**
	 * Unfilled star images, which RateDialogAct sets on the stars after the tapped one.
	 */
	public static final int ic_star_1 = R.drawable.ic_star_1;
	public static final int ic_star_2 = R.drawable.ic_star_2;
	public static final int ic_star_3 = R.drawable.ic_star_3;
	public static final int ic_star_4 = R.drawable.ic_star_4;
	public static final int ic_star_5 = R.drawable.ic_star_5;

	/**
	 * Filled star images, set on every star up to and including the tapped one.
	 */
	public static final int ic_star_sel_1 = R.drawable.ic_star_sel_1;
	public static final int ic_star_sel_2 = R.drawable.ic_star_sel_2;
	public static final int ic_star_sel_3 = R.drawable.ic_star_sel_3;
	public static final int ic_star_sel_4 = R.drawable.ic_star_sel_4;
	public static final int ic_star_sel_5 = R.drawable.ic_star_sel_5;
}
