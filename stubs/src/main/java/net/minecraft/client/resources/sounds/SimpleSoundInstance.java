// Stand-in for Minecraft's SimpleSoundInstance (host stand-in, stubs/).
package net.minecraft.client.resources.sounds;

import net.minecraft.core.Holder;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;

public record SimpleSoundInstance(Identifier location, float pitch) {
    public static SimpleSoundInstance forUI(Holder<SoundEvent> sound, float pitch) {
        // Only the id and pitch are kept; Minecraft's forUI also sets a volume and the UI sound
        // source.
        return new SimpleSoundInstance(sound.key().identifier(), pitch);
    }
}
