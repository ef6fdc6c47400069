/*
 * Simulates the figures of one village on a grid of one-block cells. Each Fig keeps its current
 * trip as corner cells plus cumulative arc length, and its position is worked out from startTick
 * and speed instead of being stored. second() runs once a second: it refreshes the time slot,
 * weather, hidden state and hostile list, then reconciles the population. tick() runs the
 * decisions that are due, under the pathfinder's decision budget, and watches for players standing
 * in doors. A decision picks a Target, travel() paths to it and rechecks the path against the
 * world, and launch() reserves door cells, sets the timing fields and queues the figure in
 * s.pending. Removal happens in two steps: detach marks a figure, and flushDetached later drops it
 * from the lists.
 */
package com.solvinix.town;

import com.solvinix.Ranks;
import com.solvinix.config.RanksConfig;
import com.solvinix.data.EventRegistry;
import com.solvinix.data.GameEvent;
import com.solvinix.network.town.TownFigure;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.phys.AABB;

/**
 * Cœur de simulation des figures de village : trajets par cellules de 1 bloc,
 * décisions d’activité étalées sous budget, rythmes jour/crépuscule/nuit.
 */
final class TownSim {
    /**
     * Holds only static members; the private constructor means no instance is ever made.
     */
    private TownSim() {}

    /**
     * Shared zero-length arrays mark "no trip": setInside resets corners and cum to these, so code
     * that checks corners.length == 0 treats the figure as having no path.
     */
    private static final int[] EMPTY = new int[0];
    private static final float[] EMPTY_F = new float[0];
    /**
     * One unseeded Random drives every roll in this file: durations, decision delays, target draws
     * and the daytime chance to go home.
     */
    private static final Random RND = new Random();

    static final int AHEAD = 4;

    /** Jour : sorties libres. */
    static final int SLOT_DAY = 0;
    /** Crépuscule (12000–13800). */
    static final int SLOT_DUSK = 1;
    /** Nuit : seuls deux gardes et une partie des habitants restent dehors. */
    static final int SLOT_NIGHT = 2;


    /**
     * Détenteur d'une figure : tant qu'il tient, aucune décision n'est prise pour elle.
     */
    static final byte HOLD_NONE = 0;
    /**
     * Besides HOLD_NONE, only HOLD_SCENE gets special treatment here. In second(), a figure held
     * by a scene can still be sent home by a nearby hostile, while any other live holder keeps it
     * out of that check.
     */
    static final byte HOLD_SCENE = 1;
    static final byte HOLD_GUEST = 3;
    static final byte HOLD_INN = 4;
    static final byte HOLD_SCRIPT = 2;

    /**
     * Une figure. Le parcours en cours est stocké en coins + arc-longueur cumulée ;
     * la position exacte se déduit à tout instant de {@code startTick} et de la vitesse.
     */
    static final class Fig {
        /** Identifiant stable : 0..99 pour les habitants. */
        final byte id;
        final int index;
        /**
         * Set from TownPool.stableSeed in addFig and fed into hash100, so whether a figure may
         * stay out at night or in rain stays the same each time it is checked.
         */
        final int seed;
        /**
         * Trade code: metier 6 is treated as a guard, 7 as the lamplighter, and 8 and 9 change the
         * default speed in tradeSpeed.
         */
        final byte metier;

        /** 0 dedans, 1 en marche, 2 immobile. */
        byte state = 0;
        /**
         * Bit set built by tripFlags: 1 = left from a door, 2 = raining, 4 = lamplighter at dusk,
         * 8 = guard at night, plus whatever TownScenes.extraFlags adds.
         */
        byte flags = 0;
        /**
         * Tick at which the distance along the path is zero; the distance at tick t is (t -
         * startTick) * speed / 100 cells, clamped by the readers.
         */
        long startTick;
        /**
         * Hundredths of a cell per tick: speed 7 covers one cell in about 14.3 ticks, and speed 11
         * (running) in about 9.1.
         */
        byte speed;
        /** Vitesse habituelle, reprise après une course ponctuelle. */
        byte baseSpeed;
        /** Prochain trajet seulement : au pas de course. */
        boolean runNext;
        /** Vitesse imposée par script pour le prochain trajet. */
        byte nextSpeed;
        /** Coins du trajet en cours (ids de cellule). */
        int[] corners = EMPTY;
        /** Arc-longueur cumulée aux coins ({@code cum[0]}=0). */
        float[] cum = EMPTY_F;
        /**
         * Total arc length in cells, equal to the last entry of cum.
         */
        float length = 0;

        /** Activité à l'arrivée. */
        byte activity = 0;
        /**
         * Yaw byte with 256 steps per full turn, as produced by randomYaw and TownGrid.yawByte.
         */
        byte facing = 0;
        /**
         * Set by launch to startTick + ceil(length * 100 / speed); equal to startTick for a figure
         * standing still.
         */
        long arrivalTick;
        /**
         * End of the activity, never less than 10 ticks after arrival; for a fading figure it is
         * also the tick at which tick() moves it inside.
         */
        long activityEndTick;
        /** id du partenaire de conversation ou −1. */
        byte partner = -1;
        /** Cellule de destination du trajet courant, −1 sinon. */
        int destCell = -1;
        /** Porte du logis ; {@code -1} si le village n'a pas de porte. */
        int homeCell = -1;
        /**
         * Yaw of the home door POI, used as the facing once the figure reaches home.
         */
        byte homeYaw = 0;
        /**
         * tick() calls decide once now reaches this value, unless the figure is held or the
         * decision budget has run out.
         */
        long nextDecision;
        /**
         * Both start at -1000 so the 200-tick cooldowns in afterRebuild and checkBlocked allow a
         * first correction or wait right from tick 0.
         */
        long lastCorrection = -1000;
        long lastWait = -1000;
        /** En route vers son logis. */
        boolean goingHome;
        /** Arrêtée devant une porte occupée par un joueur. */
        boolean waiting;
        /**
         * Set by fadeOut. While true, outside() is false even though state is still nonzero;
         * tick() calls setInside when activityEndTick is reached.
         */
        boolean fading;
        /** Déjà dans la file d'envoi. */
        boolean queued;
        /** Cible à reprendre après l'attente. */
        int resumeCell = -1;
        /**
         * resumeCell..resumeDur are captured by startWait before the figure stops, and resume uses
         * them to rebuild the interrupted Target.
         */
        byte resumeAct;
        byte resumeYaw;
        int resumeDur;

        /** Détenteur courant (HOLD_*). */
        byte holder = 0;
        /** Fin du gel. */
        long heldUntil;
        /** Retirée, en attente de {@link #flushDetached}. */
        boolean detached;

        /**
         * The trade speed set here is replaced by garrisonSpeed when figures are created through
         * addFig.
         */
        Fig(byte id, int index, int seed, byte metier) {
            this.id = id; this.index = index; this.seed = seed; this.metier = metier;
            this.speed = tradeSpeed(metier);
            this.baseSpeed = speed;
        }

        /** Allure par défaut selon le métier. */
        static byte tradeSpeed(byte metier) {
            // Example: metier 8 gives 11, metier 9 gives 6, and every other trade gives 7. The
            // value 11 matches the running speed that launch uses for runNext.
            return (byte) (metier == 8 ? 11 : metier == 9 ? 6 : 7);
        }

        /**
         * Outside means walking or standing, and not in the middle of a fade.
         */
        boolean outside() { return state != 0 && !fading; }

        /**
         * Builds the network form of the trip, with each corner expressed relative to the grid
         * origin. Y is stand16 (sixteenths of a block) floor-divided by 16; a cell without a
         * height uses oy * 16, which gives 0. Example: stand16 1032 with oy 60 gives 64 - 60 = 4.
         */
        TownFigure packet(TownGrid g) {
            List<TownFigure.Point> pts = new ArrayList<>(corners.length);
            for (int c : corners) {
                pts.add(TownFigure.Point.of(
                        g.cellX(c) - g.ox,
                        Math.floorDiv(g.stand16[c] == Integer.MIN_VALUE ? g.oy * 16 : g.stand16[c], 16) - g.oy,
                        g.cellZ(c) - g.oz));
            }
            return new TownFigure(id, seed, metier, state, flags,
                    startTick, speed, pts, activity, facing, activityEndTick, partner);
        }
    }

    static int metiersUnlocked(TownGrid g, int phase) {
        return TownTrades.metiersUnlocked(g, phase);
    }

    /**
     * Freezes the figure for scripts or scenes until the given tick; tick() skips held figures
     * entirely.
     */
    static void hold(Fig f, byte holder, long until) {
        f.holder = holder;
        f.heldUntil = until;
        // Repousse la décision déjà échue jusqu'à la fin du gel.
        f.nextDecision = Math.max(f.nextDecision, until);
    }

    /**
     * Has a side effect: once the hold has expired, it resets holder to HOLD_NONE, so later checks
     * of holder alone also see the figure as free.
     */
    static boolean held(Fig f, long now) {
        if (f.holder == HOLD_NONE) return false;
        if (now < f.heldUntil) return true;
        f.holder = HOLD_NONE;
        return false;
    }

    /**
     * Only marks the figure, so it stays in s.figs until flushDetached runs. Every loop in this
     * file therefore checks f.detached where it matters.
     */
    static void detach(TownState s, Fig f) {
        f.detached = true;
        s.detachPending = true;
    }

    /** Retire des listes les figures détachées. */
    static void flushDetached(TownState s) {
        // The flag lets the list scans be skipped when nothing was detached since the last flush.
        if (!s.detachPending) return;
        s.detachPending = false;
        s.figs.removeIf(f -> f.detached);
        s.guests.removeIf(f -> f.detached);
    }


    /**
     * Counts figures still in the list that are not pending removal; reconcilePopulation compares
     * this count plus the away ids against its target.
     */
    private static int liveCount(TownState s) {
        int n = 0;
        for (Fig f : s.figs) if (!f.detached) n++;
        return n;
    }

    /** Crée la population initiale, hors figures parties. */
    static void populate(TownState s, long now) {
        // Capped at 100 because figure ids are bytes in 0..99 for residents.
        int count = Math.min(100, TownPool.effective(s.b));
        s.effectivePop = count;
        byte[] trades = TownTrades.assign(s, count);
        // Synced before the loop so that ids currently away from the village are skipped and not
        // created twice.
        TownGuests.syncAway(s);
        for (int i = 0; i < count; i++) {
            if (s.awayIds.get(i)) continue;
            // Called with wake = true, so figures allowed out appear already standing at a target
            // instead of all leaving their doors at once.
            addFig(s, (byte) i, trades[i], now, true);
        }
    }

