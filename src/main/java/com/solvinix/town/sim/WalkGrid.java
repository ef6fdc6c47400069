package com.solvinix.town.sim;

import java.util.ArrayList;
import java.util.List;

/**
 * Grille de marche 3D calculee autour d'un centre. Module PUR : aucun type
 * Minecraft. Chaque cellule de la grille horizontale porte jusqu'a K niveaux Y
 * ou un humanoide peut SE TENIR (pieds), fournis par le pont.
 *
 * Le build choisit un stand par cellule, calcule les composantes connexes
 * (pas de <= STEP16), les cases etroites, de bordure, jardins, seuils et la
 * desserte par la rue.
 *
 * Determinisme : aucun RNG, BFS FIFO.
 * {@link #NONE} = Y inconnu, {@link #UNKNOWN} = case pas encore sondee.
 */
public final class WalkGrid {

    /** Grille horizontale : (2r+1)^2 cases. */
    public final int r, n, cells;
    public final int ox, oy, oz;
    /** Bande verticale autour du centre. */
    public final int yMin, yMax, yRoof;

    /** Jusqu'a K candidats par cellule. */
    public static final int K = 4;

    /** Ecart de hauteur max d'un pas (seiziemes de bloc). */
    public static final int STEP16 = 18;

    /** Cout d'une montee. */
    public static final int CLIMB_COST = 10;

    /** Ecart de hauteur d'un pas plat (seiziemes de bloc). */
    public static final int STEP_FLAT16 = 10;
    /** Tolerance verticale du point de travail (seiziemes de bloc). */
    public static final int WORK_TOL16 = 16;

    /** Distance max (en pas) a une surface a ciel ouvert. */
    public static final int SKY_MAX = 3;
    /** Passes de propagation du ciel depuis les portes. */
    static final int DOOR_PASSES = 8;

    // ---- Flags par candidat (etat de surface) ----
    public static final byte C_FORBID = 1;
    public static final byte C_RAIL = 2;
    public static final byte C_COVERED = 4;
    public static final byte C_DEEP = 8;
    public static final byte C_AVOID_AROUND = 16;
    public static final byte C_DOOR = 32;
    public static final byte C_STREET = 64;
    public static final byte C_FLORA = (byte) 0x80;

    // ---- Flags resultats par case ----
    public static final byte F_WALK = 1;
    public static final byte F_RAIL = 2;
    public static final byte F_NARROW = 4;
    public static final byte F_COVERED = 8;
    public static final byte F_EDGE = 16;
    public static final byte F_STREET = 32;
    public static final byte F_GARDEN = 64;
    public static final byte F_DOORSTEP = (byte) 0x80;

    /** Nombre min de cases fleuries (3x3) pour un jardin. */
    public static final int GARDEN_MIN = 3;

    /** Distance max de desserte depuis la rue (cases). */
    public static final int SERVE_DIST = 3;

    /** Rayon de recherche de la rue autour du centre. */
    public static final int BANNER_STREET_RAD = 6;

    /** Y inconnu / case pas encore sondee. */
    public static final int NONE = Integer.MIN_VALUE;
    public static final byte UNKNOWN = -1;

    /**
     * Y de reference par case ({@link #references}), NO_REF si aucun.
     */
    private short[] ref16;

    /** Ecart max entre un candidat et le Y de reference. */
    public static final int REF_TOL16 = 128;
    private static final short NO_REF = Short.MIN_VALUE;

    /**
     * Ilot interieur ({@link #indoor}) : composante principale = la plus
     * grande touchee par un centre de repere.
     */
    private boolean indoor;

    private int[][] refCentres;

    /** Y des candidats (seiziemes de bloc). */
    final short[] candY16;
    /** Flags C_* par candidat. */
    final byte[] candFlags;
    /** Nb de candidats connus par cellule (UNKNOWN si non sondee). */
    final byte[] candCount;

    final int[] stand16;      // Y retenu par case (seiziemes), NONE si aucun
    final byte[] cellFlags;   // F_*
    final int[] comp;         // id composante par cellule, -1 hors
    /** Distance a la rue desservie, -1 si hors desserte. */
    final byte[] streetDist;

    private int streetCells = 0;

    /** Taille de la rue reliee au centre. */
    private int bannerStreetCells = 0;

    /** Tailles des composantes par id. */
    private int[] compCells = new int[16];
    private int compCount = 0;
    private int mainComp = -1;
    private int walkable = 0;
    /** Cellules du disque non encore chargees au moment du build. */
    private int unknownInCircle = 0;
    private boolean built = false;

    /** Marge haute de la bande de hauteur (seiziemes de bloc). */
    private static final int HEIGHT_TOL16 = 8;

