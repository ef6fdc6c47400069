// Stand-in for Minecraft's ClientboundPlayerInfoUpdatePacket (not the real class): adds or updates
// players in the tab list, one entry per player, taken from their current state.
package net.minecraft.network.protocol.game;

import com.mojang.authlib.GameProfile;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.List;
import java.util.UUID;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.server.level.ServerPlayer;

public class ClientboundPlayerInfoUpdatePacket implements Packet<ClientGamePacketListener> {
    private final EnumSet<Action> actions;
    private final List<Entry> entries;

    public ClientboundPlayerInfoUpdatePacket(EnumSet<Action> actions, Collection<ServerPlayer> players) {
        this.actions = actions;
        this.entries = new ArrayList<>();
        for (ServerPlayer p : players) {
            // Every entry here is listed with latency 0 and has no game mode or chat session,
            // while the game takes these from the player.
            entries.add(new Entry(p.getUUID(), p.getGameProfile(), true, 0, p.getTabListDisplayName()));
        }
    }

    public ClientboundPlayerInfoUpdatePacket(Action action, ServerPlayer player) {
        this(EnumSet.of(action), List.of(player));
    }

    public static ClientboundPlayerInfoUpdatePacket createPlayerInitializing(Collection<ServerPlayer> players) {
        return new ClientboundPlayerInfoUpdatePacket(EnumSet.of(Action.ADD_PLAYER, Action.INITIALIZE_CHAT,
                Action.UPDATE_GAME_MODE, Action.UPDATE_LISTED, Action.UPDATE_LATENCY, Action.UPDATE_DISPLAY_NAME), players);
    }

    public EnumSet<Action> actions() { return actions; }

    public List<Entry> entries() { return entries; }

    @Override public String describe() {
        List<String> names = new ArrayList<>();
        for (Entry e : entries) names.add(e.profile() != null ? e.profile().getName() : String.valueOf(e.profileId()));
        return "[tab list] update " + names;
    }

    public enum Action {
        ADD_PLAYER, INITIALIZE_CHAT, UPDATE_GAME_MODE, UPDATE_LISTED, UPDATE_LATENCY, UPDATE_DISPLAY_NAME
    }

    public record Entry(UUID profileId, GameProfile profile, boolean listed, int latency, Component displayName) {}
}
