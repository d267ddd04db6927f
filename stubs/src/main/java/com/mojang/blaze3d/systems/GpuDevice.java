// Stand-in for Minecraft's GpuDevice (host stand-in, stubs/): there is no GPU here.
package com.mojang.blaze3d.systems;

public final class GpuDevice {
    /**
     * This is fixed text, where the real device reports the driver's renderer.
     */
    public String getRenderer() { return "Stand-in renderer (no GPU)"; }
}
