/*
 * Shows one screenshot file as a scaled preview with its overlay effects applied, beside a
 * right-hand panel for toggling effects and choosing style, font size, position and custom text,
 * with upload, copy, delete and back actions. init loads the file's sidecar settings, starts an
 * asynchronous preview render and lays out fixed hit regions plus a scrolling effects stack
 * measured in unscrolled logical y values. Every frame, extractRenderState eases the scroll
 * offset, fires any debounced preview regeneration, and draws from those regions. Each settings
 * change calls saveSidecar and then requestPreviewRegen, so the JSON on disk and the preview
 * follow the same values. Background render results are accepted on the client thread only while
 * this screen is shown and the generation counter still matches.
 */
package com.evmero.ui;

import com.mojang.blaze3d.platform.NativeImage;
import com.evmero.EvmeRoClient;
import com.evmero.config.EvmeRoConfig;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

import org.lwjgl.glfw.GLFW;

/**
 * Full-featured viewer/editor for a previously-captured screenshot.
 * Left area shows a live preview with all overlay effects + style applied.
 * Right panel lets the user toggle effects, pick overlay style/position,
 * type a custom watermark, upload, copy, delete, navigate.
 *
 * Overflow handling: effect toggles + custom watermark input live in a clipped
 * scroll region (right panel). A thin scrollbar on the right edge of the viewport
 * lets users drag/scroll through all toggles.
 */
public class ScreenshotViewerScreen extends Screen {

    /**
     * One shared Gson instance; loadSidecar and saveSidecar both parse the sidecar as an untyped
     * Map, so JSON numbers come back as Double and objects come back as nested maps.
     */
    private static final com.google.gson.Gson GSON = new com.google.gson.Gson();

    /**
     * Heights of the black header and footer bands. The preview area and the right panel both fill
     * the space between them.
     */
    private static final int HEADER_H = 28;
    private static final int FOOTER_H = 24;
    /**
     * Width of the right panel. The preview area width is always derived as width - PANEL_W - 3 *
     * PAD, both here and in regeneratePreview.
     */
    private static final int PANEL_W = 200;
    private static final int PAD = 12;
    /**
     * Each effect row advances the logical y by ROW_H + ROW_GAP = 14 pixels, and each section adds
     * SECTION_HEADER_H before its rows and SECTION_GAP after them.
     */
    private static final int ROW_H = 13;
    private static final int ROW_GAP = 1;
    private static final int SECTION_HEADER_H = 12;
    private static final int SECTION_GAP = 4;
    /**
     * The scrollbar track starts at x = width - SCROLLBAR_INSET - SCROLLBAR_W, so it sits in the
     * last 5 pixels of the panel. Row hit areas subtract both values so they stop short of the
     * track.
     */
    private static final int SCROLLBAR_W = 3;
    private static final int SCROLLBAR_INSET = 2;

    /**
     * Index i is placed at grid row i / 3 and column i % 3 in init, and the same index picks the
     * arrow in POSITION_LABELS. The two arrays must keep the same order. The chosen string is what
     * goes into the sidecar and to ScreenshotProcessor.
     */
    private static final String[] POSITIONS = {
        "TopLeft", "TopCenter", "TopRight",
        "MiddleLeft", "MiddleCenter", "MiddleRight",
        "BottomLeft", "BottomCenter", "BottomRight"
    };
    private static final String[] POSITION_LABELS = {
        "↖", "↑", "↗", "←", "•", "→", "↙", "↓", "↘"
    };

    /**
     * The keys are the effect-map keys written to the sidecar and passed to ScreenshotProcessor.
     * List order sets the top-to-bottom order of the scroll stack: 5 sections holding 23 rows in
     * total.
     */
    private static final List<EffectSection> EFFECT_SECTIONS = List.of(
        new EffectSection("Player", List.of(
            new EffectSpec("showPlayerName", "Player Name"),
            new EffectSpec("showHealthHunger", "Health & Hunger"),
            new EffectSpec("showXpLevel", "XP Level"),
            new EffectSpec("showGameMode", "Game Mode"),
            new EffectSpec("showHeldItem", "Held Item")
        )),
        new EffectSection("World", List.of(
            new EffectSpec("showCoords", "Coordinates"),
            new EffectSpec("obfuscateCoords", "Hide Coords"),
            new EffectSpec("showBiome", "Biome"),
            new EffectSpec("showDimension", "Dimension"),
            new EffectSpec("showWeather", "Weather"),
            new EffectSpec("showInGameTime", "Game Time"),
            new EffectSpec("showMoonPhase", "Moon Phase"),
            new EffectSpec("showDifficulty", "Difficulty"),
            new EffectSpec("showWorldName", "World/Server")
        )),
        new EffectSection("Setup", List.of(
            new EffectSpec("showMinecraftVersion", "MC Version"),
            new EffectSpec("showModCount", "Mod Count"),
            new EffectSpec("showShaderPack", "Shaders"),
            new EffectSpec("showResourcePack", "Resources"),
            new EffectSpec("showResolution", "Resolution")
        )),
        new EffectSection("Performance", List.of(
            new EffectSpec("showFps", "FPS"),
            new EffectSpec("showGpuName", "GPU Name")
        )),
        new EffectSection("Watermark", List.of(
            new EffectSpec("showTimestamp", "Timestamp"),
            new EffectSpec("showModWatermark", "Watermark")
        ))
    );

    /**
     * Parallel to FONT_SCALE_LABELS and fontScaleRegions by index. A stored scale that is not in
     * this list is still highlighted, using the nearest entry through closestFontScaleIndex.
     */
    private static final float[] FONT_SCALE_VALUES = { 0.75f, 1.00f, 1.25f, 1.50f };
    private static final String[] FONT_SCALE_LABELS = { "Small", "Normal", "Large", "XL" };

    /**
     * The screen that onClose returns to.
     */
    private final Screen parent;
    /**
     * Replaced by navigateTo. Every processing, sidecar and footer call reads from it.
     */
    private File currentFile;
    private final File screenshotsRoot;
    /**
     * Files that the arrows and arrow keys move through. siblingIndex points into this list and is
     * not checked against it in the constructor.
     */
    private List<File> siblings = new ArrayList<>();
    private int siblingIndex = 0;

    private String customWatermark = "";
    /**
     * The text field is kept at y = -9999 whenever its row is scrolled out of the viewport, so it
     * is neither drawn nor clickable outside the clipped area.
     */
    private net.minecraft.client.gui.components.EditBox watermarkField;
    // Layout positions (logical, i.e. pre-scroll). Watermark label sits in the
    // clipped effects stack so it scrolls; the EditBox widget is manually
    // positioned so we can show/hide based on the scroll offset.
    private int wmLabelLogicalY;
    private int wmFieldLogicalY;

    /**
     * The "data" object from the sidecar, passed to ScreenshotProcessor as Metadata. loadSidecar
     * replaces it wholesale rather than merging into it.
     */
    private Map<String, String> metadata = new LinkedHashMap<>();
    /**
     * Keyed by EffectSpec.key. A key that is missing is read as off everywhere through
     * getOrDefault(false).
     */
    private Map<String, Boolean> effects = new LinkedHashMap<>();
    private String style = "Tooltip";
    private String position = "BottomLeft";
    /**
     * Matched to the nearest FONT_SCALE_VALUES entry only for highlighting. The exact stored value
     * is what the processor receives.
     */
    private float fontScale = 1.0f;

