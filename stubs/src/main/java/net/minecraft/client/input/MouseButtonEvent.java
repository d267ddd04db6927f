// Stand-in for Minecraft's MouseButtonEvent (host stand-in, stubs/): GUI-scaled position + button.
package net.minecraft.client.input;

public record MouseButtonEvent(double x, double y, int button) {}
