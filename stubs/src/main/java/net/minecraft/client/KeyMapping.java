// Stand-in for Minecraft's KeyMapping (host stand-in, stubs/): a named key, clicked by the
// KeyboardHandler when its key is pressed with no screen open.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import net.minecraft.resources.Identifier;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class KeyMapping {
    private static final List<KeyMapping> ALL = new ArrayList<>();
    private static final Map<InputConstants.Key, List<KeyMapping>> MAP = new HashMap<>();

    private final String name;
    private final InputConstants.Key defaultKey;
    private InputConstants.Key key;
    private final Category category;
    private int clickCount;

    public KeyMapping(String name, InputConstants.Type type, int keyCode, Category category) {
        this.name = name;
        this.defaultKey = new InputConstants.Key(type, keyCode);
        this.key = defaultKey;
        this.category = category;
        // ALL is a list in this stub, so two mappings with one name are both kept; Minecraft keys
        // ALL by name, so the later one replaces the earlier.
        ALL.add(this);
        MAP.computeIfAbsent(key, k -> new ArrayList<>()).add(this);
    }

    public String getName() { return name; }

    public InputConstants.Key getKey() { return key; }

    public void setKey(InputConstants.Key key) { this.key = key; }

    public boolean consumeClick() {
        if (clickCount == 0) return false;
        clickCount--;
        return true;
    }

    public boolean matches(int keyCode) { return key.value() == keyCode && keyCode != -1; }

    public static void resetMapping() {
        MAP.clear();
        for (KeyMapping m : ALL) MAP.computeIfAbsent(m.key, k -> new ArrayList<>()).add(m);
    }

    public static void click(InputConstants.Key key) {
        for (KeyMapping m : MAP.getOrDefault(key, List.of())) m.clickCount++;
    }

    public record Category(Identifier id) {
        public static final Category MISC = new Category(Identifier.withDefaultNamespace("misc"));
    }
}
