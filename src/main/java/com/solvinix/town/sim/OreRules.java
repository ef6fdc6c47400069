package com.solvinix.town.sim;

import java.util.Arrays;

/** Règles pures de placement autour d'un minerai (faisabilité, pas optimalité). */
public final class OreRules {

    private OreRules() {}

    /** Orientations d'un palier, partagées serveur/client. */
    public static final byte AIM_SOL = 0;
    public static final byte AIM_FACE = 1;
    public static final byte AIM_HAUT = 2;

    /** Distance min (Chebyshev) entre deux candidats retenus par {@link #spread}. */
    public static final int GAP = 3;

    /** Côtés candidats autour du filon (E,W,S,N). */
    public static final int[] SIDE_DX = {1, -1, 0, 0};
    public static final int[] SIDE_DZ = {0, 0, 1, -1};
    /** Décalage vertical du pied par rapport au filon, par palier. */
    private static final int[] FEET_DY = {0, -1, 1, -2};
    private static final long T_SIDE = 0xE5L;
    public static final int WAY_UNDER = 16;

    /**
     * Valide un palier encodé : 0..15 = side | (palier << 2),
     * {@link #WAY_UNDER} = sous le filon. Toute autre valeur donne -1.
     */
    public static int valid(int way) {
        // Example: side 2 on tier 1 encodes as 2 | (1 << 2) = 6. feetDy(6) is FEET_DY[1] = -1, so
        // its aim is AIM_FACE.
        return way >= 0 && way <= WAY_UNDER ? way : -1;
    }

    public static int feetDy(int way) {
        // WAY_UNDER needs its own case: (16 >> 2) & 3 is 0, which would wrongly read FEET_DY[0] =
        // 0.
        return way == WAY_UNDER ? -2 : FEET_DY[(way >> 2) & 0x3];
    }

    public static int feetY(int oreY, int way) {
        return valid(way) < 0 ? oreY : oreY + feetDy(way);
    }

    /**
     * Orientation d'un palier : pied au-dessus du filon = AIM_SOL, pied plus
     * d'un bloc en dessous (ou {@link #WAY_UNDER}) = AIM_HAUT, sinon AIM_FACE.
     * Une valeur invalide donne AIM_FACE.
     */
    public static byte aimOf(int way) {
        if (valid(way) < 0) return AIM_FACE;
        if (way == WAY_UNDER) return AIM_HAUT;
        int dy = feetDy(way);
        return dy > 0 ? AIM_SOL : dy < -1 ? AIM_HAUT : AIM_FACE;
    }

    /**
     * Premier palier libre : paliers dans l'ordre de FEET_DY, côtés en partant
     * d'un côté tiré du hash de la position. Encodé side | (palier << 2) ;
     * à défaut {@link #WAY_UNDER} si l'on tient debout deux blocs sous le
     * filon, sinon -1.
     */
    public static int approach(ProdWorld w, int x, int y, int z) {
        // The starting side comes from a hash of the position with T_SIDE as salt, so different
        // ores start their search on different sides.
        int first = SimHash.mod(SimHash.mix(x, y, z, T_SIDE), 4);
        for (int dyi = 0; dyi < 4; dyi++)
            for (int s = 0; s < 4; s++) {
                // Rotates through all four sides exactly once, starting at first.
                int side = (first + s) & 3;
                if (fits(w, x, y, z, side, dyi)) return side | (dyi << 2);
            }
        // Fallback with feet two blocks below the ore and the head just beneath it.
        return stand(w, x, y - 2, z) ? WAY_UNDER : -1;
    }

    private static boolean fits(ProdWorld w, int x, int y, int z, int side, int dyi) {
        int sx = x + SIDE_DX[side], sz = z + SIDE_DZ[side], fy = y + FEET_DY[dyi];
        // The feet cell is on the chosen side, at the ore height plus that tier's offset.
        if (!stand(w, sx, fy, sz)) return false;
        if (FEET_DY[dyi] > 0) return ProdWorld.walk(w.code(x, y + 1, z)); // dessus du filon libre
        if (FEET_DY[dyi] < -1) return ProdWorld.walk(w.code(sx, y, sz));  // côté à hauteur du filon libre
        return true;
    }

    /** Case debout sûre : vide sur deux blocs, sol solide, chunk chargé (code ≠ MIN_VALUE). */
    public static boolean stand(ProdWorld w, int x, int y, int z) {
        int a = w.code(x, y, z), b = w.code(x, y + 1, z), f = w.code(x, y - 1, z);
        if (a == Integer.MIN_VALUE || b == Integer.MIN_VALUE || f == Integer.MIN_VALUE) return false;
        return ProdWorld.walk(a) && ProdWorld.walk(b) && !ProdWorld.walk(f)
                && ProdWorld.kind(f) != 8;
    }

