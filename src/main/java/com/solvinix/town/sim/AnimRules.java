package com.solvinix.town.sim;

import com.solvinix.network.town.TownNames;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.function.Predicate;

/**
 * Regles pures des postes d'animation : metiers, regroupement en pieces, tirage
 * deterministe des figures et de leur emploi du temps.
 */
public final class AnimRules {
    private AnimRules() {}

    /** Un metier proposable pour un poste. */
    public record Job(String key, byte type, byte trade, String title) {}

    public static final List<Job> JOBS = List.of(
            job("bucheron", (byte) 38, "Bucheron"),
            job("mineur", (byte) 39, "Mineur"),
            job("paysan", (byte) 0, "Champs (paysans)"),
            job("forgeron", (byte) 3, "Forgeron"),
            job("marchand", (byte) 2, "Marchand"),
            job("tavernier", (byte) 4, "Tavernier"),
            job("boulanger", (byte) 20, "Boulanger"),
            job("boucher", (byte) 19, "Boucher"),
            job("menuisier", (byte) 30, "Menuisier"),
            job("macon", (byte) 21, "Macon"),
            job("tisserande", (byte) 16, "Tisserande"),
            job("potier", (byte) 31, "Potier"),
            job("alchimiste", (byte) 12, "Alchimiste"),
            job("herboriste", (byte) 13, "Herboriste"),
            job("fleuriste", (byte) 35, "Fleuriste"),
            job("erudit", (byte) 14, "Erudit"),
            job("moine", (byte) 5, "Moine"),
            job("crieur", (byte) 7, "Crieur"),
            job("pecheur", (byte) 26, "Pecheur"),
            job("berger", (byte) 25, "Berger"),
            job("apiculteur", (byte) 24, "Apiculteur"),
            job("remouleur", (byte) 22, "Remouleur"),
            job("armurier", (byte) 23, "Armurier"),
            job("cartographe", (byte) 17, "Cartographe"),
            job("archer", (byte) 18, "Archer"),
            job("menestrel", (byte) 29, "Menestrel"),
            job("maitre_armes", (byte) 32, "Maitre d'armes"),
            job("palefrenier", (byte) 33, "Palefrenier"),
            job("ingenieur", (byte) 27, "Ingenieur"),
            job("garde", (byte) 6, "Garde"),
            new Job("population", (byte) 1, (byte) 0, "Population"),
            new Job("rue", (byte) 2, (byte) 40, "Rue (cantonniers)"));

    private static Job job(String key, byte trade, String title) {
        return new Job(key, (byte) 0, trade, title);
    }

    public static Job job(String key) {
        if (key != null) {
            for (Job j : JOBS) {
                if (j.key().equals(key)) return j;
            }
        }
        // Unknown or null keys give the second-to-last entry, population, so that job must stay in
        // that place.
        return JOBS.get(JOBS.size() - 2);
    }

    public static Job jobOfTrade(int trade) {
        for (Job j : JOBS) {
            // Only plain trade jobs (type 0) match, and both sides are compared as unsigned bytes,
            // so a negative trade byte still finds its entry.
            if (j.type() == 0 && (j.trade() & 0xFF) == (trade & 0xFF)) return j;
        }
        return null;
    }

    public static Job jobOf(AnimSheet p) {
        if (p.type == 1) return job("population");
        if (p.type == 2) return job("rue");
        Job j = jobOfTrade(p.trade);
        return j != null ? j : job("population");
    }

    /** Une piece (cluster) de postes actifs, regroupee geometriquement. */
    public static final class Cluster {
        public final int id;
        public final List<AnimSheet> posts = new ArrayList<>();
        public int cx, cz, radius, figures, minY, maxY;
        /** premier indice de figure de chaque poste (parallele a posts). */
        public int[] firstFigure = new int[0];

        Cluster(int id) {
            this.id = id;
        }
    }

    /** Ordre de regroupement stable : date de creation, puis cle. */
    private static int order(AnimSheet a, AnimSheet b) {
        return a.createdAt != b.createdAt ? Long.compare(a.createdAt, b.createdAt)
                : Long.compare(a.key, b.key);
    }

