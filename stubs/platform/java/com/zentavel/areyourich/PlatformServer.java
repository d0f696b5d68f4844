/*
 * Stand-in for the platform's HTTP API that AgsApiClient talks to (the real server can't be had
 * here). Plain JDK HttpServer on 127.0.0.1 at a free port, everything kept in memory: accounts
 * with email codes and Google ID tokens, access and refresh tokens, invite codes, cloud saves,
 * purchases and rankings, and the daily #1 billboard. It serves just the routes the game calls,
 * each answer computed from what was sent; errors are {"error":{"message":"..."}} with a 4xx.
 */
package com.zentavel.areyourich;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.function.ToIntFunction;

import org.json.JSONArray;
import org.json.JSONObject;

public class PlatformServer {

    public static final int REFERRER_BONUS = 100;
    public static final int REFEREE_BONUS = 50;

    /** One player account and its standing in the game. */
    public static class User {
        public final String id;
        public final String email;
        public String username;
        public String country = "US";
        public String referralCode;
        public int referralsCount;
        public boolean claimedInvite;
        public int totalTokens, dailyTokens, weeklyTokens;
        public double totalUsdSpent;
        public JSONObject saveData = new JSONObject();
        public int saveVersion;
        public int bestScore;
        public int gameCoins;

        User(String id, String email, String username) {
            this.id = id;
            this.email = email;
            this.username = username;
        }
    }

    static class Failure extends Exception {
        final int status;

        Failure(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private final HttpServer http;
    private final SecureRandom random = new SecureRandom();
    public final Map<String, User> usersByEmail = new LinkedHashMap<>();
    private final Map<String, String> loginCodes = new HashMap<>();
    /**
     * Tokens have no lifetime in this stub: an access token stays valid until expireAccessTokens
     * or revokeSessions clears the map, and a refresh token until revokeSessions does.
     */
    private final Map<String, User> accessTokens = new HashMap<>();
    private final Map<String, User> refreshTokens = new HashMap<>();
    /** The daily #1 billboard; empty until today's #1 broadcasts. */
    public JSONObject spotlight = new JSONObject();
    /** Each request as "METHOD /path", in order. */
    public final List<String> requests = new ArrayList<>();

    private PlatformServer(HttpServer http) {
        this.http = http;
    }

    /** Starts on 127.0.0.1 at a free port. */
    public static PlatformServer start() throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        PlatformServer server = new PlatformServer(http);
        http.createContext("/", server::handle);
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();
        return server;
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    public synchronized User user(String email) {
        return usersByEmail.get(email.toLowerCase());
    }

    /** Makes every access token unknown, as after they expired; refresh tokens stay good. */
    public synchronized void expireAccessTokens() {
        accessTokens.clear();
    }

    /** Ends every session: access and refresh tokens are both refused from now on. */
    public synchronized void revokeSessions() {
        accessTokens.clear();
        refreshTokens.clear();
    }

    private void handle(HttpExchange ex) throws IOException {
        int status = 200;
        String out;
        try {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
            JSONObject in = body.startsWith("{") ? new JSONObject(body) : new JSONObject();
            synchronized (this) {
                requests.add(ex.getRequestMethod() + " " + ex.getRequestURI().getPath());
                out = route(ex.getRequestMethod(), ex.getRequestURI().getPath(), query(ex.getRequestURI().getRawQuery()),
                        ex.getRequestHeaders().getFirst("Authorization"), in).toString();
            }
        } catch (Exception e) {
            status = e instanceof Failure ? ((Failure) e).status : 400;
            out = "{\"error\":{\"message\":" + JSONObject.quote(e.getMessage()) + "}}";
        }
        byte[] bytes = out.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }

    private JSONObject route(String method, String path, Map<String, String> q, String auth, JSONObject in)
            throws Exception {
        String[] p = path.replaceAll("^/+|/+$", "").split("/");
        String route = method + " " + (p[0].equals("games") && p.length == 3 ? "games/*/" + p[2] : String.join("/", p));
        switch (route) {
            case "POST auth/register": return register(in);
            case "POST auth/login": return login(in);
            case "POST auth/verify": return verify(in);
            case "POST auth/google": return google(in);
            case "POST auth/refresh": return refresh(in);
            case "GET users/me/referral": return referral(signedIn(auth));
            case "POST users/me/referral/claim": return claim(signedIn(auth), in);
            case "GET games/*/progress": return progress(signedIn(auth));
            case "PUT games/*/progress": return saveProgress(signedIn(auth), in);
            case "POST games/*/purchase": return purchase(signedIn(auth), in);
            case "POST games/*/sync-guest": return syncGuest(signedIn(auth), in);
            case "GET games/*/rankings":
                if (auth != null) signedIn(auth);
                return rankings(q.getOrDefault("period", "daily"), q.getOrDefault("country", "ALL"));
            case "PUT games/*/spotlight": return setSpotlight(signedIn(auth), in);
            default: throw new Failure(404, "No route " + method + " " + path);
        }
    }

    // ---- Accounts ----

    private JSONObject register(JSONObject in) throws Exception {
        String email = required(in, "email").toLowerCase();
        if (!email.contains("@")) throw new Failure(400, "Invalid email");
        if (usersByEmail.containsKey(email)) throw new Failure(409, "Email already registered");
        String username = in.optString("username", "").trim();
        User u = createUser(email, username.isEmpty() ? email.split("@")[0] : username);
        return new JSONObject().put("user", userJson(u));
    }

    private JSONObject login(JSONObject in) throws Exception {
        String email = required(in, "email").toLowerCase();
        if (!usersByEmail.containsKey(email)) throw new Failure(404, "No account for " + email);
        // This stub sends no email. It returns the six-digit code in devCode, so a script can pass
        // it straight to auth/verify.
        String code = String.format("%06d", random.nextInt(1_000_000));
        loginCodes.put(email, code);
        return new JSONObject().put("message", "Code sent to " + email).put("devCode", code);
    }

    private JSONObject verify(JSONObject in) throws Exception {
        String email = required(in, "email").toLowerCase();
        String code = loginCodes.get(email);
        if (code == null || !code.equals(in.optString("code", "").trim())) throw new Failure(400, "Invalid or expired code");
        loginCodes.remove(email);
        return session(usersByEmail.get(email));
    }

    private JSONObject google(JSONObject in) throws Exception {
        String[] parts = required(in, "idToken").split("\\.");
        if (parts.length < 2) throw new Failure(401, "Malformed ID token");
        // The payload segment is Base64url-decoded and used as is. This stub checks no signature,
        // issuer, audience or expiry, whereas a Google ID token is normally accepted only after
        // those checks.
        JSONObject claims = new JSONObject(new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8));
        String email = claims.optString("email", "").toLowerCase();
        if (!email.contains("@") || claims.optString("sub", "").isEmpty()) throw new Failure(401, "ID token lacks email or subject");
        User u = usersByEmail.get(email);
        if (u == null) u = createUser(email, claims.optString("name", email.split("@")[0]));
        return session(u);
    }

