/*
 * Server-to-client reply carrying the players the receiver may validate for a grade, plus the
 * receiver's own validator cooldown expiry. Encoding writes a count, then each target's fields,
 * then the cooldown. Decoding reads the same sequence back into EligibleTarget records. On receipt
 * the client stores both values in its rank cache and updates the validation badge from the list.
 * It also refreshes the peer validation screen if that screen is currently open.
 */
package com.solvinix.network;

import com.solvinix.client.ClientRankData;
import com.solvinix.client.PeerValidationScreen;
import com.solvinix.client.ValidationBadge;
import com.solvinix.promotion.PeerValidationService;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Réponse S→C : la liste des joueurs dont le grade peut être validé
 * par le destinataire, plus son cooldown personnel.
 * Met à jour le badge de validation côté client.
 */
public record EligibleTargetsResponsePacket(
        List<PeerValidationService.EligibleTarget> targets,
        long validatorCooldownExpiry
) implements CustomPacketPayload {

    public static final Type<EligibleTargetsResponsePacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("ranks", "eligible_targets_response"));

    /**
     * Delegates to write and read below, which must keep the same field order.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, EligibleTargetsResponsePacket> STREAM_CODEC =
            StreamCodec.of(
                    (buf, val) -> val.write(buf),
                    buf -> EligibleTargetsResponsePacket.read(buf)
            );

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }

    /**
     * Per target the order is uuid, name, grade index, a count followed by that many objective
     * ids, dimension, then integer x, y and z. The cooldown long comes once, after all targets.
     */
    public void write(RegistryFriendlyByteBuf buf) {
        buf.writeInt(targets.size());
        for (PeerValidationService.EligibleTarget t : targets) {
            buf.writeUUID(t.uuid());
            buf.writeUtf(t.name());
            buf.writeInt(t.gradeIndex());
            buf.writeInt(t.pendingObjectiveIds().size());
            for (String id : t.pendingObjectiveIds()) buf.writeUtf(id);
            buf.writeUtf(t.dim());
            buf.writeInt(t.x());
            buf.writeInt(t.y());
            buf.writeInt(t.z());
        }
        buf.writeLong(validatorCooldownExpiry);
    }

    public static EligibleTargetsResponsePacket read(RegistryFriendlyByteBuf buf) {
        // The count read first drives the loop, so it must equal the number of targets the writer
        // emitted, or every following field is misread.
        int count = buf.readInt();
        List<PeerValidationService.EligibleTarget> targets = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            UUID uuid = buf.readUUID();
            String name = buf.readUtf();
            int gradeIndex = buf.readInt();
            int objCount = buf.readInt();
            // Nested list: objCount objective ids come before the dimension string.
            List<String> ids = new ArrayList<>(objCount);
            for (int j = 0; j < objCount; j++) ids.add(buf.readUtf());
            String dim = buf.readUtf();
            int x = buf.readInt();
            int y = buf.readInt();
            int z = buf.readInt();
            targets.add(new PeerValidationService.EligibleTarget(uuid, name, gradeIndex, ids, dim, x, y, z));
        }
        // Read last to match write, which appends the expiry after the target loop.
        long expiry = buf.readLong();
        return new EligibleTargetsResponsePacket(targets, expiry);
    }

    /**
     * Runs on the client; enqueueWork moves the cache, badge and screen updates onto the client
     * main thread.
     */
    public static void handle(EligibleTargetsResponsePacket msg, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            // Mémorise la liste et le cooldown dans le cache client.
            ClientRankData.setEligibleTargets(msg.targets());
            ClientRankData.setValidatorCooldownExpiry(msg.validatorCooldownExpiry());

            // Met à jour le badge de validation.
            ValidationBadge.update(msg.targets());

            // Si l'écran de validation est actuellement ouvert, on rafraîchit.
            net.minecraft.client.gui.screens.Screen screen =
                    net.minecraft.client.Minecraft.getInstance().screen;
            // Other screens are left as they are; the cache still holds the new list and cooldown.
            if (screen instanceof com.solvinix.client.PeerValidationScreen pv) {
                pv.refreshFromClientData();
            }
        });
    }
}
