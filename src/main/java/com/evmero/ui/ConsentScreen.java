/*
 * Plays a timed loading animation, then shows an analytics-consent prompt whose two buttons write
 * the choice into the shared EvmeRoConfig, save it, and return to the screen that opened this one.
 * Every visual value is worked out on each frame from the milliseconds since construction, passed
 * through frac and ease into alpha and slide amounts, so no animation state is stepped per frame.
 * init lays out the button regions. drawContent draws copies shifted by the slide, while clicks
 * test the unshifted regions. Clicks are ignored until the content has mostly faded in, and Escape
 * is swallowed, so a button choice is needed to leave.
 */
package com.evmero.ui;

import com.evmero.config.EvmeRoConfig;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

import org.lwjgl.glfw.GLFW;

/**
 * Analytics-consent screen: a short loading animation, then the consent
 * content; a choice saves the config and returns to the parent screen.
 *
 * <h3>Timeline</h3>
 * <ul>
 *   <li>0-450 ms: loading title fades in (dots and progress bar follow)</li>
 *   <li>1150-1300 ms: screen-wide white flash rises</li>
 *   <li>1300-1550 ms: flash fades → loading content disappears</li>
 *   <li>1350-1900 ms: consent content fades in → user can interact (~1.9 s)</li>
 * </ul>
 */
public class ConsentScreen extends Screen {

    // Durations
    private static final int T_TITLE_FULL   = 450;

    // Loading bar
    private static final int T_BAR_START    = 120;
    /**
     * The progress bar fills from 120 to 1200 ms, which overlaps the flash start at 1150 ms, so
     * the bar is nearly full as the white wash begins.
     */
    private static final int T_BAR_FULL     = 1200;

    // Flash: white wash rises between loading and content
    private static final int T_FLASH_START  = 1150;
    private static final int T_FLASH_PEAK   = 1300;
    /**
     * The loading layer fades out over the whole 1150–1550 ms flash window, while the flash itself
     * rises to 1300 ms and falls back by 1550 ms.
     */
    private static final int T_FLASH_END    = 1550;

    // Consent content appears after the flash clears
    private static final int T_CONTENT_START = 1350;
    /**
     * With smoothstep easing, contentAlpha reaches the 0.85 interactive threshold when about 0.756
     * of this window has passed, so at roughly 1350 + 0.756 × 550 ≈ 1766 ms.
     */
    private static final int T_CONTENT_FULL  = 1900;

    private final Screen parent;
    /**
     * Set once at construction, so a later init call relays out the buttons without restarting the
     * timeline.
     */
    private final long openedAt = System.currentTimeMillis();

    /**
     * Both regions stay null until init runs, which is why drawContent and mouseClicked check for
     * null first.
     */
    private Region continueRegion;
    private Region disableRegion;

