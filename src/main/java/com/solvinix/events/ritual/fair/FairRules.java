package com.solvinix.events.ritual.fair;

import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/** Règles de la foire : tir, étals, foyers visités, course du village et récompenses. */
public final class FairRules {

    private FairRules() {}

    // ====================================================================
    //  Tir
    // ====================================================================

    /** Durée d'une ronde de tir (secondes). */
    public static final int ROUND_SECS = 120;
    /** Pause entre deux rondes (secondes). */
    public static final int ROUND_PAUSE_SECS = 75;
    /** Nombre maximal de cibles en vol. */
    public static final int MAX_TARGETS = 3;
    /** Cadence d'apparition des cibles (ticks). */
    public static final int SPAWN_EVERY_TICKS = 30;
    /** Durée de vie d'une cible (ticks). */
    public static final int TARGET_LIFE_MIN = 100, TARGET_LIFE_MAX = 160;
    /** Distance horizontale et hauteur d'apparition des cibles. */
    public static final double RING_MIN = 8, RING_MAX = 14, UP_MIN = 3, UP_MAX = 7;
    /** Rayon de touche des grandes et des petites cibles. */
    public static final double BIG_R = 0.9, SMALL_R = 0.55;
    /** Distance minimale d'un tir. */
    public static final double MIN_SHOT_DIST = 6.0;
    /** Portée maximale d'un tir. */
    public static final double SHOOT_RANGE = 48.0;
    /** Seuil du compteur d'étal (secondes) et déplacement qui le remet à zéro. */
    public static final int STALL_SECS = 120;
    public static final double STALL_MOVE = 2.5;
    /** Portée jusqu'au conteneur d'un étal (blocs). */
    public static final int CONTAINER_REACH = 2;
    public static final int VISIT_SECS = 20;
    public static final double VISIT_R = 5.0;
    public static final int STALL_HOUSEHOLDS = 3;
    public static final int STALL_AWAY_SECS = 60;
    public static final int MAX_STALLS = 48;
    public static final int MAX_STALL_HOUSEHOLDS = 32;
    public static final int MAX_VISIT_TRACK = 64;

    /** Points d'une touche : 3 au centre, 2 dans la moitié, 1 au bord ; les petites cibles donnent le double. */
    public static int points(double distToCenter, double radius, boolean small) {
        // A zero radius, a miss or NaN scores 0. With radius 0.9 and distance 0.3, f = 0.33,
        // giving 3, or 6 on a small target.
        if (radius <= 0 || distToCenter > radius || Double.isNaN(distToCenter)) return 0;
        double f = distToCenter / radius;
        int base = f <= 0.35 ? 3 : f <= 0.7 ? 2 : 1;
        return small ? base * 2 : base;
    }

    /** Distance minimale d'un point à un segment. */
    public static double segmentDistance(double ax, double ay, double az,
                                         double bx, double by, double bz,
                                         double px, double py, double pz) {
        double dx = bx - ax, dy = by - ay, dz = bz - az;
        double len2 = dx * dx + dy * dy + dz * dz;
        // A segment shorter than about 1e-9 is treated as the point a.
        double t = len2 < 1e-9 ? 0 : ((px - ax) * dx + (py - ay) * dy + (pz - az) * dz) / len2;
        // Clamped so the nearest point stays between a and b, not on the infinite line.
        t = Math.max(0, Math.min(1, t));
        double cx = ax + dx * t - px, cy = ay + dy * t - py, cz = az + dz * t - pz;
        return Math.sqrt(cx * cx + cy * cy + cz * cz);
    }

    // ====================================================================
    //  Marchands et foyers
    // ====================================================================

