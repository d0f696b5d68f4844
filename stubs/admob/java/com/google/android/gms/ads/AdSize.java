/*
 * Stand-in for the Google Mobile Ads SDK, which no registry here serves: only what
 * AgsAdMobHelper calls, doing the plain work on the main looper with no network.
 */
package com.google.android.gms.ads;

public final class AdSize {
    /** The standard 320 x 50 dp banner. */
    public static final AdSize BANNER = new AdSize(320, 50);

    final int widthDp;
    final int heightDp;

    private AdSize(int widthDp, int heightDp) {
        this.widthDp = widthDp;
        this.heightDp = heightDp;
    }
}
