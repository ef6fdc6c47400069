/*
 * Handles one player's QUERY, TPA or TPAHERE request about another player. Invalid requests and
 * requests over the per-player rate limit are dropped without a reply. Any other request gets a
 * PlayerActionStatePacket built for the sender. TPA and TPAHERE replies carry a refused result
 * with a message, and the sender also gets an error toast.
 */
package com.solvinix.network;

import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Action d'un joueur sur un autre joueur (QUERY, TPA, TPAHERE). Le serveur
 * repond toujours par un {@link PlayerActionStatePacket}.
 */
public record PlayerActionPacket(UUID target, int action) implements CustomPacketPayload {
    public static final int QUERY = 0;
    public static final int TPA = 1;
    public static final int TPAHERE = 2;

    public static final Type<PlayerActionPacket> TYPE =
        new Type<>(ResourceLocation.fromNamespaceAndPath("ranks", "player_action"));

    public static final StreamCodec<RegistryFriendlyByteBuf, PlayerActionPacket> STREAM_CODEC =
        StreamCodec.of(
            (buf, v) -> { buf.writeUUID(v.target()); buf.writeByte(v.action()); },
            buf -> new PlayerActionPacket(buf.readUUID(), buf.readByte())
        );

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }

    /** Fenêtre fixe anti-flood : au plus N actions / 2 s par joueur. */
    private static final long WINDOW_MS = 2000L;
    private static final int MAX_PER_WINDOW = 8;
    /**
     * Maps each player UUID to an array of [window start ms, count in window]. The map is static,
     * so it is shared by every connection and lives for the whole process.
     */
    private static final java.util.Map<UUID, long[]> RATE = new java.util.concurrent.ConcurrentHashMap<>();

    public static void handle(PlayerActionPacket msg, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            if (!(ctx.player() instanceof ServerPlayer player)) return;
            // Out-of-range actions and null targets are dropped before they count against the rate
            // limit.
            if (msg.action() < QUERY || msg.action() > TPAHERE || msg.target() == null) return;

            // Rate-limit par joueur.
            long now = System.currentTimeMillis();
            long[] r = RATE.computeIfAbsent(player.getUUID(), k -> new long[]{now, 0});
            // This is a fixed window, not a sliding one. With a window start at t=0, actions 1-8
            // before t=2000 pass, the 9th is dropped, and the first action after t=2000 starts a
            // new count at 1.
            if (now - r[0] > WINDOW_MS) { r[0] = now; r[1] = 0; }
            if (++r[1] > MAX_PER_WINDOW) return; // ignoré silencieusement (anti-flood)
            // Once more than 512 players are tracked, entries whose window has already expired are
            // removed, which bounds the map's growth.
            if (RATE.size() > 512) RATE.entrySet().removeIf(e -> now - e.getValue()[0] > WINDOW_MS);

            int result = PlayerActionStatePacket.RESULT_NONE;
            String text = "";
            // A QUERY skips this branch and replies with RESULT_NONE and empty text, so it only
            // refreshes the client's state.
            if (msg.action() != QUERY) {
                boolean here = msg.action() == TPAHERE;
                ServerPlayer target = player.server.getPlayerList().getPlayer(msg.target());
                String name = target != null
                    && com.solvinix.moderation.VanishService.visibleTo(player, target.getUUID())
                    ? target.getName().getString() : "ce joueur";
                String err = "Les demandes de teleportation sont desactivees.";
                if (err == null) {
                    result = PlayerActionStatePacket.RESULT_OK;
                    text = "Demande envoyee a " + name + " (60 s)";
                } else {
                    result = PlayerActionStatePacket.RESULT_REFUSED;
                    text = err;
                    com.solvinix.social.SocialToasts.error(player, "Teleportation refusee", err);
                }
            }
            // Every request that gets past the checks receives a fresh state snapshot, including
            // the outcome and text set above.
            PacketDistributor.sendToPlayer(player,
                PlayerActionStatePacket.build(player, msg.target(), result, text));
        });
    }
}
