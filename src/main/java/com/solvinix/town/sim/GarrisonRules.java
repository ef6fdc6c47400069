package com.solvinix.town.sim;

/**
 * Règles PURES de la garnison (sans Bukkit) : rangs, caserne à places, moral &
 * repas, équipement, archers, rations.
 */
public final class GarrisonRules {
    private GarrisonRules() {}

    // ─── Rangs ───
    public static final int R_RECRUIT = 0, R_SOLDIER = 1, R_SERGEANT = 2, R_CAPTAIN = 3,
            R_VETERAN = 4; // ancien officier rétrogradé : compte au niveau sergent

    /** Seuils de points pour devenir soldat, sergent, capitaine. */
    public static final int AT_SOLDIER = 3, AT_SERGEANT = 15, AT_CAPTAIN = 40;
    /** Places par espèce de module de caserne (mannequins, cibles, tir à l'arc, forge). */
    public static final int PLACES_PER_KIND = 3;

    // ─── Moral ───
    public static final int MORAL_START = 60, MORAL_FLOOR = 20, MORAL_MAX = 100,
            SATED_MORAL_CAP = 80;

    // ─── Repas ───
    public static final int MEAL_FULL = 0, MEAL_PARTIAL = 1, MEAL_NONE = 2;

    // ─── État de faim ───
    public static final int FED = 0, SATED = 1, HUNGRY = 2, ON_LEAVE = 3;

    // ════════════════════════════════ DIMENSIONNEMENT ════════════════════════

    /** Effectif du pool : pourcentage de la population, plancher 1. */
    public static int popCap(int pop, int percent) {
        // Example: pop 50 at 10 % gives 5; pop 0 still gives 1.
        return Math.max(1, Math.max(0, pop) * Math.max(0, percent) / 100);
    }

    /** Capacité d'une caserne = base + perPlace × places ; les quatre espèces
     *  (mannequin, cible, tir à l'arc, forge) sont chacune plafonnées à 3 places. */
    public static int barracks(int base, int perPlace,
                               int mannequins, int targets, int archery, int smithing) {
        // Example: base 4, perPlace 2, counts 5, 1, 0, 2 clamp to 3+1+0+2 = 6, giving 16.
        return Math.max(0, base) + Math.max(0, perPlace)
                * (clampTo3(mannequins) + clampTo3(targets) + clampTo3(archery) + clampTo3(smithing));
    }

    private static int clampTo3(int n) { return Math.max(0, Math.min(3, n)); }

    /** Taille max de la garnison = min(pop%, caserne, plafond dur). */
    public static int sizeMax(int popCap, int barracks, int hardCap) {
        return Math.max(0, Math.min(popCap, Math.min(barracks, hardCap)));
    }

    /** Slots archers : deux par place de tir (cibles + tir à l'arc), au plus taille − 1. */
    public static int archersMax(int targets, int archery, int size) {
        // Size − 1 leaves at least one non-archer; size 0 or 1 gives 0.
        return Math.max(0, Math.min(2 * (clampTo3(targets) + clampTo3(archery)), size - 1));
    }

    /** Hystérésis : si le candidat est plus bas que l'effectif persisté, on garde
     *  l'effectif persisté tant que la baisse n'est pas autorisée. */
    public static int hysteresis(int persisted, int candidate, boolean mayLower) {
        return candidate < persisted && !mayLower ? persisted : candidate;
    }

    // ════════════════════════════════ TIRAGE ════════════════════════════════

    /** Ligne de milice = 2 × gardes (max 8). */
    public static int militiaLine(int guards) {
        return Math.min(8, 2 * Math.max(0, guards));
    }

    /** Milice de secours : 2 × max(1, ⌊pop/8⌋), max 8. */
    public static int militiaFloor(int pop) {
        // Example: pop 20 gives 2 × 2 = 4; any pop under 8 gives 2.
        return Math.min(8, 2 * Math.max(1, Math.max(0, pop) / 8));
    }

