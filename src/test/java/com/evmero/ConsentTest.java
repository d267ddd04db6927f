/*
 * Starts a fresh game and checks that the consent screen opens on the first tick and ignores an
 * early click and Escape. After the fade-in, a click on the disable button must close it, store
 * the choice in memory and on disk, and keep it from showing again.
 */
package com.evmero;

import com.evmero.config.EvmeRoConfig;
import com.evmero.ui.ConsentScreen;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.TitleScreen;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lwjgl.glfw.GLFW;

import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

/** Job 2: the consent screen on the first title screen. */
class ConsentTest {
    @TempDir
    Path gameDir;

    @Test
    void consentOpensIgnoresEarlyClicksAndEscapeAndSavesTheChoice() throws Exception {
        Minecraft mc = Game.start(gameDir);
        Game.ticks(1);
        assertInstanceOf(ConsentScreen.class, mc.screen);

        // "Disable & Continue" sits right of centre on the bottom row.
        double x = mc.screen.width / 2.0 + 40, y = mc.screen.height - 30;
        Game.click(x, y);
        Game.press(GLFW.GLFW_KEY_ESCAPE);
        assertInstanceOf(ConsentScreen.class, mc.screen, "clicks during the fade-in and Escape are ignored");

        // The condition never holds, so this just runs 45 ticks with 50 ms sleeps, about 2.25 s,
        // long enough for the fade-in to end before the click counts.
        Game.until(() -> false, 45);
        Game.click(x, y);
        assertInstanceOf(TitleScreen.class, mc.screen);
        assertFalse(EvmeRoConfig.get().analyticsEnabled);
        assertTrue(EvmeRoConfig.get().hasSeenAnalyticsConsent);
        // Reads the saved file as well, so the choice is checked on disk and not only in memory.
        assertTrue(Files.readString(gameDir.resolve("config/evmero.json")).contains("\"analyticsEnabled\": false"));

        Game.ticks(2);
        assertInstanceOf(TitleScreen.class, mc.screen, "shown once");
    }
}
