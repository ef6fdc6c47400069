package com.solvinix.data;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Migration du stock de caisses : les anciens ids sont convertis vers la caisse
 * qui les remplace, et la pitié des anciennes caisses menant à la caisse
 * cosmétiques est reportée sur celle-ci (plafonnée à 9).
 */
public final class CrateMigration {
    private CrateMigration() {}

    public static final int LAYOUT = 5;

    /** Bilan de migration. */
    public record Result(Map<String, Integer> moved, Map<String, Integer> into,
            int cosmeticPity) {
        /** Des entrées ont été converties (anciens ids → nouvelles caisses). */
        public boolean changed() { return !moved.isEmpty(); }

        /** Nombre total de caisses converties, tous anciens ids confondus. */
        public int total() {
            int n = 0;
            for (int v : moved.values()) n += v;
            return n;
        }

        /**
         * Each entry reads as "oldId xN -> target", joined by ", ". It returns an empty string
         * when nothing moved.
         */
        public String describe() {
            List<String> out = new ArrayList<>();
            for (var e : moved.entrySet()) {
                out.add(e.getKey() + " x" + e.getValue() + " -> "
                        + CrateAliases.resolve(e.getKey()));
            }
            return String.join(", ", out);
        }
    }

    /**
     * Convertit le stock de caisses et la pitié (les deux tables passées sont
     * modifiées sur place).
     *
     * @param themedPity la pitié par caisse ; les entrées des anciens ids sont
     *     retirées. Peut être nul.
     * @param companionPity l'ancien compteur compagnon ; la caisse cosmétiques
     *     reprend le plus haut compteur, plafonné à 9.
     */
    public static Result migrate(Map<String, Integer> crates,
                                 Map<String, Integer> themedPity,
                                 int companionPity) {
        // crates must be mutable. Keys are copied before iterating because entries are removed
        // inside the loop. Example: {elite: 2, standard: 1} becomes {standard: 3}, with moved =
        // {elite: 2} and into = {standard: 2}.
        Map<String, Integer> moved = new LinkedHashMap<>();
        Map<String, Integer> into = new LinkedHashMap<>();
        // Anciens ids : leur quantité passe à la caisse qui les remplace.
        for (String id : new ArrayList<>(crates.keySet())) {
            if (!CrateAliases.isFormer(id)) continue;
            Integer n = crates.remove(id);
            // A former id with a zero, negative or null quantity is still removed but is not
            // carried over or reported.
            if (n == null || n <= 0) continue;
            String to = CrateAliases.resolve(id);
            moved.merge(id, n, Integer::sum);
            into.merge(to, n, Integer::sum);
            crates.merge(to, n, Integer::sum);
        }
        // Pitié : le plus haut compteur entre le compagnon, la caisse cosmétiques
        // et les anciennes caisses qui y mènent.
        int pity = Math.max(0, companionPity);
        // When themedPity is null, the returned pity is just companionPity floored at 0, without
        // the cap of 9.
        if (themedPity != null) {
            pity = Math.max(pity, themedPity.getOrDefault(
                    CrateAliases.COSMETIC_ID, 0));
            for (String id : new ArrayList<>(themedPity.keySet())) {
                if (!CrateAliases.isFormer(id)) continue;
                Integer v = themedPity.remove(id);
                // Every former id loses its pity entry, but only those leading to the cosmetics
                // crate feed the maximum. The pity for "elite" and "arme_elite" is dropped.
                if (v != null && CrateAliases.COSMETIC_ID.equals(CrateAliases.resolve(id))) {
                    pity = Math.max(pity, v);
                }
            }
            // Plafond à 9 ; une pitié nulle retire l'entrée.
            pity = Math.min(pity, 9);
            // The returned pity always matches what is stored under COSMETIC_ID, or 0 when the
            // entry was removed.
            if (pity > 0) themedPity.put(CrateAliases.COSMETIC_ID, pity);
            else themedPity.remove(CrateAliases.COSMETIC_ID);
        }
        return new Result(moved, into, pity);
    }
}
