package com.solvinix.town.sim;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * Sonde de mine (table pure) : le local parcouru depuis une case ressemble-t-il à une mine ?
 * Critères dans cet ordre : pas une grotte (flood trop grand ou blocs de grotte naturelle),
 * couverture (assez de cases sous la roche), pierre dominante dans les parois, lumière, étais.
 * Chaque critère manqué donne un point bloquant avec sa position, sa mesure et son seuil.
 * Les minerais des parois sont aussi relevés, avec le côté d'où les atteindre.
 */
public final class MineProbe {
    private MineProbe() {
    }

    /** Garde-corps du flood : au-delà, le local compte comme une grotte. */
    public static final int MAX_CELLS = 160;
    /** Couverture : cases de galerie sous la roche. */
    public static final int MIN_ROOFED = 6;
    /** Lumières minimales, aux pieds ou à la tête des cases. */
    public static final int MIN_LIGHTS = 1;
    /** Étais minimaux (barrière, muret, chaîne ou buche). */
    public static final int MIN_PROPS = 1;
    /** Part de pierre minable dans les parois du voisinage immédiat. */
    public static final int STONE_PCT = 60;
    /** Nombre de sous-types de pierre comptés ; le plus fréquent donne {@code rock}. */
    public static final int ROCKS = 32;

    // codes des points bloquants
    public static final byte P_MINE_SHORT = 42;
    public static final byte P_MINE_DARK = 43;
    public static final byte P_MINE_PROPS = 44;
    public static final byte P_MINE_SOIL = 45;
    public static final byte P_MINE_CAVE = 46;
    public static final byte P_MINE_NONE = 47;

    /** Nombre maximal de points bloquants gardés. */
    private static final int MAX_POINTS = 8;
    /** Plafond des parois dédoublonnées. */
    private static final int MAX_SEEN = 2048;
    /** Minerais retenus au plus. */
    public static final int ORES_MAX = 8;
    public static final int ORE_SKY = 2;
    /** Candidats minerai examinés au plus. */
    private static final int ORE_CAND = 64;

    /** Un point bloquant : kind + position + mesure + seuil. */
    public record Point(byte kind, int x, int y, int z, int have, int need) {
    }

    public static final class Result {
        /** Aucun point bloquant, rien d'inconnu, et un sous-type de pierre trouvé. */
        public boolean ok;
        /** Une partie du local n'est pas lisible (code de bloc ou hauteur inconnus). */
        public boolean unknown;
        /** Cases de galerie parcourues. */
        public int cells;
        public int roofed;
        /** Parois de pierre (minerai compris) et autres parois, voisinage immédiat. */
        public int stone;
        public int other;
        /** Blocs de lumière aux pieds ou à la tête des cases. */
        public int lights;
        /** Étais du voisinage (barrières/murets/chaîne). */
        public int props;
        /** Blocs de grotte naturelle dans le flood ou ses parois. */
        public int cave;
        /** Sous-type de pierre le plus fréquent (0..ROCKS-1) ; -1 si aucune pierre. */
        public int rock = -1;
        /** Points bloquants, dans l'ordre des critères (au plus MAX_POINTS). */
        public final List<Point> points = new ArrayList<>();
        /** Minerais approchables retenus (au plus {@link #ORES_MAX}) et le côté d'où les atteindre. */
        public int oreN;
        public final int[] orePos = new int[ORES_MAX * 3];
        public final byte[] oreWay = new byte[ORES_MAX];

