/*
 * Drives how each village's inhabitants evolve, with all per-inhabitant state in the village's evo
 * arrays, indexed by roster id and capped at 100. A service tick once a second advances player
 * teaching sessions held in static maps. second(b, now) runs per village: it forms the founding
 * couple, binds trades, copies couples to the coarse simulation and, once a minute, gives
 * experience to workers at their workplace while an active player is nearby. The 60th counted
 * minute of a calendar day closes a life day with courtship, at most one birth and children
 * growing up. Teaching starts in handle or onHelp, accumulates in teachSecond and ends in
 * teachDone, which rechecks the daily limits.
 */
package com.solvinix.town;

import com.solvinix.Ranks;
import com.solvinix.api.fx.RanksPopups;
import com.solvinix.config.RanksConfig;
import com.solvinix.events.ritual.GazetteService;
import com.solvinix.network.town.BourgStockActionPacket;
import com.solvinix.network.town.Intent;
import com.solvinix.network.town.TownDevInfo;
import com.solvinix.network.town.TownFigure;
import com.solvinix.network.town.TownNames;
import com.solvinix.social.AddressHash;
import com.solvinix.town.sim.DevRules;
import com.solvinix.town.sim.EnsembleRules;
import com.solvinix.town.sim.EvolutionRules;
import com.solvinix.town.sim.PoiTable;
import com.solvinix.town.sim.TradeRules;
import com.solvinix.tracking.AfkDetector;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.common.util.FakePlayer;

/**
 * Orchestre l'evolution des habitants : apprentissage des metiers, couples, naissances et
 * croissance. La mecanique pure est dans {@link EvolutionRules} et {@link EnsembleRules};
 * ce fichier porte l'etat, les annonces et les bonus de maitres
 * ({@link #masterOfJob} et {@link #masters}).
 */
public final class TownEvolution {

    /**
     * RGB accents for toasts: gold for masters and teaching, green for journeymen, pink for
     * couples and births.
     */
    private static final int GOLD = 0xC9A227;
    private static final int GREEN = 0x7BC86C;
    private static final int PINK = 0xE58FB0;

    /**
     * Compared with Teach.ok, which counts seconds spent near the figure; a miss does not reset
     * ok, so a short absence pauses the session rather than restarting it.
     */
    private static final int TEACH_SECONDS = 60; // une minute pres d'un habitant = 1 jour de metier
    /**
     * teachSecond adds the position margin from figure, so the reach is 6 blocks for a live figure
     * and 7.5 for one placed from the coarse simulation.
     */
    private static final int TEACH_RANGE = 6; // plus loin, le travail s'interrompt (6 blocs)
    /**
     * miss is incremented before this comparison, so the session ends on the ninth consecutive
     * second away.
     */
    private static final int TEACH_MISS = 8; // tolerance avant interruption (~8 s)
    /**
     * todayRefusal checks this against teachCount of the "f<id>." marks that teachDone writes.
     */
    private static final int TEACH_PER_FIG = 2; // seances par habitant et par jour
    /**
     * todayRefusal checks this against teachCount of the "u" prefix, the same prefix every
     * playerMark carries.
     */
    private static final int TEACH_PER_VILLAGE = 12; // seances de joueurs par village et par jour
    /**
     * Used only by activeNear; startTeach uses a tighter margin of 8 blocks.
     */
    private static final double PRESENCE_MARGIN = 16.0; // presence : rayon du village + marge

    private TownEvolution() {}

    // ---- requetes des autres systemes ----

    /** Le metier (= le type de marchand poste) est tenu par un maitre de ce village ? */
    static boolean masterOfJob(Bourg b, int job) {
        // Compares production jobs, not raw trade codes, so any trade mapping to the same job
        // through TownProduction.jobOf counts.
        if (b == null || job < 0 || !TownDev.active(b)) return false;
        // Clamps the loop bound: a settled of -1 gives no iterations and 150 gives 100.
        int n = Math.min(100, Math.max(0, b.settled));
        for (int id = 0; id < n; id++) {
            if (tierOf(b, id) >= 2 && TownProduction.jobOf(b.roster[id]) == job) return true;
        }
        return false;
    }

    /** Nombre d'habitants maitres d'un metier precis. */
    static int masters(Bourg b, int trade) {
        if (b == null || !TownDev.active(b)) return 0;
        int n = Math.min(100, Math.max(0, b.settled));
        int k = 0;
        // Unlike masterOfJob, this compares the raw roster trade code with trade.
        for (int id = 0; id < n; id++) if (tierOf(b, id) >= 2 && b.roster[id] == trade) k++;
        return k;
    }

    /** Nombre total d'habitants maitres. */
    static int masterCount(Bourg b) {
        if (b == null || !TownDev.active(b)) return 0;
        int n = Math.min(100, Math.max(0, b.settled));
        int k = 0;
        for (int id = 0; id < n; id++) if (tierOf(b, id) >= 2) k++;
        return k;
    }

    /** Renom tire des maitres, des mariages et des niveaux d'ensemble. */
    static int renown(Bourg b) {
        // Sums renown from masters and weddings with renown from ensemble levels; an inactive
        // village has none.
        return b == null || !TownDev.active(b) ? 0
                : EvolutionRules.renown(b.evo.renownMasters, b.evo.renownWeddings)
                + EnsembleRules.levelRenown(b.evo.renownLevels);
    }

