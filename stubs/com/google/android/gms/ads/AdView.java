/*
 * Stand-in for Google Play services' com.google.android.gms.ads.AdView. This is a stand-in: own
 * code written from the app's callers, not copied or recalled from the library's source.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * A banner slot. No ad service is rebuilt here, so a load never fills: the view stays empty
 * (it takes no room when wrapped) and the listener hears {@link AdListener#onAdFailedToLoad(int)}
 * with {@link AdRequest#ERROR_CODE_NO_FILL}, posted on the main looper, as a real load answers
 * later and never from inside {@code loadAd}.
 */
public class AdView extends FrameLayout {

    private AdSize adSize;
    private String adUnitId;
    private AdListener adListener;

    public AdView(Context context) {
        super(context);
    }

    public void setAdSize(AdSize adSize) {
        // The size can be set again here, unlike the library, which throws IllegalStateException
        // on a second call.
        this.adSize = adSize;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    /**
     * Starts a load; it fails with no fill. The listener set at the time of the answer is told.
     */
    public void loadAd(AdRequest request) {
        AdRequest.failLater(() -> adListener);
    }
}
