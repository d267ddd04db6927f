// Stand-in for Minecraft's SoundEvents (host stand-in, stubs/).
package net.minecraft.sounds;

import net.minecraft.core.Holder;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public final class SoundEvents {
    /**
     * This holder carries only the key, unlike Minecraft's registered reference, which also holds
     * the SoundEvent.
     */
    public static final Holder<SoundEvent> UI_BUTTON_CLICK =
            new Holder<>(new ResourceKey<>(Identifier.withDefaultNamespace("ui.button.click")));

    private SoundEvents() {}
}