    /**
     * Fait revenir l'habitant {@code id} par une cellule de bord si possible,
     * sinon il reste au logis.
     */
    static Fig returnHome(TownState s, int id, int edgeCell, long now) {
        // Returns null for an id out of range or one that already has a live figure, so the caller
        // can tell that nothing was added.
        if (id < 0 || id >= 100) return null;
        for (Fig f : s.figs) if (f.id == id && !f.detached) return null;
        // At least id + 1 entries, so trades[id] exists even when the effective population has
        // shrunk below this id.
        int count = Math.max(id + 1, Math.min(100, TownPool.effective(s.b)));
        byte[] trades = TownTrades.assign(s, count);
        Fig f = addFig(s, (byte) id, trades[id], now, false);
        ServerLevel level = s.level(TownService.server());
        // The figure enters through edgeCell only when that cell is walkable, the figure may be
        // outside now, and no hostile is near.
        if (edgeCell >= 0 && level != null && s.grid.walkable(edgeCell) && allowedOut(s, f, now) && !s.hostileNear) {
            Target t = pickTarget(s, f, now, edgeCell);
            // Whether or not the walk starts, the figure is returned; if it does not walk it stays
            // inside, with the decision delay of 20..219 ticks set by addFig.
            if (t != null && TownPathfinder.hasBudget() && travel(s, level, f, edgeCell, t, now, true)) return f;
        }
        return f;
    }

    /** Arrivée d'un habitant : franchit le bord puis gagne sa porte. */
    static Fig arrive(TownState s, int id, byte metier, TownDev.Arrival a, long now) {
        // Created inside first. Every early return below leaves it there, waiting for its ordinary
        // decision.
        Fig f = addFig(s, (byte) id, metier, now, false);
        ServerLevel level = s.level(TownService.server());
        TownGrid g = s.grid;
        if (level == null || !allowedOut(s, f, now) || s.hostileNear || !TownPathfinder.hasBudget() || g.edgeCount == 0) return f;

        // A station arrival tries a cell near the station first; otherwise the edge is chosen by
        // direction from the village centre, with the id passed to edgeToward.
        int edge = a.gare() ? TownGare.cellNear(g, a.edgeX(), a.edgeZ()) : -1;
        if (edge < 0) edge = g.edgeToward(a.edgeX() - (s.b.x + 0.5), a.edgeZ() - (s.b.z + 0.5), id);
        if (edge < 0 || !g.walkable(edge)) return f;

        // Porte du bâtiment d'arrivée, sinon la cellule de départ du village.
        int door = -1;
        byte yaw = 0;
        if (!a.camp()) {
            // Maps the arrival door position to a grid cell, then looks for a door POI (kind 1)
            // whose source cell matches it.
            int src = g.cellAt(a.doorX(), a.doorZ());
            for (int p = 0; p < g.poiCount && src >= 0; p++) {
                if (g.poiKind[p] == 1 && g.poiSrc[p] == src) {
                    door = g.poiCell[p];
                    yaw = g.poiYaw[p];
                    break;
                }
            }
        }
        if (door < 0) door = g.startCell;
        if (door < 0 || !g.walkable(door)) return f;
        // The walk ends on the door with activity code 107 for 60 ticks, facing the door POI's yaw
        // or 0 when the fallback start cell is used.
        Target t = new Target(door, (byte) 107, yaw, 60);
        // The result is ignored: if no path is found, the figure simply stays inside.
        travel(s, level, f, edge, t, now, true);
        return f;
    }

    /**
     * Every new figure gets index -1, a stable seed, the garrison speed and a home door, and is
     * appended to s.figs before any target is picked.
     */
    private static Fig addFig(TownState s, byte id, byte metier, long now, boolean wake) {
        Fig f = new Fig(id, -1, TownPool.stableSeed(s.b, id), metier);
        f.baseSpeed = garrisonSpeed(s, f);
        f.speed = f.baseSpeed;
        assignHome(s, f);
        s.figs.add(f);
        if (wake && allowedOut(s, f, now) && !s.hostileNear) {
            Target t = pickTarget(s, f, now, -1);
            if (t != null) {
                // Standing for 44..643 ticks staggers the first decisions of a fresh population.
                stationary(s, f, t.cell, t.activity, t.yaw, 44 + RND.nextInt(600), now);
                // tripFlags is called with fromDoor false because the figure was placed directly,
                // not walked out of a door.
                f.flags = tripFlags(s, f, false);
                return f;
            }
        }
        f.state = 0;
        // A woken figure that must stay in decides within 0..599 ticks; others within 20..219
        // ticks.
        f.nextDecision = now + (wake ? RND.nextInt(600) : 20 + RND.nextInt(200));
        return f;
    }

    /** Vitesse réglée par la garnison ; les invités gardent celle de leur métier. */
    private static byte garrisonSpeed(TownState s, Fig f) {
        byte base = Fig.tradeSpeed(f.metier);
        if (TownFigure.isGuest(f.id)) return base;
        // Clamped to 1..20 whatever TownGarrison returns. Guests return before this point and keep
        // their trade speed.
        return (byte) Math.max(1, Math.min(20, TownGarrison.speed(s.b.id, f.id & 0xff, base)));
    }

    /** Logis : la porte de rang {@code id} modulo le nombre de portes. */
    private static void assignHome(TownState s, Fig f) {
        // Example: with 5 door POIs, id 12 gives 12 % 5 = 2, the third door in POI order. With no
        // doors, homeCell stays -1.
        TownGrid g = s.grid;
        int doors = g.count((byte) 1);
        f.homeCell = -1;
        if (doors > 0) {
            int want = f.id % doors;
            int k = 0;
            for (int p = 0; p < g.poiCount; p++) {
                if (g.poiKind[p] == 1 && k++ == want) {
                    f.homeCell = g.poiCell[p];
                    f.homeYaw = g.poiYaw[p];
                    break;
                }
            }
        }
    }

    /** Ajuste le nombre de figures à la population effective. */
    static void reconcilePopulation(TownState s, long now) {
        // Runs in this order: first remove surplus figures that are inside, then fade at most one
        // visible figure, then fill gaps. Away ids count toward the target.
        int target = Math.min(100, TownPool.effective(s.b));
        s.effectivePop = target;
        int away = s.awayIds.cardinality();

        // Retire d'abord les figures en trop qui sont dedans.
        while (true) {
            // overTarget ignores detached figures, so each pass finds a new one and the loop ends
            // once no inside figure has an id at or above the target.
            Fig over = overTarget(s, target, now, false);
            if (over == null) break;
            detach(s, over);
            dropRequests(s, over);
            TownScenes.onFigureLeft(s, over, now);
        }
        // Next, if there are still too many, inside figures are removed from the end of the list;
        // figures outside or held are skipped.
        for (int i = s.figs.size() - 1; i >= 0 && liveCount(s) + away > target; i--) {
            Fig f = s.figs.get(i);
            if (f.detached || f.outside() || held(f, now)) continue;
            detach(s, f);
            dropRequests(s, f);
            TownScenes.onFigureLeft(s, f, now);
        }

        // Puis, au plus une toutes les 200 ticks, fait disparaître une figure dehors.
        if ((liveCount(s) + away > target || overTarget(s, target, now, true) != null)
                && (now - s.lastShrink >= 200 || now < s.lastShrink)) {
            Fig overShrink = overTarget(s, target, now, true);
            if (overShrink != null) {
                s.lastShrink = now;
                fadeOut(s, overShrink, now);
                detach(s, overShrink);
                dropRequests(s, overShrink);
            }
            // Runs only when no visible figure is over the target: the last free figure in the
            // list is faded and detached. fadeOut does nothing for a figure that is inside, but
            // detach still removes it.
            for (int i = s.figs.size() - 1; i >= 0 && overShrink == null; i--) {
                Fig f = s.figs.get(i);
                if (f.detached || held(f, now)) continue;
                s.lastShrink = now;
                fadeOut(s, f, now);
                detach(s, f);
                dropRequests(s, f);
                break;
            }
        }

        // Complète la population manquante.
        if (liveCount(s) + away >= target) return;
        // Trades are assigned for the full target, and ids are then filled from 0 upward, skipping
        // away ids and ids that already have a live figure.
        byte[] trades = TownTrades.assign(s, target);
        for (int i = 0; i < target && liveCount(s) + away < target; i++) {
            if (s.awayIds.get(i)) continue;
            boolean used = false;
            for (Fig f : s.figs) if (f.id == i && !f.detached) { used = true; break; }
            if (!used) {
                // A pending arrival makes the new figure walk in from an edge; otherwise it is
                // created inside with no wake-up placement.
                TownDev.Arrival a = TownDev.takeArrival(s.b, i, now);
                if (a != null) {
                    arrive(s, i, trades[i], a, now);
                } else {
                    addFig(s, (byte) i, trades[i], now, false);
                }
            }
        }
    }

    /**
     * Picks the highest id at or above the target among non-guest, non-held figures whose
     * visibility matches. Example: with a target of 40, ids 40..99 qualify, and id 99 is returned
     * first.
     */
    private static Fig overTarget(TownState s, int target, long now, boolean visible) {
        Fig best = null;
        for (Fig f : s.figs) {
            if (f.detached || TownFigure.isGuest(f.id) || (f.id & 0xff) < target) continue;
            if (f.outside() != visible || held(f, now)) continue;
            if (best == null || (f.id & 0xff) > (best.id & 0xff)) best = f;
        }
        return best;
    }

    /** Supprime les requêtes de la figure retirée. */
    private static void dropRequests(TownState s, Fig f) {
        // requestsDirty is set only if at least one request actually belonged to this figure.
        if (s.requests.removeIf(r -> r.figId == f.id)) s.requestsDirty = true;
    }

    /** Vide toutes les figures et la file d'envoi. */
    static void release(TownState s) {
        s.figs.clear();
        s.detachPending = false;
        s.pending.clear();
    }

    // ==================================================================
    // Horloge quotidienne.
    // ==================================================================

    static int slotOf(ServerLevel level) {
        // floorMod keeps the value in 0..23999. Example: day time 36500 gives 12500, which is
        // dusk. 13800..22999 is night, and 23000..11999 (wrapping round) is day.
        long t = Math.floorMod(level.getDayTime(), 24000L);
        if (t >= 12_000 && t < 13_800) return SLOT_DUSK;
        if (t >= 13_800 && t < 23_000) return SLOT_NIGHT;
        return SLOT_DAY;
    }