    public WalkGrid(int ox, int oy, int oz, int r) {
        this.ox = ox;
        this.oy = oy;
        this.oz = oz;
        // r is at least 1. For example, r = 10 gives n = 21, cells = 441 and 1764 candidate slots.
        this.r = Math.max(1, r);
        this.n = 2 * this.r + 1;
        this.cells = n * n;
        this.yMin = oy - 16;
        this.yMax = oy + 24;
        this.yRoof = oy + 64;

        // Candidate k of cell c sits at c * K + k. Cell c is column i = c % n and row j = c / n,
        // so c = i + j * n.
        candY16 = new short[cells * K];
        candFlags = new byte[cells * K];
        candCount = new byte[cells];
        // Every cell starts unprobed, and count() reads UNKNOWN as zero candidates.
        java.util.Arrays.fill(candCount, UNKNOWN);

        stand16 = new int[cells];
        java.util.Arrays.fill(stand16, NONE);
        cellFlags = new byte[cells];
        comp = new int[cells];
        java.util.Arrays.fill(comp, -1);
        streetDist = new byte[cells];
        java.util.Arrays.fill(streetDist, (byte) -1);

        marks = new byte[cells];

        nodeSky = new int[cells * K];
        nodeComp = new int[cells * K];
        // One slot per node is enough because every BFS marks a node before enqueueing it.
        queue = new int[cells * K];
        avoid = new boolean[cells];
    }

    /** Ilot interieur ({@link #indoor}). */
    public void indoor(boolean on) {
        this.indoor = on;
    }

    public boolean indoor() {
        return indoor;
    }

    public boolean hasRef(int c) {
        return ref16 != null && c >= 0 && c < cells && ref16[c] != NO_REF;
    }

    public int refY16(int c) {
        // This falls back to oy * 16 when no reference covers c or c is off the grid.
        return ref16 != null && c >= 0 && c < cells && ref16[c] != NO_REF
                ? ref16[c] : oy * 16;
    }

    /** ===================================================================
     * Conversions de coordonnees
     * =================================================================== */

    public int cellX(int c) { return (c % n) + ox - r; }

    public int cellZ(int c) { return (c / n) + oz - r; }

    /**
     * This returns -1 for any point outside the (2r+1)^2 box and is the inverse of cellX and
     * cellZ.
     */
    public int cellAt(int wx, int wz) {
        int i = wx - ox + r;
        int j = wz - oz + r;
        if (i < 0 || j < 0 || i >= n || j >= n) return -1;
        return i + j * n;
    }

    /**
     * Case de la grille horizontale appartenant au DISQUE de rayon r autour du
     * centre. Le build couvre toute la boite [−r;+r]², mais certains comptes
     * ({@link #unknownInCircle()}) ne portent que sur ce disque.
     */
    public boolean inCircle(int c) {
        int dx = (c % n) - r;
        int dz = (c / n) - r;
        // For example, with r = 10 the corner cell (dx = dz = -10) gives 200 > 100, so it lies
        // outside.
        return dx * dx + dz * dz <= r * r;
    }

    /** ===================================================================
     * Acces topologiques
     * =================================================================== */

    public boolean built() { return built; }

    public int walkableCount() { return walkable; }

    /** Cellules du disque encore a l'etat UNKNOWN au moment du dernier build. */
    public int unknownInCircle() { return unknownInCircle; }

    public int components() { return compCount; }

    /** Composante principale : la plus grande, ou celle des reperes en interieur. */
    public int mainComponent() { return mainComp; }

    public boolean walkable(int c) {
        return c >= 0 && c < cells && (cellFlags[c] & F_WALK) != 0;
    }

    public boolean mainWalkable(int c) {
        return walkable(c) && comp[c] == mainComp;
    }

    public int component(int c) {
        return (c < 0 || c >= cells) ? -1 : comp[c];
    }

    public int stand16(int c) { return stand16[c]; }

    public byte cellFlags(int c) { return cellFlags[c]; }

    /** Case sondee (terrain connu) vs encore jamais ouverte (UNKNOWN). */
    public boolean known(int c) {
        return candCount[c] != UNKNOWN;
    }

    public boolean street(int c) {
        return walkable(c) && (cellFlags[c] & F_STREET) != 0;
    }

    /** Nombre de cases de rue marchables. */
    public int streetCells() {
        return streetCells;
    }

    /** Taille de la rue reliee a la case de rue la plus proche du centre. */
    public int bannerStreetCells() {
        return bannerStreetCells;
    }

    public int streetDist(int c) {
        return (c < 0 || c >= cells) ? -1 : streetDist[c];
    }

    /** Case a portee de desserte de la rue. */
    public boolean served(int c) {
        return streetDist(c) >= 0;
    }

    /**
     * Porte desservie : par un seuil voisin s'il y en a, sinon par la case
     * elle-meme.
     */
    public boolean doorServed(int wx, int wz) {
        // An off-grid or unwalkable cell returns false. If any neighbouring doorstep exists, only
        // doorsteps decide, and the cell's own distance counts only when it has none.
        int c = cellAt(wx, wz);
        if (!walkable(c)) return false;
        int ci = c % n, cj = c / n;
        boolean step = false;
        for (int d = 0; d < 4; d++) {
            int i = ci + (d == 0 ? 1 : d == 1 ? -1 : 0);
            int j = cj + (d == 2 ? 1 : d == 3 ? -1 : 0);
            if (i < 0 || j < 0 || i >= n || j >= n) continue;
            int nc = i + j * n;
            if (walkable(nc) && (cellFlags[nc] & F_DOORSTEP) != 0) {
                step = true;
                if (streetDist[nc] >= 0) return true;
            }
        }
        return !step && streetDist[c] >= 0;
    }

