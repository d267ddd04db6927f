/*
 * Checks the screenshot overlay by drawing it onto a PNG filled with one colour and reading back
 * the pixels. `changed` finds the bounding box of every pixel that differs from that fill, and
 * `count` tallies one exact colour, so placement, size and style are judged from pixels alone.
 * Further tests call `buildContentFor` directly to check the text lines, header index and section
 * breaks that the overlay is built from. Some cases set fields on the object `EvmeRoConfig.get()`
 * returns, and their expectations depend on those assignments.
 */
package com.evmero.upload;

import com.evmero.config.EvmeRoConfig;
import com.evmero.upload.ScreenshotProcessor.Metadata;
import com.evmero.upload.ScreenshotProcessor.OverlayContent;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import javax.imageio.ImageIO;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

/** Job 12: the overlay drawn on a saved PNG's pixels, and the rules that build its lines. */
class OverlayTest {
    /**
     * JUnit gives each test a fresh directory, so PNGs written by one test never reach another.
     */
    @TempDir
    Path dir;

    /**
     * Compared exactly against `getRGB`, which reports full alpha for an RGB image, so the high
     * 0xFF byte is needed for `BG` to match the fill. Any pixel other than `BG` counts as overlay,
     * and the other three colours tell the tooltip background, the section divider and the F3 key
     * apart.
     */
    static final int BG = 0xFF336699, TT_BG = 0xFF0F0020, TT_DIVIDER = 0xFF6428D0, F3_KEY = 0xFFFFFF55;
    /**
     * Listed row by row so that index i lies in column i % 3 and row i / 3; for example,
     * MiddleRight at index 5 is column 2, row 1.
     */
    static final String[] POSITIONS = {"TopLeft", "TopCenter", "TopRight", "MiddleLeft", "MiddleCenter",
            "MiddleRight", "BottomLeft", "BottomCenter", "BottomRight"};

    /**
     * Only the coordinates vary; the other values are the ones the expected lines are built from,
     * e.g. health and hunger give "HP: 20/20  Hunger: 18".
     */
    static Metadata meta(String x, String y, String z) {
        Map<String, String> d = new HashMap<>(Map.of("playerName", "Steve", "health", "20/20", "hunger", "18",
                "x", x, "y", y, "z", z, "fps", "60", "timestamp", "2026-01-02 03:04:05"));
        return new Metadata(d);
    }

    /**
     * Keys not given are absent rather than false; `on()` with no keys yields an empty map, which
     * the watermark test treats differently from null.
     */
    static Map<String, Boolean> on(String... keys) {
        Map<String, Boolean> m = new HashMap<>();
        for (String k : keys) m.put(k, true);
        return m;
    }

