/*
 * Cancels the first-person hand render at its start whenever EvmeRoClient.skipHandRender is set,
 * so any frame drawn meanwhile, and a capture of it, lacks the hand.
 */
package com.evmero.mixin;

import com.evmero.EvmeRoClient;

import net.minecraft.client.renderer.GameRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Skips the first-person hand while EvmeRoClient hides it for a capture.
 */
@Mixin(GameRenderer.class)
public class GameRendererMixin {

    @Inject(method = "renderItemInHand", at = @At("HEAD"), cancellable = true)
    private void evmero$hideHand(CallbackInfo ci) {
        // The flag is read on every call, so clearing it brings the hand back on the next frame.
        if (EvmeRoClient.skipHandRender) ci.cancel();
    }
}
