// Stand-in for Minecraft's EditBox (host stand-in, stubs/): a working one-line text field.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;
import org.lwjgl.glfw.GLFW;

import java.util.function.Consumer;

public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private int cursor;
    private boolean bordered = true;
    private Consumer<String> responder;

    /**
     * The message is ignored here, while Minecraft keeps it as the widget's narration text.
     */
    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height);
        this.font = font;
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
        if (value.length() > maxLength) setValue(value);
    }

    public void setValue(String text) {
        value = text.length() > maxLength ? text.substring(0, maxLength) : text;
        cursor = value.length();
        changed();
    }

    public void setResponder(Consumer<String> responder) { this.responder = responder; }

    public void setBordered(boolean bordered) { this.bordered = bordered; }

    private void changed() { if (responder != null) responder.accept(value); }

    @Override
    public boolean charTyped(CharacterEvent event) {
        if (!isFocused() || !visible) return false;
        int c = event.codepoint();
        if (c < 32 || c == 127 || c == '\u00a7') return false;
        if (value.length() >= maxLength) return true;
        value = value.substring(0, cursor) + Character.toString(c) + value.substring(cursor);
        cursor += Character.charCount(c);
        changed();
        return true;
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        if (!isFocused() || !visible) return false;
        // No selection, clipboard or Ctrl word moves here, unlike Minecraft's edit box, which
        // supports all three.
        switch (event.key()) {
            case GLFW.GLFW_KEY_BACKSPACE -> {
                if (cursor > 0) { value = value.substring(0, cursor - 1) + value.substring(cursor); cursor--; changed(); }
            }
            case GLFW.GLFW_KEY_DELETE -> {
                if (cursor < value.length()) { value = value.substring(0, cursor) + value.substring(cursor + 1); changed(); }
            }
            case GLFW.GLFW_KEY_LEFT -> cursor = Math.max(0, cursor - 1);
            case GLFW.GLFW_KEY_RIGHT -> cursor = Math.min(value.length(), cursor + 1);
            case GLFW.GLFW_KEY_HOME -> cursor = 0;
            case GLFW.GLFW_KEY_END -> cursor = value.length();
            default -> { return false; }
        }
        return true;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor ctx, int mouseX, int mouseY, float delta) {
        if (!visible) return;
        int tx = x, ty = y + (height - 8) / 2;
        if (bordered) {
            ctx.fill(x - 1, y - 1, x + width + 1, y + height + 1, isFocused() ? 0xFFFFFFFF : 0xFFA0A0A0);
            ctx.fill(x, y, x + width, y + height, 0xFF000000);
            tx += 4;
        }
        // Long text runs past the box's right edge, unlike Minecraft, which scrolls it to keep the
        // cursor in view.
        ctx.text(font, value, tx, ty, 0xFFE0E0E0);
        if (isFocused() && (System.currentTimeMillis() / 300) % 2 == 0) {
            int cx = tx + font.width(value.substring(0, cursor));
            ctx.fill(cx, ty - 1, cx + 1, ty + 9, 0xFFD0D0D0);
        }
    }
}
