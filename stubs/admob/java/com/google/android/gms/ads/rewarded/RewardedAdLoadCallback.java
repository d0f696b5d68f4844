/*
 * Stand-in for the Google Mobile Ads SDK, which no registry here serves: only what
 * AgsAdMobHelper calls, doing the plain work on the main looper with no network.
 */
package com.google.android.gms.ads.rewarded;

import com.google.android.gms.ads.LoadAdError;

public abstract class RewardedAdLoadCallback {
    public void onAdLoaded(RewardedAd ad) {
    }

    public void onAdFailedToLoad(LoadAdError error) {
    }
}
