// Stand-in for Minecraft's AbstractWidget (host stand-in, stubs/): a focusable box on a screen.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;

public abstract class AbstractWidget {
    protected int x, y, width, height;
    public boolean visible = true;
    private boolean focused;

    protected AbstractWidget(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public abstract void extractRenderState(GuiGraphicsExtractor ctx, int mouseX, int mouseY, float delta);

    public void setY(int y) { this.y = y; }

    public boolean isFocused() { return focused; }

    public void setFocused(boolean focused) { this.focused = focused; }

    public boolean isMouseOver(double mx, double my) {
        return visible && mx >= x && mx < x + width && my >= y && my < y + height;
    }

    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // Any mouse button counts here, unlike Minecraft, whose widgets by default react only to
        // the left button.
        return isMouseOver(event.x(), event.y());
    }

    public boolean keyPressed(KeyEvent event) { return false; }

    public boolean charTyped(CharacterEvent event) { return false; }
}
