// Stand-in for Minecraft's ClientLevel (host stand-in, stubs/): biome, dimension, weather, time and
// difficulty with plain default values that a test may change.
package net.minecraft.client.multiplayer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.Difficulty;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;

public class ClientLevel extends Level {
    public String biome = "plains";
    public ResourceKey<Level> dimension = Level.OVERWORLD;
    public boolean raining = false;
    public boolean thundering = false;
    public long clockTime = 1000L;
    private final ClientLevelData levelData = new ClientLevelData();

    /**
     * The position is ignored here, so every block gives the biome field's value, unlike
     * Minecraft, where the biome depends on position.
     */
    public Holder<Biome> getBiome(BlockPos pos) {
        return new Holder<>(new ResourceKey<>(Identifier.withDefaultNamespace(biome)));
    }

    public ResourceKey<Level> dimension() { return dimension; }

    public boolean isRaining() { return raining; }

    public boolean isThundering() { return thundering; }

    public long getDefaultClockTime() { return clockTime; }

    public ClientLevelData getLevelData() { return levelData; }

    public static class ClientLevelData {
        public Difficulty difficulty = Difficulty.NORMAL;

        public Difficulty getDifficulty() { return difficulty; }
    }
}
