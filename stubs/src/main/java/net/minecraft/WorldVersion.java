// Stand-in for Minecraft's WorldVersion (host stand-in, stubs/).
package net.minecraft;

public record WorldVersion(String name) {}
