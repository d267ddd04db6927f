package com.evmero.ui;

import com.evmero.Game;
import com.evmero.config.EvmeRoConfig;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lwjgl.glfw.GLFW;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Job 8: gallery → Effects. A 854x720 window gives a 427x360 GUI (scale 2); at the default 427x240
 * GUI the screen's toggle list has no room (its scroll area ends above where it starts).
 */
class EffectsTest {
    @TempDir
    Path gameDir;

    // Layout from EffectsScreen's constants at width 427, height 360.
    static final int RIGHT_X = 427 - 200 + 12, ROW_X = RIGHT_X + 20;
    /**
     * getRGB includes alpha, so the opaque 0xFF alpha is part of the exact match.
     */
    static final int TOOLTIP_BG = 0xFF0F0020;
    // Preview image on screen in window pixels: area (12,48) sized 191x276 GUI, drawn 1:1 at scale 2.
    static final int PX = 24, PY = 96, PW = 382, PH = 552;

    JsonObject saved() throws Exception {
        return JsonParser.parseString(Files.readString(gameDir.resolve("config/evmero.json"))).getAsJsonObject();
    }

    /** Tooltip-background pixels in the preview: {count, in left half, in top half, preview shown}. */
    static int[] panel(Minecraft mc) {
        BufferedImage f = mc.getMainRenderTarget().image();
        int n = 0, left = 0, top = 0;
        for (int y = 0; y < PH; y++) for (int x = 0; x < PW; x++) {
            if (f.getRGB(PX + x, PY + y) != TOOLTIP_BG) continue;
            n++;
            if (x < PW / 2) left++;
            if (y < PH / 2) top++;
        }
        // The preview's top-left pixel is its gradient's first colour; "Loading preview..." shows dark grey.
        return new int[]{n, left, top, f.getRGB(PX, PY) == 0xFF28466E ? 1 : 0};
    }

    @Test
    void effectsScreenSavesEachChoiceAndRedrawsThePreview() throws Exception {
        Minecraft mc = Game.startInWorld(gameDir, "--world", "MyWorld", "--width", "854", "--height", "720");
        Game.press(GLFW.GLFW_KEY_G);
        Game.ticks(1);
        assertInstanceOf(GalleryScreen.class, mc.screen);
        // Footer buttons: six 74 px cells, 3 px apart, centred; Effects is the fifth.
        int bx = (427 - (74 * 6 + 3 * 5)) / 2;
        // y = 360 - 44 + 22 + 8 = 346.
        Game.click(bx + 4 * 77 + 37, 360 - 44 + 22 + 8);
        assertInstanceOf(EffectsScreen.class, mc.screen);
        assertTrue(Game.until(() -> mc.getTextureManager().getTexture(
                Identifier.fromNamespaceAndPath("evmero", "default_effects/1")) != null, 40), "first preview");
        // No panel pixels, and the gradient shows rather than the loading text.
        assertArrayEquals(new int[]{0, 0, 0, 1}, panel(mc), "no effects on, no panel");

        // "Player Name", the first row of the list.
        Game.click(ROW_X, 203 + 6);
        assertTrue(saved().get("showPlayerName").getAsBoolean());
        assertTrue(Game.until(() -> panel(mc)[0] > 0, 40), "preview redrawn after the debounce");
        int[] normal = panel(mc);
        // Every panel pixel is in the left half and none is in the top half.
        assertTrue(normal[1] == normal[0] && normal[2] == 0, "bottom-left by default");

        // Font size XL (fourth cell), then position top-right (third cell of the first row).
        Game.click(RIGHT_X + 3 * 44 + 20, 94 + 8);
        assertEquals(1.5f, saved().get("overlayFontScale").getAsFloat());
        assertTrue(Game.until(() -> panel(mc)[0] > normal[0], 40), "XL panel is bigger");
        // 279 = RIGHT_X + 40. The third cell in 33 px steps is clicked at x 360.
        Game.click(279 + 2 * 33 + 15, 131 + 7);
        assertEquals("TopRight", saved().get("overlayPosition").getAsString());
        // Top-right: nothing in the left half, everything in the top half.
        assertTrue(Game.until(() -> { int[] p = panel(mc); return p[0] > 0 && p[1] == 0 && p[2] == p[0]; }, 40));

        // Style F3 Debug: text only, no tooltip panel.
        Game.click(RIGHT_X + 176 - 43, 59 + 8);
        assertEquals("F3 Debug", saved().get("overlayStyle").getAsString());
        assertTrue(Game.until(() -> Arrays.equals(panel(mc), new int[]{0, 0, 0, 1}), 40));

        // All On, then All Off (pinned above Back at the bottom of the panel).
        Game.click(RIGHT_X + 88, 272 + 9);
        JsonObject on = saved();
        // Every key exportEffects lists is checked, so a new effect is covered without editing the
        // test.
        for (String k : EvmeRoConfig.get().exportEffects().keySet())
            assertTrue(on.get(k).getAsBoolean(), k);
        Game.click(RIGHT_X + 88, 293 + 9);
        JsonObject off = saved();
        for (String k : EvmeRoConfig.get().exportEffects().keySet())
            assertFalse(off.get(k).getAsBoolean(), k);

        // Custom text: scroll the list to its end, where the field shows, click it and type.
        Game.click(RIGHT_X + 20, 59 + 8); // back to Tooltip so the text gets a panel
        // Twenty notches down goes well past the end; 30 ticks let the list settle.
        Game.scroll(300, 220, -20);
        Game.ticks(30);
        // The field's content y 607 less the 359 px the list ends up scrolled gives 248; +6
        // reaches inside it.
        Game.click(RIGHT_X + 40, 607 - 359 + 6);
        Game.type("H");
        assertEquals("H", saved().get("customWatermark").getAsString(), "saved on each key");
        Game.type("i");
        assertEquals("Hi", saved().get("customWatermark").getAsString());
        assertTrue(Game.until(() -> panel(mc)[0] > 0, 40), "custom text alone gives a panel");

        // The last rows are now in view: "Watermark" toggles on.
        Game.click(ROW_X, 575 - 359 + 6);
        assertTrue(saved().get("showModWatermark").getAsBoolean());

        Game.press(GLFW.GLFW_KEY_ESCAPE);
        assertInstanceOf(GalleryScreen.class, mc.screen);
    }
}
