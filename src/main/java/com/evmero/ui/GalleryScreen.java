/*
 * Shows the screenshots found by ScreenshotStorage as a scrollable grid, grouped into collapsible
 * per-world sections, with a favorites section first when any screenshot is marked. refreshFiles
 * reads each screenshot's JSON sidecar through the caching getWorldInfo and getFavorite to group
 * and sort the files. It builds the flat items list of headers and thumbnails and the files list
 * that selection indexes. computeLayout turns items into the parallel itemPos list, and rendering,
 * hit-testing, navigation and thumbnail loading all walk the two lists together, so every change
 * to items must be followed by computeLayout before either list is read again. Thumbnails are
 * decoded and scaled off the client thread, registered as textures back on it, and released on
 * refresh, delete or close.
 */
package com.evmero.ui;

import com.google.gson.Gson;
import com.mojang.blaze3d.platform.NativeImage;
import com.evmero.EvmeRoClient;
import com.evmero.config.EvmeRoConfig;
import com.evmero.upload.ScreenshotStorage;
import com.evmero.upload.UploaderHub;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Util;

import org.lwjgl.glfw.GLFW;

public class GalleryScreen extends Screen {
    /**
     * Cell sizes are in GUI pixels; ROW_H = 108 + 14 + 10 = 132 is the vertical stride of one grid
     * row, covering the image, its name label and the gap below.
     */
    private static final int THUMB_W = 192, THUMB_H = 108, THUMB_PAD = 10, LABEL_H = 14;
    private static final int ROW_H = THUMB_H + LABEL_H + THUMB_PAD;
    /**
     * The scrolling viewport is the band between the top bar of HEADER_H and the footer of
     * FOOTER_H; see viewportTop and viewportBottom.
     */
    private static final int HEADER_H = 28, FOOTER_H = 44;
    private static final int SECTION_HEADER_H = 16;
    private static final int SECTION_GAP = 12;
    private static final int CONTENT_PAD_TOP = 8;
    private static final int CONTENT_PAD_BOTTOM = 8;
    private static final int SCROLLBAR_W = 3;
    private static final int SCROLLBAR_INSET = 4;

    private static final int COL_HEADER = 0xFFFCFC00;
    private static final int COL_DIVIDER = 0x80808080;

    /**
     * Section key for the favorites group, used both in collapsedSections and as the sectionKey of
     * the favorites header and its thumbnails.
     */
    private static final String FAVORITES_KEY = "\0::favorites";
    private static final int STAR_HIT_SIZE = 14;

    private static final Gson GSON = new Gson();

    /**
     * Each screenshot appears in files exactly once, in world-section display order, and selected
     * indexes this list rather than items.
     */
    private final File screenshotsDir;
    private final List<File> files = new ArrayList<>();
    /**
     * Maps a file to the texture registered for its thumbnail; an entry exists only once the
     * background load has finished on the client thread.
     */
    private final Map<File, Identifier> thumbTextures = new LinkedHashMap<>();
    /**
     * Synchronized because the background decode task removes entries on failure while the client
     * thread reads and adds them.
     */
    private final Set<File> loadingThumbs = Collections.synchronizedSet(new HashSet<>());

    /**
     * refreshFiles does not clear this cache, so a file's world is read from disk once per screen
     * instance; only deleteSelected drops an entry.
     */
    private final Map<File, WorldInfo> worldInfoCache = new HashMap<>();

    /**
     * Cleared at the start of every refreshFiles, so favorite flags are re-read from the sidecars
     * on each rebuild.
     */
    private final Map<File, Boolean> favoriteCache = new HashMap<>();

    /**
     * Three header cells whose indexes line up with the sort labels used in extractRenderState and
     * mouseClicked.
     */
    private Region[] sortRegions;

    /**
     * A missing entry counts as expanded because readers test Boolean.TRUE.equals; the map
     * survives refreshes, so user choices persist while the screen is open.
     */
    private final Map<String, Boolean> collapsedSections = new HashMap<>();

    /**
     * Lets refreshFiles apply the default collapse pattern only on its first run for this screen
     * instance.
     */
    private boolean initialCollapseApplied = false;

    /**
     * key groups files into a section and displayName is the header text; UNKNOWN is used when a
     * sidecar is missing, unreadable or has no usable world name.
     */
    private record WorldInfo(String key, String displayName) {
        static final WorldInfo UNKNOWN = new WorldInfo("\uFFFF::unknown", "Unknown");
    }

    /**
     * One entry of the flat display list, either a section header or a thumbnail; a favorite file
     * yields two thumbnail items, one under favorites and one under its world.
     */
    private static final class Item {
        final boolean isHeader;
        final String headerText;
        final int headerCount;
        final String sectionKey;
        final File file;

        private Item(boolean isHeader, String headerText, int headerCount, String sectionKey, File file) {
            this.isHeader = isHeader;
            this.headerText = headerText;
            this.headerCount = headerCount;
            this.sectionKey = sectionKey;
            this.file = file;
        }

        static Item header(String text, int count, String key) {
            return new Item(true, text, count, key, null);
        }

        static Item thumbnail(File f, String key) {
            return new Item(false, null, 0, key, f);
        }
    }

    /**
     * items and itemPos are parallel lists, so index i of one always describes index i of the
     * other.
     */
    private final List<Item> items = new ArrayList<>();
    /**
     * Each entry is {x, y}: x is a screen x, y is relative to the top of the scroll content;
     * headers store x = 0 and hidden thumbnails store {-9999, -9999}.
     */
    private final List<int[]> itemPos = new ArrayList<>();

    private int totalContentHeight = 0;
    /**
     * scrollPx is the offset drawn this frame; targetScrollPx is where input wants to go, and
     * tickScrollAnimation eases the first toward the second.
     */
    private float scrollPx = 0;
    private float targetScrollPx = 0;
    /**
     * Each frame closes 30% of the remaining gap, so a 100 px jump moves 30, then 21, then about
     * 15 px.
     */
    private static final float SCROLL_LERP = 0.30f;

    private int cols = 1;
    private int selected = 0;

    /**
     * Together with lastClickedIdx, detects two clicks on the same file within DOUBLE_CLICK_MS.
     */
    private long lastClickTime = 0;
    private int lastClickedIdx = -1;
    private static final long DOUBLE_CLICK_MS = 400;

    /**
     * All regions are built in init and are null before it, which is why every use checks for
     * null.
     */
    private Region uploadRegion, copyRegion, deleteRegion, folderRegion, effectsRegion, settingsRegion;
    private boolean draggingScrollbar = false;
    /**
     * Distance from the top of the scrollbar handle to the pointer at grab time, kept so the
     * handle does not jump under the pointer while dragging.
     */
    private int dragHandleOffset = 0;

    public GalleryScreen(File screenshotsDir) {
        super(Component.literal("EvmeRo Gallery"));
        this.screenshotsDir = screenshotsDir;
    }

