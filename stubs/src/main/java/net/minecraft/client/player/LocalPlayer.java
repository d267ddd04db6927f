// Stand-in for Minecraft's LocalPlayer (host stand-in, stubs/): plain default values that a test
// may change.
package net.minecraft.client.player;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.item.ItemStack;

public class LocalPlayer {
    public String name = "Player";
    public float health = 20f;
    public int experienceLevel = 0;
    public ItemStack mainHand = ItemStack.EMPTY;
    public BlockPos position = new BlockPos(0, 64, 0);
    private final FoodData foodData = new FoodData();

    public Component getName() { return Component.literal(name); }

    public float getHealth() { return health; }

    /**
     * Fixed at 20 here, unlike Minecraft, which reads the max-health attribute, so effects can
     * change it.
     */
    public float getMaxHealth() { return 20f; }

    public FoodData getFoodData() { return foodData; }

    public ItemStack getMainHandItem() { return mainHand; }

    public BlockPos blockPosition() { return position; }
}
