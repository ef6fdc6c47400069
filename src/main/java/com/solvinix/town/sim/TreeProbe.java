package com.solvinix.town.sim;

import java.util.Arrays;

/**
 * Repérage des arbres du coin pour le bûcheron, et la géométrie pure de l'abattage.
 * Sans Bukkit.
 *
 * <p>Un "arbre" ici, c'est un tronc debout enraciné sur terre, couronné de feuilles naturelles : le
 * filtre qui sépare un chêne d'un poteau de clôture ou d'un tronc abattu par terre. Les feuilles
 * qu'un joueur a posées ne comptent pas.
 *
 * <p>{@link Fell} ne décide pas quel arbre abattre, il cherche une place d'où frapper : les quatre
 * côtés de chaque bûche sont essayés et le moins cher gagne.
 */
public final class TreeProbe {
    /**
     * Static helpers only; the class is never instantiated.
     */
    private TreeProbe() {}

    /** Arbres comptés au plus par fenêtre examinée. */
    public static final int MAX_TREES = 12;
    /** Positions d'arbres (et de faux troncs) gardées par fenêtre. */
    public static final int KEEP = 8;
    /** Hauteur de tronc minimale pour parler d'un arbre. */
    public static final int MIN_LOGS = 3;
    /** Blocs de feuillage naturel minimum dans la couronne pour compter comme un arbre. */
    public static final int MIN_LEAVES = 6;
    /** Distance (en blocs, sur x et sur z) sous laquelle deux troncs se confondent. */
    public static final int MERGE = 4;
    public static final int SPECIES = 32;
    /** Hauteur de tronc suivie au plus vers le haut. */
    public static final int PATH_MAX = 32;
    /** Blocs descendus au plus pour trouver le pied du tronc. */
    public static final int DOWN_MAX = 48;
    /** Rayon horizontal de la couronne examinée autour du haut du tronc. */
    static final int CROWN_R = 3;
    /** Couronne examinée sous le haut du tronc. */
    static final int CROWN_DOWN = 2;
    /** Couronne examinée au-dessus du haut du tronc. */
    static final int CROWN_UP = 2;

    /** ERREUR joueur #41 : le tronc existe mais des feuilles qui ne sont pas naturelles. */
    public static final byte P_FAKE_TREE = 41;
    /** ERREUR joueur #40 : pas assez d'arbres vivants. */
    public static final byte P_FEW_TREES = 40;

    /**
     * The first four entries are the straight neighbours and the last four the diagonals. Trunk
     * following tries them in this order, so a straight side step wins over a diagonal one.
     */
    private static final int[] DX = {1, -1, 0, 0, 1, 1, -1, -1};
    private static final int[] DZ = {0, 0, 1, -1, 1, -1, 1, -1};
    private static final int NONE = -2147483648;

    /** Job borné : un nombre donné de colonnes par appel à {@link #step}. */
    public static final class Job {
        public int cx, cz, r;
        int cursor, side;
        public boolean done;
        /** Colonnes inconnues du monde dans la fenêtre. */
        public int unknown;
        /** Arbres vivants trouvés dans la fenêtre. */
        public int trees;
        /** Troncs refusés faute de feuillage naturel. */
        public int fakes;
        /** Bases des arbres gardés : x,y,z. */
        public final int[] pos = new int[KEEP * 3];
        /** Bases des faux troncs gardés : x,y,z. */
        public final int[] fake = new int[KEEP * 3];
        public int kept;
        public int fakeKept;
        public final int[] species = new int[SPECIES];
        /** Troncs examinés, arbre ou pas : x,z,arbre(1)/faux(0). */
        final int[] trunks = new int[192];
        int trunkN;

        public void start(int cx, int cz, int r) {
            // Radius is clamped to 1..96, e.g. r=96 gives side 193 and 37249 candidate cells.
            this.cx = cx; this.cz = cz; this.r = Math.max(1, Math.min(96, r));
            side = 2 * this.r + 1;
            cursor = 0; done = false; trunkN = 0; fakeKept = 0; kept = 0; unknown = 0; fakes = 0; trees = 0;
            Arrays.fill(species, 0);
        }

