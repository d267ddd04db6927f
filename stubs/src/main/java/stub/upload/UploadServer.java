// Stand-in for the upload services the mod talks to (EvmeRo, Litterbox, Imgur, Custom), on this machine.
package stub.upload;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Takes multipart uploads, keeps each file in memory, serves it back at the link it returns
 * ({@code /f/<id>.jpg}) and answers in the reply shape of the service addressed by the path.
 * Point the mod at it with {@code -Devmero.endpoint=http://127.0.0.1:<port>}.
 */
public final class UploadServer {

    /** One received upload: which service took it, the form field the file came in, its bytes. */
    public record Upload(String service, String field, byte[] bytes) {}

    private record Part(String name, String filename, byte[] data) {
        String text() { return new String(data, StandardCharsets.UTF_8); }
    }

    private static final Set<String> LITTERBOX_TIMES = Set.of("1h", "12h", "24h", "72h");

    private final HttpServer server;
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private final List<Upload> uploads = new CopyOnWriteArrayList<>();
    private final List<String> analytics = new CopyOnWriteArrayList<>();
    private final AtomicInteger nextId = new AtomicInteger(1);
    private volatile Headers lastCustomHeaders = new Headers();

    private UploadServer(HttpServer server) {
        this.server = server;
    }

    /** Starts on 127.0.0.1; port 0 picks a free one. */
    public static UploadServer start(int port) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        UploadServer s = new UploadServer(http);
        http.createContext("/", s::handle);
        http.start();
        return s;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0].trim()) : 8765;
        UploadServer s = start(port);
        System.out.println("Upload stand-in listening on " + s.baseUrl());
    }

    public int port()          { return server.getAddress().getPort(); }
    public String baseUrl()    { return "http://127.0.0.1:" + port(); }
    public void stop()         { server.stop(0); }

    public List<Upload> uploads()         { return List.copyOf(uploads); }
    public List<String> analyticsPosts()  { return List.copyOf(analytics); }
    /** Request headers of the last Custom upload (case-insensitive lookup). */
    public Headers lastCustomHeaders()    { return lastCustomHeaders; }

    /** Forgets uploads, analytics posts and headers, so each test starts clean. */
    public void reset() {
        files.clear();
        uploads.clear();
        analytics.clear();
        lastCustomHeaders = new Headers();
    }

    // ── Routing ──────────────────────────────────────────────────────────────

    private void handle(HttpExchange ex) throws IOException {
        try (ex) {
            String path = ex.getRequestURI().getPath();
            String method = ex.getRequestMethod();
            if ("GET".equals(method) && path.startsWith("/f/")) {
                byte[] data = files.get(path.substring(3));
                if (data == null) send(ex, 404, "text/plain", "not found");
                else send(ex, 200, "image/jpeg", data);
                return;
            }
            if (!"POST".equals(method)) {
                send(ex, 405, "text/plain", "method not allowed");
                return;
            }
            byte[] body = ex.getRequestBody().readAllBytes();
            if (path.equals("/analytics")) {
                analytics.add(new String(body, StandardCharsets.UTF_8));
                ex.sendResponseHeaders(204, -1);
                return;
            }
            List<Part> parts = parseMultipart(ex.getRequestHeaders().getFirst("Content-Type"), body);
            if (parts == null) {
                send(ex, 400, "text/plain", "expected multipart/form-data");
                return;
            }
            switch (path) {
                case "/resources/internals/api.php" -> litterbox(ex, parts);
                case "/3/image" -> imgur(ex, parts);
                case "/upload" -> evmero(ex, parts);
                default -> custom(ex, parts);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            ex.sendResponseHeaders(500, -1);
        }
    }

    // ── Services ─────────────────────────────────────────────────────────────

    private void litterbox(HttpExchange ex, List<Part> parts) throws IOException {
        Part req = find(parts, "reqtype");
        Part time = find(parts, "time");
        Part file = find(parts, "fileToUpload");
        if (req == null || !"fileupload".equals(req.text())) {
            send(ex, 400, "text/plain", "reqtype must be fileupload");
        } else if (time != null && !LITTERBOX_TIMES.contains(time.text())) {
            send(ex, 400, "text/plain", "time must be one of 1h, 12h, 24h, 72h");
        } else if (file == null || file.filename == null) {
            send(ex, 400, "text/plain", "No file uploaded");
        } else {
            send(ex, 200, "text/plain", keep("Litterbox", file));
        }
    }

    private void imgur(HttpExchange ex, List<Part> parts) throws IOException {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        // Only the Client-ID scheme passes here, so a Bearer token gets 401, although Imgur's API
        // also accepts Bearer tokens for account uploads.
        if (auth == null || !auth.startsWith("Client-ID ") || auth.substring(10).isBlank()) {
            send(ex, 401, "application/json", "{\"data\":{\"error\":\"Authentication required\",\"request\":"
                + "\"/3/image\",\"method\":\"POST\"},\"success\":false,\"status\":401}");
            return;
        }
        // Imgur also accepts base64 text or a URL in the image field, but this stub stores the
        // part's bytes as sent without decoding them.
        Part file = find(parts, "image");
        if (file == null) {
            send(ex, 400, "application/json",
                "{\"data\":{\"error\":\"No image data was sent\"},\"success\":false,\"status\":400}");
            return;
        }
        String link = keep("Imgur", file);
        String id = link.substring(link.lastIndexOf('/') + 1, link.lastIndexOf('.'));
        // The reported type is always image/jpeg, whereas Imgur reports the detected type of the
        // uploaded image.
        send(ex, 200, "application/json", "{\"data\":{\"id\":\"" + id + "\",\"type\":\"image/jpeg\",\"size\":"
            + file.data.length + ",\"link\":\"" + link + "\"},\"success\":true,\"status\":200}");
    }

    private void evmero(HttpExchange ex, List<Part> parts) throws IOException {
        Part file = find(parts, "file");
        if (file == null) send(ex, 400, "text/plain", "missing field 'file'");
        else send(ex, 200, "text/plain", keep("EvmeRo", file));
    }

    private void custom(HttpExchange ex, List<Part> parts) throws IOException {
        Part file = parts.stream().filter(p -> p.filename != null).findFirst().orElse(null);
        if (file == null) {
            send(ex, 400, "application/json", "{\"error\":\"no file part\"}");
            return;
        }
        Headers copy = new Headers();
        copy.putAll(ex.getRequestHeaders());
        lastCustomHeaders = copy;
        send(ex, 200, "application/json", "{\"url\":\"" + keep("Custom", file) + "\"}");
    }

    /** Stores the file, records the upload and returns the link that serves it back. */
    private String keep(String service, Part file) {
        String name = nextId.getAndIncrement() + ".jpg";
        files.put(name, file.data);
        uploads.add(new Upload(service, file.name, file.data));
        return baseUrl() + "/f/" + name;
    }

    private static Part find(List<Part> parts, String name) {
        return parts.stream().filter(p -> name.equals(p.name)).findFirst().orElse(null);
    }

    // ── Multipart ────────────────────────────────────────────────────────────

    /** Returns null when the request is not multipart or has no boundary. */
    static List<Part> parseMultipart(String contentType, byte[] body) {
        if (contentType == null || !contentType.toLowerCase().startsWith("multipart/form-data")) return null;
        String boundary = param(contentType, "boundary");
        if (boundary == null || boundary.isEmpty()) return null;

        // Prefixing CRLF lets the first delimiter match the same pattern as the later ones.
        byte[] data = new byte[body.length + 2];
        data[0] = '\r';
        data[1] = '\n';
        System.arraycopy(body, 0, data, 2, body.length);
        byte[] delim = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);

        List<Part> parts = new ArrayList<>();
        int pos = indexOf(data, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < data.length && data[start] == '-' && data[start + 1] == '-') break; // closing
            int headersStart = start + 2; // skip CRLF after the delimiter
            int headersEnd = indexOf(data, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headersStart);
            int next = indexOf(data, delim, headersStart);
            if (headersEnd < 0 || next < 0 || headersEnd > next) break; // truncated body
            String headers = new String(data, headersStart, headersEnd - headersStart, StandardCharsets.UTF_8);
            String name = null, filename = null;
            for (String line : headers.split("\r\n")) {
                if (line.toLowerCase().startsWith("content-disposition:")) {
                    name = param(line, "name");
                    filename = param(line, "filename");
                }
            }
            byte[] content = java.util.Arrays.copyOfRange(data, headersEnd + 4, next);
            parts.add(new Part(name, filename, content));
            pos = next;
        }
        return parts;
    }

    /** Value of {@code key=value} or {@code key="value"} among ';'-separated header params. */
    private static String param(String header, String key) {
        for (String piece : header.split(";")) {
            String p = piece.trim();
            int eq = p.indexOf('=');
            if (eq <= 0 || !p.substring(0, eq).trim().equalsIgnoreCase(key)) continue;
            String v = p.substring(eq + 1).trim();
            if (v.length() >= 2 && v.startsWith("\"") && v.endsWith("\"")) v = v.substring(1, v.length() - 1);
            return v;
        }
        return null;
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = Math.max(0, from); i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) if (hay[i + j] != needle[j]) continue outer;
            return i;
        }
        return -1;
    }

    private static void send(HttpExchange ex, int status, String type, String body) throws IOException {
        send(ex, status, type + "; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(body); }
    }
}
