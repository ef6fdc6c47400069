/*
 * Carries a newly granted travel stamp from server to client, along with the player's discovered
 * and discoverable place counts and, for a Belvédère place, its column id. The server builds it
 * with `of` from the place and its stamp. The codec writes the stamp view first, then the two
 * counts, then the column id, and decoding reads them back in that same order. On the client,
 * `handle` passes the whole packet to `TravelLogClient.onStamp` on the main thread.
 */
package com.solvinix.network;

import com.solvinix.client.TravelLogClient;
import com.solvinix.data.TravelLog;
import com.solvinix.data.TravelPlace;
import com.solvinix.events.TravelGradient;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Découverte d'un lieu : le tampon obtenu, le compteur découverts / découvrables,
 * et l'id de colonne quand le lieu est un Belvédère (vide sinon).
 */
public record StampGrantedPacket(TravelLogSyncPacket.StampView stamp,
                                 int discovered, int discoverable,
                                 String colId) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<StampGrantedPacket> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("ranks", "stamp_granted"));

    public static final StreamCodec<RegistryFriendlyByteBuf, StampGrantedPacket> STREAM_CODEC =
            StreamCodec.of((buf, p) -> {
                TravelLogSyncPacket.StampView.write(buf, p.stamp());
                // Negative counts are clamped to zero, so the client only ever decodes
                // non-negative totals.
                buf.writeVarInt(Math.max(0, p.discovered()));
                buf.writeVarInt(Math.max(0, p.discoverable()));
                // A null column id goes out as an empty string. The 32-character limit must match
                // `readUtf(32)` on decode; a longer id makes the encoder throw.
                buf.writeUtf(p.colId() == null ? "" : p.colId(), 32);
            }, buf -> new StampGrantedPacket(TravelLogSyncPacket.StampView.read(buf),
                    buf.readVarInt(), buf.readVarInt(), buf.readUtf(32)));

    /** Construit le paquet pour un lieu fraîchement tamponné. */
    public static StampGrantedPacket of(TravelPlace place, TravelLog.Stamp stamp,
                                        int discovered, int discoverable) {
        // Only Belvédère places get a column id, derived from the place id through
        // `TravelGradient.columnId`; every other place sends an empty string.
        return new StampGrantedPacket(TravelLogSyncPacket.StampView.of(place.placeId(), stamp, place),
                discovered, discoverable,
                place.isBelvedere() ? TravelGradient.columnId(place.placeId()) : "");
    }

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }

    public static void handle(StampGrantedPacket msg, IPayloadContext ctx) {
        ctx.enqueueWork(() -> TravelLogClient.onStamp(msg));
    }
}
