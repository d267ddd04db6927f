package com.evmero.ui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.toasts.Toast;
import net.minecraft.client.gui.components.toasts.ToastManager;
import net.minecraft.network.chat.Component;

/**
 * Custom Minecraft toast.
 *
 * - Implements the vanilla Toast interface so it goes through the normal ToastManager
 * - Renders a solid-colour rectangular background instead of the vanilla sprite,
 *   so we get full control over the colours regardless of resource-pack state
 * - Stays visible for {@link #DISPLAY_DURATION_MS} ms then transitions out
 * - Uses a single-line description
 */
public class EvmeRoToast implements Toast {

    private static final long DISPLAY_DURATION_MS = 3000L;

    private final Component title;
    private final Component description;

    private Visibility visibility = Visibility.SHOW;
    private long startTime = -1;

    public EvmeRoToast(String message) {
        this.title       = Component.literal("EvmeRo");
        this.description = Component.literal(message);
    }

    @Override
    public Visibility getWantedVisibility() { return visibility; }

    @Override
    public void update(ToastManager manager, long time) {
        // The first update call fixes the start time, so the 3000 ms count begins when the toast
        // is first shown, not when it is queued.
        if (startTime == -1) startTime = time;
        // Once HIDE is set it is never reset, so the toast leaves for good after
        // DISPLAY_DURATION_MS.
        if (time - startTime >= DISPLAY_DURATION_MS) {
            visibility = Visibility.HIDE;
        }
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor ctx, Font font, long time) {
        int w = width();
        int h = height();

        // Background — thin black border + dark fill
        ctx.fill(0, 0, w, h, 0xFF000000);
        // Inset by 1 pixel on every side, leaving the black fill as a one-pixel border.
        ctx.fill(1, 1, w - 1, h - 1, 0xFF100010);

        // Top highlight line
        ctx.fill(1, 1, w - 1, 2, 0xFF505050);
        // Bottom shade line (darker)
        ctx.fill(1, h - 2, w - 1, h - 1, 0xFF202020);

        // Title row (EvmeRo, yellow)
        ctx.text(font, title, 8, 7, 0xFFFCFC00, false);

        // Description — single line, white
        ctx.text(font, description, 8, 18, 0xFFFFFFFF, false);
    }

    /** Fire a EvmeRo toast on the vanilla toast stack. */
    public static void show(Minecraft client, String message) {
        client.getToastManager().addToast(new EvmeRoToast(message));
    }
}
