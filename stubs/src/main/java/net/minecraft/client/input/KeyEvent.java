// Stand-in for Minecraft's KeyEvent (host stand-in, stubs/).
package net.minecraft.client.input;

public record KeyEvent(int key, int scancode, int modifiers) {}
