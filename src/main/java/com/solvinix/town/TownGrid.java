/*
 * Builds a walk plan on a square grid of columns centred on a town point. Each column holds up to
 * four candidate floor heights with flags, filled in elsewhere, and build() picks one per column
 * by a flood fill from near the centre. It then derives per-cell flags, a distance to the street,
 * rim cells sampled by sector, and a capped list of points of interest with the cells walkers
 * stand on. Callers fill the candidate and raw POI arrays and then call build(); complete()
 * reports when every column inside the disc has been scanned. A rebuild that changes the plan hash
 * gets a new version and clears the path and failure caches. The flood-fill, queue and POI staging
 * scratch arrays are static and reused by all grids, and overlay POIs are applied again on top of
 * the base list after each build.
 */
package com.solvinix.town;

import com.solvinix.network.town.BourgPlanPacket;
import com.solvinix.town.sim.WalkGrid;

import it.unimi.dsi.fastutil.ints.Int2IntOpenHashMap;
import it.unimi.dsi.fastutil.ints.IntArrayFIFOQueue;
import it.unimi.dsi.fastutil.longs.Long2LongOpenHashMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Grille 2-D autour d’un bourg : candidats de marche par colonne, sol retenu, rues, bords et
 * points d’intérêt.
 */
final class TownGrid {

    /**
     * Each column has at most K candidate slots, stored at index c*K + k.
     */
    static final int K = 4;
    static final int NONE = Integer.MIN_VALUE;

    /** Hauteurs en seizièmes de bloc. */
    static final int STEP16 = 18;
    static final int STEP_FLAT16 = 10;
    static final int CLIMB_COST = 10;
    /** Tolérance d'accostage au poste de travail, en seizièmes de bloc. */
    static final int WORK_TOL16 = 16;

    /**
     * Per-candidate flags in candFlags. C_FORBID and C_DEEP make a candidate unusable, and
     * C_AVOID_AROUND blocks its whole 3×3 neighbourhood. C_COVERED counts toward the three-cell
     * covered run in build, and C_DOOR resets that run.
     */
    static final byte C_FORBID = 1;
    static final byte C_RAIL = 1 << 1;
    static final byte C_COVERED = 1 << 2;
    static final byte C_DEEP = 1 << 3;
    static final byte C_AVOID_AROUND = 1 << 4;
    /** Case de porte. */
    static final byte C_DOOR = 1 << 5;
    /** Sol de rue. */
    static final byte C_STREET = 1 << 6;
    /** Couvert vegetal. */
    static final byte C_FLORA = (byte) 0x80;

    /** Sol effectivement marchable (sélectionné). */
    static final byte F_WALK = 1;
    /** Sol de rail. */
    static final byte F_RAIL = 1 << 1;
    /** Sol étroit : aucun voisin marchable sur l'un des deux axes. */
    static final byte F_NARROW = 1 << 2;
    /** Sol sous un toit. */
    static final byte F_COVERED = 1 << 3;
    /**
     * Set on walkable cells whose squared distance from the centre is at least (r-2)². For
     * example, with r=20 that means 324 or more, roughly the outer two rings of the disc.
     */
    static final byte F_EDGE = 1 << 4;
    /** Sol de rue. */
    static final byte F_STREET = 1 << 5;
    /** Parcelle de jardin : au moins 3 cases vegetales dans le 3×3, hors rue. */
    static final byte F_GARDEN = (byte) (1 << 6);
    /** Perron : case marchable decouverte au seuil d'une porte. */
    static final byte F_DOORSTEP = (byte) (1 << 7);
    /**
     * candCount value for a column not yet scanned. Loops over k < candCount run zero times for
     * it, and build counts such columns inside the disc into unknownInCircle.
     */
    static final byte UNKNOWN = -1;

    /**
     * Radius in cells. n = 2r+1 is the side of the square and cells = n². A cell index is c = i +
     * j·n, with the centre at i = j = r.
     */
    final int r;
    final int n;
    final int cells;

    /**
     * World block coordinates of the centre cell. oy also sets the height window and the height
     * target of the start search.
     */
    final int ox;
    final int oy;
    final int oz;

    /**
     * Candidates are usable only between yMin*16 and (yMax+1)*16 sixteenths, which is 16 blocks
     * below oy up to 25 blocks above it.
     */
    final int yMin;
    final int yMax;

    /**
     * Candidate standing heights in sixteenths and their flags, at c*K + k for k below
     * candCount[c]. These arrays are filled outside this class.
     */
    final short[] candY16;
    final byte[] candFlags;
    final byte[] candCount;

    /**
     * Raw block data per cell, filled elsewhere. A nonzero poiType marks a block of that type at
     * height poiY with facing poiFacing; 0 means no block.
     */
    final byte[] poiType;
    final short[] poiY;
    final byte[] poiFacing;
    /**
     * Neighbourhood hint bits read by derive, cellPlaces, bankWater and seatBench. Bit 0x80 marks
     * a seat bench.
     */
    final byte[] aux;

    /**
     * Selected standing height per cell in sixteenths, or NONE where the cell is not walkable.
     * Every build rewrites it.
     */
    final int[] stand16;
    final byte[] cellFlags;

    /** Distance (cases) à la rue la plus proche ; -1 hors desserte. */
    final byte[] streetDist;
    /**
     * Walkable street cells in the whole grid, and the size of the street component joined to the
     * seed picked by desserte.
     */
    int streetCells = 0;
    int bannerStreetCells = 0;

    /**
     * Number of cells selected by the last build, and columns inside the disc still UNKNOWN at
     * that build.
     */
    int walkable = 0;
    int unknownInCircle = 0;

    /**
     * Static counter shared by every grid, so version values never repeat across instances.
     * version takes a fresh value at construction and after each build that changes the plan.
     */
    private static long versions = 1L;
    long version;
    boolean built;

    // Points d’intérêt interprétés (cellules sélectionnées).
    int poiCount = 0;
    /**
     * Final POI list of poiCount entries. poiCell holds the work cell a walker stands on and
     * poiSrc the block's own cell; all four arrays double together in addPoi.
     */
    int[] poiCell = new int[64];
    byte[] poiKind = new byte[64];
    /** Orientation du POI (0..255). */
    byte[] poiYaw = new byte[64];
    /** Cellule du bloc d’origine du POI. */
    int[] poiSrc = new int[64];

    /** POI écartés par les plafonds, renvoyés avec le plan. */
    static final int SKIP_MAX = 1024;
    /**
     * POIs refused by the caps, in parallel arrays that start empty and grow in skip up to
     * SKIP_MAX.
     */
    int skipCount = 0;
    private int[] skipCell = new int[0];
    private byte[] skipKind = new byte[0];
    private short[] skipY = new short[0];

    /**
     * Per-kind counts for kinds 0..47. They include every candidate found, even those later
     * skipped by caps, plus the overlay entries.
     */
    final int[] poiTotals = new int[48];

    /**
     * Rim cells are bucketed into 32 angular sectors with at most 8 kept per sector, so edges
     * holds at most 256 cell indices.
     */
    static final int EDGE_SECTORS = 32;
    static final int EDGE_PER_SECTOR = 8;
    int edgeCount = 0;
    /**
     * Sector s owns edges[edgeStart[s] .. edgeStart[s+1]). The extra slot edgeStart[32] equals
     * edgeCount, so the last sector also has an end bound.
     */
    final int[] edges = new int[EDGE_SECTORS * EDGE_PER_SECTOR];
    final int[] edgeStart = new int[EDGE_SECTORS + 1];

    /** Case amorce du remplissage. */
    int startCell = -1;

