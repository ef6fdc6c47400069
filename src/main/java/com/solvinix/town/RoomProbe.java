package com.solvinix.town;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Sonde de pièce : à partir d'une porte, explore les colonnes lues dans une
 * {@link Source} et juge si la salle derrière est une maison (lits, lumières,
 * toit, murs, taille). Toute la lecture des données passe par la Source.
 */
public final class RoomProbe {
    // --- bits du mot de case ---
    public static final int W_BODY = 1;
    public static final int W_FULL = 2;
    public static final int W_DOOR = 4;
    public static final int W_IRON_DOOR = 8;
    public static final int W_BED_HEAD = 16;
    public static final int W_BED = 32;
    public static final int W_LIGHT = 64;
    public static final int W_SEAT = 128;
    public static final int W_TABLE = 256;
    public static final int W_POST = 512;
    public static final int W_COVER = 1024;
    public static final int W_BARREL = 2048;
    public static final int W_BREW = 4096;
    public static final int W_CAULDRON = 8192;
    public static final int W_LECTERN = 16384;
    public static final int W_BOOKSHELF = 32768;
    public static final int W_BELL = 65536;
    public static final int W_WATER = 131072;
    public static final int W_GLASS = 262144;
    // moitié basse d'une porte
    public static final int W_LOWER = 524288;
    public static final int W_FARMLAND = 1 << 20;
    public static final int W_CROP = 1 << 21;
    public static final int W_FENCE = 1 << 22;

    /**
     * The flags end at bit 22 and bits 23 to 28 hold the thing, so these two sit at 29 and 30. A
     * word with only bit 31 set equals UNKNOWN.
     */
    public static final int W_MATURE = 1 << 29;
    public static final int W_WET = 1 << 30;
    /**
     * The thing field holds 0 to 63. T_CROP0 + CROP_TYPES = 32 + 31 = 63 is the top of that range.
     */
    public static final int THING_SHIFT = 23;
    public static final int THING_MASK = 0x3F;
    // le "thing" du mot (6 bits à partir de THING_SHIFT)
    public static int thing(int w) { return w == Integer.MIN_VALUE ? T_NONE : (w >>> THING_SHIFT) & THING_MASK; }
    /**
     * Only bits 23 to 28 change. A thing above 63 keeps its low six bits, so 65 is stored as 1.
     */
    public static int withThing(int w, int thing) {
        return (w & ~(THING_MASK << THING_SHIFT)) | ((thing & THING_MASK) << THING_SHIFT);
    }
    public static final int T_NONE = 0, T_ANVIL = 1, T_FURNACE = 2, T_CHEST = 3, T_HAY = 4,
            T_COMPOSTER = 5, T_GRINDSTONE = 6, T_WHEEL = 7, T_MILLSTONE = 8, T_LOG = 9,
            T_WORKBENCH = 10, T_SAW = 11, T_GATE = 12, T_ALTAR = 13, T_STREET = 14,
            T_STATION = 15, T_RAIL = 16, T_LANTERN = 17, T_CLOCK = 18, T_WOOL = 19,
            T_BANNER = 20, T_AERO = 21, T_DOCK = 22, T_DOCK_HEAD = 23;
    // cultures : T_CROP0 + type
    public static final int T_CROP0 = 32, CROP_TYPES = 31;
    // mobilier : un bloc plein portant l'un de ces bits ne sert pas de marche
    public static final int FURNITURE = W_BED | W_SEAT | W_TABLE | W_POST | W_BARREL | W_BREW
            | W_CAULDRON | W_LECTERN | W_BOOKSHELF | W_BELL;
    /**
     * Beyond "not loaded", level() also returns this as a "head blocked" mark, and Side.lowX uses
     * it as "not set".
     */
    public static final int UNKNOWN = Integer.MIN_VALUE;
    public static final int MAX_CELLS = 256;
    public static final int MAX_SPAN = 20;
    public static final int MIN_CELLS = 6;
    public static final int CAP_MAX = 8;

    /**
     * W is 2 * 20 + 3 = 43. The door sits at index 21 and reachable columns use 1 to 41. The
     * neighbours tested at 21 blocks out still fall inside the board.
     */
    private static final int W = 2 * MAX_SPAN + 3; // côté de la planche des colonnes
    private static final int MAX_POINTS = 12;
    // fuites montrées au plus, pour le toit comme pour les murs
    private static final int LEAK_SHOWN = 3;
    // genres de points signalés
    public static final byte P_LEAK_WALL = 1, P_LEAK_ROOF = 2, P_TOO_BIG = 3, P_NO_DOOR = 4,
            P_IRON_DOOR = 5, P_MISSING = 6, P_BED_OUTSIDE = 7, P_LOW_CEILING = 8,
            P_UNREACHABLE = 9, P_TOO_SMALL = 10, P_UNKNOWN = 11,
            P_NO_FIELD = 12, P_FIELD_TOO_SMALL = 13, P_NO_WATER = 14, P_NO_CROPS = 15, P_NO_PEN = 16,
            P_PEN_OPEN = 17, P_ANIMALS = 18, P_OUT_OF_ZONE = 19, P_NO_ROOF = 20, P_NO_ANCHOR = 21,
            P_WATER_OPEN = 22, P_NO_BED_NEAR = 23;
    public static final int POOL_MAX = 40;

    // --- items, indices de ITEM_WORDS ---
    public static final byte I_BED = 1, I_LIGHT = 2, I_SEAT = 3, I_TABLE = 4, I_BARREL = 5,
            I_BREW_CAULDRON = 6, I_LECTERN = 7, I_BOOKSHELF = 8, I_GLASS = 9, I_BELL = 10, I_ANVIL = 11,
            I_FURNACE = 12, I_CAULDRON = 13, I_STALL = 14, I_STREET = 15, I_WHEEL = 16,
            I_MILLSTONE = 17, I_HAY = 18, I_GRINDSTONE = 19, I_COMPOSTER = 20, I_SHEEP = 21,
            I_HORSE = 22, I_GATE = 23, I_LOGS = 24, I_WORKBENCH = 25, I_WATER = 26, I_YARD = 27,
            I_AREA = 28, I_PEN = 29, I_RAIL = 30, I_STATION = 31, I_LANTERN = 32, I_CLOCK = 33,
            I_PLATFORM = 34, I_WINDSOCK = 35, I_MAST = 36, I_STRIP = 37, I_HANGAR = 38,
            I_HANGAR_DOOR = 39, I_HANGAR_WALL = 40,
            I_AERO = 41, I_DOCK = 42, I_SOCK_BELL = 43,
            I_TAV_BARREL = 44, I_TAV_SEAT = 45, I_TAV_DOOR = 46, I_MARKET_STALL = 47,
            I_SCHOOL_SHELF = 48, I_SCHOOL_SEAT = 49, I_LIB_SHELF = 50,
            I_MILL_HAY = 51, I_FOUNTAIN_SEAT = 52, I_CHEST = 53,
            I_PROP = 54;