    private JSONObject refresh(JSONObject in) throws Exception {
        User u = refreshTokens.get(in.optString("refreshToken", ""));
        if (u == null) throw new Failure(401, "Invalid refresh token");
        String access = token();
        accessTokens.put(access, u);
        return new JSONObject().put("accessToken", access);
    }

    /** Adds a player as one who registered earlier. */
    public synchronized User addUser(String email, String username) {
        return createUser(email.toLowerCase(), username);
    }

    private User createUser(String email, String username) {
        User u = new User("u" + (usersByEmail.size() + 1), email, username);
        String prefix = username.toUpperCase().replaceAll("[^A-Z0-9]", "");
        if (prefix.length() > 6) prefix = prefix.substring(0, 6);
        u.referralCode = prefix + String.format("%04d", 1000 + usersByEmail.size());
        usersByEmail.put(email, u);
        return u;
    }

    private JSONObject session(User u) throws Exception {
        String access = token(), refresh = token();
        accessTokens.put(access, u);
        refreshTokens.put(refresh, u);
        return new JSONObject()
                .put("tokens", new JSONObject().put("accessToken", access).put("refreshToken", refresh))
                .put("user", userJson(u));
    }

    private User signedIn(String auth) throws Failure {
        User u = auth != null && auth.startsWith("Bearer ") ? accessTokens.get(auth.substring(7)) : null;
        if (u == null) throw new Failure(401, "Unauthorized");
        return u;
    }

    // ---- Invites ----

    private JSONObject referral(User u) throws Exception {
        return new JSONObject()
                .put("referralCode", u.referralCode)
                .put("referralsCount", u.referralsCount)
                .put("alreadyClaimed", u.claimedInvite)
                .put("referrerBonusCoins", REFERRER_BONUS)
                .put("refereeBonusCoins", REFEREE_BONUS);
    }

    private JSONObject claim(User u, JSONObject in) throws Exception {
        String code = required(in, "code").toUpperCase();
        User inviter = null;
        for (User other : usersByEmail.values()) {
            if (other.referralCode.equals(code)) inviter = other;
        }
        if (inviter == null) throw new Failure(404, "Invite code not found");
        if (inviter == u) throw new Failure(400, "You cannot use your own invite code");
        if (u.claimedInvite) throw new Failure(409, "An invite code was already claimed");
        u.claimedInvite = true;
        u.gameCoins += REFEREE_BONUS;
        inviter.referralsCount++;
        inviter.gameCoins += REFERRER_BONUS;
        return new JSONObject().put("coinsAwarded", REFEREE_BONUS).put("referrerUsername", inviter.username);
    }

    // ---- Cloud save ----

    private JSONObject progress(User u) throws Exception {
        return new JSONObject()
                .put("saveData", u.saveData)
                .put("saveVersion", u.saveVersion)
                .put("bestScore", u.bestScore)
                .put("gameCoins", u.gameCoins);
    }