    @Override
    protected void init() {
        // Order matters: refreshFiles builds items, cols must be set before computeLayout
        // positions them, and loadVisibleThumbnails needs the finished itemPos.
        refreshFiles();
        int contentW = width - 20;
        // Each column needs THUMB_W + THUMB_PAD = 202 px; width 640 gives 620 / 202 = 3 columns,
        // and anything under 202 still gives one.
        cols = Math.max(1, contentW / (THUMB_W + THUMB_PAD));
        computeLayout();
        loadVisibleThumbnails();

        // Six buttons of 74 px with five 3 px gaps span 459 px, centered horizontally; btnY sits
        // 22 px below the footer top, leaving room for the info line above.
        int btnW = 74, btnH = 16, btnGap = 3;
        int totalW = btnW * 6 + btnGap * 5;
        int bx = (width - totalW) / 2;
        int btnY = height - FOOTER_H + 22;

        uploadRegion = new Region(bx, btnY, btnW, btnH); bx += btnW + btnGap;
        copyRegion = new Region(bx, btnY, btnW, btnH); bx += btnW + btnGap;
        deleteRegion = new Region(bx, btnY, btnW, btnH); bx += btnW + btnGap;
        folderRegion = new Region(bx, btnY, btnW, btnH); bx += btnW + btnGap;
        effectsRegion = new Region(bx, btnY, btnW, btnH); bx += btnW + btnGap;
        settingsRegion = new Region(bx, btnY, btnW, btnH);

        // Three 54 px cells side by side in the top bar, at x = 8, 64 and 120.
        int sortCellW = 54, sortGap = 2;
        int sortX = 8, sortY = 7;
        sortRegions = new Region[3];
        sortRegions[0] = new Region(sortX, sortY, sortCellW, 14);
        sortRegions[1] = new Region(sortX + sortCellW + sortGap, sortY, sortCellW, 14);
        sortRegions[2] = new Region(sortX + (sortCellW + sortGap) * 2, sortY, sortCellW, 14);
    }

    private void refreshFiles() {
        // Textures are released first because the file set may have changed; loadVisibleThumbnails
        // reloads whatever is on screen afterwards.
        cleanupTextures();
        files.clear();
        favoriteCache.clear();

        int orphans = ScreenshotStorage.cleanOrphanSidecars(screenshotsDir);
        if (orphans > 0) EvmeRoClient.LOGGER.info("Cleaned {} orphan sidecar(s)", orphans);

        List<File> found = ScreenshotStorage.scanAll(screenshotsDir);

        // byKey keeps each world's files in scan order, and displayNames keeps the first display
        // name seen for a key.
        Map<String, List<File>> byKey = new LinkedHashMap<>();
        Map<String, String> displayNames = new HashMap<>();

        for (File f : found) {
            WorldInfo info = getWorldInfo(f);
            byKey.computeIfAbsent(info.key, k -> new ArrayList<>()).add(f);
            displayNames.putIfAbsent(info.key, info.displayName);
        }

        List<String> keys = new ArrayList<>(byKey.keySet());
        // Unknown always sorts last, then worlds sort by display name ignoring case, then by raw
        // key so two worlds sharing a name still have a fixed order; for example "alpha", "Beta"
        // and Unknown come out in that order.
        keys.sort((a, b) -> {
            String da = displayNames.getOrDefault(a, a);
            String db = displayNames.getOrDefault(b, b);
            boolean au = a.equals(WorldInfo.UNKNOWN.key);
            boolean bu = b.equals(WorldInfo.UNKNOWN.key);
            if (au && !bu) return 1;
            if (!au && bu) return -1;
            int cmp = da.compareToIgnoreCase(db);
            if (cmp != 0) return cmp;
            return a.compareTo(b);
        });

        // On the first rebuild inside a world, every section except that world's and favorites
        // starts collapsed; outside a world, only the Unknown section starts collapsed.
        if (!initialCollapseApplied) {
            String currentKey = EvmeRoClient.currentWorldKey();
            for (String key : keys) {
                if (currentKey != null) {
                    collapsedSections.put(key, !key.equals(currentKey) && !key.equals(FAVORITES_KEY));
                } else {
                    collapsedSections.put(key, key.equals(WorldInfo.UNKNOWN.key));
                }
            }
            // Favorites always start expanded, even when no favorites section is shown yet.
            collapsedSections.put(FAVORITES_KEY, false);
            initialCollapseApplied = true;
        } else {
            // Later rebuilds keep existing choices and default newly seen worlds to expanded,
            // except Unknown.
            for (String key : keys) {
                collapsedSections.computeIfAbsent(key, k -> k.equals(WorldInfo.UNKNOWN.key));
            }
            collapsedSections.computeIfAbsent(FAVORITES_KEY, k -> false);
        }

        // "Oldest" sorts by ascending modification time, "Favorites" puts favorites first and then
        // newest first, and any other value, including null, sorts newest first.
        String sortMode = EvmeRoConfig.get().gallerySortMode;
        for (String key : keys) {
            List<File> ws = byKey.get(key);
            if ("Oldest".equalsIgnoreCase(sortMode)) {
                ws.sort(Comparator.comparingLong(File::lastModified));
            } else if ("Favorites".equalsIgnoreCase(sortMode)) {
                ws.sort((a, b) -> {
                    boolean fa = getFavorite(a);
                    boolean fb = getFavorite(b);
                    if (fa != fb) return fa ? -1 : 1;
                    return Long.compare(b.lastModified(), a.lastModified());
                });
            } else {
                ws.sort(Comparator.comparingLong(File::lastModified).reversed());
            }
        }

        items.clear();

        // Favorites are gathered from all worlds and always listed newest first, whatever sort
        // mode is set.
        List<File> favoriteFiles = new ArrayList<>();
        for (List<File> ws : byKey.values()) {
            for (File f : ws) {
                if (getFavorite(f)) favoriteFiles.add(f);
            }
        }
        favoriteFiles.sort(Comparator.comparingLong(File::lastModified).reversed());

        // The favorites header is added only when at least one favorite exists, and its thumbnails
        // are not added to files, so files still holds each screenshot once.
        if (!favoriteFiles.isEmpty()) {
            items.add(Item.header("\u2605 Favorites", favoriteFiles.size(), FAVORITES_KEY));
            for (File f : favoriteFiles) {
                items.add(Item.thumbnail(f, FAVORITES_KEY));
            }
        }

        for (String key : keys) {
            List<File> ws = byKey.get(key);
            items.add(Item.header(displayNames.getOrDefault(key, key), ws.size(), key));
            for (File f : ws) {
                items.add(Item.thumbnail(f, key));
                files.add(f);
            }
        }

        // Keeps selected inside files after the list shrinks; an empty list leaves it at 0.
        if (selected >= files.size()) selected = Math.max(0, files.size() - 1);

        // If the selected file's world section is collapsed, selection moves to the first file
        // whose section is expanded; if none is expanded it stays put.
        if (!files.isEmpty()) {
            WorldInfo selInfo = getWorldInfo(files.get(selected));
            if (Boolean.TRUE.equals(collapsedSections.get(selInfo.key))) {
                for (int i = 0; i < files.size(); i++) {
                    WorldInfo info = getWorldInfo(files.get(i));
                    if (!Boolean.TRUE.equals(collapsedSections.get(info.key))) {
                        selected = i;
                        break;
                    }
                }
            }
        }
    }

