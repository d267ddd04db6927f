/*
 * Reads a screenshot file, builds text lines from a key/value metadata map and a set of on/off
 * toggles, and paints them onto the image in one of two styles before the caller encodes it with
 * toBytes. The process overloads fill in missing arguments from EvmeRoConfig and end in the
 * seven-argument version, which resolves each toggle and then hands OverlayContent from buildLines
 * to drawOverlay. buildLines groups lines into identity, world, setup, performance and footer
 * blocks and records divider positions between them. drawOverlay then sizes the text from the
 * image height, and anchor places the box. A static single-slot holder passes metadata between
 * storeMetadata and consumeMetadata.
 */
package com.evmero.upload;

import com.evmero.config.EvmeRoConfig;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

/**
 * Pipeline for processing screenshots before upload:
 * 1. Receive metadata
 * 2. Render metadata as an overlay on the screenshot
 * 3. Return processed BufferedImage ready for compression
 */
public class ScreenshotProcessor {

    /**
     * Thin wrapper over a string map; every overlay line is looked up here by a fixed key such as
     * "playerName" or "x".
     */
    public record Metadata(Map<String, String> data) {
        /**
         * A missing key yields null, so callers check has first; a key present with a null value
         * still passes has.
         */
        public String get(String key) { return data.getOrDefault(key, null); }
        public boolean has(String key) { return data.containsKey(key); }
    }

    // Pending metadata, held until consumed
    private static Metadata pendingMetadata = null;

    /**
     * Single shared slot: a second store before a consume overwrites the first, and consume hands
     * the value over once, leaving null so a repeated consume returns null.
     */
    public static void storeMetadata(Metadata meta) {
        pendingMetadata = meta;
    }

    public static Metadata consumeMetadata() {
        Metadata m = pendingMetadata;
        pendingMetadata = null;
        return m;
    }

    /**
     * Process a screenshot file: read it, draw metadata overlay, return BufferedImage.
     */
    public static BufferedImage process(File screenshotFile, Metadata meta) throws IOException {
        // Each shorter overload passes null or the configured scale for what it lacks and forwards
        // to the next longer one, so all paths reach the seven-argument version.
        return process(screenshotFile, meta, null, null, null);
    }

    /**
     * Process with optional per-screenshot effect overrides.
     * If effectOverrides is null, falls back to config values.
     */
    public static BufferedImage process(File screenshotFile, Metadata meta,
                                        Map<String, Boolean> effectOverrides) throws IOException {
        return process(screenshotFile, meta, effectOverrides, null, null);
    }

    public static BufferedImage process(File screenshotFile, Metadata meta,
                                        Map<String, Boolean> effectOverrides,
                                        String styleOverride) throws IOException {
        return process(screenshotFile, meta, effectOverrides, styleOverride, null);
    }

    public static BufferedImage process(File screenshotFile, Metadata meta,
                                        Map<String, Boolean> effectOverrides,
                                        String styleOverride,
                                        String positionOverride) throws IOException {
        // Reads the global scale here; the final overload still treats any value of zero or less
        // as "use config" again.
        return process(screenshotFile, meta, effectOverrides, styleOverride, positionOverride,
                EvmeRoConfig.get().overlayFontScale);
    }

    public static BufferedImage process(File screenshotFile, Metadata meta,
                                        Map<String, Boolean> effectOverrides,
                                        String styleOverride,
                                        String positionOverride,
                                        float fontScaleOverride) throws IOException {
        return process(screenshotFile, meta, effectOverrides, styleOverride, positionOverride, fontScaleOverride, null);
    }

