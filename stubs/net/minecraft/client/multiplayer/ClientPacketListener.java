// Stand-in for Minecraft's ClientPacketListener (not the real class): the client's end of the
// connection. It keeps the player list and the command tree the server sent, and passes chat
// lines and commands typed on the client to the host (setChatSender / setCommandSender), which
// runs them on its server as this player.
package net.minecraft.client.multiplayer;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Predicate;

import com.mojang.brigadier.CommandDispatcher;

import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public class ClientPacketListener {
    private final Map<UUID, PlayerInfo> playerInfo = new LinkedHashMap<>();
    private CommandDispatcher<SharedSuggestionProvider> commands = new CommandDispatcher<>();
    /**
     * Until the host sets them, typed chat and commands are dropped, where Minecraft sends them to
     * the server as packets.
     */
    private Consumer<String> chatSender = s -> {};
    private Consumer<String> commandSender = s -> {};
    private Predicate<CustomPacketPayload.Type<?>> channels = t -> true;

    // ---- host hooks ------------------------------------------------------------------------

    /** Host hook: where chat lines typed on this client go. */
    public void setChatSender(Consumer<String> sender) {
        this.chatSender = sender;
    }

    /** Host hook: where commands (without the "/") typed on this client go. */
    public void setCommandSender(Consumer<String> sender) {
        this.commandSender = sender;
    }

    /** Host hook: which payload types the server accepts. */
    public void setChannels(Predicate<CustomPacketPayload.Type<?>> channels) {
        this.channels = channels;
    }

    /** Host hook: the command tree the server sent. */
    public void setCommands(CommandDispatcher<SharedSuggestionProvider> commands) {
        this.commands = commands;
    }

    /** Host hook: adds (or returns the existing) player list entry for a profile. */
    public PlayerInfo addPlayer(com.mojang.authlib.GameProfile profile) {
        return playerInfo.computeIfAbsent(profile.getId(), id -> new PlayerInfo(profile));
    }

    /** Host hook: drops a player from the player list. */
    public void removePlayer(UUID id) {
        playerInfo.remove(id);
    }

    // ---- what the mod calls -----------------------------------------------------------------

    public void sendChat(String message) {
        chatSender.accept(message);
    }

    public void sendCommand(String command) {
        commandSender.accept(command);
    }

    public boolean hasChannel(CustomPacketPayload.Type<?> type) {
        return channels.test(type);
    }

    public CommandDispatcher<SharedSuggestionProvider> getCommands() {
        return commands;
    }

    public Collection<PlayerInfo> getOnlinePlayers() {
        return Collections.unmodifiableCollection(playerInfo.values());
    }

    public Collection<PlayerInfo> getListedOnlinePlayers() {
        // All players here; Minecraft returns only those listed in the tab list.
        return getOnlinePlayers();
    }

    public PlayerInfo getPlayerInfo(UUID id) {
        return playerInfo.get(id);
    }

    public PlayerInfo getPlayerInfo(String name) {
        for (PlayerInfo info : playerInfo.values()) {
            if (info.getProfile().getName().equals(name)) return info;
        }
        return null;
    }
}
