/*
 * Holds the whole state of a tap-and-buy prestige game and drives it: a per-frame simulation of a
 * spinning monument and a fixed particle pool, token purchases that raise total, daily and weekly
 * counters, and a leaderboard with a champion billboard (the spotlight). Progress lives in one
 * SharedPreferences file; the constructor loads it and rolls over expired periods before anything
 * reads the counters, and saveProgress writes it back after each change. Server calls go through
 * the api client, and their callbacks re-enter the object under its own lock, merge server numbers
 * by keeping the larger value, then save and rebuild rankings. Purchases made offline or rejected
 * by the server are queued as JSON in prefs and replayed one at a time once an online session
 * exists.
 */
package com.zentavel.areyourich;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Most state-changing methods are synchronized on this instance, and API callbacks take the same
 * lock before touching fields, so a reply arriving mid-frame cannot interleave with stepSimulation
 * or a purchase.
 */
public class VaultWorld {

    /**
     * Values for screen; in this class only stepSimulation changes it, moving from SCREEN_SPLASH
     * to SCREEN_HOME once splashTimer runs out, so other screen changes come from callers setting
     * the field.
     */
    public static final int SCREEN_SPLASH = 0;
    public static final int SCREEN_HOME = 1;
    public static final int SCREEN_SHOP = 2;
    public static final int SCREEN_RANKINGS = 3;
    public static final int SCREEN_ACCOUNT = 4;
    public static final int SCREEN_SETTINGS = 5;

    /**
     * Values for rankingsPeriod; DAILY and WEEKLY request the "daily" and "weekly" server boards,
     * while COUNTRY and GLOBAL both request "all", COUNTRY adding the player's countryCode as
     * filter instead of "ALL".
     */
    public static final int PERIOD_DAILY = 0;
    public static final int PERIOD_WEEKLY = 1;
    public static final int PERIOD_COUNTRY = 2;
    public static final int PERIOD_GLOBAL = 3;

    /**
     * One slot of the fixed particle pool: active marks a live slot, life counts up in seconds
     * until it reaches maxLife, isCoin picks the stronger gravity in stepSimulation, and r, g, b
     * are colour components between 0 and 1.
     */
    public static class Particle3D {
        public float x, y, z;
        public float vx, vy, vz;
        public float life, maxLife;
        public float size, rot, vRot;
        public float r, g, b;
        public boolean active;
        public boolean isCoin;
    }

    /**
     * One leaderboard row; score holds the figure for the tab being shown (daily, weekly or total
     * tokens) and is the only field rows sort on, rank is rewritten 1-based after sorting, and
     * isSelf marks the local player's row.
     */
    public static class RankEntry {
        public String userId;
        public String username;
        public String country;
        public int score;
        public int totalTokens;
        public int dailyTokens;
        public int weeklyTokens;
        public int rank;
        public boolean isSelf;
        public String tierName;
    }

    /**
     * Champion billboard content; the defaults act as a placeholder until prefs or a server reply
     * overwrite them, and fromServer records whether the last write came from a server reply.
     */
    public static class SpotlightInfo {
        public String userId = "";
        public String username = "EmperorKofi";
        public String country = "CI";
        /**
         * promoteSelfToSpotlight treats any message starting with this text as the placeholder and
         * replaces it, so changing this default means changing that prefix check too.
         */
        public String message = "Crown gleams eternal — claim the Vault #1 spot today!";
        public String updatedAt = "";
        public boolean fromServer = false;
    }

    public int screen = SCREEN_SPLASH;
    /**
     * Seconds the splash screen stays up; stepSimulation counts it down and switches to the home
     * screen at zero.
     */
    public float splashTimer = 1.25f;
    public float elapsedTime = 0f;

    /**
     * Yaw is in degrees and kept within 0 to 360; the velocity is degrees per second and eases
     * back toward 18 in stepSimulation after taps, drags and purchases kick it.
     */
    public float monumentYaw = 24f;
    public float monumentVelYaw = 22f;
    /**
     * tapPulse starts at 1 on a tap or purchase and decays by 2.8 per second, so it fades in about
     * 0.36 s; tierFlashTimer counts down in seconds from 2 after a tier-up.
     */
    public float tapPulse = 0f;
    public float tierFlashTimer = 0f;

    /**
     * Width used by onMonumentDrag to turn finger travel into degrees, with 320 as the floor.
     */
    public int viewportW = 1080;
    public int viewportH = 1920;

    /**
     * wealthScore is the lifetime token total and decides the tier; dailyTokens and weeklyTokens
     * are zeroed by rolloverPeriodsIfNeeded when the UTC day or ISO week key changes.
     */
    public int wealthScore = 0;
    public int dailyTokens = 0;
    public int weeklyTokens = 0;
    public double totalUsdSpent = 0;
    public int tapsCount = 0;
    /**
     * Keys for the period the counters belong to, as "yyyy-MM-dd" and "yyyy-Www";
     * applyCloudProgress only merges cloud daily or weekly counts when the cloud's key matches
     * these.
     */
    public String dailyDayKey = "";
    public String weekKey = "";
    public String countryCode = "US";

    /**
     * 0 means the rank is not yet known; myDailyRank == 1 is what makes the player the billboard
     * champion in most checks.
     */
    public int myDailyRank = 0;
    public int myGlobalRank = 0;
    public boolean soundOn = true;
    public boolean musicOn = true;
    public boolean vibOn = true;

    /**
     * Read when a rankings request starts; a reply whose period no longer matches is discarded, so
     * changing the tab and calling refreshRankings is enough to switch boards.
     */
    public int rankingsPeriod = PERIOD_DAILY;
    public float rankingsScrollY = 0f;
    public float shopScrollY = 0f;
    public boolean rankingsLoading = false;
    public String rankingsError = "";
    /**
     * True after the last rankings fetch succeeded; while it is false rebuildFallbackRankings
     * resets the leader target to the seed rows' best daily score.
     */
    public boolean rankingsLive = false;

    /** First-launch instructions overlay. */
    public boolean showOnboarding = false;
    /** Current onboarding page. */
    public int onboardingSlide = 0;

    /** Best competing score on today's leaderboard (updated from live rankings). */
    private int topOtherDailyTokens = 4200;

    /**
     * The player's own billboard text; when non-empty it replaces the spotlight message whenever
     * the player is promoted, and it is pushed to the server when the player is #1 and the
     * billboard shows something else.
     */
    public String customBillboardMsg = "";
    public SpotlightInfo spotlight = new SpotlightInfo();

    /**
     * Both lists are final and only refilled in place, so holders of the reference see updates;
     * the particle list gets its 140 slots once in the constructor and is never resized.
     */
    public final List<RankEntry> rankingsList = new ArrayList<>();
    public final List<Particle3D> particles = new ArrayList<>(140);

    /**
     * Application context, so the world can outlive the activity that created it without holding
     * on to it.
     */
    private final Context ctx;
    private final SharedPreferences prefs;
    private final UiFeedback feedback;
    private final Random rng = new Random();

