/*
 * Drives the home screen: the first-launch guide and its slides, dragging and tapping the
 * monument, the top tier's scene, and Back on each screen. Its static helpers read the sound pool,
 * the vibrator and the active particles and tap the monument, and CountryAndSettingsTest uses them
 * too.
 */
package com.zentavel.areyourich;

import android.content.Context;
import android.media.SoundPool;
import android.os.Vibrator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The first-launch guide, the monument, and Back. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    static SoundPool pool(Device d) throws Exception {
        // Reads the sound object's pool field by name, so that its shadow can report playbacks.
        return (SoundPool) Device.read(d.world().sound, "pool");
    }

    static Vibrator vibrator(Device d) {
        return (Vibrator) d.activity.getSystemService(Context.VIBRATOR_SERVICE);
    }

    static int activeParticles(Device d) {
        int n = 0;
        for (VaultWorld.Particle3D p : d.world().particles) if (p.active) n++;
        return n;
    }

    static void tapMonument(Device d) {
        // The monument is hit at the horizontal middle, 55% of the way down the HUD.
        d.tap(d.activity.hud.getWidth() / 2f, d.activity.hud.getHeight() * 0.55f);
    }

    @Test
    public void theGuideShowsOnFirstLaunchAndItsButtonsMoveAndCloseIt() {
        Device d = Device.launch();
        d.tap(5, 5);
        VaultWorld w = d.world();
        assertTrue(w.showOnboarding);
        d.tapButton("go_screen", 2);
        // While the guide shows, a tap on a home button's place stays with the guide.
        assertEquals("the guide covers the home buttons", VaultWorld.SCREEN_HOME, w.screen);

        d.tapButton("onboard_next", 0);
        assertEquals(1, w.onboardingSlide);
        d.tapButton("onboard_prev", 0);
        assertEquals(0, w.onboardingSlide);
        d.tapButton("onboard_next", 0);
        d.tapButton("onboard_next", 0);
        // There are three slides: after two nexts the last one has no next button.
        assertFalse(d.hasButton("onboard_next", 0));
        d.tapButton("onboard_done", 0);
        assertFalse(w.showOnboarding);

        // When reopened from home, the guide starts again at slide 0.
        d.tapButton("open_onboarding", 0);
        assertTrue(w.showOnboarding);
        assertEquals(0, w.onboardingSlide);
        d.tapButton("onboard_done", 0);
        assertFalse(w.showOnboarding);

        d.tapButton("open_onboarding", 0);
        d.back();
        assertFalse(w.showOnboarding);
        // Back closes the guide as well, and a new launch no longer shows it, so the dismissal is
        // saved.
        assertFalse(Device.launch().world().showOnboarding);
    }

    @Test
    public void dragTurnsTheMonumentAndATapBurstsSparklesWithAChimeAndBuzz() throws Exception {
        Device d = Device.launch();
        Flows.home(d);
        d.frames(0.1f);
        float cx = d.activity.hud.getWidth() / 2f, cy = d.activity.hud.getHeight() * 0.55f;
        float yaw = d.world().monumentYaw;
        // A 160 px rightward drag turns the monument by more than 1 and leaves it spinning with
        // positive velocity.
        d.drag(cx - 80, cy, cx + 80, cy);
        assertNotEquals(yaw, d.world().monumentYaw, 1f);
        assertTrue(d.world().monumentVelYaw > 0);
        assertEquals(0, activeParticles(d));

        tapMonument(d);
        // One tap bursts 26 sparkles, counts one tap, plays one chime and buzzes for 14 ms.
        assertEquals(26, activeParticles(d));
        assertEquals(1, d.world().tapsCount);
        assertEquals(1, shadowOf(pool(d)).getResourcePlaybacks(R.raw.sfx_diamond_chime).size());
        assertEquals(14, shadowOf(vibrator(d)).getMilliseconds());

        // The frames age the sparkles out, and the camera they set up projects the monument
        // onto the middle of the screen.
        float t = d.world().elapsedTime;
        // Up to 40 quarter-second frames, ten seconds in all, age the sparkles out, and more than
        // 0.7 s of world time passes.
        assertTrue(Flows.framesUntil(d, () -> activeParticles(d) == 0));
        assertTrue(d.world().elapsedTime - t > 0.7f);
        float[] at = new float[2];
        // The point (0, 0.2, 0) projects to within a pixel of the HUD's horizontal middle.
        assertTrue(d.activity.renderer.project(0f, 0.2f, 0f, at));
        assertEquals(d.activity.hud.getWidth() / 2f, at[0], 1f);
    }

    @Test
    public void theTopTiersSceneIsDrawnEachFrame() {
        Device d = Device.launch();
        // 25000 is past the 20000 threshold, so the top tier's scene is drawn, with a coin shower,
        // for 0.3 s of frames.
        d.world().wealthScore = 25000;
        d.world().burstCoinShower(5);
        d.frames(0.3f);
        assertEquals(5, d.world().getTierIndex());
        assertTrue(d.world().elapsedTime > 0.25f);
    }

    @Test
    public void backReturnsHomeFromEachScreenAndLeavesFromHome() {
        Device d = Device.launch();
        Flows.home(d);
        // Screens 2 to 5 each return home on Back; at home, Back falls through to the activity,
        // which finishes.
        for (int screen : new int[] { 2, 3, 4, 5 }) {
            d.tapButton("go_screen", screen);
            assertEquals(screen, d.world().screen);
            d.back();
            assertEquals(VaultWorld.SCREEN_HOME, d.world().screen);
        }
        assertFalse(d.activity.isFinishing());
        d.back();
        assertTrue(d.activity.isFinishing());
    }
}
