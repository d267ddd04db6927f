package com.evmero.ui;

import com.evmero.Game;
import com.evmero.config.EvmeRoConfig;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import net.minecraft.client.Minecraft;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;
import static org.lwjgl.glfw.GLFW.*;

/**
 * Job 6: the gallery, opened with G in the world "MyWorld". The default 854x480 window has GUI
 * scale 2, so the gallery is 427x240: two columns at x 16 and 218, the viewport from y 28
 * (HEADER_H) to 196 (height - FOOTER_H), the first section header at 36, its row at 52, each row
 * 132 tall (ROW_H), the footer buttons at y 218 (Delete x 138, Folder 215, Effects 292, Settings 369).
 */
class GalleryTest {
    /**
     * Channels differ by 48 or more, well past the ±24 that is() allows, so no two colours match
     * each other.
     */
    static final int RED = 0xC02020, GREEN = 0x20C020, BLUE = 0x2020C0, WHITE = 0xF0F0F0;

    @TempDir
    static Path gameDir;
    static Minecraft mc;

    @BeforeAll
    static void start() throws Exception {
        mc = Game.startInWorld(gameDir, "--world", "MyWorld");
    }

    @BeforeEach
    void emptyScreenshots() throws Exception {
        // Each test starts with no screen open, the Newest sort, and an empty screenshots folder.
        // The favorites test changes the sort.
        mc.setScreen(null);
        EvmeRoConfig.get().gallerySortMode = "Newest";
        clear(mc);
    }

    @Test
    void gOpensTheGalleryWithWorldSectionsThumbnailsAndItsButtons() throws Exception {
        File a = shot(mc, "MyWorld", "a", RED, 3, true);
        shot(mc, "MyWorld", "b", GREEN, 2, true);
        shot(mc, "Zeta", "z", BLUE, 1, true);
        Path orphan = shots(mc).resolve("MyWorld/.meta/gone.png.json");
        Files.writeString(orphan, "{}");

        Game.press(GLFW_KEY_G);
        Game.ticks(1);
        assertInstanceOf(GalleryScreen.class, mc.screen);
        assertFalse(Files.exists(orphan), "orphan sidecar cleaned");
        assertTrue(a.exists());
        // The current world is open, newest first; Zeta (collapsed) shows no thumbnail.
        assertTrue(Game.until(() -> is(mc, 112, 100, GREEN) && is(mc, 314, 100, RED), 40));

        // End scrolls to the bottom (content 192 tall, so by 24): Zeta's header moves up to 172.
        Game.press(GLFW_KEY_END);
        Game.ticks(20);
        // Scrolled by 24, the first row spans 28 to 160, so y 60 still shows b.
        assertTrue(is(mc, 112, 60, GREEN), "only Zeta's header below MyWorld: little to scroll");
        // Zeta's header sits at 172 after the scroll; y 178 lands on it.
        Game.click(213, 178);
        Game.press(GLFW_KEY_END);
        // Zeta opened: its row sits at content 184; the bottom is now 156, so it shows at 56.
        assertTrue(Game.until(() -> is(mc, 112, 110, BLUE), 40), "header click expands the section");

        // Folder (x 215 + 35) logs the path it opens to stderr.
        String log = stderrOf(() -> Game.click(250, 226));
        assertTrue(log.contains("Opening file: " + shots(mc).resolve("MyWorld")), log);

        // Effects at 292 + 38; Settings below at 369 + 31.
        Game.click(330, 226);
        assertInstanceOf(EffectsScreen.class, mc.screen);
        Game.press(GLFW_KEY_ESCAPE);
        Game.click(400, 226);
        assertInstanceOf(SettingsScreen.class, mc.screen);
        Game.press(GLFW_KEY_ESCAPE);
        assertInstanceOf(GalleryScreen.class, mc.screen);

        // Enter and E both open the viewer on the selected shot.
        for (int key : new int[]{GLFW_KEY_ENTER, GLFW_KEY_E}) {
            Game.press(key);
            assertInstanceOf(ScreenshotViewerScreen.class, mc.screen);
            Game.press(GLFW_KEY_ESCAPE);
            assertInstanceOf(GalleryScreen.class, mc.screen);
        }
        // Back to the top, so the first thumbnail is at y 100 again.
        Game.press(GLFW_KEY_HOME);
        Game.ticks(20);
        Game.click(112, 100);
        assertInstanceOf(GalleryScreen.class, mc.screen, "one click only selects");
        Game.click(112, 100);
        assertInstanceOf(ScreenshotViewerScreen.class, mc.screen, "double-click opens the viewer");
    }

    @Test
    void deleteRemovesThePngItsSidecarAndEmptiedFoldersWithUnknownSortedLast() throws Exception {
        File b = shot(mc, "MyWorld", "b", GREEN, 2, true);
        File z = shot(mc, "Zeta", "z", BLUE, 1, true);
        // u has no sidecar, so it lands in Unknown although its folder is misc.
        File u = shot(mc, "misc", "u", RED, 0, false);
        Game.press(GLFW_KEY_G);
        Game.ticks(1);

        // Files run MyWorld, Zeta, then Unknown, though "Unknown" sorts before "Zeta" by name.
        for (int i = 0; i < 3; i++) Game.press(GLFW_KEY_RIGHT);
        Game.press(GLFW_KEY_DELETE);
        assertFalse(u.exists());
        assertTrue(z.exists());
        assertFalse(Files.exists(shots(mc).resolve("misc")), "emptied folder pruned");

        // The selection left the collapsed section for b; one step right is z again.
        Game.press(GLFW_KEY_RIGHT);
        // Delete starts at x 138; 175 is 37 px inside it.
        Game.click(175, 226);
        assertFalse(z.exists());
        assertFalse(Files.exists(shots(mc).resolve("Zeta/.meta/z.png.json")), "sidecar deleted");
        assertFalse(Files.exists(shots(mc).resolve("Zeta")), "world folder with its empty .meta pruned");
        assertTrue(b.exists());
        assertTrue(Files.isDirectory(shots(mc)), "the screenshots root is kept");
    }

