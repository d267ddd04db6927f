// Stand-in for Minecraft's Window (host stand-in, stubs/): a real GLFW window with no GL context;
// the GUI scale is the game's "auto" choice for its size.
package com.mojang.blaze3d.platform;

import org.lwjgl.glfw.GLFW;
import org.lwjgl.glfw.GLFWErrorCallback;

public final class Window {
    private final long handle;
    private final int width;
    private final int height;

    public Window(int width, int height, String title) {
        GLFWErrorCallback.createPrint(System.err).set();
        // The game window is an X11 one here (Xvfb in CI), so GLFW need not probe for Wayland.
        GLFW.glfwInitHint(GLFW.GLFW_PLATFORM, GLFW.GLFW_PLATFORM_X11);
        if (!GLFW.glfwInit()) throw new IllegalStateException("GLFW could not start (no display?)");
        GLFW.glfwDefaultWindowHints();
        GLFW.glfwWindowHint(GLFW.GLFW_CLIENT_API, GLFW.GLFW_NO_API);
        // This window cannot be resized, unlike the game's, so its size and GUI scale stay fixed.
        GLFW.glfwWindowHint(GLFW.GLFW_RESIZABLE, GLFW.GLFW_FALSE);
        handle = GLFW.glfwCreateWindow(width, height, title, 0L, 0L);
        if (handle == 0L) throw new IllegalStateException("GLFW could not open a window");
        this.width = width;
        this.height = height;
    }

    public long handle() { return handle; }

    public int getWidth() { return width; }

    public int getHeight() { return height; }

    public double getGuiScale() {
        int scale = 1;
        while (width / (scale + 1) >= 320 && height / (scale + 1) >= 240) scale++;
        return scale;
    }

    public int getGuiScaledWidth() { return (int) Math.ceil(width / getGuiScale()); }

    public int getGuiScaledHeight() { return (int) Math.ceil(height / getGuiScale()); }

    public void close() {
        GLFW.glfwDestroyWindow(handle);
        GLFW.glfwTerminate();
    }
}