    /** Un candidat est un stand s'il n'est ni interdit, ni profond, ni evite, et dans les bandes. */
    private boolean usable(int c, int k) {
        byte f = candFlags[c * K + k];
        if ((f & (C_FORBID | C_DEEP)) != 0 || avoid[c]) return false;
        int y = candY16[c * K + k];
        // The band from heights() applies only when set. The fixed band reaches one block above
        // yMax; for example, oy = 64 gives 768..1424.
        if (lo16 != null && (y < lo16[c] || y > hi16[c])) return false;
        return y >= yMin * 16 && y <= (yMax + 1) * 16;
    }

    /**
     * Bande de hauteur valable de chaque case : le Y du candidat doit tomber
     * dedans pour etre utilisable.
     */
    private int[] lo16, hi16;
    /**
     * Pose la bande de hauteur a partir de cercles {x, z, rayon, yBas, yHaut} :
     * dans un cercle, union des bandes ; sinon, la bande du cercle le plus proche.
     */
    public void heights(int[][] circles) {
        // Any earlier band is cleared first. If no entry is valid, the return leaves both arrays
        // null and no band applies.
        lo16 = hi16 = null;
        if (circles == null || circles.length == 0) return;
        int[] lo = new int[cells], hi = new int[cells];
        for (int c = 0; c < cells; c++) {
            int x = cellX(c), z = cellZ(c);
            int l = Integer.MAX_VALUE, h = Integer.MIN_VALUE;
            int nl = 0, nh = 0;
            double nearest = Double.MAX_VALUE;
            for (int[] q : circles) {
                if (q == null || q.length < 5) continue;
                double edge = Math.sqrt((double) (x - q[0]) * (x - q[0])
                        + (double) (z - q[1]) * (z - q[1])) - q[2];
                if (edge <= 0) {
                    l = Math.min(l, q[3]);
                    h = Math.max(h, q[4]);
                } else if (edge < nearest) {
                    nearest = edge;
                    nl = q[3];
                    nh = q[4];
                }
            }
            if (l == Integer.MAX_VALUE) {
                if (nearest == Double.MAX_VALUE) return;
                l = nl;
                h = nh;
            }
            // For example, a band of 64..66 gives 1024..1064.
            lo[c] = l * 16;
            // +8 : marge au-dessus du sommet de la bande.
            hi[c] = h * 16 + 8;
        }
        lo16 = lo;
        hi16 = hi;
    }

    /** Nombre de candidats VIVANTS d'une case (candCount peut etre UNKNOWN = -1). */
    private int count(int c) {
        // UNKNOWN (-1) becomes 0.
        return Math.max(0, candCount[c]);
    }

    /**
     * Candidat utilisable le plus proche du Y de reference (a REF_TOL16 pres),
     * le plus bas a egalite ; -1 si aucun.
     */
    private int nearRef(int c, int cnt) {
        int ref = ref16[c];
        if (ref == NO_REF) return -1;
        int best = -1;
        // Starting one past REF_TOL16 rejects candidates more than 128 sixteenths away. The best
        // >= 0 test guards the equal-distance comparison before any candidate is kept.
        int bestD = REF_TOL16 + 1;
        for (int k = 0; k < cnt; k++) {
            if (!usable(c, k)) continue;
            int y = candY16[c * K + k];
            int d = Math.abs(y - ref);
            if (d < bestD || (d == bestD && best >= 0
                    && y < candY16[c * K + best])) {
                bestD = d;
                best = k;
            }
        }
        return best;
    }

    /**
     * Reperes memoire, cercles {x, y, z, rayon} : chaque case couverte prend le
     * Y du centre le plus proche.
     */
    public void references(int[][] circles) {
        ref16 = null;
        refCentres = null;
        if (circles == null || circles.length == 0) return;
        short[] out = new short[cells];
        java.util.Arrays.fill(out, NO_REF);
        boolean any = false;
        for (int c = 0; c < cells; c++) {
            int x = cellX(c), z = cellZ(c);
            long bestD = Long.MAX_VALUE;
            for (int[] q : circles) {
                if (q == null || q.length < 4) continue;
                long dx = x - q[0], dz = z - q[2];
                long d = dx * dx + dz * dz;
                if (d <= (long) q[3] * q[3] && d < bestD) {
                    bestD = d;
                    // The value is clamped to +/-32767 so the short cast never wraps and never
                    // yields NO_REF.
                    out[c] = (short) Math.max(-32767, Math.min(32767, q[1] * 16));
                    any = true;
                }
            }
        }
        // ref16 stays null when no cell is covered, and build then skips nearRef.
        if (any) ref16 = out;
        // Centres (ilots interieurs) : pour elire la composante depuis la memoire.
        List<int[]> centres = new ArrayList<>(circles.length);
        for (int[] q : circles) {
            if (q != null && q.length >= 4) centres.add(new int[]{q[0], q[2]});
        }
        refCentres = centres.isEmpty() ? null : centres.toArray(new int[0][]);
    }