    /** Resume court : maitres, couples et naissances. */
    static String summary(Bourg b) {
        if (!TownDev.active(b)) return "";
        BourgEvo e = b.evo;
        int n = Math.min(100, Math.max(0, b.settled));
        int couples = 0, born = 0, masters = masterCount(b);
        for (int id = 0; id < n; id++) {
            // Counts each couple once, from its lower id, and only when the partner is within the
            // settled range: partner[1]=2 and partner[2]=1 count once, at id 1.
            if (e.partner[id] > id && e.partner[id] < n) couples++;
            // Only ids from 5 up count as births, so the founders' child at id 3 is left out even
            // when it has a parent.
            if (e.born[id] >= 0 && e.parent[id] >= 0 && id >= 5) born++;
        }
        List<String> parts = new ArrayList<>(3);
        if (masters > 0) parts.add(masters + (masters > 1 ? " maitres" : " maitre"));
        if (couples > 0) parts.add(couples + (couples > 1 ? " couples" : " couple"));
        if (born > 0) parts.add(born + (born > 1 ? " naissances" : " naissance"));
        // With nothing to report the list is empty and the result is "".
        return String.join(", ", parts);
    }

    /** Palier effectif d'un habitant de metier (2 et plus : maitre), 0 si le metier n'est pas lie. */
    static int tierOf(Bourg b, int id) {
        BourgEvo e = b.evo;
        // The stored tier counts only while the bound trade equals the current roster trade and
        // that trade is a worker trade; otherwise the effective tier reads as 0.
        return id >= 0 && id < 100 && id < b.roster.length
                && e.trade[id] == b.roster[id] && EvolutionRules.worker(b.roster[id])
                ? e.tier[id] : 0;
    }

    /** Etat de vie de chaque habitant pour l'interface. */
    static List<TownDevInfo.Life> lives(Bourg b) {
        if (!TownDev.active(b)) return List.of();
        BourgEvo e = b.evo;
        int n = Math.min(100, Math.max(0, b.settled));
        List<TownDevInfo.Life> out = new ArrayList<>(n);
        for (int id = 0; id < n; id++) {
            int t = b.roster[id];
            // A worker here is an inhabitant whose worker trade is also its bound trade; the other
            // fields read 0 for everyone else.
            boolean worker = EvolutionRules.worker(t) && e.trade[id] == t;
            int cur = worker ? e.tier[id] : 0, xp = worker ? e.xp[id] : 0;
            int teachers = worker ? e.teacherCount(id) : 0;
            int partner = e.partner[id] >= 0 && e.partner[id] < n ? e.partner[id] : -1;
            int parent = e.parent[id] >= 0 && e.parent[id] < n ? e.parent[id] : -1;
            // Bit 1 marks a child with a birth day and a parent; bit 2 marks a bound worker.
            byte flags = (byte) ((e.born[id] >= 0 && e.parent[id] >= 0 ? 1 : 0)
                    | (worker ? 2 : 0));
            // Counts are clamped into 0..127 to fit bytes; the growth countdown applies only to
            // children (trade 8).
            out.add(new TownDevInfo.Life((byte) id, (byte) cur, b127(EvolutionRules.days(xp)),
                    b127(worker ? EvolutionRules.toMaster(cur, xp, teachers) : 0),
                    b127(worker ? EvolutionRules.toMasterTaught(cur, xp, teachers) : 0),
                    b127(teachers), (byte) partner, (byte) parent,
                    b127(e.kids[id]), b127(t == 8
                    ? EvolutionRules.growIn(e.born[id], e.days) : 0), flags));
        }
        return out;
    }

    /**
     * Clamps into 0..127: 300 becomes 127 and -5 becomes 0.
     */
    private static byte b127(int v) {
        return (byte) Math.max(0, Math.min(127, v));
    }

    /** Rendez-vous d'un habitant aupres de son partenaire, quand celui-ci est dehors. */
    static TownSim.Target coupleTarget(TownState s, TownSim.Fig f, long now) {
        int id = f.id;
        // Returns null unless the id is in range, the village is settled and a partner exists.
        if (id < 0 || id >= 100 || s.b.settled < 0) return null;
        int p = s.b.evo.partner[id];
        // Whether today is a date day depends on the village salt, both ids and now.
        if (p < 0 || !EvolutionRules.date(TownPool.salt(s.b), id, p, now)) return null;
        TownSim.Fig o = TownSim.byId(s, p);
        // A meeting needs the partner outside with a destination cell to stand beside.
        if (o == null || !o.outside() || o.destCell < 0) return null;
        // The same remaining date time is passed as both duration bounds, the second one tick
        // longer.
        int dur = EvolutionRules.dateLeft(now);
        return TownSim.beside(s, f, o.destCell, (byte) 10, dur, dur + 1);
    }

    // =================================================================================
    // Apprentissage par presence (1 tick service) + journee de progression
    // =================================================================================

    /** Seance en cours : un joueur reste pres d'un habitant pour lui apprendre son metier. */
    private static final class Teach {
        /**
         * quiet marks a visitor's help from onHelp: it suppresses the start toast, the
         * interruption notice and the end refusal, but teachDone still sends the success toast.
         */
        final int bourgId;
        final int figId;
        final boolean quiet;
        /**
         * Seconds spent in range; reaching TEACH_SECONDS completes the session.
         */
        int ok;
        /**
         * Consecutive seconds out of range; reset to 0 whenever the player is near.
         */
        int miss;

        Teach(int bourgId, int figId, boolean quiet) {
            this.bourgId = bourgId;
            this.figId = figId;
            this.quiet = quiet;
        }
    }