    /**
     * Allocates every per-cell array for the given centre and radius. candCount starts UNKNOWN,
     * stand16 starts NONE and streetDist starts -1, so there is no plan until build() runs.
     */
    TownGrid(int ox, int oy, int oz, int r) {
        this.ox = ox;
        this.oy = oy;
        this.oz = oz;
        this.r = r;
        this.n = 2 * r + 1;
        this.cells = n * n;
        this.version = versions++;

        this.yMin = oy - 16;
        this.yMax = oy + 24;

        candY16 = new short[cells * K];
        candFlags = new byte[cells * K];
        candCount = new byte[cells];
        java.util.Arrays.fill(candCount, UNKNOWN);

        poiType = new byte[cells];
        poiY = new short[cells];
        poiFacing = new byte[cells];
        aux = new byte[cells];

        stand16 = new int[cells];
        java.util.Arrays.fill(stand16, NONE);
        cellFlags = new byte[cells];
        streetDist = new byte[cells];
        java.util.Arrays.fill(streetDist, (byte) -1);
    }

    /**
     * Maps an index back to world x through column i = c % n, shifted by -r. With r=20 (n=41), c=0
     * gives ox-20.
     */
    int cellX(int c) {
        return ox + (c % n) - r;
    }

    int cellZ(int c) {
        return oz + (c / n) - r;
    }

    /**
     * Inverse of cellX and cellZ. It returns -1 outside the square, for example at wx = ox + r +
     * 1.
     */
    int cellAt(int wx, int wz) {
        int i = (wx - ox) + r;
        int j = (wz - oz) + r;
        if (i < 0 || j < 0 || i >= n || j >= n) return -1;
        return i + j * n;
    }

    /**
     * Disc test on offsets from the centre, with the boundary included; the corners of the square
     * lie outside.
     */
    boolean inCircle(int c) {
        int dx = (c % n) - r;
        int dz = (c / n) - r;
        return dx * dx + dz * dz <= r * r;
    }

    /**
     * True only after a build in which no column inside the disc was still UNKNOWN.
     */
    boolean complete() {
        return built && unknownInCircle == 0;
    }

    boolean walkable(int c) {
        return c >= 0 && c < cells && (cellFlags[c] & F_WALK) != 0;
    }

    /**
     * Converts sixteenths to blocks, for example 1048 to 65.5. A non-walkable cell yields NONE/16,
     * a large negative number.
     */
    double standY(int c) {
        return stand16[c] / 16.0;
    }

    /** Convertit un cap en degrés en octet (256 pas par tour). */
    static byte yawByte(float yawDeg) {
        // Folds the angle into [0,360) and scales it to 256 steps. For example, -90° becomes 270°
        // and then 192, and 359.9° rounds to 256, which wraps to byte 0.
        float y = yawDeg % 360f;
        if (y < 0f) y += 360f;
        return (byte) Math.round(y / 360f * 256f);
    }

    /** Cap (degrés, repère Minecraft) d'un vecteur horizontal. */
    static float yawTowards(double fx, double fz, double tx, double tz) {
        // Yaw 0 faces +z and 90 faces -x. A target one block toward +x gives atan2(-1, 0) = -90°.
        return (float) Math.toDegrees(Math.atan2(-(tx - fx), tz - fz));
    }

    /**
     * Static scratch that grows to the largest grid seen. Inside build it holds the chosen
     * candidate per cell, with -1 meaning unreached.
     */
    private static int[] parentCand = new int[0];
    /** Nombre de cases couvertes traversées depuis la dernière case à ciel ouvert. */
    private static int[] skyDist = new int[0];
    /**
     * Static FIFO for the flood fill in build.
     */
    private static final IntArrayFIFOQueue QUEUE = new IntArrayFIFOQueue();

    /**
     * Reconstruit le plan. Retourne {@code true} si le plan a changé.
     */
    boolean build() {
        // The scratch arrays may be larger than this grid, so only the first cells entries are
        // reset.
        if (parentCand.length < cells) {
            parentCand = new int[cells];
            skyDist = new int[cells];
        }
        int[] chosen = parentCand;
        java.util.Arrays.fill(chosen, 0, cells, -1);
        java.util.Arrays.fill(skyDist, 0, cells, Integer.MAX_VALUE);

        // The previous count and hash are taken before anything is cleared, so the end of build
        // can tell whether the plan really changed.
        int prevWalk = walkable;
        long prevHash = planHash();

        java.util.Arrays.fill(stand16, NONE);
        java.util.Arrays.fill(cellFlags, (byte) 0);
        walkable = 0;
        poiCount = 0;
        skipCount = 0;
        edgeCount = 0;
        java.util.Arrays.fill(poiTotals, 0);

        // A candidate with C_AVOID_AROUND marks the 3×3 block around its column, clipped at the
        // border, as unusable for every candidate. UNKNOWN columns have cnt -1 and add nothing.
        boolean[] avoid = new boolean[cells];
        for (int c = 0; c < cells; c++) {
            int cnt = candCount[c];
            for (int k = 0; k < cnt; k++) {
                if ((candFlags[c * K + k] & C_AVOID_AROUND) != 0) {
                    int ci = c % n, cj = c / n;
                    for (int dj = -1; dj <= 1; dj++) {
                        for (int di = -1; di <= 1; di++) {
                            int i = ci + di, j = cj + dj;
                            if (i >= 0 && j >= 0 && i < n && j < n) avoid[i + j * n] = true;
                        }
                    }
                }
            }
        }

        // The start is the best usable candidate in the 7×7 square round the centre, within 40
        // sixteenths (2.5 blocks) of oy. The indexes stay in the grid only when r is at least 3.
        int bestC = -1, bestK = -1, bestScore = Integer.MAX_VALUE;
        int target16 = oy * 16;
        for (int dj = -3; dj <= 3; dj++) {
            for (int di = -3; di <= 3; di++) {
                int c = r + di + (r + dj) * n;
                int cnt = candCount[c];
                for (int k = 0; k < cnt; k++) {
                    if (!usable(c, k, avoid)) continue;
                    int dy = Math.abs(candY16[c * K + k] - target16);
                    if (dy > 40) continue;
                    // The score is the height gap plus 8 per squared cell distance. For example,
                    // dy 8 at offset (1,2) scores 8 + 5·8 = 48 and loses to dy 20 at the centre,
                    // which scores 20. On equal scores the first one found is kept.
                    int score = dy + (di * di + dj * dj) * 8;
                    if (score < bestScore) {
                        bestScore = score;
                        bestC = c;
                        bestK = k;
                    }
                }
            }
        }
        // Stays -1 when no candidate qualifies; the fill is then skipped and the plan is empty.
        startCell = bestC;

        if (bestC >= 0) {
            QUEUE.clear();
            chosen[bestC] = bestK;
            // A covered start that is not a door counts as the first cell of a covered run; open
            // ground or a door starts at 0.
            skyDist[bestC] = (candFlags[bestC * K + bestK] & (C_COVERED | C_DOOR)) == C_COVERED ? 1 : 0;
            QUEUE.enqueue(bestC);
            while (!QUEUE.isEmpty()) {
                int c = QUEUE.dequeueInt();
                int h = candY16[c * K + chosen[c]];
                int ci = c % n, cj = c / n;
                for (int d = 0; d < 4; d++) {
                    int i = ci + (d == 0 ? 1 : d == 1 ? -1 : 0);
                    int j = cj + (d == 2 ? 1 : d == 3 ? -1 : 0);
                    if (i < 0 || j < 0 || i >= n || j >= n) continue;
                    int nc = i + j * n;
                    // Each cell is claimed once, by whichever neighbour reaches it first in BFS
                    // order, and only inside the disc.
                    if (chosen[nc] >= 0 || !inCircle(nc)) continue;
                    // Takes the neighbour's usable candidate closest in height to this cell;
                    // bestDy 19 admits a gap of at most 18 (STEP16). If that candidate is covered
                    // and would overrun the limit, the column is not claimed from here, even when
                    // it has an open candidate. A later neighbour with a shorter run can still
                    // reach it.
                    int best = -1, bestDy = 19;
                    int cnt = candCount[nc];
                    for (int k = 0; k < cnt; k++) {
                        if (!usable(nc, k, avoid)) continue;
                        int dy = Math.abs(candY16[nc * K + k] - h);
                        if (dy < bestDy) {
                            bestDy = dy;
                            best = k;
                        }
                    }
                    if (best >= 0) {
                        boolean covered = (candFlags[nc * K + best] & C_COVERED) != 0;
                        // Au plus 3 cases couvertes d'affilée depuis le ciel ouvert.
                        int sd = covered ? skyDist[c] + 1 : 0;
                        // Example: open, covered(1), covered(2), covered(3) all pass, but a fourth
                        // covered cell would get 4 and is refused. A door inside the limit is
                        // accepted with its count reset to 0, so the covered stretch past it may
                        // again run three deep.
                        if (sd <= 3) {
                            if ((candFlags[nc * K + best] & C_DOOR) != 0) sd = 0; // une porte remet le compte à zéro
                            chosen[nc] = best;
                            skyDist[nc] = sd;
                            QUEUE.enqueue(nc);
                        }
                    }
                }
            }
        }

        // Copies the chosen heights into stand16 and maps candidate flags to cell flags. C_FLORA
        // and C_DOOR stay on the candidate and are read later through chosenFlags.
        for (int c = 0; c < cells; c++) {
            if (chosen[c] < 0) continue;
            int k = chosen[c];
            stand16[c] = candY16[c * K + k];
            byte f = F_WALK;
            if ((candFlags[c * K + k] & C_RAIL) != 0) f |= F_RAIL;
            if ((candFlags[c * K + k] & C_COVERED) != 0) f |= F_COVERED;
            if ((candFlags[c * K + k] & C_STREET) != 0) f |= F_STREET;
            cellFlags[c] = f;
            walkable++;
        }
        // This is a separate pass because the narrow test reads neighbours' F_WALK, which must all
        // be set first.
        for (int c = 0; c < cells; c++) {
            if ((cellFlags[c] & F_WALK) == 0) continue;
            int ci = c % n, cj = c / n;
            boolean e = ci + 1 < n && walkable(c + 1);
            boolean w = ci > 0 && walkable(c - 1);
            boolean s = cj + 1 < n && walkable(c + n);
            boolean no = cj > 0 && walkable(c - n);
            if ((!e && !w) || (!s && !no)) cellFlags[c] |= F_NARROW;
            int dx = ci - r, dz = cj - r;
            if (dx * dx + dz * dz >= (r - 2) * (r - 2)) cellFlags[c] |= F_EDGE;
        }
        // These steps need the final F_WALK, F_STREET, F_COVERED and stand16. collectPois runs
        // after them because workCell and cellPlaces read those cell flags.
        gardensAndDoorsteps(chosen);
        desserte();

        // Depends only on candCount, not on the fill, so columns cut off from the start still
        // count once they are scanned.
        int unknown = 0;
        for (int c = 0; c < cells; c++) {
            if (candCount[c] == UNKNOWN && inCircle(c)) unknown++;
        }
        unknownInCircle = unknown;

        collectEdges();
        collectPois();
        built = true;

        // planHash covers only stand16 and cellFlags, so changes limited to POIs or aux do not
        // bump the version or clear the caches.
        boolean changed = prevWalk != walkable || prevHash != planHash();
        if (changed) {
            // Nouvelle version de plan : les chemins en cache sont périmés.
            version = versions++;
            clearPathCaches();
        }
        return changed;
    }

