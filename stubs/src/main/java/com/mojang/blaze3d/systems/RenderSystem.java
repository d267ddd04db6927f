// Stand-in for Minecraft's RenderSystem (host stand-in, stubs/).
package com.mojang.blaze3d.systems;

public final class RenderSystem {
    private static final GpuDevice DEVICE = new GpuDevice();

    private RenderSystem() {}

    public static GpuDevice getDevice() { return DEVICE; }
}
