// Stand-in for Minecraft's NativeImage (host stand-in, stubs/): ARGB pixels in a Java image.
package com.mojang.blaze3d.platform;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;

public class NativeImage implements AutoCloseable {
    private BufferedImage pixels;

    /**
     * useCalloc is ignored in this stub; in Minecraft it chooses calloc, which zeroes the native
     * pixel memory, over malloc.
     */
    public NativeImage(int width, int height, boolean useCalloc) {
        this.pixels = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
    }

    public static NativeImage read(InputStream in) throws IOException {
        BufferedImage decoded = ImageIO.read(in);
        if (decoded == null) throw new IOException("Not an image");
        NativeImage img = new NativeImage(decoded.getWidth(), decoded.getHeight(), false);
        img.pixels.getGraphics().drawImage(decoded, 0, 0, null);
        return img;
    }

    public int getWidth() { return pixels.getWidth(); }

    public int getHeight() { return pixels.getHeight(); }

    public int getPixel(int x, int y) { return pixels.getRGB(x, y); }

    public void setPixel(int x, int y, int argb) { pixels.setRGB(x, y, argb); }

    /** The host's view of the pixels, for drawing a texture. */
    public BufferedImage image() { return pixels; }

    @Override
    public void close() { pixels = null; }
}
