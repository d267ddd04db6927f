package com.evmero.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.evmero.EvmeRoClient;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import net.fabricmc.loader.api.FabricLoader;

/**
 * Holds every user setting as public fields; Gson reads and writes them by field name, so renaming
 * a field orphans the value already stored under the old name.
 */
public class EvmeRoConfig {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final Path CONFIG_PATH = FabricLoader.getInstance().getConfigDir().resolve("evmero.json");
    private static EvmeRoConfig INSTANCE = new EvmeRoConfig();

    /** Whether the SmartSwitch overlay is shown. */
    public boolean showSmartSwitch = true;

    /** Whether the HUD is hidden automatically. */
    public boolean autoHideHud = false;

    // ── Overlay settings ──────────────────────────────────────────────────────
    //
    // overlayStyle:     overlay look, default "Tooltip"
    // overlayPosition:  screen anchor for the overlay, default "BottomLeft"
    // overlayFontScale: text size multiplier — 1.0 = normal

    public String overlayStyle     = "Tooltip";
    public String overlayPosition  = "BottomLeft";
    public float  overlayFontScale = 1.0f;

    // ── Gallery settings ──────────────────────────────────────────────────────
    //
    // gallerySortMode:     gallery ordering, default "Newest"
    // unboundQuickActions: whether vanilla's Quick Actions key has had its one-time unbinding

    public String  gallerySortMode      = "Newest";
    public boolean unboundQuickActions  = false;

    /**
     * One-time migration flag: while false, load() resets all effect and
     * hide-during-capture flags to off and then sets this to true.
     */
    public boolean migratedDefaultsV2 = false;

    // ── In-screenshot data effects ─────────────────────────────────────────
    // All off by default — users opt in to exactly what they want embedded.

    public boolean showPlayerName         = false;
    public boolean showHealthHunger       = false;
    public boolean showXpLevel            = false;
    public boolean showGameMode           = false;
    public boolean showHeldItem           = false;
    public boolean showCoords             = false;
    public boolean obfuscateCoords        = false;
    public boolean showBiome              = false;
    public boolean showDimension          = false;
    public boolean showWeather            = false;
    public boolean showInGameTime         = false;
    public boolean showDifficulty         = false;
    public boolean showWorldName          = false;
    public boolean showMoonPhase          = false;
    public boolean showMinecraftVersion   = false;
    public boolean showModCount           = false;
    public boolean showShaderPack         = false;
    public boolean showResourcePack       = false;
    public boolean showResolution         = false;
    public boolean showFps                = false;
    public boolean showGpuName            = false;
    public boolean showTimestamp          = false;
    public boolean showModWatermark       = false; // EvmeRo watermark, off by default
    public String  customWatermark        = "";    // user-defined watermark text

    // ── Hide-during-capture flags ──────────────────────────────────────────
    // These hide interface elements while the screenshot is taken.

    public boolean hideHotbar   = false;
    public boolean hideChat     = false;
    public boolean hideCrosshair = false;
    public boolean hideHand     = false;

    // ── Analytics / consent ────────────────────────────────────────────────

    public boolean hasSeenAnalyticsConsent = false;
    public boolean analyticsEnabled        = true;

    // ── Upload providers ──────────────────────────────────────────────────────
    //
    // uploadProvider: which service to upload to
    // imgurClientId:  optional Imgur client id
    // litterboxDuration: retention, default "1h"
    // customUploadUrl:   destination for the "Custom" provider
    // customUploadFieldName: field name for the file (default "file")
    // customUploadHeaders: optional extra request headers
    // customUploadResponseRegex: optional regex that extracts the URL from the response body

    public String uploadProvider      = "EvmeRo";
    public String imgurClientId       = "";
    public String litterboxDuration   = "1h";
    public String customUploadUrl          = "";
    public String customUploadFieldName    = "file";
    public String customUploadHeaders      = "";
    public String customUploadResponseRegex = "";

    /**
     * Returns the current instance; load() replaces it, so callers should not hold on to an old
     * reference across a reload.
     */
    public static EvmeRoConfig get() { return INSTANCE; }

    /** Snapshot of just the in-screenshot effect flags. */
    public Map<String, Boolean> exportEffects() {
        // LinkedHashMap keeps insertion order, so toggle buttons built from this map appear in the
        // order listed here.
        Map<String, Boolean> fx = new LinkedHashMap<>();
        fx.put("showPlayerName",         showPlayerName);
        fx.put("showHealthHunger",       showHealthHunger);
        fx.put("showXpLevel",            showXpLevel);
        fx.put("showGameMode",           showGameMode);
        fx.put("showHeldItem",           showHeldItem);
        fx.put("showCoords",             showCoords);
        fx.put("obfuscateCoords",        obfuscateCoords);
        fx.put("showBiome",              showBiome);
        fx.put("showDimension",          showDimension);
        fx.put("showWeather",            showWeather);
        fx.put("showInGameTime",         showInGameTime);
        fx.put("showDifficulty",         showDifficulty);
        fx.put("showWorldName",          showWorldName);
        fx.put("showMoonPhase",          showMoonPhase);
        fx.put("showMinecraftVersion",   showMinecraftVersion);
        fx.put("showModCount",           showModCount);
        fx.put("showShaderPack",         showShaderPack);
        fx.put("showResourcePack",       showResourcePack);
        fx.put("showResolution",         showResolution);
        fx.put("showFps",                showFps);
        fx.put("showGpuName",            showGpuName);
        fx.put("showTimestamp",          showTimestamp);
        fx.put("showModWatermark",       showModWatermark);
        return fx;
    }