        /** L'essence la plus fréquente, ou -1 si aucun arbre. */
        public int mainSpecies() {
            int best = -1;
            for (int i = 0; i < SPECIES; i++) if (species[i] > 0 && (best < 0 || species[i] > species[best])) best = i;
            return best;
        }
    }

    /**
     * Only columns inside the disc use up the budget; corner cells are skipped for free. For r=1
     * the four corners fail dx²+dz²≤1, so five columns are examined. Returns true once the whole
     * square has been walked, and on every later call.
     */
    public static boolean step(ProdWorld w, Job j, int columns) {
        if (j.done) return true;
        int total = j.side * j.side;
        int done = 0;
        while (j.cursor < total && done < columns) {
            int i = j.cursor++;
            int dx = i % j.side - j.r, dz = i / j.side - j.r;
            if (dx * dx + dz * dz > j.r * j.r) {
                continue;
            }
            done++;
            column(w, j, j.cx + dx, j.cz + dz);
        }
        if (j.cursor >= total) {
            j.done = true;
        }
        return j.done;
    }

    private static void column(ProdWorld w, Job j, int x, int z) {
        int top = w.top(x, z);
        if (top == Integer.MIN_VALUE) {
            j.unknown++;
            return;
        }
        // Only a column whose highest block is of kind 1 starts a trunk.
        int dec = w.code(x, top - 1, z);
        if (ProdWorld.kind(dec) != 1) {
            return;
        }
        int y = base(w, x, top - 1, z);
        if (y == Integer.MIN_VALUE) {
            return;
        }
        // Près d'un arbre déjà compté : c'est le même, on passe.
        int near = near(j, x, z);
        // Bit 1 means this column sits within MERGE of a tree already kept, so it is treated as
        // the same tree.
        if ((near & 1) != 0) {
            return;
        }
        // The species is read from the foot block, and every upward step must match it.
        int sp = ProdWorld.sub(w.code(x, y, z));
        // On suit le tronc vers le haut, un pas de côté (8 directions) permis à chaque étage.
        int tx = x, ty = y, tz = z;
        int logs = 1;
        // At most PATH_MAX-1 steps, so logs never exceeds PATH_MAX. Going straight up is preferred
        // over a side step.
        for (int i = 1; i < PATH_MAX; i++) {
            if (log(w, tx, ty + 1, tz, sp)) {
                ty++;
            } else {
                int ddx = 0, ddz = 0, k = 0;
                for (; k < 8; k++) if (log(w, tx + DX[k], ty + 1, tz + DZ[k], sp)) { ddx = DX[k]; ddz = DZ[k]; break; }
                if (k == 8) break;
                tx += ddx; tz += ddz; ty++;
            }
            logs++;
        }
        if (logs < MIN_LOGS) {
            return; // impasse : un pieu ou un mur de bûches, pas un arbre
        }
        int natural = 0;
        int placed = 0;
        // Crown box of 7×7×5 = 245 cells around the trunk top (tx,ty,tz), wherever the sideways
        // steps ended.
        for (int dy = -CROWN_DOWN; dy <= CROWN_UP; dy++) {
            for (int ox = -CROWN_R; ox <= CROWN_R; ox++) {
                for (int oz = -CROWN_R; oz <= CROWN_R; oz++) {
                    int k = ProdWorld.kind(w.code(tx + ox, ty + dy, tz + oz));
                    if (k == 2) {
                        natural++;
                    } else if (k == 3) {
                        placed++;
                    }
                }
            }
        }
        // Enraciné : le bloc sous le pied du tronc est de la terre.
        boolean rooted = ProdWorld.kind(w.code(x, y - 1, z)) == 9;
        // All three rules must hold; a tie between natural and placed leaves still passes.
        if (rooted && natural >= MIN_LEAVES && natural >= placed) {
            // Only fakes within one block on x and z are turned into trees, although near flags
            // them up to MERGE away.
            if ((near & 2) != 0) {
                unfake(j, x, z); // un faux tronc voisin faisait partie de cet arbre
            }
            // Recorded before the cap check, so trees past MAX_TREES still merge later columns but
            // are neither counted, classed by species nor kept.
            remember(j, x, z, 1);
            if (j.trees >= MAX_TREES) return;
            j.trees++;
            if (sp >= 0 && sp < SPECIES) j.species[sp]++;
            if (j.kept < KEEP) {
                j.pos[j.kept * 3] = x; j.pos[j.kept * 3 + 1] = y; j.pos[j.kept * 3 + 2] = z;
                j.kept++;
            }
        } else if ((near & 2) == 0) { // tronc sans vrai feuillage ni racines : compté comme faux
            remember(j, x, z, 0);
            j.fakes++;
            if (j.fakeKept < KEEP) {
                j.fake[j.fakeKept * 3] = x; j.fake[j.fakeKept * 3 + 1] = y; j.fake[j.fakeKept * 3 + 2] = z;
                j.fakeKept++;
            }
        }
    }

