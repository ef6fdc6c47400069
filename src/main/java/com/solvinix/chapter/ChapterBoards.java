package com.solvinix.chapter;

import com.solvinix.Ranks;
import com.solvinix.data.PlayerRankData;
import com.solvinix.data.RanksDatabase;
import com.solvinix.data.TravelLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * Les classements de saison : voyageurs, animateurs, facteurs et parrains. Les tops sont
 * gardes en cache ; la valeur de chaque joueur vit dans ChapterState.PlayerRec.
 */
final class ChapterBoards {
    private ChapterBoards() {}

    /** Les quatre classements, dans l'ordre des indices de PlayerRec.board(). */
    static final String[] TITLES = {"Voyageurs", "Animateurs", "Facteurs", "Parrains"};
    static final String[] WHAT   = {"nouveaux lieux tamponnes", "visiteurs differents a leurs soirs",
            "destinataires differents", "filleuls actifs a J7"};
    static final int TOP_N = 5;

    record Entry(UUID id, String name, int value) {}

    /** Les tops courants (cache). */
    @SuppressWarnings("unchecked")
    private static final List<Entry>[] TOP = new List[4];
    static { for (int i = 0; i < TOP.length; i++) TOP[i] = List.of(); }

    static void clear() { for (int i = 0; i < TOP.length; i++) TOP[i] = List.of(); }

    /** Recompte les voyageurs de chaque joueur en ligne, puis reclasse les tops. */
    static void scan(MinecraftServer server, ChapterConfig.Chapter c, ChapterState.Run r) {
        if (!c.boards) return;
        for (ServerPlayer p : server.getPlayerList().getPlayers()) scanPlayer(p, c, r);
        refreshTops(r);
    }

    /** Compte les tampons du carnet poses dans la fenetre du chapitre, hors cadeaux et rituels. */
    static void scanPlayer(ServerPlayer p, ChapterConfig.Chapter c, ChapterState.Run r) {
        RanksDatabase db = Ranks.getDatabase();
        PlayerRankData d = db == null ? null : db.get(p.getUUID());
        if (d == null) return;
        long start = ChapterService.chapterStart(c, r);
        // An unfinished run has endedAt 0, so its window stays open with no upper bound.
        long end = r.endedAt > 0 ? r.endedAt : Long.MAX_VALUE;
        int n = 0;
        // Both window bounds are inclusive; gifts and ritual stamps never count.
        for (TravelLog.Stamp s : d.getTravelLog().stamps().values())
            if (!s.gift() && !TravelLog.isRitual(s) && s.at() >= start && s.at() <= end) n++;
        ChapterState.PlayerRec rec = r.players.get(p.getUUID());
        // No record is created for a player with nothing to count, so players who stamp nothing
        // never enter the boards.
        if (n <= 0 && rec == null) return;
        if (rec == null) rec = r.rec(p.getUUID(), p.getGameProfile().getName());
        // Marks dirty only when the count actually changes, so repeated scans do not force saves.
        if (rec != null && rec.voyageurs != n) { rec.voyageurs = n; ChapterState.markDirty(); }
    }

    /** Reconstruit les quatre tops (valeur decroissante, puis nom a egalite). */
    static void refreshTops(ChapterState.Run r) {
        for (int b = 0; b < 4; b++) {
            List<Entry> all = new ArrayList<>();
            for (Map.Entry<UUID, ChapterState.PlayerRec> e : r.players.entrySet()) {
                int v = e.getValue().board(b);
                // Zero values are left out, so a board can hold fewer than TOP_N entries, or none.
                if (v > 0) all.add(new Entry(e.getKey(), e.getValue().name, v));
            }
            // Highest value comes first. Equal values fall back to a case-insensitive name order,
            // which keeps the top stable between refreshes.
            all.sort((x, y) -> x.value() != y.value()
                    ? Integer.compare(y.value(), x.value())
                    : x.name().compareToIgnoreCase(y.name()));
            // Copied because subList is a view of the working list; the cached tops stay
            // immutable.
            TOP[b] = all.size() > TOP_N ? List.copyOf(all.subList(0, TOP_N)) : List.copyOf(all);
        }
    }

    static List<Entry> top(int b) { return b >= 0 && b < TOP.length ? TOP[b] : List.of(); }

    /** Mon rang (1 = premier) dans un classement selon ma situation ; 0 si je ne suis pas classe. */
    static int rankOf(ChapterState.Run r, UUID id, int b) {
        ChapterState.PlayerRec me = r.players.get(id);
        int v = me == null ? 0 : me.board(b);
        if (v <= 0) return 0;
        int above = 0;
        // Only strictly higher values count, so ties share a rank: values 7, 7 and 4 give ranks 1,
        // 1 and 3. This can differ from the position in TOP, which breaks ties by name.
        for (ChapterState.PlayerRec o : r.players.values()) if (o.board(b) > v) above++;
        return above + 1;
    }

    /**
     * La cloture d'un chapitre : les trois premiers de chaque classement recoivent un laurier
     * (16 au plus). Renvoie le nombre de laureats.
     */
    static int awardLaurels(ChapterConfig.Chapter c, ChapterState.Run r) {
        // Refreshes first so the laurels reflect the latest values rather than an older cache.
        refreshTops(r);
        // Earlier laurels are dropped; only the closing chapter's winners remain.
        ChapterState.laurels.clear();
        ChapterState.laurelsFrom = c.number;
        for (int b = 0; b < 4; b++) {
            List<Entry> t = TOP[b];
            // Gives one laurel per top place, so the same player can win on several boards.
            for (int i = 0; i < t.size() && i < 3 && ChapterState.laurels.size() < 16; i++)
                ChapterState.laurels.add(new ChapterState.Laurel(t.get(i).id(), t.get(i).name(), b, i + 1));
        }
        ChapterState.markDirty();
        return ChapterState.laurels.size();
    }

    /** La ligne « classements de saison » pour la gazette de cloture. */
    static void gazetteLines(ChapterConfig.Chapter c, ChapterState.Run r, List<String> out) {
        if (!c.boards) return;
        StringBuilder sb = new StringBuilder();
        for (int b = 0; b < 4; b++) {
            // Reads the cached tops without refreshing them.
            List<Entry> t = TOP[b];
            if (t.isEmpty()) continue;
            // The heading is written once, before the first non-empty board. Later boards are
            // separated by a dot.
            sb.append(sb.length() == 0 ? "Classements de saison : " : " · ").append(TITLES[b]).append(' ');
            for (int i = 0; i < t.size() && i < 3; i++)
                sb.append(i == 0 ? "" : ", ").append(t.get(i).name()).append(" (").append(t.get(i).value()).append(')');
        }
        if (sb.length() > 0) out.add(sb.toString());
    }
}
