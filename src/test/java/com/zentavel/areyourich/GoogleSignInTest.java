/*
 * Runs Google sign-in from the account screen's button through to the redirect. It checks the
 * browser request, the offline fallback when no platform answers, and that a forged state, an
 * error or a foreign link signs nobody in.
 */
package com.zentavel.areyourich;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class GoogleSignInTest {

    /** Opens the account screen and taps its Google button, which opens Google's page. */
    static void startGoogleSignIn(Device d) {
        Flows.home(d);
        d.tapButton("go_screen", 4);
        d.tapButton("google_sign_in", 0);
        // The last intent fired is the browser request startSignIn built; ACTION_VIEW with
        // Google's host shows that the page went to the browser.
        Intent browser = d.lastIntent();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        Uri page = browser.getData();
        assertEquals("accounts.google.com", page.getHost());
        assertEquals("id_token", page.getQueryParameter("response_type"));
        assertEquals(GoogleOAuthHelper.REDIRECT_URI, page.getQueryParameter("redirect_uri"));
        // The state must not be empty, because handleRedirectUri refuses an empty saved state.
        assertFalse(page.getQueryParameter("state").isEmpty());
    }

    @Test
    public void theRedirectSignsThePlayerInOfflineWhenNoPlatformAnswers() {
        Device d = Device.launch();
        startGoogleSignIn(d);
        d.google("ada@example.com", "Ada");
        assertTrue(d.await(() -> d.world().api.isLoggedIn()));
        // Logged in but not online: the session came from the token's own claims, with the name
        // from the token and a user id that begins with g.
        assertFalse(d.world().api.isOnlineSession());
        assertEquals("Ada", d.world().api.getUsername());
        assertTrue(d.world().api.getUserId().startsWith("g"));
    }

    @Test
    public void aWrongStateSignsNobodyIn() {
        Device d = Device.launch();
        startGoogleSignIn(d);
        // This state differs from the saved one, so handleRedirectUri stops at the state check and
        // the toast reports failure.
        d.redirect("forged", "eve@example.com", "Eve");
        d.pump(300);
        assertFalse(d.world().api.isLoggedIn());
        assertTrue(d.world().toastBanner.startsWith("Google Sign-In failed"));
    }

    @Test
    public void googlesErrorOrAnotherLinkSignsNobodyIn() {
        Device d = Device.launch();
        startGoogleSignIn(d);
        // An https link fails isGoogleRedirect's scheme-and-path match, so it never reaches the
        // HUD and no sign-in begins.
        d.controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com/oauth2redirect#id_token=x")));
        d.pump(100);
        assertFalse(d.world().toastBanner.startsWith("Completing Google Sign-In"));
        d.controller.newIntent(new Intent(Intent.ACTION_VIEW,
                Uri.parse(GoogleOAuthHelper.REDIRECT_URI + "#error=access_denied")));
        d.pump(100);
        assertEquals("Google Sign-In failed: access_denied", d.world().toastBanner);
        assertFalse(d.world().api.isLoggedIn());
    }
}