    /** Paliers des titres de marchand de foire. */
    public static final int[] MARCHAND_AT = {1, 5, 15};
    /** Identifiants des titres de marchand, un par palier. */
    public static final String[] MARCHAND_IDS = {"marchand_de_foire", "marchand_de_foire_argent", "marchand_de_foire_or"};
    /** Clé d'un foyer inconnu. */
    public static final String UNKNOWN_HOME = "?";
    public static final int RACE_CHECKPOINTS = 5;
    public static final int RACE_LIMIT_SECS = 240;
    public static final int MAX_RUNNERS = 24;
    public static final double RACE_GATE_R = 3.5;
    public static final double RACE_START_R = 10.0;

    /** Ajoute un foyer s'il est nouveau et différent de celui du marchand, tant qu'il reste de la place. */
    public static boolean addHousehold(java.util.Collection<String> set, String code, String mine, int cap) {
        // A null code is never compared to mine. It becomes UNKNOWN_HOME, so all unknown homes
        // share one slot.
        if (set == null || code != null && code.equals(mine)) return false;
        String key = code == null ? UNKNOWN_HOME : code;
        if (set.contains(key) || set.size() >= cap) return false;
        set.add(key);
        return true;
    }

    /** Avance le compteur d'étal : remis à zéro si le joueur bouge, +1 par seconde près d'un conteneur, -5 sinon. */
    public static int stallSecond(int secs, double moved, boolean tapping) {
        if (moved > STALL_MOVE) return 0;
        // Capped at 4 × STALL_SECS = 480. From the cap, 96 seconds away from a container bring it
        // back to 0.
        return tapping ? Math.min(STALL_SECS * 4, secs + 1) : Math.max(0, secs - 5);
    }

    /** Vrai dès que le compteur atteint le seuil d'étal. */
    public static boolean isStall(int secs) { return secs >= STALL_SECS; }

    // ====================================================================
    //  Course du village
    // ====================================================================

    /** Moments des départs, en fraction de la durée de la foire. */
    public static final double[] RACE_AT = {0.35, 0.75};
    /** Déplacement horizontal entre deux contrôles au-delà duquel on compte une téléportation (blocs). */
    public static final double RACE_TELEPORT = 10;

    // ====================================================================
    //  Récompenses
    // ====================================================================

    public static final int BADGE_HOUSEHOLDS = 2;
    public static final int SOIR_HOUSEHOLDS = 3;
    public static final int SOIR_EVENINGS = 2;

    /** Identifiants des titres de la foire. */
    public static final String HOTE_DE_SOIREE = "hote_de_soiree";
    public static final String ROI_DU_TIR = "roi_du_tir";
    public static final String COUREUR_DU_VILLAGE = "coureur_du_village";

    /** Rayon de la boucle : 70 % du rayon du village, entre 14 et 40 blocs. */
    public static double raceRing(int villageRadius) {
        // A village radius of 30 gives 21, 10 gives 14 and 100 gives 40.
        return Math.max(14, Math.min(40, villageRadius * 0.70));
    }

    /** Boucle de la course : n portes autour du centre, une sur deux un peu rentrée, puis retour au centre. */
    public static double[][] raceLoop(double cx, double cz, double ring, int n, long seed) {
        java.util.Random r = new java.util.Random(seed);
        // A seeded Random makes the loop repeatable. The start angle and direction are both drawn
        // from it.
        double start = r.nextDouble() * Math.PI * 2, dir = r.nextBoolean() ? 1 : -1;
        // n + 1 points: n gates, then the centre. y is left at 0 for the caller to fill.
        double[][] pts = new double[n + 1][3];
        for (int i = 0; i < n; i++) {
            // Each gate angle is jittered by up to ±0.175 rad around its even spacing.
            double a = start + dir * (Math.PI * 2 * i / n) + (r.nextDouble() - 0.5) * 0.35;
            // Odd gates sit at 82 to 92 % of the ring, even gates on it.
            double rr = ring * (i % 2 == 0 ? 1.0 : 0.82 + r.nextDouble() * 0.1);
            pts[i][0] = cx + Math.cos(a) * rr; pts[i][2] = cz + Math.sin(a) * rr;
        }
        pts[n][0] = cx; pts[n][2] = cz;        // le mat : ligne de départ = arrivée
        return pts;
    }

