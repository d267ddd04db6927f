// Stand-in for Minecraft's Holder (host stand-in, stubs/): a registry entry known by its key.
package net.minecraft.core;

import net.minecraft.resources.ResourceKey;

import java.util.Optional;

public record Holder<T>(ResourceKey<T> key) {
    public Optional<ResourceKey<T>> unwrapKey() { return Optional.ofNullable(key); }
}
