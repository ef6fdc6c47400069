// Stand-in for Minecraft's GiveCommand (not the real class): gives a stack of an item to players.
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import java.util.Collection;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.commands.arguments.item.ItemArgument;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.arguments.item.ItemInput;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

public class GiveCommand {
    private GiveCommand() {}

    /** /give <targets> <item> [<count>], for operators. */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.literal("give").requires(s -> s.hasPermission(2))
                .then(Commands.argument("targets", EntityArgument.players())
                        .then(Commands.argument("item", ItemArgument.item())
                                .executes(c -> giveItem(c.getSource(), ItemArgument.getItem(c, "item"),
                                        EntityArgument.getPlayers(c, "targets"), 1))
                                .then(Commands.argument("count", IntegerArgumentType.integer(1))
                                        .executes(c -> giveItem(c.getSource(), ItemArgument.getItem(c, "item"),
                                                EntityArgument.getPlayers(c, "targets"),
                                                IntegerArgumentType.getInteger(c, "count")))))));
    }

    /** Gives count of the item to each target; returns the count given. */
    static int giveItem(CommandSourceStack source, ItemInput item, Collection<ServerPlayer> targets, int count) {
        for (ServerPlayer p : targets) {
            // Makes one stack of the whole count per player, neither split by the maximum stack
            // size nor capped as in the game.
            ItemStack stack = item.createItemStack(count, false);
            if (!p.getInventory().add(stack)) p.drop(stack, false);
        }
        // A literal message, where the game sends a translated one.
        source.sendSuccess(() -> Component.literal("Gave " + count + " [" + item.serialize() + "] to " + targets.size() + " players"), true);
        return count;
    }
}
