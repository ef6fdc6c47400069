/*
 * Signals the client to open the staff screen for managing objectives. The payload carries no
 * data, so the arrival of the packet is the whole message. The screen reads objectives already
 * held on the client, which is why the definitions sync has to arrive first. handle queues the
 * screen opening onto the client main thread.
 */
package com.solvinix.network;

import com.solvinix.client.ClientRankData;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Server → Client: open the objective management screen (staff). Sent after
 * SyncRankDefinitionsPacket, so the screen lists the current objectives.
 */
public record OpenManageObjectivesPacket() implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<OpenManageObjectivesPacket> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("ranks", "open_manage_objectives"));

    /** Empty payload: nothing is written, and decoding always yields a fresh instance. */
    public static final StreamCodec<RegistryFriendlyByteBuf, OpenManageObjectivesPacket> STREAM_CODEC =
            StreamCodec.of((buf, value) -> {}, buf -> new OpenManageObjectivesPacket());

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }

    public static void handle(OpenManageObjectivesPacket msg, IPayloadContext ctx) {
        // The message itself is never read; only its arrival matters.
        ctx.enqueueWork(ClientRankData::openManageObjectivesScreen);
    }
}