    /**
     * Haptics hook; the world passes a duration in milliseconds (14 for a tap, 26 or 48 for a
     * purchase) and calls it only when vibOn is set and a non-null feedback was supplied.
     */
    public interface UiFeedback {
        void onVibrate(int milliseconds);
    }

    public final GameConfig config;
    public final SoundEngine sound;
    public final AgsApiClient api;

    /**
     * A toast is visible while toastTimer is above zero; showToast sets it to 2.9 seconds and
     * stepSimulation counts it down.
     */
    public String toastBanner = "";
    public float toastTimer = 0f;

    /**
     * Builds the world in a fixed order: preferences, config, sound and API client first, then the
     * particle pool, saved progress, period rollover, audio mute state, rankings, and finally the
     * account hookup.
     */
    public VaultWorld(Context context, UiFeedback feedback) {
        this.ctx = context.getApplicationContext();
        this.feedback = feedback;
        // The same SharedPreferences object is handed to the API client, so both classes read and
        // write one preferences file.
        this.prefs = ctx.getSharedPreferences("ags_are_you_rich_v1", Context.MODE_PRIVATE);
        this.config = GameConfig.load(ctx);
        this.sound = new SoundEngine(ctx);
        this.api = new AgsApiClient(prefs);
        for (int i = 0; i < 140; i++) particles.add(new Particle3D());

        // Loading must come before the rollover: the rollover compares today's keys with the
        // stored ones and zeroes stale counters, whereas loading afterwards would bring
        // yesterday's daily and weekly counts back.
        loadProgress();
        rolloverPeriodsIfNeeded();

        // The guide shows on every launch until completeOnboarding stores the seen flag.
        this.showOnboarding = !prefs.getBoolean("onboarding_v1_seen", false);
        sound.setMuted(!soundOn);
        sound.setMusicMuted(!musicOn);
        // The offline board is built first so the rankings screen has rows while the network
        // request is still running; a successful reply later replaces them.
        rebuildFallbackRankings();
        refreshRankings(false);
        // A session restored from prefs gets the same pending-purchase flush and sync that a fresh
        // sign-in would.
        if (api.isOnlineSession()) onAccountConnected();
    }

    /**
     * Hides the guide and stores the flag that keeps it from opening on later launches.
     */
    public synchronized void completeOnboarding() {
        showOnboarding = false;
        prefs.edit().putBoolean("onboarding_v1_seen", true).apply();
    }

    /**
     * Reopens the guide from its first page without clearing the stored flag, so it will not
     * reappear by itself on the next launch.
     */
    public synchronized void openOnboardingGuide() {
        onboardingSlide = 0;
        showOnboarding = true;
    }

    /**
     * Best daily score of any other player: set from a live daily board (at least 1) or from the
     * seed rows while offline, starting at 4200 before either has run.
     */
    public int getDailyLeaderTarget() {
        return topOtherDailyTokens;
    }

    /**
     * Chooses one sync path on sign-in: replay queued purchases if any exist; else, with no local
     * progress, pull the cloud save when the client allows it; else push guest progress. Referral
     * info and rankings are refreshed in every case.
     */
    public void onAccountConnected() {
        if (hasPendingPurchases()) flushPendingPurchases();
        else if (wealthScore <= 0 && dailyTokens <= 0) {
            if (api.shouldAutoSyncOnLaunch()) syncCloudProgress(true, false);
        } else {
            syncGuestWealthToServer();
        }
        api.fetchReferralInfo(null);
        refreshRankings(false);
    }

    /**
     * Sends local guest counters to the account, then pulls the cloud save; the pull-and-push runs
     * even if this upload fails, so a rejected upload still leaves a synced save.
     */
    private void syncGuestWealthToServer() {
        if (!api.isOnlineSession()) return;
        api.syncGuestWealth(wealthScore, dailyTokens, weeklyTokens, totalUsdSpent, countryCode, dailyDayKey, weekKey,
            new AgsApiClient.ApiCallback() {
                @Override
                public void onSuccess(JSONObject data) {
                    synchronized (VaultWorld.this) {
                        int serverTotal = data.optInt("totalTokens", wealthScore);
                        int serverDaily = data.optInt("dailyTokens", dailyTokens);
                        int serverWeekly = data.optInt("weeklyTokens", weeklyTokens);
                        // Each counter only grows: a smaller server figure leaves the local value
                        // as it is, so the merge cannot lose tokens bought on this device.
                        if (serverTotal > wealthScore) wealthScore = serverTotal;
                        if (serverDaily > dailyTokens) dailyTokens = serverDaily;
                        if (serverWeekly > weeklyTokens) weeklyTokens = serverWeekly;
                        int rank = data.optInt("dailyRank", 0);
                        if (rank > 0) myDailyRank = rank;
                        int glob = data.optInt("rank", 0);
                        if (glob > 0) myGlobalRank = glob;
                        // The champion flag wins over any numeric rank read just before it.
                        if (data.optBoolean("isDailyChampion", false)) myDailyRank = 1;
                        JSONObject bb = data.optJSONObject("championSpotlight");
                        if (bb != null && !bb.optString("message", "").isEmpty()) {
                            applySpotlightJson(bb, true);
                        }
                        saveProgress();
                        rebuildFallbackRankings();
                    }
                    // Runs outside the lock; re-sends the player's own billboard text only when
                    // the player holds #1 and the billboard currently shows a different message.
                    if (isDailyRank1() && customBillboardMsg != null
                            && !customBillboardMsg.trim().isEmpty()
                            && !customBillboardMsg.trim().equals(spotlight.message)) {
                        api.updateChampionSpotlight(customBillboardMsg.trim(), null);
                    }
                    // Pull first so the cloud save is merged before the merged snapshot is pushed
                    // back.
                    syncCloudProgress(true, false);
                    refreshRankings(false);
                }

                @Override
                public void onError(String message) {
                    syncCloudProgress(true, false);
                }
            });
    }

    public Context getContext() {
        return ctx;
    }

    /**
     * Tier and its name come purely from wealthScore through GameConfig.
     */
    public int getTierIndex() {
        return GameConfig.computeTierIndex(wealthScore);
    }

    public String getTierName() {
        return GameConfig.tierNameForScore(wealthScore);
    }

    /**
     * Threshold of the next tier; at the top tier the last threshold itself is returned, so the
     * current score is at or past the target and a progress bar reads as full.
     */
    public int getNextTierThreshold() {
        int idx = getTierIndex();
        if (idx >= GameConfig.TIER_THRESHOLDS.length - 1) {
            return GameConfig.TIER_THRESHOLDS[GameConfig.TIER_THRESHOLDS.length - 1];
        }
        return GameConfig.TIER_THRESHOLDS[idx + 1];
    }

    /**
     * The player counts as today's #1 only with some daily tokens, and then by any of: a known
     * daily rank of 1, the billboard's user id matching the signed-in id (or "local_guest" while
     * signed out), or the billboard's username matching the signed-in name, ignoring case.
     */
    public boolean isDailyRank1() {
        if (dailyTokens <= 0) return false;
        if (myDailyRank == 1) return true;
        if (spotlight.userId != null && !spotlight.userId.isEmpty()) {
            if (api.isLoggedIn() && spotlight.userId.equals(api.getUserId())) return true;
            if (!api.isLoggedIn() && "local_guest".equals(spotlight.userId)) return true;
        }
        return api.isLoggedIn() && spotlight.username != null
                && spotlight.username.equalsIgnoreCase(api.getUsername());
    }