    public static BufferedImage process(File screenshotFile, Metadata meta,
                                        Map<String, Boolean> effectOverrides,
                                        String styleOverride,
                                        String positionOverride,
                                        float fontScaleOverride,
                                        String customWatermark) throws IOException {
        // ImageIO.read returns null when no installed reader can decode the file, which is turned
        // into an IOException so callers see one failure path.
        BufferedImage img = ImageIO.read(screenshotFile);
        if (img == null) throw new IOException("Failed to read screenshot");

        EvmeRoConfig cfg = EvmeRoConfig.get();

        // When an override map is given it fully replaces the config: any key absent from the map
        // counts as off, not as the config value. Without overrides, each known key maps to its
        // config field and an unknown key is off.
        Predicate<String> isOn = key -> {
            if (effectOverrides != null) return effectOverrides.getOrDefault(key, false);
            return switch (key) {
                case "showPlayerName"     -> cfg.showPlayerName;
                case "showHealthHunger"   -> cfg.showHealthHunger;
                case "showXpLevel"        -> cfg.showXpLevel;
                case "showGameMode"       -> cfg.showGameMode;
                case "showHeldItem"       -> cfg.showHeldItem;
                case "showCoords"         -> cfg.showCoords;
                case "obfuscateCoords"    -> cfg.obfuscateCoords;
                case "showBiome"          -> cfg.showBiome;
                case "showDimension"      -> cfg.showDimension;
                case "showWeather"        -> cfg.showWeather;
                case "showInGameTime"     -> cfg.showInGameTime;
                case "showMoonPhase"      -> cfg.showMoonPhase;
                case "showDifficulty"     -> cfg.showDifficulty;
                case "showWorldName"      -> cfg.showWorldName;
                case "showMinecraftVersion" -> cfg.showMinecraftVersion;
                case "showModCount"       -> cfg.showModCount;
                case "showShaderPack"     -> cfg.showShaderPack;
                case "showResourcePack"   -> cfg.showResourcePack;
                case "showResolution"     -> cfg.showResolution;
                case "showFps"            -> cfg.showFps;
                case "showGpuName"        -> cfg.showGpuName;
                case "showTimestamp"      -> cfg.showTimestamp;
                case "showModWatermark"   -> cfg.showModWatermark;
                default                   -> false;
            };
        };

        // The returned image is the one just read, drawn on in place; nothing is copied.
        OverlayContent content = buildLines(meta, isOn, effectOverrides, cfg, customWatermark);

        // With no lines at all the image is returned untouched, so no empty panel or outline is
        // drawn.
        if (!content.lines.isEmpty()) {
            String style = (styleOverride != null && !styleOverride.isBlank()) ? styleOverride : cfg.overlayStyle;
            String position = (positionOverride != null && !positionOverride.isBlank()) ? positionOverride : cfg.overlayPosition;
            // A scale of zero or below (for example 0f) falls back to cfg.overlayFontScale.
            float fontScale = fontScaleOverride > 0 ? fontScaleOverride : cfg.overlayFontScale;
            drawOverlay(img, content, style, position, fontScale);
        }

        return img;
    }

    /** Resulting overlay content: lines of text, divider positions and the header line. */
    public static final class OverlayContent {
        /**
         * Lines in drawing order; sectionBreaks and headerIndex are indices into this list, so any
         * insert or reorder must shift them too.
         */
        public final List<String> lines = new ArrayList<>();
        /** Indices (into {@link #lines}) after which a divider should be drawn. */
        public final List<Integer> sectionBreaks = new ArrayList<>();
        /** Index of the header line (player name), or -1 if there is none. */
        public int headerIndex = -1;
    }

