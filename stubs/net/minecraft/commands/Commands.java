// Stand-in for Minecraft's Commands (not the real class): the server's command dispatcher, and the
// builders for command literals and arguments. Of the vanilla commands it registers /give, which
// the mod's reward and shop configs run, and /setblock (a block no player placed, as world generation makes).
package net.minecraft.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

public class Commands {
    public static final int LEVEL_ALL = 0;
    public static final int LEVEL_MODERATORS = 1;
    public static final int LEVEL_GAMEMASTERS = 2;
    public static final int LEVEL_ADMINS = 3;
    public static final int LEVEL_OWNERS = 4;

    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();

    /**
     * Both arguments are ignored, and only /give and /setblock are registered. The game's Commands
     * registers every vanilla command that the selection allows, with some, such as the
     * dedicated-only ones, depending on whether the server is integrated or dedicated. A command
     * line for any other vanilla command therefore fails to parse here.
     */
    public Commands(CommandSelection selection, CommandBuildContext context) {
        net.minecraft.server.commands.GiveCommand.register(dispatcher);
        net.minecraft.server.commands.SetBlockCommand.register(dispatcher);
    }

    public CommandDispatcher<CommandSourceStack> getDispatcher() { return dispatcher; }

    public static LiteralArgumentBuilder<CommandSourceStack> literal(String name) {
        return LiteralArgumentBuilder.literal(name);
    }

    public static <T> RequiredArgumentBuilder<CommandSourceStack, T> argument(String name, ArgumentType<T> type) {
        return RequiredArgumentBuilder.argument(name, type);
    }

    /** Runs a command line (with or without its leading slash); a syntax error goes back to the source in red. */
    public void performPrefixedCommand(CommandSourceStack source, String command) {
        performCommand(source, command.startsWith("/") ? command.substring(1) : command);
    }

    public int performCommand(CommandSourceStack source, String command) {
        try {
            return dispatcher.execute(command, source);
        } catch (CommandSyntaxException e) {
            source.sendFailure(Component.literal(e.getRawMessage().getString()));
            if (e.getInput() != null && e.getCursor() >= 0) {
                int at = Math.min(e.getInput().length(), e.getCursor());
                MutableComponent ctx = Component.empty().withStyle(ChatFormatting.GRAY);
                if (at > 10) ctx.append("...");
                ctx.append(e.getInput().substring(Math.max(0, at - 10), at));
                if (at < e.getInput().length()) {
                    ctx.append(Component.literal(e.getInput().substring(at)).withStyle(ChatFormatting.RED, ChatFormatting.UNDERLINE));
                }
                ctx.append(Component.translatableWithFallback("command.context.here", "<--[HERE]").withStyle(ChatFormatting.RED, ChatFormatting.ITALIC));
                source.sendFailure(ctx);
            }
            return 0;
        } catch (RuntimeException e) {
            source.sendFailure(Component.translatableWithFallback("command.failed", "An unexpected error occurred trying to execute that command"));
            org.slf4j.LoggerFactory.getLogger(Commands.class).error("Command exception: /{}", command, e);
            return 0;
        }
    }

    public enum CommandSelection {
        ALL(true, true), DEDICATED(false, true), INTEGRATED(true, false);

        public final boolean includeIntegrated;
        public final boolean includeDedicated;

        CommandSelection(boolean integrated, boolean dedicated) {
            this.includeIntegrated = integrated;
            this.includeDedicated = dedicated;
        }
    }
}