    /**
     * Advances all time-based state by dt seconds; called once per frame, and every decay is
     * clamped at zero so a long frame cannot push a timer negative.
     */
    public synchronized void stepSimulation(float dt) {
        elapsedTime += dt;
        if (screen == SCREEN_SPLASH) {
            splashTimer -= dt;
            if (splashTimer <= 0f) screen = SCREEN_HOME;
        }
        if (toastTimer > 0f) toastTimer = Math.max(0f, toastTimer - dt);
        if (tapPulse > 0f) tapPulse = Math.max(0f, tapPulse - dt * 2.8f);
        if (tierFlashTimer > 0f) tierFlashTimer = Math.max(0f, tierFlashTimer - dt);

        // Wraps yaw into 0..360, then eases the spin rate toward 18°/s; the factor is capped at 1
        // so a long frame lands exactly on 18 instead of overshooting. Example: at dt 0.016 and
        // 120°/s, 120 + (18 − 120) × 0.0336 ≈ 116.6°/s.
        monumentYaw = (monumentYaw + monumentVelYaw * dt) % 360f;
        if (monumentYaw < 0) monumentYaw += 360f;
        monumentVelYaw += (18f - monumentVelYaw) * Math.min(1f, dt * 2.1f);

        // Expired particles are only deactivated, leaving the slot free for burstSparkles to
        // reuse; nothing is allocated per frame.
        for (int i = 0; i < particles.size(); i++) {
            Particle3D p = particles.get(i);
            if (!p.active) continue;
            p.life += dt;
            if (p.life >= p.maxLife) {
                p.active = false;
                continue;
            }
            p.x += p.vx * dt;
            p.y += p.vy * dt;
            p.z += p.vz * dt;
            // Coins fall about twice as fast as sparkles, and horizontal speed loses 0.55 of
            // itself per second of frame time.
            float grav = p.isCoin ? 4.8f : 2.3f;
            p.vy -= grav * dt;
            p.vx *= (1f - dt * 0.55f);
            p.vz *= (1f - dt * 0.55f);
            p.rot += p.vRot * dt;
        }
    }

    /**
     * Turns horizontal drag in pixels into yaw: a drag across the full viewport width turns 240°.
     * Example: width 1080 and dx 108 give 24°, and 24 × 26 = 624°/s is clamped to 520, so the
     * monument keeps spinning after release.
     */
    public synchronized void onMonumentDrag(float dx) {
        float yawDelta = (dx / Math.max(320f, viewportW)) * 240f;
        monumentYaw = (monumentYaw + yawDelta) % 360f;
        if (monumentYaw < 0) monumentYaw += 360f;
        monumentVelYaw = Math.max(-520f, Math.min(520f, yawDelta * 26f));
    }

    /**
     * A tap adds 95°/s in the current spin direction, bursts 26 sparkles and saves progress right
     * away so tapsCount survives a kill.
     */
    public synchronized void onMonumentTap() {
        tapPulse = 1f;
        tapsCount++;
        monumentVelYaw += (monumentVelYaw >= 0f ? 95f : -95f);
        burstSparkles(26);
        sound.playMonumentTap();
        if (vibOn && feedback != null) feedback.onVibrate(14);
        saveProgress();
    }

    /**
     * Fills only free slots from the start of the pool, so with a busy pool fewer than count
     * sparkles appear. From tier 4 every third sparkle is teal, which wins over the every-fourth
     * near-white rule: spawned 0 and 12 are teal, spawned 4 and 8 near-white, the rest gold.
     */
    public synchronized void burstSparkles(int count) {
        int spawned = 0;
        int tier = getTierIndex();
        for (int i = 0; i < particles.size() && spawned < count; i++) {
            Particle3D p = particles.get(i);
            if (p.active) continue;
            p.active = true;
            p.isCoin = false;
            double ang = rng.nextDouble() * Math.PI * 2.0;
            // Elevation runs from about −17.6° to 99.5°, so most sparkles head upward, and the
            // extra 1.2 added to vy lifts them further.
            double elev = (rng.nextDouble() - 0.15) * Math.PI * 0.65;
            float spd = 1.8f + rng.nextFloat() * 3.2f;
            p.x = (rng.nextFloat() - 0.5f) * 0.35f;
            p.y = 0.7f + (rng.nextFloat() - 0.5f) * 0.5f;
            p.z = (rng.nextFloat() - 0.5f) * 0.35f;
            p.vx = (float) (Math.cos(ang) * Math.cos(elev)) * spd;
            p.vy = (float) (Math.sin(elev) * spd + 1.2f);
            p.vz = (float) (Math.sin(ang) * Math.cos(elev)) * spd;
            p.life = 0f;
            p.maxLife = 0.75f + rng.nextFloat() * 0.55f;
            p.size = 0.06f + rng.nextFloat() * 0.06f;
            p.rot = rng.nextFloat() * 360f;
            p.vRot = (rng.nextFloat() - 0.5f) * 360f;
            if (tier >= 4 && spawned % 3 == 0) {
                p.r = 0.25f; p.g = 0.95f; p.b = 0.78f;
            } else if (spawned % 4 == 0) {
                p.r = 1f; p.g = 0.98f; p.b = 0.85f;
            } else {
                p.r = 1f; p.g = 0.82f; p.b = 0.22f;
            }
            spawned++;
        }
    }

    /**
     * Coin count is 52 plus 10 per tier, capped at 110 (tier 3 gives 82, tier 6 would give 112 and
     * is capped); two out of every three particles are coins, the rest teal sparkles.
     */
    public synchronized void burstCoinShower(int tierIndex) {
        int count = Math.min(110, 52 + tierIndex * 10);
        int spawned = 0;
        // The shower takes over particles from the start of the pool, active or not.
        for (int i = 0; i < particles.size() && spawned < count; i++) {
            Particle3D p = particles.get(i);
            p.active = true;
            p.isCoin = ((spawned % 3) != 0);
            double ang = rng.nextDouble() * Math.PI * 2.0;
            float spd = 1.6f + rng.nextFloat() * 3.8f;
            p.x = (rng.nextFloat() - 0.5f) * 0.6f;
            p.y = 1.0f + rng.nextFloat() * 0.8f;
            p.z = (rng.nextFloat() - 0.5f) * 0.6f;
            p.vx = (float) Math.cos(ang) * spd;
            p.vy = 2.6f + rng.nextFloat() * 3.4f;
            p.vz = (float) Math.sin(ang) * spd;
            p.life = 0f;
            p.maxLife = 1.35f + rng.nextFloat() * 0.75f;
            p.size = p.isCoin ? 0.12f + rng.nextFloat() * 0.06f : 0.07f + rng.nextFloat() * 0.06f;
            p.rot = rng.nextFloat() * 360f;
            p.vRot = 240f + rng.nextFloat() * 380f;
            if (p.isCoin) {
                p.r = 1f; p.g = 0.84f; p.b = 0.16f;
            } else {
                p.r = 0.2f; p.g = 0.94f; p.b = 0.72f;
            }
            spawned++;
        }
    }