    /** Valeur stable 0..99 par figure. */
    private static int hash100(Fig f) {
        // floorMod keeps the result in 0..99 even when seed * 31 overflows or is negative.
        // Example: seed 5 and id 2 give 155 + 74 = 229, so the value is 29, which is below 30 and
        // lets this figure stay out at night.
        return Math.floorMod(f.seed * 31 + f.id * 37, 100);
    }

    static boolean hiddenNow(TownState s, long now) {
        // Hidden if a happening or tagged mob set s.hidden, if the village is under construction
        // at this tick, or if its claim is lost.
        return s.hidden || s.chantier(now) || s.claimLost;
    }

    // ==================================================================
    // Population : droit de sortie.
    // ==================================================================

    /**
     * Droit d'être dehors : village caché = personne ; orage = premier garde seul ;
     * nuit = deux gardes + 30 % des autres ; pluie = gardes + 50 % des autres.
     */
    static boolean allowedOut(TownState s, Fig f, long now) {
        if (hiddenNow(s, now)) return false;
        // With an empty list firstGuard returns null, so no figure is allowed out during thunder.
        if (s.thunder) return f == firstGuard(s);
        // Guards are ranked by their order in s.figs, so exactly the first two guards stay out at
        // night.
        if (s.slot == SLOT_NIGHT) return f.metier == 6 ? guardRank(s, f) < 2 : hash100(f) < 30;
        if (s.raining) return f.metier == 6 || hash100(f) < 50;
        return true;
    }

    /** Premier garde, sinon la première figure. */
    private static Fig firstGuard(TownState s) {
        // Falls back to the first figure of any trade, so a village without guards still has one
        // figure out during thunder.
        for (Fig f : s.figs) if (f.metier == 6) return f;
        return s.figs.isEmpty() ? null : s.figs.get(0);
    }

    /**
     * Counts the guards that come before f in list order; for a non-guard it still returns that
     * count, but only guards call it.
     */
    private static int guardRank(TownState s, Fig f) {
        int k = 0;
        for (Fig o : s.figs) {
            if (o == f) return k;
            if (o.metier == 6) k++;
        }
        return k;
    }

    /** L'allumeur : première figure de métier 7, sinon le premier garde. */
    private static Fig lamplighter(TownState s) {
        for (Fig f : s.figs) if (f.metier == 7) return f;
        return firstGuard(s);
    }

    /** Drapeaux client du trajet selon la porte, la pluie et le créneau. */
    private static byte tripFlags(TownState s, Fig f, boolean fromDoor) {
        int fl = fromDoor ? 1 : 0;
        if (s.raining) fl |= 2;
        // lamplighter() scans the list, so the flag goes to the first metier-7 figure, or to the
        // first guard if there is none.
        if (s.slot == SLOT_DUSK && f == lamplighter(s)) fl |= 4;
        if (s.slot == SLOT_NIGHT && f.metier == 6) fl |= 8;
        fl |= TownScenes.extraFlags(s, f);
        return (byte) fl;
    }

    /**
     * Mise à jour à la seconde : créneau, météo, happenings, mobs et population.
     */
    static void second(TownState s, ServerLevel level, long now) {
        // The rules change only when the slot or weather differs from the last call; that flag
        // later pulls forward decisions that no longer match.
        int slot = slotOf(level);
        boolean rain = level.isRaining();
        boolean thunder = level.isThundering();
        boolean wasHidden = hiddenNow(s, now);
        boolean rulesChanged = slot != s.slot || rain != s.raining || thunder != s.thunder;
        s.slot = slot;
        s.raining = rain;
        s.thunder = thunder;
        if (now >= s.nextHideCheck) {
            // Happenings are checked every 100 ticks, not every second, because it means scanning
            // the whole event registry.
            s.nextHideCheck = now + 100;
            s.hidden = happeningNear(s);
        }
        // scanMobs may set s.hidden itself when it finds a tagged mob, which is why nowHidden is
        // read only after this call.
        scanMobs(s, level);
        TownInns.second(s, level, now);

        boolean nowHidden = hiddenNow(s, now);
        if (nowHidden) {
            // Fades everyone outside when the village becomes hidden, and again later if someone
            // is still outside; the population is not reconciled while hidden.
            if (!wasHidden || anyOutside(s)) {
                for (Fig f : s.figs) if (f.outside()) fadeOut(s, f, now);
            }
            for (Fig f : s.figs) {
                // Keeps each decision at least 100 ticks away, so nobody tries to go out before
                // the next check.
                f.nextDecision = Math.max(f.nextDecision, now + 100);
            }
            return;
        }
        if (wasHidden) {
            // On leaving the hidden state, decisions are spread over 0..199 ticks so figures do
            // not all move on the same tick.
            for (Fig f : s.figs) f.nextDecision = now + RND.nextInt(200);
            rulesChanged = true;
        }

        reconcilePopulation(s, now);
        // Speeds are refreshed every second so that garrison changes take effect on the next
        // launch; guests keep their trade speed.
        for (Fig f : s.figs) if (!f.detached && !TownFigure.isGuest(f.id)) {
            f.baseSpeed = garrisonSpeed(s, f);
        }

        if (rulesChanged) {
            for (Fig f : s.figs) {
                boolean out = allowedOut(s, f, now);
                if (f.outside() != out && !f.goingHome) {
                    // Only pulls decisions earlier, to 10..209 ticks from now, for figures whose
                    // inside/outside state no longer matches the rules. Figures already heading
                    // home are left alone.
                    f.nextDecision = Math.min(f.nextDecision, now + 10 + RND.nextInt(200));
                }
            }
        }

        if (s.hostileCount > 0) {
            double[] pos = new double[3];
            for (Fig f : s.figs) {
                // Rentrent à l'approche d'un hostile, sauf figures tenues par autre chose qu'une scène.
                if (!f.outside() || f.goingHome || f.detached
                        || (f.holder != HOLD_NONE && f.holder != HOLD_SCENE && held(f, now))) continue;
                // Checks the exact interpolated position against the hostile list from this
                // second's scan.
                if (posAt(s.grid, f, now, pos) && nearHostile(s, pos[0], pos[1])) goHome(s, f, now);
            }
        }
        // Seats are rechecked last, after population and hostile reactions have settled this
        // second.
        TownSeats.recheck(s, level, now);
    }

    private static boolean anyOutside(TownState s) {
        for (Fig f : s.figs) if (f.outside()) return true;
        return false;
    }

    /** Happening actif à portée (course : rayon de base, autres : rayon doublé). */
    private static boolean happeningNear(TownState s) {
        EventRegistry reg = Ranks.getEvents();
        RanksConfig cfg = Ranks.getConfig();
        if (reg == null || cfg == null) return false;
        // Example: a base radius of 32 and a village radius of 48 give a reach of 80 for a race
        // and 112 for other happenings; squared distances are compared.
        double base = cfg.getHappeningRadius();
        for (GameEvent e : reg.all()) {
            if (e.type != GameEvent.Type.HAPPENING || e.state != GameEvent.State.ACTIVE) continue;
            if (!s.b.dim.equals(e.dim)) continue;
            double zr = "race".equals(e.kind) ? base : base * 2.0;
            double reach = zr + s.b.radius;
            if (s.b.dist2(e.x, e.z) <= reach * reach) return true;
        }
        return false;
    }

    /** Mob hostile (ou tagué ranks_event_mob) à 10 blocs au plus d'un point monde, ±6 en hauteur. */
    static boolean nearHostile(TownState s, double x, double z) {
        // Uses the positions stored by the last scanMobs, so results can be up to a second old.
        if (s.hostileCount == 0) return false;
        TownGrid g = s.grid;
        int c = g.cellAt((int) Math.floor(x), (int) Math.floor(z));
        // The height of the probe point is the cell's standing height, or the village y when the
        // cell is off the grid or has no height.
        double y = c >= 0 && g.stand16[c] != Integer.MIN_VALUE ? g.stand16[c] / 16.0 : s.b.y;
        for (int i = 0; i < s.hostileCount; i++) {
            double dx = s.hostiles[i * 3] - x, dz = s.hostiles[i * 3 + 1] - z, dy = s.hostiles[i * 3 + 2] - y;
            // A 10-block horizontal radius (100 squared) and a 12-block vertical band centred on
            // the standing height.
            if (dx * dx + dz * dz <= 100.0 && dy >= -6 && dy <= 6) return true;
        }
        return false;
    }

    /** Mobs autour du village (rayon + 16) ; un mob tagué cache le village. */
    private static void scanMobs(TownState s, ServerLevel level) {
        // The box reaches 16 blocks past the village radius horizontally, from 24 below to 32
        // above the village y.
        int r = s.b.radius + 16;
        AABB box = new AABB(s.b.x - r, s.b.y - 24, s.b.z - r,
                s.b.x + r + 1, s.b.y + 32, s.b.z + r + 1);
        List<Mob> mobs = level.getEntitiesOfClass(Mob.class, box,
                m -> m.isAlive() && (m instanceof Enemy || m.getTags().contains("ranks_event_mob")));
        s.hostileCount = 0;
        s.hostileNear = false;
        if (mobs.isEmpty()) return;
        // The buffer holds x, z, y per mob and only grows, capped at 768 doubles, which is 256
        // mobs; extra mobs are ignored.
        if (s.hostiles.length < mobs.size() * 3) {
            s.hostiles = new double[Math.min(768,
                    mobs.size() * 3 + 12)];
        }
        for (Mob m : mobs) {
            // A tagged mob hides the village even if it comes after the buffer has filled,
            // provided the loop reaches it before breaking.
            if (m.getTags().contains("ranks_event_mob")) s.hidden = true;
            if (s.hostileCount * 3 + 2 >= s.hostiles.length) break;
            s.hostiles[s.hostileCount * 3] = m.getX();
            s.hostiles[s.hostileCount * 3 + 1] = m.getZ();
            s.hostiles[s.hostileCount * 3 + 2] = m.getY();
            s.hostileCount++;
        }
    }

    // ==================================================================
    // Tick : décisions dues et blocages aux portes.
    // ==================================================================

