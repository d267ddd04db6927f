/*
 * Writes an old config before start. It then checks the provider remap, the one-time reset of the
 * hide and effect flags, kept settings and the saved migration markers. It also checks that the
 * gallery key is bound to G and registered, that Quick Actions is written unbound to options.txt,
 * that a later rebind survives a second started event, and that G opens the gallery once in a
 * world.
 */
package com.evmero;

import com.evmero.config.EvmeRoConfig;
import com.mojang.blaze3d.platform.InputConstants;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.minecraft.client.Minecraft;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lwjgl.glfw.GLFW;

import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

/** Job 1: Fabric loads the mod, the config is read, migrated and saved, keys are set up. */
class StartTest {
    @TempDir
    Path gameDir;

    @Test
    void startLoadsTheModMigratesTheConfigAndUnbindsQuickActionsOnce() throws Exception {
        Files.createDirectories(gameDir.resolve("config"));
        // "catbox" is the provider value expected to become "EvmeRo"; showCoords and hideChat
        // start true so their one-time reset shows, and overlayStyle is there to prove other
        // settings survive.
        Files.writeString(gameDir.resolve("config/evmero.json"),
                "{\"uploadProvider\": \"catbox\", \"showCoords\": true, \"hideChat\": true, \"overlayStyle\": \"F3 Debug\"}");

        Minecraft mc = Game.start(gameDir);

        EvmeRoConfig cfg = EvmeRoConfig.get();
        assertEquals("EvmeRo", cfg.uploadProvider, "retired provider remapped");
        assertFalse(cfg.showCoords, "one-time reset of effect flags");
        assertFalse(cfg.hideChat, "one-time reset of hide flags");
        assertEquals("F3 Debug", cfg.overlayStyle, "other settings kept");
        String saved = Files.readString(gameDir.resolve("config/evmero.json"));
        assertTrue(saved.contains("\"migratedDefaultsV2\": true") && saved.contains("\"unboundQuickActions\": true"));

        assertEquals(GLFW.GLFW_KEY_G, EvmeRoClient.getGalleryKey().getKey().value());
        assertTrue(mc.options.keyMappings.contains(EvmeRoClient.getGalleryKey()));
        String options = Files.readString(gameDir.resolve("options.txt"));
        assertTrue(options.contains("key_key.quickActions:key.keyboard.unknown"), options);
        assertTrue(options.contains("key_key.evmero.gallery:key.keyboard.g"), options);

        // A player who binds Quick Actions again keeps it on the next start.
        mc.options.keyQuickActions.setKey(new InputConstants.Key(InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_G));
        // Fires the started event by hand to replay the start hook; the next assertion shows the
        // unbinding does not run a second time and leave the new binding unbound.
        ClientLifecycleEvents.CLIENT_STARTED.fire(l -> l.onClientStarted(mc));
        assertEquals(GLFW.GLFW_KEY_G, mc.options.keyQuickActions.getKey().value());

        // The gallery key opens the gallery in a world.
        cfg.hasSeenAnalyticsConsent = true;
        // Consent is marked seen just before joining, so the key press reaches the game rather
        // than the consent screen.
        mc.joinWorld();
        Game.press(GLFW.GLFW_KEY_G);
        Game.ticks(1);
        assertInstanceOf(com.evmero.ui.GalleryScreen.class, mc.screen);
    }
}
