/*
 * Sends a bourg's guest list to the client as an int bourg id followed by a list whose wire format
 * belongs entirely to GuestInfo.writeList and GuestInfo.readList, so those two must stay paired.
 * handle passes the decoded record to TownNet.onGuests on the main thread.
 */
package com.solvinix.network.town;

import com.solvinix.client.town.TownNet;

import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Server → client : la liste des invités d'un bourg. Chemin : {@link TownNet}.
 */
public record BourgGuestsPacket(int bourgId, List<GuestInfo> guests) implements CustomPacketPayload {

    public static final Type<BourgGuestsPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("ranks", "bourg_guests"));

    public static final StreamCodec<RegistryFriendlyByteBuf, BourgGuestsPacket> STREAM_CODEC = StreamCodec.of(
            (buf, v) -> {
                buf.writeInt(v.bourgId());
                // Whatever bounds the list gets come from GuestInfo; this codec adds none of its
                // own.
                GuestInfo.writeList(buf, v.guests());
            },
            buf -> new BourgGuestsPacket(buf.readInt(), GuestInfo.readList(buf))
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(BourgGuestsPacket msg, IPayloadContext ctx) {
        ctx.enqueueWork(() -> TownNet.onGuests(msg));
    }
}
