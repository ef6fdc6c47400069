/*
 * Sends a timestamped batch of figure intents for one bourg. The encoder writes the bourg id, the
 * tick and the list through Intent.writeList, and the decoder mirrors this with Intent.readList.
 * handle passes the result to the onIntents method of the TownSimReceiver instance on the main
 * thread.
 */
package com.solvinix.network.town;

import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Lot d'intents des figurines d'un bourg, horodaté par {@code serverTick} (jamais négatif sur le fil).
 * Chemin : {@code TownSimReceiver#onIntents}.
 */
public record BourgIntentsPacket(int bourgId, long serverTick, List<Intent> intents) implements CustomPacketPayload {

    public static final Type<BourgIntentsPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("ranks", "bourg_intents"));

    public static final StreamCodec<RegistryFriendlyByteBuf, BourgIntentsPacket> STREAM_CODEC = StreamCodec.of(
            (buf, v) -> {
                buf.writeInt(v.bourgId());
                // A negative tick is sent as 0; the decoder does not clamp, so the guarantee holds
                // only for packets this encoder produced.
                buf.writeVarLong(Math.max(0L, v.serverTick()));
                Intent.writeList(buf, v.intents());
            },
            buf -> new BourgIntentsPacket(buf.readInt(), buf.readVarLong(),
                    Intent.readList(buf))
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(BourgIntentsPacket msg, IPayloadContext ctx) {
        ctx.enqueueWork(() -> TownSimReceiver.get().onIntents(msg));
    }
}