    // mots des items (singulier, pluriel) ; l'indice 0 sert de repli
    private static final String[][] ITEM_WORDS = {
        {"chose","choses"},{"lit","lits"},{"lumiere","lumieres"},{"siege (escalier, dalle basse)","sieges (escaliers, dalles basses)"},
        {"table (dalle haute, cloture + tapis)","tables (dalles hautes, cloture + tapis)"},{"tonneau","tonneaux"},
        {"alambic ou chaudron","alambics ou chaudrons"},{"pupitre","pupitres"},{"bibliotheque","bibliotheques"},
        {"vitre","vitres"},{"cloche a 8 blocs du pupitre (ou de l'autel)","cloches a 8 blocs du pupitre (ou de l'autel)"},{"enclume","enclumes"},
        {"four ou haut fourneau a 5 blocs de l'enclume","fours ou hauts fourneaux a 5 blocs de l'enclume"},
        {"chaudron (a 5 blocs)","chaudrons (a 5 blocs)"},{"etal (coffre ou tonneau sous un auvent)","etals (coffres ou tonneaux sous un auvent, a 3 blocs l'un de l'autre)"},
        {"etal au bord d'une rue","etals au bord d'une rue"},{"roue a eau ou eolienne Create (a 12 blocs)","roues ou eoliennes Create"},
        {"meule Create","meules Create"},{"botte de foin","bottes de foin"},
        {"meule (a aiguiser)","meules (a aiguiser)"},{"composteur (a 6 blocs)","composteurs (a 6 blocs)"},
        {"mouton a 8 blocs de la botte de foin","moutons a 8 blocs de la botte de foin"},{"cheval a 8 blocs de la botte de foin","chevaux a 8 blocs de la botte de foin"},
        {"portillon","portillons"},{"buche posee a 6 blocs de l'etabli (ou de la scie)","buches posees a 6 blocs de l'etabli (ou de la scie)"},
        {"etabli","etablis"},{"bloc d'eau (ou chaudron)","blocs d'eau"},
        {"case de cour dehors, devant la porte","cases de cour dehors, devant la porte"},{"case de salle","cases de salle"},
        {"enclos ferme","enclos fermes"},{"rail (ou une gare Create) a 8 blocs du premier","rails (ou une gare Create) a 8 blocs du premier"},
        {"gare Create","gares Create"},{"lanterne a 8 blocs de la manche a air","lanternes a 8 blocs de la manche a air"},
        {"horloge Create ou cloche","horloges ou cloches"},{"banc (escalier, dalle basse) a 3 blocs des rails","bancs (escaliers, dalles basses) a 3 blocs des rails"},
        {"manche a air (laine ou banniere sur un mat de clotures)","manches a air"},{"cloture sous la manche a air","clotures sous la manche a air"},
        {"bloc de piste (5 de large, a plat, ciel ouvert)","blocs de piste (5 de large, a plat, ciel ouvert)"},{"case de cote de hangar couvert","cases de cote de hangar couvert (5 x 5)"},
        {"case d'ouverture du hangar","cases d'ouverture du hangar (d'affilee)"},{"% de murs autour du hangar","% de murs autour du hangar"},
        {"piece Create Aeronautics (ou cloche)","pieces Create Aeronautics"},{"connecteur d'amarrage Create Aeronautics (sans le mod : manche a air, par son nom)","connecteurs d'amarrage"},
        {"manche a air ou cloche","manches a air ou cloches"},{"autre tonneau a 6 blocs du premier","tonneaux a 6 blocs du premier (lui compris)"},
        {"table ou siege a 6 blocs du tonneau","tables ou sieges a 6 blocs du tonneau"},{"porte a 6 blocs du tonneau","portes a 6 blocs du tonneau"},
        {"coffre ou tonneau a 8 blocs du premier (pas colle a un autre)","coffres ou tonneaux a 8 blocs du premier (pas colles entre eux)"},
        {"bibliotheque a 6 blocs du pupitre","bibliotheques a 6 blocs du pupitre"},{"siege (escalier, dalle basse) a 6 blocs du pupitre","sieges (escaliers, dalles basses) a 6 blocs du pupitre"},
        {"bibliotheque a 6 blocs du pupitre","bibliotheques a 6 blocs du pupitre"},{"botte de foin a 6 blocs de la meule","bottes de foin a 6 blocs de la meule"},
        {"siege (escalier, dalle, banc) a 6 blocs de l'eau","sieges (escaliers, dalles, bancs) a 6 blocs de l'eau"},{"coffre ou tonneau","coffres ou tonneaux"},
        {"etai (barriere, muret, chaine ou buche)","etais (barrieres, murets, chaines ou buches)"},
    };
    /** Le mot de l'item accordé au nombre. */
    public static String itemWord(int item, int n) {
        // Item 0, a negative item or one past the table all fall back to entry 0.
        String[] w = item > 0 && item < ITEM_WORDS.length ? ITEM_WORDS[item] : ITEM_WORDS[0];
        // A count of 0 or less takes the singular.
        return n > 1 ? w[1] : w[0];
    }

    public record Point(byte kind, byte item, int x, int y, int z, int have, int need) {}

    public static String textCountFirst(int kind, int item, int have, int need) {
        if (kind != P_MISSING) return text(kind, item, have, need);
        // At least 1 is shown, so have 3 and need 2 still reads "(3/2) Il manque 1".
        int miss = Math.max(1, need - have);
        String what = item == I_BED ? (miss > 1 ? "lits" : "lit")
                : item == I_LIGHT ? (miss > 1 ? "lumieres" : "lumiere") : itemWord(item, miss);
        return "(" + have + "/" + need + ") Il manque " + miss + " " + what;
    }

