package com.evmero.ui;

import com.mojang.blaze3d.platform.NativeImage;
import com.evmero.EvmeRoClient;
import com.evmero.config.EvmeRoConfig;
import com.evmero.upload.ScreenshotProcessor;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.function.BiConsumer;
import java.util.function.Function;

import javax.imageio.ImageIO;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

import org.lwjgl.glfw.GLFW;

/**
 * Default Effects customizer.
 * <p>
 * All reads/writes go directly to {@link EvmeRoConfig}. The preview
 * re-renders with an 80 ms debounce so rapid changes don't trigger a render
 * for every single toggle.
 */
public class EffectsScreen extends Screen {

    private static final int HEADER_H = 36;
    private static final int FOOTER_H = 24;
    private static final int PANEL_W = 200;
    private static final int PAD = 12;
    private static final int ROW_H = 13;
    private static final int ROW_GAP = 1;
    private static final int SECTION_HEADER_H = 12;
    private static final int SECTION_GAP = 4;
    private static final int SCROLLBAR_W = 3;
    private static final int SCROLLBAR_INSET = 2;

    /**
     * These are the stored overlayPosition values, indexed row-major to match positionRegions and
     * POSITION_LABELS.
     */
    private static final String[] POSITIONS = {
            "TopLeft", "TopCenter", "TopRight",
            "MiddleLeft", "MiddleCenter", "MiddleRight",
            "BottomLeft", "BottomCenter", "BottomRight"
    };
    private static final String[] POSITION_LABELS = {
            "↖", "↑", "↗",
            "←", "•", "→",
            "↙", "↓", "↘"
    };

    /**
     * Parallel to FONT_SCALE_LABELS and fontScaleRegions. The config stores the float value, not
     * the index.
     */
    private static final float[] FONT_SCALE_VALUES = {0.75f, 1.0f, 1.25f, 1.5f};
    private static final String[] FONT_SCALE_LABELS = {"Small", "Normal", "Large", "XL"};

    /**
     * This is the single source of truth for the toggles. The rows, section counts, All On/Off and
     * the footer totals all iterate it in this order.
     */
    private static final List<EffectGroup> EFFECT_GROUPS = List.of(
            new EffectGroup("Player", List.of(
                    new EffectBinding("Player Name", c -> c.showPlayerName, (c, v) -> c.showPlayerName = v),
                    new EffectBinding("Health & Hunger", c -> c.showHealthHunger, (c, v) -> c.showHealthHunger = v),
                    new EffectBinding("XP Level", c -> c.showXpLevel, (c, v) -> c.showXpLevel = v),
                    new EffectBinding("Game Mode", c -> c.showGameMode, (c, v) -> c.showGameMode = v),
                    new EffectBinding("Held Item", c -> c.showHeldItem, (c, v) -> c.showHeldItem = v)
            )),
            new EffectGroup("World", List.of(
                    new EffectBinding("Coordinates", c -> c.showCoords, (c, v) -> c.showCoords = v),
                    new EffectBinding("Hide Coords", c -> c.obfuscateCoords, (c, v) -> c.obfuscateCoords = v),
                    new EffectBinding("Biome", c -> c.showBiome, (c, v) -> c.showBiome = v),
                    new EffectBinding("Dimension", c -> c.showDimension, (c, v) -> c.showDimension = v),
                    new EffectBinding("Weather", c -> c.showWeather, (c, v) -> c.showWeather = v),
                    new EffectBinding("Game Time", c -> c.showInGameTime, (c, v) -> c.showInGameTime = v),
                    new EffectBinding("Moon Phase", c -> c.showMoonPhase, (c, v) -> c.showMoonPhase = v),
                    new EffectBinding("Difficulty", c -> c.showDifficulty, (c, v) -> c.showDifficulty = v),
                    new EffectBinding("World/Server", c -> c.showWorldName, (c, v) -> c.showWorldName = v)
            )),
            new EffectGroup("Setup", List.of(
                    new EffectBinding("MC Version", c -> c.showMinecraftVersion, (c, v) -> c.showMinecraftVersion = v),
                    new EffectBinding("Mod Count", c -> c.showModCount, (c, v) -> c.showModCount = v),
                    new EffectBinding("Shaders", c -> c.showShaderPack, (c, v) -> c.showShaderPack = v),
                    new EffectBinding("Resources", c -> c.showResourcePack, (c, v) -> c.showResourcePack = v),
                    new EffectBinding("Resolution", c -> c.showResolution, (c, v) -> c.showResolution = v)
            )),
            new EffectGroup("Performance", List.of(
                    new EffectBinding("FPS", c -> c.showFps, (c, v) -> c.showFps = v),
                    new EffectBinding("GPU Name", c -> c.showGpuName, (c, v) -> c.showGpuName = v)
            )),
            new EffectGroup("Watermark", List.of(
                    new EffectBinding("Timestamp", c -> c.showTimestamp, (c, v) -> c.showTimestamp = v),
                    new EffectBinding("Watermark", c -> c.showModWatermark, (c, v) -> c.showModWatermark = v)
            ))
    );

    private final Screen parent;

    private Identifier previewTexId;
    private DynamicTexture previewTex;
    private int previewW, previewH;
    private long renderGeneration = 0;

    /** Timestamp after which a pending preview regen should actually run. */
    private long pendingRegenAt = 0;
    private static final long REGEN_DEBOUNCE_NANOS = 80_000_000L; // 80 ms

