// Stand-in for Minecraft's EntityArgument (not the real class): a player argument (a name, a UUID or
// @s @p @a @r), suggesting online player names.
package net.minecraft.commands.arguments;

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
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.selector.EntitySelector;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerPlayer;

public class EntityArgument implements ArgumentType<EntitySelector> {
    public static final SimpleCommandExceptionType ERROR_NOT_SINGLE_PLAYER =
            new SimpleCommandExceptionType(new LiteralMessage("Only one player is allowed, but the provided selector allows more than one"));
    public static final SimpleCommandExceptionType NO_PLAYERS_FOUND =
            new SimpleCommandExceptionType(new LiteralMessage("No player was found"));
    public static final SimpleCommandExceptionType ERROR_SELECTOR_NOT_ALLOWED =
            new SimpleCommandExceptionType(new LiteralMessage("Unknown selector type"));

    private final boolean single;

    private EntityArgument(boolean single) { this.single = single; }

    public static EntityArgument player() { return new EntityArgument(true); }

    public static EntityArgument players() { return new EntityArgument(false); }

    public static ServerPlayer getPlayer(CommandContext<CommandSourceStack> ctx, String name) throws CommandSyntaxException {
        return ctx.getArgument(name, EntitySelector.class).findSinglePlayer(ctx.getSource());
    }

    public static Collection<ServerPlayer> getPlayers(CommandContext<CommandSourceStack> ctx, String name) throws CommandSyntaxException {
        List<ServerPlayer> l = ctx.getArgument(name, EntitySelector.class).findPlayers(ctx.getSource());
        if (l.isEmpty()) throw NO_PLAYERS_FOUND.create();
        return l;
    }

    @Override public EntitySelector parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        String text;
        if (reader.canRead() && reader.peek() == '@') {
            reader.skip();
            if (!reader.canRead()) {
                reader.setCursor(start);
                throw ERROR_SELECTOR_NOT_ALLOWED.createWithContext(reader);
            }
            char k = reader.read();
            // Only @s, @p, @a and @r are read here, with no bracketed options. The game also
            // accepts @e and options such as [limit=1], and for a player-only argument it gives
            // its own error for @e.
            if ("spar".indexOf(k) < 0) {
                reader.setCursor(start);
                throw ERROR_SELECTOR_NOT_ALLOWED.createWithContext(reader);
            }
            text = "@" + k;
            // A single-player argument always rejects @a here. The game accepts it when options
            // cap it at one, as in @a[limit=1].
            if (single && k == 'a') {
                reader.setCursor(start);
                throw ERROR_NOT_SINGLE_PLAYER.createWithContext(reader);
            }
        } else {
            text = reader.readUnquotedString();
            if (text.isEmpty()) {
                reader.setCursor(start);
                throw NO_PLAYERS_FOUND.createWithContext(reader);
            }
        }
        return new EntitySelector(text, single);
    }

    @Override public <S> CompletableFuture<Suggestions> listSuggestions(CommandContext<S> ctx, SuggestionsBuilder builder) {
        List<String> names = new ArrayList<>();
        if (ctx.getSource() instanceof SharedSuggestionProvider s) names.addAll(s.getOnlinePlayerNames());
        names.add("@s");
        names.add("@p");
        names.add("@r");
        if (!single) names.add("@a");
        return SharedSuggestionProvider.suggest(names, builder);
    }
}
