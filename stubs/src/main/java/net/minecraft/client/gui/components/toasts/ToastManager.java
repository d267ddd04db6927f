// Stand-in for Minecraft's ToastManager (host stand-in, stubs/): toasts stacked at the top right
// until they ask to hide.
package net.minecraft.client.gui.components.toasts;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ToastManager {
    private final List<Toast> toasts = new CopyOnWriteArrayList<>();

    public void addToast(Toast toast) { toasts.add(toast); }

    public List<Toast> visibleToasts() { return toasts; }

    public void render(GuiGraphicsExtractor ctx, Font font, int screenWidth) {
        long now = System.currentTimeMillis();
        int y = 0;
        // All toasts show at once with no slide-in, unlike Minecraft, which queues toasts that do
        // not fit its slots.
        for (Toast t : toasts) {
            t.update(this, now);
            if (t.getWantedVisibility() == Toast.Visibility.HIDE) {
                toasts.remove(t);
                continue;
            }
            t.extractRenderState(ctx.translated(screenWidth - t.width(), y), font, now);
            y += t.height();
        }
    }
}
