package com.solvinix.network.town.anim;

import com.solvinix.Ranks;
import com.solvinix.town.anim.AnimPostHooks;

import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * Network wiring for animation posts ({@link AnimPostHooks}).
 *
 * <p>Registers the four payloads: batched list pushes
 * ({@link AnimPostsPacket}), single-post deltas
 * ({@link AnimPostDeltaPacket}), drawer opens
 * ({@link AnimPostOpenPacket}), and the one inbound edit
 * ({@link AnimPostEditPacket}), which is handed to the hook.
 *
 * <p>List pushes are split into batches of
 * {@link AnimPostsPacket#BATCH}. The list is pushed on login,
 * dimension change and respawn.
 */
@EventBusSubscriber(modid = "ranks")
public final class AnimNet {

    private AnimNet() {}

    /**
     * Only the edit payload is accepted from clients. The other three flow from server to client
     * and are handed to the installed AnimPostReceiver.
     */
    public static void register(PayloadRegistrar r) {
        r.playToClient(AnimPostsPacket.TYPE, AnimPostsPacket.STREAM_CODEC,
            (msg, ctx) -> AnimPostsPacket.handle(msg, ctx));
        r.playToClient(AnimPostDeltaPacket.TYPE,
            AnimPostDeltaPacket.STREAM_CODEC,
            (msg, ctx) -> AnimPostDeltaPacket.handle(msg, ctx));
        r.playToClient(AnimPostOpenPacket.TYPE,
            AnimPostOpenPacket.STREAM_CODEC,
            (msg, ctx) -> AnimPostOpenPacket.handle(msg, ctx));
        r.playToServer(AnimPostEditPacket.TYPE,
            AnimPostEditPacket.STREAM_CODEC,
            (msg, ctx) -> AnimPostEditPacket.handle(msg, ctx));
    }

    // ---- server -> player pushes ----------------------------------

    /**
     * Push a player their dimension's animation posts in batches: the
     * first packet is flagged {@code reset}, the final one
     * {@code last} (an empty list still arrives as one packet with
     * both flags). A read-model that throws is logged and treated as
     * an empty list.
     */
    public static void sendList(ServerPlayer p) {
        // Players without a connection are skipped, since there is nothing to send the packets
        // over.
        if (p == null || p.connection == null) return;
        ServerLevel level = p.serverLevel();
        ResourceLocation dim = level.dimension().location();
        List<AnimPostEntry> all;
        try {
            all = AnimPostHooks.get().entries(level);
        } catch (RuntimeException e) {
            Ranks.LOGGER.warn("[anim] post list of {} unavailable", dim, e);
            all = List.of();
        }
        // A hook that returns null is treated the same as an empty list.
        if (all == null) all = List.of();
        int n = all.size();
        final int batch = AnimPostsPacket.BATCH;
        // An empty list still sends one packet with reset and last both set, so the client gets a
        // reset for this dimension even with nothing to list.
        if (n == 0) {
            PacketDistributor.sendToPlayer(p,
                new AnimPostsPacket(dim, true, true, List.of()));
            return;
        }
        // Example with 70 posts and BATCH 32: the batches are 0..32 (reset), 32..64, and 64..70
        // (last). A list of 32 or fewer goes out as one packet carrying both flags.
        for (int from = 0; from < n; from += batch) {
            int to = Math.min(n, from + batch);
            // subList is a view backed by the source list, so it is copied to keep the packet
            // independent of later changes to that list.
            PacketDistributor.sendToPlayer(p, new AnimPostsPacket(dim,
                from == 0, to == n,
                List.copyOf(all.subList(from, to))));
        }
    }

    /** Re-push the post list to every player in the level. */
    public static void resyncDimension(ServerLevel level) {
        if (level == null) return;
        for (ServerPlayer p : level.players()) sendList(p);
    }

    /** Broadcast one post's add-or-replace to every player in the
     *  level's dimension. */
    public static void broadcastUpsert(ServerLevel level, AnimPostEntry post) {
        if (level == null || post == null) return;
        // A null post here would mean removal on the client, so upserts with a null post are
        // dropped above.
        PacketDistributor.sendToPlayersInDimension(level,
            new AnimPostDeltaPacket(level.dimension().location(),
                post.key(), post));
    }

    /** Broadcast one post's removal. */
    public static void broadcastRemove(ServerLevel level, long key) {
        if (level == null) return;
        // A null post marks this delta as a removal of the post at key.
        PacketDistributor.sendToPlayersInDimension(level,
            new AnimPostDeltaPacket(level.dimension().location(),
                key, null));
    }

    /** Push a drawer-open message; null never hits the wire. */
    public static void sendOpen(ServerPlayer p, AnimPostOpenPacket msg) {
        if (p == null || msg == null || p.connection == null) return;
        PacketDistributor.sendToPlayer(p, msg);
    }

    // ---- delivery triggers (bus) ----------------------------------

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent e) {
        // The player is checked to be a ServerPlayer before pushing the list.
        if (e.getEntity() instanceof ServerPlayer sp) sendList(sp);
    }

    @SubscribeEvent
    public static void onChangedDimension(PlayerEvent.PlayerChangedDimensionEvent e) {
        if (e.getEntity() instanceof ServerPlayer sp) sendList(sp);
    }

    @SubscribeEvent
    public static void onRespawn(PlayerEvent.PlayerRespawnEvent e) {
        if (e.getEntity() instanceof ServerPlayer sp) sendList(sp);
    }
}