    private JSONObject saveProgress(User u, JSONObject in) throws Exception {
        JSONObject data = in.optJSONObject("saveData");
        if (data == null) throw new Failure(400, "saveData is required");
        // An upload based on a version other than the stored one would overwrite a save it never saw.
        if (in.has("baseVersion") && in.getInt("baseVersion") != u.saveVersion) {
            throw new Failure(409, "Save version conflict");
        }
        u.saveData = data;
        u.saveVersion++;
        u.bestScore = Math.max(u.bestScore, in.optInt("bestScore", 0));
        return progress(u);
    }

    // ---- Purchases and rankings ----

    private JSONObject purchase(User u, JSONObject in) throws Exception {
        double price = in.optDouble("priceUsd", 0);
        int tokens = "custom".equalsIgnoreCase(required(in, "packId"))
                ? (int) Math.round(price * (price >= 100 ? 220 : 120))
                : in.optInt("tokens", 0);
        if (tokens <= 0) throw new Failure(400, "A pack must carry tokens");
        u.totalTokens += tokens;
        u.dailyTokens += tokens;
        u.weeklyTokens += tokens;
        u.totalUsdSpent += price;
        if (!in.optString("country", "").isEmpty()) u.country = in.getString("country");
        return standing(u);
    }

    private JSONObject syncGuest(User u, JSONObject in) throws Exception {
        u.totalTokens = Math.max(u.totalTokens, in.optInt("totalTokens", 0));
        u.dailyTokens = Math.max(u.dailyTokens, in.optInt("dailyTokens", 0));
        u.weeklyTokens = Math.max(u.weeklyTokens, in.optInt("weeklyTokens", 0));
        u.totalUsdSpent = Math.max(u.totalUsdSpent, in.optDouble("totalUsdSpent", 0));
        if (!in.optString("country", "").isEmpty()) u.country = in.getString("country");
        return standing(u);
    }

    private static ToIntFunction<User> periodTokens(String period) {
        if ("daily".equals(period)) return u -> u.dailyTokens;
        if ("weekly".equals(period)) return u -> u.weeklyTokens;
        return u -> u.totalTokens;
    }

    private List<User> ranked(String period, String country) {
        ToIntFunction<User> tokens = periodTokens(period);
        List<User> list = new ArrayList<>();
        for (User u : usersByEmail.values()) {
            if ("ALL".equalsIgnoreCase(country) || u.country.equalsIgnoreCase(country)) list.add(u);
        }
        list.sort(Comparator.comparingInt(tokens).reversed());
        return list;
    }

    /** Today's #1: some daily tokens, and nobody with more. */
    private boolean isDailyChampion(User u) {
        for (User other : usersByEmail.values()) {
            if (other.dailyTokens > u.dailyTokens) return false;
        }
        return u.dailyTokens > 0;
    }

    private JSONObject standing(User u) throws Exception {
        JSONObject s = new JSONObject()
                .put("totalTokens", u.totalTokens)
                .put("dailyTokens", u.dailyTokens)
                .put("weeklyTokens", u.weeklyTokens)
                .put("rank", ranked("all", "ALL").indexOf(u) + 1)
                .put("dailyRank", ranked("daily", "ALL").indexOf(u) + 1)
                .put("isDailyChampion", isDailyChampion(u));
        if (spotlight.length() > 0) s.put("championSpotlight", spotlight);
        return s;
    }

    private JSONObject rankings(String period, String country) throws Exception {
        ToIntFunction<User> tokens = periodTokens(period);
        JSONArray rows = new JSONArray();
        List<User> list = ranked(period, country);
        for (int i = 0; i < list.size(); i++) {
            User u = list.get(i);
            rows.put(new JSONObject()
                    .put("rank", i + 1)
                    .put("userId", u.id)
                    .put("username", u.username)
                    .put("country", u.country)
                    .put("tokens", tokens.applyAsInt(u))
                    .put("dailyTokens", u.dailyTokens)
                    .put("weeklyTokens", u.weeklyTokens)
                    .put("totalTokens", u.totalTokens));
        }
        JSONObject res = new JSONObject().put("rankings", rows);
        if (spotlight.length() > 0) res.put("championSpotlight", spotlight);
        return res;
    }

    private JSONObject setSpotlight(User u, JSONObject in) throws Exception {
        String message = in.optString("message", "").trim();
        if (message.isEmpty()) throw new Failure(400, "Enter a billboard message");
        if (!isDailyChampion(u)) throw new Failure(403, "Only today's #1 can set the billboard");
        spotlight = new JSONObject()
                .put("userId", u.id)
                .put("username", u.username)
                .put("country", u.country)
                .put("message", message)
                .put("updatedAt", Instant.now().toString());
        return new JSONObject().put("championSpotlight", spotlight);
    }

    // ---- Helpers ----

    private static JSONObject userJson(User u) throws Exception {
        return new JSONObject().put("id", u.id).put("email", u.email).put("username", u.username);
    }

    private static String required(JSONObject in, String key) throws Failure {
        String v = in.optString(key, "").trim();
        if (v.isEmpty()) throw new Failure(400, key + " is required");
        return v;
    }

    private String token() {
        byte[] b = new byte[18];
        random.nextBytes(b);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) q.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return q;
    }
}
