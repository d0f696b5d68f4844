package com.zentavel.areyourich;

import android.content.Intent;
import android.net.Uri;
import android.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class GoogleSignInTest {

    static String idToken(String email, String name, String sub) {
        String payload = "{\"email\":\"" + email + "\",\"name\":\"" + name + "\",\"sub\":\"" + sub + "\"}";
        int flags = Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP;
        return Base64.encodeToString("{\"alg\":\"none\"}".getBytes(), flags) + "."
                + Base64.encodeToString(payload.getBytes(), flags) + ".sig";
    }

    /** Opens the account screen and taps its Google button; returns the state Google was sent. */
    static String startGoogleSignIn(Device d) {
        d.world().completeOnboarding();
        d.frames(0.1f);
        d.tap(10, 10);
        d.tapButton("go_screen", 4);
        d.tapButton("google_sign_in", 0);
        Intent browser = d.nextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        Uri page = browser.getData();
        assertEquals("accounts.google.com", page.getHost());
        assertEquals("id_token", page.getQueryParameter("response_type"));
        assertEquals(GoogleOAuthHelper.REDIRECT_URI, page.getQueryParameter("redirect_uri"));
        return page.getQueryParameter("state");
    }

    static void redirect(Device d, String state, String token) {
        Uri back = Uri.parse(GoogleOAuthHelper.REDIRECT_URI + "#id_token=" + token + "&state=" + state);
        d.controller.newIntent(new Intent(Intent.ACTION_VIEW, back));
    }

    @Test
    public void theRedirectSignsThePlayerInOfflineWhenNoPlatformAnswers() {
        Device d = Device.launch();
        String state = startGoogleSignIn(d);
        redirect(d, state, idToken("ada@example.com", "Ada", "g-42"));
        assertTrue(d.await(() -> d.world().api.isLoggedIn()));
        assertFalse(d.world().api.isOnlineSession());
        assertEquals("Ada", d.world().api.getUsername());
        assertEquals("g-42", d.world().api.getUserId());
    }

    @Test
    public void aWrongStateSignsNobodyIn() {
        Device d = Device.launch();
        startGoogleSignIn(d);
        redirect(d, "forged", idToken("eve@example.com", "Eve", "g-1"));
        d.pump(300);
        assertFalse(d.world().api.isLoggedIn());
        assertTrue(d.world().toastBanner.startsWith("Google Sign-In failed"));
    }
}
