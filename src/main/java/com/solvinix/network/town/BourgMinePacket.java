/*
 * Carries up to MAX village rows for the mining tab from server to client, together with a full
 * flag that is sent as is. Each Entry is written field by field in declaration order. Every string
 * first passes through TownFigure.clip with its cap and is then written under the same cap that
 * the reader gives readUtf. The decoder refuses a row count above MAX, builds an unmodifiable
 * list, and passes the packet to TownNet.onMine on the main game thread.
 */
package com.solvinix.network.town;

import com.solvinix.client.town.TownNet;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Server → client: up to MAX village rows for the mining tab. */
public record BourgMinePacket(boolean full, List<Entry> villages) implements CustomPacketPayload {

    /**
     * The row count travels as a single unsigned byte, so MAX has to stay at or below 255 for the
     * count and the read-side check to agree.
     */
    public static final int MAX = 8;
    /**
     * Length caps for the string fields. Writer and reader share each constant, so changing one
     * changes both ends, and readUtf refuses a longer string.
     */
    public static final int NAME_MAX = 32, DIM_MAX = 64;
    public static final int TEXT_MAX = 96, SHORT_MAX = 40;

    public static final Type<BourgMinePacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("ranks", "bourg_mine"));

    /** One village row. */
    public record Entry(int id, String name, String dim, BlockPos pos,
                        byte role,
                        String tier, short settled, short capacity, short unread,
                        String state, String last, String reserve) {}

    public static final StreamCodec<RegistryFriendlyByteBuf, BourgMinePacket> STREAM_CODEC =
            StreamCodec.of((buf, v) -> {
                buf.writeBoolean(v.full());
                List<Entry> l = v.villages() == null ? List.of() : v.villages();
                // A null list becomes empty, and rows past the first MAX are not sent, so 10
                // villages go out as 8.
                int n = Math.min(MAX, l.size());
                buf.writeByte(n);
                for (int i = 0; i < n; i++) {
                    Entry e = l.get(i);
                    buf.writeInt(e.id());
                    buf.writeUtf(TownFigure.clip(e.name(), NAME_MAX), NAME_MAX);
                    buf.writeUtf(TownFigure.clip(e.dim(), DIM_MAX), DIM_MAX);
                    // a missing position goes out as ZERO
                    buf.writeBlockPos(e.pos() == null ? BlockPos.ZERO : e.pos());
                    // role, tier, the three counts and the three texts follow name, dim and pos in
                    // exactly this order. The buffer carries no field tags, so the reader depends
                    // on the order alone.
                    buf.writeByte(e.role());
                    buf.writeUtf(TownFigure.clip(e.tier(), SHORT_MAX), SHORT_MAX);
                    buf.writeShort(e.settled());
                    buf.writeShort(e.capacity());
                    buf.writeShort(e.unread());
                    buf.writeUtf(TownFigure.clip(e.state(), TEXT_MAX), TEXT_MAX);
                    buf.writeUtf(TownFigure.clip(e.last(),  TEXT_MAX), TEXT_MAX);
                    buf.writeUtf(TownFigure.clip(e.reserve(), TEXT_MAX), TEXT_MAX);
                }
            }, buf -> {
                boolean full = buf.readBoolean();
                int n = buf.readUnsignedByte();
                // The count is an unsigned byte, and anything above MAX means a malformed packet,
                // so decoding stops with an exception.
                if (n > MAX) throw new IllegalArgumentException("Too many villages: " + n);
                List<Entry> out = new ArrayList<>(n);
                for (int i = 0; i < n; i++) {
                    // Java evaluates constructor arguments left to right, so these reads consume
                    // the fields in the order the writer sent them.
                    out.add(new Entry(buf.readInt(), buf.readUtf(NAME_MAX), buf.readUtf(DIM_MAX),
                            buf.readBlockPos(), buf.readByte(), buf.readUtf(SHORT_MAX),
                            buf.readShort(), buf.readShort(), buf.readShort(),
                            buf.readUtf(TEXT_MAX), buf.readUtf(TEXT_MAX), buf.readUtf(TEXT_MAX)));
                }
                return new BourgMinePacket(full, List.copyOf(out));
            });

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }

    public static void handle(BourgMinePacket msg, IPayloadContext ctx) {
        ctx.enqueueWork(() -> TownNet.onMine(msg));
    }
}