    /**
     * Expects a sidecar shaped like {"data": {"worldName": ..., "worldKey": ...}}; a blank or
     * missing worldKey falls back to the name, so {"worldName": "Home"} gives key "Home" and
     * display "Home". A missing name, unreadable file or parse error yields UNKNOWN, and the
     * result is cached per file.
     */
    private WorldInfo getWorldInfo(File f) {
        return worldInfoCache.computeIfAbsent(f, file -> {
            File sidecar = ScreenshotStorage.sidecarFor(file);
            if (!sidecar.exists()) return WorldInfo.UNKNOWN;
            try {
                String json = Files.readString(sidecar.toPath());
                Map<?, ?> root = GSON.fromJson(json, Map.class);
                if (root != null) {
                    Object dataValue = root.get("data");
                    if (dataValue instanceof Map<?, ?> d) {
                        Object nameValue = d.get("worldName");
                        String name = (nameValue instanceof String s && !s.isBlank()) ? s : null;
                        Object keyValue = d.get("worldKey");
                        String key = (keyValue instanceof String k && !k.isBlank()) ? k : null;
                        if (name != null) return new WorldInfo(key != null ? key : name, name);
                    }
                }
            } catch (Exception ignored) {}
            return WorldInfo.UNKNOWN;
        });
    }

    /**
     * Only a boolean top-level "favorite" field counts; a missing sidecar, any other type or a
     * read error reads as not favorite.
     */
    private boolean getFavorite(File f) {
        return favoriteCache.computeIfAbsent(f, file -> {
            File sidecar = ScreenshotStorage.sidecarFor(file);
            if (!sidecar.exists()) return false;
            try {
                String json = Files.readString(sidecar.toPath());
                Map<?, ?> root = GSON.fromJson(json, Map.class);
                if (root != null) {
                    Object favoriteValue = root.get("favorite");
                    if (favoriteValue instanceof Boolean b) return b;
                }
            } catch (Exception ignored) {}
            return false;
        });
    }

    /**
     * Rewrites the sidecar with the favorite flag flipped, first copying every other parsed field
     * into the map so the rest of the sidecar is written back with it; read and write errors are
     * ignored.
     */
    @SuppressWarnings("unchecked")
    private void toggleFavorite(File f) {
        boolean current = getFavorite(f);
        File sidecar = ScreenshotStorage.sidecarFor(f);
        Map<String, Object> root = new LinkedHashMap<>();
        if (sidecar.exists()) {
            try {
                String json = Files.readString(sidecar.toPath());
                Map<String, Object> parsed = (Map<String, Object>) GSON.fromJson(json, Map.class);
                if (parsed != null) root.putAll(parsed);
            } catch (Exception ignored) {}
        }
        boolean newValue = !current;
        root.put("favorite", newValue);
        try {
            ScreenshotStorage.writeSidecar(f, root);
        } catch (Exception ignored) {
        }
        favoriteCache.put(f, newValue);
        // The favorite set shapes items, so the screen is rebuilt, laid out and refilled in that
        // order.
        refreshFiles();
        computeLayout();
        loadVisibleThumbnails();
    }

    /**
     * Headers take a full row and thumbnails flow across cols columns; a partly filled row is
     * closed before the next header. With 3 columns and 4 thumbnails, rows start at y and y + 132,
     * and the next header lands at y + 264 + SECTION_GAP.
     */
    private void computeLayout() {
        itemPos.clear();

        int contentY = CONTENT_PAD_TOP;
        int col = 0;
        // Centers the grid: width 640 with 3 columns gives (640 - 606 + 10) / 2 = 22, so the 596
        // px grid spans 22 to 618.
        int gridX = (width - cols * (THUMB_W + THUMB_PAD) + THUMB_PAD) / 2;
        int stride = THUMB_W + THUMB_PAD;

        boolean firstHeader = true;
        boolean currentCollapsed = false;

        for (Item it : items) {
            if (it.isHeader) {
                // A collapsed section adds no rows, so only an expanded section's partial row is
                // closed here.
                if (col > 0 && !currentCollapsed) {
                    contentY += ROW_H;
                }
                col = 0;

                // SECTION_GAP goes before every header except the first.
                if (!firstHeader) contentY += SECTION_GAP;
                itemPos.add(new int[]{0, contentY});
                contentY += SECTION_HEADER_H;
                firstHeader = false;

                // Read after the header is placed, so it governs only the thumbnails that follow
                // until the next header.
                currentCollapsed = Boolean.TRUE.equals(collapsedSections.get(it.sectionKey));
                continue;
            }

            // -9999 marks a thumbnail hidden inside a collapsed section
            if (currentCollapsed) {
                itemPos.add(new int[]{-9999, -9999});
                continue;
            }

            int x = gridX + col * stride;
            itemPos.add(new int[]{x, contentY});

            col++;
            if (col >= cols) {
                col = 0;
                contentY += ROW_H;
            }
        }

        // Closes the last partial row the same way a following header would.
        if (col > 0 && !currentCollapsed) contentY += ROW_H;

        // Content height can shrink, for example after collapsing, so the scroll is clamped to the
        // new range.
        totalContentHeight = contentY + CONTENT_PAD_BOTTOM;
        clampScroll();
    }

    private int viewportTop() { return HEADER_H; }
    private int viewportBottom() { return height - FOOTER_H; }
    private int viewportH() { return viewportBottom() - viewportTop(); }

    /**
     * The highest allowed offset is content height minus viewport height, never below 0; content
     * 900 with viewport 400 allows 0 to 500. Both the eased and the target values are clamped.
     */
    private void clampScroll() {
        int max = Math.max(0, totalContentHeight - viewportH());
        if (targetScrollPx < 0) targetScrollPx = 0;
        if (targetScrollPx > max) targetScrollPx = max;
        if (scrollPx < 0) scrollPx = 0;
        if (scrollPx > max) scrollPx = max;
    }

    /**
     * Returns true whenever scrollPx changed this frame, so the caller can load thumbnails that
     * have just come into view; gaps under half a pixel snap straight to the target.
     */
    private boolean tickScrollAnimation() {
        float diff = targetScrollPx - scrollPx;
        if (Math.abs(diff) < 0.5f) {
            if (scrollPx != targetScrollPx) {
                scrollPx = targetScrollPx;
                return true;
            }
            return false;
        }
        scrollPx += diff * SCROLL_LERP;
        return true;
    }

