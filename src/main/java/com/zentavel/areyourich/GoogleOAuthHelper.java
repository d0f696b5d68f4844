/*
 * Google sign-in through the browser: startSignIn opens Google's OAuth 2.0 page asking for an ID
 * token, Google sends the browser back to the app's own redirect, and handleRedirectUri checks the
 * state saved at the start before handing the token to the platform. When the platform refuses the
 * token or can't be reached, the player is kept signed in with an offline Google session built
 * from the token's own claims.
 */
package com.zentavel.areyourich;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.util.Base64;
import android.widget.Button;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

import org.json.JSONObject;

public final class GoogleOAuthHelper {

    // ====== Google OAuth client ======
    private static final String CLIENT_ID = "YOUR_GOOGLE_OAUTH_CLIENT_ID";
    private static final String AUTH_URL = "https://accounts.google.com/o/oauth2/v2/auth";
    /** The app's own redirect, which the manifest's VIEW filter takes back into MainActivity. */
    static final String REDIRECT_URI = "com.zentavel.areyourich:/oauth2redirect";
    private static final String PREFS_KEY_STATE = "google_oauth_state";

    private GoogleOAuthHelper() {}

    /** Saves a fresh state and opens Google's sign-in page in the browser. */
    public static void startSignIn(Context ctx, SharedPreferences prefs) {
        String state = randomToken();
        prefs.edit().putString(PREFS_KEY_STATE, state).apply();
        Uri uri = Uri.parse(AUTH_URL).buildUpon()
                .appendQueryParameter("client_id", CLIENT_ID)
                .appendQueryParameter("redirect_uri", REDIRECT_URI)
                .appendQueryParameter("response_type", "id_token")
                .appendQueryParameter("scope", "openid email profile")
                .appendQueryParameter("state", state)
                .appendQueryParameter("nonce", randomToken())
                .build();
        Intent view = new Intent(Intent.ACTION_VIEW, uri);
        view.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ctx.startActivity(view);
    }

    public static boolean isGoogleRedirect(Uri uri) {
        return uri != null && REDIRECT_URI.equals(uri.getScheme() + ":" + uri.getPath());
    }

    /**
     * Reads id_token, state or error from the redirect's fragment. The saved state is used once:
     * it is removed whatever the outcome.
     */
    public static void handleRedirectUri(Uri uri, SharedPreferences prefs, AgsApiClient api,
                                         AgsApiClient.ApiCallback cb) {
        Uri params = Uri.parse("?" + (uri.getFragment() != null ? uri.getFragment() : ""));
        String error = params.getQueryParameter("error");
        String idToken = params.getQueryParameter("id_token");
        String state = params.getQueryParameter("state");
        String saved = prefs.getString(PREFS_KEY_STATE, "");
        prefs.edit().remove(PREFS_KEY_STATE).apply();
        if (error != null) {
            cb.onError(error);
            return;
        }
        if (idToken == null || idToken.isEmpty()) {
            cb.onError("No ID token returned");
            return;
        }
        if (saved.isEmpty() || !saved.equals(state)) {
            cb.onError("Sign-in state mismatch");
            return;
        }
        api.loginWithGoogleIdToken(idToken, new AgsApiClient.ApiCallback() {
            @Override public void onSuccess(JSONObject data) { cb.onSuccess(data); }
            @Override public void onError(String message) {
                // The platform refused or can't be reached: stay signed in offline with the
                // token's own claims.
                JSONObject claims = tokenClaims(idToken);
                cb.onSuccess(api.saveOfflineGoogleSession(claims.optString("email", ""),
                        claims.optString("name", ""), claims.optString("sub", "")));
            }
        });
    }

    /** A white "Continue with Google" button, as on the account screen. */
    public static Button buildGoogleButton(Context ctx, Runnable onClick) {
        float density = ctx.getResources().getDisplayMetrics().density;
        Button b = new Button(ctx);
        b.setText("Continue with Google");
        b.setAllCaps(false);
        b.setTextColor(0xFF1F1F1F);
        b.setTypeface(Typeface.DEFAULT_BOLD);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(Color.WHITE);
        bg.setCornerRadius(14f * density);
        bg.setStroke((int) Math.max(2f, 1.5f * density), 0xFFDADCE0);
        b.setBackground(bg);
        b.setOnClickListener(v -> onClick.run());
        return b;
    }

    /** The JSON payload, the middle part of the token; an unreadable token gives no claims. */
    private static JSONObject tokenClaims(String idToken) {
        try {
            String[] parts = idToken.split("\\.");
            byte[] payload = Base64.decode(parts[1], Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
            return new JSONObject(new String(payload, StandardCharsets.UTF_8));
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    private static String randomToken() {
        byte[] bytes = new byte[16];
        new SecureRandom().nextBytes(bytes);
        return Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }
}
