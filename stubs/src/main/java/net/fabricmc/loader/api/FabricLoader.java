// Stand-in for Fabric Loader's FabricLoader (host stand-in, stubs/): the game folder, its config
// folder and the mods the bootstrap found.
package net.fabricmc.loader.api;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public final class FabricLoader {
    private static final FabricLoader INSTANCE = new FabricLoader();

    private Path gameDir = Path.of(".").toAbsolutePath().normalize();
    private final List<ModContainer> mods = new ArrayList<>();

    public static FabricLoader getInstance() { return INSTANCE; }

    /**
     * Unlike Fabric Loader, this does not create the config folder when it is missing.
     */
    public Path getConfigDir() { return gameDir.resolve("config"); }

    public Collection<ModContainer> getAllMods() { return Collections.unmodifiableList(mods); }

    public boolean isModLoaded(String id) {
        return mods.stream().anyMatch(m -> m.id().equals(id));
    }

    /** Set by the bootstrap before any mod class loads. */
    public void setGameDir(Path dir) { gameDir = dir.toAbsolutePath().normalize(); }

    public void addMod(String id) { if (!isModLoaded(id)) mods.add(new ModContainer(id)); }
}