    /**
     * Calcule stands, flags, composantes et desserte a partir des candidats.
     */
    public void build() {
        // Every derived array and count is reset so build can run again after candidates, heights
        // or references change. streetDist is reset in desserte.
        java.util.Arrays.fill(stand16, NONE);
        java.util.Arrays.fill(cellFlags, (byte) 0);
        java.util.Arrays.fill(comp, -1);
        java.util.Arrays.fill(avoid, false);
        java.util.Arrays.fill(marks, (byte) 0);
        walkable = 0;
        compCount = 0;
        mainComp = -1;

        // PASSE D : cases autour d'un candidat C_AVOID_AROUND evitees (3x3).
        for (int c = 0; c < cells; c++) {
            int cnt = count(c);
            for (int k = 0; k < cnt; k++) {
                if ((candFlags[c * K + k] & C_AVOID_AROUND) == 0) continue;
                int ci = c % n, cj = c / n;
                for (int dj = -1; dj <= 1; dj++) {
                    for (int di = -1; di <= 1; di++) {
                        int i = ci + di, j = cj + dj;
                        if (i >= 0 && j >= 0 && i < n && j < n) {
                            avoid[i + j * n] = true;
                        }
                    }
                }
            }
        }

        // PASSE A0 : ciel = distance en pas a une surface a ciel ouvert, bornee
        // a SKY_MAX. Les stands non couverts du disque partent a 0.
        int nodes = cells * K;
        // Nodes left at MAX_VALUE are closed, and every later pass treats sky > SKY_MAX as absent.
        java.util.Arrays.fill(nodeSky, 0, nodes, Integer.MAX_VALUE);
        int head = 0, tail = 0;
        for (int c = 0; c < cells; c++) {
            if (!inCircle(c)) continue;
            int cnt = count(c);
            for (int k = 0; k < cnt; k++) {
                if (!usable(c, k)) continue;
                // Un stand couvert ne part pas a ciel 0.
                if ((candFlags[c * K + k] & C_COVERED) != 0) continue;
                nodeSky[c * K + k] = 0;
                queue[tail++] = c * K + k;
            }
        }
        spreadSky(tail);
        // PASSE A1 : une porte atteinte remet son ciel a 0 et repropage.
        for (int pass = 0; pass < DOOR_PASSES; pass++) {
            tail = 0;
            for (int c = 0; c < cells; c++) {
                int cnt = count(c);
                for (int k = 0; k < cnt; k++) {
                    int node = c * K + k;
                    // A door already reached at sky 1..SKY_MAX restarts at 0, so the open area
                    // carries on through doorways. Doors at 0 or unreached are skipped, and the
                    // loop stops early once a pass finds none.
                    if ((candFlags[node] & C_DOOR) == 0 || nodeSky[node] == 0
                            || nodeSky[node] > SKY_MAX) {
                        continue;
                    }
                    nodeSky[node] = 0;
                    queue[tail++] = node;
                }
            }
            if (tail == 0) break;
            spreadSky(tail);
        }

        // PASSE A : composantes reliees par pas de <= STEP16 a ciel <= SKY_MAX.
        java.util.Arrays.fill(nodeComp, 0, nodes, -1);
        int labels = 0;
        for (int start = 0; start < nodes; start++) {
            if (nodeSky[start] > SKY_MAX || nodeComp[start] >= 0) continue;
            // Growth is by doubling; the initial length of 64 keeps labels * 2 above zero.
            if (labels >= nodeCompSize.length) {
                nodeCompSize = java.util.Arrays.copyOf(nodeCompSize, labels * 2);
            }
            int size = 0;
            head = 0;
            tail = 0;
            queue[tail++] = start;
            nodeComp[start] = labels;
            while (head < tail) {
                int node = queue[head++];
                size++;
                int c = node / K, h = candY16[node];
                int ci = c % n, cj = c / n;
                for (int d = 0; d < 4; d++) {
                    int i = ci + (d == 0 ? 1 : d == 1 ? -1 : 0);
                    int j = cj + (d == 2 ? 1 : d == 3 ? -1 : 0);
                    if (i < 0 || j < 0 || i >= n || j >= n) continue;
                    int nc = i + j * n;
                    int cnt = count(nc);
                    for (int k = 0; k < cnt; k++) {
                        int nn = nc * K + k;
                        if (nodeComp[nn] < 0 && nodeSky[nn] <= SKY_MAX
                                && Math.abs(candY16[nn] - h) <= STEP16) {
                            nodeComp[nn] = labels;
                            queue[tail++] = nn;
                        }
                    }
                }
            }
            nodeCompSize[labels++] = size;
        }

        // PASSE B : stand par case. Le repere memoire prime ; sinon le plus bas
        // de sa composante, departage par taille, ciel, puis Y.
        for (int c = 0; c < cells; c++) {
            int cnt = count(c);
            // A reference candidate within REF_TOL16 wins outright and skips the sky test, so it
            // can give a stand to a cell that no open surface reaches.
            int best = ref16 == null ? -1 : nearRef(c, cnt);
            boolean byRef = best >= 0;
            for (int k = 0; !byRef && k < cnt; k++) {
                int node = c * K + k;
                if (nodeSky[node] > SKY_MAX) continue;
                // Le fond de sa composante ouverte.
                boolean lowest = true;
                for (int k2 = 0; k2 < cnt && lowest; k2++) {
                    int o = c * K + k2;
                    if (k2 != k && nodeSky[o] <= SKY_MAX
                            && nodeComp[o] == nodeComp[node]
                            && candY16[o] < candY16[node]) {
                        lowest = false;
                    }
                }
                if (lowest) {
                    if (best < 0) {
                        best = k;
                    } else {
                        int b = c * K + best;
                        int sa = nodeCompSize[nodeComp[node]];
                        int sb = nodeCompSize[nodeComp[b]];
                        // Tie-break order is bigger node component, then lower sky, then lower Y,
                        // and a full tie keeps the earlier k. For example, 1024 in a 50-node
                        // component loses to 1088 in a 200-node one.
                        if (sa != sb) {
                            if (sa > sb) best = k; // composante la plus grande
                        } else if (nodeSky[node] != nodeSky[b]) {
                            if (nodeSky[node] < nodeSky[b]) best = k; // plus ouvert
                        } else if (candY16[node] < candY16[b]) {
                            best = k;
                        }
                    }
                }
            }
            if (best < 0) continue;
            int idx = c * K + best;
            stand16[c] = candY16[idx];
            byte f = F_WALK;
            if ((candFlags[idx] & C_RAIL) != 0) f |= F_RAIL;
            if ((candFlags[idx] & C_COVERED) != 0) f |= F_COVERED;
            if ((candFlags[idx] & C_STREET) != 0) {
                f |= F_STREET;
            }
            cellFlags[c] = f;
            // marks : bit 1 = porte, bit 2 = flore.
            marks[c] = (byte) (((candFlags[idx] & C_DOOR) != 0 ? 1 : 0)
                    | ((candFlags[idx] & C_FLORA) != 0 ? 2 : 0));
            walkable++;
        }

        // Etroit : aucun voisin marchable sur l'un des deux axes.
        for (int c = 0; c < cells; c++) {
            if ((cellFlags[c] & F_WALK) == 0) continue;
            int ci = c % n, cj = c / n;
            boolean e = ci + 1 < n && walkable(c + 1);
            boolean w = ci > 0 && walkable(c - 1);
            boolean s = cj + 1 < n && walkable(c + n);
            boolean no = cj > 0 && walkable(c - n);
            // Missing neighbours at the grid border count as not walkable.
            if ((!e && !w) || (!s && !no)) cellFlags[c] |= F_NARROW;
            // Bordure du disque (anneau exterieur).
            int dx = ci - r, dz = cj - r;
            // The outer ring starts at distance r - 2. For example, r = 10 flags cells at squared
            // distance >= 64, including the box corners outside the disk.
            if (dx * dx + dz * dz >= (r - 2) * (r - 2)) cellFlags[c] |= F_EDGE;
        }

        // This needs F_WALK, F_COVERED and marks from pass B. doorServed later combines the
        // F_DOORSTEP set here with the streetDist filled by desserte.
        gardensAndDoorsteps();
        // Composantes connexes (BFS, ecart <= STEP16).
        int best = -1, bestSize = 0;
        // Cell components use the chosen stands only, so they can split where node components were
        // joined through a candidate that was not picked.
        for (int start = 0; start < cells; start++) {
            if ((cellFlags[start] & F_WALK) == 0 || comp[start] >= 0) continue;
            if (compCount >= compCells.length) {
                compCells = java.util.Arrays.copyOf(compCells, compCount * 2);
            }
            int size = 0;
            head = 0;
            tail = 0;
            queue[tail++] = start;
            comp[start] = compCount;
            while (head < tail) {
                int c = queue[head++];
                size++;
                int ci = c % n, cj = c / n;
                for (int d = 0; d < 4; d++) {
                    int i = ci + (d == 0 ? 1 : d == 1 ? -1 : 0);
                    int j = cj + (d == 2 ? 1 : d == 3 ? -1 : 0);
                    if (i < 0 || j < 0 || i >= n || j >= n) continue;
                    int nc = i + j * n;
                    if ((cellFlags[nc] & F_WALK) == 0 || comp[nc] >= 0) continue;
                    if (Math.abs(stand16[nc] - stand16[c]) > STEP16) continue;
                    comp[nc] = compCount;
                    queue[tail++] = nc;
                }
            }
            compCells[compCount] = size;
            // With strict >, the lower id stays main on equal sizes. mainComp stays -1 when no
            // cell is walkable.
            if (size > bestSize) {
                bestSize = size;
                best = compCount;
            }
            compCount++;
        }
        mainComp = best;

        // Ilot interieur : la composante principale devient la plus grande de
        // celles touchees par un centre de repere.
        if (indoor && refCentres != null) {
            int pick = -1, pickSize = -1;
            for (int[] q : refCentres) {
                // mainOnly is false so this does not depend on mainComp yet, and the search covers
                // 2 rings around each centre.
                int pc = snap(q[0], q[1], 2, false, false);
                if (pc < 0 || comp[pc] < 0) continue;
                int sz = compCells[comp[pc]];
                // The largest touched component wins, with the lower id on a tie. If no centre
                // lands on a walkable cell, the largest overall stays main.
                if (sz > pickSize || (sz == pickSize && comp[pc] < pick)) {
                    pickSize = sz;
                    pick = comp[pc];
                }
            }
            if (pick >= 0) mainComp = pick;
        }

        // Cases du disque jamais sondees.
        int unknown = 0;
        for (int c = 0; c < cells; c++) {
            if (candCount[c] == UNKNOWN && inCircle(c)) unknown++;
        }
        unknownInCircle = unknown;
        desserte();
        built = true;
    }