    /**
     * Le pied du tronc : on descend à travers bois, feuilles, blocs posés et blocs franchissables
     * jusqu'au premier autre bloc connu ; le pied compte seulement si c'est une bûche.
     * Rend {@link Integer#MIN_VALUE} sinon, ou après {@link #DOWN_MAX} blocs.
     */
    private static int base(ProdWorld w, int x, int y, int z) {
        // Each pass looks at the block below y. Logs, leaves of kind 2 or 3 and walkable blocks of
        // known kind are passed through.
        for (int i = 0; i < DOWN_MAX; i++) {
            int c = w.code(x, y - 1, z);
            int k = ProdWorld.kind(c);
            if (k == 1 || k == 2 || k == 3
                    || (k >= 0 && ProdWorld.walk(c))) {
                y--;
            } else {
                // A negative kind ends the descent without a foot. Otherwise the block reached
                // must itself be a log.
                return k >= 0 && ProdWorld.kind(w.code(x, y, z)) == 1 ? y : Integer.MIN_VALUE;
            }
        }
        return Integer.MIN_VALUE;
    }

    private static boolean log(ProdWorld w, int x, int y, int z, int sp) {
        int c = w.code(x, y, z);
        return ProdWorld.kind(c) == 1 && ProdWorld.sub(c) == sp;
    }

    // Bit 1 : un arbre déjà retenu à moins de MERGE blocs de cette colonne ;
    // bit 2 : un faux tronc à moins de MERGE blocs.
    private static int near(Job j, int x, int z) {
        int r = 0;
        for (int k = 0; k < j.trunkN; k++) {
            // Square test, not round: within MERGE on both x and z, a 9×9 area.
            if (Math.abs(j.trunks[k * 3] - x) <= MERGE && Math.abs(j.trunks[k * 3 + 1] - z) <= MERGE) {
                r |= j.trunks[k * 3 + 2] != 0 ? 1 : 2;
            }
        }
        return r;
    }

    /** Un arbre vient d'être reconnu à côté de troncs tenus pour faux : ceux-ci passent arbre et
     *  sortent du compte et de la liste des faux. */
    private static void unfake(Job j, int x, int z) {
        for (int k = 0; k < j.trunkN; k++) {
            int fx = j.trunks[k * 3], fz = j.trunks[k * 3 + 1];
            if (j.trunks[k * 3 + 2] == 0 && Math.abs(fx - x) <= 1 && Math.abs(fz - z) <= 1) {
                j.trunks[k * 3 + 2] = 1;
                // Kept at or above zero even if fakes went uncounted.
                j.fakes = Math.max(0, j.fakes - 1);
                for (int i = 0; i < j.fakeKept; i++) {
                    // Matches on x and z only, removes the first match and shifts the rest down so
                    // the list stays packed.
                    if (j.fake[i * 3] == fx && j.fake[i * 3 + 2] == fz) {
                        System.arraycopy(j.fake, (i + 1) * 3, j.fake, i * 3, (j.fakeKept - i - 1) * 3);
                        j.fakeKept--;
                        break;
                    }
                }
            }
        }
    }

    private static void remember(Job j, int x, int z, int tree) {
        // Silently ignores new trunks once the table is full.
        if (j.trunkN * 3 >= j.trunks.length) {
            return;
        }
        j.trunks[j.trunkN * 3] = x;
        j.trunks[j.trunkN * 3 + 1] = z;
        j.trunks[j.trunkN * 3 + 2] = tree;
        j.trunkN++;
    }

