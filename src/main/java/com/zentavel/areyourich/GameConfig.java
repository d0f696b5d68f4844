/*
 * Holds the game's fixed economy and country data plus a small asset-backed config. Scores and
 * token totals map to one of six tiers by walking TIER_THRESHOLDS from the top, and both the fixed
 * prestige packs and custom packs built from a dollar amount are placed in a tier that way. A
 * country list is built once at class load from the platform's ISO codes, with English names and
 * flag emoji from regional indicator letters, and the lookup helpers search it before falling
 * back. load returns an instance whose slug, title and version come from game-config.json when
 * present, else the field defaults.
 */
package com.zentavel.areyourich;

import android.content.Context;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/** Loads game-config.json from assets and provides per-game constants. */
public class GameConfig {
    public String gameSlug = "are-you-rich";
    public String gameTitle = "Are You Rich?: Global Prestige";
    public String version = "1.1.0";

    /**
     * Parallel to TIER_NAMES: index i is reached when a score is at least TIER_THRESHOLDS[i]; the
     * values must stay ascending for computeTierIndex to pick the highest match.
     */
    public static final int[] TIER_THRESHOLDS = new int[] { 0, 500, 1300, 3600, 8000, 20000 };
    public static final String[] TIER_NAMES = new String[] {
            "Bronze Collector", "Silver Tycoon", "Gold Mogul", "Diamond Sovereign", "Imperial Whale", "Mythic Crown"
    };

    public static final class PrestigePack {
        public final String packId;
        public final String title;
        public final String subtitle;
        public final double priceUsd;
        public final String priceLabel;
        public final int tokens;
        public final String badge;
        public final int tierIndex;

        public PrestigePack(String id, String t, String s, double p, String l, int tok, String b, int tier) {
            packId = id;
            title = t;
            subtitle = s;
            priceUsd = p;
            priceLabel = l;
            tokens = tok;
            badge = b;
            tierIndex = tier;
        }
    }

    /** Six prestige packs, one per tier, from $0.99 to $99.99. */
    public static final PrestigePack[] PACKS = new PrestigePack[] {
            new PrestigePack("brass", "Brass Vault", "Starter Prestige Reserve", 0.99, "$0.99", 100, "STARTER", 0),
            new PrestigePack("silver", "Silver Reserve", "+10% Tycoon Bonus", 4.99, "$4.99", 550, "+10% BONUS", 1),
            new PrestigePack("gold", "Gold Bullion", "+30% Mogul Value", 9.99, "$9.99", 1300, "POPULAR", 2),
            new PrestigePack("diamond", "Diamond Trove", "+44% Sovereign Cut", 24.99, "$24.99", 3600, "+44% VALUE", 3),
            new PrestigePack("imperial", "Imperial Treasury", "+60% Whale Reserve", 49.99, "$49.99", 8000, "VIP CHOICE", 4),
            new PrestigePack("mythic", "Mythic Crown Chest", "+100% Supreme Prestige", 99.99, "$99.99", 20000, "BEST VALUE", 5)
    };

    /** Compute equivalent custom pack tokens scaling based on USD amount. */
    public static int computeCustomPackTokens(double priceUsd) {
        // Clamps to 1–100000 dollars, so zero, negative or huge amounts still give a valid count,
        // and the top rate yields at most 22,000,000, well inside int range. Example: $50 gives
        // 6,000 tokens, $150 gives 33,000, $0.50 is raised to $1 and gives 120.
        double cleanPrice = Math.max(1.0, Math.min(100000.0, priceUsd));
        int tokens;
        if (cleanPrice >= 100.0) {
            // Custom entries of $100 or more grant 220 tokens per $1
            tokens = (int) Math.round(cleanPrice * 220.0);
        } else {
            tokens = (int) Math.round(cleanPrice * 120.0);
        }
        return tokens;
    }

    /** Dynamically create custom whale PrestigePack from fiat amount. */
    public static PrestigePack createCustomPack(double priceUsd) {
        // Clamps as computeCustomPackTokens does, then rounds to cents so label, tokens and price
        // all use the same amount, e.g. 12.499 becomes 12.5.
        double cleanPrice = Math.round(Math.max(1.0, Math.min(100000.0, priceUsd)) * 100.0) / 100.0;
        int tokens = computeCustomPackTokens(cleanPrice);

        String labelStr;
        // Whole amounts drop the cents: 1500 becomes "$1,500", while 12.5 becomes "$12.50".
        if (cleanPrice == Math.floor(cleanPrice)) {
            labelStr = String.format(Locale.US, "$%,d", (long) cleanPrice);
        } else {
            labelStr = String.format(Locale.US, "$%,.2f", cleanPrice);
        }

        String rateDesc = cleanPrice >= 100.0 ? "220 tokens/$1 Whale Rate" : "120 tokens/$1 Custom Rate";
        // The tier comes from the token count, not the price: $12.50 gives 1,500 tokens, at least
        // 1,300 and below 3,600, so tier 2.
        int tierIdx = computeTierIndex(tokens);
        return new PrestigePack("custom", "Custom Whale Vault", rateDesc, cleanPrice, labelStr, tokens, "UNLIMITED", tierIdx);
    }

