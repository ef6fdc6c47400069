/*
 * Sends the client one bourg as it is drawn: dimension, origin, radius, colours, ambiance, name,
 * founder and server tick. After these come the lists of figures, rumors, requests, scenes and
 * guests, then dev info. The reader rebuilds the fields in the writer's order and hands each list
 * to its own writeList/readList pair. Strings use the same limits on both sides, and figures and
 * scenes share the MAX_FIGURES and MAX_SCENES ceilings between writer and reader. Attitude bytes
 * other than 1 and 2 decode as ATTITUDE_NORMAL.
 */
package com.solvinix.network.town;

import com.solvinix.client.town.TownNet;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * ──────────────────────────────────────────────────────────────────────────────
 *  Serveur → client : l'état d'un bourg tel que le client le dessine.
 * ──────────────────────────────────────────────────────────────────────────────
 */
public record BourgSnapshotPacket(
        int bourgId,
        String dim,
        BlockPos origin,
        byte radius,
        byte colorBg,
        byte colorFg,
        byte ambiance,
        String name,
        String founder,
        long serverTick,
        List<TownFigure> figures,
        List<Rumor> rumors,
        byte attitude,                  // 0 normal, 1 admirative, 2 méfiante
        List<Request> requests,
        List<TownScene> scenes,         // au plus MAX_SCENES
        List<GuestInfo> guests,
        TownDevInfo dev
) implements CustomPacketPayload {

    public static final int MAX_SCENES = 4;      // plafond des scènes sur un snapshot

    /**
     * Attitude values; readAttitude keeps 1 and 2 and maps every other byte to 0.
     */
    public static final byte ATTITUDE_NORMAL  = 0;
    public static final byte ATTITUDE_ADMIRE  = 1;
    public static final byte ATTITUDE_WARY    = 2;

    /** Plafond du wire pour les figures. */
    public static final int MAX_FIGURES = 128;
    /**
     * Name and founder limits, applied by clip on write and by readUtf on read.
     */
    public static final int NAME_MAX = 32;
    public static final int FOUNDER_MAX = 16;

    public static final CustomPacketPayload.Type<BourgSnapshotPacket> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("ranks", "bourg_snapshot"));

    /**
     * Reader arguments run left to right in the writer's exact order; adding a field on only one
     * side shifts everything after it.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, BourgSnapshotPacket> STREAM_CODEC =
            StreamCodec.of(
                    (buf, v) -> {
                        buf.writeInt(v.bourgId());
                        // dim is bounded to 256 characters on both sides.
                        buf.writeUtf(TownFigure.clip(v.dim(), 256), 256);
                        buf.writeBlockPos(v.origin());
                        buf.writeByte(v.radius());
                        buf.writeByte(v.colorBg());
                        buf.writeByte(v.colorFg());
                        buf.writeByte(v.ambiance());
                        buf.writeUtf(TownFigure.clip(v.name(), NAME_MAX), NAME_MAX);
                        buf.writeUtf(TownFigure.clip(v.founder(), FOUNDER_MAX), FOUNDER_MAX);
                        // serverTick goes as a varlong, read back with readVarLong.
                        buf.writeVarLong(v.serverTick());
                        // The same ceilings are passed to writeList and readList for figures and
                        // scenes.
                        TownFigure.writeList(buf, v.figures(), MAX_FIGURES);
                        Rumor.writeList(buf, v.rumors());
                        buf.writeByte(v.attitude());
                        Request.writeList(buf, v.requests());
                        TownScene.writeList(buf, v.scenes(), MAX_SCENES);
                        GuestInfo.writeList(buf, v.guests());
                        // Dev info is written last, after guests, and read last.
                        TownDevInfo.write(buf, v.dev());
                    },
                    buf -> new BourgSnapshotPacket(
                            buf.readInt(),
                            buf.readUtf(256),
                            buf.readBlockPos(),
                            buf.readByte(),
                            buf.readByte(),
                            buf.readByte(),
                            buf.readByte(),
                            buf.readUtf(NAME_MAX),
                            buf.readUtf(FOUNDER_MAX),
                            buf.readVarLong(),
                            TownFigure.readList(buf, MAX_FIGURES),
                            Rumor.readList(buf),
                            // une attitude inconnue retombe sur ATTITUDE_NORMAL
                            readAttitude(buf),
                            Request.readList(buf),
                            TownScene.readList(buf, MAX_SCENES),
                            GuestInfo.readList(buf),
                            TownDevInfo.read(buf)));

    /**
     * Example: byte 2 stays 2, while byte 5 or -1 becomes 0.
     */
    private static byte readAttitude(RegistryFriendlyByteBuf buf) {
        byte attitude = buf.readByte();
        return attitude == ATTITUDE_ADMIRE || attitude == ATTITUDE_WARY ? attitude : ATTITUDE_NORMAL;
    }

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(BourgSnapshotPacket msg, IPayloadContext ctx) {
        // Applied on the main thread by TownNet.onSnapshot.
        ctx.enqueueWork(() -> TownNet.onSnapshot(msg));
    }
}