    // --- textes des points ---
    public static String text(int kind, int item, int have, int need) {
        switch (kind) {
            case P_IRON_DOOR: return "Cette porte n'est pas en bois : il faut une porte en bois";
            case P_LEAK_WALL: return "Trou dans le mur ici (a hauteur de tete)";
            case P_LEAK_ROOF: return "Pas de toit au-dessus de cette case (le ciel se voit)";
            case P_LOW_CEILING: return "Plafond trop bas derriere la porte : 2 blocs d'air au-dessus du sol";
            case P_UNREACHABLE: return "La porte ne mene dehors nulle part : devant elle, il faut une case libre (sol + 2 blocs d'air)";
            case P_TOO_BIG: return "La salle est trop grande (max " + MAX_CELLS + " cases, " + MAX_SPAN + " blocs de la porte)";
            case P_TOO_SMALL: return "La salle est trop petite (" + have + "/" + need + " cases)";
            case P_NO_BED_NEAR: return "Il manque un lit a 6 blocs de la porte"
                    + (have > 0 ? " (" + have + (have > 1 ? " lits proches comptent" : " lit proche compte")
                    + " pour une autre porte, plus pres)" : "");
            case P_BED_OUTSIDE: return "Ce lit est dehors : il doit etre dans la salle";
            case P_MISSING: return "Il manque " + Math.max(1, need - have) + (item == I_BED
                    ? (need - have > 1 ? " lits" : " lit")
                    : item == I_LIGHT ? (" lumiere" + (need - have > 1 ? "s" : "") + " : torche, lanterne...")
                    : " " + itemWord(item, Math.max(1, need - have)))
                    + " (" + have + "/" + need + ")";
            case P_NO_DOOR: return "Il manque une porte";
            case P_NO_ROOF: return item == I_STALL ? "Pas d'auvent au-dessus de cet etal (un bloc 2 ou 3 blocs plus haut)"
                    : "Il faut un toit au-dessus : " + itemWord(item, 1);
            case P_NO_ANCHOR: return "Le bloc principal manque : " + itemWord(item, 1);
            case P_UNKNOWN: return "Zone pas encore chargee : approche-toi et reessaie";
            case P_NO_FIELD: return "Aucune terre labouree dans la zone du village (houe sur de la terre)";
            case P_FIELD_TOO_SMALL: return have + " / " + need + " terres labourees";
            case P_NO_WATER: return "Aucune eau ni chaudron d'eau trouve";
            case P_NO_PEN: return "Aucun portillon : pose un portillon a 6 blocs des betes";
            case P_PEN_OPEN: return "L'enclos est ouvert ici";
            case P_ANIMALS: return "Il manque des betes a 6 blocs du portillon (" + have + "/" + need + ")";
            case P_WATER_OPEN: return "C'est un etang, pas une fontaine : un bassin borde de 4 a 40 blocs d'eau";
            case P_OUT_OF_ZONE: return "C'est hors de la zone du village";
            default: return "Point a verifier";
        }
    }

    public static final class Result {
        public int status = ST_NOT_HOUSE;
        public int doorX, doorY, doorZ; // porte ancrée (moitié basse)
        public long key;                // clé : plus petite position empaquetée des portes du groupe
        public final List<Long> doors = new ArrayList<>(); // portes du même groupe (cap 8)
        public int cells, beds, lights, seats, tables, barrels, brews, cauldrons, lecterns, bookshelves, bells, water, glass;
        public boolean leak, tooBig, reachable = true;
        public int yard;        // cases à ciel ouvert du côté rue
        public int capacity;    // habitants que la salle peut loger
        public int bedsElsewhere; // lits à portée mais plus proches d'une autre porte
        public int minX, minZ, maxX, maxZ, minY, maxY; // boîte englobante
        public final List<Point> points = new ArrayList<>();

        public boolean house() { return status == ST_HOUSE; }

        /**
         * Points past the twelfth are dropped without notice.
         */
        void add(Point p) { if (points.size() < MAX_POINTS) points.add(p); }
    }

    // position empaquetée : x et z sur 26 bits, y sur 12 bits
    public static long pack(int x, int y, int z) {
        // x and z keep 26 bits each (-33554432 to 33554431) and y keeps 12 bits (-2048 to 2047);
        // values outside wrap. Compared as a long, the order is by signed x, then z and y as
        // unsigned fields, so a negative z sorts after a positive one. The "smallest door" key
        // follows this order.
        return ((long) (x & 0x3FFFFFF) << 38) | ((long) (z & 0x3FFFFFF) << 12) | (y & 0xFFFL);
    }
    /**
     * The arithmetic shift sign-extends the top 26 bits. For example, x = -1 packs to all ones
     * there and reads back as -1.
     */
    public static int unpackX(long p) { return (int) (p >> 38); }
    /**
     * The left shift then the arithmetic right shift sign-extends the low 12 bits, so y = -1
     * stored as 0xFFF reads back as -1.
     */
    public static int unpackY(long p) { return (int) ((p << 52) >> 52); }
    public static int unpackZ(long p) { return (int) ((p << 26) >> 38); }

    /** Règle de maison : salle fermée, assez grande, avec au moins un lit et une lumière. */
    public static boolean houseRule(int cells, int beds, int lights, boolean leak, boolean tooBig) {
        // probe() passes false for leak and tooBig, because a closed side already has neither.
        return !leak && !tooBig && cells >= MIN_CELLS && beds >= 1 && lights >= 1;
    }

    /** Habitants logeables : un par lit, au plus 2 + une âme par 8 cases, plafonné à CAP_MAX. */
    public static int capacity(int beds, int cells) {
        // Example: 5 beds and 20 cells give min(5, 2 + 2, 8) = 4. Ten beds and 100 cells give
        // min(10, 14, 8) = 8.
        return Math.max(0, Math.min(Math.min(beds, 2 + cells / 8), CAP_MAX));
    }

    // ==================== tampons de house() ====================
    private final int[] hbX = new int[64], hbY = new int[64], hbZ = new int[64];
    /**
     * These buffers, like the board and queue below, are overwritten by every call, so one
     * instance serves one call at a time.
     */
    private final int[] hdX = new int[64], hdY = new int[64], hdZ = new int[64], hdGroup = new int[64];
    private final long[] hdRep = new long[64];

    private static boolean anyDoor(int w) { return w != UNKNOWN && (w & (W_DOOR | W_IRON_DOOR)) != 0; }