    /** EFFECTIF (cap 12) : 4 × √présents. */
    public static int effectifPts(int present) {
        // Example: 4 present gives 8; 9 or more present reach the cap of 12.
        return present <= 0 ? 0 : (int) Math.min(12L, Math.round(4.0 * Math.sqrt(present)));
    }

    /** ÉQUIPEMENT (cap 3) : 0,75 × tier moyen (tier donné ×10). */
    public static int equipPts(int avgTierX10) {
        // Example: average tier 4 (40) gives 0.75 × 4 = 3, the cap.
        return (int) Math.min(3L, Math.round(0.75 * Math.max(0, avgTierX10) / 10.0));
    }

    /** OFFICIERS : un point par capitaine présent, un par sergent présent. */
    public static int officerPts(boolean ranCaptain, boolean ranSergeant) {
        return (ranCaptain ? 1 : 0) + (ranSergeant ? 1 : 0);
    }

    /** P = min(cap, effectif + équip + officiers). */
    public static int raw(int effectifPts, int equipPts, int officerPts, int hardCap) {
        return Math.min(hardCap, effectifPts + equipPts + officerPts);
    }

    /** VIGUEUR = max(plancher milice, P × (0,6 + 0,4 × moral/100)). */
    public static int vigor(int raw, int moral, int militiaLine) {
        int m = Math.max(0, Math.min(MORAL_MAX, moral));
        // Example: raw 12 at moral 50 gives 12 × 0.8 = 9.6, rounded to 10, unless the militia line
        // is higher.
        return Math.max(militiaLine, (int) Math.round(raw * (0.6 + 0.4 * m / 100.0)));
    }

    /** Places de sergent = ⌊taille/4⌋ (min 1 si taille ≥ 3). */
    public static int sergeantPlaces(int size) { return size >= 3 ? Math.max(1, size / 4) : 0; }
    /** Place de capitaine = 1 si taille ≥ 6. */
    public static int captainPlaces(int size) { return size >= 6 ? 1 : 0; }

    /** Attribution des rangs par classement : tri par P décroissant (ex æquo →
     *  ordre d'origine) ; remplissage capitaine → sergent ; un ex-officier non
     *  retenu devient vétéran ; les autres soldats ou recrues selon P. */
    public static void grades(int n, int[] p, int[] priorRank, int[] out) {
        int[] order = new int[n];
        for (int i = 0; i < n; i++) order[i] = i;
        // tri insertion STABLE, P décroissant
        for (int i = 1; i < n; i++) {
            int cur = order[i], j = i - 1;
            // Strict comparison keeps equal P in their original order, which makes the sort
            // stable.
            while (j >= 0 && p[order[j]] < p[cur]) { order[j + 1] = order[j]; j--; }
            order[j + 1] = cur;
        }
        int cap = captainPlaces(n), srg = sergeantPlaces(n);
        for (int o = 0; o < n; o++) {
            int i = order[o];
            // Sorted descending, so if the first candidate is below the threshold nobody later can
            // reach it. A captain-level P with the captain place taken falls through to sergeant.
            if (cap > 0 && p[i] >= AT_CAPTAIN) { out[i] = R_CAPTAIN; cap--; }
            else if (srg > 0 && p[i] >= AT_SERGEANT) { out[i] = R_SERGEANT; srg--; }
            else if (priorRank != null && level(priorRank[i]) >= R_SERGEANT) out[i] = R_VETERAN;
            else out[i] = p[i] >= AT_SOLDIER ? R_SOLDIER : R_RECRUIT;
        }
    }

    /** Meilleur niveau atteint, rétrogradation comprise (veteran → niveau sergent). */
    public static int best(int priorBest, int rank) {
        return Math.max(level(priorBest), level(rank));
    }

    /**
     * Out-of-range ranks clamp to 0..3, so best never returns R_VETERAN.
     */
    private static int level(int rank) {
        return rank == R_VETERAN ? R_SERGEANT : Math.max(0, Math.min(R_CAPTAIN, rank));
    }

