/*
 * Joins a world with a set player name, position, held item, biome and clock, then presses F2. It
 * checks that one PNG lands in the world's screenshots folder and that a JSON sidecar under .meta
 * has data fields matching those values. A second shot is then taken while the popup is up, and
 * the live frame is compared with the saved image at one pixel in the popup's corner.
 */
package com.evmero.capture;

import com.evmero.Game;
import com.evmero.ui.SmartSwitchOverlay;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lwjgl.glfw.GLFW;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import static org.junit.jupiter.api.Assertions.*;

/** Job 3: F2 in a world gives the PNG in the world's folder, its sidecar and the popup. */
class CaptureTest {
    @TempDir
    static Path gameDir;

    @Test
    void f2MovesTheShotIntoTheWorldFolderWritesItsSidecarAndShowsThePopup() throws Exception {
        Minecraft mc = Game.startInWorld(gameDir, "--world", "MyWorld");
        mc.player.name = "Steve";
        mc.player.position = new BlockPos(10, 70, -5);
        mc.player.mainHand = new ItemStack("Diamond Sword", 1);
        mc.level.biome = "dark_forest";
        mc.level.clockTime = 30500L;

        Game.press(GLFW.GLFW_KEY_F2);
        // Waits up to 60 ticks at 50 ms each, about three seconds, for the popup to appear.
        assertTrue(Game.until(SmartSwitchOverlay::isShowing, 60), "popup shows");

        File world = gameDir.resolve("screenshots/MyWorld").toFile();
        File[] pngs = world.listFiles((d, n) -> n.endsWith(".png"));
        assertEquals(1, pngs.length, Arrays.toString(world.list()));
        File sidecar = new File(world, ".meta/" + pngs[0].getName() + ".json");
        JsonObject data = JsonParser.parseString(Files.readString(sidecar.toPath())).getAsJsonObject().getAsJsonObject("data");
        assertEquals("Steve", data.get("playerName").getAsString());
        assertEquals("10", data.get("x").getAsString());
        assertEquals("-5", data.get("z").getAsString());
        // The biome id dark_forest is expected in title case as two words.
        assertEquals("Dark Forest", data.get("biome").getAsString());
        assertEquals("Overworld", data.get("dimension").getAsString());
        // clockTime 30500 holds one full 24000-tick day, giving Day 2, plus 6500 ticks; at 1000
        // ticks an hour from 06:00 that is 6.5 hours on, 12:30.
        assertEquals("Day 2, 12:30", data.get("inGameTime").getAsString());
        assertEquals("Diamond Sword", data.get("heldItem").getAsString());
        assertEquals("MyWorld", data.get("worldKey").getAsString());
        assertEquals("26.1", data.get("mcVersion").getAsString());
        assertEquals("Vanilla", data.get("resourcePack").getAsString());
        assertEquals("854x480", data.get("resolution").getAsString());

        // A second shot while the popup is up is retaken without it, so the popup's corner shows
        // the world, while the frame itself has the popup drawn.
        Game.nextSecond();
        Game.press(GLFW.GLFW_KEY_F2);
        assertTrue(Game.until(() -> world.listFiles((d, n) -> n.endsWith(".png")).length == 2, 60));
        // Samples 100 px in from the right edge and 40 px down, with alpha masked off; 0x78A7FF is
        // the sky color there when nothing is drawn over it.
        int popupPixel = mc.getMainRenderTarget().image().getRGB(854 - 100, 40);
        assertNotEquals(0x78A7FF, popupPixel & 0xFFFFFF, "frame shows the popup");
        for (File f : world.listFiles((d, n) -> n.endsWith(".png"))) {
            BufferedImage img = ImageIO.read(f);
            // Skips the first shot, which was taken before the popup was showing, so only the
            // retaken second shot is checked.
            if (f.equals(pngs[0])) continue;
            assertEquals(0x78A7FF, img.getRGB(854 - 100, 40) & 0xFFFFFF, "retaken shot lacks the popup");
        }
    }
}
