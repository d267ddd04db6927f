package com.evmero;

import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.systems.RenderSystem;
import com.evmero.config.EvmeRoConfig;
import com.evmero.ui.GalleryScreen;
import com.evmero.ui.SmartSwitchOverlay;
import com.evmero.upload.ScreenshotProcessor;

import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.SharedConstants;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.storage.LevelResource;

import org.lwjgl.glfw.GLFW;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EvmeRoClient implements ClientModInitializer {
    public static final String MOD_ID = "evmero";
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

    private static KeyMapping galleryKey;

    public static KeyMapping getGalleryKey() { return galleryKey; }

    /**
     * Get the current world/server key for per-world gallery view.
     * Returns server IP for multiplayer, or the singleplayer folder name for local worlds.
     * Returns null if no world is loaded.
     */
    public static String currentWorldKey() {
        Minecraft mc = Minecraft.getInstance();
        if (mc == null) return null;
        // A multiplayer server takes priority. Its key is the address string exactly as it is
        // stored.
        if (mc.getCurrentServer() != null) {
            return mc.getCurrentServer().ip;
        }
        if (mc.hasSingleplayerServer() && mc.getSingleplayerServer() != null) {
            IntegratedServer server = mc.getSingleplayerServer();
            // Use the directory name as the stable identifier, not the display name.
            try {
                // Taking the parent of level.dat gives the save folder name. This stays stable
                // across world renames, while the display name can change.
                Path levelDat = server.getWorldPath(LevelResource.LEVEL_DATA_FILE);
                Path worldDir = levelDat.getParent();
                if (worldDir == null || worldDir.getFileName() == null) return null;
                return worldDir.getFileName().toString();
            } catch (Exception ignored) {
                return null;
            }
        }
        return null;
    }

    // Consent screen show once per launch
    private static boolean consentScreenShown = false;

    // Screenshot queue: each pending claim remembers which directory the screenshot
    // was written to so the polling loop looks at the right place.
    private static final ConcurrentLinkedQueue<PendingShot> pendingQueue =
            new ConcurrentLinkedQueue<>();

    // Tracks which screenshot files have already been claimed, so each shutter press
    // uniquely maps to its own screenshot even under rapid firing. Capped to avoid
    // unbounded growth over a long session.
    private static final LinkedHashSet<String> claimedPaths = new LinkedHashSet<>();
    private static final int MAX_CLAIMS = 64;

    // Pending hide + re-capture state: we hide HUD, wait for render, re-capture, then restore
    private static boolean hideHudPending = false;
    private static boolean hideHudWasHidden = false;
    private static java.io.File hideHudGameDir = null;
    private static int hideHudDelay = 0;

    public static volatile boolean skipHotbarRender = false;
    public static volatile boolean skipChatRender = false;
    public static volatile boolean skipCrosshairRender = false;
    public static volatile boolean skipHandRender = false;

    @Override
    public void onInitializeClient() {
        EvmeRoConfig.load();

        galleryKey = KeyMappingHelper.registerKeyMapping(
                new KeyMapping(
                        "key.evmero.gallery",
                        InputConstants.Type.KEYSYM,
                        GLFW.GLFW_KEY_G,
                        KeyMapping.Category.MISC
                )
        );

        // One-time: unbind vanilla's "Quick Actions" key once the client has started,
        // so it doesn't collide with the gallery key.
        ClientLifecycleEvents.CLIENT_STARTED.register(client -> {
            // The flag is set even if unbinding throws, so the vanilla key is touched at most once
            // ever and a user who rebinds it later keeps their choice.
            if (!EvmeRoConfig.get().unboundQuickActions) {
                try {
                    KeyMapping qa = client.options.keyQuickActions;
                    if (qa != null) {
                        qa.setKey(InputConstants.UNKNOWN);
                        // After changing a key, the mapping table must be rebuilt before the
                        // change is saved to options.
                        KeyMapping.resetMapping();
                        client.options.save();
                    }
                } catch (Throwable t) {
                    LOGGER.warn("Could not auto-unbind vanilla Quick Actions key", t);
                }
                EvmeRoConfig.get().unboundQuickActions = true;
                EvmeRoConfig.save();
            }
        });

        net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents.END_CLIENT_TICK
                .register(client -> {
                    SmartSwitchOverlay.tick();

                    // Show consent screen on first title screen load
                    if (!consentScreenShown
                            && !EvmeRoConfig.get().hasSeenAnalyticsConsent
                            && client.screen instanceof net.minecraft.client.gui.screens.TitleScreen) {
                        consentScreenShown = true;
                        // The current title screen is passed in as the parent to return to.
                        client.setScreen(new com.evmero.ui.ConsentScreen(client.screen));
                    }

                    // Open gallery when the user presses the gallery keybind.
                    if (galleryKey.consumeClick() && client.screen == null) {
                        java.io.File ssDir = new java.io.File(client.gameDirectory, "screenshots");
                        client.setScreen(new GalleryScreen(ssDir));
                    }

                    // Handle delayed re-capture after hiding HUD
                    if (hideHudPending && hideHudDelay > 0) {
                        hideHudDelay--;
                        // All of the hidden parts are restored in this block, and nowhere else.
                        // Clearing hideHudPending last lets the next shot schedule a new hide.
                        if (hideHudDelay == 0) {
                            // Re-capture with HUD hidden
                            Screenshot.grab(hideHudGameDir, client.getMainRenderTarget(),
                                    component -> {});
                            // Restore original state
                            client.options.hideGui = hideHudWasHidden;
                            SmartSwitchOverlay.suppressRender = false;
                            skipHotbarRender = false;
                            skipChatRender = false;
                            skipCrosshairRender = false;
                            skipHandRender = false;
                            hideHudPending = false;
                            hideHudGameDir = null;
                        }
                    }

                    processPendingQueue();
                });

        HudElementRegistry.addLast(
                Identifier.fromNamespaceAndPath(MOD_ID, "smart_switch"),
                (graphics, deltaTracker) -> SmartSwitchOverlay.renderHud(graphics)
        );

        LOGGER.info("EvmeRo initialized.");
    }

    /**
     * If any HUD-hiding option is enabled or the popup is showing, hides those parts
     * and schedules a re-capture after a few ticks, then restores the original state.
     * Returns true if the capture should be delayed.
     */
    public static boolean shouldDelayForHideHud(java.io.File gameDirectory) {
        // The HUD is hidden and the shot retaken if any hide option is on, or if the popup would
        // otherwise appear in the capture.
        EvmeRoConfig cfg = EvmeRoConfig.get();
        boolean wantHideHud = cfg.autoHideHud;
        boolean wantHideBar = cfg.hideHotbar;
        boolean wantHideChat = cfg.hideChat;
        boolean wantHideCrosshair = cfg.hideCrosshair;
        boolean wantHideHand = cfg.hideHand;
        boolean popupVisible = SmartSwitchOverlay.isShowing();
        if (!wantHideHud && !wantHideBar && !wantHideChat && !wantHideCrosshair && !wantHideHand && !popupVisible) return false;
        // Only one hide-and-recapture can be in flight. A second press while one is pending
        // returns false, so that shot is taken normally and the hidden-HUD state is not
        // overwritten.
        if (hideHudPending) return false;

        Minecraft mc = Minecraft.getInstance();
        // The user's own hideGui value is saved before it is changed, so the tick handler restores
        // exactly that value rather than forcing it off.
        hideHudWasHidden = mc.options.hideGui;

        if (wantHideHud) mc.options.hideGui = true;
        if (wantHideBar) skipHotbarRender = true;
        if (wantHideChat) skipChatRender = true;
        if (wantHideCrosshair) skipCrosshairRender = true;
        if (wantHideHand) skipHandRender = true;
        if (popupVisible) SmartSwitchOverlay.suppressRender = true;

        hideHudPending = true;
        hideHudGameDir = gameDirectory;
        // This is counted down in END_CLIENT_TICK. At 0 the frame is grabbed again, and only then
        // are hideGui, the skip flags and the overlay suppression restored.
        hideHudDelay = 2; // wait 2 ticks for render to update, then re-capture

        return true;
    }

    /**
     * Collects metadata for a freshly taken screenshot and queues it for matching.
     */
    public static void onScreenshotTaken(java.io.File gameDirectory) {
        Minecraft mc = Minecraft.getInstance();

        Map<String, String> data = new LinkedHashMap<>();

        // Timestamp
        LocalDateTime now = LocalDateTime.now();
        data.put("timestamp", now.format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));

        // FPS
        data.put("fps", String.valueOf(mc.getFps()));

        // Minecraft version
        data.put("mcVersion", SharedConstants.getCurrentVersion().name());

        // Loaded mods count
        data.put("modCount", String.valueOf(FabricLoader.getInstance().getAllMods().size()));

        // GPU
        try {
            String gpuName = RenderSystem.getDevice().getRenderer();
            data.put("gpu", gpuName != null && !gpuName.isEmpty() ? gpuName : "Unknown");
        } catch (Exception e) {
            data.put("gpu", "Unknown");
        }

        // Resolution
        data.put("resolution", mc.getWindow().getWidth() + "x" + mc.getWindow().getHeight());

        // Shader pack (via reflection for version compatibility)
        String shaderName = getShaderPackName();
        if (shaderName != null) data.put("shaderPack", shaderName);

        // Resource packs
        String resourcePackName = getResourcePackName(mc);
        if (resourcePackName != null) data.put("resourcePack", resourcePackName);

        // Player info
        if (mc.player != null) {
            data.put("playerName", mc.player.getName().getString());
            // Values are rounded to whole numbers, so 19.5 of 20 health shows as "20/20".
            data.put("health", String.format("%.0f/%.0f", mc.player.getHealth(), mc.player.getMaxHealth()));
            data.put("hunger", String.valueOf(mc.player.getFoodData().getFoodLevel()));
            data.put("xpLevel", String.valueOf(mc.player.experienceLevel));
            if (mc.gameMode != null) data.put("gameMode", mc.gameMode.getPlayerMode().getName());

            // Held item
            try {
                net.minecraft.world.item.ItemStack held = mc.player.getMainHandItem();
                if (held != null && !held.isEmpty()) {
                    data.put("heldItem", held.getHoverName().getString());
                }
            } catch (Exception ignored) {}

            // Position
            BlockPos pos = mc.player.blockPosition();
            data.put("x", String.valueOf(pos.getX()));
            data.put("y", String.valueOf(pos.getY()));
            data.put("z", String.valueOf(pos.getZ()));

            // World info
            if (mc.level != null) {
                Holder<Biome> biomeEntry = mc.level.getBiome(pos);
                String biome = biomeEntry.unwrapKey()
                        .map(key -> formatId(key.identifier().getPath()))
                        .orElse("Unknown");
                data.put("biome", biome);

                String dimPath = mc.level.dimension().identifier().getPath();
                data.put("dimension", formatId(dimPath));

                String weather = mc.level.isThundering() ? "Thunder" :
                        mc.level.isRaining() ? "Rain" : "Clear";
                data.put("weather", weather);

                // World difficulty + time info
                try {
                    data.put("difficulty", capitalize(mc.level.getLevelData().getDifficulty().getSerializedName()));
                } catch (Exception ignored) { data.put("difficulty", "Unknown"); }

                // The time is read twice but from the same tick, so day and moon phase agree.
                long timeOfDay = mc.level.getDefaultClockTime();
                // Ticks are counted from 06:00 on day 1, so one day is 24000 ticks and one hour is
                // 1000 ticks. For example, time 30500 gives day 2, hour (6500/1000 + 6) % 24 = 12,
                // and minute 500 * 60 / 1000 = 30, which formats as "Day 2, 12:30".
                long day = (timeOfDay / 24000L) + 1;
                long hours = ((timeOfDay % 24000L) / 1000L + 6) % 24;
                long minutes = ((timeOfDay % 24000L) % 1000L) * 60L / 1000L;
                data.put("inGameTime", "Day " + day + ", " + String.format("%02d:%02d", hours, minutes));

                String[] moonPhases = {"Full Moon", "Waning Gibbous", "Last Quarter", "Waning Crescent", "New Moon", "Waxing Crescent", "First Quarter", "Waxing Gibbous"};
                // The moon phase advances once per 24000-tick day and repeats every 8 days. The
                // extra modulo by the array length keeps the index in range when the day count is
                // negative.
                int phase = (int) ((mc.level.getDefaultClockTime() / 24000L) % 8);
                data.put("moonPhase", moonPhases[phase % moonPhases.length]);

                // World name or server IP
                if (mc.getCurrentServer() != null) {
                    String ip = mc.getCurrentServer().ip;
                    data.put("worldName", ip);
                    data.put("worldKey", ip);
                } else if (mc.hasSingleplayerServer() && mc.getSingleplayerServer() != null) {
                    IntegratedServer server = mc.getSingleplayerServer();
                    // worldName holds the display name, while worldKey below holds the folder
                    // name, matching currentWorldKey. worldKey is left out if the path can't be
                    // resolved.
                    data.put("worldName", server.getWorldData().getLevelName());
                    try {
                        Path levelDat = server.getWorldPath(LevelResource.LEVEL_DATA_FILE);
                        Path worldDir = levelDat.getParent();
                        if (worldDir != null && worldDir.getFileName() != null) {
                            data.put("worldKey", worldDir.getFileName().toString());
                        }
                    } catch (Exception ignored) {}
                }
            }
        }

        ScreenshotProcessor.Metadata meta = new ScreenshotProcessor.Metadata(data);

        // The claim polling looks for the screenshot in {gameDir}/screenshots/.
        java.io.File ssDir = new java.io.File(gameDirectory, "screenshots");
        // The timestamp is taken after the metadata is gathered. The screenshots folder is
        // resolved from the game directory passed in, not from the one the client is using.
        pendingQueue.add(new PendingShot(ssDir, meta, System.currentTimeMillis(), 30));
    }

    /**
     * A single pending claim waiting for a screenshot that matches its timestamp
     * and lands in its screenshots directory.
     */
    private record PendingShot(java.io.File screenshotsDir,
                               ScreenshotProcessor.Metadata metadata,
                               long timestamp,
                               int ticksLeft) {}

    /**
     * Try to attach pending metadata to a new screenshot file. Only picks up files whose
     * lastModified() falls within a 2-second window AROUND the queue entry's timestamp,
     * and which we haven't already claimed — so rapid multi-capture keeps each entry
     * paired with its own screenshot.
     */
    private static void processPendingQueue() {
        if (pendingQueue.isEmpty()) return;

        // Pop the oldest pending entry and look for a screenshot that matches it.
        PendingShot front = pendingQueue.peek();
        if (front == null) return;
        // The head is removed before it is examined. Every path below that doesn't claim a file
        // must re-add it with one tick less, and when ticksLeft reaches 0 the entry is dropped for
        // good.
        pendingQueue.poll();

        // Small delay so Minecraft has time to finish writing the file.
        if (front.ticksLeft > 15) {
            pendingQueue.add(new PendingShot(front.screenshotsDir, front.metadata,
                    front.timestamp, front.ticksLeft - 1));
            return;
        }

        java.io.File dir = front.screenshotsDir;
        if (!dir.isDirectory()) {
            if (front.ticksLeft > 0) {
                pendingQueue.add(new PendingShot(dir, front.metadata, front.timestamp, front.ticksLeft - 1));
            }
            return;
        }

        java.io.File[] files = dir.listFiles((d, name) -> name.endsWith(".png"));
        if (files == null || files.length == 0) {
            if (front.ticksLeft > 0) {
                pendingQueue.add(new PendingShot(dir, front.metadata, front.timestamp, front.ticksLeft - 1));
            }
            return;
        }

        // Only accept files within ±2 s of the queue entry's timestamp AND not already claimed.
        java.io.File best = null;
        long bestDiff = Long.MAX_VALUE;
        for (java.io.File f : files) {
            String path = f.getAbsolutePath();
            if (claimedPaths.contains(path)) continue;
            long mod = f.lastModified();
            // A file is only a candidate if it was modified within ±2000 ms of the press and
            // hasn't been claimed yet. Empty files are skipped as still being written. Among the
            // candidates, the one closest in time wins, so two presses a few hundred milliseconds
            // apart each pick their own file.
            if (mod < front.timestamp - 2000 || mod > front.timestamp + 2000) continue;
            if (f.length() <= 0) continue;
            long diff = Math.abs(mod - front.timestamp);
            if (diff < bestDiff) { bestDiff = diff; best = f; }
        }

        if (best != null) {
            String path = best.getAbsolutePath();
            claimedPaths.add(path);
            // The claimed set keeps insertion order, so removing from the front of the iterator
            // evicts the oldest claims first until at most MAX_CLAIMS (64) remain.
            while (claimedPaths.size() > MAX_CLAIMS) {
                claimedPaths.remove(claimedPaths.iterator().next());
            }
            // Metadata is stored before the overlay opens for the file it was matched to.
            ScreenshotProcessor.storeMetadata(front.metadata);
            SmartSwitchOverlay.showOverlay(best);
        } else if (front.ticksLeft > 0) {
            // No matching file yet — re-queue with fewer ticks left.
            pendingQueue.add(new PendingShot(dir, front.metadata, front.timestamp, front.ticksLeft - 1));
        }
    }

    private static String formatId(String path) {
        String[] words = path.split("_");
        StringBuilder sb = new StringBuilder();
        for (String w : words) {
            if (!sb.isEmpty()) sb.append(' ');
            // Each word between underscores gets an upper-case first letter, so "dark_forest"
            // becomes "Dark Forest". Empty words from doubled or leading underscores are not
            // handled here.
            sb.append(Character.toUpperCase(w.charAt(0)));
            if (w.length() > 1) sb.append(w.substring(1));
        }
        return sb.toString();
    }

    private static String capitalize(String s) {
        if (s == null || s.isEmpty()) return s;
        return Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }

    /**
     * Get the currently active Iris shader pack name via reflection.
     * Returns null if Iris is not installed, or "Iris (active)" if the name can't be read.
     */
    private static String getShaderPackName() {
        // A null result means Iris isn't installed, and the shaderPack key is then left out of the
        // metadata entirely.
        if (!FabricLoader.getInstance().isModLoaded("iris")) return null;
        // Try the current Iris package, then the older one
        String[] classNames = {
            "net.irisshaders.iris.Iris",
            "net.coderbot.iris.Iris"
        };
        for (String cn : classNames) {
            try {
                Class<?> clazz = Class.forName(cn);
                java.lang.reflect.Method m = clazz.getMethod("getCurrentPackName");
                Object result = m.invoke(null);
                // A null pack name from one class moves on to the next candidate and, in the end,
                // to the fallback label.
                if (result != null) return result.toString();
            } catch (Throwable ignored) {}
        }
        // If Iris is loaded but we couldn't read the name, still record that shaders are active
        return "Iris (active)";
    }

    /**
     * Joined, trimmed list of selected user-added resource packs, or "Vanilla" if there are none.
     */
    private static String getResourcePackName(Minecraft mc) {
        try {
            Collection<net.minecraft.server.packs.repository.Pack> packs =
                    mc.getResourcePackRepository().getSelectedPacks();
            List<String> names = new ArrayList<>();
            for (net.minecraft.server.packs.repository.Pack p : packs) {
                String id = p.getId();
                if (id == null) continue;
                // Only surface user-added packs ("file/..." or ".zip" IDs).
                if (id.startsWith("file/") || id.endsWith(".zip")) {
                    String name = id;
                    if (name.startsWith("file/")) name = name.substring("file/".length());
                    if (name.endsWith(".zip")) name = name.substring(0, name.length() - 4);
                    names.add(name);
                }
            }
            // "Vanilla" means no user packs are selected. A null result instead means reading
            // failed, and the key is then left out.
            if (names.isEmpty()) return "Vanilla";
            return String.join(", ", names);
        } catch (Exception e) {
            // A failure here only drops the resourcePack entry. It does not stop the screenshot
            // being queued.
            return null;
        }
    }
}
