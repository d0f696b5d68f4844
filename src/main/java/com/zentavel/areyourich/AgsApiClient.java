/*
 * Wraps the game's calls to a remote HTTP JSON API and keeps the account session and cloud-save
 * state cached in SharedPreferences. The constructor loads that cached state into volatile fields.
 * Each public network method checks the session on the caller's thread, then runs request() on a
 * pool thread and reports back through ApiCallback on the main looper. request() attaches the
 * bearer token and, on a 401, refreshes the token once and replays the call. The login methods
 * store tokens and identity, and the progress methods keep coins, save version, sync time and the
 * dirty flag in step with the server.
 */
package com.zentavel.areyourich;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * HTTP client for the central platform API.
 * Posts callbacks on the main thread via Handler.
 */
public class AgsApiClient {

    /**
     * Exactly one of the two methods runs per posted result, always on the main thread through
     * postSuccess or postError; a null callback is accepted and simply gets nothing.
     */
    public interface ApiCallback      { void onSuccess(JSONObject data); void onError(String message); }

    /**
     * Fixed slug for the rankings, purchase, guest sync, spotlight and post-login progress paths;
     * fetchGameProgress and syncGameProgress take their slug as a parameter instead.
     */
    public static final String GAME_SLUG = "are-you-rich";
    private static final String PREFS_KEY_SERVER       = "ags_server_url";
    private static final String PREFS_KEY_TOKEN        = "ags_access_token";
    private static final String PREFS_KEY_REFRESH      = "ags_refresh_token";
    private static final String PREFS_KEY_EMAIL        = "ags_email";
    private static final String PREFS_KEY_USER_ID      = "ags_user_id";
    private static final String PREFS_KEY_USERNAME     = "ags_username";
    private static final String PREFS_KEY_COINS        = "ags_cloud_coins";
    private static final String PREFS_KEY_REF_CLAIMED  = "ags_ref_claimed";
    /**
     * Holds the last snapshot as a JSON string; syncGameProgress compares it before and after a
     * request to decide whether the dirty flag may be cleared.
     */
    private static final String PREFS_KEY_PENDING      = "ags_pending_snapshot";
    private static final String PREFS_KEY_REF_INVITER_BONUS = "ags_ref_inviter_bonus";
    private static final String PREFS_KEY_REF_CLAIMER_BONUS = "ags_ref_claimer_bonus";
    private static final String PREFS_KEY_REFERRAL_CODE = "ags_referral_code";
    private static final String PREFS_KEY_REFERRALS_COUNT = "ags_referrals_count";
    private static final String PREFS_KEY_SAVE_VERSION = "ags_save_version";
    /**
     * Wall-clock milliseconds of the last accepted cloud save; zero means never synced, which
     * makes every age check in the launch and stop policies pass.
     */
    private static final String PREFS_KEY_LAST_SYNC_MS = "ags_last_sync_ms";
    private static final String PREFS_KEY_CLOUD_DIRTY = "ags_cloud_dirty";

    private final SharedPreferences prefs;
    /**
     * A cached pool starts a thread per concurrent call when none is idle, so overlapping requests
     * do not queue behind each other.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * These fields are written on pool threads and read on the main thread, so volatile makes each
     * write visible without locking; updates spanning several fields are not atomic.
     */
    private volatile String serverUrl;
    private volatile String accessToken;
    private volatile String refreshToken;
    private volatile String accountEmail;
    private volatile String accountUserId;
    private volatile String accountUsername;
    private volatile int cloudCoins;
    /**
     * Server-assigned version of the last save seen; it is sent as baseVersion only while above
     * zero.
     */
    private volatile int saveVersion;
    private volatile long lastSyncMs;
    private volatile boolean cloudDirty;