    /**
     * Jardins : case hors rue avec au moins GARDEN_MIN cases fleuries dans son
     * 3x3. Seuils : voisines marchables non couvertes d'une porte, a un pas.
     */
    private void gardensAndDoorsteps() {
        for (int c = 0; c < cells; c++) {
            if ((cellFlags[c] & F_WALK) == 0) continue;
            int ci = c % n, cj = c / n;
            if ((cellFlags[c] & F_STREET) == 0) {
                int fl = 0;
                for (int dj = -1; dj <= 1; dj++) {
                    for (int di = -1; di <= 1; di++) {
                        int i = ci + di, j = cj + dj;
                        if (i < 0 || j < 0 || i >= n || j >= n) continue;
                        // This counts the cell itself and its 8 neighbours, clipped to the grid.
                        // marks is cleared at build start, so only chosen stands count.
                        if ((marks[i + j * n] & 2) != 0) fl++;
                    }
                }
                if (fl >= GARDEN_MIN) cellFlags[c] |= F_GARDEN;
            }
            if ((marks[c] & 1) != 0) {
                for (int d = 0; d < 4; d++) {
                    int i = ci + (d == 0 ? 1 : d == 1 ? -1 : 0);
                    int j = cj + (d == 2 ? 1 : d == 3 ? -1 : 0);
                    if (i < 0 || j < 0 || i >= n || j >= n) continue;
                    int nc = i + j * n;
                    // The neighbour must be walkable, uncovered, not itself a door, and within one
                    // step.
                    if ((cellFlags[nc] & F_WALK) != 0
                            && (cellFlags[nc] & F_COVERED) == 0
                            && (marks[nc] & 1) == 0
                            && Math.abs(stand16[nc] - stand16[c]) <= STEP16) {
                        cellFlags[nc] |= F_DOORSTEP;
                    }
                }
            }
        }
    }