    /**
     * Starts loads only for shown thumbnails within one ROW_H above or below the viewport that are
     * neither loaded nor loading; both copies of a favorite share one file, so one load serves
     * both.
     */
    private void loadVisibleThumbnails() {
        int top = viewportTop();
        int bot = viewportBottom();
        int margin = ROW_H;
        int scroll = (int) scrollPx;
        for (int i = 0; i < items.size(); i++) {
            Item it = items.get(i);
            if (it.isHeader) continue;
            int[] p = itemPos.get(i);
            if (p[0] == -9999) continue;
            int absY = top + p[1] - scroll;
            // With a 28 to 400 viewport and margin 132, a thumbnail whose top is between -212 and
            // 532 on screen is loaded.
            if (absY + THUMB_H < top - margin || absY > bot + margin) continue;
            File f = it.file;
            if (thumbTextures.containsKey(f) || loadingThumbs.contains(f)) continue;
            spawnThumbnailLoad(f);
        }
    }

    /**
     * Texture size follows the GUI scale, rounded up and held to 1..3: scale 2 gives 384 x 216,
     * and scale 2.5 gives 576 x 324. The file is marked as loading before the async task starts,
     * so later calls skip it.
     */
    private void spawnThumbnailLoad(File f) {
        loadingThumbs.add(f);
        double guiScale = minecraft.getWindow().getGuiScale();
        int upscale = Math.max(1, Math.min(3, (int) Math.ceil(guiScale)));
        int texW = THUMB_W * upscale;
        int texH = THUMB_H * upscale;
        // Decoding and scaling run on the common fork-join pool; texture creation is handed back
        // to the client thread through minecraft.execute.
        CompletableFuture.runAsync(() -> {
            NativeImage thumb;
            try (FileInputStream in = new FileInputStream(f)) {
                NativeImage full = NativeImage.read(in);
                thumb = bilinearScale(full, texW, texH);
                full.close();
            } catch (Exception e) {
                loadingThumbs.remove(f);
                return;
            }
            minecraft.execute(() -> {
                // If the user has left this screen by the time the image is ready, the image is
                // closed and nothing is registered.
                if (minecraft.screen != this) {
                    try { thumb.close(); } catch (Exception ignored) {}
                    loadingThumbs.remove(f);
                    return;
                }
                try {
                    // Both the texture name and the resource path are built from the hash of the
                    // file's absolute path.
                    String texName = "evmero_thumb_" + Math.abs(f.getAbsolutePath().hashCode());
                    DynamicTexture tex = new DynamicTexture(() -> texName, thumb);
                    Identifier id = Identifier.fromNamespaceAndPath(
                            "evmero", "thumb/" + Math.abs(f.getAbsolutePath().hashCode()));
                    minecraft.getTextureManager().register(id, tex);
                    thumbTextures.put(f, id);
                } catch (Exception e) {
                    try { thumb.close(); } catch (Exception ignored) {}
                } finally {
                    // The loading mark is cleared whether registration succeeded or not.
                    loadingThumbs.remove(f);
                }
            });
        });
    }

    /**
     * Maps each output pixel to a proportional source point and blends the four source pixels
     * around it, clamping at the last row and column. For a 1920-wide source scaled to 384, dx = 1
     * maps to sx = 5.0, using columns 5 and 6 with weight 0. The caller owns and must close the
     * returned image.
     */
    private static NativeImage bilinearScale(NativeImage src, int dw, int dh) {
        NativeImage dst = new NativeImage(dw, dh, false);
        int sw = src.getWidth(), sh = src.getHeight();
        for (int dy = 0; dy < dh; dy++) {
            float sy = (float) dy / dh * sh;
            int y0 = Math.min((int) sy, sh - 1), y1 = Math.min(y0 + 1, sh - 1); float fy = sy - y0;
            for (int dx = 0; dx < dw; dx++) {
                float sx = (float) dx / dw * sw;
                int x0 = Math.min((int) sx, sw - 1), x1 = Math.min(x0 + 1, sw - 1); float fx = sx - x0;
                int c00 = src.getPixel(x0, y0), c10 = src.getPixel(x1, y0);
                int c01 = src.getPixel(x0, y1), c11 = src.getPixel(x1, y1);
                dst.setPixel(dx, dy,
                        (bilinearChannel(c00, c10, c01, c11, fx, fy, 24) << 24) |
                                (bilinearChannel(c00, c10, c01, c11, fx, fy, 16) << 16) |
                                (bilinearChannel(c00, c10, c01, c11, fx, fy, 8) << 8) |
                                bilinearChannel(c00, c10, c01, c11, fx, fy, 0));
            }
        }
        return dst;
    }

    /**
     * s picks the channel byte by shift; the top and bottom pairs are blended by fx, then the two
     * results by fy, and the result is clamped to 0..255. For example, top values 0 and 100 with
     * fx 0.5 give 50.
     */
    private static int bilinearChannel(int c00, int c10, int c01, int c11, float fx, float fy, int s) {
        float t = (c00 >> s & 0xFF) + ((c10 >> s & 0xFF) - (c00 >> s & 0xFF)) * fx;
        float b = (c01 >> s & 0xFF) + ((c11 >> s & 0xFF) - (c01 >> s & 0xFF)) * fx;
        return Math.max(0, Math.min(255, (int) (t + (b - t) * fy)));
    }

