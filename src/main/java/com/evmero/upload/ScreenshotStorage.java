package com.evmero.upload;

import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Helpers for organized screenshot storage:
 *
 * <pre>
 * screenshots/
 *   &lt;world folder&gt;/
 *     .meta/              (sidecar JSONs live here)
 *     capture.png
 * </pre>
 *
 * Each {@code world folder} is a sanitized world key. The {@code .meta}
 * subfolder keeps the JSON sidecars apart from the PNGs, which stay at the
 * world folder's top level. The {@code .} character is not in the
 * filesystem blocklist, so the folder name passes the sanitizer as-is.
 */
public final class ScreenshotStorage {
    /** Hidden subfolder name inside each world folder for sidecar JSONs. */
    public static final String META_FOLDER_NAME = ".meta";

    private static final Gson GSON = new Gson();

    private ScreenshotStorage() {}

    /**
     * Reduce a server-canonical key to a valid filesystem folder name.
     * Strips characters Windows/macOS/Linux disallow, drops the port suffix
     * (so {@code play.example.com:25565} and {@code play.example.com} fold
     * into the same folder) and trims trailing dots/spaces.
     */
    public static String sanitizeFolderName(String raw) {
        if (raw == null) return "Unknown";
        String s = raw.trim();
        if (s.isEmpty()) return "Unknown";

        // A leading colon (index 0) is kept here and then replaced by an underscore below, so
        // ":25565" becomes "_25565" rather than an empty name.
        int colon = s.indexOf(':');
        if (colon > 0) s = s.substring(0, colon);

        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // Control characters below 0x20 and the reserved punctuation map one-for-one to '_',
            // so the output length before trimming equals the input length.
            if (c < 0x20 || c == '<' || c == '>' || c == '"' || c == '/'
                    || c == '\\' || c == '|' || c == '?' || c == '*' || c == ':') {
                sb.append('_');
            } else {
                sb.append(c);
            }
        }
        String cleaned = sb.toString();
        int end = cleaned.length();
        // Trailing dots and spaces are dropped, so "world. ." becomes "world"; an all-dot name
        // ends up empty and maps to "Unknown".
        while (end > 0 && (cleaned.charAt(end - 1) == '.' || cleaned.charAt(end - 1) == ' ')) {
            end--;
        }
        cleaned = cleaned.substring(0, end);
        // A key that would collide with the sidecar folder is refused, so "play.example.com" stays
        // as it is but ".META" becomes "Unknown".
        if (cleaned.isEmpty() || cleaned.equalsIgnoreCase(META_FOLDER_NAME)) return "Unknown";
        return cleaned;
    }

    /**
     * Compute (and ensure exists) the per-world folder inside {@code root}.
     * Returns null if {@code worldKey} is null or blank.
     */
    public static File ensureWorldFolder(File root, String worldKey) {
        // Blank keys return null here, unlike sanitizeFolderName, which would map them to
        // "Unknown".
        if (worldKey == null || worldKey.isBlank()) return null;
        String safe = sanitizeFolderName(worldKey);
        File folder = new File(root, safe);
        if (!folder.exists()) {
            folder.mkdirs();
        }
        File meta = new File(folder, META_FOLDER_NAME);
        if (!meta.exists()) {
            meta.mkdirs();
        }
        return folder;
    }

    /** Sidecar JSON path inside the {@link #META_FOLDER_NAME} subfolder. */
    public static File sidecarFor(File png) {
        if (png == null) return null;
        File parent = png.getParentFile();
        String name = png.getName() + ".json";
        if (parent != null) {
            File meta = new File(parent, META_FOLDER_NAME);
            File metaSidecar = new File(meta, name);
            // Lookup order is .meta first, then beside the PNG; when neither exists the .meta path
            // is returned so that callers create new sidecars there.
            if (metaSidecar.exists()) return metaSidecar;
            // Legacy fallback: scan for a sidecar in the parent dir (pre-meta-folder).
            File legacySidecar = new File(parent, name);
            if (legacySidecar.exists()) return legacySidecar;
            return metaSidecar; // creation path: write into .meta
        }
        // A bare file name resolves against the working directory.
        return new File(name);
    }

    /** Write data as the sidecar JSON into {@link #META_FOLDER_NAME}. */
    public static void writeSidecar(File png, Map<String, Object> data) throws IOException {
        File parent = png.getParentFile();
        if (parent == null) {
            throw new IOException("PNG has no parent directory: " + png);
        }
        File meta = new File(parent, META_FOLDER_NAME);
        if (!meta.exists()) meta.mkdirs();
        File sidecar = new File(meta, png.getName() + ".json");
        Files.writeString(sidecar.toPath(), GSON.toJson(data));

        // Belt and suspenders: if a legacy in-root sidecar exists for the same
        // PNG (from before the .meta convention), remove it so we don't double
        // up.
        File legacy = new File(parent, png.getName() + ".json");
        // The two paths always differ because one sits inside .meta, so this deletes any copy left
        // beside the PNG after the new one is written.
        if (!legacy.equals(sidecar) && legacy.exists()) {
            //noinspection ResultOfMethodCallIgnored
            legacy.delete();
        }
    }

    /**
     * Move {@code png} and its sidecar to {@code destFolder}, returning the
     * new PNG path. Both PNG and sidecar are moved atomically when the
     * platform supports it, otherwise with a plain replacing move.
     */
    public static File movePair(File png, File destFolder) throws IOException {
        if (png == null || destFolder == null) return png;
        if (!destFolder.exists()) destFolder.mkdirs();
        File destMeta = new File(destFolder, META_FOLDER_NAME);
        if (!destMeta.exists()) destMeta.mkdirs();

        File newPng = new File(destFolder, png.getName());
        // Canonical comparison catches the same file reached through relative paths or links, so a
        // move onto itself only relocates the sidecar.
        if (png.getCanonicalFile().equals(newPng.getCanonicalFile())) {
            // Already there — but ensure any legacy in-root sidecar gets moved
            // into .meta so the new layout is consistent.
            File existingSidecar = sidecarFor(png);
            File targetSidecar = new File(destMeta, png.getName() + ".json");
            // sidecarFor returns the .meta path when both are missing, so this moves only an
            // existing in-root sidecar.
            if (existingSidecar.exists() && !existingSidecar.equals(targetSidecar)) {
                Files.move(existingSidecar.toPath(), targetSidecar.toPath(),
                        StandardCopyOption.REPLACE_EXISTING);
            }
            return png;
        }
        // This check runs before anything moves, so a name clash leaves both the PNG and its
        // sidecar where they were.
        if (newPng.exists()) {
            throw new IOException("Refusing to overwrite existing screenshot: " + newPng);
        }

        File sidecar = sidecarFor(png);
        File newSidecar = new File(destMeta, png.getName() + ".json");
        // The sidecar moves before the PNG. The destination PNG does not exist, so a sidecar already
        // there is a leftover, and the source sidecar replaces it.
        if (sidecar.exists()) {
            try {
                // An atomic move can fail, for example across filesystems; the replacing move is
                // the fallback.
                Files.move(sidecar.toPath(), newSidecar.toPath(), StandardCopyOption.ATOMIC_MOVE);
            } catch (Exception atomicFailed) {
                Files.move(sidecar.toPath(), newSidecar.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        }
        try {
            Files.move(png.toPath(), newPng.toPath(), StandardCopyOption.ATOMIC_MOVE);
        } catch (Exception atomicFailed) {
            Files.move(png.toPath(), newPng.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        return newPng;
    }

    /** Delete the PNG and its sidecar JSON (in {@code .meta} or legacy in-root). */
    public static boolean deletePair(File png, File root) {
        if (png == null) return false;
        File parent = png.getParentFile();
        if (parent != null) {
            File meta = new File(parent, META_FOLDER_NAME);
            File metaSidecar = new File(meta, png.getName() + ".json");
            if (metaSidecar.exists()) {
                //noinspection ResultOfMethodCallIgnored
                metaSidecar.delete();
            }
        }
        // Also clean up any legacy sidecar that may sit beside the PNG.
        if (parent != null) {
            File legacy = new File(parent, png.getName() + ".json");
            if (legacy.exists()) {
                //noinspection ResultOfMethodCallIgnored
                legacy.delete();
            }
        }
        // Sidecars are removed first, so a folder holding only an empty .meta can be pruned even
        // when the PNG delete fails.
        boolean deleted = png.delete();

        // Walk up and prune any ancestor folder that just got emptied. Stops
        // at {@code root} (never deletes it) and at the first non-empty
        // ancestor.
        pruneEmptyAncestors(parent, root);
        return deleted;
    }

    /**
     * Walk upward from {@code dir} and delete any ancestor that is now
     * empty (or holds only an empty {@code .meta} subfolder). Stops at
     * {@code root} (exclusive) so the screenshots root is never removed.
     */
    public static void pruneEmptyAncestors(File dir, File root) {
        if (dir == null || root == null) return;
        try {
            File current = dir;
            // Canonical paths are compared so that links or ".." segments cannot lead the walk
            // outside root.
            File rootCanon = root.getCanonicalFile();
            while (current != null) {
                File currentCanon = current.getCanonicalFile();
                // Never touch root itself
                if (currentCanon.equals(rootCanon)) return;
                // Stay inside root
                if (!currentCanon.getAbsolutePath().startsWith(rootCanon.getAbsolutePath())) {
                    return;
                }
                // When the walk starts in .meta, that folder is cleared first and the walk then
                // continues to its world folder.
                if (META_FOLDER_NAME.equals(current.getName())) {
                    // Hidden subfolder: delete it if empty and continue with
                    // its parent, otherwise stop.
                    String[] entries = current.list();
                    if (entries == null || entries.length == 0) {
                        //noinspection ResultOfMethodCallIgnored
                        current.delete();
                        current = current.getParentFile();
                        continue;
                    }
                    return;
                }
                // Regular folder under root — drop its `.meta` subfolder
                // first if it's now empty (otherwise the directory delete
                // below would refuse since it's not really empty).
                String[] entries = current.list();
                // A null listing means the folder is unreadable or gone, and the walk stops
                // without deleting anything.
                if (entries == null) return;
                if (entries.length == 0) {
                    //noinspection ResultOfMethodCallIgnored
                    current.delete();
                    current = current.getParentFile();
                } else if (entries.length == 1 && META_FOLDER_NAME.equals(entries[0])) {
                    File meta = new File(current, META_FOLDER_NAME);
                    String[] metaEntries = meta.list();
                    if (metaEntries == null || metaEntries.length == 0) {
                        //noinspection ResultOfMethodCallIgnored
                        meta.delete();
                        //noinspection ResultOfMethodCallIgnored
                        current.delete();
                        current = current.getParentFile();
                    } else {
                        return;
                    }
                } else {
                    return;
                }
            }
        } catch (IOException ignored) {
            // canonicalisation failure (broken symlink, perms): give up
            // pruning rather than risk deleting the wrong folder.
        }
    }

    /**
     * Collect every PNG/JPG screenshot in {@code root} and its direct
     * subfolders, skipping any {@link #META_FOLDER_NAME} subfolders.
     */
    public static List<File> scanAll(File root) {
        List<File> out = new ArrayList<>();
        if (root == null || !root.isDirectory()) return out;
        File[] top = root.listFiles();
        if (top == null) return out;
        for (File entry : top) {
            if (entry.isDirectory()) {
                // A .meta folder directly under root is skipped, so its files are never listed as
                // screenshots.
                if (META_FOLDER_NAME.equals(entry.getName())) continue;
                // Only one level deep is scanned; files inside each world folder's .meta are not
                // included because the filter only accepts image names.
                File[] inner = entry.listFiles((d, name) -> isScreenshotFile(name));
                if (inner != null) {
                    for (File f : inner) out.add(f);
                }
            } else if (isScreenshotFile(entry.getName())) {
                out.add(entry);
            }
        }
        return out;
    }

    private static boolean isScreenshotFile(String name) {
        // Extensions match regardless of case, so "A.PNG" and "b.Jpeg" both count.
        String n = name.toLowerCase();
        return n.endsWith(".png") || n.endsWith(".jpg") || n.endsWith(".jpeg");
    }

    /**
     * Delete every {@code .png.json} sidecar under {@code root} whose
     * companion PNG no longer exists. Covers two flavors of orphan:
     *
     * <ol>
     *   <li>Root-level sidecars from the pre-folder layout.</li>
     *   <li>Inside per-world folders' {@link #META_FOLDER_NAME} subfolders,
     *       sidecars whose PNG was deleted outside the app.</li>
     * </ol>
     *
     * Walks one level of subdirectories only, matching the per-world folder
     * layout that ScreenshotStorage produces.
     *
     * @return number of sidecars deleted
     */
    public static int cleanOrphanSidecars(File root) {
        if (root == null || !root.isDirectory()) return 0;
        int removed = 0;

        // 1. Root-level sidecars (legacy in-root layout).
        File[] top = root.listFiles();
        if (top != null) {
            for (File entry : top) {
                if (!entry.isFile()) continue;
                if (!entry.getName().endsWith(".png.json")) continue;
                // Removing the 5 characters of ".json" gives the PNG name, so "shot.png.json"
                // becomes "shot.png".
                String pngName = entry.getName().substring(0, entry.getName().length() - 5);
                File png = new File(root, pngName);
                if (!png.exists() && entry.delete()) removed++;
            }
        }

        // 2. Per-world folders: check their .meta subfolder.
        if (top != null) {
            for (File entry : top) {
                if (!entry.isDirectory()) continue;
                if (META_FOLDER_NAME.equals(entry.getName())) continue;
                // .meta subfolder of this world folder
                File meta = new File(entry, META_FOLDER_NAME);
                if (meta.isDirectory()) {
                    File[] metaFiles = meta.listFiles();
                    if (metaFiles != null) {
                        for (File mj : metaFiles) {
                            if (!mj.isFile()) continue;
                            if (!mj.getName().endsWith(".png.json")) continue;
                            String pngName = mj.getName().substring(0, mj.getName().length() - 5);
                            // The companion PNG is looked up in the world folder, one level above
                            // .meta.
                            File png = new File(entry, pngName);
                            if (!png.exists() && mj.delete()) removed++;
                        }
                    }
                }
            }
        }
        return removed;
    }
}
