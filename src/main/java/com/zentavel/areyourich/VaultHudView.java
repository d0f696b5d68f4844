/*
 * Draws every game screen onto one custom View and turns touches into actions on a shared
 * VaultWorld. On each frame, onDraw takes the world's lock and calls the painter for world.screen.
 * Each painter draws its controls and records each control's rectangle with a string action id in
 * hitBtns. onTouchEvent then finds the tapped rectangle in that list and hands its id and argument
 * to handleButton. The list is rebuilt every frame and searched from its end, so whatever was
 * drawn last wins a tap. Text entry, purchases and sign-in go through styled AlertDialogs whose
 * callbacks update the world or call its API client.
 */
package com.zentavel.areyourich;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Canvas-drawn HUD for all game screens.
 * Screens are tabs: 0=splash 1=home 2=shop 3=rankings 4=account 5=settings.
 */
public class VaultHudView extends View {

    /**
     * Shared fill, stroke and text paint used by the drawing helpers. Each helper sets the style,
     * colour and shader it needs before drawing, because the previous helper may have left the
     * paint in STROKE style or with a shader.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Separate paint for the arcs of the Google mark, so its stroke width and butt cap do not
     * disturb the shared paint.
     */
    private final Paint strokeP = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Filtering is on because every icon is drawn scaled into a destination RectF rather than at
     * its native size.
     */
    private final Paint bmpPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Context ctx;
    private final VaultWorld world;

    /**
     * Each icon is decoded once in the constructor and stays null if decoding fails. Every draw
     * path checks for null before using one. The splash falls back from the brand image to the
     * launcher icon, and onboarding falls back to the vault badge.
     */
    private Bitmap bmpLogo, bmpCrown, bmpDiamond, bmpVault, bmpBrand;

    /**
     * Tap targets from the latest onDraw, in drawing order. onDraw clears the list before the
     * painters refill it, so it matches the frame on screen. The lookups scan from the end, so a
     * target added later covers an earlier one at the same point.
     */
    private final List<HitBtn> hitBtns = new ArrayList<HitBtn>();
    /**
     * Integer formatter with US grouping, so a score of 1234567 shows as "1,234,567" whatever the
     * device locale is.
     */
    private final NumberFormat numFmt = NumberFormat.getIntegerInstance(Locale.US);

    // Touch state
    private float downX = 0, downY = 0, lastX = 0, lastY = 0;
    /**
     * Sum of |dx| + |dy| over every move event since the last down. On release it decides whether
     * the gesture was a tap or a drag.
     */
    private float totalMove = 0;
    /**
     * Set on down only when the home screen's monument area was pressed. Move events then rotate
     * the monument instead of scrolling.
     */
    private boolean draggingMonument = false;
    /**
     * Set on down on the shop or rankings screen. Move events then change that screen's scroll
     * offset.
     */
    private boolean draggingScroll = false;
    /**
     * Free area of the home screen between the top controls and the swipe hint, recomputed on
     * every home draw. It stays empty until home has been drawn once, so contains() is false
     * before that.
     */
    private RectF monumentZone = new RectF();

    /**
     * One tappable rectangle with an action id and an integer argument. The argument is a target
     * screen, pack index or tab index, depending on the id. The id strings used by the painters
     * must match the ones handleButton tests.
     */
    private static class HitBtn {
        final RectF rect;
        final String id;
        final int arg;
        HitBtn(RectF r, String id, int arg) { this.rect = r; this.id = id; this.arg = arg; }
    }

