/*
 * Sends a batch of POI upserts for one bourg, to be applied from effectiveTick onward. The codec
 * writes the id, then the list through PoiEntry, then the tick as a varlong, and clamps negative
 * ticks to 0. handle defers the packet to TownSimReceiver.get().onPoiDelta through the context's
 * work queue.
 */
package com.solvinix.network.town;

import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * POI upserts for one bourg, effective from {@code effectiveTick}.
 */
public record BourgPoiDeltaPacket(int bourgId, List<PoiEntry> upserts, long effectiveTick)
        implements CustomPacketPayload {

    public static final Type<BourgPoiDeltaPacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("ranks", "bourg_poi_delta"));
    public static final StreamCodec<RegistryFriendlyByteBuf, BourgPoiDeltaPacket> STREAM_CODEC =
            StreamCodec.of(BourgPoiDeltaPacket::encode, BourgPoiDeltaPacket::decode);

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }

    private static BourgPoiDeltaPacket decode(RegistryFriendlyByteBuf buf) {
        // Java evaluates arguments left to right, so the reads happen in wire order: id, list,
        // tick.
        return new BourgPoiDeltaPacket(buf.readInt(), PoiEntry.readList(buf), buf.readVarLong());
    }

    private static void encode(RegistryFriendlyByteBuf buf, BourgPoiDeltaPacket p) {
        buf.writeInt(p.bourgId());
        PoiEntry.writeList(buf, p.upserts());
        // A negative varlong would take the full ten bytes, so ticks below zero are sent as 0.
        buf.writeVarLong(Math.max(0, p.effectiveTick()));
    }

    public static void handle(BourgPoiDeltaPacket msg, IPayloadContext ctx) {
        ctx.enqueueWork(() -> TownSimReceiver.get().onPoiDelta(msg));
    }
}
