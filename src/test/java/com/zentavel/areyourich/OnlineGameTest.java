/*
 * Each test runs the game under Robolectric against a fresh PlatformServer and device that
 * OnlineFixture starts, so user ids, save versions and token totals begin at the server's
 * defaults. Most tests sign in by email code through Flows, then assert on both the game's
 * VaultWorld and the server's user records. Results that depend on requests to the server are
 * polled with d.await rather than asserted at once.
 */
package com.zentavel.areyourich;

import android.app.job.JobScheduler;
import android.content.Context;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Purchases, rankings, the billboard, cloud save and the sync job against the platform stand-in. */
@RunWith(RobolectricTestRunner.class)
public class OnlineGameTest extends OnlineFixture {

    /**
     * Returns the player's own row, found by its isSelf flag, or null when the player is not in
     * the current list.
     */
    private VaultWorld.RankEntry self() {
        for (VaultWorld.RankEntry e : d.world().rankingsList) if (e.isSelf) return e;
        return null;
    }

    @Test
    public void aPackBoughtOnlineMergesThePlatformsTotalsAndRanksThePlayerLive() {
        Flows.emailSignIn(d, "rich@example.com");
        PlatformServer.User me = server.user("rich@example.com");
        // Setting the server total first checks that the client adopts the platform's figure: 700
        // already there plus pack 2's 1,300 gives the 2,000 both sides must show, while daily
        // tokens count only today's 1,300.
        me.totalTokens = 700;
        Flows.buy(d, 2);
        assertTrue(d.await(() -> d.world().wealthScore == 2000));
        assertEquals(2000, me.totalTokens);
        assertEquals(1300, me.dailyTokens);

        d.tapButton("go_screen", 3);
        // Waiting for the list opened with the screen to finish loading keeps the next await from
        // seeing that earlier load instead of the global tab's.
        assertTrue(d.await(() -> !d.world().rankingsLoading));
        d.tapButton("rank_tab", VaultWorld.PERIOD_GLOBAL);
        assertTrue(d.await(() -> !d.world().rankingsLoading && d.world().rankingsLive));
        assertEquals("u1", self().userId);
        assertEquals(2000, self().score);
    }

    @Test
    public void aPackRefusedByThePlatformIsQueuedAndFlushedOnTheNextConnect() {
        Flows.emailSignIn(d, "rich@example.com");
        d.pump(300);
        // With its sessions revoked, the platform refuses the purchase, so pack 0 ("brass") stays
        // queued in pending_purchases and the server total stays 0.
        server.revokeSessions();
        Flows.buy(d, 0);
        assertTrue(d.await(() -> d.world().api.getPrefs().getString("pending_purchases", "[]").contains("brass")));
        assertEquals(0, server.user("rich@example.com").totalTokens);

        // A fresh sign-in flushes the queue: the 100 tokens reach the server and the stored queue
        // is back to "[]".
        d.world().api.signOut();
        Flows.emailSignIn(d, "rich@example.com");
        assertTrue(d.await(() -> server.user("rich@example.com").totalTokens == 100));
        assertEquals("[]", d.world().api.getPrefs().getString("pending_purchases", "[]"));
    }

    @Test
    public void theRankingTabsReadThePlatformsLists() {
        // Bo leads daily (20 to 10) and total (5,000 to 50), Ava leads weekly (900 to 30) and is
        // the only FR user, so each tab's expected leader shows which figure that tab ranks by.
        server.addUser("a@example.com", "Ava").country = "FR";
        PlatformServer.User ava = server.user("a@example.com");
        ava.dailyTokens = 10; ava.weeklyTokens = 900; ava.totalTokens = 50;
        PlatformServer.User bo = server.addUser("b@example.com", "Bo");
        bo.dailyTokens = 20; bo.weeklyTokens = 30; bo.totalTokens = 5000;
        d.tapButton("go_screen", 3);
        assertTrue(d.await(() -> d.world().rankingsLive));
        assertEquals("Bo", d.world().rankingsList.get(0).username);
        d.tapButton("rank_tab", VaultWorld.PERIOD_WEEKLY);
        assertTrue(d.await(() -> !d.world().rankingsLoading && "Ava".equals(d.world().rankingsList.get(0).username)));
        d.world().setCountryCode("FR");
        d.tapButton("rank_tab", VaultWorld.PERIOD_COUNTRY);
        assertTrue(d.await(() -> !d.world().rankingsLoading && d.world().rankingsList.size() == 1));
        assertEquals("Ava", d.world().rankingsList.get(0).username);
        d.tapButton("rank_tab", VaultWorld.PERIOD_GLOBAL);
        assertTrue(d.await(() -> !d.world().rankingsLoading && "Bo".equals(d.world().rankingsList.get(0).username)));
        assertEquals(5000, d.world().rankingsList.get(0).score);
    }

