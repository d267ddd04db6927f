// Stand-in for Minecraft's ItemStack (host stand-in, stubs/): an item known by its name.
package net.minecraft.world.item;

import net.minecraft.network.chat.Component;

public record ItemStack(String name, int count) {
    public static final ItemStack EMPTY = new ItemStack("Air", 0);

    /**
     * Only the count decides here; Minecraft also counts an air item as empty.
     */
    public boolean isEmpty() { return count <= 0; }

    public Component getHoverName() { return Component.literal(name); }
}
