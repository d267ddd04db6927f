// Stand-in for Minecraft's Difficulty (host stand-in, stubs/).
package net.minecraft.world;

public enum Difficulty {
    PEACEFUL, EASY, NORMAL, HARD;

    public String getSerializedName() { return name().toLowerCase(); }
}
