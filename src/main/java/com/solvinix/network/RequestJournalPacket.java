/*
 * Serves one page of a player's journal to staff, by signal kind: chat, private messages,
 * commands, notes, staff audit or deaths. The handler maps the kind to a permission node and
 * rejects unknown kinds silently. It clamps the page at zero, logs an audit entry for
 * private-message reads, then sends the page produced by build. build is public, so other callers
 * can produce the same response, including a console path where the viewer is null. It fills a
 * one-slot total counter through the paged query that matches the kind.
 */
package com.solvinix.network;

import com.solvinix.Ranks;
import com.solvinix.data.DeathRecord;
import com.solvinix.data.PlayerJournal;
import com.solvinix.data.PlayerRankData;
import com.solvinix.data.RanksDatabase;
import com.solvinix.moderation.JournalService;
import com.solvinix.moderation.StaffAudit;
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

/**
 * C→S : le panel demande une page d'un journal (chat / MP / commandes / notes / audit / morts).
 *
 * Permissions granulaires, par signal :
 *  - 0 chat / 2 commandes / 5 morts -> {@code ranks.mod.journal}
 *  - 1 MP -> {@code ranks.mod.journal.pm}
 *  - 3 notes -> {@code ranks.mod.notes}
 *  - 4 audit d'action -> {@code ranks.mod.audit}
 *
 * Une lecture de MPs ecrit une entree dans l'audit (elle est journalisee).
 */
public record RequestJournalPacket(UUID target, int kind, int page, String query) implements CustomPacketPayload {

    /**
     * These codes travel in the packet and also pick the branch in build. Chat, private messages
     * and commands go through PlayerJournal.Kind.fromOrdinal, so codes 0 to 2 must match that
     * enum's ordinals.
     */
    public static final int KIND_CHAT = 0, KIND_PM = 1, KIND_CMD = 2, KIND_NOTES = 3, KIND_AUDIT = 4, KIND_DEATHS = 5;
    /**
     * Used by every branch of build and sent in the response with the total, so the client can
     * derive the page count: for example, 95 entries give pages 0 to 2.
     */
    public static final int PAGE_SIZE = 40;