    static void tick(TownState s, ServerLevel level, long now,
                     List<ServerPlayer> players, double nearX, double nearZ) {
        // Fin des disparitions en cours.
        for (Fig f : s.figs) if (f.fading && now >= f.activityEndTick) setInside(s, f, now, false);
        if (hiddenNow(s, now)) return;
        double[] pos = new double[3];
        for (Fig f : s.figs) {
            // Figures earlier in s.figs get the budget first; the rest wait for a later tick.
            if (!TownPathfinder.hasDecisionBudget()) break;
            if (f.detached || held(f, now)) continue;

            if (now >= f.nextDecision) {
                decide(s, level, f, now, nearX, nearZ, players);
                continue;
            }

            // En marche : vérifie qu'aucun joueur ne bloque une porte juste devant.
            if (f.state == 1 && !f.waiting && !players.isEmpty()
                    && now < f.arrivalTick) {
                checkBlocked(s, f, now, players, pos);
            }
        }
    }

    private static void decide(TownState s, ServerLevel level, Fig f,
                               long now, double nearX, double nearZ, List<ServerPlayer> players) {
        boolean out = allowedOut(s, f, now);
        if (f.state == 0) {
            // A figure inside leaves only when it may be out, no hostile is near the village and
            // the grid has walkable cells; otherwise it retries in 200..599 ticks.
            if (out && !s.hostileNear && s.grid.walkable != 0) {
                int door = f.homeCell;
                if (door >= 0 && s.grid.walkable(door)
                        && nearHostile(s, s.grid.cellX(door) + 0.5, s.grid.cellZ(door) + 0.5)) {
                    // Hostile près de la porte : on reste dedans.
                    f.nextDecision = now + 200 + RND.nextInt(400);
                    return;
                }
                exit(s, f, now, nearX, nearZ);
            } else {
                f.nextDecision = now + 200 + RND.nextInt(400);
            }
            return;
        }
        // A decision that comes due while heading home means the figure has arrived (goHome uses
        // activity 15, which decides 10 ticks after arrival), so it goes inside.
        if (f.goingHome) {
            setInside(s, f, now, false);
            f.goingHome = false;
            // Pause plus longue hors du jour.
            f.nextDecision = now + (s.slot == SLOT_DAY ? 300 + RND.nextInt(900) : 600 + RND.nextInt(1200));
            return;
        }
        if (f.waiting) {
            resume(s, f, now, players);
            return;
        }
        // Covers weather or slot changes and hostiles that showed up since the figure went out.
        if (!out || s.hostileNear) {
            goHome(s, f, now);
            return;
        }
        // De jour, 15 % de chances de rentrer.
        if (s.slot == SLOT_DAY && RND.nextInt(100) < 15) {
            goHome(s, f, now);
            return;
        }
        // The walk starts from the cell the figure is on now; a failed pick or path retries in
        // 40..99 ticks.
        int from = currentCell(s.grid, f, now);
        Target t = pickBiased(s, f, now, from, nearX, nearZ);
        if (t == null || !travel(s, level, f, from, t, now, false)) {
            f.nextDecision = now + 40 + RND.nextInt(60);
        }
    }

    /** Sortie par la porte du logis, sinon par un bord ou la cellule de départ. */
    private static void exit(TownState s, Fig f, long now, double nearX, double nearZ) {
        TownGrid g = s.grid;
        int from = f.homeCell;
        if (from < 0 || !g.walkable(from)) {
            // The old door is no longer walkable, so a door is assigned again from the current
            // door list before falling back to edges.
            assignHome(s, f); // logis disparu : nouvelle porte
            from = f.homeCell;
        }
        // Fallback order: a random edge cell, then the village start cell.
        if (from < 0 || !g.walkable(from)) from = g.edgeCount > 0 ? g.edges[RND.nextInt(g.edgeCount)] : g.startCell;
        if (from < 0) { f.nextDecision = now + 400; return; }
        Target t = pickBiased(s, f, now, from, nearX, nearZ);
        ServerLevel level = s.level(TownService.server());
        if (t == null || level == null || !travel(s, level, f, from, t, now, true)) {
            f.nextDecision = now + 60 + RND.nextInt(100);
        }
    }

    /**
     * Rentre au logis, ou au bord le plus proche si le logis n'est plus accessible ;
     * sans chemin, disparaît sur place.
     */
    static void goHome(TownState s, Fig f, long now) {
        // Called first so any scene the figure belongs to lets it go before its trip is replaced.
        TownScenes.onFigureLeft(s, f, now);
        TownGrid g = s.grid;
        int from = currentCell(g, f, now);
        int to = f.homeCell;
        byte yaw = f.homeYaw;
        // An unreachable home is swapped for the edge nearest the current cell, keeping homeYaw as
        // the facing.
        if (to < 0 || !g.walkable(to)) to = nearestEdge(g, from);
        ServerLevel level = s.level(TownService.server());
        if (to >= 0 && from >= 0 && level != null) {
            // Activity 15 for 10 ticks: launch then schedules the decision 10 ticks after arrival,
            // and decide sends the figure inside.
            Target t = new Target(to, (byte) 15, yaw, 10);
            if (travel(s, level, f, from, t, now, false)) {
                f.goingHome = true;
                return;
            }
        }
        // With no path, the figure fades on the spot and its next decision comes 400..999 ticks
        // later.
        fadeOut(s, f, now);
        f.nextDecision = now + 400 + RND.nextInt(600);
    }

    private static int nearestEdge(TownGrid g, int from) {
        if (g.edgeCount == 0 || from < 0) return -1;
        int best = -1;
        long bd = Long.MAX_VALUE;
        for (int i = 0; i < g.edgeCount; i++) {
            int c = g.edges[i];
            // Squared distance in cell coordinates, worked out from the flat index: column = index
            // % n, row = index / n. Longs avoid overflow.
            long dx = c % g.n - (long) (from % g.n), dz = c / g.n - (long) (from / g.n);
            long d = dx * dx + dz * dz;
            if (d < bd) {
                bd = d;
                best = c;
            }
        }
        return best;
    }

    /** Disparition sur place après un court arrêt. */
    static void fadeOut(TownState s, Fig f, long now) {
        // fadeOut shows a 10-tick stop with activity 15; fading hides the figure from outside() at
        // once, and tick() finishes the move inside.
        if (!f.outside()) return;
        TownScenes.onFigureLeft(s, f, now);
        int here = currentCell(s.grid, f, now);
        // With no valid cell the figure goes inside at once and is queued for sending.
        if (here < 0) { setInside(s, f, now, true); return; }
        clearPartner(s, f);
        stationary(s, f, here, (byte) 15, f.facing, 10, now);
        f.fading = true;
    }

    static void setInside(TownState s, Fig f, long now, boolean tell) {
        if (f.outside()) TownScenes.onFigureLeft(s, f, now);
        clearPartner(s, f);
        f.fading = false;
        f.state = 0;
        f.corners = EMPTY;
        f.cum = EMPTY_F;
        f.length = 0;
        f.activity = 0;
        // startTick and arrivalTick are set 4 ticks ahead, the same lead that launch and
        // stationary use.
        f.startTick = now + 4;
        f.arrivalTick = f.activityEndTick = now + 4;
        f.destCell = -1;
        f.goingHome = false;
        f.waiting = false;
        f.flags = 0;
        // Queued only when asked; callers that already queue or that are removing the figure pass
        // false.
        if (tell) queue(s, f);
    }

    // ==================================================================
    // Attente devant une porte occupée par un joueur.
    // ==================================================================

    private static void checkBlocked(TownState s, Fig f, long now,
                                     List<ServerPlayer> players, double[] pos) {
        // At most one wait every 200 ticks per figure, so a player standing in a doorway cannot
        // stop the same figure again and again.
        if (now - f.lastWait < 200) return;
        TownGrid g = s.grid;
        float d = (now - f.startTick) * f.speed / 100f;
        // Probes the path 0.75 and 1.55 cells ahead of the current distance; a 2.35 probe would
        // pass the bound.
        for (float ahead = 0.75f; ahead <= 1.6f; ahead += 0.8f) {
            if (!posAtDist(g, f, d + ahead, pos)) return;
            int c = g.cellAt((int) Math.floor(pos[0]), (int) Math.floor(pos[1]));
            // Only cells with flag bit 4 are checked, the same bit reserve uses for door cells.
            if (c < 0 || (g.cellFlags[c] & 4) == 0) continue;
            double cx = g.cellX(c) + 0.5, cz = g.cellZ(c) + 0.5, cy = g.standY(c);
            for (ServerPlayer p : players) {
                // A player blocks the door when within 0.9 blocks of its centre on each horizontal
                // axis and within 2.5 blocks of its standing height.
                if (Math.abs(p.getX() - cx) < 0.9 && Math.abs(p.getZ() - cz) < 0.9
                        && Math.abs(p.getY() - cy) < 2.5) {
                    startWait(s, f, now);
                    return;
                }
            }
        }
    }

    private static void startWait(TownState s, Fig f, long now) {
        int here = currentCell(s.grid, f, now);
        if (here < 0) return;
        // Saves the interrupted target; its duration is taken as at least 100 ticks.
        f.resumeCell = f.destCell;
        f.resumeAct = f.activity;
        f.resumeYaw = f.facing;
        f.resumeDur = (int) Math.max(100, f.activityEndTick - f.arrivalTick);
        boolean home = f.goingHome;
        // Stands for 70 ticks with activity 14. stationary clears goingHome, so it is saved and
        // put back afterwards.
        stationary(s, f, here, (byte) 14, f.facing, 70, now);
        f.waiting = true;
        f.goingHome = home;
        f.lastWait = now;
    }

    private static void resume(TownState s, Fig f, long now, List<ServerPlayer> players) {
        // goingHome is cleared while the new path is made, because goHome and travel would
        // otherwise read it; it is put back only on success.
        f.waiting = false;
        boolean home = f.goingHome;
        f.goingHome = false;
        TownGrid g = s.grid;
        int from = currentCell(g, f, now);
        ServerLevel level = s.level(TownService.server());
        if (level == null || from < 0 || f.resumeCell < 0 || !g.walkable(f.resumeCell)) {
            goHome(s, f, now);
            return;
        }
        // Cellules des joueurs (et abords des portes occupées) exclues du nouveau chemin.
        int[] blocked = new int[Math.min(64, players.size() * 5)];
        int nb = 0;
        for (ServerPlayer p : players) {
            int c = g.cellAt((int) Math.floor(p.getX()), (int) Math.floor(p.getZ()));
            if (c < 0 || c == from || nb + 5 > blocked.length) continue;
            blocked[nb++] = c;
            if ((g.cellFlags[c] & 4) != 0) {
                for (int dd = 0; dd < 4; dd++) {
                    // Orthogonal neighbours in the flat index: +1 and -1 along the row, +n and -n
                    // across rows.
                    int nc = c + (dd == 0 ? 1 : dd == 1 ? -1 : dd == 2 ? g.n : -g.n);
                    if (nc >= 0 && nc < g.cells && nc != from) blocked[nb++] = nc;
                }
            }
        }
        Target t = new Target(f.resumeCell, f.resumeAct, f.resumeYaw, f.resumeDur);
        int[] cut = nb == 0 ? null : Arrays.copyOf(blocked, nb);
        // If no path avoids the blocked cells, the figure heads home instead.
        if (!travelWith(s, level, f, from, t, now, false, cut)) { goHome(s, f, now); return; }
        f.goingHome = home;
    }

