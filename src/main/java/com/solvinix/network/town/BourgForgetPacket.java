package com.solvinix.network.town;

import com.solvinix.client.town.TownNet;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Server -> client: forget a bourg's retained data, or every bourg's when
 * {@code bourgId} is {@link #ALL}. Handled by {@link TownNet#onForget}.
 */
public record BourgForgetPacket(int bourgId) implements CustomPacketPayload {

    /** bourgId value that addresses every bourg. */
    public static final int ALL = -1;

    public static final Type<BourgForgetPacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("ranks", "bourg_forget"));

    /**
     * The id goes as a fixed four-byte INT, so ALL (-1) is carried like any other id.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, BourgForgetPacket> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.INT, BourgForgetPacket::bourgId,
                    BourgForgetPacket::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * The work runs on the main thread, and TownNet.onForget handles both a single id and ALL.
     */
    public static void handle(BourgForgetPacket msg, IPayloadContext ctx) {
        ctx.enqueueWork(() -> TownNet.onForget(msg));
    }
}