    /**
     * Desserte : BFS sur la rue depuis la case de rue la plus proche du centre,
     * puis extension a SERVE_DIST cases marchables.
     */
    private void desserte() {
        java.util.Arrays.fill(streetDist, (byte) -1);
        streetCells = 0;
        bannerStreetCells = 0;
        for (int c = 0; c < cells; c++) {
            if ((cellFlags[c] & (F_STREET | F_WALK)) == (F_STREET | F_WALK)) streetCells++;
        }
        if (streetCells == 0) return;
        // Graine : case de rue la plus proche du centre, a BANNER_STREET_RAD pres.
        int seed = -1, bestD = Integer.MAX_VALUE;
        // The search covers a square of side 2 * BANNER_STREET_RAD + 1 around the grid centre,
        // ranked by squared distance, with the lower index on a tie. If no street cell lies there,
        // streetDist stays -1 everywhere even when streetCells > 0.
        for (int dj = -BANNER_STREET_RAD; dj <= BANNER_STREET_RAD; dj++) {
            for (int di = -BANNER_STREET_RAD; di <= BANNER_STREET_RAD; di++) {
                int i = r + di, j = r + dj;
                if (i < 0 || j < 0 || i >= n || j >= n) continue;
                int c = i + j * n;
                if ((cellFlags[c] & (F_STREET | F_WALK)) != (F_STREET | F_WALK)) continue;
                int d = di * di + dj * dj;
                if (d < bestD || (d == bestD && c < seed)) {
                    bestD = d;
                    seed = c;
                }
            }
        }
        if (seed < 0) return;
        int head = 0, tail = 0;
        queue[tail++] = seed;
        streetDist[seed] = 0;
        while (head < tail) {
            int c = queue[head++];
            int ci = c % n, cj = c / n;
            for (int d = 0; d < 4; d++) {
                int i = ci + (d == 0 ? 1 : d == 1 ? -1 : 0);
                int j = cj + (d == 2 ? 1 : d == 3 ? -1 : 0);
                if (i < 0 || j < 0 || i >= n || j >= n) continue;
                int nc = i + j * n;
                if (streetDist[nc] >= 0 || (cellFlags[nc] & (F_STREET | F_WALK))
                        != (F_STREET | F_WALK) || Math.abs(stand16[nc] - stand16[c]) > STEP16) {
                    continue;
                }
                // Every cell of the seed's connected street gets distance 0, and the street only
                // connects through steps of at most STEP16.
                streetDist[nc] = 0;
                queue[tail++] = nc;
            }
        }
        // The queue now holds exactly the seed's street, so tail is its size. The second loop
        // reuses the queue as the start of the widening BFS.
        bannerStreetCells = tail;
        head = 0;
        while (head < tail) {
            int c = queue[head++];
            int dist = streetDist[c];
            // Cells at SERVE_DIST do not expand, so distances stay in 0..3 and fit a byte.
            if (dist >= SERVE_DIST) continue;
            int ci = c % n, cj = c / n;
            for (int d = 0; d < 4; d++) {
                int i = ci + (d == 0 ? 1 : d == 1 ? -1 : 0);
                int j = cj + (d == 2 ? 1 : d == 3 ? -1 : 0);
                if (i < 0 || j < 0 || i >= n || j >= n) continue;
                int nc = i + j * n;
                if (streetDist[nc] >= 0 || (cellFlags[nc] & F_WALK) == 0
                        || Math.abs(stand16[nc] - stand16[c]) > STEP16) {
                    continue;
                }
                streetDist[nc] = (byte) (dist + 1);
                queue[tail++] = nc;
            }
        }
    }

