/*
 * Each test launches a device with no server and skips the splash and guide. It then drives the
 * HUD through Device and Flows and asserts on VaultWorld fields such as rankingsList,
 * rankingsScrollY and spotlight.
 */
package com.zentavel.areyourich;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The rankings and the billboard with no platform: the seeded showcase. */
@RunWith(RobolectricTestRunner.class)
public class RankingsTest {

    Device d;

    @Before
    public void launch() {
        d = Device.launch();
        Flows.home(d);
    }

    /**
     * Switches tab and waits for its load to end, so callers can read the new list at once.
     */
    private void tab(int period) {
        d.tapButton("rank_tab", period);
        assertTrue(d.await(() -> !d.world().rankingsLoading));
    }

    /**
     * Ranks must run 1, 2, 3 and so on in list order, and scores must never rise down the list;
     * ties pass.
     */
    private static void assertOrdered(List<VaultWorld.RankEntry> list) {
        for (int i = 0; i < list.size(); i++) {
            assertEquals(i + 1, list.get(i).rank);
            if (i > 0) assertTrue(list.get(i - 1).score >= list.get(i).score);
        }
    }

    @Test
    public void theTabsGiveTheShowcaseByPeriodWithThePlayerRankedAmongIt() {
        Flows.buy(d, 2);
        d.tapButton("go_screen", 3);
        assertTrue(d.await(() -> !d.world().rankingsLoading));
        VaultWorld w = d.world();
        assertFalse(w.rankingsLive);
        List<VaultWorld.RankEntry> list = w.rankingsList;
        // Pack 2's 1,300 tokens place the guest fifth of the eleven entries, at index 4, with
        // myDailyRank 5.
        assertEquals(11, list.size());
        assertOrdered(list);
        assertEquals("EmperorKofi", list.get(0).username);
        VaultWorld.RankEntry self = list.get(4);
        assertTrue(self.isSelf);
        assertEquals(1300, self.score);
        assertEquals(5, w.myDailyRank);

        tab(VaultWorld.PERIOD_WEEKLY);
        assertOrdered(w.rankingsList);
        assertEquals(9800, w.rankingsList.get(0).score);

        w.setCountryCode("JP");
        tab(VaultWorld.PERIOD_COUNTRY);
        // With country JP set, the country tab holds just two entries, both JP.
        assertEquals(2, w.rankingsList.size());
        for (VaultWorld.RankEntry e : w.rankingsList) assertEquals("JP", e.country);

        tab(VaultWorld.PERIOD_GLOBAL);
        assertOrdered(w.rankingsList);
        assertEquals(24500, w.rankingsList.get(0).score);
    }

    @Test
    public void scrollingStaysWithinTheList() {
        d.tapButton("go_screen", 3);
        float x = d.activity.hud.getWidth() / 2f, bottom = d.activity.hud.getHeight() - 100;
        // Dragging up from 100 px above the bottom to y = 150 must scroll by more than zero but
        // less than the drag length.
        d.drag(x, bottom, x, 150);
        d.screen();
        float max = d.world().rankingsScrollY;
        assertTrue(max > 0 && max < bottom - 150);
        // Two full drags back down must clamp the offset at exactly 0, not below it.
        d.drag(x, 150, x, bottom);
        d.drag(x, 150, x, bottom);
        d.screen();
        assertEquals(0f, d.world().rankingsScrollY, 0f);
    }

    @Test
    public void onlyTodaysNumberOneEditsTheBillboardAndItsMessageIsKept() {
        d.tapButton("go_screen", 3);
        // A guest with no tokens is not today's #1, so no edit button is shown.
        assertFalse(d.hasButton("edit_billboard", 0));

        Flows.buy(d, 5);
        d.tapButton("go_screen", 3);
        d.tapButton("edit_billboard", 0);
        String before = d.world().spotlight.message;
        // A message of only spaces is refused with a toast and leaves the billboard text
        // unchanged.
        d.type("  ");
        d.ok();
        assertEquals("Enter a billboard shoutout message!", d.world().toastBanner);
        assertEquals(before, d.world().spotlight.message);

        d.tapButton("edit_billboard", 0);
        d.type("Mythic and mighty");
        d.ok();
        assertEquals("Billboard Updated! Sign in to broadcast globally.", d.world().toastBanner);

        // A new launch reads the guest's message back, with local_guest as its owner.
        VaultWorld next = Device.launch().world();
        assertEquals("Mythic and mighty", next.spotlight.message);
        assertEquals("local_guest", next.spotlight.userId);
    }
}
