/*
 * Tells the client that a bourg scene starts or ends, with a body that depends on op. A START
 * carries the whole TownScene, and its sceneId and endTick are copied from that scene both when
 * built and when decoded. An END carries only a short scene id and a varlong end tick. The start
 * and end factories build each form, and handle passes the packet to TownNet.onScene on the main
 * thread.
 */
package com.solvinix.network.town;

import com.solvinix.client.town.TownNet;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * ──────────────────────────────────────────────────────────────────────────────
 *  Serveur → client : début ou fin d'une scène de bourg.
 *
 *  {@code START} porte la scène entière. {@code END} ne porte que son
 *  identifiant et son tick de fin.
 * ──────────────────────────────────────────────────────────────────────────────
 */
public record BourgScenePacket(int bourgId, byte op, TownScene scene, short sceneId, long endTick)
        implements CustomPacketPayload {

    /**
     * op values on the wire; any other byte makes decoding throw.
     */
    public static final byte START = 0;
    public static final byte END   = 1;

    public static final CustomPacketPayload.Type<BourgScenePacket> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("ranks", "bourg_scene"));

    /**
     * sceneId and endTick are taken from scene, so scene must not be null here.
     */
    public static BourgScenePacket start(int bourgId, TownScene scene) {
        return new BourgScenePacket(bourgId, START, scene, scene.id(), scene.end());
    }

    /** Fin d'une scène déjà envoyée : seuls son id et son tick de fin voyagent. */
    public static BourgScenePacket end(int bourgId, short sceneId, long endTick) {
        return new BourgScenePacket(bourgId, END, null, sceneId, endTick);
    }

    public static final StreamCodec<RegistryFriendlyByteBuf, BourgScenePacket> STREAM_CODEC =
            StreamCodec.of(
                    (buf, v) -> {
                        buf.writeInt(v.bourgId());
                        // A START with no scene is sent as an END using the record's sceneId and
                        // endTick, so the reader never meets a START without a scene body.
                        boolean start = v.op() == START && v.scene() != null;
                        buf.writeByte(start ? START : END);
                        if (start) {
                            TownScene.write(buf, v.scene());
                        } else {
                            buf.writeShort(v.sceneId());
                            // endTick goes as a varlong, the encoding the reader expects.
                            buf.writeVarLong(v.endTick());
                        }
                    },
                    buf -> {
                        int id = buf.readInt();
                        byte op = buf.readByte();
                        if (op == START) {
                            TownScene s = TownScene.read(buf);
                            // The decoded START rebuilds sceneId and endTick from the scene
                            // itself, matching start().
                            return new BourgScenePacket(id, START, s, s.id(), s.end());
                        }
                        if (op != END) {
                            throw new IllegalArgumentException("Unknown scene op: " + op);
                        }
                        short sid = buf.readShort();
                        long end = buf.readVarLong();
                        return new BourgScenePacket(id, END, null, sid, end);
                    });

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }

    public static void handle(BourgScenePacket msg, IPayloadContext ctx) {
        // Handled on the main thread by TownNet.onScene.
        ctx.enqueueWork(() -> TownNet.onScene(msg));
    }
}