    // Maison par les lits : chaque lit à portée revient au groupe de portes voisines le plus proche.
    // Clé de carte = plus petite porte du groupe.
    public Result house(Source src, int x, int y, int z) {
        Result r = new Result();
        // house() does not fill the queue, so roomCount() is 0 afterwards.
        roomCount = 0;
        int w = src.word(x, y, z);
        if (w == UNKNOWN) return unknown(r, x, y, z);
        if (!anyDoor(w)) { r.doorX = x; r.doorY = y; r.doorZ = z; r.status = ST_NO_DOOR;
            r.add(new Point(P_NO_DOOR, (byte) 0, x, y, z, 0, 0)); return r; }
        // Here any door below counts, so aiming at the top half lands on the bottom half.
        if (anyDoor(src.word(x, y - 1, z))) y--; // porte visée par le haut : descendre sur la moitié basse
        r.doorX = x; r.doorY = y; r.doorZ = z;

        // The scan covers 13 x 13 x 5 blocks around the door. One unloaded block in it makes the
        // whole result ST_UNKNOWN.
        final int R = 6, DY = 2;
        r.minX = x - R; r.maxX = x + R; r.minZ = z - R; r.maxZ = z + R;
        r.minY = y - DY; r.maxY = y + DY + 2;

        int nb = 0;
        int bx0 = Integer.MAX_VALUE, bx1 = Integer.MIN_VALUE, bz0 = Integer.MAX_VALUE, bz1 = Integer.MIN_VALUE;
        int by0 = Integer.MAX_VALUE, by1 = Integer.MIN_VALUE;
        for (int dz = -R; dz <= R; dz++) for (int dx = -R; dx <= R; dx++) for (int dy = -DY; dy <= DY; dy++) {
            int bw = src.word(x + dx, y + dy, z + dz);
            if (bw == UNKNOWN) return unknown(r, x + dx, y + dy, z + dz);
            // Bed heads past the 64th are ignored.
            if ((bw & W_BED_HEAD) != 0 && nb < 64) {
                hbX[nb] = x + dx; hbY[nb] = y + dy; hbZ[nb] = z + dz; nb++;
                bx0 = Math.min(bx0, x + dx); bx1 = Math.max(bx1, x + dx);
                bz0 = Math.min(bz0, z + dz); bz1 = Math.max(bz1, z + dz);
                by0 = Math.min(by0, y + dy); by1 = Math.max(by1, y + dy);
            }
        }

        int nd = 0;
        hdX[nd] = x; hdY[nd] = y; hdZ[nd] = z; nd++; // la porte ancrée
        // A door can claim a bed within 6 blocks across and 2 up or down. This box is the bed
        // bounds widened by exactly that, so it holds every door that can claim a found bed.
        if (nb > 0) {
            final int M = 6;
            for (int cz = bz0 - M; cz <= bz1 + M; cz++) for (int cx = bx0 - M; cx <= bx1 + M; cx++) {
                // prev starts at the block under the column. A door at the first level scanned is
                // then taken as a bottom half only if no door is under it.
                int prev = src.word(cx, by0 - DY - 1, cz); // case sous la colonne
                if (prev == UNKNOWN) return unknown(r, cx, by0 - DY - 1, cz);
                for (int cy = by0 - DY; cy <= by1 + DY; cy++) {
                    int dw = src.word(cx, cy, cz);
                    if (dw == UNKNOWN) return unknown(r, cx, cy, cz);
                    // In a stack of door blocks, only the one with no door beneath counts.
                    boolean lower = anyDoor(dw) && !anyDoor(prev); // moitié basse d'une porte
                    prev = dw;
                    // The anchor is already entry 0 and must not appear twice.
                    if (lower && !(cx == x && cy == y && cz == z) && nd < 64) {
                        hdX[nd] = cx; hdY[nd] = cy; hdZ[nd] = cz; nd++;
                    }
                }
            }
        }

        // portes côte à côte au même niveau = un seul groupe (union-find)
        for (int i = 0; i < nd; i++) hdGroup[i] = i;
        // Doors join only when orthogonally adjacent at the same y. Diagonal or stepped doors stay
        // in separate groups.
        for (int i = 0; i < nd; i++) for (int j = i + 1; j < nd; j++)
            if (hdY[i] == hdY[j] && Math.abs(hdX[i] - hdX[j]) + Math.abs(hdZ[i] - hdZ[j]) == 1) {
                int ra = root(i), rb = root(j);
                // The larger root always goes under the smaller, so entry 0, the anchor, stays the
                // root of its own group and mine is 0.
                if (ra != rb) hdGroup[Math.max(ra, rb)] = Math.min(ra, rb); // racine = plus petit indice
            }
        // hdRep is meaningful only at root indices.
        for (int i = 0; i < nd; i++) hdRep[i] = Long.MAX_VALUE;
        for (int i = 0; i < nd; i++) {
            int g = root(i);
            hdRep[g] = Math.min(hdRep[g], pack(hdX[i], hdY[i], hdZ[i]));
        }
        int mine = root(0);
        int owned = 0, taken = 0;
        r.key = hdRep[mine];
        for (int i = 0; i < nd && r.doors.size() < CAP_MAX; i++) // portes du groupe (la tienne en tête)
            if (root(i) == mine) r.doors.add(pack(hdX[i], hdY[i], hdZ[i]));
        // Every bed found lies within reach of the anchor, so each bed has at least one candidate
        // and best is never -1.
        for (int k = 0; k < nb; k++) { // lit -> groupe de la porte la plus proche (égalité = clé la plus basse)
            int best = -1; long bestD = Long.MAX_VALUE;
            for (int i = 0; i < nd; i++) {
                int ddx = hbX[k] - hdX[i], ddy = hbY[k] - hdY[i], ddz = hbZ[k] - hdZ[i];
                if (Math.abs(ddx) > R || Math.abs(ddz) > R || Math.abs(ddy) > DY) continue;
                // This is the squared distance. A bed 3 blocks from the anchor gives 9, so it goes
                // to another door 1 block away, which gives 1.
                long d = (long) ddx * ddx + (long) ddz * ddz + (long) ddy * ddy;
                int g = root(i);
                // Ties go to the lower group key, so a bed lands in the same group whichever door
                // of it is probed.
                if (best < 0 || d < bestD || (d == bestD && hdRep[g] < hdRep[best])) { best = g; bestD = d; }
            }
            if (best == mine) owned++; else taken++;
        }
        r.beds = owned; r.bedsElsewhere = taken;
        // Here cells reports the owned beds, not room cells. Capacity ignores the cell term of
        // capacity().
        r.cells = owned; r.capacity = Math.min(owned, CAP_MAX);
        if (owned >= 1) r.status = ST_HOUSE;
        else { r.status = ST_NOT_HOUSE; r.add(new Point(P_NO_BED_NEAR, (byte) 0, x, y + DY, z, taken, 1)); }
        return r;
    }

