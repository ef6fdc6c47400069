/*
 * Stages small scripted scenes among the village figures. tryStage weights every enabled scene
 * kind by time of day, rain, cooldown, what the viewer has already seen and the equipment on the
 * grid, then draws kinds until one builds. attempt sends each kind to its build method, which
 * picks anchors, lays cast slots through slot and okCell and fills them through finish and cast;
 * commitStage then adds the scene to the book and holds its cast. After that, script writes each
 * actor's timed steps and the scene's cues, rendezvous rewrites steps mid-scene for kinds that set
 * rdv, and after sends actors on once a scene ends. One Ctx carries the candidates, the viewer
 * position, the builders, the cells to avoid and the deepest refusal reason through all the
 * attempts of a single call.
 */
package com.solvinix.town;

import com.solvinix.network.town.TownFigure;
import com.solvinix.network.town.TownNames;
import com.solvinix.network.town.TownScene;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.CampfireBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;

/** The scripter: picks a scene kind, finds an anchor and a cast for it on the
 *  village grid, then writes the timed steps and cues each actor plays. */
final class TownSceneScripts {
    private TownSceneScripts() {}

    /**
     * Shared and unseeded; it drives anchor choice, shuffles, onlooker rolls and each scene's
     * seed. The scripts draw from the scene's own a.rnd instead, which newActive seeds from this
     * generator.
     */
    private static final Random RND = new Random();

    // cast wants: what a slot asks of its figure
    static final byte W_ANY = 0;
    /**
     * Want codes are stored in Cast.want. match turns them into a suitability rank, wantWhy turns
     * them into a refusal text, and the scripts use them to tell roles apart, such as the crier,
     * the tavernier or the minstrel.
     */
    static final byte W_ADULT = 1;
    static final byte W_CHILD = 2;
    static final byte W_STRONG = 3;
    static final byte W_QUARREL = 4;
    static final byte W_MEDIATOR = 5;
    static final byte W_GUARD = 6;
    static final byte W_CRIER = 7;
    static final byte W_NOBLE = 8;
    static final byte W_TAVERNIER = 9;
    static final byte W_REGULAR = 10;
    static final byte W_ELDER = 11;
    static final byte W_MINSTREL = 12;
    static final byte W_MALE = 13;
    static final byte W_FEMALE = 14;
    /**
     * cast fills these slots from Ctx.imposed before any other slot. match accepts any figure for
     * them, and guest figures can fill no other want.
     */
    static final byte W_IMPOSED = 15;
    static final byte W_HEDGE = 16;
    static final byte W_CHILD_PREF = 17; // a child first, any adult otherwise
    static final byte W_FISHER = 18;
    static final byte W_PRODUCER = 19;
    static final byte W_HERALD = 20;
    static final byte W_MONK = 21;
    // okCell options
    static final int O_WORK = 1;
    /**
     * okCell options, combined with a bitwise or: O_WORK lets a slot sit on a cell in the
     * forbidden set, and O_NARROW lets it sit on a cell with flag 4.
     */
    static final int O_NARROW = 2;
    // height tolerances
    static final int FLAT = 4;
    /**
     * Tolerances are in the same units as stand16 and are compared with the absolute height
     * difference in okCell. The builds pass the literals 4 and 10, which equal FLAT and LOOSE.
     */
    static final int LOOSE = 10;
    /**
     * Assigned to gatherMax only by staffStage, on the scene it returns.
     */
    private static final int STAFF_GATHER_MAX = 1800;
    /**
     * Sound ids passed as the argument of kind-1 cues in sNoce.
     */
    private static final int NOC_SND_BELL = 0;
    private static final int NOC_SND_CHEER = 3;
    /**
     * Sound ids passed as the argument of kind-1 cues in sRentree.
     */
    private static final int REN_SND_BELL = 0;
    private static final int REN_SND_CLAP = 1;
    private static final int REN_SND_CHEER = 3;
    private static final int REN_SND_CLINK = 5;

    /** Context shared by one attempt. */
    static final class Ctx {
        /**
         * g is the same grid as s.grid, kept as a shorthand. bk holds the live scenes, the
         * cooldown stamps and the cached forbidden set.
         */
        final TownState s; final TownGrid g; final TownScenes.Book bk;
        final ServerLevel level; final long now; final ServerPlayer viewer;
        /**
         * requested is true whenever the caller passes an imposed list, even an empty one, as
         * stageOwnerHaie does. night means state slot 2, and match uses it to keep night guards
         * out of most slots.
         */
        final boolean moving, night, requested;
        double vx = Double.NaN, vz = Double.NaN; // viewer position, NaN without one
        /**
         * Flat x,z pairs, so 32 doubles hold 16 builders. nb is the number of pairs filled by
         * TownSceneViewers.builders, and nearBuilder reads index i*2 and i*2+1.
         */
        final double[] builders = new double[32]; int nb;
        BitSet forbid; // cells scenes avoid unless O_WORK
        // candidates: every eligible figure, with its current position
        final List<TownSim.Fig> cands = new ArrayList<>();
        /**
         * Parallel to cands: index i of cx and cz is the position of cands.get(i). add doubles
         * them when full.
         */
        double[] cx = new double[16], cz = new double[16];
        List<TownSim.Fig> imposed; // figures the caller imposes (want W_IMPOSED)
        /**
         * attempt sets kind before each build so match can apply its night-guard rule. forced is
         * set only by staffStage; it widens the casting radius to 64 and makes bias keep every
         * anchor.
         */
        int kind; boolean forced;
        int whyDepth = -1; String why; // deepest refusal so far, for the staff prompt

        /**
         * The text from the deepest stage wins, and a tie replaces the earlier text. Depth 1 is
         * used for equipment, 2 for too few figures, 3 for placement, 4 for casting and the
         * governor. Example: fail(2,a), fail(3,b), fail(2,c) leaves b.
         */
        void fail(int depth, String text) {
            if (depth >= whyDepth) { whyDepth = depth; why = text; }
        }

        /**
         * Everything that stays fixed during one staging call is computed here once: night,
         * moving, the viewer position, the builders and the forbidden cells.
         */
        Ctx(TownState s, TownScenes.Book bk, ServerLevel level, ServerPlayer viewer, long now,
            List<TownSim.Fig> imposed) {
            this.s = s; this.g = s.grid; this.bk = bk; this.level = level;
            this.now = now; this.viewer = viewer; this.imposed = imposed;
            this.requested = imposed != null;
            this.night = s.slot == 2;
            this.moving = viewer != null && TownSceneViewers.moving(viewer, now);
            if (viewer != null) { vx = viewer.getX(); vz = viewer.getZ(); }
            // builders writes into the array and returns how many pairs it filled.
            nb = TownSceneViewers.builders(level, now, builders);
            // Cached in the book, so it is rebuilt only when the grid version changes.
            forbid = forbidden(s, bk);
        }
    }

    // ========================= entry points ==================================

    /** The picker: weight by ambiance and memory, then build. Null when
     *  nothing could be staged. [forced] builds one specific scene. */
    static TownScenes.Active tryStage(TownState s, TownScenes.Book bk, ServerLevel level,
                                      ServerPlayer viewer, long now, int forced,
                                      List<TownSim.Fig> imposed, int anchorCell, byte yaw) {
        // One Ctx serves every attempt below, so the refusal reason and the candidates carry over
        // from one draw to the next.
        Ctx x = new Ctx(s, bk, level, viewer, now, imposed);
        // The candidates are gathered once. Each build reads them with their positions at now;
        // after holds, they are not refreshed between draws.
        collectCandidates(x);
        // Without a viewer, the first imposed figure stands in as the centre.
        if (imposed != null && !imposed.isEmpty() && Double.isNaN(x.vx)) {
            double[] p = new double[3];
            // posAt writes x into p[0] and z into p[1] and returns false when the figure has no
            // position. In that case the centre stays NaN and the distance limits do not apply.
            if (TownSim.posAt(s.grid, imposed.get(0), now, p)) { x.vx = p[0]; x.vz = p[1]; }
        }
        if (forced >= 0) return attempt(x, forced, anchorCell, yaw); // exact
        // The harvest return goes before the weighted draw when it is due.
        if (imposed == null && rentreeDue(x, viewer)) {
            TownScenes.Active r = attempt(x, 18, -1, (byte) 0);
            if (r != null) return r;
        }
        // momentNow returns a bit mask, and each MOMENTS[k] mask lists the moments in which kind k
        // may run.
        int moment = TownSceneCatalog.momentNow(s.slot, level.getDayTime());
        // One weight per kind id below 58; a weight of 0 keeps that kind out of the draw.
        int[] w = new int[58];
        int total = 0;
        for (int k = 0; k < 58; k++) {
            if (TownSceneCatalog.BASE[k] == 0 || !TownSceneCatalog.enabled(k)) continue;
            // Kind 12 may also run outside its own moments when the ambiance is 2 and moment bit 1
            // is set.
            boolean when = (TownSceneCatalog.MOMENTS[k] & moment) != 0
                    || (k == 12 && s.b.ambiance == 2 && (moment & 1) != 0);
            if (!when) continue;
            if (s.raining && !TownSceneCatalog.RAIN_OK[k]) continue;
            // now/20 turns ticks into seconds at 20 ticks a second, the unit in which lastStart
            // and COOLDOWN are compared. Example: now 24000 gives 1200; with lastStart 1000 and a
            // cooldown of 300, 200 < 300 and the kind is skipped.
            if (now / 20 - bk.lastStart[k] < TownSceneCatalog.COOLDOWN[k]) continue;
            if (running(bk, k)) continue;
            // A kind this viewer has already watched is not offered to them again.
            if (viewer != null && TownSceneViewers.saw(viewer, k)) continue;
            // A sound scene is skipped when two or more sound scenes already play within 32 blocks
            // of the viewer.
            if (TownSceneCatalog.SOUND[k] && viewer != null
                    && TownScenes.soundScenesNear(s.b.dim, viewer.getX(), viewer.getZ(), 32.0) >= 2) continue;
            if (k == 8
                    && Math.floorDiv(level.getDayTime(), 24000L) == bk.ivrogneDay) continue; // once a day
            // obligatory equipment present
            if (!poiPresent(s.grid, k)) continue;
            // The ambiance is clamped to 0..2 so it can index the three AMBIANCE columns.
            int amb = Math.max(0, Math.min(2, s.b.ambiance));
            // Example: BASE 10 and AMBIANCE 5 give 50; as the last kind drawn, 50*3/10 = 15; kind
            // 0 at night doubles its value.
            int wt = TownSceneCatalog.BASE[k] * TownSceneCatalog.AMBIANCE[k][amb];
            if (k == bk.lastKind) wt = wt * 3 / 10;     // vary: same kind rarely twice in a row
            if (k == 0 && x.night) wt *= 2;           // stronger at night
            if (k == 8 && bk.jiltedFig >= 0 && now < bk.jiltedUntil)
                wt *= 3;                          // jilted drink more
            w[k] = wt; total += wt;
        }
        // Weighted draw with re-draws: a scene that cannot be placed gives way
        // to the next one.
        for (int tries = 0; tries < 4 && total > 0; tries++) {
            // The roll is uniform in [0,total). Walking the kinds in id order and subtracting
            // weights picks kind k with probability w[k]/total. Example: w[0]=20, w[3]=30, roll
            // 25: 25-20=5, then 5-30<0, so kind 3.
            int roll = RND.nextInt(total);
            int k = 0;
            for (; k < 58; k++) { roll -= w[k]; if (roll < 0) break; }
            if (k >= 58) return null;
            // Zeroing the drawn weight and shrinking total means a failed kind is never drawn
            // again in the up to four tries.
            total -= w[k]; w[k] = 0;
            TownScenes.Active a = attempt(x, k, -1, (byte) 0);
            if (a != null) return a;
        }
        return null;
    }

    /** Staff-requested scenes bypass ambiance, cooldowns and the governor and
     *  cast from a wider radius. The refusal reason is kept in lastRefusal. */
    static String lastRefusal; // reason of the last refused staff build
    /**
     * No moment, rain, cooldown, viewer-memory or governor checks: attempt is called directly.
     * forced makes bias try every anchor and widens casting to 64 blocks.
     */
    static TownScenes.Active staffStage(TownState s, TownScenes.Book bk, ServerLevel level,
                                        ServerPlayer p, long now, int kind) {
        Ctx x = new Ctx(s, bk, level, p, now, null);
        x.forced = true;
        collectCandidates(x);
        TownScenes.Active a = attempt(x, kind, -1, (byte) 0);
        if (a != null) a.gatherMax = STAFF_GATHER_MAX;
        // On failure, the deepest fail text is kept; without one, lieuWhy explains the failure
        // from the equipment on the grid.
        lastRefusal = a != null ? null
                : (x.why != null ? x.why : lieuWhy(s.grid, kind));
        return a;
    }

    /** A hedge formed behind the village owner when he is here. Null when
     *  the owner is absent or the hedge cannot be placed. */
    static TownScenes.Active stageOwnerHaie(TownState s, TownScenes.Book bk, ServerLevel level,
                                            long now, byte reason) {
        // Only runs when ownerHere finds the owner; the owner stands in as the viewer for anchorOk
        // and the casting distances.
        ServerPlayer owner = TownSceneViewers.ownerHere(s, level);
        if (owner == null) return null;
        // An empty imposed list sets requested, so anchorOk drops the 40-block limit and finish
        // skips the governor, while no W_IMPOSED slot is created.
        Ctx x = new Ctx(s, bk, level, owner, now, List.of());
        // Set by hand because attempt is bypassed, and match reads kind.
        x.kind = 10;
        collectCandidates(x);
        TownScenes.Active a = newActive(x, 10);
        a.requested = true;
        a.ownerReason = reason;
        // Variant 1 marks the owner's hedge; haie uses 0 and 2.
        a.variant = 1;
        // 3 blocks behind him, trying a few orientations.
        float yawDeg = owner.getYRot();
        for (int k = 0; k < 4; k++) {
            // The four tries turn the owner's yaw by 0, +25, -25 and 180 degrees.
            float th = yawDeg + (k == 0 ? 0 : k == 1 ? 25 : k == 2 ? -25 : 180);
            // The offset is -sin and +cos of the angle times 3. At 0 degrees the point is (x,
            // z+3); at 90 degrees it is (x-3, z).
            double ox = owner.getX() - Math.sin(Math.toRadians(th)) * 3.0;
            double oz = owner.getZ() + Math.cos(Math.toRadians(th)) * 3.0;
            // Each try starts from an empty cast, because hedge adds its slots to it.
            a.cast.clear();
            // With guest false there is no guest slot, only the two rows. commitStage is called
            // directly, so attempt's day stamp is not touched.
            if (hedge(x, a, ox, oz, th, false) && finish(x, a)) return commitStage(x, a);
        }
        return null;
    }

    /** Why nothing could be placed: the missing equipment, or no free spot. */
    private static String lieuWhy(TownGrid g, int k) {
        // Only the kinds that need equipment name a missing item; every other kind, and any kind
        // whose equipment is present, gets the free-spot text.
        String poi = switch (k) {
            case 0, 1, 8 ->
                    "un tonneau (taverne)";
            case 7 ->
                    "un feu de camp";
            case 9 ->
                    "une cloche";
            case 13 ->
                    "une botte de foin";
            case 17 ->
                    "un ponton ou une berge (eau profonde ou large)";
            case 18 ->
                    "un mat du village avec de la place libre autour";
            default -> null;
        };
        // Equipment comes first: when it is missing, nothing can be placed, whatever the distance.
        if (poi != null && !poiPresent(g, k))
            return "lieu : il faut " + poi + " dans le village (accessible a pied)";
        return "lieu : aucun endroit libre a moins de 40 blocs de toi"
                + " (loin des joueurs qui construisent et des autres scenes)";
    }

    /** Same kind running in another live scene. */
    private static boolean running(TownScenes.Book bk, int kind) {
        // Phase 3 counts as ended throughout this class; running, anchorOk and takenByScene all
        // skip it.
        for (TownScenes.Active a : bk.scenes)
            if (a.kind == kind && a.phase != 3) return true;
        return false;
    }

    /** Obligatory equipment present on the grid. */
    private static boolean poiPresent(TownGrid g, int kind) {
        // Each kind maps to a count of grid POI types. Kind 17 accepts either of two types, and
        // kinds not listed need nothing.
        return switch (kind) {
            case 0, 1, 8 -> g.count((byte) 4) > 0;
            case 7 -> g.count((byte) 11) > 0;
            case 9 -> g.count((byte) 7) > 0;
            case 13 -> g.count((byte) 12) > 0;
            case 17 ->
                    g.count((byte) 29) + g.count((byte) 44) > 0;
            default -> true;
        };
    }

    private static TownScenes.Active newActive(Ctx x, int kind) {
        TownScenes.Active a = new TownScenes.Active();
        // Post-increment: this scene takes the current value and the book moves on.
        a.id = x.bk.nextId++;
        // When the increment overflows past Integer.MAX_VALUE the next value is negative, so it is
        // reset to 1. Example: nextId MAX_VALUE gives a.id MAX_VALUE and nextId 1.
        if (x.bk.nextId <= 0) x.bk.nextId = 1; // never hand out 0
        a.kind = (byte) kind;
        // The seed is kept with the scene, and a.rnd makes the scene's own draws during the build
        // and the script.
        a.seed = RND.nextInt();
        a.rnd = new Random(a.seed);
        // Copied from the Ctx, so every scene built in this call shares the same requested flag.
        a.requested = x.requested;
        return a;
    }

    /** Builds the scene of [kind]; null when it cannot be placed or cast. */
    private static TownScenes.Active attempt(Ctx x, int kind, int anchorCell, byte yaw) {
        // Must come before the build, because match reads x.kind to decide whether night guards
        // may take non-guard slots.
        x.kind = kind;
        TownScenes.Active a = newActive(x, kind);
        // Each build fills a.cast, sets the anchor and calls finish; a false result leaves a
        // discarded scene that was never added to the book.
        boolean ok = switch (kind) {
            case 0 -> trinquer(x, a, anchorCell);
            case 1 -> brasDeFer(x, a);
            case 2 -> pfc(x, a, anchorCell, yaw);
            case 3 -> querelle(x, a, anchorCell, yaw);
            case 4 -> sauteMouton(x, a, anchorCell, yaw);
            case 5 -> chatPerche(x, a);
            case 6 -> ronde(x, a);
            case 7 -> veillee(x, a);
            case 8 -> ivrogne(x, a);
            case 9 -> crieur(x, a);
            case 10 -> haie(x, a, anchorCell, yaw);
            case 11 -> releve(x, a);
            case 12 -> demande(x, a, anchorCell, yaw);
            case 13 -> paille(x, a);
            case 14, 15 -> delegation(x, a, anchorCell, yaw);
            case 16 -> caravane(x, a, anchorCell);
            case 17 -> grossePrise(x, a);
            case 18 -> rentree(x, a);
            case 19 -> noce(x, a, anchorCell, yaw);
            case 20 -> TownSceneEnsemble.ceremony(x, a, anchorCell, yaw);
            case 21 -> TownSceneEnsemble.foire(x, a, anchorCell, yaw);
            case 57 ->
                    TownSceneWar.declaration(x, a, anchorCell, yaw);
            default -> false;
        };
        // A failed build leaves its refusal in x.why for tryStage's next draw or staffStage's
        // prompt.
        if (!ok) return null;
        // Stamped only after a successful build; tryStage compares it with the current day index
        // floor(dayTime / 24000).
        if (kind == 8)
            x.bk.ivrogneDay = Math.floorDiv(x.level.getDayTime(), 24000L); // once a day
        return commitStage(x, a);
    }

    /** Commits an active to the book as staged and holds its cast. */
    private static TownScenes.Active commitStage(Ctx x, TownScenes.Active a) {
        // Phase 0 marks a staged scene; phase 3 is read as ended elsewhere.
        a.stagedAt = x.now;
        a.phase = 0;
        // The cast is held before the scene joins the book, so the next attempt's takenByScene and
        // running see it.
        TownScenes.holdCast(a, x.now);
        x.bk.scenes.add(a);
        return a;
    }

    // ========================= casting =======================================

    /** Every eligible figure with its current position; figures at home count
     *  at their home cell when they may come out. */
    private static void collectCandidates(Ctx x) {
        TownState s = x.s;
        double[] p = new double[3];
        // Indoor figures count only when no hostile is near and the village is not hidden at now.
        boolean mayExit = !s.hostileNear && !TownSim.hiddenNow(s, x.now);
        for (TownSim.Fig f : s.figs) {
            // Figures that are detached, fading, going home or waiting never join a scene.
            if (f.detached || f.fading || f.goingHome || f.waiting) continue;
            // A figure already held, for instance by another scene, is left out.
            if (TownSim.held(f, x.now)) continue;
            double fx, fz;
            if (f.outside()) {
                if (!TownSim.posAt(s.grid, f, x.now, p)) continue;
                fx = p[0]; fz = p[1];
            } else {
                // An indoor figure counts at the centre of its home cell, and only when allowedOut
                // lets it leave now and it has a home cell.
                if (!mayExit || !TownSim.allowedOut(s, f, x.now) || f.homeCell < 0) continue;
                fx = s.grid.cellX(f.homeCell) + 0.5;
                fz = s.grid.cellZ(f.homeCell) + 0.5;
            }
            add(x, f, fx, fz);
        }
    }

