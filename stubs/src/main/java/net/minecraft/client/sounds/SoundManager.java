// Stand-in for Minecraft's SoundManager (host stand-in, stubs/): there is no sound device here, so
// it logs what it was asked to play.
package net.minecraft.client.sounds;

import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import org.slf4j.LoggerFactory;

public class SoundManager {
    public void play(SimpleSoundInstance sound) {
        LoggerFactory.getLogger("SoundManager").info("Playing sound {} (pitch {})", sound.location(), sound.pitch());
    }
}
