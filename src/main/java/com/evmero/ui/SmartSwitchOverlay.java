package com.evmero.ui;

import com.evmero.EvmeRoClient;
import com.evmero.config.EvmeRoConfig;
import com.evmero.upload.ScreenshotProcessor;
import com.evmero.upload.ScreenshotStorage;
import com.evmero.upload.UploaderHub;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;

import org.lwjgl.glfw.GLFW;

/**
 * Floating overlay in the top-right that appears after a screenshot.
 * Lists the upload, copy, gallery and close actions with a countdown bar;
 * hotkeys 1, 2, G and Esc trigger them.
 *
 * Animation is driven by System.nanoTime time stamps rather than ticks.
 */
public class SmartSwitchOverlay {

    private static final int PANEL_W = 170;
    private static final int PANEL_H = 52;
    private static final int SUB_H = 22;  // progress / result strip below the main panel
    private static final int MARGIN = 6;

    /** How long the full panel stays visible before auto-fade. */
    private static final long DISPLAY_DURATION_NANOS = 6_000_000_000L;
    /** Slide-in duration in nanoseconds (≈280 ms). */
    private static final long SLIDE_IN_NANOS = 280_000_000L;
    /** Fade-out duration in nanoseconds (≈220 ms). */
    private static final long FADE_OUT_NANOS = 220_000_000L;
    /** While a job is busy, keep the display open at least this long so the user can see results. */
    private static final long BUSY_EXTEND_NANOS = 2_000_000_000L;
    /** Sub-panel (progress/result strip) fade-in duration. */
    private static final long SUB_PANEL_NANOS = 180_000_000L;

    private static File currentFile = null;
    private static ScreenshotProcessor.Metadata currentMeta = null;
    /** Snapshot of effects toggles at screenshot time. */
    private static Map<String, Boolean> currentEffectsSnapshot = null;
    /** Snapshot of style & position at screenshot time. */
    private static String currentStyleSnapshot = null;
    private static String currentPositionSnapshot = null;
    private static float currentFontScaleSnapshot = 1.0f;
    private static String currentWatermarkSnapshot = null;

    // Timestamps (System.nanoTime). 0 = not showing.
    private static long showAt = 0L;
    private static long hideAt = 0L;
    // Sub-panel show timestamp. 0 = not yet shown.
    private static long subPanelShowAt = 0L;

    // Prevent hotkey spam: track previous key state.
    private static boolean key1Held = false;
    private static boolean key2Held = false;
    private static boolean keyGHeld = false;
    private static boolean keyEscHeld = false;

    /**
     * When true, the overlay is not rendered.
     */
    public static volatile boolean suppressRender = false;

    // ── Public API ──────────────────────────────────────────────────────────────

    /** Returns true when the overlay is visible and interactable. */
    public static boolean isShowing() {
        // Both checks are needed, because the showing flag alone does not guarantee there is a
        // file to act on.
        return showAt != 0L && currentFile != null;
    }

    /**
     * Reset the overlay's timer so it fades out gracefully from its current
     * position, instead of disappearing instantly.
     */
    public static void dismiss() {
        long now = System.nanoTime();
        // Pull hideAt back to "now" so the fade-out animation starts immediately.
        if (hideAt > now) {
            hideAt = now;
        }
    }

