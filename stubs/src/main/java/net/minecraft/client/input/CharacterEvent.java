// Stand-in for Minecraft's CharacterEvent (host stand-in, stubs/): a typed character.
package net.minecraft.client.input;

public record CharacterEvent(int codepoint, int modifiers) {}
