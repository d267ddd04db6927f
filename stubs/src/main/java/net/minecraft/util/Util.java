// Stand-in for Minecraft's Util (host stand-in, stubs/): opening a folder is the desktop's job, so
// the stand-in logs what it was asked to open.
package net.minecraft.util;

import org.slf4j.LoggerFactory;

import java.io.File;

public final class Util {
    private static final OS PLATFORM = new OS();

    private Util() {}

    public static OS getPlatform() { return PLATFORM; }

    public static final class OS {
        public void openFile(File file) {
            LoggerFactory.getLogger("Minecraft").info("Opening file: {}", file.getAbsolutePath());
        }
    }
}
