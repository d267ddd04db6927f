// Stand-in for Minecraft's TextureManager (host stand-in, stubs/): registered textures by id.
package net.minecraft.client.renderer.texture;

import net.minecraft.resources.Identifier;

import java.util.HashMap;
import java.util.Map;

public class TextureManager {
    private final Map<Identifier, DynamicTexture> textures = new HashMap<>();

    public void register(Identifier id, DynamicTexture texture) {
        DynamicTexture old = textures.put(id, texture);
        if (old != null && old != texture) old.close();
    }

    public void release(Identifier id) {
        DynamicTexture old = textures.remove(id);
        if (old != null) old.close();
    }

    /**
     * Unknown ids give null, unlike Minecraft, which falls back to the missing texture.
     */
    public DynamicTexture getTexture(Identifier id) { return textures.get(id); }
}
