// Stand-in for Minecraft's SetBlockCommand (not the real class): sets a block at absolute coordinates,
// as world generation or staff would, with no player placing it.
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;

public class SetBlockCommand {
    private SetBlockCommand() {}

    /** /setblock <x> <y> <z> <block>, for operators. */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // Takes absolute whole coordinates and a bare block id, where the game's command also
        // takes relative coordinates, block states with data, and a destroy, keep or replace mode.
        dispatcher.register(Commands.literal("setblock").requires(s -> s.hasPermission(2))
                .then(Commands.argument("x", IntegerArgumentType.integer())
                        .then(Commands.argument("y", IntegerArgumentType.integer())
                                .then(Commands.argument("z", IntegerArgumentType.integer())
                                        .then(Commands.argument("block", StringArgumentType.greedyString())
                                                .executes(SetBlockCommand::setBlock))))));
    }

    private static int setBlock(CommandContext<CommandSourceStack> c) {
        CommandSourceStack source = c.getSource();
        BlockPos pos = new BlockPos(IntegerArgumentType.getInteger(c, "x"), IntegerArgumentType.getInteger(c, "y"),
                IntegerArgumentType.getInteger(c, "z"));
        ResourceLocation id = ResourceLocation.tryParse(StringArgumentType.getString(c, "block").strip());
        if (id == null || !BuiltInRegistries.BLOCK.containsKey(id)) {
            source.sendFailure(Component.literal("Unknown block type '" + StringArgumentType.getString(c, "block") + "'"));
            return 0;
        }
        if (!source.getLevel().setBlock(pos, BuiltInRegistries.BLOCK.get(id).defaultBlockState(), Block.UPDATE_ALL)) {
            source.sendFailure(Component.literal("Could not set the block"));
            return 0;
        }
        source.sendSuccess(() -> Component.literal("Changed the block at " + pos.getX() + ", " + pos.getY() + ", " + pos.getZ()), true);
        return 1;
    }
}
