/*
 * Keeps client-side dev-session data per bourg id and turns it into on-screen behaviour. onInfo
 * stores each TownDevInfo, places its candidates as figures in the TownClient bourg, and relabels
 * figures when grades change. Figures placed here carry a marker so they can be refreshed or
 * removed without touching figures set by other code: a start tick kept per bourg and figure id in
 * STARTS, and an end tick exactly LONG_TICKS later. second, called once a second, re-places
 * candidates and lets one nearby candidate speak, while title, tierOf, lifeLines and teachable
 * read the stored lives for display. onProbe keeps the latest probe report and its single visual
 * effect.
 */
package com.solvinix.client.town;

import com.solvinix.client.fx.ClientFx;
import com.solvinix.network.town.BourgProbePacket;
import com.solvinix.network.town.TownDevInfo;
import com.solvinix.network.town.TownDevInfo.Candidate;
import com.solvinix.network.town.TownDevInfo.Life;
import com.solvinix.network.town.TownFigure;
import com.solvinix.network.town.TownNames;
import com.solvinix.town.sim.EvolutionRules;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.world.entity.player.Player;

public final class TownDevClient {
    private TownDevClient() {}

    /**
     * Upper bound on cached bourgs; when a new bourg arrives at this size, onInfo drops every
     * cached entry rather than picking one to evict.
     */
    private static final int MAX = 32;
    private static final double SAY_DIST = 10.0D;
    /**
     * Minimum gap, counted in calls to second, between two spoken lines; all bourgs share it
     * through lastSaid.
     */
    private static final long SAY_EVERY = 12L;
    /**
     * Span added to a placed candidate's start tick to form its end tick; the pair (start, start +
     * LONG_TICKS) is the marker that apply and dropCandidates check.
     */
    private static final long LONG_TICKS = 1_000_000L;

    private static final Map<Integer, TownDevInfo> INFO = new HashMap<>();
    /**
     * Per bourg, start ticks indexed by figure id in 128 slots; 0 means no start has been assigned
     * yet.
     */
    private static final Map<Integer, long[]> STARTS = new HashMap<>();
    private static long seconds;
    private static long lastSaid;

    private static BourgProbePacket lastProbe;   // dernier rapport recu
    private static TownProbeFx lastFx;           // effet du dernier rapport

    static void clear() {
        INFO.clear();
        STARTS.clear();
        lastProbe = null;
        // Ends the running probe effect so it does not outlive the cleared data.
        if (lastFx != null) lastFx.finish();
        lastFx = null;
    }

    /** Oublie les infos d'un bourg, ou de tous si l'id est negatif. */
    static void forget(int bourgId) {
        if (bourgId < 0) {
            clear();
            return;
        }
        INFO.remove(bourgId);
        STARTS.remove(bourgId);
    }

    static TownDevInfo info(int bourgId) {
        return INFO.get(bourgId);
    }

    static BourgProbePacket lastProbe() {
        return lastProbe;
    }

    public static void onInfo(int bourgId, TownDevInfo info) {
        TownDevInfo old = INFO.get(bourgId);
        if (info == null || !info.dev()) {
            // Hors session dev : on efface tout.
            if (old != null) dropCandidates(bourgId, old, List.of());
            INFO.remove(bourgId);
            STARTS.remove(bourgId);
            return;
        }
        // A new bourg arriving while 32 are cached wipes the whole cache and every start table
        // first.
        if (!INFO.containsKey(bourgId) && INFO.size() >= MAX) {
            INFO.clear();
            STARTS.clear();
        }
        // Must run before put, while the old info and STARTS are still present; candidates missing
        // from the new list lose the figures placed for them.
        if (old != null) dropCandidates(bourgId, old, info.candidates());
        INFO.put(bourgId, info);
        apply(bourgId, info);
        // Etiquettes entieres : seulement si les GRADES ont bouge, pas le simple compteur de jours.
        if (old == null || !sameTitles(old, info)) relabel(bourgId);
    }

    /** Intitule metier GRADE d'un figurant, ou le metier brut sinon. */
    static String title(int bourgId, int figId, int metier, int seed, String trade) {
        // Only ids 0 to 99 carry life data; any other id keeps the raw trade.
        if (figId < 0 || figId >= 100) return trade;
        TownDevInfo info = INFO.get(bourgId);
        Life l = info == null ? null : info.life(figId);
        // Palier insuffisant ou non revele : metier brut.
        if (l == null || l.tier() < 2 || (l.flags() & 2) == 0) return trade;
        int m = TownIds.metier(metier);
        // Seuls les metiers ouvriers ont un titre de maitre.
        if (!EvolutionRules.worker(m)) return trade;
        return EvolutionRules.masterTitle(m, TownIds.female(seed));
    }

