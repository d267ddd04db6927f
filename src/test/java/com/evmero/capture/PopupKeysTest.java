/*
 * Drives the quick-action popup with real key events from java.awt.Robot. Key 2 must copy a
 * watermarked image to the clipboard, key 1 must upload to a local stub server and put a link on
 * the clipboard, Escape must close the popup without opening a screen, and G must open the
 * gallery. typeKey holds each key until GLFW reports it pressed, so the popup's polling sees it.
 * shoot presses F2 and waits for the popup. The stub's address goes into the evmero.endpoint
 * property before the game starts, and stop shuts the server down after all tests.
 */
package com.evmero.capture;

import com.evmero.Game;
import com.evmero.config.EvmeRoConfig;
import com.evmero.ui.GalleryScreen;
import com.evmero.ui.SmartSwitchOverlay;
import com.evmero.upload.UploaderHub;
import net.minecraft.client.Minecraft;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lwjgl.glfw.GLFW;
import stub.upload.UploadServer;

import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import javax.imageio.ImageIO;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Job 5: the popup's keys, typed into the window through the X server (java.awt.Robot), so GLFW's
 * key state that the popup polls is real.
 */
class PopupKeysTest {
    @TempDir
    static Path gameDir;
    static UploadServer server;

    @AfterAll
    static void stop() { if (server != null) server.stop(); }

    /**
     * Holds the key down until glfwGetKey shows it pressed for this window, failing the test
     * otherwise. It then releases the key and waits, without asserting, for the released state.
     */
    private static void typeKey(Robot robot, int awtKey, int glfwKey) {
        long window = Minecraft.getInstance().getWindow().handle();
        robot.keyPress(awtKey);
        assertTrue(Game.until(() -> GLFW.glfwGetKey(window, glfwKey) == GLFW.GLFW_PRESS, 40), "key reached the window");
        robot.keyRelease(awtKey);
        Game.until(() -> GLFW.glfwGetKey(window, glfwKey) == GLFW.GLFW_RELEASE, 40);
    }

    private static void shoot() {
        Game.press(GLFW.GLFW_KEY_F2);
        assertTrue(Game.until(SmartSwitchOverlay::isShowing, 60));
    }

    @Test
    void popupKeysUploadCopyCloseAndOpenTheGallery() throws Exception {
        server = UploadServer.start(0);
        System.setProperty("evmero.endpoint", server.baseUrl());
        Minecraft mc = Game.startInWorld(gameDir, "--world", "MyWorld");
        long window = mc.getWindow().handle();
        Robot robot = new Robot();
        int[] x = new int[1], y = new int[1];
        // The mouse is moved 100 px inside the window's top-left corner and the window focused,
        // since Robot's key events go to whichever window has focus.
        GLFW.glfwGetWindowPos(window, x, y);
        robot.mouseMove(x[0] + 100, y[0] + 100);
        GLFW.glfwFocusWindow(window);
        // Every effect is off by default, so the default watermark is the only line the copy can carry.
        EvmeRoConfig.get().customWatermark = "Made by Tester";
        shoot();

        // Key 2 copies. The wait ends once the uploader is idle and has set a result message.
        typeKey(robot, KeyEvent.VK_2, GLFW.GLFW_KEY_2);
        assertTrue(Game.until(() -> !UploaderHub.isBusy() && UploaderHub.getResultMessage() != null, 100));
        BufferedImage copied = (BufferedImage) Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.imageFlavor);
        // Only this test's shot is in the world folder, so the first PNG listed is the one just
        // taken.
        File png = gameDir.resolve("screenshots/MyWorld").toFile().listFiles((d, n) -> n.endsWith(".png"))[0];
        BufferedImage saved = ImageIO.read(png);
        // Reads the copied image at the saved PNG's size and counts each differing pixel as
        // overlay drawn on the copy.
        int drawn = 0;
        for (int py = 0; py < saved.getHeight(); py++)
            for (int px = 0; px < saved.getWidth(); px++) if (copied.getRGB(px, py) != saved.getRGB(px, py)) drawn++;
        assertTrue(drawn > 0, "the watermark is drawn on the copied image");
        // The sidecar sits in the .meta folder beside the PNG, named after it with .json added.
        assertTrue(Files.readString(new File(png.getParentFile(), ".meta/" + png.getName() + ".json").toPath())
                .contains("Made by Tester"), "the sidecar keeps the default watermark");

        // Key 1 uploads. The wait ends at exactly one upload on the stub with the uploader idle
        // again.
        typeKey(robot, KeyEvent.VK_1, GLFW.GLFW_KEY_1);
        assertTrue(Game.until(() -> server.uploads().size() == 1 && !UploaderHub.isBusy(), 200));
        String link = (String) Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor);
        // The link put on the clipboard must point at the stub server.
        assertTrue(link.startsWith(server.baseUrl()), link);
        assertTrue(SmartSwitchOverlay.isShowing(), "popup stays up through the job");

        // Escape fades the popup out and does not open the pause screen.
        typeKey(robot, KeyEvent.VK_ESCAPE, GLFW.GLFW_KEY_ESCAPE);
        assertTrue(Game.until(() -> !SmartSwitchOverlay.isShowing(), 40));
        // A null screen means Escape opened no pause screen.
        assertNull(mc.screen);

        // A fresh shot brings the popup back. G then swaps it for the gallery at once, with no
        // wait.
        shoot();
        typeKey(robot, KeyEvent.VK_G, GLFW.GLFW_KEY_G);
        assertInstanceOf(GalleryScreen.class, mc.screen);
        assertFalse(SmartSwitchOverlay.isShowing());
    }
}
