/*
 * Carries a server-to-client greeting: the encoder writes the bourg id, the figure byte and the
 * visitor name in that order, the decoder reads them back in the same order, and handle passes the
 * packet to TownNet.onGreet on the client's main thread.
 */
package com.solvinix.network.town;

import com.solvinix.client.town.TownNet;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Server → client : une figurine {@code figId} du bourg salue un visiteur
 * ({@code visitorName} ≤ 16). Chemin : {@link TownNet}.
 */
public record BourgGreetPacket(int bourgId, byte figId, String visitorName) implements CustomPacketPayload {

    public static final int NAME_MAX = 16;

    public static final Type<BourgGreetPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("ranks", "bourg_greet"));

    public static final StreamCodec<RegistryFriendlyByteBuf, BourgGreetPacket> STREAM_CODEC = StreamCodec.of(
            (buf, v) -> {
                buf.writeInt(v.bourgId());
                buf.writeByte(v.figId());
                // The name goes through TownFigure.clip first because writeUtf throws on a string
                // longer than its maximum of NAME_MAX characters; the reader uses the same bound.
                buf.writeUtf(TownFigure.clip(v.visitorName(), NAME_MAX), NAME_MAX);
            },
            buf -> new BourgGreetPacket(buf.readInt(), buf.readByte(), buf.readUtf(NAME_MAX))
    );

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }

    public static void handle(BourgGreetPacket msg, IPayloadContext ctx) {
        ctx.enqueueWork(() -> TownNet.onGreet(msg));
    }
}