    private static void add(Ctx x, TownSim.Fig f, double fx, double fz) {
        int n = x.cands.size();
        // The arrays double when full: the 17th candidate grows them from 16 to 32 slots.
        if (n >= x.cx.length) {
            x.cx = Arrays.copyOf(x.cx, n * 2);
            x.cz = Arrays.copyOf(x.cz, n * 2);
        }
        x.cands.add(f); x.cx[n] = fx; x.cz[n] = fz;
    }

    /** POI cells, plus the ring around kind-1 POIs and type-1 cells. Cached
     *  in the book until the grid version changes. */
    private static BitSet forbidden(TownState s, TownScenes.Book bk) {
        TownGrid g = s.grid;
        // The cached set is reused while the grid version is unchanged; any grid edit that bumps
        // the version forces a rebuild.
        if (bk.forbid != null && bk.forbidVersion == g.version) return bk.forbid;
        BitSet b = new BitSet(g.cells);
        for (int p = 0; p < g.poiCount; p++) {
            int c = g.poiCell[p];
            b.set(c);
            // POIs of kind 1 also block the 3x3 block of cells around their cell.
            if (g.poiKind[p] == 1) markAround(g, b, c);
        }
        // poiType is a per-cell table, separate from the POI list above; every cell of type 1 also
        // blocks its 3x3 ring.
        for (int c = 0; c < g.cells; c++)
            if (g.poiType[c] == 1) markAround(g, b, c);
        bk.forbid = b; bk.forbidVersion = g.version;
        return b;
    }

    private static void markAround(TownGrid g, BitSet b, int c) {
        // Cells are indexed i + j*n with n cells a side, so i = c % n and j = c / n.
        int i = c % g.n, j = c / g.n;
        for (int dj = -1; dj <= 1; dj++) for (int di = -1; di <= 1; di++) {
            int ii = i + di, jj = j + dj;
            // Neighbours off the grid are skipped, so a corner cell marks 4 cells and an edge cell
            // marks 6.
            if (ii >= 0 && jj >= 0 && ii < g.n && jj < g.n) b.set(ii + jj * g.n);
        }
    }

    // ========================= world frame -> cell -----------------------------

    /** Scene frame (left, forward) rotated by the yaw, to world coordinates. */
    static double rx(double ox, float yawDeg, double left, double fwd) {
        // Rotates a scene-frame offset into world coordinates. At yaw 0, rx = ox + left and rz =
        // oz + fwd. At yaw 90, rx = ox - fwd and rz = oz + left.
        double r = Math.toRadians(yawDeg);
        return ox + Math.cos(r) * left - Math.sin(r) * fwd;
    }

    /**
     * The z half of the rotation that rx begins; both must be given the same yaw and offsets.
     */
    static double rz(double oz, float yawDeg, double left, double fwd) {
        double r = Math.toRadians(yawDeg);
        return oz + Math.sin(r) * left + Math.cos(r) * fwd;
    }

    /**
     * The mask reads the byte as 0..255. Example: 64 gives 90 degrees, and byte -64 reads as 192,
     * giving 270 degrees.
     */
    static float deg(byte yaw) { return (yaw & 0xff) * 360f / 256f; }

    static byte yb(float deg) { return TownGrid.yawByte(deg); }

    /**
     * floor rather than a plain cast keeps negative coordinates on the right cell: -0.5 maps to
     * -1, not 0.
     */
    static int cellOf(TownGrid g, double wx, double wz) {
        return g.cellAt((int) Math.floor(wx), (int) Math.floor(wz));
    }

    // ========================= anchors ===========================================

    /** The cell one step in front of a POI cell along its yaw, -1 off grid. */
    private static int column(TownGrid g, int work, byte yaw) {
        double r = Math.toRadians(deg(yaw));
        // The step is the rounded -sin and cos of the yaw. Yaw 0 gives (0,+1), yaw 64 gives
        // (-1,0), and 45 degrees rounds to the diagonal (-1,+1).
        int i = work % g.n + (int) Math.round(-Math.sin(r));
        int j = work / g.n + (int) Math.round(Math.cos(r));
        if (i < 0 || j < 0 || i >= g.n || j >= g.n) return -1;
        return i + j * g.n;
    }

    private static boolean nearBuilder(Ctx x, double wx, double wz) {
        for (int i = 0; i < x.nb; i++) {
            double dx = x.builders[i * 2] - wx, dz = x.builders[i * 2 + 1] - wz;
            // 144 is 12 squared: a point within 12 blocks of any builder is refused.
            if (dx * dx + dz * dz <= 144.0) return true;
        }
        return false;
    }

    /** Within 40 blocks of the viewer (requested scenes excepted), away from
     *  builders and at least 10 blocks from every other live scene anchor. */
    static boolean anchorOk(Ctx x, double wx, double wz) {
        // 1600 is 40 squared. Without a viewer position, or for a requested scene, there is no
        // distance limit.
        if (!Double.isNaN(x.vx) && !x.requested) {
            double dx = wx - x.vx, dz = wz - x.vz;
            if (dx * dx + dz * dz > 1600.0) return false;
        }
        if (nearBuilder(x, wx, wz)) return false;
        // 100 is 10 squared; ended scenes, in phase 3, do not count.
        for (TownScenes.Active o : x.bk.scenes) {
            if (o.phase == 3) continue;
            double dx = o.ax - wx, dz = o.az - wz;
            if (dx * dx + dz * dz < 100.0) return false;
        }
        return true;
    }

    /** Cell held by an unreleased cast slot of another live scene. */
    private static boolean takenByScene(Ctx x, int c) {
        for (TownScenes.Active o : x.bk.scenes) {
            if (o.phase == 3) continue;
            for (TownScenes.Cast k : o.cast) {
                if (k.released) continue;
                // cell2 counts too, so a mediator's second cell is reserved from the moment it is
                // staged.
                if (k.cell == c || k.cell2 == c) return true;
            }
        }
        return false;
    }

    /** A cell a scene may use: walkable and inside the circle, never flag 2,
     *  flag-4 cells only with O_NARROW, forbidden cells only with O_WORK,
     *  within [tol] of [ref16], sheltered when raining, away from builders
     *  and not held by another scene. */
    private static boolean okCell(Ctx x, int c, int ref16, int tol, int opts) {
        TownGrid g = x.g;
        // Checks run from the cheap grid flags to the scans of the builder list and the live
        // scenes.
        if (!g.walkable(c) || !g.inCircle(c)) return false;
        byte fl = g.cellFlags[c];
        if ((fl & 2) != 0) return false;
        if ((fl & 4) != 0 && (opts & O_NARROW) == 0) return false;
        // Cells next to POIs are open only to slots that work them, such as the tavernier or the
        // crier at the bell.
        if ((opts & O_WORK) == 0 && x.forbid.get(c)) return false;
        // Integer.MIN_VALUE as ref16 turns the height check off. Example: with ref 100 and tol 4,
        // a cell at 106 fails and a cell at 103 passes.
        if (ref16 != Integer.MIN_VALUE && Math.abs(g.stand16[c] - ref16) > tol) return false;
        // In rain, only cells with flag 8 are accepted.
        if (x.s.raining && (fl & 8) == 0) return false;
        if (nearBuilder(x, g.cellX(c) + 0.5, g.cellZ(c) + 0.5)) return false;
        return !takenByScene(x, c);
    }

    // ========================= poses & patterns ==================================

    /** Adds a cast slot at a world point when its cell is usable. */
    static TownScenes.Cast slot(Ctx x, TownScenes.Active a, double wx, double wz,
                                float yawDeg, byte want, String role, boolean mandatory,
                                boolean child, int ref16, int tol, int opts) {
        int c = cellOf(x.g, wx, wz);
        // A null return tells the caller the spot is blocked; the mandatory builds turn it into a
        // fail.
        if (c < 0 || !okCell(x, c, ref16, tol, opts)) return null;
        // The 20-slot cap is checked after the cell test, so it also silently stops optional slots
        // such as onlookers and the second row of a hedge.
        if (a.cast.size() >= 20) return null; // hard cap
        TownScenes.Cast k = new TownScenes.Cast();
        // The world point is kept exactly; only the cell is snapped, and the yaw is stored as a
        // byte.
        k.x = wx; k.z = wz; k.yaw = yb(yawDeg); k.cell = c;
        k.want = want; k.role = role; k.mandatory = mandatory; k.child = child;
        a.cast.add(k);
        return k;
    }

    /** A lane along the scene's forward axis: every sampled spot must be a
     *  usable cell at the reference height. */
    private static boolean strip(Ctx x, double ox, double oz, float th,
                                 double left, double fwd0, double fwd1, int ref16, int tol) {
        // Samples every half block from fwd0 to fwd1; the 1e-6 keeps the last sample despite float
        // drift. Example: fwd0 -0.5 and fwd1 1 give -0.5, 0, 0.5 and 1.
        for (double f = fwd0; f <= fwd1 + 1e-6; f += 0.5)
            for (double l = -0.4; l <= 0.41; l += 0.4) {
                int c = cellOf(x.g, rx(ox, th, left + l, f), rz(oz, th, left + l, f));
                if (c < 0 || !okCell(x, c, ref16, tol, 0)) {
                    x.fail(3, "place : pas de bande plate et libre (allee etroite, porte, pente ou autre scene)");
                    return false;
                }
            }
        return true;
    }

    /** Anchor of a scene: point, yaw, cell and height. */
    static void setAnchor(Ctx x, TownScenes.Active a, double ax, double az, float yawDeg) {
        a.ax = ax; a.az = az; a.yaw = yb(yawDeg);
        int c = cellOf(x.g, ax, az);
        a.anchorCell = c;
        // Off the grid, or without a standing height, the anchor height falls back to the grid
        // origin oy times 16.
        a.ay16 = c >= 0 && x.g.stand16[c] != Integer.MIN_VALUE ? x.g.stand16[c] : x.g.oy * 16;
    }

    /** Standing height of the cell at a point, or MIN when not walkable. */
    static int ref(Ctx x, double wx, double wz) {
        int c = cellOf(x.g, wx, wz);
        // A walkable cell may still store MIN_VALUE, and callers test for it.
        if (c >= 0 && x.g.walkable(c)) return x.g.stand16[c];
        return Integer.MIN_VALUE;
    }

    /** POI anchors of the given kinds that pass anchorOk, biased by bias(). */
    static List<int[]> poiAnchors(Ctx x, int max, byte... kinds) {
        TownGrid g = x.g;
        List<int[]> out = new ArrayList<>(); // {cell, yaw, kind}
        for (int p = 0; p < g.poiCount; p++) {
            byte k = g.poiKind[p];
            boolean want = false;
            // A linear scan of the requested kinds, enough for the one or two kinds each build
            // passes.
            for (byte kk : kinds) if (kk == k) { want = true; break; }
            if (!want) continue;
            int c = g.poiCell[p];
            // The test is made at the POI cell's centre, so a POI too far from the viewer or near
            // a builder is dropped.
            if (!anchorOk(x, g.cellX(c) + 0.5, g.cellZ(c) + 0.5)) continue;
            // The yaw is masked to 0..255 so callers can multiply it by 360/256.
            out.add(new int[]{c, g.poiYaw[p] & 0xff, k});
        }
        return bias(x, out, max);
    }

    /** Open spots 2.5 blocks in front of some POI kinds, around the village
     *  start and around the viewer. Spots in front of [prefer] POIs come first. */
    static List<int[]> openAnchors(Ctx x, int max, byte prefer) {
        TownGrid g = x.g;
        List<int[]> out = new ArrayList<>(); // {cell, yaw, prefer}
        // Only these POI kinds give an open spot; prefer only decides whether a spot goes into the
        // first group.
        byte[] kinds = {10, 9, 7, 11, 8};
        for (int p = 0; p < g.poiCount; p++) {
            byte k = g.poiKind[p];
            boolean want = false;
            for (byte kk : kinds) if (kk == k) { want = true; break; }
            if (!want) continue;
            int w = g.poiCell[p];
            float th = deg(g.poiYaw[p]);
            // A forward offset of -2.5 places the spot 2.5 blocks against the POI's facing.
            double cx = rx(g.cellX(w) + 0.5, th, 0, -2.5), cz = rz(g.cellZ(w) + 0.5, th, 0, -2.5);
            int c = cellOf(g, cx, cz);
            if (c >= 0 && g.walkable(c) && anchorOk(x, cx, cz))
                out.add(new int[]{c, g.poiYaw[p] & 0xff, k == prefer ? 1 : 0});
        }
        if (g.startCell >= 0) {
            int sc = g.startCell;
            // Picks one of the four cardinal yaws for the start-cell spots.
            int ang = RND.nextInt(4) * 64; // yaw bytes: 64 = 90 deg
            double r = Math.toRadians(ang * 360 / 256.0);
            // A point 3 blocks from the start cell in the chosen direction, using the same
            // -sin/+cos offset as rx at zero left.
            int yc = cellOf(g, g.cellX(sc) + 0.5 - Math.sin(r) * 3, g.cellZ(sc) + 0.5 + Math.cos(r) * 3);
            if (yc >= 0 && g.walkable(yc)
                    && anchorOk(x, g.cellX(yc) + 0.5, g.cellZ(yc) + 0.5)) out.add(new int[]{yc, ang, 0});
            // The start cell itself gets the chosen yaw plus 32 bytes, a further 45 degrees.
            if (anchorOk(x, g.cellX(sc) + 0.5, g.cellZ(sc) + 0.5)) out.add(new int[]{sc, ang + 32, 0});
        }
        // Random spots 6-26 blocks around the viewer.
        if (!Double.isNaN(x.vx)) for (int k = 0; k < 24 && out.size() < max + 6; k++) {
            double a = RND.nextDouble() * Math.PI * 2;
            double d = 6 + RND.nextDouble() * 20;
            int c = cellOf(g, x.vx + Math.cos(a) * d, x.vz + Math.sin(a) * d);
            if (c >= 0 && g.walkable(c) && (g.cellFlags[c] & 4) == 0
                    && !x.forbid.get(c) && anchorOk(x, g.cellX(c) + 0.5, g.cellZ(c) + 0.5))
                out.add(new int[]{c, RND.nextInt(4) * 64, 0});
        }
        // Entries whose third field is 1 came from a POI of the preferred kind.
        List<int[]> pref = new ArrayList<>(), rest = new ArrayList<>();
        for (int[] e : out) (e[2] == 1 ? pref : rest).add(e);
        List<int[]> res = bias(x, pref, max);
        // The rest fill only what the preferred ones left. Example: max 6 with 4 preferred leaves
        // room for 2 more; with 6 preferred, bias gets 0 and returns nothing unless forced.
        res.addAll(bias(x, rest, max - res.size()));
        return res;
    }

    /** Nearest first when the viewer moves or the scene is requested or
     *  forced, shuffled otherwise; at most [max] (all when forced). */
    private static List<int[]> bias(Ctx x, List<int[]> list, int max) {
        // A zero or negative budget returns nothing, except on a staff build, which keeps
        // everything.
        if (list.isEmpty() || max <= 0 && !x.forced) return new ArrayList<>();
        // Staff builds try every anchor.
        if (x.forced) max = Math.max(max, list.size()); // staff asked: try them all
        // With no viewer position d2 returns 0 for every entry, and List.sort is stable, so the
        // list keeps its order.
        if (x.moving || x.requested || x.forced)
            list.sort((p, q) -> Double.compare(d2(x.g, p[0], x.vx, x.vz),
                    d2(x.g, q[0], x.vx, x.vz)));
        else Collections.shuffle(list, RND);
        // A copy is returned, so callers may add to the front, as anchorList and trinquer do.
        return new ArrayList<>(list.subList(0, Math.min(max, list.size())));
    }

    private static double d2(TownGrid g, int c, double x, double z) {
        // Returns 0 when there is no viewer position, so the sort in bias ranks every entry the
        // same.
        if (Double.isNaN(x)) return 0;
        double dx = g.cellX(c) + 0.5 - x, dz = g.cellZ(c) + 0.5 - z;
        return dx * dx + dz * dz;
    }

    static double cxOf(TownGrid g, int c) { return g.cellX(c) + 0.5; }
    static double czOf(TownGrid g, int c) { return g.cellZ(c) + 0.5; }

    // ========================= candidate matching ===============================

    /** Suitability by want: 1 best, 2 and 3 fallbacks, 0 ineligible. */
    private static int match(Ctx x, byte want, TownSim.Fig f) {
        // Returns a rank: 1 best, higher ranks are fallbacks, 0 means never. cast multiplies a
        // figure's cost by its rank.
        byte m = f.metier;
        // guards on night watch only take guard or imposed slots
        boolean nightGuard = x.night && m == 6
                && x.kind != 8
                && x.kind != 11;
        // Kinds 8 and 11 exempt night guards, because their builds rely on guards being free.
        if (nightGuard && want != W_GUARD
                && want != W_IMPOSED) return 0;
        // guests only fill imposed slots
        if (TownFigure.isGuest(f.id) && want != W_IMPOSED) return 0;
        // Example: W_STRONG gives 1 to a strong figure, 2 to another adult and 0 to a child.
        // W_HEDGE gives 1 to metier 6, 2 to metiers 0 and 1, 3 to other adults except 9.
        return switch (want) {
            case W_ANY, W_IMPOSED -> 1;
            case W_ADULT -> TownSceneCatalog.adult(m) ? 1 : 0;
            case W_CHILD -> TownSceneCatalog.child(m) ? 1 : 0;
            case W_STRONG ->
                    TownSceneCatalog.strong(m) ? 1 : (TownSceneCatalog.adult(m) ? 2 : 0);
            case W_QUARREL ->
                    TownSceneCatalog.quarreller(m) ? 1
                            : (TownSceneCatalog.adult(m) && m != 9 && m != 6 ? 2 : 0);
            case W_MEDIATOR ->
                    TownSceneCatalog.mediator(m) ? 1 : (TownSceneCatalog.adult(m) ? 2 : 0);
            case W_GUARD -> m == 6 ? 1 : 0;
            case W_CRIER -> m == 7 ? 1 : 0;
            case W_NOBLE -> m == 9 ? 1 : 0;
            case W_TAVERNIER -> m == 4 ? 1 : 0;
            case W_REGULAR ->
                    TownSceneCatalog.regular(m) ? 1
                            : (TownSceneCatalog.adult(m) && m != 6 && m != 9 && m != 5 ? 2 : 0);
            case W_ELDER ->
                    TownSceneCatalog.elder(m) ? 1 : (TownSceneCatalog.adult(m) ? 2 : 0);
            case W_MINSTREL ->
                    m == 29 ? 1 : (m == 7 ? 2 : 0);
            case W_MALE -> TownSceneCatalog.adult(m) && !TownNames.female(f.seed) ? 1 : 0;
            case W_FEMALE -> TownSceneCatalog.adult(m) && TownNames.female(f.seed) ? 1 : 0;
            case W_HEDGE ->
                    m == 6 ? 1
                            : (m != 0 && m != 1 ? (TownSceneCatalog.adult(m) && m != 9 ? 3 : 0) : 2);
            // Any figure that is not a child scores 3, so a child wins unless it is more than
            // three times as costly.
            case W_CHILD_PREF -> TownSceneCatalog.child(m) ? 1 : 3;
            case W_FISHER ->
                    m == 26 ? 1 : (TownSceneCatalog.adult(m) && m != 9 && m != 6 ? 3 : 0);
            case W_PRODUCER -> producer(m) ? 1
                    : (TownSceneCatalog.adult(m) && m != 9 && m != 6 ? 2 : 0);
            case W_HERALD -> m == 7 ? 1 : (TownSceneCatalog.adult(m) && m != 6 ? 3 : 0);
            case W_MONK -> m == 5 ? 1 : m == 7 ? 2 : (TownSceneCatalog.adult(m) && m != 6 ? 3 : 0);
            default -> 0;
        };
    }

    // casting radius: 32 blocks, 64 for staff builds
    private static double castR2(Ctx x) {
        // Compared with squared distances: 1024 for normal scenes, 4096 for staff builds.
        double r = x.forced ? 64.0 : 32.0;
        return r * r;
    }

    /** Best-suited candidates (match 1) within casting range. */
    static int count(Ctx x, byte want, double ax, double az) {
        // Counts only rank-1 figures, so the builds' minimum cast checks ignore fallbacks.
        int n = 0;
        for (int i = 0; i < x.cands.size(); i++) {
            double dx = x.cx[i] - ax, dz = x.cz[i] - az;
            if (dx * dx + dz * dz > castR2(x)) continue;
            if (match(x, want, x.cands.get(i)) == 1) n++;
        }
        return n;
    }

    /** Like count but any eligibility. */
    private static int countAny(Ctx x, byte want, double ax, double az) {
        int n = 0;
        for (int i = 0; i < x.cands.size(); i++) {
            double dx = x.cx[i] - ax, dz = x.cz[i] - az;
            if (dx * dx + dz * dz > castR2(x)) continue;
            // Any rank above 0 counts; hedge uses this to size its rows, which fallbacks are
            // allowed to fill.
            if (match(x, want, x.cands.get(i)) > 0) n++;
        }
        return n;
    }

