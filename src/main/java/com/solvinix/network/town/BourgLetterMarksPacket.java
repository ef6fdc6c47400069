/*
 * Sends one bourg's letter marks from server to client as pairs of figure id and kind, where kind
 * is OFFER or RECIPIENT. The encoder writes a one-byte count and then at most MAX pairs. The
 * decoder rejects a count above MAX before reading any pair, then hands an unmodifiable list to
 * TownLetterReceiver on the main game thread.
 */
package com.solvinix.network.town;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Server → client: letter marks (offer or recipient) on a bourg's figures. */
public record BourgLetterMarksPacket(int bourgId, List<Mark> marks)
        implements CustomPacketPayload {

    public static final byte OFFER = 0, RECIPIENT = 1;

    public static final int MAX = 32;

    public static final Type<BourgLetterMarksPacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("ranks", "bourg_letter_marks"));

    public record Mark(byte figId, byte kind) {}

    public static final StreamCodec<RegistryFriendlyByteBuf, BourgLetterMarksPacket> STREAM_CODEC =
            StreamCodec.of((buf, v) -> {
                buf.writeInt(v.bourgId());
                // A null list is sent as zero marks, and marks past the first MAX are not sent, so
                // 40 marks go out as the first 32.
                List<Mark> m = v.marks() == null ? List.of() : v.marks();
                int n = Math.min(MAX, m.size());
                buf.writeByte(n);
                for (int i = 0; i < n; i++) {
                    buf.writeByte(m.get(i).figId());
                    buf.writeByte(m.get(i).kind());
                }
            }, buf -> {
                int id = buf.readInt();
                // The count is read unsigned, so it can be 0..255. Any value above MAX throws
                // instead of allocating and reading that many pairs.
                int n = buf.readUnsignedByte();
                if (n > MAX) throw new IllegalArgumentException("Too many letter marks: " + n);
                List<Mark> m = new ArrayList<>(n);
                for (int i = 0; i < n; i++) {
                    m.add(new Mark(buf.readByte(), buf.readByte()));
                }
                // List.copyOf hands the receiver an unmodifiable list.
                return new BourgLetterMarksPacket(id, List.copyOf(m));
            });

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }

    public static void handle(BourgLetterMarksPacket msg, IPayloadContext ctx) {
        ctx.enqueueWork(() -> TownLetterReceiver.get().onMarks(msg));
    }
}
