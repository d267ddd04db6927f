/*
 * Exercises `UploaderHub.uploadToCatbox` against a local upload server that records each upload
 * (service, form field, bytes), the last custom headers and analytics posts. Each test sets the
 * provider and config fields, uploads a small generated image, and ticks the game until the
 * callback has completed and the hub is idle. It then judges success by the returned link and the
 * hub's result message. The server and the game start once for the class, and `resetState` clears
 * the server's records and restores config defaults before every test, nested ones included.
 */
package com.evmero.upload;

import static org.junit.jupiter.api.Assertions.*;

import com.evmero.Game;
import com.evmero.config.EvmeRoConfig;
import com.evmero.ui.EvmeRoToast;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.minecraft.client.Minecraft;
import org.junit.jupiter.api.*;
import org.junit.jupiter.api.io.TempDir;

import stub.upload.UploadServer;

/**
 * Rules of UploaderHub, driven through its public API against the local upload stand-in, with the
 * game stand-in running so callbacks and toasts arrive on the client thread as in the game.
 */
class UploaderHubTest {

    @TempDir
    static Path gameDir;

    private static UploadServer server;

    /**
     * The link is null when the upload failed; the message is the hub's result text.
     */
    private record Outcome(String link, String message) {}

    @BeforeAll
    static void startServer() throws Exception {
        server = UploadServer.start(0);
        // Every fixed service address of the mod now lands on the stand-in.
        System.setProperty("evmero.endpoint", server.baseUrl());
        // The game must run so that callbacks and toasts are delivered on the client thread.
        Game.start(gameDir);
    }

    @AfterAll
    static void stopServer() {
        // Cleared so later test classes in the same JVM do not keep using this server's address.
        System.clearProperty("evmero.endpoint");
        server.stop();
    }

    @BeforeEach
    void resetState() {
        // The config object is shared, so every field a test may change is restored here, not only
        // the provider.
        server.reset();
        EvmeRoConfig c = EvmeRoConfig.get();
        c.uploadProvider = "EvmeRo";
        c.analyticsEnabled = false;
        c.imgurClientId = "";
        c.litterboxDuration = "1h";
        c.customUploadUrl = "";
        c.customUploadFieldName = "file";
        c.customUploadHeaders = "";
        c.customUploadResponseRegex = "";
    }

    // ── Service choice ────────────────────────────────────────────────────────

    @Nested
    class ServiceChoice {
        @Test
        void providerNamesAreCaseInsensitive() throws Exception {
            for (String name : List.of("Litterbox", "litterbox", "LITTERBOX")) {
                server.reset();
                assertSuccess(upload(name));
                // The provider name is normalised to "Litterbox", which sends the "fileToUpload"
                // field.
                assertLastUpload("Litterbox", "fileToUpload");
            }
            server.reset();
            // Imgur needs a client ID; without one it fails, as the Imgur tests show.
            EvmeRoConfig.get().imgurClientId = "abc123";
            assertSuccess(upload("iMgUr"));
            assertLastUpload("Imgur", "image");
        }

        @Test
        void unknownOrBlankProviderUsesEvmeRo() throws Exception {
            // Unknown, blank and whitespace-only names all fall back to EvmeRo with the "file"
            // field.
            for (String name : List.of("EvmeRo", "evmero", "Catbox", "nonsense", "", "   ")) {
                server.reset();
                assertSuccess(upload(name));
                assertLastUpload("EvmeRo", "file");
            }
        }

        @Test
        void linkServesTheUploadedJpeg() throws Exception {
            Outcome o = upload("EvmeRo");
            assertSuccess(o);
            byte[] served;
            // Fetching the returned link yields exactly the bytes the server received.
            try (InputStream in = new URL(o.link).openStream()) { served = in.readAllBytes(); }
            assertArrayEquals(server.uploads().get(0).bytes(), served);
            // The first two bytes are the JPEG start marker, so the ARGB image is sent as JPEG.
            assertEquals(0xFFD8, ((served[0] & 0xFF) << 8) | (served[1] & 0xFF), "JPEG magic");
            assertTrue(Minecraft.getInstance().getToastManager().visibleToasts().stream()
                .anyMatch(t -> t instanceof EvmeRoToast), "success toast");
        }
    }

    // ── Custom ────────────────────────────────────────────────────────────────

    @Nested
    class Custom {
        @BeforeEach
        void pointAtServer() {
            EvmeRoConfig.get().customUploadUrl = server.baseUrl() + "/my/api/upload";
        }

        @Test
        void headersArriveAndRegexGroupOneIsTheLink() throws Exception {
            EvmeRoConfig c = EvmeRoConfig.get();
            c.customUploadFieldName = "upfile";
            // Headers are split on semicolons and newlines, with spaces around the colon trimmed;
            // the entry without a colon and the empty value do not stop the upload or the two good
            // headers.
            c.customUploadHeaders = "X-Token: secret-1; X-Team:blue\n  no colon here  \nX-Empty-Ok: ";
            // Group 1 captures the value of the reply's "url" field, and that value becomes the
            // link.
            c.customUploadResponseRegex = "\"url\"\\s*:\\s*\"([^\"]+)\"";
            Outcome o = upload("custom");
            assertSuccess(o);
            assertLastUpload("Custom", "upfile");
            assertTrue(o.link.startsWith(server.baseUrl() + "/f/"), o.link);
            assertEquals("secret-1", server.lastCustomHeaders().getFirst("X-Token"));
            assertEquals("blue", server.lastCustomHeaders().getFirst("X-Team"));
        }