    /** Human-readable label for toggle buttons (given its config key, e.g. "showCoords"). */
    public static String labelFor(String key) {
        return switch (key) {
            case "showPlayerName"       -> "Player Name";
            case "showHealthHunger"     -> "Health & Hunger";
            case "showXpLevel"          -> "XP Level";
            case "showGameMode"         -> "Game Mode";
            case "showHeldItem"         -> "Held Item";
            case "showCoords"           -> "Coordinates";
            case "obfuscateCoords"      -> "Obfuscate Coords";
            case "showBiome"            -> "Biome";
            case "showDimension"        -> "Dimension";
            case "showWeather"          -> "Weather";
            case "showInGameTime"       -> "In-Game Time";
            case "showDifficulty"       -> "Difficulty";
            case "showWorldName"        -> "World / Server";
            case "showMoonPhase"        -> "Moon Phase";
            case "showMinecraftVersion" -> "MC Version";
            case "showModCount"         -> "Mod Count";
            case "showShaderPack"       -> "Shader Pack";
            case "showResourcePack"     -> "Resource Pack";
            case "showResolution"       -> "Resolution";
            case "showFps"              -> "FPS";
            case "showGpuName"          -> "GPU Name";
            case "showTimestamp"        -> "Timestamp";
            case "showModWatermark"     -> "EvmeRo Watermark";
            // Unknown keys fall back to the key itself, so a new effect without a case still gets
            // a visible, if raw, label.
            default                     -> key;
        };
    }

    /**
     * Load order matters: read or default, remap retired providers, run the one-time reset, then
     * save, so the file on disk always reflects the migrated state.
     */
    public static void load() {
        if (Files.exists(CONFIG_PATH)) {
            try {
                String json = Files.readString(CONFIG_PATH);
                // Gson leaves any field missing from the file at the value the constructor set, so
                // settings added later start at their declared default.
                INSTANCE = GSON.fromJson(json, EvmeRoConfig.class);
                // fromJson returns null for an empty or whitespace-only file; fall back to
                // defaults rather than leave INSTANCE null.
                if (INSTANCE == null) INSTANCE = new EvmeRoConfig();
            } catch (Exception e) {
                EvmeRoClient.LOGGER.error("Failed to load config", e);
                // A parse or read failure drops every stored setting for this session, and the
                // save() at the end of load() then writes defaults over the unreadable file.
                INSTANCE = new EvmeRoConfig();
            }
        }
        // Providers that are no longer offered fall back to EvmeRo.
        if ("Catbox".equalsIgnoreCase(INSTANCE.uploadProvider)
                || "0x0.st".equalsIgnoreCase(INSTANCE.uploadProvider)
                || "Pomf".equalsIgnoreCase(INSTANCE.uploadProvider)
                || "x0.at".equalsIgnoreCase(INSTANCE.uploadProvider)
                || "screenshot.rest".equalsIgnoreCase(INSTANCE.uploadProvider)) {
            // Compared case-insensitively, so "catbox" and "CATBOX" are remapped too; any other
            // unknown name passes through unchanged.
            INSTANCE.uploadProvider = "EvmeRo";
        }
        // One-time migration: reset effect and hide flags to off.
        if (!INSTANCE.migratedDefaultsV2) {
            INSTANCE.showPlayerName = false; INSTANCE.showHealthHunger = false; INSTANCE.showXpLevel = false;
            INSTANCE.showGameMode = false; INSTANCE.showHeldItem = false; INSTANCE.showCoords = false;
            INSTANCE.showBiome = false; INSTANCE.showDimension = false; INSTANCE.showWeather = false;
            INSTANCE.showInGameTime = false; INSTANCE.showDifficulty = false; INSTANCE.showWorldName = false;
            INSTANCE.showMoonPhase = false; INSTANCE.showMinecraftVersion = false; INSTANCE.showModCount = false;
            INSTANCE.showShaderPack = false; INSTANCE.showResourcePack = false; INSTANCE.showResolution = false;
            INSTANCE.showFps = false; INSTANCE.showGpuName = false; INSTANCE.showTimestamp = false;
            INSTANCE.showModWatermark = false;
            INSTANCE.hideHotbar = false; INSTANCE.hideChat = false;
            INSTANCE.hideCrosshair = false; INSTANCE.hideHand = false;
            INSTANCE.migratedDefaultsV2 = true;
        }
        // Saving unconditionally also creates the file on first launch, so the migration flag is
        // persisted and the reset never runs twice.
        save();
    }

    public static void save() {
        try {
            // Creates the config directory if absent; write errors are logged and otherwise
            // ignored, so the in-memory settings stay active without being stored.
            Files.createDirectories(CONFIG_PATH.getParent());
            Files.writeString(CONFIG_PATH, GSON.toJson(INSTANCE));
        } catch (IOException e) {
            EvmeRoClient.LOGGER.error("Failed to save config", e);
        }
    }
}
