package com.evmero.mixin;

import com.evmero.EvmeRoClient;
import com.mojang.blaze3d.pipeline.RenderTarget;

import java.io.File;
import java.util.function.Consumer;

import net.minecraft.client.Screenshot;
import net.minecraft.network.chat.Component;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Hooks every screenshot: the first grab of a shot with hidden HUD parts is cancelled and retaken
 * by the tick handler two ticks later; any grab that goes ahead has its metadata collected.
 */
@Mixin(Screenshot.class)
public class ScreenshotMixin {

    @Inject(method = "grab(Ljava/io/File;Lcom/mojang/blaze3d/pipeline/RenderTarget;Ljava/util/function/Consumer;)V",
            at = @At("HEAD"), cancellable = true)
    private static void evmero$onGrab(File gameDirectory, RenderTarget target, Consumer<Component> messageConsumer,
                                      CallbackInfo ci) {
        // A cancelled grab saves nothing and collects no metadata. The retaken grab must get false
        // here, or the shot would be delayed again each time.
        if (EvmeRoClient.shouldDelayForHideHud(gameDirectory)) {
            ci.cancel();
            return;
        }
        // This runs at the head of grab, before the frame is read and saved.
        EvmeRoClient.onScreenshotTaken(gameDirectory);
    }
}
