package com.evmero.upload;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

/** Rules of the screenshots folder: world folders, sidecars, moves, deletes, orphans. */
class ScreenshotStorageTest {
    @TempDir
    File root;

    static File file(File dir, String name, String text) throws IOException {
        dir.mkdirs();
        File f = new File(dir, name);
        Files.writeString(f.toPath(), text);
        return f;
    }

    @Test
    void worldKeysBecomeSafeFolderNames() {
        assertEquals("play.example.com", ScreenshotStorage.sanitizeFolderName("play.example.com:25565"));
        assertEquals("_25565", ScreenshotStorage.sanitizeFolderName(":25565"));
        assertEquals("a_b_c_d", ScreenshotStorage.sanitizeFolderName("a<b|c\u0001d"));
        assertEquals("world", ScreenshotStorage.sanitizeFolderName("  world. . "));
        for (String bad : new String[]{null, "  ", "...", ".META"})
            assertEquals("Unknown", ScreenshotStorage.sanitizeFolderName(bad), String.valueOf(bad));
        assertNull(ScreenshotStorage.ensureWorldFolder(root, " "), "blank key: no folder");
        File w = ScreenshotStorage.ensureWorldFolder(root, "My/World");
        assertEquals(new File(root, "My_World"), w);
        assertTrue(new File(w, ".meta").isDirectory());
    }

    @Test
    void sidecarIsLookedUpInMetaThenBesideThePngAndWrittenToMeta() throws IOException {
        File world = new File(root, "W");
        File png = file(world, "a.png", "png");
        File meta = new File(world, ".meta/a.png.json");
        assertEquals(meta, ScreenshotStorage.sidecarFor(png), "none yet: the .meta path");
        File legacy = file(world, "a.png.json", "{}");
        assertEquals(legacy, ScreenshotStorage.sidecarFor(png));
        file(meta.getParentFile(), "a.png.json", "{}");
        assertEquals(meta, ScreenshotStorage.sidecarFor(png), ".meta wins");

        ScreenshotStorage.writeSidecar(png, Map.of("k", "v"));
        assertEquals("{\"k\":\"v\"}", Files.readString(meta.toPath()));
        assertFalse(legacy.exists(), "legacy copy removed");
        assertThrows(IOException.class, () -> ScreenshotStorage.writeSidecar(new File("bare.png"), Map.of()));
    }

    @Test
    void movePairCarriesTheSidecarAndRefusesToOverwrite() throws IOException {
        File from = new File(root, "Unknown"), to = new File(root, "W");
        File png = file(from, "a.png", "A");
        file(from, "a.png.json", "side");                       // legacy sidecar beside the PNG
        File moved = ScreenshotStorage.movePair(png, to);
        assertEquals(new File(to, "a.png"), moved);
        assertEquals("A", Files.readString(moved.toPath()));
        assertEquals("side", Files.readString(new File(to, ".meta/a.png.json").toPath()));
        assertFalse(png.exists());
        assertFalse(new File(from, "a.png.json").exists());

        // Same folder: only a legacy sidecar is put into .meta.
        File b = file(to, "b.png", "B");
        file(to, "b.png.json", "bs");
        assertEquals(b, ScreenshotStorage.movePair(b, to));
        assertTrue(new File(to, ".meta/b.png.json").exists() && !new File(to, "b.png.json").exists());

        // A name clash moves nothing.
        File clash = file(from, "a.png", "other");
        File clashSide = file(new File(from, ".meta"), "a.png.json", "other side");
        assertThrows(IOException.class, () -> ScreenshotStorage.movePair(clash, to));
        assertTrue(clash.exists() && clashSide.exists());
        assertEquals("A", Files.readString(moved.toPath()));
    }

    @Test
    void deletePairRemovesBothSidecarsAndPrunesEmptiedFoldersButNeverTheRoot() throws IOException {
        File world = new File(root, "W");
        File a = file(world, "a.png", "A"), b = file(world, "b.png", "B");
        file(new File(world, ".meta"), "a.png.json", "{}");
        file(world, "a.png.json", "{}");
        assertTrue(ScreenshotStorage.deletePair(a, root));
        assertFalse(new File(world, ".meta/a.png.json").exists() || new File(world, "a.png.json").exists());
        assertTrue(world.isDirectory(), "b.png still there");

        file(new File(world, ".meta"), "b.png.json", "{}");
        assertTrue(ScreenshotStorage.deletePair(b, root));
        assertFalse(world.exists(), "world folder with only an empty .meta is pruned");
        assertTrue(root.isDirectory());

        File top = file(root, "c.png", "C");
        assertTrue(ScreenshotStorage.deletePair(top, root));
        assertTrue(root.isDirectory(), "root is never pruned");
        assertFalse(ScreenshotStorage.deletePair(new File(root, "gone.png"), root));
    }

    @Test
    void scanListsImagesOneLevelDeepAndOrphanSidecarsAreCleaned() throws IOException {
        File world = new File(root, "W");
        file(root, "top.PNG", "");
        file(world, "w.jpeg", "");
        file(world, "notes.txt", "");
        file(new File(world, ".meta"), "w.jpeg.json", "");
        file(new File(world, "deeper"), "d.png", "");
        file(new File(root, ".meta"), "m.png", "");
        List<String> names = ScreenshotStorage.scanAll(root).stream().map(File::getName).sorted().toList();
        assertEquals(List.of("top.PNG", "w.jpeg"), names);
        assertTrue(ScreenshotStorage.scanAll(new File(root, "missing")).isEmpty());

        file(root, "gone.png.json", "");                        // legacy orphan at the root
        file(root, "r.png", "");
        File kept = file(root, "r.png.json", "");
        file(world, "w.png", "");
        File keptMeta = file(new File(world, ".meta"), "w.png.json", "");
        file(new File(world, ".meta"), "x.png.json", "");        // orphan in .meta
        assertEquals(2, ScreenshotStorage.cleanOrphanSidecars(root));
        assertFalse(new File(root, "gone.png.json").exists() || new File(world, ".meta/x.png.json").exists());
        assertTrue(kept.exists() && keptMeta.exists());
        assertEquals(0, ScreenshotStorage.cleanOrphanSidecars(new File(root, "missing")));
    }
}