    /**
     * No path compression is done; chains cannot exceed 64 entries.
     */
    private int root(int i) { while (hdGroup[i] != i) i = hdGroup[i]; return i; }

    // statuts de Result
    public static final int ST_HOUSE = 0, ST_NOT_HOUSE = 1, ST_UNKNOWN = 2, ST_NO_DOOR = 3;

    // rayon de recherche des lits autour de la porte
    public static final int HOUSE_R = 6, HOUSE_DY = 2;
    // tailles des tampons de house()
    private static final int HOUSE_BEDS_MAX = 64, HOUSE_DOORS_MAX = 64;

    // planche des colonnes : 0 = vierge, -1 = mur, 127 = porte, >0 = numéro du côté
    private final byte[] seen = new byte[W * W];
    /**
     * An entry is valid only for a column whose board mark is the fill of the side being asked
     * about. indexOf() checks that first.
     */
    private final int[] qIndex = new int[W * W]; // colonne -> index dans la file
    // file de parcours partagée par les côtés, avec une marge
    private static final int Q = (MAX_CELLS << 2) + 32;
    private final int[] qx = new int[Q], qy = new int[Q], qz = new int[Q], par = new int[Q];
    private final boolean[] qLeak = new boolean[Q];  // ciel visible à hauteur de tête (pas de toit)
    private final boolean[] qOpen = new boolean[Q];  // idem en ignorant le feuillage (terrain ouvert)
    private int ox, oz; // origine de la planche
    private int roomStart, roomCount; // plage de la salle dans la file

    public int roomCount() { return roomCount; }
    /**
     * Valid for i from 0 to roomCount() - 1, and only until the next call.
     */
    public int roomX(int i) { return qx[roomStart + i]; }
    public int roomY(int i) { return qy[roomStart + i]; }
    public int roomZ(int i) { return qz[roomStart + i]; }

    /**
     * d is also the step from a room cell into the wall column, which wallColumn() relies on.
     */
    private static final int[] DX = {0, 1, 0, -1}, DZ = {-1, 0, 1, 0};

    private static final byte WALL = -1; // marqueur de planche : mur
    private static final class Side {
        int fill, start, count;
        boolean leak, tooBig, unknown, open, merged;
        int farX, farY, farZ; // première case au-delà des limites
        int lowX = UNKNOWN, lowY, lowZ; // case de départ au plafond trop bas
        int beds, lights, seats, tables, barrels, brews, cauldrons, lecterns, bookshelves, bells, water, glass;
        int minX = Integer.MAX_VALUE, minZ = Integer.MAX_VALUE, maxX = Integer.MIN_VALUE, maxZ = Integer.MIN_VALUE;
        int minY = Integer.MAX_VALUE, maxY = Integer.MIN_VALUE;
        final List<Long> exits = new ArrayList<>(2); // autres portes touchant ce côté (cap 8)
        final List<Long> bedsOutside = new ArrayList<>(2); // lits vus derrière les murs
        final List<Long> bedHeads = new ArrayList<>(4); // têtes de lit dans ce côté
    }

    /** Sonde depuis une porte en bois. */
    public Result probe(Source src, int x, int y, int z) { return probe(src, x, y, z, false); }

    /** @param anyDoor true : une porte en fer compte aussi comme porte de départ. */
    public Result probe(Source src, int x, int y, int z, boolean anyDoor) {
        Result r = new Result();
        roomCount = 0;
        int w = src.word(x, y, z);
        if (w == UNKNOWN) return unknown(r, x, y, z);
        // W_DOOR without W_LOWER is a top half. Step down only if the block below is a door too.
        if ((w & W_DOOR) != 0 && (w & W_LOWER) == 0) {
            // moitié haute visée : descendre sur la moitié basse
            int below = src.word(x, y - 1, z);
            if (below != UNKNOWN && (below & W_DOOR) != 0) { y--; w = below; }
        } else if (anyDoor && (w & W_IRON_DOOR) != 0) {
            int below = src.word(x, y - 1, z);
            if (below != UNKNOWN && (below & W_IRON_DOOR) != 0) { y--; w = below; }
        }
        r.doorX = x; r.doorY = y; r.doorZ = z;
        // Only a wooden door, or an iron one when anyDoor is true, may start a probe. An iron door
        // otherwise gets P_IRON_DOOR.
        if ((w & W_DOOR) == 0 && !(anyDoor && (w & W_IRON_DOOR) != 0)) { r.status = ST_NO_DOOR;
            r.add(new Point(((w & W_IRON_DOOR) != 0) ? P_IRON_DOOR : P_NO_DOOR, (byte) 0, x, y, z, 0, 0)); return r; }

        Arrays.fill(seen, (byte) 0);
        // This centres the board on the door at index 21.
        ox = x - MAX_SPAN - 1;
        oz = z - MAX_SPAN - 1;
        // Marking 127 keeps every side from walking through the door, and leaks() does not count
        // it as wall.
        mark(x, z, (byte) 127); // la porte elle-même
        Side[] sides = new Side[4];
        int ns = 0, qEnd = 0;
        for (int d = 0; d < 4; d++) {
            int sx = x + DX[d], sz = z + DZ[d];
            // A neighbour already reached by an earlier side belongs to it, so two faces joined
            // around the door form one side.
            if (seenAt(sx, sz) != 0) continue;
            // Only head height is tested here. Feet level is left to level(), so a step or drop in
            // the doorway still counts.
            int sw = src.word(sx, y + 1, sz);
            if (sw == UNKNOWN) return unknown(r, sx, y, sz);
            if ((sw & W_BODY) != 0) continue; // bloqué à hauteur de tête : pas un passage
            Side s = new Side();
            s.fill = ns + 1;
            s.start = qEnd;
            qEnd = fill(src, s, sx, y, sz, x, y, z, qEnd);
            // Any unloaded block reached by this side aborts the probe. The point is placed at the
            // side's first column.
            if (s.unknown) return unknown(r, sx, y, sz);
            sides[ns++] = s;
        }
        if (ns == 0) {
            r.status = ST_NOT_HOUSE;
            r.reachable = false;
            r.add(new Point(P_UNREACHABLE, (byte) 0, x, y, z, 0, 0));
            r.key = pack(x, y, z);
            r.doors.add(r.key);
            r.minX = r.maxX = x; r.minZ = r.maxZ = z; r.minY = r.maxY = y;
            return r;
        }
        // la salle = un côté fermé, de préférence couvert, puis avec le plus de lits, puis le plus grand ;
        // à défaut, le côté le moins mauvais (sans fuite si possible, puis le plus petit)
        Side room = null;
        // A covered side beats an open one. At equal openness, more beds wins, then more cells.
        for (int i = 0; i < ns; i++) {
            Side s = sides[i];
            if (s.leak || s.tooBig) continue;
            if (room == null || (room.open && !s.open) || room.open == s.open
                    && (s.beds > room.beds || (s.beds == room.beds && s.count > room.count))) room = s;
        }
        boolean closed = room != null;
        if (room == null) for (int i = 0; i < ns; i++) {
            Side s = sides[i];
            if (room == null || (room.leak && !s.leak) || (s.leak == room.leak
                    && (s.count < room.count || (s.count == room.count && s.beds > room.beds)))) room = s;
        }
        Side street = null;
        // The street is the first other side that leaks, is open or is too big. Without one,
        // street stays null and yard stays 0.
        for (int i = 0; i < ns; i++)
            if (sides[i] != room && (sides[i].leak || sides[i].open || sides[i].tooBig) && street == null) street = sides[i];

        fillResult(r, room, sides, ns);
        roomStart = room.start;
        roomCount = room.count;

        if (street != null) // cases à ciel ouvert du côté rue
            for (int i = street.start; i < street.start + street.count; i++) if (qOpen[i]) r.yard++;

        if (closed) {
            // la porte doit mener à une case où l'on tient debout, ou à une autre porte de la salle
            boolean ok;
            // Only the street side's first cell is tested: the column right outside the door.
            if (street != null) {
                int ux = qx[street.start], uz = qz[street.start], uy = qy[street.start];
                ok = standable(src, ux, uy, uz);
                if (!ok) r.add(new Point(P_UNREACHABLE, (byte) 0, ux, uy, uz, 0, 0));
            } else {
                // With no street, the room must touch another door to count as reachable.
                ok = !room.exits.isEmpty();
                if (!ok) r.add(new Point(P_UNREACHABLE, (byte) 0, x, y, z, 0, 0));
            }
            r.reachable = ok;
        }
        diagnose(r, room, closed);
        // A side that is not closed, or not reachable, is never a house, even with beds and
        // lights.
        r.status = closed && r.reachable && houseRule(r.cells, r.beds, r.lights, false, false) ? ST_HOUSE : ST_NOT_HOUSE;
        r.capacity = r.status == ST_HOUSE ? capacity(r.beds, r.cells) : 0;
        return r;
    }

