/*
 * Starts the game in a world, writes a 64×36 PNG into that world's screenshots folder, and opens
 * the gallery with G. It then clicks the Upload button and the Copy button in the footer. After
 * the upload it checks what the local upload server recorded, the text link on the system
 * clipboard, the single analytics post and `UploaderHub`'s result message. After the copy it
 * checks the copied image on the clipboard.
 */
package com.evmero.upload;

import com.evmero.Game;
import com.evmero.config.EvmeRoConfig;
import net.minecraft.client.Minecraft;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lwjgl.glfw.GLFW;
import stub.upload.UploadServer;

import javax.imageio.ImageIO;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

/** Jobs 10 and 11: the gallery's Upload and Copy buttons, with the upload stand-in. */
class UploadCopyTest {
    /**
     * Static because the game is started once for the class and keeps its files here.
     */
    @TempDir
    static Path gameDir;
    static UploadServer server;

    /**
     * The null check covers a test that failed before the server started.
     */
    @AfterAll
    static void stop() { if (server != null) server.stop(); }

    @Test
    void galleryUploadSendsTheShotAndCopyPutsItOnTheClipboard() throws Exception {
        server = UploadServer.start(0);
        System.setProperty("evmero.endpoint", server.baseUrl());
        Minecraft mc = Game.startInWorld(gameDir, "--world", "MyWorld");
        EvmeRoConfig.get().uploadProvider = "Litterbox";
        EvmeRoConfig.get().analyticsEnabled = true;
        File world = gameDir.resolve("screenshots/MyWorld").toFile();
        world.mkdirs();
        ImageIO.write(new BufferedImage(64, 36, BufferedImage.TYPE_INT_RGB), "png", new File(world, "shot.png"));

        Game.press(GLFW.GLFW_KEY_G);
        Game.ticks(1);
        // The six footer buttons (74 wide, 3 apart) are centred on the screen's bottom row.
        int bx = (mc.screen.width - (74 * 6 + 3 * 5)) / 2, by = mc.screen.height - 44 + 22 + 8;
        Game.click(bx + 37, by);
        // Waits up to 200 ticks for one recorded upload and an idle hub.
        assertTrue(Game.until(() -> server.uploads().size() == 1 && !UploaderHub.isBusy(), 200));
        assertEquals("Litterbox", server.uploads().get(0).service());
        Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
        assertTrue(((String) clipboard.getData(DataFlavor.stringFlavor)).startsWith(server.baseUrl() + "/f/"));
        assertFalse(UploaderHub.getResultMessage().contains("failed"));
        // Analytics was enabled above, so exactly one post is expected once the upload succeeds.
        assertTrue(Game.until(() -> server.analyticsPosts().size() == 1, 40));

        // Second footer button, one width plus one gap to the right of Upload.
        Game.click(bx + 74 + 3 + 37, by);
        assertTrue(Game.until(() -> !UploaderHub.isBusy() && UploaderHub.getResultMessage() != null
                && UploaderHub.getResultMessage().startsWith("Copied"), 100));
        BufferedImage copied = (BufferedImage) clipboard.getData(DataFlavor.imageFlavor);
        // The copied image has the written PNG's width of 64.
        assertEquals(64, copied.getWidth());
    }
}
