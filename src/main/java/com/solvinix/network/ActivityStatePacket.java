/*
 * Server-to-client update of one entity's activity: its entity id, animation state, flag bits and
 * an optional packed target position. A presence boolean comes before the position, so an absent
 * position costs one byte instead of eight. handle applies the decoded values through the client
 * activity code on the main thread.
 */
package com.solvinix.network;

import com.solvinix.client.ActivityClient;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Transmet l'activite d'une entite au client : l'etat d'animation, les flags et un
 * eventuel point-cible (pos != Long.MIN_VALUE).
 */
public record ActivityStatePacket(int entityId, int state, int flags, long pos)
        implements CustomPacketPayload {

    /** Sentinelle "aucun point-cible" (Long.MIN_VALUE = 0x8000...). */
    public static final long NO_POS = Long.MIN_VALUE;

    public static final CustomPacketPayload.Type<ActivityStatePacket> TYPE =
            new CustomPacketPayload.Type<>(
                    ResourceLocation.fromNamespaceAndPath("ranks", "activity_state"));

    public static final StreamCodec<RegistryFriendlyByteBuf, ActivityStatePacket> STREAM_CODEC =
            StreamCodec.of(
                    (buf, v) -> {
                        buf.writeVarInt(v.entityId());
                        // The state and flags are cut to their low 8 bits here and read back
                        // unsigned as 0..255.
                        buf.writeByte(v.state());
                        buf.writeByte(v.flags());
                        // Only the exact NO_POS value counts as absent, so any other long,
                        // including 0, is written out.
                        boolean has = v.pos() != NO_POS;
                        buf.writeBoolean(has);
                        if (has) buf.writeLong(v.pos());
                    },
                    buf -> {
                        int id = buf.readVarInt();
                        int state = buf.readUnsignedByte();
                        int flags = buf.readUnsignedByte();
                        // A false presence flag rebuilds NO_POS, so the absent case comes through
                        // the round trip unchanged.
                        long pos = buf.readBoolean() ? buf.readLong() : NO_POS;
                        return new ActivityStatePacket(id, state, flags, pos);
                    }
            );

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }

    public static void handle(ActivityStatePacket msg, IPayloadContext ctx) {
        ctx.enqueueWork(() -> ActivityClient.apply(msg.entityId(), msg.state(), msg.flags(), msg.pos()));
    }
}
