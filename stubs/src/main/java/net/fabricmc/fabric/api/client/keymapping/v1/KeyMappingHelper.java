// Stand-in for Fabric API's KeyMappingHelper (host stand-in, stubs/): modded keys join the options.
package net.fabricmc.fabric.api.client.keymapping.v1;

import net.minecraft.client.KeyMapping;

import java.util.ArrayList;
import java.util.List;

public final class KeyMappingHelper {
    private static final List<KeyMapping> MODDED = new ArrayList<>();

    private KeyMappingHelper() {}

    public static KeyMapping registerKeyMapping(KeyMapping mapping) {
        // There is no duplicate check here; Fabric API throws when the same mapping is registered
        // twice.
        MODDED.add(mapping);
        return mapping;
    }

    /** Read by Options, which lists the modded keys beside the vanilla ones. */
    public static List<KeyMapping> registered() { return MODDED; }
}
