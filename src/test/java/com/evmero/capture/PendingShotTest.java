package com.evmero.capture;

import com.evmero.Game;
import com.evmero.config.EvmeRoConfig;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lwjgl.glfw.GLFW;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

/** The rules that pair each shutter press with its own new PNG. */
class PendingShotTest {
    @TempDir
    static Path gameDir;

    @Test
    void eachPressClaimsItsOwnFreshFileAfterTheWait() throws Exception {
        Game.startInWorld(gameDir, "--world", "MyWorld");
        File root = gameDir.resolve("screenshots").toFile();
        root.mkdirs();
        // A PNG older than the ±2 s window is never claimed.
        File stale = new File(root, "old.png");
        Files.write(stale.toPath(), new byte[]{1, 2, 3});
        // Ten seconds back is five times the ±2 s window, so small timing differences cannot bring
        // it in.
        stale.setLastModified(System.currentTimeMillis() - 10_000);

        Game.press(GLFW.GLFW_KEY_F2);
        Game.press(GLFW.GLFW_KEY_F2);
        // The claim waits before looking, so the files are still where the game wrote them.
        Game.ticks(10);
        // Three files: the stale one plus one per press, all still in the root after 10 ticks.
        assertEquals(3, root.listFiles((d, n) -> n.endsWith(".png")).length);

        File world = new File(root, "MyWorld");
        // Both claims may take up to 60 ticks to move the files into the world folder.
        assertTrue(Game.until(() -> world.isDirectory() && world.listFiles((d, n) -> n.endsWith(".png")).length == 2, 60),
                "two presses, two files claimed");
        // One sidecar per claimed PNG, named after it with .json added, under .meta.
        assertEquals(2, new File(world, ".meta").listFiles((d, n) -> n.endsWith(".png.json")).length);
        assertTrue(stale.isFile(), "stale file left alone");
    }
}
