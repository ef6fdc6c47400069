package com.solvinix.compat.voicechat;

import com.solvinix.Ranks;
import com.solvinix.network.VoiceGroupsPacket;

import de.maxhenkel.voicechat.api.Group;
import de.maxhenkel.voicechat.api.VoicechatConnection;
import de.maxhenkel.voicechat.api.VoicechatServerApi;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/** Pushes the global player-to-group snapshot to every client, only when it changes. If the
 * Simple Voice Chat API ever throws, it disables itself once instead of failing every tick. */
final class VoiceGroupSync {
    private VoiceGroupSync() {}

    /**
     * Ticks between periodic checks when nothing is dirty: at 20 ticks per second, 10 ticks is
     * half a second.
     */
    private static final int INTERVAL = 10;
    /**
     * Written by touch and stop, read once per tick on the server thread, so it is volatile.
     */
    private static volatile VoicechatServerApi api;
    /** Forces a sync on the next tick without waiting for the interval. */
    private static volatile boolean dirty = true;
    /**
     * Only read and written inside synchronized touch, so the listener is registered at most once.
     */
    private static boolean installed;
    /**
     * Once set, onTick returns at its first line from then on; nothing here resets it.
     */
    private static boolean failed;
    /**
     * Last snapshot sent to clients. It is replaced by a new map, never modified in place.
     */
    private static Map<UUID, UUID> last = Map.of();
    /** Players we already sent the snapshot to on this server. */
    private static final Set<UUID> SYNCED = new HashSet<>();
    /**
     * Counts only while the API is set, since onTick returns before the increment otherwise.
     */
    private static int ticks;

    /**
     * Same as touch; it also cues an immediate sync on the next tick.
     */
    static void start(VoicechatServerApi serverApi) {
        touch(serverApi);
    }

    /** Hand the (live) API back in and cue a resync; registers the tick listener on first use. */
    static synchronized void touch(VoicechatServerApi serverApi) {
        // A null argument keeps the current API but still forces a resync.
        if (serverApi != null) {
            api = serverApi;
        }
        dirty = true;
        if (!installed) {
            installed = true;
            // The listener is never removed. After stop it keeps running, but only clears the
            // mirror and returns.
            NeoForge.EVENT_BUS.addListener(EventPriority.NORMAL, false,
                    ServerTickEvent.Post.class, VoiceGroupSync::onTick);
        }
    }

    static void stop() {
        api = null;
        // Combined with touch on restart, the first tick after the API returns syncs without
        // waiting for the interval.
        dirty = true;
    }

    private static void onTick(ServerTickEvent.Post event) {
        if (failed) {
            return;
        }
        // Read the volatile once so a concurrent stop cannot null it in the middle of this tick.
        VoicechatServerApi serverApi = api;
        if (serverApi == null) {
            // Drop the mirror so a restart resends everything instead of diffing a fresh server against a stale list.
            if (!last.isEmpty() || !SYNCED.isEmpty()) {
                last = Map.of();
                SYNCED.clear();
            }
            return;
        }
        // Without dirty, ticks 1 to 9 return and the tenth syncs. A dirty flag syncs on the very
        // next tick.
        if (++ticks < INTERVAL && !dirty) {
            return;
        }
        ticks = 0;
        dirty = false;
        // Any Throwable from the API, Errors included, disables the sync for good rather than
        // logging every tick.
        try {
            sync(event.getServer(), serverApi);
        } catch (Throwable error) {
            failed = true;
            Ranks.LOGGER.warn("[Ranks] Voice group sync disabled: {}", error.toString());
        }
    }

    private static void sync(MinecraftServer server, VoicechatServerApi serverApi) {
        Map<UUID, UUID> now = new HashMap<>();
        Set<UUID> online = new HashSet<>();
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            UUID id = player.getUUID();
            online.add(id);
            VoicechatConnection connection = serverApi.getConnectionOf(id);
            // Players without a connection or group are simply absent from the map, so leaving a
            // group changes the snapshot.
            if (connection == null || !connection.isInGroup()) {
                continue;
            }
            Group group = connection.getGroup();
            // Membership of hidden groups is not sent to clients.
            if (group != null && !group.isHidden()) {
                now.put(id, group.getId());
            }
        }
        // Forget players who left, so a rejoin counts as unsynced. This also keeps SYNCED a subset
        // of online for the size check below.
        SYNCED.retainAll(online);
        // Map equality compares contents, so moving a player to another group counts as a change.
        if (!now.equals(last)) {
            last = now;
            // Snapshot changed: send it to every online player.
            VoiceGroupsPacket pkt = new VoiceGroupsPacket(now);
            for (ServerPlayer player : server.getPlayerList().getPlayers()) {
                PacketDistributor.sendToPlayer(player, pkt);
            }
            SYNCED.addAll(online);
            return;
        }
        // After retainAll, SYNCED is a subset of online, so equal sizes means everyone already has
        // the snapshot.
        if (SYNCED.size() == online.size()) {
            return;
        }
        // Built lazily from last, which equals now at this point, and shared by every joiner this
        // tick.
        VoiceGroupsPacket pkt = null;
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            // Players not synced yet get the current snapshot without resending it to the rest.
            if (SYNCED.add(player.getUUID())) {
                if (pkt == null) {
                    pkt = new VoiceGroupsPacket(last);
                }
                PacketDistributor.sendToPlayer(player, pkt);
            }
        }
    }
}