    /**
     * One session per player UUID; startTeach puts a new session over any previous one.
     */
    private static final Map<UUID, Teach> TEACH = new HashMap<>();
    /**
     * Last request time per player, in wall-clock milliseconds, for the anti-burst check in asked.
     */
    private static final Map<UUID, Long> LAST_ASK = new HashMap<>();
    /**
     * Ids of villages whose grown children may still be shown as child figures; regrow retries
     * them each second.
     */
    private static final Set<Integer> REGROW = new HashSet<>();

    /**
     * Also resets the wedding and ensemble state, so all evolution state goes at once.
     */
    static void clear() {
        TEACH.clear();
        LAST_ASK.clear();
        REGROW.clear();
        TownWeddings.clear();
        TownEnsemble.clear();
    }

    /** Tick service (1/s) : presence-apprentissage + mariages et ensembles en attente. */
    static void tick(long now) {
        // teachSecond runs only while at least one session is open.
        if (!TEACH.isEmpty()) teachSecond();
        TownWeddings.tick(now);
        TownEnsemble.tick(now);
        // Past 256 entries the throttle map is emptied wholesale to bound its size; the worst case
        // is one early extra request.
        if (LAST_ASK.size() > 256) LAST_ASK.clear();
    }

    /**
     * Runs the daily bookkeeping in order: founders must run before syncPartners so a new founding
     * couple reaches the coarse simulation in the same second.
     */
    static void second(Bourg b, long now) {
        if (!TownDev.active(b)) return;
        BourgEvo e = b.evo;
        founders(b, e);
        bindAll(b, e);
        syncPartners(b, e);
        if (REGROW.contains(b.id)) regrow(b, now);
        TownWeddings.second(b, now);
        TownEnsemble.second(b, now);
        // Une fois par minute, decalee d'un village a l'autre.
        if (Math.floorMod(now / 20L + b.id * 7L, 60) == 0) {
            minute(b, e, now);
        }
    }

    /**
     * Les habitants 1 et 2, communs de sexes differents et sans parents, forment le couple
     * fondateur; l'enfant 3, s'il n'a ni parent ni naissance, devient le leur.
     */
    private static void founders(Bourg b, BourgEvo e) {
        // Runs until the founders are paired: it needs a non-legacy village, ids 1 and 2 settled,
        // and neither one already partnered.
        if (b.devLegacy || b.settled < 3 || e.partner[1] >= 0
                || e.partner[2] >= 0) return;
        if (!TradeRules.commoner(b.roster[1]) || !TradeRules.commoner(b.roster[2])
                || female(b, 1) == female(b, 2)) return;
        // Inhabitants born in the village never become founders.
        if (e.parent[1] >= 0 || e.parent[2] >= 0) return;
        e.partner[1] = 2;
        e.partner[2] = 1;
        // The child is adopted only when id 3 is settled, is a child (trade 8) and has neither
        // parent nor birth day yet.
        if (b.settled >= 4 && b.roster[3] == 8
                && e.parent[3] < 0 && e.born[3] < 0) {
            // Only one parent id is stored; the other follows from partner[1].
            e.parent[3] = 1;
            e.kids[1] = e.kids[2] = 1;
        }
        // since dates the couple; birth uses the later since of the two partners as its spacing
        // point.
        e.since[1] = e.since[2] = e.days;
        e.rev++;
        dirty(b);
    }

    /** Lie chaque adulte a son metier; date la naissance des enfants qui n'en ont pas. */
    private static void bindAll(Bourg b, BourgEvo e) {
        // Clamps the settled count to 0..100 as the loop bound.
        int n = Math.min(100,
                Math.max(0, b.settled));
        for (int id = 0; id < n; id++) {
            int t = b.roster[id];
            if (t == 8) {
                // A child gets a birth day the first time it is seen, so growth is counted from
                // that day.
                if (e.born[id] < 0) { e.born[id] = e.days; e.rev++; }
                continue;
            }
            // Only worker trades are bound; the village is flagged changed only when bind reports
            // a change.
            if (EvolutionRules.worker(t) && e.bind(id, t)) TownDev.changed(b);
        }
    }

    /** Recopie les couples vers la simulation grossiere du village. */
    private static void syncPartners(Bourg b, BourgEvo e) {
        // Without a coarse simulation for this village there is nothing to copy.
        SimBourg c = TownSimServer.get(b.id);
        if (c == null) return;
        byte[] p = c.town.partner;
        // Entries beyond the array length or 100 are left untouched.
        int n = Math.min(100, p.length);
        int settled = Math.max(0, b.settled);
        for (int i = 0; i < n; i++) {
            // Slots past the settled count, and partners pointing beyond it, are written as -1.
            int v = i < settled ? e.partner[i] : -1;
            p[i] = (byte) (v >= 0 && v < settled ? v : -1);
        }
    }

    /** Une minute de presence joueur : +1 d'experience par travailleur a son poste; 60 font un jour. */
    private static void minute(Bourg b, BourgEvo e, long now) {
        // The day key uses the server's local calendar date; a new date restarts the minute count.
        long today = LocalDate.now().toEpochDay();
        if (e.dayKey != today) { e.dayKey = today; e.dayMin = 0; }
        // At most 60 minutes count per calendar date, and a minute without an active player near
        // the village counts for nothing.
        if (e.dayMin >= 60 || !activeNear(b)) return;
        e.dayMin++;
        PoiTable table = TownDev.placeTable(b);
        int n = Math.min(100,
                Math.max(0, b.settled));
        for (int id = 0; id < n; id++) {
            int t = b.roster[id];
            // A worker gains experience only when its trade's workplace exists; unbound workers
            // gain too, but tiers ignores them.
            if (EvolutionRules.worker(t) && workplace(b, t, table, now)) {
                // Experience is capped at 1,000,000.
                e.xp[id] = Math.min(1000000, e.xp[id] + 1);
            }
        }
        // Promotions are checked every minute, so they are announced as soon as experience crosses
        // a threshold.
        tiers(b, e, now);
        // The 60th counted minute closes a life day: days advances and lifeDay handles couples,
        // births and growth.
        if (e.dayMin >= 60) {
            e.days++;
            lifeDay(b, e, now);
            TownDev.changed(b);
        }
        dirty(b);
    }

