/*
 * Sends one capital action from a client to the server: an action byte from REFRESH to TOGGLE, the
 * target village id and an optional name. The codec writes the three fields and reads them back in
 * the same order, clipping the name to TEXT_MAX on encode. handle forwards the packet to
 * TownCapital.handle on the server thread for the sending player.
 */
package com.solvinix.network.town;

import com.solvinix.town.TownCapital;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** An action on the capital, client to server. {@code bourgId} names the
 *  village acted on; {@code text} carries a name where the action needs one. */
public record CapitalActionPacket(byte action, int bourgId, String text) implements CustomPacketPayload {

    /** Sync back, no mutation. */
    public static final byte REFRESH = 0;
    public static final byte RENAME = 1;
    public static final byte ADD = 2;
    public static final byte REMOVE = 3;
    public static final byte MAIN = 4;
    public static final byte TOGGLE = 5;

    public static final int TEXT_MAX = 32;

    public static final CustomPacketPayload.Type<CapitalActionPacket> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("ranks", "capital_action"));

    public static final StreamCodec<RegistryFriendlyByteBuf, CapitalActionPacket> STREAM_CODEC =
            StreamCodec.of(
                    (buf, v) -> {
                        buf.writeByte(v.action());
                        buf.writeInt(v.bourgId());
                        // Clipping before writeUtf stops names longer than TEXT_MAX from failing
                        // the encode; the decoder's readUtf uses the same cap.
                        buf.writeUtf(TownFigure.clip(v.text(), TEXT_MAX), TEXT_MAX);
                    },
                    buf -> new CapitalActionPacket(buf.readByte(), buf.readInt(), buf.readUtf(TEXT_MAX)));

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(CapitalActionPacket msg, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            Player player = ctx.player();
            // The packet is passed on only with a ServerPlayer, so it does nothing when handled
            // without one.
            if (player instanceof ServerPlayer p) {
                TownCapital.handle(p, msg);
            }
        });
    }
}
