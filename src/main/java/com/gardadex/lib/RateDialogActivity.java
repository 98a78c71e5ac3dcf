package com.gardadex.lib;

/**
 * The names the rating prompt stores its state under. The prompt itself is
 * com.lib.rate.RateDialogAct, which keeps that state through com.lib.rate.RatePrefs; these are
 * the same file and launch-counter key (RatePrefs keeps them private).
 */
public final class RateDialogActivity {

    /**
     * The SharedPreferences file of the rating prompt.
     */
    public static final String PREF_NAME = "pref_rate_mrh";

    /**
     * The launch counter in that file (an int).
     */
    public static final String KEY_LAUNCH_TIMES = "pref_rate_open";

    /**
     * This class only holds names. The strings must stay equal to the ones RatePrefs uses, or the
     * counter is read from a different file or key.
     */
    private RateDialogActivity() {
    }
}