    /** Pure: build content from metadata + toggles. Shared by drawing + live preview. */
    private static OverlayContent buildLines(Metadata meta,
                                             Predicate<String> isOn,
                                             Map<String, Boolean> effectOverrides,
                                             EvmeRoConfig cfg,
                                             String customWatermark) {
        // A null metadata gives empty content, which process treats as "draw nothing".
        OverlayContent c = new OverlayContent();
        if (meta == null) return c;

        // Identity block.
        int beforePlayer = c.lines.size();
        // headerIndex is set only here, so it is either -1 or 0, since the player name is always
        // the first line when present.
        if (isOn.test("showPlayerName") && meta.has("playerName")) {
            c.headerIndex = c.lines.size();
            c.lines.add(meta.get("playerName"));
        }
        if (isOn.test("showHealthHunger") && meta.has("health")) {
            c.lines.add("HP: " + meta.get("health") + "  Hunger: " + meta.get("hunger"));
        }
        if (isOn.test("showXpLevel") && meta.has("xpLevel")) {
            c.lines.add("Level: " + meta.get("xpLevel"));
        }
        if (isOn.test("showGameMode") && meta.has("gameMode")) {
            c.lines.add("Mode: " + meta.get("gameMode"));
        }
        if (isOn.test("showHeldItem") && meta.has("heldItem")) {
            c.lines.add("Holding: " + meta.get("heldItem"));
        }
        // A block adds a divider only if it added a line, recorded as the index of its last line;
        // an empty block leaves no break, so breaks never repeat.
        if (c.lines.size() > beforePlayer) {
            c.sectionBreaks.add(c.lines.size() - 1);
        }

        // World block.
        int beforeWorld = c.lines.size();
        if (isOn.test("showCoords") && meta.has("x")) {
            // Only x and z are rounded to the nearest 50 while y is shown as is; for example
            // x=1234, z=-26 gives "XYZ: ~1250 / 64 / ~-50" with y=64.
            if (isOn.test("obfuscateCoords")) {
                c.lines.add(String.format("XYZ: ~%s / %s / ~%s",
                        roundTo(meta.get("x"), 50), meta.get("y"), roundTo(meta.get("z"), 50)));
            } else {
                c.lines.add("XYZ: " + meta.get("x") + " / " + meta.get("y") + " / " + meta.get("z"));
            }
        }
        if (isOn.test("showBiome") && meta.has("biome")) {
            c.lines.add("Biome: " + meta.get("biome"));
        }
        if (isOn.test("showDimension") && meta.has("dimension")) {
            c.lines.add("Dimension: " + meta.get("dimension"));
        }
        if (isOn.test("showWeather") && meta.has("weather")) {
            c.lines.add("Weather: " + meta.get("weather"));
        }
        if (isOn.test("showInGameTime") && meta.has("inGameTime")) {
            c.lines.add("Time: " + meta.get("inGameTime"));
        }
        if (isOn.test("showMoonPhase") && meta.has("moonPhase")) {
            c.lines.add("Moon: " + meta.get("moonPhase"));
        }
        if (isOn.test("showDifficulty") && meta.has("difficulty")) {
            c.lines.add("Difficulty: " + meta.get("difficulty"));
        }
        if (isOn.test("showWorldName") && meta.has("worldName")) {
            c.lines.add("World: " + meta.get("worldName"));
        }
        if (c.lines.size() > beforeWorld) c.sectionBreaks.add(c.lines.size() - 1);

        // Setup block (mods, shader, resource pack, resolution, MC version).
        int beforeSetup = c.lines.size();
        if (isOn.test("showMinecraftVersion") && meta.has("mcVersion")) {
            c.lines.add("MC " + meta.get("mcVersion"));
        }
        if (isOn.test("showModCount") && meta.has("modCount")) {
            c.lines.add("Mods: " + meta.get("modCount"));
        }
        if (isOn.test("showShaderPack") && meta.has("shaderPack")) {
            c.lines.add("Shaders: " + meta.get("shaderPack"));
        }
        if (isOn.test("showResourcePack") && meta.has("resourcePack")) {
            c.lines.add("Pack: " + meta.get("resourcePack"));
        }
        if (isOn.test("showResolution") && meta.has("resolution")) {
            c.lines.add("Res: " + meta.get("resolution"));
        }
        if (c.lines.size() > beforeSetup) c.sectionBreaks.add(c.lines.size() - 1);

        // Performance block.
        int beforePerf = c.lines.size();
        if (isOn.test("showFps") && meta.has("fps")) {
            c.lines.add("FPS: " + meta.get("fps"));
        }
        if (isOn.test("showGpuName") && meta.has("gpu")) {
            c.lines.add("GPU: " + meta.get("gpu"));
        }
        if (c.lines.size() > beforePerf) c.sectionBreaks.add(c.lines.size() - 1);

        // Footer block: timestamp + watermarks always last.
        if (isOn.test("showTimestamp") && meta.has("timestamp")) {
            c.lines.add(meta.get("timestamp"));
        }
        // This fixed text line is controlled by its own toggle and is separate from the custom
        // watermark below.
        if (isOn.test("showModWatermark")) {
            c.lines.add("EvmeRo");
        }
        // An explicit customWatermark argument wins; otherwise, when per-snapshot overrides exist,
        // no custom watermark is shown, and only without overrides does the config value apply.
        // Blank text is skipped.
        String wm = customWatermark != null ? customWatermark
                : (effectOverrides != null) ? null
                : cfg.customWatermark;
        if (wm != null && !wm.isBlank()) {
            c.lines.add(wm);
        }

        // Trailing divider (after last section) makes no sense — drop the final sectionBreak
        // entry if it points at the last line.
        if (!c.sectionBreaks.isEmpty() && c.sectionBreaks.get(c.sectionBreaks.size() - 1) == c.lines.size() - 1) {
            // Example: only the identity block with two lines and no footer gives breaks [1] with
            // two lines, so break 1 is dropped; if a timestamp line follows, the break stays
            // between blocks.
            c.sectionBreaks.remove(c.sectionBreaks.size() - 1);
        }

        return c;
    }