        /**
         * Retient un minerai s'il est à 3 blocs au moins des minerais déjà retenus, s'il a un
         * côté d'approche et si la case où se tenir, atteinte par le flood, est à 2 pas au plus.
         * Sinon il est ignoré.
         */
        void ore(ProdWorld w, int x, int y, int z, Map<Long, Integer> dist) {
            // When full, later ores are dropped in candidate order.
            if (oreN >= ORES_MAX) return;
            // A Chebyshev distance under 3 to a kept ore rejects this one.
            for (int i = 0; i < oreN; i++)
                if (Math.max(Math.abs(orePos[i * 3] - x), Math.max(Math.abs(orePos[i * 3 + 1] - y),
                        Math.abs(orePos[i * 3 + 2] - z))) < 3) return;
            int way = OreRules.approach(w, x, y, z);
            if (way < 0) return;
            // Case où se tenir : à côté, du côté `way`, ou dessous (way == 16).
            boolean under = way == 16;
            // way 16 means standing below; any other value carries the side in its low two bits.
            int side = way & 3;
            long stand = MineProbe.pack(under ? x : x + OreRules.SIDE_DX[side],
                    OreRules.feetY(y, way), under ? z : z + OreRules.SIDE_DZ[side]);
            // Distances restart at 0 under open sky and the start has 1. So d <= 2 keeps stands
            // near open sky, or the start and its direct neighbours.
            Integer d = dist.get(stand);
            if (d == null || d > 2) return; // jamais atteinte ou trop loin
            orePos[oreN * 3] = x;
            orePos[oreN * 3 + 1] = y;
            orePos[oreN * 3 + 2] = z;
            oreWay[oreN++] = (byte) way;
        }
    }

    // x sur 26 bits, z sur 26 bits, y sur 12 bits signés (±2047).
    static long pack(int x, int y, int z) {
        // Example: pack(-1, 64, 3) fills the top field with 26 one-bits, and ux sign-extends them
        // back to -1. Values of x or z outside ±2^25, or y outside -2048..2047, lose their high
        // bits and collide.
        return ((long) (x & 0x3FFFFFF) << 38) | ((long) (z & 0x3FFFFFF) << 12) | (y & 0xFFF);
    }

    /**
     * The arithmetic right shift sign-extends the top 26 bits, so a negative x survives the round
     * trip.
     */
    static int ux(long p) { return (int) (p >> 38); }
    /**
     * Shifting left by 26 drops x. The right shift by 38 then leaves z sign-extended.
     */
    static int uz(long p) { return (int) ((p << 26) >> 38); }
    /**
     * Takes the low 12 bits, sign-extended, so y comes back in -2048..2047.
     */
    static int uy(long p) { return (int) ((p << 52) >> 52); }

