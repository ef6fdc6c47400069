/*
 * Carries one action request on a bourg's register from a player to the server: an action code, a
 * long argument and a text of at most TEXT_MAX characters. handle defers the work through the
 * context's queue and passes the packet to TownRegister.handle only when the context player is a
 * ServerPlayer. The codec sends id, action, arg and text in that order.
 */
package com.solvinix.network.town;

import com.solvinix.town.TownRegister;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * One action on a bourg's register, with a numeric argument and a short text.  Handled only
 * when sent by a server-side player.
 */
public record BourgRegisterActionPacket(int bourgId, byte action, long arg, String text)
        implements CustomPacketPayload {

    /**
     * Action codes. Decode does not range-check the byte, so TownRegister.handle receives whatever
     * value arrives.
     */
    public static final byte OPEN = 0;
    public static final byte REMOTE = 1;
    public static final byte MAP = 2;
    public static final byte MINE = 3;
    public static final byte ECHEVIN_ADD = 4;
    public static final byte ECHEVIN_REMOVE = 5;
    public static final byte INAUG_NOW = 6;
    public static final byte INAUG_AT = 7;
    public static final byte SEEN = 8;
    public static final byte REFRESH = 9;

    public static final int TEXT_MAX = 32;

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(BourgRegisterActionPacket msg, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            // The instanceof test skips the call when the context has no ServerPlayer, for example
            // on the client side.
            if (ctx.player() instanceof ServerPlayer p) TownRegister.handle(p, msg);
        });
    }

    private static BourgRegisterActionPacket decode(RegistryFriendlyByteBuf buf) {
        // The text is read with the same TEXT_MAX limit that encode uses, and readUtf throws on
        // longer strings.
        return new BourgRegisterActionPacket(buf.readInt(), buf.readByte(), buf.readLong(),
                buf.readUtf(TEXT_MAX));
    }

    /**
     * The id ranks:bourg_register_action routes this payload.
     */
    public static final Type<BourgRegisterActionPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("ranks", "bourg_register_action"));
    private static void encode(RegistryFriendlyByteBuf buf, BourgRegisterActionPacket p) {
        buf.writeInt(p.bourgId());
        buf.writeByte(p.action());
        buf.writeLong(p.arg());
        // The text is passed through TownFigure.clip before writeUtf, which rejects strings over
        // TEXT_MAX.
        buf.writeUtf(TownFigure.clip(p.text(), TEXT_MAX), TEXT_MAX);
    }

    public static final StreamCodec<RegistryFriendlyByteBuf, BourgRegisterActionPacket> STREAM_CODEC =
            StreamCodec.of(BourgRegisterActionPacket::encode, BourgRegisterActionPacket::decode);
}