    /**
     * minecraft is null until the screen is first initialized, so no texture manager is touched
     * then.
     */
    private void cleanupTextures() {
        if (minecraft != null) {
            for (Identifier id : thumbTextures.values()) minecraft.getTextureManager().release(id);
        }
        thumbTextures.clear();
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor ctx, int mouseX, int mouseY, float delta) {
        // The scroll step runs before drawing, so each frame draws the updated offset and queues
        // any thumbnails that have just become visible.
        if (tickScrollAnimation()) loadVisibleThumbnails();

        extractTransparentBackground(ctx);

        int top = viewportTop();
        int bot = viewportBottom();
        int scroll = (int) scrollPx;

        // Items are drawn first and the header and footer bars are filled over them afterwards,
        // covering anything that extends past the viewport edges.
        for (int i = 0; i < items.size(); i++) {
            Item it = items.get(i);
            int[] p = itemPos.get(i);

            if (it.isHeader) {
                int absY = top + p[1] - scroll;
                // Headers wholly outside the viewport are skipped; ones that overlap an edge are
                // drawn and then covered by the bars.
                if (absY + SECTION_HEADER_H < top || absY > bot) continue;
                drawSectionHeader(ctx, it, absY, mouseX, mouseY);
                continue;
            }

            if (p[0] == -9999) continue;

            int absY = top + p[1] - scroll;
            if (absY + THUMB_H < top || absY > bot) continue;
            // Highlighting compares against the selected file, so the favorites copy of the
            // selected file is highlighted too.
            drawThumbnail(ctx, it.file, p[0], absY, files.indexOf(it.file) == selected, mouseX, mouseY);
        }

        if (files.isEmpty()) {
            ctx.centeredText(font, "No screenshots found", width / 2, height / 2 - 8, 0xFF888888);
            ctx.centeredText(font, "Press F2 in-game to take one!", width / 2, height / 2 + 4, 0xFF555555);
        }

        int viewport = viewportH();
        if (totalContentHeight > viewport) {
            int trackX = width - SCROLLBAR_INSET - SCROLLBAR_W;
            int trackY0 = top, trackY1 = bot;
            int trackH = trackY1 - trackY0;
            ctx.fill(trackX, trackY0, trackX + SCROLLBAR_W, trackY1, 0x40FFFFFF);

            // The handle is at least 20 px. With viewport 400, content 1000 and track 400, it is
            // 160 px tall and has 240 px of travel for 600 px of scroll, so scrollPx 300 puts it
            // 120 px down the track.
            int handleH = Math.max(20, (int) ((float) viewport / totalContentHeight * trackH));
            int scrollRange = totalContentHeight - viewport;
            int handleRange = trackH - handleH;
            int handleY = trackY0 + (scrollRange > 0 ? (int) ((scrollPx / scrollRange) * handleRange) : 0);
            ctx.fill(trackX, handleY, trackX + SCROLLBAR_W, handleY + handleH, 0xFFCCCCCC);
        }

        ctx.fill(0, 0, width, HEADER_H, 0xFF000000);
        ctx.centeredText(font, "EvmeRo Gallery", width / 2, 10, 0xFFFFFFFF);
        String count = files.size() + " screenshot" + (files.size() != 1 ? "s" : "");
        ctx.text(font, count, width - font.width(count) - 8, 10, 0xFF888888);

        // Index-aligned with sortRegions; a null sort mode in the config is shown as Newest.
        String[] SORT_LABELS = { "Newest", "Oldest", "Favs" };
        String[] SORT_OPTIONS_DISP = { "Newest", "Oldest", "Favorites" };
        String currentSort = EvmeRoConfig.get().gallerySortMode;
        if (currentSort == null) currentSort = "Newest";
        if (sortRegions != null) {
            for (int i = 0; i < sortRegions.length; i++) {
                Region r = sortRegions[i];
                boolean sel = SORT_OPTIONS_DISP[i].equalsIgnoreCase(currentSort);
                boolean hov = r.hit(mouseX, mouseY);
                int bg = sel ? 0x60FFFFFF : hov ? 0x30FFFFFF : 0x18FFFFFF;
                ctx.fill(r.x, r.y, r.x + r.w, r.y + r.h, bg);
                int tc = sel || hov ? 0xFFFFFFFF : 0xFFBBBBBB;
                ctx.centeredText(font, SORT_LABELS[i], r.x + r.w / 2, r.y + 3, tc);
            }
        }

        int footerY = height - FOOTER_H;
        ctx.fill(0, footerY, width, height, 0xFF000000);
        ctx.fill(0, footerY, width, footerY + 1, 0xFF333333);
        int infoY = footerY + 6;

        // The footer line shows upload progress while busy, then a result message, then details of
        // the selected file, and otherwise a summary or an empty notice.
        boolean busy = UploaderHub.isBusy();
        String result = UploaderHub.getResultMessage();
        if (busy) {
            float prog = UploaderHub.getProgress();
            String label = UploaderHub.getProgressLabel();
            if (label == null) label = "Working...";
            int pct = (int) (prog * 100);
            int barTotalW = Math.min(300, width - 40);
            int barX = (width - barTotalW) / 2;
            int barY = infoY + 8;
            ctx.text(font, label, barX, infoY, 0xFFCCCCCC);
            String pctStr = pct + "%";
            ctx.text(font, pctStr, barX + barTotalW - font.width(pctStr), infoY, 0xFF55FF55);
            ctx.fill(barX, barY, barX + barTotalW, barY + 3, 0xFF1A1A1A);
            int fillW = (int) ((barTotalW - 2) * prog);
            if (fillW > 0) ctx.fill(barX + 1, barY + 1, barX + 1 + fillW, barY + 2, 0xFF55FF55);
        } else if (result != null) {
            // A result containing "fail" in any case is shown in red and anything else in green.
            int color = result.toLowerCase().contains("fail") ? 0xFFFF5555 : 0xFF55FF55;
            ctx.centeredText(font, result, width / 2, infoY, color);
        } else if (!files.isEmpty()) {
            File sel = files.get(selected);
            WorldInfo selInfo = getWorldInfo(sel);
            // When the selected file's world section is collapsed, a count summary is shown
            // instead of the file's details.
            boolean selVisible = !Boolean.TRUE.equals(collapsedSections.get(selInfo.key));
            if (selVisible) {
                String info = sel.getName() + "  •  " + formatSize(sel.length()) + "  •  "
                        + new SimpleDateFormat("MMM d, yyyy h:mm a").format(
                                new Date(sel.lastModified()));
                ctx.centeredText(font, info, width / 2, infoY, 0xFF888888);
            } else {
                int sectionCount = 0;
                for (Item it : items) if (it.isHeader) sectionCount++;
                String summary = files.size() + " screenshot" + (files.size() != 1 ? "s" : "")
                        + "  •  " + sectionCount + " world" + (sectionCount != 1 ? "s" : "");
                ctx.centeredText(font, summary, width / 2, infoY, 0xFF555555);
            }
        } else {
            ctx.centeredText(font, "no screenshots yet", width / 2, infoY, 0xFF555555);
        }

        drawFlatButton(ctx, uploadRegion, "Upload", mouseX, mouseY);
        drawFlatButton(ctx, copyRegion, "Copy", mouseX, mouseY);
        drawFlatButton(ctx, deleteRegion, "Delete", mouseX, mouseY);
        drawFlatButton(ctx, folderRegion, "Folder", mouseX, mouseY);
        drawFlatButton(ctx, effectsRegion, "Effects", mouseX, mouseY);
        drawFlatButton(ctx, settingsRegion, "Settings", mouseX, mouseY);

        // The base class draws any registered widgets last, on top of everything above.
        super.extractRenderState(ctx, mouseX, mouseY, delta);
    }