    /** Regroupe les postes actifs en pieces (enveloppement), plafonnees en rayon,
     * en emprise en hauteur et en nombre de figures. Ordre de creation, donc stable. */
    public static List<Cluster> clusters(List<AnimSheet> all) {
        List<AnimSheet> left = new ArrayList<>();
        for (AnimSheet p : all) if (p.enabled()) left.add(p);
        // Sorting by creation time, then key, makes the grouping independent of the input order.
        left.sort(AnimRules::order);
        List<Cluster> out = new ArrayList<>();
        boolean[] used = new boolean[left.size()];
        for (int i = 0; i < left.size(); i++) {
            if (used[i]) continue;
            Cluster c = new Cluster(HOST_BIT
                    | (int) (SimHash.mix(left.get(i).key, 42007L) & (HOST_BIT - 1)));
            // The id built above always carries HOST_BIT, and its low 30 bits hash the key of the
            // first post.
            c.posts.add(left.get(i));
            used[i] = true;
            circle(c);
            for (int j = i + 1; j < left.size(); j++) {
                if (used[j]) continue;
                AnimSheet p = left.get(j);
                // A post that would pass the figure cap is skipped, but later, smaller posts may
                // still join.
                if (c.figures + p.figures() > GROUP_FIGURES_MAX) continue;
                c.posts.add(p);
                circle(c);
                // Adding a post can move the centre, so the circle is recomputed, and the post is
                // taken out again if the piece grows too wide or too tall.
                if (c.radius > GROUP_RADIUS_MAX || (c.maxY - c.minY) > GROUP_HEIGHT_MAX) {
                    c.posts.remove(c.posts.size() - 1);
                    circle(c);
                } else {
                    used[j] = true;
                }
            }
            // Running totals of figures: posts with 3, 5 and 2 figures start at 0, 3 and 8.
            c.firstFigure = new int[c.posts.size()];
            int f = 0;
            for (int k = 0; k < c.posts.size(); k++) {
                c.firstFigure[k] = f;
                f += c.posts.get(k).figures();
            }
            out.add(c);
        }
        return out;
    }

    private static void circle(Cluster c) {
        int x0 = Integer.MAX_VALUE, x1 = Integer.MIN_VALUE, z0 = Integer.MAX_VALUE,
                z1 = Integer.MIN_VALUE, fig = 0,
                y0 = Integer.MAX_VALUE, y1 = Integer.MIN_VALUE;
        for (AnimSheet p : c.posts) {
            y0 = Math.min(y0, p.y);
            y1 = Math.max(y1, p.y);
            x0 = Math.min(x0, p.x - p.radius);
            x1 = Math.max(x1, p.x + p.radius);
            z0 = Math.min(z0, p.z - p.radius);
            z1 = Math.max(z1, p.z + p.radius);
            fig += p.figures();
        }
        // floorDiv rounds down for negative coordinates too, so -5 and 2 give a centre of -2.
        c.cx = Math.floorDiv(x0 + x1, 2);
        c.cz = Math.floorDiv(z0 + z1, 2);
        int r = 0;
        for (AnimSheet p : c.posts) {
            double d = Math.sqrt((double) (p.x - c.cx) * (p.x - c.cx)
                    + (double) (p.z - c.cz) * (p.z - c.cz));
            // The radius reaches the far edge of every post: the distance to its centre, rounded
            // up, plus its own radius. Height uses only the post y.
            r = Math.max(r, (int) Math.ceil(d) + p.radius);
        }
        c.radius = r;
        c.figures = fig;
        c.minY = y0;
        c.maxY = y1;
    }

    /** Chunks touches par la piece, sans doublon, dans l'ordre de premiere rencontre. */
    public static long[] chunks(Cluster c) {
        LinkedHashSet<Long> set = new LinkedHashSet<>();
        for (AnimSheet p : c.posts) {
            // >> 4 also floors negative coordinates, so x -1 falls in chunk -1.
            for (int cx = (p.x - p.radius) >> 4; cx <= (p.x + p.radius) >> 4; cx++) {
                for (int cz = (p.z - p.radius) >> 4; cz <= (p.z + p.radius) >> 4; cz++) {
                    // Chunk x goes in the high 32 bits, and masking z stops its sign from filling
                    // them.
                    set.add(((long) cx << 32) | (cz & 0xFFFFFFFFL));
                }
            }
        }
        long[] out = new long[set.size()];
        int i = 0;
        for (long l : set) out[i++] = l;
        return out;
    }

    public static final int GROUP_RADIUS_MAX = 64;
    public static final int GROUP_FIGURES_MAX = 100;
    /** Bit porte par tous les ids de piece. */
    public static final int HOST_BIT = 0x4000_0000;
    /** Ecart vertical maximal entre les postes d'une meme piece. */
    public static final int GROUP_HEIGHT_MAX = 20;

    // --- Tours de role ---

