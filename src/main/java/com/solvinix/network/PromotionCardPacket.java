/*
 * Carries the promotion celebration card from server to client. The card holds from, to and next
 * grade names with colours and phases, progress counts, and two text lines. The encoder clips
 * strings and clamps num and total to at least 0 and steps to at least 1, and the decoder reads
 * fields back in constructor order.
 */
package com.solvinix.network;

import com.solvinix.client.hud.PromotionCard;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Server → client: the promotion celebration card. Kinds: 0 = NORMAL,
 *  1 = PHASE, 2 = ULTIMATE. Shown by [PromotionCard]. */
public record PromotionCardPacket(
        int kind,
        String fromName,
        int fromRgb,
        int fromPhase,
        String toName,
        int toRgb,
        int toPhase,
        int num,
        int total,
        int steps,
        String nextName,
        int nextRgb,
        String hint,
        String unlocks) implements CustomPacketPayload {

    public static final int NORMAL = 0;
    public static final int PHASE = 1;
    public static final int ULTIMATE = 2;

    private static final int MAX_NAME = 48;
    private static final int MAX_TEXT = 96;

    public static final Type<PromotionCardPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("ranks", "promotion_card"));

    /**
     * The decoder builds the record straight from reads inside the argument list, which works
     * because Java evaluates arguments left to right in field order.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, PromotionCardPacket> STREAM_CODEC =
            StreamCodec.of((buf, p) -> {
                // kind and both phases are written as single bytes and read back signed, so they
                // survive only within -128 to 127.
                buf.writeByte(p.kind());
                buf.writeUtf(clip(p.fromName(), MAX_NAME), MAX_NAME);
                buf.writeInt(p.fromRgb());
                buf.writeByte(p.fromPhase());
                buf.writeUtf(clip(p.toName(), MAX_NAME), MAX_NAME);
                buf.writeInt(p.toRgb());
                buf.writeByte(p.toPhase());
                buf.writeVarInt(Math.max(0, p.num()));
                buf.writeVarInt(Math.max(0, p.total()));
                // steps is forced to at least 1, so the receiver never gets zero or a negative
                // step count.
                buf.writeVarInt(Math.max(1, p.steps()));
                buf.writeUtf(clip(p.nextName(), MAX_NAME), MAX_NAME);
                buf.writeInt(p.nextRgb());
                buf.writeUtf(clip(p.hint(), MAX_TEXT), MAX_TEXT);
                buf.writeUtf(clip(p.unlocks(), MAX_TEXT), MAX_TEXT);
            }, buf -> new PromotionCardPacket(
                    buf.readByte(),
                    buf.readUtf(MAX_NAME), buf.readInt(), buf.readByte(),
                    buf.readUtf(MAX_NAME), buf.readInt(), buf.readByte(),
                    buf.readVarInt(), buf.readVarInt(), buf.readVarInt(),
                    buf.readUtf(MAX_NAME), buf.readInt(),
                    buf.readUtf(MAX_TEXT), buf.readUtf(MAX_TEXT)));

    /**
     * null becomes empty, and longer strings are cut to max so writeUtf never sees more than its
     * bound.
     */
    private static String clip(String s, int max) {
        if (s == null) return "";
        return s.length() > max ? s.substring(0, max) : s;
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * The card is shown from the game thread, not the network thread.
     */
    public static void handle(PromotionCardPacket msg, IPayloadContext ctx) {
        ctx.enqueueWork(() -> PromotionCard.show(msg));
    }
}
