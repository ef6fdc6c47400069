/*
 * Carries a player's evening proposal from client to server and reports the outcome back to that
 * player. The codec writes four length-capped strings and a varint slot in a fixed order, and the
 * reader must consume them in the same order with the same caps. On the server thread, handle
 * applies a per-player three-second cooldown held in a shared static map. It then passes the
 * fields to SoireeService.propose, whose returned string is empty on success and otherwise is the
 * refusal text. That text reaches the player twice, as a toast and as a chat line.
 */
package com.solvinix.network;

import com.solvinix.events.ritual.SoireeService;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * C→S : un joueur propose une soirée ; le serveur la transmet au staff via {@link SoireeService#propose}
 * et informe le joueur du résultat (toast + message).
 */
public record ProposeSoireePacket(String title, String placeKey, String soirType, String content,
        int slot) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<ProposeSoireePacket> TYPE = new CustomPacketPayload.Type<>(
            ResourceLocation.fromNamespaceAndPath("ranks", "propose_soiree"));

    /**
     * Field order and caps here must match the reader below exactly. The caps are identical on
     * both sides (64, 64, 16, 16), so a string the writer accepts can always be read back.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ProposeSoireePacket> STREAM_CODEC = StreamCodec.of(
            (buf, v) -> {
                buf.writeUtf(v.title(), 64);
                buf.writeUtf(v.placeKey(), 64);
                buf.writeUtf(v.soirType(), 16);
                buf.writeUtf(v.content(), 16);
                buf.writeVarInt(v.slot());
            },
            buf -> new ProposeSoireePacket(buf.readUtf(64), buf.readUtf(64), buf.readUtf(16), buf.readUtf(16),
                    buf.readVarInt()));

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }

    /** Anti-flood : 1 proposition / 3 s par joueur. */
    private static final java.util.Map<java.util.UUID, Long> LAST = new java.util.HashMap<>();

    public static void handle(ProposeSoireePacket msg, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            if (!(ctx.player() instanceof ServerPlayer p)) return;
            // Wall-clock milliseconds are used. A second proposal 2999 ms after the first is
            // dropped without any toast or message, while one at 3000 ms goes through.
            long now = System.currentTimeMillis();
            Long last = LAST.get(p.getUUID());
            if (last != null && now - last < 3000L) return;   // anti-flood
            // Bounds the map: once it holds more than 512 players it is emptied entirely, which
            // also lifts every pending cooldown. This only happens when a request has passed the
            // cooldown check.
            if (LAST.size() > 512) LAST.clear();
            // The timestamp is stored before proposing, so a refused proposal still starts the
            // three-second cooldown.
            LAST.put(p.getUUID(), now);
            String err = SoireeService.propose(p, msg.title(), msg.placeKey(), msg.soirType(), msg.content(), msg.slot());
            // An empty return means accepted; any other text is the refusal reason and is shown as
            // is.
            boolean ok = err.isEmpty();
            String line = ok ? "Proposition envoyee au staff : tu seras prevenu des sa validation." : err;
            // One colour (green for accepted, red for refused) drives both the toast title and its
            // accent.
            int rgb = ok ? 0x7FE0A0 : 0xE05A5A;
            // The toast lasts 140 ticks, which is 7 seconds at 20 ticks per second.
            com.solvinix.api.fx.RanksPopups.toast(p, com.solvinix.api.fx.RanksPopups.Toast.of(com.solvinix.api.fx.RanksPopups.itemIcon("minecraft:lantern"),
                    net.minecraft.network.chat.Component.literal(ok ? "Soir propose !" : "Proposition refusee")
                            .withStyle(s -> s.withColor(rgb)),
                    net.minecraft.network.chat.Component.literal(line).withStyle(s -> s.withColor(0xAAB3C2)), rgb).ticks(140));
            p.sendSystemMessage(net.minecraft.network.chat.Component.literal("[Soir des joueurs] ")
                    .withStyle(s -> s.withColor(0xC890FF))
                    .append(net.minecraft.network.chat.Component.literal(line)
                            .withStyle(s -> s.withColor(ok ? 0xAAB3C2 : 0xE05A5A))));
        });
    }
}