    private Identifier previewTexId;
    private DynamicTexture previewTex;
    private int previewW, previewH;
    /**
     * Incremented on each regeneratePreview call. An asynchronous result whose captured generation
     * no longer equals this value is discarded.
     */
    private long renderGeneration = 0;
    /**
     * Zero means no regeneration is pending. Otherwise it holds the System.nanoTime deadline after
     * which tickPendingRegen rebuilds the preview.
     */
    private long pendingRegenAt = 0;
    /**
     * 80 ms expressed in nanoseconds.
     */
    private static final long REGEN_DEBOUNCE_NANOS = 80_000_000L;

    private final List<EffectRow> effectRows = new ArrayList<>();
    private final List<EffectSectionLabel> effectSectionLabels = new ArrayList<>();
    /**
     * effectsScrollPx is the offset that is actually drawn. Wheel input moves only
     * effectsTargetScrollPx, and tickEffectsScroll eases the drawn offset toward it each frame.
     */
    private float effectsScrollPx = 0.0f;
    private float effectsTargetScrollPx = 0.0f;
    private static final float SCROLL_LERP = 0.3f;
    /**
     * Total logical height of the scroll stack; with the five sections above it works out to 436
     * pixels (see init).
     */
    private int effectsContentHeight = 0;
    private int effectsAreaTop = 0;
    private int effectsAreaBottom = 0;
    /**
     * Set by a press on the scrollbar and cleared on release. dragHandleOffset keeps the grab
     * point inside the handle while dragging.
     */
    private boolean draggingScrollbar = false;
    private int dragHandleOffset = 0;

    // Label Y positions for the style, font size and position groups.
    private int styleLabelY;
    /**
     * These are screen y values; the three label groups sit above the scroll area and do not
     * scroll.
     */
    private int fontLabelY;
    private int positionLabelY;

    private Region styleTooltipRegion;
    private Region styleF3Region;

    /**
     * Indices match FONT_SCALE_VALUES and POSITIONS. Both arrays are refilled on every init.
     */
    private final Region[] fontScaleRegions = new Region[FONT_SCALE_VALUES.length];
    private final Region[] positionRegions = new Region[9];

    private Region uploadRegion;
    private Region copyRegion;
    private Region deleteRegion;
    private Region backRegion;
    private Region prevRegion;
    private Region nextRegion;

    /**
     * A null siblings list becomes an empty list, which turns off the navigation regions and the
     * arrow-key navigation.
     */
    public ScreenshotViewerScreen(Screen parent, File screenshotFile, File screenshotsRoot,
                                  List<File> siblings, int siblingIndex) {
        super(Component.literal("Screenshot Viewer"));
        this.parent = parent;
        this.currentFile = screenshotFile;
        this.screenshotsRoot = screenshotsRoot;
        this.siblings = siblings != null ? siblings : new ArrayList<>();
        this.siblingIndex = siblingIndex;
    }

    public ScreenshotViewerScreen(Screen parent, File screenshotFile, File screenshotsRoot) {
        // Without a sibling list, navigation is off and the index is 0.
        this(parent, screenshotFile, screenshotsRoot, null, 0);
    }

    public ScreenshotViewerScreen(Screen parent, File screenshotFile) {
        this(parent, screenshotFile, inferRoot(screenshotFile));
    }

    /**
     * Picks the folder that is passed to ScreenshotStorage.deletePair. If the file's folder is
     * named "screenshots" (in any letter case), that folder is returned. Otherwise the grandparent
     * is returned, falling back to the parent. For example, shots/sub/a.png gives shots. A null
     * file or a file with no parent gives null.
     */
    private static File inferRoot(File png) {
        if (png == null) return null;
        File parent = png.getParentFile();
        if (parent == null) return null;
        if ("screenshots".equalsIgnoreCase(parent.getName())) return parent;
        File grand = parent.getParentFile();
        return grand != null ? grand : parent;
    }

