/*
 * Checks GameConfig's helpers at their edges: tier thresholds, custom-pack token maths and labels,
 * country flags and names, and loading game-config.json from assets with defaults for any key it
 * leaves out.
 */
package com.zentavel.areyourich;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class GameConfigTest {

    @Test
    public void tierThresholdsAtTheirEdges() {
        // Negative scores fall in tier 0, tier 1 begins at 500 and tier 5 at 20000.
        assertEquals(0, GameConfig.computeTierIndex(-1));
        assertEquals(0, GameConfig.computeTierIndex(499));
        assertEquals(1, GameConfig.computeTierIndex(500));
        assertEquals(4, GameConfig.computeTierIndex(19999));
        assertEquals(5, GameConfig.computeTierIndex(20000));
        assertEquals("Mythic Crown", GameConfig.tierNameForScore(1_000_000));
    }

    @Test
    public void customPacksTakeTheRateOfTheirAmountWithinTheClamp() {
        // Just under $100 earns 120 tokens a dollar (99.99 × 120 = 11998.8, rounded to 11999); at
        // $100 the rate is 220 (100 × 220 = 22000).
        assertEquals(11999, GameConfig.computeCustomPackTokens(99.99));
        assertEquals(22000, GameConfig.computeCustomPackTokens(100));
        // These expected values are those of $1 at 120 and of $100,000 at 220, so amounts outside
        // that range are held to it.
        assertEquals(120, GameConfig.computeCustomPackTokens(0.5));
        assertEquals(22_000_000, GameConfig.computeCustomPackTokens(250_000));

        // 12.499 shows as $12.50 and earns 12.5 × 120 = 1500 tokens, so the amount is rounded to
        // cents before the rate applies.
        GameConfig.PrestigePack cents = GameConfig.createCustomPack(12.499);
        assertEquals("$12.50", cents.priceLabel);
        assertEquals(1500, cents.tokens);
        assertEquals(2, cents.tierIndex);
        GameConfig.PrestigePack whale = GameConfig.createCustomPack(1500);
        assertEquals("$1,500", whale.priceLabel);
        assertEquals("220 tokens/$1 Whale Rate", whale.subtitle);
        assertEquals(5, whale.tierIndex);
    }

    @Test
    public void flagsAndNamesForGoodAndBadCodes() {
        // Spaces and lower case are accepted, while a code with a digit, a three-letter code or
        // null gets the globe.
        assertEquals("\uD83C\uDDEB\uD83C\uDDF7", GameConfig.flagForCountry(" fr "));
        assertEquals("🌐", GameConfig.computeFlagEmoji("F1"));
        assertEquals("🌐", GameConfig.computeFlagEmoji("FRA"));
        assertEquals("🌐", GameConfig.flagForCountry(null));
        assertEquals("France", GameConfig.countryNameFor("fr"));
        // An unknown code comes back in upper case as its own name, and null is named Global.
        assertEquals("QX", GameConfig.countryNameFor("qx"));
        assertEquals("Global", GameConfig.countryNameFor(null));
    }

    @Test
    public void gameConfigJsonIsReadWhenPresent() throws Exception {
        GameConfig cfg = GameConfig.load(TestAssets.context(Collections.singletonMap("game-config.json",
                "{\n\"gameSlug\": \"rich-test\",\n\"version\": \"9.9\"\n}")));
        assertEquals("rich-test", cfg.gameSlug);
        assertEquals("9.9", cfg.version);
        // Keys the file doesn't set keep their defaults, such as the title; with no file at all
        // the default slug is used.
        assertEquals("Are You Rich?: Global Prestige", cfg.gameTitle);

        GameConfig none = GameConfig.load(TestAssets.context(Collections.emptyMap()));
        assertEquals("are-you-rich", none.gameSlug);
    }
}