    /** Nom de la triche constatée (élytres, vol, monture, téléportation) ou null. */
    public static String raceCheat(boolean gliding, boolean flying, boolean passenger,
                                   double[] last, double x, double z) {
        if (gliding) return "Elytres";
        if (flying) return "Vol";
        if (passenger) return "Monture";
        // Teleport is checked only when a previous sample exists, using horizontal distance alone.
        if (last != null && Math.hypot(x - last[0], z - last[1]) > RACE_TELEPORT) return "Teleportation";
        return null;
    }

    /** Temps de course en m:ss. */
    public static String clock(long ms) {
        // 75,400 ms gives "1:15" and 65,000 gives "1:05". Negative times show "0:00".
        long s = Math.max(0, ms / 1000);
        return (s / 60) + ":" + (s % 60 < 10 ? "0" : "") + s % 60;
    }

    /** Valeur de barre du classement : plus le temps est court, plus elle est grande. */
    public static int raceBar(long best) {
        // The cast applies before the division. A 60,000 ms time gives 180,000 / 100 = 1800, and
        // times at or over the limit give 0.
        return (int) Math.max(1, RACE_LIMIT_SECS * 1000 - best) / 100;
    }

    /** Les n meilleurs scores positifs, par ordre décroissant, départagés par UUID. */
    public static java.util.List<Map.Entry<UUID, Integer>> topInts(Map<UUID, Integer> scores, int n) {
        java.util.List<Map.Entry<UUID, Integer>> all = new java.util.ArrayList<>(scores.entrySet());
        // Null, zero and negative values never rank.
        all.removeIf(en -> en.getValue() == null || en.getValue() <= 0);
        all.sort(Comparator.<Map.Entry<UUID, Integer>>comparingInt(en -> -en.getValue())
                .thenComparing(en -> en.getKey().toString()));
        // Returns a copy, not a view of the sorted list.
        return all.size() > n ? new java.util.ArrayList<>(all.subList(0, n)) : all;
    }
    public static java.util.List<Map.Entry<UUID, Long>> topTimes(Map<UUID, Long> times, int n) {
        java.util.List<Map.Entry<UUID, Long>> all = new java.util.ArrayList<>(times.entrySet());
        all.removeIf(en -> en.getValue() == null || en.getValue() <= 0);
        // Ascending, so the shortest time comes first. Ties are broken by UUID string.
        all.sort(Comparator.<Map.Entry<UUID, Long>, Long>comparing(Map.Entry::getValue)
                .thenComparing(en -> en.getKey().toString()));
        return all.size() > n ? new java.util.ArrayList<>(all.subList(0, n)) : all;
    }

    /** Garde le meilleur score d'un joueur, dans la limite de cap joueurs ; vrai si l'entrée a été enregistrée. */
    public static boolean keepBest(Map<UUID, Integer> best, UUID who, int value, int cap) {
        Integer cur = best.get(who);
        // An equal value does not replace the stored one. The cap only blocks players not yet
        // recorded.
        if (cur != null && cur >= value) return false;
        if (cur == null && best.size() >= cap) return false;
        best.put(who, value);
        return true;
    }

    /** Même règle pour les temps (millisecondes, le plus court gagne). */
    public static boolean keepBestTime(Map<UUID, Long> best, UUID who, long clockMs, int cap) {
        Long cur = best.get(who);
        if (cur != null && cur <= clockMs) return false;
        if (cur == null && best.size() >= cap) return false;
        best.put(who, clockMs);
        return true;
    }

    /** Nombre de foyers distincts parmi les joueurs ; les foyers inconnus comptent pour un seul. */
    public static int distinctHomes(Collection<UUID> players, Map<UUID, String> homes) {
        Set<String> seen = new HashSet<>();
        for (UUID u : players) {
            String h = homes.get(u);
            // Players with no home all count as one UNKNOWN_HOME.
            seen.add(h == null ? UNKNOWN_HOME : h);
        }
        return seen.size();
    }
}
