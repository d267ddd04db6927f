// Stand-in for Fabric Loader's start-up (host stand-in, stubs/): reads every fabric.mod.json on the
// class path, registers the mixin classes of each mixins config, then creates each client
// entrypoint and calls onInitializeClient().
package net.fabricmc.loader.impl;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.loader.api.FabricLoader;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

public final class FabricBootstrap {
    private FabricBootstrap() {}

    public static void run(Path gameDir) throws Exception {
        FabricLoader loader = FabricLoader.getInstance();
        loader.setGameDir(gameDir);
        loader.addMod("minecraft");
        loader.addMod("fabricloader");
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        List<String> entrypoints = new ArrayList<>();
        Enumeration<URL> files = cl.getResources("fabric.mod.json");
        while (files.hasMoreElements()) {
            JsonObject mod = read(files.nextElement());
            loader.addMod(mod.get("id").getAsString());
            JsonObject eps = mod.getAsJsonObject("entrypoints");
            // Only client entrypoints are run here; Fabric Loader also runs each mod's main
            // (ModInitializer) entrypoints, and runs them before the client ones.
            if (eps != null && eps.has("client")) {
                // Only plain string entries are read here; Fabric Loader also accepts objects with
                // a value and an adapter, on which getAsString throws in this stub.
                for (JsonElement e : eps.getAsJsonArray("client")) entrypoints.add(e.getAsString());
            }
            JsonArray mixins = mod.getAsJsonArray("mixins");
            if (mixins == null) continue;
            for (JsonElement m : mixins) {
                JsonObject config = read(cl.getResource(m.getAsString()));
                String pkg = config.get("package").getAsString();
                for (String side : new String[]{"mixins", "client"}) {
                    if (!config.has(side)) continue;
                    for (JsonElement name : config.getAsJsonArray(side)) {
                        MixinHooks.register(Class.forName(pkg + "." + name.getAsString(), true, cl));
                    }
                }
            }
        }
        for (String ep : entrypoints) {
            ((ClientModInitializer) Class.forName(ep, true, cl).getDeclaredConstructor().newInstance())
                    .onInitializeClient();
        }
    }

    private static JsonObject read(URL url) throws Exception {
        try (InputStream in = url.openStream()) {
            return JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
    }
}