    private final int[] nodeSky;
    private final int[] nodeComp;
    private final int[] queue;
    private final boolean[] avoid;
    private final byte[] marks;
    private int[] nodeCompSize = new int[64];

    /** Propage le ciel (+1 par pas, jusqu'a SKY_MAX) depuis les noeuds en file. */
    private void spreadSky(int tail) {
        // Each node enters the queue at most once per call. Levels leave the FIFO in increasing
        // order, so a node is first reached at its smallest level, and the <= sky + 1 test rejects
        // every later offer. This keeps tail below cells * K.
        int head = 0;
        while (head < tail) {
            int node = queue[head++];
            int sky = nodeSky[node];
            if (sky >= SKY_MAX) continue;
            int c = node / K, h = candY16[node];
            int ci = c % n, cj = c / n;
            for (int d = 0; d < 4; d++) {
                int i = ci + (d == 0 ? 1 : d == 1 ? -1 : 0);
                int j = cj + (d == 2 ? 1 : d == 3 ? -1 : 0);
                if (i < 0 || j < 0 || i >= n || j >= n) continue;
                int nc = i + j * n;
                // Sky never spreads outside the disk. Cells outside it can only become walkable
                // through a reference Y, which skips the sky test.
                if (!inCircle(nc)) continue;
                int cnt = count(nc);
                for (int k = 0; k < cnt; k++) {
                    int nn = nc * K + k;
                    if (nodeSky[nn] <= sky + 1 || !usable(nc, k)
                            || Math.abs(candY16[nn] - h) > STEP16) continue;
                    nodeSky[nn] = sky + 1;
                    queue[tail++] = nn;
                }
            }
        }
    }

    /** Taille de la composante d'id donne. */
    public int componentSize(int label) {
        // This returns 0 for any id outside 0..compCount-1.
        return (label < 0 || label >= compCount) ? 0 : compCells[label];
    }

    /** Anneau de 8 voisins : cardinaux d'abord, puis diagonales. */
    private static final int[] RING_I = {0, 1, 0, -1, 1, 1, -1, -1};
    private static final int[] RING_J = {-1, 0, 1, 0, -1, 1, 1, -1};

    /** Hauteur min du stand d'un banc au-dessus de py (seiziemes). */
    public static final int BENCH_LO16 = 4;

    /** Hauteur max du stand d'un banc au-dessus de py (seiziemes). */
    public static final int BENCH_HI16 = 16;

    /** Dx de l'emplacement {@code slot}. 0..7 = anneau adjacent, 8..15 = anneau a 2. */
    public static int ringDx(int slot) {
        // floorMod wraps any slot into 0..15, so slot -1 means slot 15, which is (-2, -2). Slot 5
        // gives (1, 1) and slot 13 gives (2, 2).
        int s = Math.floorMod(slot, 16);
        return RING_I[s & 7] * (s < 8 ? 1 : 2);
    }

    /** Dz de l'emplacement {@code slot} (meme encodage). */
    public static int ringDz(int slot) {
        int s = Math.floorMod(slot, 16);
        return RING_J[s & 7] * (s < 8 ? 1 : 2);
    }