    /** Palier visible du figurant (0 par defaut ou pour le non-revele). */
    static int tierOf(int bourgId, int figId, int metier) {
        if (figId < 0 || figId >= 100) return 0;
        TownDevInfo info = INFO.get(bourgId);
        Life l = info == null ? null : info.life(figId);
        if (l == null || (l.flags() & 2) == 0) return 0;
        if (!EvolutionRules.worker(TownIds.metier(metier))) return 0;
        // Clamped to 0..2, the same range lifeLines uses to index the grade names.
        return Math.max(0, Math.min(2, l.tier()));
    }

    private static boolean sameTitles(TownDevInfo a, TownDevInfo b) {
        // Compares lives by position, figure id, tier and flags only, so a change in days or other
        // counters alone does not trigger relabel.
        if (a.lives().size() != b.lives().size()) return false;
        for (int i = 0; i < a.lives().size(); i++) {
            Life x = a.lives().get(i);
            Life y = b.lives().get(i);
            if (x.figId() != y.figId() || x.tier() != y.tier() || x.flags() != y.flags()) return false;
        }
        return true;
    }

    /**
     * Carnet de vie (evolution, famille) d'un figurant. Vide si rien a dire.
     */
    public static String[] lifeLines(int bourgId, int figId) {
        TownDevInfo info = INFO.get(bourgId);
        Life l = info == null || figId < 0 || figId >= 100 ? null : info.life(figId);
        if (l == null) return new String[0];
        TownClient.Bourg cb = TownClient.bourg(bourgId);

        // Evolution : le grade, et combien il faut pour progresser.
        String work = "";
        // A flag value of 2 marks a revealed trade. Example: tier 1, toMaster 5, toMasterTaught 3
        // and teachers 0 give need 2 and the tail " · Maitre : 5 j · 3 j avec 2 visiteurs"; with
        // toMasterTaught 0 it reads " · des 2 visiteurs". Nothing about visitors is added once two
        // teachers are counted or once taught days reach the remaining days.
        if ((l.flags() & 2) != 0) {
            int tier = Math.max(0, Math.min(2, l.tier()));
            work = cap(EvolutionRules.TIER_NAMES[tier]);
            if (tier < 2) {
                int left = l.toMaster();
                int taught = l.toMasterTaught();
                int need = Math.max(0, 2 - l.teachers());
                work += " \u00b7 Maitre : " + left + " j";
                if (need > 0 && taught < left) {
                    work += taught == 0 ? " \u00b7 des " + need + (need > 1 ? " visiteurs" : " visiteur")
                            : " \u00b7 " + taught + " j avec " + need + (need > 1 ? " visiteurs" : " visiteur");
                }
            }
            work += " \u00b7 " + l.days() + " j de metier";
        }

        // Famille
        StringBuilder fam = new StringBuilder();
        int p = l.partner();
        if (p >= 0) fam.append("En couple avec ").append(nameOf(cb, p, "?"));
        if (l.children() > 0) {
            fam.append(fam.length() > 0 ? " \u00b7 " : "").append(l.children()).append(l.children() > 1 ? " enfants" : " enfant");
        }
        if (l.parent() >= 0) {
            // The parent's own partner, if any, is named as the second parent.
            Life pl = info.life(l.parent());
            String other = pl != null && pl.partner() >= 0 ? " et " + nameOf(cb, pl.partner(), "?") : "";
            fam.append(fam.length() > 0 ? " \u00b7 " : "").append("Enfant de ")
                    .append(nameOf(cb, l.parent(), "?")).append(other);
        }
        if (l.growIn() > 0) {
            fam.append(fam.length() > 0 ? " \u00b7 " : "").append("grandira dans ").append(days(l.growIn()));
        }
        // Returns zero, one or two lines, with the work line first when present.
        if (work.isEmpty()) return fam.length() == 0 ? new String[0] : new String[]{fam.toString()};
        return fam.length() == 0 ? new String[]{work} : new String[]{work, fam.toString()};
    }

    /** Vrai si le figurant a un metier revele et n'est pas encore maitre. */
    public static boolean teachable(int bourgId, int figId) {
        TownDevInfo info = INFO.get(bourgId);
        Life l = info == null || figId < 0 || figId >= 100 ? null : info.life(figId);
        return l != null && (l.flags() & 2) != 0 && l.tier() < 2;
    }

    private static String days(int n) {
        // Values at or below 1 use the singular, and negatives print as 0.
        return n <= 1 ? Math.max(0, n) + " jour" : n + " jours";
    }

    private static String cap(String s) {
        return s.isEmpty() ? s : Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }

    private static String nameOf(TownClient.Bourg cb, int id, String def) {
        TownClient.Fig f = cb == null ? null : cb.find(id);
        // Falls back to def when the bourg or the figure is not known on this client.
        return f == null ? def : TownNames.calledName(f.metier, f.seed);
    }

