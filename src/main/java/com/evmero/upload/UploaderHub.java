package com.evmero.upload;

import com.evmero.EvmeRoClient;
import com.evmero.config.EvmeRoConfig;
import com.evmero.ui.EvmeRoToast;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.Image;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;

/**
 * Runs one upload or clipboard job at a time on a background thread and exposes its progress and
 * result line to the footers and the SmartSwitch popup. The method names still say "Catbox" for
 * the callers' sake; the service actually used is {@code EvmeRoConfig.uploadProvider}.
 */
public final class UploaderHub {

    // The mod's own service; its public address is not known here, so it is one constant.
    private static final String EVMERO_BASE   = "https://upload.evmero.com";
    private static final String LITTERBOX_URL = "https://litterbox.catbox.moe/resources/internals/api.php";
    private static final String IMGUR_URL     = "https://api.imgur.com/3/image";

    private static final int RESULT_TICKS = 100; // ~5 s at 20 ticks per second
    /**
     * Example: a 1 MiB JPEG is written in 64 chunks of 16 KiB, which gives 64 progress updates.
     */
    private static final int CHUNK        = 16 * 1024;

    // One daemon worker: jobs never block the client thread, and never keep the game from exiting.
    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "EvmeRo-Uploader");
        t.setDaemon(true);
        return t;
    });

    /**
     * BUSY is the only gate. begin claims it and finish releases it. There is no queue, so a
     * request made while busy is dropped and its callback never runs.
     */
    private static final AtomicBoolean BUSY = new AtomicBoolean();
    private static final Object LOCK = new Object();
    /**
     * The worker writes these and the UI reads them without the lock, which is why they are
     * volatile.
     */
    private static volatile float  progress;
    private static volatile String progressLabel;
    /**
     * resultMessage and resultTicks are only read or changed together, under LOCK.
     */
    private static String resultMessage;
    private static int    resultTicks;

    private UploaderHub() {}

    // ── State for the UI ──────────────────────────────────────────────────────

    public static boolean isBusy()            { return BUSY.get(); }
    public static float   getProgress()       { return progress; }
    public static String  getProgressLabel()  { return progressLabel; }

    public static String getResultMessage() { synchronized (LOCK) { return resultMessage; } }

    /** Called every client tick; the result line counts down only once no job is running. */
    public static void tickResult() {
        synchronized (LOCK) {
            // Returning early while nothing is shown keeps resultTicks from running further below
            // zero.
            if (BUSY.get() || resultMessage == null) return;
            // With RESULT_TICKS at 100, the line clears on the 100th idle tick after finish.
            if (--resultTicks <= 0) resultMessage = null;
        }
    }

    // ── Upload ────────────────────────────────────────────────────────────────

    public static void uploadToCatbox(BufferedImage image, Consumer<String> callback) {
        uploadToCatbox(() -> image, callback);
    }

    public static void uploadFileToCatbox(File file, Consumer<String> callback) {
        uploadToCatbox(() -> readImage(file), callback);
    }

    /** A null image from the supplier means processing failed; the callback then gets null. */
    public static void uploadToCatbox(Supplier<BufferedImage> source, Consumer<String> callback) {
        // A call made while busy returns at once, and the callback is never invoked.
        if (!begin()) return;
        WORKER.execute(() -> {
            String link = null;
            String message;
            try {
                // The supplier runs on the worker, so reading a file or processing the image never
                // stalls the client thread.
                BufferedImage img = source.get();
                if (img == null) throw new UploadFailure("could not process screenshot");
                setProgress("Uploading...", 0f);
                String provider = providerName(EvmeRoConfig.get().uploadProvider);
                link = upload(provider, ScreenshotProcessor.toBytes(img));
                // When the clipboard fails, the link goes into the result line so the player can
                // still see it.
                message = copyText(link) ? "Uploaded! Link copied" : "Uploaded! " + link;
                EvmeRoClient.LOGGER.info("Uploaded screenshot to {}: {}", provider, link);
                // Analytics run only after a successful upload, on the worker and before finish,
                // so the job stays busy until the post returns or times out.
                if (EvmeRoConfig.get().analyticsEnabled) sendAnalytics(provider);
            } catch (UploadFailure f) {
                EvmeRoClient.LOGGER.warn("Upload failed: {}", f.getMessage());
                message = "Upload failed: " + f.getMessage();
            } catch (Throwable t) {
                // Throwable, not Exception: an OutOfMemoryError on a huge image must still end
                // the job, or isBusy() would stay true for the rest of the session.
                EvmeRoClient.LOGGER.error("Upload failed", t);
                // An Error thrown after the upload returned still reports a failure and hands null
                // to the callback.
                link = null;
                message = "Upload failed: " + t.getClass().getSimpleName();
            }
            // finish runs before the callback is posted, so isBusy() is already false when the
            // callback runs.
            finish(message);
            String done = link, shown = message;
            // Toasts and callbacks touch game state, so they run on the client thread.
            Minecraft.getInstance().execute(() -> {
                // A toast appears only on success. A failure shows only in the result line.
                if (done != null) EvmeRoToast.show(Minecraft.getInstance(), shown);
                callback.accept(done);
            });
        });
    }

    private static String upload(String provider, byte[] jpeg) throws IOException, UploadFailure {
        EvmeRoConfig c = EvmeRoConfig.get();
        Map<String, String> fields = new LinkedHashMap<>();
        Map<String, String> headers = new LinkedHashMap<>();
        Reply reply;
        switch (provider) {
            case "Litterbox" -> {
                fields.put("reqtype", "fileupload");
                // A blank duration falls back to "1h". Any other value is sent as typed, trimmed
                // but not checked.
                fields.put("time", isBlank(c.litterboxDuration) ? "1h" : c.litterboxDuration.trim());
                reply = post(address(LITTERBOX_URL), headers, fields, "fileToUpload", jpeg);
            }
            case "Imgur" -> {
                // Anonymous uploads are refused by Imgur, but the header is only sent when set so
                // the failure comes back as Imgur's own 401 rather than a malformed request.
                if (!isBlank(c.imgurClientId)) headers.put("Authorization", "Client-ID " + c.imgurClientId.trim());
                reply = post(address(IMGUR_URL), headers, fields, "image", jpeg);
            }
            case "Custom" -> {
                headers.putAll(parseHeaders(c.customUploadHeaders));
                String field = isBlank(c.customUploadFieldName) ? "file" : c.customUploadFieldName.trim();
                // The custom URL skips address(), so evmero.endpoint never redirects it.
                reply = post(c.customUploadUrl.trim(), headers, fields, field, jpeg);
            }
            // EvmeRo, and every name providerName does not recognise, lands here.
            default -> reply = post(address(EVMERO_BASE + "/upload"), headers, fields, "file", jpeg);
        }
        // Any status outside 200–299 fails the job, and no retry is made.
        if (reply.status < 200 || reply.status > 299) throw new UploadFailure("HTTP " + reply.status);

        String link = switch (provider) {
            case "Imgur"  -> imgurLink(reply.body);
            case "Custom" -> customLink(reply.body, c.customUploadResponseRegex);
            // Litterbox and EvmeRo answer with the bare link as plain text.
            default       -> reply.body.trim();
        };
        // This check also rejects an HTML or error page that came back with a 2xx status.
        if (link == null || !link.startsWith("http")) throw new UploadFailure("no link in reply");
        return link;
    }

    private static String imgurLink(String body) {
        try {
            // The expected shape is {"data":{"link":...}}. A missing "data" or a non-object body
            // throws, which gives null.
            JsonElement link = JsonParser.parseString(body).getAsJsonObject().getAsJsonObject("data").get("link");
            return link == null || link.isJsonNull() ? null : link.getAsString();
        } catch (RuntimeException e) {
            return null; // not the JSON shape Imgur documents
        }
    }

    private static String customLink(String body, String regex) {
        if (isBlank(regex)) return body.trim();
        // An invalid pattern throws here, and the result line then shows only the exception's
        // class name.
        Matcher m = Pattern.compile(regex).matcher(body);
        // Only the first match counts. The pattern needs a capture group, because group(1) throws
        // without one.
        if (!m.find() || m.group(1) == null) return null;
        return m.group(1).trim();
    }

    /** "key:value" entries split on ';' or new lines; entries without ':' are skipped. */
    private static Map<String, String> parseHeaders(String raw) {
        Map<String, String> out = new LinkedHashMap<>();
        if (raw == null) return out;
        // Example: "Authorization: Bearer x;X-Y:a:b" gives Authorization="Bearer x" and X-Y="a:b".
        // Only the first colon splits an entry.
        for (String entry : raw.split("[;\\r\\n]+")) {
            int colon = entry.indexOf(':');
            // colon == 0 also skips entries that start with ':', which have no key.
            if (colon <= 0) continue;
            String key = entry.substring(0, colon).trim();
            // When a key repeats, the later value replaces the earlier one.
            if (!key.isEmpty()) out.put(key, entry.substring(colon + 1).trim());
        }
        return out;
    }

    // ── Analytics ─────────────────────────────────────────────────────────────

    /** Only the provider's name is sent, as the consent screen promises; failures don't matter. */
    private static void sendAnalytics(String provider) {
        try {
            JsonObject json = new JsonObject();
            json.addProperty("provider", provider);
            byte[] body = json.toString().getBytes(StandardCharsets.UTF_8);
            // Short 3 s timeouts keep this post from holding the job busy for long.
            HttpURLConnection conn = open(address(EVMERO_BASE + "/analytics"), 3000, 3000);
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setFixedLengthStreamingMode(body.length);
            try (OutputStream out = conn.getOutputStream()) { out.write(body); }
            int status = conn.getResponseCode();
            conn.disconnect();
            EvmeRoClient.LOGGER.debug("Analytics post answered HTTP {}", status);
        } catch (Exception e) {
            EvmeRoClient.LOGGER.debug("Analytics post failed", e);
        }
    }

    // ── HTTP ──────────────────────────────────────────────────────────────────

    private record Reply(int status, String body) {}

    private static Reply post(String url, Map<String, String> headers, Map<String, String> fields,
                              String fileField, byte[] file) throws IOException {
        // The boundary has to stay out of the JPEG bytes. A time-based hex suffix makes a clash
        // unlikely.
        String boundary = "----EvmeRo" + Long.toHexString(System.nanoTime());
        StringBuilder head = new StringBuilder();
        // Names and values are written as is, so they must not contain quotes or line breaks.
        fields.forEach((k, v) -> head.append("--").append(boundary).append("\r\n")
            .append("Content-Disposition: form-data; name=\"").append(k).append("\"\r\n\r\n")
            .append(v).append("\r\n"));
        head.append("--").append(boundary).append("\r\n")
            .append("Content-Disposition: form-data; name=\"").append(fileField)
            .append("\"; filename=\"screenshot.jpg\"\r\nContent-Type: image/jpeg\r\n\r\n");
        byte[] pre  = head.toString().getBytes(StandardCharsets.UTF_8);
        byte[] tail = ("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8);
        // Example: a 200-byte head, a 32768-byte file and a 50-byte tail give a total of 33018
        // bytes. The sum is a long because the streaming length is a long.
        long total = (long) pre.length + file.length + tail.length;

        HttpURLConnection conn = open(url, 15000, 60000);
        conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        // These headers are set after Content-Type, so a custom Content-Type header replaces the
        // multipart one.
        headers.forEach(conn::setRequestProperty);
        // Fixed length stops HttpURLConnection from buffering the whole body, so the progress
        // below follows what actually goes onto the socket.
        conn.setFixedLengthStreamingMode(total);
        try (OutputStream out = conn.getOutputStream()) {
            out.write(pre);
            long sent = pre.length;
            for (int off = 0; off < file.length; off += CHUNK) {
                int n = Math.min(CHUNK, file.length - off);
                out.write(file, off, n);
                sent += n;
                // Example: with the totals above, the first chunk shows "16 KB / 32 KB" at about
                // 0.502. The tail is not counted, so the bar stops just short of 1.
                setProgress("Uploading... " + sent / 1024 + " KB / " + total / 1024 + " KB", (float) sent / total);
            }
            out.write(tail);
        }
        int status = conn.getResponseCode();
        // getInputStream throws for statuses of 400 and up, so the error stream supplies the body
        // for those.
        InputStream in = status >= 400 ? conn.getErrorStream() : conn.getInputStream();
        // A reply with no body gives an empty string. For EvmeRo and Litterbox that then fails the
        // "http" check.
        if (in == null) return new Reply(status, "");
        try (in) { return new Reply(status, new String(in.readAllBytes(), StandardCharsets.UTF_8)); }
    }

    private static HttpURLConnection open(String url, int connectMs, int readMs) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        conn.setConnectTimeout(connectMs);
        conn.setReadTimeout(readMs);
        conn.setRequestProperty("User-Agent", "EvmeRo");
        return conn;
    }

    /**
     * The system property evmero.endpoint swaps scheme, host and port of a fixed address, keeping
     * its path; read on every call so it can be set after the class is loaded.
     */
    private static String address(String fixed) {
        String ep = System.getProperty("evmero.endpoint");
        if (isBlank(ep)) return fixed;
        try {
            URI e = URI.create(ep.trim());
            URI f = URI.create(fixed);
            return new URI(e.getScheme(), null, e.getHost(), e.getPort(), f.getPath(), f.getQuery(), null).toString();
        } catch (URISyntaxException | IllegalArgumentException ex) {
            EvmeRoClient.LOGGER.warn("Ignoring malformed evmero.endpoint '{}'", ep);
            return fixed;
        }
    }

    // ── Clipboard ─────────────────────────────────────────────────────────────

    public static void copyImageToClipboard(BufferedImage image, Consumer<Boolean> callback) {
        copyImageToClipboard(() -> image, callback);
    }

    public static void copyFileToClipboard(File file, Consumer<Boolean> callback) {
        copyImageToClipboard(() -> readImage(file), callback);
    }

    public static void copyImageToClipboard(Supplier<BufferedImage> source, Consumer<Boolean> callback) {
        // Same busy rule as uploads: a call made while busy is dropped without running its
        // callback.
        if (!begin()) return;
        WORKER.execute(() -> {
            boolean ok = false;
            try {
                BufferedImage img = source.get();
                if (img != null) {
                    // A clipboard copy has no real progress, so the bar shows a fixed half.
                    setProgress("Copying...", 0.5f);
                    Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new ImageSelection(img), null);
                    ok = true;
                }
            } catch (Throwable t) {
                EvmeRoClient.LOGGER.error("Copy to clipboard failed", t);
            }
            // A null image and a thrown error both end as "Copy failed". No toast is shown either
            // way.
            finish(ok ? "Copied to clipboard!" : "Copy failed");
            boolean done = ok;
            Minecraft.getInstance().execute(() -> callback.accept(done));
        });
    }

    private static boolean copyText(String text) {
        try {
            Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(text), null);
            return true;
        } catch (Exception e) {
            // Headless or no clipboard owner: the upload still worked, the link is just not copied.
            EvmeRoClient.LOGGER.warn("Could not copy link to clipboard", e);
            return false;
        }
    }

    private record ImageSelection(Image image) implements Transferable {
        /**
         * The image is offered in the single AWT image flavor. Every other flavor is refused.
         */
        @Override public DataFlavor[] getTransferDataFlavors() { return new DataFlavor[] { DataFlavor.imageFlavor }; }
        @Override public boolean isDataFlavorSupported(DataFlavor f) { return DataFlavor.imageFlavor.equals(f); }
        @Override public Object getTransferData(DataFlavor f) throws UnsupportedFlavorException {
            if (!isDataFlavorSupported(f)) throw new UnsupportedFlavorException(f);
            return image;
        }
    }

    // ── Job plumbing ──────────────────────────────────────────────────────────

    private static boolean begin() {
        // Only one of two racing requests can claim the flag, and the other is dropped.
        if (!BUSY.compareAndSet(false, true)) {
            EvmeRoClient.LOGGER.debug("Uploader busy; request ignored");
            return false;
        }
        // Clearing the old result line stops it from showing beside the new job's progress.
        synchronized (LOCK) { resultMessage = null; }
        setProgress("Processing...", 0f);
        return true;
    }

    private static void finish(String message) {
        synchronized (LOCK) {
            resultMessage = message;
            resultTicks = RESULT_TICKS;
        }
        // The label is cleared before BUSY drops. A reader that sees isBusy() false therefore also
        // sees no stale label.
        setProgress(null, 0f);
        BUSY.set(false);
    }

    private static void setProgress(String label, float value) {
        progressLabel = label;
        // Example: 1.02 is clamped to 1, and -0.1 to 0.
        progress = Math.max(0f, Math.min(1f, value));
    }

    private static BufferedImage readImage(File file) {
        try {
            return ImageIO.read(file); // null when the file is not a readable image
        } catch (IOException e) {
            EvmeRoClient.LOGGER.error("Could not read {}", file, e);
            return null;
        }
    }

    private static String providerName(String raw) {
        // Unknown or blank names are EvmeRo, the same fallback the settings screen shows.
        return switch (raw == null ? "" : raw.trim().toLowerCase(Locale.ROOT)) {
            case "litterbox" -> "Litterbox";
            case "imgur"     -> "Imgur";
            case "custom"    -> "Custom";
            default          -> "EvmeRo";
        };
    }

    private static boolean isBlank(String s) { return s == null || s.isBlank(); }

    /** A failure with a short reason for the result line; no stack trace needed. */
    private static final class UploadFailure extends Exception {
        private static final long serialVersionUID = 1L;
        /**
         * Suppression and stack-trace capture are both turned off, so building this exception
         * stays cheap.
         */
        UploadFailure(String reason) { super(reason, null, false, false); }
    }
}
