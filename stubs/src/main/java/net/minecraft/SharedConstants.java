// Stand-in for Minecraft's SharedConstants (host stand-in, stubs/).
package net.minecraft;

public final class SharedConstants {
    private static final WorldVersion VERSION = new WorldVersion("26.1");

    private SharedConstants() {}

    public static WorldVersion getCurrentVersion() { return VERSION; }
}