    // ==================================================================
    // Après reconstruction de la grille.
    // ==================================================================

    /** Force une nouvelle décision pour les cibles ou trajets devenus infranchissables. */
    static void afterRebuild(TownState s, long now) {
        TownGrid g = s.grid;
        double[] pos = new double[3];
        for (Fig f : s.figs) {
            // For figures inside, only the home door matters: it is reassigned if it is no longer
            // walkable.
            if (!f.outside()) {
                if (f.homeCell >= 0 && !g.walkable(f.homeCell)) assignHome(s, f);
                continue;
            }
            if (f.detached || held(f, now)) continue;
            boolean broken = f.destCell < 0 || !g.walkable(f.destCell);
            // For a figure still walking, every remaining cell is sampled at one-cell steps along
            // the path, starting from its current distance.
            if (!broken && f.state == 1 && now < f.arrivalTick) {
                float d = (now - f.startTick) * f.speed / 100f;
                for (float k = Math.max(0, d); k < f.length && !broken && posAtDist(g, f, k, pos); k += 1f) {
                    int c = g.cellAt((int) Math.floor(pos[0]), (int) Math.floor(pos[1]));
                    if (c >= 0 && !g.walkable(c)) broken = true;
                }
            }
            // At most one forced decision every 200 ticks per figure, so repeated rebuilds do not
            // keep replanning the same trip.
            if (broken && now - f.lastCorrection >= 200) {
                f.lastCorrection = now;
                f.nextDecision = now;
                if (f.homeCell >= 0 && !g.walkable(f.homeCell)) assignHome(s, f);
            }
        }
    }

    // ==================================================================
    // Décisions : choix d'activité et de cible.
    // ==================================================================

    /** Cible : cellule, activité, orientation, durée. */
    record Target(int cell, byte activity, byte yaw, int duration) {}

    /**
     * Un quart du temps, préfère une cible à 24 blocs au plus du point proche ;
     * sinon garde souvent la plus lointaine de quelques tirages.
     */
    private static Target pickBiased(TownState s, Fig f, long now, int from,
                                     double nearX, double nearZ) {
        // Works only when a near point is given (not NaN): one time in four, up to six draws are
        // tried for one within 24 blocks of it.
        if (!Double.isNaN(nearX) && RND.nextInt(100) < 25) {
            for (int k = 0; k < 6; k++) {
                Target t = pickTarget(s, f, now, from);
                if (t != null) {
                    double dx = s.grid.cellX(t.cell) + 0.5 - nearX;
                    double dz = s.grid.cellZ(t.cell) + 0.5 - nearZ;
                    if (dx * dx + dz * dz <= 24 * 24) return t;
                }
            }
        }
        Target best = pickTarget(s, f, now, from);
        // In 60 % of the remaining cases, three more draws are made and the one farthest from the
        // start cell is kept, which favours longer walks.
        if (best != null && from >= 0 && RND.nextInt(100) < 60) {
            TownGrid g = s.grid;
            double fx = g.cellX(from), fz = g.cellZ(from);
            double bestD = dist2(g, best.cell, fx, fz);
            for (int k = 0; k < 3; k++) {
                Target t = pickTarget(s, f, now, from);
                if (t == null) continue;
                double d = dist2(g, t.cell, fx, fz);
                if (d > bestD) {
                    best = t;
                    bestD = d;
                }
            }
        }
        return best;
    }

    private static double dist2(TownGrid g, int cell, double x, double z) {
        double dx = g.cellX(cell) - x, dz = g.cellZ(cell) - z;
        return dx * dx + dz * dz;
    }

    static Target pickTarget(TownState s, Fig f, long now, int from) {
        int roll = RND.nextInt(100);
        boolean market = s.b.ambiance == 1;
        boolean fete = s.b.ambiance == 2;

        // Night, for non-guards: rolls 0..29 go to a kind-4 POI with activity 8 and rolls 30..54
        // with activity 10, both only while the inn is closed. Rolls below 80 then try kind 11,
        // and anything left goes to the square.
        if (s.slot == SLOT_NIGHT) {
            if (f.metier == 6) return patrol(s, f, now);
            Target t = roll < 55 && !s.innOpen
                    ? atPoi(s, f, (byte) 4, roll < 30 ? (byte) 8 : (byte) 10, 400, 1200) : null;
            if (t == null && roll < 80)
                t = atPoi(s, f, (byte) 11, (byte) 10, 300, 900);
            return t != null ? t : square(s, f, (byte) 10);
        }
        if (s.slot == SLOT_DUSK && f == lamplighter(s)) {
            // The lamplighter at dusk goes to a kind-1 POI on 70 % of rolls, otherwise to a random
            // spot, always with activity 13 for 60..119 ticks.
            Target t = roll < 70 ? atPoi(s, f, (byte) 1, (byte) 13, 60, 120) : null;
            return t != null ? t : randomSpot(s, f, (byte) 13, 60, 120);
        }
        // A couple's shared target comes before trade picks.
        Target date = TownEvolution.coupleTarget(s, f, now);
        if (date != null) return date;

        Target t = TownTrades.pick(s, f, now, roll, market);
        return t != null ? t : generic(s, f, fete);
    }

    /** Tirage par défaut quand le métier ne propose rien. */
    private static Target generic(TownState s, Fig f, boolean fete) {
        int roll = RND.nextInt(100);
        // Festival: rolls 0..54 go to the square and 55..74 to a kind-11 POI. Otherwise, rolls
        // 0..19 go to kind 9, 20..29 to kind 10, 30..44 to kind 11 and 45..69 to the square.
        Target t = null;
        if (fete) {
            if (roll < 55) t = square(s, f, (byte) 10);
            else if (roll < 75) t = atPoi(s, f, (byte) 11, (byte) 10, 300, 800);
        } else if (roll < 20) {
            t = atPoi(s, f, (byte) 9, (byte) 8, 300, 1000);
        } else if (roll < 30) {
            t = atPoi(s, f, (byte) 10, (byte) 9, 200, 500);
        } else if (roll < 45) {
            t = atPoi(s, f, (byte) 11, (byte) 10, 300, 800);
        } else if (roll < 70) {
            t = square(s, f, (byte) 10);
        }
        if (t == null) {
            // Also catches POI kinds missing from the grid; the activity is 14 when roll % 3 == 0,
            // and 1 otherwise.
            t = randomSpot(s, f, roll % 3 == 0 ? (byte) 14 : (byte) 1, 100, 300);
        }
        return t;
    }

    /** Patrouille : un point au hasard, sinon la place. */
    static Target patrol(TownState s, Fig f, long now) {
        // A guard's patrol point lasts 60..159 ticks; if no free cell is found in 24 draws, it
        // goes to the square with activity 1.
        Target t = randomSpot(s, f, (byte) 12, 60, 160);
        return t != null ? t : square(s, f, (byte) 1);
    }

    // ==================================================================
    // Cibles.
    // ==================================================================

    static int dur(int min, int max) { return min + RND.nextInt(Math.max(1, max - min)); }

    /** Orientation au hasard (256 pas par tour). */
    private static byte randomYaw() { return (byte) RND.nextInt(256); }

    /** Cellule marchable, sans drapeau 2, non visée par une autre figure dehors. */
    static boolean free(TownState s, Fig self, int c) {
        TownGrid g = s.grid;
        // Cells with flag bit 2 are never chosen as targets; free is also how two figures are kept
        // from choosing the same destination.
        if (!g.walkable(c) || (g.cellFlags[c] & 2) != 0) return false;
        for (Fig o : s.figs) {
            if (o != self && o.outside() && o.destCell == c) return false;
        }
        for (Fig o : s.guests) {
            if (o != self && o.outside() && o.destCell == c) return false;
        }
        return true;
    }

    /** Un POI du type tiré au hasard ; s'il est pris, une place voisine. */
    static Target atPoi(TownState s, Fig f, byte kind, byte act, int min, int max) {
        // Counts the POIs of this kind, then walks to the pick-th one, so each of them is equally
        // likely.
        TownGrid g = s.grid;
        int total = 0;
        for (int p = 0; p < g.poiCount; p++) if (g.poiKind[p] == kind) total++;
        if (total == 0) return null;
        int pick = RND.nextInt(total);
        for (int p = 0; p < g.poiCount; p++) {
            if (g.poiKind[p] != kind) continue;
            if (pick-- != 0) continue;
            int c = g.poiCell[p];
            // Field POIs (kind 13) use their own placement with spacing, instead of the seat and
            // beside fallbacks.
            if (kind == 13) return atField(s, f, p, act, min, max);
            if (free(s, f, c) && !TownSeats.taken(s, c)) {
                return new Target(c, act, g.poiYaw[p], dur(min, max));
            }
            Target o = kind == 9 ? TownSeats.other(s, f, p, act, min, max) : null;
            // A taken POI of kind 9 first tries another seat; otherwise a free cell beside it is
            // used with activity 1, capped at that POI's placeTop16 height.
            return o != null ? o : beside(s, f, c, (byte) 1, min, max, g.placeTop16(p));
        }
        return null;
    }

    /** Cellule libre sans autre figure visée sur une cellule voisine. */
    static boolean spaced(TownState s, Fig self, int c) {
        // Stricter than free: besides the cell itself, no other outside figure may target any of
        // the eight cells around it.
        if (!free(s, self, c)) return false;
        int n = s.grid.n;
        int ci = c % n, cj = c / n;
        for (Fig o : s.figs) {
            if (o != self && o.outside() && touching(o.destCell, ci, cj, n)) return false;
        }
        for (Fig o : s.guests) {
            if (o != self && o.outside() && touching(o.destCell, ci, cj, n)) return false;
        }
        return true;
    }

    private static boolean touching(int c, int ci, int cj, int n) {
        // Chebyshev distance of at most 1, so the same cell counts as touching too; a negative
        // (no) destination never does.
        return c >= 0 && Math.abs(c % n - ci) <= 1 && Math.abs(c / n - cj) <= 1;
    }

