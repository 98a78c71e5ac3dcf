/*
 * Stand-in for Google Play services' com.google.android.gms.ads.AdSize. This is a stand-in:
 * own code written from the app's callers, not copied or recalled from the library's source.
 */
package com.google.android.gms.ads;

/**
 * The size of a banner slot, in dp.
 */
public final class AdSize {

    /**
     * The standard banner, 320 x 50 dp.
     */
    public static final AdSize BANNER = new AdSize(320, 50);

    /**
     * The medium rectangle, 300 x 250 dp.
     */
    public static final AdSize MEDIUM_RECTANGLE = new AdSize(300, 250);

    private final int width;
    private final int height;

    private AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    @Override
    public String toString() {
        return width + "x" + height;
    }
}