    /**
     * The hover and click area spans the full grid width, matching the header hit test in
     * mouseClicked. The title and count are centered on the screen, with divider lines filling the
     * space on either side when there is room.
     */
    private void drawSectionHeader(GuiGraphicsExtractor ctx, Item header, int absY, int mouseX, int mouseY) {
        boolean collapsed = Boolean.TRUE.equals(collapsedSections.get(header.sectionKey));
        int rowHeight = SECTION_HEADER_H;
        int gridSpan = cols * (THUMB_W + THUMB_PAD) - THUMB_PAD;
        int leftEdge = (width - gridSpan) / 2;
        int rightEdge = leftEdge + gridSpan;

        boolean hovered = mouseX >= leftEdge && mouseX < rightEdge
                && mouseY >= absY && mouseY < absY + rowHeight;
        if (hovered) {
            ctx.fill(leftEdge, absY, rightEdge, absY + rowHeight, 0x30FFFFFF);
        }

        int arrowX = leftEdge + 4;
        int arrowY = absY + 5;
        int arrowColor = hovered ? 0xFFFFFFFF : 0xFFCCCCCC;
        if (collapsed) {
            drawCollapsedArrow(ctx, arrowX, arrowY, arrowColor);
        } else {
            drawExpandedArrow(ctx, arrowX, arrowY, arrowColor);
        }

        String title = header.headerText;
        String count = "  (" + header.headerCount + ")";
        int titleW = font.width(title);
        int countW = font.width(count);
        int totalW = titleW + countW;
        int centerX = width / 2;
        int startX = centerX - totalW / 2;
        int lineY = absY + SECTION_HEADER_H / 2 - 1;
        int leftLineEnd = startX - 6;
        int rightLineStart = startX + totalW + 6;
        // Keeps the left divider from starting within 10 px of the arrow's left edge.
        int arrowZoneRight = arrowX + 10;

        if (leftLineEnd > arrowZoneRight) {
            ctx.fill(arrowZoneRight, lineY, leftLineEnd, lineY + 1, COL_DIVIDER);
        }
        if (rightLineStart < rightEdge - 4) {
            ctx.fill(rightLineStart, lineY, rightEdge - 4, lineY + 1, COL_DIVIDER);
        }

        ctx.text(font, title, startX, absY + 2, COL_HEADER);
        ctx.text(font, count, startX + titleW, absY + 2, 0xFF55FF55);
    }

    /**
     * Selected cells get a 2 px white border and others a 1 px grey one; a dark placeholder with
     * "..." shows until the texture loads. The star in the top-left corner marks the STAR_HIT_SIZE
     * area that mouseClicked treats as a favorite toggle.
     */
    private void drawThumbnail(GuiGraphicsExtractor ctx, File f, int x, int y, boolean isSel, int mouseX, int mouseY) {
        if (isSel) ctx.fill(x - 2, y - 2, x + THUMB_W + 2, y + THUMB_H + 2, 0xFFFFFFFF);
        else ctx.fill(x - 1, y - 1, x + THUMB_W + 1, y + THUMB_H + 1, 0xFF333333);

        Identifier texId = thumbTextures.get(f);
        if (texId != null) {
            // UV 0..1 stretches the whole texture into the cell, whatever upscale it was built at.
            ctx.blit(texId, x, y, x + THUMB_W, y + THUMB_H, 0, 1, 0, 1);
        } else {
            ctx.fill(x, y, x + THUMB_W, y + THUMB_H, 0xFF1A1A1A);
            ctx.centeredText(font, "...", x + THUMB_W / 2, y + THUMB_H / 2 - 4, 0xFF555555);
        }

        boolean fav = getFavorite(f);
        boolean hoveredThumb = mouseX >= x && mouseX < x + THUMB_W && mouseY >= y && mouseY < y + THUMB_H;
        if (fav) {
            ctx.text(font, "★", x + 2, y + 2, 0xFFFFDD00);
        } else if (hoveredThumb) {
            ctx.text(font, "☆", x + 2, y + 2, 0x88FFFFFF);
        }

        String name = f.getName();
        // Names wider than the cell are cut to their first 22 characters plus "...", without
        // rechecking the new width.
        if (font.width(name) > THUMB_W) {
            name = name.substring(0, Math.min(name.length(), 22)) + "...";
        }
        ctx.centeredText(font, name, x + THUMB_W / 2, y + THUMB_H + 3, isSel ? 0xFFFFFFFF : 0xFFAAAAAA);
    }

    /**
     * Does nothing for a region not yet built by init.
     */
    private void drawFlatButton(GuiGraphicsExtractor ctx, Region r, String label, int mouseX, int mouseY) {
        if (r == null) return;
        boolean hovered = r.hit(mouseX, mouseY);
        int bg = hovered ? 0x40FFFFFF : 0x18FFFFFF;
        ctx.fill(r.x, r.y, r.x + r.w, r.y + r.h, bg);
        int textColor = hovered ? 0xFFFFFFFF : 0xFFDDDDDD;
        int textY = r.y + (r.h - 8) / 2;
        ctx.centeredText(font, label, r.x + r.w / 2, textY, textColor);
    }

    /**
     * Draws a 5 px wide, 3 row triangle pointing down, marking an expanded section.
     */
    private static void drawExpandedArrow(GuiGraphicsExtractor ctx, int x, int y, int color) {
        ctx.fill(x, y, x + 5, y + 1, color);
        ctx.fill(x + 1, y + 1, x + 4, y + 2, color);
        ctx.fill(x + 2, y + 2, x + 3, y + 3, color);
    }

    /**
     * Draws the same triangle pointing right, marking a collapsed section.
     */
    private static void drawCollapsedArrow(GuiGraphicsExtractor ctx, int x, int y, int color) {
        ctx.fill(x, y, x + 1, y + 5, color);
        ctx.fill(x + 1, y + 1, x + 2, y + 4, color);
        ctx.fill(x + 2, y + 2, x + 3, y + 3, color);
    }

