/*
 * Drives the country picker and the sound, music and vibration switches through the HUD, then
 * relaunches to check that each choice was saved. Feedback is measured from the shadowed
 * SoundPool's chime playbacks and the shadowed vibrator's last duration.
 */
package com.zentavel.areyourich;

import android.media.MediaPlayer;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CountryAndSettingsTest {

    @Test
    public void theCountryPickerSearchesByNameOrCodeAndKeepsThePick() {
        Device d = Device.launch();
        Flows.home(d);
        d.tapButton("pick_country", 0);
        // Before any typing, the list shows every entry of GameConfig.COUNTRIES.
        assertEquals(GameConfig.COUNTRIES.length, d.list().getAdapter().getCount());
        d.type("fran");
        // Part of a name narrows the list to one row, and a two-letter code does the same; item 0
        // is then the Japan row.
        assertEquals(1, d.list().getAdapter().getCount());
        d.type("jp");
        assertEquals(1, d.list().getAdapter().getCount());
        d.item(0);
        // Picking closes the dialog, stores the code in upper case and posts a toast with the flag
        // and the name.
        assertNull(d.dialog());
        assertEquals("JP", d.world().countryCode);
        assertEquals("Flag set to 🇯🇵 Japan", d.world().toastBanner);

        d.tapButton("go_screen", 5);
        d.tapButton("pick_country", 0);
        d.type("France");
        d.item(0);
        assertEquals("FR", d.world().countryCode);
        // A fresh launch reads FR back, so the pick is saved and not only held in memory.
        assertEquals("FR", Device.launch().world().countryCode);
    }

    private static MediaPlayer music(Device d) throws Exception {
        // Reads the sound object's bgmPlayer field by name; it stays null on a launch with music
        // off.
        return (MediaPlayer) Device.read(d.world().sound, "bgmPlayer");
    }

    private static void assertFeedback(Device d, boolean expected) throws Exception {
        d.tapButton("go_screen", 1);
        // Earlier chimes are cleared so that only this tap's playback counts; 14 ms is the buzz of
        // a monument tap and 0 means no buzz.
        shadowOf(HomeTest.pool(d)).clearPlayed();
        HomeTest.tapMonument(d);
        assertEquals(expected, !shadowOf(HomeTest.pool(d)).getResourcePlaybacks(R.raw.sfx_diamond_chime).isEmpty());
        assertEquals(expected ? 14 : 0, shadowOf(HomeTest.vibrator(d)).getMilliseconds());
    }

    private static void toggleAll(Device d) {
        d.tapButton("go_screen", 5);
        // Each toggle flips its setting, so one call turns all three off and a second call turns
        // them back on.
        for (String toggle : new String[] { "toggle_sound", "toggle_music", "toggle_vib" }) d.tapButton(toggle, 0);
    }

    @Test
    public void soundMusicAndHapticsSwitchOffAndOnAreAppliedAndKept() throws Exception {
        Device d = Device.launch();
        Flows.home(d);
        // A minute of main-looper time passes before the music is expected to play.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        assertTrue(music(d).isPlaying());
        // Sending the app away and bringing it back pauses and then resumes the same player.
        d.home();
        assertFalse(music(d).isPlaying());
        d.open();
        assertTrue(music(d).isPlaying());

        toggleAll(d);
        assertFalse(music(d).isPlaying());
        assertFeedback(d, false);

        d = Device.launch();
        // All three flags come back false on relaunch, and with music off no player is made.
        assertFalse(d.world().soundOn || d.world().musicOn || d.world().vibOn);
        assertNull(music(d));
        Flows.home(d);
        assertFeedback(d, false);

        toggleAll(d);
        assertTrue(music(d).isPlaying());
        assertFeedback(d, true);
    }
}