    /**
     * Place de champ : le POI lui-même, sinon le POI de champ libre le plus proche,
     * sinon une cellule bordant le champ situé dans l'axe du POI.
     */
    private static Target atField(TownState s, Fig f, int poiIdx, byte act, int min, int max) {
        TownGrid g = s.grid;
        int c0 = g.poiCell[poiIdx];
        if (spaced(s, f, c0)) return new Target(c0, act, g.poiYaw[poiIdx], dur(min, max));
        // If the POI's own cell is crowded, the nearest other field POI with spacing is tried, by
        // squared cell distance.
        int n = g.n, ci = c0 % n, cj = c0 / n, best = -1;
        long bestD = Long.MAX_VALUE;
        for (int p = 0; p < g.poiCount; p++) {
            if (p == poiIdx || g.poiKind[p] != 13) continue;
            int c = g.poiCell[p];
            long di = c % n - ci, dj = c / n - cj, d = di * di + dj * dj;
            if (d < bestD && spaced(s, f, c)) { bestD = d; best = p; }
        }
        if (best >= 0) return new Target(g.poiCell[best], act, g.poiYaw[best], dur(min, max));

        // Converts the POI yaw byte to a facing vector in Minecraft's yaw convention: byte 0 gives
        // (0, 1) and byte 64 gives (-1, 0).
        double yr = Math.toRadians((g.poiYaw[poiIdx] & 0xff) * 360.0 / 256.0);
        double ux = -Math.sin(yr), uz = Math.cos(yr);
        int field = -1;
        double bestDot = -2;
        // Scans a 5x5 patch for field cells and keeps the one whose direction best matches the
        // facing (largest cosine); the small epsilon keeps the first one on ties.
        for (int dj = -2; dj <= 2; dj++) for (int di = -2; di <= 2; di++) {
            int i = ci + di, j = cj + dj;
            if ((di == 0 && dj == 0) || i < 0 || j < 0 || i >= n || j >= n
                    || g.poiType[i + j * n] != 13) continue;
            double dot = (di * ux + dj * uz) / Math.sqrt(di * di + dj * dj);
            if (dot > bestDot + 1e-9) { bestDot = dot; field = i + j * n; }
        }
        if (field < 0) return null;
        int fi = field % n, fj = field / n;
        // Then searches rings of radius 1 and 2 around the POI for a spaced cell within 2 cells of
        // that field and within 18 sixteenths of the POI's height, facing the field.
        for (int rad = 1; rad <= 2; rad++) for (int dj = -rad; dj <= rad; dj++) for (int di = -rad; di <= rad; di++) {
            if (Math.max(Math.abs(di), Math.abs(dj)) != rad) continue;
            int i = ci + di, j = cj + dj;
            if (i < 0 || j < 0 || i >= n || j >= n) continue;
            if (Math.max(Math.abs(i - fi), Math.abs(j - fj)) > 2) continue;
            int nc = i + j * n;
            if (Math.abs(g.stand16[nc] - g.stand16[c0]) <= 18 && spaced(s, f, nc)) {
                byte yaw = TownGrid.yawByte(TownGrid.yawTowards(i + 0.5, j + 0.5, fi + 0.5, fj + 0.5));
                return new Target(nc, act, yaw, dur(min, max));
            }
        }
        return null;
    }

    /** Place libre à côté d'un POI du type tiré au hasard. */
    static Target nearPoi(TownState s, Fig f, byte kind, byte act, int min, int max) {
        TownGrid g = s.grid;
        int total = 0;
        for (int p = 0; p < g.poiCount; p++) if (g.poiKind[p] == kind) total++;
        if (total == 0) return null;
        int pick = RND.nextInt(total);
        for (int p = 0; p < g.poiCount; p++) {
            if (g.poiKind[p] != kind) continue;
            if (pick-- != 0) continue;
            // Unlike atPoi, this never targets the POI cell itself, only a free cell around it.
            return beside(s, f, g.poiCell[p], act, min, max, g.placeTop16(p));
        }
        return null;
    }

    /**
     * The first four offsets are orthogonal and the last four diagonal; beside starts at a random
     * index so no direction is favoured.
     */
    private static final int[] RING_I = {1, -1, 0, 0, 1, 1, -1, -1};
    private static final int[] RING_J = {0, 0, 1, -1, 1, -1, 1, -1};

    /** Place libre autour d'une cellule, tournée vers elle. */
    static Target beside(TownState s, Fig f, int c, byte act, int min, int max) {
        // Integer.MAX_VALUE as top16 means only the reference cell's own height limit applies.
        return beside(s, f, c, act, min, max, Integer.MAX_VALUE);
    }

    /**
     * Premier anneau puis second ; hauteur bornée par {@code top16} et par la
     * cellule de référence.
     */
    static Target beside(TownState s, Fig f, int c, byte act, int min, int max, int top16) {
        TownGrid g = s.grid;
        int ci = c % g.n, cj = c / g.n;
        int start = RND.nextInt(8);
        int ref = g.walkable(c) ? g.stand16[c] : Integer.MIN_VALUE;
        // Example: reference 1000 and top16 1020 give hi = min(1020, 1010) = 1010, so candidates
        // above 1010 or below 982 are rejected. The long sum avoids overflow.
        int hi = ref == Integer.MIN_VALUE ? top16 : (int) Math.min(top16, ref + 10L);
        for (int k = 0; k < 16; k++) {
            // k 0..7 checks the eight neighbours at distance 1; k 8..15 repeats the same eight
            // directions at distance 2, not the full radius-2 ring.
            int d = (start + k) % 8, rad = k < 8 ? 1 : 2;
            int i = ci + RING_I[d] * rad, j = cj + RING_J[d] * rad;
            if (i < 0 || j < 0 || i >= g.n || j >= g.n) continue;
            int nc = i + j * g.n;
            if (!free(s, f, nc)) continue;
            int h = g.stand16[nc];
            if (h > hi || (ref != Integer.MIN_VALUE && ref - h > 18)) continue;
            // The chosen cell faces the centre of the reference cell.
            byte yaw = TownGrid.yawByte(TownGrid.yawTowards(i + 0.5, j + 0.5, ci + 0.5, cj + 0.5));
            return new Target(nc, act, yaw, dur(min, max));
        }
        return null;
    }

    /** Types de POI où les figures désœuvrées se regroupent. */
    private static final byte[] GATHER_KINDS = {10, 7, 11, 8, 9, 1};

    /**
     * Se poser près d'une figure en conversation, d'un POI de rassemblement,
     * au hasard ou près de la cellule de départ.
     */
    static Target square(TownState s, Fig f, byte act) {
        TownGrid g = s.grid;
        int roll = RND.nextInt(100);
        // Rolls 0..34 try to join a figure already standing in conversation (activity 10), then
        // fall through to the later options if none fits.
        if (roll < 35) {
            Fig host = null;
            int seen = 0;
            // Reservoir sampling: each qualifying figure replaces host with probability 1/seen, so
            // each is picked with equal chance in a single pass.
            for (Fig o : s.figs) if (o != f && o.outside() && o.state == 2
                    && o.activity == 10 && o.destCell >= 0
                    && RND.nextInt(++seen) == 0) host = o;
            if (host != null) {
                Target t = beside(s, f, host.destCell, act, 200, 700);
                if (t != null) return t;
            }
        }
        if (roll < 75) {
            Target t = nearPoi(s, f, GATHER_KINDS[RND.nextInt(GATHER_KINDS.length)], act, 200, 700);
            if (t != null) return t;
        }
        // Rolls 75..91, or any roll when there is no start cell, use a random spot; the rest try
        // the start cell first.
        if (roll < 92 || g.startCell < 0) {
            Target t = randomSpot(s, f, act, 200, 700);
            if (t != null) return t;
        }
        if (g.startCell >= 0) {
            Target t = beside(s, f, g.startCell, act, 200, 700);
            if (t != null) return t;
        }
        // Last resort: a random spot with activity 1 for 100..299 ticks, which may still be null.
        return randomSpot(s, f, (byte) 1, 100, 300);
    }

    /** Première cellule libre parmi quelques tirages (ou null). */
    static Target randomSpot(TownState s, Fig f, byte act, int min, int max) {
        TownGrid g = s.grid;
        // Up to 24 random cells are tried; door cells (bit 4) are excluded so nobody loiters in a
        // doorway.
        for (int k = 0; k < 24; k++) {
            int c = RND.nextInt(g.cells);
            if (free(s, f, c) && (g.cellFlags[c] & 4) == 0) {
                return new Target(c, act, randomYaw(), dur(min, max));
            }
        }
        return null;
    }

    /** Calcule le chemin et lance le trajet. */
    static boolean travel(TownState s, ServerLevel level, Fig f, int from,
                          Target t, long now, boolean fromDoor) {
        return travelWith(s, level, f, from, t, now, fromDoor, null);
    }

    /** Comme {@link #travel}, en évitant les cellules {@code blocked}. */
    private static boolean travelWith(TownState s, ServerLevel level, Fig f, int from,
                                      Target t, long now, boolean fromDoor, int[] blocked) {
        TownGrid g = s.grid;
        // A start cell that is off the grid or not walkable is moved to the nearest walkable cell,
        // or to the start cell.
        if (from < 0 || !g.walkable(from)) from = nearestWalkable(g, from, f, now);
        if (from < 0) return false;
        int[] corners = TownPathfinder.path(s.b.id, g, from, t.cell(), blocked);
        if (corners == null) return false;
        if (corners.length > 64) {
            // Trajet tronqué : attendre au dernier coin gardé.
            corners = Arrays.copyOf(corners, 64);
            // Keeps the first 64 corners and replaces the target with a 20-tick wait (activity 14)
            // on the last kept corner, so a new decision continues the walk soon after.
            t = new Target(corners[corners.length - 1], (byte) 14, t.yaw(), 20);
        }
        Trip trip = Trip.of(g, corners, fromDoor);
        // A world mismatch aborts the trip; recheck flags planDirty so the grid gets rebuilt.
        if (!recheck(s, level, trip)) return false;
        launch(s, f, trip, t, now, 0);
        return true;
    }

    /** Revérifie chaque cellule du trajet contre le monde. */
    private static boolean recheck(TownState s, ServerLevel level, Trip trip) {
        TownGrid g = s.grid;
        // Samples every cell at one-cell steps along the path; dirty cells are rescanned before
        // being tested.
        for (float d = 0; d <= trip.length; d += 1f) {
            int c = cellAtDist(g, trip.corners, trip.cum, d);
            if (c < 0) continue;
            if (s.isDirty(c)) s.rescanNow(level, c);
            if (!stillWalkable(g, c)) {
                s.planDirty = true;
                return false;
            }
        }
        return true;
    }