    public static void showOverlay(File screenshotFile) {
        EvmeRoConfig cfg = EvmeRoConfig.get();
        if (!cfg.showSmartSwitch) return;

        // ── Move the screenshot pair into the per-world subfolder ──
        ScreenshotProcessor.Metadata meta = ScreenshotProcessor.consumeMetadata();
        File finalFile = screenshotFile;
        File root = screenshotFile.getParentFile();

        // The world folder is taken from the metadata map. If there is no metadata, no key, or a
        // blank key, the file stays where it was saved.
        String worldKey = (meta != null) ? meta.data().get("worldKey") : null;
        if (worldKey != null && !worldKey.isBlank() && root != null) {
            try {
                File worldFolder = ScreenshotStorage.ensureWorldFolder(root, worldKey);
                if (worldFolder != null) {
                    // From here on finalFile points to the moved location, so the sidecar and the
                    // overlay actions use that path. If the move throws, the original path is
                    // kept.
                    finalFile = ScreenshotStorage.movePair(screenshotFile, worldFolder);
                }
            } catch (Exception e) {
                EvmeRoClient.LOGGER.warn("Failed to move screenshot into world folder: {}", e.getMessage());
            }
        }

        // Write a sidecar so metadata can be reconstructed from the file.
        if (meta != null) {
            try {
                Map<String, Object> sidecar = new LinkedHashMap<>();
                sidecar.put("data", meta.data());
                sidecar.put("effects", cfg.exportEffects());
                sidecar.put("style", cfg.overlayStyle);
                sidecar.put("position", cfg.overlayPosition);
                sidecar.put("fontScale", cfg.overlayFontScale);
                sidecar.put("customWatermark", cfg.customWatermark);
                ScreenshotStorage.writeSidecar(finalFile, sidecar);
            } catch (Exception ignored) {}
        }

        currentFile = finalFile;
        currentMeta = meta;
        // The effects map is copied and the style values are captured at this moment, so later
        // config changes do not alter an upload or copy of this screenshot.
        currentEffectsSnapshot = new LinkedHashMap<>(cfg.exportEffects());
        currentStyleSnapshot = cfg.overlayStyle;
        currentPositionSnapshot = cfg.overlayPosition;
        currentFontScaleSnapshot = cfg.overlayFontScale;
        currentWatermarkSnapshot = cfg.customWatermark;
        long now = System.nanoTime();
        // Only restart the slide-in when transitioning from "not showing".
        if (showAt == 0L) {
            showAt = now;
        }
        // Extend visibility window for the new image.
        hideAt = now + DISPLAY_DURATION_NANOS;
    }

    /** Per-tick update: hotkey handling + animation end. */
    public static void tick() {
        // The uploader result is ticked before the early return, so results keep being processed
        // while the overlay is hidden.
        UploaderHub.tickResult();

        if (showAt == 0L) {
            // Key states are cleared while hidden, so a key already held when the overlay appears
            // is not seen as a fresh press.
            key1Held = key2Held = keyGHeld = keyEscHeld = false;
            return;
        }

        long now = System.nanoTime();

        // While a job is still running, keep the panel open
        // (so the user can see progress + result) for a short grace window.
        if (UploaderHub.isBusy()) {
            // A running job keeps hideAt at least 2 seconds ahead, so the panel cannot fade out
            // mid-job.
            long minHideAt = now + BUSY_EXTEND_NANOS;
            if (hideAt < minHideAt) hideAt = minHideAt;
        }

        // Fully done fading out — reset all state.
        if (now >= hideAt + FADE_OUT_NANOS) {
            clearOverlayState();
            return;
        }

        handleKeys();
    }

    /** Wipe all overlay state (used on fade-out completion and when the gallery opens). */
    private static void clearOverlayState() {
        currentFile = null;
        currentMeta = null;
        currentEffectsSnapshot = null;
        currentStyleSnapshot = null;
        currentPositionSnapshot = null;
        currentFontScaleSnapshot = 1.0f;
        currentWatermarkSnapshot = null;
        showAt = 0L;
        hideAt = 0L;
        subPanelShowAt = 0L;
        key1Held = key2Held = keyGHeld = keyEscHeld = false;
    }

    // ── Rendering ───────────────────────────────────────────────────────────────

