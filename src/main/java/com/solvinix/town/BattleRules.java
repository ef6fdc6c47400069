package com.solvinix.town;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;

/**
 * Le conflit des deux bourgs : règles pures et déterministes. Quatre manches, chacune tirée selon la
 * part de vigueur de chaque camp, et un récapitulatif lisible.
 */
public final class BattleRules {

    /**
     * Static helpers only, so the class is never instantiated.
     */
    private BattleRules() {}

    /** Les ordres, en pierre-papier-ciseaux : 0=aucun, 1=charge, 2=bouclier, 3=flanc. */
    public static final byte NONE = 0, CHARGE = 1, BOUCLIER = 2, FLANC = 3;
    public static final int ROUNDS = 4, FANION_SECONDS = 360;
    /** Borne du curseur du fanion (de -GAUGE_MAX à GAUGE_MAX). */
    public static final int GAUGE_MAX = 100, SPLIT_SECONDS = 10;
    /**
     * Index 0 is unused. The four rounds hand out exactly 1+2+2+2 = 7 points, a shared fanion
     * being 1-1, so four full rounds can never end level.
     */
    static final int[] POINTS = {0, 1, 2, 2, 2};   // points de chaque manche, indexés par numéro de manche
    public static final String[] ROUND_NAMES =
            {"", "L'avant-garde", "L'assaut du rempart", "Le Fanion de guerre", "Le duel des capitaines"};
    public static final String[] ORDER_NAMES = {"aucun", "Charge", "Bouclier", "Flanc"};
    public static final byte G_LIVE = 0, G_AU_TEMPS = 1, G_WAIT = 2, G_FORFEIT = 3;

    /** Le parti d'un camp. {@code garrison} 0-14 (compte double en manche 1) ; {@code soldiers} 0-8
     *  (compte double en manche 2) ; {@code allies} 0-3 ; {@code publicCount} 0-6 ; {@code commander}
     *  et {@code home} valent 1 chacun ; {@code moral} 0-100, compté par paliers de 10 en manche 3. */
    public record Side(int garrison, int soldiers, int allies, int publicCount,
                       boolean commander, boolean home, int moral) {}

    /** @return {@code {a, d}} : le camp le plus nombreux est ramené à deux soldats de plus que l'autre. */
    public static Side[] equalise(Side a, Side d) {
        int sa = a.soldiers(), sd = d.soldiers();
        // Soldiers 8 against 3 become 5 against 3. A gap of two or less is left alone.
        if (sa > sd + 2) a = soldiers(a, sd + 2);
        else if (sd > sa + 2) d = soldiers(d, sa + 2);
        return new Side[] {a, d};
    }
    static Side soldiers(Side s, int n) {
        return new Side(s.garrison(), n, s.allies(), s.publicCount(), s.commander(), s.home(), s.moral());
    }

    // ---------------------------------------------------------------------------------- ordres

    /** Décide de la suite du rassemblement : bataille en direct, résolution au temps, attente ou forfait. */
    public static byte gatherDecision(boolean attackerSeen, boolean graceUsed,
                                      boolean attackerSidePresent, boolean anyoneInZone) {
        // Until the grace has been used, an unseen attacker only means waiting. After it, the side
        // present decides between a resolution au temps and a forfeit.
        if (!attackerSeen) return graceUsed ? (attackerSidePresent ? G_AU_TEMPS : G_FORFEIT) : G_WAIT;
        return anyoneInZone ? G_LIVE : G_AU_TEMPS;
    }

    /** Charge bat Flanc, Flanc bat Bouclier, Bouclier bat Charge. */
    public static boolean beats(byte a, byte b) {
        // Equal orders, or NONE on either side, beat nothing, so neither camp gets the Ordres
        // bonus.
        return a == CHARGE && b == FLANC || a == FLANC && b == BOUCLIER || a == BOUCLIER && b == CHARGE;
    }

    // -------------------------------------------------------------------------------- vigueur

    /** Une ligne du décompte de vigueur, pour le récapitulatif. */
    public record Line(String label, int pts) {}