    /** Avance de n jours de vie complets (60 au plus). */
    static void forceDays(Bourg b, int n, long now) {
        // Unlike minute, this ignores presence, workplaces and the per-date minute count.
        if (!TownDev.active(b)) return;
        BourgEvo e = b.evo;
        // n is clamped to 0..60 loop passes; each pass is one full day.
        for (int k = 0; k < Math.max(0, Math.min(60, n)); k++) {
            // Re-read each pass because a birth in lifeDay raises settled.
            int settled = Math.min(100, Math.max(0, b.settled));
            for (int id = 0; id < settled; id++) if (EvolutionRules.worker(b.roster[id])) {
                // Adds a full day of 60 experience per worker, capped like minute.
                e.xp[id] = Math.min(1000000, e.xp[id] + 60);
            }
            tiers(b, e, now);
            e.days++;
            lifeDay(b, e, now);
        }
        TownDev.changed(b);
        dirty(b);
    }

    /** Le metier a-t-il son lieu de travail ? Sans lieu requis, toujours oui. */
    private static boolean workplace(Bourg b, int trade, PoiTable t, long now) {
        // A negative kind means the trade needs no workplace.
        int k = TradeRules.workKind(trade);
        if (k < 0) return true; // aucun lieu requis
        if (k == 13 && TownFields.validCount(b) > 0) return true; // un champ valide suffit
        // A missing place table counts as having the workplace.
        return t == null || t.countAlive(k, now) > 0; // lieu present et intact
    }

