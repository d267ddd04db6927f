// Stand-in for Minecraft's GuiGraphicsExtractor (host stand-in, stubs/): draws GUI coordinates into
// the frame image with Java2D, scaled by the GUI scale.
package net.minecraft.client.gui;

import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

public class GuiGraphicsExtractor {
    private final Graphics2D g;
    private final TextureManager textures;

    public GuiGraphicsExtractor(BufferedImage target, double guiScale, TextureManager textures) {
        this.g = target.createGraphics();
        this.g.scale(guiScale, guiScale);
        this.g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        // Bilinear scaling here, unlike Minecraft, which samples GUI textures nearest-neighbour by
        // default, so scaled blits look softer.
        this.g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        this.textures = textures;
    }

    private GuiGraphicsExtractor(Graphics2D g, TextureManager textures) {
        this.g = g;
        this.textures = textures;
    }

    /** A view of the same frame moved by (dx, dy), as the toasts are drawn. */
    public GuiGraphicsExtractor translated(int dx, int dy) {
        Graphics2D moved = (Graphics2D) g.create();
        moved.translate(dx, dy);
        return new GuiGraphicsExtractor(moved, textures);
    }

    public void fill(int x0, int y0, int x1, int y1, int argb) {
        if ((argb >>> 24) == 0) return;
        g.setColor(new Color(argb, true));
        g.fillRect(Math.min(x0, x1), Math.min(y0, y1), Math.abs(x1 - x0), Math.abs(y1 - y0));
    }

    public void text(Font font, String text, int x, int y, int argb, boolean shadow) {
        if (text == null || (argb >>> 24) == 0) return;
        g.setFont(font.awtFont());
        if (shadow) {
            g.setColor(new Color((argb & 0xFF000000) | ((argb & 0xFCFCFC) >> 2), true));
            g.drawString(text, x + 1, y + 1 + font.ascent());
        }
        g.setColor(new Color(argb, true));
        g.drawString(text, x, y + font.ascent());
    }

    public void text(Font font, String text, int x, int y, int argb) { text(font, text, x, y, argb, true); }

    public void text(Font font, Component text, int x, int y, int argb, boolean shadow) {
        text(font, text.getString(), x, y, argb, shadow);
    }

    public void centeredText(Font font, String text, int centerX, int y, int argb) {
        text(font, text, centerX - font.width(text) / 2, y, argb, true);
    }

    /** Draws the part (u0..u1, v0..v1, as fractions) of a registered texture into x0..x1, y0..y1. */
    public void blit(Identifier id, int x0, int y0, int x1, int y1, float u0, float u1, float v0, float v1) {
        DynamicTexture tex = textures.getTexture(id);
        // An unregistered id draws nothing here, unlike Minecraft, which falls back to its
        // missing-texture pattern.
        if (tex == null || tex.getPixels() == null) return;
        BufferedImage img = tex.getPixels().image();
        if (img == null) return;
        int w = img.getWidth(), h = img.getHeight();
        g.drawImage(img, x0, y0, x1, y1, Math.round(u0 * w), Math.round(v0 * h), Math.round(u1 * w), Math.round(v1 * h), null);
    }
}
