// Stand-in for Minecraft's KeyboardHandler (host stand-in, stubs/): GLFW's key and char callbacks.
// F2 takes a screenshot; with a screen open input goes to the screen; otherwise Escape opens the
// pause screen and other keys click their key mappings.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import net.fabricmc.loader.impl.MixinHooks;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import org.lwjgl.glfw.GLFW;

public class KeyboardHandler {
    private final Minecraft minecraft;

    public KeyboardHandler(Minecraft minecraft) { this.minecraft = minecraft; }

    public void setup(long window) {
        GLFW.glfwSetKeyCallback(window, (w, key, scancode, action, mods) -> keyPress(w, action, new KeyEvent(key, scancode, mods)));
        GLFW.glfwSetCharModsCallback(window, (w, codepoint, mods) -> charTyped(w, new CharacterEvent(codepoint, mods)));
    }

    public void keyPress(long window, int action, KeyEvent event) {
        if (MixinHooks.head(KeyboardHandler.class, "keyPress", window, action, event)) return;
        if (window != minecraft.getWindow().handle()) return;
        if (action == GLFW.GLFW_PRESS && minecraft.options.keyScreenshot.matches(event.key())) {
            Screenshot.grab(minecraft.gameDirectory, minecraft.getMainRenderTarget(),
                    message -> minecraft.execute(() -> minecraft.gui.addChatMessage(message)));
            return;
        }
        Screen screen = minecraft.screen;
        if (screen != null) {
            // Key releases are dropped here; Minecraft passes them to the screen's keyReleased.
            if (action != GLFW.GLFW_RELEASE) screen.keyPressed(event);
            return;
        }
        if (action == GLFW.GLFW_PRESS && event.key() == GLFW.GLFW_KEY_ESCAPE) {
            minecraft.pauseGame();
            return;
        }
        if (action == GLFW.GLFW_PRESS && event.key() == GLFW.GLFW_KEY_F1) {
            minecraft.options.hideGui = !minecraft.options.hideGui;
            return;
        }
        // Only presses count here; Minecraft also records each mapping's held state through
        // KeyMapping.set on press and release, which isDown() reads, and this stub records none.
        if (action == GLFW.GLFW_PRESS) KeyMapping.click(new InputConstants.Key(InputConstants.Type.KEYSYM, event.key()));
    }

    public void charTyped(long window, CharacterEvent event) {
        if (window != minecraft.getWindow().handle()) return;
        if (minecraft.screen != null) minecraft.screen.charTyped(event);
    }
}