    public static void renderHud(GuiGraphicsExtractor ctx) {
        if (suppressRender) return;
        if (showAt == 0L || currentFile == null) return;

        long now = System.nanoTime();

        // ── Compute slide-in / fade-out alpha from time, not ticks. ──
        long ageNanos = now - showAt;
        // Once the fade has run its full length nothing is drawn, even before tick() clears the
        // state, so a late frame cannot flash the panel back at full alpha.
        float slideP = clamp01((float) ageNanos / SLIDE_IN_NANOS);
        float slideEased = easeOutCubic(slideP);
        float alpha;
        long timeUntilHide = hideAt - now;
        if (timeUntilHide > 0L) {
            alpha = slideEased;
        } else {
            long fadingNanos = -timeUntilHide;
            if (fadingNanos >= FADE_OUT_NANOS) return;
            float fadeP = clamp01((float) fadingNanos / FADE_OUT_NANOS);
            alpha = 1f - easeInCubic(fadeP);
        }

        Minecraft mc = Minecraft.getInstance();
        int screenW = mc.getWindow().getGuiScaledWidth();
        Font font = mc.font;

        // Alpha is floored at 4 rather than 0, so a panel that is almost fully faded still draws
        // faintly instead of being skipped.
        int fgAlpha = Math.max((int)(alpha * 255), 4);
        int aBg     = Math.max((int)(alpha * 200), 4);

        // Slide-in offset: panel enters from the right.
        int slideOffset = (int)(180f * (1f - slideEased));
        // When slideEased is 0 the offset is 180, which is more than PANEL_W plus MARGIN, so the
        // panel starts just off the right edge and then eases in to its resting x.
        int px = screenW - PANEL_W - MARGIN + slideOffset;
        int py = MARGIN;

        // ── Main panel ──
        drawBorderedPanel(ctx, px, py, PANEL_W, PANEL_H, aBg);

        // ── Header bar ──
        ctx.fill(px + 1, py + 1, px + PANEL_W - 1, py + 14, (aBg << 24) | 0x282828);
        ctx.text(font, "Screenshot Captured", px + 5, py + 3, (fgAlpha << 24) | 0xFCFC00);

        // ── Button row 1 ──
        int row1 = py + 18;
        drawKey(ctx, font, px +  5, row1, "1", fgAlpha);
        ctx.text(font, "Upload",   px + 20, row1, (fgAlpha << 24) | 0xAAAAAA);
        drawKey(ctx, font, px + 68, row1, "2", fgAlpha);
        ctx.text(font, "Copy",     px + 83, row1, (fgAlpha << 24) | 0xAAAAAA);

        // ── Button row 2 ──
        int row2 = py + 30;
        drawKey(ctx, font, px +  5, row2, "G",   fgAlpha);
        ctx.text(font, "Gallery", px + 20, row2, (fgAlpha << 24) | 0xAAAAAA);
        drawKey(ctx, font, px + 68, row2, "Esc", fgAlpha);
        ctx.text(font, "Close",   px + 93, row2, (fgAlpha << 24) | 0x777777);

        // ── Countdown bar ──
        long totalDisplayNanos = Math.max(1L, hideAt - showAt);
        float timerProgress = clamp01((float) (hideAt - now) / totalDisplayNanos);
        int barW = PANEL_W - 12;
        ctx.fill(px + 5, py + PANEL_H - 7, px + 5 + barW, py + PANEL_H - 4, (aBg << 24) | 0x1A1A1A);
        ctx.fill(px + 5, py + PANEL_H - 7, px + 5 + (int)(barW * timerProgress), py + PANEL_H - 4, (aBg << 24) | 0x55FF55);

        // ── Sub-panel (progress / result) ──
        // Animates independently from the main panel: only appears when a job is
        // running or a result is pending, and fades in with its own easing.
        boolean busy = UploaderHub.isBusy();
        String result = UploaderHub.getResultMessage();
        boolean subActive = busy || result != null;

        if (subActive) {
            // The sub-panel fade starts on the first frame where it is active and is reset as soon
            // as it goes inactive, so every new job or result slides in fresh.
            if (subPanelShowAt == 0L) subPanelShowAt = now;
        } else {
            subPanelShowAt = 0L;
        }

        if (subActive) {
            long subAge = now - subPanelShowAt;
            float subP = clamp01((float) subAge / SUB_PANEL_NANOS);
            // Fade + slide: the sub-panel slides down from behind the main panel
            // to just below it as it fades in.
            float subEased = easeOutCubic(subP);
            int subTargetY = py + PANEL_H + 1;
            int subStartY  = py + PANEL_H - SUB_H;
            // With easing at 0 the strip sits at py + PANEL_H - SUB_H, tucked under the main
            // panel. At 1 it rests at py + PANEL_H + 1, which leaves room for the 1px border.
            int subY = (int)(subStartY + (subTargetY - subStartY) * subEased);
            int subAlphaBg = (int)(aBg * subEased);
            if (subAlphaBg < 4) subAlphaBg = 4;
            int subAlphaFg = (int)(fgAlpha * subEased);
            if (subAlphaFg < 4) subAlphaFg = 4;

            drawBorderedPanel(ctx, px, subY, PANEL_W, SUB_H, subAlphaBg);
            if (busy) {
                float prog = UploaderHub.getProgress();
                String label = UploaderHub.getProgressLabel();
                if (label == null) label = "Working...";
                ctx.text(font, label, px + 5, subY + 3, (subAlphaFg << 24) | 0xCCCCCC);
                // prog is read as 0..1, so 0.456 becomes 45%.
                int pct = (int)(prog * 100);
                String s = pct + "%";
                ctx.text(font, s, px + PANEL_W - font.width(s) - 5, subY + 3, (subAlphaFg << 24) | 0x55FF55);
                // Progress bar
                int pbY = subY + 14;
                int pbW = PANEL_W - 10;
                ctx.fill(px + 4, pbY, px + 4 + pbW, pbY + 5, (subAlphaBg << 24) | 0x1A1A1A);
                ctx.fill(px + 5, pbY + 1, px + 4 + pbW - 1, pbY + 4, (subAlphaBg << 24) | 0x0A0A0A);
                int fillW = (int)(pbW * prog);
                if (fillW > 0) {
                    ctx.fill(px + 5, pbY + 1, px + 5 + fillW, pbY + 4, (subAlphaBg << 24) | 0x55FF55);
                    ctx.fill(px + 5, pbY + 1, px + 5 + fillW, pbY + 2, (subAlphaBg << 24) | 0x88FF88);
                }
            } else {
                // A result that contains "failed" or "Failed" is drawn red, and anything else
                // green. The fixed 0xFF alpha is replaced on the next line by the sub-panel's
                // faded alpha.
                int color = (!result.contains("failed") && !result.contains("Failed"))
                        ? (0xFF << 24) | 0x55FF55
                        : (0xFF << 24) | 0xFF5555;
                int resultAlpha = (subAlphaFg << 24) | (color & 0xFFFFFF);
                ctx.centeredText(font, result, px + PANEL_W / 2, subY + 7, resultAlpha);
            }
        }
    }