    /**
     * Empty strings and zeros stand for "no session" and "never synced", so a fresh install starts
     * signed out with no cloud state.
     */
    public AgsApiClient(SharedPreferences prefs) {
        this.prefs = prefs;
        this.serverUrl = prefs.getString(PREFS_KEY_SERVER, "https://api.pinecrest.example");
        this.accessToken = prefs.getString(PREFS_KEY_TOKEN, "");
        this.refreshToken = prefs.getString(PREFS_KEY_REFRESH, "");
        this.accountEmail = prefs.getString(PREFS_KEY_EMAIL, "");
        this.accountUsername = prefs.getString(PREFS_KEY_USERNAME, "");
        this.accountUserId = prefs.getString(PREFS_KEY_USER_ID, "");
        this.cloudCoins = prefs.getInt(PREFS_KEY_COINS, 0);
        this.saveVersion = prefs.getInt(PREFS_KEY_SAVE_VERSION, 0);
        this.lastSyncMs = prefs.getLong(PREFS_KEY_LAST_SYNC_MS, 0L);
        this.cloudDirty = prefs.getBoolean(PREFS_KEY_CLOUD_DIRTY, false);
    }

    public boolean isLoggedIn() {
        // Both a token and an email are required, so an offline Google session with an empty email
        // counts as signed out.
        return accessToken != null && !accessToken.isEmpty() && accountEmail != null && !accountEmail.isEmpty();
    }

    /** True only when a real backend token exists; offline Google sessions use a sentinel token. */
    public boolean isOnlineSession() {
        // Only saveOfflineGoogleSession creates tokens with this prefix, so every real server
        // token passes this check.
        return isLoggedIn() && !accessToken.startsWith("offline_google_");
    }

    public boolean isCloudDirty()      { return cloudDirty; }
    public int getSaveVersion()        { return saveVersion; }
    public long getLastSyncMs()        { return lastSyncMs; }

    /** True for an online session whose last sync is older than 10 minutes (dirty) or 6 hours (clean). */
    public boolean shouldAutoSyncOnLaunch() {
        // Offline and signed-out sessions never auto-sync, since the server would reject them
        // anyway.
        if (!isOnlineSession()) return false;
        long age = System.currentTimeMillis() - lastSyncMs;
        // Example: dirty and last synced 11 minutes ago gives 660000 ms, above the 600000 ms
        // limit, so it syncs; a clean save of the same age waits until the age exceeds 21600000
        // ms.
        return cloudDirty ? age > 10 * 60_000L : age > 6 * 60 * 60_000L;
    }

    public boolean shouldFlushOnStop() {
        // Flushes on stop only when there are unsent changes and more than 5 minutes (300000 ms)
        // have passed since the last accepted save, so frequent stops do not each trigger an
        // upload.
        return isOnlineSession() && cloudDirty && (System.currentTimeMillis() - lastSyncMs) > 5 * 60_000L;
    }

    /**
     * With markDirty false the snapshot is stored without raising the flag, but a changed string
     * still stops an in-flight syncGameProgress from clearing an already raised flag.
     */
    public void savePendingSnapshot(JSONObject snapshot, boolean markDirty) {
        if (snapshot == null) return;
        SharedPreferences.Editor ed = prefs.edit().putString(PREFS_KEY_PENDING, snapshot.toString());
        if (markDirty) {
            cloudDirty = true;
            ed.putBoolean(PREFS_KEY_CLOUD_DIRTY, true);
        }
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so a later read on any thread sees the new snapshot.
        ed.apply();
    }

    public SharedPreferences getPrefs() { return prefs; }

    public String getServerUrl() { return serverUrl; }

    public String getWebProfileUrl() {
        String base = "https://pinecrest.example";
        if (base.endsWith("/")) base = base.substring(0, base.length() - 1);
        // Online sessions are sent to the dashboard path; offline and signed-out users are sent to
        // the auth path.
        return base + (isOnlineSession() ? "/dashboard" : "/auth");
    }

    public String getEmail() { return accountEmail; }
    public String getUsername() { return accountUsername; }
    public String getUserId() { return accountUserId; }
    public int getCloudCoins() { return cloudCoins; }
    /**
     * The inviter and claimer defaults of 100 and 50 hold until fetchReferralInfo stores the
     * server's values.
     */
    public int getReferrerBonus() { return prefs.getInt(PREFS_KEY_REF_INVITER_BONUS, 100); }
    public int getRefereeBonus() { return prefs.getInt(PREFS_KEY_REF_CLAIMER_BONUS, 50); }
    public int getReferralsCount() { return prefs.getInt(PREFS_KEY_REFERRALS_COUNT, 0); }
    public boolean isReferralClaimed() { return prefs.getBoolean(PREFS_KEY_REF_CLAIMED, false); }

