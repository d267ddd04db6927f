// Stand-in for Minecraft's Gui (host stand-in, stubs/): the crosshair, hotbar and chat as plain
// shapes, then the HUD elements mods added; all hidden by options.hideGui as in the game.
package net.minecraft.client.gui;

import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElement;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.loader.impl.MixinHooks;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import org.slf4j.LoggerFactory;

import java.util.ArrayList;
import java.util.List;

public class Gui {
    private final Minecraft minecraft;
    private final List<String> chat = new ArrayList<>();

    public Gui(Minecraft minecraft) { this.minecraft = minecraft; }

    public void addChatMessage(Component message) {
        chat.add(message.getString());
        LoggerFactory.getLogger("Minecraft").info("[CHAT] {}", message.getString());
    }

    public void render(GuiGraphicsExtractor ctx, DeltaTracker delta) {
        if (minecraft.options.hideGui) return;
        renderCrosshair(ctx, delta);
        renderHotbarAndDecorations(ctx, delta);
        renderChat(ctx, delta);
        for (HudElement e : HudElementRegistry.elements()) e.extractRenderState(ctx, delta);
    }

    public void renderCrosshair(GuiGraphicsExtractor ctx, DeltaTracker delta) {
        if (MixinHooks.head(Gui.class, "renderCrosshair", ctx, delta)) return;
        int cx = minecraft.getWindow().getGuiScaledWidth() / 2, cy = minecraft.getWindow().getGuiScaledHeight() / 2;
        ctx.fill(cx - 5, cy, cx + 6, cy + 1, 0xFFFFFFFF);
        ctx.fill(cx, cy - 5, cx + 1, cy + 6, 0xFFFFFFFF);
    }

    public void renderHotbarAndDecorations(GuiGraphicsExtractor ctx, DeltaTracker delta) {
        if (MixinHooks.head(Gui.class, "renderHotbarAndDecorations", ctx, delta)) return;
        int x = minecraft.getWindow().getGuiScaledWidth() / 2 - 91, y = minecraft.getWindow().getGuiScaledHeight() - 22;
        ctx.fill(x, y, x + 182, y + 22, 0xFF3C3C3C);
        for (int i = 0; i < 9; i++) ctx.fill(x + 3 + i * 20, y + 3, x + 19 + i * 20, y + 19, 0xFF8B8B8B);
    }

    public void renderChat(GuiGraphicsExtractor ctx, DeltaTracker delta) {
        if (MixinHooks.head(Gui.class, "renderChat", ctx, delta)) return;
        int bottom = minecraft.getWindow().getGuiScaledHeight() - 40;
        ctx.fill(2, bottom - 40, 162, bottom, 0x90000000);
        int y = bottom - 9;
        // At most four lines fit the box, and messages never fade, unlike Minecraft, whose chat
        // lines fade a few seconds after arriving while chat is closed.
        for (int i = chat.size() - 1; i >= 0 && y >= bottom - 40; i--, y -= 9) {
            ctx.text(minecraft.font, chat.get(i), 4, y, 0xFFFFFFFF);
        }
    }
}
