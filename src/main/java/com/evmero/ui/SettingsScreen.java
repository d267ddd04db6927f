/*
 * Builds a scrollable settings screen in which every row gets a logical y position once, in init,
 * and both drawing and click testing subtract the current scroll offset from it. Checkbox and
 * segment rows read and write the config through getter and setter lambdas that save on each
 * change, while text fields are EditBox widgets whose responders save each edit. Choosing a
 * service saves it and rebuilds the whole layout so the provider rows match. Scrolling eases
 * toward a target on each render call, and the scrollbar maps handle position to scroll offset
 * linearly.
 */
package com.evmero.ui;

import com.evmero.config.EvmeRoConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

import org.lwjgl.glfw.GLFW;

/**
 * Flat settings panel. Layout:
 *
 *   - Header with title and subtitle.
 *   - Section "General": two checkbox rows (quick-action popup, auto hide HUD).
 *   - Section "Upload Service": service segmented control + provider-specific fields.
 *   - Section "Analytics": opt-in toggle.
 *   - Back button above a footer showing the selected service.
 *
 * The provider-specific section is rebuilt whenever the segmented control
 * changes selection.
 */
public class SettingsScreen extends Screen {

    /**
     * The screen passed to setScreen when this one closes.
     */
    private final Screen parent;

    private static final int HEADER_H = 36;
    private static final int FOOTER_H = 24;

    /**
     * Width of the centred content column; a screen 480 wide gives a left edge of (480 - 340) / 2
     * = 70.
     */
    private static final int CONTENT_W = 340;
    private static final int SECTION_HEADER_H = 14;
    private static final int CHECKBOX_ROW_H = 14;
    private static final int SEGMENT_LABEL_H = 10;
    private static final int SEGMENT_H = 16;
    private static final int FIELD_LABEL_H = 10;
    private static final int FIELD_H = 20;
    private static final int ROW_GAP = 4;
    private static final int SECTION_GAP = 10;

    // Scrollbar
    private static final int SCROLLBAR_W = 3;
    private static final int SCROLLBAR_INSET = 6;

    // Scroll
    private float scrollPx = 0;
    /**
     * The wheel and clamping move only this target, and scrollPx eases toward it in
     * tickScrollAnimation.
     */
    private float targetScrollPx = 0;
    /**
     * Fraction of the remaining distance covered per step; from 0 toward 100 the offset goes 30,
     * 51, 65.7 and so on.
     */
    private static final float SCROLL_LERP = 0.3f;
    /**
     * This is the absolute y just past the last row, because layout starts at contentAreaTop
     * rather than at 0.
     */
    private int totalContentHeight = 0;
    /**
     * Rows are drawn and clickable only when they lie fully inside this band; partly visible rows
     * are skipped.
     */
    private int contentAreaTop, contentAreaBottom;

    // Entries
    private final List<SectionLabel> sectionLabels = new ArrayList<>();
    private final List<CheckboxRow> checkboxRows = new ArrayList<>();
    private final List<SegmentRow> segmentRows = new ArrayList<>();
    private final List<FieldEntry> fieldEntries = new ArrayList<>();

    /**
     * Placed in screen coordinates, so unlike the rows it never scrolls.
     */
    private Region backRegion;
    private boolean draggingScrollbar = false;
    /**
     * Distance from the handle's top to the pointer when the drag began, so the handle keeps that
     * offset under the pointer.
     */
    private int dragHandleOffset = 0;