    public static int computeTierIndex(int score) {
        // Walks from the highest threshold down and returns the first one met, e.g. 4000 returns
        // 3; a negative score meets none and reaches the final return 0.
        for (int i = TIER_THRESHOLDS.length - 1; i >= 0; i--) {
            if (score >= TIER_THRESHOLDS[i]) return i;
        }
        return 0;
    }

    public static String tierNameForScore(int score) {
        return TIER_NAMES[computeTierIndex(score)];
    }

    /** Dynamically generate any ISO 3166 country flag emoji using Unicode Regional Surrogate pair offset. */
    public static String computeFlagEmoji(String isoCode) {
        // Anything other than exactly two ASCII letters after trimming gets the globe; each letter
        // is then shifted by its distance from 'A' into the regional indicator range, and the pair
        // shows as a flag where the platform supports that code.
        if (isoCode == null) return "🌐";
        String clean = isoCode.trim().toUpperCase(Locale.US);
        if (clean.length() != 2) return "🌐";
        char c1 = clean.charAt(0);
        char c2 = clean.charAt(1);
        if (c1 < 'A' || c1 > 'Z' || c2 < 'A' || c2 > 'Z') return "🌐";
        int offset = 0x1F1E6 - 'A';
        // Character.toChars is needed because the shifted code points lie above U+FFFF and take
        // two UTF-16 chars each.
        return new String(Character.toChars(c1 + offset)) + new String(Character.toChars(c2 + offset));
    }

    public static final class CountryOption {
        public final String code;
        public final String name;
        public final String flag;

        public CountryOption(String c, String n, String f) {
            code = c;
            name = n;
            flag = f;
        }
    }

    /** All ISO countries known to the system, sorted by English name. */
    public static final CountryOption[] COUNTRIES;

    static {
        // Runs once at class load; a code with no English display name falls back to the code
        // itself, so every entry has a name to sort and show.
        String[] isoCodes = Locale.getISOCountries();
        List<CountryOption> list = new ArrayList<>(isoCodes.length);
        for (String iso : isoCodes) {
            if (iso != null && iso.length() == 2) {
                String upper = iso.toUpperCase(Locale.US);
                Locale loc = new Locale("", upper);
                String displayName = loc.getDisplayCountry(Locale.ENGLISH);
                if (displayName == null || displayName.trim().isEmpty()) displayName = upper;
                list.add(new CountryOption(upper, displayName, computeFlagEmoji(upper)));
            }
        }
        // Case-insensitive name order, so capitalization in the platform's names does not change
        // the alphabetical listing.
        Collections.sort(list, new Comparator<CountryOption>() {
            @Override
            public int compare(CountryOption a, CountryOption b) {
                return a.name.compareToIgnoreCase(b.name);
            }
        });
        COUNTRIES = list.toArray(new CountryOption[0]);
    }

    /**
     * A linear scan of COUNTRIES; a code not in the list still gets a computed flag, or the globe
     * if it is not two letters.
     */
    public static String flagForCountry(String code) {
        if (code == null) return "🌐";
        String upper = code.trim().toUpperCase(Locale.US);
        for (CountryOption opt : COUNTRIES) {
            if (opt.code.equals(upper)) return opt.flag;
        }
        return computeFlagEmoji(upper);
    }

    public static String countryNameFor(String code) {
        if (code == null) return "Global";
        String upper = code.trim().toUpperCase(Locale.US);
        for (CountryOption opt : COUNTRIES) {
            if (opt.code.equals(upper)) return opt.name;
        }
        // A code not in the list is still passed to Locale, and the upper-cased code is returned
        // when no name comes back.
        Locale loc = new Locale("", upper);
        String displayName = loc.getDisplayCountry(Locale.ENGLISH);
        return (displayName != null && !displayName.isEmpty()) ? displayName : upper;
    }

    public static GameConfig load(Context ctx) {
        GameConfig cfg = new GameConfig();
        try {
            // Lines are joined without separators, which still parses since line breaks in JSON
            // are only whitespace; a missing file or parse error leaves the defaults in place.
            InputStream in = ctx.getAssets().open("game-config.json");
            BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            String ln;
            while ((ln = r.readLine()) != null) sb.append(ln);
            r.close();
            JSONObject j = new JSONObject(sb.toString());
            // Each key is read separately with the current field as its default, so the file may
            // set only some of them.
            cfg.gameSlug = j.optString("gameSlug", cfg.gameSlug);
            cfg.gameTitle = j.optString("gameTitle", cfg.gameTitle);
            cfg.version = j.optString("version", cfg.version);
        } catch (Exception ignored) {
        }
        return cfg;
    }
}