    /**
     * A candidate is refused if it is forbidden or deep, if its column is in the avoid zone, or if
     * it lies outside the yMin..yMax+1 window.
     */
    private boolean usable(int c, int k, boolean[] avoid) {
        byte f = candFlags[c * K + k];
        if ((f & (C_FORBID | C_DEEP)) != 0 || avoid[c]) return false;
        int y = candY16[c * K + k];
        return y >= yMin * 16 && y <= (yMax + 1) * 16;
    }

    /** Empreinte du plan (stand16 + cellFlags) pour détecter un changement réel. */
    private long planHash() {
        // Polynomial hash over cells in order: stand16 (7 for NONE) times 257, plus the
        // sign-extended flag byte.
        long h = 1125899906842597L;
        for (int c = 0; c < cells; c++) {
            h = 31L * h + (stand16[c] == NONE ? 7 : stand16[c]) * 257L + cellFlags[c];
        }
        return h;
    }

    /** Drapeaux du candidat retenu pour {@code c} ; 0 si aucun. */
    private byte chosenFlags(int[] chosen, int c) {
        // Unreached cells read as having no candidate flags.
        return chosen[c] < 0 ? 0 : candFlags[c * K + chosen[c]];
    }

    /**
     * Jardins : cases hors rue dont au moins 3 des 9 cases du 3×3 sont végétales. Perrons : cases
     * marchables découvertes, voisines d'une porte et à un cran de sa hauteur.
     */
    private void gardensAndDoorsteps(int[] chosen) {
        // The garden count includes the cell itself and uses C_FLORA from the chosen candidates,
        // not aux, and street cells never become gardens. For each walkable door cell, its
        // walkable, uncovered, non-door orthogonal neighbours within STEP16 of its height get
        // F_DOORSTEP.
        for (int c = 0; c < cells; c++) {
            if ((cellFlags[c] & F_WALK) == 0) continue;
            int ci = c % n, cj = c / n;
            if ((cellFlags[c] & F_STREET) == 0) {
                int flora = 0;
                for (int dj = -1; dj <= 1; dj++) {
                    for (int di = -1; di <= 1; di++) {
                        int i = ci + di, j = cj + dj;
                        if (i >= 0 && j >= 0 && i < n && j < n && (chosenFlags(chosen, i + j * n) & TownGrid.C_FLORA) != 0) {
                            flora++;
                        }
                    }
                }
                if (flora >= 3) cellFlags[c] |= F_GARDEN;
            }
            if ((chosenFlags(chosen, c) & C_DOOR) != 0) {
                for (int d = 0; d < 4; d++) {
                    int i = ci + (d == 0 ? 1 : d == 1 ? -1 : 0);
                    int j = cj + (d == 2 ? 1 : d == 3 ? -1 : 0);
                    if (i < 0 || j < 0 || i >= n || j >= n) continue;
                    int nc = i + j * n;
                    if ((cellFlags[nc] & F_WALK) != 0 && (cellFlags[nc] & F_COVERED) == 0
                            && (chosenFlags(chosen, nc) & C_DOOR) == 0
                            && Math.abs(stand16[nc] - stand16[c]) <= STEP16) {
                        cellFlags[nc] |= F_DOORSTEP;
                    }
                }
            }
        }
    }

