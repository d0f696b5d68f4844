/*
 * Each test buys packs as a guest with no server and checks the effects on VaultWorld: tokens,
 * tier, toasts, the daily #1 claim and the pending_purchases queue in preferences. The custom
 * pack's dialog is read through preview, which walks the dialog's views for its last text line.
 */
package com.zentavel.areyourich;

import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Prestige packs and the custom whale pack, bought as a guest with no platform. */
@RunWith(RobolectricTestRunner.class)
public class ShopTest {

    Device d;

    @Before
    public void launch() {
        d = Device.launch();
        Flows.home(d);
    }

    private String pending() {
        // Gives the queued purchases as a JSON array string, or "[]" when none are stored.
        return d.world().api.getPrefs().getString("pending_purchases", "[]");
    }

    @Test
    public void aPackIsConfirmedThenAddsTokensMovesTheTierAndClaimsDailyNumberOne() {
        d.tapButton("go_screen", 2);
        d.tapButton("buy_pack", 1);
        // Cancelling the confirm dialog closes it and buys nothing.
        d.cancel();
        assertNull(d.dialog());
        assertEquals(0, d.world().wealthScore);

        Flows.buy(d, 1);
        VaultWorld w = d.world();
        // Pack 1 adds 550 tokens, lifts the guest one tier and returns to home; the purchase is
        // also queued.
        assertEquals(550, w.wealthScore);
        assertEquals(1, w.getTierIndex());
        assertEquals(VaultWorld.SCREEN_HOME, w.screen);
        assertEquals("TIER UP: SILVER TYCOON! +550 Tokens", w.toastBanner);
        assertFalse(w.isDailyRank1());
        assertTrue(pending().contains("\"packId\":\"silver\""));

        Flows.buy(d, 4);
        // Pack 4 adds 8,000 for 8,550 today, which makes the guest daily #1 and claims the
        // billboard for local_guest.
        assertEquals(8550, w.dailyTokens);
        assertTrue(w.isDailyRank1());
        assertEquals("👑 NEW #1 TODAY! +8,000 Tokens · Billboard Claimed!", w.toastBanner);
        assertEquals("local_guest", w.spotlight.userId);
        assertTrue(pending().contains("\"packId\":\"imperial\""));

        Flows.buy(d, 0);
        assertEquals("+100 Prestige Tokens Acquired!", w.toastBanner);
    }

    private String preview() {
        List<TextView> texts = new ArrayList<>();
        collect(d.dialog().getWindow().getDecorView(), texts);
        // The preview is taken as the last non-button TextView, so it must stay last in the
        // dialog's layout.
        return texts.get(texts.size() - 1).getText().toString();
    }

    private static void collect(android.view.View v, List<TextView> out) {
        // Because Button is itself a TextView, buttons are left out here before the child views
        // are walked.
        if (v instanceof TextView && !(v instanceof android.widget.Button)) out.add((TextView) v);
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), out);
        }
    }

    private void custom(String usd) {
        d.tapButton("go_screen", 2);
        d.tapButton("buy_custom", 0);
        d.type(usd);
    }

    @Test
    public void theCustomPackPreviewsRefusesBadAmountsAndPaysItsRate() {
        d.tapButton("go_screen", 2);
        d.tapButton("buy_custom", 0);
        // The default preview is 55,000 tokens at 220 per dollar, which means $250; an empty
        // amount is refused both in the preview and when confirmed.
        assertTrue(preview().startsWith("+55,000 Prestige Tokens (220 tokens/$1 Whale Rate)"));
        d.type("");
        assertEquals("Enter a valid USD amount", preview());
        d.ok();
        assertEquals("Enter a valid USD amount", d.world().toastBanner);

        custom("100001");
        // $100,001 is one above the cap, and the preview and the toast word the limit differently.
        assertEquals("Enter an amount between $1 and $100,000", preview());
        d.ok();
        assertEquals("Amount must be between $1 and $100,000", d.world().toastBanner);
        assertEquals(0, d.world().wealthScore);

        custom("99.99");
        // $99.99 pays 120 per dollar: 11,998.8 comes out as 11,999 tokens.
        assertTrue(preview().startsWith("+11,999 Prestige Tokens (120 tokens/$1 Rate)"));
        d.ok();
        assertEquals(11999, d.world().wealthScore);

        custom("100");
        // $100 already pays the 220 whale rate, 22,000 tokens, and the 33,999 total reaches Mythic
        // Crown.
        assertTrue(preview().contains("Resulting Tier: Mythic Crown"));
        d.ok();
        assertEquals(11999 + 22000, d.world().wealthScore);
        assertTrue(pending().contains("\"packId\":\"custom\""));
    }
}