    // ── Easing helpers ──────────────────────────────────────────────────────────

    private static float clamp01(float v) {
        if (v < 0f) return 0f;
        if (v > 1f) return 1f;
        return v;
    }

    private static float easeOutCubic(float t) {
        float u = 1f - t;
        return 1f - u * u * u;
    }

    private static float easeInCubic(float t) {
        return t * t * t;
    }

    // ── Drawing helpers ─────────────────────────────────────────────────────────

    /**
     * Purely fill-based panel with a 1px black border and a subtle highlighted
     * top/left edge for a raised look. Every pixel's alpha is controlled solely
     * by {@code alpha}.
     */
    static void drawBorderedPanel(GuiGraphicsExtractor ctx, int x, int y, int w, int h, int alpha) {
        // Outer border (1px pure black)
        ctx.fill(x - 1, y - 1, x + w + 1, y + h + 1, (alpha << 24) | 0x000000);
        // Inner fill (deep purple-black)
        ctx.fill(x, y, x + w, y + h, (alpha << 24) | 0x100010);
        // Top highlight (1px, lighter grey)
        ctx.fill(x, y, x + w, y + 1, (alpha << 24) | 0x505050);
        // Bottom shadow (1px, darker grey)
        ctx.fill(x, y + h - 1, x + w, y + h, (alpha << 24) | 0x202020);
        // Left highlight (1px)
        ctx.fill(x, y, x + 1, y + h, (alpha << 24) | 0x404040);
        // Right shadow (1px)
        ctx.fill(x + w - 1, y, x + w, y + h, (alpha << 24) | 0x202020);
    }