    public static byte trade(AnimSheet p, int i) {
        if (p.type == 0) return p.trade;
        if (p.type == 2) return 40;
        // Stable per post, variant and figure, so a figure keeps its trade between calls.
        int roll = SimHash.roll100(SimHash.mix(p.key, p.variant, i, 50189L));
        // The two flags use disjoint roll bands, 0..19 and 20..29, so both can be set at once.
        if ((p.flags & 1) != 0 && roll < 20) {
            return 8;
        }
        if ((p.flags & 2) != 0 && roll >= 20 && roll < 30) {
            return 9;
        }
        // The sex is drawn from the same j = 0 seed that seed() hands to crowd commoners, so the
        // two agree.
        return TownNames.female(seedRaw(p, i, 0)) ? (byte) 1 : (byte) 0;
    }

    private static int seedRaw(AnimSheet p, int i, int j) {
        return (int) SimHash.mix(p.key, p.variant, i, j);
    }

    public static int seed(AnimSheet p, int i) {
        byte t = trade(p, i);
        if (p.type == 1 && TradeRules.commoner(t)) return seedRaw(p, i, 0);
        int s = seedRaw(p, i, 0);
        // Up to 16 candidate seeds are tried. If none fits the trade, the last one tried is kept.
        for (int j = 0; j < 16; j++) {
            s = seedRaw(p, i, j);
            if (TradeRules.fits(t, TownNames.female(s))) return s;
        }
        return s;
    }

    // --- Emplois du temps ---

    public static final byte P_HOME = 0;
    public static final byte P_WORK = 1;
    public static final byte P_PROD = 2;
    public static final byte P_STREET = 3;
    public static final byte P_SIT = 4;
    public static final byte P_TALK = 5;
    public static final byte P_CIRCLE = 6;
    public static final byte P_SEAT = 7;
    public static final byte P_STALL = 8;
    public static final byte P_WANDER = 9;

    private static final long T_OFF = 81;
    private static final long T_PAUSE = 154;
    private static final long T_ROT = 1799;
    private static final long T_ROLL = 61;

    public static final class Plan {
        public byte kind;
        public int target = -1;
        public long start, end, h;
        /** Heure du jour au debut du creneau. */
        public long dayAt;
        /** Tick absolu du depart, decale dans le creneau. */
        public long depart;
        /** Tirage 0..99 du creneau, stable tant que le creneau dure. */
        public int roll;
        public boolean lantern;
    }

    public static Plan slot(AnimSheet p, int i, long t, long dayTime, Plan out) {
        int len = p.slotTicks();
        // Each post shifts its slot boundaries by 0..79 ticks, so posts do not all switch
        // together.
        int off = SimHash.mod(SimHash.mix(p.key, T_OFF), 80);
        // floorDiv keeps k right before the offset too. With len 1200, off 30 and t 1000: k 0,
        // start 30, end 1230.
        long k = Math.floorDiv(t - off, len);
        out.start = k * len + off;
        out.end = out.start + len;
        // Each figure leaves 0..79 ticks after the slot opens.
        out.depart = out.start + SimHash.mod(SimHash.mix(p.key, i, T_OFF),
                80);
        // Drawn per figure and per slot, so everything derived from h stays fixed for the whole
        // slot.
        out.h = SimHash.mix(p.key, p.variant, i, k);
        out.roll = SimHash.roll100(SimHash.mix(out.h, T_ROLL));
        out.target = -1;
        // Time of day at slot start: dayTime minus the ticks already spent in the slot, wrapped
        // into 0..23999.
        out.dayAt = Math.floorMod(dayTime - (t - out.start), 24000L);
        boolean day = out.dayAt < 12000;
        // Only the first figure of a schedule-1 post carries the lantern, and only at night.
        out.lantern = p.schedule == 1 && i == 0 && !day;
        // En service toujours, ou seulement de jour ou de nuit selon l'horaire du poste.
        boolean service = p.schedule == 2
                || ((p.schedule == 0) == day);
        // Schedule 2 serves always, 0 by day, and any other value by night. Posts out of service
        // or disabled send every figure home.
        if (!service || !p.enabled()) {
            out.kind = P_HOME;
            return out;
        }
        // Un creneau sur huit environ est une pause : assis ou en discussion.
        if (SimHash.mod(SimHash.mix(p.key, i, k, T_PAUSE), 8) == 0) {
            // The pause test hashes the post, i and k, so figures of one post pause in different
            // slots.
            out.kind = out.roll < 50 ? P_SIT : P_TALK;
            return out;
        }
        return switch (p.type) {
            case 0 -> slotJob(p, i, k, out);
            case 2 -> slotStreet(p, out);
            default -> slotCrowd(out);
        };
    }