    @Test
    public void todaysNumberOneBroadcastsTheBillboardAndOthersAreRefused() {
        Flows.emailSignIn(d, "rich@example.com");
        // Pack 5's 20,000 daily tokens make this player today's top user on the server, which the
        // billboard edit needs.
        Flows.buy(d, 5);
        assertTrue(d.await(() -> server.user("rich@example.com").dailyTokens == 20000));
        d.tapButton("go_screen", 3);
        d.tapButton("edit_billboard", 0);
        d.type("Top of the world");
        d.ok();
        assertTrue(d.await(() -> d.world().toastBanner.equals("Global Champion Billboard Updated!")));
        assertEquals("Top of the world", server.spotlight.optString("message"));

        // A user with 90,000 daily tokens takes first place, so the next submission is refused and
        // the server keeps the earlier message.
        server.addUser("w@example.com", "Whale").dailyTokens = 90000;
        d.world().submitSpotlightMessage("Still me");
        assertTrue(d.await(() -> d.world().toastBanner.equals("Only today's #1 can set the billboard")));
        assertEquals("Top of the world", server.spotlight.optString("message"));
    }

    @Test
    public void syncCloudSavePullsAndPushesAndTheBackgroundFlushesIt() throws Exception {
        Flows.emailSignIn(d, "rich@example.com");
        PlatformServer.User me = server.user("rich@example.com");
        d.pump(300);
        // The server save holds a score the device lacks; one sync must pull it into the world and
        // push it back as a newer version.
        me.saveData = new JSONObject().put("wealthScore", 4321);
        int version = me.saveVersion;
        d.tapButton("sync_cloud", 0);
        assertTrue(d.await(() -> d.world().toastBanner.startsWith("Cloud Save Synced")));
        assertEquals(4321, d.world().wealthScore);
        assertTrue(me.saveVersion > version);
        assertEquals(4321, me.saveData.getInt("wealthScore"));

        // An hour later the player taps the monument and leaves the game.
        setLastSync(d.world().api, System.currentTimeMillis() - 3_600_000L);
        // The backdated sync time avoids a real wait; the tap dirties the save, and leaving the
        // game must upload exactly one new version that carries the tap.
        d.world().onMonumentTap();
        int before = me.saveVersion;
        d.home();
        assertTrue(d.await(() -> me.saveVersion == before + 1));
        assertEquals(1, me.saveData.getInt("tapsCount"));
    }

    @Test
    public void aSnapshotSavedWhileAnUploadIsInFlightStaysDirtyAndTheJobSendsIt() {
        Flows.emailSignIn(d, "rich@example.com");
        PlatformServer.User me = server.user("rich@example.com");
        // Waits for the first sync after sign-in to record its time, so the value captured next
        // belongs to that sync.
        assertTrue(d.await(() -> d.world().api.getLastSyncMs() > 0));
        long synced = d.world().api.getLastSyncMs();
        // The stand-in answers under its own lock, so holding it keeps the upload in flight.
        synchronized (server) {
            // The upload starts before the tap, so its snapshot lacks it; once the lock is
            // released, lastSyncMs moves while the save must stay dirty.
            d.world().syncCloudProgress(false, false);
            d.world().onMonumentTap();
        }
        assertTrue(d.await(() -> d.world().api.getLastSyncMs() != synced));
        assertTrue(d.world().api.isCloudDirty());

        runSyncJob();
        assertEquals(1, me.saveData.optInt("tapsCount"));
    }

