// Stand-in for Minecraft's Containers (not the real class): drops stacks into the level as item
// entities.
package net.minecraft.world;

import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public final class Containers {
    private Containers() {}

    public static void dropItemStack(Level level, double x, double y, double z, ItemStack stack) {
        // Exact point, full stacks; the game scatters random-sized pieces.
        while (!stack.isEmpty()) {
            ItemEntity e = new ItemEntity(level, x, y, z, stack.split(stack.getMaxStackSize()));
            level.addFreshEntity(e);
        }
    }
}