    /** Part (en %) des creneaux envoyes aux fleurs, puis a la peche. */
    public static final int FLOWER_SHARE = 55;
    public static final int FISH_SHARE = 60;
    private static final long T_FLOWER = 3856L;
    private static final long T_FISH = 3861L;

    static Plan slotJob(AnimSheet p, int i, long k, Plan out) {
        // Un mineur tourne entre ses filons.
        if (p.trade == 39 && p.nSpots > 0) {
            // Only figures below nSpots get a vein. The rest keep P_PROD with no target.
            out.kind = P_PROD; // filon attribue par rotation
            if (i < p.nSpots) {
                // Adding one shared per-slot offset to i keeps figures on distinct spots. With 3
                // spots and offset 2, figures 0, 1, 2 get 2, 0, 1.
                out.target = (i + SimHash.mod(SimHash.mix(p.key, k, T_ROT), p.nSpots)) % p.nSpots;
            }
        } else if (p.trade == 38
                || p.trade == 39) {
            out.kind = P_PROD; // bucheron, ou mineur sans filon
        } else if (flowerTrade(p.trade) && i < p.nSpots && out.roll < FLOWER_SHARE) {
            // Herboristes et fleuristes vont cueillir a l'un des coins du poste.
            out.kind = P_PROD;
            out.target = (i + SimHash.mod(SimHash.mix(p.key, k, T_ROT), p.nSpots)) % p.nSpots;
        } else if (p.trade == 26 && i < p.nSpots && out.roll < FISH_SHARE) {
            // Le pecheur part a l'un de ses coins de peche.
            out.kind = P_PROD;
            out.target = (i + SimHash.mod(SimHash.mix(p.key, k, T_ROT), p.nSpots)) % p.nSpots;
        } else {
            out.kind = P_WORK;
            int s = p.nWork; // stations de travail
            // Figures beyond the station count work without a target.
            if (s > 0 && i < s) out.target = (i + SimHash.mod(SimHash.mix(p.key, k, T_ROT), s)) % s;
        }
        return out;
    }

    /** Herboriste ou fleuriste. */
    public static boolean flowerTrade(byte trade) {
        return trade == 13 || trade == 35;
    }

    /**
     * Cueillette : se place a cote de la fleur visee, face a elle, pour 300 a 900
     * ticks. Faux si la place sort du rayon du poste.
     */
    public static boolean flowerPick(AnimSheet p, int target, long h, Choice out) {
        if (!flowerTrade(p.trade) || target < 0 || target >= p.nSpots) return false;
        int fx = p.spotX[target], fz = p.spotZ[target], way = OreRules.valid(p.spotWay[target]);
        long hs = SimHash.mix(h, T_FLOWER);
        // Cote impose par le coin s'il en donne un, sinon tire au hasard.
        int side = way >= 0 && way != 16 ? way & 3 : SimHash.mod(hs, 4);
        // An invalid way or way 16 leaves the side to the hash. Otherwise the low two bits of the
        // way pick one of four sides.
        int x = fx + OreRules.SIDE_DX[side], z = fz + OreRules.SIDE_DZ[side];
        long dx = x - p.x, dz = z - p.z;
        // The squared distance is computed in long, so large offsets cannot overflow int.
        if (dx * dx + dz * dz > (long) p.radius * p.radius) return false;
        // Activity 25 when the feetDy of the way is negative, otherwise 18.
        boolean raised = way >= 0 && OreRules.feetDy(way) < 0;
        out.reset();
        out.type = 3;
        out.x = x;
        out.z = z;
        out.activity = raised ? (byte) 25 : (byte) 18;
        out.yaw = -1;
        out.faceX = fx;
        out.faceZ = fz;
        out.duration = SimHash.range(SimHash.mix(hs, 1L), 300, 900);
        return true;
    }

    /**
     * Partie de peche : se place sur le coin vise, tourne vers l'eau, pour 600 a
     * 1200 ticks. Faux si le coin est invalide ou sort du rayon du poste.
     */
    public static boolean fishPick(AnimSheet p, int target, long h, Choice out) {
        if (p.trade != 26 || target < 0 || target >= p.nSpots) return false;
        int code = FishRules.valid(p.spotWay[target]);
        // An invalid code rejects the spot instead of picking a side.
        if (code < 0) return false;
        int x = p.spotX[target], z = p.spotZ[target];
        long dx = x - p.x, dz = z - p.z;
        if (dx * dx + dz * dz > (long) p.radius * p.radius) return false;
        int side = FishRules.side(code);
        out.reset();
        out.type = 3;
        out.x = x;
        out.z = z;
        out.activity = FishRules.sit(code)
                ? (byte) 33 : (byte) 45;
        out.yaw = -1;
        // Regarde du cote de l'eau indique par le coin.
        out.faceX = x + OreRules.SIDE_DX[side];
        out.faceZ = z + OreRules.SIDE_DZ[side];
        out.duration = SimHash.range(SimHash.mix(h, T_FISH), 600, 1200);
        return true;
    }