    /**
     * This returns a neighbour to stand on, never the cell itself except for kind 9, or -1 when
     * none fits.
     */
    public int workCell(int px, int py, int pz, int kind) {
        int c = cellAt(px, pz);
        if (c < 0) return -1;
        // Type 9 : le stand doit etre sur la case meme, a hauteur de banc.
        if (kind == 9) {
            return walkable(c) && benchStand(stand16[c], py) ? c : -1;
        }
        // Type 13 : la cible est un bloc plus haut, tolerance elargie.
        int target = (kind == 13 ? py + 1 : py) * 16;
        // For example, with py = 64 and kind 13 the target is 1040 and the tolerance 24, so stands
        // 1016..1064 qualify with no upper bound.
        int tol = kind == 7 ? WORK_TOL16 * 3
                : kind == 13 ? WORK_TOL16 + 8 : WORK_TOL16;
        int top = workTop16(kind, py);
        // Champ : l'anneau a 2 exclut les cases couvertes.
        boolean farm = kind == 13;
        int ci = c % n, cj = c / n;
        int fallback = -1;
        // Anneaux : cardinaux, diagonales, puis anneau a 2.
        for (int ring = 0; ring < 3; ring++) {
            int best = Integer.MAX_VALUE, work = -1;
            // Ring 0 is the cardinals at distance 1, ring 1 the diagonals at distance 1, and ring
            // 2 all eight at distance 2.
            int dFrom = ring == 0 ? 0 : ring == 1 ? 4 : 0;
            int dTo = ring == 0 ? 4 : 8;
            int rad = ring == 2 ? 2 : 1;
            for (int d = dFrom; d < dTo; d++) {
                int i = ci + RING_I[d] * rad, j = cj + RING_J[d] * rad;
                if (i < 0 || j < 0 || i >= n || j >= n) continue;
                int nc = i + j * n;
                if (walkable(nc) && (!farm || ring != 2
                        || (cellFlags[nc] & F_COVERED) == 0)) {
                    int dy = Math.abs(stand16[nc] - target);
                    if (dy <= tol && stand16[nc] <= top) {
                        // Penalites : couvert, rail, hors composante principale.
                        int score = dy + ((cellFlags[nc] & F_COVERED) != 0 ? 64 : 0)
                                + ((cellFlags[nc] & F_RAIL) != 0 ? 256 : 0)
                                + (comp[nc] == mainComp ? 0 : 1024);
                        if (score < best) {
                            best = score;
                            work = nc;
                        }
                    }
                }
            }
            if (work >= 0) {
                // Un champ prefere une case de la composante principale.
                if (!farm || comp[work] == mainComp) return work;
                if (fallback < 0) fallback = work;
            }
        }
        return fallback;
    }

    /** Hauteur max du stand de travail ; aucune borne pour le type 13. */
    public static int workTop16(int kind, int py) {
        // The stand may rise at most 15 sixteenths above py * 16; for example, py = 64 gives a top
        // of 1039.
        return kind == 13 ? Integer.MAX_VALUE
                : (py + 1) * 16 - 1;
    }

    /**
     * Case devant le poste selon son orientation si elle convient, sinon
     * {@link #workCell}.
     */
    public int workCellToward(int px, int py, int pz, int kind, int yawByte) {
        // The cell offset by the negated StationRules step is tried first. This check uses py * 16
        // and WORK_TOL16 for every kind.
        int c = cellAt(px - StationRules.stepX(yawByte),
                pz - StationRules.stepZ(yawByte));
        if (c >= 0 && walkable(c)) {
            int dy = Math.abs(stand16[c] - py * 16);
            if (dy <= WORK_TOL16 && stand16[c] <= workTop16(kind, py)) return c;
        }
        return workCell(px, py, pz, kind);
    }

    /** Case walkable la plus proche (anneau croissant jusqu'a maxRad), deterministe. */
    public int snap(int wx, int wz, int maxRad, boolean mainOnly, boolean open) {
        // No height limit applies.
        return snap(wx, wz, maxRad, mainOnly, open, Integer.MAX_VALUE);
    }

    /**
     * Stand valable pour un banc : entre BENCH_LO16 et BENCH_HI16 au-dessus de py.
     */
    public static boolean benchStand(int stand16, int py) {
        // For example, py = 64 accepts stands from 1028 to 1040.
        int d = stand16 - py * 16;
        return d >= BENCH_LO16 && d <= BENCH_HI16;
    }

    public int snap(int wx, int wz, int maxRad, boolean mainOnly, boolean open,
                    int maxStand16) {
        int ci = wx - ox + r, cj = wz - oz + r;
        // Rings grow by Chebyshev distance, with rad 0 being the cell itself. Within a ring the
        // smallest squared distance wins, and ties go to the earliest in scan order. A point off
        // the grid still searches the part of the rings inside it.
        for (int rad = 0; rad <= maxRad; rad++) {
            int found = -1, bestD = Integer.MAX_VALUE;
            for (int dj = -rad; dj <= rad; dj++) {
                for (int di = -rad; di <= rad; di++) {
                    if (Math.max(Math.abs(di), Math.abs(dj)) != rad) continue;
                    int i = ci + di, j = cj + dj;
                    if (i < 0 || j < 0 || i >= n || j >= n) continue;
                    int c = i + j * n;
                    if (!walkable(c) || (mainOnly && comp[c] != mainComp)
                            || (open && (cellFlags[c] & (F_RAIL | F_NARROW)) != 0)
                            || stand16[c] > maxStand16) continue;
                    int d = di * di + dj * dj;
                    if (d < bestD) {
                        bestD = d;
                        found = c;
                    }
                }
            }
            if (found >= 0) return found;
        }
        return -1;
    }
}