    /**
     * Réseau de desserte : BFS (4-voisinage, ≤ 1 cran) depuis la case de rue la plus proche du
     * centre, d'abord le long de la rue connexe, puis jusqu'à 3 cases sur le sol marchable.
     */
    private void desserte() {
        // Everything is reset first, so a grid with no street ends with streetDist all -1 and both
        // counters at 0.
        java.util.Arrays.fill(streetDist, (byte) -1);
        streetCells = 0;
        bannerStreetCells = 0;
        for (int c = 0; c < cells; c++) {
            if ((cellFlags[c] & (F_STREET | F_WALK)) == (F_STREET | F_WALK)) streetCells++;
        }
        if (streetCells == 0) return;
        // rad limits the seed search to a 13×13 square round the centre; serve is the farthest
        // distance allowed off the street.
        int rad = 6;
        int serve = 3;
        int seed = -1;
        int bestD = Integer.MAX_VALUE;
        for (int dj = -rad; dj <= rad; dj++) {
            for (int di = -rad; di <= rad; di++) {
                int i = r + di, j = r + dj;
                if (i < 0 || j < 0 || i >= n || j >= n) continue;
                int c = i + j * n;
                if ((cellFlags[c] & (F_STREET | F_WALK)) != (F_STREET | F_WALK)) continue;
                int d = di * di + dj * dj;
                // Equal squared distances go to the lower index, so the seed is deterministic.
                if (d < bestD || d == bestD && c < seed) {
                    bestD = d;
                    seed = c;
                }
            }
        }
        // No street near the centre: streetDist stays -1 everywhere even though streetCells is
        // above 0.
        if (seed < 0) return;
        // One array serves both phases. Phase 1 fills q[0..tail) with the street component, and
        // phase 2 rescans from 0 and appends. streetDist is set before each enqueue, so no cell
        // enters twice and cells slots suffice.
        if (deQueue.length < cells) deQueue = new int[cells];
        int[] q = deQueue;
        int head = 0, tail = 0;
        q[tail++] = seed;
        streetDist[seed] = 0;
        // 1) composante connexe de la rue la plus proche du centre.
        while (head < tail) {
            int c = q[head++];
            int ci = c % n, cj = c / n;
            for (int d = 0; d < 4; d++) {
                int i = ci + (d == 0 ? 1 : d == 1 ? -1 : 0);
                int j = cj + (d == 2 ? 1 : d == 3 ? -1 : 0);
                if (i < 0 || j < 0 || i >= n || j >= n) continue;
                int nc = i + j * n;
                // Phase 1 follows only walkable street cells within one step of height, and all of
                // them get distance 0.
                if (streetDist[nc] >= 0 || (cellFlags[nc] & (F_STREET | F_WALK)) != (F_STREET | F_WALK)) continue;
                if (Math.abs(stand16[nc] - stand16[c]) > STEP16) continue;
                streetDist[nc] = 0;
                q[tail++] = nc;
            }
        }
        // Phase 1 enqueued exactly the connected street component, so tail is its size.
        bannerStreetCells = tail;
        // 2) propagation bornée, marche par marche, depuis toute la rue retenue.
        head = 0;
        // Restarting at head 0 makes every street cell of the component a source at distance 0.
        // BFS order yields step counts: a walkable cell two steps off the street gets 2, and cells
        // beyond serve stay -1.
        while (head < tail) {
            int c = q[head++];
            int dist = streetDist[c];
            if (dist >= serve) continue;
            int ci = c % n, cj = c / n;
            for (int d = 0; d < 4; d++) {
                int i = ci + (d == 0 ? 1 : d == 1 ? -1 : 0);
                int j = cj + (d == 2 ? 1 : d == 3 ? -1 : 0);
                if (i < 0 || j < 0 || i >= n || j >= n) continue;
                int nc = i + j * n;
                if (streetDist[nc] >= 0 || (cellFlags[nc] & F_WALK) == 0) continue;
                if (Math.abs(stand16[nc] - stand16[c]) > STEP16) continue;
                streetDist[nc] = (byte) (dist + 1);
                q[tail++] = nc;
            }
        }
    }

    /**
     * Static queue shared by all grids and grown to the largest cell count.
     */
    private static int[] deQueue = new int[0];

    /** Plafonds de POI : labours, portes, autres types, et total. */
    private static final int POI_CAP_FARMLAND = 48;
    /**
     * These caps are also sent with the plan in planPlaces, in the order farmland, door, other,
     * total.
     */
    private static final int POI_CAP_DOOR = 96;
    private static final int POI_CAP_OTHER = 32;
    private static final int POI_CAP_TOTAL = 512;

    /** Une porte est desservie si l'un de ses perrons est dans la desserte, ou, sans perron,
     *  si sa propre case l'est. */
    boolean doorServed(int c) {
        // The door cell itself must be walkable. If it has doorsteps, only they count: with
        // doorsteps at distances -1 and 2 it is served, but if none is served it is not, even when
        // the door cell is. A door with no doorstep uses its own streetDist.
        if (!walkable(c)) return false;
        int ci = c % n, cj = c / n;
        boolean step = false;
        for (int d = 0; d < 4; d++) {
            int i = ci + (d == 0 ? 1 : d == 1 ? -1 : 0);
            int j = cj + (d == 2 ? 1 : d == 3 ? -1 : 0);
            if (i < 0 || j < 0 || i >= n || j >= n) continue;
            int nc = i + j * n;
            if (!walkable(nc) || (cellFlags[nc] & TownGrid.F_DOORSTEP) == 0) continue;
            step = true;
            if (streetDist[nc] >= 0) return true;
        }
        // Sans perron (porte au sol), la case de porte compte elle-même.
        return !step && streetDist[c] >= 0;
    }

    /** Ligne diagnostic des rues : desserte, jardins et perrons. */
    String streetInfo() {
        // Doors here are walkable cells whose raw poiType is 1, not entries of the capped POI
        // list.
        int doors = 0, served = 0, gardens = 0, steps = 0;
        for (int c = 0; c < cells; c++) {
            if ((cellFlags[c] & F_GARDEN) != 0) gardens++;
            if ((cellFlags[c] & F_DOORSTEP) != 0) steps++;
            if (poiType[c] != 1 || !walkable(c)) continue;
            doors++;
            if (doorServed(c)) served++;
        }
        return "Rues : " + streetCells + " cases pavees, rue de la banniere " + bannerStreetCells
                + " cases ; portes desservies " + served + " / " + doors
                + " ; jardins " + gardens + ", perrons " + steps;
    }

    /** Cases de rue marchables, en bitset. */
    long[] streetBits() {
        // One bit per cell, at bit c&63 of word c>>6. For example, r=20 gives 1681 cells and 27
        // longs.
        long[] bits = new long[(cells + 63) >> 6];
        for (int c = 0; c < cells; c++) {
            if ((cellFlags[c] & (F_STREET | F_WALK)) == (F_STREET | F_WALK)) bits[c >> 6] |= 1L << (c & 63);
        }
        return bits;
    }

    /** Secteur angulaire (0..31) de la case {@code c} autour du centre. */
    private int sectorOf(int c) {
        // Takes the angle of (dx = i-r, dz = j-r), shifts it by π into 0..2π and cuts it into 32
        // slices. A cell due +x lands in 16; due -x gives 32, which floorMod wraps to 0.
        double a = Math.atan2(c / n - r, c % n - r);
        int s = (int) Math.floor((a + Math.PI) / (2 * Math.PI) * EDGE_SECTORS);
        return Math.floorMod(s, EDGE_SECTORS);
    }

    /**
     * Cases de bord par secteur : au plus {@link #EDGE_PER_SECTOR} par secteur, échantillonnées
     * à intervalle régulier.
     */
    private void collectEdges() {
        // Two passes over rim cells in index order: the first counts per sector, and the second
        // keeps every stride-th cell.
        int[] count = new int[EDGE_SECTORS];
        for (int c = 0; c < cells; c++) {
            if ((cellFlags[c] & F_EDGE) != 0) count[sectorOf(c)]++;
        }
        int[] seen = new int[EDGE_SECTORS];
        int[] kept = new int[EDGE_SECTORS];
        int[] tmp = new int[EDGE_SECTORS * EDGE_PER_SECTOR];
        for (int c = 0; c < cells; c++) {
            if ((cellFlags[c] & F_EDGE) == 0) continue;
            int s = sectorOf(c);
            // The stride is ceil(count/8). For example, 20 rim cells give stride 3 and keep the
            // cells seen at 0, 3, …, 18, which is 7 cells, so a sector may hold fewer than 8.
            int stride = Math.max(1, (count[s] + EDGE_PER_SECTOR - 1) / EDGE_PER_SECTOR);
            if (seen[s]++ % stride != 0 || kept[s] >= EDGE_PER_SECTOR) continue;
            tmp[s * EDGE_PER_SECTOR + kept[s]] = c;
            kept[s]++;
        }
        // Packs the per-sector slots of tmp into edges with no gaps and records each sector's
        // start.
        edgeCount = 0;
        for (int s = 0; s < EDGE_SECTORS; s++) {
            edgeStart[s] = edgeCount;
            for (int k = 0; k < kept[s]; k++) edges[edgeCount++] = tmp[s * EDGE_PER_SECTOR + k];
        }
        edgeStart[EDGE_SECTORS] = edgeCount;
    }