    /** Overload using the configured global font scale. */
    public static void drawOverlay(BufferedImage img, OverlayContent content, String style, String position) {
        // Both helper overloads read EvmeRoConfig at call time, so a config change shows up on the
        // next draw.
        drawOverlay(img, content, style, position, EvmeRoConfig.get().overlayFontScale);
    }

    /** Dispatch to the chosen overlay style. {@code fontScale} multiplies the auto-sized text. */
    public static void drawOverlay(BufferedImage img, OverlayContent content, String style, String position, float fontScale) {
        // Matching is case-insensitive on the exact text "F3 Debug"; any other value, null
        // included, uses the tooltip panel.
        if ("F3 Debug".equalsIgnoreCase(style)) {
            drawF3DebugStyle(img, content, position, fontScale);
        } else {
            drawTooltipStyle(img, content, position, fontScale);
        }
    }

    /** Overload using the configured global position and font scale. */
    public static void drawOverlay(BufferedImage img, OverlayContent content, String style) {
        drawOverlay(img, content, style, EvmeRoConfig.get().overlayPosition,
                EvmeRoConfig.get().overlayFontScale);
    }

    /** Compute top-left position for an overlay box of the given size. */
    private static int[] anchor(BufferedImage img, int contentW, int contentH, String position) {
        // The 10 px margin is applied on the anchored edges only; centred axes ignore it.
        int pad = 10;
        // Null or blank falls back to bottom-left.
        String pos = (position != null && !position.isBlank()) ? position : "BottomLeft";
        int x;
        // The horizontal part is taken from the suffix and the vertical part from the prefix, so
        // an unknown string such as "Foo" ends up bottom-left. Example: a 1920x1080 image, 300x200
        // box and "TopRight" gives (1610, 10).
        if (pos.endsWith("Right"))       x = img.getWidth() - contentW - pad;
        else if (pos.endsWith("Center")) x = (img.getWidth() - contentW) / 2;
        else                             x = pad;
        int y;
        // With "BottomLeft" on the same image, y is 1080 - 200 - 10 = 870; a box taller than the
        // image gets a negative coordinate and is clipped by the drawing.
        if (pos.startsWith("Top"))        y = pad;
        else if (pos.startsWith("Middle")) y = (img.getHeight() - contentH) / 2;
        else                              y = img.getHeight() - contentH - pad;
        return new int[]{x, y};
    }

    /** Builds preview content with every toggle switched on. */
    public static OverlayContent buildSampleContent(Metadata meta) {
        Predicate<String> all = key -> true;
        return buildLines(meta, all, null, EvmeRoConfig.get(), null);
    }

    /**
     * Builds content for a specific snapshot's metadata using its toggle overrides, so the
     * rendered overlay reflects that snapshot rather than the global config defaults.
     *
     * @param effects per-snapshot toggle map.
     */
    public static OverlayContent buildContentFor(Metadata meta, Map<String, Boolean> effects) {
        // A null map turns every line off, but buildLines then sees null overrides and still adds
        // the configured custom watermark if one is set.
        Predicate<String> isOn =
                key -> effects != null && effects.getOrDefault(key, false);
        return buildLines(meta, isOn, effects, EvmeRoConfig.get(), null);
    }

    /**
     * Variant that also lets the caller pin a custom-watermark override independently of the
     * global {@code EvmeRoConfig.customWatermark}.
     */
    public static OverlayContent buildContentFor(Metadata meta, Map<String, Boolean> effects,
                                                 String customWatermark) {
        // Same toggle rule as the two-argument form; a non-null customWatermark here is shown even
        // when effects is null.
        Predicate<String> isOn =
                key -> effects != null && effects.getOrDefault(key, false);
        return buildLines(meta, isOn, effects, EvmeRoConfig.get(), customWatermark);
    }