    public ConsentScreen(Screen parent) {
        super(Component.literal("EvmeRo  •  Analytics"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        // Example: width 300 gives colW 240, colX 30 and btnW 115, so the two buttons sit at x 30
        // and x 155 with a 10 px gap between them.
        int colW = Math.min(400, width - 60);
        int colX = (width - colW) / 2;
        int btnW = (colW - 10) / 2;
        int btnH = 20;
        int btnY = height - 38;
        continueRegion = new Region(colX,            btnY, btnW, btnH);
        disableRegion  = new Region(colX + btnW + 10, btnY, btnW, btnH);
    }

    // ── Timing utilities ─────────────────────────────────────────────────────

    private static float frac(long elapsed, int startMs, int endMs) {
        // Clamps to 0..1 outside the window. Example: elapsed 1625 in the 1350–1900 window gives
        // 275 / 550 = 0.5.
        if (elapsed <= startMs) return 0f;
        if (elapsed >= endMs)   return 1f;
        return (float) (elapsed - startMs) / (endMs - startMs);
    }

    /**
     * Smoothstep: it maps 0→0, 0.5→0.5 and 1→1, with zero slope at both ends, so fades start and
     * stop gently.
     */
    private static float ease(float t) { return t * t * (3f - 2f * t); }

    private static int argb(float alpha, int rgb) {
        // Clamps the alpha byte to 0..255. For example, 0.5 becomes 127, and the RGB's own top
        // byte is discarded.
        int a = Math.min(255, Math.max(0, (int)(alpha * 255)));
        return (a << 24) | (rgb & 0x00FFFFFF);
    }

    private float contentAlpha() {
        long e = System.currentTimeMillis() - openedAt;
        return ease(frac(e, T_CONTENT_START, T_CONTENT_FULL));
    }

    /**
     * Hover highlighting and clicks both wait for this threshold, so buttons can't be hit while
     * still faint.
     */
    private boolean isInteractive() { return contentAlpha() >= 0.85f; }

    // ── Render ────────────────────────────────────────────────────────────────

    @Override
    public void extractRenderState(GuiGraphicsExtractor ctx, int mouseX, int mouseY, float delta) {
        long e = System.currentTimeMillis() - openedAt;

        // Near-black backdrop
        ctx.fill(0, 0, width, height, 0xFF070710);

        // Faint tint over the lower half
        ctx.fill(0, height / 2, width, height, argb(0.25f, 0x000008));

        // Loading layer — fades out as the flash peaks
        float loadAlpha = 1f - ease(frac(e, T_FLASH_START, T_FLASH_END));
        // Loading and content layers overlap between 1350 and 1550 ms, hidden under the flash.
        if (loadAlpha > 0f) drawLoading(ctx, e, loadAlpha);

        // Content layer — fades in after flash
        float ca = contentAlpha();
        if (ca > 0f) drawContent(ctx, ca, mouseX, mouseY);

        // Screen-wide white flash — sits on top of everything
        float flashRise = ease(frac(e, T_FLASH_START, T_FLASH_PEAK));
        float flashFall = 1f - ease(frac(e, T_FLASH_PEAK, T_FLASH_END));
        // Taking the minimum makes a rise-then-fall peak. At 1300 ms both terms are 1, so the wash
        // alpha is 0.88 × 255 = 224.
        float flash = Math.min(flashRise, flashFall);
        if (flash > 0f) ctx.fill(0, 0, width, height, argb(flash * 0.88f, 0xFFFFFF));

        super.extractRenderState(ctx, mouseX, mouseY, delta);
    }

    // ── Loading layer ─────────────────────────────────────────────────────────

    private void drawLoading(GuiGraphicsExtractor ctx, long e, float la) {
        int cx   = width / 2;
        int midY = height / 2 - 18;

        // "EvmeRo" title — fades in over T_TITLE_FULL ms
        float tf = ease(frac(e, 0, T_TITLE_FULL));
        if (tf > 0f) {
            int slideY = (int)((1f - tf) * 8);
            ctx.centeredText(font, "EvmeRo", cx, midY - 10 + slideY,
                    argb(tf * la, 0xFFFFFF));
            // The subtitle stays invisible until the title fade passes 0.35, then reaches full
            // strength together with the title.
            float subF = Math.max(0f, (tf - 0.35f) / 0.65f);
            ctx.centeredText(font, "Setting things up…", cx, midY + 4 + slideY,
                    argb(subF * la * 0.65f, 0xAAAAAA));
        }

        // Three bouncing dots — appear after 300 ms
        float dotsA = ease(frac(e, 300, 650));
        if (dotsA > 0f) {
            int dotGap = 8;
            int dotR   = 2;
            int dotsY  = midY + 23;
            for (int i = 0; i < 3; i++) {
                // Each dot bounces on a 340 ms cycle, offset by 0.36 of a cycle from its
                // neighbour, which makes a ripple.
                double phase  = (e / 340.0 + i * 0.36) % 1.0;
                float  bounce = (float) Math.sin(phase * Math.PI); // 0..1..0
                // A 0.28 floor keeps each dot faintly visible at the bottom of its bounce.
                int dotA = (int)((0.28f + 0.72f * bounce) * dotsA * la * 255f);
                int dotX = cx + (i - 1) * dotGap;
                int dy   = dotsY - (int)(bounce * 4f);
                ctx.fill(dotX - dotR, dy - dotR, dotX + dotR + 1, dy + dotR + 1,
                        (dotA << 24) | 0x00FFFFFF);
            }
        }

        // Progress bar — grows left-to-right, sits below dots
        float barF = ease(frac(e, T_BAR_START, T_BAR_FULL));
        // The bar's opacity finishes at 420 ms, long before its width finishes at 1200 ms.
        float barA = ease(frac(e, T_BAR_START, 420));
        if (barA > 0f) {
            int barW = 160;
            int barY = midY + 37;
            int bx   = cx - barW / 2;
            ctx.fill(bx, barY, bx + barW, barY + 2, argb(barA * la * 0.22f, 0xFFFFFF));
            ctx.fill(bx, barY, bx + (int)(barW * barF), barY + 2,
                    argb(barA * la * 0.85f, 0xFFFFFF));
        }
    }

    // ── Content layer ─────────────────────────────────────────────────────────

    private void drawContent(GuiGraphicsExtractor ctx, float ca, int mouseX, int mouseY) {
        int cx   = width / 2;
        int colW = Math.min(400, width - 60);
        int colX = (width - colW) / 2;

        // Slide content up slightly as it fades in
        int hy    = height / 2 - 108;
        // The slide starts at 10 px and shrinks to 0. The hy - 2 cap only takes effect when the
        // screen is so short that hy is below 12.
        int slide = Math.min(hy - 2, (int)((1f - ca) * 10));

        ctx.centeredText(font, "EvmeRo  •  Usage Analytics", cx, hy + slide,
                argb(ca, 0xFFFFFF));
        ctx.fill(colX, hy + 13 + slide, colX + colW, hy + 14 + slide,
                argb(ca * 0.28f, 0xFFFFFF));

        int dy = hy + 21 + slide;
        ctx.centeredText(font, "EvmeRo can share basic usage data",
                cx, dy, argb(ca * 0.72f, 0xCCCCCC));
        ctx.centeredText(font, "to help improve the mod.",
                cx, dy + 10, argb(ca * 0.72f, 0xCCCCCC));

        String[][] faq = {
            {"What’s collected?",  "Only which upload provider you used — nothing else."},
            {"Is it anonymous?",   "Yes. No usernames, IPs, or screenshots are sent."},
            {"Who sees it?",       "Only the EvmeRo developer, to prioritize features."},
            {"Can I change my mind?", "Yes — toggle it off in Settings at any time."},
        };
        // Each FAQ entry takes 25 px (an 11 px question line plus a 14 px answer), so the four
        // entries span 100 px below this point.
        int fy = hy + 39 + slide;
        for (String[] item : faq) {
            ctx.text(font, "▸ " + item[0], colX + 4, fy, argb(ca, 0xFCFC00));
            fy += 11;
            ctx.text(font, item[1], colX + 14, fy, argb(ca * 0.78f, 0xAAAAAA));
            fy += 14;
        }

        ctx.fill(colX, height - 54 + slide, colX + colW, height - 53 + slide,
                argb(ca * 0.28f, 0xFFFFFF));

        if (continueRegion != null) {
            // At the 0.85 threshold the slide is (1 − 0.85) × 10 = 1.5, truncated to 1 px, so the
            // drawn buttons are at most 1 px below the regions that clicks test.
            drawBtn(ctx, shiftY(continueRegion, slide), "Continue",           true,  ca, mouseX, mouseY);
            drawBtn(ctx, shiftY(disableRegion,  slide), "Disable & Continue", false, ca, mouseX, mouseY);
        }
    }

    private void drawBtn(GuiGraphicsExtractor ctx, Region r, String label,
                         boolean primary, float alpha, int mouseX, int mouseY) {
        boolean hov = isInteractive() && r.hit(mouseX, mouseY);
        // The primary button gets a stronger white tint (80, or 128 on hover) than the secondary
        // one (34, or 64 on hover), scaled by the fade alpha.
        int bgA = primary ? (int)(alpha * (hov ? 128 : 80)) : (int)(alpha * (hov ? 64 : 34));
        ctx.fill(r.x, r.y, r.x + r.w, r.y + r.h, (bgA << 24) | 0xFFFFFF);
        int textColor = primary
            ? argb(alpha, hov ? 0xFFFFFF : 0xDDDDDD)
            : argb(alpha * 0.72f, 0xAAAAAA);
        // (r.h - 8) / 2 offsets an 8-pixel text line, so a 20 px button draws its label 6 px from
        // the top.
        ctx.centeredText(font, label, r.x + r.w / 2, r.y + (r.h - 8) / 2, textColor);
    }

    private static Region shiftY(Region r, int dy) {
        return new Region(r.x, r.y + dy, r.w, r.h);
    }

    // ── Input ─────────────────────────────────────────────────────────────────

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // Returning false here lets an early click pass through unhandled instead of being
        // claimed.
        if (!isInteractive()) return false;
        double mx = event.x(), my = event.y();
        if (continueRegion != null && continueRegion.hit(mx, my)) {
            UiSounds.playClick(); accept(true);  return true;
        }
        if (disableRegion != null && disableRegion.hit(mx, my)) {
            UiSounds.playClick(); accept(false); return true;
        }
        return super.mouseClicked(event, doubleClick);
    }

    @Override
    public boolean keyPressed(KeyEvent ev) {
        // Prevent Escape from dismissing — use a button choice instead
        if (ev.key() == GLFW.GLFW_KEY_ESCAPE) return true;
        return super.keyPressed(ev);
    }

    private void accept(boolean enabled) {
        var cfg = EvmeRoConfig.get();
        // The config fields are set and saved before the screen switch, so the choice is on disk
        // even if the parent screen changes state.
        cfg.analyticsEnabled        = enabled;
        cfg.hasSeenAnalyticsConsent = true;
        EvmeRoConfig.save();
        if (minecraft != null) minecraft.setScreen(parent);
    }

    @Override
    public boolean isPauseScreen() { return false; }

    // ── Region helper ─────────────────────────────────────────────────────────

    private record Region(int x, int y, int w, int h) {
        boolean hit(double mx, double my) {
            // Half-open bounds: x + w and y + h lie just outside, so the two adjacent buttons
            // never both report a hit on the gap edge.
            return mx >= x && mx < x + w && my >= y && my < y + h;
        }
    }
}
