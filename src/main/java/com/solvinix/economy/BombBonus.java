package com.solvinix.economy;

import net.minecraft.util.RandomSource;

/**
 * Rendement supplementaire arrondi de facon probabiliste : floor(v) a coup sur
 * et un de plus avec la fraction comme probabilite ; l'esperance vaut v.
 */
public final class BombBonus {
    private BombBonus() {}

    /**
     * Le rendement EXTRA d'un coup. {@code u} ~ [0,1) vient de l'appelant.
     */
    public static int extra(int amount, double bonus, double u) {
        if (amount <= 0 || bonus <= 0) return 0;
        double want = amount * bonus;
        int whole = (int) Math.floor(want);
        // For amount 3 and bonus 0.5, want is 1.5, so the result is 1, or 2 when u < 0.5.
        return whole + (u < (want - whole) ? 1 : 0);
    }

    /** Convenance qui tire la probabilite elle-meme. */
    public static int extra(int amount, double bonus, RandomSource rnd) {
        return extra(amount, bonus, rnd.nextDouble());
    }
}