    public static List<Line> vigor(Side s, int round, boolean orderWin, int fanionVolunteers) {
        List<Line> out = new ArrayList<>(8);
        // Clamped to 0-14 before doubling, so round 1 garrison gives at most 28.
        int g = Math.max(0, Math.min(14, s.garrison()));
        out.add(new Line(round == 1 ? "Garnison (archers, compte double)" : "Garnison",
                round == 1 ? 2 * g : g));
        if (round == 2) {
            out.add(new Line("Effectif (compte double)", 2 * Math.max(0, Math.min(8, s.soldiers()))));
        }
        if (s.allies() > 0) out.add(new Line("Allies", Math.min(3, s.allies())));
        if (orderWin) out.add(new Line("Ordres", 3));
        if (s.publicCount() > 0) out.add(new Line("Public", Math.min(6, s.publicCount())));
        if (round == 3) {
            // Integer tenths, clamped then doubled: moral 57 gives 5, so 10 points. The cap is 20.
            out.add(new Line("Moral (compte double)", 2 * Math.max(0, Math.min(10, s.moral() / 10))));
        }
        if (round == 3 && fanionVolunteers > 0) out.add(new Line("Fanion", Math.min(4, fanionVolunteers)));
        if (s.commander()) out.add(new Line("Commandant", 1));
        if (s.home()) out.add(new Line("Domicile", 1));
        return out;
    }

    public static int total(List<Line> lines) {
        int t = 0;
        for (Line l : lines) t += l.pts();
        return t;
    }

    // --------------------------------------------------------------------------------- tirage

    /** Chance de l'attaquant en pour mille : 500 à égalité, bornée pour laisser sa chance à l'outsider. */
    public static int chanceA(int va, int vd, int round) {
        // Every line is zero or positive, so this only catches two empty sides and avoids dividing
        // by zero.
        if (va + vd <= 0) return 500;
        // Example: 30 against 10 gives 750. Outside round 4 that is clamped to 650. In the duel it
        // gives 500 + 250/5 = 550.
        int c = (int) Math.round(1000.0 * va / (va + vd));
        // Le duel ne s'écarte de 500 que d'un cinquième de l'écart, borné à 400-600.
        return round == 4 ? Math.max(400, Math.min(600, 500 + (c - 500) / 5)) : Math.max(350, Math.min(650, c));
    }

    /** Tirage d'une manche en pour mille, déterministe selon {@code seed}. */
    public static Round draw(long seed, int round, int va, int vd) {
        int ch = chanceA(va, vd, round);
        // XOR with the round gives each round its own stream for one seed. The strict < makes a
        // chance of 650 win 650 of the 1000 values.
        boolean a = new Random(seed ^ round).nextInt(1000) < ch;
        int p = POINTS[round];
        return new Round(round, a ? p : 0, a ? 0 : p, ch, "");
    }

    /** Un pas du curseur du fanion : poussée des volontaires (annulée si les deux camps en ont),
     *  dérive selon la chance et léger tremblement déterministe. */
    public static int gaugeStep(int gauge, long seed, int second, int volA, int volD, int chanceA) {
        // Volunteers 3 against 0 push 18. Volunteers on both sides push 0.
        int push = volA > 0 && volD > 0 ? 0 : 6 * Math.min(4, volA) - 6 * Math.min(4, volD);
        // Integer division: chance 650 drifts +6 per second, 510 drifts 0.
        int drift = (chanceA - 500) / 25;
        // Shift binds tighter than XOR, so this is seed ^ 3 ^ (second << 16). The result lies in
        // -4..4.
        int wobble = new Random(seed ^ 3L ^ (long) second << 16).nextInt(9) - 4;
        return Math.max(-GAUGE_MAX, Math.min(GAUGE_MAX, gauge + push + drift + wobble));
    }

    /** Rejoue le fanion seconde par seconde, sans volontaires. */
    public static Round fanionAuTemps(long seed, int chanceA) {
        int g = 0, ha = 0, hd = 0;
        // One step per second for 360 seconds. A second spent exactly at 0 counts for neither
        // side.
        for (int s = 0; s < FANION_SECONDS; s++) {
            g = gaugeStep(g, seed, s, 0, 0, chanceA);
            if (g > 0) ha++; else if (g < 0) hd++;
        }
        return fanion(ha, hd, chanceA);
    }

    /** Le fanion : moins de 10 secondes d'écart de tenue, la manche est partagée. */
    public static Round fanion(int holdA, int holdD, int chanceA) {
        // Holding 180 against 171 differs by 9, so the round is shared 1-1.
        if (Math.abs(holdA - holdD) < 10) return new Round(3, 1, 1, chanceA, "Fanion partage");
        boolean a = holdA > holdD;
        return new Round(3, a ? 2 : 0, a ? 0 : 2, chanceA, "");
    }