    private static boolean used(TownScenes.Active a, TownSim.Fig f) {
        // Compared by reference, so a figure counts as used only if it is the same object already
        // placed in a slot.
        for (TownScenes.Cast c : a.cast) if (c.f == f) return true;
        return false;
    }

    // ========================= best-scored cast ==================================

    /** Imposed figures fill the W_IMPOSED slots in order; then mandatory
     *  slots, then optional ones, each take the cheapest free candidate.
     *  Unfilled optional slots are dropped. A figure never holds two slots. */
    private static boolean cast(Ctx x, TownScenes.Active a) {
        // Imposed figures go into the W_IMPOSED slots in slot order. k only moves forward, so each
        // list entry is used at most once.
        if (x.imposed != null) {
            int k = 0;
            for (TownScenes.Cast c : a.cast) {
                if (c.want != W_IMPOSED || c.f != null) continue;
                // Null entries, and figures already placed, are passed over without taking a slot.
                while (k < x.imposed.size() && (x.imposed.get(k) == null
                        || used(a, x.imposed.get(k)))) k++; // skip the missing and the used
                if (k >= x.imposed.size()) {
                    // a toast short of imposed figures takes any adult instead
                    if (a.kind == 0) c.want = W_ADULT;
                    continue;
                }
                c.f = x.imposed.get(k++);
                c.child = TownSceneCatalog.child(c.f.metier);
            }
        }
        // Cost = distance, more for figures at work or still indoors, scaled by
        // the match rank.
        for (int pass = 0; pass < 2; pass++)
            for (TownScenes.Cast c : a.cast) {
                // Pass 0 fills mandatory slots and pass 1 optional ones, so optional slots never
                // take the figures that mandatory slots need.
                if (c.f != null || c.mandatory != (pass == 0)) continue;
                if (c.want == W_IMPOSED) {
                    // A mandatory imposed slot left empty means the imposed list ran short.
                    if (c.mandatory) { x.fail(4, "acteurs : invite impose absent"); return false; }
                    continue;
                }
                TownSim.Fig best = null; double bestCost = Double.MAX_VALUE;
                for (int i = 0; i < x.cands.size(); i++) {
                    TownSim.Fig f = x.cands.get(i);
                    if (used(a, f)) continue;
                    int m = match(x, c.want, f);
                    if (m == 0) continue;
                    double dx = x.cx[i] - c.x, dz = x.cz[i] - c.z;
                    double d2 = dx * dx + dz * dz;
                    if (d2 > castR2(x)) continue;
                    // The +1 keeps a figure standing on the spot from costing 0 before the rank
                    // multiplier.
                    double cost = Math.sqrt(d2) + 1;
                    if (f.outside() && TownSceneCatalog.working(f.activity)) cost *= 1.5;
                    if (!f.outside()) cost += 6.0;
                    // Example: an outdoor worker 5 blocks away with rank 2 costs (5+1)*1.5*2 = 18,
                    // while an indoor figure 3 blocks away with rank 1 costs 3+1+6 = 10 and is
                    // chosen.
                    cost *= m;
                    // A strict less-than means that, on equal cost, the earlier candidate is kept.
                    if (cost < bestCost) { bestCost = cost; best = f; }
                }
                if (best == null) {
                    if (c.mandatory) { x.fail(4, wantWhy(c.want)); return false; }
                    continue;
                }
                c.f = best;
                c.child = TownSceneCatalog.child(best.metier);
            }
        // Only optional slots can still be empty here, because an unfilled mandatory slot has
        // already returned false.
        a.cast.removeIf(c -> c.f == null);
        return true;
    }

    /** A figure outside the cast is walking to this cell. */
    private static boolean occupied(Ctx x, TownScenes.Active a, int cell) {
        // Only outdoor figures with destCell set are seen, and cast members of this scene do not
        // count.
        for (TownSim.Fig o : x.s.figs) {
            if (!o.outside() || o.destCell != cell) continue;
            if (!used(a, o)) return true;
        }
        return false;
    }

    /** Casts the scene, refuses places another figure is walking to, and
     *  (unless requested or forced) keeps the share of figures in scenes at
     *  most 40%, small scenes in a village with none held excepted. */
    static boolean finish(Ctx x, TownScenes.Active a) {
        // cast has already reported its own failure with fail(4).
        if (!cast(x, a)) return false;
        // A figure outside the cast that is heading to any slot cell blocks the scene, so two
        // figures never end on one cell.
        for (TownScenes.Cast c : a.cast)
            for (TownSim.Fig o : x.s.figs)
                if (o != c.f && o.outside() && o.destCell == c.cell && !used(a, o)) {
                    x.fail(4, "place : un autre figurant se rend sur une des places");
                    return false;
                }
        // Requested and staff scenes skip the governor below.
        if (x.requested || x.forced) return true;
        // out counts outdoor, attached figures; held counts those among them whose holder is 1.
        int out = 0, held = 0;
        for (TownSim.Fig f : x.s.figs)
            if (f.outside() && !f.detached) { out++; if (f.holder == 1) held++; }
        // Cast figures still indoors will come out, so they are added to the figures that will be
        // outdoors.
        int fresh = 0;
        for (TownScenes.Cast c : a.cast) if (!c.f.outside()) fresh++;
        // Example: out 20, held 5, a cast of 3 with 1 indoor: (5+3)*100 = 800 <= 40*21 = 840,
        // accepted; with held 6, 900 > 840, refused unless the cast has at most 2 figures and held
        // is 0.
        boolean ok = ((held + a.cast.size()) * 100
                <= 40 * Math.max(1, out + fresh))
                || a.cast.size() <= 2 && held == 0;
        if (!ok) x.fail(4, "acteurs : trop de figurants deja en scene");
        return ok;
    }

    private static String wantWhy(byte want) {
        // Shown to staff only when a mandatory slot with this want found no candidate.
        return switch (want) {
            case W_ADULT -> "acteurs : aucun adulte libre pres du lieu";
            case W_CHILD -> "acteurs : aucun enfant libre pres du lieu";
            case W_STRONG -> "acteurs : aucun costaud libre pres du lieu";
            case W_QUARREL -> "acteurs : aucun querelleur libre pres du lieu";
            case W_MEDIATOR -> "acteurs : aucun mediateur libre pres du lieu";
            case W_GUARD -> "acteurs : aucun garde libre pres du lieu";
            case W_CRIER -> "acteurs : aucun crieur libre pres du lieu";
            case W_NOBLE -> "acteurs : aucun noble libre pres du lieu";
            case W_TAVERNIER -> "acteurs : aucun tavernier libre pres du lieu";
            case W_REGULAR -> "acteurs : aucun habitue de taverne libre pres du lieu";
            case W_ELDER -> "acteurs : aucun ancien libre pres du lieu";
            case W_MINSTREL -> "acteurs : aucun menestrel libre pres du lieu";
            case W_MALE -> "acteurs : aucun homme libre pres du lieu";
            case W_FEMALE -> "acteurs : aucune femme libre pres du lieu";
            case W_HEDGE -> "acteurs : pas assez de gardes / paysans libres pour la haie";
            case W_FISHER -> "acteurs : aucun pecheur (ou adulte) libre pres de l'eau";
            case W_PRODUCER -> "acteurs : aucun travailleur (ou adulte) libre pres du mat";
            case W_HERALD -> "acteurs : aucun crieur (ou adulte) libre pres du mat";
            case W_MONK -> "acteurs : aucun moine (ou crieur, ou adulte) libre pour celebrer la noce";
            default -> "acteurs : pas assez de figurants libres pres du lieu";
        };
    }

    /** Up to [max] free outdoor figures within 12 blocks join as onlookers,
     *  on a ring of [radius] facing the anchor, each with a 40% chance. */
    static void onlookers(Ctx x, TownScenes.Active a, int max, double radius) {
        // Onlookers are extra optional cast slots and are never mandatory, so this step cannot
        // make a build fail.
        if (max <= 0) return;
        // Without a viewer the ring starts at a random angle. Otherwise the angle follows the line
        // from the viewer to the anchor, and the offset below puts onlookers beyond the anchor, on
        // the far side from the viewer.
        double base = Double.isNaN(x.vx) ? RND.nextDouble() * 360.0
                : Math.toDegrees(Math.atan2(-(a.ax - x.vx), a.az - x.vz));
        // Every onlooker is height-checked against the anchor cell with tolerance 10.
        int ref = a.anchorCell >= 0 && x.g.walkable(a.anchorCell) ? x.g.stand16[a.anchorCell] : a.ay16;
        int placed = 0;
        for (int i = 0; i < x.cands.size() && placed < max && a.cast.size() < 20; i++) {
            TownSim.Fig f = x.cands.get(i);
            // Guests and night guards are never taken as onlookers, and neither are figures still
            // indoors.
            if (!f.outside() || used(a, f) || TownFigure.isGuest(f.id) || (x.night && f.metier == 6)) continue;
            double dx = x.cx[i] - a.ax, dz = x.cz[i] - a.az;
            // 144 is 12 squared; after the distance test each figure has a 40% chance to join.
            if (dx * dx + dz * dz > 144.0 || RND.nextInt(100) >= 40) continue;
            for (int t = 0; t < 4; t++) {
                // The sides alternate and the angle widens as more join. For placed 0, the tries
                // give +12, -34, +34 and -56 degrees from base.
                double ang = base + ((placed + t) % 2 == 0 ? 1 : -1) * (12 + 22 * ((placed + t + 1) / 2));
                double r = Math.toRadians(ang);
                // Odd tries move 0.6 blocks further out.
                double rad = radius + (t & 1) * 0.6;
                // The same -sin/+cos offset as in rx, so a point at angle base lies beyond the
                // anchor.
                double px = a.ax - Math.sin(r) * rad, pz = a.az + Math.cos(r) * rad;
                float face = TownGrid.yawTowards(px, pz, a.ax, a.az);
                int cell = cellOf(x.g, px, pz);
                // Spots that some other figure is walking to are skipped before slot is tried.
                if (cell < 0 || occupied(x, a, cell)) continue;
                TownScenes.Cast c = slot(x, a, px, pz, face, W_ANY, null, false,
                        TownSceneCatalog.child(f.metier), ref, 10, 0);
                if (c != null) {
                    c.f = f; c.onlooker = true; placed++;
                    break;
                }
            }
        }
    }

    /** Two mandatory slots facing each other [d] apart, offset sideways. */
    private static boolean duo(Ctx x, TownScenes.Active a, double ox, double oz, float th, double d,
                               double latPx, byte wantA, byte wantB, String roleA, String roleB,
                               boolean child, int tol) {
        // px converts the catalogue's side offset for this age of actor; half of it goes to each
        // side.
        double lat = TownSceneCatalog.px(latPx, child);
        // The height reference is the centre point, or the first slot's point when the centre is
        // not walkable.
        int ref = ref(x, ox, oz);
        if (ref == Integer.MIN_VALUE)
            ref = ref(x, rx(ox, th, lat / 2, -d / 2), rz(oz, th, lat / 2, -d / 2));
        // Slot A stands half the distance back and half the side offset to the left, facing th;
        // slot B is mirrored, facing th+180. Example: d 0.875 puts them 0.4375 behind and ahead.
        TownScenes.Cast p = slot(x, a, rx(ox, th, lat / 2, -d / 2), rz(oz, th, lat / 2, -d / 2), th,
                wantA, roleA, true, child, ref, tol, 0);
        // B is tried only when A was placed, so a failed A does not leave an extra slot. A placed
        // A that is left on its own is cleared by the caller's next a.cast.clear.
        TownScenes.Cast q = p == null ? null
                : slot(x, a, rx(ox, th, -lat / 2, d / 2), rz(oz, th, -lat / 2, d / 2), th + 180f,
                wantB, roleB, true, child, ref, tol, 0);
        if (q == null) x.fail(3, "place : pas de place pour le face-a-face (sol pas plat, porte ou autre scene)");
        return q != null;
    }

    /** [n] mandatory slots on a circle of radius [r], facing its centre. */
    static boolean circle(Ctx x, TownScenes.Active a, double ox, double oz, float th, int n, double r,
                          byte[] wants, String[] roles, boolean child, int tol, int ref) {
        // Slot k stands at 360k/n degrees. k=0 sits at (0,-r) and faces th; each slot faces th -
        // 360k/n, towards the centre. Example: n 4 gives (0,-r), (-r,0), (0,r) and (r,0).
        for (int k = 0; k < n; k++) {
            double ang = Math.toRadians(360.0 * k / n);
            double left = -Math.sin(ang) * r, fwd = -Math.cos(ang) * r;
            // Short arrays repeat their last entry, so a one-element array applies to every slot.
            byte w = wants[Math.min(k, wants.length - 1)];
            String role = roles == null ? null : roles[Math.min(k, roles.length - 1)];
            if (slot(x, a, rx(ox, th, left, fwd), rz(oz, th, left, fwd), (float) (th - 360.0 * k / n),
                    w, role, true, child, ref, tol, 0) == null) {
                x.fail(3, "place : cercle bloque (sol pas plat, porte, poste de travail ou autre scene)");
                return false;
            }
        }
        return true;
    }

    // ========================= scene builds ======================================

