package com.evmero.upload;

import com.evmero.EvmeRoClient;

import java.awt.Font;
import java.awt.FontFormatException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Loads the bundled pixel-style TTF used for the overlay text and exposes
 * a derived {@link Font} at any size. The base font is loaded lazily once
 * and shared by all derivations.
 */
public final class OverlayFont {
    private static Font baseFont;
    private static boolean initialized = false;

    private OverlayFont() {}

    /**
     * Get the overlay font derived to the given point size. Falls back to a
     * monospaced system font if the bundled TTF can't be loaded.
     */
    public static Font get(float size) {
        // The flag is set before loading, so a missing or broken TTF is tried only once and every
        // later call goes straight to the fallback.
        if (!initialized) {
            initialized = true;
            try (InputStream in = OverlayFont.class.getResourceAsStream(
                    "/assets/evmero/fonts/Monocraft.ttf")) {
                if (in != null) {
                    baseFont = Font.createFont(Font.TRUETYPE_FONT, in);
                } else {
                    EvmeRoClient.LOGGER.warn(
                            "Monocraft.ttf not found, falling back to Monospaced");
                }
            } catch (IOException | FontFormatException e) {
                EvmeRoClient.LOGGER.warn(
                        "Failed to load overlay pixel font", e);
            }
        }
        // Derivations share one base font, so each call only pays for deriveFont at the requested
        // size.
        if (baseFont != null) {
            return baseFont.deriveFont(size);
        }
        // The AWT constructor takes an int size, so 12.6 rounds to 13 and 12.4 to 12.
        return new Font(Font.MONOSPACED, Font.BOLD, Math.round(size));
    }
}
