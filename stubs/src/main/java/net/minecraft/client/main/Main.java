// Stand-in for Minecraft's start (host stand-in, stubs/), doing Fabric's part: sets up the game
// folder, runs the Fabric bootstrap (fabric.mod.json, mixins, client entrypoints), creates the
// client, fires CLIENT_STARTED, shows the title screen and runs the loop until the window closes.
// Arguments: --gameDir DIR, --world NAME, --server HOST:PORT, --width W, --height H (default 854x480).
package net.minecraft.client.main;

import net.fabricmc.loader.impl.FabricBootstrap;
import net.minecraft.client.Minecraft;

import java.io.File;

public class Main {
    public static void main(String[] args) throws Exception {
        Minecraft mc = start(args);
        mc.run();
        System.exit(0);
    }

    public static Minecraft start(String... args) throws Exception {
        String gameDir = ".", world = null, server = null;
        int width = 854, height = 480;
        for (int i = 0; i + 1 < args.length; i++) {
            switch (args[i]) {
                case "--gameDir" -> gameDir = args[++i];
                case "--world" -> world = args[++i];
                case "--server" -> server = args[++i];
                case "--width" -> width = Integer.parseInt(args[++i]);
                case "--height" -> height = Integer.parseInt(args[++i]);
                default -> { }
            }
        }
        File dir = new File(gameDir).getAbsoluteFile();
        dir.mkdirs();
        FabricBootstrap.run(dir.toPath());
        Minecraft mc = new Minecraft(dir, world, server, width, height);
        mc.started();
        return mc;
    }
}
