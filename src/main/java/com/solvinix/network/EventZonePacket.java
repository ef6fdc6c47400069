/*
 * Sends one event zone from server to client, where the client zone renderer shows, updates or
 * removes it according to op. All fields are written in record order and read back in that same
 * order. After decoding, the three strings are never null, because a null kind, dim or title is
 * sent as an empty string. handle runs the apply on the client main thread.
 */
package com.solvinix.network;

import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * S→C : une zone d'evenement (op 0 = afficher / mettre a jour, op 1 = retirer).
 * <p>La zone est reperee par son id ; {@code kind} dit qui la dessine cote client (zone d'evenement,
 * balise de rallye, elements de foire), {@code title} porte son libelle.
 */
public record EventZonePacket(int op, UUID id, String kind, String dim, double x, double y, double z,
        double radius, int color, String title) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<EventZonePacket> TYPE = new CustomPacketPayload.Type<>(
            ResourceLocation.fromNamespaceAndPath("ranks", "event_zone"));

    public static final StreamCodec<RegistryFriendlyByteBuf, EventZonePacket> STREAM_CODEC = StreamCodec.of(
            (buf, v) -> {
                buf.writeVarInt(v.op()); buf.writeUUID(v.id());
                // A null string is replaced by "" here, so the client cannot tell a null field
                // from an empty one.
                buf.writeUtf(v.kind() == null ? "" : v.kind()); buf.writeUtf(v.dim() == null ? "" : v.dim());
                buf.writeDouble(v.x()); buf.writeDouble(v.y()); buf.writeDouble(v.z());
                // The colour goes as a fixed 4-byte int, so every bit, including a high alpha
                // byte, arrives unchanged.
                buf.writeDouble(v.radius()); buf.writeInt(v.color());
                buf.writeUtf(v.title() == null ? "" : v.title());
            },
            buf -> new EventZonePacket(buf.readVarInt(), buf.readUUID(), buf.readUtf(), buf.readUtf(),
                    buf.readDouble(), buf.readDouble(), buf.readDouble(),
                    buf.readDouble(), buf.readInt(), buf.readUtf()));

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }

    public static void handle(EventZonePacket msg, IPayloadContext ctx) {
        ctx.enqueueWork(() -> com.solvinix.client.fx.EventZoneClient.apply(msg));
    }
}
