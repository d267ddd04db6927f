// Stand-in for Minecraft's PauseScreen (host stand-in, stubs/): Escape returns to the game.
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

public class PauseScreen extends Screen {
    public PauseScreen() { super(Component.literal("Game Menu")); }

    @Override
    public void extractRenderState(GuiGraphicsExtractor ctx, int mouseX, int mouseY, float delta) {
        // Has no buttons, unlike the game's menu.
        ctx.fill(0, 0, width, height, 0x80101010);
        ctx.centeredText(font, "Game Menu", width / 2, 40, 0xFFFFFFFF);
        super.extractRenderState(ctx, mouseX, mouseY, delta);
    }
}
