// Stand-in for Minecraft's LevelResource (host stand-in, stubs/).
package net.minecraft.world.level.storage;

public record LevelResource(String id) {
    public static final LevelResource LEVEL_DATA_FILE = new LevelResource("level.dat");
}
