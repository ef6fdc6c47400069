/*
 * Sends a bourg's pile levels at a block position from server to client, one byte per pile kind.
 * The wire form is four ints followed by exactly KINDS bytes. The reader clamps each byte to 0..4
 * and hands the packet to BourgStockReceiver on the main game thread.
 */
package com.solvinix.network.town;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Server → client: a bourg's pile levels at a position, one level per kind. */
public record BourgPilesPacket(int bourgId, int x, int y, int z, byte[] levels)
        implements CustomPacketPayload {

    /** Pile kinds, indexing the levels array. */
    public static final int WOOD = 0, SHEAVES = 1, WOOL = 2, FISH = 3,
            HONEY = 4, STONE = 5, BREAD = 6, KINDS = 7;

    /**
     * Returns 0 when levels is null or the index is out of range, so level(9) on a 7-byte array
     * gives 0.
     */
    public int level(int pile) {
        return levels != null && pile >= 0 && pile < levels.length ? levels[pile] : 0;
    }

    public static final Type<BourgPilesPacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("ranks", "bourg_piles"));

    public static final StreamCodec<RegistryFriendlyByteBuf, BourgPilesPacket> STREAM_CODEC =
            StreamCodec.of((buf, v) -> {
                buf.writeInt(v.bourgId());
                buf.writeInt(v.x());
                buf.writeInt(v.y());
                buf.writeInt(v.z());
                // always KINDS bytes; missing levels go out as 0
                for (int i = 0; i < KINDS; i++) {
                    // A shorter array is padded with zeros, so [2, 3] sends 2, 3, 0, 0, 0, 0, 0.
                    // Entries past KINDS in a longer array are not sent.
                    buf.writeByte(v.levels() != null && i < v.levels().length ? v.levels()[i] : 0);
                }
            }, buf -> {
                // Declarators are evaluated left to right, so the ints are read as bourg id, x, y,
                // z, matching the write order.
                int id = buf.readInt(), x = buf.readInt(), y = buf.readInt(), z = buf.readInt();
                byte[] l = new byte[KINDS];
                // levels are clamped to 0..4
                for (int i = 0; i < KINDS; i++) l[i] = (byte) Math.max(0, Math.min(4, buf.readByte()));
                return new BourgPilesPacket(id, x, y, z, l);
            });

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }

    public static void handle(BourgPilesPacket msg, IPayloadContext ctx) {
        ctx.enqueueWork(() -> BourgStockReceiver.get().onPiles(msg));
    }
}
