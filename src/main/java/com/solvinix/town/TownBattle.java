/*
 * Runs at most one live town battle at a time, held in the static RUN, and drives it from
 * gathering through four scored rounds to a result. start builds the Run, second(ms) is called
 * once a second to count presence, play the current round and move to the next phase, and
 * handleAction applies client requests (state, order, join, leave). Phase 0 is gathering, 1 is the
 * orders window, 2 is play, 3 is a round's close, 4 is the final pause, and 5 marks a closed
 * battle once RUN is cleared. Scores come from BattleRules; this code measures who stands in the
 * zone or the Fanion circle and sends BourgBattlePacket snapshots to the players concerned.
 */
package com.solvinix.town;

import com.solvinix.Ranks;
import com.solvinix.data.PlayerRankData;
import com.solvinix.network.town.BourgBattleActionPacket;
import com.solvinix.network.town.BourgBattlePacket;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Une bataille en cours. Les calculs restent dans {@link BattleRules} ; ici on
 * mesure le terrain et on déclenche. {@link #second(long)} fait avancer la bataille.
 */
public final class TownBattle {

    /** Durées des phases serveur, en secondes. */
    static final int GATHER_S = 60, ORDERS_S = 45, ROUND_END_S = 10, END_S = 60;
    /** Durées des manches 1..4, en secondes (indice 0 inutilisé). */
    static final int[] ROUND_S = {0, 300, 360, 360, 120};
    /** Rayon du cercle du Fanion (3e manche). */
    static final int CIRCLE = 6;
    /** La zone de bataille déborde du bourg de cette marge. */
    static final int MARGIN = 16;
    /**
     * Cap on registered standard-bearers per side, enforced in join; commanders in the war need
     * not register.
     */
    static final int PER_SIDE = 8;
    /** Un paquet au moins toutes les 10 secondes. */
    static final int PACKET_EVERY = 10;
    /** Délai de grâce accordé au rassemblement. */
    static final int GRACE_S = 120;

    /** Rayon autour de la place dans lequel les joueurs reçoivent le paquet. */
    static final double SEND_RADIUS = 72;

    /**
     * The single battle in progress, or null. Every closing path (auTemps, abort, forfeit, finish)
     * clears it before its last broadcast, so later calls to second or handleAction do nothing.
     */
    private static Run RUN;

    /** Dernière action de chaque joueur, pour limiter la cadence. */
    private static final java.util.Map<UUID, Long> LAST_ACTION = new java.util.HashMap<>();

    /**
     * Mutable state of the running battle, shared by the clock, the action handler and the packet
     * builder.
     */
    private static final class Run {
        DiplomacyStore.War w;
        DiplomacyStore.Battle b;
        Bourg place;
        long seed;
        long phaseEnd, start;
        /**
         * 0 gathering, 1 orders, 2 play, 3 round close, 4 final pause, 5 closed; next switches on
         * this value when phaseEnd passes.
         */
        byte phase = 0;
        byte orderA, orderD;
        /**
         * palisade starts at 100 and loses 4 per ram hit in round 2, never below 10; ladders stop
         * at 4.
         */
        byte cue, palisade = 100, ramHits, ladders;
        /**
         * round is 0 during gathering; sa and sd are summed round points; holdA and holdD count
         * Fanion steps with the gauge on each side; seconds counts clock ticks and lastPacket the
         * tick of the last broadcast.
         */
        int round, sa, sd, gauge, holdA, holdD, cueSeq, seconds, lastPacket;
        byte attackYaw;
        /**
         * Fanion position as an offset from the place's block, plus the number of gauge steps
         * already played in round 3 (at most 360).
         */
        int fanionDX, fanionDZ, fanionStep;
        boolean contested, attackerSeen, graceUsed;
        BattleRules.Side sideA, sideD;
        final List<BattleRules.Round> rounds = new ArrayList<>(4);
        final List<BourgBattlePacket.VigorView> vigor = new ArrayList<>(16);
        final Map<UUID, Byte> reg = new LinkedHashMap<>();
        /**
         * Seconds each belligerent or answering ally spent in the zone, read by rewardPresence.
         */
        final Map<UUID, Integer> present = new HashMap<>();
        String line = "";
    }

    static boolean running(int warId) { return RUN != null && RUN.w.id == warId; }

    static void clear() { RUN = null; LAST_ACTION.clear(); }

    /** La ligne de la feuille de guerre : « Manche 2/4 · 1-0 ». */
    static String liveLine(DiplomacyStore.War w) {
        Run r = RUN;
        // Compared by identity, so a battle of another war object yields null rather than its
        // line.
        if (r == null || r.w != w) return null;
        return r.round == 0 ? "Rassemblement" : "Manche " + r.round + "/4 · " + r.sa + "-" + r.sd;
    }

    /* ===================== OUVERTURE ===================== */

    static boolean start(DiplomacyStore.War w, DiplomacyStore.Battle b, long ms) {
        // Refuses a second battle while one runs, leaving the war and battle untouched.
        if (RUN != null) return false;
        // The war's place bourg is preferred; if it cannot be found the defender's shown bourg is
        // used, and with neither the battle does not start.
        Bourg place = TownDiplomacy.bourg(w.placeBourg);
        if (place == null) place = TownDiplomacy.shown(w.defender, w.defenderBourg);
        if (place == null) return false;
        Run r = new Run();
        r.w = w; r.b = b; r.place = place; r.seed = b.seed;
        // The gathering phase ends 60 s after the start time passed in.
        r.start = ms; r.phaseEnd = ms + GATHER_S * 1000L;
        Bourg ab = TownDiplomacy.shown(w.attacker, w.attackerBourg);
        // Attack direction and Fanion offset are fixed once here and reused for every packet and
        // circle count.
        r.attackYaw = attackYaw(place, ab);
        int[] off = fanionOffset(place, r.attackYaw);
        r.fanionDX = off[0]; r.fanionDZ = off[1];
        // Marks the battle live; abort later turns this value 3 into 5 only if it is still 3.
        b.state = 3;
        RUN = r;
        TownDiplomacy.saveSoon();
        String line = TownWarText.title(w) + " : la bataille " + (b.index + 1)
                + " commence a " + place.name + " !";
        TownWars.tell(w.attacker, "Bataille !", line);
        TownWars.tell(w.defender, "Bataille !", line);
        TownPacts.crier(place, "Oyez ! Aux armes ! La bataille commence !");
        broadcast(r, ms);
        Ranks.LOGGER.info("[guerre] war #{} battle {} live at {}", w.id, b.index + 1, place.name);
        return true;
    }

    /* ===================== GÉOGRAPHIE : D'OÙ VIENT L'ASSAUT ===================== */

    /** Direction (0 S, 1 O, 2 N, 3 E) d'où vient l'attaquant, d'après son bourg par
     *  rapport à la place ; 0 s'il est inconnu ou dans une autre dimension. */
    static byte attackYaw(Bourg place, Bourg attacker) {
        // Example: attacker at dx = 20, dz = -5 gives |dx| > |dz| and dx > 0, so 3 (east). A tie
        // such as dx = 5, dz = 5 falls to the z axis and gives 0.
        if (attacker == null || !attacker.dim.equals(place.dim)) return 0;
        int dx = attacker.x - place.x, dz = attacker.z - place.z;
        if (Math.abs(dx) > Math.abs(dz)) return (byte) (dx > 0 ? 3 : 1);
        return (byte) (dz < 0 ? 2 : 0);
    }

    /** Où planter le fanion : la première case praticable sur l'axe de l'attaque, à
     *  8-11 blocs de la place, décalée latéralement au besoin. Sinon au centre. */
    static int[] fanionOffset(Bourg place, byte yaw) {
        // Unit step along the attack axis: yaw 3 gives (1, 0), yaw 1 (-1, 0), yaw 0 (0, 1), yaw 2
        // (0, -1).
        int sx = yaw == 3 ? 1 : yaw == 1 ? -1 : 0, sz = yaw == 0 ? 1 : yaw == 2 ? -1 : 0;
        TownGrid g = grid(place);
        if (g == null) return new int[] {0, 0};
        // Distance préférée d'abord, puis autour ; lat décale perpendiculairement à l'axe.
        int[] dists = {10, 9, 11, 8};
        // Distances are tried in the order 10, 9, 11, 8, and for each one lateral shifts 0, then
        // ±1, then ±2. For yaw 3 the first candidates are (10, 0), (10, -1), (10, 1), (10, -2).
        for (int d : dists) for (int lat = 0; lat <= 2; lat++)
            for (int sgn = -1; sgn <= 1; sgn += 2) {
                int dx = sx * d + (sz != 0 ? sgn * lat : 0), dz = sz * d + (sx != 0 ? sgn * lat : 0);
                // A negative cell index means the point lies outside the grid and is skipped like
                // an unwalkable cell.
                int c = g.cellAt(place.x + dx, place.z + dz);
                if (c >= 0 && g.walkable(c)) return new int[] {dx, dz};
                // With lat 0 both signs give the same cell, so the sign loop stops after its first
                // pass.
                if (lat == 0) break; // d seul : inutile de basculer les deux signes
            }
        return new int[] {0, 0};
    }

    /** La grille du bourg, réelle ou celle de la simulation. */
    private static TownGrid grid(Bourg b) {
        // Uses the live town grid if it is built, otherwise the simulation's shadow grid; with
        // neither built the Fanion falls back to the centre.
        TownState s = TownService.state(b.id);
        if (s != null && s.grid != null && s.grid.built) return s.grid;
        SimBourg cb = TownSimServer.get(b.id);
        TownState sh = cb != null ? cb.shadow : null;
        return sh != null && sh.grid != null && sh.grid.built ? sh.grid : null;
    }

    /* ===================== HORLOGE (chaque 1 s) ===================== */

    static void second(long ms) {
        Run r = RUN;
        if (r == null) return;
        // Any war state other than 0 ends the battle at once through abort.
        if (r.w.state != 0) { abort(r.w, ms); return; }
        r.seconds++;
        // attackerSeen only records presence during gathering; gatherDecision reads it at the end
        // of that phase.
        if (r.phase == 0 && TownPacts.online(r.w.attacker) != null) r.attackerSeen = true;
        presence(r);
        if (r.phase == 2) playSecond(r);
        // At most one phase change per tick. The broadcast after it is skipped when next closed
        // the battle, since every closing path already sent its final packet. Otherwise a packet
        // goes out every 10 ticks, or on the next tick after a cue.
        if (ms >= r.phaseEnd) next(r, ms);
        // paquet périodique pour les retardataires
        if (RUN == r && r.seconds - r.lastPacket >= PACKET_EVERY) broadcast(r, ms);
    }

    private static void next(Run r, long ms) {
        switch (r.phase) {
            case 0 -> gatherEnd(r, ms);
            case 1 -> play(r, ms);
            case 2 -> endRound(r, ms);
            case 3 -> {
                // Rounds 1 to 3 chain into the next round after their 10 s close; after round 4
                // comes the 60 s final pause, then finish.
                if (r.round < 4) startRound(r, r.round + 1, ms);
                else phase(r, (byte) 4, END_S, ms);
            }
            case 4 -> finish(r, ms);
            // Any unexpected phase value also ends the battle with finish.
            default -> finish(r, ms);
        }
    }

    /* ===================== LE RASSEMBLEMENT ===================== */

    private static void gatherEnd(Run r, long ms) {
        boolean sidePresent = false;
        for (var e : r.reg.entrySet()) {
            ServerPlayer p = TownPacts.online(e.getKey());
            // Only registered side-1 bearers count here; the attacker's own presence is tracked
            // separately by attackerSeen.
            if (e.getValue() == 1 && p != null && inZone(r.place, p)) sidePresent = true;
        }
        // graceUsed is passed to the rule and set when the 120 s grace is granted. Result 1 hands
        // over to auTemps, 2 reopens gathering, 3 is a forfeit, anything else starts round 1.
        switch (BattleRules.gatherDecision(r.attackerSeen, r.graceUsed, sidePresent,
                !zonePlayers(r.place).isEmpty())) {
            case 1 -> auTemps(r, ms);
            case 2 -> { r.graceUsed = true; phase(r, (byte) 0, GRACE_S, ms); }
            case 3 -> forfeit(r, ms);
            default -> startRound(r, 1, ms);
        }
    }

    /**
     * Closes the battle without touching the battle's state and lets TownWars.playAuTemps settle
     * it.
     */
    private static void auTemps(Run r, long ms) {
        RUN = null;
        r.phase = 5;
        broadcast(r, ms);
        TownWars.playAuTemps(r.w, r.b, ms);
    }

    /** Arrête la bataille en cours si elle appartient à cette guerre. */
    static void abort(DiplomacyStore.War w, long ms) {
        Run r = RUN;
        if (r == null || r.w != w) return;
        RUN = null;
        r.phase = 5;
        broadcast(r, ms);
        // Only a battle still marked live (3) is set to 5; other states are left as they are.
        if (r.b.state == 3) r.b.state = 5;
        TownDiplomacy.saveSoon();
    }

    /**
     * Every phase change also broadcasts, which resets the periodic packet counter.
     */
    private static void phase(Run r, byte phase, int seconds, long ms) {
        r.phase = phase;
        r.phaseEnd = ms + seconds * 1000L;
        broadcast(r, ms);
    }

    /* ===================== LES MANCHES ===================== */

    private static void startRound(Run r, int round, long ms) {
        // Orders are wiped each round, so a side that gives none this round gets a hidden one in
        // play.
        r.round = round;
        r.orderA = 0;
        r.orderD = 0;
        Bourg ab = TownDiplomacy.shown(r.w.attacker, r.w.attackerBourg);
        Bourg db = TownDiplomacy.shown(r.w.defender, r.w.defenderBourg);
        // Sides are rebuilt each round from TownWars, then current presence, then equalised, so
        // arrivals and departures between rounds change the strengths.
        r.sideA = withPresence(r, TownWars.side(r.w, ab, false), (byte) 1, r.w.attacker);
        r.sideD = withPresence(r, TownWars.side(r.w, db, true), (byte) 2, r.w.defender);
        BattleRules.Side[] eq = BattleRules.equalise(r.sideA, r.sideD);
        r.sideA = eq[0]; r.sideD = eq[1];
        // Rounds 1 to 3 open a 45 s orders window; round 4 has no orders and starts playing at
        // once.
        if (round <= 3) {
            phase(r, (byte) 1, ORDERS_S, ms);
            popup(r, "Manche " + round + " : " + BattleRules.ROUND_NAMES[round],
                    "45 s pour donner l'ordre : Charge, Bouclier ou Flanc.");
        } else {
            play(r, ms);
        }
    }

    /** Le camp tel qu'il se présente : ses porte-étendards présents dans la zone
     *  (6 au plus, commandant exclu) et la présence de son commandant. */
    private static BattleRules.Side withPresence(Run r, BattleRules.Side s, byte side, UUID owner) {
        // Counts the side's registered bearers, other than the commander, who are online and in
        // the zone. With 7 such bearers the side reports 6.
        int pub = 0;
        for (var e : r.reg.entrySet())
            if (e.getValue() == side && !e.getKey().equals(owner)) {
                ServerPlayer p = TownPacts.online(e.getKey());
                if (p != null && inZone(r.place, p)) pub++;
            }
        ServerPlayer o = TownPacts.online(owner);
        boolean cmd = o != null && inZone(r.place, o);
        return new BattleRules.Side(s.garrison(), s.soldiers(), s.allies(), Math.min(6, pub),
                cmd, s.home(), s.moral());
    }

    private static void play(Run r, long ms) {
        if (r.round <= 3) {
            // Un camp sans ordre reçoit un ordre caché tiré de la graine.
            if (r.orderA == 0) r.orderA = BattleRules.hiddenOrder(r.seed, r.round, 1);
            if (r.orderD == 0) r.orderD = BattleRules.hiddenOrder(r.seed, r.round, 2);
        }
        // Gauge, hold counts and Fanion steps restart each round; they only move in round 3.
        r.gauge = 0;
        r.holdA = 0;
        r.holdD = 0;
        r.fanionStep = 0;
        // Refreshes the displayed vigor lines with the orders now fixed and no circle presence.
        freezeVigor(r, 0, 0);
        cue(r, r.round <= 3 ? (byte) 8 : (byte) 5);
        phase(r, (byte) 2, ROUND_S[r.round], ms);
    }

    /* ===================== LE JEU ===================== */

    /** Recalcule les lignes de vigueur affichées et renvoie les totaux des deux camps. */
    private static int[] freezeVigor(Run r, int volA, int volD) {
        // Each side is scored with whether its order beats the other's. The attacker may fill up
        // to 8 display slots and the defender the rest up to 16, so 5 attacker lines leave room
        // for 11 defender lines.
        List<BattleRules.Line> la = BattleRules.vigor(r.sideA, r.round, BattleRules.beats(r.orderA, r.orderD), volA);
        List<BattleRules.Line> ld = BattleRules.vigor(r.sideD, r.round, BattleRules.beats(r.orderD, r.orderA), volD);
        r.vigor.clear();
        for (var l : la) if (r.vigor.size() < 8) r.vigor.add(new BourgBattlePacket.VigorView((byte) 1, l.label(), (short) l.pts()));
        for (var l : ld) if (r.vigor.size() < 16) r.vigor.add(new BourgBattlePacket.VigorView((byte) 2, l.label(), (short) l.pts()));
        return new int[] {BattleRules.total(la), BattleRules.total(ld)};
    }

    private static void playSecond(Run r) {
        // Elapsed seconds in the round, from phaseEnd and the wall clock rather than the tick
        // count. Round 1 (300 s) with 291 500 ms left gives 291, so t = 9.
        int t = (int) (ROUND_S[r.round] - Math.max(0L, (r.phaseEnd - System.currentTimeMillis()) / 1000L));
        // Round 3 counts the circle every second and advances the gauge by one step; a cue goes
        // out every 12 s.
        if (r.round == 3) {
            int[] vol = circle(r);
            r.contested = vol[0] > 0 && vol[1] > 0;
            fanionStep(r, vol[0], vol[1]);
            if (t % 12 == 0) cue(r, (byte) 3);
            return;
        }
        // The other rounds only act on multiples of 9 s.
        if (t % 9 != 0) return;
        switch (r.round) {
            // t = 9 gives 1 % 2 = 1, cue 10; t = 18 gives cue 1.
            case 1 -> cue(r, t / 9 % 2 == 0 ? (byte) 1 : (byte) 10);
            case 2 -> {
                // Every third beat (t / 9 % 3 == 2, such as t = 18) adds a ladder while fewer than
                // 4 exist; the other beats are ram hits.
                if (t / 9 % 3 == 2 && r.ladders < 4) {
                    r.ladders++;
                    cue(r, (byte) 11);
                } else {
                    r.ramHits++;
                    r.palisade = (byte) Math.max(10, r.palisade - 4);
                    cue(r, (byte) 2);
                }
            }
            case 4 -> cue(r, t / 9 % 2 == 0 ? (byte) 5 : (byte) 3);
            default -> {}
        }
    }

    private static void fanionStep(Run r, int volA, int volD) {
        // Caps the round at 360 steps, matching the 360 s of round 3.
        if (r.fanionStep >= 360) return;
        // Vigor is recomputed with the current circle counts so the chance fed to the gauge
        // follows who holds the circle.
        int[] v = freezeVigor(r, volA, volD);
        r.gauge = BattleRules.gaugeStep(r.gauge, r.seed, r.fanionStep++, volA, volD,
                BattleRules.chanceA(v[0], v[1], 3));
        // A gauge of exactly 0 counts for neither side.
        if (r.gauge > 0) r.holdA++;
        else if (r.gauge < 0) r.holdD++;
    }

    /* ===================== CLÔTURE DE MANCHE ===================== */

    private static void endRound(Run r, long ms) {
        // Plays any missing steps with an empty circle so that round 3 always totals 360 steps,
        // even if ticks were missed.
        if (r.round == 3) while (r.fanionStep < 360) fanionStep(r, 0, 0);
        int[] v = freezeVigor(r, 0, 0);
        // Round 3 is decided from the hold counts; the other rounds by a seeded draw on the two
        // vigor totals.
        BattleRules.Round res = r.round == 3
                ? BattleRules.fanion(r.holdA, r.holdD, BattleRules.chanceA(v[0], v[1], 3))
                : BattleRules.draw(r.seed, r.round, v[0], v[1]);
        // Rebuilt to carry the round number and an explanation; orders are passed only for rounds
        // 1 to 3, and round 4 gets 0 for both.
        res = new BattleRules.Round(r.round, res.ptsA(), res.ptsD(), res.chanceA(),
                BattleRules.why(r.round, v[0], v[1],
                        r.round <= 3 ? r.orderA : (byte) 0, r.round <= 3 ? r.orderD : (byte) 0, res));
        r.rounds.add(res);
        r.sa += res.ptsA();
        r.sd += res.ptsD();
        r.line = res.why();
        // Cue 9 closes the last round, cue 7 the others.
        cue(r, r.round == 4 ? (byte) 9 : (byte) 7);
        popup(r, BattleRules.ROUND_NAMES[r.round] + " : " + r.sa + "-" + r.sd, res.why());
        phase(r, (byte) 3, ROUND_END_S, ms);
    }

    /** L'attaquant n'est pas venu : forfait. */
    private static void forfeit(Run r, long ms) {
        RUN = null;
        // Marks the battle as forfeited before the war ends with code 7 and the attacker loses
        // reputation.
        r.b.state = 4;
        r.phase = 5;
        broadcast(r, ms);
        TownPacts.loseRep(r.w.attacker, TownWars.n(46), "Absent a ta propre bataille : forfait");
        TownWars.endWar(r.w, (byte) 7, ms, "l'attaquant n'est pas venu");
    }

    private static void finish(Run r, long ms) {
        RUN = null;
        // A draw goes to the defender: 2-2 gives winner 2.
        byte winner = r.sa > r.sd ? (byte) 1 : (byte) 2;
        r.phase = 5;
        // Set before the broadcast so the final packet carries cue 6.
        cue(r, (byte) 6);
        broadcast(r, ms);
        rewardPresence(r, ms);
        TownWars.applyBattle(r.w, r.b, winner, r.sa, r.sd,
                BattleRules.report(r.rounds), ms, r.place);
    }

    /** Récompense ceux qui ont été présents dans la zone assez longtemps : les
     *  belligérants d'un côté, les alliés de l'autre. */
    private static void rewardPresence(Run r, long ms) {
        // Minimum time in the zone, as a percentage of all ticks, at least 1. With 1200 ticks and
        // a value of 50 the threshold is 600 s.
        int half = Math.max(1, r.seconds * TownWars.n(51) / 100); // part minimale du temps de jeu
        for (var e : r.present.entrySet()) {
            if (e.getValue() < half) continue;
            UUID u = e.getKey();
            // War parties get one reputation amount and allies another, each with its own message.
            boolean owner = r.w.has(u);
            TownPacts.grantRep(u, TownWars.n(owner ? 43 : 42),
                    owner ? "Bataille livree : " + TownWarText.title(r.w) : "Tu as defendu ton allie", ms);
        }
    }

    private static void presence(Run r) {
        // Only the two commanders and allies whose call is in state 1 are timed; other registered
        // bearers earn nothing here.
        List<UUID> who = new ArrayList<>(4);
        who.add(r.w.attacker);
        who.add(r.w.defender);
        for (var c : r.w.calls) if (c.state == 1) who.add(c.ally);
        for (UUID u : who) {
            ServerPlayer p = TownPacts.online(u);
            if (p != null && inZone(r.place, p)) r.present.merge(u, 1, Integer::sum);
        }
    }

    /** [camp 1] et [camp 2] dans le cercle du Fanion, comptés en distance. */
    private static int[] circle(Run r) {
        int a = 0, d = 0;
        for (var e : r.reg.entrySet()) {
            ServerPlayer p = TownPacts.online(e.getKey());
            // Only registered bearers count, online, not spectating and in the same dimension as
            // the place.
            if (p == null || p.isSpectator() || !TownService.sameDim(p, r.place)) continue;
            // Distance is measured from the centre of the Fanion block, hence the 0.5.
            double dx = p.getX() - (r.place.x + r.fanionDX + 0.5);
            double dz = p.getZ() - (r.place.z + r.fanionDZ + 0.5);
            // Squared comparison: inside means within 6 blocks, that is at most 36.
            if (dx * dx + dz * dz > CIRCLE * CIRCLE) continue;
            // Any side value other than 1 is counted for the defence.
            if (e.getValue() == 1) a++; else d++;
        }
        return new int[] {a, d};
    }

    /* ===================== PRÉSENCE ===================== */

    /** Dans la zone de bataille : un disque de rayon (rayon du bourg + MARGIN). */
    static boolean inZone(Bourg place, ServerPlayer p) {
        if (!TownService.sameDim(p, place) || TownService.ignored(p)) return false;
        // A bourg of radius 40 gives a zone of 56 blocks, compared as 3136 squared.
        double r = place.radius + MARGIN;
        return place.dist2(p.getX(), p.getZ()) <= r * r;
    }

    static List<ServerPlayer> zonePlayers(Bourg place) {
        List<ServerPlayer> out = new ArrayList<>(4);
        MinecraftServer server = TownService.server();
        // With no server the list is empty, which gatherDecision reads as nobody in the zone.
        if (server == null) return out;
        for (ServerPlayer p : server.getPlayerList().getPlayers())
            if (inZone(place, p)) out.add(p);
        return out;
    }

    /* ===================== ACTIONS ===================== */

    public static void handleAction(ServerPlayer p, BourgBattleActionPacket msg) {
        Run r = RUN;
        // Packets naming another war are dropped.
        if (p == null || msg == null || r == null || r.w.id != msg.warId()) return;
        long now = TownService.now();
        Long last = LAST_ACTION.get(p.getUUID());
        // Cadence mesurée au serveur, pas au client
        if (last != null && now - last >= 0 && now - last < 10L) return;
        // The map is emptied past 256 entries to bound its size, which resets every player's rate
        // limit.
        if (LAST_ACTION.size() > 256) LAST_ACTION.clear();
        LAST_ACTION.put(p.getUUID(), now);
        long ms = System.currentTimeMillis();
        switch (msg.action()) {
            case 0 -> {
                // State is sent only to players in the zone or to parties of the war.
                if (!inZone(r.place, p) && !r.w.has(p.getUUID())) return;
                send(r, p, ms); // envoie l'état courant
            }
            case 1 -> order(r, p, msg.arg(), ms);
            case 2 -> join(r, p, msg.arg(), ms);
            case 3 -> {
                // State is sent back only if the player was actually registered.
                if (r.reg.remove(p.getUUID()) != null) send(r, p, ms);
            }
            default -> {}
        }
    }

    private static byte sideOf(Run r, UUID u) {
        // Commanders are on their side even when not registered; anyone else depends on the
        // registry, 0 meaning no side.
        if (u.equals(r.w.attacker)) return 1;
        if (u.equals(r.w.defender)) return 2;
        Byte b = r.reg.get(u);
        return b == null ? 0 : b;
    }

    private static void order(Run r, ServerPlayer p, byte arg, long ms) {
        // Orders are accepted only during the orders phase, and only 1, 2 or 3.
        if (r.phase != 1 || arg < 1 || arg > 3) return;
        byte side = sideOf(r, p.getUUID());
        if (side == 0) return;
        if (!inZone(r.place, p)) { TownWars.toast(p, "Ordres", "Approche-toi de la place."); return; }
        // Le commandant donne l'ordre ; s'il n'est pas sur place, c'est le premier
        // porte-étendard inscrit de son camp présent dans la zone.
        UUID owner = side == 1 ? r.w.attacker : r.w.defender;
        // While the commander is in the zone, only the commander may give orders.
        boolean ok = p.getUUID().equals(owner);
        if (!ok) {
            ServerPlayer o = TownPacts.online(owner);
            if (o == null || !inZone(r.place, o)) for (var e : r.reg.entrySet())
                if (e.getValue() == side && !e.getKey().equals(owner)) {
                    ServerPlayer q = TownPacts.online(e.getKey());
                    if (q != null && inZone(r.place, q)) { ok = e.getKey().equals(p.getUUID()); break; }
                }
        }
        if (!ok) { TownWars.toast(p, "Ordres", "Ton commandant donne les ordres."); return; }
        // A new order replaces the previous one until the window closes.
        if (side == 1) r.orderA = arg; else r.orderD = arg;
        TownWars.toast(p, "Ordre donne : " + BattleRules.ORDER_NAMES[arg],
                "Revele au debut de la manche.");
        send(r, p, ms);
    }

    private static void join(Run r, ServerPlayer p, byte side, long ms) {
        UUID u = p.getUUID();
        String why = null;
        // Registration is open at round 0, including the grace period, and in round 1 only while
        // orders are being given. Round 1 in play therefore gives "too late".
        if (side != 1 && side != 2) return;
        // Fenêtre d'inscription : tout avant la 1re manche, puis tant qu'on choisit son
        // ordre.
        if (r.round <= 1 && (r.round != 1 || r.phase == 1)) {
            // The first failing check sets the reason; a commander may register on their own side.
            if (!inZone(r.place, p)) why = "Approche-toi de la place.";
            else if (r.reg.containsKey(u)) why = "Tu es deja inscrit.";
            else if (r.w.has(u) && sideOf(r, u) != side) why = "Tu commandes l'autre camp.";
            else if (!r.w.has(u) && !allowed(r, u, side))
                why = "Il faut l'Estime (250) ou etre un allie qui a repondu a l'appel.";
        } else why = "Trop tard : on s'inscrit avant la premiere manche.";
        // Counts the side's bearers and rejects a second member of the same household on that
        // side.
        int n = 0;
        for (var e : r.reg.entrySet()) {
            if (e.getValue() != side) continue;
            n++;
            if (why == null && TownLetters.household(e.getKey(), u))
                why = "Un seul par foyer et par camp.";
        }
        // The cap applies after the other checks, so 8 existing bearers stop a ninth.
        if (why == null && n >= PER_SIDE) why = "Ce camp a deja " + PER_SIDE + " porte-etendards.";
        if (why != null) { TownWars.toast(p, "Porte-etendard", why); return; }
        r.reg.put(u, side);
        TownWars.toast(p, "Porte-etendard inscrit",
                "Tiens le cercle du Fanion pendant la 3e manche. Personne n'est blesse.");
        send(r, p, ms);
    }

    /** Accès : allié ayant répondu à l'appel (côté défense), ou Estime d'au moins 250. */
    private static boolean allowed(Run r, UUID u, byte side) {
        // Allies who answered the call may join only the defence; any side accepts a reputation of
        // at least 250.
        if (side == 2) for (var c : r.w.calls)
            if (c.ally.equals(u) && c.state == 1) return true;
        PlayerRankData d = TownDiplomacy.profile(u);
        return d != null && d.getValidatorReputation() >= 250;
    }

    /* ===================== LE MESSAGE ===================== */

    /** Note un signal pour le client et force l'envoi d'un paquet à la prochaine seconde. */
    private static void cue(Run r, byte cue) { r.cue = cue; r.cueSeq++; r.lastPacket = Integer.MIN_VALUE / 2; }

    /** Toast à tous les destinataires de la bataille. */
    private static void popup(Run r, String title, String line) {
        for (ServerPlayer p : recipients(r)) TownWars.toast(p, title, line);
    }

    /** Qui reçoit le message : les joueurs proches de la place, les porte-étendards
     *  inscrits et les deux commandants, sans doublon. */
    private static List<ServerPlayer> recipients(Run r) {
        // Players of the same dimension within 72 blocks of the place, plus registered bearers and
        // both commanders wherever they are.
        List<ServerPlayer> out = new ArrayList<>(4);
        MinecraftServer server = TownService.server();
        if (server != null) for (ServerPlayer p : server.getPlayerList().getPlayers())
            if (TownService.sameDim(p, r.place) && r.place.dist2(p.getX(), p.getZ()) <= SEND_RADIUS * SEND_RADIUS)
                out.add(p);
        for (UUID u : r.reg.keySet()) add(out, TownPacts.online(u));
        add(out, TownPacts.online(r.w.attacker));
        add(out, TownPacts.online(r.w.defender));
        return out;
    }

    private static void add(List<ServerPlayer> l, ServerPlayer p) {
        // The contains check keeps a player who is both near and registered from getting two
        // packets.
        if (p != null && !l.contains(p)) l.add(p);
    }

    /** Envoie l'état de la bataille à tous les destinataires. */
    private static void broadcast(Run r, long ms) {
        // Resets the counter used by second; cue sets it to Integer.MIN_VALUE / 2 so the
        // difference is huge without overflow: 5 - (-1073741824) = 1073741829 still fits an int.
        r.lastPacket = r.seconds;
        for (ServerPlayer p : recipients(r)) send(r, p, ms);
    }

    private static void send(Run r, ServerPlayer p, long ms) {
        PacketDistributor.sendToPlayer(p, packet(r, p.getUUID()));
    }

    private static BourgBattlePacket packet(Run r, UUID viewer) {
        Bourg ab = TownDiplomacy.shown(r.w.attacker, r.w.attackerBourg);
        Bourg db = TownDiplomacy.shown(r.w.defender, r.w.defenderBourg);
        // Unknown bourgs get the fallback colour pair {0, 15}.
        int[] ca = ab != null ? TownBanner.colors(ab) : new int[] {0, 15};
        int[] cd = db != null ? TownBanner.colors(db) : new int[] {0, 15};
        // Both orders stay hidden during gathering and the orders window, so neither side sees the
        // other's choice before play.
        boolean revealed = r.phase != 1 && r.phase != 0;
        // The viewer always gets their own side's order, even while it is hidden from others.
        byte side = sideOf(r, viewer);
        List<BourgBattlePacket.RoundView> rounds = new ArrayList<>(r.rounds.size());
        for (var x : r.rounds)
            rounds.add(new BourgBattlePacket.RoundView((byte) x.round(), (byte) x.ptsA(), (byte) x.ptsD(), x.why()));
        // The zone radius is capped at 127 to fit a byte; scores, gauge and counters are narrowed
        // to the packet's field sizes.
        return new BourgBattlePacket(r.w.id, r.place.id, r.place.x, r.place.y, r.place.z,
                (byte) Math.min(127, r.place.radius + MARGIN), (byte) CIRCLE, TownDiplomacy.name(ab),
                TownDiplomacy.name(db), (byte) ca[0], (byte) ca[1], (byte) cd[0], (byte) cd[1],
                r.phase, (byte) r.round, r.phaseEnd, (byte) r.sa, (byte) r.sd, (byte) r.gauge,
                (short) r.holdA, (short) r.holdD,
                revealed ? r.orderA : (byte) 0, revealed ? r.orderD : (byte) 0,
                side, side == 1 ? r.orderA : side == 2 ? r.orderD : (byte) 0, r.reg.containsKey(viewer),
                r.palisade, r.ramHits, r.ladders,
                r.cue, r.cueSeq, rounds, new ArrayList<>(r.vigor), r.line, r.attackYaw,
                r.round == 3 && r.contested, r.w.winsA, r.w.winsD,
                (byte) TownWars.n(20), (short) r.fanionDX, (short) r.fanionDZ,
                System.currentTimeMillis());
    }

}