    // --------------------------------------------------------------------------------- batteur

    public record Round(int round, int ptsA, int ptsD, int chanceA, String why) {}

    public record Outcome(int scoreA, int scoreD, byte winner, List<Round> rounds, String report) {}

    /** Résout les quatre manches sans intervention, ordres cachés tirés au hasard ; le vainqueur est
     *  1 si {@code scoreA > scoreD}, sinon 2. */
    public static Outcome autoResolve(long seed, Side a, Side d) {
        Side[] eq = equalise(a, d);
        a = eq[0]; d = eq[1];
        List<Round> rounds = new ArrayList<>(4);
        int sa = 0, sd = 0;
        for (int r = 1; r <= ROUNDS; r++) {
            // Orders are NONE, so rounds 1-3 use the hidden orders, and no fanion volunteers are
            // counted.
            Round res = round(seed, r, a, d, NONE, NONE, 0, 0);
            rounds.add(res); sa += res.ptsA(); sd += res.ptsD();
        }
        // Ties cannot happen over the four rounds (7 points in all), so 2 means the defender
        // scored more.
        return new Outcome(sa, sd, sa > sd ? (byte) 1 : (byte) 2, rounds, report(rounds));
    }

    /** Une manche ; un ordre absent est remplacé par l'ordre caché (manches 1 à 3 seulement). */
    public static Round round(long seed, int r, Side a, Side d, byte orderA, byte orderD, int volA, int volD) {
        // Round 4 forces NONE on both sides, so the duel never carries an order bonus.
        byte oa = r <= 3 ? (orderA != NONE ? orderA : hiddenOrder(seed, r, 1)) : NONE;
        byte od = r <= 3 ? (orderD != NONE ? orderD : hiddenOrder(seed, r, 2)) : NONE;
        List<Line> la = vigor(a, r, beats(oa, od), volA);
        List<Line> ld = vigor(d, r, beats(od, oa), volD);
        int va = total(la), vd = total(ld);
        // Round 3 does not use draw. The gauge is replayed without volunteers, using only the
        // vigour-based chance.
        Round res = r == 3 ? fanionAuTemps(seed, chanceA(va, vd, r)) : draw(seed, r, va, vd);
        return new Round(r, res.ptsA(), res.ptsD(), res.chanceA(), why(r, va, vd, oa, od, res));
    }

    /** L'ordre caché du camp {@code side} (1 = attaque, 2 = défense) en manche {@code round},
     *  déterministe selon {@code seed}. */
    public static byte hiddenOrder(long seed, int round, int side) {
        // Multiplication binds before XOR. round*7+side gives 8, 9, 15, 16, 22, 23 for rounds 1-3.
        // The result is always 1-3, never NONE.
        return (byte) (1 + new Random(seed ^ 0x5DEECE66DL * (round * 7 + side)).nextInt(3));
    }

    /** Explication d'une manche : vigueurs, ordre vainqueur, motif et points. */
    public static String why(int r, int va, int vd, byte oa, byte od, Round res) {
        StringBuilder sb = new StringBuilder(ROUND_NAMES[r]).append(" : vigueur ").append(va)
                .append(" contre ").append(vd);
        // Only named when both orders exist and differ, so exactly one of them won.
        if (oa != NONE && od != NONE && oa != od)
            sb.append(", ").append(ORDER_NAMES[beats(oa, od) ? oa : od]).append(" a battu ")
                    .append(ORDER_NAMES[beats(oa, od) ? od : oa]);
        // Locale.ROOT keeps the lower-casing independent of the default locale.
        if (!res.why().isEmpty()) sb.append(", ").append(res.why().toLowerCase(Locale.ROOT));
        sb.append(" (").append(res.ptsA()).append('-').append(res.ptsD()).append(')');
        return sb.toString();
    }

    /** Récapitulatif : score final, points par manche, puis l'explication de la manche 2. */
    public static String report(List<Round> rounds) {
        int sa = 0, sd = 0;
        StringBuilder per = new StringBuilder();
        for (Round r : rounds) {
            sa += r.ptsA(); sd += r.ptsD();
            if (per.length() > 0) per.append(' ');
            per.append(r.ptsA()).append('-').append(r.ptsD());
        }
        String best = "";
        for (Round r : rounds)
            if (r.round() == 2 || best.isEmpty()) best = r.why();
        return DiplomacyStore.clip(sa + "-" + sd + " (" + per + ") · " + best, 120);
    }
}
