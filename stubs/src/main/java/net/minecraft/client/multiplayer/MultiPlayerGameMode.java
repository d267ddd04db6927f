// Stand-in for Minecraft's MultiPlayerGameMode (host stand-in, stubs/).
package net.minecraft.client.multiplayer;

import net.minecraft.world.level.GameType;

public class MultiPlayerGameMode {
    public GameType gameType = GameType.SURVIVAL;

    public GameType getPlayerMode() { return gameType; }
}