    // Effects list scrolling state. The effect rows live inside a scroll
    // region; their screen Y is their logical Y minus the scroll offset,
    // applied at render and hit-test time.
    private final List<EffectRow> effectRows = new ArrayList<>();
    private final List<EffectSectionLabel> effectSectionLabels = new ArrayList<>();
    private float effectsScrollPx = 0;
    private float effectsTargetScrollPx = 0;
    private static final float SCROLL_LERP = 0.3f;
    private int effectsContentHeight = 0;   // total logical pixel height of all widgets
    private int effectsAreaTop = 0;         // screen-space top Y of the effect-buttons region
    private int effectsAreaBottom = 0;      // screen-space bottom Y of the region (just above All On/Off)
    // Scrollbar drag state
    private boolean draggingScrollbar = false;
    private int dragHandleOffset = 0;

    // ─── Top section flat-button regions (clicked, not real widgets) ────────
    //
    // The Style / Font Size / Position sections are rendered as plain
    // coloured rectangles in extractRenderState() and their clicks are
    // handled in mouseClicked().
    private int   styleLabelY;
    private int   fontLabelY;
    private int   positionLabelY;
    private Region styleTooltipRegion;
    private Region styleF3Region;
    private final Region[] fontScaleRegions = new Region[FONT_SCALE_VALUES.length];
    private final Region[] positionRegions = new Region[9];
    private Region allOnRegion;
    private Region allOffRegion;
    private Region backRegion;

    // Custom watermark text field, positioned inside the scrolled effects list
    private EditBox watermarkField;
    private int wmLabelY;
    private int wmFieldLogicalY;

    /** Internal layout rectangle for our hand-drawn buttons. */
    private static record Region(int x, int y, int w, int h) {
        /**
         * The test is half-open: the left and top edges hit, the right and bottom edges don't.
         */
        boolean hit(double mx, double my) {
            return mx >= x && mx < x + w && my >= y && my < y + h;
        }
    }

