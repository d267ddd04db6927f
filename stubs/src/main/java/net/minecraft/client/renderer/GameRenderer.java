// Stand-in for Minecraft's GameRenderer (host stand-in, stubs/): the world as a plain placeholder
// (sky and ground) and the player's hand as a plain shape.
package net.minecraft.client.renderer;

import net.fabricmc.loader.impl.MixinHooks;
import net.minecraft.client.Minecraft;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

public class GameRenderer {
    private final Minecraft minecraft;

    public GameRenderer(Minecraft minecraft) { this.minecraft = minecraft; }

    /**
     * partialTick is ignored and every frame shows the same sky and ground.
     */
    public void renderLevel(float partialTick) {
        BufferedImage frame = minecraft.getMainRenderTarget().image();
        Graphics2D g = frame.createGraphics();
        int w = frame.getWidth(), h = frame.getHeight();
        g.setColor(new Color(0x78A7FF));
        g.fillRect(0, 0, w, h * 2 / 3);
        g.setColor(new Color(0x5B8A32));
        g.fillRect(0, h * 2 / 3, w, h - h * 2 / 3);
        g.dispose();
        if (!minecraft.options.hideGui) renderItemInHand(partialTick);
    }

    public void renderItemInHand(float partialTick) {
        if (MixinHooks.head(GameRenderer.class, "renderItemInHand", partialTick)) return;
        BufferedImage frame = minecraft.getMainRenderTarget().image();
        Graphics2D g = frame.createGraphics();
        int w = frame.getWidth(), h = frame.getHeight();
        g.setColor(new Color(0xC8946E));
        g.fillRect(w * 3 / 4, h * 2 / 3, w / 8, h / 3);
        g.dispose();
    }
}