    /**
     * Géométrie d'abattage sans Bukkit.
     */
    public static final class Fell {
        public interface Cells {
            /**
             * Les bits C_* de la cellule.
             */
            int at(int x, int y, int z);

            /**
             * Vrai si la place (x,z) est déjà prise.
             */
            boolean taken(double x, double z);
        }

        /**
         * Bit flags returned by Cells.at; a cell may carry several.
         */
        public static final int C_LOG = 1, C_LEAVES = 2, C_BLOCKS = 4;
        private static final int[] NX = {1, -1, 0, 0}, NZ = {0, 0, 1, -1};

        /**
         * Half-width of the body, so the footprint tested is 0.6 blocks square.
         */
        private static final double BODY = 0.3;

        /** Où se tenir pour couper, le yaw du regard. */
        public double x, z;
        public float yaw;
        /** Le bloc de pied et le bloc frappé. */
        public int feetY, logX, logY, logZ;
        /** Le tronc est penché : pas de bûche juste sous le bloc frappé, au niveau des pieds. */
        public boolean slanted;

        /**
         * Cherche, autour de (x,y,z), la place la moins chère d'où frapper une bûche à portée ;
         * les quatre côtés de chaque bûche sont essayés. Remplit les champs et rend vrai si une
         * place est trouvée.
         */
        public boolean aim(Cells c, double x, double y, double z, float yawDeg,
                           float reach, float hitR, float hitU, float maxMove) {
            int bx = (int) Math.floor(x), bz = (int) Math.floor(z);
            // The 0.05 lifts a foot a hair below a block top into that block, e.g. y=63.98 gives
            // 64.
            int fy = (int) Math.floor(y + 0.05);
            double best = Double.MAX_VALUE;
            boolean found = false;
            for (int dy = -1; dy <= 1; dy++) {
                // Pieds à sy, bloc frappé hitU plus haut.
                int sy = fy + dy;
                // The struck block sits floor(hitU) above the feet, e.g. hitU=1.6 gives hy=sy+1.
                int hy = sy + (int) Math.floor(hitU);
                for (int dx = -3; dx <= 3; dx++) {
                    for (int dz = -3; dz <= 3; dz++) {
                        int lx = bx + dx, lz = bz + dz;
                        if ((c.at(lx, hy, lz) & C_LOG) == 0) {
                            continue;
                        }
                        int root = trunk(c, lx, sy, lz);
                        if (root == 0) {
                            continue;
                        }
                        for (int s = 0; s < 4; s++) {
                            // A side covered by another log at strike height cannot be struck
                            // from.
                            if ((c.at(lx + NX[s], hy, lz + NZ[s]) & C_LOG) != 0) {
                                continue;
                            }
                            // Le regard tourné vers la bûche depuis ce côté.
                            float yaw = s == 0 ? 90f : s == 1 ? 270f : s == 2 ? 180f : 0f;
                            double a = Math.toRadians(yaw);
                            double rx = -Math.cos(a), rz = -Math.sin(a);
                            // Se placer à portée de la face, décalé de hitR sur le côté.
                            double faceX = lx + 0.5 + NX[s] * 0.5;
                            double faceZ = lz + 0.5 + NZ[s] * 0.5;
                            // Example for s=0 and lx=10: faceX=11, and with reach=2 px≈13. pz
                            // shifts by hitR along the axis perpendicular to the gaze.
                            double px = faceX + NX[s] * reach - rx * hitR;
                            double pz = faceZ + NZ[s] * reach - rz * hitR;
                            double move = Math.hypot(px - x, pz - z);
                            // Only horizontal distance is charged for the move.
                            if (move > maxMove || !free(c, px, sy, pz)) {
                                continue;
                            }
                            // The midpoint passes if it is clear at either the target feet level
                            // or the current one.
                            if (!free(c, (px + x) / 2, sy, (pz + z) / 2)
                                    && !free(c, (px + x) / 2, fy, (pz + z) / 2)) {
                                continue; // le milieu du trajet doit être libre
                            }
                            // Turning costs 0 to 1 for 0° to 180°.
                            double turn = Math.abs(wrap(yaw - yawDeg)) / 180;
                            double cost = move + 0.6 * turn + 0.3 * Math.abs(dy)
                                    + (swingRoom(c, px, sy, pz, a) ? 0 : 0.8)
                                    // Tronc penché, ou bûche au niveau des pieds devant soi : un peu plus cher.
                                    + (root == 2 ? 0.2 : 0)
                                    + ((c.at(lx + NX[s], sy, lz + NZ[s]) & C_LOG) != 0 ? 0.4 : 0)
                                    + (c.taken(px, pz) ? 2.0 : 0);
                            // Strict comparison keeps the first of equal costs. The scan order is
                            // dy from -1, then dx and dz from -3, then sides 0 to 3.
                            if (cost < best) {
                                best = cost;
                                found = true;
                                this.x = px;
                                this.z = pz;
                                this.yaw = yaw;
                                feetY = sy;
                                logX = lx;
                                logY = hy;
                                logZ = lz;
                                slanted = root == 2;
                            }
                        }
                    }
                }
            }
            return found;
        }