    private static boolean trinquer(Ctx x, TownScenes.Active a, int anchorCell) {
        // Anchors are kind-4 POIs; a requested toast with none falls back to open spots.
        List<int[]> anchors = poiAnchors(x, 6, (byte) 4);
        // The fallback prefers open spots in front of kind-11 POIs.
        if (anchors.isEmpty() && x.requested) anchors = openAnchors(x, 4, (byte) 11);
        // A caller's cell goes first with yaw 0; the list is a fresh copy from bias, so the insert
        // is allowed.
        if (anchorCell >= 0 && x.g.walkable(anchorCell)) anchors.add(0, new int[]{anchorCell, 0, 0});
        TownGrid g = x.g;
        for (int[] an : anchors) {
            int w = an[0];
            float py = an[1] * 360f / 256f;
            // The gathering point is 1.8 blocks against the POI's facing.
            double gx = rx(cxOf(g, w), py, 0, -1.8), gz = rz(czOf(g, w), py, 0, -1.8);
            // A requested toast sizes itself on the imposed list; otherwise on the rank-1 adults
            // within range.
            int drinkers = x.requested ? Math.min(6, x.imposed.size()) : Math.min(6, count(x, W_ADULT, gx, gz));
            if (x.requested && drinkers < 2) drinkers = Math.min(6, drinkers + count(x, W_ADULT, gx, gz));
            // 6 or more drinkers give a 50/50 choice between 6 and 4, 4 or 5 give 4, 2 or 3 give
            // 2. Example: 5 drinkers give 4.
            int n = drinkers >= 6 && a.rnd.nextInt(100) < 50 ? 6 : drinkers >= 4 ? 4 : drinkers >= 2 ? 2 : 0;
            if (n == 0) { x.fail(2, "acteurs : moins de 2 adultes libres pres de la taverne"); continue; }
            // Requested toasts use imposed slots, and cast turns the shortfall into adult slots.
            byte want = x.requested ? W_IMPOSED : W_ADULT;
            for (int yawTry = 0; yawTry < 2; yawTry++) {
                a.cast.clear();
                // The two tries face 90 and then 180 degrees from the POI's yaw.
                float th = py + 90f + yawTry * 90;
                setAnchor(x, a, gx, gz, th);
                boolean ok;
                if (n == 6) {
                    ok = circle(x, a, gx, gz, th, 6, TownSceneCatalog.px(22.0, false), new byte[]{want},
                            new String[]{"n6"}, false, 4, ref(x, gx, gz));
                } else if (n == 4) {
                    // Two pairs 1.3 blocks to each side of the gathering point; both must place.
                    ok = duo(x, a, rx(gx, th, 1.3, 0), rz(gz, th, 1.3, 0), th, 0.875, 8.0, want, want,
                            "initiator", "partner", false, 4)
                            && duo(x, a, rx(gx, th, -1.3, 0), rz(gz, th, -1.3, 0), th, 0.875, 8.0, want, want,
                            "initiator", "partner", false, 4);
                } else {
                    ok = duo(x, a, gx, gz, th, 0.875, 8.0, want, want, "initiator", "partner", false, 4);
                }
                if (!ok) continue;
                // the tavernier behind his barrel, optional
                slot(x, a, cxOf(g, w), czOf(g, w), TownGrid.yawTowards(cxOf(g, w), czOf(g, w), gx, gz),
                        W_TAVERNIER, null, false, false, Integer.MIN_VALUE, 10, O_WORK);
                // The variant records the circle size so the script knows the toast's shape.
                if (finish(x, a)) {
                    // sTrinquer reads the drinker count from the cast, not from this field.
                    a.variant = (byte) n;
                    onlookers(x, a, Math.min(4, 2), 3.5);
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean brasDeFer(Ctx x, TownScenes.Active a) {
        TownGrid g = x.g;
        for (int[] an : poiAnchors(x, 6, (byte) 4)) {
            int w = an[0];
            byte py = (byte) an[1];
            // The column is the cell in front of the POI along its yaw; -1 means off the grid.
            int barrel = column(g, w, py);
            if (barrel < 0) { x.fail(1, "lieu : tonneau introuvable devant sa case"); continue; }
            float th = deg(py);
            double tx = cxOf(g, barrel), tz = czOf(g, barrel);
            // Distance between the two wrestlers across the barrel; side shifts each one sideways.
            double d = 1.9375;
            double side = TownSceneCatalog.px(5.0, false);
            // A build continues only when the cell a block further forward is on the grid.
            int opp = cellOf(g, rx(tx, th, 0, 1.0), rz(tz, th, 0, 1.0));
            if (opp < 0) continue;
            a.cast.clear();
            setAnchor(x, a, tx, tz, th);
            // Both slots are height-checked against the POI cell with tolerance 4.
            int ref = g.walkable(w) ? g.stand16[w] : Integer.MIN_VALUE;
            // Only the first slot may use a forbidden cell.
            TownScenes.Cast i = slot(x, a, rx(tx, th, side, -d / 2), rz(tz, th, side, -d / 2), th, W_STRONG,
                    "initiator", true, false, ref, 4, O_WORK);
            TownScenes.Cast p = i == null ? null
                    : slot(x, a, rx(tx, th, -side, d / 2), rz(tz, th, -side, d / 2), th + 180f, W_STRONG,
                    "partner", true, false, ref, 4, 0);
            if (p == null) {
                x.fail(3, "place : pas de place des deux cotes du tonneau (sol pas plat ou occupe)");
                continue;
            }
            // A governor refusal or a blocked cell moves on to the next tavern.
            if (!finish(x, a)) continue;
            onlookers(x, a, 4, 3.2);
            return true;
        }
        return false;
    }

    private static boolean pfc(Ctx x, TownScenes.Active a, int anchorCell, byte yaw) {
        for (int[] an : anchorList(x, anchorCell, yaw, (byte) 10)) {
            double ox = cxOf(x.g, an[0]), oz = czOf(x.g, an[0]);
            int kids = count(x, W_CHILD, ox, oz);
            int adults = count(x, W_ADULT, ox, oz);
            // Children play when at least 2 are free and either adults are short or a 70% roll
            // agrees.
            boolean children = kids >= 2 && (adults < 2 || a.rnd.nextInt(100) < 70);
            if (!children && adults < 2) { x.fail(2, "acteurs : moins de 2 enfants ou 2 adultes libres"); continue; }
            byte wa = children ? W_CHILD : W_ADULT;
            byte wb = wa;
            // now and then a child against a guard
            boolean mixed = !children && kids >= 1 && count(x, W_GUARD, ox, oz) >= 1 && a.rnd.nextInt(100) < 20;
            // The second try turns the pair by 90 degrees.
            for (int t = 0; t < 2; t++) {
                a.cast.clear();
                float th = an[1] * 360f / 256f + t * 90;
                setAnchor(x, a, ox, oz, th);
                // Children stand closer together than adults.
                double d = children ? 0.9093333333333333 : 1.375;
                // In the mixed game a child stands on A and a guard on B, 1.2 blocks apart.
                if (!duo(x, a, ox, oz, th, mixed ? 1.2 : d, 0.0, mixed ? W_CHILD : wa, mixed ? W_GUARD : wb,
                        "initiator", "partner", children, 10)) continue;
                // The second slot is the guard's.
                if (mixed) a.cast.get(1).child = false;
                if (finish(x, a)) {
                    onlookers(x, a, 2, 3.0);
                    return true;
                }
            }
        }
        return false;
    }

    /** openAnchors, with the given anchor cell first when walkable. */
    private static List<int[]> anchorList(Ctx x, int anchorCell, byte yaw, byte prefer) {
        // At most 6 open spots, with a caller-given cell put first.
        List<int[]> l = openAnchors(x, 6, prefer);
        // The caller's yaw byte is masked so it reads 0..255 like the others.
        if (anchorCell >= 0 && x.g.walkable(anchorCell)) l.add(0, new int[]{anchorCell, yaw & 0xff, 0});
        return l;
    }

    private static boolean querelle(Ctx x, TownScenes.Active a, int anchorCell, byte yaw) {
        for (int[] an : anchorList(x, anchorCell, yaw, (byte) 8)) {
            double ox = cxOf(x.g, an[0]), oz = czOf(x.g, an[0]);
            for (int t = 0; t < 2; t++) {
                a.cast.clear();
                float th = an[1] * 360f / 256f + t * 90;
                setAnchor(x, a, ox, oz, th);
                // The pair stands 0.75 apart, offset sideways; both quarrellers may be fallback
                // adults.
                if (!duo(x, a, ox, oz, th, 0.75, 8.0, W_QUARREL, W_QUARREL, "initiator", "partner", false, 4))
                    continue;
                int ref = ref(x, ox, oz);
                // the mediator waits aside, then walks to his second cell
                TownScenes.Cast m = slot(x, a, rx(ox, th, 4.5, 0), rz(oz, th, 4.5, 0), th - 90f, W_MEDIATOR,
                        null, true, false, ref, 10, 0);
                // The mediator's later spot is 1.2 blocks to the side, between the pair and the
                // waiting place 4.5 blocks out.
                double mx = rx(ox, th, 1.2, 0), mz = rz(oz, th, 1.2, 0);
                // With no mediator slot, c2 is -1 and the test below fails.
                int c2 = m == null ? -1 : cellOf(x.g, mx, mz);
                // The second cell passes okCell now, so no other scene can take it before the
                // mediator walks there.
                if (c2 < 0 || !okCell(x, c2, ref, 10, 0)) {
                    x.fail(3, "place : pas de place pour le mediateur");
                    continue;
                }
                // mediatorWalk reads cell2 and its position and yaw at the rendezvous.
                m.cell2 = c2; m.x2 = mx; m.z2 = mz; m.yaw2 = yb(th - 90f);
                if (finish(x, a)) {
                    onlookers(x, a, 4, 3.5);
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean sauteMouton(Ctx x, TownScenes.Active a, int anchorCell, byte yaw) {
        // px converts catalogue offsets to blocks for child actors.
        double place = TownSceneCatalog.px(36.0, true);
        double hop = TownSceneCatalog.px(144.0, true);
        for (int[] an : anchorList(x, anchorCell, yaw, (byte) 0)) {
            double ox = cxOf(x.g, an[0]), oz = czOf(x.g, an[0]);
            // At least 4 rank-1 children must be near, since every one of the four slots is
            // mandatory.
            if (count(x, W_CHILD, ox, oz) < 4) { x.fail(2, "acteurs : moins de 4 enfants libres"); continue; }
            for (int t = 0; t < 4; t++) {
                a.cast.clear();
                float th = an[1] * 360f / 256f + t * 90;
                int ref = ref(x, ox, oz);
                if (ref == Integer.MIN_VALUE) { x.fail(3, "place : depart pas praticable"); continue; }
                // The lane runs from behind the last child to a leap past the front one, all at
                // the start height.
                if (!strip(x, ox, oz, th, 0, -3.0 * place - 0.5, hop + place, ref, 4)) continue;
                setAnchor(x, a, ox, oz, th);
                boolean ok = true;
                // Four children in a line, each place further back than the previous one.
                for (int k = 0; k < 4 && ok; k++) {
                    double f = -k * place;
                    TownScenes.Cast c = slot(x, a, rx(ox, th, 0, f), rz(oz, th, 0, f), th, W_CHILD, "joueur",
                            true, true, ref, 4, 0);
                    if (c == null) {
                        x.fail(3, "place : file des enfants bloquee");
                        ok = false;
                        break;
                    }
                    // Each child ends a hop ahead of its start spot.
                    c.finalCell = cellOf(x.g, rx(ox, th, 0, f + hop), rz(oz, th, 0, f + hop));
                }
                if (ok && finish(x, a)) {
                    onlookers(x, a, 2, 3.0);
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean chatPerche(Ctx x, TownScenes.Active a) {
        TownGrid g = x.g;
        List<int[]> centres = new ArrayList<>();
        // Only the cells in front of these POIs, not the POI cells, become centres.
        for (int[] an : poiAnchors(x, 4, (byte) 10, (byte) 11)) {
            int col = column(g, an[0], (byte) an[1]);
            if (col >= 0) centres.add(new int[]{col});
        }
        // The start cell is added last, only when its centre passes anchorOk.
        if (g.startCell >= 0 && anchorOk(x, cxOf(g, g.startCell), czOf(g, g.startCell)))
            centres.add(new int[]{g.startCell});
        for (int[] cc : centres) {
            double ox = cxOf(g, cc[0]), oz = czOf(g, cc[0]);
            // Up to 5 children; 2 are needed.
            int kids = Math.min(5, count(x, W_CHILD, ox, oz));
            if (kids < 2) { x.fail(2, "acteurs : moins de 2 enfants libres"); continue; }
            // eight distinct cells 2.5 blocks around, each in a straight line to the next
            int[] ring = new int[8];
            int ref = Integer.MIN_VALUE;
            boolean ok = true;
            // Eight cells at 45-degree steps, 2.5 blocks out. The first cell's height is the
            // reference for all of them.
            for (int k = 0; k < 8 && ok; k++) {
                double ang = Math.toRadians(45.0 * k);
                int c = cellOf(g, ox + Math.cos(ang) * 2.5, oz + Math.sin(ang) * 2.5);
                if (c < 0 || !g.walkable(c)) { ok = false; break; }
                if (ref == Integer.MIN_VALUE) ref = g.stand16[c];
                if (!okCell(x, c, ref, 10, 0)) { ok = false; break; }
                // A duplicate cell fails the ring, because each of the eight cells must be
                // distinct.
                for (int j = 0; j < k; j++) if (ring[j] == c) ok = false;
                ring[k] = c;
                // Each step must have a clear straight line so the scripted run can go cell to
                // cell.
                if (k > 0 && !TownPathfinder.clear(g, ring[k - 1], c)) ok = false;
            }
            if (!ok || !TownPathfinder.clear(g, ring[7], ring[0])) {
                x.fail(3, "place : pas de tour libre de 2,5 blocs autour du puits / feu / banniere");
                continue;
            }
            a.cast.clear();
            setAnchor(x, a, ox, oz, 0f);
            for (int k = 0; k < kids && ok; k++) {
                // Children are spread evenly around the ring. Example: 3 children take indices 0,
                // 2 and 5.
                int idx = k * 8 / kids;
                int c = ring[idx];
                TownScenes.Cast m = slot(x, a, cxOf(g, c), czOf(g, c), 0f, W_CHILD, null, true, true, ref, 10, 0);
                if (m == null) {
                    x.fail(3, "place : tour de la poursuite occupe");
                    ok = false;
                    break;
                }
                // The flag value is stored as given.
                m.mflags = 4;
                m.ringPos = idx;
            }
            if (!ok || !finish(x, a)) continue;
            a.ring = ring;
            // cumulative distance along the ring
            a.ringCum = new float[9];
            // ringCum[k] is the distance to ring cell k, measured in cell steps, and ringCum[8] is
            // one full lap. Example: a diagonal step of (1,1) adds sqrt 2.
            for (int k = 1; k <= 8; k++) {
                int p = ring[k - 1], q = ring[k % 8];
                // dx and dz are differences of grid indices, not world blocks.
                double dx = q % g.n - p % g.n, dz = q / g.n - p / g.n;
                a.ringCum[k] = a.ringCum[k - 1] + (float) Math.sqrt(dx * dx + dz * dz);
            }
            onlookers(x, a, 2, 4.5);
            return true;
        }
        return false;
    }

    private static boolean ronde(Ctx x, TownScenes.Active a) {
        TownGrid g = x.g;
        List<int[]> centres = new ArrayList<>();
        // The start cell goes first, with yaw 0.
        if (g.startCell >= 0 && anchorOk(x, cxOf(g, g.startCell), czOf(g, g.startCell)))
            centres.add(new int[]{g.startCell, 0});
        // Kind-11 POIs add the cell in front of them, keeping the POI yaw.
        for (int[] an : poiAnchors(x, 3, (byte) 11)) {
            int col = column(g, an[0], (byte) an[1]);
            if (col >= 0) centres.add(new int[]{col, an[1]});
        }
        for (int[] cc : centres) {
            double ox = cxOf(g, cc[0]), oz = czOf(g, cc[0]);
            // One nearby figure is left out of the count, so at least 5 are needed for the
            // 4-dancer minimum, and at most 8 dance.
            int n = Math.min(8, count(x, W_ANY, ox, oz) - 1);
            if (n < 4) { x.fail(2, "acteurs : moins de 5 figurants libres"); continue; }
            for (int t = 0; t < 2; t++) {
                a.cast.clear();
                // The second try turns the ring by half a step, 22.5 degrees.
                float th = cc[1] * 360f / 256f + t * 22.5f;
                setAnchor(x, a, ox, oz, th);
                // height of the first walkable cell on the ring
                int ref = Integer.MIN_VALUE;
                // The height of the first walkable ring point becomes the reference for all dancer
                // slots.
                for (int k = 0; k < 8 && ref == Integer.MIN_VALUE; k++) {
                    double ang = Math.toRadians(45 * k);
                    ref = ref(x, ox + Math.cos(ang) * 2.5, oz + Math.sin(ang) * 2.5);
                }
                // The ring is 2.5 blocks across for any number of dancers.
                if (ref == Integer.MIN_VALUE
                        || !circle(x, a, ox, oz, th, n, 2.5, new byte[]{W_ANY}, null, false, 10, ref)) continue;
                // The minstrel stands 4.2 blocks out, facing the ring, and is optional.
                slot(x, a, rx(ox, th, 0, 4.2), rz(oz, th, 0, 4.2), th + 180f, W_MINSTREL, null, false, false,
                        ref, 10, 0);
                if (finish(x, a)) {
                    // The child flags are set again from each figure's metier.
                    for (TownScenes.Cast c : a.cast) c.child = TownSceneCatalog.child(c.f.metier);
                    onlookers(x, a, 4, 4.8);
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean veillee(Ctx x, TownScenes.Active a) {
        TownGrid g = x.g;
        for (int[] an : poiAnchors(x, 4, (byte) 11)) {
            // The campfire is checked at the column cell in front of the POI, and must be lit.
            int col = column(g, an[0], (byte) an[1]);
            if (col < 0 || !campfireLit(x, col)) {
                x.fail(1, "lieu : feu de camp eteint (il doit etre allume)");
                continue;
            }
            double ox = cxOf(g, col), oz = czOf(g, col);
            // 3 to 6 sit round the fire, counting only rank-1 figures.
            int n = Math.min(6, count(x, W_ANY, ox, oz));
            if (n < 3) { x.fail(2, "acteurs : moins de 3 figurants libres pres du feu"); continue; }
            // Heights are compared with the POI's own cell.
            int ref = g.walkable(an[0]) ? g.stand16[an[0]] : Integer.MIN_VALUE;
            // wants and roles line up by slot index: slot 0 is the storyteller, sVeillee's act[0],
            // slot 2 prefers a child.
            byte[] wants = {W_ELDER, W_ANY, W_CHILD_PREF, W_ANY, W_ANY, W_ANY};
            String[] roles = {"conteur", "rechauffe", "guimauve", "ecoute", "rechauffe_b", "ecoute"};
            for (int t = 0; t < 2; t++) {
                // Seats start opposite the POI's yaw; the second try turns by half a seat.
                // Example: n 6 turns by 30 degrees.
                float th = an[1] * 360f / 256f + 180f + t * 180f / n;
                a.cast.clear();
                setAnchor(x, a, ox, oz, th);
                if (!circle(x, a, ox, oz, th, n, TownSceneCatalog.px(24.0, false), wants, roles, false, 10, ref)
                        || !finish(x, a)) continue;
                for (TownScenes.Cast c : a.cast) c.child = TownSceneCatalog.child(c.f.metier);
                return true;
            }
        }
        return false;
    }

    /** The campfire block at the cell is lit (false when its chunk is not loaded). */
    private static boolean campfireLit(Ctx x, int col) {
        TownGrid g = x.g;
        // getChunkNow gives no chunk when it is not loaded, and an unloaded fire counts as unlit.
        LevelChunk ch = x.level.getChunkSource().getChunkNow(g.cellX(col) >> 4, g.cellZ(col) >> 4);
        if (ch == null) return false;
        // The block height comes from poiY, indexed here by the cell.
        BlockPos pos = new BlockPos(g.cellX(col), g.poiY[col], g.cellZ(col));
        BlockState st = ch.getBlockState(pos);
        return st.getBlock() instanceof CampfireBlock && st.hasProperty(CampfireBlock.LIT)
                && st.getValue(CampfireBlock.LIT);
    }

    private static boolean ivrogne(Ctx x, TownScenes.Active a) {
        // Refused at depth 4, so the disabled reason outranks the place and cast reasons.
        if (!TownSceneCatalog.IVROGNE_ENABLED) {
            x.fail(4, "acteurs : scene de l'ivrogne desactivee");
            return false;
        }
        TownGrid g = x.g;
        for (int[] an : poiAnchors(x, 4, (byte) 4)) {
            int w = an[0];
            double tx = cxOf(g, w), tz = czOf(g, w);
            // nearest regular within 5 blocks of the tavern, the jilted one first
            TownSim.Fig drunk = null;
            double best = Double.MAX_VALUE;
            // Only outdoor regulars within 5 blocks of the tavern cell (25 is 5 squared) are
            // looked at.
            for (int i = 0; i < x.cands.size(); i++) {
                TownSim.Fig f = x.cands.get(i);
                if (!f.outside() || match(x, W_REGULAR, f) == 0) continue;
                double dx = x.cx[i] - tx, dz = x.cz[i] - tz;
                double d2 = dx * dx + dz * dz;
                if (d2 > 25.0) continue;
                // The cost is the squared distance times the rank, at most 25*2 = 50, so the -1000
                // bonus always makes the jilted figure the choice while he is in range.
                double cost = d2 * match(x, W_REGULAR, f)
                        - (f.id == x.bk.jiltedFig && x.now < x.bk.jiltedUntil ? 1000 : 0);
                if (cost < best) { best = cost; drunk = f; }
            }
            if (drunk == null) { x.fail(2, "acteurs : aucun habitue libre a 5 blocs de la taverne"); continue; }
            // The destination is chosen for the drunk, though wallSpot does not use the figure.
            int dest = wallSpot(x, w, drunk);
            if (dest < 0) { x.fail(3, "place : ni banc ni mur libre a 3-16 blocs de la taverne"); continue; }
            a.cast.clear();
            // The anchor is the destination, with the tavern POI's yaw.
            setAnchor(x, a, cxOf(g, dest), czOf(g, dest), deg((byte) an[1]));
            float face = TownGrid.yawTowards(tx, tz, cxOf(g, dest), czOf(g, dest));
            // The want is W_IMPOSED only so that cast's passes skip the slot: the figure is set
            // just below.
            TownScenes.Cast c = slot(x, a, cxOf(g, dest), czOf(g, dest), face, W_IMPOSED, null, true, false,
                    Integer.MIN_VALUE, 10, O_WORK);
            if (c == null) { x.fail(3, "place : banc / mur de l'ivrogne occupe"); continue; }
            // The figure is set before finish, so cast's filled-slot test skips this slot.
            c.f = drunk;
            // The want is reset after placement; match and the scripts never meet W_IMPOSED on
            // this slot.
            c.want = W_ANY;
            // speed and delay are stored for the drunk's walk.
            c.speed = 5;
            c.delay = 16;
            if (!finish(x, a)) continue;
            return true;
        }
        return false;
    }

    /** A free bench 3-16 cells from the tavern, else a random walkable cell
     *  there next to a wall; -1 when none is found. */
    private static int wallSpot(Ctx x, int tavern, TownSim.Fig f) {
        TownGrid g = x.g;
        int ti = tavern % g.n, tj = tavern / g.n;
        int best = -1;
        // Benches (kind 9) 3 to 16 cells from the tavern, squared 9..256, are tried first in POI
        // order; the first free one is used.
        for (int p = 0; p < g.poiCount; p++) {
            if (g.poiKind[p] != 9) continue;
            int c = g.poiCell[p];
            int di = c % g.n - ti, dj = c / g.n - tj;
            int d2 = di * di + dj * dj;
            // Benches may be forbidden cells (O_WORK), since they sit on a POI.
            if (d2 >= 9 && d2 <= 256 && okCell(x, c, Integer.MIN_VALUE, 10, O_WORK)) return c;
        }
        // Up to 40 random points 3 to 16 cells out; the first one next to a wall is kept.
        for (int k = 0; k < 40 && best < 0; k++) {
            double ang = RND.nextDouble() * Math.PI * 2;
            double d = 3.0 + RND.nextDouble() * 13.0;
            int i = ti + (int) Math.round(Math.cos(ang) * d);
            int j = tj + (int) Math.round(Math.sin(ang) * d);
            // Border cells are excluded so c-1, c+1, c-n and c+n all stay on the grid.
            if (i < 1 || j < 1 || i >= g.n - 1 || j >= g.n - 1) continue;
            int c = i + j * g.n;
            if (!okCell(x, c, Integer.MIN_VALUE, 10, 0)) continue;
            // A wall means any of the four neighbours is not walkable.
            boolean wall = !g.walkable(c + 1) || !g.walkable(c - 1) || !g.walkable(c + g.n)
                    || !g.walkable(c - g.n);
            if (wall) best = c;
        }
        return best;
    }

    private static boolean crieur(Ctx x, TownScenes.Active a) {
        TownGrid g = x.g;
        for (int[] an : poiAnchors(x, 3, (byte) 7)) {
            int w = an[0];
            // The scene faces opposite the bell POI's yaw.
            float th = deg((byte) an[1]) + 180f;
            double ox = cxOf(g, w), oz = czOf(g, w);
            // One nearby figure is left out of the count; 3 to 5 listeners are needed.
            int crowd = Math.min(5, count(x, W_ANY, ox, oz) - 1);
            if (crowd < 3) { x.fail(2, "acteurs : moins de 4 figurants libres pres de la cloche"); continue; }
            a.cast.clear();
            setAnchor(x, a, ox, oz, th);
            int ref = g.stand16[w];
            // The crier stands on the POI cell; tolerance 48 lets that cell sit well off its own
            // height.
            TownScenes.Cast cr = slot(x, a, ox, oz, th, W_CRIER, null, true, false, ref, 48, O_WORK);
            if (cr == null) { x.fail(3, "place : case de la cloche occupee"); continue; }
            // a fan 3 blocks in front of the bell, alternating sides
            int placed = 0;
            // A fan 3 blocks out: k gives 0, -18, +18, -36, +36 degrees and so on, up to 9 spots.
            for (int k = 0; k < 9 && placed < crowd; k++) {
                double ang = Math.toRadians((k % 2 == 0 ? 1 : -1) * 18 * ((k + 1) / 2));
                double left = Math.sin(ang) * 3.0, fwd = Math.cos(ang) * 3.0;
                double px = rx(ox, th, left, fwd), pz = rz(oz, th, left, fwd);
                // The first three listeners are mandatory; the fan has no height check.
                if (slot(x, a, px, pz, TownGrid.yawTowards(px, pz, ox, oz), W_ANY, null, placed < 3, false,
                        Integer.MIN_VALUE, 10, 0) != null) placed++;
            }
            if (placed < 3) { x.fail(3, "place : pas 3 places libres devant la cloche"); continue; }
            if (!finish(x, a)) continue;
            return true;
        }
        return false;
    }

    private static boolean haie(Ctx x, TownScenes.Active a, int anchorCell, byte yaw) {
        // A delegation hedge has imposed guests and needs no noble.
        boolean deleg = x.requested && x.imposed != null && !x.imposed.isEmpty();
        for (int[] an : anchorList(x, anchorCell, yaw, (byte) 0)) {
            double ox = cxOf(x.g, an[0]), oz = czOf(x.g, an[0]);
            // Outside a delegation, a free rank-1 noble must be near to be the guest.
            if (!deleg && count(x, W_NOBLE, ox, oz) < 1) {
                x.fail(2, "acteurs : aucun noble libre (l'invitee de la haie)");
                continue;
            }
            for (int t = 0; t < 4; t++) {
                float th = an[1] * 360f / 256f + t * 90;
                a.cast.clear();
                setAnchor(x, a, ox, oz, th);
                if (hedge(x, a, ox, oz, th, true) && finish(x, a)) {
                    // Variant 2 marks the delegation hedge and 0 the noble's; sHaie reads it.
                    a.variant = (byte) (deleg ? 2 : 0);
                    return true;
                }
            }
        }
        return false;
    }

    /** Two rows facing each other along a flat lane; with [guest], a guest
     *  slot at the start that walks to the far end. */
    private static boolean hedge(Ctx x, TownScenes.Active a, double ox, double oz, float th, boolean guest) {
        // Any rank counts here, so fallback adults help size the hedge.
        int avail = countAny(x, W_HEDGE, ox, oz);
        // The hedge has between 2 and 6 pairs. Example: 9 available give 4 pairs, 20 give 6.
        int pairs = Math.max(2, Math.min(6, Math.min(12, avail) / 2));
        if (avail < 4) {
            x.fail(2, "acteurs : moins de 4 gardes / paysans / adultes libres pour la haie");
            return false;
        }
        int ref = ref(x, ox, oz);
        if (ref == Integer.MIN_VALUE) { x.fail(3, "place : depart de la haie pas praticable"); return false; }
        double side = TownSceneCatalog.px(13.0, false);
        double step = TownSceneCatalog.px(20.0, false);
        // With a guest, the lane starts behind the anchor so the guest walks through both rows.
        double start = guest ? -TownSceneCatalog.px(46.0, false) : 0.0;
        // The lane must cover the guest's walk and the last pair, plus a block.
        double endF = Math.max(guest ? start + TownSceneCatalog.px(140.0, false) : 0.0, (pairs - 1) * step) + 1.0;
        // The lane is checked before any slot is added, so a failure leaves the cast unchanged.
        if (!strip(x, ox, oz, th, 0, start - 0.5, endF, ref, 4)) {
            x.fail(3, "place : pas de couloir plat et libre d'environ 10 blocs (allee etroite, porte, pente)");
            return false;
        }
        // Callers may already have cleared the cast.
        if (!a.cast.isEmpty()) a.cast.clear();
        setAnchor(x, a, ox, oz, th);
        if (guest) {
            // Imposed figures take the guest slot when present, otherwise a noble.
            byte w = x.requested && x.imposed != null && !x.imposed.isEmpty() ? W_IMPOSED : W_NOBLE;
            TownScenes.Cast inv = slot(x, a, rx(ox, th, 0, start), rz(oz, th, 0, start), th, w, "invite", true,
                    false, ref, 4, 0);
            if (inv == null) { x.fail(3, "place : depart de l'invitee bloque"); return false; }
            double fin = start + TownSceneCatalog.px(140.0, false);
            // The guest ends at the far end of the walk.
            inv.finalCell = cellOf(x.g, rx(ox, th, 0, fin), rz(oz, th, 0, fin));
        }
        for (int j = 0; j < pairs; j++) {
            // The first two pairs are mandatory; later pairs may be missing.
            boolean must = j < 2;
            // The left row faces th+90 and the right row th-90, towards each other across the
            // lane.
            TownScenes.Cast l = slot(x, a, rx(ox, th, side, j * step), rz(oz, th, side, j * step), th + 90f,
                    W_HEDGE, "haie_gauche", must, false, ref, 4, 0);
            TownScenes.Cast r = slot(x, a, rx(ox, th, -side, j * step), rz(oz, th, -side, j * step), th - 90f,
                    W_HEDGE, "haie_droite", must, false, ref, 4, 0);
            if (must && (l == null || r == null)) {
                x.fail(3, "place : rangs de la haie bloques (sol pas plat ou occupe)");
                return false;
            }
        }
        return true;
    }

    private static boolean releve(Ctx x, TownScenes.Active a) {
        TownSim.Fig g0 = null;
        int gi = -1;
        // The first outdoor guard in candidate order sets the place.
        for (int i = 0; i < x.cands.size(); i++) {
            TownSim.Fig f = x.cands.get(i);
            if (f.metier == 6 && f.outside()) { g0 = f; gi = i; break; }
        }
        if (g0 == null) { x.fail(2, "acteurs : aucun garde libre dehors"); return false; }
        // The guard's current cell, not his home, becomes the anchor.
        int c0 = x.g.cellAt((int) Math.floor(x.cx[gi]), (int) Math.floor(x.cz[gi]));
        if (c0 < 0) { x.fail(3, "place : le garde n'est pas sur le plan"); return false; }
        double ox = cxOf(x.g, c0), oz = czOf(x.g, c0);
        for (int t = 0; t < 4; t++) {
            a.cast.clear();
            float th = t * 90;
            setAnchor(x, a, ox, oz, th);
            // Four cardinal yaws are tried, the pair 1.2 apart with no sideways offset.
            if (duo(x, a, ox, oz, th, 1.2, 0.0, W_GUARD, W_GUARD, null, null, false, 10) && finish(x, a))
                return true;
        }
        return false;
    }

    private static boolean demande(Ctx x, TownScenes.Active a, int anchorCell, byte yaw) {
        // Two imposed figures play the couple; otherwise a free man and a free woman.
        boolean couple = x.requested && x.imposed != null && x.imposed.size() >= 2;
        for (int[] an : anchorList(x, anchorCell, yaw, (byte) 10)) {
            double ox = cxOf(x.g, an[0]), oz = czOf(x.g, an[0]);
            if (!couple && (count(x, W_MALE, ox, oz) < 1 || count(x, W_FEMALE, ox, oz) < 1)) {
                x.fail(2, "acteurs : il faut un homme et une femme libres");
                continue;
            }
            // A requested couple tries all four yaws; a spontaneous one only two.
            for (int t = 0; t < (couple ? 4 : 2); t++) {
                a.cast.clear();
                float th = an[1] * 360f / 256f + t * 90;
                setAnchor(x, a, ox, oz, th);
                if (duo(x, a, ox, oz, th, 1.0, 0.0, couple ? W_IMPOSED : W_MALE, couple ? W_IMPOSED : W_FEMALE,
                        "initiator", "partner", false, 4) && finish(x, a)) {
                    onlookers(x, a, 4, 3.2);
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean paille(Ctx x, TownScenes.Active a) {
        for (int[] an : poiAnchors(x, 4, (byte) 12)) {
            float py = deg((byte) an[1]);
            // The centre is 2 blocks against the haystack POI's facing.
            double ox = rx(cxOf(x.g, an[0]), py, 0, -2.0), oz = rz(czOf(x.g, an[0]), py, 0, -2.0);
            if (count(x, W_CHILD, ox, oz) < 4) {
                x.fail(2, "acteurs : moins de 4 enfants libres pres de la botte de foin");
                continue;
            }
            a.cast.clear();
            setAnchor(x, a, ox, oz, py);
            int ref = ref(x, ox, oz);
            if (ref == Integer.MIN_VALUE) {
                x.fail(3, "place : sol pas praticable a 3 blocs devant la botte de foin");
                continue;
            }
            // Four children in a circle at the child-scaled radius, height tolerance 6.
            if (!circle(x, a, ox, oz, py, 4, TownSceneCatalog.px(19.0, true), new byte[]{W_CHILD},
                    new String[]{"joueur"}, true, 6, ref) || !finish(x, a)) continue;
            onlookers(x, a, 2, 3.0);
            return true;
        }
        return false;
    }

    private static boolean delegation(Ctx x, TownScenes.Active a, int anchorCell, byte yaw) {
        if (x.imposed == null || x.imposed.isEmpty()) {
            x.fail(4, "acteurs : il faut une delegation presente");
            return false;
        }
        TownGrid g = x.g;
        // The caller's cell is used when walkable, otherwise the village start cell.
        int anchor = anchorCell >= 0 && g.walkable(anchorCell) ? anchorCell : g.startCell;
        if (anchor < 0) return false;
        double ox = cxOf(g, anchor), oz = czOf(g, anchor);
        int guests = Math.min(5, x.imposed.size());
        for (int t = 0; t < 4; t++) {
            // A caller's yaw applies only with a caller's cell; the tries add 90 degrees each.
            float th = (anchorCell >= 0 ? deg(yaw) : 0f) + t * 90;
            a.cast.clear();
            setAnchor(x, a, ox, oz, th);
            int ref = ref(x, ox, oz);
            // guests in a row in front, facing the hosts' row behind
            boolean ok = true;
            for (int k = 0; k < guests && ok; k++) {
                // Up to 5 guests in a row 1.6 blocks ahead, centred, 1.2 apart. Example: 3 guests
                // stand at -1.2, 0 and 1.2.
                double left = (k - (guests - 1) / 2.0) * 1.2;
                ok = slot(x, a, rx(ox, th, left, 1.6), rz(oz, th, left, 1.6), th + 180f,
                        W_IMPOSED, null, true, false, ref, 10, 0) != null;
            }
            if (!ok) continue;
            // The hosts' row: crier, two guards, any figure, all optional.
            byte[] wants = {W_CRIER, W_GUARD, W_GUARD, W_ANY};
            for (int k = 0; k < wants.length; k++) {
                // Four hosts at -1.8, -0.6, 0.6 and 1.8, 1.6 blocks behind, facing the guests.
                double left = (k - 1.5) * 1.2;
                slot(x, a, rx(ox, th, left, -1.6), rz(oz, th, left, -1.6), th, wants[k], null, false, false,
                        ref, 10, 0);
            }
            if (finish(x, a)) return true;
        }
        return false;
    }

    private static boolean caravane(Ctx x, TownScenes.Active a, int anchorCell) {
        if (x.imposed == null || x.imposed.isEmpty()) {
            x.fail(4, "acteurs : il faut une caravane presente");
            return false;
        }
        TownGrid g = x.g;
        // Kind-8 POIs come first, a caller's cell is put at the front, and the start cell is last.
        List<int[]> anchors = poiAnchors(x, 3, (byte) 8);
        if (anchorCell >= 0 && g.walkable(anchorCell)) anchors.add(0, new int[]{anchorCell, 0, 0});
        if (g.startCell >= 0) anchors.add(new int[]{g.startCell, 0, 0});
        for (int[] an : anchors) {
            double ox = cxOf(g, an[0]), oz = czOf(g, an[0]);
            // The scene faces opposite the anchor's yaw; the caller and start entries have yaw 0.
            float th = deg((byte) an[1]) + 180f;
            a.cast.clear();
            setAnchor(x, a, ox, oz, th);
            int ref = ref(x, ox, oz);
            // The lead imposed figure stands on the anchor cell, which may be forbidden.
            TownScenes.Cast m = slot(x, a, ox, oz, th, W_IMPOSED, null, true, false, ref, 10, O_WORK);
            if (m == null) { x.fail(3, "place : etal / banniere de la caravane occupe"); continue; }
            // Imposed figures 2 and 3 stand 1.2 to the right and left, 0.6 behind; they are
            // optional.
            for (int k = 1; k < Math.min(3, x.imposed.size()); k++)
                slot(x, a, rx(ox, th, k % 2 == 0 ? 1.2 : -1.2, -0.6), rz(oz, th, k % 2 == 0 ? 1.2 : -1.2, -0.6), th,
                        W_IMPOSED, null, false, false, ref, 10, 0);
            // children running up in front
            for (int k = 0; k < 3; k++) {
                // Three children at -35, 0 and 35 degrees, 2 blocks ahead, facing the lead.
                double ang = Math.toRadians(-35 + 35 * k);
                double left = Math.sin(ang) * 2.0, fwd = Math.cos(ang) * 2.0;
                double px = rx(ox, th, left, fwd), pz = rz(oz, th, left, fwd);
                TownScenes.Cast c = slot(x, a, px, pz, TownGrid.yawTowards(px, pz, ox, oz), W_CHILD, null, false,
                        true, ref, 10, 0);
                // The children get speed 11.
                if (c != null) c.speed = 11;
            }
            if (!finish(x, a)) continue;
            return true;
        }
        return false;
    }

    private static boolean grossePrise(Ctx x, TownScenes.Active a) {
        TownGrid g = x.g;
        for (int[] an : poiAnchors(x, 6, (byte) 29, (byte) 44)) {
            int w = an[0];
            float th = deg((byte) an[1]);
            double ox = cxOf(g, w), oz = czOf(g, w);
            // One nearby figure is left out of the count; 3 to 6 watchers are needed.
            int crowd = Math.min(6, count(x, W_ANY, ox, oz) - 1);
            if (crowd < 3) { x.fail(2, "acteurs : moins de 4 figurants libres pres de l'eau"); continue; }
            a.cast.clear();
            setAnchor(x, a, ox, oz, th);
            int ref = g.stand16[w];
            // The fisher stands on the POI cell, which may be forbidden or narrow.
            TownScenes.Cast fisher = slot(x, a, ox, oz, th, W_FISHER, "pecheur", true, false, ref, 48,
                    O_WORK | O_NARROW);
            if (fisher == null) { x.fail(3, "place : la place du pecheur est prise"); continue; }
            // the crowd in two arcs behind the fisher, facing the water
            double fx = rx(ox, th, 0, 1.5), fz = rz(oz, th, 0, 1.5);
            int placed = 0;
            // Two arcs of 7: angles 0, -24, +24, -48, +48, -72, +72, first at 2.1 blocks, then
            // 2.8.
            for (int k = 0; k < 14 && placed < crowd; k++) {
                int idx = k % 7;
                double ang = Math.toRadians((idx % 2 == 0 ? 1 : -1) * 24 * ((idx + 1) / 2));
                // Integer division: k 0..6 gives the first arc, k 7..13 the second.
                double d = 2.1 + 0.7 * (k / 7);
                double left = Math.sin(ang) * d, fwd = -Math.cos(ang) * d;
                double px = rx(ox, th, left, fwd), pz = rz(oz, th, left, fwd);
                // The first watcher prefers a child; the first three are mandatory.
                byte want = placed == 0 ? W_CHILD_PREF : W_ANY;
                if (slot(x, a, px, pz, TownGrid.yawTowards(px, pz, fx, fz), want, null, placed < 3, false, ref, 10,
                        O_NARROW) != null) placed++;
            }
            if (placed < 3) { x.fail(3, "place : pas 3 places libres derriere le pecheur"); continue; }
            if (!finish(x, a)) continue;
            for (TownScenes.Cast c : a.cast) c.child = TownSceneCatalog.child(c.f.metier);
            return true;
        }
        return false;
    }

    /**
     * Metiers counted as producers for the carrier slots.
     */
    private static boolean producer(byte m) {
        return m == 38 || m == 39 || m == 25 || m == 26
                || m == 24 || m == 0 || m == 1 || m == 20;
    }

    // ========================= rentree des cultures ============================

    /** Due when a viewer is here, it is dry, no other harvest return or
     *  kind >= 32 scene runs, the village is not in a brawl run, sound
     *  scenes nearby are few, and the production says it is ready. */
    private static boolean rentreeDue(Ctx x, ServerPlayer viewer) {
        // Needs a viewer, the kind enabled, no rain and no other harvest return running.
        if (viewer == null || !TownSceneCatalog.enabled(18)
                || x.s.raining || running(x.bk, 18)) return false;
        if (TownBrawls.inRun(x.s.b.id)) return false;
        // Any live scene of kind 32 or above blocks it.
        for (TownScenes.Active o : x.bk.scenes)
            if (o.phase != 3 && (o.kind & 0xff) >= 32) return false;
        if (TownSceneCatalog.SOUND[18]
                && TownScenes.soundScenesNear(x.s.b.dim, viewer.getX(), viewer.getZ(),
                32.0) >= 2) return false;
        // Readiness is decided by the production state of the village.
        return TownProduction.rentreeReady(x.s.b);
    }

    /** The crier 3 blocks from the mast, carriers beside him and a crowd
     *  in front. */
    private static boolean rentree(Ctx x, TownScenes.Active a) {
        // The mast is taken at the village's own x and z, cell-centred.
        double mx = x.s.b.x + 0.5, mz = x.s.b.z + 0.5;
        // Eight anchor directions at 45 degrees, starting from a random one.
        int start = RND.nextInt(8);
        for (int k = 0; k < 8; k++) {
            float th = (start + k) * 45f;
            double r = Math.toRadians(th);
            // The crier's spot is 3 blocks from the mast along the direction.
            double ox = mx - Math.sin(r) * 3.0, oz = mz + Math.cos(r) * 3.0;
            if (!anchorOk(x, ox, oz)) continue;
            // One nearby figure is left out of the count; 3 to 7 are needed.
            int crowd = Math.min(7, count(x, W_ANY, ox, oz) - 1);
            if (crowd < 3) { x.fail(2, "acteurs : moins de 4 figurants libres pres du mat"); continue; }
            a.cast.clear(); setAnchor(x, a, ox, oz, th);
            int ref = ref(x, ox, oz);
            if (slot(x, a, ox, oz, th, W_HERALD,
                    "crieur", true, false, ref, 48, 0) == null) {
                x.fail(3, "place : la place du crieur devant le mat est prise");
                continue;
            }
            int carriers = 0;
            for (int t = 0; t < 4 && carriers < 2; t++) {
                // Carrier spots at 1.8 and then 2.6 to each side, alternating, 1 block behind,
                // facing the mast.
                double left = (t % 2 == 0 ? 1 : -1) * (1.8 + (t / 2) * 0.8);
                double fwd = -1;
                double px = rx(ox, th, left, fwd), pz = rz(oz, th, left, fwd);
                // Only the first carrier is mandatory; at most 2 are placed.
                if (slot(x, a, px, pz, TownGrid.yawTowards(px, pz, mx, mz),
                        W_PRODUCER, "porteur", carriers == 0,
                        false, ref, 10, 0) != null) carriers++;
            }
            if (carriers == 0) { x.fail(3, "place : pas de place pour les porteurs pres du mat"); continue; }
            // At least 2 crowd spots are sought, even when carriers used up the count.
            int want = Math.max(2, crowd - carriers);
            int placed = 0;
            // Two arcs of 5: 0, -22, +22, -44, +44 degrees, at 2.6 then 3.4 blocks ahead.
            for (int i = 0; i < 10 && placed < want; i++) {
                int idx = i % 5;
                double ang = Math.toRadians((idx % 2 == 0 ? 1 : -1) * 22 * ((idx + 1) / 2));
                double d = 2.6 + 0.8 * (i / 5);
                double left = Math.sin(ang) * d, fwd = Math.cos(ang) * d;
                double px = rx(ox, th, left, fwd), pz = rz(oz, th, left, fwd);
                if (slot(x, a, px, pz, TownGrid.yawTowards(px, pz, ox, oz),
                        placed == 0 ? W_CHILD_PREF : W_ANY,
                        null, placed < 2, false, ref, 10, 0) != null) placed++;
            }
            if (placed < 2) { x.fail(3, "place : pas 2 places libres devant le crieur"); continue; }
            if (!finish(x, a)) continue;
            for (TownScenes.Cast c : a.cast) c.child = TownSceneCatalog.child(c.f.metier);
            return true;
        }
        return false;
    }

    /** Script: the bell and the announcement, the carriers, the crowd's
     *  cheers, then a common toast. */
    private static int sRentree(TownState s, TownScenes.Active a, List<TownScenes.Cast> act) {
        TownScenes.Cast crier = null;
        List<TownScenes.Cast> carriers = new ArrayList<>(), crowd = new ArrayList<>();
        for (TownScenes.Cast c : act) {
            // Roles are told apart only by want: the herald is the crier and producers carry.
            if (c.want == W_HERALD) crier = c;
            else if (c.want == W_PRODUCER) carriers.add(c);
            else crowd.add(c);
        }
        if (crier == null || carriers.isEmpty() || crowd.isEmpty()) return 0;
        // the announcement text, split over at most three names
        String line = TownProduction.rentreeLine(s.b);
        // Each piece holds 28 characters, so "rt0:" plus the piece fits the 32 limit. Example: 70
        // characters give 28, 28 and 14.
        int chunk = 32 - "rt".length() - 2;
        // At most three pieces; any text beyond 84 characters is dropped.
        for (int k = 0, i = 0; line != null && i < line.length() && k < 3;
             i += chunk, k++)
            name(a, "rt" + k + ":" + line.substring(i, Math.min(line.length(), i + chunk)));
        // The production is marked as played only while it is still ready.
        if (TownProduction.rentreeReady(s.b)) TownProduction.rentreePlayed(s.b);
        act(a, crier, 0, (byte) 7, 40, 0);
        cue(a, 0, crier, (byte) 1, REN_SND_BELL, 0);
        // The bell also rings at the mast at the scene's start tick.
        TownMast.ringBellAt(s.b, a.t0);
        up(a, crier, 42, "montrer");
        bubble(a, crier, 44, 0, 95);
        int k = 0;
        for (TownScenes.Cast c : carriers) {
            // Carriers start 20 ticks early and are staggered by 14 ticks each.
            int d = k++ * 14;
            act(a, c, -20, (byte) 53, 120 + d, 0);
            act(a, c, 100 + d, (byte) 57, 120, 0);
        }
        bubble(a, carriers.get(0), 8, 1, 40);
        bubble(a, carriers.get(carriers.size() - 1), 160,
                a.rnd.nextInt(4) == 0 ? 9 : 2, 40);
        TownScenes.Cast kid = null;
        // The first child in the crowd, if any, gets the extra reaction.
        for (TownScenes.Cast c : crowd) if (c.child) { kid = c; break; }
        k = 0;
        for (TownScenes.Cast c : crowd) {
            int d = (k++ % 3) * 5; // the crowd reacts in a wave, not in unison
            // Each watcher looks at the crier; the id is sent as the cue argument.
            cue(a, 4 + d, c, (byte) 3, crier.f.id, 28);
            if (c == kid) act(a, c, 60, (byte) 51, 60, 0);
            clip(a, c, 140 + d, "applaudir", "initiator", 42, (byte) 44, 0, 0);
        }
        if (kid != null) bubble(a, kid, 70, 3, 40);
        bubble(a, pick(a, crowd), 146, 4, 35);
        cue(a, 146, null, (byte) 1, REN_SND_CLAP, 0);
        // The toast starts at 250; every actor, carriers and crier too, joins it.
        int t = 250; // the toast
        k = 0;
        for (TownScenes.Cast c : act)
            clip(a, c, t + (k++ % 3) * 3, "toast_groupe", "n6", 60, (byte) 44, 0, 0);
        bubble(a, crier, t + 4, 5, 45);
        cue(a, t + 14, null, (byte) 1, REN_SND_CLINK, 0);
        cue(a, t + 18, null, (byte) 1, REN_SND_CHEER, 0);
        cue(a, t + 20, null, (byte) 2, 1, 0);
        int last = a.rnd.nextInt(3);
        bubble(a, pick(a, crowd), t + 56,
                last == 0 ? 6 : last == 1 ? 7 : 8, 40);
        k = 0;
        for (TownScenes.Cast c : act)
            up(a, c, t + 66 + (k++ % 3) * 4, "rire");
        // The script lasts up to the laughs at about t+74 plus a margin: 360 ticks.
        return t + 110;
    }

    /** Index of a name in the scene's table, added when new; -1 for null or a full table. */
    static byte name(TownScenes.Active a, String n) {
        // A repeated name returns its earlier index, so a name is stored once however often it is
        // used.
        if (n == null) return -1;
        int i = a.names.indexOf(n);
        if (i >= 0) return (byte) i;
        // The table holds at most 32 names; beyond that -1 is returned and the step refers to no
        // name.
        if (a.names.size() >= 32) return -1;
        a.names.add(n);
        return (byte) (a.names.size() - 1);
    }

    // ========================= script helpers ====================================

    /** A clip step on an actor (at most 24 steps each). */
    static void clip(TownScenes.Active a, TownScenes.Cast c, int at, String clip, String role,
                     int hold, byte act, int flags, int param) {
        // Steps beyond 24 on one actor are silently dropped.
        if (c == null || c.steps.size() >= 24) return;
        // The role falls back to the slot's own role, then "initiator".
        c.steps.add(new TownScene.Step((short) at, name(a, clip),
                name(a, role != null ? role : (c.role != null ? c.role : "initiator")),
                (short) Math.max(0, hold), act, (byte) flags, (byte) param));
    }

    /** A one-shot clip for its catalogue duration. */
    static void up(TownScenes.Active a, TownScenes.Cast c, int at, String clip) {
        // The hold comes from the catalogue's duration for the clip.
        clip(a, c, at, clip, "initiator", TownSceneCatalog.duration(clip),
                (byte) 1, 0, 0);
    }

    /** An activity step without clip. */
    static void act(TownScenes.Active a, TownScenes.Cast c, int at, byte act, int hold, int param) {
        if (c == null || c.steps.size() >= 24) return;
        // -1 in both name fields marks a step with no clip.
        c.steps.add(new TownScene.Step((short) at, (byte) -1, (byte) -1,
                (short) Math.max(0, hold), act, (byte) 0, (byte) param));
    }

    /** A speech bubble cue; its length is sent in units of 5 ticks. */
    static void bubble(TownScenes.Active a, TownScenes.Cast c, int at, int line, int ticks) {
        if (c == null) return;
        // Example: 50 ticks send 10, 3 ticks send 1 (0 is raised), 1000 ticks send 127.
        cue(a, at, c, (byte) 0, line, Math.max(1, Math.min(127, ticks / 5)));
    }

    /** A cue on an actor, or on the scene when [c] is null (at most 48). */
    static void cue(TownScenes.Active a, int at, TownScenes.Cast c, byte kind, int arg, int arg2) {
        // Cues beyond 48 per scene are silently dropped.
        if (a.cues.size() >= 48) return;
        // arg and arg2 are narrowed to bytes; a null actor is sent as -1.
        a.cues.add(new TownScene.Cue((short) at, c == null ? (byte) -1 : c.f.id, kind, (byte) arg, (byte) arg2));
    }

    private static List<TownScenes.Cast> actors(TownScenes.Active a) {
        List<TownScenes.Cast> l = new ArrayList<>();
        // Actors are the released-free cast members who are not onlookers.
        for (TownScenes.Cast c : a.cast) if (!c.onlooker && !c.released) l.add(c);
        return l;
    }

    static List<TownScenes.Cast> watchers(TownScenes.Active a) {
        List<TownScenes.Cast> l = new ArrayList<>();
        // Onlookers still in the scene.
        for (TownScenes.Cast c : a.cast) if (c.onlooker && !c.released) l.add(c);
        return l;
    }

    /** Watchers react at a moment, staggered in threes, each with a random clip. */
    static void react(TownScenes.Active a, int at, String... clips) {
        int k = 0;
        // Reactions come in a wave of 0, 4 and 8 ticks, repeating every three watchers.
        for (TownScenes.Cast c : watchers(a))
            up(a, c, at + (k++ % 3) * 4, clips[a.rnd.nextInt(clips.length)]);
    }

    static TownScenes.Cast pick(TownScenes.Active a, List<TownScenes.Cast> l) {
        // null on an empty list; every helper here accepts a null actor.
        return l.isEmpty() ? null : l.get(a.rnd.nextInt(l.size()));
    }

    // ========================= scripts ===========================================

    /** Writes the scene's steps and cues; returns its length in ticks, 0 when
     *  it cannot be played. */
    static int script(TownState s, TownScenes.Book bk, TownScenes.Active a, long now) {
        // A scene with its own scripter skips the built-in scripts.
        if (a.scripter != null) return a.scripter.build(new TownScenes.Script(s, a));
        List<TownScenes.Cast> act = actors(a);
        // With no actors left, the scene cannot play.
        if (act.isEmpty()) return 0;
        // Each script returns the length in ticks relative to a.t0; negative step times fall
        // before it.
        return switch (a.kind) {
            case 0 -> sTrinquer(s, a, act);
            case 1 -> sBras(a, act);
            case 2 -> sPfc(a, act);
            case 3 -> sQuerelle(a, act);
            case 4 -> sSaute(a, act);
            case 5 -> sChat(a, act);
            case 6 -> sRonde(a, act);
            case 7 -> sVeillee(a, act);
            case 8 -> sIvrogne(a, act);
            case 9 -> sCrieur(s, a, act);
            case 10 -> sHaie(a, act);
            case 11 -> sReleve(a, act);
            case 12 -> sDemande(a, act);
            case 13 -> sPaille(a, act);
            case 14 -> sAccueil(a, act);
            case 15 -> sAdieux(a, act);
            case 16 -> sCaravane(a, act);
            case 17 -> sGrossePrise(a, act);
            case 18 -> sRentree(s, a, act);
            case 19 -> sNoce(a, act);
            case 20 -> TownSceneEnsemble.sCeremony(s, a, act);
            case 21 -> TownSceneEnsemble.sFoire(a, act);
            case 57 ->
                    TownSceneWar.sDeclaration(s, a, act);
            default -> 0;
        };
    }

    // ==== trinquer ====
    private static int sTrinquer(TownState s, TownScenes.Active a, List<TownScenes.Cast> act) {
        List<TownScenes.Cast> drinkers = new ArrayList<>();
        TownScenes.Cast tav = null;
        // The tavernier is told apart by want; everyone else drinks.
        for (TownScenes.Cast c : act) {
            if (c.want == W_TAVERNIER) tav = c; else drinkers.add(c);
        }
        // If the tavernier is the only actor left, the toast does not play.
        if (drinkers.size() < 2) return 0;
        // Negative times place these bubbles before the scene's start.
        bubble(a, drinkers.get(0), -60, 0, 50);
        bubble(a, drinkers.get(1), -40, 1, 40);
        if (tav != null) bubble(a, tav, -20, 2, 40);
        int len;
        // Six drinkers raise two group toasts with a hold between them.
        if (drinkers.size() == 6) { // big toast
            for (TownScenes.Cast c : drinkers) {
                clip(a, c, 10, "toast_groupe", "n6", 60, (byte) 10, 0, 0);
                act(a, c, 70, (byte) 10, 70, 1);
                clip(a, c, 150, "toast_groupe", "n6", 60, (byte) 10, 0, 0);
                up(a, c, 222, "rire");
            }
            bubble(a, drinkers.get(0), 12, a.rnd.nextBoolean() ? 3 : 4, 50);
            TownScenes.Cast hic = pick(a, drinkers);
            up(a, hic, 100, "gratter_tete");
            bubble(a, hic, 100, 5, 30);
            len = 270;
        } else {
            // Two rounds, or three on a coin flip.
            int rounds = 2 + (a.rnd.nextBoolean() ? 1 : 0);
            int[] at = new int[rounds];
            int t = 0;
            // Rounds start 108 to 167 ticks apart. Example: gaps of 120 and 150 give rounds at 0,
            // 120 and 270.
            for (int r = 0; r < rounds; r++) { at[r] = t; t += 108 + a.rnd.nextInt(60); }
            for (int p = 0; p + 1 < drinkers.size(); p += 2) {
                TownScenes.Cast i = drinkers.get(p), q = drinkers.get(p + 1);
                for (int r = 0; r < rounds; r++) {
                    clip(a, i, at[r], "trinquer", "initiator", 48, (byte) 10, 0, 0);
                    clip(a, q, at[r], "trinquer", "partner", 48, (byte) 10, 0, 0);
                    if (r + 1 < rounds) { // hold between rounds
                        // Between rounds each drinker holds the activity for the rest of the gap
                        // after the 48-tick clip.
                        act(a, i, at[r] + 48, (byte) 10, at[r + 1] - at[r] - 48, 1);
                        act(a, q, at[r] + 48, (byte) 10, at[r + 1] - at[r] - 48, 1);
                    }
                }
            }
            // With rounds at 0, 120 and 270 and a hiccup, last becomes 356 and the length 402.
            int last = at[rounds - 1] + 48;
            bubble(a, drinkers.get(0), 4, a.rnd.nextBoolean() ? 3 : 4, 50);
            if (rounds == 3) { // the hiccup
                TownScenes.Cast hic = pick(a, drinkers);
                up(a, hic, at[2] + 50, "gratter_tete");
                bubble(a, hic, at[2] + 50, 5, 30);
                last = at[2] + 86;
            }
            for (TownScenes.Cast c : drinkers) up(a, c, last + 4, "rire");
            // The length leaves 42 ticks after the laughs start.
            len = last + 46;
        }
        // The tavernier's activity runs from -20 to exactly the scene's end.
        if (tav != null) act(a, tav, -20, (byte) 3, len + 20, 0);
        // Watchers react at the start and 40 ticks before the end.
        react(a, 8, "applaudir", "rire");
        react(a, len - 40, "rire");
        return len;
    }

    // ==== bras de fer ====
    private static int sBras(TownScenes.Active a, List<TownScenes.Cast> act) {
        TownScenes.Cast i = act.get(0), p = act.get(1);
        // The winner and the force, 1 to 3, are drawn once; their sign is sent with the clip.
        boolean initWins = a.rnd.nextBoolean();
        int force = 1 + a.rnd.nextInt(3);
        a.variant = (byte) (initWins ? 0 : 1);
        // signed by the winner's side
        int sign = initWins ? force : -force;
        // The param is +force when the initiator wins, -force otherwise; flags 4 go with it.
        clip(a, i, 0, "bras_de_fer", "initiator", 220, (byte) 1, 4, sign);
        clip(a, p, 0, "bras_de_fer", "partner", 220, (byte) 1, 4, sign);
        // Slot A is always the initiator; the roles after the bout follow the winner.
        TownScenes.Cast win = initWins ? i : p, lose = initWins ? p : i;
        clip(a, win, 220, "bras_de_fer_fin", "initiator", 34, (byte) 1, 0, 0);
        clip(a, lose, 220, "bras_de_fer_fin", "partner", 34, (byte) 1, 0, 0);
        up(a, win, 256, "muscles");
        bubble(a, win, 258, 2, 50);
        up(a, lose, 256, a.rnd.nextBoolean() ? "pleurer" : "gratter_tete");
        bubble(a, lose, 272, 3, 40);
        List<TownScenes.Cast> w = watchers(a);
        if (!w.isEmpty()) bubble(a, pick(a, w), 80, 0, 30);
        if (!w.isEmpty()) bubble(a, pick(a, w), 150, 1, 30);
        // A loser with metier 3 triggers an extra watcher line.
        if (lose.f.metier == 3 && !w.isEmpty())
            bubble(a, pick(a, w), 262, 5, 50);
        react(a, 256, "applaudir");
        return 310;
    }

    // ==== pierre-feuille-ciseaux ====
    private static final String[] SIGNS = {"pfc_pierre", "pfc_feuille", "pfc_ciseaux"};
    /**
     * Effect ids sent as kind-2 cue arguments in sGrossePrise.
     */
    private static final int GRO_FX_CONFETTI = 1;
    private static final int GRO_FX_FLASH = 7;
    /**
     * Sound ids sent as kind-1 cue arguments in sGrossePrise.
     */
    private static final int GRO_SND_CLAP = 1;
    private static final int GRO_SND_CHEER = 3;
    private static final int GRO_SND_GASP = 12;

    private static int sPfc(TownScenes.Active a, List<TownScenes.Cast> act) {
        TownScenes.Cast i = act.get(0), p = act.get(1);
        int[] wins = new int[2];
        int t = 0, ties = 0, rounds = 0;
        // First to two wins, with at most 6 rounds.
        while (wins[0] < 2 && wins[1] < 2 && rounds < 6) {
            rounds++;
            bubble(a, i, t, 0, 40);
            clip(a, i, t, "pfc", "initiator", 28, (byte) 1, 0, 0);
            clip(a, p, t, "pfc", "partner", 28, (byte) 1, 0, 0);
            int si = a.rnd.nextInt(3), sp = a.rnd.nextInt(3);
            // After 3 draws a tie is broken by moving the partner's sign one or two steps.
            if (si == sp && ties >= 3) sp = Math.floorMod(si + 1 + a.rnd.nextInt(2), 3); // no endless draws
            clip(a, i, t + 28, SIGNS[si], "initiator", 24, (byte) 1, 0, 0);
            clip(a, p, t + 28, SIGNS[sp], "partner", 24, (byte) 1, 0, 0);
            if (si == sp) { ties++; bubble(a, i, t + 50, 3, 25); t += 60; continue; }
            // Signs are ordered pierre, feuille, ciseaux; a difference of 1 mod 3 wins. Example:
            // feuille (1) beats pierre (0); pierre (0) beats ciseaux (2), as floorMod(-2,3) is 1.
            boolean iw = Math.floorMod(si - sp, 3) == 1;
            wins[iw ? 0 : 1]++;
            clip(a, i, t + 52, iw ? "pfc_gagne" : "pfc_perdu", "initiator", 30, (byte) 1, 0, 0);
            clip(a, p, t + 52, iw ? "pfc_perdu" : "pfc_gagne", "partner", 30, (byte) 1, 0, 0);
            t += 90;
        }
        // If the six rounds end level, the partner is taken as the winner.
        boolean iWon = wins[0] > wins[1];
        TownScenes.Cast win = iWon ? i : p, lose = iWon ? p : i;
        a.variant = (byte) (iWon ? 0 : 1);
        up(a, lose, t, lose.child ? "pleurer" : "hausser_epaules");
        bubble(a, lose, t + 4, 1, 40);
        up(a, win, t, "rire");
        bubble(a, win, t + 20, 2, 30);
        react(a, t + 2, "applaudir", "rire");
        // A draw takes 60 ticks and a decided round 90. Example: 2-0 reaches t = 180 and a length
        // of 230.
        return t + 50;
    }

    // ==== querelle ====
    private static int sQuerelle(TownScenes.Active a, List<TownScenes.Cast> act) {
        TownScenes.Cast A = act.get(0), B = act.get(1), M = act.size() > 2 ? act.get(2) : null;
        // B's insult is 1 to 3 steps past A's, mod 4, so it never repeats A's.
        int insultA = a.rnd.nextInt(4), insultB = Math.floorMod(insultA + 1 + a.rnd.nextInt(3), 4);
        // Rolls below 10 relapse, below 30 hug, the rest shake hands.
        int roll = a.rnd.nextInt(100); // 70 handshake / 20 hug / 10 relapse
        // Variant 2 is the relapse; without a mediator it falls back to the handshake branch
        // below.
        a.variant = (byte) (roll < 10 ? 2 : roll < 30 ? 1 : 0);
        up(a, A, 0, "montrer"); bubble(a, A, 2, insultA, 40);
        up(a, B, 40, "hausser_epaules"); bubble(a, B, 42, insultB, 40);
        act(a, A, 80, (byte) 10, 60, 2);
        act(a, B, 80, (byte) 10, 60, 2);
        up(a, A, 140, "facepalm");
        if (M != null) { // the mediator walks in at the rendezvous
            act(a, M, -40, (byte) 1, 0, 0);
            a.rdv = 1;
            // The mediator's rendezvous falls at t0+126.
            a.rdvAt = a.t0 + 130L - 4L;
        }
        int len;
        // The relapse runs only with a mediator, who is the one pointed at.
        if (a.variant == 2 && M != null) {
            cue(a, 228, A, (byte) 3, M.f.id, 0);
            cue(a, 228, B, (byte) 3, M.f.id, 0);
            up(a, A, 235, "montrer"); up(a, B, 238, "montrer");
            bubble(a, A, 236, 7, 40); bubble(a, B, 248, 7, 40);
            up(a, A, 300, "rire"); up(a, B, 300, "rire");
            react(a, 265, "rire");
            len = 345;
        } else {
            boolean hug = a.variant == 1;
            clip(a, A, 235, hug ? "calin" : "poignee_main", "initiator", hug ? 64 : 44,
                    (byte) 10, 0, 0);
            clip(a, B, 235, hug ? "calin" : "poignee_main", "partner", hug ? 64 : 44,
                    (byte) 10, 0, 0);
            // The hug ends later than the handshake; the lengths are 355 and 335.
            int t = hug ? 305 : 285;
            up(a, A, t, "rire"); up(a, B, t, "rire");
            bubble(a, A, t, 5, 30); bubble(a, B, t + 16, 6, 30);
            react(a, 237, "applaudir");
            len = t + 50;
        }
        react(a, 40, "montrer", "rire");
        react(a, 150, "rire", "hausser_epaules");
        return len;
    }

    /** Mid-scene rendezvous of the scenes that schedule one. */
    static void rendezvous(TownState s, TownScenes.Book bk, TownScenes.Active a, long now) {
        // Each kind dispatches on rdv, the stage set by its script or by the previous rendezvous.
        switch (a.kind) {
            case 3 -> mediatorWalk(s, bk, a, now);
            case 5 -> {
                if (a.rdv == 1) chaseStart(s, bk, a, now);
                else if (a.rdv == 2) touch(s, bk, a, now);
                else if (a.rdv == 3) chaseEnd(s, bk, a, now);
            }
            case 8 -> guardComes(s, bk, a, now);
            case 48, 49 -> TownGarrisonScenes.rendezvous(s, bk, a, now);
            case 57 ->
                    TownSceneWar.heraldWalk(s, bk, a, now);
            default -> { }
        }
    }

    private static void mediatorWalk(TownState s, TownScenes.Book bk, TownScenes.Active a, long now) {
        TownScenes.Cast M = null;
        // The last unreleased mediator slot is used.
        for (TownScenes.Cast c : a.cast) if (c.want == W_MEDIATOR && !c.released) M = c;
        if (M == null || M.cell2 < 0) return;
        TownGrid g = s.grid;
        int from = TownSim.currentCell(g, M.f, now);
        // A clear straight line gives a scripted two-cell trip; otherwise a planned path, only if
        // the pathfinder has budget.
        TownSim.Trip t = from >= 0 && TownPathfinder.clear(g, from, M.cell2)
                ? TownSim.scriptedTrip(g, new int[]{from, M.cell2}, false)
                : (TownPathfinder.hasBudget() ? TownSim.planTrip(s, M.f, M.cell2, now) : null);
        // startTrip returns the arrival tick, or a negative value when the walk does not start.
        long arr = t == null ? -1 : TownSim.startTrip(s, M.f, t, (byte) 16, M.yaw2, 600, now, 0, 0);
        // The slot moves to the second cell only after the walk has started.
        if (arr >= 0) {
            M.cell = M.cell2;
            M.x = M.x2; M.z = M.z2; M.yaw = M.yaw2;
            TownScenes.holdFor(a, M, now);
        }
        // Without a walk the steps assume arrival at 140.
        mediatorSteps(a, M, arr >= 0 ? (int) (arr - a.t0) : 140);
        TownScenes.resend(bk, a, s);
    }

    /** The mediator's steps: greet once arrived, then applaud, or facepalm
     *  on a relapse. */
    private static void mediatorSteps(TownScenes.Active a, TownScenes.Cast M, int arrive) {
        M.steps.clear();
        act(a, M, -40, (byte) 1, 0, 0);
        // The greeting is at 185 at the earliest. Example: arrival 150 greets at 185 and applauds
        // at 240; arrival 220 greets at 226 and applauds at 266.
        int at = Math.max(185, arrive + 6);
        up(a, M, at, "saluer");
        bubble(a, M, at, 4, 50);
        // The relapse is met with a facepalm at 262 instead of applause.
        if (a.variant == 2) up(a, M, 262, "facepalm");
        else up(a, M, Math.max(at + 40, 240), "applaudir");
    }

    // ==== saute-mouton ====
    private static int sSaute(TownScenes.Active a, List<TownScenes.Cast> act) {
        // At most the first four actors play.
        int n = Math.min(4, act.size());
        for (int k = 0; k < n; k++) {
            TownScenes.Cast c = act.get(k);
            // each child's loop is shifted by 80 ticks
            int phase = Math.floorMod(-(3 - k) * 80, 320) / 10;
            // The phase is floorMod(-(3-k)*80, 320)/10: 8, 16, 24 and 0 for k 0 to 3.
            clip(a, c, 0, "saute_mouton", "joueur", 320, (byte) 1, 34, phase);
            // Bubbles at 260, 180, 100 and 20 follow each child's turn in the loop.
            bubble(a, c, (3 - k) * 80 + 20, 0, 20);
            up(a, c, 322, "rire");
        }
        bubble(a, act.get(a.rnd.nextInt(n)), 120, 1, 30);
        bubble(a, act.get(0), 324, 3, 40);
        // The last bubble goes to an actor from index 1 on.
        bubble(a, act.get(Math.min(n - 1, 1 + a.rnd.nextInt(n - 1))), 336, 2, 30);
        react(a, 322, "applaudir");
        return 370;
    }

    // ==== chat perche (chase) ====
    private static int sChat(TownScenes.Active a, List<TownScenes.Cast> act) {
        // The first wolf is drawn from the actors.
        a.wolf = act.get(a.rnd.nextInt(act.size()));
        bubble(a, a.wolf, 0, 1, 30);
        // The chase starts at the first rendezvous, 4 ticks before t0.
        a.rdv = 1; a.rdvAt = a.t0 - 4;
        react(a, 60, "rire");
        // Covers the 900-tick chase limit; chaseEnd later sets the real end.
        return 1000;
    }

    // ==== ronde ====
    private static int sRonde(TownScenes.Active a, List<TownScenes.Cast> act) {
        List<TownScenes.Cast> dancers = new ArrayList<>();
        TownScenes.Cast music = null;
        for (TownScenes.Cast c : act) {
            if (c.want == W_MINSTREL) music = c; else dancers.add(c);
        }
        // The dance runs twice 30% of the time, only with 6 or more dancers.
        boolean twice = a.rnd.nextInt(100) < 30 && dancers.size() >= 6;
        a.variant = (byte) (twice ? 1 : 0);
        // the first child joins late
        TownScenes.Cast late = null;
        // The first child in the dancers joins 10 ticks late.
        for (TownScenes.Cast c : dancers) if (c.child && late == null) late = c;
        for (TownScenes.Cast c : dancers) {
            // The late child's second dance is also shifted by 10.
            int at = (c == late) ? 10 : 0;
            clip(a, c, at, "danse_folk_v2", "initiator", 330, (byte) 10, 0, 0);
            if (twice) clip(a, c, 340 + at, "danse_folk_v2", "initiator", 330,
                    (byte) 10, 0, 0);
        }
        // One dance takes 345 ticks, two take 680.
        int len = twice ? 680 : 345;
        bubble(a, dancers.get(0), -10, 0, 40);
        if (late != null) {
            bubble(a, late, 12, 2, 30);
            // the nearest adult dancer facepalms at the end
            TownScenes.Cast elder = null; double best = Double.MAX_VALUE;
            for (TownScenes.Cast c : dancers) {
                if (c.child) continue;
                double dx = c.x - late.x, dz = c.z - late.z;
                if (dx * dx + dz * dz < best) { best = dx * dx + dz * dz; elder = c; }
            }
            if (elder != null) up(a, elder, len - 40, "facepalm");
        }
        // The minstrel's activity is 36 for metier 29 and 37 otherwise.
        if (music != null) act(a, music, -10, music.f.metier == 29
                ? (byte) 36 : (byte) 37, len + 10, 0);
        for (TownScenes.Cast w : watchers(a)) clip(a, w, 4, "applaudir", "initiator", len - 10,
                (byte) 1, 0, 0);
        // A scene cue with kind 2 and argument 2 at the start.
        cue(a, 0, null, (byte) 2, 2, 0);
        return len;
    }

    // ==== veillee ====
    private static int sVeillee(TownScenes.Active a, List<TownScenes.Cast> act) {
        for (TownScenes.Cast c : act) {
            // Everyone sits for 16 ticks, tells or listens for 480, then rises at 496.
            clip(a, c, 0, "tailleur", "initiator", 16, (byte) 8, 8, 0);
            clip(a, c, 16, "veillee", c.role, 480, (byte) 8, 8, 0);
            clip(a, c, 496, "tailleur_sortie", "initiator", 16, (byte) 1, 0, 0);
        }
        // Slot 0 is the storyteller's place.
        TownScenes.Cast teller = act.get(0);
        cue(a, 256, teller, (byte) 2, 2, 0);
        bubble(a, pick(a, act), 280, 1, 40);
        bubble(a, pick(a, act), 350, 2, 50);
        for (TownScenes.Cast c : act) if (c.child) {
            bubble(a, c, 500, 4, 40); break;
        }
        return 520;
    }

    // ==== ivrogne ====
    private static int sIvrogne(TownScenes.Active a, List<TownScenes.Cast> act) {
        TownScenes.Cast d = act.get(0);
        // the scene runs on the drunk's own walk
        a.t0 = d.f.startTick;
        // The walk lasts at least 20 ticks, taken from the drunk's trip start and arrival.
        a.walk = (int) Math.max(20, d.f.arrivalTick - d.f.startTick);
        int w = a.walk;
        bubble(a, d, 8, 1, 40);
        // Example: a walk of 90 gives bubbles at 8, 30 and 60.
        bubble(a, d, Math.max(30, w / 3), 0, 25);
        bubble(a, d, Math.max(60, 2 * w / 3), 2, 40);
        clip(a, d, w, "s_evanouir", "initiator", 104, (byte) 8, 0, 0);
        // He lies 600 ticks before getting up at w+704.
        clip(a, d, w + 104, "faire_le_mort", "initiator", 600, (byte) 8, 8, 0);
        cue(a, w + 130, d, (byte) 2, 3, 0);
        clip(a, d, w + 704, "faire_le_mort_sortie", "initiator", 14, (byte) 1, 0, 0);
        up(a, d, w + 718, "gratter_tete");
        bubble(a, d, w + 720, 4, 40);
        // A guard comes 60% of the time.
        boolean guard = a.rnd.nextInt(100) < 60;
        a.variant = (byte) (guard ? 1 : 0);
        // The rendezvous falls 200 ticks into the lying, at t0+w+300.
        if (guard) { a.rdv = 1; a.rdvAt = a.t0 + w + 104L + 200L - 4L; } // a guard comes by
        // The scene ends 46 ticks after the last head scratch.
        return w + 764;
    }

    // ==== crieur ====
    private static int sCrieur(TownState s, TownScenes.Active a, List<TownScenes.Cast> act) {
        TownScenes.Cast crier = null;
        List<TownScenes.Cast> crowd = new ArrayList<>();
        for (TownScenes.Cast c : act) {
            if (c.want == W_CRIER) crier = c; else crowd.add(c);
        }
        if (crier == null || crowd.isEmpty()) return 0;
        // good news (variant 1) needs a tavern
        boolean good = a.rnd.nextInt(100) < 30 && s.grid.count((byte) 4) > 0;
        // Good news needs a kind-4 POI on the grid.
        a.variant = (byte) (good ? 1 : 0);
        act(a, crier, 0, (byte) 7, 40, 0);
        cue(a, 0, crier, (byte) 1, 0, 0);
        TownMast.ringBellAt(s.b, a.t0);
        up(a, crier, 40, "montrer");
        bubble(a, crier, 42, good ? 12 : a.rnd.nextInt(12), 60);
        if (good) {
            for (TownScenes.Cast c : crowd) clip(a, c, 70, "applaudir", "initiator", 60, (byte) 1, 0, 0);
            bubble(a, pick(a, crowd), 72, 15, 40);
            up(a, crier, 80, "rire");
            return 140;
        }
        int k = 0;
        // The crowd reacts in a wave of 0, 5 and 10 ticks.
        for (TownScenes.Cast c : crowd)
            up(a, c, 70 + (k++ % 3) * 5, a.rnd.nextBoolean() ? "hausser_epaules" : "rire");
        bubble(a, crowd.get(0), 72, 13, 30);
        if (crowd.size() > 1) bubble(a, crowd.get(1), 84, 14, 30);
        // When enabled, a tomato is thrown 80% of the time.
        if (TownSceneCatalog.TOMATE_ENABLED && a.rnd.nextInt(100) < 80) {
            TownScenes.Cast thrower = pick(a, crowd);
            up(a, thrower, 96, "montrer");
            // Cue kind 5 targets the crier by id.
            cue(a, 100, thrower, (byte) 5, crier.f.id, 0);
            up(a, crier, 114, "facepalm");
            up(a, crier, 146, "pleurer");
            for (TownScenes.Cast c : crowd) if (c != thrower) up(a, c, 118, "rire");
            return 196;
        }
        up(a, crier, 100, "hausser_epaules");
        return 140;
    }

    // ==== haie d'honneur ====
    private static int sHaie(TownScenes.Active a, List<TownScenes.Cast> act) {
        TownScenes.Cast guest = null;
        List<TownScenes.Cast> hedge = new ArrayList<>();
        for (TownScenes.Cast c : act) {
            // The guest is told apart only by the "invite" role.
            if ("invite".equals(c.role)) guest = c; else hedge.add(c);
        }
        if (hedge.isEmpty()) return 0;
        for (TownScenes.Cast c : hedge) {
            clip(a, c, 0, "haie_honneur", c.role, 92, (byte) 1, 0, 0);
            // Without a guest, the rows applaud after forming.
            if (guest == null) clip(a, c, 100, "applaudir", "initiator", 42, (byte) 1, 0, 0);
        }
        // a guard speaks for the hedge when there is one
        TownScenes.Cast herald = hedge.get(0);
        // The first guard in the rows speaks; otherwise the first hedge member.
        for (TownScenes.Cast c : hedge) if (c.f.metier == 6) { herald = c; break; }
        if (guest != null) {
            // flags 2 go with the guest's walk clip; the guest's hedge lasts 200 ticks.
            clip(a, guest, 0, "haie_honneur", "invite", 196, (byte) 1, 2, 0);
            bubble(a, herald, 10, a.variant == 2 ? 4 : 0, 50);
            return 200;
        }
        bubble(a, herald, 5, a.ownerReason == 1 ? 1 : 3, 50);
        bubble(a, hedge.get(hedge.size() - 1), 60, 2, 40);
        cue(a, 100, null, (byte) 2, 1, 0);
        return 150;
    }

    // ==== releve de la garde ====
    private static int sReleve(TownScenes.Active a, List<TownScenes.Cast> act) {
        TownScenes.Cast A = act.get(0), B = act.get(1);
        // Both guards stand, salute and rest in step.
        for (TownScenes.Cast c : act) {
            clip(a, c, 0, "garde_a_vous", "initiator", 72, (byte) 1, 0, 0);
            up(a, c, 72, "saluer");
            clip(a, c, 108, "garde_a_vous_sortie", "initiator", 10, (byte) 1, 0, 0);
        }
        bubble(a, A, 80, 0, 30);
        bubble(a, B, 95, 1, 30);
        // The last clip ends at 118; 124 gives a short margin.
        return 124;
    }

    /** The nearest free outdoor guard walks up to the drunk, wakes him, and
     *  the drunk's steps are rewritten to end on his arrival. */
    private static void guardComes(TownState s, TownScenes.Book bk, TownScenes.Active a, long now) {
        // Only the drunk's slot must be there, and room for one more slot.
        if (a.cast.isEmpty() || a.cast.size() >= 20) return;
        TownScenes.Cast d = a.cast.get(0);
        TownGrid g = s.grid;
        // nearest free outdoor guard within 32 blocks
        double[] p = new double[3];
        // 1024 is 32 squared: only guards within 32 blocks count.
        TownSim.Fig guard = null; double best = 1024;
        for (TownSim.Fig f : s.figs) {
            if (f.metier != 6 || !f.outside() || f.detached || f.fading
                    || f.goingHome || f.waiting || TownSim.held(f, now)) continue;
            if (!TownSim.posAt(g, f, now, p)) continue;
            double dx = p[0] - d.x, dz = p[1] - d.z, d2 = dx * dx + dz * dz;
            if (d2 < best) { best = d2; guard = f; }
        }
        // The guard is only fetched when the pathfinder has budget.
        if (guard == null || !TownPathfinder.hasBudget()) return;
        int spot = -1; // a neighbouring cell of the drunk at about his height
        int di0 = d.cell % g.n, dj0 = d.cell / g.n;
        for (int k = 0; k < 8 && spot < 0; k++) {
            // Order: east, west, south, north, then the four diagonals; the first usable cell is
            // taken.
            int i = di0 + (k < 4 ? (k == 0 ? 1 : k == 1 ? -1 : 0) : (k % 2 == 0 ? 1 : -1));
            int j = dj0 + (k < 4 ? (k == 2 ? 1 : k == 3 ? -1 : 0) : (k < 6 ? 1 : -1));
            if (i < 0 || j < 0 || i >= g.n || j >= g.n) continue;
            int c = i + j * g.n;
            // The cell must be walkable, without flag 2, and within 10 height units of the drunk's
            // cell.
            if (g.walkable(c) && (g.cellFlags[c] & 2) == 0
                    && Math.abs(g.stand16[c] - g.stand16[d.cell]) <= 10)
                spot = c;
        }
        if (spot < 0) return;
        TownSim.Trip t = TownSim.planTrip(s, guard, spot, now);
        // Walks longer than 300 ticks at the guard's speed are given up.
        if (t == null || t.ticks(guard.baseSpeed) > 300) return;
        TownScenes.Cast c = new TownScenes.Cast();
        c.f = guard; c.want = W_GUARD; c.mandatory = false;
        c.cell = spot; c.x = g.cellX(spot) + 0.5; c.z = g.cellZ(spot) + 0.5;
        c.yaw = TownGrid.yawByte(TownGrid.yawTowards(c.x, c.z, d.x, d.z));
        // The guard's previous hold is saved so it can be put back.
        c.prevHolder = guard.holder; c.prevUntil = guard.heldUntil; c.prevNext = guard.nextDecision;
        // Holding until a.end+1 keeps the guard through the scene's end.
        TownSim.hold(guard, (byte) 1, a.end + 1L);
        // On failure, the hold just set is undone with the saved values.
        long arr = TownSim.startTrip(s, guard, t, (byte) 16, c.yaw, 600, now, 0, 0);
        if (arr < 0) { // restore the guard's previous hold
            guard.holder = c.prevHolder; guard.heldUntil = c.prevUntil; guard.nextDecision = c.prevNext;
            return;
        }
        c.arrival = arr;
        a.cast.add(c);
        // The arrival is taken relative to the scene's start.
        int tg = (int) (arr - a.t0);
        int w = a.walk;
        up(a, c, tg + 5, "gratter_tete");
        up(a, c, tg + 45, "montrer");
        bubble(a, c, tg + 46, 3, 50);
        // the drunk lies until the guard's arrival, then gets up
        d.steps.removeIf(st -> st.at() >= w + 104);
        // Cues from w+700 on belonged to the old wake-up.
        a.cues.removeIf(q -> q.at() >= w + 700);
        // He lies at least 20 ticks, until 70 ticks after the guard arrives. Example: w 80 and tg
        // 400 give a lie from 184 to 470.
        clip(a, d, w + 104, "faire_le_mort", "initiator", Math.max(20, tg + 70 - (w + 104)),
                (byte) 8, 8, 0);
        clip(a, d, tg + 70, "faire_le_mort_sortie", "initiator", 14, (byte) 1, 0, 0);
        bubble(a, d, tg + 86, 4, 40);
        // The scene now ends 100 ticks after the guard's arrival.
        a.end = a.t0 + tg + 100L;
        // Every slot is re-held for the new end.
        for (TownScenes.Cast k : a.cast) TownScenes.holdFor(a, k, now);
        TownScenes.resend(bk, a, s);
    }

    /** Every player starts running around the ring, the wolf faster. */
    private static void chaseStart(TownState s, TownScenes.Book bk, TownScenes.Active a, long now) {
        for (TownScenes.Cast c : a.cast) {
            if (c.released || c.onlooker) continue;
            // ringPos still holds the index set by the build.
            int idx = (int) c.ringPos;
            // The wolf runs at 13 and the others at 10; one failure stops the whole scene.
            if (!run(s, a, c, a.ring[idx], idx, c == a.wolf ? 13 : 10, 0, now)) {
                TownScenes.abort(s, bk, a, now, null, "course");
                return;
            }
        }
        // The first catch is planned from 4 ticks later.
        scheduleTouch(a, now + 4);
        TownScenes.resend(bk, a, s);
    }

    /** A scripted trip of 6 laps around the ring from [from]. */
    private static boolean run(TownState s, TownScenes.Active a, TownScenes.Cast c,
                               int from, int idx, int speed, int delay, long now) {
        // Six laps of 8 cells, 48 steps, under the 63 limit.
        int laps = 6, n = Math.min(63, laps * 8);
        int[] cs = new int[n + 1];
        cs[0] = from;
        // The cells follow the ring forward from the next index.
        for (int k = 1; k <= n; k++) cs[k] = a.ring[(idx + k) % 8];
        // When from is already the next ring cell, the duplicate is dropped.
        if (cs[1] == from) { System.arraycopy(cs, 1, cs, 0, n); cs = Arrays.copyOf(cs, n); }
        TownSim.Trip t = TownSim.scriptedTrip(s.grid, cs, false);
        if (t == null) return false;
        long arr = TownSim.startTrip(s, c.f, t, (byte) 16, c.yaw, 600, now, speed, delay);
        if (arr < 0) return false;
        // ring position at the start, counting an off-ring first cell
        double offset = 0;
        // Off the ring, the start is measured back from the next ring cell.
        if (from != a.ring[idx]) {
            TownGrid g = s.grid;
            double dx = a.ring[(idx + 1) % 8] % g.n - from % g.n;
            double dz = a.ring[(idx + 1) % 8] / g.n - from / g.n;
            // The cell distance to the next ring cell is taken from its cumulative position.
            offset = a.ringCum[idx + 1] - Math.sqrt(dx * dx + dz * dz);
        } else offset = a.ringCum[idx];
        // From here on ringPos holds the arc position in cells, not the index.
        c.ringPos = offset; c.runStart = c.f.startTick; c.runSpeed = speed;
        TownScenes.holdFor(a, c, now);
        return true;
    }

    /** Position along the ring at tick [t], wrapped to one lap. */
    private static double ringAt(TownScenes.Active a, TownScenes.Cast c, long t) {
        // speed/100 cells per tick: speed 13 covers 0.13 cells a tick.
        double p = c.ringPos + Math.max(0L, t - c.runStart) * c.runSpeed / 100.0;
        double per = a.ringCum[8];
        // Wrapped to one lap; an empty lap gives 0.
        return per <= 0 ? 0 : p % per;
    }

    /** Schedules the wolf's next catch of the runner just ahead (rdv 2), or
     *  the end of the chase (rdv 3) after 3 touches, past 900 ticks or when
     *  no one can be caught. */
    private static void scheduleTouch(TownScenes.Active a, long from) {
        // After 3 touches, or without a wolf, the chase ends.
        if (a.touches >= 3 || a.wolf == null) { a.rdv = 3; a.rdvAt = from; return; }
        double per = a.ringCum[8];
        long ws = Math.max(from, a.wolf.runStart);
        TownScenes.Cast target = null; double gap = Double.MAX_VALUE;
        for (TownScenes.Cast c : a.cast) {
            if (c == a.wolf || c.released || c.onlooker) continue;
            // The gap is measured forward along the ring from the wolf to each runner.
            double g = ringAt(a, c, ws) - ringAt(a, a.wolf, ws);
            // A modulo that keeps the gap in [0, per).
            g = (g % per + per) % per;
            if (g > 0.5 && g < gap) { gap = g; target = c; }
        }
        // The closing speed, in cells a tick. Example: 13 against 10 gives 0.03.
        double close = (a.wolf.runSpeed - (target != null ? target.runSpeed : 10)) / 100.0;
        if (target == null || close <= 0) { a.rdv = 3; a.rdvAt = from; return; }
        // Example: a gap of 6 cells at 0.03 a tick gives a catch in 200 ticks.
        long at = ws + (long) Math.ceil(gap / close);
        // A catch past t0+900 ends the chase instead.
        if (at > a.t0 + 900) { a.rdv = 3; a.rdvAt = Math.max(from, a.t0 + 900); return; }
        // The rendezvous fires 4 ticks before the catch.
        a.rdv = 2; a.rdvAt = at - 4;
        a.prey = target;
    }

    /** The catch: the caught runner becomes the wolf and both restart. */
    private static void touch(TownState s, TownScenes.Book bk, TownScenes.Active a, long now) {
        TownScenes.Cast caught = a.prey;
        a.prey = null;
        // A caught runner who is gone leads to a new plan.
        if (caught == null || caught.released || !a.cast.contains(caught)) { scheduleTouch(a, now + 4); return; }
        TownScenes.Cast old = a.wolf;
        long at = now + 4;
        int rel = (int) (at - a.t0);
        bubble(a, old, rel, 0, 35);
        up(a, caught, rel + 2, "rire");
        TownGrid g = s.grid;
        double[] p = new double[3];
        // The old wolf and the caught one both restart from where they are.
        for (TownScenes.Cast c : new TownScenes.Cast[]{caught, old}) {
            int idx = ringIndex(a, ringAt(a, c, at));
            int from = TownSim.posAt(g, c.f, now, p) ? g.cellAt((int) Math.floor(p[0]), (int) Math.floor(p[1]))
                    : a.ring[idx];
            // A position off the grid, unwalkable or without a clear line falls back to the ring
            // cell.
            if (from < 0 || !g.walkable(from) || !TownPathfinder.clear(g, from, a.ring[(idx + 1) % 8]))
                from = a.ring[idx]; // fall back to the ring cell
            // The new wolf starts 20 ticks late at speed 13, giving the old wolf a lead.
            if (!run(s, a, c, from, idx, c == caught ? 13 : 10, c == caught ? 20 : 0, now)) {
                TownScenes.abort(s, bk, a, now, null, "course");
                return;
            }
        }
        // The touch count decides when the chase ends.
        a.wolf = caught; a.touches++;
        // The next catch is planned 20 ticks later.
        scheduleTouch(a, at + 20);
        TownScenes.resend(bk, a, s);
    }

    private static int ringIndex(TownScenes.Active a, double pos) {
        // Returns the segment holding pos; beyond the lap, 7.
        for (int k = 0; k < 8; k++) if (pos < a.ringCum[k + 1]) return k;
        return 7;
    }

    /** End of the chase: everyone stops where they are, faces the anchor,
     *  laughs and lies down. */
    private static void chaseEnd(TownState s, TownScenes.Book bk, TownScenes.Active a, long now) {
        TownGrid g = s.grid;
        long at = now + 4;
        int rel = (int) (at - a.t0);
        // The end is 130 ticks after the stop.
        a.end = at + 130;
        for (TownScenes.Cast c : a.cast) {
            if (c.released || c.onlooker) continue;
            int here = TownSim.currentCell(g, c.f, now);
            if (here < 0) continue;
            byte face = TownGrid.yawByte(TownGrid.yawTowards(
                    g.cellX(here) + 0.5, g.cellZ(here) + 0.5, a.ax, a.az));
            // Each runner stands 130 ticks facing the anchor.
            TownSim.standAt(s, c.f, here, (byte) 16, face, 130, now);
            up(a, c, rel, "rire");
            // The lying lasts to the end: 36 + 94 = 130.
            act(a, c, rel + 36, (byte) 8, 94, 0);
        }
        for (TownScenes.Cast c : a.cast) TownScenes.holdFor(a, c, now);
        TownScenes.resend(bk, a, s);
    }

    // ==== bataille de paille ====
    private static int sPaille(TownScenes.Active a, List<TownScenes.Cast> act) {
        for (int k = 0; k < act.size(); k++) {
            // each child's loop is shifted by 30 ticks
            int phase = Math.floorMod(-30 * k, 80) / 10;
            // The phase is floorMod(-30k, 80)/10: 0, 5, 2 and 7 for four children; flags 32 go
            // with it.
            clip(a, act.get(k), 0, "bataille_polochons", "joueur", 320, (byte) 1, 32, phase);
            up(a, act.get(k), 322, "rire");
        }
        bubble(a, pick(a, act), 30, 0, 25);
        bubble(a, pick(a, act), 110, 1, 25);
        bubble(a, pick(a, act), 200, 0, 25);
        react(a, 160, "rire");
        return 362;
    }

    // ==== demande en mariage ====
    private static int sDemande(TownScenes.Active a, List<TownScenes.Cast> act) {
        TownScenes.Cast m = act.get(0), f = act.get(1);
        boolean yes = a.requested || a.rnd.nextInt(100) < 85; // a requested proposal is always accepted
        // Variant 1 marks a refusal, read by after.
        a.variant = (byte) (yes ? 0 : 1);
        clip(a, m, 0, "demande_mariage", "initiator", 80, (byte) 1, 0, 0);
        clip(a, f, 0, "demande_mariage", "partner", 80, (byte) 1, 0, 0);
        bubble(a, m, 10, 0, 50);
        if (yes) {
            clip(a, m, 80, "demande_oui", "initiator", 100, (byte) 1, 0, 0);
            clip(a, f, 80, "demande_oui", "partner", 100, (byte) 1, 0, 0);
            bubble(a, f, 85, 1, 30);
            cue(a, 120, f, (byte) 2, 0, 0);
            react(a, 128, "applaudir");
            List<TownScenes.Cast> w = watchers(a);
            if (!w.isEmpty()) bubble(a, pick(a, w), 132, 3, 40);
            return 190;
        }
        clip(a, m, 80, "demande_non", "initiator", 56, (byte) 1, 0, 0);
        clip(a, f, 80, "demande_non", "partner", 56, (byte) 1, 0, 0);
        bubble(a, f, 85, 2, 30);
        clip(a, m, 136, "faire_le_mort", "initiator", 80, (byte) 8, 8, 0);
        clip(a, m, 216, "faire_le_mort_sortie", "initiator", 14, (byte) 1, 0, 0);
        bubble(a, m, 140, 4, 40);
        react(a, 100, "hausser_epaules", "facepalm");
        return 236;
    }

    // ==== accueil / adieux ====
    private static int sAccueil(TownScenes.Active a, List<TownScenes.Cast> act) {
        // Guests are guest figures or imposed-slot figures; the rest are hosts.
        List<TownScenes.Cast> guests = new ArrayList<>(), hosts = new ArrayList<>();
        for (TownScenes.Cast c : act)
            (TownFigure.isGuest(c.f.id) || c.want == W_IMPOSED
                    ? guests : hosts).add(c);
        // Without guests, nothing plays.
        if (guests.isEmpty()) return 0;
        // the first guest greets, the crier announces, the other hosts applaud
        TownScenes.Cast em = guests.get(0);
        up(a, em, 10, "saluer");
        act(a, em, 46, (byte) 71, 60, 0);
        bubble(a, em, 70, 1, 50);
        // Guests 2 and 3 use activity 73, later ones 71.
        for (int k = 1; k < guests.size(); k++) act(a, guests.get(k),
                0, k <= 2 ? (byte) 73 : (byte) 71, 150, 0);
        for (TownScenes.Cast h : hosts) {
            // A crier host (metier 7) announces; the other hosts applaud.
            if (h.f.metier == 7) {
                act(a, h, 0, (byte) 10, 60, 1); bubble(a, h, 20, 0, 60);
            } else clip(a, h, 60, "applaudir", "initiator", 42, (byte) 1, 0, 0);
        }
        if (!hosts.isEmpty()) bubble(a, hosts.get(hosts.size() - 1), 110, 2, 40);
        return 160;
    }

    private static int sAdieux(TownScenes.Active a, List<TownScenes.Cast> act) {
        List<TownScenes.Cast> guests = new ArrayList<>(), hosts = new ArrayList<>();
        for (TownScenes.Cast c : act)
            (TownFigure.isGuest(c.f.id) || c.want == W_IMPOSED
                    ? guests : hosts).add(c);
        if (guests.isEmpty()) return 0;
        // Each guest waves and then salutes.
        for (TownScenes.Cast g : guests) {
            act(a, g, 10, (byte) 76, 80, 0);
            up(a, g, 90, "saluer");
        }
        // Hosts wave 30 ticks longer than the guests.
        for (TownScenes.Cast h : hosts) act(a, h, 10, (byte) 76, 110, 0);
        if (!hosts.isEmpty()) bubble(a, hosts.get(0), 15, 0, 40);
        bubble(a, guests.get(0), 45, 1, 40);
        if (hosts.size() > 1) bubble(a, hosts.get(1), 80, 2, 40);
        return 140;
    }

    // ==== caravane ====
    private static int sCaravane(TownScenes.Active a, List<TownScenes.Cast> act) {
        TownScenes.Cast lead = null;
        List<TownScenes.Cast> kids = new ArrayList<>();
        // Children are told apart by want; the first other actor leads.
        for (TownScenes.Cast c : act) {
            if (c.want == W_CHILD) kids.add(c);
            else if (lead == null) lead = c;
            else act(a, c, 0, (byte) 66, 130, 0);
        }
        // Without a lead, nothing plays.
        if (lead == null) return 0;
        act(a, lead, 0, (byte) 66, 130, 0);
        bubble(a, lead, 50, 2, 50);
        if (!kids.isEmpty()) {
            bubble(a, kids.get(0), 0, 0, 30);
            if (kids.size() > 1) bubble(a, kids.get(1), 30, 1, 40);
            for (TownScenes.Cast k : kids) {
                clip(a, k, 10, "applaudir", "initiator", 42, (byte) 1, 0, 0);
                up(a, k, 60, "rire");
            }
            bubble(a, lead, 90, 3, 40);
        }
        return 140;
    }

    // ==== grosse prise ====
    private static int sGrossePrise(TownScenes.Active a, List<TownScenes.Cast> act) {
        TownScenes.Cast fisher = null;
        List<TownScenes.Cast> crowd = new ArrayList<>();
        for (TownScenes.Cast c : act) {
            if (c.want == W_FISHER) fisher = c;
            else crowd.add(c);
        }
        if (fisher == null || crowd.isEmpty()) return 0;
        TownScenes.Cast kid = null;
        for (TownScenes.Cast c : crowd) if (c.child) { kid = c; break; }
        // The struggle lasts 200 to 280 ticks.
        int fight = 200 + a.rnd.nextInt(81);
        act(a, fisher, -40, (byte) 45, 40, 0);
        act(a, fisher, 0, (byte) 49, fight, 0);
        cue(a, 0, fisher, (byte) 1, GRO_SND_GASP, 0);
        bubble(a, fisher, 2, 0, 45);
        bubble(a, fisher, fight / 2 + 10, a.rnd.nextBoolean() ? 4 : 3, 40);
        int k = 0;
        for (TownScenes.Cast c : crowd) { // the crowd turns to the fisher, staggered
            // The crowd turns in a wave of 0, 6 and 12 ticks.
            int d = (k++ % 3) * 6;
            cue(a, 8 + d, c, (byte) 3, fisher.f.id,
                    Math.min(127, (fight + 170) / 5));
            up(a, c, 12 + d, "montrer");
            // The crowd holds until the catch, shortened by the stagger.
            act(a, c, 40 + d, c == kid ? (byte) 51 : (byte) 44,
                    fight - 40 - d, 0);
        }
        bubble(a, crowd.get(0), 14, 1, 35);
        if (crowd.size() > 1) bubble(a, crowd.get(1), 60, 2, 40);
        bubble(a, crowd.get(crowd.size() - 1), fight - 50, 3, 30);
        cue(a, 50, null, (byte) 1, GRO_SND_CHEER, 0);
        // The catch falls at the end of the struggle.
        int l = fight; // the catch
        act(a, fisher, l, (byte) 50, 180, 0);
        cue(a, l, fisher, (byte) 2, GRO_FX_CONFETTI, 0);
        cue(a, l, null, (byte) 1, GRO_SND_CHEER, 0);
        bubble(a, fisher, l + 4, 5, 50);
        k = 0;
        for (TownScenes.Cast c : crowd) {
            // The kid jumps at the catch while the others applaud.
            if (c == kid) act(a, c, l, (byte) 51, 60, 0);
            else clip(a, c, l + 2 + (k % 3) * 4, "applaudir", "initiator", 42, (byte) 44, 0, 0);
            k++;
        }
        cue(a, l + 6, null, (byte) 1, GRO_SND_CLAP, 0);
        bubble(a, crowd.size() > 1 ? crowd.get(1) : crowd.get(0), l + 24,
                a.rnd.nextBoolean() ? 6 : 12, 40);
        if (kid != null) bubble(a, kid, l + 44, 8, 40);
        // The praise follows 76 ticks after the catch.
        int p = l + 76;
        bubble(a, crowd.get(crowd.size() - 1), p, 7, 35);
        for (TownScenes.Cast c : crowd) up(a, c, p + 18, "pouce_leve");
        cue(a, p + 30, fisher, (byte) 2, GRO_FX_FLASH, 0);
        bubble(a, fisher, p + 48, a.rnd.nextBoolean() ? 10 : 13, 55);
        bubble(a, pick(a, crowd), p + 80, a.rnd.nextBoolean() ? 9 : 11, 40);
        for (TownScenes.Cast c : crowd) up(a, c, p + 82, "rire");
        // The scene lasts 186 ticks past the catch.
        return l + 186;
    }

    // ==== noce ====
    private static boolean noce(Ctx x, TownScenes.Active a, int anchorCell, byte yaw) {
        // Both spouses must be imposed.
        if (x.imposed == null || x.imposed.size() < 2) { x.fail(4, "acteurs : il faut les deux maries"); return false; }
        List<int[]> anchors = new ArrayList<>(2);
        // A caller's cell goes first, with its own yaw.
        if (anchorCell >= 0 && x.g.walkable(anchorCell)) anchors.add(new int[]{anchorCell, yaw & 0xff});
        // Up to two open spots, preferring the front of kind-7 POIs.
        anchors.addAll(openAnchors(x, 2, (byte) 7));
        for (int[] an : anchors) {
            double ox = cxOf(x.g, an[0]), oz = czOf(x.g, an[0]);
            for (int t = 0; t < 4; t++) {
                // Each anchor tries the four cardinal turns.
                float th = an[1] * 360f / 256f + t * 90;
                if (nocePlaces(x, a, ox, oz, th) && finish(x, a)) {
                    onlookers(x, a, 2, 4.0);
                    return true;
                }
            }
        }
        return false;
    }

    /** The couple side by side at the start of a flat lane they walk down,
     *  the officiant beside them, and two rows of guests along the lane. */
    private static boolean nocePlaces(Ctx x, TownScenes.Active a,
                                      double ox, double oz, float th) {
        a.cast.clear();
        int ref = ref(x, ox, oz);
        if (ref == Integer.MIN_VALUE) { x.fail(3, "place : sol pas praticable devant la chapelle / le mat"); return false; }
        // The couple's walk down the lane.
        double walk = TownSceneCatalog.px(140.0, false);
        double lat = 0.36;
        // The lane covers the walk plus a block.
        if (!strip(x, ox, oz, th, 0, -0.5, walk + 1.0, ref, 4)) {
            x.fail(3, "place : pas d'allee plate et libre d'environ 9 blocs pour la sortie des maries");
            return false;
        }
        setAnchor(x, a, ox, oz, th);
        for (int k = 0; k < 2; k++) {
            // The spouses stand 0.36 to each side of the lane's axis.
            double l = k == 0 ? lat : -lat;
            TownScenes.Cast c = slot(x, a, rx(ox, th, l, 0), rz(oz, th, l, 0), th,
                    W_IMPOSED, "invite", true, false, ref, 4, 0);
            if (c == null) { x.fail(3, "place : pas de place pour les maries"); return false; }
            // Each spouse ends at the far end of the walk.
            c.finalCell = cellOf(x.g, rx(ox, th, l, walk), rz(oz, th, l, walk));
        }
        // The officiant stands 1.7 to the side, 0.4 ahead, facing the lane.
        if (slot(x, a, rx(ox, th, 1.7, 0.4), rz(oz, th, 1.7, 0.4),
                th + 90, W_MONK, "initiator", true, false, ref, 10, 0) == null) {
            x.fail(3, "place : pas de place pour l'officiant"); return false;
        }
        for (int j = 0; j < 3; j++) {
            // Guest pairs at 1.6, 3.1 and 4.6 ahead, 1.5 to each side; all are optional.
            double f = 1.6 + j * 1.5;
            slot(x, a, rx(ox, th, 1.5, f), rz(oz, th, 1.5, f), th + 90, W_ADULT,
                    "initiator", false, false, ref, 10, 0);
            slot(x, a, rx(ox, th, -1.5, f), rz(oz, th, -1.5, f), th - 90, W_ADULT,
                    "initiator", false, false, ref, 10, 0);
        }
        return true;
    }

    /** Guests sit, the officiant speaks, the couple exchange vows, then walk
     *  out under confetti while the guests applaud. */
    private static int sNoce(TownScenes.Active a, List<TownScenes.Cast> act) {
        TownScenes.Cast p = null, q = null, monk = null;
        List<TownScenes.Cast> guests = new ArrayList<>();
        for (TownScenes.Cast c : act) {
            // The first two "invite" slots are the couple.
            if ("invite".equals(c.role)) { if (p == null) p = c; else if (q == null) q = c; }
            else if (c.want == W_MONK) monk = c;
            else if (!c.onlooker) guests.add(c);
        }
        if (p == null || q == null) return 0;
        // A missing officiant is skipped by the null checks.
        up(a, monk, 0, "saluer");
        bubble(a, monk, 5, 0, 60);
        for (TownScenes.Cast g : guests) {
            clip(a, g, 0, "tailleur", "initiator", 160, (byte) 8, 0, 0);
            clip(a, g, 160, "tailleur_sortie", "initiator", TownSceneCatalog.duration("tailleur_sortie"),
                    (byte) 1, 0, 0);
        }
        up(a, p, 55, "coeur_mains"); bubble(a, p, 58, 1, 40);
        up(a, q, 95, "coeur_mains"); bubble(a, q, 98, 1, 40);
        up(a, monk, 135, "saluer");
        bubble(a, monk, 138, 2, 50);
        cue(a, 140, null, (byte) 1, NOC_SND_BELL, 0);
        cue(a, 145, p, (byte) 2, 0, 0);
        cue(a, 150, q, (byte) 2, 0, 0);
        int out = 180; // the walk out
        clip(a, p, out, "haie_honneur", "invite", 196, (byte) 1, 2, 0);
        clip(a, q, out, "haie_honneur", "invite", 196, (byte) 1, 2, 0);
        // The confetti alternates every 20 ticks: the first spouse at 195, 235, 275 and 315, the
        // second at 215, 255, 295 and 335.
        for (int k = 0; k < 4; k++) {
            cue(a, out + 15 + k * 40, p, (byte) 2, 8, 0);
            cue(a, out + 35 + k * 40, q, (byte) 2, 8, 0);
        }
        int k = 0;
        for (TownScenes.Cast g : guests) up(a, g, out + 4 + (k++ % 3) * 5, "applaudir");
        if (!guests.isEmpty()) {
            bubble(a, guests.get(0), out + 20, 3, 40);
            cue(a, out + 20, null, (byte) 1, NOC_SND_CHEER, 0);
            if (guests.size() > 1) bubble(a, guests.get(guests.size() - 1), out + 90, 4, 40);
        }
        up(a, monk, out + 40, "applaudir");
        react(a, out + 10, "applaudir", "coeur_mains");
        // The walk lasts 196 ticks; the scene ends at 380.
        return out + 200;
    }

    /** What follows a scene's end for some kinds. Nothing while the village is hidden. */
    static void after(TownState s, TownScenes.Book bk, TownScenes.Active a, long now) {
        // While the village is hidden, nothing follows.
        if (TownSim.hiddenNow(s, now)) return;
        switch (a.kind) {
            case 8 -> { // the drunk staggers home slowly and stays tipsy for a while
                // The drunk is the first cast member.
                TownScenes.Cast d = a.cast.isEmpty() ? null : a.cast.get(0);
                if (d == null || !d.f.outside()) return;
                d.released = true;
                // Tipsy for 1200 ticks after the scene.
                bk.tipsy.put(d.f, now + 1200L);
                // The slow speed applies only to this walk home; it is reset just after.
                d.f.nextSpeed = 5;
                TownSim.goHome(s, d.f, now);
                d.f.nextSpeed = 0;
            }
            case 9 -> { // good news: the actors head to the tavern
                // Only the good news sends the actors off.
                if (a.variant != 1) return;
                for (TownScenes.Cast c : a.cast)
                    if (!c.onlooker) TownSim.toPoi(s, c.f, (byte) 4, (byte) 10, 300, 900, now);
            }
            case 11 -> { // the relieved guard goes home
                TownScenes.Cast down = a.cast.isEmpty() ? null : a.cast.get(0);
                if (down != null && down.f.outside()) {
                    down.released = true;
                    TownSim.goHome(s, down.f, now);
                }
            }
            case 12 -> { // a refused suitor goes drinking
                if (a.variant != 1 || a.cast.isEmpty()) return;
                TownScenes.Cast m = a.cast.get(0);
                // The jilted mark lasts 12000 ticks and triples the weight of kind 8 in tryStage.
                if (TownSim.toPoi(s, m.f, (byte) 4, (byte) 8, 600, 1200, now)) {
                    bk.jiltedFig = m.f.id;
                    bk.jiltedUntil = now + 12000L;
                }
            }
            case 17 -> {
                // Fishers only go when a kind-8 POI exists.
                if (s.grid.count((byte) 8) == 0) return;
                for (TownScenes.Cast c : a.cast)
                    if (c.want == W_FISHER && c.f.outside())
                        TownSim.toPoi(s, c.f, (byte) 8, (byte) 48, 300, 700, now);
            }
            case 48, 49, 50, 51, 52, 53, 54, 55 -> TownGarrisonScenes.after(s, bk, a, now);
            default -> { }
        }
    }
}