    /** Invite code — cached or derived from email/user id. */
    public String getReferralCode() {
        // A cached code wins, whether the server sent it or it was generated earlier; signOut
        // removes it so the next account gets its own.
        String cached = prefs.getString(PREFS_KEY_REFERRAL_CODE, "");
        if (!cached.isEmpty()) return cached;
        if (!isLoggedIn()) return "";
        String code = generateReferralCode(accountEmail, accountUserId);
        // The generated code is cached so later calls return the same string even if the email or
        // id changes.
        prefs.edit().putString(PREFS_KEY_REFERRAL_CODE, code).apply();
        return code;
    }

    /**
     * Builds a prefix of 3 to 6 letters and digits from the email's local part and appends four
     * base-36 characters taken from a SHA-256 hash of "userId:email", so the same account always
     * yields the same code.
     */
    private static String generateReferralCode(String email, String userId) {
        try {
            String prefix = email != null && email.contains("@")
                    ? email.split("@")[0].toUpperCase().replaceAll("[^A-Z0-9]", "")
                    : (email != null ? email.toUpperCase().replaceAll("[^A-Z0-9]", "") : "PLAYER");
            if (prefix.length() > 6) prefix = prefix.substring(0, 6);
            while (prefix.length() < 3) prefix += "X";

            String seed = (userId != null ? userId : "") + ":" + (email != null ? email.toLowerCase() : "");
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] digest = md.digest(seed.getBytes(StandardCharsets.UTF_8));
            ByteBuffer bb = ByteBuffer.wrap(digest, 0, 4);
            // The first four hash bytes are read as a big-endian int and masked to an unsigned
            // value from 0 to 4294967295, so the modulo below never sees a negative number.
            long n = bb.getInt() & 0xffffffffL;
            final String chars = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ";
            final long space = 36 * 36 * 36 * 36;
            // Reducing modulo 36^4 (1679616) makes the value fit exactly four base-36 digits.
            long val = n % space;
            // Four base-36 digits, most significant first
            StringBuilder suffix = new StringBuilder();
            for (int i = 0; i < 4; i++) {
                // Digits come out least significant first and are reversed afterwards. Example:
                // val 1000 yields 'S' (28), 'R' (27), '0', '0', and reversing gives "00RS".
                suffix.append(chars.charAt((int) (val % 36)));
                val /= 36;
            }
            String code = prefix + suffix.reverse().toString();
            return code.length() > 12 ? code.substring(0, 12) : code;
        } catch (Throwable t) {
            // Any failure, such as a missing digest algorithm, falls back to one fixed code
            // instead of propagating.
            return "AGSINVITE";
        }
    }

    /** GET referral status from server and update local cache. */
    public void fetchReferralInfo(ApiCallback cb) {
        // Offline or signed out, the method returns without posting any callback.
        if (!isOnlineSession()) return;
        executor.execute(() -> {
            try {
                JSONObject res = request("GET", "/users/me/referral", null, true);
                // The server's values replace the cached referral fields; any missing field falls
                // back to the local code or the defaults, so a partial response still leaves
                // consistent values.
                prefs.edit()
                        .putString(PREFS_KEY_REFERRAL_CODE, res.optString("referralCode", getReferralCode()))
                        .putInt(PREFS_KEY_REFERRALS_COUNT, res.optInt("referralsCount", 0))
                        .putBoolean(PREFS_KEY_REF_CLAIMED, res.optBoolean("alreadyClaimed", false))
                        .putInt(PREFS_KEY_REF_INVITER_BONUS, res.optInt("referrerBonusCoins", 100))
                        .putInt(PREFS_KEY_REF_CLAIMER_BONUS, res.optInt("refereeBonusCoins", 50))
                        .apply();
                // The preferences are updated before the callback is posted, so getters called
                // from onSuccess already see the new values.
                postSuccess(cb, res);
            } catch (Exception e) {
                postError(cb, e.getMessage());
            }
        });
    }

    /** Claim another user's invite code on the platform (online session required). */
    public void claimReferralCode(String code, String gameSlug, ApiCallback cb) {
        // All validation runs synchronously, but errors still reach the caller through the
        // main-thread handler, just like network failures.
        if (!isOnlineSession()) {
            postError(cb, "Connect online to redeem invite codes");
            return;
        }
        // Example: " ab-12 cd " becomes "AB12CD"; anything that keeps fewer than four letters or
        // digits is rejected before any request is made.
        String normalized = code != null ? code.trim().toUpperCase().replaceAll("[^A-Z0-9]", "") : "";
        if (normalized.length() < 4) {
            postError(cb, "Enter a valid invite code");
            return;
        }
        // This may generate and cache the player's own code as a side effect, so entering that
        // code is refused locally.
        String own = getReferralCode();
        if (!own.isEmpty() && normalized.equalsIgnoreCase(own)) {
            postError(cb, "You cannot invite yourself!");
            return;
        }
        executor.execute(() -> {
            try {
                JSONObject body = new JSONObject();
                body.put("code", normalized);
                if (gameSlug != null && !gameSlug.isEmpty()) {
                    body.put("gameSlug", gameSlug);
                }
                JSONObject res = request("POST", "/users/me/referral/claim", body, true);
                // The claimed flag is set only after a 2xx response, since request() throws on any
                // other status.
                prefs.edit().putBoolean(PREFS_KEY_REF_CLAIMED, true).apply();
                postSuccess(cb, res);
            } catch (Exception e) {
                postError(cb, e.getMessage());
            }
        });
    }

    /** Opens the system share sheet with the invite code details. */
    public void shareReferralInvite(Context ctx, String gameName) {
        String code = getReferralCode();
        int refereeBonus = getRefereeBonus();
        int referrerBonus = getReferrerBonus();
        String webUrl = getWebProfileUrl();
        String message = "Join me in " + gameName + " (Pinecrest Interactive)! "
                + "Use my invite code " + code + " in your profile to get +"
                + refereeBonus + " bonus tokens (and I get +"
                + referrerBonus + ")! " + webUrl;
        // A plain-text ACTION_SEND intent wrapped in a chooser lets the user pick any app that
        // accepts shared text.
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_SUBJECT, gameName + " — Invite Code " + code);
        send.putExtra(Intent.EXTRA_TEXT, message);
        Intent chooser = Intent.createChooser(send, "Share Invite Code (" + code + ")");
        // Starting an activity from a Context that is not an Activity requires
        // FLAG_ACTIVITY_NEW_TASK, so the flag lets callers pass an application context.
        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ctx.startActivity(chooser);
    }

    public void postToMain(Runnable r) {
        if (r != null) mainHandler.post(r);
    }

    /**
     * Null or blank input leaves the current URL unchanged.
     */
    public void setServerUrl(String url) {
        if (url == null || url.trim().isEmpty()) return;
        this.serverUrl = url.trim().replaceAll("/+$", "");
        prefs.edit().putString(PREFS_KEY_SERVER, this.serverUrl).apply();
    }

    /**
     * Identity, tokens and the account's invite code, friend count and claimed flag are cleared.
     * Cached coins, save version, sync state and the pending snapshot remain.
     */
    public void signOut() {
        // The fields are cleared first, so isLoggedIn() returns false at once on any thread,
        // before the asynchronous preference write finishes.
        accessToken = "";
        refreshToken = "";
        accountEmail = "";
        accountUsername = "";
        accountUserId = "";
        prefs.edit()
                .remove(PREFS_KEY_TOKEN)
                .remove(PREFS_KEY_REFRESH)
                .remove(PREFS_KEY_EMAIL)
                .remove(PREFS_KEY_USERNAME)
                .remove(PREFS_KEY_USER_ID)
                .remove(PREFS_KEY_REFERRAL_CODE)
                .remove(PREFS_KEY_REFERRALS_COUNT)
                .remove(PREFS_KEY_REF_CLAIMED)
                .apply();
    }

    public void requestRegister(String email, String username, ApiCallback cb) {
        executor.execute(() -> {
            try {
                JSONObject body = new JSONObject();
                body.put("email", email);
                body.put("username", username);
                // Registration is sent unauthenticated and stores nothing; a session exists only
                // after verifyOtpAndConnect succeeds.
                JSONObject res = request("POST", "/auth/register", body, false);
                postSuccess(cb, res);
            } catch (Exception e) {
                postError(cb, e.getMessage());
            }
        });
    }

    public void requestLoginOtp(String email, ApiCallback cb) {
        executor.execute(() -> {
            try {
                JSONObject body = new JSONObject();
                // A null email throws inside the task and is reported through onError, with
                // "Network error" when the exception has no message.
                body.put("email", email.trim());
                JSONObject res = request("POST", "/auth/login", body, false);
                postSuccess(cb, res);
            } catch (Exception e) {
                postError(cb, e.getMessage());
            }
        });
    }

    public void verifyOtpAndConnect(String email, String code, ApiCallback cb) {
        executor.execute(() -> {
            try {
                JSONObject body = new JSONObject();
                body.put("email", email.trim());
                body.put("code", code.trim());
                body.put("clientType", "ANDROID");
                JSONObject res = request("POST", "/auth/verify", body, false);
                // saveAuthSession runs, including its own progress request, before the callback is
                // posted, so onSuccess sees the stored session and a response that may include
                // cloudCoins.
                saveAuthSession(res, email.trim());
                postSuccess(cb, res);
            } catch (Exception e) {
                postError(cb, e.getMessage());
            }
        });
    }

    public void loginWithGoogleIdToken(String idToken, ApiCallback cb) {
        executor.execute(() -> {
            try {
                JSONObject body = new JSONObject();
                body.put("idToken", idToken);
                body.put("clientType", "ANDROID");
                JSONObject res = request("POST", "/auth/google", body, false);
                // An empty login email is passed, so the account email comes only from the
                // server's user object.
                saveAuthSession(res, "");
                postSuccess(cb, res);
            } catch (Exception e) {
                postError(cb, e.getMessage());
            }
        });
    }

    /** Store a local-only session after Google Sign-In. */
    public JSONObject saveOfflineGoogleSession(String email, String name, String userId) {
        // No network call is made. The account is kept only on the device, and its sentinel token
        // keeps isOnlineSession() false, so every online-only method refuses to run.
        String cleanEmail = email != null ? email.trim() : "";
        String username = name != null && !name.trim().isEmpty()
                ? name.trim()
                : (cleanEmail.contains("@") ? cleanEmail.split("@")[0] : "Tycoon");
        String uid = userId != null && !userId.trim().isEmpty() ? userId.trim() : "google_local";
        // Unlike saveAuthSession, this leaves saveVersion, coins and the dirty flag as they are.
        accessToken = "offline_google_" + uid;
        refreshToken = "";
        accountEmail = cleanEmail;
        accountUsername = username;
        accountUserId = uid;
        prefs.edit()
                .putString(PREFS_KEY_TOKEN, accessToken)
                .putString(PREFS_KEY_REFRESH, refreshToken)
                .putString(PREFS_KEY_EMAIL, accountEmail)
                .putString(PREFS_KEY_USERNAME, accountUsername)
                .putString(PREFS_KEY_USER_ID, accountUserId)
                .apply();
        JSONObject res = new JSONObject();
        try {
            JSONObject user = new JSONObject();
            user.put("id", accountUserId);
            user.put("email", accountEmail);
            user.put("username", accountUsername);
            res.put("user", user);
            // The synthetic response mirrors the shape of the server's user object and adds
            // offline=true so callers can tell the two apart.
            res.put("offline", true);
        } catch (Exception ignored) { }
        return res;
    }

    private void saveAuthSession(JSONObject res, String loginEmail) {
        // Tokens are read either from a nested "tokens" object or from the top level of the
        // response; a missing token becomes an empty string, which leaves isLoggedIn() false.
        JSONObject tokens = res.optJSONObject("tokens");
        if (tokens != null) {
            accessToken = tokens.optString("accessToken", "");
            refreshToken = tokens.optString("refreshToken", "");
        } else {
            accessToken = res.optString("accessToken", "");
            refreshToken = res.optString("refreshToken", "");
        }
        JSONObject user = res.optJSONObject("user");
        if (user != null) {
            accountUserId = user.optString("id", "");
            accountEmail = user.optString("email", loginEmail);
            // Without a server username the local part of the login email is used, and "Tycoon" is
            // used when that email has no "@".
            accountUsername = user.optString("username", loginEmail.contains("@") ? loginEmail.split("@")[0] : "Tycoon");
        } else if (!loginEmail.isEmpty()) {
            accountEmail = loginEmail;
            accountUsername = loginEmail.split("@")[0];
        }
        // The save version belongs to the account that synced it, so a login starts from none.
        saveVersion = 0;
        prefs.edit()
                .putString(PREFS_KEY_TOKEN, accessToken)
                .putString(PREFS_KEY_REFRESH, refreshToken)
                .putString(PREFS_KEY_EMAIL, accountEmail)
                .putString(PREFS_KEY_USERNAME, accountUsername)
                .putString(PREFS_KEY_USER_ID, accountUserId)
                .putInt(PREFS_KEY_SAVE_VERSION, saveVersion)
                .apply();
        // This second request runs on the same pool thread with the new token; if it fails, the
        // login still succeeds and the cached coin count stays as it was.
        try {
            JSONObject prog = request("GET", "/games/" + GAME_SLUG + "/progress", null, true);
            // gameCoins is preferred here and cloudAgc is the fallback, with 0 when both are
            // missing.
            cloudCoins = prog.optInt("gameCoins", prog.optInt("cloudAgc", 0));
            prefs.edit().putInt(PREFS_KEY_COINS, cloudCoins).apply();
            // The coin count is added to the login response so the caller's onSuccess can read it
            // without another request.
            res.put("cloudCoins", cloudCoins);
        } catch (Exception ignored) { }
    }

    public void fetchGameProgress(String gameSlug, ApiCallback cb) {
        if (!isOnlineSession()) {
            postError(cb, "Offline mode");
            return;
        }
        executor.execute(() -> {
            try {
                JSONObject res = request("GET", "/games/" + gameSlug + "/progress", null, true);
                // Here cloudAgc is preferred over gameCoins, and the current cached value is kept
                // when both are absent; a missing saveVersion also keeps the cached one.
                cloudCoins = res.optInt("cloudAgc", res.optInt("gameCoins", cloudCoins));
                saveVersion = res.optInt("saveVersion", saveVersion);
                prefs.edit()
                    .putInt(PREFS_KEY_COINS, cloudCoins)
                    .putInt(PREFS_KEY_SAVE_VERSION, saveVersion)
                    .apply();
                postSuccess(cb, res);
            } catch (Exception e) {
                postError(cb, e.getMessage());
            }
        });
    }

    public void syncGameProgress(String gameSlug, JSONObject snapshot, ApiCallback cb) {
        if (!isOnlineSession()) {
            postError(cb, "Offline mode — saved locally");
            return;
        }
        // The pending snapshot is captured on the caller's thread before the task is queued, so
        // any savePendingSnapshot call made after this point counts as newer.
        final String pendingAtStart = prefs.getString(PREFS_KEY_PENDING, "");
        executor.execute(() -> {
            try {
                JSONObject body = new JSONObject();
                // Tiers are zero-based in the snapshot and stages one-based on the server, so
                // tierIndex 2 is sent as unlockedStage 3.
                body.put("unlockedStage", snapshot.optInt("tierIndex", 0) + 1);
                body.put("bestScore", snapshot.optInt("wealthScore", 0));
                // After a login saveVersion is 0, so the first upload sends no baseVersion; later
                // uploads send the version the server last returned.
                if (saveVersion > 0) body.put("baseVersion", saveVersion);
                body.put("saveData", snapshot);
                JSONObject res = request("PUT", "/games/" + gameSlug + "/progress", body, true);
                // The dirty flag and the sync time are updated only after the server accepts the
                // save, and the flag is cleared only when no newer snapshot was saved while the
                // request was in flight. A failure leaves the snapshot dirty, so it is retried. A
                // null snapshot fails inside the task and is reported through onError.
                cloudCoins = res.optInt("cloudAgc", res.optInt("gameCoins", cloudCoins));
                saveVersion = res.optInt("saveVersion", saveVersion);
                lastSyncMs = System.currentTimeMillis();
                if (pendingAtStart.equals(prefs.getString(PREFS_KEY_PENDING, ""))) cloudDirty = false;
                prefs.edit()
                        .putInt(PREFS_KEY_COINS, cloudCoins)
                        .putInt(PREFS_KEY_SAVE_VERSION, saveVersion)
                        .putLong(PREFS_KEY_LAST_SYNC_MS, lastSyncMs)
                        .putBoolean(PREFS_KEY_CLOUD_DIRTY, cloudDirty)
                        .apply();
                postSuccess(cb, res);
            } catch (Exception e) {
                postError(cb, e.getMessage());
            }
        });
    }

    public void fetchRankings(String period, String country, ApiCallback cb) {
        executor.execute(() -> {
            try {
                // A null period defaults to "daily" and a null country to "ALL"; both are
                // URL-encoded so spaces and symbols cannot break the query string.
                String encodedPeriod = URLEncoder.encode(period == null ? "daily" : period, "UTF-8");
                String encodedCountry = URLEncoder.encode(country == null ? "ALL" : country, "UTF-8");
                JSONObject res = request(
                        "GET",
                        "/games/" + GAME_SLUG + "/rankings?period=" + encodedPeriod + "&country=" + encodedCountry,
                        null,
                        isOnlineSession());
                postSuccess(cb, res);
            } catch (Exception e) {
                postError(cb, e.getMessage());
            }
        });
    }

    public void purchasePrestigePack(String packId, int tokens, double priceUsd, String country, ApiCallback cb) {
        if (!isOnlineSession()) {
            postError(cb, "Offline session");
            return;
        }
        executor.execute(() -> {
            try {
                JSONObject body = new JSONObject();
                body.put("packId", packId);
                // For the pack id "custom", matched case-insensitively, the token count is left
                // out of the body.
                if (!"custom".equalsIgnoreCase(packId)) {
                    body.put("tokens", tokens);
                }
                body.put("priceUsd", priceUsd);
                if (country != null && !country.isEmpty()) {
                    body.put("country", country);
                }
                JSONObject res = request("POST", "/games/" + GAME_SLUG + "/purchase", body, true);
                postSuccess(cb, res);
            } catch (Exception e) {
                postError(cb, e.getMessage());
            }
        });
    }

    public void syncGuestWealth(int totalTokens, int dailyTokens, int weeklyTokens,
                                double totalUsdSpent, String country, String dayKey, String weekKey, ApiCallback cb) {
        if (!isOnlineSession()) {
            postError(cb, "Offline session");
            return;
        }
        executor.execute(() -> {
            try {
                JSONObject body = new JSONObject();
                body.put("totalTokens", totalTokens);
                body.put("dailyTokens", dailyTokens);
                body.put("weeklyTokens", weeklyTokens);
                body.put("totalUsdSpent", totalUsdSpent);
                // Null or empty country and period keys are left out of the body rather than sent
                // as empty strings.
                if (country != null && !country.isEmpty()) body.put("country", country);
                if (dayKey != null && !dayKey.isEmpty()) body.put("dayKey", dayKey);
                if (weekKey != null && !weekKey.isEmpty()) body.put("weekKey", weekKey);
                JSONObject res = request("POST", "/games/" + GAME_SLUG + "/sync-guest", body, true);
                postSuccess(cb, res);
            } catch (Exception e) {
                postError(cb, e.getMessage());
            }
        });
    }

    public void updateChampionSpotlight(String message, ApiCallback cb) {
        if (!isOnlineSession()) {
            postError(cb, "Sign in online to broadcast Champion Billboard");
            return;
        }
        executor.execute(() -> {
            try {
                JSONObject body = new JSONObject();
                // A null message is sent as an empty string, and surrounding whitespace is
                // trimmed.
                body.put("message", message != null ? message.trim() : "");
                JSONObject res = request("PUT", "/games/" + GAME_SLUG + "/spotlight", body, true);
                postSuccess(cb, res);
            } catch (Exception e) {
                postError(cb, e.getMessage());
            }
        });
    }

    /**
     * Synchronized so concurrent 401s refresh one at a time. It returns false instead of throwing
     * for a missing refresh token, a non-2xx status, an empty new access token or any exception,
     * so the caller simply rethrows the original 401 error.
     */
    private synchronized boolean refreshAccessToken() {
        String currentRefresh = refreshToken;
        if (currentRefresh == null || currentRefresh.isEmpty()) return false;
        HttpURLConnection conn = null;
        try {
            // This call goes straight to the connection instead of through request(), so a 401
            // here cannot start another refresh.
            URL url = new URL(serverUrl + "/auth/refresh");
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setConnectTimeout(6000);
            conn.setReadTimeout(6000);
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setDoOutput(true);
            JSONObject body = new JSONObject();
            body.put("refreshToken", currentRefresh);
            byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
            try (OutputStream os = conn.getOutputStream()) {
                os.write(bytes);
            }
            int code = conn.getResponseCode();
            if (code < 200 || code >= 300) return false;
            StringBuilder sb = new StringBuilder();
            try (BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = br.readLine()) != null) sb.append(line);
            }
            JSONObject res = new JSONObject(sb.toString());
            String newAccess = res.optString("accessToken", "");
            String newRefresh = res.optString("refreshToken", "");
            // Without a new access token the stored tokens are left untouched.
            if (newAccess.isEmpty()) return false;
            accessToken = newAccess;
            // The old refresh token is kept when the response does not rotate it.
            if (!newRefresh.isEmpty()) refreshToken = newRefresh;
            prefs.edit()
                    .putString(PREFS_KEY_TOKEN, accessToken)
                    .putString(PREFS_KEY_REFRESH, refreshToken)
                    .apply();
            return true;
        } catch (Exception ignored) {
            return false;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    /**
     * Every call gets one refresh-and-retry chance on a 401.
     */
    private JSONObject request(String method, String path, JSONObject body, boolean authenticated) throws Exception {
        return requestInternal(method, path, body, authenticated, true);
    }

    private JSONObject requestInternal(String method, String path, JSONObject body, boolean authenticated, boolean allowRetry) throws Exception {
        // serverUrl is read once per attempt, so a URL changed mid-flight applies only to the next
        // attempt.
        URL url = new URL(serverUrl + path);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        try {
            conn.setRequestMethod(method);
            conn.setConnectTimeout(6000);
            conn.setReadTimeout(6000);
            conn.setRequestProperty("Content-Type", "application/json");
            String token = accessToken;
            // The token is read into a local once, so a concurrent refresh cannot change it
            // between the check and the header.
            if (authenticated && token != null && !token.isEmpty()) {
                conn.setRequestProperty("Authorization", "Bearer " + token);
            }
            if (body != null) {
                conn.setDoOutput(true);
                byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
                try (OutputStream os = conn.getOutputStream()) {
                    os.write(bytes);
                }
            }
            int code = conn.getResponseCode();
            // Example: an expired token returns 401, refreshAccessToken() stores a new one, and
            // the call is replayed once with allowRetry false, so a second 401 becomes an ordinary
            // error.
            if (code == 401 && authenticated && allowRetry && refreshAccessToken()) {
                conn.disconnect();
                // The body JSONObject is serialized again, so the retry sends the same content
                // with the new token.
                return requestInternal(method, path, body, true, false);
            }
            // Error statuses put their body on the error stream, which can be null; in that case
            // sb stays empty.
            InputStream stream = (code >= 200 && code < 300) ? conn.getInputStream() : conn.getErrorStream();
            StringBuilder sb = new StringBuilder();
            if (stream != null) {
                try (BufferedReader br = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8))) {
                    String line;
                    while ((line = br.readLine()) != null) sb.append(line);
                }
            }
            String raw = sb.toString().trim();
            // Anything that is not a JSON object, such as an HTML error page or an empty 204 body,
            // becomes an empty object instead of a parse error.
            JSONObject data = raw.startsWith("{") ? new JSONObject(raw) : new JSONObject();
            if (code < 200 || code >= 300) {
                JSONObject err = data.optJSONObject("error");
                // The message is looked up first in error.message, then in a top-level message,
                // and finally defaults to "HTTP <code>", so a 503 with an HTML body yields "HTTP
                // 503".
                String msg = err != null ? err.optString("message", "") : "";
                if (msg.isEmpty()) msg = data.optString("message", "HTTP " + code);
                throw new Exception(msg);
            }
            return data;
        } finally {
            // The finally block releases the connection on every path, including thrown errors and
            // the early return after a retry.
            conn.disconnect();
        }
    }

    private void postSuccess(ApiCallback cb, JSONObject data) {
        if (cb == null) return;
        mainHandler.post(() -> cb.onSuccess(data));
    }

    private void postError(ApiCallback cb, String msg) {
        if (cb == null) return;
        // A null message, such as from an exception that carries none, is shown as "Network error"
        // so onError never receives null.
        mainHandler.post(() -> cb.onError(msg != null ? msg : "Network error"));
    }
}
