/*
 * Stand-in for the Google Mobile Ads SDK, which no registry here serves: only what
 * AgsAdMobHelper calls, doing the plain work on the main looper with no network.
 */
package com.google.android.gms.ads;

import com.google.android.gms.ads.rewarded.RewardItem;

public interface OnUserEarnedRewardListener {
    void onUserEarnedReward(RewardItem item);
}
