package com.evmero.mixin;

import com.evmero.ui.SmartSwitchOverlay;
import com.evmero.upload.UploaderHub;

import net.minecraft.client.KeyboardHandler;
import net.minecraft.client.Minecraft;
import net.minecraft.client.input.KeyEvent;

import org.lwjgl.glfw.GLFW;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Intercepts the Escape key at the window level (KeyboardHandler) to dismiss
 * SmartSwitch when no screen is open and no upload is in progress.
 */
@Mixin(KeyboardHandler.class)
public class KeyboardHandlerMixin {

    /**
     * Runs before vanilla handling so that cancelling stops Escape from also opening the pause
     * menu.
     */
    @Inject(method = "keyPress", at = @At("HEAD"), cancellable = true)
    private void evmero$onKeyPress(long window, int action, KeyEvent event, CallbackInfo ci) {
        // Only with no screen open and no upload running; otherwise Escape keeps its normal
        // meaning, and an upload in progress keeps the overlay up.
        if (event.key() == GLFW.GLFW_KEY_ESCAPE
                && action == GLFW.GLFW_PRESS
                && SmartSwitchOverlay.isShowing()
                && !UploaderHub.isBusy()
                && Minecraft.getInstance().screen == null) {
            SmartSwitchOverlay.dismiss();
            ci.cancel();
        }
    }
}