    /** Sonde la mine depuis la case (sx, sy, sz). Si cette case n'est pas une case de galerie,
     *  seul le point {@link #P_MINE_NONE} est rendu. */
    public static Result probe(ProdWorld w, int sx, int sy, int sz) {
        Result r = new Result();
        if (!cell(w, sx, sy, sz, r)) {
            // The start is not a gallery cell, so this is the only point, with have 0 and need 2.
            // ok stays false.
            r.points.add(new Point(P_MINE_NONE, sx, sy, sz, 0, 2));
            return r;
        }
        // The flood enqueues up to MAX_CELLS + 1 cells, one past the cap. After the loop, cells >
        // MAX_CELLS means the area overflowed and counts as a cave.
        long[] queue = new long[MAX_CELLS + 2];
        int[] qd = new int[MAX_CELLS + 2]; // distance en pas, remise à 0 sous le ciel
        HashMap<Long, Integer> seen = new HashMap<>();
        long[] oreCand = new long[ORE_CAND];
        int nCand = 0;
        HashSet<Long> walls = new HashSet<>();
        int[] rocks = new int[ROCKS]; // parois de pierre du voisinage, par sous-type
        int head = 0, tail = 0;
        // The start cell begins at distance 1 and only drops to 0 under open sky. Result.ore reads
        // these distances in its two-step reach test.
        qd[tail] = 1;
        queue[tail++] = pack(sx, sy, sz);
        seen.put(queue[0], 1);
        int softX = 0, softY = 0, softZ = 0;
        int darkX = sx, darkY = sy, darkZ = sz;
        int caveX = 0, caveY = 0, caveZ = 0;
        boolean soft = false;
        while (head < tail) {
            int pd = qd[head];
            long p = queue[head++];
            int x = ux(p), y = uy(p), z = uz(p);
            r.cells++;
            // Couverture : toit au-dessus de la tête ; à ciel ouvert, la distance repart de 0.
            int top = w.top(x, z);
            if (top == Integer.MIN_VALUE) {
                r.unknown = true; // hauteur inconnue : la case n'est pas examinée plus loin
                continue;
            }
            // Roofed means top is above y + 2, the block over the head. At or below that counts as
            // open sky, and the step count restarts at 0, also in seen.
            if (top > y + 2) r.roofed++;
            else if (pd != 0) {
                pd = 0;
                seen.put(p, 0);
            }
            // The short and dark points are placed at the last cell examined. The start cell is
            // the fallback in case every top is unknown.
            darkX = x;
            darkY = y;
            darkZ = z;
            // Lumière et grotte aux pieds et à la tête.
            for (int dy = 0; dy <= 1; dy++) {
                // Only the first cave block's position is kept; later ones just raise the count.
                int c = w.code(x, y + dy, z);
                int k = ProdWorld.kind(c);
                if (k == 5) r.lights++;
                else if (k == 10 && r.cave++ == 0) { caveX = x; caveY = y + dy; caveZ = z; }
            }
            // Parois : 4 côtés aux pieds et à la tête, plus dessous et au-dessus de la tête.
            for (int k = 0; k < 10; k++) {
                int bx = x, by = y, bz = z;
                // Neighbour index k: k >> 1 picks the side (+x, -x, +z, -z) and bit 0 picks feet
                // or head. 8 is the floor below and 9 is the block above the head.
                if (k < 8) {
                    int d = k >> 1;
                    bx += d == 0 ? 1 : d == 1 ? -1 : 0;
                    bz += d == 2 ? 1 : d == 3 ? -1 : 0;
                    by += k & 1;
                } else by += k == 8 ? -1 : 2;
                int c = w.code(bx, by, bz);
                // Walkable and unreadable blocks are not walls, and they do not set unknown.
                if (ProdWorld.walk(c) || c == Integer.MIN_VALUE) continue;
                // chaque paroi une fois, tant que le plafond n'est pas atteint
                if (walls.size() < MAX_SEEN && !walls.add(pack(bx, by, bz))) continue;
                // Once walls holds MAX_SEEN entries the dedupe stops, so a wall met again is
                // counted again.
                int kd = ProdWorld.kind(c);
                if (kd == 4) {
                    r.stone++;
                    int s = ProdWorld.sub(c);
                    // A subtype outside 0..ROCKS-1 still counts as stone but never sets rock.
                    if (s >= 0 && s < ROCKS) rocks[s]++;
                } else if (kd == 12) {
                    r.stone++; // minerai = roche
                    // Candidates beyond ORE_CAND still count as stone but are never judged.
                    if (nCand < oreCand.length) oreCand[nCand++] = pack(bx, by, bz);
                } else if (kd == 11) {
                    r.other++;
                    if (r.cave++ == 0) { caveX = bx; caveY = by; caveZ = bz; }
                } else if (kd == 6 || kd == 1) r.props++;
                else {
                    r.other++;
                    if (!soft) { soft = true; softX = bx; softY = by; softZ = bz; }
                }
            }
            // Voisins : même niveau, puis une marche vers le haut, puis vers le bas.
            if (tail > MAX_CELLS) continue;
            for (int d = 0; d < 4; d++) {
                int nx = x + (d == 0 ? 1 : d == 1 ? -1 : 0);
                int nz = z + (d == 2 ? 1 : d == 3 ? -1 : 0);
                // dy runs 0, +1, -1, and -2 ends the loop. The first height that is a gallery cell
                // wins, so each side adds at most one cell. A seen cell at one height does not
                // stop the next height being tried.
                for (int dy = 0; dy >= -1 && tail <= MAX_CELLS; dy = dy == 0 ? 1 : dy == 1 ? -1 : -2) {
                    long q = pack(nx, y + dy, nz);
                    // Passing null means an unreadable neighbour is just skipped, without setting
                    // unknown.
                    if (seen.containsKey(q) || !cell(w, nx, y + dy, nz, null)) continue;
                    seen.put(q, pd + 1);
                    qd[tail] = pd + 1;
                    queue[tail++] = q;
                    break;
                }
            }
        }
        // Ores are judged only after the flood, when every reached cell has its final distance in
        // seen.
        for (int i = 0; i < nCand; i++)
            r.ore(w, ux(oreCand[i]), uy(oreCand[i]), uz(oreCand[i]), seen);
        // Sous-type le plus fréquent ; à égalité, le premier.
        for (int i = 0; i < ROCKS; i++)
            if (rocks[i] > 0 && (r.rock < 0 || rocks[i] > rocks[r.rock])) r.rock = i;

        // Points bloquants, dans l'ordre des critères.
        int walled = r.stone + r.other;
        // need carries MAX_CELLS for the overflow case and 0 for cave blocks. text picks its
        // sentence on need > 0.
        if (r.cells > MAX_CELLS)
            r.points.add(new Point(P_MINE_CAVE, sx, sy, sz, r.cells, MAX_CELLS));
        else if (r.cave > 0)
            r.points.add(new Point(P_MINE_CAVE, caveX, caveY, caveZ, r.cave, 0));
        if (r.roofed < MIN_ROOFED)
            r.points.add(new Point(P_MINE_SHORT, darkX, darkY, darkZ, r.roofed, MIN_ROOFED));
        // This integer test avoids division. Example: stone 5 and other 4 give 500 < 540, so the
        // point is blocked with have 55. With no walls there is no soil point and no division by
        // zero.
        if (walled > 0 && r.stone * 100 < STONE_PCT * walled)
            r.points.add(new Point(P_MINE_SOIL, softX, softY, softZ, r.stone * 100 / walled, STONE_PCT));
        if (r.lights < MIN_LIGHTS)
            r.points.add(new Point(P_MINE_DARK, darkX, darkY, darkZ, r.lights, MIN_LIGHTS));
        if (r.props < MIN_PROPS)
            r.points.add(new Point(P_MINE_PROPS, sx, sy, sz, r.props, MIN_PROPS));
        while (r.points.size() > MAX_POINTS) r.points.remove(r.points.size() - 1);
        // ok can be false with no point at all: when part of the area is unknown, or when the
        // walls are ore with no counted stone subtype.
        r.ok = r.points.isEmpty() && !r.unknown && r.rock >= 0;
        return r;
    }

