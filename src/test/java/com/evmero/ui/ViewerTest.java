package com.evmero.ui;

import com.evmero.Game;
import com.google.gson.JsonObject;
import net.minecraft.client.Minecraft;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import static com.evmero.ui.GalleryTest.*;
import static org.junit.jupiter.api.Assertions.*;
import static org.lwjgl.glfw.GLFW.*;

/**
 * Job 7: the viewer, opened from the gallery. At the default GUI size (427x240) the viewer's
 * effects list has no room at all, so this game runs a 900x1000 window: GUI scale 2, 450x500.
 * Right panel (x 262, 176 wide): style cells at y 51 (F3 Debug from x 352), font cells at y 86
 * (44 apart, XL from x 394), position grid from (302, 123) in 33 px steps, effects list from
 * y 181 to 380 (World's "Coordinates" row at 281), Delete at y 428. Preview area x 12..226: a
 * 320x180 shot shows at (12, 192) 214x120; "<" at (12, 236) and ">" at (206, 236), 20x32.
 */
class ViewerTest {
    @TempDir
    static Path gameDir;
    static Minecraft mc;

    @BeforeAll
    static void start() throws Exception {
        mc = Game.startInWorld(gameDir, "--world", "MyWorld", "--width", "900", "--height", "1000");
    }

    @BeforeEach
    void emptyScreenshots() throws Exception {
        mc.setScreen(null);
        clear(mc);
    }

    private static void openViewer() {
        Game.press(GLFW_KEY_G);
        Game.ticks(1);
        Game.press(GLFW_KEY_ENTER);
        assertInstanceOf(ScreenshotViewerScreen.class, mc.screen);
    }

    /** Whether the preview differs from the shot's own colour inside a GUI box. */
    private static boolean overlayIn(int x0, int y0, int x1, int y1, int base) {
        // Any pixel off the shot's colour counts as overlay; the search stops at the first one.
        for (int y = y0; y < y1; y++) for (int x = x0; x < x1; x++) if (!is(mc, x, y, base)) return true;
        return false;
    }

    /**
     * These boxes sit near the corners of the preview, which spans x 12 to 226 and y 192 to 312.
     */
    private static boolean topRight() { return overlayIn(206, 200, 218, 212, GREEN); }

    private static boolean bottomLeft() { return overlayIn(22, 292, 40, 304, GREEN); }

    @Test
    void viewerPreviewsTheSidecarsOverlayRewritesItOnChangeAndDeleteCloses() throws Exception {
        File b = shot(mc, "MyWorld", "b", GREEN, 1, true);
        // Replaces position and adds customWatermark; the other keys keep what writeSidecar wrote.
        writeSidecar(b, "MyWorld", Map.of("position", "TopRight", "customWatermark", "Hi"));
        openViewer();

        // Every effect is off; the sidecar's custom text alone draws the overlay, at its position.
        assertTrue(Game.until(() -> is(mc, 119, 252, GREEN) && topRight(), 40), "preview from the sidecar");
        assertFalse(bottomLeft());

        // 317 is in the first column of the grid that starts at (302, 123).
        Game.click(317, 164); // the BottomLeft position cell
        assertEquals("BottomLeft", json(b).get("position").getAsString());
        assertTrue(Game.until(() -> bottomLeft() && !topRight(), 40), "preview follows the change");

        // Delete starts at y 428; 437 is inside it.
        Game.click(350, 437); // Delete
        assertFalse(b.exists());
        assertFalse(Files.exists(shots(mc).resolve("MyWorld/.meta/b.png.json")));
        assertInstanceOf(GalleryScreen.class, mc.screen, "delete closes the viewer");
    }

    @Test
    void eachToggleStyleFontSizeAndTypedTextIsSavedToTheSidecar() throws Exception {
        File b = shot(mc, "MyWorld", "b", GREEN, 1, true);
        writeSidecar(b, "MyWorld", Map.of("favorite", true));
        openViewer();

        Game.click(300, 287); // "Coordinates"
        assertTrue(json(b).getAsJsonObject("effects").get("showCoords").getAsBoolean());
        Game.click(380, 59); // "F3 Debug"
        assertEquals("F3 Debug", json(b).get("style").getAsString());
        Game.click(415, 94); // "XL"
        // 1.5 is exact in both float and double, so no rounding affects the comparison.
        assertEquals(1.5, json(b).get("fontScale").getAsDouble());

        // The custom text field sits at the foot of the effects list: scroll it into view.
        Game.scroll(350, 300, -10);
        Game.ticks(30);
        // Near the foot of the effects list, which ends at y 380.
        Game.click(300, 367);
        Game.type("GG");
        Game.press(GLFW_KEY_LEFT); // moves the field's cursor, not to another shot
        Game.type("x");
        JsonObject saved = json(b);
        assertEquals("GxG", saved.get("customWatermark").getAsString());
        assertEquals("MyWorld", saved.getAsJsonObject("data").get("worldKey").getAsString());
        assertTrue(saved.getAsJsonObject("effects").get("showCoords").getAsBoolean());
        assertEquals("F3 Debug", saved.get("style").getAsString());
        assertTrue(saved.get("favorite").getAsBoolean(), "the gallery's star survives the viewer's writes");
    }

    @Test
    void arrowsAndChevronsMoveWithinTheSectionAndStopAtItsEnds() throws Exception {
        shot(mc, "MyWorld", "c", RED, 1, true);
        shot(mc, "MyWorld", "b", GREEN, 2, true);
        shot(mc, "MyWorld", "a", BLUE, 3, true);
        shot(mc, "Zeta", "z", WHITE, 0, true);
        Game.press(GLFW_KEY_G);
        Game.ticks(1);
        // MyWorld's two 132 px rows span 52 to 316; Zeta's header sits just below them.
        Game.click(225, 334); // open Zeta's header (below MyWorld's two rows), so z is shown too
        Game.press(GLFW_KEY_ENTER);
        assertInstanceOf(ScreenshotViewerScreen.class, mc.screen);

        // Each step is a key or chevron and the colour expected after it. Order is c, b, a, and it
        // stops at a and at c.
        int[][] steps = {
                {GLFW_KEY_RIGHT, GREEN}, {'>', BLUE}, {GLFW_KEY_RIGHT, BLUE},
                {'<', GREEN}, {GLFW_KEY_LEFT, RED}, {'<', RED}};
        // (119, 252) is the preview's centre: 12 + 214/2, 192 + 120/2.
        assertTrue(Game.until(() -> is(mc, 119, 252, RED), 40));
        for (int[] step : steps) {
            // Chevron centres: 206 + 10 and 12 + 10, at y 236 + 16.
            if (step[0] == '>') Game.click(216, 252);
            else if (step[0] == '<') Game.click(22, 252);
            else Game.press(step[0]);
            // A short 10-tick check that z's white never appears; z is in Zeta, outside the
            // section.
            assertFalse(Game.until(() -> is(mc, 119, 252, WHITE), 10), "stays in its section");
            assertTrue(Game.until(() -> is(mc, 119, 252, step[1]), 40), "step " + step[0]);
        }
    }
}
