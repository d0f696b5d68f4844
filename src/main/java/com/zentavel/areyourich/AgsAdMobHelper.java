/*
 * Wraps the Google Mobile Ads SDK behind static calls that the game's activity makes in order:
 * init starts the SDK and preloads one interstitial and one rewarded ad, wrapWithBanner puts the
 * game view under a bottom banner, and the lifecycle calls pause, resume and destroy that banner.
 * Each full-screen ad is cached in a single static field, taken out when shown and reloaded after
 * it closes or fails to show, so at most one of each is held. The shared adsDisabled flag gates
 * the banner and interstitials but not rewarded ads, and ad and view work is posted to the main
 * looper.
 */
package com.zentavel.areyourich;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;

/**
 * Google AdMob helper for the native Android build of "Are You Rich?".
 * - Banner ad bottom, persistent
 * - Interstitial ads
 * - Rewarded video ads
 * - respects the ads-disabled flag for banner and interstitial ads
 */
public final class AgsAdMobHelper {

    private static final String TAG = "AgsAdMob";

    // ====== AdMob IDS ======
    public static final String APP_ID                  = "YOUR_ADMOB_APP_ID";
    public static final String BANNER_UNIT_ID          = "YOUR_BANNER_AD_UNIT_ID";
    public static final String INTERSTITIAL_UNIT_ID    = "YOUR_INTERSTITIAL_AD_UNIT_ID";
    public static final String REWARDED_UNIT_ID        = "YOUR_REWARDED_AD_UNIT_ID";

    /**
     * All ad loading, showing and banner view changes are posted here so they run on the UI thread
     * whatever thread the caller is on.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Fallback activity for showInterstitial and showRewarded when they are passed null; set by
     * init and wrapWithBanner and cleared by onDestroy.
     */
    private static volatile Activity hostActivity;
    private static volatile boolean  initialized = false;
    /**
     * Read by the preload, show and lifecycle methods at call time, so a change takes effect on
     * the next call without touching ads already cached.
     */
    private static volatile boolean  adsDisabled = false;

    /**
     * Set only when wrapWithBanner actually creates a banner; stays null when ads were disabled at
     * that time.
     */
    private static volatile AdView           bannerView;
    /**
     * Single-slot caches where null means nothing is loaded; the show methods null them before
     * displaying, so a cached ad is used once.
     */
    private static volatile InterstitialAd   interstitialAd;
    private static volatile RewardedAd       rewardedAd;

    private AgsAdMobHelper() {}

    /**
     * Later calls skip SDK initialization and only refresh the host activity and the flag, then
     * preload whichever full-screen ads are missing; each preload returns at once when its ad is
     * already cached.
     */
    public static void init(Activity activity, boolean shouldDisableAds) {
        hostActivity = activity;
        adsDisabled  = shouldDisableAds;
        if (initialized) {
            if (!adsDisabled) {
                preloadInterstitial(activity);
                preloadRewarded(activity);
            }
            return;
        }
        // Marked before the SDK call, so a second init arriving while the SDK is still starting
        // takes the early-return path instead of initializing again.
        initialized = true;
        try {
            MobileAds.initialize(activity, status -> {
                Log.i(TAG, "AdMob SDK initialized for Are You Rich?");
                // The flag is read again inside the posted task, so a setAdsDisabled(true) made
                // while the SDK was starting stops both preloads.
                mainHandler.post(() -> {
                    if (!adsDisabled) {
                        preloadInterstitial(activity);
                        preloadRewarded(activity);
                    }
                });
            });
        } catch (Throwable t) {
            Log.w(TAG, "AdMob init error: " + t.getMessage());
        }
    }

