package com.solvinix.economy;

/**
 * Les règles d’addition et de dépense des <b>Super clefs</b> (compteurs à
 * saturation, coût à 0, jetons hérités).
 */
public final class SuperKeyMath {

    private SuperKeyMath() {}

    /** Valeur par défaut, en crédits, d’une Super clef pour la conversion
     *  des jetons hérités. */
    public static final int LEGACY_KEY_VALUE = 150;

    /** Résultat d’un retrait : {@code keys} restant, {@code removed}
     *  réellement retiré, {@code missing} demandé en trop (aucun compteur ne
     *  devient négatif). */
    public record Removed(long keys, long removed, long missing) {}

    /** Peut-on acheter quelque chose de {@code price} ? Un coût nul ou
     *  négatif n’est jamais payable. */
    public static boolean canPay(long keys, int price) {
        // A zero or negative price is never payable, so canPay(0, 0) is false.
        return pay(keys, price) >= 0L;
    }

    /** Solde après l’achat, ou {@code -1} si la dépense est refusée (coût
     *  nul ou négatif, solde négatif, ou insuffisant). */
    public static long pay(long keys, int price) {
        if (price <= 0 || keys < 0) return -1L;
        // pay(10, 3) = 7 and pay(2, 3) = -1. -1 marks refusal and is never a balance.
        return keys >= price ? keys - price : -1L;
    }

    /** Super clefs qui manquent pour couvrir {@code price} (0 si la dépense
     *  passe). */
    public static long missing(long keys, int price) {
        // missing(2, 5) = 3. A negative balance counts as 0.
        return Math.max(0L, Math.max(0, price) - Math.max(0L, keys));
    }

    /** Super clefs rapportées par {@code credits} crédits de jetons hérités,
     *  arrondies au <i>supérieur</i> ; zéro seulement à zéro crédit.
     *
     *  @param legacyValue la valeur d’une Super clef en crédits ;
     *         valeurs {@code < 1} remplacées par {@code 150} */
    public static long creditsToKeys(long credits, int legacyValue) {
        if (credits <= 0) return 0L;
        long v = legacyValue >= 1 ? legacyValue : LEGACY_KEY_VALUE;
        // Ceiling: 150 credits give 1 key and 151 give 2.
        return (credits + v - 1) / v;
    }

    /** Nouveau solde après retrait de {@code n} Super clefs, jamais négatif :
     *  ce qui manque est signalé au lieu de passer sous zéro. */
    public static Removed remove(long keys, long n) {
        long k = Math.max(0L, keys);
        long want = Math.max(0L, n);
        long taken = Math.min(k, want);
        // remove(3, 5) gives keys 0, removed 3, missing 2.
        return new Removed(k - taken, taken, want - taken);
    }

    /** Ajoute {@code n} Super clefs à un compteur, saturé à
     *  {@code Long.MAX_VALUE} (jamais de dépassement ni de négatif). */
    public static long add(long keys, long n) {
        long k = Math.max(0L, keys);
        long a = Math.max(0L, n);
        // Negative inputs count as 0: add(5, -2) = 5.
        return k > Long.MAX_VALUE - a ? Long.MAX_VALUE : k + a;
    }

    /** Libellé pluriel correct : {@code 1 Super clef} / {@code 2 Super clefs}. */
    public static String keysLabel(long n) {
        return n + (n > 1 ? " Super clefs" : " Super clef");
    }

    /** Libellé du solde d’un joueur : un solde négatif s’affiche à 0. */
    public static String balanceLabel(long keys) {
        return keysLabel(Math.max(0L, keys));
    }
}
