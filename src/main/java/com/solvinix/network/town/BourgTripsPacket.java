/*
 * Sends the figures of one bourg's NPCs, with the server tick of the send, from server to client
 * as an int id, a VarLong tick and a figure list capped at 128 by TownFigure's list codec; handle
 * forwards the decoded packet to TownNet.onTrips on the main thread.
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
 * <b>Serveur → client</b> — les figurines des PNJ d'un bourg, avec le tick
 * serveur de l'envoi. Transmises à {@code TownNet}.
 */
public record BourgTripsPacket(
        int bourgId,
        long serverTick,
        List<TownFigure> figures
) implements CustomPacketPayload {

    /** Taille d'un segment d'envoi, sous la borne de 128 figurines du codec. */
    public static final int SEND_CHUNK = 64;

    public static final Type<BourgTripsPacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("ranks", "bourg_trips"));

    public static final StreamCodec<RegistryFriendlyByteBuf, BourgTripsPacket> STREAM_CODEC =
            StreamCodec.of(
                    (RegistryFriendlyByteBuf b, BourgTripsPacket v) -> {
                        b.writeInt(v.bourgId);
                        b.writeVarLong(v.serverTick);
                        // The same limit of 128 is given to writeList and readList and must stay
                        // equal on both sides; SEND_CHUNK, at 64, sits below it.
                        TownFigure.writeList(b, v.figures, 128);
                    },
                    b -> new BourgTripsPacket(b.readInt(), b.readVarLong(),
                            TownFigure.readList(b, 128)));

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(BourgTripsPacket msg, IPayloadContext ctx) {
        ctx.enqueueWork(() -> TownNet.onTrips(msg));
    }
}