    private static boolean activeNear(Bourg b) {
        // With no server there can be no player presence.
        MinecraftServer server = TownService.server();
        if (server == null) return false;
        AfkDetector afk = Ranks.getAfkDetector();
        double r = b.radius + PRESENCE_MARGIN;
        // Skips fake players, spectators, other dimensions and players outside the radius plus
        // margin, by squared distance.
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            if (p instanceof FakePlayer || p.isSpectator() || !TownService.sameDim(p, b)
                    || b.dist2(p.getX(), p.getZ()) > r * r) continue;
            // Without an AFK detector any qualifying player counts; otherwise the player must have
            // been active within the last 60 units the detector uses.
            if (afk == null || afk.activeWithin(p.getUUID(), 60)) return true;
        }
        return false;
    }

    /** Montees de palier, annoncees par promoted. */
    private static void tiers(Bourg b, BourgEvo e, long now) {
        int n = Math.min(100,
                Math.max(0, b.settled));
        for (int id = 0; id < n; id++) {
            int cur = e.tier[id], t = b.roster[id];
            if (!EvolutionRules.worker(t) || e.trade[id] != t) continue;
            // The next tier comes from the current tier, experience and teacher count; only upward
            // changes are applied.
            int next = EvolutionRules.tier(cur, e.xp[id], e.teacherCount(id));
            if (next > cur) {
                e.tier[id] = (byte) next;
                e.rev++;
                promoted(b, id, t, next, now);
            }
        }
    }

    /** Annonce d'une montee vers le compagnon ou le maitre. */
    private static void promoted(Bourg b, int id, int trade, int tier, long now) {
        String name = name(b, id), what = TownFigure.metierName(trade);
        boolean she = female(b, id);
        if (tier >= 2) {
            String title = EvolutionRules.masterTitle(trade, she);
            BourgEvo e = b.evo;
            // Le renom ne compte qu'une fois par (habitant, metier), et pour 4 maitres au plus.
            if (e.renownMasters < 4
                    && e.renownOnce("m" + id + "." + (trade & 0xff))) {
                e.renownMasters++;
                // Invalidates the team's pool because renown has changed.
                TownPool.invalidate(b.team);
                TownJournal.add(b, "★", "Un maitre de plus : +1 renom pour " + b.name);
            }
            TownDev.crierLine(b, "Oyez ! " + clip(name, 20) + " est passe"
                    + (she ? "e " : " ") + title + " !", now);
            TownJournal.add(b, "★", name + " est passe" + (she ? "e " : " ") + title);
            GazetteService.noteVillage("maitre", b.id, b.name,
                    name + " est passe" + (she ? "e " : " ") + title);
            // A trade with a production job gets the +25 % message; others get a generic one.
            int job = TownProduction.jobOf(trade);
            TownDev.toastOwnerPublic(b, "★", name + " est passe" + (she ? "e " : " ") + title,
                    job >= 0 ? "Son metier produit 25 % de plus a « " + b.name + " »"
                            : "« " + b.name + " » a un maitre de plus", GOLD);
        } else {
            TownJournal.add(b, "⚒", name + " est maintenant compagn" + (she ? "onne " : "on ") + what);
            TownDev.toastOwnerPublic(b, "⚒", name + " devient compagn" + (she ? "onne " : "on ") + what,
                    "Encore du metier et des visiteurs : "
                            + (she ? "elle deviendra maitresse" : "il deviendra maitre"), GREEN);
        }
        TownDev.changed(b);
    }

    // ---- apprentissage par un joueur ----

    public static void handle(ServerPlayer p, BourgStockActionPacket msg) {
        // Fake players are ignored, and requests are throttled by asked before any work.
        if (p == null || msg == null || p instanceof FakePlayer) return;
        if (!asked(p)) return;
        BourgRegistry reg = BourgRegistry.get();
        Bourg b = reg != null ? reg.get(msg.bourgId()) : null;
        if (b == null) return;
        // A non-null result is a refusal reason, shown in yellow.
        String no = startTeach(p, b, msg.value(), false);
        if (no != null) TownBuildings.tell(p, no, ChatFormatting.YELLOW);
    }

    /** Aide silencieuse d'un visiteur, sans message de refus. */
    public static void onHelp(ServerPlayer p, BourgStockActionPacket msg) {
        // Not throttled, and it does nothing while the player already has a session, so it never
        // replaces one.
        if (p == null || msg == null || p instanceof FakePlayer || TEACH.containsKey(p.getUUID())) return;
        BourgRegistry reg = BourgRegistry.get();
        Bourg b = reg != null ? reg.get(msg.bourgId()) : null;
        // Only non-members get the quiet path; refusals are dropped silently.
        if (b != null && !member(b, p)) startTeach(p, b, msg.value(), true);
    }

    /** Anti-rafale : une demande toutes les 250 ms au plus. */
    private static boolean asked(ServerPlayer p) {
        long ms = System.currentTimeMillis();
        Long last = LAST_ASK.get(p.getUUID());
        // A request within 250 ms of the last is refused; if the clock went backwards (ms < last)
        // the request passes and resets the stamp.
        if (last != null && ms >= last && ms - last < 250L) return false;
        LAST_ASK.put(p.getUUID(), ms);
        return true;
    }

    static boolean member(Bourg b, ServerPlayer p) {
        // A member belongs to the village or its council, or owns a household there once
        // production is ready.
        if (TownRequests.member(b, p) || TownCouncil.isEchevin(b, p.getUUID())) return true;
        return TownProduction.ready() && TownProduction.ownHousehold(b, p);
    }

    /** Lance une seance; renvoie le motif du refus, ou null si elle commence. */
    static String startTeach(ServerPlayer p, Bourg b, int figId, boolean quiet) {
        // Checks run from cheap to costly: state and distance, id, trade, mastery, visibility,
        // then the daily limits.
        if (p.isSpectator() || !TownDev.active(b) || !TownService.sameDim(p, b)) {
            return "Impossible pour le moment.";
        }
        // Starting allows the village radius plus 8 blocks, tighter than the presence margin.
        double r = b.radius + 8.0;
        if (b.dist2(p.getX(), p.getZ()) > r * r) return "Approche-toi du village.";
        int id = figId;
        if (id < 0 || id >= 100 || id >= b.settled || TownFigure.isGuest(id)) {
            return "Ce n'est pas un habitant du village.";
        }
        int trade = b.roster[id];
        String name = name(b, id);
        if (!EvolutionRules.worker(trade)) {
            return name + " est encore " + (female(b, id) ? "petite : elle" : "petit : il")
                    + " apprendra en grandissant.";
        }
        // Binding first makes tierOf read the current trade, not a stale one.
        b.evo.bind(id, trade);
        if (tierOf(b, id) >= 2) return name + " est deja maitre de son metier.";
        // figure returns null when the inhabitant is not visible outdoors.
        if (figure(b, id) == null) return name + " n'est pas dehors pour le moment.";
        String refusal = todayRefusal(b, p, id, name);
        if (refusal != null) return refusal;
        // Replaces any session this player already had.
        TEACH.put(p.getUUID(), new Teach(b.id, id, quiet));
        if (!quiet) {
            RanksPopups.toast(p, RanksPopups.glyphIcon("⚒", GOLD),
                    Component.literal("Travailler avec " + name),
                    Component.literal("Reste pres de l'habitant une minute.").withStyle(ChatFormatting.GRAY),
                    GOLD);
        }
        return null;
    }

    /** Limites du jour : joueur, foyer, habitant et village. */
    private static String todayRefusal(Bourg b, ServerPlayer p, int id, String name) {
        BourgEvo e = b.evo;
        // Rolls the daily marks over to today's epoch day before they are counted.
        e.teachRoll(LocalDate.now().toEpochDay());
        // The player mark limits each player to one session per village per day.
        if (e.teachMarked(playerMark(p))) return "Tu as deja travaille avec un habitant ici aujourd'hui.";
        String house = houseMark(p);
        // With no household mark, only the player limit applies.
        if (house != null && e.teachMarked(house)) {
            return "Ton foyer a deja travaille avec un habitant ici aujourd'hui.";
        }
        if (e.teachCount("f" + id + ".") >= TEACH_PER_FIG) return name + " a assez appris pour aujourd'hui.";
        if (e.teachCount("u") >= TEACH_PER_VILLAGE) return "Les habitants ont assez appris pour aujourd'hui. Merci !";
        return null;
    }

    private static String playerMark(ServerPlayer p) {
        // Prefixes "u" to the UUID hex without dashes; the village-wide count queries this prefix.
        return "u" + p.getUUID().toString().replace("-", "");
    }

    /** Marque du foyer (adresse hachee), sauf proxy. */
    private static String houseMark(ServerPlayer p) {
        // Returns null when there is no hash, the hash is a proxy, or nothing alphanumeric is
        // left; callers then skip the household limit.
        String h = AddressHash.noteHash(p);
        if (h == null || AddressHash.isProxy(h)) return null;
        String k = h.replaceAll("[^A-Za-z0-9]", "");
        if (k.isEmpty()) return null;
        // Keeps at most 40 alphanumerics after the "h" prefix.
        return "h" + (k.length() > 40 ? k.substring(0, 40) : k);
    }

    private static void teachSecond() {
        MinecraftServer server = TownService.server();
        BourgRegistry reg = BourgRegistry.get();
        // Without a server or registry every session is dropped.
        if (server == null || reg == null) { TEACH.clear(); return; }
        AfkDetector afk = Ranks.getAfkDetector();
        Iterator<Map.Entry<UUID, Teach>> it = TEACH.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, Teach> en = it.next();
            Teach t = en.getValue();
            ServerPlayer p = server.getPlayerList().getPlayer(en.getKey());
            Bourg b = reg.get(t.bourgId);
            // A figure that is not visible yields null and counts as out of range.
            double[] fig = b != null ? figure(b, t.figId) : null;
            // Sessions of absent players or removed villages are dropped silently.
            if (p == null || b == null) { it.remove(); continue; }
            // In range means the same dimension, not a spectator, a squared distance within (6 +
            // margin)^2 (56.25 for a coarse figure) and activity within 30.
            boolean near = fig != null && TownService.sameDim(p, b) && !p.isSpectator()
                    && sq(p.getX() - fig[0]) + sq(p.getZ() - fig[1]) <= sq(TEACH_RANGE + fig[2])
                    && (afk == null || afk.activeWithin(p.getUUID(), 30));
            if (near) {
                t.ok++;
                t.miss = 0;
            } else if (++t.miss > TEACH_MISS) {
                it.remove();
                if (!t.quiet) {
                    TownBuildings.tell(p, "Travail interrompu : reste a 6 blocs de l'habitant.",
                            ChatFormatting.YELLOW);
                }
                continue;
            }
            // Checked in the same pass as the increment, so the 60th near second completes the
            // session.
            if (t.ok >= TEACH_SECONDS) {
                it.remove();
                teachDone(p, b, t);
            }
        }
    }

    private static double sq(double v) {
        return v * v;
    }

    /** Fin de seance : un jour de metier (un demi pour un membre du village). */
    private static void teachDone(ServerPlayer p, Bourg b, Teach t) {
        int id = t.figId;
        // Rechecks the village and trade because they may have changed during the minute.
        if (!TownDev.active(b) || id >= b.settled || !EvolutionRules.worker(b.roster[id])) return;
        String name = name(b, id);
        // The daily limits are checked again because other sessions may have filled them
        // meanwhile.
        String refusal = todayRefusal(b, p, id, name);
        if (refusal != null) {
            if (!t.quiet) TownBuildings.tell(p, refusal, ChatFormatting.YELLOW);
            return;
        }
        BourgEvo e = b.evo;
        boolean member = member(b, p);
        String house = houseMark(p);
        // Writes the player, household and per-figure marks that todayRefusal counts.
        e.teachMark(playerMark(p));
        if (house != null) e.teachMark(house);
        e.teachMark("f" + id + ".");
        // Members give half a day (30 experience), visitors a full day (60).
        e.xp[id] = Math.min(1000000, e.xp[id] + (member ? 30 : 60));
        // Only visitors are offered as teachers; the result decides the thank-you suffix.
        boolean counted = !member && e.addTeacher(id, playerMark(p), house);
        e.rev++;
        // Promotions are checked right away so they are announced with the session's end.
        tiers(b, e, TownService.now());
        dirty(b);
        TownDev.changed(b);
        String who = p.getGameProfile().getName();
        String trade = TownFigure.metierName(b.roster[id]);
        RanksPopups.toast(p, RanksPopups.glyphIcon("⚒", GOLD),
                Component.literal("Tu as travaille avec " + name),
                Component.literal(member ? "Une demi-journee de metier en plus"
                        : "Une journee de metier en plus" + (counted ? ", merci !" : "")).withStyle(ChatFormatting.GRAY),
                GOLD);
        if (!member) {
            TownDev.toastOwnerPublic(b, "⚒", who + " a travaille avec " + name,
                    "Ton " + trade + " progresse vers la maitrise", GOLD);
            TownJournal.add(b, "⚒", who + " a travaille avec " + name + " (" + trade + ")");
        }
        Ranks.LOGGER.info("[bourg] {} worked with inhabitant #{} of village {} ({})",
                who, id, b.id, member ? "member" : "visitor");
    }

    /**
     * Position de l'habitant dehors : x, z et une marge de portee (plus large pour la
     * simulation grossiere), ou null s'il n'est pas visible.
     */
    private static double[] figure(Bourg b, int figId) {
        // Uses the live town state when its grid is built, with no range margin; otherwise it
        // places the figure from the coarse simulation with a 1.5-block margin.
        long now = TownService.now();
        TownState s = TownService.state(b.id);
        if (s != null && s.grid != null && s.grid.built) {
            TownSim.Fig f = TownSim.byId(s, figId);
            double[] pos = new double[3];
            // Detached figures and those without a world position count as not visible.
            if (f != null && !f.detached && TownSim.worldPos(s, f, now, pos)) {
                // worldPos fills x, y, z; only x (pos[0]) and z (pos[2]) are kept.
                return new double[]{pos[0], pos[2], 0.0};
            }
            return null;
        }
        SimBourg sb = TownSimServer.get(b.id);
        if (sb == null || figId < 0 || figId >= sb.figs.length) return null;
        SimBourg.SimFig f = sb.figs[figId];
        // A figure that is leaving, or has no current intent, is not visible.
        Intent c = f != null && !f.leaving ? f.cur : null;
        if (c == null) return null;
        // Intents of kind 0 or 4 turn invisible 20 units after their depart or act end.
        if (c.kind() == 0 && now > c.depart() + 20L) return null;
        if (c.kind() == 4 && now > c.actEnd() + 20L) return null;
        double fx = f.fx + 0.5;
        double fz = f.fz + 0.5;
        double tx = sb.ox + c.dx() + 0.5;
        double tz = sb.oz + c.dz() + 0.5;
        // k is the fraction of the trip done: 0 before departure, 1 when travel is not positive.
        // From fx 10.5 to tx 20.5 with travel 100 and 50 elapsed, k is 0.5 and x is 15.5.
        double k = now <= c.depart() ? 0.0
                : f.travel <= 0 ? 1.0 : Math.min(1.0, (double) (now - c.depart()) / f.travel);
        return new double[]{fx + (tx - fx) * k, fz + (tz - fz) * k, 1.5};
    }

    // =================================================================================
    //  Vie : couples, naissances, croissance
    // =================================================================================

    /** Fin de journee : couples, naissance, croissance. */
    private static void lifeDay(Bourg b, BourgEvo e, long now) {
        // Builds per-inhabitant house, adult and sex arrays for courtship.
        int n = Math.min(100, Math.max(0, b.settled));
        int[] house = houses(b, n);
        boolean[] adult = new boolean[n], fem = new boolean[n];
        for (int i = 0; i < n; i++) {
            adult[i] = EvolutionRules.worker(b.roster[i]);
            fem[i] = female(b, i);
        }
        // courtship writes each new couple as two consecutive ids into made and returns the count;
        // 2n+2 slots leave room for every pair.
        int[] made = new int[2 * n + 2];
        int couples = EvolutionRules.courtship(n, house, adult, fem, e.partner, e.parent,
                e.cand, e.meet, TownPool.salt(b), made);
        // The index check keeps a larger count from reading past made.
        for (int k = 0; k < couples && 2 * k + 1 < made.length; k++) {
            coupled(b, e, made[2 * k], made[2 * k + 1], now);
        }
        if (couples > 0) e.rev++;
        // Birth runs after courtship but within the same life day.
        birth(b, e, n, now);
        grow(b, e, now);
    }

    /** Maison de chaque habitant (-1 : campement, sans maison). */
    static int[] houses(Bourg b, int n) {
        // The first camp ids have no house; later ids fill valid houses in order by capacity. With
        // camp 2 and capacities 3 and 2, ids 0–1 get -1, ids 2–4 house 0, ids 5–6 house 1, id 7
        // -1.
        int[] out = new int[n];
        List<Bourg.DevHouse> hs = TownBuildings.valid(b);
        int camp = DevRules.camp(hs.size());
        for (int id = 0; id < n; id++) {
            out[id] = -1;
            int slot = id - camp;
            if (slot < 0) continue; // campement : pas de maison
            for (int h = 0; h < hs.size(); h++) {
                if (slot < hs.get(h).cap) { out[id] = h; break; }
                slot -= hs.get(h).cap;
            }
        }
        return out;
    }

    private static void coupled(Bourg b, BourgEvo e, int a, int c, long now) {
        // Dates the new couple so birth spaces children from today.
        e.since[a] = e.since[c] = e.days;
        TownWeddings.onCouple(b, a, c, now);
        String na = name(b, a), nc = name(b, c);
        TownDev.crierLine(b, "Oyez ! " + clip(na, 16) + " et " + clip(nc, 16)
                + " se sont fiances !", now);
        TownJournal.add(b, "♥", na + " et " + nc + " forment un couple");
        TownDev.toastOwnerPublic(b, "♥", na + " et " + nc + " forment un couple",
                "Avec un lit libre, un enfant pourrait naitre a « " + b.name + " »", PINK);
        TownDev.changed(b);
    }

    private static void birth(Bourg b, BourgEvo e, int n, long now) {
        // No birth once 100 inhabitants are settled.
        int settled = Math.max(0, b.settled);
        if (settled >= 100) return;
        RanksConfig cfg = Ranks.getConfig();
        // Without config, 6 arrivals per day is the limit.
        int dayMax = cfg != null ? cfg.getTownDevArrivalsPerDay() : 6;
        int capacity = TownDev.capacity(b), cap = TownDev.cap(b);
        int dayCount = TownDev.ownerDay(b);
        boolean housed = TownBuildings.validCount(b) > 0;
        for (int a = 0; a < n; a++) {
            int c = e.partner[a];
            // Each couple is examined only from its lower id.
            if (c <= a || c >= n) continue; // un seul examen par couple
            // birthOk weighs housing, the couple's latest date, the older partner's child count,
            // settlement against capacity and cap, and today's arrivals.
            if (EvolutionRules.birthOk(housed, Math.max(e.since[a], e.since[c]), e.days,
                    Math.max(e.kids[a], e.kids[c]), settled, capacity, cap,
                    100, dayCount, dayMax)) {
                born(b, e, a, c, now);
                return; // un nouveau-ne par jour
            }
        }
    }

    /** Naissance : l'enfant prend la prochaine place du registre. */
    private static void born(Bourg b, BourgEvo e, int a, int c, long now) {
        // A birth takes the next free registry slot, so the waiting arrival is dropped.
        TownDev.dropWaiting(b);
        int id = b.settled;
        // The slot may hold data from an earlier occupant, so it is reset and its wedding state
        // forgotten.
        e.reset(id);
        TownWeddings.forget(b, id);
        e.born[id] = e.days;
        // Only one parent id is stored; the other is found through the partner array.
        e.parent[id] = a;
        e.kids[a]++;
        e.kids[c]++;
        // Re-dates the couple, spacing out its next child.
        e.since[a] = e.since[c] = e.days;
        // The newborn is a child (trade 8) and becomes part of the settled count.
        b.roster[id] = 8;
        b.settled = id + 1;
        b.devGapAcc = 0;
        // Compte des arrivees du jour.
        long today = LocalDate.now().toEpochDay();
        // Births count towards the day's arrivals, with a calendar-date rollover.
        if (b.devDayKey != today) { b.devDayKey = today; b.devDayN = 0; }
        b.devDayN++;
        // The headcount changed, so the team pool is invalidated.
        TownPool.invalidate(b.team); // l'effectif change
        String child = name(b, id), na = name(b, a), nc = name(b, c);
        boolean she = female(b, id);
        TownDev.crierLine(b, "Oyez ! Un" + (she ? "e petite " : " petit ") + clip(child, 16)
                + " est ne" + (she ? "e" : "") + " a " + clip(b.name, 20) + " !", now);
        TownJournal.add(b, "✿", child + " est ne" + (she ? "e" : "") + ", enfant de " + na + " et " + nc);
        TownDev.toastOwnerPublic(b, "✿", "Naissance : " + child,
                "Enfant de " + na + " et " + nc + " · " + b.settled + " habitants", PINK);
        e.rev++;
        TownDev.changed(b);
        Ranks.LOGGER.debug("[bourg] birth #{} in bourg #{} ({} and {})", id, b.id, a, c);
    }

    private static void grow(Bourg b, BourgEvo e, long now) {
        int n = Math.min(100, Math.max(0, b.settled));
        for (int id = 0; id < n; id++) {
            if (b.roster[id] != 8
                    || !EvolutionRules.grown(e.born[id], e.days)) continue;
            // The new trade is written over the child code, so only the live figure still shows a
            // child.
            int trade = jobFor(b, id, now);
            b.roster[id] = (byte) trade;
            e.rev++;
            String name = name(b, id);
            boolean she = female(b, id);
            TownDev.crierLine(b, "Oyez ! " + clip(name, 20) + " a bien grandi : "
                    + (she ? "elle" : "il") + " sera " + TownFigure.metierName(trade) + " !", now);
            TownJournal.add(b, "✿", name + " a grandi et devient " + TownFigure.metierName(trade));
            // Le figurant d'enfant encore en place est retire par regrow.
            if (TownService.state(b.id) != null) REGROW.add(b.id);
            TownDev.changed(b);
        }
    }

    /** Metier d'un enfant devenu adulte : poste libre, sinon champ, sinon commun. */
    private static int jobFor(Bourg b, int id, long now) {
        // Tries a free post first, then a field post while peasants are fewer than field posts,
        // then a common trade under quota; the final fallback is the same as the field choice.
        boolean she = female(b, id);
        int settled = Math.max(0, b.settled);
        List<TradeRules.Kind> kinds = TownDev.kinds(b, now);
        int trade = kinds == null ? -1 : DevRules.freeJob(kinds, b.roster, settled, she);
        if (trade < 0 && DevRules.peasants(b.roster, settled) < TownFields.posts(b)) {
            trade = she ? 1 : 0;
        }
        if (trade < 0 && DevRules.commonsUnderQuota(b.roster, settled)) {
            trade = DevRules.commonFor(b.roster, settled, she);
        }
        return trade >= 0 ? trade : she ? 1 : 0;
    }

    /** Detache les figurants d'enfants devenus adultes; reessaye tant qu'un figurant est dehors ou occupe. */
    private static void regrow(Bourg b, long now) {
        // With no live state there is nothing to detach, so the village leaves the retry set.
        TownState s = TownService.state(b.id);
        if (s == null) { REGROW.remove(b.id); return; }
        boolean left = false;
        for (TownSim.Fig f : s.figs) {
            if (f.detached || TownFigure.isGuest(f.id)) continue;
            // Only the low byte of a figure id is the roster id.
            int id = f.id & 0xFF;
            // Only child figures (metier 8) whose roster slot now holds an adult trade are
            // detached.
            if (id >= b.roster.length || f.metier != 8
                    || b.roster[id] < 0 || b.roster[id] == 8) continue;
            // A figure that is outside or held is retried next second rather than detached.
            if (f.outside() || TownSim.held(f, now)) left = true;
            else TownSim.detach(s, f);
        }
        // The village leaves the retry set once no figure is left waiting.
        if (!left) REGROW.remove(b.id);
    }

    private static boolean female(Bourg b, int id) {
        // Derived from a stable seed, so an inhabitant keeps the same sex across calls.
        return TownNames.female(TownPool.stableSeed(b, id));
    }

    private static String name(Bourg b, int id) {
        // Out-of-range ids and negative trades are named as trade 0.
        int t = id >= 0 && id < b.roster.length ? b.roster[id] : -1;
        return TownNames.calledName(t >= 0 ? t : 0, TownPool.stableSeed(b, id));
    }

    private static void dirty(Bourg b) {
        BourgRegistry reg = BourgRegistry.get();
        // Marks the registry for saving when it exists.
        if (reg != null) reg.markDirty();
    }

    private static String clip(String s, int max) {
        if (s == null) return "";
        // Long strings end with "." within max: clip("Bartholomew", 6) is "Barth."; max 1 still
        // keeps one character plus the dot.
        return s.length() <= max ? s : s.substring(0, Math.max(1, max - 1)) + ".";
    }
}