    /** Recalcule les etiquettes d'un bourg apres un changement de grade. */
    private static void relabel(int bourgId) {
        TownClient.Bourg b = TownClient.bourg(bourgId);
        if (b == null) return;
        for (TownClient.Fig f : b.figs) {
            // Figures without a look or an existing label are skipped, so only already labelled
            // figures are rebuilt.
            if (f.look == null || f.label == null) continue;
            f.label = TownGuestsClient.label(f);
        }
    }

    /**
     * Retire les figurants poses pour des candidats qui ne sont plus dans la liste.
     */
    private static void dropCandidates(int bourgId, TownDevInfo old, List<Candidate> now) {
        TownClient.Bourg b = TownClient.bourg(bourgId);
        long[] st = STARTS.get(bourgId);
        // Without a start table, apply never placed anything for this bourg, so there is nothing
        // to remove.
        if (b == null || st == null) return;
        for (Candidate c : old.candidates()) {
            boolean kept = false;
            for (Candidate n : now) {
                if (n.figId() == c.figId()) {
                    kept = true;
                    break;
                }
            }
            if (kept) continue;
            // Only the low 8 bits of the candidate id address the figure.
            TownClient.Fig f = b.find(c.figId() & 0xFF);
            int id = c.figId() & 0xFF;
            // Seulement si le figurant est encore celui pose ici.
            if (f != null && id < st.length
                    && f.startTick == st[id] && f.activityEndTick == st[id] + LONG_TICKS) {
                // Marks the figure removed rather than deleting it; a later apply may reclaim a
                // figure flagged this way.
                f.removed = true;
            }
        }
    }

    private static void apply(int bourgId, TownDevInfo info) {
        TownClient.Bourg b = TownClient.bourg(bourgId);
        if (b == null) return;
        // 128 slots cover every id below 100 that passes the check below.
        long[] st = STARTS.computeIfAbsent(bourgId, k -> new long[128]);
        for (Candidate c : info.candidates()) {
            int id = c.figId() & 0xFF;
            if (id >= 100) continue;
            TownClient.Fig cur = b.find(id);
            // Figurant pris par autre chose : on n'y touche pas.
            if (cur != null && (cur.startTick != st[id] || cur.activityEndTick != st[id] + LONG_TICKS)
                    && !cur.removed) continue;
            // The first placement fixes the start tick, and max with 1 keeps it nonzero so 0 still
            // means unset. Later calls reuse it, so the re-sent figure keeps the same marker.
            if (st[id] == 0) st[id] = Math.max(1, (long) TownClock.now());
            // Orientation deduite du decalage du candidat.
            byte facing = (byte) Math.round((float) Math.toDegrees(Math.atan2(c.dx(), -c.dz())) / 360f * 256f);
            TownFigure tf = new TownFigure(c.figId(), c.seed(), c.trade(),
                (byte) 2, (byte) 0, st[id],
                (byte) 7, List.of(TownFigure.Point.of(c.dx(), c.dy(), c.dz())),
                (byte) 14, facing, st[id] + LONG_TICKS, (byte) -1);
            // Sent again on each call; its end tick of start + LONG_TICKS is what later calls use
            // to recognise the figure as placed here.
            TownClient.apply(b, tf);
        }
    }

    /**
     * Chaque seconde : reapplique les candidats et fait parler ceux proches du joueur.
     */
    static void second(Player self) {
        // Counts every call, even when nothing is cached, so the speech gap measures elapsed
        // seconds.
        seconds++;
        if (INFO.isEmpty() || self == null) return;
        for (Map.Entry<Integer, TownDevInfo> e : INFO.entrySet()) {
            TownDevInfo info = e.getValue();
            if (info.candidates().isEmpty()) continue;
            // Re-placing each second brings back candidates whose figures were freed or marked
            // removed.
            apply(e.getKey(), info);
            TownClient.Bourg b = TownClient.bourg(e.getKey());
            if (b == null) continue;
            for (Candidate c : info.candidates()) {
                TownClient.Fig f = b.find(c.figId() & 0xFF);
                if (f == null || !f.placed || f.removed) continue;
                double dx = f.x - self.getX();
                double dz = f.z - self.getZ();
                // Horizontal distance only, compared squared: within 10 blocks means at most 100.
                if (dx * dx + dz * dz > SAY_DIST * SAY_DIST) continue;
                // Global throttle: once one candidate speaks, every other candidate in any bourg
                // waits 12 seconds.
                if (seconds - lastSaid < SAY_EVERY) continue;
                // Pas par-dessus une bulle encore affichee.
                if (f.bubble != null && f.bubble.until > TownClient.localTicks()) continue;
                lastSaid = seconds;
                TownClient.say(f, c.text(), null, 160);
            }
        }
    }

    // ---- rapport d'evolution ----

    static void onProbe(BourgProbePacket msg) {
        lastProbe = msg;
        if (lastFx != null) lastFx.finish();       // un seul effet a la fois
        // Stored so the next report or clear can finish it.
        lastFx = TownProbeFx.of(msg);
        ClientFx.add(lastFx);
    }
}
