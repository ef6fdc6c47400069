/*
 * Carries an invitation between two bourgs: two int ids, three length-bounded strings, the hearts
 * byte and a long expiry travel in that fixed order. handle passes the decoded record to the
 * onInvite method of the TownRelationReceiver instance on the main thread.
 */
package com.solvinix.network.town;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Invitation du bourg {@code fromBourgId} vers le bourg {@code toBourgId} (noms ≤ 32,
 * propriétaire ≤ 16) ; {@code hearts} est borné à 0..5 au décodage.
 * Chemin : {@code TownRelationReceiver#onInvite}.
 */
public record BourgInvitePacket(int fromBourgId, int toBourgId, String fromName, String fromOwner,
                                String toName, byte hearts, long expiresAt)
        implements CustomPacketPayload {

    public static final int NAME_MAX = 32;
    public static final int OWNER_MAX = 16;

    public static final Type<BourgInvitePacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("ranks", "bourg_invite"));

    public static final StreamCodec<RegistryFriendlyByteBuf, BourgInvitePacket> STREAM_CODEC = StreamCodec.of(
            (buf, v) -> {
                buf.writeInt(v.fromBourgId());
                buf.writeInt(v.toBourgId());
                // Each string goes through TownFigure.clip with the same maximum that writeUtf
                // enforces, since writeUtf throws on longer strings; the reader's readUtf calls
                // use the matching NAME_MAX and OWNER_MAX.
                buf.writeUtf(TownFigure.clip(v.fromName(), NAME_MAX), NAME_MAX);
                buf.writeUtf(TownFigure.clip(v.fromOwner(), OWNER_MAX), OWNER_MAX);
                buf.writeUtf(TownFigure.clip(v.toName(), NAME_MAX), NAME_MAX);
                // hearts is written unclamped and only the reader bounds it, so a sent 9 arrives
                // as 5 and a sent -3 as 0.
                buf.writeByte(v.hearts());
                buf.writeLong(v.expiresAt());
            },
            buf -> new BourgInvitePacket(buf.readInt(), buf.readInt(),
                    buf.readUtf(NAME_MAX), buf.readUtf(OWNER_MAX),
                    buf.readUtf(NAME_MAX), (byte) Math.max(0, Math.min(5, buf.readByte())),
                    buf.readLong())
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(BourgInvitePacket msg, IPayloadContext ctx) {
        ctx.enqueueWork(() -> TownRelationReceiver.get().onInvite(msg));
    }
}
