/*
 * Checks that the ad helper runs the callback the game waits on: the close of an interstitial, the
 * reward of a rewarded ad, and the close even when ads are switched off.
 */
package com.zentavel.areyourich;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {

    @Test
    public void interstitialAndRewardedAdsRunTheirCallbacks() {
        Device d = Device.launch();
        boolean[] closed = { false }, earned = { false }, missed = { false };

        // showInterstitial returns true when it shows an ad, and the close callback is checked
        // only after pump(50), so it may arrive later than the call.
        assertTrue(AgsAdMobHelper.showInterstitial(d.activity, () -> closed[0] = true));
        d.pump(50);
        assertTrue(closed[0]);

        // Only one of the two rewarded callbacks should run, and here it is the reward one.
        assertTrue(AgsAdMobHelper.showRewarded(d.activity, () -> earned[0] = true, () -> missed[0] = true));
        d.pump(50);
        assertTrue(earned[0]);
        assertFalse(missed[0]);
    }

    @Test
    public void disabledAdsShowNoInterstitialButStillClose() {
        Device d = Device.launch();
        boolean[] closed = { false };
        // With ads off nothing is shown and false comes back, but the close callback still runs,
        // so a flow that waits on it goes on.
        AgsAdMobHelper.setAdsDisabled(true);
        assertFalse(AgsAdMobHelper.showInterstitial(d.activity, () -> closed[0] = true));
        d.pump(50);
        assertTrue(closed[0]);
    }
}
