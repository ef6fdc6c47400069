/*
 * Tells the client to open or refresh the staff view of one player's objectives, carrying the
 * target's id, name, grade index and validated objective ids. The codec writes these four fields
 * in order, the set as a 4-byte count followed by one string per id. Decoding rebuilds the ids
 * into a new HashSet. handle forwards everything to the client screen opener on the main thread.
 */
package com.solvinix.network;

import com.solvinix.client.ClientRankData;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Server → Client: open (or refresh) the admin view of another player's objectives: the target,
 * its grade and the objectives it has validated.
 */
public record OpenAdminObjectivesPacket(
        UUID targetUuid,
        String targetName,
        int targetGradeIndex,
        Set<String> validatedObjectives
) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<OpenAdminObjectivesPacket> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("ranks", "open_admin_objectives"));

    public static final StreamCodec<RegistryFriendlyByteBuf, OpenAdminObjectivesPacket> STREAM_CODEC = StreamCodec.of(
            (buf, v) -> {
                buf.writeUUID(v.targetUuid());
                buf.writeUtf(v.targetName());
                buf.writeInt(v.targetGradeIndex());
                // The count is a plain int, not a var-int, so the reader must use readInt as well.
                buf.writeInt(v.validatedObjectives().size());
                for (String id : v.validatedObjectives()) buf.writeUtf(id);
            },
            buf -> {
                UUID uuid = buf.readUUID();
                String name = buf.readUtf();
                int grade = buf.readInt();
                int n = buf.readInt();
                // The ids are rebuilt as a HashSet, so the order they were written in is not kept.
                Set<String> validated = new HashSet<>();
                for (int i = 0; i < n; i++) validated.add(buf.readUtf());
                return new OpenAdminObjectivesPacket(uuid, name, grade, validated);
            });

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }

    public static void handle(OpenAdminObjectivesPacket msg, IPayloadContext ctx) {
        ctx.enqueueWork(() -> ClientRankData.openAdminObjectivesScreen(msg.targetUuid(), msg.targetName(),
                msg.targetGradeIndex(), msg.validatedObjectives()));
    }
}