    /**
     * Blank input is ignored; otherwise the code is trimmed and upper-cased, saved, and both the
     * offline and live boards are rebuilt so the country tab filters on it.
     */
    public synchronized void setCountryCode(String code) {
        if (code == null || code.trim().isEmpty()) return;
        countryCode = code.trim().toUpperCase(Locale.US);
        saveProgress();
        showToast("Flag set to " + GameConfig.flagForCountry(countryCode) + " " + GameConfig.countryNameFor(countryCode));
        rebuildFallbackRankings();
        refreshRankings(false);
    }

    /**
     * Applies the purchase locally first, under the lock, with effects and the toast, then reports
     * it to the server outside the lock. Rolling periods over first makes the tokens land in
     * today's and this week's counters rather than stale ones.
     */
    public void purchasePack(GameConfig.PrestigePack pack) {
        if (pack == null) return;
        synchronized (this) {
            rolloverPeriodsIfNeeded();
            boolean wasDailyRank1 = isDailyRank1();
            int prevTier = getTierIndex();
            wealthScore += pack.tokens;
            dailyTokens += pack.tokens;
            weeklyTokens += pack.tokens;
            totalUsdSpent += pack.priceUsd;
            int newTier = getTierIndex();
            boolean tierUp = newTier > prevTier;
            tapPulse = 1f;
            monumentVelYaw += 360f;
            if (tierUp) tierFlashTimer = 2.0f;
            burstCoinShower(pack.tierIndex);
            sound.playPurchaseCelebration(pack.tierIndex, tierUp);
            if (vibOn && feedback != null) feedback.onVibrate(tierUp ? 48 : 26);
            // New leader on the leaderboard = automatic #1 + billboard
            if (dailyTokens > 0 && dailyTokens >= getDailyLeaderTarget()) {
                // Reaching or matching the best competitor's daily score is enough; a tie counts
                // as leading here.
                myDailyRank = 1;
            }
            saveProgress();
            rebuildFallbackRankings();
            // The crown fanfare plays only on the change to #1; a player who already led gets the
            // tier-up or plain toast instead.
            if (!wasDailyRank1 && myDailyRank == 1) {
                sound.playCrownFanfare();
                showToast("👑 NEW #1 TODAY! +" + numFmtTokens(pack.tokens)
                        + " Tokens · Billboard Claimed!");
            } else if (tierUp) {
                showToast("TIER UP: " + GameConfig.TIER_NAMES[newTier].toUpperCase(Locale.US) + "! +"
                        + numFmtTokens(pack.tokens) + " Tokens");
            } else {
                showToast("+" + numFmtTokens(pack.tokens) + " Prestige Tokens Acquired!");
            }
        }
        // Without a session, or when the server call fails, the pack goes to the offline queue;
        // the local counters already include it.
        if (api.isOnlineSession()) {
            api.purchasePrestigePack(pack.packId, pack.tokens, pack.priceUsd, countryCode,
                    new AgsApiClient.ApiCallback() {
                        @Override
                        public void onSuccess(JSONObject data) {
                            boolean needSpot = false;
                            synchronized (VaultWorld.this) {
                                // Total falls back to a "wealthScore" key and then to the local
                                // value; as elsewhere, only larger server figures are taken.
                                int tot = data.optInt("totalTokens", data.optInt("wealthScore", wealthScore));
                                int daily = data.optInt("dailyTokens", dailyTokens);
                                int weekly = data.optInt("weeklyTokens", weeklyTokens);
                                if (tot > wealthScore) wealthScore = tot;
                                if (daily > dailyTokens) dailyTokens = daily;
                                if (weekly > weeklyTokens) weeklyTokens = weekly;
                                // Daily rank falls back to the generic "rank" key when no daily
                                // rank is sent.
                                int serverDailyRank = data.optInt("dailyRank", data.optInt("rank", 0));
                                if (serverDailyRank > 0) myDailyRank = serverDailyRank;
                                int serverGlobalRank = data.optInt("rank", 0);
                                if (serverGlobalRank > 0) myGlobalRank = serverGlobalRank;
                                boolean champ = data.optBoolean("isDailyChampion", false);
                                if (champ) myDailyRank = 1;
                                JSONObject sp = data.optJSONObject("championSpotlight");
                                if (sp != null && !sp.optString("message", "").isEmpty()) {
                                    applySpotlightJson(sp, true);
                                } else if (champ || myDailyRank == 1) {
                                    promoteSelfToSpotlight(false);
                                }
                                if (myDailyRank == 1 && customBillboardMsg != null
                                        && !customBillboardMsg.trim().isEmpty()
                                        && !customBillboardMsg.trim().equals(spotlight.message)) {
                                    needSpot = true;
                                }
                                saveProgress();
                                rebuildFallbackRankings();
                            }
                            if (needSpot) {
                                api.updateChampionSpotlight(customBillboardMsg.trim(), null);
                            }
                            syncCloudProgress(false, false);
                            refreshRankings(false);
                        }
                        @Override
                        public void onError(String message) {
                            queueOfflinePurchase(pack);
                        }
                    });
        } else {
            queueOfflinePurchase(pack);
        }
    }

    /**
     * Formats with US grouping, so 12500 becomes "12,500".
     */
    private static String numFmtTokens(int n) {
        return NumberFormat.getIntegerInstance(Locale.US).format(n);
    }

    /**
     * Length test instead of parsing: "[]" is 2 characters and any queued object makes the string
     * much longer, so anything of 4 characters or fewer, such as "[{}]", counts as empty.
     */
    private boolean hasPendingPurchases() {
        String raw = prefs.getString("pending_purchases", "[]");
        return raw != null && raw.length() > 4;
    }

    /**
     * Appends one purchase to the JSON queue in prefs; if the stored text cannot be parsed, the
     * exception is swallowed and the queue is left as it was.
     */
    private synchronized void queueOfflinePurchase(GameConfig.PrestigePack pack) {
        try {
            String raw = prefs.getString("pending_purchases", "[]");
            JSONArray arr = new JSONArray(raw);
            JSONObject o = new JSONObject();
            o.put("packId", pack.packId);
            o.put("tokens", pack.tokens);
            o.put("priceUsd", pack.priceUsd);
            o.put("country", countryCode);
            arr.put(o);
            prefs.edit().putString("pending_purchases", arr.toString()).apply();
        } catch (Exception ignored) {}
    }

    /**
     * Clears the stored queue before sending, so purchases queued during the replay go into a
     * fresh list; a failed step appends the unsent remainder back onto it.
     */
    public void flushPendingPurchases() {
        if (!api.isOnlineSession()) return;
        String raw = prefs.getString("pending_purchases", "[]");
        try {
            JSONArray arr = new JSONArray(raw);
            if (arr.length() == 0) return;
            prefs.edit().putString("pending_purchases", "[]").apply();
            flushPendingPurchaseAt(arr, 0);
        } catch (Exception ignored) {}
    }

