/*
 * Cancels three HUD render methods at their start, each gated by its own static flag on
 * EvmeRoClient, so any mix of hotbar, chat and crosshair can be left out of a frame.
 */
package com.evmero.mixin;

import com.evmero.EvmeRoClient;

import net.minecraft.client.gui.Gui;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Skips the hotbar, chat and crosshair while EvmeRoClient hides them for a capture.
 */
@Mixin(Gui.class)
public class GuiMixin {

    @Inject(method = "renderHotbarAndDecorations", at = @At("HEAD"), cancellable = true)
    private void evmero$hideHotbar(CallbackInfo ci) {
        // Each flag is read fresh on every call, so clearing one brings that part back on the next
        // frame.
        if (EvmeRoClient.skipHotbarRender) ci.cancel();
    }

    @Inject(method = "renderChat", at = @At("HEAD"), cancellable = true)
    private void evmero$hideChat(CallbackInfo ci) {
        if (EvmeRoClient.skipChatRender) ci.cancel();
    }

    @Inject(method = "renderCrosshair", at = @At("HEAD"), cancellable = true)
    private void evmero$hideCrosshair(CallbackInfo ci) {
        if (EvmeRoClient.skipCrosshairRender) ci.cancel();
    }
}