    /**
     * Case de bord côté {@code (dx, dz)} : le secteur non vide le plus proche par balayage
     * angulaire, puis une case de ce secteur choisie par {@code pick}.
     */
    int edgeToward(double dx, double dz, int pick) {
        // Returns -1 before any rim cell exists. The direction's sector uses the same formula as
        // sectorOf, so (1,0) maps to 16.
        if (edgeCount == 0) return -1;
        double a = Math.atan2(dz, dx);
        int want = Math.floorMod(
                (int) Math.floor((a + Math.PI) / (2 * Math.PI) * EDGE_SECTORS), EDGE_SECTORS);
        // Search order is want, want-1, want+1, want-2, and so on up to ±16, which covers all 32
        // sectors; the break at d=0 avoids testing want twice. pick selects within the sector
        // modulo its size, and floorMod makes negative picks work.
        for (int d = 0; d <= EDGE_SECTORS / 2; d++) {
            for (int sgn = -1; sgn <= 1; sgn += 2) {
                int s = Math.floorMod(want + d * sgn, EDGE_SECTORS);
                int from = edgeStart[s];
                int to = edgeStart[s + 1];
                if (to > from) return edges[from + Math.floorMod(pick, to - from)];
                if (d == 0) break;
            }
        }
        return edges[Math.floorMod(pick, edgeCount)];
    }

    private static int[] poiTmpCell = new int[0];

    private static int[] poiTmpWork = new int[0];
    private static byte[] poiTmpKind = new byte[0];

    /**
     * The path cache keeps at most 256 routes, dropping the least recently used. The failure maps
     * are wiped whole once either reaches 128 entries.
     */
    private static final int PATHS = 256;
    private static final int FAILS = 128;

    // 13 : labour, 1 : porte.
    private static int capOf(int kind) {
        // Per-kind cap before total sharing: 48 for farmland, 96 for doors and 32 for every other
        // kind.
        return kind == 13 ? POI_CAP_FARMLAND
                : kind == 1 ? POI_CAP_DOOR : POI_CAP_OTHER;
    }

    /**
     * Collecte les POI : blocs repérés ayant une case de travail, places dérivées
     * ({@link #cellPlaces}), puis plafonds par type et au total ; les POI écartés vont dans la
     * liste des reports.
     */
    private void collectPois() {
        // Staging is sized 2·cells because each cell yields at most one block POI and one derived
        // place.
        if (poiTmpCell.length < cells * 2) {
            poiTmpCell = new int[cells * 2];
            poiTmpWork = new int[cells * 2];
            poiTmpKind = new byte[cells * 2];
        }
        // The rail count is passed to derive for every block POI.
        int rails = 0;
        for (int c = 0; c < cells; c++) {
            if ((cellFlags[c] & F_RAIL) != 0) rails++;
        }
        int found = 0;
        // A block with no work cell is dropped outright, neither counted nor skipped. Benches must
        // also pass stairBenchOk. poiTotals counts every staged entry, including those the caps
        // later refuse.
        for (int c = 0; c < cells; c++) {
            byte t = poiType[c];
            if (t == 0) continue;
            int work = workCell(c, t);
            if (work < 0) continue;
            if (t == 9 && !stairBenchOk(c)) continue;
            byte kind = derive(c, t, rails);
            poiTotals[kind]++;
            poiTmpCell[found] = c;
            poiTmpWork[found] = work;
            poiTmpKind[found] = kind;
            found++;
        }
        // Derived places are appended after block POIs and compete with them for the same per-kind
        // quotas.
        found = cellPlaces(found);
        int[] seen = new int[48];
        int[] kept = new int[48];
        int[] cand = new int[48];
        for (int k = 0; k < found; k++) cand[poiTmpKind[k]]++;
        // Bancs assis candidats, pour répartir le quota des bancs entre assis et escaliers.
        int seatCand = 0;
        for (int k = 0; k < found; k++) {
            if (poiTmpKind[k] == 9 && seatBench(poiTmpCell[k])) seatCand++;
        }
        int seatSeen = 0;
        int stairSeen = 0;
        // Si la demande dépasse le total : les plus petits quotas passent d'abord, le reste à parts égales.
        int[] quota = new int[48];
        int demand = 0;
        int kinds = 0;
        // Quota is the cap limited by supply; for example, 100 doors found gives 96.
        for (int t = 0; t < quota.length; t++) {
            quota[t] = Math.min(capOf((byte) t), cand[t]);
            demand += quota[t];
            if (quota[t] > 0) kinds++;
        }
        // Fair sharing example: 14 other kinds at 32, doors at 96 and farmland at 48 demand 592.
        // Each round fixes the smallest quota not above left/kinds, and the 14 kinds at 32 are
        // fixed at share 32, leaving 64 for two kinds. Doors and farmland both exceed share 32, so
        // each gets 32, for a total of 512.
        if (demand > POI_CAP_TOTAL) {
            int left = POI_CAP_TOTAL;
            boolean[] done = new boolean[quota.length];
            for (int round = 0; round < quota.length && kinds > 0; round++) {
                int share = left / kinds--;
                int best = -1;
                for (int t = 0; t < quota.length; t++) {
                    if (!done[t] && quota[t] > 0 && quota[t] <= share
                            && (best < 0 || quota[t] < quota[best])) best = t;
                }
                if (best < 0) {
                    // kinds was already decremented in this round, so kinds+1 is the number still
                    // open. rest hands the remainder of the division out one by one to the lowest
                    // kind numbers.
                    int rest = left - share * (kinds + 1);
                    for (int t = 0; t < quota.length; t++) {
                        if (!done[t] && quota[t] > 0) quota[t] = share + (rest-- > 0 ? 1 : 0);
                    }
                    break;
                }
                done[best] = true;
                left -= quota[best];
            }
        }
        // Candidates are visited in staging order (cells in index order, then derived places), so
        // the kept ones are spread across that order.
        for (int k = 0; k < found; k++) {
            int c = poiTmpCell[k];
            int work = poiTmpWork[k];
            byte t = poiTmpKind[k];
            int cap = quota[t];
            // The local n counts the group and hides the grid width inside this loop. cellX and
            // cellZ still use the field.
            int n;
            int i;
            // Example: quota 32 with 10 seat benches gives all 10 seats a slot, and stair benches
            // share the other 22.
            if (t == 9) {
                // Les bancs assis sont servis d'abord, les escaliers prennent le reste du quota.
                int seatCap = Math.min(cap, seatCand);
                if (seatBench(c)) {
                    n = seatCand;
                    cap = seatCap;
                    i = seatSeen++;
                } else {
                    n = cand[t] - seatCand;
                    cap -= seatCap;
                    i = stairSeen++;
                }
                seen[t]++;
            } else {
                n = cand[t];
                i = seen[t]++;
            }
            // Retenue uniforme : place i retenue ssi ⌊(i+1)·cap/n⌋ > ⌊i·cap/n⌋ (exactement cap retenues, espacées).
            boolean keep = n <= cap || (long) (i + 1) * cap / n > (long) i * cap / n;
            // Example of even spacing with n=5 and cap=2: it keeps i=2 and i=4. The kept and total
            // checks still stop a kind past its quota and the list at 512.
            if (!keep || kept[t] >= quota[t] || poiCount >= POI_CAP_TOTAL) {
                skip(c, t, work);
                continue;
            }
            kept[t]++;
            // Benches and kind 31 use the block's own facing. A POI served from its own cell gets
            // 0. All others face from the work cell toward the block.
            byte yaw = t == 9 || t == 31
                    ? poiFacing[c]
                    : c == work ? 0
                    : yawByte(yawTowards(cellX(work) + 0.5, cellZ(work) + 0.5, cellX(c) + 0.5, cellZ(c) + 0.5));
            addPoi(c, work, t, yaw);
        }
        // Snapshot of the capped list, so applyOverlay can restore it without a rebuild.
        basePoiCount = poiCount;
        System.arraycopy(poiTotals, 0, baseTotals, 0, baseTotals.length);
        applyOverlay();
    }