    /**
     * Sends the queued purchases one at a time, each started from the previous success, so the
     * server sees them in queue order. Past the end it re-sends the custom billboard text if the
     * player leads, then runs a pull-and-push sync with a toast and refreshes rankings.
     */
    private void flushPendingPurchaseAt(JSONArray arr, int index) {
        if (index >= arr.length()) {
            boolean needBb = isDailyRank1() && customBillboardMsg != null
                    && !customBillboardMsg.trim().isEmpty();
            if (needBb) api.updateChampionSpotlight(customBillboardMsg.trim(), null);
            syncCloudProgress(true, true);
            refreshRankings(false);
            return;
        }
        JSONObject o = arr.optJSONObject(index);
        if (o == null) {
            flushPendingPurchaseAt(arr, index + 1);
            return;
        }
        // Missing fields fall back to a default pack id, token count and price, and to the current
        // country.
        api.purchasePrestigePack(
                o.optString("packId", "brass"),
                o.optInt("tokens", 100),
                o.optDouble("priceUsd", 0.99),
                o.optString("country", countryCode),
                new AgsApiClient.ApiCallback() {
                    @Override
                    public void onSuccess(JSONObject data) {
                        synchronized (VaultWorld.this) {
                            int dailyServer = data.optInt("dailyTokens", dailyTokens);
                            int totalServer = data.optInt("totalTokens", wealthScore);
                            int weeklyServer = data.optInt("weeklyTokens", weeklyTokens);
                            if (totalServer > wealthScore) wealthScore = totalServer;
                            if (dailyServer > dailyTokens) dailyTokens = dailyServer;
                            if (weeklyServer > weeklyTokens) weeklyTokens = weeklyServer;
                            int dr = data.optInt("dailyRank", 0);
                            if (dr > 0) myDailyRank = dr;
                            if (data.optBoolean("isDailyChampion", false)) myDailyRank = 1;
                            JSONObject spRetry = data.optJSONObject("championSpotlight");
                            if (spRetry != null && !spRetry.optString("message", "").isEmpty()) {
                                applySpotlightJson(spRetry, true);
                            }
                            saveProgress();
                        }
                        flushPendingPurchaseAt(arr, index + 1);
                    }

                    // Stops the chain and re-queues the failed entry and all later ones, after
                    // anything queued in the meantime; only the next flush retries them.
                    @Override
                    public void onError(String message) {
                        // Re-queue the remainder for a later flush
                        try {
                            JSONArray remaining = new JSONArray(prefs.getString("pending_purchases", "[]"));
                            for (int r = index; r < arr.length(); r++) {
                                JSONObject od = arr.optJSONObject(r);
                                if (od != null) remaining.put(od);
                            }
                            prefs.edit().putString("pending_purchases", remaining.toString()).apply();
                        } catch (Exception ignored) {}
                    }
                });
    }

    /**
     * Captures the tab at call time; the callbacks drop the reply if the player has switched tabs
     * since, and on failure fall back to the seed board marked offline.
     */
    public void refreshRankings(boolean showFeedback) {
        final int targetPeriod = rankingsPeriod;
        String periodKey = "all";
        if (targetPeriod == PERIOD_DAILY) periodKey = "daily";
        else if (targetPeriod == PERIOD_WEEKLY) periodKey = "weekly";

        // Only the country tab narrows the board; the others ask for all countries.
        String countryFilter = targetPeriod == PERIOD_COUNTRY ? countryCode : "ALL";

        rankingsLoading = true;
        rankingsError = "";

        api.fetchRankings(periodKey, countryFilter, new AgsApiClient.ApiCallback() {
            @Override
            public void onSuccess(JSONObject data) {
                synchronized (VaultWorld.this) {
                    // A reply for a tab the player has since left is dropped; the new tab's own
                    // request fills the list.
                    if (targetPeriod != rankingsPeriod) return;
                    rankingsLoading = false;
                    rankingsLive = true;
                    rankingsError = "";
                    parseRankingsResponse(data, targetPeriod);
                    if (showFeedback) showToast("Rankings synced (" + rankingsList.size() + " players)");
                }
            }
            @Override
            public void onError(String message) {
                synchronized (VaultWorld.this) {
                    if (targetPeriod != rankingsPeriod) return;
                    rankingsLoading = false;
                    rankingsLive = false;
                    rankingsError = "Offline mode — local & global showcase";
                    rebuildFallbackRankings();
                }
            }
        });
    }

    /**
     * Copies server billboard data into the spotlight; a payload with an empty message is ignored,
     * missing user fields keep their current values, an empty country keeps the old one, and
     * updatedAt is cleared when absent.
     */
    private void applySpotlightJson(JSONObject bb, boolean fromServer) {
        if (bb == null) return;
        String msg = bb.optString("message", "").trim();
        if (msg.isEmpty()) return;
        spotlight.userId = bb.optString("userId", spotlight.userId);
        spotlight.username = bb.optString("username", spotlight.username);
        String bbCountry = bb.optString("country", "");
        if (!bbCountry.isEmpty()) spotlight.country = bbCountry;
        spotlight.message = msg;
        spotlight.updatedAt = bb.optString("updatedAt", "");
        spotlight.fromServer = fromServer;
        saveSpotlightPrefs();
    }

    /**
     * Only user id, name, country and message are stored; updatedAt and fromServer start from
     * their defaults on the next launch.
     */
    private void saveSpotlightPrefs() {
        prefs.edit()
                .putString("spot_user_id", spotlight.userId)
                .putString("spot_username", spotlight.username)
                .putString("spot_country", spotlight.country)
                .putString("spot_message", spotlight.message)
                .apply();
    }

    /**
     * Puts the local player on the billboard as "local_guest"/"You" or the signed-in identity. The
     * custom message wins; failing that, an empty or placeholder message becomes the new-#1 text,
     * and any other message is left as it was.
     */
    private void promoteSelfToSpotlight(boolean fromServer) {
        spotlight.userId = api.isLoggedIn() ? api.getUserId() : "local_guest";
        spotlight.username = api.isLoggedIn() && api.getUsername() != null && !api.getUsername().trim().isEmpty()
                ? api.getUsername().trim() : "You";
        spotlight.country = countryCode;
        if (customBillboardMsg != null && !customBillboardMsg.trim().isEmpty()) {
            spotlight.message = customBillboardMsg.trim();
        } else if (spotlight.message == null || spotlight.message.trim().isEmpty()
                || spotlight.message.startsWith("Crown gleams eternal")) {
            spotlight.message = "New #1 Today — Claimed the Vault Crown!";
        }
        spotlight.fromServer = fromServer;
        saveSpotlightPrefs();
    }