    /** Draws a small key badge (e.g. "1"). Width auto-sized to text. */
    static void drawKey(GuiGraphicsExtractor ctx, Font font,
                        int x, int y, String key, int alpha) {
        int kw = font.width(key) + 4;  // 2px padding each side
        int aBg = Math.max((int)(alpha * 0.7f), 4);
        ctx.fill(x, y - 1, x + kw, y + 9, (aBg << 24) | 0x3A3A3A);
        // Slight bottom edge for 3D look
        ctx.fill(x, y + 8, x + kw, y + 9, (aBg << 24) | 0x1A1A1A);
        ctx.text(font, key, x + 2, y, (alpha << 24) | 0xFFFFFF);
    }

    // ── Hotkeys ─────────────────────────────────────────────────────────────────

    private static void handleKeys() {
        Minecraft mc = Minecraft.getInstance();
        // Hotkeys only work when no Minecraft GUI screen is open.
        if (mc.screen != null) return;
        long window = mc.getWindow().handle();

        boolean p1 = GLFW.glfwGetKey(window, GLFW.GLFW_KEY_1)   == GLFW.GLFW_PRESS;
        boolean p2 = GLFW.glfwGetKey(window, GLFW.GLFW_KEY_2)   == GLFW.GLFW_PRESS;
        boolean pG = GLFW.glfwGetKey(window, GLFW.GLFW_KEY_G)   == GLFW.GLFW_PRESS;
        boolean pE = GLFW.glfwGetKey(window, GLFW.GLFW_KEY_ESCAPE) == GLFW.GLFW_PRESS;

        // 1 = Upload
        if (p1 && !key1Held && currentFile != null && !UploaderHub.isBusy()) {
            // The state is copied into locals before building the lambda, so the job still has its
            // inputs if clearOverlayState() nulls the fields before it runs.
            File f = currentFile;
            ScreenshotProcessor.Metadata m = currentMeta;
            Map<String, Boolean> effects = currentEffectsSnapshot;
            String style = currentStyleSnapshot;
            String position = currentPositionSnapshot;
            float fontScale = currentFontScaleSnapshot;
            String watermark = currentWatermarkSnapshot;
            UploaderHub.uploadToCatbox(() -> {
                try {
                    return ScreenshotProcessor.process(f, m, effects, style, position, fontScale, watermark);
                } catch (Exception ex) {
                    EvmeRoClient.LOGGER.error("Upload-side processing failed", ex);
                    // Returning null hands a processing failure back to UploaderHub instead of
                    // throwing from the job.
                    return null;
                }
            }, link -> {});
        }
        // 2 = Copy to clipboard
        if (p2 && !key2Held && currentFile != null && !UploaderHub.isBusy()) {
            File f = currentFile;
            ScreenshotProcessor.Metadata m = currentMeta;
            Map<String, Boolean> effects = currentEffectsSnapshot;
            String style = currentStyleSnapshot;
            String position = currentPositionSnapshot;
            float fontScale = currentFontScaleSnapshot;
            String watermark = currentWatermarkSnapshot;
            UploaderHub.copyImageToClipboard(() -> {
                try {
                    return ScreenshotProcessor.process(f, m, effects, style, position, fontScale, watermark);
                } catch (Exception ex) {
                    EvmeRoClient.LOGGER.error("Copy-side processing failed", ex);
                    return null;
                }
            }, ok -> {});
        }
        // G works even while a job is busy and skips the fade entirely.
        if (pG && !keyGHeld) {
            File ssDir = new File(mc.gameDirectory, "screenshots");
            mc.setScreen(new GalleryScreen(ssDir));
            // Hide the overlay once the gallery opens.
            clearOverlayState();
        }
        // Esc is ignored while a job is busy, so the panel stays up until the job ends.
        if (pE && !keyEscHeld && !UploaderHub.isBusy()) {
            // Escape fades the panel out from its current position rather than
            // killing it instantly.
            long now = System.nanoTime();
            if (hideAt > now) hideAt = now;
        }

        // Held flags are updated on every call, whichever action fired.
        key1Held = p1;
        key2Held = p2;
        keyGHeld = pG;
        keyEscHeld = pE;
    }
}
