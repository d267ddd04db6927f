package com.evmero.ui;

import com.evmero.Game;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import net.minecraft.client.Minecraft;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lwjgl.glfw.GLFW;

import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

/** Job 9: gallery → Settings, in the default 854x480 window (427x240 GUI). */
class SettingsTest {
    @TempDir
    Path gameDir;

    // Layout from SettingsScreen's constants: content 340 wide, centred; rows from y 46.
    static final int X = (427 - 340) / 2 + 60;

    String saved(String key) throws Exception {
        JsonObject o = JsonParser.parseString(Files.readString(gameDir.resolve("config/evmero.json"))).getAsJsonObject();
        return o.get(key).getAsString();
    }

    /**
     * Service cells are 85 wide from x 43; i picks 0 EvmeRo, 1 Litterbox, 2 Imgur, 3 Custom. y =
     * 134.
     */
    static void service(int i) { Game.click((427 - 340) / 2 + i * 85 + 40, 126 + 8); }

    static void openSettings() {
        int bx = (427 - (74 * 6 + 3 * 5)) / 2;
        // bx = -16. The sixth cell starts at -16 + 385 = 369, so the click is at (406, 226).
        Game.click(bx + 5 * 77 + 37, 240 - 44 + 22 + 8);
    }

    static void scrollTo(double notches) {
        // Wheel at (200, 120), then 25 ticks for the scroll to settle.
        Game.scroll(200, 120, notches);
        Game.ticks(25);
    }

    @Test
    void settingsSaveEachChoiceAndEachKeyAndCloseWithBackOrEscape() throws Exception {
        Minecraft mc = Game.startInWorld(gameDir, "--world", "MyWorld");
        Game.press(GLFW.GLFW_KEY_G);
        Game.ticks(1);
        openSettings();
        assertInstanceOf(SettingsScreen.class, mc.screen);

        Game.click(X, 60 + 7);   // Show Quick-Action Popup (on by default)
        Game.click(X, 78 + 7);   // Auto-Hide HUD (off by default)
        // Each click flips the setting and saves it at once.
        assertEquals("false", saved("showSmartSwitch"));
        assertEquals("true", saved("autoHideHud"));

        // Litterbox shows its duration cells below the service row.
        service(1);
        assertEquals("Litterbox", saved("uploadProvider"));
        // The third duration cell, at x 253, is 24h.
        Game.click((427 - 340) / 2 + 2 * 85 + 40, 156 + 8);
        assertEquals("24h", saved("litterboxDuration"));

        // Imgur replaces them with the Client-ID field; each key is saved as it is typed.
        service(2);
        assertEquals("Imgur", saved("uploadProvider"));
        assertEquals("24h", saved("litterboxDuration"), "the old duration row is gone");
        Game.click(X, 162 + 5);
        Game.type("a");
        assertEquals("a", saved("imgurClientId"));
        Game.type("bc");
        assertEquals("abc", saved("imgurClientId"));

        // Custom: four fields; the lower ones are reached by scrolling.
        service(3);
        // The Imgur field's spot is now Custom's first field, the URL.
        Game.click(X, 162 + 5);
        Game.type("http://127.0.0.1:1/up");
        assertEquals("http://127.0.0.1:1/up", saved("customUploadUrl"));
        assertEquals("abc", saved("imgurClientId"), "the Imgur field is gone");
        scrollTo(-1);                      // 40 px: the field-name box sits at 190 - 40 + 6
        Game.click(X, 156 + 5);
        // Four backspaces clear the default "file".
        for (int i = 0; i < 4; i++) Game.press(GLFW.GLFW_KEY_BACKSPACE);
        Game.type("image");
        assertEquals("image", saved("customUploadFieldName"));
        scrollTo(-10);                     // to the end (138 px)
        // Content y 224 less the 138 px scroll puts the box at 86; the +6 and +5 land inside it.
        Game.click(X, 224 - 138 + 6 + 5);
        Game.type("X-Key:1");
        Game.click(X, 258 - 138 + 6 + 5);
        Game.type("\"url\":\"([^\"]+)\"");
        assertEquals("X-Key:1", saved("customUploadHeaders"));
        assertEquals("\"url\":\"([^\"]+)\"", saved("customUploadResponseRegex"));

        // Analytics checkbox, at the bottom of the scrolled content.
        Game.click(X, 306 - 138 + 7);
        assertEquals("false", saved("analyticsEnabled"));

        // Back to EvmeRo: no provider fields; typing where the first field was changes nothing.
        scrollTo(10);
        service(0);
        assertEquals("EvmeRo", saved("uploadProvider"));
        // The old URL field's spot; with EvmeRo there is nothing there to type into.
        Game.click(X, 162 + 5);
        Game.type("zz");
        assertEquals("http://127.0.0.1:1/up", saved("customUploadUrl"));

        Game.click(X, 194 + 9);            // Back
        assertInstanceOf(GalleryScreen.class, mc.screen);
        openSettings();
        assertInstanceOf(SettingsScreen.class, mc.screen);
        Game.press(GLFW.GLFW_KEY_ESCAPE);
        assertInstanceOf(GalleryScreen.class, mc.screen);
    }
}