    @Test
    public void anotherAccountsFirstUploadIsNotBasedOnTheLastAccountsSave() {
        Flows.emailSignIn(d, "first@example.com");
        d.pump(300);
        d.tapButton("sync_cloud", 0);
        assertTrue(d.await(() -> d.world().toastBanner.startsWith("Cloud Save Synced")));
        // The second account's first upload must be version 1 on the server and must finish
        // without a reschedule, whatever the first account had synced.
        d.world().api.signOut();
        Flows.emailSignIn(d, "second@example.com");
        d.pump(300);
        d.world().onMonumentTap();

        assertFalse(shadowOf(runSyncJob()).getIsRescheduleNeeded());
        assertEquals(1, server.user("second@example.com").saveVersion);
    }

    /**
     * Writes the client's private lastSyncMs through reflection, so a test can backdate the last
     * sync.
     */
    private static void setLastSync(AgsApiClient api, long ms) throws Exception {
        Field f = AgsApiClient.class.getDeclaredField("lastSyncMs");
        f.setAccessible(true);
        f.setLong(api, ms);
    }

    @Test
    public void onSignInTheGuestsTokensReachThePlatform() {
        // Pack 1's 550 tokens are bought as a guest, and each of the two accounts signed in
        // afterwards must end with 550 on the server.
        Flows.buy(d, 1);
        Flows.emailSignIn(d, "first@example.com");
        assertTrue(d.await(() -> server.user("first@example.com").totalTokens == 550));
        d.world().api.signOut();
        Flows.emailSignIn(d, "second@example.com");
        assertTrue(d.await(() -> server.user("second@example.com").totalTokens == 550));
        assertTrue(server.requests.contains("POST /games/are-you-rich/sync-guest"));
    }

    /** The system runs the scheduled sync job, which starts an upload; returns it once finished. */
    private CloudSyncJobService runSyncJob() {
        // d.runSyncJob gives null when no job ran, and shadowOf reports whether the job called
        // jobFinished.
        CloudSyncJobService job = d.runSyncJob();
        assertNotNull(job);
        assertTrue(shadowOf(job).getIsJobFinished());
        return job;
    }

    @Test
    public void theSyncJobUploadsADirtySnapshotOnlineAndDoesNothingOffline() {
        Flows.emailSignIn(d, "rich@example.com");
        PlatformServer.User me = server.user("rich@example.com");
        d.pump(300);
        d.world().onMonumentTap();
        int before = me.saveVersion;

        assertFalse(shadowOf(runSyncJob()).getIsRescheduleNeeded());
        assertEquals(before + 1, me.saveVersion);

        d.world().api.signOut();
        d.world().onMonumentTap();
        // Once signed out, a dirty save still runs no job, so d.runSyncJob gives null.
        assertNull(d.runSyncJob());
    }

    @Test
    public void aServerSavedInSettingsIsTheOneTheNextLaunchAndTheJobUse() throws Exception {
        PlatformServer other = PlatformServer.start();
        try {
            d.tapButton("go_screen", 5);
            d.tapButton("edit_server", 0);
            assertEquals(server.url(), d.field().getText().toString());
            // A trailing slash is typed, and the toast shows the URL saved without it.
            d.type(other.url() + "/");
            d.ok();
            assertEquals("Server: " + other.url(), d.world().toastBanner);
            // Destroying this activity and launching with no server given shows that the next
            // launch uses the URL saved in settings.
            d.controller.pause().stop().destroy();

            Device next = Device.launch();
            assertEquals(other.url(), next.world().api.getServerUrl());
            Flows.home(next);
            Flows.emailSignIn(next, "rich@example.com");
            assertTrue(other.user("rich@example.com") != null && server.user("rich@example.com") == null);
            next.pump(300);
            next.world().onMonumentTap();
            int before = other.user("rich@example.com").saveVersion;
            assertNotNull(next.runSyncJob());
            assertTrue(next.await(() -> other.user("rich@example.com").saveVersion == before + 1));
        } finally {
            // OnlineFixture stops only its own server, so the extra one is stopped here.
            other.stop();
        }
    }
}
