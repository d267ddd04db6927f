// Stand-in for Minecraft's TitleScreen (host stand-in, stubs/): "Play" joins the world or server
// given on the command line, "Quit Game" closes the window.
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

public class TitleScreen extends Screen {
    public TitleScreen() { super(Component.literal("Minecraft")); }

    private int[] button(int index) { return new int[]{width / 2 - 100, height / 4 + 48 + index * 24, 200, 20}; }

    @Override
    public void extractRenderState(GuiGraphicsExtractor ctx, int mouseX, int mouseY, float delta) {
        ctx.fill(0, 0, width, height, 0xFF1E1E28);
        ctx.centeredText(font, "MINECRAFT (stand-in)", width / 2, height / 4, 0xFFFFFFFF);
        String[] labels = {"Play", "Quit Game"};
        for (int i = 0; i < labels.length; i++) {
            int[] b = button(i);
            ctx.fill(b[0], b[1], b[0] + b[2], b[1] + b[3], 0xFF6E6E6E);
            ctx.centeredText(font, labels[i], width / 2, b[1] + 6, 0xFFFFFFFF);
        }
        super.extractRenderState(ctx, mouseX, mouseY, delta);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        for (int i = 0; i < 2; i++) {
            int[] b = button(i);
            if (event.x() >= b[0] && event.x() < b[0] + b[2] && event.y() >= b[1] && event.y() < b[1] + b[3]) {
                if (i == 0) minecraft.joinWorld();
                else minecraft.stop();
                return true;
            }
        }
        return super.mouseClicked(event, doubleClick);
    }

    /**
     * isPauseScreen stays at the inherited true here, unlike Minecraft's title screen, which
     * reports false.
     */
    @Override
    public boolean shouldCloseOnEsc() { return false; }
}
