/*
 * Sends the grade and objective definitions, plus the economy flag, from server to client, where
 * they replace the client's copies. write emits an int count and each grade through its own
 * encode. It then emits an int count and four strings per objective, and finally the flag. read
 * mirrors that order, building grades with GradeDefinition.decode. handle installs the three
 * values on the client main thread and then bumps the client data version.
 */
package com.solvinix.network;

import com.solvinix.client.ClientRankData;
import com.solvinix.config.GradeDefinition;
import com.solvinix.config.ObjectiveDefinition;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Server → Client: the grade and objective definitions, plus whether the economy integration is
 * available (economy stats are hidden on the client when it is not).
 */
public record SyncRankDefinitionsPacket(
        List<GradeDefinition> grades,
        List<ObjectiveDefinition> objectives,
        boolean economyEnabled
) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<SyncRankDefinitionsPacket> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("ranks", "sync_rank_definitions"));

    public static final StreamCodec<RegistryFriendlyByteBuf, SyncRankDefinitionsPacket> STREAM_CODEC = StreamCodec.of(
            (buf, packet) -> packet.write(buf),
            buf -> read(buf));

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }

    /** Field order here must match read() exactly. Each list is an int count then its entries. */
    public void write(RegistryFriendlyByteBuf buf) {
        buf.writeInt(grades.size());
        // The grade layout is owned by GradeDefinition.encode and decode, so any change there must
        // stay symmetric for this packet to decode.
        for (GradeDefinition g : grades) g.encode(buf);
        buf.writeInt(objectives.size());
        for (ObjectiveDefinition o : objectives) {
            buf.writeUtf(o.id());
            buf.writeUtf(o.displayName());
            buf.writeUtf(o.description());
            // read passes these four strings to the ObjectiveDefinition constructor in this same
            // order, so the sequence must not change on one side only.
            buf.writeUtf(o.gradeId());
        }
        buf.writeBoolean(economyEnabled);
    }

    public static SyncRankDefinitionsPacket read(RegistryFriendlyByteBuf buf) {
        int gradeCount = buf.readInt();
        List<GradeDefinition> grades = new ArrayList<>(gradeCount);
        for (int i = 0; i < gradeCount; i++) grades.add(GradeDefinition.decode(buf));
        int objCount = buf.readInt();
        List<ObjectiveDefinition> objectives = new ArrayList<>(objCount);
        for (int i = 0; i < objCount; i++) {
            objectives.add(new ObjectiveDefinition(buf.readUtf(), buf.readUtf(), buf.readUtf(), buf.readUtf()));
        }
        // The flag comes last, so it is read only after both lists have been fully consumed.
        boolean economy = buf.readBoolean();
        return new SyncRankDefinitionsPacket(grades, objectives, economy);
    }

    /** Runs on the client main thread, where all ClientRankData writes happen. */
    public static void handle(SyncRankDefinitionsPacket msg, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            ClientRankData.setGrades(msg.grades());
            ClientRankData.setObjectives(msg.objectives());
            ClientRankData.setEconomyEnabled(msg.economyEnabled());
            // The version is bumped after all three setters, so anything watching it sees the new
            // grades, objectives and flag together.
            ClientRankData.bumpVersion();
        });
    }
}
