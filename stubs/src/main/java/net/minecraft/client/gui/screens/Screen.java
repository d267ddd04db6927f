// Stand-in for Minecraft's Screen (host stand-in, stubs/): routes clicks, keys and typed characters
// to its widgets by focus, as the game does; Escape closes it unless it says otherwise.
package net.minecraft.client.gui.screens;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import org.lwjgl.glfw.GLFW;

import java.util.ArrayList;
import java.util.List;

public abstract class Screen {
    protected final Component title;
    protected Minecraft minecraft;
    protected Font font;
    public int width;
    public int height;
    private final List<AbstractWidget> widgets = new ArrayList<>();
    private AbstractWidget focused;

    protected Screen(Component title) { this.title = title; }

    public final void init(Minecraft minecraft, int width, int height) {
        this.minecraft = minecraft;
        this.font = minecraft.font;
        this.width = width;
        this.height = height;
        clearWidgets();
        init();
    }

    protected void init() {}

    public void tick() {}

    public void removed() {}

    public void extractRenderState(GuiGraphicsExtractor ctx, int mouseX, int mouseY, float delta) {
        for (AbstractWidget w : widgets) w.extractRenderState(ctx, mouseX, mouseY, delta);
    }

    /** The dark wash the game draws behind a screen over the world. */
    public void extractTransparentBackground(GuiGraphicsExtractor ctx) {
        ctx.fill(0, 0, width, height, 0xC8101010);
    }

    public boolean keyPressed(KeyEvent event) {
        // Escape closes the screen, but Tab and arrow keys never move focus here, unlike
        // Minecraft, which cycles focus between widgets with them.
        if (event.key() == GLFW.GLFW_KEY_ESCAPE && shouldCloseOnEsc()) {
            onClose();
            return true;
        }
        return focused != null && focused.keyPressed(event);
    }

    public boolean charTyped(CharacterEvent event) {
        return focused != null && focused.charTyped(event);
    }

    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        for (AbstractWidget w : widgets) {
            if (w.mouseClicked(event, doubleClick)) {
                setFocused(w);
                return true;
            }
        }
        return false;
    }

    /**
     * Release, drag and scroll reach no widget here, unlike Minecraft, which passes them on to the
     * focused or hovered child.
     */
    public boolean mouseReleased(MouseButtonEvent event) { return false; }

    public boolean mouseDragged(MouseButtonEvent event, double dx, double dy) { return false; }

    public boolean mouseScrolled(double mouseX, double mouseY, double horizontal, double vertical) { return false; }

    public boolean shouldCloseOnEsc() { return true; }

    public void onClose() { minecraft.setScreen(null); }

    public boolean isPauseScreen() { return true; }

    protected <T extends AbstractWidget> T addRenderableWidget(T widget) {
        widgets.add(widget);
        return widget;
    }

    protected void clearWidgets() {
        widgets.clear();
        setFocused(null);
    }

    public AbstractWidget getFocused() { return focused; }

    public void setFocused(AbstractWidget widget) {
        if (focused != null && focused != widget) focused.setFocused(false);
        focused = widget;
        if (widget != null) widget.setFocused(true);
    }
}
