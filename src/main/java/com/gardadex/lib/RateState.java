package com.gardadex.lib;

/**
 * Whether the rating prompt has finished. The prompt (com.lib.rate.RateDialogAct) sets it when
 * it closes, whichever way; the home polls it to finish after the prompt, then clears it.
 */
public class RateState {

    /**
     * The field is volatile, so a poll on any thread sees the latest value the prompt set.
     */
    private static volatile boolean finished;

    public static boolean isFinished() {
        return finished;
    }

    public static void setFinished(boolean value) {
        finished = value;
    }
}