    /**
     * Each decode sits in its own try, so a failing resource leaves only that bitmap null and the
     * view is still built.
     */
    public VaultHudView(Context context, VaultWorld world) {
        super(context);
        this.ctx = context;
        this.world = world;
        try { bmpLogo = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher); } catch (Throwable t) {}
        try { bmpBrand = BitmapFactory.decodeResource(getResources(), R.drawable.ags_brand_logo); } catch (Throwable t) {}
        try { bmpCrown = BitmapFactory.decodeResource(getResources(), R.drawable.crown_emblem); } catch (Throwable t) {}
        try { bmpDiamond = BitmapFactory.decodeResource(getResources(), R.drawable.diamond_crest); } catch (Throwable t) {}
        try { bmpVault = BitmapFactory.decodeResource(getResources(), R.drawable.vault_badge); } catch (Throwable t) {}
    }

    /** Native Android Back: close/extract out of nested menus + dismiss luxury onboarding */
    public boolean handleBackKey() {
        // Runs under the world lock, like onDraw and onTouchEvent, so the screen does not change
        // mid-frame. An open onboarding guide is dismissed first, without changing screen. Shop,
        // rankings, account and settings return to home. On home without the guide, and on the
        // splash, it returns false and leaves the key unhandled.
        synchronized (world) {
            if (world.showOnboarding) {
                world.completeOnboarding();
                return true;
            }
            if (world.screen == VaultWorld.SCREEN_SHOP || world.screen == VaultWorld.SCREEN_RANKINGS
                    || world.screen == VaultWorld.SCREEN_ACCOUNT || world.screen == VaultWorld.SCREEN_SETTINGS) {
                world.screen = VaultWorld.SCREEN_HOME;
                return true;
            }
        }
        return false;
    }

    // ---------------------------------------------------------------
    // ---- Drawing ----
    // ---------------------------------------------------------------

    @Override
    protected void onDraw(Canvas c) {
        super.onDraw(c);
        final int w = getWidth(), h = getHeight();
        // Returns before clearing hitBtns while the view has no size, so the previous targets stay
        // in place.
        if (w <= 0 || h <= 0) return;
        hitBtns.clear();
        // Layout is designed for a 390 x 820 reference screen, and the smaller ratio keeps every
        // element within both dimensions. For a 1080 x 2400 view, 1080/390 = 2.77 and 2400/820 =
        // 2.93, so s = 2.77 and a 14-unit margin becomes about 38.8 pixels.
        final float scale = Math.min(w / 390f, h / 820f);
        // Painters read many world fields and some write clamped scroll offsets back, so the whole
        // frame runs under the world lock that onTouchEvent also takes.
        synchronized (world) {
            switch (world.screen) {
                case VaultWorld.SCREEN_SPLASH: drawSplash(c, w, h, scale); break;
                case VaultWorld.SCREEN_HOME:
                    drawHomeSanctuary(c, w, h, scale);
                    // The guide is drawn after the home screen, so its targets come later in
                    // hitBtns and win over the home buttons beneath it.
                    if (world.showOnboarding) drawOnboardingModal(c, w, h, scale);
                    break;
                case VaultWorld.SCREEN_SHOP: drawShopScreen(c, w, h, scale); break;
                case VaultWorld.SCREEN_RANKINGS: drawRankingsScreen(c, w, h, scale); break;
                case VaultWorld.SCREEN_ACCOUNT: drawAccountScreen(c, w, h, scale); break;
                case VaultWorld.SCREEN_SETTINGS: drawSettingsScreen(c, w, h, scale); break;
            }
            // The toast is drawn last, on top of every screen. It registers no target, so touches
            // reach whatever lies under it. It shows only while toastTimer is positive and the
            // text is non-empty.
            if (world.toastTimer > 0 && world.toastBanner != null && !world.toastBanner.isEmpty()) {
                drawToast(c, w, h, scale, world.toastBanner);
            }
        }
    }

    // ---- Splash ----

    private void drawSplash(Canvas c, int w, int h, float s) {
        paint.setStyle(Paint.Style.FILL);
        // Full-screen vertical gradient. The shader is removed right after so later fills on the
        // shared paint are plain colours.
        paint.setShader(new LinearGradient(0, 0, 0, h, 0x78080810, 0xF0080810, Shader.TileMode.CLAMP));
        c.drawRect(0, 0, w, h, paint);
        paint.setShader(null);

        float brandSize = 110f * s;
        // Prefers the brand image and falls back to the launcher icon. If both failed to decode,
        // no logo is drawn. The logo is a 110-unit square centred at 35% of the height.
        Bitmap logo = bmpBrand != null ? bmpBrand : bmpLogo;
        if (logo != null) {
            RectF lr = new RectF(w * 0.5f - brandSize * 0.5f, h * 0.35f - brandSize * 0.5f,
                w * 0.5f + brandSize * 0.5f, h * 0.35f + brandSize * 0.5f);
            c.drawBitmap(logo, null, lr, bmpPaint);
        }

        drawOutlinedText(c, "KESTREL LAB", w * 0.5f, h * 0.51f, 20f * s, 0xFFFFFFFF, 0xFF0C0A14);
        drawOutlinedText(c, "ARE YOU RICH? · GLOBAL PRESTIGE", w * 0.5f, h * 0.555f, 13.5f * s,
            0xFFFACC15, 0xFF0C0A14);

        // Loading bar, filled as the splash timer runs down
        float barW = w * 0.52f;
        float barH = 9f * s;
        // Progress comes from the remaining splash time, with 1.25 treated as the full duration.
        // At splashTimer 0.625, t = 1 - 0.5 = 0.5 and the bar is half full. The lower clamp keeps
        // a sliver visible at the start. The upper clamp stops overfill once the timer passes
        // zero.
        float t = 1f - world.splashTimer / 1.25f;
        t = Math.max(0.08f, Math.min(1f, t));
        RectF barBack = new RectF(w * 0.24f, h * 0.61f, w * 0.24f + barW, h * 0.61f + barH);
        paint.setColor(0xB41E1E30);
        c.drawRoundRect(barBack, 4.5f * s, 4.5f * s, paint);
        paint.setColor(0xFFF5B923);
        // The fill is left-aligned on the back bar and its width is the back bar's width times t.
        RectF barFill = new RectF(barBack.left, barBack.top, barBack.left + barBack.width() * t, barBack.bottom);
        c.drawRoundRect(barFill, 4.5f * s, 4.5f * s, paint);
    }

    // ---- Home Sanctuary ----

    private void drawHomeSanctuary(Canvas c, int w, int h, float s) {
        // Top padding is the larger of 20 units and 2.6% of the height, so tall screens get
        // proportionally more headroom.
        float py = Math.max(20f * s, h * 0.026f);
        float cardM = 14f * s;

        // Daily #1 champion billboard
        RectF champ = new RectF(cardM, py, w - cardM, py + 52f * s);
        // The whole champion card is registered below as one target that opens the rankings
        // screen.
        drawGlassCard(c, champ, 0xE116120C, 0xFFF5C430, cardM);
        if (bmpCrown != null) {
            c.drawBitmap(bmpCrown, null, new RectF(champ.left + 10f * s, champ.top + 10f * s,
                champ.left + 42f * s, champ.top + 42f * s), bmpPaint);
        }
        String spotHdr = "DAILY #1 CHAMPION · " + GameConfig.flagForCountry(world.spotlight.country) + " "
            + world.spotlight.username;
        drawText(c, spotHdr, champ.left + 50f * s, champ.top + 21f * s, 10.2f * s,
            0xFFFACC15, Paint.Align.LEFT, true);
        String msg = world.spotlight.message;
        // Messages longer than 54 characters are cut to the first 51 plus "...", so the drawn text
        // never exceeds 54 characters. A 60-character message keeps its first 51.
        if (msg.length() > 54) msg = msg.substring(0, 51) + "...";
        drawText(c, "\"" + msg + "\"", champ.left + 50f * s, champ.top + 40f * s, 10.8f * s,
            0xFFF1F5F9, Paint.Align.LEFT, false);
        hitBtns.add(new HitBtn(champ, "go_screen", VaultWorld.SCREEN_RANKINGS)); // tap → rankings

        // Country selector pill + settings gear
        float rowY = champ.bottom + 7f * s;
        RectF countryBtn = new RectF(cardM, rowY, cardM + 92f * s, rowY + 30f * s);
        drawPillBtn(c, countryBtn, GameConfig.flagForCountry(world.countryCode) + " " + world.countryCode + " ▾",
            0xD7101624, 0xFFD4AF37, 11f * s, 0xFFFFFFFF);
        // The same pick_country action is used by the settings screen's country row.
        hitBtns.add(new HitBtn(countryBtn, "pick_country", 0));

        // Settings gear
        RectF gearBtn = new RectF(w - cardM - 34f * s, rowY, w - cardM, rowY + 30f * s);
        drawGlassCard(c, gearBtn, 0xD7101624, 0xFF64748B, 11f * s);
        drawText(c, "⚙", gearBtn.centerX(), gearBtn.centerY() + 5f * s, 15f * s, 0xFFE2E8F0, Paint.Align.CENTER, true);
        hitBtns.add(new HitBtn(gearBtn, "go_screen", VaultWorld.SCREEN_SETTINGS));

        // Account status pill
        String accLabel = world.api.isLoggedIn() ? "@" + world.api.getUsername() : "GUEST · SIGN IN";
        // The account pill fills the space between the 92-unit country pill and the 34-unit gear,
        // with 7-unit gaps. Its width therefore grows with the screen width.
        RectF accBtn = new RectF(countryBtn.right + 7f * s, rowY, gearBtn.left - 7f * s, rowY + 30f * s);
        // Border and text turn green only for an online session. A signed-in offline session still
        // shows the username, with a grey border and white text.
        drawPillBtn(c, accBtn, accLabel, 0xD7101624, world.api.isOnlineSession() ? 0xFF34D399 : 0xFF94A3B8,
            10.5f * s, world.api.isOnlineSession() ? 0xFF6EE7B7 : 0xFFFFFFFF);
        hitBtns.add(new HitBtn(accBtn, "go_screen", VaultWorld.SCREEN_ACCOUNT));

        // ---- Prestige/Wealth card ----
        float cardY = countryBtn.bottom + 8f * s;
        RectF statsCard = new RectF(cardM, cardY, w - cardM, cardY + 78f * s);
        // The tier index selects the name, the accent colour and the threshold pair below. It is
        // used directly as an array index into TIER_NAMES and TIER_THRESHOLDS.
        int tierIdx = world.getTierIndex();
        int tierColor = tierAccentColor(tierIdx);
        drawGlassCard(c, statsCard, 0xDE0B0F1C, tierColor, cardM);
        drawText(c, GameConfig.TIER_NAMES[tierIdx].toUpperCase(Locale.US), statsCard.centerX(), statsCard.top + 22f * s,
            16.5f * s, tierColor, Paint.Align.CENTER, true);
        drawText(c, numFmt.format(world.wealthScore) + " PRESTIGE TOKENS", statsCard.centerX(), statsCard.top + 42f * s,
            13.2f * s, 0xFFFFFFFF, Paint.Align.CENTER, true);
        // The progress bar is drawn only when a next tier exists. The last tier gets the
        // max-prestige line instead.
        if (tierIdx < GameConfig.TIER_THRESHOLDS.length - 1) {
            int tS = GameConfig.TIER_THRESHOLDS[tierIdx];
            int tE = GameConfig.TIER_THRESHOLDS[tierIdx + 1];
            // prog is the fraction of the way from the current tier's threshold to the next,
            // clamped to 0..1. Math.max(1, ...) avoids a zero divisor when two thresholds are
            // equal. With thresholds of 1,000 and 5,000 and a score of 3,000, prog = 2000 / 4000 =
            // 0.5.
            float prog = Math.max(0, Math.min(1f, (float) (world.wealthScore - tS) / Math.max(1, tE - tS)));
            RectF barBack = new RectF(statsCard.left + 32f * s, statsCard.top + 49f * s,
                statsCard.right - 32f * s, statsCard.top + 56f * s);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(0xC81A2034);
            c.drawRoundRect(barBack, 3.5f * s, 3.5f * s, paint);
            paint.setColor(tierColor);
            // The fill is at least 6 units wide, so the bar stays visible at zero progress.
            c.drawRoundRect(new RectF(barBack.left, barBack.top,
                barBack.left + Math.max(6f * s, barBack.width() * prog), barBack.bottom), 3.5f * s, 3.5f * s, paint);
            drawText(c, "Next: " + GameConfig.TIER_NAMES[tierIdx + 1] + " (" + numFmt.format(tE) + ")",
                statsCard.centerX(), statsCard.top + 70f * s, 9.5f * s, 0xFFCBD5E1, Paint.Align.CENTER, false);
        } else {
            drawText(c, "MAX PRESTIGE ACHIEVED · MYTHIC CROWN", statsCard.centerX(), statsCard.top + 66f * s,
                9.8f * s, 0xFFFACC15, Paint.Align.CENTER, true);
        }

        // Wealth tagline
        drawText(c, "Compete in World & Country Wealth · #1 Today Owns the Global Billboard",
            w * 0.5f, statsCard.bottom + 13f * s, 9f * s, 0xFFCBD5E1, Paint.Align.CENTER, false);

        // How it works (tappable guide)
        float onboardY = statsCard.bottom + 19f * s;
        // The guide button has a fixed width of 116 units at the right. The sync pill stretches
        // from the left margin to 7 units before it.
        RectF btnOnboard = new RectF(w - cardM - 116f * s, onboardY, w - cardM, onboardY + 24f * s);
        drawPillBtn(c, btnOnboard, "? HOW IT WORKS", 0xDC18140A, 0xFFFACC15, 9.4f * s, 0xFFFEF08A);
        hitBtns.add(new HitBtn(btnOnboard, "open_onboarding", 0));

        // Cloud sync status pill (opens account screen)
        boolean cloudSession = world.api.isOnlineSession();
        // The status follows the online session only, not the login state, matching the account
        // pill colours above.
        String syncStatus = cloudSession ? "CLOUD RANKED ✓" : "GUEST — SIGN IN TO LOCK SERVER RANK";
        RectF syncPill = new RectF(cardM, onboardY, btnOnboard.left - 7f * s, onboardY + 24f * s);
        drawPillBtn(c, syncPill, syncStatus, 0xD70E1422,
            cloudSession ? 0xFF34D399 : 0xFFF59E0B,
            8.4f * s, cloudSession ? 0xFF6EE7B7 : 0xFFFDE047);
        hitBtns.add(new HitBtn(syncPill, "go_screen", VaultWorld.SCREEN_ACCOUNT));

        // ---- ACQUIRE TOKENS CTA + swipe hint (bottom) ----
        float bottomY = h - 62f * s - 18f * s - 52f * s;
        // bottomY stacks up from the bottom edge: 62 units of nav, an 18-unit gap and the 52-unit
        // acquire button, so bottomY = h - 132s. At s = 1 on an 820 screen it is 688. The monument
        // zone runs from 6 units below the guide button to 32 units above bottomY, ending just
        // above the swipe hint at bottomY - 28. Touches in that zone drive the monument drag and
        // tap.
        monumentZone.set(0, btnOnboard.bottom + 6f * s, w, bottomY - 32f * s);

        RectF hintRect = new RectF(cardM + 20f * s, bottomY - 28f * s, w - cardM - 20f * s, bottomY - 6f * s);
        drawPillBtn(c, hintRect, "SWIPE TO SPIN 3D  ·  TAP FOR FIREWORKS", 0xD20A0E1A, 0xFF475569, 9.2f * s, 0xFFFFFFFF);

        // The acquire button ends at h - 80s, leaving the 18-unit gap above the nav bar.
        RectF acquireBtn = new RectF(cardM, bottomY, w - cardM, bottomY + 52f * s);
        drawGradientBtn(c, acquireBtn, "✦  ACQUIRE PRESTIGE TOKENS  ✦", 0xFFD97706, 0xFFFACC15, 15f * s, 0xFF181004);
        hitBtns.add(new HitBtn(acquireBtn, "go_screen", VaultWorld.SCREEN_SHOP));

        // ---- Bottom nav ----
        drawBottomNav(c, w, h, s, VaultWorld.SCREEN_HOME);
    }

    // ---- Onboarding carousel modal (3 slides) ----

    private void drawOnboardingModal(Canvas c, int w, int h, float s) {
        // Alpha 225 of 255 almost hides the home screen behind the guide.
        drawBackdropTint(c, w, h, 225);
        // This full-screen target comes before the guide's own buttons, so those buttons win over
        // it. It in turn covers every home target added earlier. handleButton returns at once for
        // this id, so taps outside the card do nothing.
        hitBtns.add(new HitBtn(new RectF(0, 0, w, h), "onboard_noop", 0));

        // The card is the screen width less 28 units, capped at 356 units. Its height is fixed at
        // 382 units and it is centred both ways.
        float mw = Math.min(w - 28f * s, 356f * s);
        float mh = 382f * s;
        float mx = w * 0.5f - mw * 0.5f;
        float my = h * 0.5f - mh * 0.5f;
        RectF card = new RectF(mx, my, mx + mw, my + mh);
        drawGlassCard(c, card, 0xF80B1120, 0xFFFACC15, 20f * s);

        int slide = world.onboardingSlide;
        // The slide is clamped to 0..2 for drawing only. world.onboardingSlide itself is left
        // unchanged here.
        if (slide < 0) slide = 0;
        if (slide > 2) slide = 2;

        // Slide badge
        RectF badge = new RectF(card.centerX() - 96f * s, card.top + 18f * s, card.centerX() + 96f * s, card.top + 42f * s);
        drawPillBtn(c, badge, "HOW IT WORKS · " + (slide + 1) + " / 3", 0xDC1E180A, 0xFFF59E0B, 10f * s, 0xFFFEF08A);

        // Slide illustration
        Bitmap ico = (slide == 1) ? bmpDiamond : bmpCrown;
        if (ico == null) ico = bmpVault;
        if (ico != null) {
            float isz = 64f * s;
            c.drawBitmap(ico, null,
                new RectF(card.centerX() - isz * 0.5f, card.top + 56f * s,
                    card.centerX() + isz * 0.5f, card.top + 56f * s + isz), bmpPaint);
        }

        String title = "";
        String l1 = "", l2 = "", l3 = "", l4 = "";
        // Each slide supplies a title and four fixed lines. Any value that is not 0 or 1 after
        // clamping shows the third slide.
        if (slide == 0) {
            title = "1. BUY PRESTIGE TOKENS";
            l1 = "Acquire Prestige Tokens in the Vault Shop";
            l2 = "to power up your 3D Crown Monument &";
            l3 = "climb all 6 Luxury Tiers from Bronze";
            l4 = "Collector up to Mythic Crown!";
        } else if (slide == 1) {
            title = "2. COMPETE WORLDWIDE";
            l1 = "Pick any of 249 official country flags";
            l2 = "and battle on Daily, Weekly, Country &";
            l3 = "All-Time leaderboards against tycoons";
            l4 = "across the globe!";
        } else {
            title = "3. CLAIM THE #1 BILLBOARD";
            l1 = "Become #1 Today to automatically seize";
            l2 = "the Global Champion Billboard at the top";
            l3 = "of every player's screen & broadcast";
            l4 = "your custom victory shoutout!";
        }

        drawText(c, title, card.centerX(), card.top + 148f * s, 16.5f * s, 0xFFFACC15, Paint.Align.CENTER, true);
        drawText(c, l1, card.centerX(), card.top + 182f * s, 12.2f * s, 0xFFFFFFFF, Paint.Align.CENTER, false);
        drawText(c, l2, card.centerX(), card.top + 202f * s, 12.2f * s, 0xFFFFFFFF, Paint.Align.CENTER, false);
        drawText(c, l3, card.centerX(), card.top + 222f * s, 12.2f * s, 0xFFCBD5E1, Paint.Align.CENTER, false);
        drawText(c, l4, card.centerX(), card.top + 242f * s, 12.2f * s, 0xFFCBD5E1, Paint.Align.CENTER, false);

        // Pagination dots
        float dotsY = card.top + 278f * s;
        for (int dotIdx = 0; dotIdx < 3; dotIdx++) {
            // The dots sit at -18, 0 and +18 units from the card's centre. The current slide's dot
            // is larger and gold.
            float dx = card.centerX() + (dotIdx - 1) * 18f * s;
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(dotIdx == slide ? 0xFFFACC15 : 0xFF475569);
            c.drawCircle(dx, dotsY, (dotIdx == slide ? 5.2f : 3.8f) * s, paint);
        }

        // Navigation buttons: SKIP/BACK on the left, NEXT/ENTER on the right
        float btnY = card.bottom - 66f * s;
        // mw - 38*s leaves 14 units of left margin, a 10-unit gap and 14 units of right margin,
        // and each button takes half of the rest.
        RectF backBtn = new RectF(card.left + 14f * s, btnY, card.left + 14f * s + (mw - 38f * s) * 0.5f, btnY + 44f * s);
        // The next button runs from 10 units after the back button to 14 units before the card's
        // right edge, so the two buttons are the same width.
        RectF nextBtn = new RectF(backBtn.right + 10f * s, btnY, card.right - 14f * s, btnY + 44f * s);

        // On the first slide the left button skips the guide instead of going back. On the last
        // slide the right button finishes instead of advancing. Both ends use onboard_done.
        if (slide == 0) {
            drawPillBtn(c, backBtn, "SKIP", 0xDC141A2C, 0xFF64748B, 12f * s, 0xFFCBD5E1);
            hitBtns.add(new HitBtn(backBtn, "onboard_done", 0));
        } else {
            drawPillBtn(c, backBtn, "← BACK", 0xDC141A2C, 0xFF64748B, 12f * s, 0xFFFFFFFF);
            hitBtns.add(new HitBtn(backBtn, "onboard_prev", 0));
        }

        if (slide < 2) {
            drawGradientBtn(c, nextBtn, "NEXT →", 0xFFD97706, 0xFFFACC15, 13f * s, 0xFF140C02);
            hitBtns.add(new HitBtn(nextBtn, "onboard_next", 0));
        } else {
            drawGradientBtn(c, nextBtn, "ENTER VAULT ✦", 0xFF10B981, 0xFF34D399, 12.5f * s, 0xFF06140E);
            hitBtns.add(new HitBtn(nextBtn, "onboard_done", 0));
        }
    }

    // ---- Shop screen ----

    private void drawShopScreen(Canvas c, int w, int h, float s) {
        // Alpha 222 dims the scene behind the shop.
        drawBackdropTint(c, w, h, 222);

        float py = Math.max(24f * s, h * 0.032f);
        drawText(c, "TOKEN VAULT SHOP", w * 0.5f, py + 20f * s, 20f * s, 0xFFFACC15, Paint.Align.CENTER, true);
        drawText(c, "Wealth: " + numFmt.format(world.wealthScore) + " Tokens  ·  " + world.getTierName(),
            w * 0.5f, py + 40f * s, 11.5f * s, 0xFFE2E8F0, Paint.Align.CENTER, false);

        float topList = py + 54f * s;
        // The visible list runs from topList to 76 units above the bottom, which keeps it clear of
        // the 62-unit nav bar.
        float availH = h - topList - 76f * s;
        // Clipping cuts off cards that are partly scrolled out. The canvas is restored before the
        // nav bar so the bar is not clipped.
        c.save();
        c.clipRect(0, topList, w, topList + availH);

        float cardH = 74f * s;
        float gap = 7f * s;
        // Content height is each pack's card plus gap, then the 82-unit custom card and 16 units
        // of end padding. With 6 packs at s = 1 that is 6 x 81 + 98 = 584.
        float totalH = GameConfig.PACKS.length * (cardH + gap) + 82f * s + 16f * s;
        float maxScroll = Math.max(0, totalH - availH);
        // Touch moves change shopScrollY without limits, and this clamp writes it back into
        // 0..maxScroll on every draw. A list shorter than the viewport gets maxScroll 0 and never
        // scrolls.
        world.shopScrollY = Math.max(0, Math.min(maxScroll, world.shopScrollY));

        for (int i = 0; i < GameConfig.PACKS.length; i++) {
            GameConfig.PrestigePack pack = GameConfig.PACKS[i];
            // Each card sits at its list position minus the scroll offset. Cards wholly outside
            // the viewport are skipped, including their targets.
            float cy = topList + i * (cardH + gap) - world.shopScrollY;
            if (cy + cardH < topList || cy > topList + availH) continue;
            float cm = 14f * s;
            RectF card = new RectF(cm, cy, w - cm, cy + cardH);
            int tierCol = tierAccentColor(pack.tierIndex);
            drawGlassCard(c, card, 0xEB10121E, tierCol, cm);
            // Pack tiers 4 and up use the crown, tiers 2 and 3 the diamond, and lower tiers the
            // vault.
            Bitmap pic = pack.tierIndex >= 4 ? bmpCrown : (pack.tierIndex >= 2 ? bmpDiamond : bmpVault);
            if (pic != null) {
                c.drawBitmap(pic, null, new RectF(card.left + 10f * s, card.top + 12f * s,
                    card.left + 58f * s, card.top + 60f * s), bmpPaint);
            }
            drawText(c, pack.title.toUpperCase(Locale.US), card.left + 68f * s, card.top + 25f * s,
                13f * s, 0xFFFFFFFF, Paint.Align.LEFT, true);
            drawText(c, "+" + numFmt.format(pack.tokens) + " Prestige Tokens", card.left + 68f * s, card.top + 44f * s,
                11.8f * s, tierCol, Paint.Align.LEFT, true);
            drawText(c, pack.subtitle + " · " + pack.badge, card.left + 68f * s, card.top + 61f * s,
                9.6f * s, 0xFF94A3B8, Paint.Align.LEFT, false);

            RectF pBtn = new RectF(card.right - 88f * s, card.top + 17f * s, card.right - 10f * s, card.bottom - 17f * s);
            drawGradientBtn(c, pBtn, pack.priceLabel, 0xFFD97706, 0xFFFACC15, 13.5f * s, 0xFF140C02);
            // A target is registered only when the button or card lies within the viewport, with a
            // 10-pixel tolerance that is not scaled. A card partly scrolled out of view takes no
            // taps. The price button and the whole card both map to buy_pack with the pack index,
            // so either one opens the same confirmation.
            if (pBtn.top >= topList - 10f && pBtn.bottom <= topList + availH + 10f) {
                hitBtns.add(new HitBtn(pBtn, "buy_pack", i));
            }
            if (card.top >= topList - 10f && card.bottom <= topList + availH + 10f) {
                hitBtns.add(new HitBtn(card, "buy_pack", i));
            }
        }

        // The custom card follows the last pack and is placed and tested for visibility the same
        // way.
        float customY = topList + GameConfig.PACKS.length * (cardH + gap) - world.shopScrollY;
        float customH = 82f * s;
        if (customY + customH >= topList && customY <= topList + availH) {
            RectF cCard = new RectF(14f * s, customY, w - 14f * s, customY + customH);
            drawGlassCard(c, cCard, 0xF2121C1A, 0xFF34D399, 15f * s);
            if (bmpCrown != null) {
                c.drawBitmap(bmpCrown, null, new RectF(cCard.left + 10f * s, cCard.top + 15f * s,
                    cCard.left + 58f * s, cCard.top + 63f * s), bmpPaint);
            }
            drawText(c, "CUSTOM WHALE VAULT ($100+ UNLIMITED)", cCard.left + 66f * s, cCard.top + 25f * s,10.6f * s, 0xFF6EE7B7, Paint.Align.LEFT, true);
            drawText(c, "Enter $1 – $100,000+ · 220 Tokens/$1 at $100+", cCard.left + 66f * s, cCard.top + 45f * s, 10.2f * s, 0xFFFFFFFF, Paint.Align.LEFT, false);
            RectF btn = new RectF(cCard.left + 66f * s, cCard.top + 52f * s, cCard.right - 12f * s, cCard.bottom - 9f * s);
            drawGradientBtn(c, btn, "✦ ENTER CUSTOM USD AMOUNT ✦", 0xFF10B981, 0xFFFACC15, 10.8f * s, 0xFF0A140C);
            // Only the card is registered. The inner button lies inside it, so tapping the button
            // hits the card's target.
            if (cCard.top >= topList - 10f && cCard.bottom <= topList + availH + 10f) {
                hitBtns.add(new HitBtn(cCard, "buy_custom", 0));
            }
        }

        c.restore();
        drawBottomNav(c, w, h, s, VaultWorld.SCREEN_SHOP);
    }

    // ---- Rankings ----

    private void drawRankingsScreen(Canvas c, int w, int h, float s) {
        // Alpha 228 dims the scene behind the rankings.
        drawBackdropTint(c, w, h, 228);

        float py = Math.max(24f * s, h * 0.032f);
        float cm = 14f * s;
        drawText(c, "PRESTIGE RANKINGS", cm, py + 21f * s, 17f * s, 0xFFFACC15, Paint.Align.LEFT, true);

        RectF refresh = new RectF(w - cm - 76f * s, py + 2f * s, w - cm, py + 28f * s);
        // The label shows "..." while a load runs. The target stays registered either way.
        drawPillBtn(c, refresh, world.rankingsLoading ? "..." : "↻ SYNC", 0xCD161C2C, 0xFFD4AF37, 10f * s, 0xFFFFFFFF);
        hitBtns.add(new HitBtn(refresh, "refresh_rankings", 0));

        // Period tabs: DAILY | WEEKLY | COUNTRY flag | GLOBAL
        float tabsY = py + 34f * s;
        // Four tabs share the width less the two margins and three 6-unit gaps. At w = 390 and s =
        // 1 that is (390 - 28 - 18) / 4 = 86 units each.
        float tabW = (w - 2 * cm - 18f * s) / 4f;
        String[] tabLabels = {"DAILY", "WEEKLY",
            GameConfig.flagForCountry(world.countryCode) + " " + world.countryCode, "GLOBAL"};
        for (int i = 0; i < 4; i++) {
            RectF tb = new RectF(cm + i * (tabW + 6f * s), tabsY, cm + i * (tabW + 6f * s) + tabW, tabsY + 32f * s);
            // The tab index maps straight to rankingsPeriod: daily, weekly, the player's country,
            // then global.
            boolean act = (world.rankingsPeriod == i);
            drawPillBtn(c, tb, tabLabels[i], act ? 0xFFD97706 : 0xC8141826, act ? 0xFFFEF08A : 0xFF475569, 10.5f * s, act ? 0xFF120C02 : 0xFFCBD5E1);
            hitBtns.add(new HitBtn(tb, "rank_tab", i));
        }

        // Daily #1 Billboard banner
        float bannerY = tabsY + 40f * s;
        boolean isLeader = world.isDailyRank1();
        // The banner is taller for the daily leader to fit the edit button. The heights are in
        // units and are scaled when the rect is built.
        float bannerH = isLeader ? 92f : 60f;
        RectF banner = new RectF(cm, bannerY, w - cm, bannerY + bannerH * s);
        drawGlassCard(c, banner, 0xEB1C160C, 0xFFFACC15, 13f * s);
        drawText(c, "👑 DAILY #1 BILLBOARD · " + GameConfig.flagForCountry(world.spotlight.country) + " " + world.spotlight.username,
            banner.left + 12f * s, banner.top + 20f * s, 10.8f * s, 0xFFFACC15, Paint.Align.LEFT, true);
        String blMsg = world.spotlight.message;
        // Same truncation rule as the home billboard, but longer: text over 62 characters keeps 59
        // plus "...".
        if (blMsg.length() > 62) blMsg = blMsg.substring(0, 59) + "...";
        drawText(c, "\"" + blMsg + "\"", banner.left + 12f * s, banner.top + 41f * s, 11f * s,
            0xFFFFFFFF, Paint.Align.LEFT, false);
        if (isLeader) {
            RectF leadAct = new RectF(banner.left + 12f * s, banner.bottom - 36f * s,
                banner.right - 12f * s, banner.bottom - 8f * s);
            drawGradientBtn(c, leadAct, "✎  EDIT CHAMPION BILLBOARD", 0xFF10B981, 0xFF059669, 11.5f * s, 0xFFFFFFFF);
            hitBtns.add(new HitBtn(leadAct, "edit_billboard", 0));
        }

        // Cloud source indicator
        float listStart = banner.bottom + 18f * s;
        // The source line shows the live server count, or else the error text if there is one, or
        // else the offline label.
        String tag = world.rankingsLive
            ? "Live Global Server · " + world.rankingsList.size() + " Tycoons"
            : (world.rankingsError.isEmpty()
                ? "Seeded Global Showcase (Offline)"
                : world.rankingsError);
        drawText(c, tag, cm, banner.bottom + 13f * s, 9.8f * s,
            world.rankingsLive ? 0xFF6EE7B7 : 0xFF94A3B8, Paint.Align.LEFT, false);

        // Scrollable list
        float availH = h - 76f * s - listStart;
        c.save();
        c.clipRect(0, listStart, w, listStart + availH);
        float rowH = 54f * s, rowGap = 6f * s;
        // overflowH is the list height past the viewport, which is the scroll limit. For example,
        // at s=1, 20 rows * 60 = 1200, minus availH 500, plus 10 = 710. A short list gives a
        // negative value, and the next line turns that into 0.
        float overflowH = world.rankingsList.size() * (rowH + rowGap) - availH + 10f * s;
        float maxScroll = Math.max(0, overflowH);
        // Same write-back clamp as the shop, keeping the rankings offset within 0..maxScroll.
        world.rankingsScrollY = Math.max(0, Math.min(maxScroll, world.rankingsScrollY));

        for (int i = 0; i < world.rankingsList.size(); i++) {
            VaultWorld.RankEntry e = world.rankingsList.get(i);
            // Rows are placed by index minus the scroll offset, and rows wholly outside the
            // clipped area are skipped. Rows register no targets.
            float ry = listStart + i * (rowH + rowGap) - world.rankingsScrollY;
            if (ry + rowH < listStart || ry > listStart + availH) continue;
            RectF row = new RectF(cm, ry, w - cm, ry + rowH);
            // The player's own row gets a gold fill and border. Other ranks 1 to 3 get a gold
            // border.
            drawGlassCard(c, row, e.isSelf ? 0xEB241E0E : 0xD7101422,
                e.isSelf ? 0xFFFACC15 : (e.rank <= 3 ? 0xFFD4AF37 : 0xFF334155), 11f * s);

            // Rank number with crown icon for rank 1
            String rk = e.rank == 1 ? "👑 #1" : ("#" + e.rank);
            // Rank 1 is gold, ranks 2 and 3 light yellow, and all others grey.
            int rkCol = (e.rank == 1) ? 0xFFFACC15 : (e.rank <= 3 ? 0xFFFDE047 : 0xFF94A3B8);
            drawText(c, rk, row.left + 12f * s, row.centerY() + 4.5f * s, 13f * s, rkCol, Paint.Align.LEFT, true);

            // Player name + flag
            drawText(c, GameConfig.flagForCountry(e.country) + " " + e.username + (e.isSelf ? " (YOU)" : ""),
                row.left + 64f * s, row.top + 22f * s, 12.2f * s, 0xFFFFFFFF, Paint.Align.LEFT, true);
            drawText(c, e.tierName, row.left + 64f * s, row.top + 40f * s, 9.8f * s, 0xFF94A3B8, Paint.Align.LEFT, false);

            // Score
            drawText(c, numFmt.format(e.score), row.right - 12f * s, row.centerY() + 4.5f * s,
                13.5f * s, 0xFFFACC15, Paint.Align.RIGHT, true);
        }
        c.restore();

        drawBottomNav(c, w, h, s, VaultWorld.SCREEN_RANKINGS);
    }

    // ---- Account (cloud profile) ----

    private void drawAccountScreen(Canvas c, int w, int h, float s) {
        // Alpha 232 dims the scene behind the account screen.
        drawBackdropTint(c, w, h, 232);

        float py = Math.max(24f * s, h * 0.032f);
        drawText(c, "KESTREL LAB ACCOUNT", w * 0.5f, py + 20f * s, 18.5f * s, 0xFFFACC15, Paint.Align.CENTER, true);

        RectF card = new RectF(14f * s, py + 34f * s, w - 14f * s, py + 218f * s);
        drawGlassCard(c, card, 0xEB101422, 0xFFD4AF37, 16f * s);

        // Signed-in players see their profile and five actions. Guests see Google sign-in, email
        // OTP and the web profile.
        if (world.api.isLoggedIn()) {
            boolean onlineSession = world.api.isOnlineSession();
            drawText(c, "@" + world.api.getUsername(), card.left + 16f * s, card.top + 30f * s,
                16f * s, 0xFFFFFFFF, Paint.Align.LEFT, true);

            // A signed-in account without an online session is labelled as the offline Google
            // state.
            drawText(c, onlineSession ? "ONLINE CLOUD SYNC" : "OFFLINE GOOGLE",
                card.right - 14f * s, card.top + 30f * s, 10.2f * s,
                onlineSession ? 0xFF34D399 : 0xFFFACC15, Paint.Align.RIGHT, true);

            drawText(c, world.api.getEmail(), card.left + 16f * s, card.top + 52f * s,
                11.2f * s, 0xFF94A3B8, Paint.Align.LEFT, false);

            drawText(c, "Prestige Score: " + numFmt.format(world.wealthScore) + " · " + world.getTierName(),
                card.left + 16f * s, card.top + 82f * s, 12f * s, 0xFFFACC15, Paint.Align.LEFT, true);

            drawText(c, "Country: " + GameConfig.flagForCountry(world.countryCode) + " "
                + GameConfig.countryNameFor(world.countryCode),
                card.left + 16f * s, card.top + 104f * s, 11f * s, 0xFFCBD5E1, Paint.Align.LEFT, false);

            // Invite code and referral bonus info
            drawText(c, "Invite Code: " + world.api.getReferralCode()
                    + "  (" + world.api.getReferralsCount() + " friends joined)",
                card.left + 16f * s, card.top + 132f * s, 11.5f * s, 0xFF6EE7B7, Paint.Align.LEFT, true);
            drawText(c, "Share to earn +" + world.api.getReferrerBonus()
                    + " tokens (friend gets +" + world.api.getRefereeBonus() + ")",
                card.left + 16f * s, card.top + 154f * s, 10f * s, 0xFF94A3B8, Paint.Align.LEFT, false);

            RectF syncBtn = new RectF(14f * s, card.bottom + 12f * s, w - 14f * s, card.bottom + 56f * s);
            // The share and invite buttons split the width less the margins and a 10-unit gap. At
            // w = 390 and s = 1, share ends at (390 - 38) / 2 + 14 = 190 and invite starts at 200.
            RectF shareBtn = new RectF(14f * s, syncBtn.bottom + 10f * s, (w - 28f * s - 10f * s) * 0.5f + 14f * s, syncBtn.bottom + 54f * s);
            RectF refBtn = new RectF(shareBtn.right + 10f * s, syncBtn.bottom + 10f * s, w - 14f * s, syncBtn.bottom + 54f * s);
            RectF profBtn = new RectF(14f * s, shareBtn.bottom + 10f * s, w - 14f * s, shareBtn.bottom + 54f * s);
            RectF outBtn = new RectF(14f * s, profBtn.bottom + 10f * s, w - 14f * s, profBtn.bottom + 50f * s);

            drawGradientBtn(c, syncBtn, "SYNC CLOUD SAVE & RANKINGS", 0xFF10B981, 0xFF0EA5E9, 13.5f * s, 0xFFFFFFFF);
            drawGradientBtn(c, shareBtn, "SHARE INVITE (+" + world.api.getReferrerBonus() + ")",
                0xFF059669, 0xFF10B981, 11.5f * s, 0xFFFFFFFF);
            drawGradientBtn(c, refBtn,
                world.api.isReferralClaimed() ? "INVITE CLAIMED ✓" : "ENTER FRIEND CODE",
                world.api.isReferralClaimed() ? 0xFF334155 : 0xFFD97706,
                world.api.isReferralClaimed() ? 0xFF475569 : 0xFFF59E0B, 11.5f * s, 0xFFFFFFFF);
            drawGradientBtn(c, profBtn, "VIEW WEB PROFILE (ALL GAMES)",
                0xFF1E3A8A, 0xFF3B82F6, 13f * s, 0xFFFFFFFF);
            drawPillBtn(c, outBtn, "SIGN OUT", 0xFF7F1D1D, 0xFFF87171, 13f * s, 0xFFFFFFFF);

            hitBtns.add(new HitBtn(syncBtn, "sync_cloud", 0));
            hitBtns.add(new HitBtn(shareBtn, "share_referral", 0));
            // Once the invite is claimed, its button is still drawn, greyed out, but registers no
            // target, so taps there do nothing.
            if (!world.api.isReferralClaimed()) {
                hitBtns.add(new HitBtn(refBtn, "claim_referral", 0));
            }
            hitBtns.add(new HitBtn(profBtn, "open_web_profile", 0));
            hitBtns.add(new HitBtn(outBtn, "sign_out", 0));
        } else {
            drawText(c, "GLOBAL PRESTIGE CLOUD IDENTITY", card.centerX(), card.top + 42f * s,
                14.2f * s, 0xFFFFFFFF, Paint.Align.CENTER, true);
            drawText(c, "Save Prestige Tokens, appear on Daily/Global Leaderboards,",
                card.centerX(), card.top + 70f * s, 10.8f * s, 0xFF94A3B8, Paint.Align.CENTER, false);
            drawText(c, "and broadcast on the Daily #1 Champion Billboard!",
                card.centerX(), card.top + 88f * s, 10.8f * s, 0xFF94A3B8, Paint.Align.CENTER, false);
            drawText(c, "1-TAP GOOGLE SIGN-IN OR EMAIL OTP",
                card.centerX(), card.top + 122f * s, 11f * s, 0xFFFACC15, Paint.Align.CENTER, true);
            // The guest-token notice appears only when the guest has a positive score.
            if (world.wealthScore > 0) {
                drawText(c, "Guest Tokens (" + numFmt.format(world.wealthScore) + ") will auto-sync on Sign-In!",
                    card.centerX(), card.top + 150f * s, 10.5f * s, 0xFF6EE7B7, Paint.Align.CENTER, true);
            }

            RectF googleBtn = new RectF(14f * s, card.bottom + 16f * s, w - 14f * s, card.bottom + 68f * s);
            // A white card with a light grey border forms the Google button's background. The mark
            // and label are drawn on top of it.
            drawGlassCard(c, googleBtn, 0xFFFFFFFF, 0xFFDADCE0, 14f * s);
            // Flat-design Google "G" mark (must stay legible on the white button)
            drawGoogleGIcon(c, googleBtn.centerX() - 92f * s, googleBtn.centerY(), 10.5f * s);
            // The label's centre is moved 14 units right to make room for the mark, which sits 92
            // units left of the centre.
            drawText(c, "Continue with Google", googleBtn.centerX() + 14f * s, googleBtn.centerY() + 5f * s,
                15f * s, 0xFF1F1F1F, Paint.Align.CENTER, true);
            hitBtns.add(new HitBtn(googleBtn, "google_sign_in", 0));

            RectF otpBtn = new RectF(14f * s, googleBtn.bottom + 12f * s, w - 14f * s, googleBtn.bottom + 60f * s);
            drawGradientBtn(c, otpBtn, "SIGN IN / REGISTER BY EMAIL OTP", 0xFFD97706, 0xFFF59E0B, 13.5f * s, 0xFF140C02);
            hitBtns.add(new HitBtn(otpBtn, "open_login_dialog", 0));

            // Web Profile
            RectF profBtn = new RectF(14f * s, otpBtn.bottom + 12f * s, w - 14f * s, otpBtn.bottom + 58f * s);
            drawGradientBtn(c, profBtn, "VIEW WEB PROFILE", 0xFF1E3A8A, 0xFF3B82F6, 13.5f * s, 0xFFFFFFFF);
            hitBtns.add(new HitBtn(profBtn, "open_web_profile", 0));
        }

        drawBottomNav(c, w, h, s, VaultWorld.SCREEN_ACCOUNT);
    }

    // ---- Settings ----

    private void drawSettingsScreen(Canvas c, int w, int h, float s) {
        // Alpha 232 dims the scene behind the settings screen.
        drawBackdropTint(c, w, h, 232);

        float py = Math.max(24f * s, h * 0.032f);
        drawText(c, "VAULT SETTINGS", w * 0.5f, py + 22f * s, 19f * s, 0xFFFACC15, Paint.Align.CENTER, true);

        float cm = 16f * s;
        // Rows are 52 units tall with 12-unit gaps, so each row starts 64 units below the one
        // before.
        float rowH = 52f * s, gap = 12f * s;
        float y = py + 56f * s;

        // Sound ON/OFF
        RectF sfxBtn = new RectF(cm, y, w - cm, y + rowH);
        // A toggle's border is green when it is on and slate when it is off. Tapping flips the
        // flag in handleButton.
        drawPillBtn(c, sfxBtn, "SOUND EFFECTS: " + (world.soundOn ? "ON" : "OFF"),
            0xDC141826, world.soundOn ? 0xFF34D399 : 0xFF64748B, 13.5f * s, 0xFFFFFFFF);
        hitBtns.add(new HitBtn(sfxBtn, "toggle_sound", 0));

        y += rowH + gap;
        RectF bgmBtn = new RectF(cm, y, w - cm, y + rowH);
        drawPillBtn(c, bgmBtn, "LUXURY LOUNGE MUSIC: " + (world.musicOn ? "ON" : "OFF"),
            0xDC141826, world.musicOn ? 0xFF34D399 : 0xFF64748B, 13.5f * s, 0xFFFFFFFF);
        hitBtns.add(new HitBtn(bgmBtn, "toggle_music", 0));

        y += rowH + gap;
        RectF vibBtn = new RectF(cm, y, w - cm, y + rowH);
        drawPillBtn(c, vibBtn, "HAPTIC FEEDBACK: " + (world.vibOn ? "ON" : "OFF"),
            0xDC141826, world.vibOn ? 0xFF34D399 : 0xFF64748B, 13.5f * s, 0xFFFFFFFF);
        hitBtns.add(new HitBtn(vibBtn, "toggle_vib", 0));

        y += rowH + gap;
        RectF countryBtn = new RectF(cm, y, w - cm, y + rowH);
        drawPillBtn(c, countryBtn, "COUNTRY FLAG: " + GameConfig.flagForCountry(world.countryCode) + " "
            + GameConfig.countryNameFor(world.countryCode), 0xDC141826, 0xFFD4AF37, 13f * s, 0xFFFFFFFF);
        hitBtns.add(new HitBtn(countryBtn, "pick_country", 0));

        y += rowH + gap;
        RectF serverBtn = new RectF(cm, y, w - cm, y + rowH);
        // The row shows the API client's current server address.
        drawPillBtn(c, serverBtn, "SERVER: " + world.api.getServerUrl(), 0xDC141826, 0xFFD4AF37, 11f * s, 0xFFFFFFFF);
        hitBtns.add(new HitBtn(serverBtn, "edit_server", 0));

        // Settings draws no bottom nav. Its return button sits in that area instead and leads
        // home.
        RectF backBtn = new RectF(cm, h - 76f * s, w - cm, h - 24f * s);
        drawGradientBtn(c, backBtn, "BACK TO SANCTUARY", 0xFFD97706, 0xFFFACC15, 14.5f * s, 0xFF140C02);
        hitBtns.add(new HitBtn(backBtn, "go_screen", VaultWorld.SCREEN_HOME));
    }

    // ---- Bottom nav (mini-app tabs) ----

    private void drawBottomNav(Canvas c, int w, int h, float s, int active) {
        // The bar covers the bottom 62 units, topped by a thin translucent gold line.
        float topY = h - 62f * s;
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xF20A0C16);
        c.drawRect(0, topY, w, h, paint);
        paint.setColor(0x8CD4AF37);
        c.drawRect(0, topY, w, topY + 1.5f * s, paint);

        String[] labels = {"SANCTUARY", "VAULT SHOP", "RANKINGS", "ACCOUNT"};
        // labels and scr are parallel arrays: tab i opens screen scr[i]. Settings is not among
        // them, so no tab is highlighted there.
        int[] scr = {VaultWorld.SCREEN_HOME, VaultWorld.SCREEN_SHOP, VaultWorld.SCREEN_RANKINGS, VaultWorld.SCREEN_ACCOUNT};
        float tabW = w / 4f;
        for (int i = 0; i < 4; i++) {
            boolean act = (active == scr[i]);
            // Each tab is a quarter of the width, inset by 4 units on each side and 6 units from
            // the bar's top and bottom.
            RectF tab = new RectF(i * tabW + 4f * s, topY + 6f * s, (i + 1) * tabW - 4f * s, h - 6f * s);
            if (act) drawGlassCard(c, tab, 0xDC221C0C, 0xFFFACC15, 10f * s);
            drawText(c, labels[i], tab.centerX(), tab.centerY() + 4f * s, 10.5f * s,
                act ? 0xFFFACC15 : 0xFF94A3B8, Paint.Align.CENTER, act);
            // Nav targets are added after the screen's own, so they win over any content that
            // reaches under the bar.
            hitBtns.add(new HitBtn(tab, "go_screen", scr[i]));
        }
    }

    // ---- Touch input ----

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        // The whole gesture is handled under the world lock, the same lock onDraw holds, so screen
        // and scroll fields are read and written consistently with drawing.
        int action = e.getActionMasked();
        float cx = e.getX(), cy = e.getY();

        synchronized (world) {
            // The splash consumes every event, and only a release moves on to home.
            if (world.screen == VaultWorld.SCREEN_SPLASH) {
                if (action == MotionEvent.ACTION_UP) world.screen = VaultWorld.SCREEN_HOME;
                return true;
            }

            if (action == MotionEvent.ACTION_DOWN) {
                downX = cx; downY = cy; lastX = cx; lastY = cy; totalMove = 0;
                // While the guide is open, neither dragging mode starts, so swipes neither spin
                // the monument nor scroll.
                if (world.screen == VaultWorld.SCREEN_HOME && world.showOnboarding) {
                    draggingMonument = false;
                    draggingScroll = false;
                } else {
                    // A monument drag needs the press inside the last drawn monument zone.
                    // Scrolling is enabled anywhere on the shop and rankings screens.
                    draggingMonument = (world.screen == VaultWorld.SCREEN_HOME) && monumentZone.contains(cx, cy);
                    draggingScroll = (world.screen == VaultWorld.SCREEN_RANKINGS) || (world.screen == VaultWorld.SCREEN_SHOP);
                }
                // Returning true for the down event makes Android deliver the move and up events
                // of this gesture to this view.
                return true;
            } else if (action == MotionEvent.ACTION_MOVE) {
                float dx = cx - lastX, dy = cy - lastY;
                // Travel accumulates from every move, so a slow wander that ends where it began
                // still counts as a drag.
                totalMove += Math.abs(dx) + Math.abs(dy);
                lastX = cx; lastY = cy;
                if (draggingMonument) {
                    world.onMonumentDrag(dx);
                } else if (draggingScroll) {
                    // Movements of 0.5 pixels or less are ignored. Subtracting dy means that
                    // dragging the finger up raises the offset and moves the content up. The next
                    // draw clamps the offset.
                    if (Math.abs(dy) > 0.5f) {
                        if (world.screen == VaultWorld.SCREEN_RANKINGS) world.rankingsScrollY -= dy;
                        else if (world.screen == VaultWorld.SCREEN_SHOP) world.shopScrollY -= dy;
                    }
                }
                return true;
            } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                // A gesture counts as a tap only if its total travel, summed as |dx|+|dy| over
                // every move, stays under 18 raw pixels. This limit is not multiplied by the draw
                // scale. A cancelled gesture is never a tap, and both up and cancel clear the drag
                // flags.
                if (action == MotionEvent.ACTION_UP && totalMove < 18f) {
                    // The id and arg come from two separate scans of the same list and point. Both
                    // scan from the end, so they land on the same entry.
                    String id = findHitButton(cx, cy);
                    if (id != null) {
                        int arg = findHitArg(cx, cy);
                        handleButton(id, arg);
                    } else if (world.screen == VaultWorld.SCREEN_HOME && !world.showOnboarding && monumentZone.contains(cx, cy)) {
                        world.onMonumentTap();
                    }
                }
                // Both flags are cleared on up and on cancel, so the next gesture starts from the
                // down handler's choice.
                draggingMonument = false;
                draggingScroll = false;
                return true;
            }
        }
        return true;
    }

    /**
     * Scans from the last target added, so the topmost control drawn wins. Returns null when no
     * rectangle contains the point.
     */
    private String findHitButton(float x, float y) {
        for (int i = hitBtns.size() - 1; i >= 0; i--) {
            if (hitBtns.get(i).rect.contains(x, y)) return hitBtns.get(i).id;
        }
        return null;
    }

    /**
     * Uses the same order as findHitButton, so the argument matches the id found there. Returns 0
     * when nothing matches.
     */
    private int findHitArg(float x, float y) {
        for (int i = hitBtns.size() - 1; i >= 0; i--) {
            if (hitBtns.get(i).rect.contains(x, y)) return hitBtns.get(i).arg;
        }
        return 0;
    }

    // ---- Button actions ----

    private void handleButton(String id, int arg) {
        // The guide's backdrop target does nothing and plays no sound. Every other id plays a
        // click first.
        if ("onboard_noop".equals(id)) return;
        world.sound.playClick();

        if ("open_onboarding".equals(id)) {
            world.openOnboardingGuide();
            return;
        }
        if ("onboard_next".equals(id)) {
            // The slide index is clamped to 0..2 in both directions, so extra taps at either end
            // change nothing.
            world.onboardingSlide = Math.min(2, world.onboardingSlide + 1);
            return;
        }
        if ("onboard_prev".equals(id)) {
            world.onboardingSlide = Math.max(0, world.onboardingSlide - 1);
            return;
        }
        if ("onboard_done".equals(id)) {
            world.completeOnboarding();
            return;
        }

        if ("go_screen".equals(id)) {
            // The screen number from the target is assigned as is. Opening rankings also requests
            // a refresh that is not forced.
            world.screen = arg;
            if (arg == VaultWorld.SCREEN_RANKINGS) world.refreshRankings(false);
        } else if ("pick_country".equals(id)) {
            showCountryPicker();
        } else if ("buy_pack".equals(id)) {
            // The index is checked against PACKS before use, so a stale or bad argument opens no
            // dialog.
            if (arg >= 0 && arg < GameConfig.PACKS.length) showPackConfirmDialog(GameConfig.PACKS[arg]);
        } else if ("buy_custom".equals(id)) {
            showCustomWhaleDialog();
        } else if ("rank_tab".equals(id)) {
            // Switching tabs resets the scroll and rebuilds the fallback list, so the new period
            // has rows at once. A non-forced refresh is then requested.
            world.rankingsPeriod = arg;
            world.rankingsScrollY = 0;
            world.rebuildFallbackRankings();
            world.refreshRankings(false);
        } else if ("refresh_rankings".equals(id)) {
            // The sync button forces a refresh, unlike tab switches and screen changes.
            world.refreshRankings(true);
        } else if ("edit_billboard".equals(id)) {
            showBillboardDialog();
        } else if ("toggle_sound".equals(id)) {
            world.soundOn = !world.soundOn;
            // Each toggle flips its flag and saves progress. Sound and music also pass the
            // inverted flag to the sound player as its muted state, and vibration only stores the
            // flag.
            world.sound.setMuted(!world.soundOn);
            world.saveProgress();
        } else if ("toggle_music".equals(id)) {
            world.musicOn = !world.musicOn;
            world.sound.setMusicMuted(!world.musicOn);
            world.saveProgress();
        } else if ("toggle_vib".equals(id)) {
            world.vibOn = !world.vibOn;
            world.saveProgress();
        } else if ("edit_server".equals(id)) {
            showServerDialog();
        } else if ("google_sign_in".equals(id)) {
            // Opens the Google flow. Its result comes back through handleOAuthRedirect.
            GoogleOAuthHelper.startSignIn(ctx, world.api.getPrefs());
        } else if ("open_login_dialog".equals(id)) {
            showLoginDialog();
        } else if ("sync_cloud".equals(id)) {
            // Treats the account as connected again, then runs a cloud sync with both flags set to
            // true.
            world.onAccountConnected();
            world.syncCloudProgress(true, true);
        } else if ("share_referral".equals(id)) {
            // Any failure to open the share sheet falls back to a toast that shows the invite
            // code.
            try { world.api.shareReferralInvite(ctx, "Are You Rich?: Global Prestige"); }
            catch (Throwable t) { world.showToast("Share code: " + world.api.getReferralCode()); }
        } else if ("claim_referral".equals(id)) {
            showReferralDialog();
        } else if ("open_web_profile".equals(id)) {
            try {
                // FLAG_ACTIVITY_NEW_TASK lets the browser start from a context that is not an
                // Activity. Any failure ends in a toast.
                Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse(world.api.getWebProfileUrl()));
                web.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                ctx.startActivity(web);
            } catch (Throwable t) { world.showToast("Could not open browser"); }
        } else if ("sign_out".equals(id)) {
            // After sign-out the fallback rankings are rebuilt, so the list stops reflecting the
            // signed-in session.
            world.api.signOut();
            world.rebuildFallbackRankings();
            world.showToast("Signed out.");
        }
    }

    // ---- Styled Dark Dialog Helpers ----

    private EditText createDarkEditText(Context c, String hint, String existingText) {
        // Density turns the sizes into pixels. At density 3, the padding is 42 px and the border
        // is max(2, 4.5), which the int cast cuts to 4 px.
        float density = c.getResources().getDisplayMetrics().density;
        EditText et = new EditText(c);
        GradientDrawable etBg = new GradientDrawable();
        etBg.setColor(Color.parseColor("#0F172A"));
        etBg.setCornerRadius(10f * density);
        etBg.setStroke((int) Math.max(2f, 1.5f * density), Color.parseColor("#F59E0B"));
        et.setBackground(etBg);
        int pad = (int) (14 * density);
        et.setPadding(pad, pad, pad, pad);
        et.setTextColor(Color.WHITE);
        et.setHintTextColor(Color.rgb(148, 163, 184));
        et.setTextSize(15f);
        if (hint != null) et.setHint(hint);
        // A non-empty prefill puts the cursor at its end. A null or empty prefill leaves the field
        // blank with only the hint.
        if (existingText != null && !existingText.isEmpty()) {
            et.setText(existingText);
            et.setSelection(existingText.length());
        }
        return et;
    }

    /**
     * The title and message views are added only when non-empty. Callers then append their own
     * inputs below them in order.
     */
    private LinearLayout createDarkDialogContainer(Context c, String title, String message) {
        float density = c.getResources().getDisplayMetrics().density;
        LinearLayout layout = new LinearLayout(c);
        layout.setOrientation(LinearLayout.VERTICAL);
        int pad20 = (int) (20 * density);
        int pad18 = (int) (18 * density);
        int pad10 = (int) (10 * density);
        layout.setPadding(pad20, pad18, pad20, pad10);
        layout.setBackgroundColor(Color.parseColor("#0B1120"));

        if (title != null && !title.isEmpty()) {
            TextView tv = new TextView(c);
            tv.setText(title);
            tv.setTextColor(Color.rgb(250, 204, 21));
            tv.setTextSize(17.5f);
            tv.setTypeface(Typeface.DEFAULT_BOLD);
            tv.setPadding(0, 0, 0, (int) (8 * density));
            layout.addView(tv);
        }
        if (message != null && !message.isEmpty()) {
            TextView tv = new TextView(c);
            tv.setText(message);
            tv.setTextColor(Color.rgb(203, 213, 225));
            tv.setTextSize(13.2f);
            tv.setPadding(0, 0, 0, (int) (14 * density));
            layout.addView(tv);
        }
        return layout;
    }

    /**
     * Styling happens after show(), because an AlertDialog's buttons are created only once it is
     * shown. The styling sits in a try, so if it fails the default look remains and the dialog is
     * still returned for callers that keep a reference.
     */
    private AlertDialog showStyledDarkDialog(AlertDialog.Builder builder) {
        AlertDialog dialog = builder.create();
        dialog.show();
        try {
            float density = ctx.getResources().getDisplayMetrics().density;
            GradientDrawable dialogBorder = new GradientDrawable();
            dialogBorder.setColor(Color.parseColor("#0B1120"));
            dialogBorder.setCornerRadius(16f * density);
            dialogBorder.setStroke((int) Math.max(2f, 1.5f * density), Color.parseColor("#D4AF37"));
            if (dialog.getWindow() != null) {
                dialog.getWindow().setBackgroundDrawable(dialogBorder);
            }
            if (dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE) != null) {
                dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE)
                      .setTextColor(Color.rgb(250, 204, 21));
                dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE)
                      .setTypeface(Typeface.DEFAULT_BOLD);
            }
            if (dialog.getButton(android.content.DialogInterface.BUTTON_NEGATIVE) != null) {
                dialog.getButton(android.content.DialogInterface.BUTTON_NEGATIVE)
                      .setTextColor(Color.rgb(148, 163, 184));
            }
        } catch (Throwable t) {}
        return dialog;
    }

    // ---- Dialogs ----

    private void showCountryPicker() {
        // Builds a searchable country list inside a dialog. Choosing a row sets the country and
        // closes the dialog.
        float density = ctx.getResources().getDisplayMetrics().density;
        LinearLayout layout = createDarkDialogContainer(ctx,
            "Select Your Prestige Country (" + GameConfig.COUNTRIES.length + ")",
            "Search any country or 2-letter ISO code:");

        final EditText search = createDarkEditText(ctx, "Search country (e.g. Ivory, France, US)...", "");
        search.setSingleLine(true);
        LinearLayout.LayoutParams lpSearch = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lpSearch.bottomMargin = (int) (12 * density);
        layout.addView(search, lpSearch);

        // filtered is shared by the adapter, the text watcher and the item click handler. It
        // starts as the full country list.
        final List<GameConfig.CountryOption> filtered = new ArrayList<GameConfig.CountryOption>();
        for (GameConfig.CountryOption c : GameConfig.COUNTRIES) filtered.add(c);

        final BaseAdapter countryAdapter = new BaseAdapter() {
            @Override public int getCount() { return filtered.size(); }
            @Override public Object getItem(int i) { return filtered.get(i); }
            @Override public long getItemId(int i) { return i; }
            @Override public View getView(int i, View convertView, ViewGroup parent) {
                TextView tv;
                // Recycled rows are reused when they are TextViews. Otherwise a new row is made.
                if (convertView instanceof TextView) {
                    tv = (TextView) convertView;
                } else {
                    tv = new TextView(ctx);
                }
                GameConfig.CountryOption co = filtered.get(i);
                // The current country is highlighted, compared without regard to case.
                boolean isSelected = co.code.equalsIgnoreCase(world.countryCode);
                tv.setText(co.flag + "  " + co.name + "  (" + co.code + ")");
                tv.setTextSize(15f);
                tv.setTextColor(isSelected ? Color.rgb(250, 204, 21) : Color.WHITE);
                tv.setTypeface(isSelected ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
                tv.setPadding((int) (12 * density), (int) (11 * density), (int) (12 * density), (int) (11 * density));
                tv.setBackgroundColor(isSelected ? Color.parseColor("#1E293B") : Color.TRANSPARENT);
                return tv;
            }
        };

        final ListView list = new ListView(ctx);
        list.setAdapter(countryAdapter);
        list.setDivider(new ColorDrawable(Color.parseColor("#1E293B")));
        list.setDividerHeight(1);
        list.setBackgroundColor(Color.parseColor("#0F172A"));
        // The list has a fixed height of 320 units times the density, so the dialog does not grow
        // with the number of countries.
        layout.addView(list, new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, (int) (density * 320)));

        search.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The query is trimmed and lowercased. An empty query restores the full list.
                // Otherwise an entry stays if its name or code contains the query, so "us" keeps
                // every entry with "us" anywhere in its name or code.
                String q = s == null ? "" : s.toString().trim().toLowerCase(Locale.US);
                filtered.clear();
                for (GameConfig.CountryOption c : GameConfig.COUNTRIES) {
                    if (q.isEmpty() || c.name.toLowerCase(Locale.US).contains(q)
                        || c.code.toLowerCase(Locale.US).contains(q)) {
                        filtered.add(c);
                    }
                }
                // The adapter is told to redraw after each rebuild of filtered.
                countryAdapter.notifyDataSetChanged();
            }
            @Override public void afterTextChanged(Editable s) {}
        });

        final AlertDialog.Builder b = new AlertDialog.Builder(ctx, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
        b.setView(layout);
        b.setNegativeButton("Cancel", null);
        // The dialog is shown before the click listener is installed, so dlg is set whenever a row
        // can be tapped.
        final AlertDialog dlg = showStyledDarkDialog(b);

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes the filtered list, not COUNTRIES. An out-of-range position
                // changes nothing, but the dialog still closes.
                if (position >= 0 && position < filtered.size()) {
                    GameConfig.CountryOption co = filtered.get(position);
                    world.setCountryCode(co.code);
                }
                dlg.dismiss();
            }
        });
    }

    private void showCustomWhaleDialog() {
        float density = ctx.getResources().getDisplayMetrics().density;
        LinearLayout layout = createDarkDialogContainer(ctx,
            "Custom Whale Vault ($100+ Unlimited)",
            "Enter any custom USD amount ($1 – $100,000). Purchases of $100+ earn the "
            + "Whale Rate of 220 Prestige Tokens/$1!");

        // Prefilled with 250, so the preview starts from a valid amount.
        final EditText input = createDarkEditText(ctx, "USD amount (e.g. 250)", "250");
        input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        input.setSingleLine(true);
        layout.addView(input);

        final TextView preview = new TextView(ctx);
        preview.setTextSize(14f);
        preview.setTypeface(Typeface.DEFAULT_BOLD);
        preview.setTextColor(Color.rgb(110, 231, 183));
        preview.setPadding(0, (int) (14 * density), 0, (int) (4 * density));
        layout.addView(preview);

        // Recomputes the preview from the field text. Amounts outside 1..100,000 show a red range
        // message, and unparsable text, including an empty field, shows a grey prompt. Otherwise
        // it shows the tokens, the rate label (amounts of 100 or more get the whale label, so 50
        // is the normal rate and 250 the whale rate), the tier after adding the tokens, and
        // whether today's tokens plus these would reach the daily leader target.
        final Runnable updatePreview = new Runnable() {
            @Override public void run() {
                String text = input.getText().toString().trim();
                try {
                    double usd = Double.parseDouble(text);
                    if (usd < 1 || usd > 100000) {
                        preview.setTextColor(Color.rgb(248, 113, 113));
                        preview.setText("Enter an amount between $1 and $100,000");
                        return;
                    }
                    int tokens = GameConfig.computeCustomPackTokens(usd);
                    String rateLabel = (usd >= 100) ? "220 tokens/$1 Whale Rate" : "120 tokens/$1 Rate";
                    String tierPreview = GameConfig.tierNameForScore(world.wealthScore + tokens);
                    boolean isRank1 = (world.dailyTokens + tokens) >= world.getDailyLeaderTarget();
                    preview.setTextColor(Color.rgb(110, 231, 183));
                    preview.setText("+" + numFmt.format(tokens) + " Prestige Tokens (" + rateLabel
                        + ")\nResulting Tier: " + tierPreview
                        + (isRank1 ? "\n👑 Claims Daily #1 Champion Billboard!" : ""));
                } catch (Exception e) {
                    preview.setTextColor(Color.rgb(148, 163, 184));
                    preview.setText("Enter a valid USD amount");
                }
            }
        };
        // Runs once now, so the preview is filled before the first edit.
        updatePreview.run();

        input.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                updatePreview.run();
            }
            @Override public void afterTextChanged(Editable s) {}
        });

        AlertDialog.Builder b = new AlertDialog.Builder(ctx, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
        b.setView(layout);
        b.setPositiveButton("ACQUIRE CUSTOM VAULT", new android.content.DialogInterface.OnClickListener() {
            @Override public void onClick(android.content.DialogInterface d, int w) {
                try {
                    // The amount is parsed and range-checked again at confirmation, since the
                    // preview only informs. The screen switches home before the purchase is
                    // started.
                    double usd = Double.parseDouble(input.getText().toString().trim());
                    if (usd < 1 || usd > 100000) {
                        world.showToast("Amount must be between $1 and $100,000");
                        return;
                    }
                    GameConfig.PrestigePack dynPack = GameConfig.createCustomPack(usd);
                    world.screen = VaultWorld.SCREEN_HOME;
                    world.purchasePack(dynPack);
                } catch (Exception e) {
                    world.showToast("Enter a valid USD amount");
                }
            }
        });
        b.setNegativeButton("Cancel", null);
        showStyledDarkDialog(b);
    }

    /**
     * The dialog only presents the pack. The purchase starts only from the positive button, after
     * switching to home.
     */
    private void showPackConfirmDialog(final GameConfig.PrestigePack pack) {
        LinearLayout layout = createDarkDialogContainer(ctx,
            "Acquire " + pack.title,
            "Add +" + numFmt.format(pack.tokens) + " Prestige Tokens to your global Wealth Score ("
            + pack.priceLabel + ")?\n\nTier Impact: " + GameConfig.TIER_NAMES[pack.tierIndex]);

        AlertDialog.Builder b = new AlertDialog.Builder(ctx, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
        b.setView(layout);
        b.setPositiveButton("ACQUIRE (" + pack.priceLabel + ")", new android.content.DialogInterface.OnClickListener() {
            @Override public void onClick(android.content.DialogInterface d, int w) {
                world.screen = VaultWorld.SCREEN_HOME;
                world.purchasePack(pack);
            }
        });
        b.setNegativeButton("Cancel", null);
        showStyledDarkDialog(b);
    }

    private void showBillboardDialog() {
        LinearLayout layout = createDarkDialogContainer(ctx,
            "Daily #1 Champion Billboard",
            "Broadcast your victory message worldwide on today's #1 Champion Banner (max 120 chars):");

        // Prefilled with the current billboard message. The length filter caps typing at 120
        // characters.
        final EditText input = createDarkEditText(ctx, "Enter your champion shoutout...", world.spotlight.message);
        input.setFilters(new android.text.InputFilter[]{ new android.text.InputFilter.LengthFilter(120) });
        layout.addView(input);

        AlertDialog.Builder b = new AlertDialog.Builder(ctx, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
        b.setView(layout);
        b.setPositiveButton("BROADCAST", new android.content.DialogInterface.OnClickListener() {
            @Override public void onClick(android.content.DialogInterface d, int w) {
                // The text is passed on untrimmed.
                world.submitSpotlightMessage(input.getText().toString());
            }
        });
        b.setNegativeButton("Cancel", null);
        showStyledDarkDialog(b);
    }

    /** Google sign-in deep-link return. */
    public void handleOAuthRedirect(Uri uri) {
        // URIs that are not Google redirects return without a toast.
        if (!GoogleOAuthHelper.isGoogleRedirect(uri)) return;
        world.showToast("Completing Google Sign-In...");
        // On success the progress is saved before the account is marked connected. A failure only
        // shows the error in a toast.
        GoogleOAuthHelper.handleRedirectUri(uri, world.api.getPrefs(), world.api,
            new AgsApiClient.ApiCallback() {
                @Override public void onSuccess(JSONObject body) {
                    world.saveProgress();
                    world.onAccountConnected();
                    world.showToast("Connected @" + world.api.getUsername() + " · Prestige Synced!");
                }
                @Override public void onError(String msg) {
                    world.showToast("Google Sign-In failed: " + msg);
                }
            });
    }

    private void showReferralDialog() {
        LinearLayout layout = createDarkDialogContainer(ctx,
            "Redeem Friend Invite Code",
            "Enter a friend's invite code to claim +" + world.api.getRefereeBonus()
            + " bonus tokens (and gift your friend +" + world.api.getReferrerBonus() + "!). "
            + "Self-invites are blocked.");

        final EditText input = createDarkEditText(ctx, "e.g. MISTER4K9P", "");
        input.setSingleLine(true);
        layout.addView(input);

        AlertDialog.Builder b = new AlertDialog.Builder(ctx, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
        b.setView(layout);
        b.setPositiveButton("CLAIM BONUS", new android.content.DialogInterface.OnClickListener() {
            @Override public void onClick(android.content.DialogInterface d, int w) {
                // The code is trimmed and uppercased, so " mister4k9p " is sent as "MISTER4K9P".
                String code = input.getText().toString().trim().toUpperCase(Locale.US);
                world.api.claimReferralCode(code, "are-you-rich", new AgsApiClient.ApiCallback() {
                    @Override public void onSuccess(JSONObject body) {
                        // The bonus comes from coinsAwarded in the response, defaulting to the
                        // referee bonus. Tokens are added, saved and synced only when the bonus is
                        // positive. The fanfare, sparkles and toast play either way.
                        int bonus = body.optInt("coinsAwarded", world.api.getRefereeBonus());
                        if (bonus > 0) {
                            world.wealthScore += bonus;
                            world.saveProgress();
                            world.syncCloudProgress(true, false); // sync new token balance up
                        }
                        world.sound.playCrownFanfare();
                        world.burstSparkles(35);
                        world.showToast("+" + bonus + " Tokens! Invite from @"
                            + body.optString("referrerUsername", "friend"));
                    }
                    @Override public void onError(String msg) {
                        world.showToast(msg == null ? "Could not claim code" : msg);
                    }
                });
            }
        });
        b.setNegativeButton("CANCEL", null);
        showStyledDarkDialog(b);
    }

    private void showLoginDialog() {
        LinearLayout layout = createDarkDialogContainer(ctx,
            "Kestrel Lab Account Sign-In",
            "Option 1 — Google Sign-In, or Option 2 — Email OTP:");

        // Google Sign-In button; closes this dialog before starting the flow
        final AlertDialog[] dlgRef = new AlertDialog[1];
        // The button's Runnable is built before the dialog exists, so it reaches the dialog
        // through the one-element array filled at the end of this method. The null check covers a
        // tap before that assignment.
        layout.addView(GoogleOAuthHelper.buildGoogleButton(ctx, new Runnable() {
            @Override public void run() {
                if (dlgRef[0] != null) dlgRef[0].dismiss();
                GoogleOAuthHelper.startSignIn(ctx, world.api.getPrefs());
            }
        }));

        TextView orTv = new TextView(ctx);
        orTv.setText("— OR OPTION 2: EMAIL CODE —");
        orTv.setTextColor(Color.rgb(148, 163, 184));
        orTv.setTextSize(11f);
        orTv.setGravity(android.view.Gravity.CENTER);
        // This padding is in raw pixels, unlike the density-scaled padding elsewhere.
        orTv.setPadding(0, 22, 0, 12);
        layout.addView(orTv);

        final EditText emailInput = createDarkEditText(ctx, "tycoon@email.com", "");
        emailInput.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        emailInput.setSingleLine(true);
        layout.addView(emailInput);

        AlertDialog.Builder b = new AlertDialog.Builder(ctx, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
        b.setView(layout);
        b.setPositiveButton("Send OTP Code", new android.content.DialogInterface.OnClickListener() {
            @Override public void onClick(android.content.DialogInterface d, int w) {
                String email = emailInput.getText().toString().trim();
                // The only check is for an "@". Anything without one gets a system toast and no
                // request.
                if (!email.contains("@")) {
                    Toast.makeText(ctx, "Invalid email", Toast.LENGTH_SHORT).show();
                    return;
                }
                world.api.requestLoginOtp(email, new AgsApiClient.ApiCallback() {
                    @Override public void onSuccess(JSONObject body) {
                        // devCode is passed on as an empty string when the response lacks it.
                        String devCode = body.optString("devCode", "");
                        showOtpConfirmDialog(email, devCode);
                    }
                    @Override public void onError(String msg) {
                        // OTP request failed: register the email, then request the code again
                        world.api.requestRegister(email, email.split("@")[0], new AgsApiClient.ApiCallback() {
                            @Override public void onSuccess(JSONObject body) {
                                world.api.requestLoginOtp(email, new AgsApiClient.ApiCallback() {
                                    @Override public void onSuccess(JSONObject b2) {
                                        showOtpConfirmDialog(email, b2.optString("devCode", ""));
                                    }
                                    @Override public void onError(String m2) {
                                        world.showToast("Auth error: " + m2);
                                    }
                                });
                            }
                            @Override public void onError(String me) { world.showToast("Auth error: " + me); }
                        });
                    }
                });
            }
        });
        b.setNegativeButton("Cancel", null);
        dlgRef[0] = showStyledDarkDialog(b);
    }

    private void showOtpConfirmDialog(final String email, String devCode) {
        LinearLayout layout = createDarkDialogContainer(ctx,
            "Enter 6-Digit OTP",
            "Enter the verification code sent to " + email + ":");

        // A non-empty devCode is shown in the hint. Otherwise the hint asks for a 6-digit code.
        final EditText codeInput = createDarkEditText(ctx,
            (devCode != null && !devCode.isEmpty()) ? ("Code: " + devCode) : "6-digit code", "");
        codeInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        codeInput.setSingleLine(true);
        layout.addView(codeInput);

        AlertDialog.Builder b = new AlertDialog.Builder(ctx, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
        b.setView(layout);
        b.setPositiveButton("Verify", new android.content.DialogInterface.OnClickListener() {
            @Override public void onClick(android.content.DialogInterface d, int w) {
                String code = codeInput.getText().toString().trim();
                // On success the progress is saved, the account is marked connected and the
                // username is shown. A failure shows the message in a toast.
                world.api.verifyOtpAndConnect(email, code, new AgsApiClient.ApiCallback() {
                    @Override public void onSuccess(JSONObject body) {
                        world.saveProgress();
                        world.onAccountConnected();
                        world.showToast("Connected @" + world.api.getUsername() + "!");
                    }
                    @Override public void onError(String msg) {
                        world.showToast("OTP failed: " + msg);
                    }
                });
            }
        });
        b.setNegativeButton("Cancel", null);
        showStyledDarkDialog(b);
    }

    private void showServerDialog() {
        LinearLayout layout = createDarkDialogContainer(ctx,
            "Platform Server",
            "Address of the platform API used for sign-in, rankings and cloud save:");

        // Prefilled with the current server address so it can be edited in place.
        final EditText input = createDarkEditText(ctx, "https://api.example.com", world.api.getServerUrl());
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        input.setSingleLine(true);
        layout.addView(input);

        AlertDialog.Builder b = new AlertDialog.Builder(ctx, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
        b.setView(layout);
        b.setPositiveButton("SAVE", new android.content.DialogInterface.OnClickListener() {
            @Override public void onClick(android.content.DialogInterface d, int w) {
                world.api.setServerUrl(input.getText().toString());
                // The toast reads the address back from the API client, so it shows what was
                // actually stored.
                world.showToast("Server: " + world.api.getServerUrl());
            }
        });
        b.setNegativeButton("Cancel", null);
        showStyledDarkDialog(b);
    }

    // ---------- Drawing helpers ----------

    private int tierAccentColor(int tier) {
        // Tiers 0 to 4 have their own accents. Any other index, including 5 and out-of-range
        // values, gets the default.
        switch (tier) {
            case 0: return 0xFFD98A46;
            case 1: return 0xFFCBD5E1;
            case 2: return 0xFFFACC15;
            case 3: return 0xFF38E8D6;
            case 4: return 0xFFC084FC;
            default: return 0xFF6EF7D0;
        }
    }

    private void drawBackdropTint(Canvas c, int w, int h, int alpha) {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.argb(alpha, 8, 9, 18));
        c.drawRect(0, 0, w, h, paint);
    }

    /**
     * The stroke width is 2.2 raw pixels and is not scaled. The paint is left in STROKE style,
     * which is why other helpers set their own style before drawing.
     */
    private void drawGlassCard(Canvas c, RectF r, int fillColor, int strokeColor, float radius) {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(fillColor);
        c.drawRoundRect(r, radius, radius, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2.2f);
        paint.setColor(strokeColor);
        c.drawRoundRect(r, radius, radius, paint);
    }

    private void drawPillBtn(Canvas c, RectF r, String label, int fillColor, int strokeColor,
                             float textSize, int textColor) {
        // The corner radius is 45% of the height, capped at 22 raw pixels. A 30-unit pill at s = 1
        // gets 13.5, but at s = 2.77 (83 px tall) the radius hits the cap of 22.
        drawGlassCard(c, r, fillColor, strokeColor, Math.min(r.height() * 0.45f, 22f));
        // drawText's y is the baseline, so adding 0.35 of the text size roughly centres the label
        // vertically.
        drawText(c, label, r.centerX(), r.centerY() + textSize * 0.35f, textSize, textColor, Paint.Align.CENTER, true);
    }

    private void drawGradientBtn(Canvas c, RectF r, String label, int colorA, int colorB,
                                 float textSize, int textColor) {
        // Same cap as pill buttons, but at 40% of the height, giving slightly squarer corners.
        float radius = Math.min(r.height() * 0.4f, 22f);
        paint.setStyle(Paint.Style.FILL);
        // The gradient runs diagonally from top-left to bottom-right. The shader is cleared before
        // the outline so the stroke is a plain colour.
        paint.setShader(new LinearGradient(r.left, r.top, r.right, r.bottom, colorA, colorB, Shader.TileMode.CLAMP));
        c.drawRoundRect(r, radius, radius, paint);
        paint.setShader(null);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2.2f);
        paint.setColor(Color.argb(165, 255, 245, 210));
        c.drawRoundRect(r, radius, radius, paint);
        drawText(c, label, r.centerX(), r.centerY() + textSize * 0.35f, textSize, textColor, Paint.Align.CENTER, true);
    }

    /** Flat-design Google "G" (hand-drawn, legible on white buttons). */
    private void drawGoogleGIcon(Canvas c, float cx, float cy, float s) {
        // The ring has radius s around the given centre, and the stroke is 0.42 s thick.
        RectF ring = new RectF(cx - s, cy - s, cx + s, cy + s);
        strokeP.setStyle(Paint.Style.STROKE);
        strokeP.setStrokeWidth(s * 0.42f);
        strokeP.setStrokeCap(Paint.Cap.BUTT);
        // Angles are in degrees, clockwise from 3 o'clock. Red spans -145 to -35, yellow 150 to
        // 215, green 40 to 150 and blue -5 to 40. The gap from -35 to -5 forms the opening of the
        // G.
        strokeP.setColor(0xFFEA4335); c.drawArc(ring, -145, 110, false, strokeP); // red
        strokeP.setColor(0xFFFBBC05); c.drawArc(ring, 150, 65, false, strokeP);   // yellow
        strokeP.setColor(0xFF34A853); c.drawArc(ring, 40, 110, false, strokeP);   // green
        strokeP.setColor(0xFF4285F4); c.drawArc(ring, -5, 45, false, strokeP);        // blue
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xFF4285F4);
        // The bar runs from the centre to 1.1 s to the right and is 0.4 s tall. It meets the blue
        // arc.
        c.drawRect(cx, cy - s * 0.2f, cx + s * 1.1f, cy + s * 0.2f, paint); // bar
    }

    private void drawText(Canvas c, String text, float x, float y, float size, int color, Paint.Align align, boolean bold) {
        // Style and shader are reset on every call, so leftovers from card, gradient or splash
        // drawing do not spill into text.
        paint.setStyle(Paint.Style.FILL);
        paint.setShader(null);
        paint.setTextAlign(align);
        paint.setTextSize(size);
        paint.setFakeBoldText(bold);
        paint.setColor(color);
        c.drawText(text, x, y, paint);
    }

    /**
     * The outline is drawn first and the fill second, so the fill covers the inner half of the
     * stroke and only an edge shows. The stroke width is max(2.6, 0.14 x size): 20-unit text at s
     * = 1 gets 2.8.
     */
    private void drawOutlinedText(Canvas c, String text, float x, float y, float size, int fill, int stroke) {
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(size);
        paint.setFakeBoldText(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(Math.max(2.6f, size * 0.14f));
        paint.setColor(stroke);
        c.drawText(text, x, y, paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(fill);
        c.drawText(text, x, y, paint);
    }

    private void drawToast(Canvas c, int w, int h, float s, String text) {
        // The banner sits at 12% of the height, is 36 units tall with 20-unit side margins, and
        // uses the pill style with a gold border.
        float py = h * 0.12f;
        RectF bg = new RectF(20f * s, py, w - 20f * s, py + 36f * s);
        drawPillBtn(c, bg, text, Color.argb(242, 18, 16, 10), 0xFFFACC15, 11.2f * s, 0xFFFEF08A);
    }
}