    private void skip(int c, byte t, int work) {
        // Entries past 1024 are dropped silently. The arrays grow from 64 by doubling, never past
        // SKIP_MAX.
        if (skipCount >= SKIP_MAX) return;
        if (skipCount >= skipCell.length) {
            int len = Math.min(SKIP_MAX, Math.max(64, skipCell.length * 2));
            skipCell = java.util.Arrays.copyOf(skipCell, len);
            skipKind = java.util.Arrays.copyOf(skipKind, len);
            skipY = java.util.Arrays.copyOf(skipY, len);
        }
        // The height is worked out now because the skip arrays do not keep the work cell.
        skipY[skipCount] = blockY(c, work);
        skipCell[skipCount] = c;
        skipKind[skipCount] = t;
        skipCount++;
    }

    private void addPoi(int src, int work, byte t, byte yaw) {
        if (poiCount >= poiCell.length) {
            poiCell = java.util.Arrays.copyOf(poiCell, poiCell.length * 2);
            poiSrc = java.util.Arrays.copyOf(poiSrc, poiSrc.length * 2);
            poiKind = java.util.Arrays.copyOf(poiKind, poiKind.length * 2);
            poiYaw = java.util.Arrays.copyOf(poiYaw, poiYaw.length * 2);
        }
        // Overlay entries pass src -1, so their poiSrc equals the work cell.
        poiCell[poiCount] = work;
        poiSrc[poiCount] = src < 0 ? work : src;
        poiKind[poiCount] = t;
        poiYaw[poiCount] = yaw;
        poiCount++;
    }

    /** Nombre de cases autour (carré de rayon {@code r}) portant le drapeau aux. */
    private int around(int c, int r, byte bit) {
        // The parameter r hides the grid radius here. It counts cells in the (2r+1)² square,
        // clipped at the border, including the centre cell.
        int ci = c % n, cj = c / n, k = 0;
        for (int dj = -r; dj <= r; dj++) {
            int j = cj + dj;
            if (j < 0 || j >= n) continue;
            for (int di = -r; di <= r; di++) {
                int i = ci + di;
                if (i >= 0 && i < n && (aux[i + j * n] & bit) != 0) k++;
            }
        }
        return k;
    }

    /**
     * Reclasse certains types de POI selon les indices {@code aux} de leur voisinage.
     */
    private byte derive(int c, byte t, int rails) {
        // Each arrow case returns or falls out without fallthrough, and kinds with no rule keep
        // their type. With radius 2, each count covers a 5×5 square.
        switch (t) {
            case 5 -> {
                if (around(c, 2, (byte) 1) >= 3) return 17;
            }
            case 10 -> {
                if (around(c, 2, (byte) 4) > 0) return 15;
            }
            case 16 -> {
                if (around(c, 2, (byte) 1) >= 8) return 41;
            }
            default -> {
            }
        }
        return t;
    }

    /**
     * True if any cell in the clipped square of radius r carries the given cell flag.
     */
    private boolean nearFlag(int c, int r, byte flag) {
        int ci = c % n, cj = c / n;
        for (int dj = -r; dj <= r; dj++) {
            for (int di = -r; di <= r; di++) {
                int i = ci + di, j = cj + dj;
                if (i >= 0 && j >= 0 && i < n && j < n && (cellFlags[i + j * n] & flag) != 0) return true;
            }
        }
        return false;
    }

    /**
     * Places dérivées des indices {@code aux} et du sol marchable hors rail : point d'eau entouré
     * d'eau, point d'eau depuis une berge, verger (au moins 4 cases végétales dans le 5×5, une
     * case sur deux).
     */
    private int cellPlaces(int found) {
        // Sommes préfixes des cases végétales.
        int[] sum = new int[(n + 1) * (n + 1)];
        // sum at (i+1, j+1) is the number of aux bit-4 cells in columns up to i and rows up to j.
        // Four lookups then count any rectangle [i0,i1)×[j0,j1).
        for (int j = 0; j < n; j++) {
            int row = 0;
            for (int i = 0; i < n; i++) {
                if ((aux[i + j * n] & 4) != 0) row++;
                sum[i + 1 + (j + 1) * (n + 1)] = sum[i + 1 + j * (n + 1)] + row;
            }
        }
        // Stops adding places once staging is full.
        int cap = poiTmpCell.length;
        for (int c = 0; c < cells && found < cap; c++) {
            if ((cellFlags[c] & F_WALK) == 0 || (cellFlags[c] & F_RAIL) != 0) continue;
            int ci = c % n, cj = c / n;
            // A cell with aux bit 8 but fewer than two water sides falls through to the bank test.
            if ((aux[c] & 8) != 0) {
                int water = 0, wi = 0, wj = 0;
                for (int d = 0; d < 4; d++) {
                    int i = ci + (d == 0 ? 1 : d == 1 ? -1 : 0);
                    int j = cj + (d == 2 ? 1 : d == 3 ? -1 : 0);
                    if (i >= 0 && j >= 0 && i < n && j < n && (aux[i + j * n] & 2) != 0) {
                        water++;
                        wi = i;
                        wj = j;
                    }
                }
                // Au moins deux faces d'eau : la place est sur la dernière case d'eau trouvée.
                if (water >= 2) {
                    poiTotals[29]++;
                    poiTmpCell[found] = wi + wj * n;
                    poiTmpWork[found] = c;
                    poiTmpKind[found] = 29;
                    found++;
                    continue;
                }
            }
            // Banks take precedence over orchards on the same cell.
            int bank = bankWater(c);
            if (bank >= 0) {
                poiTotals[44]++;
                poiTmpCell[found] = bank;
                poiTmpWork[found] = c;
                poiTmpKind[found] = 44;
                found++;
            } else {
                // The 5×5 window is clipped at the grid border, so border cells count fewer
                // neighbours.
                int i0 = Math.max(0, ci - 2), j0 = Math.max(0, cj - 2);
                int i1 = Math.min(n, ci + 3), j1 = Math.min(n, cj + 3);
                int flora = sum[i1 + j1 * (n + 1)] - sum[i0 + j1 * (n + 1)] - sum[i1 + j0 * (n + 1)]
                        + sum[i0 + j0 * (n + 1)];
                // Only cells with (ci+cj) even qualify, so at most half of a dense area becomes
                // orchard places.
                if (flora >= 4 && (ci + cj) % 2 == 0) {
                    poiTotals[39]++;
                    poiTmpCell[found] = c;
                    poiTmpWork[found] = c;
                    poiTmpKind[found] = 39;
                    found++;
                }
            }
        }
        return found;
    }

