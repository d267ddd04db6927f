// Stand-in for Minecraft's Toast (host stand-in, stubs/).
package net.minecraft.client.gui.components.toasts;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;

public interface Toast {
    Visibility getWantedVisibility();

    void update(ToastManager manager, long time);

    void extractRenderState(GuiGraphicsExtractor ctx, Font font, long time);

    default int width() { return 160; }

    default int height() { return 32; }

    enum Visibility { SHOW, HIDE }
}