        /**
         * 1 si une bûche est au niveau des pieds sous le bloc visé, 2 si une bûche voisine
         * (8 directions) y est, 0 sinon.
         */
        private static int trunk(Cells c, int x, int sy, int z) {
            // Only the feet level under the struck column is checked, not the blocks between.
            if ((c.at(x, sy, z) & C_LOG) != 0) {
                return 1; // tronc debout
            }
            for (int i = 0; i < 8; i++) {
                if ((c.at(x + TreeProbe.DX[i], sy, z + TreeProbe.DZ[i]) & C_LOG) != 0) {
                    return 2; // tronc penché
                }
            }
            return 0;
        }

        /** Ni bloc ni feuilles à hauteur de corps, un bloc sous les pieds. */
        public static boolean free(Cells c, double x, int fy, double z) {
            // The four corners of the body footprint must be clear at feet and head height.
            for (int i = 0; i < 4; i++) {
                int cx = (int) Math.floor(x + ((i & 1) == 0 ? -BODY : BODY));
                int cz = (int) Math.floor(z + ((i & 2) == 0 ? -BODY : BODY));
                if ((c.at(cx, fy, cz) & (C_BLOCKS | C_LEAVES)) != 0
                        || (c.at(cx, fy + 1, cz) & (C_BLOCKS | C_LEAVES)) != 0) {
                    return false;
                }
            }
            // Support is required only under the centre and must carry C_BLOCKS; leaves do not
            // count.
            return (c.at((int) Math.floor(x), fy - 1, (int) Math.floor(z)) & C_BLOCKS) != 0;
        }

        /** Le coup part et revient sans rien toucher. */
        private static boolean swingRoom(Cells c, double x, int fy, double z, double a) {
            // One cell is tested, 0.4 behind and 0.7 to the side, at head and above-head height.
            // Only C_BLOCKS stop the swing; leaves do not.
            double fx = -Math.sin(a), fz = Math.cos(a);
            double rx = -Math.cos(a), rz = -Math.sin(a);
            int cx = (int) Math.floor(x - fx * 0.4 + rx * 0.7);
            int cz = (int) Math.floor(z - fz * 0.4 + rz * 0.7);
            return (c.at(cx, fy + 2, cz) & C_BLOCKS) == 0 && (c.at(cx, fy + 1, cz) & C_BLOCKS) == 0;
        }

        /**
         * Maps to [-180, 180). Java % keeps the sign, e.g. -190 becomes 170 and 540 becomes -180.
         */
        private static float wrap(float d) {
            d %= 360;
            if (d >= 180) d -= 360;
            if (d < -180) d += 360;
            return d;
        }
    }

    /**
     * The plural s is added only when have exceeds 1, so zero reads singular. Other kinds go to
     * MineProbe.text.
     */
    public static String text(byte kind, int have, int need) {
        return switch (kind) {
            case P_FEW_TREES -> have + " arbre" + (have > 1 ? "s" : "") + " vivant"
                    + (have > 1 ? "s" : "") + " dans la zone : il en faut " + need + " pour un bucheron.";
            case P_FAKE_TREE -> "Ce tronc ne compte pas : il faut un vrai feuillage"
                    + " (des feuilles qui poussent, pas posees).";
            default -> MineProbe.text(kind, have, need);
        };
    }
}