    /**
     * The file name includes only the width, so two calls with the same width in one test write to
     * the same file.
     */
    File png(int w, int h) throws IOException {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) img.setRGB(x, y, BG);
        File f = dir.resolve("shot_" + w + ".png").toFile();
        ImageIO.write(img, "png", f);
        return f;
    }

    /**
     * Arguments pass through in order: effect flags, style name, anchor position, size factor and
     * watermark text, with metadata fixed at 1234/64/-26.
     */
    static BufferedImage draw(File png, Map<String, Boolean> fx, String style, String pos, float size, String wm)
            throws IOException {
        return ScreenshotProcessor.process(png, meta("1234", "64", "-26"), fx, style, pos, size, wm);
    }

    /** Bounding box of every pixel the overlay changed; empty when none. */
    static Rectangle changed(BufferedImage img) {
        // Starts empty and is replaced on the first hit, because a union with a zero-size
        // rectangle at the origin would pull in (0,0); if no pixel changes, the result stays empty
        // for `isEmpty` checks.
        Rectangle r = new Rectangle();
        // For example, changed pixels at (8,400) and (20,471) give x 8, y 400, width 13 and height
        // 72, so y + height = 472 is one past the lowest changed row.
        for (int y = 0; y < img.getHeight(); y++) for (int x = 0; x < img.getWidth(); x++)
            if (img.getRGB(x, y) != BG) r = r.isEmpty() ? new Rectangle(x, y, 1, 1) : r.union(new Rectangle(x, y, 1, 1));
        return r;
    }

    /**
     * Exact match with no tolerance, so antialiased edge shades near a colour are not counted.
     */
    static int count(BufferedImage img, int argb) {
        int n = 0;
        for (int y = 0; y < img.getHeight(); y++) for (int x = 0; x < img.getWidth(); x++) if (img.getRGB(x, y) == argb) n++;
        return n;
    }

    @Test
    void tooltipAndF3DebugAreDrawnOnTheSavedPng() throws IOException {
        File png = png(854, 480);
        BufferedImage tip = draw(png, on("showPlayerName", "showCoords"), "Tooltip", "BottomLeft", 1f, null);
        Rectangle box = changed(tip);
        // The leftmost changed column is 8.
        assertEquals(8, box.x, "panel 10 px in, outline 2 px outside it");
        // The bottom edge is exclusive, so the lowest changed row is 471, eight rows above the
        // image's bottom edge.
        assertEquals(472, box.y + box.height);
        assertTrue(box.width < 854 / 2 && box.height < 480 / 3, box.toString());
        // More than a third of the bounding box must be exactly the tooltip background colour.
        assertTrue(count(tip, TT_BG) > box.width * box.height / 3, "dark tooltip background");
        assertTrue(count(tip, TT_DIVIDER) > 0, "divider between the player and world sections");
        assertEquals(0, count(tip, F3_KEY));

        // The style is given in lower case yet yields F3 rendering, so style names match
        // regardless of case.
        BufferedImage f3 = draw(png, on("showPlayerName", "showCoords"), "f3 debug", "BottomLeft", 1f, null);
        assertEquals(0, count(f3, TT_BG), "F3 Debug draws no panel");
        assertTrue(count(f3, F3_KEY) > 0, "yellow 'XYZ:' key");
        // The text keeps a 10 px margin: its leftmost column is at least 10 and its exclusive
        // bottom at most 471.
        assertTrue(changed(f3).x >= 10 && changed(f3).y + changed(f3).height <= 471);

        // Player name and health/hunger share the first section, so no divider is drawn.
        assertEquals(0, count(draw(png, on("showPlayerName", "showHealthHunger"), "Tooltip", "TopLeft", 1f, null),
                TT_DIVIDER), "one section, no divider");
    }

    @Test
    void nineAnchorsAndFourSizes() throws IOException {
        File png = png(1920, 1080);
        for (int i = 0; i < 9; i++) {
            Rectangle r = changed(draw(png, on("showPlayerName", "showCoords"), "Tooltip", POSITIONS[i], 1f, null));
            // Maps the box centre to a third of the width; for example, a centre x of 1700 gives
            // 1700 * 3 / 1920 = 2.65, truncated to column 2.
            assertEquals(i % 3, (int) (r.getCenterX() * 3 / 1920), POSITIONS[i] + " column " + r);
            assertEquals(i / 3, (int) (r.getCenterY() * 3 / 1080), POSITIONS[i] + " row " + r);
        }
        // Starts at zero so the smallest size only needs a non-empty box.
        int last = 0;
        for (float size : new float[]{0.75f, 1f, 1.25f, 1.5f}) {
            Rectangle r = changed(draw(png, on("showPlayerName", "showCoords"), "Tooltip", "BottomRight", size, null));
            assertTrue(r.width * r.height > last, "size " + size + " covers more: " + r);
            // At every size the exclusive right edge stays at 1912, keeping the same 8 px margin
            // as on the left.
            assertEquals(1920 - 8, r.x + r.width, "still anchored right");
            last = r.width * r.height;
        }
    }

    @Test
    void hiddenCoordsWatermarkFallbacksAndNothingToDraw() throws IOException {
        File png = png(854, 480);
        int plain = changed(draw(png, on("showCoords"), "Tooltip", "TopLeft", 1f, null)).width;
        int hidden = changed(draw(png, on("showCoords", "obfuscateCoords"), "Tooltip", "TopLeft", 1f, null)).width;
        assertTrue(hidden > plain, "'~1250' and '~-50' are wider than '1234' and '-26'");

        // An empty effects map with a non-blank watermark still draws something.
        assertFalse(changed(draw(png, on(), "Tooltip", "TopLeft", 1f, "my server")).isEmpty(), "watermark alone");
        assertTrue(changed(draw(png, on(), "Tooltip", "TopLeft", 1f, "  ")).isEmpty(), "blank watermark: untouched");
        // Null metadata leaves the image untouched, matching `buildContentFor`'s empty lines for
        // null metadata.
        assertTrue(changed(ScreenshotProcessor.process(png, null, null, "Tooltip", "TopLeft", 1f, null)).isEmpty());

        // No overrides: the config's flags, style and position apply (blank and zero mean "use the config").
        EvmeRoConfig cfg = EvmeRoConfig.get();
        cfg.showModWatermark = true;
        cfg.overlayStyle = "F3 Debug";
        cfg.overlayPosition = "TopRight";
        // Empty style, blank position and size 0 fall back to the config; `showModWatermark`
        // ensures at least the mod-name line is drawn.
        BufferedImage img = ScreenshotProcessor.process(png, meta("1", "2", "3"), null, "", " ", 0f, null);
        Rectangle r = changed(img);
        // TopRight in F3 style: the box starts in the right half, begins in the top third, and has
        // no tooltip panel.
        assertTrue(r.x > 854 / 2 && r.y < 480 / 3 && count(img, TT_BG) == 0, r.toString());

        File notImage = dir.resolve("broken.png").toFile();
        Files.writeString(notImage.toPath(), "not a png");
        // The two-argument overload throws rather than returning an image when the file is not a
        // readable image.
        assertThrows(IOException.class, () -> ScreenshotProcessor.process(notImage, meta("1", "2", "3")));
    }

    @Test
    void linesFollowTheEffectsInSectionsWithTheHeaderFirst() {
        Metadata m = meta("1234", "64", "-26");
        OverlayContent c = ScreenshotProcessor.buildContentFor(m,
                on("showPlayerName", "showHealthHunger", "showCoords", "obfuscateCoords", "showFps", "showTimestamp",
                        "showBiome", "showGpuName", "showModWatermark"), "wm");
        assertEquals(List.of("Steve", "HP: 20/20  Hunger: 18", "XYZ: ~1250 / 64 / ~-50", "FPS: 60",
                "2026-01-02 03:04:05", "EvmeRo", "wm"), c.lines, "biome and GPU are not in the metadata");
        assertEquals(0, c.headerIndex);
        // Each break is the index of a section's last line: 1 after the HP line, 2 after the
        // coordinates, 3 after FPS; the final section (timestamp and watermarks) gets none.
        assertEquals(List.of(1, 2, 3), c.sectionBreaks, "a divider after each non-empty section");

        // Map order does not matter; the name always comes before the coordinates.
        c = ScreenshotProcessor.buildContentFor(m, on("showCoords", "showPlayerName"));
        assertEquals(List.of("Steve", "XYZ: 1234 / 64 / -26"), c.lines);
        assertEquals(List.of(0), c.sectionBreaks, "no divider after the last line");

        c = ScreenshotProcessor.buildContentFor(meta("-25", "70", "1275"), on("showCoords", "obfuscateCoords", "showFps"));
        // Worked example: -25 / 50 = -0.5 rounds up to 0, and 1275 / 50 = 25.5 rounds up to 26,
        // i.e. 1300; y is never rounded.
        assertEquals(List.of("XYZ: ~0 / 70 / ~1300", "FPS: 60"), c.lines, "x and z to the nearest 50, halves up");
        // -1 means there is no header line because the player name is off.
        assertEquals(-1, c.headerIndex);
        assertEquals(List.of(0), c.sectionBreaks);
    }

    @Test
    void theConfiguredWatermarkAppliesOnlyWithoutPerShotEffects() {
        Metadata m = meta("1", "2", "3");
        EvmeRoConfig.get().customWatermark = "from config";
        // With null effects the config applies, including its custom watermark.
        assertEquals(List.of("from config"), ScreenshotProcessor.buildContentFor(m, null).lines);
        // An empty map is not treated as "use the config", so nothing is produced.
        assertEquals(List.of(), ScreenshotProcessor.buildContentFor(m, on()).lines);
        assertEquals(List.of("given"), ScreenshotProcessor.buildContentFor(m, on(), "given").lines);
        // Without metadata there are no lines, even with effects and a watermark given.
        assertEquals(List.of(), ScreenshotProcessor.buildContentFor(null, on("showPlayerName"), "given").lines);
    }
}