        @Test
        void blankFieldNameMeansFile() throws Exception {
            // A whitespace-only field name falls back to "file".
            EvmeRoConfig.get().customUploadFieldName = "  ";
            EvmeRoConfig.get().customUploadResponseRegex = "\"url\":\"([^\"]+)\"";
            assertSuccess(upload("Custom"));
            assertLastUpload("Custom", "file");
        }

        @Test
        void regexWithoutMatchFails() throws Exception {
            // When the regex does not match, there is no link and the result says "failed".
            EvmeRoConfig.get().customUploadResponseRegex = "\"link\":\"([^\"]+)\"";
            assertFailure(upload("Custom"));
        }

        @Test
        void blankRegexTakesTheWholeReplyWhichIsNoLink() throws Exception {
            assertFailure(upload("Custom")); // the stand-in answers JSON, not a bare link
        }
    }

    // ── Imgur ─────────────────────────────────────────────────────────────────

    @Nested
    class Imgur {
        @Test
        void withClientIdTheLinkIsDataLink() throws Exception {
            EvmeRoConfig.get().imgurClientId = "abc123";
            Outcome o = upload("Imgur");
            assertSuccess(o);
            // An Imgur link has the form base address, "/f/", digits, ".jpg".
            assertTrue(o.link.matches("http://127\\.0\\.0\\.1:\\d+/f/\\d+\\.jpg"), o.link);
        }

        @Test
        void withoutClientIdFails() throws Exception {
            // A whitespace-only client ID counts as missing; the server's 401 status shows up in
            // the message.
            EvmeRoConfig.get().imgurClientId = " ";
            Outcome o = upload("Imgur");
            assertFailure(o);
            assertTrue(o.message.contains("401"), o.message);
        }
    }

    // ── Analytics ─────────────────────────────────────────────────────────────

    @Nested
    class Analytics {
        @Test
        void enabledPostsExactlyTheProviderName() throws Exception {
            EvmeRoConfig.get().analyticsEnabled = true;
            assertSuccess(upload("litterbox"));
            List<String> posts = server.analyticsPosts();
            assertEquals(1, posts.size(), posts.toString());
            JsonObject json = JsonParser.parseString(posts.get(0)).getAsJsonObject();
            // The body has exactly one key.
            assertEquals(1, json.size(), "nothing but the provider: " + json);
            assertEquals("Litterbox", json.get("provider").getAsString());
        }

        @Test
        void disabledPostsNothing() throws Exception {
            assertSuccess(upload("EvmeRo"));
            assertTrue(server.analyticsPosts().isEmpty());
        }

        @Test
        void failedUploadPostsNothing() throws Exception {
            EvmeRoConfig.get().analyticsEnabled = true;
            assertFailure(upload("Imgur")); // no Client-ID
            assertTrue(server.analyticsPosts().isEmpty());
        }
    }

    // ── Helpers ───────────────────────────────────────────────────────────────

    private static Outcome upload(String provider) throws Exception {
        EvmeRoConfig.get().uploadProvider = provider;
        // Guards against overlapping jobs, since each test expects exactly one upload.
        assertFalse(UploaderHub.isBusy(), "a job from an earlier test is still running");
        CompletableFuture<String> link = new CompletableFuture<>();
        UploaderHub.uploadToCatbox(image(), link::complete);
        // The callback is queued to the client thread, so the game has to tick for it to arrive.
        assertTrue(Game.until(() -> link.isDone() && !UploaderHub.isBusy(), 400), "callback never came");
        return new Outcome(link.getNow(null), UploaderHub.getResultMessage());
    }

    private static void assertSuccess(Outcome o) {
        // Success means an http link and no "failed" in the message, ignoring case.
        assertTrue(o.link != null && o.link.startsWith("http"), "link " + o.link + ", result " + o.message);
        assertFalse(o.message.toLowerCase().contains("failed"), o.message);
    }

    private static void assertFailure(Outcome o) {
        assertNull(o.link);
        assertTrue(o.message.toLowerCase().contains("failed"), o.message);
    }

    private static void assertLastUpload(String service, String field) {
        List<UploadServer.Upload> ups = server.uploads();
        // `resetState` clears the server, so each upload call must produce exactly one record.
        assertEquals(1, ups.size(), "uploads received");
        assertEquals(service + "/" + field, ups.get(0).service() + "/" + ups.get(0).field());
    }

    /**
     * A 48×32 ARGB image with an orange disc, so the uploaded JPEG holds real pixel content.
     */
    private static BufferedImage image() {
        BufferedImage img = new BufferedImage(48, 32, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.ORANGE);
        g.fillOval(8, 4, 24, 24);
        g.dispose();
        return img;
    }
}
