// Stand-in for Minecraft's EntitySelector (not the real class): a parsed player target, a name, a UUID
// or one of @s @p @a @r, resolved against the command source when the command runs.
package net.minecraft.commands.arguments.selector;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.server.level.ServerPlayer;

public class EntitySelector {
    private final String text;
    private final boolean single;

    public EntitySelector(String text, boolean single) {
        this.text = text;
        this.single = single;
    }

    public String text() { return text; }

    public boolean isSingle() { return single; }

    /**
     * No permission check is made. The game refuses @ selectors to a source below permission level
     * 2 before finding any players.
     */
    public List<ServerPlayer> findPlayers(CommandSourceStack source) {
        List<ServerPlayer> online = new ArrayList<>(source.getServer().getPlayerList().getPlayers());
        List<ServerPlayer> out = new ArrayList<>();
        switch (text) {
            case "@s" -> {
                if (source.getPlayer() != null) out.add(source.getPlayer());
            }
            case "@a" -> out.addAll(online);
            case "@p" -> online.stream()
                    .min(Comparator.comparingDouble(p -> p.position().distanceToSqr(source.getPosition())))
                    .ifPresent(out::add);
            case "@r" -> {
                if (!online.isEmpty()) out.add(online.get((int) (Math.random() * online.size())));
            }
            default -> {
                ServerPlayer p = source.getServer().getPlayerList().getPlayerByName(text);
                if (p == null) {
                    try {
                        p = source.getServer().getPlayerList().getPlayer(UUID.fromString(text));
                    } catch (IllegalArgumentException ignored) {
                        // not a UUID
                    }
                }
                if (p != null) out.add(p);
            }
        }
        return out;
    }

    public ServerPlayer findSinglePlayer(CommandSourceStack source) throws CommandSyntaxException {
        List<ServerPlayer> l = findPlayers(source);
        if (l.isEmpty()) throw EntityArgument.NO_PLAYERS_FOUND.create();
        if (l.size() > 1) throw EntityArgument.ERROR_NOT_SINGLE_PLAYER.create();
        return l.get(0);
    }
}
