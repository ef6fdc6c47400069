/*
 * Builds and pushes what each player sees of the chapter. ChapterSyncPacket carries the running
 * chapter, its current act, the goal lines, the stamp track and the boards. ChapterLaurelsPacket
 * carries the laurels wall left by the previous chapter. build reads the active run and its config
 * on every call. visibleLaurels computes the wall, which feeds both its own packet and the
 * player's best laurel inside the sync packet. A pull from the client goes through requested,
 * which throttles each player through a shared timestamp map.
 */
package com.solvinix.chapter;

import com.solvinix.network.chapter.ChapterLaurelsPacket;
import com.solvinix.network.chapter.ChapterSyncPacket;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * The chapter block of the sync packet, built on demand. A pull from the client is rate-limited.
 */
public final class ChapterSync {

    private ChapterSync() {}

    /**
     * Minimum gap between two served pulls from one player, in milliseconds.
     */
    private static final long REQUEST_GAP_MS = 1500L;
    /**
     * Time of the last served pull per player UUID. A pull dropped by the gap does not update it,
     * so it does not push the window further.
     */
    private static final Map<UUID, Long> LAST_REQUEST = new HashMap<>();

    /** The client asks for the chapter block. */
    public static void requested(ServerPlayer p) {
        long now = System.currentTimeMillis();
        Long last = LAST_REQUEST.get(p.getUUID());
        // Example: after a pull served at 10000 ms, a pull at 11000 ms returns here (1000 < 1500),
        // and one at 11500 ms is served.
        if (last != null && now - last < REQUEST_GAP_MS) return;
        // Keeps the map bounded: once it holds more than 512 entries it is emptied wholesale, so
        // every player may pull once more without waiting for the gap.
        if (LAST_REQUEST.size() > 512) LAST_REQUEST.clear();
        LAST_REQUEST.put(p.getUUID(), now);
        send(p);
    }

    // ================================================================
    // Push
    // ================================================================

    static void send(ServerPlayer p) {
        // A fresh packet is built for each player because the lines, stamps, boards and laurel in
        // it are personal.
        if (p != null) PacketDistributor.sendToPlayer(p, build(p));
    }

    static void sendAll(MinecraftServer server) {
        if (server == null) return;
        for (ServerPlayer p : server.getPlayerList().getPlayers()) send(p);
    }

    /**
     * Le mur d'hommages : les lauriers du chapitre precedent, visibles pendant le chapitre qui suit.
     * Vide hors de cette fenetre.
     */
    static List<ChapterLaurelsPacket.Laurel> visibleLaurels() {
        List<ChapterLaurelsPacket.Laurel> out = new ArrayList<>();
        ChapterConfig.Chapter c = ChapterService.current();
        // The wall shows only while the chapter numbered right after laurelsFrom is current. For
        // example, laurelsFrom 3 shows it during chapter 4 but not during chapter 5. A laurelsFrom
        // of 0 or less means no wall at all.
        if (c == null || ChapterState.laurelsFrom <= 0 || c.number != ChapterState.laurelsFrom + 1) return out;
        for (ChapterState.Laurel l : ChapterState.laurels) {
            // At most 16 laurels are sent, taken in the order ChapterState.laurels holds them.
            if (out.size() >= 16) break;
            out.add(new ChapterLaurelsPacket.Laurel(l.uuid(), l.board(), l.rank()));
        }
        return out;
    }

    static void sendLaurels(ServerPlayer p) {
        if (p != null) PacketDistributor.sendToPlayer(p, new ChapterLaurelsPacket(visibleLaurels()));
    }

    static void sendLaurelsAll(MinecraftServer server) {
        if (server == null) return;
        // The packet is built once and shared, since the wall is the same for every player.
        ChapterLaurelsPacket pkt = new ChapterLaurelsPacket(visibleLaurels());
        for (ServerPlayer p : server.getPlayerList().getPlayers()) PacketDistributor.sendToPlayer(p, pkt);
    }

    // ================================================================
    // Build
    // ================================================================