    /** Prochain seuil du grade (soldat veteran vise le seuil sergent). */
    public static int nextAt(int rank) {
        switch (rank) {
            case R_RECRUIT: return AT_SOLDIER;
            case R_SOLDIER: case R_VETERAN: return AT_SERGEANT;
            case R_SERGEANT: return AT_CAPTAIN;
            default: return -1; // capitaine : sommet
        }
    }

    public static String gradeName(int rank) {
        switch (rank) {
            case R_SOLDIER: return "soldat";
            case R_SERGEANT: return "sergent";
            case R_CAPTAIN: return "capitaine";
            case R_VETERAN: return "soldat veteran";
            default: return "recrue";
        }
    }

    // ════════════════════════════════ RATIONS ════════════════════════════════

    /** Valeur nutritive bornée entre 1 et le plafond. */
    public static int foodValue(int nutrition, int cap) {
        return Math.max(1, Math.min(Math.max(1, cap), nutrition));
    }

    /** Planification des rations : ① crédit d'abord ; ② partage égal entre au
     *  plus {@code maxKinds} espèces disponibles ; ③ comblement, le plus
     *  nourrissant d'abord. {@code order} : espèces triées par nutrition
     *  décroissante. Écrit les prises dans {@code take}.
     *  @return la valeur nutritive totale assignée (≥ besoin si faisable) */
    public static int plan(int need, int creditUseful, int[] counts, int[] nutrition,
                           int[] order, int kinds, int maxKinds, int[] take) {
        for (int k = 0; k < kinds; k++) take[k] = 0;
        int fromCredit = Math.min(Math.max(0, creditUseful), Math.max(0, need));
        int assigned = fromCredit;
        int remaining = need - assigned;
        // Credit alone covers the need, so take stays all zeros.
        if (remaining <= 0) return assigned;
        // ② partage égal entre les espèces présentes
        int present = 0;
        // Only the first maxKinds non-empty kinds in nutrition order share the need; later kinds
        // can still be drawn in the top-up pass.
        for (int o = 0; o < kinds && present < maxKinds; o++) if (counts[order[o]] > 0) present++;
        if (present > 0) {
            int share = (remaining + present - 1) / present;
            int given = 0;
            for (int o = 0; o < kinds && given < present; o++) {
                int k = order[o];
                if (counts[k] <= 0) continue;
                given++;
                // Since remaining = need − fromCredit, this equals need − assigned, the value
                // still missing after earlier kinds.
                int value = Math.min(share, remaining - (assigned - fromCredit));
                if (value <= 0) break;
                // Rounds up, so one kind can overshoot its share. Example: need 10, no credit,
                // three kinds with nutrition 5, 3, 2: share 4 takes 1×5 then 2×3 (assigned 11),
                // and the third kind gets nothing. Every nutrition entry must be at least 1 or
                // this divides by zero; foodValue never returns less.
                int n = Math.min(counts[k], (value + nutrition[k] - 1) / nutrition[k]);
                take[k] = n;
                assigned += n * nutrition[k];
            }
        }
        // ③ comblement, le plus nourrissant d'abord (minimise le nombre d'items)
        for (int o = 0; o < kinds && assigned < need; o++) {
            int k = order[o];
            int left = counts[k] - take[k];
            if (left <= 0) continue;
            int n = Math.min(left, (need - assigned + nutrition[k] - 1) / nutrition[k]);
            take[k] += n;
            assigned += n * nutrition[k];
        }
        // Less than need when stock runs out; more when rounding up to whole items overshoots.
        return assigned;
    }

    /** Distribution dans l'ordre donné : chacun reçoit une ration entière, ou ce
     *  qui reste. @return stock restant. */
    public static int serve(int n, int[] byGradeDesc, int stock, int ration, int[] outMeal) {
        int left = Math.max(0, stock);
        for (int o = 0; o < n; o++) {
            int i = byGradeDesc[o];
            int give = Math.min(ration, left);
            left -= give;
            // Each i comes from byGradeDesc, so earlier entries are served first and later ones
            // take the shortfall.
            outMeal[i] = give >= ration ? MEAL_FULL : (give > 0 ? MEAL_PARTIAL : MEAL_NONE);
        }
        return left;
    }

