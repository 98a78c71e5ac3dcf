/*
 * Holds the string resource IDs for the prompt. RateDialogAct reads rate_thanks for its toast.
 */
package com.lib.rate;

public final class RateStringIds {
	public static final int rate_close = R.string.rate_close;
	public static final int rate_content = R.string.rate_content;
	public static final int rate_late = R.string.rate_late;
	public static final int rate_thanks = R.string.rate_thanks;
}
