package com.solvinix.network.town;

import com.solvinix.client.town.TownWarSigns;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** The war signs shown at a bourg's mast, server to client: the mast position
 *  as a packed long and a set of flag bits. */
public record BourgWarSignsPacket(int bourgId, long mastPos, byte flags) implements CustomPacketPayload {

    /** Flag bit: the oriflamme is shown. */
    public static final byte ORIFLAMME = 0x01;
    /** Flag bit: a white flag is shown. */
    public static final byte WHITE_FLAG = 0x02;

    /**
     * The mast position stays a raw packed long here and is not unpacked by the codec.
     */
    public static final CustomPacketPayload.Type<BourgWarSignsPacket> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("ranks", "bourg_war_signs"));

    public static final StreamCodec<RegistryFriendlyByteBuf, BourgWarSignsPacket> STREAM_CODEC =
            StreamCodec.of(
                    (buf, v) -> {
                        buf.writeInt(v.bourgId());
                        buf.writeLong(v.mastPos());
                        buf.writeByte(v.flags());
                    },
                    buf -> new BourgWarSignsPacket(buf.readInt(), buf.readLong(), buf.readByte()));

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(BourgWarSignsPacket msg, IPayloadContext ctx) {
        // Flags may combine; 0x03 shows both the oriflamme and the white flag.
        ctx.enqueueWork(() -> TownWarSigns.onSigns(msg));
    }
}