    /**
     * Accepts the row array under "rankings", "entries" or "leaderboard"; with none of them only
     * the billboard is taken from the reply and the current list stays.
     */
    private void parseRankingsResponse(JSONObject data, int period) {
        JSONArray rankings = data.optJSONArray("rankings");
        if (rankings == null) rankings = data.optJSONArray("entries");
        if (rankings == null) rankings = data.optJSONArray("leaderboard");
        if (rankings == null) {
            JSONObject sp = data.optJSONObject("championSpotlight");
            if (sp != null) applySpotlightJson(sp, true);
            return;
        }
        List<RankEntry> parsed = new ArrayList<>();
        String selfId = api.getUserId();
        String selfName = api.getUsername();
        int selfDailyRank = 0;
        int selfGlobalRank = 0;
        int maxCompetitorDaily = 0;
        boolean selfInList = false;
        for (int i = 0; i < rankings.length(); i++) {
            JSONObject o = rankings.optJSONObject(i);
            if (o == null) continue;
            RankEntry e = new RankEntry();
            // Missing rank falls back to the row's position, and missing names to "Tycoon #" plus
            // that rank.
            e.rank = o.optInt("rank", i + 1);
            e.userId = o.optString("userId", "");
            e.username = o.optString("username", "Tycoon #" + e.rank);
            e.country = o.optString("country", "US");
            e.dailyTokens = o.optInt("dailyTokens", 0);
            e.weeklyTokens = o.optInt("weeklyTokens", 0);
            e.totalTokens = o.optInt("totalTokens", o.optInt("tokens", 0));
            // A row's "tokens" figure is preferred as its score; without it, the field matching
            // the tab is used.
            if (period == PERIOD_DAILY) e.score = o.optInt("tokens", e.dailyTokens);
            else if (period == PERIOD_WEEKLY) e.score = o.optInt("tokens", e.weeklyTokens);
            else e.score = o.optInt("tokens", e.totalTokens);
            e.tierName = o.optString("tierName", GameConfig.tierNameForScore(
                e.totalTokens > 0 ? e.totalTokens : e.score));
            // The player's row is found by user id, or, while signed in, by username ignoring
            // case.
            boolean matchById = !selfId.isEmpty() && selfId.equals(e.userId);
            boolean matchByName = api.isLoggedIn() && !selfName.isEmpty()
                    && selfName.equalsIgnoreCase(e.username);
            e.isSelf = matchById || matchByName;
            if (e.isSelf) {
                selfInList = true;
                // The player's row is raised to local figures where those are higher, so tokens
                // just bought show before the server has counted them.
                if (wealthScore > e.totalTokens) e.totalTokens = wealthScore;
                if (dailyTokens > e.dailyTokens) e.dailyTokens = dailyTokens;
                if (weeklyTokens > e.weeklyTokens) e.weeklyTokens = weeklyTokens;
                int localScore = period == PERIOD_DAILY ? dailyTokens
                        : (period == PERIOD_WEEKLY ? weeklyTokens : wealthScore);
                if (localScore > e.score) e.score = localScore;
                e.country = countryCode;
                e.tierName = getTierName();
                if (period == PERIOD_DAILY) selfDailyRank = e.rank;
                if (period == PERIOD_GLOBAL) selfGlobalRank = e.rank;
            } else if (period == PERIOD_DAILY && e.score > maxCompetitorDaily) {
                maxCompetitorDaily = e.score;
            }
            parsed.add(e);
        }

        if (period == PERIOD_DAILY) {
            // Floored at 1, so an empty or all-zero daily board still gives a target and one daily
            // token makes the player the leader.
            topOtherDailyTokens = Math.max(1, maxCompetitorDaily);
        }

        // A player missing from the reply is added locally when they have any progress or are
        // offline; on the country tab only when the board is empty or the player has a lifetime
        // score.
        if (!selfInList && (wealthScore > 0 || dailyTokens > 0 || !api.isOnlineSession())
                && (period != PERIOD_COUNTRY || parsed.isEmpty() || wealthScore > 0)) {
            RankEntry self = new RankEntry();
            self.userId = api.isLoggedIn() ? api.getUserId() : "local_guest";
            self.username = api.isLoggedIn() && !api.getUsername().isEmpty()
                    ? api.getUsername() : "You (Guest)";
            self.country = countryCode;
            self.totalTokens = wealthScore;
            self.dailyTokens = dailyTokens;
            self.weeklyTokens = weeklyTokens;
            self.score = period == PERIOD_DAILY ? dailyTokens
                    : (period == PERIOD_WEEKLY ? weeklyTokens : wealthScore);
            self.tierName = getTierName();
            self.isSelf = true;
            parsed.add(self);
        }

        // Highest score first, and the player wins ties; Collections.sort is stable, so other tied
        // rows keep the server's order. Example: self and another player both on 500 puts self one
        // place higher.
        Collections.sort(parsed, new Comparator<RankEntry>() {
            @Override
            public int compare(RankEntry a, RankEntry b) {
                if (b.score != a.score) return Integer.compare(b.score, a.score);
                if (a.isSelf != b.isSelf) return a.isSelf ? -1 : 1;
                return 0;
            }
        });
        // Ranks are renumbered from the sorted position, overriding server ranks, so the list
        // shown and myDailyRank agree.
        for (int i = 0; i < parsed.size(); i++) {
            RankEntry e = parsed.get(i);
            e.rank = i + 1;
            if (e.isSelf) {
                if (period == PERIOD_DAILY) selfDailyRank = e.rank;
                if (period == PERIOD_GLOBAL) selfGlobalRank = e.rank;
            }
        }
        // On the daily tab the player's position is taken directly; on other tabs a daily score at
        // or above the leader target still marks them #1.
        if (period == PERIOD_DAILY && selfDailyRank > 0) {
            myDailyRank = selfDailyRank;
        } else if (dailyTokens > 0 && dailyTokens >= getDailyLeaderTarget()) {
            myDailyRank = 1;
        }
        if (period == PERIOD_GLOBAL && selfGlobalRank > 0) myGlobalRank = selfGlobalRank;

        // While offline or with purchases still queued the server's billboard may be behind, so a
        // leading player is promoted locally; otherwise the server's billboard is applied first.
        if (dailyTokens > 0 && myDailyRank == 1 && (!api.isOnlineSession() || hasPendingPurchases())) {
            promoteSelfToSpotlight(false);
        } else {
            JSONObject sp = data.optJSONObject("championSpotlight");
            if (sp != null && !sp.optString("message", "").isEmpty()) {
                applySpotlightJson(sp, true);
            } else if (dailyTokens > 0 && myDailyRank == 1) {
                promoteSelfToSpotlight(api.isOnlineSession());
            }
        }

        // An empty parsed list falls back to the seed board rather than showing nothing.
        if (!parsed.isEmpty()) {
            rankingsList.clear();
            rankingsList.addAll(parsed);
        } else {
            rebuildFallbackRankings();
        }
    }