    private Result unknown(Result r, int x, int y, int z) {
        r.status = ST_UNKNOWN;
        // Earlier points are cleared so this is the only point. Other fields keep whatever was set
        // before.
        r.points.clear();
        r.add(new Point(P_UNKNOWN, (byte) 0, x, y, z, 0, 0));
        return r;
    }

    private void fillResult(Result r, Side room, Side[] sides, int ns) {
        r.cells = room.count;
        r.beds = room.beds; r.lights = room.lights; r.seats = room.seats; r.tables = room.tables;
        r.barrels = room.barrels; r.brews = room.brews; r.cauldrons = room.cauldrons;
        r.lecterns = room.lecterns; r.bookshelves = room.bookshelves; r.bells = room.bells; r.water = room.water; r.glass = room.glass;
        r.leak = room.leak;
        r.tooBig = room.tooBig;
        r.minX = Math.min(room.minX, r.doorX); r.maxX = Math.max(room.maxX, r.doorX); // porte incluse
        r.minZ = Math.min(room.minZ, r.doorZ); r.maxZ = Math.max(room.maxZ, r.doorZ);
        r.minY = Math.min(room.minY, r.doorY); r.maxY = Math.max(room.maxY, r.doorY);
        long door = pack(r.doorX, r.doorY, r.doorZ);
        r.doors.add(door); // la porte sondée en tête
        long key = door;
        // The doors list stops at 8 with the probed door first. The key looks only at exits taken
        // before that stop.
        for (long e : room.exits) {
            if (r.doors.size() >= CAP_MAX) break;
            if (!r.doors.contains(e)) r.doors.add(e);
            if (Long.compare(e, key) < 0) key = e;
        }
        r.key = key; // plus petite porte du groupe
    }

    private void diagnose(Result r, Side room, boolean closed) {
        // The start column had its head blocked. This is reported only while the room stays under
        // MIN_CELLS.
        if (room.lowX != UNKNOWN && room.count < MIN_CELLS)
            r.add(new Point(P_LOW_CEILING, (byte) 0, room.lowX, room.lowY, room.lowZ, 0, 0));
        // A leak is reported instead of tooBig when both hold.
        if (room.leak) leaks(r, room);
        else if (room.tooBig) r.add(new Point(P_TOO_BIG, (byte) 0, room.farX, room.farY, room.farZ, room.count, MAX_CELLS));

        if (closed && room.count < MIN_CELLS)
            r.add(new Point(P_TOO_SMALL, (byte) 0, r.doorX, r.doorY, r.doorZ, room.count, MIN_CELLS));

        if (room.beds < 1) {
            r.add(new Point(P_MISSING, I_BED, r.doorX, r.doorY + 2, r.doorZ, room.beds, 1));
            // Outside beds are reported only when the room has none. Only the first one not
            // already counted inside is shown.
            for (long b : room.bedsOutside) { if (room.bedHeads.contains(b)) continue; // lit déjà compté dans la salle
                r.add(new Point(P_BED_OUTSIDE, (byte) 0, unpackX(b), unpackY(b), unpackZ(b), 0, 0)); break; }
        }
        if (room.lights < 1)
            r.add(new Point(P_MISSING, I_LIGHT, r.doorX, r.doorY + 2, r.doorZ, room.lights, 1));
    }