    /** Case d'eau voisine assez dégagée pour servir de point d'eau depuis la berge {@code c}, {@code -1} sinon. */
    private int bankWater(int c) {
        // The bank cell must pass bankPick and not carry water bit 2 itself. Orthogonal neighbours
        // are tried east, west, south, north, and the first that qualifies wins.
        int ci = c % n, cj = c / n;
        if (!bankPick(ci, cj) || (aux[c] & 2) != 0) return -1;
        for (int d = 0; d < 4; d++) {
            int i = ci + (d == 0 ? 1 : d == 1 ? -1 : 0);
            int j = cj + (d == 2 ? 1 : d == 3 ? -1 : 0);
            if (i < 0 || j < 0 || i >= n || j >= n) continue;
            int w = i + j * n;
            if ((aux[w] & 2) == 0) continue;
            int open = around(w, 2, (byte) 2);
            // && binds tighter, so a neighbour qualifies with bit 0x40 and at least 6 water cells
            // in its 5×5, or with at least 12 without it; w counts itself.
            if ((aux[w] & 0x40) != 0 && open >= 6 || open >= 12) return w;
        }
        return -1;
    }

    /** Tirage déterministe d'environ une case sur trois. */
    static boolean bankPick(int i, int j) {
        // The same (i, j) always gives the same answer, and floorMod keeps the result in 0..2 for
        // a negative hash.
        int h = i * -1640531535 + j * -2048144789;
        h ^= h >>> 15;
        h *= 739982445;
        h ^= h >>> 12;
        return Math.floorMod(h, 3) == 0;
    }