    @Override
    protected void init() {
        // Settings are loaded before the first preview request, so that render already uses the
        // sidecar values. loadSidecar merges effects into the existing map rather than clearing
        // it, so values set before a later init are kept unless the sidecar overrides them.
        loadSidecar();
        regeneratePreview();

        effectRows.clear();
        effectSectionLabels.clear();

        // btnW is 176 and rightX is width - 188, leaving PAD on both sides inside the 200-pixel
        // panel.
        int btnW = PANEL_W - PAD * 2;
        int rightX = this.width - PANEL_W + PAD;
        int y = HEADER_H + 12;

        // Style row — the two options are shown as flat hard-edged cells
        // side by side. Selection is conveyed just by the translucent white
        // fill, no accent border.
        styleLabelY = y; y += 11;
        int styleH = 16;
        // halfW = (176 - 3) / 2 = 86. The F3 cell is right-aligned at offset 90, leaving a 4-pixel
        // gap between the two cells.
        int halfW = (btnW - 3) / 2;
        styleTooltipRegion = new Region(rightX, y, halfW, styleH);
        styleF3Region = new Region(rightX + btnW - halfW, y, halfW, styleH);
        y += styleH + 8;

        // Font scale row — 4 flat cells across
        fontLabelY = y; y += 11;
        int fsCellGap = 2;
        // (176 - 2 * 3) / 4 = 42, so the cells start at offsets 0, 44, 88 and 132 and end at 174,
        // leaving 2 pixels spare.
        int fsCellW = (btnW - fsCellGap * (FONT_SCALE_VALUES.length - 1)) / FONT_SCALE_VALUES.length;
        for (int i = 0; i < FONT_SCALE_VALUES.length; i++) {
            int fx = rightX + i * (fsCellW + fsCellGap);
            fontScaleRegions[i] = new Region(fx, y, fsCellW, styleH);
        }
        y += styleH + 10;

        // Position row — 3x3 flat cells, smaller & centered
        positionLabelY = y; y += 11;
        int cellW = 30;
        int cellH = 14;
        int cellGap = 3;
        int gridW = cellW * 3 + cellGap * 2;
        // gridW = 3 * 30 + 2 * 3 = 96, so the grid is centred 40 pixels in from rightX.
        int gridX = rightX + (btnW - gridW) / 2;
        for (int i = 0; i < 9; i++) {
            int row = i / 3;
            int col = i % 3;
            int cx = gridX + col * (cellW + cellGap);
            int cy = y + row * (cellH + cellGap);
            positionRegions[i] = new Region(cx, cy, cellW, cellH);
        }
        // Skips the grid height (3 * 14 + 2 * 3 = 48) plus a 10-pixel gap. From HEADER_H + 12 =
        // 40, the running y reaches 181 here, and that becomes effectsAreaTop.
        y += 3 * cellH + 2 * cellGap + 10;

        int actionBtnH = 18;
        int actionGap = 3;

        // Lay out actions from the bottom up (action bar anchored at footer)
        int backY = this.height - FOOTER_H - actionBtnH - 4;
        // The buttons are stacked upward from the footer. At height 480, back is at 434, delete at
        // 408, copy at 387 and upload at 366.
        int deleteY = backY - actionBtnH - 8;

        int copyY = deleteY - actionBtnH - actionGap;
        int uploadY = copyY - actionBtnH - actionGap;

        // Actions (fixed, not scrollable)
        uploadRegion = new Region(rightX, uploadY, btnW, actionBtnH);
        copyRegion = new Region(rightX, copyY, btnW, actionBtnH);
        deleteRegion = new Region(rightX, deleteY, btnW, actionBtnH);
        backRegion = new Region(rightX, backY, btnW, actionBtnH);

        // Clipped scroll region: effect toggles + custom watermark.
        effectsAreaTop = y;
        // The scroll viewport runs from the end of the position grid to 6 pixels above Upload. At
        // height 480 that is 181 to 360, a viewport of 179 pixels. A short window can make the
        // viewport zero or negative.
        effectsAreaBottom = uploadY - 6;

        // Logical y values ignore scrolling. The screen y of any row is logicalY minus the current
        // integer scroll offset.
        int logicalY = effectsAreaTop + 2;
        for (EffectSection section : EFFECT_SECTIONS) {
            effectSectionLabels.add(new EffectSectionLabel(section.title, logicalY, section.entries));
            logicalY += SECTION_HEADER_H;
            for (EffectSpec spec : section.entries) {
                effectRows.add(new EffectRow(spec, logicalY));
                logicalY += ROW_H + ROW_GAP;
            }
            logicalY += SECTION_GAP;
        }

        // "Custom text" input — part of the scrolling stack
        logicalY += 2;
        wmLabelLogicalY = logicalY;
        logicalY += 12;
        wmFieldLogicalY = logicalY;
        logicalY += 14;
        logicalY += 4;
        // 2 + five sections (5 * 16 + 23 * 14 = 402) + 2 + 12 + 14 + 4 = 436. Against a 179-pixel
        // viewport, that gives a maximum scroll of 257.
        effectsContentHeight = logicalY - effectsAreaTop;

        // Custom watermark — flat borderless text field
        watermarkField = new net.minecraft.client.gui.components.EditBox(
            this.font, rightX + 2, -9999, btnW - 4, 12, Component.literal("Custom watermark text"));
        // The value is set before the responder is installed, so filling in the stored text does
        // not trigger a save or a regeneration.
        watermarkField.setMaxLength(200);
        watermarkField.setValue(customWatermark);
        // Every edit rewrites the sidecar immediately, while the preview request is debounced, so
        // typing quickly results in a single render.
        watermarkField.setResponder(v -> {
            customWatermark = v;
            saveSidecar();
            requestPreviewRegen();
        });
        watermarkField.setBordered(false);
        addRenderableWidget(watermarkField);

        // Prev / next navigation buttons straddling the viewer area
        if (siblings.size() > 1) {
            // These numbers repeat the preview area computed in regeneratePreview and
            // extractRenderState, so the arrows sit inside the preview box and overlap the image.
            final int navAreaX = PAD;
            final int navAreaY = HEADER_H + 12;
            final int navAreaW = this.width - PANEL_W - PAD * 3;
            final int navAreaH = this.height - HEADER_H - FOOTER_H - PAD * 2;
            final int arrowW = 20;
            final int arrowH = 32;
            final int arrowY = navAreaY + (navAreaH - arrowH) / 2;
            // plain hit regions rather than vanilla buttons
            prevRegion = new Region(navAreaX, arrowY, arrowW, arrowH);
            // Prev sits flush with the left edge of the preview box and next with its right edge,
            // both centred vertically. With a single file they stay null, and clicks and drawing
            // skip them.
            nextRegion = new Region(navAreaX + navAreaW - arrowW, arrowY, arrowW, arrowH);
        } else {
            prevRegion = null;
            nextRegion = null;
        }

        // After a resize, the viewport or content height can change while the old offset is kept,
        // so the offset is clamped before the field is placed from it.
        clampEffectsScroll();
        applyWatermarkFieldPosition();
    }

    // -------------------------------------------------------------------------
    // Scroll
    // -------------------------------------------------------------------------
    private void clampEffectsScroll() {
        // Both the target and the drawn offset are limited to 0..(content - viewport). For
        // example, 436 - 179 gives 257. When the content fits, both are forced to 0.
        int viewport = Math.max(0, effectsAreaBottom - effectsAreaTop);
        int max = Math.max(0, effectsContentHeight - viewport);
        if (effectsTargetScrollPx < 0) effectsTargetScrollPx = 0;
        if (effectsTargetScrollPx > max) effectsTargetScrollPx = max;
        if (effectsScrollPx < 0) effectsScrollPx = 0;
        if (effectsScrollPx > max) effectsScrollPx = max;
    }

    /**
     * The field is shown only when all 12 pixels of it fit inside the viewport. It is called after
     * every scroll change and once per frame so it follows the eased offset.
     */
    private void applyWatermarkFieldPosition() {
        if (watermarkField == null) return;
        int scroll = (int) effectsScrollPx;
        int fieldY = wmFieldLogicalY - scroll;
        boolean visible = fieldY >= effectsAreaTop && fieldY + 12 <= effectsAreaBottom;
        if (visible) {
            watermarkField.setY(fieldY);
        } else {
            watermarkField.setY(-9999);
        }
    }

    /**
     * Each call closes 30% of the remaining gap. For example, a gap of 30 moves by 9, then 6.3,
     * and so on, until the gap is under half a pixel and the offset snaps to the target.
     */
    private boolean tickEffectsScroll() {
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
        // Any wheel event at or right of the panel edge scrolls the effects stack, including over
        // the style and action cells. One notch (v = 1) moves the target up by 30 pixels, and the
        // visible offset follows over the next frames.
        int panelX = this.width - PANEL_W;
        if (mx >= panelX) {
            effectsTargetScrollPx -= (float) (v * 30.0);
            clampEffectsScroll();
            applyWatermarkFieldPosition();
            return true;
        }
        return super.mouseScrolled(mx, my, h, v);
    }

