/*
 * Signs in by email code and by Google, claims invite codes and refreshes rankings against a
 * PlatformServer. It checks both the game's state and the requests the server recorded.
 */
package com.zentavel.areyourich;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Sign-in, invite codes and the 401 refresh against the platform stand-in. */
@RunWith(RobolectricTestRunner.class)
public class OnlineAccountTest extends OnlineFixture {

    @Test
    public void anUnknownEmailIsRegisteredAndItsCodeSignsIn() {
        // An address the server doesn't know is registered first, and the expected username is
        // rich, the part before the @.
        Flows.emailSignIn(d, "rich@example.com");
        assertNotNull(server.user("rich@example.com"));
        assertEquals("rich", d.world().api.getUsername());
        assertTrue(server.requests.contains("POST /auth/register"));
    }

    @Test
    public void aWrongCodeLeavesThePlayerSignedOut() {
        d.tapButton("go_screen", 4);
        d.tapButton("open_login_dialog", 0);
        d.type("rich@example.com");
        d.ok();
        assertTrue(d.await(() -> d.field() != null && d.field().getHint().toString().startsWith("Code: ")));
        // Types whichever of 000000 and 111111 is not the hinted code, so the code entered is
        // always wrong.
        d.type("000000".equals(d.field().getHint().toString().substring(6)) ? "111111" : "000000");
        d.ok();
        assertTrue(d.await(() -> d.world().toastBanner.startsWith("OTP failed")));
        assertFalse(d.world().api.isLoggedIn());
    }

    @Test
    public void googleSignInWithThePlatformUpIsAnOnlineSession() {
        d.tapButton("go_screen", 4);
        d.tapButton("google_sign_in", 0);
        d.google("gina@example.com", "Gina");
        // With the server answering, Google's token gives an online session and a user on the
        // server, not the offline fallback.
        assertTrue(d.await(() -> d.world().api.isOnlineSession()));
        assertEquals("Gina", d.world().api.getUsername());
        assertNotNull(server.user("gina@example.com"));
    }

    @Test
    public void aFriendsCodeAddsTheBonusAndOwnOrShortCodesAreRefused() {
        PlatformServer.User friend = server.addUser("friend@example.com", "Friend");
        Flows.emailSignIn(d, "rich@example.com");
        String own = server.user("rich@example.com").referralCode;
        // Waits until the client has fetched its own code from the server.
        assertTrue(d.await(() -> own.equals(d.world().api.getReferralCode())));

        claim(own);
        // The player's own code and a three-character code are both refused with a toast.
        assertEquals("You cannot invite yourself!", d.world().toastBanner);
        claim("AB1");
        assertEquals("Enter a valid invite code", d.world().toastBanner);

        int before = d.world().wealthScore;
        claim(friend.referralCode);
        // A friend's code adds REFEREE_BONUS to the score, counts one referral for the friend and
        // removes the claim button, so only one code can be claimed.
        assertTrue(d.await(() -> d.world().wealthScore == before + PlatformServer.REFEREE_BONUS));
        assertEquals("+50 Tokens! Invite from @Friend", d.world().toastBanner);
        assertEquals(1, friend.referralsCount);
        assertFalse(d.hasButton("claim_referral", 0));
    }

    private void claim(String code) {
        d.tapButton("claim_referral", 0);
        d.type(code);
        d.ok();
        d.pump(200);
    }

    @Test
    public void aStaleAccessTokenIsRefreshedOnceAndTheCallRetried() {
        Flows.emailSignIn(d, "rich@example.com");
        d.tapButton("go_screen", 3);
        d.pump(300);
        // Every access token turns stale and the request log is emptied, so only this refresh's
        // calls are compared.
        server.expireAccessTokens();
        server.requests.clear();
        d.tapButton("refresh_rankings", 0);
        assertTrue(d.await(() -> d.world().toastBanner.startsWith("Rankings synced")));
        // Exactly one token refresh, followed by one retry of the rankings call.
        assertEquals(java.util.Arrays.asList("GET /games/are-you-rich/rankings", "POST /auth/refresh",
                "GET /games/are-you-rich/rankings"), server.requests);
    }
}
