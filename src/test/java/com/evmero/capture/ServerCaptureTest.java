/*
 * Starts the game against a server address with a port and presses F2. The current world key must
 * keep the port, but the shot must land in a screenshots folder named by the host alone.
 */
package com.evmero.capture;

import com.evmero.EvmeRoClient;
import com.evmero.Game;
import com.evmero.ui.SmartSwitchOverlay;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lwjgl.glfw.GLFW;

import java.io.File;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

/** On a server, shots go to a folder named by the address without its port. */
class ServerCaptureTest {
    @TempDir
    Path gameDir;

    @Test
    void serverShotGoesToTheAddressFolder() throws Exception {
        Game.startInWorld(gameDir, "--server", "play.example.com:25565");
        assertEquals("play.example.com:25565", EvmeRoClient.currentWorldKey());
        Game.press(GLFW.GLFW_KEY_F2);
        assertTrue(Game.until(SmartSwitchOverlay::isShowing, 60));
        // The colon and port are dropped from the folder name.
        File folder = gameDir.resolve("screenshots/play.example.com").toFile();
        assertEquals(1, folder.listFiles((d, n) -> n.endsWith(".png")).length);
    }
}
