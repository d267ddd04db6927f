// Stand-in for Minecraft's SoundManager (host stand-in, stubs/): there is no sound device here, so
// it logs what it was asked to play.
package net.minecraft.client.sounds;

import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import org.slf4j.LoggerFactory;

import java.util.ArrayList;
import java.util.List;

public class SoundManager {
    private final List<SimpleSoundInstance> played = new ArrayList<>();

    public void play(SimpleSoundInstance sound) {
        played.add(sound);
        LoggerFactory.getLogger("SoundManager").info("Playing sound {} (pitch {})", sound.location(), sound.pitch());
    }

    public List<SimpleSoundInstance> played() { return played; }
}
