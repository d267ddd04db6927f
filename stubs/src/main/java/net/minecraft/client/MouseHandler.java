// Stand-in for Minecraft's MouseHandler (host stand-in, stubs/): GLFW's button, cursor and scroll
// callbacks, passed to the open screen in GUI coordinates (window pixels over the GUI scale).
package net.minecraft.client;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import org.lwjgl.glfw.GLFW;

public class MouseHandler {
    private final Minecraft minecraft;
    private double xpos, ypos;
    private int heldButton = -1;
    private int lastButton = -1;
    private long lastClickTime;

    public MouseHandler(Minecraft minecraft) { this.minecraft = minecraft; }

    public void setup(long window) {
        GLFW.glfwSetMouseButtonCallback(window, (w, button, action, mods) -> onButton(w, button, action, mods));
        GLFW.glfwSetCursorPosCallback(window, (w, x, y) -> onMove(w, x, y));
        GLFW.glfwSetScrollCallback(window, (w, h, v) -> onScroll(w, h, v));
    }

    private double scale() { return minecraft.getWindow().getGuiScale(); }

    public double guiX() { return xpos / scale(); }

    public double guiY() { return ypos / scale(); }

    public void onButton(long window, int button, int action, int mods) {
        Screen screen = minecraft.screen;
        MouseButtonEvent event = new MouseButtonEvent(guiX(), guiY(), button);
        if (action == GLFW.GLFW_PRESS) {
            long now = System.currentTimeMillis();
            boolean doubleClick = button == lastButton && now - lastClickTime < 250L;
            lastButton = button;
            lastClickTime = now;
            heldButton = button;
            // Clicks go only to an open screen here; with no screen Minecraft turns the buttons
            // into attack, use and pick-block key presses.
            if (screen != null) screen.mouseClicked(event, doubleClick);
        } else if (action == GLFW.GLFW_RELEASE) {
            heldButton = -1;
            if (screen != null) screen.mouseReleased(event);
        }
    }

    public void onMove(long window, double x, double y) {
        double dx = (x - xpos) / scale(), dy = (y - ypos) / scale();
        xpos = x;
        ypos = y;
        Screen screen = minecraft.screen;
        // With no screen, cursor movement is only recorded here; Minecraft turns the player by the
        // grabbed cursor's movement.
        if (screen != null && heldButton != -1) {
            screen.mouseDragged(new MouseButtonEvent(guiX(), guiY(), heldButton), dx, dy);
        }
    }

    public void onScroll(long window, double horizontal, double vertical) {
        // With no screen, the scroll is dropped here; Minecraft scales it by the
        // scroll-sensitivity option and moves the selected hotbar slot.
        if (minecraft.screen != null) minecraft.screen.mouseScrolled(guiX(), guiY(), horizontal, vertical);
    }
}
