// Stand-in for Minecraft's Biome (host stand-in, stubs/): only its registry key is used.
package net.minecraft.world.level.biome;

public final class Biome {
    private Biome() {}
}