    /**
     * Converts a BufferedImage to compressed JPEG bytes (no resize).
     */
    public static byte[] toBytes(BufferedImage img) throws IOException {
        // Convert to RGB if needed (JPEG doesn't support RGBA)
        BufferedImage rgb = img;
        // JPEG output holds no alpha, so any other image type is redrawn into a fresh RGB image;
        // that image starts all black, so transparent pixels come out black.
        if (img.getType() != BufferedImage.TYPE_INT_RGB) {
            rgb = new BufferedImage(img.getWidth(), img.getHeight(), BufferedImage.TYPE_INT_RGB);
            Graphics2D g = rgb.createGraphics();
            g.drawImage(img, 0, 0, null);
            g.dispose();
        }

        // next() throws NoSuchElementException if no JPEG writer is registered.
        ImageWriter writer = ImageIO.getImageWritersByFormatName("jpeg").next();
        ImageWriteParam param = writer.getDefaultWriteParam();
        param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
        // Explicit mode is required before setCompressionQuality takes effect; 0.85 is on
        // ImageIO's 0 to 1 quality scale.
        param.setCompressionQuality(0.85f);

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // The stream is closed by try-with-resources before toByteArray is read, which flushes the
        // encoded data into the buffer.
        try (ImageOutputStream ios = ImageIO.createImageOutputStream(baos)) {
            writer.setOutput(ios);
            writer.write(null, new IIOImage(rgb, null, null), param);
        }
        writer.dispose();
        return baos.toByteArray();
    }

    // ── Helpers ───────────────────────────────────────────────────────────────

    private static String roundTo(String val, int nearest) {
        try {
            int v = Integer.parseInt(val);
            // Division is done in float so Math.round rounds to the nearest multiple, not down;
            // for example 1224/50=24.48 rounds to 24 and gives 1200.
            return String.valueOf(Math.round((float) v / nearest) * nearest);
        } catch (NumberFormatException e) {
            return "~" + val;
        }
    }

    // ── Style: Tooltip (dark Minecraft-style panel with gradient border) ─────

    // Minecraft tooltip palette (ARGB)
    private static final int TT_BG_ARGB         = 0xFF0F0020; // dark purple-black background
    private static final int TT_OUTLINE_ARGB    = 0xFF000000; // black outer border
    private static final int TT_BORDER_TOP_ARGB = 0xFF7038F0; // purple (top of gradient)
    private static final int TT_BORDER_BOT_ARGB = 0xFF2C0C78; // deep violet (bottom)
    private static final int TT_DIVIDER_ARGB    = 0xFF6428D0; // purple divider
    private static final int TT_SHADOW_ARGB     = 0xC8000000; // soft drop shadow

    /**
     * Header (player name) colour in both styles; F3 style reuses it through F3_HEADER.
     */
    private static final Color GOLD = new Color(0xFC, 0xFC, 0x00);
    private static final Color WHITE = new Color(0xFF, 0xFF, 0xFF);

    /**
     * Draws a filled panel: outline, background, a two-colour border, then each line with a shadow
     * and dividers at section breaks. The Graphics2D is created here and disposed at the end.
     */
    private static void drawTooltipStyle(BufferedImage img, OverlayContent content, String position, float fontScale) {
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
        g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_OFF);

        // Same guard as in process, so direct drawOverlay callers passing zero still get a usable
        // size.
        if (fontScale <= 0) fontScale = 1f;
        // Text height follows the image: a 1080 px image at scale 1 gives round(21.6) = 22, and
        // small images never go below 10.
        int fontSize = Math.max(10, Math.round((img.getHeight() / 50f) * fontScale));
        Font font = OverlayFont.get(fontSize);
        g.setFont(font);
        FontMetrics fm = g.getFontMetrics();
        // For size 22 this gives padX 13, padY 9 and dividerGap 5; the max floors keep padding
        // visible at the minimum size.
        final int padX = Math.max(6, fontSize / 2 + 2);
        final int padY = Math.max(4, fontSize / 3 + 2);
        final int lineH = fm.getHeight();
        final int dividerGap = Math.max(4, fontSize / 4);

