/*
 * Carries a one-off visual effect from the server to nearby clients, where FxBursts plays it at
 * the given point. The static senders mask the color to 24 bits and send to players within a
 * radius of the point, 64 blocks unless another radius is given. The player variants also record
 * that player as the actor. write and read agree on the field order, with a presence flag before
 * the optional actor UUID.
 */
package com.solvinix.network;

import com.solvinix.client.fx.FxBursts;

import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Serveur → client. Déclenche un burst visuel joué localement par
 * {@link FxBursts} à [x,y,z]. [kind] nomme l'effet, avec [color]/[param]/[text].
 * [actor] = joueur à l'origine de l'effet (null si aucun).
 */
public record FxBurstPacket(String kind, double x, double y, double z,
        int color, String text, int param, UUID actor)
        implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<FxBurstPacket> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("ranks", "fx_burst"));

    public static final StreamCodec<RegistryFriendlyByteBuf, FxBurstPacket> STREAM_CODEC =
            StreamCodec.of((buf, val) -> val.write(buf), buf -> read(buf));

    /** Rayon d'envoi par défaut autour du point d'émission. */
    public static final double RADIUS = 64.0;

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }

    /**
     * A null text is written as "", so a received packet always has non-null text; kind itself
     * must not be null.
     */
    public void write(RegistryFriendlyByteBuf buf) {
        buf.writeUtf(kind);
        buf.writeDouble(x); buf.writeDouble(y); buf.writeDouble(z);
        buf.writeInt(color);
        buf.writeUtf(text == null ? "" : text);
        buf.writeVarInt(param);
        // The flag comes first so read knows whether a UUID follows; a null actor costs a single
        // boolean.
        buf.writeBoolean(actor != null);
        if (actor != null) buf.writeUUID(actor);
    }

    public static FxBurstPacket read(RegistryFriendlyByteBuf buf) {
        String kind = buf.readUtf();
        double x = buf.readDouble(), y = buf.readDouble(), z = buf.readDouble();
        int color = buf.readInt();
        String text = buf.readUtf();
        int param = buf.readVarInt();
        UUID actor = buf.readBoolean() ? buf.readUUID() : null;
        return new FxBurstPacket(kind, x, y, z, color, text, param, actor);
    }

    /** Joue un burst à la position d'un joueur, envoyé aux joueurs proches
     *  (rayon [RADIUS]), avec ce joueur comme acteur. */
    public static void sendAround(ServerPlayer at, String kind,
                                  int color, String text, int param) {
        // A null player sends nothing. Otherwise this goes through sendAt with RADIUS and the
        // player's UUID as actor.
        if (at == null) return;
        sendAt(at.serverLevel(), at.getX(), at.getY(), at.getZ(), kind, color, text, param, at.getUUID());
    }

    /** Variante à rayon explicite. */
    public static void sendAround(ServerPlayer at, String kind,
                                  int color, String text, int param, double radius) {
        if (at == null) return;
        // Passing null as the excluded player sends to everyone in range, the acting player
        // included.
        PacketDistributor.sendToPlayersNear(at.serverLevel(), null,
                at.getX(), at.getY(), at.getZ(), radius,
                new FxBurstPacket(kind, at.getX(), at.getY(), at.getZ(), color & 0xFFFFFF, text, param, at.getUUID()));
    }

    /** Burst sans acteur, rayon explicite. */
    public static void sendAt(ServerLevel level, double x, double y, double z,
                              double radius, String kind,
                              int color, String text, int param) {
        // color & 0xFFFFFF keeps only the RGB bits; for example, 0xFF40E0FF becomes 0x40E0FF.
        PacketDistributor.sendToPlayersNear(level, null, x, y, z, radius,
                new FxBurstPacket(kind, x, y, z, color & 0xFFFFFF, text, param, null));
    }

    /** Burst sans acteur, rayon [RADIUS]. */
    public static void sendAt(ServerLevel level, double x, double y, double z,
                              String kind, int color, String text, int param) {
        // Delegates with a null actor, so the client reads false for the flag and gets a null
        // actor.
        sendAt(level, x, y, z, kind, color, text, param, null);
    }

    /** Burst avec acteur optionnel, rayon [RADIUS]. */
    public static void sendAt(ServerLevel level, double x, double y, double z,
                              String kind, int color, String text, int param, UUID actor) {
        PacketDistributor.sendToPlayersNear(level, null, x, y, z, RADIUS,
                new FxBurstPacket(kind, x, y, z, color & 0xFFFFFF, text, param, actor));
    }

    /**
     * Runs on the client; FxBursts.play is moved to the main thread.
     */
    public static void handle(FxBurstPacket msg, IPayloadContext ctx) {
        ctx.enqueueWork(() -> FxBursts.play(msg));
    }
}