    public SettingsScreen(Screen parent) {
        super(Component.literal("EvmeRo Settings"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        // init also runs from rebuild, so every list is emptied first; otherwise rows would be
        // added twice.
        sectionLabels.clear();
        checkboxRows.clear();
        segmentRows.clear();
        fieldEntries.clear();

        contentAreaTop = HEADER_H + 10;
        int actionBtnH = 18;
        // With a height of 240, backY = 240 - 24 - 18 - 4 = 194 and the content band ends at 186.
        int backY = this.height - FOOTER_H - actionBtnH - 4;
        int contentX = (this.width - CONTENT_W) / 2;
        backRegion = new Region(contentX, backY, CONTENT_W, actionBtnH);
        contentAreaBottom = backY - 8;

        // c only seeds the initial field text and the provider switch; the lambdas call
        // EvmeRoConfig.get() again when they run.
        EvmeRoConfig c = EvmeRoConfig.get();
        int y = contentAreaTop;

        // ---- General ----
        sectionLabels.add(new SectionLabel("General", y)); y += SECTION_HEADER_H;
        // The getter is read on every frame and every click, so the box always shows the current
        // config value.
        checkboxRows.add(new CheckboxRow("Show Quick-Action Popup", y,
            () -> EvmeRoConfig.get().showSmartSwitch,
            v -> { EvmeRoConfig.get().showSmartSwitch = v; EvmeRoConfig.save(); }));
        y += CHECKBOX_ROW_H + ROW_GAP;
        checkboxRows.add(new CheckboxRow("Auto-Hide HUD in Screenshots", y,
            () -> EvmeRoConfig.get().autoHideHud,
            v -> { EvmeRoConfig.get().autoHideHud = v; EvmeRoConfig.save(); }));
        y += CHECKBOX_ROW_H + SECTION_GAP;

        // ---- Upload Service ----
        sectionLabels.add(new SectionLabel("Upload Service", y)); y += SECTION_HEADER_H;
        int svcLabelY = y;
        // The row label sits at y and the segment strip starts SEGMENT_LABEL_H below it.
        int svcSegY = y + SEGMENT_LABEL_H;
        segmentRows.add(new SegmentRow("Service", svcLabelY, svcSegY,
            new String[] { "EvmeRo", "Litterbox", "Imgur", "Custom" },
            () -> {
                String cur = EvmeRoConfig.get().uploadProvider;
                // A null or blank provider is shown as "EvmeRo", the same default the
                // provider-specific switch below falls back to.
                return cur == null || cur.isBlank() ? "EvmeRo" : cur;
            },
            v -> {
                EvmeRoConfig.get().uploadProvider = v;
                EvmeRoConfig.save();
                // Rebuilding after the save lets init read the new provider and lay out that
                // provider's fields.
                rebuild();
            }));
        y = svcSegY + SEGMENT_H + ROW_GAP;

        // Provider-specific fields
        String currentService = c.uploadProvider == null || c.uploadProvider.isBlank() ? "EvmeRo" : c.uploadProvider;
        // Matching is case-insensitive, so a stored value such as "Imgur" or "imgur" selects the
        // same fields; the "EvmeRo" service and any unrecognised value add no fields.
        switch (currentService.toLowerCase()) {
            case "litterbox" -> {
                int durLabelY = y;
                int durSegY = y + SEGMENT_LABEL_H;
                segmentRows.add(new SegmentRow("Upload Duration", durLabelY, durSegY,
                    new String[] { "1h", "12h", "24h", "72h" },
                    () -> {
                        String cur = EvmeRoConfig.get().litterboxDuration;
                        // A missing duration shows as "1h", the first option.
                        return cur == null || cur.isBlank() ? "1h" : cur;
                    },
                    v -> {
                        EvmeRoConfig.get().litterboxDuration = v;
                        EvmeRoConfig.save();
                    }));
                y = durSegY + SEGMENT_H + ROW_GAP;
            }
            case "imgur" -> {
                // addField returns the y where the next row starts.
                y = addField(y, contentX, "Imgur Client-ID", c.imgurClientId,
                    v -> { EvmeRoConfig.get().imgurClientId = v; EvmeRoConfig.save(); });
            }
            case "custom" -> {
                y = addField(y, contentX, "Custom URL", c.customUploadUrl,
                    v -> { EvmeRoConfig.get().customUploadUrl = v; EvmeRoConfig.save(); });
                y = addField(y, contentX, "Custom Field Name", c.customUploadFieldName,
                    v -> { EvmeRoConfig.get().customUploadFieldName = v; EvmeRoConfig.save(); });
                y = addField(y, contentX, "Custom Headers (key:value, ; or newline)", c.customUploadHeaders,
                    v -> { EvmeRoConfig.get().customUploadHeaders = v; EvmeRoConfig.save(); });
                y = addField(y, contentX, "Custom Response Regex (group 1)", c.customUploadResponseRegex,
                    v -> { EvmeRoConfig.get().customUploadResponseRegex = v; EvmeRoConfig.save(); });
            }
            default -> {}
        }
        y += SECTION_GAP;

        // ---- Analytics ----
        sectionLabels.add(new SectionLabel("Analytics", y)); y += SECTION_HEADER_H;
        checkboxRows.add(new CheckboxRow("Share anonymous usage stats", y,
            () -> EvmeRoConfig.get().analyticsEnabled,
            v -> { EvmeRoConfig.get().analyticsEnabled = v; EvmeRoConfig.save(); }));
        y += CHECKBOX_ROW_H + ROW_GAP;

        // clampScroll matters after a rebuild, since scroll values persist while the height can
        // shrink, for example when switching from Custom to EvmeRo removes four fields.
        totalContentHeight = y;
        clampScroll();
        applyScrollOffset();
    }

    /**
     * Places a label and, FIELD_LABEL_H below it, a borderless EditBox 4 px in from each side and
     * 6 px into the 20 px frame drawn during rendering; for y = 100 the input starts at 110 and
     * the next row at 134.
     */
    private int addField(int y, int contentX, String label, String currentValue, Consumer<String> save) {
        int labelY = y;
        int inputY = y + FIELD_LABEL_H;
        EditBox box = new EditBox(this.font, contentX + 4, inputY + 6, CONTENT_W - 8, 10,
            Component.literal(label));
        box.setMaxLength(512);
        box.setValue(currentValue == null ? "" : currentValue);
        // The responder is attached after setValue, so loading the stored text does not go through
        // the save callback.
        box.setResponder(save);
        box.setBordered(false);
        this.addRenderableWidget(box);
        fieldEntries.add(new FieldEntry(label, labelY, inputY, box));
        return inputY + FIELD_H + ROW_GAP;
    }

    /** Rebuild the screen entirely so segmented / provider fields refresh. */
    private void rebuild() {
        // Old EditBoxes must be removed before init adds new ones, or stale inputs would stay on
        // screen and keep receiving input.
        clearWidgets();
        init();
    }

    // =========================================================================
    //  Scrolling
    // =========================================================================

    private void applyScrollOffset() {
        // EditBoxes draw at their own screen position, so each must be moved whenever the offset
        // changes; a box not fully inside the band is parked at y -9999 and loses focus, so typing
        // never goes into a hidden field.
        int offset = (int) scrollPx;
        for (FieldEntry f : fieldEntries) {
            int newInputY = f.inputLogicalY - offset;
            // This is the same full-visibility rule the renderer uses for the frame, so a box
            // appears only together with its frame.
            if (newInputY >= contentAreaTop && newInputY + FIELD_H <= contentAreaBottom) {
                f.box.setY(newInputY + 6);
            } else {
                f.box.setY(-9999);
                if (getFocused() == f.box) {
                    setFocused(null);
                    f.box.setFocused(false);
                }
            }
        }
    }

    /**
     * Returns whether the offset changed; once the gap is under half a pixel it snaps to the
     * target, so the easing ends instead of approaching forever.
     */
    private boolean tickScrollAnimation() {
        float diff = targetScrollPx - scrollPx;
        if (Math.abs(diff) < 0.5f) {
            if (scrollPx != targetScrollPx) {
                scrollPx = targetScrollPx;
                applyScrollOffset();
                return true;
            }
            return false;
        }
        scrollPx += diff * SCROLL_LERP;
        applyScrollOffset();
        return true;
    }

    private void clampScroll() {
        // Content spans contentAreaTop to totalContentHeight and has to fit a band ending at
        // contentAreaBottom, so the largest offset is total minus bottom; with total 300 and
        // bottom 186 that is 114. This equals the scrollbar's contentHeight - viewport.
        int max = Math.max(0, totalContentHeight - contentAreaBottom);
        if (targetScrollPx < 0) targetScrollPx = 0;
        if (targetScrollPx > max) targetScrollPx = max;
        if (scrollPx < 0) scrollPx = 0;
        if (scrollPx > max) scrollPx = max;
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double h, double v) {
        // One wheel notch (v = 1) moves the target 40 px up the content; the visible offset
        // follows through the easing.
        targetScrollPx -= (float) (v * 40.0);
        clampScroll();
        return true;
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dx, double dy) {
        if (draggingScrollbar) {
            int viewport = contentAreaBottom - contentAreaTop;
            int contentHeight = totalContentHeight - contentAreaTop;
            if (contentHeight > viewport) {
                int trackH = viewport;
                // The handle is the viewport's share of the track, at least 16 px; viewport 140
                // over content 280 gives 70, a scroll range of 140 and a handle range of 70.
                int handleH = Math.max(16, (int) ((float) viewport / contentHeight * trackH));
                int scrollRange = contentHeight - viewport;
                int handleRange = trackH - handleH;

                int newHandleY = (int) (event.y() - dragHandleOffset);
                if (handleRange > 0) {
                    // Continuing that example, a handle top 35 px below the track top gives frac
                    // 0.5 and an offset of 70; setting both values skips easing so the content
                    // follows the pointer exactly.
                    float frac = (float) (newHandleY - contentAreaTop) / handleRange;
                    float newScroll = Math.max(0, Math.min(1.0f, frac)) * scrollRange;
                    targetScrollPx = newScroll;
                    scrollPx = newScroll;
                }

                clampScroll();
                applyScrollOffset();
            }
            // While a drag is active the event is consumed even when nothing overflows, so widgets
            // underneath never see it.
            return true;
        }
        return super.mouseDragged(event, dx, dy);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        if (draggingScrollbar) {
            draggingScrollbar = false;
            return true;
        }
        return super.mouseReleased(event);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        double mx = event.x(), my = event.y();
        // The offset is truncated the same way as in rendering, so hit areas line up with what is
        // drawn.
        int scroll = (int) scrollPx;
        int contentX = (this.width - CONTENT_W) / 2;

        // Scrollbar click
        int viewport = contentAreaBottom - contentAreaTop;
        int contentHeight = totalContentHeight - contentAreaTop;
        if (contentHeight > viewport) {
            int trackX = this.width - SCROLLBAR_INSET - SCROLLBAR_W;
            // The track is a 3 px strip SCROLLBAR_INSET from the right edge, spanning the content
            // band.
            if (mx >= trackX && mx < trackX + SCROLLBAR_W
                && my >= contentAreaTop && my < contentAreaBottom) {
                int trackH = viewport;
                int handleH = Math.max(16, (int) ((float) viewport / contentHeight * trackH));
                int scrollRange = contentHeight - viewport;
                int handleRange = trackH - handleH;
                // Same handle position formula as in rendering, so the click test matches the
                // drawn handle.
                int handleY = contentAreaTop + (scrollRange > 0 ? (int) (scrollPx / scrollRange * handleRange) : 0);

                // Pressing on the handle grabs it where it was hit; pressing elsewhere on the
                // track centres the handle on the pointer, jumps there and starts a drag from the
                // centre.
                if (my >= handleY && my < handleY + handleH) {
                    draggingScrollbar = true;
                    dragHandleOffset = (int) (my - handleY);
                } else {
                    int newHandleY = (int) (my - handleH / 2);
                    if (handleRange > 0) {
                        float frac = (float) (newHandleY - contentAreaTop) / handleRange;
                        float newScroll = Math.max(0, Math.min(1.0f, frac)) * scrollRange;
                        targetScrollPx = newScroll;
                        scrollPx = newScroll;
                    }
                    draggingScrollbar = true;
                    dragHandleOffset = handleH / 2;
                    clampScroll();
                    applyScrollOffset();
                }
                return true;
            }
        }

        // Checkboxes
        for (CheckboxRow row : checkboxRows) {
            int y = row.logicalY - scroll;
            // Clicks count only on fully visible rows, matching what is drawn.
            if (y >= contentAreaTop && y + CHECKBOX_ROW_H <= contentAreaBottom) {
                if (mx >= contentX && mx < contentX + CONTENT_W && my >= y && my < y + CHECKBOX_ROW_H) {
                    UiSounds.playClick();
                    row.setter.accept(!row.getter.get());
                    return true;
                }
            }
        }

        // Segmented options
        for (SegmentRow row : segmentRows) {
            int segY = row.segmentLogicalY - scroll;
            if (segY >= contentAreaTop && segY + SEGMENT_H <= contentAreaBottom) {
                int n = row.options.length;
                // n segments share the width with 2 px gaps; four options give (340 - 6) / 4 = 83
                // px each, leaving 2 px unused on the right.
                int segW = (CONTENT_W - (n - 1) * 2) / n;
                for (int i = 0; i < n; i++) {
                    int sx = contentX + i * (segW + 2);
                    if (mx >= sx && mx < sx + segW && my >= segY && my < segY + SEGMENT_H) {
                        UiSounds.playClick();
                        // The immediate return matters because the service setter rebuilds the
                        // screen, clearing and refilling segmentRows while this loop iterates it.
                        row.setter.accept(row.options[i]);
                        return true;
                    }
                }
            }
        }

        // Back button
        if (backRegion != null && backRegion.hit(mx, my)) {
            UiSounds.playClick();
            onClose();
            return true;
        }

        // Clicks that miss every custom row go to the base screen, which routes them to the
        // EditBox widgets.
        return super.mouseClicked(event, doubleClick);
    }

    // =========================================================================
    //  Rendering
    // =========================================================================

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float delta) {
        // The easing advances once per render call rather than on a timer.
        tickScrollAnimation();
        this.extractTransparentBackground(g);

        int contentX = (this.width - CONTENT_W) / 2;
        int scroll = (int) scrollPx;

        for (SectionLabel sl : sectionLabels) {
            int y = sl.logicalY - scroll;
            // A section title is shown only if its 9 px of text fit the band.
            if (y < contentAreaTop || y + 9 > contentAreaBottom) continue;
            drawSectionHeader(g, sl.title, y, contentX);
        }

        for (CheckboxRow row : checkboxRows) {
            int y = row.logicalY - scroll;
            if (y < contentAreaTop || y + CHECKBOX_ROW_H > contentAreaBottom) continue;

            boolean hovered = mouseX >= contentX && mouseX < contentX + CONTENT_W
                && mouseY >= y && mouseY < y + CHECKBOX_ROW_H;
            boolean active = row.getter.get();

            if (hovered) g.fill(contentX, y, contentX + CONTENT_W, y + CHECKBOX_ROW_H, 0x30FFFFFF);

            int boxSize = 7;
            int boxX = contentX + 4;
            int boxY = y + (CHECKBOX_ROW_H - boxSize) / 2;
            int boxBorder = active ? 0xFF88FF88 : 0xFF777777;
            // The four fills draw the box's 1 px border, and an active box also gets a filled
            // centre.
            g.fill(boxX, boxY, boxX + boxSize, boxY + 1, boxBorder);
            g.fill(boxX, boxY + boxSize - 1, boxX + boxSize, boxY + boxSize, boxBorder);
            g.fill(boxX, boxY, boxX + 1, boxY + boxSize, boxBorder);
            g.fill(boxX + boxSize - 1, boxY, boxX + boxSize, boxY + boxSize, boxBorder);
            if (active) {
                g.fill(boxX + 2, boxY + 2, boxX + boxSize - 2, boxY + boxSize - 2, 0xFF55FF55);
            }

            int labelX = boxX + boxSize + 5;
            int labelColor = active ? 0xFFFFFFFF : 0xFF888888;
            g.text(this.font, row.label, labelX, y + 3, labelColor);
        }

        // Segmented fields
        for (SegmentRow row : segmentRows) {
            int labelY = row.labelLogicalY - scroll;
            int segY = row.segmentLogicalY - scroll;
            if (labelY >= contentAreaTop && labelY + 8 <= contentAreaBottom) {
                g.text(this.font, row.label, contentX, labelY, 0xFFCCCCCC);
            }
            if (segY >= contentAreaTop && segY + SEGMENT_H <= contentAreaBottom) {
                String current = row.getter.get();
                int n = row.options.length;
                int segW = (CONTENT_W - (n - 1) * 2) / n;
                for (int i = 0; i < n; i++) {
                    int sx = contentX + i * (segW + 2);
                    String opt = row.options[i];
                    // Matching ignores case, so a stored "imgur" still highlights the "Imgur"
                    // segment.
                    boolean selected = opt.equalsIgnoreCase(current);
                    boolean hovered = mouseX >= sx && mouseX < sx + segW
                        && mouseY >= segY && mouseY < segY + SEGMENT_H;
                    // Selection wins over hover, so a selected segment keeps its brighter fill
                    // under the pointer.
                    int bg = selected ? 0x60FFFFFF : hovered ? 0x30FFFFFF : 0x18FFFFFF;
                    g.fill(sx, segY, sx + segW, segY + SEGMENT_H, bg);
                    int textColor = selected ? 0xFFFFFFFF : hovered ? 0xFFFFFFFF : 0xFFBBBBBB;
                    int textY = segY + (SEGMENT_H - 8) / 2;
                    g.centeredText(this.font, opt, sx + segW / 2, textY, textColor);
                }
            }
        }

        // Fields (labels — inputs render themselves)
        for (FieldEntry f : fieldEntries) {
            int labelY = f.labelLogicalY - scroll;
            int inputY = f.inputLogicalY - scroll;
            if (labelY >= contentAreaTop && labelY + 8 <= contentAreaBottom) {
                g.text(this.font, f.label, contentX, labelY, 0xFFCCCCCC);
            }
            if (inputY >= contentAreaTop && inputY + FIELD_H <= contentAreaBottom) {
                // Subtle input box borderline
                g.fill(contentX, inputY, contentX + CONTENT_W, inputY + FIELD_H, 0x40000000);
                g.fill(contentX, inputY, contentX + CONTENT_W, inputY + 1, 0x60888888);
                g.fill(contentX, inputY + FIELD_H - 1, contentX + CONTENT_W, inputY + FIELD_H, 0x60888888);
            }
        }

        // The base render draws the EditBoxes after their frames, so the text sits on top;
        // everything after this is drawn over the content.
        super.extractRenderState(g, mouseX, mouseY, delta);

        // Scrollbar
        int viewportH = contentAreaBottom - contentAreaTop;
        int contentH = totalContentHeight - contentAreaTop;
        if (contentH > viewportH) {
            int trackX = this.width - SCROLLBAR_INSET - SCROLLBAR_W;
            int trackH = viewportH;
            g.fill(trackX, contentAreaTop, trackX + SCROLLBAR_W, contentAreaBottom, 0x40FFFFFF);
            int handleH = Math.max(16, (int) ((float) viewportH / contentH * trackH));
            int scrollRange = contentH - viewportH;
            int handleRange = trackH - handleH;
            // The handle's top moves linearly from contentAreaTop to contentAreaTop + handleRange
            // as scrollPx goes from 0 to the scroll range.
            int handleY = contentAreaTop + (scrollRange > 0 ? (int) (scrollPx / scrollRange * handleRange) : 0);
            g.fill(trackX, handleY, trackX + SCROLLBAR_W, handleY + handleH, 0xFFCCCCCC);
        }

        // Back button
        drawFlatButton(g, backRegion, "Back", mouseX, mouseY);

        // Header
        g.fill(0, 0, this.width, HEADER_H, 0xFF000000);
        g.centeredText(this.font, "EvmeRo Settings", this.width / 2, 8, 0xFFFFFFFF);
        g.centeredText(this.font, "general & upload preferences", this.width / 2, 22, 0xFFAAAAAA);

        // Footer
        int footerY = this.height - FOOTER_H;
        g.fill(0, footerY, this.width, this.height, 0xFF000000);
        g.fill(0, footerY, this.width, footerY + 1, 0xFF333333);

        EvmeRoConfig c = EvmeRoConfig.get();
        // Unlike the selector, only null falls back to "EvmeRo" here, so a blank provider is
        // shown as an empty name.
        String hint = "Service: " + (c.uploadProvider == null ? "EvmeRo" : c.uploadProvider);
        g.centeredText(this.font, hint, this.width / 2, footerY + 8, 0xFF888888);
    }

    private void drawSectionHeader(GuiGraphicsExtractor g, String title, int y, int contentX) {
        g.text(this.font, title, contentX, y, 0xFFFCFC00);
    }

    private void drawFlatButton(GuiGraphicsExtractor g, Region r, String label, int mouseX, int mouseY) {
        if (r == null) return;
        boolean hovered = r.hit(mouseX, mouseY);
        int bg = hovered ? 0x40FFFFFF : 0x18FFFFFF;
        g.fill(r.x, r.y, r.x + r.w, r.y + r.h, bg);
        int textColor = hovered ? 0xFFFFFFFF : 0xFFDDDDDD;
        int textY = r.y + (r.h - 8) / 2;
        g.centeredText(this.font, label, r.x + r.w / 2, textY, textColor);
    }

    @Override
    public boolean keyPressed(KeyEvent ev) {
        // For Escape the base handling is tried first; if it does not consume the key, the screen
        // closes explicitly so that the config is still saved.
        if (ev.key() == GLFW.GLFW_KEY_ESCAPE) {
            if (super.keyPressed(ev)) return true;
            onClose();
            return true;
        }
        return super.keyPressed(ev);
    }

    @Override
    public void onClose() {
        // Each change is already saved when it is made; saving here also covers closing through
        // Escape or the Back button.
        EvmeRoConfig.save();
        this.minecraft.setScreen(parent);
    }

    @Override
    public boolean isPauseScreen() {
        // Returning false keeps the game running while this screen is open.
        return false;
    }

    private record SectionLabel(String title, int logicalY) {}

    /**
     * The getter and setter wrap one config flag, and the setter saves on each toggle.
     */
    private record CheckboxRow(String label, int logicalY,
                               Supplier<Boolean> getter,
                               Consumer<Boolean> setter) {}

    /**
     * options holds the labels in display order, and the getter's value is matched against them
     * without regard to case.
     */
    private record SegmentRow(String label, int labelLogicalY, int segmentLogicalY,
                              String[] options,
                              Supplier<String> getter,
                              Consumer<String> setter) {}

    /**
     * The logical y values are fixed at layout time, while box is the live widget that
     * applyScrollOffset moves.
     */
    private record FieldEntry(String label, int labelLogicalY, int inputLogicalY, EditBox box) {}

    private record Region(int x, int y, int w, int h) {
        /**
         * The hit test is half-open, so a point on the right or bottom edge is outside.
         */
        boolean hit(double mx, double my) {
            return mx >= x && mx < x + w && my >= y && my < y + h;
        }
    }
}
