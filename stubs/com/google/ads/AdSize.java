// Stand-in for the AdMob SDK (com.google.ads, 6.x): an ad service, not rebuilt. Only what
// ru.prinotix.ads.AdNetwork calls.
package com.google.ads;

/**
 * Size of a banner in dp.
 */
public class AdSize {

    /** A width that stretches the banner over the whole screen. */
    public static final int FULL_WIDTH = -1;

    public static final AdSize BANNER = new AdSize(320, 50);
    public static final AdSize IAB_MRECT = new AdSize(300, 250);
    public static final AdSize IAB_BANNER = new AdSize(468, 60);
    public static final AdSize IAB_LEADERBOARD = new AdSize(728, 90);

    private final int width;
    private final int height;

    public AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