    /** Une espèce compte pour la variété si nutrition ≥ 2 et rations de la semaine ≥ max(1, ration). */
    public static boolean varietyKind(int nutrition, int weekRations, int ration) {
        return nutrition >= 2 && weekRations >= Math.max(1, ration);
    }

    /** Jours de nourriture restants (×10), stock + crédit. */
    public static int daysLeftX10(int stock, int credit, int present, int ration) {
        int per = Math.max(1, present) * Math.max(1, ration);
        // Example: stock 30, credit 5, 4 present, ration 2 gives 350 / 8 = 43, read as 4.3 days.
        long v = (Math.max(0, stock) + Math.max(0, credit)) * 10L / per;
        return (int) Math.min(Short.MAX_VALUE, v);
    }

    // ════════════════════════════════ ÉTAT / HUNGER-TIER ════════════════════

    /** État au repas : repas complet + espèces variées ≥ {@code wantedKinds} → FED ;
     *  complet sans assez de variété → SATED ; partiel ou aucun → HUNGRY. */
    public static int stateAfter(int meal, int variedKinds, int wantedKinds) {
        if (meal != MEAL_FULL) return HUNGRY;
        // wantedKinds of 0 or less makes every full meal FED.
        return variedKinds >= wantedKinds ? FED : SATED;
    }

    /** Machine faim (un tick par repas). Repas complet → remise à zéro.
     *  Sinon next[0] = jours de faim + 1 (max 99), et next[1] = 1 (départ) si
     *  déjà en congé, ou si présent et le seuil {@code leaveDays} est atteint. */
    public static void hunger(int meal, int hungryDays, boolean onLeave, boolean away,
                              int leaveDays, int[] next) {
        if (meal == MEAL_FULL) {
            next[0] = 0;
            next[1] = 0;
            return;
        }
        int h = Math.min(99, hungryDays + 1);
        next[0] = h;
        // Being on leave keeps next[1] at 1. Being away without leave never starts one. leaveDays
        // below 1 counts as 1, so the first missed meal starts leave. Example with leaveDays 3:
        // hungryDays 2 gives h 3 and departure.
        next[1] = !onLeave && (away || h < Math.max(1, leaveDays)) ? 0 : 1;
    }

    // ════════════════════════════════ MORAL ════════════════════════════════

    /** Moral au repas : plein et varié +12 ; plein mais monotone +6 ;
     *  partiel −10 ; rien −20. */
    public static int mealMoral(int meal, int state) {
        if (meal == MEAL_PARTIAL) return -10;
        if (meal == MEAL_NONE) return -20;
        return state == FED ? 12 : 6;
    }

    /** Applique un delta ; sans personne nourri, une hausse est plafonnée à
     *  {@code SATED_MORAL_CAP} (sans faire baisser le moral actuel). */
    public static int moral(int moral, int delta, boolean fedToday) {
        int m = Math.max(0, Math.min(MORAL_MAX, moral));
        int next = m + delta;
        // Example: moral 75 with +12 unfed gives 80; moral 85 with +6 unfed stays 85 instead of
        // dropping to the cap.
        if (delta > 0 && !fedToday) next = Math.max(m, Math.min(next, SATED_MORAL_CAP));
        // The floor is applied last, so the result is never below 20, even if the input moral was.
        return Math.max(MORAL_FLOOR, Math.min(MORAL_MAX, next));
    }

    /** Adjectif de moral. */
    public static String moralWord(int moral) {
        return moral >= 80 ? "Fiers" : moral >= 50 ? "Contents"
                : moral >= 35 ? "Las" : "Moroses";
    }

    // ════════════════════════════════ ÉQUIPEMENT ════════════════════════════

    /** Tier ×2 depuis les pièces d'équipement portées. */
    public static int tierX2(boolean weapon, boolean shieldOrArrows, boolean chest, boolean helmet, boolean legs) {
        return (weapon ? 2 : 0) + (shieldOrArrows ? 2 : 0) + (chest ? 2 : 0)
                + (helmet ? 1 : 0) + (legs ? 1 : 0);
    }
}