    /**
     * Builds the offline board from fixed seed rows plus the player, sorted like a live board;
     * each seed row holds name, country, total, daily and weekly tokens as text.
     */
    public synchronized void rebuildFallbackRankings() {
        rankingsList.clear();
        String[][] seeds = {
                {"EmperorKofi", "CI", "24500", "4200", "9800"},
                {"ParisSovereign", "FR", "18200", "2900", "7100"},
                {"DubaiVaultX", "AE", "14900", "2400", "6200"},
                {"TokyoMythic", "JP", "11200", "1600", "4500"},
                {"LagosMogul", "NG", "8900", "1300", "3800"},
                {"ManhattanGold", "US", "6400", "950", "2700"},
                {"MayfairCrown", "GB", "4200", "600", "1900"},
                {"ZurichBullion", "CH", "2900", "400", "1200"},
                {"SeoulWhale", "KR", "1650", "250", "850"},
                {"SingaporeGem", "SG", "850", "100", "450"}
        };
        int maxSeedDaily = 0;
        for (int s = 0; s < seeds.length; s++) {
            int d = Integer.parseInt(seeds[s][3]);
            if (d > maxSeedDaily) maxSeedDaily = d;
        }
        // The seed maximum becomes the leader target only while offline, so a live target from the
        // last daily fetch is kept.
        if (!rankingsLive) topOtherDailyTokens = maxSeedDaily;
        // Without the lead, the daily rank is 1 plus the number of seeds with more daily tokens.
        // Example: 1500 daily tokens are beaten by four seeds (4200, 2900, 2400, 1600), giving
        // rank 5.
        if (dailyTokens > 0 && dailyTokens >= getDailyLeaderTarget()) {
            myDailyRank = 1;
        } else {
            int computedRank = 1;
            for (String[] s : seeds) {
                if (Integer.parseInt(s[3]) > dailyTokens) computedRank++;
            }
            myDailyRank = computedRank;
        }
        for (int i = 0; i < seeds.length; i++) {
            String[] s = seeds[i];
            // The country tab keeps only seeds from the player's country, so it can hold just the
            // player.
            if (rankingsPeriod == PERIOD_COUNTRY && !s[1].equalsIgnoreCase(countryCode)) continue;
            RankEntry e = new RankEntry();
            e.userId = "seed_" + i;
            e.username = s[0];
            e.country = s[1];
            e.totalTokens = Integer.parseInt(s[2]);
            e.dailyTokens = Integer.parseInt(s[3]);
            e.weeklyTokens = Integer.parseInt(s[4]);
            e.score = rankingsPeriod == PERIOD_DAILY ? e.dailyTokens
                    : (rankingsPeriod == PERIOD_WEEKLY ? e.weeklyTokens : e.totalTokens);
            e.tierName = GameConfig.tierNameForScore(e.totalTokens);
            e.isSelf = false;
            rankingsList.add(e);
        }
        // The player's row is added on every rebuild, even with zero tokens, so the player is
        // always on the offline board.
        RankEntry self = new RankEntry();
        self.userId = api.isLoggedIn() ? api.getUserId() : "local_guest";
        self.username = api.isLoggedIn() && !api.getUsername().isEmpty()
                ? api.getUsername() : "You (Guest)";
        self.country = countryCode;
        self.totalTokens = wealthScore;
        self.dailyTokens = dailyTokens;
        self.weeklyTokens = weeklyTokens;
        self.score = rankingsPeriod == PERIOD_DAILY ? dailyTokens
                : (rankingsPeriod == PERIOD_WEEKLY ? weeklyTokens : wealthScore);
        self.tierName = getTierName();
        self.isSelf = true;
        rankingsList.add(self);
        Collections.sort(rankingsList, new Comparator<RankEntry>() {
            @Override
            public int compare(RankEntry a, RankEntry b) {
                if (b.score != a.score) return Integer.compare(b.score, a.score);
                if (a.isSelf != b.isSelf) return a.isSelf ? -1 : 1;
                return 0;
            }
        });
        for (int i = 0; i < rankingsList.size(); i++) {
            rankingsList.get(i).rank = i + 1;
            if (rankingsList.get(i).isSelf) {
                if (rankingsPeriod == PERIOD_DAILY) myDailyRank = rankingsList.get(i).rank;
                if (rankingsPeriod == PERIOD_GLOBAL) myGlobalRank = rankingsList.get(i).rank;
            }
        }
        // Leading today puts the player on the billboard as a local entry.
        if (dailyTokens > 0 && myDailyRank == 1) {
            promoteSelfToSpotlight(false);
        }
    }

    /**
     * Rejects blank text, then applies the message to the local billboard at once; only a
     * signed-in session sends it on, and the server's copy is applied when it answers.
     */
    public void submitSpotlightMessage(String message) {
        String clean = message == null ? "" : message.trim();
        if (clean.isEmpty()) {
            showToast("Enter a billboard shoutout message!");
            return;
        }
        synchronized (this) {
            customBillboardMsg = clean;
            spotlight.message = clean;
            spotlight.userId = api.isLoggedIn() ? api.getUserId() : "local_guest";
            spotlight.username = api.isLoggedIn() && !api.getUsername().isEmpty()
                    ? api.getUsername() : "You";
            spotlight.country = countryCode;
            saveProgress();
            saveSpotlightPrefs();
            sound.playCrownFanfare();
            burstSparkles(40);
        }
        if (!api.isOnlineSession()) {
            showToast("Billboard Updated! Sign in to broadcast globally.");
            return;
        }
        api.updateChampionSpotlight(clean, new AgsApiClient.ApiCallback() {
            @Override
            public void onSuccess(JSONObject data) {
                synchronized (VaultWorld.this) {
                    JSONObject bb = data.optJSONObject("championSpotlight");
                    // Some replies carry the billboard fields at the top level, so the whole reply
                    // is applied when no nested object is present.
                    if (bb != null) applySpotlightJson(bb, true);
                    else applySpotlightJson(data, true);
                    showToast("Global Champion Billboard Updated!");
                }
                refreshRankings(false);
            }
            @Override
            public void onError(String message) {
                // Shows the server's message, or a fallback when none is given; the local
                // billboard keeps the new text either way.
                showToast(message != null ? message : "Saved locally · Syncing billboard...");
            }
        });
    }

    /**
     * A new toast replaces the current one and restarts the 2.9 s timer.
     */
    public synchronized void showToast(String message) {
        toastBanner = message;
        toastTimer = 2.9f;
    }

    /**
     * Progress as JSON for cloud save; several values go out under two key names, and
     * applyCloudProgress reads either name, so both must stay in step.
     */
    public synchronized JSONObject buildProgressSnapshot() {
        JSONObject s = new JSONObject();
        try {
            s.put("wealthScore", wealthScore);
            s.put("totalTokensPurchased", wealthScore);
            s.put("dailyTokens", dailyTokens);
            s.put("weeklyTokens", weeklyTokens);
            s.put("totalUsdSpent", totalUsdSpent);
            s.put("tapsCount", tapsCount);
            s.put("countryCode", countryCode);
            s.put("country", countryCode);
            s.put("dailyDayKey", dailyDayKey);
            s.put("dailyDay", dailyDayKey);
            s.put("weekKey", weekKey);
            s.put("tierIndex", getTierIndex());
            s.put("tierName", getTierName());
            s.put("soundOn", soundOn);
            s.put("musicOn", musicOn);
            s.put("vibOn", vibOn);
        } catch (Exception ignored) {}
        return s;
    }

