package com.evmero.ui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.sounds.SoundEvents;

/**
 * The screens draw their own buttons instead of using vanilla widgets, so a click plays the vanilla
 * UI button sound through here.
 */
public final class UiSounds {
    private UiSounds() {}

    public static void playClick() {
        // forUI plays the sound at pitch 1.0 with no position in the world, so it sounds the same
        // wherever the player stands.
        Minecraft.getInstance().getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1.0F));
    }
}
