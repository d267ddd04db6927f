// Stand-in for Fabric API's HudElementRegistry (host stand-in, stubs/): elements the Gui draws last.
package net.fabricmc.fabric.api.client.rendering.v1.hud;

import net.minecraft.resources.Identifier;

import java.util.LinkedHashMap;
import java.util.Map;

public final class HudElementRegistry {
    private static final Map<Identifier, HudElement> ELEMENTS = new LinkedHashMap<>();

    private HudElementRegistry() {}

    public static void addLast(Identifier id, HudElement element) { ELEMENTS.put(id, element); }

    public static Iterable<HudElement> elements() { return ELEMENTS.values(); }
}