    // Signale les fuites : case entourée de salle couverte ou de murs = trou dans le toit, sinon trou dans le mur.
    private void leaks(Result r, Side room) {
        int roof = 0, wall = 0;
        // The scan ends once three roof and three wall holes are shown.
        for (int i = room.start; i < room.start + room.count && (roof < LEAK_SHOWN || wall < LEAK_SHOWN); i++) {
            if (!qLeak[i]) continue;
            // A cell counts as roof hole only if each neighbour is a covered room cell or a wall.
            // A leaking neighbour, an unmarked column, the door or another side's column makes it
            // a wall hole.
            boolean enclosed = true;
            for (int d = 0; d < 4 && enclosed; d++) {
                int nx = qx[i] + DX[d], nz = qz[i] + DZ[d];
                int at = indexOf(room, nx, nz);
                if (at >= 0) { if (qLeak[at]) enclosed = false; }
                else if (seenAt(nx, nz) == 0 || seenAt(nx, nz) == 127 || !wallAt(nx, nz)) enclosed = false;
            }
            if (enclosed) {
                if (roof < LEAK_SHOWN) { r.add(new Point(P_LEAK_ROOF, (byte) 0, qx[i], qy[i], qz[i], 0, 0)); roof++; }
            } else if (wall < LEAK_SHOWN) {
                int hole = opening(room, i);
                boolean dup = false; // même ouverture déjà signalée
                // Several leaking cells can trace back to the same gap, so points are matched on x
                // and z.
                for (Point p : r.points)
                    if (p.kind() == P_LEAK_WALL && p.x() == qx[hole] && p.z() == qz[hole]) { dup = true; break; }
                if (!dup) { r.add(new Point(P_LEAK_WALL, (byte) 0, qx[hole], qy[hole], qz[hole], 0, 0)); wall++; }
            }
        }
    }

    /** Index dans la file de la colonne si elle appartient à ce côté, sinon -1. */
    private int indexOf(Side s, int x, int z) {
        if (seenAt(x, z) != s.fill) return -1;
        return qIndex[(x - ox) + (z - oz) * W];
    }

    private boolean wallAt(int x, int z) { return seenAt(x, z) == WALL; }

    // Remonte la chaîne des parents (24 pas au plus) jusqu'à la première case couverte encadrée
    // de murs des deux côtés : l'ouverture du trou. À défaut, garde la case elle-même.
    private int opening(Side s, int i) {
        int best = -1, steps = 0;
        for (int cur = i; cur >= 0 && steps++ < 24; cur = par[cur]) {
            int p = par[cur];
            if (p < 0) break; // case de départ atteinte
            int dx = qx[cur] - qx[p], dz = qz[cur] - qz[p];
            // les deux voisins de p perpendiculaires au pas
            int ax = qx[p] + dz, az = qz[p] - dx;
            int bx = qx[p] - dz, bz = qz[p] + dx;
            // The parent must itself be covered, so the point lands on the roofed gap the open air
            // comes through.
            if (wallAt(ax, az) && wallAt(bx, bz) && !qLeak[p]) { best = p; break; }
        }
        return best >= 0 ? best : i;
    }

    private byte seenAt(int x, int z) {
        int i = x - ox, j = z - oz;
        // Columns off the board read as 0, unvisited.
        return i < 0 || j < 0 || i >= W || j >= W ? 0 : seen[i + j * W];
    }

    private void mark(int x, int z, byte v) {
        int i = x - ox, j = z - oz;
        if (i < 0 || j < 0 || i >= W || j >= W) return;
        // un mur n'écrase pas une case déjà marquée
        if (v == WALL && seen[i + j * W] != 0) return;
        seen[i + j * W] = v;
    }

    private static boolean standable(Source src, int x, int y, int z) {
        int floor = src.word(x, y - 1, z), feet = src.word(x, y, z), head = src.word(x, y + 1, z);
        // An unloaded block gives no P_UNREACHABLE.
        if (floor == UNKNOWN || feet == UNKNOWN || head == UNKNOWN) return true; // inconnu = pas d'alarme
        return (floor & W_BODY) != 0 && (feet & W_BODY) == 0 && (head & W_BODY) == 0;
    }

    /** Remplit un côté depuis (sx, sy, sz) ; s'arrête sur une limite (tooBig) ou une case inconnue. */
    private int fill(Source src, Side s, int sx, int sy, int sz, int dx0, int dy0, int dz0, int qEnd) {
        int head = qEnd;
        int startY = level(src, sx, sy, sz, s);
        if (s.unknown) return qEnd;
        // Here UNKNOWN means head blocked. s.unknown must be tested first, since an unloaded read
        // also returns a plain y.
        if (startY == UNKNOWN) {
            // plafond trop bas juste derrière la porte
            s.lowX = sx; s.lowY = sy; s.lowZ = sz;
            return qEnd;
        }
        qEnd = push(src, s, sx, startY, sz, -1, qEnd);
        while (head < qEnd && !s.unknown) {
            int cx = qx[head], cy = qy[head], cz = qz[head];
            int me = head++; // parent des voisins poussés
            for (int d = 0; d < 4; d++) {
                int nx = cx + DX[d], nz = cz + DZ[d];
                byte at = seenAt(nx, nz);
                if (at == s.fill || at == 127 || at == WALL) continue;
                if (at > 0 && at != s.fill) { s.merged = true; continue; } // touche un autre côté
                // limite de portée autour de la porte
                if (Math.abs(nx - dx0) > MAX_SPAN || Math.abs(nz - dz0) > MAX_SPAN) {
                    if (!s.tooBig) { s.tooBig = true; s.farX = nx; s.farY = cy; s.farZ = nz; }
                    continue;
                }
                int feet = src.word(nx, cy, nz);
                if (feet == UNKNOWN) { s.unknown = true; return qEnd; }
                // Doors are neither entered nor marked, so several cells can meet the same one.
                // exits dedupes on the packed bottom half.
                if ((feet & W_DOOR) != 0) {
                    // autre porte de la salle, notée par sa moitié basse
                    int ly = (feet & W_LOWER) != 0 ? cy : cy - 1;
                    long e = pack(nx, ly, nz);
                    if (!s.exits.contains(e) && s.exits.size() < CAP_MAX) s.exits.add(e);
                    continue;
                }
                int ny = level(src, nx, cy, nz, s);
                if (s.unknown) return qEnd;
                // A wall column is marked when first met, so later cells skip it and wallColumn()
                // scans it once per probe.
                if (ny == UNKNOWN) { mark(nx, nz, WALL); wallColumn(src, s, nx, cy, nz, d); continue; }
                // limite de taille
                if (s.count >= MAX_CELLS) { if (!s.tooBig) { s.tooBig = true; s.farX = nx; s.farY = ny; s.farZ = nz; } continue; }
                qEnd = push(src, s, nx, ny, nz, me, qEnd);
            }
        }
        return qEnd;
    }