    /**
     * Maps the handle's top edge to a fraction of the scroll range. Both the target and the drawn
     * offset are set, so the list tracks the cursor without easing. With a 179-pixel viewport and
     * 436 of content, the handle is 73 pixels, handleRange is 106 and the scroll range is 257. A
     * handle top 53 pixels down gives fraction 0.5 and scroll 128.5.
     */
    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dx, double dy) {
        if (draggingScrollbar) {
            int viewport = effectsAreaBottom - effectsAreaTop;
            if (effectsContentHeight > viewport) {
                int trackH = effectsAreaBottom - effectsAreaTop;
                int handleH = Math.max(16, (int) ((float) viewport / effectsContentHeight * trackH));
                int scrollRange = effectsContentHeight - viewport;
                int handleRange = trackH - handleH;
                int newHandleY = (int) (event.y() - dragHandleOffset);
                if (handleRange > 0) {
                    float frac = (float) (newHandleY - effectsAreaTop) / handleRange;
                    float newScroll = Math.max(0.0f, Math.min(1.0f, frac)) * scrollRange;
                    effectsTargetScrollPx = newScroll;
                    effectsScrollPx = newScroll;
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
        // Releasing ends any scrollbar drag and consumes the event, even when it happens outside
        // the panel.
        if (draggingScrollbar) {
            draggingScrollbar = false;
            return true;
        }
        return super.mouseReleased(event);
    }

    // -------------------------------------------------------------------------
    // Click handling
    // -------------------------------------------------------------------------
    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // The checks below run in priority order and the first hit returns. The navigation arrows
        // come first because they lie over the preview, then the scrollbar, effect rows, style,
        // font, position and finally the action buttons.
        double mx = event.x();
        double my = event.y();
        // A click off the custom text field ends typing there, so the arrows navigate again.
        if (watermarkField != null && !watermarkField.isMouseOver(mx, my)) setFocused(null);

        // Prev/next navigation
        if (prevRegion != null && prevRegion.hit(mx, my) && siblingIndex > 0) {
            // Clicking a disabled arrow (at the first or last file) does not return here and falls
            // through to the later checks.
            UiSounds.playClick();
            navigateTo(siblingIndex - 1);
            return true;
        }
        if (nextRegion != null && nextRegion.hit(mx, my) && siblingIndex < siblings.size() - 1) {
            UiSounds.playClick();
            navigateTo(siblingIndex + 1);
            return true;
        }

        // Scrollbar drag/click
        int viewport = effectsAreaBottom - effectsAreaTop;
        // The scrollbar reacts only when the content overflows the viewport, using the same handle
        // geometry as mouseDragged and the draw code.
        if (effectsContentHeight > viewport) {
            int trackX = this.width - SCROLLBAR_INSET - SCROLLBAR_W;
            if (mx >= trackX && mx < trackX + SCROLLBAR_W
                && my >= effectsAreaTop && my < effectsAreaBottom) {
                int trackH = effectsAreaBottom - effectsAreaTop;
                int handleH = Math.max(16, (int) ((float) viewport / effectsContentHeight * trackH));
                int scrollRange = effectsContentHeight - viewport;
                int handleRange = trackH - handleH;
                int handleY = effectsAreaTop + (scrollRange > 0
                    ? (int) (effectsScrollPx / scrollRange * handleRange) : 0);
                // A press on the handle starts dragging and keeps the grab offset. A press
                // elsewhere on the track jumps so the handle centre lands under the cursor, then
                // drags from that centre.
                if (my >= handleY && my < handleY + handleH) {
                    draggingScrollbar = true;
                    dragHandleOffset = (int) (my - handleY);
                } else {
                    int newHandleY = (int) (my - handleH / 2);
                    if (handleRange > 0) {
                        float frac = (float) (newHandleY - effectsAreaTop) / handleRange;
                        float newScroll = Math.max(0.0f, Math.min(1.0f, frac)) * scrollRange;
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

        // Effect rows
        int rightX = this.width - PANEL_W + PAD;
        // Only rows lying entirely inside the viewport can be clicked, matching the rows that are
        // drawn. The hit width stops short of the scrollbar track.
        int rowW = PANEL_W - PAD * 2 - SCROLLBAR_W - SCROLLBAR_INSET - 2;
        int scroll = (int) effectsScrollPx;
        for (EffectRow row : effectRows) {
            int y = row.logicalY - scroll;
            if (y < effectsAreaTop || y + ROW_H > effectsAreaBottom) continue;
            if (mx >= rightX && mx < rightX + rowW && my >= y && my < y + ROW_H) {
                // A missing key counts as off, so the first click turns the effect on and stores
                // an explicit true.
                boolean cur = effects.getOrDefault(row.spec.key, false);
                effects.put(row.spec.key, !cur);
                saveSidecar();
                requestPreviewRegen();
                UiSounds.playClick();
                return true;
            }
        }

        // Style flat cells
        if (styleTooltipRegion != null && styleTooltipRegion.hit(mx, my)) {
            // Only these two style strings are ever written. The draw code treats any value other
            // than "F3 Debug" (ignoring letter case) as Tooltip.
            style = "Tooltip";
            saveSidecar();
            requestPreviewRegen();
            UiSounds.playClick();
            return true;
        }
        if (styleF3Region != null && styleF3Region.hit(mx, my)) {
            style = "F3 Debug";
            saveSidecar();
            requestPreviewRegen();
            UiSounds.playClick();
            return true;
        }

        // Font scale cells
        for (int i = 0; i < fontScaleRegions.length; i++) {
            // The exact table value replaces any off-list scale that was loaded from the sidecar.
            if (fontScaleRegions[i] != null && fontScaleRegions[i].hit(mx, my)) {
                fontScale = FONT_SCALE_VALUES[i];
                saveSidecar();
                requestPreviewRegen();
                UiSounds.playClick();
                return true;
            }
        }

        // Position cells
        for (int i = 0; i < 9; i++) {
            // The cell index selects the matching POSITIONS string.
            if (positionRegions[i] != null && positionRegions[i].hit(mx, my)) {
                position = POSITIONS[i];
                saveSidecar();
                requestPreviewRegen();
                UiSounds.playClick();
                return true;
            }
        }

        // The action buttons sit outside the scroll region, so they are tested against fixed
        // regions with no scroll offset.
        if (uploadRegion != null && uploadRegion.hit(mx, my)) {
            UiSounds.playClick();
            triggerUpload();
            return true;
        }
        if (copyRegion != null && copyRegion.hit(mx, my)) {
            UiSounds.playClick();
            triggerCopy();
            return true;
        }
        if (deleteRegion != null && deleteRegion.hit(mx, my)) {
            UiSounds.playClick();
            triggerDelete();
            return true;
        }
        if (backRegion != null && backRegion.hit(mx, my)) {
            UiSounds.playClick();
            onClose();
            return true;
        }

        return super.mouseClicked(event, doubleClick);
    }

    /**
     * Upload is skipped while the uploader is busy. A processing failure is logged and handed to
     * UploaderHub as a null image, so the footer shows it as failed.
     */
    private void triggerUpload() {
        // The image is processed here on the calling thread, using the same settings as the
        // preview, before it is handed to UploaderHub.
        if (com.evmero.upload.UploaderHub.isBusy()) return;
        try {
            var img = com.evmero.upload.ScreenshotProcessor.process(
                currentFile,
                new com.evmero.upload.ScreenshotProcessor.Metadata(metadata),
                effects, style, position, fontScale, customWatermark);
            com.evmero.upload.UploaderHub.uploadToCatbox(img, link -> {});
        } catch (Exception e) {
            EvmeRoClient.LOGGER.error("Upload-side processing failed", e);
            com.evmero.upload.UploaderHub.uploadToCatbox(() -> null, link -> {});
        }
    }

    /**
     * Follows triggerUpload. A processing failure is logged and passes a producer that yields null
     * to the clipboard call.
     */
    private void triggerCopy() {
        if (com.evmero.upload.UploaderHub.isBusy()) return;
        try {
            var img = com.evmero.upload.ScreenshotProcessor.process(
                currentFile,
                new com.evmero.upload.ScreenshotProcessor.Metadata(metadata),
                effects, style, position, fontScale, customWatermark);
            com.evmero.upload.UploaderHub.copyImageToClipboard(img, ok -> {});
        } catch (Exception e) {
            EvmeRoClient.LOGGER.error("Copy-side processing failed", e);
            com.evmero.upload.UploaderHub.copyImageToClipboard(() -> null, ok -> {});
        }
    }

    private void triggerDelete() {
        // Passes currentFile and the inferred or supplied root, which may be null, then closes, so
        // the preview texture is released and the parent screen is shown again.
        com.evmero.upload.ScreenshotStorage.deletePair(currentFile, screenshotsRoot);
        onClose();
    }

    // -------------------------------------------------------------------------
    // Sidecar
    // -------------------------------------------------------------------------
    private void loadSidecar() {
        // With no sidecar, the global config values apply. With a sidecar, each field is
        // overridden only when its key is present and valid. Effect values other than true become
        // false. A missing or non-numeric fontScale falls back to the config value, while a
        // present value of zero or less leaves the current one. If parsing fails partway, the
        // error is logged and fields already assigned keep their new values.
        File sidecar = com.evmero.upload.ScreenshotStorage.sidecarFor(currentFile);
        if (!sidecar.exists()) {
            effects.putAll(EvmeRoConfig.get().exportEffects());
            style = EvmeRoConfig.get().overlayStyle;
            position = EvmeRoConfig.get().overlayPosition;
            fontScale = EvmeRoConfig.get().overlayFontScale;
            customWatermark = EvmeRoConfig.get().customWatermark;
            return;
        }
        try {
            String json = java.nio.file.Files.readString(sidecar.toPath());
            @SuppressWarnings("unchecked")
            Map<String, Object> root = (Map<String, Object>) GSON.fromJson(json, Map.class);
            if (root == null) return;
            if (root.containsKey("data")) {
                @SuppressWarnings("unchecked")
                Map<String, String> d = (Map<String, String>) root.get("data");
                if (d != null) metadata = d;
            }
            if (root.containsKey("effects")) {
                @SuppressWarnings("unchecked")
                Map<String, Boolean> fx = (Map<String, Boolean>) root.get("effects");
                if (fx != null) {
                    for (var e : fx.entrySet()) effects.put(e.getKey(), Boolean.TRUE.equals(e.getValue()));
                }
            }
            if (root.containsKey("style") && root.get("style") instanceof String s && !s.isBlank()) style = s;
            if (root.containsKey("position") && root.get("position") instanceof String p && !p.isBlank()) position = p;
            if (root.containsKey("fontScale") && root.get("fontScale") instanceof Number num) {
                float f = num.floatValue();
                if (f > 0f) fontScale = f;
            } else {
                fontScale = EvmeRoConfig.get().overlayFontScale;
            }
            if (root.containsKey("customWatermark") && root.get("customWatermark") instanceof String w) {
                customWatermark = w;
            }
        } catch (Exception e) {
            EvmeRoClient.LOGGER.error("Failed to load sidecar for {}", currentFile.getName(), e);
        }
    }

    private void saveSidecar() {
        try {
            Map<String, Object> root = new LinkedHashMap<>();
            // The gallery keeps its star in the same sidecar, so it is carried over, not dropped.
            File old = com.evmero.upload.ScreenshotStorage.sidecarFor(currentFile);
            // Every save rebuilds the whole JSON object. If the old file cannot be read or parsed,
            // the exception skips the write altogether and is only logged.
            Map<?, ?> previous = old.exists() ? GSON.fromJson(java.nio.file.Files.readString(old.toPath()), Map.class) : null;
            if (previous != null && previous.get("favorite") != null) root.put("favorite", previous.get("favorite"));
            root.put("data", metadata);
            root.put("effects", effects);
            root.put("style", style);
            root.put("position", position);
            root.put("fontScale", fontScale);
            root.put("customWatermark", customWatermark);
            com.evmero.upload.ScreenshotStorage.writeSidecar(currentFile, root);
        } catch (Exception e) {
            EvmeRoClient.LOGGER.error("Failed to save sidecar for {}", currentFile.getName(), e);
        }
    }

    private void requestPreviewRegen() {
        // Each call pushes the deadline 80 ms ahead. For example, three keystrokes 30 ms apart
        // produce one render about 80 ms after the last one.
        pendingRegenAt = System.nanoTime() + REGEN_DEBOUNCE_NANOS;
    }

    /**
     * Runs once per frame from extractRenderState. The deadline is cleared before rendering, so a
     * render that fails is not retried until the next change.
     */
    private void tickPendingRegen() {
        if (pendingRegenAt == 0L) return;
        if (System.nanoTime() < pendingRegenAt) return;
        pendingRegenAt = 0L;
        regeneratePreview();
    }

    private void regeneratePreview() {
        // The old texture is dropped at once, so the preview area shows "Loading..." until the new
        // result arrives.
        releasePreviewTexture();
        previewW = 0;
        previewH = 0;
        // Captured by the background task and compared again on the client thread. Any later call
        // makes this result stale.
        final long generation = ++renderGeneration;

        // Copies are taken because the settings fields can change on the client thread while the
        // background task is reading them.
        final Map<String, String> metaSnap = new LinkedHashMap<>(metadata);
        final Map<String, Boolean> effectsSnap = new LinkedHashMap<>(effects);
        final String styleSnap = style;
        final String positionSnap = position;
        final float fontScaleSnap = fontScale;
        final String customWatermarkSnap = customWatermark;

        int areaW = this.width - PANEL_W - PAD * 3;
        int areaH = this.height - HEADER_H - FOOTER_H - PAD * 2;

        // Render the preview texture at a multiple of the GUI scale (capped at 4x)
        // so it stays crisp when drawn at GUI size.
        double guiScale = net.minecraft.client.Minecraft.getInstance().getWindow().getGuiScale();
        // The texture is rendered at the GUI scale rounded up and held to 1..4. For example, a
        // scale of 2.5 gives 3 and a scale of 6 gives 4.
        final int upscale = Math.max(1, Math.min(4, (int) Math.ceil(guiScale)));

        // Runs on CompletableFuture's default executor. Any failure is logged and the preview
        // stays at "Loading...".
        java.util.concurrent.CompletableFuture.runAsync(() -> {
            NativeImage decoded;
            int guiW, guiH;
            try {
                var processed = com.evmero.upload.ScreenshotProcessor.process(
                    currentFile,
                    new com.evmero.upload.ScreenshotProcessor.Metadata(metaSnap),
                    effectsSnap, styleSnap, positionSnap, fontScaleSnap,
                    customWatermarkSnap);
                int srcW = processed.getWidth();
                int srcH = processed.getHeight();
                // Fits the image inside the preview area while keeping its aspect ratio. For
                // example, a 1920x1080 image in a 400x300 area uses min(0.2083, 0.2778), which
                // gives 400x225 GUI pixels and an 800x450 texture at upscale 2.
                float scale = Math.min(((float) areaW) / srcW, ((float) areaH) / srcH);
                guiW = Math.max(1, Math.round(srcW * scale));
                guiH = Math.max(1, Math.round(srcH * scale));

                int texW = Math.max(1, guiW * upscale);
                int texH = Math.max(1, guiH * upscale);
                BufferedImage fitted = scaleSmooth(processed, texW, texH);

                // Writing PNG bytes and reading them back is how the BufferedImage becomes a
                // NativeImage that DynamicTexture accepts.
                java.io.ByteArrayOutputStream baos = new java.io.ByteArrayOutputStream();
                javax.imageio.ImageIO.write(fitted, "png", baos);
                decoded = NativeImage.read(new java.io.ByteArrayInputStream(baos.toByteArray()));
            } catch (Exception e) {
                EvmeRoClient.LOGGER.error("Failed to regenerate viewer preview", e);
                return;
            }
            // Texture registration and field updates happen on the client thread through execute,
            // never on the worker.
            net.minecraft.client.Minecraft.getInstance().execute(() -> {
                // A result that arrives after the screen has closed, or after a newer request, is
                // closed instead of registered, which frees its native image.
                if (net.minecraft.client.Minecraft.getInstance().screen == this
                    && generation == renderGeneration) {
                    releasePreviewTexture();
                    previewW = guiW;
                    previewH = guiH;
                    previewTex = new DynamicTexture(() -> "evmero_viewer_preview", decoded);
                    // The id combines the path hash and the generation, so each render registers
                    // under a new id while the previous one is released.
                    previewTexId = Identifier.fromNamespaceAndPath("evmero",
                        "viewer/" + Math.abs(currentFile.getAbsolutePath().hashCode()) + "/" + generation);
                    net.minecraft.client.Minecraft.getInstance().getTextureManager()
                        .register(previewTexId, previewTex);
                } else {
                    try { decoded.close(); } catch (Exception ignored) {}
                }
            });
        });
    }

    /** Resize {@code src} to {@code dw × dh} using BICUBIC + QUALITY rendering hints. */
    private static BufferedImage scaleSmooth(BufferedImage src, int dw, int dh) {
        int sw = src.getWidth();
        int sh = src.getHeight();
        // For zero or negative sizes, src is returned unchanged rather than a new image.
        if (sw <= 0 || sh <= 0 || dw <= 0 || dh <= 0) return src;
        BufferedImage dst = new BufferedImage(dw, dh, BufferedImage.TYPE_INT_ARGB);
        java.awt.Graphics2D g = dst.createGraphics();
        g.setRenderingHint(java.awt.RenderingHints.KEY_INTERPOLATION,
            java.awt.RenderingHints.VALUE_INTERPOLATION_BICUBIC);
        g.setRenderingHint(java.awt.RenderingHints.KEY_RENDERING,
            java.awt.RenderingHints.VALUE_RENDER_QUALITY);
        g.drawImage(src, 0, 0, dw, dh, null);
        g.dispose();
        return dst;
    }

    /**
     * minecraft is null before the screen is attached, so in that case only the fields are
     * cleared. The TextureManager release is skipped.
     */
    private void releasePreviewTexture() {
        if (previewTexId != null && minecraft != null) {
            minecraft.getTextureManager().release(previewTexId);
        }
        previewTexId = null;
        previewTex = null;
    }

    // -------------------------------------------------------------------------
    // Render
    // -------------------------------------------------------------------------
    @Override
    public void extractRenderState(GuiGraphicsExtractor ctx, int mouseX, int mouseY, float delta) {
        // The scroll offset is eased before the field is placed and the rows are drawn, so all of
        // them use the same offset within a frame.
        tickEffectsScroll();
        tickPendingRegen();
        applyWatermarkFieldPosition();
        this.extractTransparentBackground(ctx);

        ctx.fill(0, 0, this.width, HEADER_H, 0xFF000000);
        // The 1-based position among siblings, for example "  [3 / 10]". It is empty when there is
        // at most one file.
        String navHint = siblings.size() > 1 ? "  [" + (siblingIndex + 1) + " / " + siblings.size() + "]" : "";
        ctx.centeredText(this.font, "Viewer — " + currentFile.getName() + navHint,
            this.width / 2, 10, 0xFFFFFFFF);

        int panelX = this.width - PANEL_W;
        ctx.fill(panelX, HEADER_H, this.width, this.height - FOOTER_H, 0xCC000000);
        ctx.fill(panelX - 1, HEADER_H, panelX, this.height - FOOTER_H, 0xFF333333);

        int areaX = PAD;
        int areaY = HEADER_H + 12;
        int areaW = this.width - PANEL_W - PAD * 3;
        int areaH = this.height - HEADER_H - FOOTER_H - PAD * 2;
        ctx.fill(areaX - 2, areaY - 2, areaX + areaW + 2, areaY + areaH + 2, 0xFF333333);
        ctx.fill(areaX, areaY, areaX + areaW, areaY + areaH, 0xFF111111);

        // The whole texture (UV 0..1) is drawn into previewW x previewH GUI pixels, so the
        // upscaled texture is sampled down to GUI size, centred in the area.
        if (previewTexId != null && previewW > 0 && previewH > 0) {
            int imgX = areaX + (areaW - previewW) / 2;
            int imgY = areaY + (areaH - previewH) / 2;
            ctx.blit(previewTexId, imgX, imgY, imgX + previewW, imgY + previewH,
                0.0f, 1.0f, 0.0f, 1.0f);
        } else {
            ctx.centeredText(this.font, "Loading...", areaX + areaW / 2, areaY + areaH / 2 - 4, 0xFFAAAAAA);
        }

        if (siblings.size() > 1) {
            drawNavArrow(ctx, prevRegion, "<", siblingIndex > 0, mouseX, mouseY);
            drawNavArrow(ctx, nextRegion, ">", siblingIndex < siblings.size() - 1, mouseX, mouseY);
        }

        int rightX = this.width - PANEL_W + PAD;
        int rowFullW = PANEL_W - PAD * 2;
        int rowW = rowFullW - SCROLLBAR_W - SCROLLBAR_INSET - 2;

        // Style cells (hard-edged, no padding)
        ctx.text(this.font, "Style", rightX, styleLabelY, 0xFFFCFC00);
        boolean tooltipSelected = !"F3 Debug".equalsIgnoreCase(style);
        drawFlatCell(ctx, styleTooltipRegion, "Tooltip", tooltipSelected, mouseX, mouseY);
        drawFlatCell(ctx, styleF3Region, "F3 Debug", !tooltipSelected, mouseX, mouseY);

        // Font scale cells
        ctx.text(this.font, "Font Size", rightX, fontLabelY, 0xFFFCFC00);
        // The highlight goes to the nearest table entry, not to an exact match.
        int selectedFsIdx = closestFontScaleIndex(fontScale);
        for (int i = 0; i < fontScaleRegions.length; i++) {
            drawFlatCell(ctx, fontScaleRegions[i], FONT_SCALE_LABELS[i], i == selectedFsIdx, mouseX, mouseY);
        }

        // Position cells (3x3)
        ctx.text(this.font, "Position", rightX, positionLabelY, 0xFFFCFC00);
        // A null position falls back to BottomLeft for highlighting only; the field itself is not
        // changed.
        String currentPos = position == null ? "BottomLeft" : position;
        for (int i = 0; i < 9; i++) {
            var cell = positionRegions[i];
            if (cell == null) continue;
            boolean selected = POSITIONS[i].equals(currentPos);
            drawFlatCell(ctx, cell, POSITION_LABELS[i], selected, mouseX, mouseY);
        }

        // Clipped scroll viewport
        ctx.fill(rightX - 4, effectsAreaTop - 2, rightX + rowFullW + 4,
            effectsAreaBottom + 2, 0x40000000);

        // The same integer offset as in mouseClicked, so the drawn rows and the clickable rows
        // line up.
        int scroll = (int) effectsScrollPx;

        // A section title is hidden unless its 9-pixel text height fits in the viewport. The count
        // reflects the current map; for example, two World effects on gives "World (2/9)".
        for (EffectSectionLabel sl : effectSectionLabels) {
            int y = sl.logicalY - scroll;
            if (y < effectsAreaTop || y + 9 > effectsAreaBottom) continue;
            int enabled = 0;
            for (EffectSpec spec : sl.entries) if (effects.getOrDefault(spec.key, false)) enabled++;
            String title = sl.title + " (" + enabled + "/" + sl.entries.size() + ")";
            ctx.text(this.font, title, rightX, y + 2, 0xFFFCFC00);
        }

        // Rows that are partly outside the viewport are skipped entirely, which clips the list
        // without a scissor.
        for (EffectRow row : effectRows) {
            int y = row.logicalY - scroll;
            if (y < effectsAreaTop || y + ROW_H > effectsAreaBottom) continue;

            boolean hovered = mouseX >= rightX && mouseX < rightX + rowW
                && mouseY >= y && mouseY < y + ROW_H;
            boolean active = effects.getOrDefault(row.spec.key, false);

            if (hovered) ctx.fill(rightX, y, rightX + rowW, y + ROW_H, 0x30FFFFFF);

            // Flat checkbox
            int boxSize = 7;
            // The 7-pixel box is drawn as four 1-pixel edges. When the effect is active, the 3x3
            // centre is filled green.
            int boxX = rightX + 3;
            int boxY = y + (ROW_H - boxSize) / 2;
            int boxBorder = active ? 0xFF88FF88 : 0xFF777777;
            ctx.fill(boxX, boxY, boxX + boxSize, boxY + 1, boxBorder);
            ctx.fill(boxX, boxY + boxSize - 1, boxX + boxSize, boxY + boxSize, boxBorder);
            ctx.fill(boxX, boxY, boxX + 1, boxY + boxSize, boxBorder);
            ctx.fill(boxX + boxSize - 1, boxY, boxX + boxSize, boxY + boxSize, boxBorder);
            if (active) {
                ctx.fill(boxX + 2, boxY + 2, boxX + boxSize - 2, boxY + boxSize - 2, 0xFF55FF55);
            }

            int labelX = boxX + boxSize + 5;
            int labelColor = active ? 0xFFFFFFFF : 0xFF888888;
            ctx.text(this.font, row.spec.label, labelX, y + 3, labelColor);
        }

        // Scrollbar
        int viewport = effectsAreaBottom - effectsAreaTop;
        // Same geometry as in mouseClicked and mouseDragged. The handle is never shorter than 16
        // pixels, and its top follows the eased offset.
        if (effectsContentHeight > viewport) {
            int trackX = this.width - SCROLLBAR_INSET - SCROLLBAR_W;
            int trackY0 = effectsAreaTop;
            int trackY1 = effectsAreaBottom;
            int trackH = trackY1 - trackY0;
            ctx.fill(trackX, trackY0, trackX + SCROLLBAR_W, trackY1, 0x40FFFFFF);
            int handleH = Math.max(16, (int) ((float) viewport / effectsContentHeight * trackH));
            int scrollRange = effectsContentHeight - viewport;
            int handleRange = trackH - handleH;
            int handleY = trackY0 + (scrollRange > 0
                ? (int) (effectsScrollPx / scrollRange * handleRange) : 0);
            ctx.fill(trackX, handleY, trackX + SCROLLBAR_W, handleY + handleH, 0xFFCCCCCC);
        }

        // Custom watermark text label (scrolling). The EditBox widget is
        // positioned manually in applyWatermarkFieldPosition and hidden when
        // out of the viewport.
        int wmLabelScreenY = wmLabelLogicalY - scroll;
        // The label and the field plate use the same visibility test as
        // applyWatermarkFieldPosition, so the plate appears only where the field is placed.
        if (wmLabelScreenY >= effectsAreaTop && wmLabelScreenY + 9 <= effectsAreaBottom) {
            ctx.text(this.font, "Custom text", rightX, wmLabelScreenY, 0xFFFCFC00);
        }
        // Flat input-style plate behind the borderless EditBox.
        int wmFieldScreenY = wmFieldLogicalY - scroll;
        if (wmFieldScreenY >= effectsAreaTop && wmFieldScreenY + 12 <= effectsAreaBottom) {
            ctx.fill(rightX, wmFieldScreenY, rightX + rowFullW, wmFieldScreenY + 12, 0x30FFFFFF);
        }

        // Actions
        drawFlatButton(ctx, uploadRegion, "Upload", mouseX, mouseY);
        drawFlatButton(ctx, copyRegion, "Copy", mouseX, mouseY);
        drawFlatButton(ctx, deleteRegion, "Delete", mouseX, mouseY);
        drawFlatButton(ctx, backRegion, "Back", mouseX, mouseY);

        // Footer
        int footerY = this.height - FOOTER_H;
        ctx.fill(0, footerY, this.width, this.height, 0xFF000000);
        ctx.fill(0, footerY, this.width, footerY + 1, 0xFF333333);

        // While UploaderHub is busy, its progress fraction is shown as a truncated percentage, for
        // example 0.456 shows as 45%. Otherwise, a result message containing "fail" turns red.
        // With no message, the footer shows the file size and modification time.
        boolean busy = com.evmero.upload.UploaderHub.isBusy();
        String result = com.evmero.upload.UploaderHub.getResultMessage();

        if (busy) {
            String label = com.evmero.upload.UploaderHub.getProgressLabel();
            if (label == null) label = "Working...";
            int pct = (int) (com.evmero.upload.UploaderHub.getProgress() * 100);
            ctx.centeredText(this.font, label + " " + pct + "%", this.width / 2, footerY + 8, 0xFFCCCCCC);
        } else if (result != null) {
            int color = result.toLowerCase().contains("fail") ? 0xFFFF5555 : 0xFF55FF55;
            ctx.centeredText(this.font, result, this.width / 2, footerY + 8, color);
        } else {
            // The date uses the default locale and time zone and is rebuilt every frame.
            String date = new java.text.SimpleDateFormat("MMM d, yyyy h:mm a")
                .format(new java.util.Date(currentFile.lastModified()));
            String info = formatSize(currentFile.length()) + "  •  " + date;
            ctx.centeredText(this.font, info, this.width / 2, footerY + 8, 0xFF888888);
        }

        // The parent draws the registered widgets, including the text field, after the panel, so
        // the field appears on top of its plate.
        super.extractRenderState(ctx, mouseX, mouseY, delta);
    }

    /**
     * Ties keep the lower index. For example, 1.125 is 0.125 away from both 1.00 and 1.25 and
     * resolves to Normal.
     */
    private static int closestFontScaleIndex(float v) {
        int best = 0;
        float bestDelta = Math.abs(FONT_SCALE_VALUES[0] - v);
        for (int i = 1; i < FONT_SCALE_VALUES.length; i++) {
            float d = Math.abs(FONT_SCALE_VALUES[i] - v);
            if (d < bestDelta) { bestDelta = d; best = i; }
        }
        return best;
    }

    /** Draws a flat hard-edged selector cell (style / font / position grid). */
    private void drawFlatCell(GuiGraphicsExtractor ctx, Region r, String label, boolean selected,
                              int mouseX, int mouseY) {
        if (r == null) return;
        boolean hovered = r.hit(mouseX, mouseY);
        // Translucent white — slightly more opaque when selected, slightly
        // brighter when hovered.
        int bg;
        if (selected) bg = 0x60FFFFFF;
        else if (hovered) bg = 0x30FFFFFF;
        else bg = 0x18FFFFFF;
        ctx.fill(r.x, r.y, r.x + r.w, r.y + r.h, bg);
        int textColor = (selected || hovered) ? 0xFFFFFFFF : 0xFFBBBBBB;
        // Vertical centring assumes 8-pixel glyphs; a 16-pixel cell puts the text 4 pixels down.
        int textY = r.y + (r.h - 8) / 2;
        ctx.centeredText(this.font, label, r.x + r.w / 2, textY, textColor);
    }

    /**
     * Fills lighter on hover. Unlike drawFlatCell, it has no selected state.
     */
    private void drawFlatButton(GuiGraphicsExtractor ctx, Region r, String label, int mouseX, int mouseY) {
        if (r == null) return;
        boolean hovered = r.hit(mouseX, mouseY);
        // Translucent white flat button with a hover lift.
        int bg = hovered ? 0x40FFFFFF : 0x18FFFFFF;
        ctx.fill(r.x, r.y, r.x + r.w, r.y + r.h, bg);
        int textColor = hovered ? 0xFFFFFFFF : 0xFFDDDDDD;
        int textY = r.y + (r.h - 8) / 2;
        ctx.centeredText(this.font, label, r.x + r.w / 2, textY, textColor);
    }

    private void drawNavArrow(GuiGraphicsExtractor ctx, Region r, String label, boolean active,
                              int mouseX, int mouseY) {
        if (r == null) return;
        // A disabled arrow never shows hover and draws its symbol faded, which matches the index
        // checks in mouseClicked.
        boolean hovered = active && r.hit(mouseX, mouseY);
        int bg = hovered ? 0x80000000 : 0x40000000;
        ctx.fill(r.x, r.y, r.x + r.w, r.y + r.h, bg);
        int textColor = active
            ? (hovered ? 0xFFFFFFFF : 0xFFCCCCCC)
            : 0x44FFFFFF;
        int textY = r.y + (r.h - 8) / 2;
        ctx.centeredText(this.font, label, r.x + r.w / 2, textY, textColor);
    }

    /**
     * Binary units with one decimal. For example, 1023 gives "1023 B" and 1536 gives "1.5 KB". The
     * decimal separator follows the default locale.
     */
    private static String formatSize(long bytes) {
        if (bytes < 1024) return bytes + " B";
        if (bytes < 1024 * 1024) return String.format("%.1f KB", bytes / 1024.0);
        return String.format("%.1f MB", bytes / (1024.0 * 1024.0));
    }

    /**
     * Out-of-range indices are ignored, so pressing an arrow key at either end does nothing apart
     * from the click sound. Fields are reset to fixed defaults before loadSidecar, so sidecar keys
     * that are absent keep these values rather than the config ones, except fontScale. The scroll
     * offset is kept.
     */
    private void navigateTo(int newIndex) {
        if (siblings.isEmpty() || newIndex < 0 || newIndex >= siblings.size()) return;
        this.siblingIndex = newIndex;
        this.currentFile = siblings.get(newIndex);
        this.metadata = new LinkedHashMap<>();
        this.effects = new LinkedHashMap<>();
        this.style = "Tooltip";
        this.position = "BottomLeft";
        this.fontScale = 1.0f;
        this.customWatermark = "";
        loadSidecar();
        // With the responder installed, this setValue also saves the sidecar and requests a
        // debounced regeneration, in addition to the immediate render below.
        if (watermarkField != null) {
            watermarkField.setValue(customWatermark);
        }
        regeneratePreview();
    }

    @Override
    public boolean keyPressed(net.minecraft.client.input.KeyEvent ev) {
        // While the custom text field has focus, the arrows move its cursor instead.
        boolean typing = watermarkField != null && watermarkField.isFocused();
        // Left and right navigate only when a sibling list exists and the text field does not have
        // focus.
        if (ev.key() == GLFW.GLFW_KEY_LEFT && !siblings.isEmpty() && !typing) {
            UiSounds.playClick();
            navigateTo(siblingIndex - 1);
            return true;
        }
        if (ev.key() == GLFW.GLFW_KEY_RIGHT && !siblings.isEmpty() && !typing) {
            UiSounds.playClick();
            navigateTo(siblingIndex + 1);
            return true;
        }
        // Escape always closes through onClose, so the texture is released even while the user is
        // typing.
        if (ev.key() == GLFW.GLFW_KEY_ESCAPE) {
            onClose();
            return true;
        }
        return super.keyPressed(ev);
    }

    /**
     * The texture is released before switching screens. Any render still in flight will then find
     * screen != this and close its image.
     */
    @Override
    public void onClose() {
        releasePreviewTexture();
        this.minecraft.setScreen(parent);
    }

    /**
     * Returns false, so opening the viewer does not pause the game.
     */
    @Override
    public boolean isPauseScreen() { return false; }

    // -------------------------------------------------------------------------
    // Helpers
    // -------------------------------------------------------------------------
    private record EffectSpec(String key, String label) {}
    /**
     * Immutable layout records built from EFFECT_SECTIONS. The rows and labels store only logical
     * y, and scrolling is applied at draw and click time.
     */
    private record EffectSection(String title, List<EffectSpec> entries) {}
    private record EffectRow(EffectSpec spec, int logicalY) {}
    private record EffectSectionLabel(String title, int logicalY, List<EffectSpec> entries) {}

    private record Region(int x, int y, int w, int h) {
        /**
         * Half-open bounds: the left and top edges count as hits, the right and bottom edges do
         * not, so adjacent regions never both match.
         */
        boolean hit(double mx, double my) {
            return mx >= x && mx < x + w && my >= y && my < y + h;
        }
    }
}