    /** Lance le trajet 4 ticks plus tard, après réservation des portes. */
    private static long launch(TownState s, Fig f, Trip trip, Target t, long now, int delay) {
        TownGrid g = s.grid;
        // Trips start 4 ticks ahead, plus any scripted delay, plus the door reservation delay
        // added below.
        long start = now + 4 + Math.max(0, delay);
        // Priority: scripted speed, then running (11), then the usual speed; both one-shot
        // overrides are cleared here.
        f.speed = f.nextSpeed > 0 ? f.nextSpeed : f.runNext ? (byte) 11 : f.baseSpeed;
        f.runNext = false;
        f.nextSpeed = 0;
        // Example: a length of 10 at speed 7 gives ceil(142.86) = 143 ticks.
        int ticks = (int) Math.ceil(trip.length * 100f / Math.max(1, f.speed));
        // reserve may move the start by 20-tick steps, at most 60 ticks, so two figures do not
        // cross the same door in the same 20-tick bucket.
        start += reserve(s, f, g, trip.corners, trip.cum, trip.length, start);
        clearPartner(s, f);
        f.corners = trip.corners;
        f.cum = trip.cum;
        f.length = trip.length;
        f.startTick = start;
        f.arrivalTick = start + ticks;
        f.activity = t.activity();
        f.facing = t.yaw();
        f.activityEndTick = f.arrivalTick + Math.max(10, t.duration());
        // A one-corner path means the figure is already on its target, so it stands instead of
        // walking.
        f.state = trip.corners.length > 1 ? (byte) 1 : (byte) 2;
        f.destCell = t.cell();
        f.goingHome = false;
        f.waiting = false;
        f.partner = -1;
        f.fading = false;
        f.flags = tripFlags(s, f, trip.fromDoor);
        // Activité 15 : décision peu après l'arrivée ; sinon à la fin de l'activité.
        f.nextDecision = t.activity() == 15 ? f.arrivalTick + 10 : f.activityEndTick;
        queue(s, f);
        // Runs after queue so that pairUp's changes to this figure and its partner go out with the
        // next send.
        if (t.activity() == 10) pairUp(s, f);
        // Returns the arrival tick, which startTrip passes on to its callers.
        return f.arrivalTick;
    }

    /** Trajet préparé : coins et longueurs cumulées. */
    static final class Trip {
        final int[] corners;
        final float[] cum;
        final float length;
        final boolean fromDoor;
        private Trip(int[] corners, float[] cum, float length, boolean fromDoor) {
            this.corners = corners;
            this.cum = cum;
            this.length = length;
            this.fromDoor = fromDoor;
        }
        static Trip of(TownGrid g, int[] corners, boolean fromDoor) {
            // Arc lengths use straight lines between corners. Example: corners at (0,0) and (3,4)
            // give cum [0, 5] and length 5.
            float[] cum = new float[corners.length];
            float len = 0;
            for (int i = 1; i < corners.length; i++) {
                float dx = corners[i] % g.n - corners[i - 1] % g.n;
                float dz = corners[i] / g.n - corners[i - 1] / g.n;
                len += (float) Math.sqrt(dx * dx + dz * dz);
                cum[i] = len;
            }
            return new Trip(corners, cum, len, fromDoor);
        }
        int first() { return corners[0]; }
        int last() { return corners[corners.length - 1]; }
        /**
         * Same formula as launch, without any reservation delay.
         */
        int ticks(int speed) { return (int) Math.ceil(length * 100f / Math.max(1, speed)); }
    }

    /**
     * Cellule de départ actuelle : la position si dehors, sinon le logis,
     * un bord ou la cellule de départ du village.
     */
    static int startCellOf(TownState s, Fig f, long now) {
        TownGrid g = s.grid;
        // For a figure outside this is its live cell; for one inside it is the home door, then an
        // edge chosen by id so figures spread over the edges, then the start cell.
        if (f.outside()) return currentCell(g, f, now);
        int from = f.homeCell;
        if (from < 0 || !g.walkable(from)) {
            from = g.edgeCount > 0 ? g.edges[Math.floorMod(f.id, g.edgeCount)] : g.startCell;
        }
        return from;
    }

    /** Chemin vers {@code toCell} depuis la position actuelle, ou null. */
    static Trip planTrip(TownState s, Fig f, int toCell, long now) {
        TownGrid g = s.grid;
        int from = startCellOf(s, f, now);
        if (from < 0 || !g.walkable(from)) from = nearestWalkable(g, from, f, now);
        if (from < 0 || !g.walkable(toCell)) return null;
        int[] corners = TownPathfinder.path(s.b.id, g, from, toCell, null);
        // Unlike travel, a path longer than 64 corners is refused instead of being cut short.
        if (corners == null || corners.length > 64) return null;
        return Trip.of(g, corners, !f.outside());
    }

    /** Trajet explicite pour script : coins marchables et segments dégagés exigés. */
    static Trip scriptedTrip(TownGrid g, int[] corners, boolean fromDoor) {
        // Every corner must be walkable and every segment clear; the array is cloned so the caller
        // cannot change the trip later.
        if (corners == null || corners.length == 0 || corners.length > 64) return null;
        for (int i = 0; i < corners.length; i++) {
            if (!g.walkable(corners[i])) return null;
            if (i > 0 && !TownPathfinder.clear(g, corners[i - 1], corners[i])) return null;
        }
        return Trip.of(g, corners.clone(), fromDoor);
    }

    /**
     * Lance un trajet préparé ; −1 si le monde est indisponible ou le trajet bloqué.
     */
    static long startTrip(TownState s, Fig f, Trip trip, byte act, byte yaw, int duration,
                          long now, int speed, int delay) {
        ServerLevel level = s.level(TownService.server());
        // -1 signals failure to the script; on success the arrival tick comes back from launch.
        if (level == null || trip == null || !recheck(s, level, trip)) return -1;
        // Capped at 20 and applied only to the next launch, which clears nextSpeed.
        if (speed > 0) f.nextSpeed = (byte) Math.min(20, speed);
        return launch(s, f, trip, new Target(trip.last(), act, yaw, duration), now, delay);
    }

    /** Immobilise la figure sur une cellule. */
    static void standAt(TownState s, Fig f, int cell, byte act, byte yaw, int ticks, long now) {
        clearPartner(s, f);
        stationary(s, f, cell, act, yaw, ticks, now);
        // Unlike stun, this does not call TownScenes.onFigureLeft, so it can be used from inside a
        // scene.
        f.flags = tripFlags(s, f, false);
    }

    /** Envoie une figure dehors près d'un POI du type demandé. */
    static boolean toPoi(TownState s, Fig f, byte kind, byte act, int min, int max, long now) {
        ServerLevel level = s.level(TownService.server());
        // Only moves figures already outside, and only while the pathfinder still has budget this
        // tick.
        if (level == null || !f.outside() || !TownPathfinder.hasBudget()) return false;
        Target t = nearPoi(s, f, kind, act, min, max);
        return t != null && travel(s, level, f, currentCell(s.grid, f, now), t, now, false);
    }

    // ==================================================================
    // Réservation des cellules de porte par tranches de 20 ticks.
    // ==================================================================

    private static int reserve(TownState s, Fig f, TownGrid g, int[] corners, float[] cum,
                               float len, long start) {
        // A blunt bound on memory: past 4096 entries every reservation is dropped.
        if (s.reservations.size() > 4096) s.reservations.clear();
        int delay = 0;
        for (int attempt = 0; attempt < 4; attempt++) {
            boolean clash = false;
            for (float d = 0; d <= len && !clash; d += 1f) {
                int c = cellAtDist(g, corners, cum, d);
                if (c < 0 || (g.cellFlags[c] & 4) == 0) continue;
                // The key is the cell in the high 32 bits and the 20-tick bucket in the low bits.
                // Example: start 1000, speed 10 and a door at distance 5 give (1000 + 50) / 20 =
                // bucket 52.
                long slot = (start + delay + (long) (d * 100f / Math.max(1, f.speed))) / 20;
                int holder = s.reservations.get(((long) c << 32) | slot);
                if (holder >= 0 && holder != f.id) clash = true;
            }
            // Up to four attempts, each pushing the whole crossing 20 ticks later, until no door
            // bucket belongs to another figure.
            if (!clash) break;
            delay += 20;
        }
        // Records the figure in every door bucket of the final timing, overwriting older holders.
        for (float d = 0; d <= len; d += 1f) {
            int c = cellAtDist(g, corners, cum, d);
            if (c >= 0 && (g.cellFlags[c] & 4) != 0) {
                long slot = (start + delay + (long) (d * 100f / Math.max(1, f.speed))) / 20;
                s.reservations.put(((long) c << 32) | slot, f.id);
            }
        }
        // The start shift returned to launch is capped at 60 ticks.
        return Math.min(60, delay);
    }

    static void pruneReservations(TownState s, long now) {
        long cur = now / 20;
        // Drops entries whose bucket, kept in the low 32 bits, is older than the one before the
        // current bucket.
        s.reservations.long2IntEntrySet().removeIf(e -> (e.getLongKey() & 0xFFFFFFFFL) < cur - 1);
    }

    // ==================================================================
    // Géométrie.
    // ==================================================================

    /** La cellule a-t-elle encore un sol libre à la hauteur retenue ? */
    private static boolean stillWalkable(TownGrid g, int c) {
        int want = g.stand16[c];
        if (want == Integer.MIN_VALUE) return false;
        int cnt = g.candCount[c];
        // Each cell has up to four candidate floor heights at c * 4 + k; one within 18 sixteenths
        // of the chosen height with flag bits 1 and 8 clear is enough.
        for (int k = 0; k < cnt; k++) {
            int y = g.candY16[c * 4 + k];
            if (Math.abs(y - want) <= 18 && (g.candFlags[c * 4 + k] & 9) == 0) {
                return true;
            }
        }
        return false;
    }

    private static void stationary(TownState s, Fig f, int cell, byte act, byte yaw,
                                   int duration, long now) {
        f.fading = false;
        f.corners = new int[]{cell};
        f.cum = new float[]{0};
        f.length = 0;
        f.startTick = now + 4;
        f.arrivalTick = f.startTick;
        f.activity = act;
        f.facing = yaw;
        f.activityEndTick = f.startTick + Math.max(10, duration);
        f.state = 2;
        f.destCell = cell;
        f.goingHome = false;
        f.waiting = false;
        f.nextDecision = f.activityEndTick;
        queue(s, f);
    }

