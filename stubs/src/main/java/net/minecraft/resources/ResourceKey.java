// Stand-in for Minecraft's ResourceKey (host stand-in, stubs/).
package net.minecraft.resources;

public record ResourceKey<T>(Identifier identifier) {}
