// Stand-in for Minecraft's GameProfileArgument (not the real class): one or more player profiles, by
// name (online or known to the profile cache) or by selector.
package net.minecraft.commands.arguments;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.selector.EntitySelector;
import net.minecraft.server.level.ServerPlayer;

public class GameProfileArgument implements ArgumentType<GameProfileArgument.Result> {
    public static final SimpleCommandExceptionType ERROR_UNKNOWN_PLAYER =
            new SimpleCommandExceptionType(new LiteralMessage("That player does not exist"));

    public static GameProfileArgument gameProfile() { return new GameProfileArgument(); }

    public static Collection<GameProfile> getGameProfiles(CommandContext<CommandSourceStack> ctx, String name) throws CommandSyntaxException {
        return ctx.getArgument(name, Result.class).getNames(ctx.getSource());
    }

    @Override public Result parse(StringReader reader) throws CommandSyntaxException {
        if (reader.canRead() && reader.peek() == '@') {
            // Selectors use the same limited parser as EntityArgument, so only @s, @p, @a and @r
            // are read.
            EntitySelector sel = EntityArgument.players().parse(reader);
            return source -> {
                List<GameProfile> out = new ArrayList<>();
                for (ServerPlayer p : sel.findPlayers(source)) out.add(p.getGameProfile());
                if (out.isEmpty()) throw EntityArgument.NO_PLAYERS_FOUND.create();
                return out;
            };
        }
        int start = reader.getCursor();
        while (reader.canRead() && reader.peek() != ' ') reader.skip();
        String name = reader.getString().substring(start, reader.getCursor());
        return source -> {
            ServerPlayer online = source.getServer().getPlayerList().getPlayerByName(name);
            if (online != null) return List.of(online.getGameProfile());
            return List.of(source.getServer().getProfileCache().get(name).orElseThrow(ERROR_UNKNOWN_PLAYER::create));
        };
    }

    @Override public <S> CompletableFuture<Suggestions> listSuggestions(CommandContext<S> ctx, SuggestionsBuilder builder) {
        // Only online player names are offered. The game also suggests the @ selectors to sources
        // allowed to use them.
        if (ctx.getSource() instanceof SharedSuggestionProvider s) return SharedSuggestionProvider.suggest(s.getOnlinePlayerNames(), builder);
        return Suggestions.empty();
    }

    @FunctionalInterface
    public interface Result {
        Collection<GameProfile> getNames(CommandSourceStack source) throws CommandSyntaxException;
    }
}