    @Override
    public boolean keyPressed(KeyEvent keyEvent) {
        // Up and down step by cols, so they move one grid row in files order.
        switch (keyEvent.key()) {
            case GLFW.GLFW_KEY_RIGHT -> { navigate(1); return true; }
            case GLFW.GLFW_KEY_LEFT -> { navigate(-1); return true; }
            case GLFW.GLFW_KEY_DOWN -> { navigate(cols); return true; }
            case GLFW.GLFW_KEY_UP -> { navigate(-cols); return true; }
            case GLFW.GLFW_KEY_ESCAPE -> { onClose(); return true; }
            case GLFW.GLFW_KEY_ENTER -> { openInViewer(); return true; }
            // Page keys move the target by one viewport height; the eased scroll follows over the
            // next frames.
            case GLFW.GLFW_KEY_PAGE_UP -> { targetScrollPx -= viewportH(); clampScroll(); loadVisibleThumbnails(); return true; }
            case GLFW.GLFW_KEY_PAGE_DOWN -> { targetScrollPx += viewportH(); clampScroll(); loadVisibleThumbnails(); return true; }
            case GLFW.GLFW_KEY_HOME -> { targetScrollPx = 0; loadVisibleThumbnails(); return true; }
            // Integer.MAX_VALUE is clamped down to the maximum scroll, so End always reaches the
            // bottom.
            case GLFW.GLFW_KEY_END -> { targetScrollPx = Integer.MAX_VALUE; clampScroll(); loadVisibleThumbnails(); return true; }
            case GLFW.GLFW_KEY_DELETE -> { deleteSelected(); return true; }
            case GLFW.GLFW_KEY_E -> { openInViewer(); return true; }
        }
        return super.keyPressed(keyEvent);
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double h, double v) {
        // Each wheel step of 1.0 moves 40 px, and a positive v scrolls toward the top.
        targetScrollPx -= (float) (v * 40.0);
        clampScroll();
        loadVisibleThumbnails();
        return true;
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dx, double dy) {
        if (draggingScrollbar) {
            int viewport = viewportH();
            if (totalContentHeight > viewport) {
                int trackY0 = viewportTop();
                int trackY1 = viewportBottom();
                int trackH = trackY1 - trackY0;
                int handleH = Math.max(20, (int) ((float) viewport / totalContentHeight * trackH));
                int scrollRange = totalContentHeight - viewport;
                int handleRange = trackH - handleH;
                int newHandleY = (int) (event.y() - dragHandleOffset);
                if (handleRange > 0) {
                    float frac = (float) (newHandleY - trackY0) / handleRange;
                    float newScroll = Math.max(0, Math.min(1, frac)) * scrollRange;
                    targetScrollPx = newScroll;
                    scrollPx = newScroll;
                }
                clampScroll();
                loadVisibleThumbnails();
            }
            return true;
        }
        return super.mouseDragged(event, dx, dy);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        // Ends a scrollbar drag started in mouseClicked and consumes the release.
        if (draggingScrollbar) { draggingScrollbar = false; return true; }
        return super.mouseReleased(event);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        double mouseX = event.x(), mouseY = event.y();

        int viewport = viewportH();
        if (totalContentHeight > viewport) {
            int trackX = width - SCROLLBAR_INSET - SCROLLBAR_W;
            int trackY0 = viewportTop(), trackY1 = viewportBottom();
            if (mouseX >= trackX && mouseX < trackX + SCROLLBAR_W && mouseY >= trackY0 && mouseY < trackY1) {
                int trackH = trackY1 - trackY0;
                int handleH = Math.max(20, (int) ((float) viewport / totalContentHeight * trackH));
                int scrollRange = totalContentHeight - viewport;
                int handleRange = trackH - handleH;
                int handleY = trackY0 + (scrollRange > 0 ? (int) ((scrollPx / scrollRange) * handleRange) : 0);
                // Pressing on the handle keeps the grab offset; pressing elsewhere on the track
                // jumps so the handle centers on the pointer and starts a drag from there.
                if (mouseY >= handleY && mouseY < handleY + handleH) {
                    draggingScrollbar = true;
                    dragHandleOffset = (int) (mouseY - handleY);
                } else {
                    // With a 160 px handle, a click at y = 300 aims the handle top at 220, so on a
                    // track from 28 with 240 px of travel the scroll moves to (192 / 240) × range.
                    int newHandleY = (int) (mouseY - handleH / 2);
                    if (handleRange > 0) {
                        float frac = (float) (newHandleY - trackY0) / handleRange;
                        float newScroll = Math.max(0, Math.min(1, frac)) * scrollRange;
                        targetScrollPx = newScroll;
                        scrollPx = newScroll;
                    }
                    draggingScrollbar = true;
                    dragHandleOffset = handleH / 2;
                    clampScroll();
                    loadVisibleThumbnails();
                }
                return true;
            }
        }

        if (uploadRegion != null && uploadRegion.hit(mouseX, mouseY)) { UiSounds.playClick(); uploadSelected(); return true; }
        if (copyRegion != null && copyRegion.hit(mouseX, mouseY)) { UiSounds.playClick(); copySelected(); return true; }
        if (deleteRegion != null && deleteRegion.hit(mouseX, mouseY)) { UiSounds.playClick(); deleteSelected(); return true; }
        if (folderRegion != null && folderRegion.hit(mouseX, mouseY)) { UiSounds.playClick(); openFolder(); return true; }
        if (effectsRegion != null && effectsRegion.hit(mouseX, mouseY)) { UiSounds.playClick(); openEffects(); return true; }
        if (settingsRegion != null && settingsRegion.hit(mouseX, mouseY)) { UiSounds.playClick(); openSettings(); return true; }

        // The chosen mode is saved to the config before the rebuild, so refreshFiles sorts with it
        // and later screens start with it.
        String[] SORT_OPTIONS = { "Newest", "Oldest", "Favorites" };
        if (sortRegions != null) {
            for (int i = 0; i < sortRegions.length; i++) {
                if (sortRegions[i].hit(mouseX, mouseY)) {
                    UiSounds.playClick();
                    EvmeRoConfig.get().gallerySortMode = SORT_OPTIONS[i];
                    EvmeRoConfig.save();
                    refreshFiles();
                    computeLayout();
                    loadVisibleThumbnails();
                    return true;
                }
            }
        }

        int top = viewportTop();
        // Headers and thumbnails scrolled under the top or bottom bar are hidden, so clicks there
        // reach none of them.
        if (mouseY < top || mouseY >= viewportBottom()) return super.mouseClicked(event, doubleClick);
        int scroll = (int) scrollPx;
        int gridSpan = cols * (THUMB_W + THUMB_PAD) - THUMB_PAD;
        int leftEdge = (width - gridSpan) / 2;
        int rightEdge = leftEdge + gridSpan;

        // Headers are tested before thumbnails; in the layout a header row never overlaps a
        // thumbnail.
        for (int i = 0; i < items.size(); i++) {
            Item it = items.get(i);
            if (!it.isHeader) continue;
            int[] p = itemPos.get(i);
            int absY = top + p[1] - scroll;
            if (mouseX >= leftEdge && mouseX < rightEdge && mouseY >= absY && mouseY < absY + SECTION_HEADER_H) {
                UiSounds.playClick();
                toggleSection(it.sectionKey);
                return true;
            }
        }

        for (int i = 0; i < items.size(); i++) {
            Item it = items.get(i);
            if (it.isHeader) continue;
            int[] p = itemPos.get(i);
            if (p[0] == -9999) continue;

            int absX = p[0];
            int absY = top + p[1] - scroll;

            // The 14 px star corner is tested before the thumbnail body, so a click there toggles
            // the favorite instead of selecting.
            if (mouseX >= absX && mouseX < absX + STAR_HIT_SIZE
                    && mouseY >= absY && mouseY < absY + STAR_HIT_SIZE) {
                UiSounds.playClick();
                toggleFavorite(it.file);
                return true;
            }

            if (mouseX >= absX && mouseX < absX + THUMB_W && mouseY >= absY && mouseY < absY + THUMB_H) {
                // A double click is two clicks on the same files index within 400 ms;
                // lastClickedIdx is reset after it, so a third quick click starts a new pair.
                int fileIdx = files.indexOf(it.file);
                long now = System.currentTimeMillis();
                boolean isDoubleClick = (fileIdx == lastClickedIdx) && (now - lastClickTime < DOUBLE_CLICK_MS);
                if (fileIdx >= 0) selected = fileIdx;
                if (isDoubleClick) {
                    openInViewer();
                    lastClickedIdx = -1;
                } else {
                    lastClickedIdx = fileIdx;
                    lastClickTime = now;
                }
                UiSounds.playClick();
                return true;
            }
        }

        return super.mouseClicked(event, doubleClick);
    }

