/*
 * Decides on each app launch whether to start the rating prompt, using a launch counter and flags
 * kept in RatePrefs.
 */
package com.lib.rate;

import android.content.Context;
import android.content.Intent;

public class RateLauncher {
    public static boolean shouldShowRate(Context context, int launch, int stillLate, int firstTime, int nextTime) {
        if (context == null) {
            return false;
        }
        if (RatePrefs.isRated(context)) {
            return false;
        }

        boolean show = false;
        boolean never = false;
        int openCount = RatePrefs.getOpenCount(context);
        boolean isRateLater = RatePrefs.isRateLater(context);

        // Comparisons use the count read before this increment. The stored count stops growing at
        // 20, so thresholds above 21 never match.
        if (openCount < 20) {
            RatePrefs.setOpenCount(context, openCount + 1);
        }

        // Branches are tried in order, the first match wins, and a negative threshold disables its
        // branch. Example: with launch 3 on a fresh install, the third call matches when the
        // stored count is 2.
        if (launch >= 0 && RatePrefs.isFirstLaunch(context) && openCount == launch - 1) {
            RatePrefs.setFirstLaunch(context, false);
            show = true;
        } else if (firstTime >= 0 && isRateLater && openCount == firstTime - 1) {
            RatePrefs.setRateLater(context, false);
            show = true;
        } else if (nextTime >= 0 && openCount == nextTime - 1) {
            show = true;
        } else if (stillLate >= 0 && openCount == stillLate) {
            show = true;
            never = true;
        }

        if (show) {
            // The other branches reset the counter, so their thresholds count again from this
            // prompt. The stillLate branch leaves it running.
            if (!never) {
                RatePrefs.setOpenCount(context, 0);
            }
            context.startActivity(new Intent(context, RateDialogAct.class));
            return true;
        } else {
            return false;
        }
    }
}
