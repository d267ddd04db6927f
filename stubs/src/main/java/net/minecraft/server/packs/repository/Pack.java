// Stand-in for Minecraft's Pack (host stand-in, stubs/): a resource pack by id.
package net.minecraft.server.packs.repository;

public record Pack(String id) {
    public String getId() { return id; }
}
