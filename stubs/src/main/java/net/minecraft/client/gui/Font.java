// Stand-in for Minecraft's Font (host stand-in, stubs/): Java2D's monospaced font at the size of
// the game's 9-pixel line.
package net.minecraft.client.gui;

import java.awt.FontMetrics;
import java.awt.image.BufferedImage;

public class Font {
    public final int lineHeight = 9;
    private final java.awt.Font awtFont = new java.awt.Font(java.awt.Font.MONOSPACED, java.awt.Font.PLAIN, 8);
    private final FontMetrics metrics = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB)
            .createGraphics().getFontMetrics(awtFont);

    /**
     * Widths come from Java2D, not from the game's glyph widths.
     */
    public int width(String text) { return metrics.stringWidth(text); }

    /** The Java2D font the host draws this font's text with. */
    public java.awt.Font awtFont() { return awtFont; }

    public int ascent() { return metrics.getAscent(); }
}