    /** Case de galerie : pieds et tête libres, sol plein d'un kind autre que 8. Un code
     *  inconnu rend false et marque {@code r} (s'il est donné) comme inconnu. */
    private static boolean cell(ProdWorld w, int x, int y, int z, Result r) {
        int a = w.code(x, y, z), b = w.code(x, y + 1, z), f = w.code(x, y - 1, z);
        // An unreadable floor, feet or head block means the cell is not a gallery cell.
        if (a == Integer.MIN_VALUE || b == Integer.MIN_VALUE || f == Integer.MIN_VALUE) {
            if (r != null) r.unknown = true;
            return false;
        }
        return ProdWorld.walk(a) && ProdWorld.walk(b)
                && !ProdWorld.walk(f) && ProdWorld.kind(f) != 8;
    }

    /**
     * Phrase d'un point de mine, avec sa mesure et son seuil. Le point désigne déjà
     * l'endroit : la phrase ne redit pas les coordonnées.
     */
    public static String text(byte kind, int have, int need) {
        return switch (kind) {
            case P_MINE_NONE -> "Regarde l'entree de la mine : une ouverture de 2 blocs de haut, a 6 blocs au plus.";
            // This branch pairs with probe: need > 0 marks the flood overflow, 0 marks cave
            // blocks.
            case P_MINE_CAVE -> need > 0
                    ? "C'est une grotte, pas une mine : plus de " + need + " cases. Ferme la galerie."
                    : "C'est une grotte naturelle (air de grotte, mousse, stalactites) : une mine se creuse a la pioche.";
            case P_MINE_SHORT -> "Galerie trop courte : " + have + " cases sous la roche, il en faut " + need + ".";
            case P_MINE_SOIL -> "Ce n'est pas de la roche : " + have + " % de pierre autour, il en faut " + need + " %.";
            // The plural applies only above 1, so 0 and 1 stay singular.
            case P_MINE_DARK -> "Mine trop sombre : " + have + " lumiere" + (have > 1 ? "s" : "")
                    + ", il en faut " + need + " (torches, lanternes).";
            case P_MINE_PROPS -> "Pas assez d'etais : " + have + ", il en faut " + need + " (barrieres, murets, chaines ou buches).";
            default -> "Point bloquant inconnu.";
        };
    }
}
