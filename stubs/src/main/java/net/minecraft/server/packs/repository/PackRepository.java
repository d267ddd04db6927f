// Stand-in for Minecraft's PackRepository (host stand-in, stubs/): the selected packs, vanilla by
// default; a test may add user packs ("file/<name>.zip").
package net.minecraft.server.packs.repository;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class PackRepository {
    private final List<Pack> selected = new ArrayList<>(List.of(new Pack("vanilla")));

    public Collection<Pack> getSelectedPacks() { return selected; }
}
