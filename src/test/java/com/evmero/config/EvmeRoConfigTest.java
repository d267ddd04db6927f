/*
 * Loads config/evmero.json from text written by each test and checks both the loaded settings and
 * the file as rewritten. load writes the given text, or deletes the file for null, then reloads
 * and returns the shared instance, so each check sees the latest load. Empty, blank, malformed and
 * non-object text all give defaults and a rewrite carrying the migration flag. A flagged file
 * keeps its own values and takes defaults only for fields it lacks. The last test puts a plain
 * file where the config folder should be, so saving cannot write.
 */
package com.evmero.config;

import net.fabricmc.loader.api.FabricLoader;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Loading config/evmero.json: the branches StartTest does not take (it covers the Catbox remap and
 * the one-time reset). CONFIG_PATH is fixed when the class loads, so the game dir is set first.
 */
class EvmeRoConfigTest {
    @TempDir
    static Path gameDir;
    static Path file;

    @BeforeAll
    static void configDir() {
        FabricLoader.getInstance().setGameDir(gameDir);
        file = gameDir.resolve("config/evmero.json");
    }

    static EvmeRoConfig load(String json) throws Exception {
        // The folder is created on each load, so this still works after the test that removes it.
        Files.createDirectories(file.getParent());
        if (json == null) Files.deleteIfExists(file);
        else Files.writeString(file, json);
        EvmeRoConfig.load();
        return EvmeRoConfig.get();
    }

    @Test
    void aMissingEmptyOrBrokenFileGivesDefaultsAndIsRewritten() throws Exception {
        // Empty, whitespace only, an unterminated object, and valid JSON that is an array rather
        // than an object.
        for (String json : new String[]{"", "  \n", "{ not json", "[1, 2]"}) {
            EvmeRoConfig c = load(json);
            assertNotNull(c, String.valueOf(json));
            assertEquals("EvmeRo", c.uploadProvider);
            assertEquals("Tooltip", c.overlayStyle);
            assertTrue(c.analyticsEnabled && c.showSmartSwitch);
            String saved = Files.readString(file);
            // The rewrite carries defaults the input never named, such as overlayPosition.
            assertTrue(saved.contains("\"migratedDefaultsV2\": true") && saved.contains("\"overlayPosition\": \"BottomLeft\""),
                    json + " -> " + saved);
        }
        // Null deletes the file, the missing-file case.
        load(null);
        assertTrue(Files.readString(file).contains("\"migratedDefaultsV2\": true"), "created on first start");
    }

    @Test
    void aMigratedFileKeepsItsFlagsAndFieldsItLacksTakeTheirDefaults() throws Exception {
        EvmeRoConfig c = load("{\"migratedDefaultsV2\": true, \"showCoords\": true, \"hideChat\": true,"
                + " \"uploadProvider\": \"Imgur\", \"overlayFontScale\": 1.25}");
        assertTrue(c.showCoords && c.hideChat, "the reset runs once only");
        assertEquals("Imgur", c.uploadProvider);
        assertEquals(1.25f, c.overlayFontScale);
        // Fields absent from the file take their defaults and are written back on load.
        assertEquals("file", c.customUploadFieldName);
        assertEquals("1h", c.litterboxDuration);
        assertTrue(Files.readString(file).contains("\"customUploadFieldName\": \"file\""));

        // Other retired services fold into EvmeRo regardless of case; unknown names pass through.
        assertEquals("EvmeRo", load("{\"migratedDefaultsV2\": true, \"uploadProvider\": \"SCREENSHOT.REST\"}").uploadProvider);
        // A name that is not a retired service is kept as is.
        assertEquals("Mine", load("{\"migratedDefaultsV2\": true, \"uploadProvider\": \"Mine\"}").uploadProvider);
    }

    @Test
    void saveLeavesTheSettingsInMemoryWhenTheFolderCannotBeWritten() throws Exception {
        EvmeRoConfig c = load("{\"migratedDefaultsV2\": true}");
        Path dir = file.getParent();
        // The file and then the folder are removed so a plain file can take the folder's name,
        // making any write under it fail.
        Files.delete(file);
        Files.delete(dir);
        Files.writeString(dir, "a file where the folder should be");
        try {
            c.customWatermark = "kept";
            // The failed write must not throw, and the value set in memory stays.
            assertDoesNotThrow(EvmeRoConfig::save);
            assertEquals("kept", EvmeRoConfig.get().customWatermark);
        } finally {
            // Removes the plain file so later loads can create the folder again.
            Files.delete(dir);
        }
    }
}