    @Test
    void starCornerMakesAFavoriteInItsOwnSectionAndFavoritesSortPutsItFirst() throws Exception {
        File a = shot(mc, "MyWorld", "a", RED, 2, true);
        shot(mc, "MyWorld", "b", GREEN, 1, true);
        Game.press(GLFW_KEY_G);
        Game.ticks(1);

        // Just inside the second column (x 218) at the top of the row (y 52).
        Game.click(221, 55); // a's star corner (second slot)
        JsonObject sidecar = json(a);
        assertTrue(sidecar.get("favorite").getAsBoolean());
        assertEquals("MyWorld", sidecar.getAsJsonObject("data").get("worldKey").getAsString(), "rest of the sidecar kept");
        // The favorites section comes first, holding a; MyWorld moves below it.
        assertTrue(Game.until(() -> is(mc, 112, 100, RED) && !is(mc, 314, 100, GREEN), 40));

        Game.click(147, 14); // the "Favs" sort cell
        // The sort choice is written to the config at once.
        assertTrue(Files.readString(gameDir.resolve("config/evmero.json")).contains("\"gallerySortMode\": \"Favorites\""));
        // At the bottom (content 324, scroll 156) MyWorld's row shows at 56: the favorite first.
        Game.press(GLFW_KEY_END);
        assertTrue(Game.until(() -> is(mc, 112, 110, RED) && is(mc, 314, 110, GREEN), 40));
    }

    // ── Shared with ViewerTest ──────────────────────────────────────────────

    static Path shots(Minecraft mc) { return mc.gameDirectory.toPath().resolve("screenshots"); }

    static void clear(Minecraft mc) throws Exception {
        if (!Files.exists(shots(mc))) return;
        try (var walk = Files.walk(shots(mc))) {
            // Reverse order puts children before their folders, so each folder is empty when its
            // turn comes. The root goes too.
            walk.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        }
    }

    /** A 320x180 PNG of one colour in screenshots/<folder>/, with the sidecar the capture writes. */
    static File shot(Minecraft mc, String folder, String name, int rgb, int minutesAgo, boolean sidecar) throws Exception {
        Path dir = Files.createDirectories(shots(mc).resolve(folder));
        File png = dir.resolve(name + ".png").toFile();
        BufferedImage img = new BufferedImage(320, 180, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 180; y++) for (int x = 0; x < 320; x++) img.setRGB(x, y, rgb);
        ImageIO.write(img, "png", png);
        // The modification time sets the Newest order: fewer minutes ago sorts first.
        png.setLastModified(System.currentTimeMillis() - minutesAgo * 60_000L);
        if (sidecar) writeSidecar(png, folder, Map.of());
        return png;
    }

    /** The sidecar as SmartSwitchOverlay writes it, with some keys replaced. */
    static void writeSidecar(File png, String world, Map<String, Object> replace) throws Exception {
        EvmeRoConfig cfg = EvmeRoConfig.get();
        Map<String, Object> root = new LinkedHashMap<>();
        root.put("data", Map.of("worldName", world, "worldKey", world, "playerName", "Steve"));
        root.put("effects", cfg.exportEffects());
        root.put("style", cfg.overlayStyle);
        root.put("position", cfg.overlayPosition);
        root.put("fontScale", cfg.overlayFontScale);
        // Replacements go in last so they override the keys above; new keys such as favorite are
        // added.
        root.putAll(replace);
        Path meta = Files.createDirectories(png.toPath().resolveSibling(".meta"));
        Files.writeString(meta.resolve(png.getName() + ".json"), new Gson().toJson(root));
    }

    static JsonObject json(File png) throws Exception {
        Path p = png.toPath().resolveSibling(".meta").resolve(png.getName() + ".json");
        return JsonParser.parseString(Files.readString(p)).getAsJsonObject();
    }

    /** Whether the last frame shows (about) this colour at a GUI point. */
    static boolean is(Minecraft mc, int guiX, int guiY, int rgb) {
        // GUI point times scale gives the framebuffer pixel: (112, 100) at scale 2 is (224, 200).
        int s = (int) mc.getWindow().getGuiScale();
        int c = mc.getMainRenderTarget().image().getRGB(guiX * s, guiY * s);
        // Compares the blue, green and red bytes, each within 24; alpha is ignored.
        for (int shift = 0; shift < 24; shift += 8) {
            if (Math.abs((c >> shift & 0xFF) - (rgb >> shift & 0xFF)) > 24) return false;
        }
        return true;
    }

    static String stderrOf(Runnable action) {
        PrintStream old = System.err;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Swapped only while the action runs; finally restores it even if the action throws.
        System.setErr(new PrintStream(out, true));
        try { action.run(); } finally { System.setErr(old); }
        return out.toString();
    }
}
