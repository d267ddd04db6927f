// Stand-in for Minecraft's ServerData (host stand-in, stubs/): the server joined by --server.
package net.minecraft.client.multiplayer;

public class ServerData {
    public String name;
    public String ip;

    public ServerData(String name, String ip) {
        this.name = name;
        this.ip = ip;
    }
}
