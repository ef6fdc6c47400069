/*
 * Registers the payloads for the absence feature and defines three of them. LetterOpen goes from
 * server to client and opens a letter for a target player. Action goes from client to server and
 * carries an opcode, an optional UUID and three short strings to AbsenceService. CohortRequest
 * asks for the cohort report, and the server answers it only after checking the sender's
 * permission and the cohort setting. Each handler defers its work with enqueueWork.
 */
package com.solvinix.network;

import com.solvinix.client.retour.RetourClient;
import com.solvinix.moderation.StaffPerms;
import com.solvinix.retour.AbsenceService;
import com.solvinix.retour.CohortReport;
import com.solvinix.retour.RetourConfig;
import com.solvinix.social.SocialToasts;

import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/** Enregistrement des paquets de l'Absent. */
public final class RetourPackets {
    private RetourPackets() {}

    /**
     * This method ties each payload's type, codec and handler together with the direction it may
     * travel, so a new payload in this feature needs an entry here using playToClient or
     * playToServer.
     */
    public static void register(PayloadRegistrar r) {
        r.playToClient(AbsencePacket.TYPE, AbsencePacket.STREAM_CODEC,
                (msg, ctx) -> AbsencePacket.handle(msg, ctx));
        r.playToClient(LetterOpen.TYPE, LetterOpen.STREAM_CODEC,
                (msg, ctx) -> LetterOpen.handle(msg, ctx));
        r.playToServer(Action.TYPE, Action.STREAM_CODEC,
                (msg, ctx) -> Action.handle(msg, ctx));
        // Cohortes : demande cliente → rapport serveur.
        r.playToServer(CohortRequest.TYPE, CohortRequest.STREAM_CODEC,
                (msg, ctx) -> CohortRequest.handle(msg, ctx));
        r.playToClient(CohortReportPacket.TYPE, CohortReportPacket.STREAM_CODEC,
                (msg, ctx) -> CohortReportPacket.handle(msg, ctx));
    }

    /** S→C : ouvre la lettre sur la cible. */
    public record LetterOpen(UUID target, String name) implements CustomPacketPayload {
        public static final Type<LetterOpen> TYPE = new Type<>(
                ResourceLocation.fromNamespaceAndPath("ranks", "absent_letter_open"));
        public static final StreamCodec<RegistryFriendlyByteBuf, LetterOpen> STREAM_CODEC =
                StreamCodec.of((buf, v) -> {
                    // A null target is written as NONE because writeUUID needs a non-null UUID;
                    // the decoder hands the read UUID back as it is.
                    buf.writeUUID(v.target() == null ? NONE : v.target());
                    // The name goes through AbsencePacket.clip with 32, is written with a 64
                    // limit, and is read back with the same 64 limit.
                    buf.writeUtf(AbsencePacket.clip(v.name(), 32), 64);
                }, buf -> new LetterOpen(buf.readUUID(), buf.readUtf(64)));

        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
        public static void handle(LetterOpen p, IPayloadContext ctx) {
            ctx.enqueueWork(() -> RetourClient.openLetter(p.target(), p.name()));
        }
    }

    /**
     * Sentinel written in place of a null UUID by these codecs; Action's decoder turns it back
     * into null.
     */
    private static final UUID NONE = new UUID(0L, 0L);

    /** C→S : toutes les actions de l'onglet. */
    public record Action(byte op, UUID ref, String a, String b, String c)
            implements CustomPacketPayload {
        public static final Type<Action> TYPE = new Type<>(
                ResourceLocation.fromNamespaceAndPath("ranks", "retour_action"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Action> STREAM_CODEC =
                StreamCodec.of((buf, v) -> {
                    buf.writeByte(v.op());
                    buf.writeUUID(v.ref() == null ? NONE : v.ref());
                    // Each of a, b and c is clipped to 64 and written with the same limit the
                    // decoder reads, which keeps both sides in step.
                    buf.writeUtf(AbsencePacket.clip(v.a(), 64), 64);
                    buf.writeUtf(AbsencePacket.clip(v.b(), 64), 64);
                    buf.writeUtf(AbsencePacket.clip(v.c(), 64), 64);
                }, buf -> {
                    byte op = buf.readByte();
                    UUID ref = buf.readUUID();
                    // Reading NONE yields a null ref, so AbsenceService.onAction receives null
                    // when the client sent no reference.
                    return new Action(op, NONE.equals(ref) ? null : ref,
                            buf.readUtf(64), buf.readUtf(64), buf.readUtf(64));
                });

        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
        public static void handle(Action p, IPayloadContext ctx) {
            ctx.enqueueWork(() -> {
                Player p2 = ctx.player();
                // Only a ServerPlayer sender reaches AbsenceService.onAction; any other player
                // type is ignored without a reply.
                if (p2 instanceof ServerPlayer sp)
                    AbsenceService.onAction(sp, p.op(), p.ref(), p.a(), p.b(), p.c());
            });
        }
    }

    /**
     * C→S : demande le rapport de cohortes. Le serveur revérifie les droits
     * via {@link StaffPerms} plutôt que de faire confiance au client.
     *
     * @param refresh transmis à {@link CohortReport#get}
     */
    public record CohortRequest(boolean refresh) implements CustomPacketPayload {
        public static final Type<CohortRequest> TYPE = new Type<>(
                ResourceLocation.fromNamespaceAndPath("ranks", "cohort_request"));
        public static final StreamCodec<RegistryFriendlyByteBuf, CohortRequest> STREAM_CODEC =
                StreamCodec.of((buf, v) -> buf.writeBoolean(v.refresh()),
                        buf -> new CohortRequest(buf.readBoolean()));

        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }

        public static void handle(CohortRequest p, IPayloadContext ctx) {
            ctx.enqueueWork(() -> {
                // The checks run in order. A sender that is not a ServerPlayer, or that lacks
                // ranks.mod.panel, gets no reply at all. Permitted staff get an error toast
                // instead of a report when cohorts are switched off.
                if (!(ctx.player() instanceof ServerPlayer sp)) return;
                if (!StaffPerms.can(sp, "ranks.mod.panel")) return; // confiance clients nulle
                if (!RetourConfig.cohortsOn()) {
                    SocialToasts.error(sp, "Cohortes", "Desactivees (ranks-retour.json)");
                    return;
                }
                // CohortReport.get receives the client's refresh flag, and its result is sent back
                // to the requester alone.
                PacketDistributor.sendToPlayer(sp, CohortReport.get(p.refresh()));
            });
        }
    }
}