    /**
     * Garde les {@code cap} émissions aux clés les plus faibles (tas max de
     * {@code cap} entrées, mémoire O(cap)). Chaque entrée porte son slot dans
     * les 12 bits bas.
     */
    public static final class Reservoir {
        private final long[] heap;
        private int size;
        private final long salt;

        public Reservoir(int cap, long salt) {
            // Capacity is clamped to 1..4096. Every slot then fits in the 12 low bits (at most
            // 4095), and heap[0] always exists.
            this.heap = new long[Math.max(1, Math.min(4096, cap))];
            this.salt = salt;
        }

        public int size() { return size; }

        /** Rang dans les bits hauts + slot 12 bits. */
        private static final long SLOT_MASK = 0xFFFL;
        /** Partie rang d'une clé (slot effacé). */
        private static long high(long k) { return k & ~SLOT_MASK; }

        /** Pur : si l'émission serait retenue par {@link #put}. */
        public boolean wouldKeep(int x, int y, int z) {
            // A strict comparison on the rank only, so a key equal to the current maximum is not
            // kept.
            return size < heap.length || high(key(salt, x, y, z)) < high(heap[0]);
        }

        /** Émet ; renvoie le slot attribué (réutilise celui de la plus forte clé si plein). */
        public int put(int x, int y, int z) {
            // Slot bits are cleared so the slot can be ORed in below.
            long k = high(key(salt, x, y, z));
            if (size < heap.length) {
                // While filling, slots are handed out in insertion order: 0, 1, 2 and so on.
                heap[size] = k | size;
                for (int i = size++; i > 0;) {
                    int p = (i - 1) >> 1;
                    // Max-heap on the whole long, so among equal ranks the slot breaks ties.
                    if (heap[p] >= heap[i]) break;
                    long t = heap[p]; heap[p] = heap[i]; heap[i] = t;
                    i = p;
                }
                return size - 1;
            }
            // When full, the root (the largest entry) is overwritten whatever k is. wouldKeep
            // tells whether that lowers the maximum.
            int slot = (int) (heap[0] & SLOT_MASK);
            heap[0] = k | slot;
            for (int i = 0;;) {
                int l = 2 * i + 1, r = l + 1, m = i;
                if (l < size && heap[l] > heap[m]) m = l;
                if (r < size && heap[r] > heap[m]) m = r;
                if (m == i) break;
                long t = heap[m]; heap[m] = heap[i]; heap[i] = t;
                i = m;
            }
            return slot;
        }
    }

    /** Clé déterministe d'une position : ne dépend que de la position et de {@code salt}. */
    static long key(long salt, int x, int y, int z) {
        return SimHash.mix(salt, x, y, z);
    }

    /**
     * Choisit au maximum {@code max} candidats aux clés les plus faibles,
     * séparés Chebyshev >= GAP. {@code cand} = triplets (x,y,z) ; {@code out}
     * reçoit les index des candidats retenus. Renvoie leur nombre.
     */
    public static int spread(int[] cand, int n, int max, long salt, int[] out) {
        // n is clamped to the complete triplets and to 4096, so every index fits in 12 bits. A
        // negative n gives 0.
        n = Math.max(0, Math.min(n, Math.min(4096, cand.length / 3)));
        long[] keys = new long[n];
        for (int i = 0; i < n; i++)
            // index dans les 12 bits bas : le tri des long[] donne l'ordre des clés
            keys[i] = (key(salt, cand[i * 3], cand[i * 3 + 1], cand[i * 3 + 2]) & ~0xFFFL) | i;
        Arrays.sort(keys);
        int m = 0;
        // Greedy in increasing key order: a candidate closer than GAP to one already kept is
        // skipped for good.
        for (int ord = 0; ord < n && m < max && m < out.length; ord++) {
            int i = (int) (keys[ord] & 0xFFFL);
            if (far(cand, i, out, m)) out[m++] = i;
        }
        return m;
    }

    private static boolean far(int[] cand, int i, int[] kept, int m) {
        for (int j = 0; j < m; j++) {
            int o = kept[j];
            // Example: (0,0,0) and (2,5,0) are 5 apart and both are kept. (0,0,0) and (2,1,0) are
            // 2 apart, under GAP.
            if (Math.max(Math.abs(cand[i * 3] - cand[o * 3]),
                    Math.max(Math.abs(cand[i * 3 + 1] - cand[o * 3 + 1]),
                             Math.abs(cand[i * 3 + 2] - cand[o * 3 + 2]))) < GAP) {
                return false;
            }
        }
        return true;
    }
}
