/*
 * Lets a staff member refund a death recorded in a player's journal. The client sends the target,
 * the death timestamp, an index and a reason. On the server thread, process runs its checks in
 * order: permission, self-refund, protected target, reason length, daily limit, and whether the
 * death is still present. If all pass, it calls RefundService.refund and reports the result in
 * chat and through StaffResultPacket. process returns false only for refusals after the permission
 * check, and handle then resends the death detail if the target's journal still exists; the
 * success path sends that detail itself.
 */
package com.solvinix.network;

import com.solvinix.Ranks;
import com.solvinix.command.ModerationCommand;
import com.solvinix.data.PlayerJournal;
import com.solvinix.moderation.JournalService;
import com.solvinix.moderation.RefundService;
import com.solvinix.moderation.StaffPerms;

import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * C→S : remboursement staff d'une mort du journal (identifiée par son timestamp), via RefundService.
 *
 * RAISON OBLIGATOIRE (3 caractères minimum). Contrôles : permission, pas de remboursement de soi-même,
 * cible protégée (sauf admin), limite quotidienne par staff (RefundService.refundsToday, sauf admin).
 */
public record RefundDeathPacket(UUID target, long at, int index, String reason) implements CustomPacketPayload {
    /** Borne défensive de la raison lue depuis un paquet brut. */
    public static final int MAX_REASON = 200;

    public static final CustomPacketPayload.Type<RefundDeathPacket> TYPE = new CustomPacketPayload.Type<>(
            ResourceLocation.fromNamespaceAndPath("ranks", "refund_death"));

    public static final StreamCodec<RegistryFriendlyByteBuf, RefundDeathPacket> STREAM_CODEC = StreamCodec.of(
            (buf, val) -> { buf.writeUUID(val.target()); buf.writeLong(val.at()); buf.writeInt(val.index());
                            // clip shortens the reason to MAX_REASON before writing, so a long
                            // reason is cut instead of failing to encode. The reader applies the
                            // same cap.
                            buf.writeUtf(clip(val.reason()), MAX_REASON); },
            buf -> new RefundDeathPacket(buf.readUUID(), buf.readLong(), buf.readInt(), buf.readUtf(MAX_REASON)));

    /** Raison vide (le serveur la rejettera si elle reste vide). */
    public RefundDeathPacket(UUID target, long at, int index) { this(target, at, index, ""); }

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }

    public static void handle(RefundDeathPacket msg, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            ServerPlayer staff = (ServerPlayer) ctx.player();
            if (!process(staff, msg) && JournalService.exists(msg.target())) {
                // Refus par un contrôle → rafraîchir le détail de la mort.
                RequestDeathDetailPacket.send(staff, msg.target(), msg.at());
            }
        });
    }

    /** Effectue le remboursement ; retourne false s'il a été refusé par un contrôle (hors permission). */
    private static boolean process(ServerPlayer staff, RefundDeathPacket msg) {
        // A permission refusal returns true, so handle sends no death detail to a player who lacks
        // the permission.
        if (!StaffPerms.can(staff, "ranks.mod.refund")) { fail(staff, "Permission refusee (ranks.mod.refund)."); return true; }
        // Admins skip the protected-target and daily-limit checks, but not the self-refund or
        // reason checks.
        boolean admin = StaffPerms.isAdmin(staff);
        if (staff.getUUID().equals(msg.target())) { fail(staff, "Tu ne peux pas te rembourser toi-meme : demande a un autre membre du staff."); return false; }
        if (!admin && ModerationCommand.protectedTarget(staff, msg.target())) {
            fail(staff, "Cible protegee : remboursement reserve a un rang superieur (ou a un admin)."); return false; }
        // The reason is trimmed before it is measured. Example: "  ok " becomes "ok", 2
        // characters, and is refused.
        String reason = msg.reason() == null ? "" : msg.reason().trim();
        if (reason.length() < 3) { fail(staff, "Raison obligatoire pour un remboursement (3 caracteres minimum)."); return false; }
        // Without a loaded config the limit defaults to 3. A configured value of 0 or less
        // disables the limit entirely.
        int limit = Ranks.getConfig() != null ? Ranks.getConfig().getRefundDailyLimit() : 3;
        // Example: with a limit of 3 and 3 refunds already made today, the count 3 >= 3 causes a
        // refusal.
        if (!admin && limit > 0 && RefundService.refundsToday(staff.server, staff.getUUID()) >= limit) {
            fail(staff, "Limite atteinte : " + limit + " remboursement(s) par jour. Demande a un admin.");
            return false;
        }
        PlayerJournal j = RequestDeathDetailPacket.journalWith(staff, msg.target(), msg.at());
        // A null journal means the death is gone. Returning true here stops handle from requesting
        // a refresh.
        if (j == null) {
            StaffResultPacket.send(staff, false, "Cette mort n'est plus dans le journal.");
            return true;
        }
        // The death is selected by its timestamp, msg.index() is passed through unchanged, and the
        // trimmed reason is used rather than the raw one.
        RefundService.Result r = RefundService.refund(staff, msg.target(), j.getName(), j, j.deathAt(msg.at()),
                msg.index(), reason);
        // Success is judged by the refunded count: zero counts as a refusal and shows the message
        // in red.
        boolean ok = r.refunded() > 0;
        staff.sendSystemMessage(Component.literal("[Remboursement] ").withStyle(ChatFormatting.GOLD)
                .append(Component.literal(r.message()).withStyle(ok ? ChatFormatting.GREEN : ChatFormatting.RED)));
        StaffResultPacket.send(staff, ok, r.message());
        // Resends the death detail after every refund attempt so the staff view shows the new
        // state.
        RequestDeathDetailPacket.send(staff, msg.target(), msg.at());
        return true;
    }

    /**
     * A null reason becomes empty, which the reason-length check in process then refuses.
     */
    private static String clip(String s) { return s == null ? "" : (s.length() > MAX_REASON ? s.substring(0, MAX_REASON) : s); }

    private static void fail(ServerPlayer staff, String m) {
        staff.sendSystemMessage(Component.literal("[Remboursement] ").withStyle(ChatFormatting.GOLD)
                .append(Component.literal(m).withStyle(ChatFormatting.RED)));
        StaffResultPacket.send(staff, false, m);
    }
}
