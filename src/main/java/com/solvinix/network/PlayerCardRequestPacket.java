package com.solvinix.network;

import com.solvinix.Ranks;
import com.solvinix.data.PlayerRankData;
import com.solvinix.data.RanksDatabase;
import com.solvinix.persona.PersonaService;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Client → server: "show me the full card for that player".
 *
 *  The server only answers for players that have stored data. Requests are rate limited:
 *  each client gets a small budget per window and the excess is ignored. */
public record PlayerCardRequestPacket(UUID target) implements CustomPacketPayload {
    public static final Type<PlayerCardRequestPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("ranks", "player_card_request"));
    public static final StreamCodec<RegistryFriendlyByteBuf, PlayerCardRequestPacket> STREAM_CODEC =
            StreamCodec.of((buf, v) -> buf.writeUUID(v.target()),
                    buf -> new PlayerCardRequestPacket(buf.readUUID()));

    // At most MAX_PER_WINDOW requests per WINDOW_MS per client.
    private static final int WINDOW_MS = 10_000;
    private static final int MAX_PER_WINDOW = 20;
    private static final Map<UUID, long[]> RATE = new ConcurrentHashMap<>();

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(PlayerCardRequestPacket msg, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            ServerPlayer player = (ServerPlayer) ctx.player();

            long now = System.currentTimeMillis();
            // r[0] is the window start and r[1] the count in it. The window is fixed, not sliding.
            // At 20 per 10 s, the 21st request within 10 s of the first is dropped, and the count
            // resets on the first request after that.
            long[] r = RATE.computeIfAbsent(player.getUUID(), k -> new long[]{now, 0});
            if (now - r[0] > WINDOW_MS) {
                r[0] = now;
                r[1] = 0;
            }
            // The limit is checked before any database lookup, so a dropped request costs no load.
            if (++r[1] > MAX_PER_WINDOW) return;
            // Expired entries are pruned only once more than 512 clients are tracked, and only on
            // an accepted request.
            if (RATE.size() > 512)
                RATE.entrySet().removeIf(e -> now - e.getValue()[0] > WINDOW_MS);

            RanksDatabase db = Ranks.getDatabase();
            PlayerRankData data = db != null ? db.loadOffline(msg.target()) : null;

            if (data == null) return; // unknown target — nothing to send back

            PacketDistributor.sendToPlayer(player,
                    PlayerCardPacket.build(msg.target(), data, player.server));
            // Also send the target's persona.
            PersonaService.sendTo(player, msg.target());
        });
    }
}
