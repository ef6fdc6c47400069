// Stand-in for Minecraft's GiveCommand (not the real class): gives a stack of an item to players.
package net.minecraft.server.commands;

import java.util.Collection;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.arguments.item.ItemInput;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

public class GiveCommand {
    private GiveCommand() {}

    /** Gives count of the item to each target; returns the count given. */
    static int giveItem(CommandSourceStack source, ItemInput item, Collection<ServerPlayer> targets, int count) {
        for (ServerPlayer p : targets) {
            ItemStack stack = item.createItemStack(count, false);
            if (!p.getInventory().add(stack)) p.drop(stack, false);
        }
        source.sendSuccess(() -> Component.literal("Gave " + count + " [" + item.serialize() + "] to " + targets.size() + " players"), true);
        return count;
    }
}