    /**
     * An access-ordered LinkedHashMap: get counts as a use, and removeEldestEntry drops the least
     * recently used route once size passes 256.
     */
    private final LinkedHashMap<Long, int[]> paths = new LinkedHashMap<Long, int[]>(512, 0.75F, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<Long, int[]> e) {
            return size() > PATHS;
        }
    };
    /**
     * fails maps a (from, to) key to the time a failure expires, and failTo counts failures per
     * target.
     */
    private final Long2LongOpenHashMap fails = new Long2LongOpenHashMap();
    private final Int2IntOpenHashMap failTo = new Int2IntOpenHashMap();

    /**
     * Keys stay distinct only while to lies in 0..32767. from = -1 is the wildcard key for any
     * source.
     */
    private static long pairKey(int from, int to) {
        return (long) from << 15 | to;
    }

    int[] cachedPath(int from, int to) {
        return paths.get(pairKey(from, to));
    }

    /**
     * A found route wipes the target's failure count but leaves the per-pair expiry entries.
     */
    void cachePath(int from, int to, int[] corners) {
        paths.put(pairKey(from, to), corners);
        failTo.remove(to);
    }

    /** Échec récent vers {@code to} depuis {@code from}, ou depuis n'importe où après 3 échecs. */
    boolean failedRecently(int from, int to, long now) {
        // fastutil maps return 0 for absent keys, so an unknown pair reads as expired whenever now
        // ≥ 0. Once the wildcard has expired, the count is removed and the target starts fresh.
        long until = fails.get(pairKey(from, to));
        if (until > now) return true;
        if (failTo.get(to) >= 3) {
            long any = fails.get(pairKey(-1, to));
            if (any > now) return true;
            failTo.remove(to);
        }
        return false;
    }

    void noteFailure(int from, int to, long until) {
        // The maps are cleared whole instead of evicting entries. A third failure toward the same
        // target, from any sources, sets the wildcard with the latest expiry.
        if (fails.size() >= FAILS) fails.clear();
        if (failTo.size() >= FAILS) failTo.clear();
        fails.put(pairKey(from, to), until);
        int k = failTo.get(to) + 1;
        failTo.put(to, k);
        if (k >= 3) fails.put(pairKey(-1, to), until);
    }

    int cachedPaths() {
        return paths.size();
    }

    void clearPathCaches() {
        paths.clear();
        fails.clear();
        failTo.clear();
    }

    /**
     * Overlay POIs supplied from outside, kept between builds.
     */
    private int[] ovCell = new int[0];
    private byte[] ovKind = new byte[0];
    private byte[] ovYaw = new byte[0];
    private int ovCount = 0;
    /**
     * Base list length and totals from the last collectPois, before the overlay.
     */
    int basePoiCount = 0;
    final int[] baseTotals = new int[48];
    static final int FARM_TOL16 = 24;

    /** POI ajoutés par-dessus le plan (au plus 64). */
    void setOverlay(int[] cellsIn, byte[] kinds, byte[] yaws, int count) {
        // count is clamped to 0..64 and the arrays are copied. Before the first build the overlay
        // is only stored and applies at the next collectPois.
        int n2 = Math.min(64, Math.max(0, count));
        ovCell = java.util.Arrays.copyOf(cellsIn, n2);
        ovKind = java.util.Arrays.copyOf(kinds, n2);
        ovYaw = java.util.Arrays.copyOf(yaws, n2);
        ovCount = n2;
        if (built) applyOverlay();
    }

    private void applyOverlay() {
        // Restores the base list, then appends each overlay entry on a walkable cell. Overlay
        // entries bypass every cap and raise poiTotals.
        poiCount = basePoiCount;
        System.arraycopy(baseTotals, 0, poiTotals, 0, poiTotals.length);
        for (int k = 0; k < ovCount; k++) {
            if (!walkable(ovCell[k])) continue;
            poiTotals[ovKind[k]]++;
            addPoi(-1, ovCell[k], ovKind[k], ovYaw[k]);
        }
    }

    /**
     * Entries 0–3 are orthogonal offsets and 4–7 diagonal ones.
     */
    private static final int[] WORK_RING_I = {0, 1, 0, -1, 1, 1, -1, -1};
    private static final int[] WORK_RING_J = {-1, 0, 1, 0, -1, 1, 1, -1};

    /**
     * Cells without a block give MAX_VALUE, so the height-top test in workCell never rejects them.
     */
    int poiTop16(int c, int t) {
        if (c >= 0 && c < cells && poiType[c] != 0) return WalkGrid.workTop16(t, poiY[c]);
        return Integer.MAX_VALUE;
    }

    int placeTop16(int p) {
        // p indexes the POI list. Overlay entries have poiSrc set to their work cell, so they get
        // MAX_VALUE unless that cell has a block.
        int c = p >= 0 && p < poiCount ? poiSrc[p] : -1;
        return c < 0 ? Integer.MAX_VALUE : poiTop16(c, poiType[c]);
    }

    private boolean seatBench(int c) {
        // The byte is sign-extended, so masking with ~0x7f is nonzero exactly when bit 0x80 is
        // set.
        return c >= 0 && c < cells && (aux[c] & ~0x7f) != 0;
    }

    /** Un escalier ne sert de banc que s'il n'est pas une marche de passage ni collé à une porte. */
    private boolean stairBenchOk(int c) {
        // A seat bench always qualifies. A stair bench is refused if the walkable cell behind it
        // steps up onto it, or if the cell in front holds a non-seat stair one block lower. It is
        // also refused without open ground on both axes or with a door next to it.
        if (seatBench(c)) return true;
        int py = poiY[c];
        int fx = TownBlocks.frontDx(poiFacing[c]);
        int fz = TownBlocks.frontDz(poiFacing[c]);
        int ci = c % n, cj = c / n;
        int b = cellIdx(ci - fx, cj - fz);
        int f = cellIdx(ci + fx, cj + fz);
        if (b >= 0 && walkable(b) && TownBlocks.stepUp(stand16[b], py)) return false;
        if (f >= 0 && poiType[f] == 9 && poiY[f] == py - 1 && !seatBench(f)) return false;
        boolean e = open(c, cellIdx(ci + 1, cj));
        boolean w = open(c, cellIdx(ci - 1, cj));
        boolean so = open(c, cellIdx(ci, cj + 1));
        boolean no = open(c, cellIdx(ci, cj - 1));
        if ((!e && !w) || (!so && !no)) return false;
        for (int d = 0; d < 4; d++) {
            int nc = cellIdx(ci + (d == 0 ? 1 : d == 1 ? -1 : 0), cj + (d == 2 ? 1 : d == 3 ? -1 : 0));
            if (nc >= 0 && poiType[nc] == 1) return false;
        }
        return true;
    }

    private int cellIdx(int i, int j) {
        return i >= 0 && j >= 0 && i < n && j < n ? i + j * n : -1;
    }

    private boolean open(int c, int nc) {
        return nc >= 0 && walkable(nc) && Math.abs(stand16[nc] - stand16[c]) <= STEP16;
    }

    /** Case marchable d'où le POI {@code c} est servi, {@code -1} si aucune. */
    private int workCell(int c, byte t) {
        // A bench is used from its own cell. Other POIs pick the best orthogonal walkable
        // neighbour.
        int py = poiY[c];
        if (t == 9) {
            return walkable(c) && WalkGrid.benchStand(stand16[c], py) ? c : -1;
        }
        boolean farm = t == 13;
        // Farmland is worked standing on top of the block, one block above its y.
        int target = (farm ? py + 1 : py) * 16;
        // Height tolerance: 48 sixteenths for kind 7, 24 for farmland and 16 otherwise.
        int tol = t == 7 ? 48 : farm ? FARM_TOL16 : WORK_TOL16;
        int top = poiTop16(c, t);
        int ci = c % n, cj = c / n;
        int best = Integer.MAX_VALUE;
        int work = -1;
        for (int d = 0; d < 4; d++) {
            int i = ci + (d == 0 ? 1 : d == 1 ? -1 : 0);
            int j = cj + (d == 2 ? 1 : d == 3 ? -1 : 0);
            if (i < 0 || j < 0 || i >= n || j >= n) continue;
            int nc = i + j * n;
            if (!walkable(nc)) continue;
            int dy = Math.abs(stand16[nc] - target);
            if (dy > tol || stand16[nc] > top) continue;
            // Covered cells cost 64 and rails 256. For example, an open cell 16 off beats a
            // covered cell 8 off, since 16 is less than 72.
            int score = dy + ((cellFlags[nc] & F_COVERED) != 0 ? 64 : 0) + ((cellFlags[nc] & F_RAIL) != 0 ? 256 : 0);
            if (score < best) {
                best = score;
                work = nc;
            }
        }
        // Only farmland without an orthogonal work cell looks further: the four diagonals first,
        // then the eight cells two steps away.
        if (work < 0 && farm) {
            // Labours : diagonales, puis anneau à 2 cases sans traverser un autre labour.
            for (int ring = 1; ring < 3; ring++) {
                int dFrom = ring == 1 ? 4 : 0;
                int rad = ring == 2 ? 2 : 1;
                for (int d = dFrom; d < 8; d++) {
                    int i = ci + WORK_RING_I[d] * rad;
                    int j = cj + WORK_RING_J[d] * rad;
                    if (i < 0 || j < 0 || i >= n || j >= n) continue;
                    int nc = i + j * n;
                    // A cell two steps away is skipped when the cell between it and the block is
                    // farmland, and covered cells are not used in this ring.
                    if (ring == 2 && poiType[ci + WORK_RING_I[d] + (cj + WORK_RING_J[d]) * n] == 13) continue;
                    if (!walkable(nc) || ring == 2 && (cellFlags[nc] & F_COVERED) != 0) continue;
                    int dy = Math.abs(stand16[nc] - target);
                    if (dy > tol) continue;
                    int score = dy + ((cellFlags[nc] & F_COVERED) != 0 ? 64 : 0)
                            + ((cellFlags[nc] & F_RAIL) != 0 ? 256 : 0);
                    if (score < best) {
                        best = score;
                        work = nc;
                    }
                }
                if (work >= 0) return work;
            }
            return -1;
        }
        return work;
    }

    /**
     * Counts every door found, including those refused by caps and overlay entries of kind 1.
     */
    int houses() {
        return poiTotals[1];
    }

    int count(byte type) {
        return poiTotals[type];
    }

    /**
     * Lists kinds 3..47 with a count, using the singular name for one and the plural with the
     * number otherwise; it returns "aucun" when none are found.
     */
    String placesText() {
        StringBuilder sb = new StringBuilder();
        for (int t = 3; t < 48; t++) {
            int c = poiTotals[t];
            if (c <= 0) continue;
            if (sb.length() > 0) sb.append(", ");
            sb.append(c == 1 ? TownBlocks.POI_NAMES[t] : c + " " + TownBlocks.POI_PLURALS[t]);
        }
        return sb.length() == 0 ? "aucun" : sb.toString();
    }

    /** Places retenues puis écartées, totaux, plafonds et rues, pour le paquet de plan. */
    BourgPlanPacket.Places planPlaces() {
        // Kept POIs come first and skipped ones after, all capped at 1664 entries.
        int max = 1664;
        List<BourgPlanPacket.Place> out = new ArrayList<>(Math.min(max, poiCount + skipCount));
        for (int p = 0; p < poiCount && out.size() < max; p++) {
            int w = poiCell[p];
            int c = poiSrc[p];
            // Offsets from the centre are cast to byte, which fits for r up to 127. Each entry
            // carries the source cell, the block y, the work cell and the work cell's standing
            // height.
            out.add(new BourgPlanPacket.Place(poiKind[p], (byte) (c % n - r), (byte) (c / n - r), blockY(c, w),
                    (byte) (w % n - r), (byte) (w / n - r), (short) stand16[w]));
        }
        for (int k = 0; k < skipCount && out.size() < max; k++) {
            int c = skipCell[k];
            // Skipped entries have no work cell, so they carry offset 0,0 and height -32768.
            out.add(new BourgPlanPacket.Place(skipKind[k], (byte) (c % n - r), (byte) (c / n - r), skipY[k],
                    (byte) 0, (byte) 0, (short) -32768));
        }
        // Street bits are sent only when some street exists; otherwise an empty array.
        return new BourgPlanPacket.Places(out, poiTotals.clone(),
                new int[]{POI_CAP_FARMLAND, POI_CAP_DOOR, POI_CAP_OTHER, POI_CAP_TOTAL},
                streetCells > 0 ? streetBits() : new long[0]);
    }

    /** Y du bloc du POI, ou à défaut du cube sous le sol de la case (ou de sa case de travail). */
    private short blockY(int c, int work) {
        if (poiType[c] != 0) return poiY[c];
        // Uses the cell's own floor, then the work cell's, then oy. For example, a stand16 of 1040
        // (65.0) gives 65 - 1 = 64.
        int st = stand16[c] != NONE ? stand16[c]
                : work >= 0 && stand16[work] != NONE ? stand16[work] : oy * 16;
        return (short) ((st >> 4) - 1);
    }

    /** Hauteurs des cases marchables, dans l'ordre des cases. */
    int[] walkStand16() {
        // The k-th value belongs to the k-th set bit of walkBits, because both scan cells in index
        // order.
        int[] out = new int[walkable];
        int k = 0;
        for (int c = 0; c < cells && k < out.length; c++) {
            if ((cellFlags[c] & F_WALK) != 0) out[k++] = stand16[c];
        }
        return k == out.length ? out : java.util.Arrays.copyOf(out, k);
    }

    /** Cases marchables, en bitset. */
    long[] walkBits() {
        long[] bits = new long[(cells + 63) >> 6];
        for (int c = 0; c < cells; c++) {
            if ((cellFlags[c] & F_WALK) != 0) bits[c >> 6] |= 1L << (c & 63);
        }
        return bits;
    }
}