    public static final CustomPacketPayload.Type<RequestJournalPacket> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("ranks", "request_journal"));

    /**
     * Fields are written as UUID, kind, page, query, and the reader relies on exactly that order.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, RequestJournalPacket> STREAM_CODEC = StreamCodec.of(
            (buf, p) -> { buf.writeUUID(p.target()); buf.writeInt(p.kind()); buf.writeInt(p.page()); buf.writeUtf(p.query()); },
            buf -> new RequestJournalPacket(buf.readUUID(), buf.readInt(), buf.readInt(), buf.readUtf())
    );

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }

    /** Node permission requis selon le signal demande, ou null si signal inconnu. */
    public static String nodeFor(int kind) {
        // Kinds 0, 2 and 5 share the general journal node, while private messages, notes and audit
        // each have their own; any other value, such as 6 or -1, yields null.
        return switch (kind) {
            case KIND_CHAT, KIND_CMD, KIND_DEATHS -> "ranks.mod.journal";
            case KIND_PM -> "ranks.mod.journal.pm";
            case KIND_NOTES -> "ranks.mod.notes";
            case KIND_AUDIT -> "ranks.mod.audit";
            default -> null;
        };
    }

    public static void handle(RequestJournalPacket msg, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            ServerPlayer staff = (ServerPlayer) ctx.player();
            String node = nodeFor(msg.kind());
            // Unknown kinds are dropped without a message, before any permission check.
            if (node == null) return;
            if (!StaffPerms.can(staff, node)) {
                staff.sendSystemMessage(Component
                        .literal("Permission refusee (" + node + ").")
                        .withStyle(ChatFormatting.RED));
                return;
            }
            // A negative page from the client becomes 0; there is no upper bound here, so a page
            // past the end is left to the paged queries.
            int page = Math.max(0, msg.page());
            // The audit entry is written before the page is built, so the read is logged even if
            // the page then turns out empty.
            if (msg.kind() == KIND_PM) auditPmRead(staff, msg.target(), page, msg.query(), "panel");
            PacketDistributor.sendToPlayer(staff, build(staff, msg.target(), msg.kind(), page, msg.query()));
        });
    }

    /** Les MPs sont prives : chaque lecture est journalisee. {@code staff} null = console. */
    public static void auditPmRead(ServerPlayer staff,
                                   UUID target, int page, String query, String channel) {
        // nameOf gives an empty string for unknown targets, so the audit always receives a
        // non-null name.
        String name = RequestDeathDetailPacket.nameOf(target);
        String q = query == null ? "" : query.trim();
        // A null staff is recorded with no UUID under the name Console. The page is logged
        // one-based, so page 0 appears as "page 1". The trimmed query is appended only when it is
        // non-empty.
        StaffAudit.record(staff == null ? null : staff.getUUID(),
                staff == null ? "Console" : staff.getName().getString(),
                target, name, "journal",
                "lecture MP page " + (page + 1) + (q.isEmpty() ? "" : " (recherche « " + q + " »)"),
                channel);
    }

    /** Construit une page de journal sans viewer. */
    public static JournalResponsePacket build(UUID target, int kind, int page, String query) {
        // Delegates with a null viewer, so admin-only notes are left out.
        return build(null, target, kind, page, query);
    }

    /** Avec un viewer admin, les notes incluent celles reservees aux admins.
     *  Un viewer {@code null} est traite comme non-admin. */
    public static JournalResponsePacket build(ServerPlayer viewer, UUID target, int kind, int page, String query) {
        RanksDatabase db = Ranks.getDatabase();
        // Same fallback as nameOf: no database, no profile or no stored name all give an empty
        // name.
        PlayerRankData data = db != null ? db.loadOffline(target) : null;
        String name = (data != null && data.getPlayerName() != null) ? data.getPlayerName() : "";

        // A one-element array used as an out-parameter: each paged query writes the full match
        // count into total[0] while returning only the page. It stays 0 when no journal exists.
        int[] total = new int[1];
        List<JournalResponsePacket.Line> lines = new ArrayList<>();
        if (kind == KIND_AUDIT) {
            for (StaffAudit.Entry e :
                    StaffAudit.pageFor(target, query, page, PAGE_SIZE, total)) {
                // Si la cible est l'auteur de l'action, on montre sur qui il a agi ;
                // sinon, on montre le staff qui a agi.
                boolean actor = target.equals(e.staff());
                // Example: action "ban", detail "spam" and channel "panel" give "ban — spam
                // [panel]"; an empty detail or channel drops that part along with its separator.
                String text = e.action()
                        + (e.detail().isEmpty() ? "" : " — " + e.detail())
                        + (e.channel().isEmpty() ? "" : " [" + e.channel() + "]");
                // The counterpart name fills the other-party slot and actor fills the outgoing
                // flag, reusing the shape of a chat line.
                lines.add(new JournalResponsePacket.Line(e.at(), text,
                        actor ? e.targetName() : e.staffName(), actor));
            }
        } else if (kind == KIND_DEATHS) {
            // Deaths, notes and the message kinds are skipped when no journal exists, which leaves
            // an empty page with total 0; audit entries come from StaffAudit and need no journal.
            if (JournalService.exists(target)) {
                PlayerJournal j = JournalService.get(target, name);
                for (DeathRecord d : j.deathRecordPage(query, page, PAGE_SIZE, total)) {
                    JournalResponsePacket.Death info = new JournalResponsePacket.Death(
                            d.cause(), d.dim(), d.x(), d.y(), d.z(),
                            d.items().size(), d.xpLevel(), d.statusTag(), d.hasPosition());
                    // The dimension stands in the other-party text and outgoing is false; the
                    // structured Death info carries the rest for the client.
                    lines.add(new JournalResponsePacket.Line(d.at(), d.summary(),
                            d.dim(), false, info));
                }
            }
        } else if (kind == KIND_NOTES) {
            if (JournalService.exists(target)) {
                PlayerJournal j = JournalService.get(target, name);
                // Only an admin viewer sees admin-only notes, and a null viewer counts as
                // non-admin.
                boolean admin = viewer != null
                        && StaffPerms.isAdmin(viewer);
                List<PlayerJournal.Entry> found =
                        j.notePage(query, page, PAGE_SIZE, total, admin);
                for (PlayerJournal.Entry e : found) {
                    lines.add(new JournalResponsePacket.Line(
                            e.at(), e.text(), e.other(), e.outgoing()));
                }
            }
        } else {
            // Reached for chat, private messages and commands, whose kind code is converted to the
            // journal enum by ordinal.
            PlayerJournal.Kind k = PlayerJournal.Kind.fromOrdinal(kind);
            if (JournalService.exists(target)) {
                PlayerJournal j = JournalService.get(target, name);
                for (PlayerJournal.Entry e : j.page(k, query, page, PAGE_SIZE, total)) {
                    lines.add(new JournalResponsePacket.Line(
                            e.at(), e.text(), e.other(), e.outgoing()));
                }
            }
        }
        // A null query is echoed back as an empty string.
        return new JournalResponsePacket(target, kind, page, total[0], PAGE_SIZE,
                query == null ? "" : query, lines);
    }
}
