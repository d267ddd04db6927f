// Stand-in for Minecraft's IntegratedServer (host stand-in, stubs/): the singleplayer world's save
// folder <gameDir>/saves/<folder> and its display name.
package net.minecraft.client.server;

import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.level.storage.WorldData;

import java.nio.file.Path;

public class IntegratedServer {
    private final Path worldDir;
    private final WorldData worldData;

    public IntegratedServer(Path worldDir, String levelName) {
        this.worldDir = worldDir;
        this.worldData = new WorldData(levelName);
    }

    public Path getWorldPath(LevelResource resource) { return worldDir.resolve(resource.id()); }

    public WorldData getWorldData() { return worldData; }
}