    /**
     * Conversation : associe la figure à un voisin libre, à 3 cellules au plus,
     * déjà arrivé et restant assez longtemps ; les deux se font face.
     */
    private static void pairUp(TownState s, Fig f) {
        TownGrid g = s.grid;
        // Partner rules: the other figure must already be arriving by the time f starts, stay at
        // least 100 ticks past f's arrival, and stand within 3 cells on each axis.
        int fi = f.destCell % g.n, fj = f.destCell / g.n;
        for (Fig o : s.figs) {
            if (o == f || !o.outside() || o.goingHome || o.waiting || o.partner >= 0
                    || o.destCell < 0) continue;
            if (o.activity != 10 && o.activity != 1) continue;
            if (o.arrivalTick > f.startTick || o.activityEndTick < f.arrivalTick + 100) continue;
            int oi = o.destCell % g.n, oj = o.destCell / g.n;
            if (Math.abs(oi - fi) > 3 || Math.abs(oj - fj) > 3) continue;
            f.partner = o.id;
            f.facing = TownGrid.yawByte(TownGrid.yawTowards(fi + .5, fj + .5, oi + .5, oj + .5));
            // Both keep talking until the later of the two end ticks.
            long end = Math.max(o.activityEndTick, f.activityEndTick);
            f.activityEndTick = end;
            f.nextDecision = end;
            int keep = o.destCell;
            byte yaw = TownGrid.yawByte(TownGrid.yawTowards(oi + .5, oj + .5, fi + .5, fj + .5));
            // Passing f.startTick - 4 as now makes the partner's startTick equal f's, and the
            // duration makes its activity end at the shared end tick (if at least 10 ticks).
            stationary(s, o, keep, (byte) 10, yaw, (int) (end - f.startTick), f.startTick - 4);
            o.partner = f.id;
            return;
        }
    }

    private static void clearPartner(TownState s, Fig f) {
        if (f.partner < 0) return;
        for (Fig o : s.figs) {
            // Only a two-way link is broken; the former partner is requeued only if it is outside.
            if (o.id == f.partner && o.partner == f.id) {
                o.partner = -1;
                if (o.outside()) queue(s, o);
            }
        }
        f.partner = -1;
    }

    static void queue(TownState s, Fig f) {
        // The queued flag stops a figure from being added to s.pending more than once.
        if (f.queued) return;
        f.queued = true;
        s.pending.add(f);
    }

    /** Figure non détachée par id, habitants puis invités. */
    static Fig byId(TownState s, int id) {
        // Residents are searched before guests, so an id found in both lists returns the resident.
        for (Fig f : s.figs) if (f.id == id && !f.detached) return f;
        for (Fig f : s.guests) if (f.id == id && !f.detached) return f;
        return null;
    }

    /** Position monde actuelle {x, y, z}. */
    static boolean worldPos(TownState s, Fig f, long now, double[] out) {
        if (!f.outside() || !posAt(s.grid, f, now, out)) return false;
        // posAt fills {x, z}; the array is then rearranged to {x, y, z}, with y from the cell's
        // standing height, or the grid's oy when the cell is off the grid or not walkable.
        int c = s.grid.cellAt((int) Math.floor(out[0]), (int) Math.floor(out[1]));
        double y = c >= 0 && s.grid.walkable(c) ? s.grid.standY(c) : s.grid.oy;
        out[2] = out[1];
        out[1] = y;
        return true;
    }

    /** Immobilise la figure sur place pendant {@code ticks}. */
    static void stun(TownState s, Fig f, long now, int ticks) {
        if (!f.outside()) return;
        TownScenes.onFigureLeft(s, f, now);
        // Clears any holder without checking it, then stops the figure with activity 14 for the
        // given ticks.
        f.holder = HOLD_NONE; // tout verrou s'efface
        int here = currentCell(s.grid, f, now);
        if (here < 0) return;
        clearPartner(s, f);
        stationary(s, f, here, (byte) 14, f.facing, ticks, now);
    }

    /**
     * Envoie jusqu'à trois gardes en courant près d'un point, tournés vers lui.
     */
    static List<Fig> guardsTo(TownState s, double px, double pz, long now, int watchTicks) {
        List<Fig> sent = new ArrayList<>(3);
        TownGrid g = s.grid;
        ServerLevel level = s.level(TownService.server());
        // A target point that is not walkable is moved to the nearest walkable cell within 3;
        // off-grid points give an empty list.
        int pc = g.cellAt((int) Math.floor(px), (int) Math.floor(pz));
        if (level == null || pc < 0) return sent;
        if (!g.walkable(pc)) pc = nearestWalkable(g, pc, null, now);
        if (pc < 0) return sent;
        for (Fig f : s.figs) {
            if (sent.size() >= 3) break;
            if (f.metier != 6 || f.fading || f.detached || held(f, now)) continue;
            // beside is used only to find a free cell around the point; the facing and duration
            // are then set so the guard watches the point for exactly watchTicks.
            Target near = beside(s, f, pc, (byte) 1, watchTicks, watchTicks + 1);
            if (near == null) continue;
            int pi = pc % g.n, pj = pc / g.n;
            int ti = near.cell() % g.n, tj = near.cell() / g.n;
            byte yaw = TownGrid.yawByte(TownGrid.yawTowards(ti + .5, tj + .5, pi + .5, pj + .5));
            Target t = new Target(near.cell(), (byte) 1, yaw, watchTicks);
            boolean inside = !f.outside();
            // Guards inside start from their door, or the start cell, and leave as from a door;
            // guards outside start where they are.
            int from = inside ? (f.homeCell >= 0 ? f.homeCell : g.startCell) : currentCell(g, f, now);
            f.runNext = true;
            // runNext is cleared on failure so it cannot speed up an unrelated later trip; launch
            // clears it on success.
            if (from < 0 || !travel(s, level, f, from, t, now, inside)) f.runNext = false;
            else sent.add(f);
        }
        return sent;
    }

    // ==================================================================
    // Position sur le trajet courant.
    // ==================================================================

    static int currentCell(TownGrid g, Fig f, long now) {
        // For a figure inside, or one with no trip, the home door stands in as its cell, and may
        // be -1.
        if (!f.outside() || f.corners.length == 0) return f.homeCell;
        // Example: 20 ticks after start at speed 7 gives 1.4 cells, clamped to 0..length before
        // looking up the cell.
        float d = (now - f.startTick) * f.speed / 100f;
        int c = cellAtDist(g, f.corners, f.cum, Math.max(0, Math.min(f.length, d)));
        return c >= 0 && g.walkable(c) ? c : nearestWalkable(g, c, f, now);
    }

    /**
     * Cellule marchable la plus proche (rayon 3 au plus), sinon la cellule de
     * départ du village.
     */
    private static int nearestWalkable(TownGrid g, int c, Fig f, long now) {
        // Searches square rings of radius 0 to 3 around the cell, or around the destination or
        // start cell when the cell is -1; falls back to the start cell.
        if (c < 0) c = f.destCell >= 0 ? f.destCell : g.startCell;
        if (c < 0) return -1;
        int ci = c % g.n, cj = c / g.n;
        for (int rad = 0; rad <= 3; rad++) for (int dj = -rad; dj <= rad; dj++) for (int di = -rad; di <= rad; di++) {
            if (Math.max(Math.abs(di), Math.abs(dj)) != rad) continue;
            int i = ci + di, j = cj + dj;
            if (i < 0 || j < 0 || i >= g.n || j >= g.n || !g.walkable(i + j * g.n)) continue;
            return i + j * g.n;
        }
        return g.startCell;
    }

    private static int cellAtDist(TownGrid g, int[] corners, float[] cum, float d) {
        if (corners.length == 0) return -1;
        // A single corner, or a distance at or before the start, gives the first corner.
        if (corners.length == 1 || d <= 0) return corners[0];
        for (int i = 1; i < corners.length; i++) {
            if (d <= cum[i]) {
                float seg = cum[i] - cum[i - 1];
                // A zero-length segment counts as fully travelled, which avoids dividing by zero.
                float t = seg <= 0 ? 1f : (d - cum[i - 1]) / seg;
                // Interpolates between corner centres and floors the result back to a cell; a
                // point off the grid gives -1.
                double x = corners[i - 1] % g.n + 0.5 + (corners[i] % g.n - corners[i - 1] % g.n) * t;
                double z = corners[i - 1] / g.n + 0.5 + (corners[i] / g.n - corners[i - 1] / g.n) * t;
                int cellI = (int) Math.floor(x), cellJ = (int) Math.floor(z);
                return cellI >= 0 && cellJ >= 0 && cellI < g.n && cellJ < g.n ? cellI + cellJ * g.n : -1;
            }
        }
        // A distance past the last cum entry gives the final corner.
        return corners[corners.length - 1];
    }

    /** Position horizontale actuelle {x, z} d'une figure dehors. */
    static boolean posAt(TownGrid g, Fig f, long now, double[] out) {
        if (!f.outside() || f.corners.length == 0) return false;
        // Negative distances (before startTick) are clamped to 0, so a figure about to leave
        // reports its first corner.
        return posAtDist(g, f, Math.max(0, (now - f.startTick) * f.speed / 100f), out);
    }

    private static boolean posAtDist(TownGrid g, Fig f, float d, double[] out) {
        int[] cs = f.corners;
        if (cs.length == 0) return false;
        if (cs.length == 1 || d <= 0) { out[0] = g.cellX(cs[0]) + .5; out[1] = g.cellZ(cs[0]) + .5; return true; }
        // A distance at or past the end gives the last corner's centre, so a figure that has
        // arrived stays on its target.
        if (d >= f.length) {
            out[0] = g.cellX(cs[cs.length - 1]) + .5;
            out[1] = g.cellZ(cs[cs.length - 1]) + .5;
            return true;
        }
        for (int i = 1; i < cs.length; i++) {
            if (d <= f.cum[i]) {
                float seg = f.cum[i] - f.cum[i - 1];
                float t = seg <= 0 ? 1f : (d - f.cum[i - 1]) / seg;
                // Same interpolation as cellAtDist, but in world block coordinates through cellX
                // and cellZ, offset to cell centres.
                out[0] = g.cellX(cs[i - 1]) + .5 + (g.cellX(cs[i]) - g.cellX(cs[i - 1])) * t;
                out[1] = g.cellZ(cs[i - 1]) + .5 + (g.cellZ(cs[i]) - g.cellZ(cs[i - 1])) * t;
                return true;
            }
        }
        return false;
    }

}