    /**
     * Merges a cloud save read from "saveData" or from the top level. Totals and spend only grow;
     * daily and weekly counts are taken only when the cloud key matches the current period, so
     * yesterday's cloud daily count of 900 is ignored today. A non-empty cloud country replaces
     * the local one outright.
     */
    public synchronized void applyCloudProgress(JSONObject data) {
        if (data == null) return;
        JSONObject sd = data.optJSONObject("saveData");
        if (sd == null) sd = data;
        int cloudTotal = sd.optInt("wealthScore", data.optInt("bestScore", 0));
        cloudTotal = Math.max(cloudTotal, sd.optInt("totalTokensPurchased", 0));
        if (cloudTotal > wealthScore) wealthScore = cloudTotal;
        int cloudDaily = sd.optInt("dailyTokens", 0);
        String cloudDay = sd.optString("dailyDay", sd.optString("dailyDayKey", ""));
        if (dailyDayKey.equals(cloudDay) && cloudDaily > dailyTokens) dailyTokens = cloudDaily;
        int cloudWeekly = sd.optInt("weeklyTokens", 0);
        String cloudWeek = sd.optString("weekKey", "");
        if (weekKey.equals(cloudWeek) && cloudWeekly > weeklyTokens) weeklyTokens = cloudWeekly;
        double cloudUsd = sd.optDouble("totalUsdSpent", 0);
        if (cloudUsd > totalUsdSpent) totalUsdSpent = cloudUsd;
        String c = sd.optString("country", sd.optString("countryCode", ""));
        if (!c.isEmpty()) countryCode = c;
        saveProgress();
        rebuildFallbackRankings();
    }

    /**
     * With pullFirst, merges the cloud save and then uploads the result; a failed pull still
     * uploads local progress. Without it, only uploads, with no reply handling.
     */
    public void syncCloudProgress(boolean pullFirst, final boolean showToastResult) {
        if (!api.isOnlineSession()) {
            if (showToastResult) showToast("Sign in online to sync Cloud Save");
            return;
        }
        if (pullFirst) {
            api.fetchGameProgress("are-you-rich", new AgsApiClient.ApiCallback() {
                @Override
                public void onSuccess(JSONObject data) {
                    applyCloudProgress(data);
                    api.syncGameProgress("are-you-rich", buildProgressSnapshot(), new AgsApiClient.ApiCallback() {
                        @Override
                        public void onSuccess(JSONObject statusData) {
                            if (showToastResult) showToast("Cloud Save Synced (" + wealthScore + " Prestige)");
                        }
                        @Override
                        public void onError(String message) {
                            if (showToastResult) showToast("Sync note: " + message);
                        }
                    });
                }
                @Override
                public void onError(String message) {
                    api.syncGameProgress("are-you-rich", buildProgressSnapshot(), new AgsApiClient.ApiCallback() {
                        @Override public void onSuccess(JSONObject statusData) {
                            if (showToastResult) showToast("Cloud Save Uploaded!");
                        }
                        @Override public void onError(String m) {
                            if (showToastResult) showToast("Sync failed: " + m);
                        }
                    });
                }
            });
        } else {
            api.syncGameProgress("are-you-rich", buildProgressSnapshot(), null);
        }
    }

    /**
     * Saves locally, then uploads only when the client says a flush is due.
     */
    public void flushCloudOnBackground() {
        saveProgress();
        if (api.shouldFlushOnStop()) {
            api.syncGameProgress("are-you-rich", buildProgressSnapshot(), null);
        }
    }

    /**
     * Writes every persisted field in one batch, spend as a two-decimal string, then hands the
     * same snapshot to the API client as a pending upload.
     */
    public synchronized void saveProgress() {
        prefs.edit()
                .putInt("wealth_score", wealthScore)
                .putInt("daily_tokens", dailyTokens)
                .putInt("weekly_tokens", weeklyTokens)
                .putString("total_usd_spent", String.format(Locale.US, "%.2f", totalUsdSpent))
                .putInt("taps_count", tapsCount)
                .putString("daily_day_key", dailyDayKey)
                .putString("week_key", weekKey)
                .putString("country_code", countryCode)
                .putString("custom_billboard_msg", customBillboardMsg)
                .putBoolean("sound_on", soundOn)
                .putBoolean("music_on", musicOn)
                .putBoolean("vib_on", vibOn)
                .apply();
        api.savePendingSnapshot(buildProgressSnapshot(), true);
    }

    /**
     * Negative stored counts are clamped to 0 and unreadable spend becomes 0; the country defaults
     * to the device locale's two-letter code, or "US" when that is not two letters.
     */
    private void loadProgress() {
        wealthScore = Math.max(0, prefs.getInt("wealth_score", 0));
        dailyTokens = Math.max(0, prefs.getInt("daily_tokens", 0));
        weeklyTokens = Math.max(0, prefs.getInt("weekly_tokens", 0));
        try {
            totalUsdSpent = Double.parseDouble(prefs.getString("total_usd_spent", "0.00"));
        } catch (Exception e) {
            totalUsdSpent = 0;
        }
        tapsCount = Math.max(0, prefs.getInt("taps_count", 0));
        dailyDayKey = prefs.getString("daily_day_key", "");
        weekKey = prefs.getString("week_key", "");
        customBillboardMsg = prefs.getString("custom_billboard_msg", "");
        String locCountry = Locale.getDefault().getCountry();
        if (locCountry == null || locCountry.length() != 2) locCountry = "US";
        countryCode = prefs.getString("country_code", locCountry.toUpperCase(Locale.US));
        soundOn = prefs.getBoolean("sound_on", true);
        musicOn = prefs.getBoolean("music_on", true);
        vibOn = prefs.getBoolean("vib_on", true);
        spotlight.userId = prefs.getString("spot_user_id", spotlight.userId);
        spotlight.username = prefs.getString("spot_username", spotlight.username);
        spotlight.country = prefs.getString("spot_country", spotlight.country);
        spotlight.message = prefs.getString("spot_message", spotlight.message);
    }

    /**
     * Zeroes a counter only when its period key differs from now; on first launch both keys are
     * empty, so both get set.
     */
    private void rolloverPeriodsIfNeeded() {
        String nowDay = utcDayKey();
        String nowWeek = utcIsoWeekKey();
        if (!nowDay.equals(dailyDayKey)) {
            dailyDayKey = nowDay;
            dailyTokens = 0;
        }
        if (!nowWeek.equals(weekKey)) {
            weekKey = nowWeek;
            weeklyTokens = 0;
        }
    }

    /**
     * Today's date in UTC, so every device switches days at the same moment regardless of its time
     * zone.
     */
    public static String utcDayKey() {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date());
    }

    /**
     * ISO-style week key in UTC: weeks start Monday and week 1 is the first with at least four
     * days. Calendar's YEAR is the calendar year, so late-December days in week 1 get the next
     * year, and early-January days still in week 52 or 53 get the previous year.
     */
    public static String utcIsoWeekKey() {
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"), Locale.US);
        c.setFirstDayOfWeek(Calendar.MONDAY);
        c.setMinimalDaysInFirstWeek(4);
        int year = c.get(Calendar.YEAR);
        int week = c.get(Calendar.WEEK_OF_YEAR);
        int month = c.get(Calendar.MONTH);
        if (month == Calendar.DECEMBER && week == 1) year += 1;
        else if (month == Calendar.JANUARY && week >= 52) year -= 1;
        return String.format(Locale.US, "%04d-W%02d", year, week);
    }
}
