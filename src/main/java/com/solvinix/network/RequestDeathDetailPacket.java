/*
 * Serves one death record from a player's journal to a staff member as a detail sheet. A client
 * request names the target and the death timestamp, and the handler checks the journal permission
 * on the server thread before calling send. send is public, so other server code can call it too.
 * It goes through journalWith, which refuses to create a journal and re-checks that the death is
 * still there. It then builds one slot per lost item with a status line and decides whether the
 * refund action may be offered.
 */
package com.solvinix.network;

import com.solvinix.Ranks;
import com.solvinix.command.ModerationCommand;
import com.solvinix.data.DeathRecord;
import com.solvinix.data.PlayerJournal;
import com.solvinix.data.PlayerRankData;
import com.solvinix.data.RanksDatabase;
import com.solvinix.moderation.DeathLogService;
import com.solvinix.moderation.JournalService;
import com.solvinix.moderation.RefundService;
import com.solvinix.moderation.StaffPerms;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record RequestDeathDetailPacket(UUID target, long at) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<RequestDeathDetailPacket> TYPE = new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("ranks", "request_death_detail"));
    /**
     * The target UUID is written before the timestamp, and the reader reads them back in that same
     * order.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, RequestDeathDetailPacket> STREAM_CODEC = StreamCodec.of(
            (buf, v) -> { buf.writeUUID(v.target()); buf.writeLong(v.at()); },
            buf -> new RequestDeathDetailPacket(buf.readUUID(), buf.readLong()));

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }

    public static void handle(RequestDeathDetailPacket msg, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            ServerPlayer staff = (ServerPlayer) ctx.player();
            if (!StaffPerms.can(staff, "ranks.mod.journal")) {
                staff.sendSystemMessage(Component.literal("Permission refusee (ranks.mod.journal).")
                        .withStyle(ChatFormatting.RED));
                return;
            }
            send(staff, msg.target(), msg.at());
        });
    }

    // === API partagee ====

    /** Nom connu du joueur ou chaine vide. */
    public static String nameOf(UUID target) {
        // Gives the empty string when the database is not loaded, the profile is unknown or no
        // name was stored, so callers can concatenate without a null check.
        RanksDatabase db = Ranks.getDatabase();
        PlayerRankData data = db != null ? db.loadOffline(target) : null;
        return (data != null && data.getPlayerName() != null) ? data.getPlayerName() : "";
    }

    /** Charge le journal SANS le creer + verifie que la mort existe encore ; null sinon. */
    public static PlayerJournal journalWith(ServerPlayer staff, UUID target, long at) {
        // exists is checked before get, so a staff lookup on a player with no journal never
        // reaches get and reports a message instead.
        if (!JournalService.exists(target)) {
            staff.sendSystemMessage(Component.literal("Aucun journal pour ce joueur.")
                    .withStyle(ChatFormatting.RED));
            return null;
        }
        PlayerJournal j = JournalService.get(target, nameOf(target));
        // The timestamp acts as the death's key; a record removed since the client listed it
        // yields null here.
        if (j.deathAt(at) == null) {
            staff.sendSystemMessage(Component.literal("Cette mort n'est plus dans le journal.")
                    .withStyle(ChatFormatting.RED));
            return null;
        }
        return j;
    }

    /** Construit et envoie la fiche de mort au staff (rien si le journal/la mort a disparu). */
    public static void send(ServerPlayer staff, UUID target, long at) {
        PlayerJournal j = journalWith(staff, target, at);
        if (j == null) return;
        // Fetched again rather than returned by journalWith; it is non-null because journalWith
        // has just confirmed it.
        DeathRecord rec = j.deathAt(at);
        List<DeathDetailPacket.Slot> slots = new ArrayList<>(rec.items().size());
        for (int i = 0; i < rec.items().size(); i++) {
            DeathRecord.ItemEntry e = rec.items().get(i);
            // The block reason is computed for every slot because it feeds both the status text
            // and the final boolean flag on the slot.
            String block = RefundService.blockReason(rec, i);
            // Status precedence: recovered by the owner, then partial content return not yet
            // refunded, then picked up by someone else, then an unrefunded block reason, else
            // empty. For example, an item that is both partial and pickedByOther shows the partial
            // text. A block reason beginning "x…" is shown as "X…".
            String status = e.recovered() ? "Recupere par le joueur"
                    : e.partial() && !e.refunded() ? "Contenu rendu en partie"
                    : e.pickedByOther() ? "Ramasse par " + e.recoveredBy()
                    : block != null && !e.refunded()
                            ? Character.toUpperCase(block.charAt(0)) + block.substring(1) : "";
            slots.add(new DeathDetailPacket.Slot(i, e.group(), e.label(), e.id(),
                    DeathLogService.toStack(e, staff.registryAccess()),
                    e.topLevel(), e.isBackpack(), e.refundedAt(), e.refundedBy(),
                    e.contentsGroup(), status, block != null));
        }

        // Jamais d'autoremboursement, ni sur une cible protegee (sauf admin).
        boolean canRefund = StaffPerms.can(staff, "ranks.mod.refund")
                && !rec.kept() && !rec.keepInventory() && !rec.grave()
                && !staff.getUUID().equals(target)
                && (StaffPerms.isAdmin(staff) || !ModerationCommand.protectedTarget(staff, target));

        // canRefund also needs the death not to be a kept, keepInventory or grave death. The
        // sheet's name comes from the journal itself, not from nameOf.
        PacketDistributor.sendToPlayer(staff, new DeathDetailPacket(target, j.getName(),
                rec.at(), rec.cause(), rec.dim(), rec.x(), rec.y(), rec.z(),
                rec.xpLevel(), canRefund, rec.refundedAt(), rec.refundedBy(), slots));
    }
}
