// Stand-in for Minecraft's InputConstants (host stand-in, stubs/): key identities and the names
// options.txt stores them under.
package com.mojang.blaze3d.platform;

public final class InputConstants {
    public static final Key UNKNOWN = new Key(Type.KEYSYM, -1);

    private InputConstants() {}

    public enum Type { KEYSYM }

    public record Key(Type type, int value) {
        /** "key.keyboard.g", "key.keyboard.f2", "key.keyboard.unknown"; other keys by code. */
        public String getName() {
            if (value == -1) return "key.keyboard.unknown";
            if (value >= 'A' && value <= 'Z' || value >= '0' && value <= '9') {
                return "key.keyboard." + Character.toLowerCase((char) value);
            }
            if (value >= 290 && value <= 301) return "key.keyboard.f" + (value - 289);
            // Keys like space get codes here; the game names them.
            return "key.keyboard." + value;
        }
    }

    public static Key getKey(String name) {
        for (int code = -1; code <= 348; code++) {
            Key k = new Key(Type.KEYSYM, code);
            if (k.getName().equals(name)) return k;
        }
        return UNKNOWN;
    }
}
