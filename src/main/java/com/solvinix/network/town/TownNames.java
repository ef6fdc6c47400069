package com.solvinix.network.town;

/**
 * Deterministic first names for the wandering figures. A name is a pure function of
 * the seed, so it needs no data in the payload.
 */
public final class TownNames {
    private TownNames() {
    }

    private static final String[] MALE = {
            "Aldric", "Bertrand", "Gauthier", "Guillaume", "Hugues", "Thibaut",
            "Enguerrand", "Arnaud", "Baudouin", "Raoul", "Godefroy", "Renaud",
            "Perceval", "Geoffroy", "Amaury", "Josselin", "Aymeric", "Gaspard",
            "Mathieu", "Lancelin", "Tristan", "Odon", "Foulques", "Anseau",
            "Eudes", "Gontran", "Martin", "Benoit", "Jehan", "Bastien",
            "Colin", "Gilles", "Lothaire", "Robin", "Thierry", "Yvain"
    };
    private static final String[] FEMALE = {
            "Aelis", "Berthe", "Clotilde", "Ermengarde", "Guenievre", "Heloise",
            "Isabeau", "Mahaut", "Ysolde", "Adelaide", "Agnes", "Blanche",
            "Eleonore", "Gisele", "Hermine", "Jehanne", "Margot", "Ombeline",
            "Perrine", "Sibylle", "Alienor", "Mathilde", "Constance", "Gersende",
            "Oriane", "Bertille", "Clemence", "Douce", "Flore", "Aude",
            "Brunissende", "Esclarmonde", "Guillemette", "Peronnelle"
    };

    /** Share of seeds that read as women, in percent. */
    private static final int FEMALE_PERCENT = 46;

    /** Whether this seed reads as a woman (stable per seed). */
    public static boolean female(int seed) {
        // floorMod keeps the bucket within 0 to 99 even when the hash is negative. Buckets 0 to 45
        // read as female.
        return Math.floorMod(mix(seed ^ 0x5bd1e995), 100) < FEMALE_PERCENT;
    }

    /**
     * A stable first name for this seed. The low 16 bits index the pool with a step
     * coprime to its size; the high 16 bits add a mixed offset. Names may repeat.
     */
    public static String firstName(int seed) {
        String[] pool = female(seed) ? FEMALE : MALE;
        int salt = (seed >>> 16) & 0xFFFF;
        int index = seed & 0xFFFF;
        // With 36 male and 34 female names the step stays 7. The loop only advances if a pool size
        // becomes a multiple of 7.
        int step = 7;
        while (gcd(step, pool.length) != 1) {
            step++;
        }
        // index * step is at most 65535 * 7 = 458745. The added hash may wrap the sum, but
        // floorMod still yields a valid index.
        return pool[Math.floorMod(index * step + mix(salt * 31 + 5), pool.length)];
    }

    /** The name a figure answers to: a monk is "Frere" plus his name, everyone else
     *  just the first name. */
    public static String calledName(int metier, int seed) {
        String n = firstName(seed);
        // This goes through metierOrDefault, so an unknown metier is never treated as a monk.
        return TownFigure.metierOrDefault(metier) == TownFigure.MOINE ? "Frere " + n : n;
    }

    /** Name and metier, joined by a middle dot. */
    public static String label(int metier, int seed) {
        // An unknown metier shows as "paysan".
        return calledName(metier, seed) + " \u00b7 " + TownFigure.metierName(metier);
    }

    private static int gcd(int a, int b) {
        while (b != 0) {
            int t = a % b;
            a = b;
            b = t;
        }
        return a;
    }

    /** A stateless 32-bit integer hash. */
    public static int mix(int x) {
        x ^= x >>> 16;
        x *= 0x7FEB352D;
        x ^= x >>> 15;
        x *= 0x846CA68B;
        x ^= x >>> 16;
        return x;
    }
}