    /**
     * Returns a new root to use as the content view: the game view fills it and, unless ads are
     * disabled, a standard banner is laid over its bottom centre, covering part of the game view
     * rather than shrinking it.
     */
    public static FrameLayout wrapWithBanner(Activity activity, View gameView, boolean shouldDisableAds) {
        hostActivity = activity;
        adsDisabled  = shouldDisableAds;
        FrameLayout root = new FrameLayout(activity);
        root.addView(gameView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        // With ads disabled no AdView is made here, so a later setAdsDisabled(false) has no banner
        // to show.
        if (!shouldDisableAds) {
            try {
                AdView banner = new AdView(activity);
                banner.setAdSize(AdSize.BANNER);
                banner.setAdUnitId(BANNER_UNIT_ID);
                FrameLayout.LayoutParams bannerLp = new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.WRAP_CONTENT,
                        FrameLayout.LayoutParams.WRAP_CONTENT,
                        Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
                root.addView(banner, bannerLp);
                banner.loadAd(new AdRequest.Builder().build());
                bannerView = banner;
            } catch (Throwable t) {
                Log.w(TAG, "Banner load error: " + t.getMessage());
            }
        }
        return root;
    }

    /**
     * The flag changes at once on the calling thread, while the banner hide or show and its pause
     * or resume are posted, since views must be changed on the UI thread; an interstitial already
     * cached stays cached and is refused by showInterstitial while disabled.
     */
    public static void setAdsDisabled(boolean shouldDisable) {
        adsDisabled = shouldDisable;
        mainHandler.post(() -> {
            if (bannerView != null) {
                bannerView.setVisibility(shouldDisable ? View.GONE : View.VISIBLE);
                try { if (shouldDisable) bannerView.pause(); else bannerView.resume(); } catch (Throwable ignored) {}
            }
        });
    }

    public static void onResume() {
        // A disabled banner stays paused across resume so it is not running while hidden.
        if (bannerView != null && !adsDisabled) {
            try { bannerView.resume(); } catch (Throwable ignored) {}
        }
    }

    public static void onPause() {
        if (bannerView != null) {
            try { bannerView.pause(); } catch (Throwable ignored) {}
        }
    }

    /**
     * Drops the banner and the host activity reference; the cached interstitial and rewarded ads
     * are kept.
     */
    public static void onDestroy() {
        if (bannerView != null) {
            try { bannerView.destroy(); } catch (Throwable ignored) {}
            bannerView = null;
        }
        hostActivity = null;
    }

    public static void preloadInterstitial(Context ctx) {
        // Returns without loading while disabled or when an ad is already cached; a failed load
        // leaves the field null, so the next call tries again.
        if (adsDisabled || interstitialAd != null || ctx == null) return;
        mainHandler.post(() -> {
            try {
                // The application context is used so the load does not hold on to the passed
                // activity.
                InterstitialAd.load(ctx.getApplicationContext(), INTERSTITIAL_UNIT_ID,
                        new AdRequest.Builder().build(),
                        new InterstitialAdLoadCallback() {
                            @Override public void onAdLoaded(InterstitialAd ad) {
                                interstitialAd = ad;
                                Log.i(TAG, "Interstitial ready");
                            }
                            @Override public void onAdFailedToLoad(LoadAdError err) {
                                interstitialAd = null;
                                Log.w(TAG, "Interstitial failed: " + err.getMessage());
                            }
                        });
            } catch (Throwable t) { Log.w(TAG, "Interstitial preload err: " + t.getMessage()); }
        });
    }

    public static void preloadRewarded(Context ctx) {
        // Unlike preloadInterstitial this ignores adsDisabled, so rewarded ads keep loading when
        // other ads are off.
        if (rewardedAd != null || ctx == null) return;
        mainHandler.post(() -> {
            try {
                RewardedAd.load(ctx.getApplicationContext(), REWARDED_UNIT_ID,
                        new AdRequest.Builder().build(),
                        new RewardedAdLoadCallback() {
                            @Override public void onAdLoaded(RewardedAd ad) {
                                rewardedAd = ad;
                                Log.i(TAG, "Rewarded ad ready");
                            }
                            @Override public void onAdFailedToLoad(LoadAdError err) {
                                rewardedAd = null;
                                Log.w(TAG, "Rewarded failed: " + err.getMessage());
                            }
                        });
            } catch (Throwable t) { Log.w(TAG, "Rewarded preload err: " + t.getMessage()); }
        });
    }

    /**
     * Returns true only when a cached ad is handed to the SDK; onClosed then runs after the ad is
     * dismissed or fails to show, and in every other case it is posted right away so the caller
     * can carry on.
     */
    public static boolean showInterstitial(Activity activity, Runnable onClosed) {
        Activity target = (activity != null) ? activity : hostActivity;
        if (adsDisabled || target == null) {
            if (onClosed != null) mainHandler.post(onClosed);
            return false;
        }
        InterstitialAd ad = interstitialAd;
        // With nothing cached, a load is started for next time and the caller continues without an
        // ad.
        if (ad == null) {
            preloadInterstitial(target);
            if (onClosed != null) mainHandler.post(onClosed);
            return false;
        }
        // Cleared before display, so a second call while this ad is up finds nothing and cannot
        // show the same ad twice.
        interstitialAd = null;
        mainHandler.post(() -> {
            ad.setFullScreenContentCallback(new FullScreenContentCallback() {
                @Override public void onAdDismissedFullScreenContent() {
                    // Dismissal and failure both reload before running onClosed, so a fresh ad is
                    // on its way whichever way this one ended.
                    preloadInterstitial(target);
                    if (onClosed != null) onClosed.run();
                }
                @Override public void onAdFailedToShowFullScreenContent(AdError err) {
                    preloadInterstitial(target);
                    if (onClosed != null) onClosed.run();
                }
            });
            ad.show(target);
        });
        return true;
    }

    /**
     * Not gated by adsDisabled. Returns true when a cached ad is shown; onEarned runs when the SDK
     * reports the reward, and onNotAvailable runs when there is no activity, no loaded ad, the ad
     * fails to show, or it is dismissed without a reward.
     */
    public static boolean showRewarded(Activity activity, Runnable onEarned, Runnable onNotAvailable) {
        Activity target = (activity != null) ? activity : hostActivity;
        if (target == null) {
            if (onNotAvailable != null) mainHandler.post(onNotAvailable);
            return false;
        }
        RewardedAd ad = rewardedAd;
        if (ad == null) {
            preloadRewarded(target);
            // The user sees a short loading toast while a new ad loads and has to ask again once
            // it is ready.
            mainHandler.post(() -> {
                Toast.makeText(target, "Loading video ad, please try again in a moment...", Toast.LENGTH_SHORT).show();
                if (onNotAvailable != null) onNotAvailable.run();
            });
            return false;
        }
        rewardedAd = null;
        // One-element array so the reward listener can set a flag that the dismiss callback reads;
        // a plain local boolean could not be assigned from inside these inner classes.
        boolean[] granted = { false };
        mainHandler.post(() -> {
            ad.setFullScreenContentCallback(new FullScreenContentCallback() {
                @Override public void onAdDismissedFullScreenContent() {
                    preloadRewarded(target);
                    // Example: watched to the end, granted becomes true and onEarned runs, so
                    // dismissal skips onNotAvailable; closed early, granted stays false and
                    // dismissal runs onNotAvailable.
                    if (!granted[0] && onNotAvailable != null) onNotAvailable.run();
                }
                @Override public void onAdFailedToShowFullScreenContent(AdError err) {
                    preloadRewarded(target);
                    if (onNotAvailable != null) onNotAvailable.run();
                }
            });
            ad.show(target, new OnUserEarnedRewardListener() {
                @Override public void onUserEarnedReward(RewardItem item) {
                    granted[0] = true;
                    if (onEarned != null) onEarned.run();
                }
            });
        });
        return true;
    }
}