    public EffectsScreen(Screen parent) {
        super(Component.literal("Default Effects"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        // Kick off the first preview render
        regeneratePreview();

        // Reset any stale effect-row caches.
        effectRows.clear();
        effectSectionLabels.clear();

        // Panel layout.
        final int BTN_W  = PANEL_W - (PAD * 2);        // standard button width
        final int BTN_H  = 16;                         // standard button height
        final int BTN_GAP = 8;                         // visual gap between label and button
        int rightX = width - PANEL_W + PAD;
        int y = HEADER_H + PAD;

        // ─── Style toggle — two hand-drawn flat-coloured cells ───────────
        // Clicks are dispatched in mouseClicked().
        styleLabelY = y; y += SECTION_HEADER_H - 1;
        // Two cells with a 3 px gap between them. The F3 cell is aligned to the right edge, so the
        // odd leftover pixel falls in the gap.
        int halfStyleW = (BTN_W - 3) / 2;
        styleTooltipRegion = new Region(rightX, y, halfStyleW, BTN_H);
        styleF3Region      = new Region(rightX + BTN_W - halfStyleW, y, halfStyleW, BTN_H);
        y += BTN_H + BTN_GAP;

        // ─── Font size row ───────────────────────────────────────────────
        fontLabelY = y; y += SECTION_HEADER_H - 1;
        // 4 flat cells side by side with small gaps.
        int fontGap = 2;
        // For example, 176 px of width minus 3 gaps of 2 px leaves 170, which gives 42 px cells.
        // The remainder is left at the right.
        int cellW = (BTN_W - fontGap * (FONT_SCALE_VALUES.length - 1)) / FONT_SCALE_VALUES.length;
        for (int i = 0; i < FONT_SCALE_VALUES.length; i++) {
            int cx = rightX + i * (cellW + fontGap);
            fontScaleRegions[i] = new Region(cx, y, cellW, BTN_H);
        }
        y += BTN_H + BTN_GAP + 2;

        // ─── Position preset (3×3) ────────────────────────────────────────
        positionLabelY = y; y += SECTION_HEADER_H - 1;
        int posCellW = 30;
        int posCellH = 14;
        int posGap = 3;
        int posGridW = posCellW * 3 + posGap * 2;
        // Center the grid horizontally inside the panel
        int posGridX = rightX + (BTN_W - posGridW) / 2;
        for (int i = 0; i < 9; i++) {
            // Index i maps row-major onto the 3×3 grid, matching the POSITIONS order.
            int pr = i / 3;
            int pc = i % 3;
            int px = posGridX + pc * (posCellW + posGap);
            int py = y + pr * (posCellH + posGap);
            positionRegions[i] = new Region(px, py, posCellW, posCellH);
        }
        y += (posCellH * 3) + (posGap * 2) + BTN_GAP + 2;

        // ─── All On / All Off / Back (pinned at bottom of panel) ─────────
        // Rendered as flat Regions, not Buttons.
        int bottomBtnH = 18;
        int bottomBtnGap = 3;
        // The bottom buttons are laid out upward from the footer, so they stay pinned whatever the
        // window height.
        int backBtnY = height - FOOTER_H - bottomBtnH - 4;
        int allOffY  = backBtnY - bottomBtnH - bottomBtnGap;
        int allOnY   = allOffY  - bottomBtnH - bottomBtnGap;

        allOnRegion  = new Region(rightX, allOnY,  BTN_W, bottomBtnH);
        allOffRegion = new Region(rightX, allOffY,  BTN_W, bottomBtnH);
        backRegion   = new Region(rightX, backBtnY, BTN_W, bottomBtnH);

        // Scrollable effect buttons area — starts right after position grid
        // and ends just above the All On/Off/Back block.
        effectsAreaTop = y;
        // effectsAreaTop comes from the top stack and effectsAreaBottom from the bottom-pinned
        // block. On a short window the region can become empty or negative; clampEffectsScroll
        // treats that as 0.
        effectsAreaBottom = allOnY - (PAD / 2); // leave a small pad above bottom block

        // Build effect toggle rows as flat rects.
        // A small leading margin keeps them from sitting right at the scroll
        // region's top edge.
        int logicalY = effectsAreaTop + 2;
        for (EffectGroup group : EFFECT_GROUPS) {
            effectSectionLabels.add(new EffectSectionLabel(group.title, logicalY, group.bindings));
            logicalY += SECTION_HEADER_H;

            for (EffectBinding binding : group.bindings) {
                effectRows.add(new EffectRow(binding, logicalY));
                logicalY += ROW_H + ROW_GAP;
            }
            logicalY += SECTION_GAP;
        }

        // Small padding before the watermark section.
        logicalY += 2;

        // ── Watermark field (inside effects list area, tracks scroll) ─────
        wmLabelY = logicalY; logicalY += SECTION_HEADER_H;
        wmFieldLogicalY = logicalY; logicalY += 12 + 2;

        // Padding at end of content
        logicalY += 4;
        // The content height includes the 2 px lead-in, the sections, the watermark label and
        // field, and the trailing padding. It sets the maximum scroll.
        effectsContentHeight = logicalY - effectsAreaTop;

        // Create the watermark text field
        watermarkField = new EditBox(font, rightX + 2, -9999, BTN_W - 4, 12,
                Component.literal("Custom watermark text"));
        watermarkField.setMaxLength(200);
        watermarkField.setValue(EvmeRoConfig.get().customWatermark);
        // Every keystroke saves the config and schedules a debounced preview regen.
        watermarkField.setResponder(v -> {
            EvmeRoConfig.get().customWatermark = v;
            EvmeRoConfig.save();
            requestPreviewRegen();
        });
        watermarkField.setBordered(false);
        addRenderableWidget(watermarkField);

        // Apply initial scroll + position the watermark field accordingly
        clampEffectsScroll();
        applyWatermarkFieldPosition();
    }

    // ─── Bulk toggle helpers ────────────────────────────────────────────────

    private static void setAll(boolean value) {
        EvmeRoConfig c = EvmeRoConfig.get();
        for (EffectGroup group : EFFECT_GROUPS) {
            for (EffectBinding binding : group.bindings) {
                binding.setter.accept(c, value);
            }
        }
    }

    // ─── Effects list scroll + virtual positions ───────────────────────────

    private void clampEffectsScroll() {
        // maxScroll is the content overflow past the viewport. If the content fits, both scroll
        // values are pinned to 0.
        int viewportH = Math.max(0, effectsAreaBottom - effectsAreaTop);
        int maxScroll = Math.max(0, effectsContentHeight - viewportH);
        // The animated value is clamped too, so a resize that shrinks the content cannot leave
        // rows drawn past the end.
        if (effectsTargetScrollPx < 0) effectsTargetScrollPx = 0;
        if (effectsTargetScrollPx > maxScroll) effectsTargetScrollPx = maxScroll;
        if (effectsScrollPx < 0) effectsScrollPx = 0;
        if (effectsScrollPx > maxScroll) effectsScrollPx = maxScroll;
    }

    /** Move the watermark field to its scrolled screen position. */
    private void applyWatermarkFieldPosition() {
        if (watermarkField == null) return;
        int scrolled = (int) effectsScrollPx;
        int fy = wmFieldLogicalY - scrolled;
        // The field is shown only when fully inside the scroll region. Otherwise it is parked far
        // off-screen at -9999, so it can't be seen or clicked over the fixed buttons.
        if (fy >= effectsAreaTop && fy + 12 <= effectsAreaBottom) {
            watermarkField.setY(fy);
        } else {
            watermarkField.setY(-9999);
        }
    }

    /** Smoothly tick effectsScrollPx toward effectsTargetScrollPx. */
    private boolean tickEffectsScroll() {
        // The scroll eases 30% of the remaining distance per frame. It snaps once under half a
        // pixel so the float never creeps forever. For example, a gap of 10 px shrinks to 7, then
        // 4.9, and so on.
        float diff = effectsTargetScrollPx - effectsScrollPx;
        if (Math.abs(diff) < 0.5f) {
            if (effectsScrollPx != effectsTargetScrollPx) {
                effectsScrollPx = effectsTargetScrollPx;
                return true;
            }
            return false;
        }
        effectsScrollPx += diff * SCROLL_LERP;
        return true;
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double h, double v) {
        // Only scroll when the cursor is over the right panel
        int panelX = this.width - PANEL_W;
        if (mx >= panelX) {
            effectsTargetScrollPx -= (float) (v * 30.0);
            clampEffectsScroll();
            applyWatermarkFieldPosition();
            return true;
        }
        return super.mouseScrolled(mx, my, h, v);
    }

    // ── Scrollbar drag + click-to-jump ───────────────────────────────────

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dx, double dy) {
        if (draggingScrollbar) {
            int viewportH = effectsAreaBottom - effectsAreaTop;
            if (effectsContentHeight > viewportH) {
                int trackTop = effectsAreaTop;
                int trackH = effectsAreaBottom - effectsAreaTop;
                // The thumb height is proportional to the visible fraction, with a minimum of 16
                // px. For example, a 200 px viewport over 400 px of content on a 200 px track
                // gives a 100 px thumb.
                int handleH = Math.max(16, (int) ((float) viewportH / effectsContentHeight * trackH));
                int scrollRange = effectsContentHeight - viewportH;
                int handleRange = trackH - handleH;
                // dragHandleOffset keeps the grab point under the cursor, so the thumb doesn't
                // jump when the drag starts.
                int newHandleY = (int)(event.y() - dragHandleOffset);
                // handleRange is 0 when the thumb fills the track, and the division is skipped
                // then. The fraction is clamped to 0..1 before it is mapped onto the scroll range.
                if (handleRange > 0) {
                    float frac = (float) (newHandleY - trackTop) / handleRange;
                    float newScroll = Math.max(0, Math.min(1, frac)) * scrollRange;
                    effectsTargetScrollPx = newScroll;
                    // Both the target and the current scroll are set, which bypasses the easing so
                    // the list follows the thumb exactly.
                    effectsScrollPx = newScroll; // instant during drag
                }
                clampEffectsScroll();
                applyWatermarkFieldPosition();
            }
            return true;
        }
        return super.mouseDragged(event, dx, dy);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        if (draggingScrollbar) { draggingScrollbar = false; return true; }
        return super.mouseReleased(event);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        double mx = event.x();
        double my = event.y();

        // ── Scrollbar hit detection ──────────────────────────────────────
        int viewportH = effectsAreaBottom - effectsAreaTop;
        // This thumb geometry must match the scrollbar drawn in extractRenderState. Otherwise the
        // hit areas and the visible thumb disagree.
        if (effectsContentHeight > viewportH) {
            int trackX = this.width - SCROLLBAR_INSET - SCROLLBAR_W;
            int trackTop = effectsAreaTop;
            int trackBot = effectsAreaBottom;
            if (mx >= trackX && mx < trackX + SCROLLBAR_W && my >= trackTop && my < trackBot) {
                int trackH = effectsAreaBottom - effectsAreaTop;
                int handleH = Math.max(16, (int) ((float) viewportH / effectsContentHeight * trackH));
                int scrollRange = effectsContentHeight - viewportH;
                int handleRange = trackH - handleH;
                int handleY = effectsAreaTop + (scrollRange > 0 ? (int)(effectsScrollPx / scrollRange * handleRange) : 0);

                if (my >= handleY && my < handleY + handleH) {
                    // Click on the handle — start dragging
                    draggingScrollbar = true;
                    dragHandleOffset = (int)(my - handleY);
                } else {
                    // Click on the track — jump to that position
                    int newHandleY = (int)(my - handleH / 2);
                    if (handleRange > 0) {
                        float frac = (float)(newHandleY - effectsAreaTop) / handleRange;
                        float newScroll = Math.max(0, Math.min(1, frac)) * scrollRange;
                        effectsTargetScrollPx = newScroll;
                        effectsScrollPx = newScroll;
                    }
                    draggingScrollbar = true;
                    dragHandleOffset = handleH / 2;
                    clampEffectsScroll();
                }
                return true;
            }
        }

        // ── Effect toggle row hit detection ─────────────────────────────
        // Rows are drawn as flat rects inside the scroll region. Accept the
        // click only when the row is fully inside the visible effects area
        // and the cursor lies inside the row rectangle.
        int rowLeft  = width - PANEL_W + PAD;
        // The right edge is 7 px short of the full width to leave room for the scrollbar track.
        // This mirrors B_RIGHT in extractRenderState.
        int rowRight = rowLeft + (PANEL_W - PAD * 2 - 7);
        int scrolled = (int) effectsScrollPx;
        for (EffectRow row : effectRows) {
            int ry = row.logicalY - scrolled;
            // Rows that are only partly visible are not clickable. This matches the render loop,
            // which skips them too.
            if (ry < effectsAreaTop || ry + ROW_H > effectsAreaBottom) continue;
            if (mx >= rowLeft && mx < rowRight && my >= ry && my < ry + ROW_H) {
                EvmeRoConfig c = EvmeRoConfig.get();
                boolean cur = row.binding.getter.apply(c);
                row.binding.setter.accept(c, !cur);
                EvmeRoConfig.save();
                requestPreviewRegen();
                UiSounds.playClick();
                return true;
            }
        }

        // ── Style toggle (two flat cells) ───────────────────────────────
        if (styleTooltipRegion != null && styleTooltipRegion.hit(mx, my)) {
            EvmeRoConfig.get().overlayStyle = "Tooltip";
            EvmeRoConfig.save();
            requestPreviewRegen();
            UiSounds.playClick();
            return true;
        }
        if (styleF3Region != null && styleF3Region.hit(mx, my)) {
            EvmeRoConfig.get().overlayStyle = "F3 Debug";
            EvmeRoConfig.save();
            requestPreviewRegen();
            UiSounds.playClick();
            return true;
        }

        // ── Font size cells ──────────────────────────────────────────────
        for (int i = 0; i < fontScaleRegions.length; i++) {
            if (fontScaleRegions[i] != null && fontScaleRegions[i].hit(mx, my)) {
                EvmeRoConfig.get().overlayFontScale = FONT_SCALE_VALUES[i];
                EvmeRoConfig.save();
                requestPreviewRegen();
                UiSounds.playClick();
                return true;
            }
        }

        // ── Position grid ────────────────────────────────────────────────
        for (int i = 0; i < 9; i++) {
            if (positionRegions[i] != null && positionRegions[i].hit(mx, my)) {
                EvmeRoConfig.get().overlayPosition = POSITIONS[i];
                EvmeRoConfig.save();
                requestPreviewRegen();
                UiSounds.playClick();
                return true;
            }
        }

        // ── All On / All Off / Back ──────────────────────────────────────
        if (allOnRegion != null && allOnRegion.hit(mx, my)) {
            UiSounds.playClick();
            setAll(true);
            EvmeRoConfig.save();
            requestPreviewRegen();
            return true;
        }
        if (allOffRegion != null && allOffRegion.hit(mx, my)) {
            UiSounds.playClick();
            setAll(false);
            EvmeRoConfig.save();
            requestPreviewRegen();
            return true;
        }
        if (backRegion != null && backRegion.hit(mx, my)) {
            UiSounds.playClick();
            onClose();
            return true;
        }

        return super.mouseClicked(event, doubleClick);
    }

    // ─── Preview rendering ──────────────────────────────────────────────────

    private void requestPreviewRegen() {
        // Each call pushes the deadline 80 ms past the latest change. A burst of clicks therefore
        // yields one regen, run by tickPendingRegen during rendering.
        pendingRegenAt = System.nanoTime() + REGEN_DEBOUNCE_NANOS;
    }

    private void tickPendingRegen() {
        // Zero means no regen is pending. tickPendingRegen resets it to zero before regenerating,
        // so one request produces exactly one render.
        if (pendingRegenAt == 0) return;
        if (System.nanoTime() < pendingRegenAt) return;
        pendingRegenAt = 0;
        regeneratePreview();
    }

    /**
     * Render a synthetic default effects overlay on a gradient background and
     * upload the result as a texture. The image composition, PNG encoding and
     * decoding run on a worker thread; the main thread only registers the
     * decoded image with the Minecraft TextureManager.
     */
    private void regeneratePreview() {
        // The old texture is released and the size zeroed at once, so the panel shows "Loading
        // preview..." instead of a stale image while the worker runs.
        releasePreviewTexture();
        previewW = 0;
        previewH = 0;
        // The generation is captured before the async work starts; a completion whose number no
        // longer matches renderGeneration is stale.
        final long generation = ++renderGeneration;

        // Config values are snapshotted on the main thread so the worker renders one consistent
        // state, even if the user keeps clicking while it runs. customWatermark is the exception
        // and is read on the worker.
        final Map<String, Boolean> effectsSnap = EvmeRoConfig.get().exportEffects();
        final String styleSnap = EvmeRoConfig.get().overlayStyle;
        final String posSnap = EvmeRoConfig.get().overlayPosition;
        final float fontSnap = EvmeRoConfig.get().overlayFontScale;

        // Both sides are floored at 64 px, so a very small window still gets a usable image.
        int guiW = Math.max(64, width - PANEL_W - HEADER_H);
        int guiH = Math.max(64, height - HEADER_H - FOOTER_H - PAD * 2);

        // The texture is rendered at the GUI scale (clamped to 1-4x) and drawn
        // at GUI size, so the overlay text stays crisp on screen.
        final double guiScale = minecraft.getWindow().getGuiScale();
        // For example, a GUI scale of 2.5 gives ceil 3, so the image is rendered at 3x and blitted
        // at GUI size. The scale is clamped to 1..4 to bound image memory.
        final int supersample = Math.max(1, Math.min(4, (int) Math.ceil(guiScale)));

        // Composition, PNG encode and decode run off the render thread. On any exception the
        // preview stays empty and "Loading preview..." keeps showing until the next regen; nothing
        // is retried.
        CompletableFuture.runAsync(() -> {
            final NativeImage decoded;
            try {
                int targetW = Math.max(1, guiW * supersample);
                int targetH = Math.max(1, guiH * supersample);
                BufferedImage bg = makeBackground(targetW, targetH);

                ScreenshotProcessor.Metadata sample = new ScreenshotProcessor.Metadata(sampleData());
                ScreenshotProcessor.OverlayContent content =
                        ScreenshotProcessor.buildContentFor(sample, effectsSnap, EvmeRoConfig.get().customWatermark);
                // An empty overlay leaves the background unpainted, so the preview shows just the
                // gradient.
                if (!content.lines.isEmpty()) {
                    ScreenshotProcessor.drawOverlay(bg, content, styleSnap, posSnap, fontSnap);
                }

                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                ImageIO.write(bg, "png", baos);
                decoded = NativeImage.read(new ByteArrayInputStream(baos.toByteArray()));
            } catch (Exception e) {
                EvmeRoClient.LOGGER.error("Failed to regenerate default effects preview", e);
                return;
            }

            minecraft.execute(() -> {
                // A result is dropped, and its NativeImage closed, when the screen was left or a
                // newer regeneratePreview bumped renderGeneration. Only the latest request ever
                // registers a texture, so rapid regens cannot leave older images on screen or leak
                // them.
                if (minecraft.screen != this || generation != renderGeneration) {
                    try { decoded.close(); } catch (Exception ignored) {}
                    return;
                }
                releasePreviewTexture();
                previewW = guiW;
                previewH = guiH;
                previewTex = new DynamicTexture(() -> "evmero_default_effects_preview", decoded);
                // Each generation gets its own texture id, so a new texture never reuses the id of
                // one just released.
                previewTexId = Identifier.fromNamespaceAndPath("evmero", "default_effects/" + generation);
                minecraft.getTextureManager().register(previewTexId, previewTex);
            });
        });
    }

    private static BufferedImage makeBackground(int w, int h) {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        for (int y = 0; y < h; y++) {
            // The gradient runs from (40,70,110) at the top toward (140,170,200) at the bottom.
            // Every channel stays below 256.
            float t = (float) y / h;
            int r = (int) (40  + 100 * t);
            int gr = (int) (70 + 100 * t);
            int b = (int) (110 + 90  * t);
            g.setColor(new Color(r, gr, b));
            g.drawLine(0, y, w, y);
        }
        g.dispose();
        return img;
    }

    private static Map<String, String> sampleData() {
        Map<String, String> d = new LinkedHashMap<>();
        d.put("playerName", "Steve");
        d.put("health", "20/20");
        d.put("hunger", "20");
        d.put("xpLevel", "27");
        d.put("gameMode", "Survival");
        d.put("heldItem", "Diamond Sword");
        d.put("x", "150");
        d.put("y", "67");
        d.put("z", "-220");
        d.put("biome", "Plains");
        d.put("dimension", "Overworld");
        d.put("weather", "Clear");
        d.put("inGameTime", "Day 8, 15:30");
        d.put("moonPhase", "Full");
        d.put("difficulty", "Normal");
        d.put("worldName", "Sample World");
        d.put("mcVersion", "26.1");
        d.put("modCount", "42");
        d.put("shaderPack", "BSL_v8.2");
        d.put("resourcePack", "Faithful");
        d.put("resolution", "1920x1080");
        d.put("fps", "166");
        d.put("gpu", "RTX 4080");
        d.put("timestamp", "2026-04-08 16:01:00");
        return d;
    }

    private void releasePreviewTexture() {
        // Releasing is skipped only when there is nothing registered or minecraft isn't set yet.
        // Either way the fields are cleared.
        if (previewTexId != null && minecraft != null) {
            minecraft.getTextureManager().release(previewTexId);
        }
        previewTexId = null;
        previewTex = null;
    }

    // ─── Rendering ──────────────────────────────────────────────────────────

    @Override
    public void extractRenderState(GuiGraphicsExtractor ctx, int mouseX, int mouseY, float delta) {
        // The order matters. The scroll is ticked first, then the watermark field is moved to
        // match it, so the EditBox drawn by super.extractRenderState lines up with this frame's
        // rows.
        tickEffectsScroll();
        tickPendingRegen();
        applyWatermarkFieldPosition();
        extractTransparentBackground(ctx);
        EvmeRoConfig cfg = EvmeRoConfig.get();

        // Header
        ctx.fill(0, 0, this.width, HEADER_H, 0xFF000000);
        ctx.centeredText(this.font, "Default Effects", this.width / 2, 8, 0xFFFFFFFF);
        ctx.centeredText(this.font,
                "applied to new screenshots — open a pic in the gallery to customize",
                this.width / 2, 22, 0xFFAAAAAA);

        // Right controls panel
        int panelX = this.width - PANEL_W;
        ctx.fill(panelX, HEADER_H, this.width, this.height - FOOTER_H, 0xCC000000);
        ctx.fill(panelX - 1, HEADER_H, panelX, this.height - FOOTER_H, 0xFF333333);

        // Preview area
        int areaX = PAD;
        int areaY = HEADER_H + PAD;
        int areaW = this.width - PANEL_W - PAD * 3;
        int areaH = this.height - HEADER_H - FOOTER_H - PAD * 2;
        ctx.fill(areaX - 2, areaY - 2, areaX + areaW + 2, areaY + areaH + 2, 0xFF333333);
        ctx.fill(areaX, areaY, areaX + areaW, areaY + areaH, 0xFF111111);

        if (previewTexId != null && previewW > 0 && previewH > 0) {
            int imgX = areaX + (areaW - previewW) / 2;
            int imgY = areaY + (areaH - previewH) / 2;
            ctx.blit(previewTexId,
                    imgX, imgY, imgX + previewW, imgY + previewH,
                    0f, 1f, 0f, 1f);
        } else {
            ctx.centeredText(this.font, "Loading preview...",
                    areaX + areaW / 2, areaY + areaH / 2 - 4, 0xFFAAAAAA);
        }

        // ─── Top section labels & flat-coloured cells ─────────────────────
        //
        // The section labels are plain text rows. The "cells" underneath them
        // (style + font size + position) are hand-drawn rectangles with a
        // hover state.
        int rightX     = this.width - PANEL_W + PAD;
        int rowFullW   = PANEL_W - PAD * 2;
        int B_RIGHT    = rowFullW - 7; // toggle rows: leave a scroll-track gap on the far right

        // ── Style section ────────────────────────────────────────────────
        ctx.text(this.font, "Style", rightX, styleLabelY, 0xFFFCFC00);
        // Anything other than "F3 Debug" (case-insensitive), including null, shows Tooltip as
        // selected.
        boolean styleTooltipSel = !"F3 Debug".equalsIgnoreCase(cfg.overlayStyle);
        drawFlatCell(ctx, styleTooltipRegion, "Tooltip",  styleTooltipSel, mouseX, mouseY);
        drawFlatCell(ctx, styleF3Region,      "F3 Debug", !styleTooltipSel, mouseX, mouseY);

        // ── Font size 4-tile row ─────────────────────────────────────────
        ctx.text(this.font, "Font Size", rightX, fontLabelY, 0xFFFCFC00);
        int selectedFsIdx = closestFontScaleIndex(cfg.overlayFontScale);
        for (int i = 0; i < fontScaleRegions.length; i++) {
            drawFlatCell(ctx, fontScaleRegions[i], FONT_SCALE_LABELS[i],
                    i == selectedFsIdx, mouseX, mouseY);
        }

        // ── Position 3×3 grid ────────────────────────────────────────────
        ctx.text(this.font, "Position", rightX, positionLabelY, 0xFFFCFC00);
        // A null position highlights BottomLeft. An unknown value highlights no cell.
        String currentPos = (cfg.overlayPosition != null) ? cfg.overlayPosition : "BottomLeft";
        for (int i = 0; i < 9; i++) {
            Region cr = positionRegions[i];
            if (cr == null) continue;
            boolean sel = POSITIONS[i].equals(currentPos);
            drawFlatCell(ctx, cr, POSITION_LABELS[i], sel, mouseX, mouseY);
        }

        // ─── Scrollable effects area + scrollbar ─────────────────────────
        // Subtle tinted background so the scroll region stands out from the
        // surrounding panel.
        ctx.fill(rightX - 4, effectsAreaTop - 2,
                 rightX + rowFullW + 4, effectsAreaBottom + 2, 0x40000000);

        int scrolled = (int) effectsScrollPx;

        // Section labels with an "(enabled/total)" count.
        for (EffectSectionLabel sl : effectSectionLabels) {
            int ry = sl.logicalY - scrolled;
            // Labels are drawn only when inside the region, allowing 3 px of overhang at the
            // bottom.
            if (ry < effectsAreaTop || ry + SECTION_HEADER_H - 3 > effectsAreaBottom) continue;
            int enabled = 0;
            for (EffectBinding b : sl.bindings) {
                if (b.getter.apply(cfg)) enabled++;
            }
            String text = sl.title + " (" + enabled + "/" + sl.bindings.size() + ")";
            ctx.text(this.font, text, rightX, ry + 2, 0xFFFCFC00);
        }

        // Effect toggle rows — flat rects with tiny status indicator.
        for (EffectRow row : effectRows) {
            int ry = row.logicalY - scrolled;
            if (ry < effectsAreaTop || ry + ROW_H > effectsAreaBottom) continue;
            boolean hovered = mouseX >= rightX && mouseX < rightX + B_RIGHT
                    && mouseY >= ry && mouseY < ry + ROW_H;
            boolean active = row.binding.getter.apply(cfg);

            // Hover highlight
            if (hovered) {
                ctx.fill(rightX, ry, rightX + B_RIGHT, ry + ROW_H, 0x30FFFFFF);
            }

            // Tiny checkbox indicator on the left — an outlined square that's
            // filled when enabled.
            int boxSize = ROW_H - 6;  // 7 px
            int boxX = rightX + 3;
            int boxY = ry + (ROW_H - boxSize) / 2;
            int boxBorder = active ? 0xFF88FF88 : 0xFF777777;
            ctx.fill(boxX, boxY, boxX + boxSize, boxY + 1,            boxBorder);
            ctx.fill(boxX, boxY + boxSize - 1, boxX + boxSize, boxY + boxSize, boxBorder);
            ctx.fill(boxX, boxY, boxX + 1, boxY + boxSize,            boxBorder);
            ctx.fill(boxX + boxSize - 1, boxY, boxX + boxSize, boxY + boxSize, boxBorder);
            if (active) {
                // Fill the checkbox
                ctx.fill(boxX + 2, boxY + 2, boxX + boxSize - 2, boxY + boxSize - 2, 0xFF55FF55);
            }

            // Label text
            int labelX = boxX + boxSize + 5;
            int labelColor = active ? 0xFFFFFFFF : 0xFF888888;
            ctx.text(this.font, row.binding.label, labelX, ry + 3, labelColor);
        }

        // Render scrollbar on the far right edge of the effects area if content overflows
        int viewportH = effectsAreaBottom - effectsAreaTop;
        if (effectsContentHeight > viewportH) {
            int trackX = this.width - SCROLLBAR_INSET - SCROLLBAR_W;
            int trackY0 = effectsAreaTop;
            int trackY1 = effectsAreaBottom;
            int trackH = trackY1 - trackY0;
            // Track background
            ctx.fill(trackX, trackY0, trackX + SCROLLBAR_W, trackY1, 0x40FFFFFF);
            // Thumb
            int handleH = Math.max(16, (int) ((float) viewportH / effectsContentHeight * trackH));
            int scrollRange = effectsContentHeight - viewportH;
            // The thumb's Y is the scroll fraction times the free track length. This must match
            // mouseClicked and mouseDragged.
            int handleY = trackY0 + (scrollRange > 0
                    ? (int) ((effectsScrollPx / scrollRange) * (trackH - handleH))
                    : 0);
            ctx.fill(trackX, handleY, trackX + SCROLLBAR_W, handleY + handleH, 0xFFCCCCCC);
        }

        // Draw the watermark section label (the field itself is a widget so it
        // repositions automatically via setY)
        int wmLabelTopY = wmLabelY - scrolled;
        if (wmLabelTopY >= effectsAreaTop && wmLabelTopY + 9 <= effectsAreaBottom) {
            ctx.text(this.font, "Custom text", rightX, wmLabelTopY, 0xFFFCFC00);
        }
        // Background behind the EditBox widget (only if visible).
        int wmFieldTopY = wmFieldLogicalY - scrolled;
        if (wmFieldTopY >= effectsAreaTop && wmFieldTopY + 12 <= effectsAreaBottom) {
            ctx.fill(rightX, wmFieldTopY, rightX + rowFullW, wmFieldTopY + 12, 0x30FFFFFF);
        }

        // ─── All On / All Off / Back (flat-coloured, drawn last so they sit
        //     on top of anything that may have scrolled under them). ─────────
        drawFlatButton(ctx, allOnRegion,  "All On",  /*primary=*/false, mouseX, mouseY);
        drawFlatButton(ctx, allOffRegion, "All Off", /*primary=*/false, mouseX, mouseY);
        drawFlatButton(ctx, backRegion,   "Back",    /*primary=*/false, mouseX, mouseY);

        // Footer
        int footerY = this.height - FOOTER_H;
        ctx.fill(0, footerY, this.width, this.height, 0xFF000000);
        ctx.fill(0, footerY, this.width, footerY + 1, 0xFF333333);
        long enabledCount = countEnabled(cfg);
        long totalCount = totalBindings();
        String hint = enabledCount + " of " + totalCount + " effects enabled"
                + "  •  Style: " + cfg.overlayStyle + "  •  Position: " + cfg.overlayPosition;
        ctx.centeredText(this.font, hint, this.width / 2, footerY + 8, 0xFF888888);

        super.extractRenderState(ctx, mouseX, mouseY, delta);
    }

    /**
     * Nearest discrete slot in FONT_SCALE_VALUES for a stored config value.
     * Used to light up the closest cell when the stored value doesn't match
     * one of the slots exactly.
     */
    private static int closestFontScaleIndex(float value) {
        int best = 0;
        float bestDelta = Math.abs(FONT_SCALE_VALUES[0] - value);
        for (int i = 1; i < FONT_SCALE_VALUES.length; i++) {
            float d = Math.abs(FONT_SCALE_VALUES[i] - value);
            if (d < bestDelta) { bestDelta = d; best = i; }
        }
        return best;
    }

    /**
     * Hand-drawn flat-coloured cell with a centred label, used by the
     * Style/Font/Position sections instead of widgets.
     */
    private void drawFlatCell(GuiGraphicsExtractor ctx, Region r, String label, boolean selected,
                              int mouseX, int mouseY) {
        if (r == null) return;
        boolean hovered = r.hit(mouseX, mouseY);
        int bg;
        if (selected)  bg = 0x60FFFFFF;              // bright white tint
        else if (hovered) bg = 0x30FFFFFF;           // light white tint
        else              bg = 0x18FFFFFF;           // faint neutral
        ctx.fill(r.x, r.y, r.x + r.w, r.y + r.h, bg);

        int textColor;
        if (selected)  textColor = 0xFFFFFFFF;
        else if (hovered) textColor = 0xFFFFFFFF;
        else              textColor = 0xFFBBBBBB;

        int textY = r.y + (r.h - 8) / 2;
        ctx.centeredText(this.font, label, r.x + r.w / 2, textY, textColor);
    }

    /** Flat-coloured button styled like drawFlatCell, with a hover tint only. */
    private void drawFlatButton(GuiGraphicsExtractor ctx, Region r, String label, boolean primary,
                                int mouseX, int mouseY) {
        if (r == null) return;
        boolean hovered = r.hit(mouseX, mouseY);
        int bg;
        if (hovered) bg = 0x40FFFFFF;
        else         bg = 0x18FFFFFF;
        ctx.fill(r.x, r.y, r.x + r.w, r.y + r.h, bg);

        int textColor = hovered ? 0xFFFFFFFF : 0xFFDDDDDD;
        int textY = r.y + (r.h - 8) / 2;
        ctx.centeredText(this.font, label, r.x + r.w / 2, textY, textColor);
    }

    private static long countEnabled(EvmeRoConfig cfg) {
        long n = 0;
        for (EffectGroup group : EFFECT_GROUPS) {
            for (EffectBinding binding : group.bindings) {
                if (binding.getter.apply(cfg)) n++;
            }
        }
        return n;
    }

    private static long totalBindings() {
        long n = 0;
        for (EffectGroup group : EFFECT_GROUPS) n += group.bindings.size();
        return n;
    }

    @Override
    public boolean keyPressed(KeyEvent ev) {
        // Escape always goes back to the parent screen.
        if (ev.key() == GLFW.GLFW_KEY_ESCAPE) {
            onClose();
            return true;
        }
        return super.keyPressed(ev);
    }

    @Override
    public void onClose() {
        EvmeRoConfig.save();
        releasePreviewTexture();
        minecraft.setScreen(parent);
    }

    @Override public boolean isPauseScreen() { return false; }

    // ─── Value types ────────────────────────────────────────────────────────

    private static record EffectBinding(
            String label,
            Function<EvmeRoConfig, Boolean> getter,
            BiConsumer<EvmeRoConfig, Boolean> setter
    ) {}

    private static record EffectGroup(String title, List<EffectBinding> bindings) {}

    /** Pre-created effect toggle row. `logicalY` is the row's Y position
     *  in scroll-space — the effective screen Y is `logicalY - (int) scrollPx`. */
    private static record EffectRow(EffectBinding binding, int logicalY) {}

    /** Pre-created section label with a snapshot of the bindings in that group
     *  so it can re-compute the "(N/M)" count each frame. */
    private static record EffectSectionLabel(String title, int logicalY, List<EffectBinding> bindings) {}
}
