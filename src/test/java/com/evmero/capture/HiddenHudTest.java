/*
 * Turns on hide flags in the config, takes F2 shots and checks fixed pixels of each saved PNG
 * against the plain sky or ground color, which means no HUD part was drawn there. After the first
 * shot the live frame must draw every part again. Later shots cover the hotbar hidden alone and
 * Auto-Hide HUD with F1 first off and then on.
 */
package com.evmero.capture;

import com.evmero.Game;
import com.evmero.config.EvmeRoConfig;
import net.minecraft.client.Minecraft;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lwjgl.glfw.GLFW;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Comparator;

import static org.junit.jupiter.api.Assertions.*;

/** Job 4: hidden HUD parts are missing from the saved PNG and come back afterwards. */
class HiddenHudTest {
    private static final int SKY = 0x78A7FF, GROUND = 0x5B8A32;
    // Window pixels (854x480, GUI scale 2) of the stand-in's hotbar, crosshair, chat box and hand.
    private static final int[] HOTBAR = {427, 470}, CROSSHAIR = {427, 240}, CHAT = {100, 360}, HAND = {700, 400};

    @TempDir
    static Path gameDir;

    /**
     * Waits for a new second so each shot gets its own name, presses F2, then ticks until the
     * folder holds count PNGs; the greatest name is the latest shot.
     */
    private static BufferedImage shoot(int count) throws Exception {
        Game.nextSecond();
        Game.press(GLFW.GLFW_KEY_F2);
        File world = gameDir.resolve("screenshots/MyWorld").toFile();
        assertTrue(Game.until(() -> world.isDirectory() && world.listFiles((d, n) -> n.endsWith(".png")).length == count, 60),
                () -> "shot " + count + ": " + Arrays.toString(world.getParentFile().list()) + " " + Arrays.toString(world.list()));
        File newest = Arrays.stream(world.listFiles((d, n) -> n.endsWith(".png")))
                .max(Comparator.comparing(File::getName)).orElseThrow();
        return ImageIO.read(newest);
    }

    /**
     * Masks off the alpha byte so pixels compare as 0xRRGGBB only.
     */
    private static int rgb(BufferedImage img, int[] p) { return img.getRGB(p[0], p[1]) & 0xFFFFFF; }

    @Test
    void hiddenPartsAreMissingFromTheShotAndRestoredAfter() throws Exception {
        Minecraft mc = Game.startInWorld(gameDir, "--world", "MyWorld");
        EvmeRoConfig cfg = EvmeRoConfig.get();
        cfg.hideHotbar = cfg.hideChat = cfg.hideCrosshair = cfg.hideHand = true;

        BufferedImage shot = shoot(1);
        assertEquals(GROUND, rgb(shot, HOTBAR));
        assertEquals(SKY, rgb(shot, CROSSHAIR));
        assertEquals(GROUND, rgb(shot, CHAT));
        assertEquals(GROUND, rgb(shot, HAND));
        // One tick after the shot, the live frame must show all four parts again, so the hiding
        // lasts only for the capture.
        Game.ticks(1);
        BufferedImage frame = mc.getMainRenderTarget().image();
        assertNotEquals(GROUND, rgb(frame, HOTBAR), "hotbar drawn again");
        assertNotEquals(SKY, rgb(frame, CROSSHAIR), "crosshair drawn again");
        assertNotEquals(GROUND, rgb(frame, CHAT), "chat drawn again");
        assertNotEquals(GROUND, rgb(frame, HAND), "hand drawn again");

        // Only the hotbar hidden: the rest stays in the shot.
        cfg.hideChat = cfg.hideCrosshair = cfg.hideHand = false;
        shot = shoot(2);
        assertEquals(GROUND, rgb(shot, HOTBAR));
        assertNotEquals(SKY, rgb(shot, CROSSHAIR));

        // Auto-Hide HUD hides everything, and the player's own F1 state is what comes back.
        cfg.hideHotbar = false;
        cfg.autoHideHud = true;
        mc.options.hideGui = false;
        shot = shoot(3);
        assertEquals(SKY, rgb(shot, CROSSHAIR));
        assertEquals(GROUND, rgb(shot, HAND));
        // F1 was off before the shot, so Auto-Hide must hand it back off; the next shot checks
        // that an F1 already on stays on.
        assertFalse(mc.options.hideGui);
        mc.options.hideGui = true;
        shoot(4);
        assertTrue(mc.options.hideGui);
    }
}