    static ChapterSyncPacket build(ServerPlayer p) {
        ChapterState.Run r = ChapterState.active();
        ChapterConfig.Chapter c = r == null ? null : ChapterConfig.byId(r.chapterId);
        // No active run, or a run whose chapter id is no longer configured, gives the empty
        // packet.
        if (c == null) return ChapterSyncPacket.none();

        long now = System.currentTimeMillis();
        int actNo = ChapterService.act(c, r, now);
        // The act number is used as 1-based here: act 1 reads acts[0].
        ChapterConfig.Act act = c.acts.get(actNo - 1);

        List<String> titles = new ArrayList<>(4);
        for (ChapterConfig.Act x : c.acts) titles.add(x.title);

        // Fin de l'acte : la prochaine borne, ou la fin du chapitre si c'est l'acte IV
        long actEnd = actNo < 4 ? ChapterService.actStart(c, r, actNo) : ChapterService.chapterEnd(c, r);
        // The line above passes the 1-based act number to actStart, which ChapterView.acts calls
        // with 0-based indexes. So during act 2, actStart(c, r, 2) is the start of act III.
        if (r.forcedAct > 0) actEnd = 0L; // acte force : pas d'horloge annoncable

        // rec is null when the player has no record in this run. The lines then show no
        // contribution and the track shows no stamps.
        ChapterState.PlayerRec rec = r.players.get(p.getUUID());

        String chantier;
        if (c.goal.pointSet) chantier = "chantier : " + c.goal.x + ", " + c.goal.z;
        else chantier = "chantier : lieu a venir";

        String cap = ChapterGoal.fmt(c.goal.capPct) + " % max par compte · tampon des "
                + ChapterGoal.fmt(c.goal.rewardPct) + " %";

        // laurel[0] is the board and laurel[1] the rank of the player's best visible laurel, or -1
        // and 0 when there is none.
        int[] laurel = ownLaurel(p.getUUID());

        // Overall progress is sent as a whole percentage, so 0.456 becomes 46.
        return new ChapterSyncPacket(true, c.number, c.title, r.status,
                actNo, titles, act.description, actEnd, act.crier,
                c.goal.name, r.goalReachedAt > 0, Math.round(ChapterGoal.overall(c, r) * 100f),
                cap, chantier,
                lines(c, r, rec), track(c, rec),
                c.boards, boards(c, r, p.getUUID()),
                laurel[0], laurel[1], ChapterState.laurelsFrom);
    }

    private static List<ChapterSyncPacket.Line> lines(ChapterConfig.Chapter c, ChapterState.Run r, ChapterState.PlayerRec rec) {
        List<ChapterSyncPacket.Line> out = new ArrayList<>();
        // One entry per goal line, index-aligned with r.progress and rec.contrib. Shared progress
        // is clamped to the target, so a line at 130 of 100 shows 100.
        for (int i = 0; i < c.goal.lines.size(); i++) {
            ChapterConfig.Line l = c.goal.lines.get(i);
            out.add(new ChapterSyncPacket.Line(l.label, ChapterGoal.iconOf(l),
                    Math.min(l.target, r.progress[i]), l.target,
                    rec == null ? 0 : rec.contrib[i],
                    ChapterGoal.cap(c.goal, l), ChapterGoal.rewardAt(c.goal, l)));
        }
        return out;
    }

    private static List<ChapterSyncPacket.Track> track(ChapterConfig.Chapter c, ChapterState.PlayerRec rec) {
        List<ChapterSyncPacket.Track> out = new ArrayList<>();
        for (ChapterConfig.Stamp s : c.track) {
            // A missing timestamp becomes 0, which marks the stamp as not yet earned.
            Long at = rec == null ? null : rec.stamps.get(s.id);
            out.add(new ChapterSyncPacket.Track(s.name, s.how, s.shape, s.icon, s.color, s.act, at == null ? 0L : at));
        }
        return out;
    }

    private static List<ChapterSyncPacket.Board> boards(ChapterConfig.Chapter c, ChapterState.Run r, UUID me) {
        List<ChapterSyncPacket.Board> out = new ArrayList<>();
        // When the chapter config disables boards, an empty list is sent rather than four empty
        // boards.
        if (!c.boards) return out;
        ChapterState.PlayerRec rec = r.players.get(me);
        // Always four boards, indexed 0 to 3 into ChapterBoards.TITLES and WHAT. Each one carries
        // the top names and values plus the player's own score and rank.
        for (int b = 0; b < 4; b++) {
            List<String> names = new ArrayList<>();
            List<Integer> values = new ArrayList<>();
            for (ChapterBoards.Entry e : ChapterBoards.top(b)) { names.add(e.name()); values.add(e.value()); }
            out.add(new ChapterSyncPacket.Board(ChapterBoards.TITLES[b], ChapterBoards.WHAT[b], names, values,
                    rec == null ? 0 : rec.board(b), ChapterBoards.rankOf(r, me, b)));
        }
        return out;
    }

    /** {meilleur classement sur quel tableau, quel rang} visible dans le mur. */
    private static int[] ownLaurel(UUID id) {
        int board = -1, rank = 0;
        for (ChapterLaurelsPacket.Laurel l : visibleLaurels()) {
            // Keeps the lowest rank number, and on equal ranks the first laurel found stays.
            // Example: rank 3 on board 1, then rank 2 on board 0, yields {0, 2}.
            if (l.player().equals(id) && (rank == 0 || l.rank() < rank)) { board = l.board(); rank = l.rank(); }
        }
        return new int[]{board, rank};
    }

    // ================================================================
    // Tampon
    // ================================================================

    /** Le design visuel d'un tampon, depuis la config. Repli neutre si l'id n'est plus dans la config. */
    public static String[] stampDesign(UUID id) {
        ChapterConfig.Stamp s = ChapterConfig.stampOf(id);
        ChapterConfig.Chapter c = ChapterConfig.chapterOfStamp(id);
        // A stamp id that is no longer in the config still renders, with a fixed neutral design.
        if (s == null) return new String[]{"hexagone", "ruine", "violet", "Chapitre"};
        // The order is shape, icon, colour, then the chapter label. The label falls back to
        // "Chapitre" when the stamp's chapter is not found.
        return new String[]{s.shape, s.icon, s.color, c == null ? "Chapitre" : c.label()};
    }
}