        // Height counts one gap per section break because each divider pushes the following lines
        // down by dividerGap.
        int contentH = content.lines.size() * lineH + content.sectionBreaks.size() * dividerGap;
        int panelW = 0;
        for (String line : content.lines) panelW = Math.max(panelW, fm.stringWidth(line));
        panelW += padX * 2;
        int panelH = contentH + padY * 2;

        // The anchor is computed for the inner panel; the outline and border drawn below extend 2
        // px beyond it on each side.
        int[] xy = anchor(img, panelW, panelH, position);
        int panelX = xy[0];
        int panelY = xy[1];

        // Outer black outline (1 px)
        int x0 = panelX - 2, y0 = panelY - 2, x1 = panelX + panelW + 2, y1 = panelY + panelH + 2;
        // The four 1 px strips form the outer frame; fillRectArgb takes end coordinates, not width
        // and height.
        fillRectArgb(g, x0, y0, x1, y0 + 1, TT_OUTLINE_ARGB);
        fillRectArgb(g, x0, y1 - 1, x1, y1, TT_OUTLINE_ARGB);
        fillRectArgb(g, x0, y0, x0 + 1, y1, TT_OUTLINE_ARGB);
        fillRectArgb(g, x1 - 1, y0, x1, y1, TT_OUTLINE_ARGB);

        // Fill background
        fillRectArgb(g, x0 + 1, y0 + 1, x1 - 1, y1 - 1, TT_BG_ARGB);

        // Gradient border (1 px): top colour fading to bottom colour
        int bx0 = x0 + 1, by0 = y0 + 1, bx1 = x1 - 1, by1 = y1 - 1;
        // Top edge: full top with top colour
        fillRectArgb(g, bx0, by0, bx1, by0 + 1, TT_BORDER_TOP_ARGB);
        // Bottom edge: full bottom with bot colour
        fillRectArgb(g, bx0, by1 - 1, bx1, by1, TT_BORDER_BOT_ARGB);
        // Left / right edges: vertical gradient per-row
        drawVerticalGradient(g, bx0, by0 + 1, bx0 + 1, by1 - 1, TT_BORDER_TOP_ARGB, TT_BORDER_BOT_ARGB);
        // Left and right edges run between the top and bottom strips, so the corners keep the
        // solid top and bottom colours.
        drawVerticalGradient(g, bx1 - 1, by0 + 1, bx1, by1 - 1, TT_BORDER_TOP_ARGB, TT_BORDER_BOT_ARGB);

        // Draw lines. Header is gold, everything else white; every line gets a shadow.
        int textX = panelX + padX;
        // drawString uses the baseline, so the first line's baseline sits one ascent below the top
        // padding.
        int textY = panelY + padY + fm.getAscent();
        for (int i = 0; i < content.lines.size(); i++) {
            String line = content.lines.get(i);
            boolean isHeader = (i == content.headerIndex);
            // Shadow, offset scaled with font size
            int shadowOffset = Math.max(1, fontSize / 12);
            // Alpha 0xC8 (200) keeps the shadow partly transparent.
            setColorArgb(g, TT_SHADOW_ARGB);
            // The shadow is drawn first and the coloured text over it, offset down-right; at size
            // 22 the offset is 22/12 = 1 px.
            g.drawString(line, textX + shadowOffset, textY + shadowOffset);

            g.setColor(isHeader ? GOLD : WHITE);
            g.drawString(line, textX, textY);
            textY += lineH;

            // Section breaks hold line indices, so the divider is drawn right after the line at
            // that index.
            if (content.sectionBreaks.contains(i)) {
                // After the advance, textY - ascent is the top of the next line's cell; adding
                // half the gap centres the 1 px divider inside the extra space.
                int dy = textY - fm.getAscent() + dividerGap / 2;
                fillRectArgb(g, panelX + 2, dy, panelX + panelW - 2, dy + 1, TT_DIVIDER_ARGB);
                textY += dividerGap;
            }
        }