    /** Tirage d'un pecheur entre 52 et 79. */
    public static int fisherPostRoll(long h) {
        // A roll of 0..99 scaled by 28/100 adds 0..27: roll 99 gives 79, roll 50 gives 66.
        return 52 + SimHash.roll100(SimHash.mix(h, T_FISH, 1L)) * 28 / 100;
    }

    static Plan slotCrowd(Plan out) {
        int r = out.roll;
        // Shares: 45% circle, 20% seat, 10% stall, 25% wander.
        out.kind = r < 45 ? P_CIRCLE : r < 65 ? P_SEAT : r < 75 ? P_STALL : P_WANDER;
        return out;
    }

    static Plan slotStreet(AnimSheet p, Plan out) {
        out.kind = P_STREET;
        if (p.nSpots > 0) {
            // The spot comes from h, so it changes with each figure and slot.
            out.target = SimHash.mod(SimHash.mix(out.h, 87L), p.nSpots);
        }
        return out;
    }

    /** References {x, y, z, rayon} des postes de mineurs et des postes couverts ;
     * null si aucun. */
    public static int[][] references(List<AnimSheet> posts, Predicate<AnimSheet> covered) {
        List<int[]> out = null;
        for (AnimSheet p : posts) {
            boolean miner = p.type == 0 && p.trade == 39;
            if (!miner && !covered.test(p)) continue;
            // The list is created only on the first match, so when nothing matches the result is
            // null, not an empty array.
            if (out == null) out = new ArrayList<>(2);
            out.add(new int[] {p.x, p.y, p.z, p.radius});
        }
        return out == null ? null : out.toArray(new int[0][]);
    }

    /** Plages {x, z, rayon, yMin, yMax} de tous les postes, ou null si tous gardent
     * les hauteurs par defaut. */
    public static int[][] heights(List<AnimSheet> posts) {
        boolean any = false;
        for (AnimSheet p : posts) if (!p.heightsDefault()) { any = true; break; }
        if (!any) return null;
        // Once any post has custom heights, every post gets a row, so rows line up with posts.
        int[][] out = new int[posts.size()][];
        for (int i = 0; i < out.length; i++) {
            AnimSheet p = posts.get(i);
            out[i] = new int[] {p.x, p.z, p.radius, p.y - p.down, p.y + p.up};
        }
        return out;
    }

    public static final int VIEW_BLOCK_ID = 200;
    public static final int VIEW_DOOR_ID = 201;

    /** Vue SimTown d'un poste : stations, figures, arbres et coins de rue. */
    public static SimTown view(AnimSheet p, long salt) {
        SimTown town = new SimTown(salt, p.x, p.y, p.z, p.radius);
        for (int i = 0; i < p.nWork; i++) {
            // Station ids start at 1. They stay clear of the fixed ids 200 and 201 only while
            // nWork is under 200.
            town.pois.put(1 + i, p.workKind[i],
                    p.workX[i], p.workY[i], p.workZ[i], p.workYaw[i] & 0xFF, Long.MIN_VALUE);
        }
        int kind = p.type == 0 ? TradeRules.workKind(p.trade)
                : p.type == 1 ? 9 : -1;
        // Street posts (kind -1), and trades whose work kind is not positive, get no block.
        if (kind > 0) town.pois.put(VIEW_BLOCK_ID, kind, p.x, p.y, p.z, 0, Long.MIN_VALUE);
        town.pois.put(VIEW_DOOR_ID, 1, p.x, p.y, p.z, 0, Long.MIN_VALUE);
        for (int i = 0; i < p.figures(); i++) town.roster.put(i, trade(p, i), seed(p, i));
        // Flat x, z pairs: tree i sits at 2i and 2i + 1.
        town.prodTrees = new int[p.nTrees * 2];
        for (int i = 0; i < p.nTrees; i++) {
            town.prodTrees[i * 2] = p.treeX[i];
            town.prodTrees[i * 2 + 1] = p.treeZ[i];
        }
        town.prodTreeCount = p.nTrees;
        town.streetSpots = new int[p.nSpots * 2];
        for (int i = 0; i < p.nSpots; i++) {
            town.streetSpots[i * 2] = p.spotX[i];
            town.streetSpots[i * 2 + 1] = p.spotZ[i];
        }
        town.streetCount = p.nSpots;
        return town;
    }

}