    /**
     * Collapsing the section that holds the selection moves the selection to the first file in an
     * expanded section; expanding never moves it. The layout is then rebuilt, since hidden
     * thumbnails change their positions.
     */
    private void toggleSection(String key) {
        boolean wasCollapsed = Boolean.TRUE.equals(collapsedSections.get(key));
        collapsedSections.put(key, !wasCollapsed);

        if (!wasCollapsed && !files.isEmpty()) {
            File selFile = files.get(selected);
            WorldInfo selInfo = getWorldInfo(selFile);
            if (key.equals(selInfo.key)) {
                int newSel = -1;
                for (int i = 0; i < files.size(); i++) {
                    WorldInfo info = getWorldInfo(files.get(i));
                    if (!Boolean.TRUE.equals(collapsedSections.get(info.key))) {
                        newSel = i;
                        break;
                    }
                }
                if (newSel >= 0) selected = newSel;
            }
        }

        computeLayout();
        loadVisibleThumbnails();
    }

    /**
     * Ignored while UploaderHub is busy; the callback does nothing, and the outcome reaches the
     * user through the hub's progress and result message in the footer.
     */
    private void uploadSelected() {
        if (files.isEmpty() || UploaderHub.isBusy()) return;
        UploaderHub.uploadFileToCatbox(files.get(selected), link -> {});
    }

    private void copySelected() {
        if (files.isEmpty() || UploaderHub.isBusy()) return;
        UploaderHub.copyFileToClipboard(files.get(selected), ok -> {});
    }

    /**
     * The viewer gets the shown thumbnails of the selected file's world section, in display order,
     * plus the selected file's position among them. If that section is collapsed, the list holds
     * just the selected file.
     */
    private void openInViewer() {
        if (files.isEmpty()) return;
        File sel = files.get(selected);

        WorldInfo selInfo = getWorldInfo(sel);
        List<File> siblings = new ArrayList<>();
        int sibIdx = 0;
        for (int i = 0; i < items.size(); i++) {
            Item it = items.get(i);
            if (it.isHeader || it.file == null) continue;
            if (!it.sectionKey.equals(selInfo.key)) continue;
            int[] p = itemPos.get(i);
            if (p[0] == -9999) continue;
            if (it.file.equals(sel)) sibIdx = siblings.size();
            siblings.add(it.file);
        }
        if (siblings.isEmpty()) {
            siblings.add(sel);
            sibIdx = 0;
        }

        minecraft.setScreen(new ScreenshotViewerScreen(this, sel, screenshotsDir, siblings, sibIdx));
    }

    /**
     * The thumbnail texture is released before deleting. Only when deletePair succeeds is the
     * cached world info dropped and the screen rebuilt; on failure the list is left unchanged.
     */
    private void deleteSelected() {
        if (files.isEmpty()) return;
        File f = files.get(selected);
        Identifier texId = thumbTextures.remove(f);
        if (texId != null) minecraft.getTextureManager().release(texId);
        if (ScreenshotStorage.deletePair(f, screenshotsDir)) {
            worldInfoCache.remove(f);
            refreshFiles();
            computeLayout();
            loadVisibleThumbnails();
            if (selected >= files.size()) selected = Math.max(0, files.size() - 1);
        }
    }

    /**
     * Opens the directory holding the selected file when it exists, falling back to
     * screenshotsDir.
     */
    private void openFolder() {
        File target = screenshotsDir;
        if (!files.isEmpty()) {
            File sel = files.get(selected);
            File parent = sel.getParentFile();
            if (parent != null && parent.isDirectory()) target = parent;
        }
        Util.getPlatform().openFile(target);
    }

    private void openEffects() { minecraft.setScreen(new EffectsScreen(this)); }
    private void openSettings() { minecraft.setScreen(new SettingsScreen(this)); }

    /**
     * Moves through files in display order, clamped at both ends rather than wrapping, then
     * scrolls the new selection into view.
     */
    private void navigate(int delta) {
        if (files.isEmpty()) return;
        selected = Math.max(0, Math.min(files.size() - 1, selected + delta));
        ensureSelectedVisible();
        loadVisibleThumbnails();
    }

    /**
     * Works from targetScrollPx, so repeated key presses measure against where scrolling is headed
     * rather than the eased position.
     */
    private void ensureSelectedVisible() {
        if (files.isEmpty()) return;
        File target = files.get(selected);
        int top = viewportTop(), bot = viewportBottom();
        int scroll = (int) targetScrollPx;
        for (int i = 0; i < items.size(); i++) {
            Item it = items.get(i);
            if (it.isHeader) continue;
            if (!it.file.equals(target)) continue;
            int[] p = itemPos.get(i);
            // A hidden copy (such as one in collapsed favorites) is skipped for the shown one; a
            // selection with no shown copy leaves the scroll unchanged.
            if (p[0] == -9999) continue;
            int relY = p[1];
            int absY = top + relY - scroll;
            // Keeps a 4 px margin at the top; at the bottom the image and its label need room.
            // With a 372 px viewport, a cell at relY 600 that ends past the bottom sets the target
            // to 600 - 372 + 108 + 14 + 8 = 358.
            if (absY < top + 4) targetScrollPx = relY - 4;
            else if (absY + THUMB_H + LABEL_H + 4 > bot) targetScrollPx = relY - viewportH() + THUMB_H + LABEL_H + 8;
            clampScroll();
            return;
        }
    }

    /**
     * Uses 1024-based units with one decimal place, so 1536 gives "1.5 KB" and 1048576 gives "1.0
     * MB"; the decimal separator follows the default locale.
     */
    private static String formatSize(long bytes) {
        if (bytes < 1024) return bytes + " B";
        if (bytes < 1048576) return String.format("%.1f KB", bytes / 1024.0);
        return String.format("%.1f MB", bytes / 1048576.0);
    }

    @Override
    public boolean isPauseScreen() { return false; }

    @Override
    public void onClose() {
        cleanupTextures();
        super.onClose();
    }

    /**
     * Hit tests use half-open bounds, so a point on the right or bottom edge falls outside.
     */
    private record Region(int x, int y, int w, int h) {
        boolean hit(double mx, double my) {
            return mx >= x && mx < x + w && my >= y && my < y + h;
        }
    }
}