        // Disposing releases the graphics context; drawing already applied stays in the image.
        g.dispose();
    }

    /** Sets g2d colour by ARGB integer (includes alpha). */
    private static void setColorArgb(Graphics2D g, int argb) {
        // Unsigned shift plus the mask keeps alpha in 0..255 even though colours with alpha 0xFF
        // are negative ints.
        int a = (argb >>> 24) & 0xFF;
        int r = (argb >> 16) & 0xFF;
        int green = (argb >> 8) & 0xFF;
        int b = argb & 0xFF;
        g.setColor(new Color(r, green, b, a));
    }

    /** Fills a rect with a single ARGB colour (including alpha). */
    private static void fillRectArgb(Graphics2D g, int x0, int y0, int x1, int y1, int argb) {
        // Coordinates are corner pairs; an empty or inverted rectangle is silently skipped.
        int w = x1 - x0;
        int h = y1 - y0;
        if (w <= 0 || h <= 0) return;
        setColorArgb(g, argb);
        g.fillRect(x0, y0, w, h);
    }

    /** Draws a vertical gradient from topArgb to botArgb over the given region. */
    private static void drawVerticalGradient(Graphics2D g, int x0, int y0, int x1, int y1,
                                             int topArgb, int botArgb) {
        int h = y1 - y0;
        int w = x1 - x0;
        if (h <= 0 || w <= 0) return;
        for (int y = 0; y < h; y++) {
            // t runs from 0 on the first row to 1 on the last; a single-row region uses t = 0 to
            // avoid dividing by zero.
            float t = h == 1 ? 0f : (float) y / (h - 1);
            int col = lerpArgb(topArgb, botArgb, t);
            fillRectArgb(g, x0, y0 + y, x1, y0 + y + 1, col);
        }
    }

    private static int lerpArgb(int c1, int c2, float t) {
        int a1 = (c1 >>> 24) & 0xFF, r1 = (c1 >> 16) & 0xFF, g1 = (c1 >> 8) & 0xFF, b1 = c1 & 0xFF;
        int a2 = (c2 >>> 24) & 0xFF, r2 = (c2 >> 16) & 0xFF, g2 = (c2 >> 8) & 0xFF, b2 = c2 & 0xFF;
        // Each channel is interpolated separately and truncated toward zero, so t = 0 returns c1
        // exactly and t = 1 returns c2.
        int a = (int) (a1 + (a2 - a1) * t);
        int r = (int) (r1 + (r2 - r1) * t);
        int green = (int) (g1 + (g2 - g1) * t);
        int b = (int) (b1 + (b2 - b1) * t);
        return (a << 24) | (r << 16) | (green << 8) | b;
    }

    // ── Style: F3 Debug (no background, drop shadow, yellow `key:` value ) ──

    private static final Color F3_KEY   = new Color(0xFF, 0xFF, 0x55);
    private static final Color F3_VALUE = WHITE;
    private static final Color F3_HEADER = GOLD;

    /**
     * Draws bare shadowed text with no panel, giving the part before the first colon of each line
     * a separate colour. Font sizing follows the tooltip style, with no padding.
     */
    private static void drawF3DebugStyle(BufferedImage img, OverlayContent content, String position, float fontScale) {
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
        g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_OFF);

        if (fontScale <= 0) fontScale = 1f;
        int fontSize = Math.max(10, Math.round((img.getHeight() / 50f) * fontScale));
        Font font = OverlayFont.get(fontSize);
        g.setFont(font);
        FontMetrics fm = g.getFontMetrics();
        final int lineH = fm.getHeight();

        // Section breaks are ignored in this style: no dividers are drawn and no gap is reserved
        // in the height.
        int totalH = content.lines.size() * lineH;
        int totalW = 0;
        for (String line : content.lines) totalW = Math.max(totalW, fm.stringWidth(line));

        int[] xy = anchor(img, totalW, totalH, position);
        int textX = xy[0];
        int textY = xy[1] + fm.getAscent();

        for (int i = 0; i < content.lines.size(); i++) {
            String line = content.lines.get(i);
            boolean isHeader = (i == content.headerIndex);
            int colonIdx = line.indexOf(':');
            // A line is split only if it is not the header and its first colon is neither the
            // first nor the last character; lines such as "MC 1.20" or watermarks without a colon
            // are drawn whole.
            if (!isHeader && colonIdx > 0 && colonIdx < line.length() - 1) {
                String key = line.substring(0, colonIdx + 1);
                // The value keeps its leading space; for "FPS: 60", "FPS:" is drawn in the key
                // colour and " 60" starts at x plus the measured width of "FPS:".
                String value = line.substring(colonIdx + 1);
                drawShadowedText(g, key, textX, textY, F3_KEY);
                int keyW = fm.stringWidth(key);
                drawShadowedText(g, value, textX + keyW, textY, F3_VALUE);
            } else {
                drawShadowedText(g, line, textX, textY, isHeader ? F3_HEADER : F3_VALUE);
            }
            // Lines are packed at the font's full line height with no extra spacing.
            textY += lineH;
        }

        g.dispose();
    }

    /**
     * Alpha 200 out of 255, the same as the tooltip shadow, with a fixed 1 px offset regardless of
     * font size.
     */
    private static final Color F3_SHADOW = new Color(0, 0, 0, 200);

    /**
     * Shadow first, then text, so the text sits on top; the current colour is left set to the text
     * colour.
     */
    private static void drawShadowedText(Graphics2D g, String text, int x, int y, Color color) {
        g.setColor(F3_SHADOW);
        g.drawString(text, x + 1, y + 1);
        g.setColor(color);
        g.drawString(text, x, y);
    }

    // ── Private blur: three box-blur passes over a clamped region ────────────

    private static void blurRegion(BufferedImage img, int x1, int y1, int x2, int y2) {
        x1 = Math.max(0, x1); y1 = Math.max(0, y1);
        x2 = Math.min(img.getWidth(), x2); y2 = Math.min(img.getHeight(), y2);
        final int w = x2 - x1, h = y2 - y1;
        if (w <= 0 || h <= 0) return;

        int[] px = img.getRGB(x1, y1, w, h, null, 0, w);
        int r = Math.max(5, Math.min(w, h) / 20);
        for (int pass = 0; pass < 3; pass++) {
            px = boxBlurH(px, w, h, r);
            px = boxBlurV(px, w, h, r);
        }
        img.setRGB(x1, y1, w, h, px, 0, w);
    }

    private static int[] boxBlurH(int[] src, int w, int h, int r) {
        int[] dst = new int[src.length];
        for (int y = 0; y < h; y++) {
            int ri = 0, gi = 0, bi = 0, cnt = 0;
            for (int x = 0; x < Math.min(r, w); x++) {
                int c = src[y * w + x]; ri += (c>>16)&0xFF; gi += (c>>8)&0xFF; bi += c&0xFF; cnt++;
            }
            for (int x = 0; x < w; x++) {
                if (x + r < w) { int c = src[y*w+x+r]; ri+=(c>>16)&0xFF; gi+=(c>>8)&0xFF; bi+=c&0xFF; cnt++; }
                if (x - r >= 0) { int c = src[y*w+x-r]; ri-=(c>>16)&0xFF; gi-=(c>>8)&0xFF; bi-=c&0xFF; cnt--; }
                dst[y*w+x] = 0xFF000000 | (clampChannel(ri/cnt)<<16) | (clampChannel(gi/cnt)<<8) | clampChannel(bi/cnt);
            }
        }
        return dst;
    }

    private static int[] boxBlurV(int[] src, int w, int h, int r) {
        int[] dst = new int[src.length];
        for (int x = 0; x < w; x++) {
            int ri = 0, gi = 0, bi = 0, cnt = 0;
            for (int y = 0; y < Math.min(r, h); y++) {
                int c = src[y*w+x]; ri+=(c>>16)&0xFF; gi+=(c>>8)&0xFF; bi+=c&0xFF; cnt++;
            }
            for (int y = 0; y < h; y++) {
                if (y+r<h) { int c=src[(y+r)*w+x]; ri+=(c>>16)&0xFF; gi+=(c>>8)&0xFF; bi+=c&0xFF; cnt++; }
                if (y-r>=0) { int c=src[(y-r)*w+x]; ri-=(c>>16)&0xFF; gi-=(c>>8)&0xFF; bi-=c&0xFF; cnt--; }
                dst[y*w+x] = 0xFF000000 | (clampChannel(ri/cnt)<<16) | (clampChannel(gi/cnt)<<8) | clampChannel(bi/cnt);
            }
        }
        return dst;
    }

    private static int clampChannel(int v) { return Math.max(0, Math.min(255, v)); }
}