    /** Niveau où l'on tient debout dans la colonne (marche d'un bloc, descente d'un bloc), ou UNKNOWN si la tête est bloquée. */
    private static int level(Source src, int x, int y, int z, Side s) {
        int feet = src.word(x, y, z), head = src.word(x, y + 1, z);
        if (feet == UNKNOWN || head == UNKNOWN) { s.unknown = true; return y; }
        // Head space is tested at y + 1 of the incoming level only.
        if ((head & W_BODY) != 0) return UNKNOWN; // mur
        // Full furniture is never climbed. A step up needs y + 2 empty; otherwise the level stays
        // y.
        if ((feet & W_FULL) != 0 && (feet & FURNITURE) == 0) { // bloc plein : on monte dessus si la place y est
            int above = src.word(x, y + 2, z);
            if (above == UNKNOWN) { s.unknown = true; return y; }
            return (above & W_BODY) == 0 ? y + 1 : y;
        }
        // Only a one-block drop is taken. A deeper gap keeps y.
        if ((feet & W_BODY) == 0) { // vide aux pieds : descente d'un bloc si le sol est plus bas
            int floor = src.word(x, y - 1, z);
            if (floor == UNKNOWN) { s.unknown = true; return y; }
            if ((floor & W_BODY) == 0) {
                int lower = src.word(x, y - 2, z);
                if (lower == UNKNOWN) { s.unknown = true; return y; }
                if ((lower & W_BODY) != 0) return y - 1;
            }
        }
        return y;
    }

    // ajoute une case à la file, note fuite et ciel ouvert, puis compte son contenu
    private int push(Source src, Side s, int x, int y, int z, int from, int qEnd) {
        // A full queue counts as too big, before anything is written.
        if (qEnd >= qx.length) { s.tooBig = true; return qEnd; }
        qx[qEnd] = x; qy[qEnd] = y; qz[qEnd] = z; par[qEnd] = from;
        mark(x, z, (byte) s.fill);
        qIndex[(x - ox) + (z - oz) * W] = qEnd;
        int sky = src.sky(x, z);
        if (sky == UNKNOWN) { s.unknown = true; return qEnd; }
        // A leak means no block above head height. At y = 64, a sky of 65 leaks and 66 covers.
        boolean leak = sky <= y + 1;
        qLeak[qEnd] = leak;
        // A leak always means open, so skyNoLeaves is read only when sky covers.
        int bare = leak ? sky : src.skyNoLeaves(x, z); // le feuillage ne compte pas comme toit pour "ouvert"
        if (bare == UNKNOWN) { s.unknown = true; return qEnd; }
        qOpen[qEnd] = bare <= y + 1;
        if (qOpen[qEnd]) s.open = true;
        if (leak) s.leak = true;
        s.count++;
        s.minX = Math.min(s.minX, x); s.maxX = Math.max(s.maxX, x);
        s.minZ = Math.min(s.minZ, z); s.maxZ = Math.max(s.maxZ, z);
        // maxY is y + 2, the top of head space.
        s.minY = Math.min(s.minY, y); s.maxY = Math.max(s.maxY, y + 2);
        inventory(src, s, x, y, z);
        return qEnd + 1;
    }

    private static void inventory(Source src, Side s, int x, int y, int z) {
        // Each column is pushed once per probe, so its blocks from y - 1 to y + 4 are counted
        // once.
        for (int dy = -1; dy <= 4; dy++) {
            int w = src.word(x, y + dy, z);
            if (w == UNKNOWN || w == 0) continue;
            if ((w & W_LIGHT) != 0) s.lights++;
            // Lights count up to 4 above the feet. Everything else counts only up to 2 above.
            if (dy > 2) continue; // au-dessus, seules les lumières comptent
            if ((w & W_BED_HEAD) != 0 && dy >= -1 && dy <= 1) { // un lit compte par sa tête
                s.beds++;
                // bedHeads stops at 64 while beds keeps counting.
                if (s.bedHeads.size() < 64) s.bedHeads.add(pack(x, y + dy, z));
            }
            if (dy == 0) {
                if ((w & W_SEAT) != 0) s.seats++;
                if ((w & W_TABLE) != 0) s.tables++;
                else if ((w & W_POST) != 0) { // poteau surmonté d'une couverture = table
                    int top = src.word(x, y + 1, z);
                    if (top != UNKNOWN && (top & W_COVER) != 0) s.tables++;
                }
            }
            if (dy >= 0 && dy <= 1 && (w & W_BARREL) != 0) s.barrels++;
            if ((w & W_BREW) != 0) s.brews++;
            if ((w & W_CAULDRON) != 0 && dy <= 0) s.cauldrons++;
            if ((w & W_LECTERN) != 0) s.lecterns++;
            if ((w & W_BOOKSHELF) != 0 && dy >= 0) s.bookshelves++;
            if ((w & W_BELL) != 0 && dy >= 0) s.bells++;
            if ((w & W_WATER) != 0 && dy <= 0) s.water++;
        }
    }

    // colonne de mur : compte vitres et bibliothèques, et cherche un lit juste derrière
    private static void wallColumn(Source src, Side s, int x, int y, int z, int d) {
        boolean pane = false; // une vitre au plus par colonne
        for (int dy = 0; dy <= 2; dy++) {
            int w = src.word(x, y + dy, z);
            if (w == UNKNOWN) continue;
            // Glass counts only above the feet, at most one per column.
            if (dy > 0 && !pane && (w & W_GLASS) != 0) { s.glass++; pane = true; }
            if ((w & W_BOOKSHELF) != 0) s.bookshelves++;
        }
        // At most four outside beds are kept.
        if (s.bedsOutside.size() >= 4) return;
        // d points from the room into the wall, so bx and bz name the column just past it.
        int bx = x + DX[d], bz = z + DZ[d];
        for (int px = 0; px < 2; px++) {
            int cx = px == 0 ? x : bx, cz = px == 0 ? z : bz;
            for (int dy = -1; dy <= 1; dy++) { // même plage qu'un lit dans la salle
                int w = src.word(cx, y + dy, cz);
                if (w != UNKNOWN && (w & W_BED_HEAD) != 0) { s.bedsOutside.add(pack(cx, y + dy, cz)); return; }
            }
        }
    }

    /** Accès aux données de la sonde. */
    public interface Source {
        int word(int x, int y, int z);     // UNKNOWN = pas chargé
        int sky(int x, int z);             // plus haut bloc de la colonne ; UNKNOWN si pas chargé
        /**
         * Unless overridden, foliage counts as cover for "open" as well.
         */
        default int skyNoLeaves(int x, int z) { return sky(x, z); }

        default boolean mayHaveFarmland(int x, int y, int z) { return true; }

        default boolean maySurvey(int x, int y, int z) { return true; }
    }
}
