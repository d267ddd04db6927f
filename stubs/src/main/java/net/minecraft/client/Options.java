// Stand-in for Minecraft's Options (host stand-in, stubs/): the key mappings (vanilla ones and
// those mods registered) saved to and read from <gameDir>/options.txt, and hideGui (F1).
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import org.lwjgl.glfw.GLFW;
import org.slf4j.LoggerFactory;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class Options {
    public final KeyMapping keyScreenshot = new KeyMapping("key.screenshot", InputConstants.Type.KEYSYM,
            GLFW.GLFW_KEY_F2, KeyMapping.Category.MISC);
    public final KeyMapping keyQuickActions = new KeyMapping("key.quickActions", InputConstants.Type.KEYSYM,
            GLFW.GLFW_KEY_G, KeyMapping.Category.MISC);
    /**
     * A growable list here, where Minecraft holds the key mappings in an array.
     */
    public final List<KeyMapping> keyMappings = new ArrayList<>(List.of(keyScreenshot, keyQuickActions));
    public boolean hideGui = false;
    private final File optionsFile;

    public Options(File gameDirectory) {
        keyMappings.addAll(KeyMappingHelper.registered());
        optionsFile = new File(gameDirectory, "options.txt");
        load();
    }

    private void load() {
        if (!optionsFile.isFile()) return;
        try {
            for (String line : Files.readAllLines(optionsFile.toPath())) {
                int colon = line.indexOf(':');
                if (!line.startsWith("key_") || colon < 0) continue;
                String name = line.substring(4, colon);
                for (KeyMapping m : keyMappings) {
                    if (m.getName().equals(name)) m.setKey(InputConstants.getKey(line.substring(colon + 1)));
                }
            }
            KeyMapping.resetMapping();
        } catch (IOException e) {
            LoggerFactory.getLogger("Minecraft").error("Failed to load options", e);
        }
    }

    public void save() {
        StringBuilder sb = new StringBuilder();
        // Only key_ lines are written and the whole file is replaced, unlike Minecraft, whose
        // options.txt also holds every other setting.
        for (KeyMapping m : keyMappings) sb.append("key_").append(m.getName()).append(':').append(m.getKey().getName()).append('\n');
        try {
            Files.writeString(optionsFile.toPath(), sb.toString());
        } catch (IOException e) {
            LoggerFactory.getLogger("Minecraft").error("Failed to save options", e);
        }
    }
}
