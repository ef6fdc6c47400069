package com.solvinix.tracking;

import com.solvinix.Ranks;
import com.solvinix.config.ActivityConfig;
import com.solvinix.config.RanksConfig;
import com.solvinix.data.PlayerRankData;
import com.solvinix.data.RanksDatabase;
import com.solvinix.data.StatType;
import com.solvinix.data.WeeklyCounters;

import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.common.util.FakePlayer;

/**
 * Applique la modulation au crédit de la semaine en cours.
 *
 * <p>Au-delà du plafond, chaque unité ne vaut plus que {@code softFactor} unités. Au-delà
 * de {@code hardMult} fois le plafond, rien du tout.
 */
public final class ActivityLedger {

    private ActivityLedger() {}

    private static ActivityConfig cfg() {
        RanksConfig c = Ranks.getConfig();
        return c != null ? c.getActivity() : null;
    }

    /**
     * Crédite {@code amount} de {@code type} à la semaine en cours.
     *
     * @param applyToRank si true, les entiers reconstitués sont ajoutés au total visible via
     *        {@link PlayerRankData#addStat}.
     * @return le nombre d'entiers reconstitués par cet appel (0 si rien n'est encore dû — la
     *         fraction est conservée dans {@code carry} jusqu'à un entier complet).
     */
    public static long credit(PlayerRankData d, StatType type, double amount, boolean applyToRank) {
        // Zero, negative or NaN amounts leave every counter untouched.
        if (d == null || amount <= 0 || Double.isNaN(amount)) return 0L;
        WeeklyCounters w = d.weekly();
        int i = type.ordinal();

        // capped must see the raw total before this amount is added. Adding first would price the
        // units as already past the cap.
        double granted = capped(w.raw[i], amount, cap(type), cfg());
        w.raw[i] += amount;
        w.credited[i] += granted;

        // On accumule les fractions et l'on ne matérialise que les entiers : sans ça, les
        // parts fractionnaires de chaque passe seraient perdues.
        double total = w.carry[i] + granted;
        // The 1e-9 lets a sum like 0.9999999999 count as a whole unit. For example, carry 0.4 plus
        // granted 0.7 gives whole 1 and carry 0.1.
        long whole = (long) Math.floor(total + 1e-9);
        w.carry[i] = Math.max(0.0, total - whole);
        // raw, credited and carry are updated even when applyToRank is false.
        if (whole > 0 && applyToRank) {
            d.addStat(type, whole);
        }
        return whole;
    }

    /**
     * Le crédit accordé pour {@code amount} unités brutes, le cumul de la semaine passant
     * de {@code before} à {@code before + amount}.
     *
     * <p>Plein tarif jusqu'au plafond, puis {@code softFactor}. {@code hardMult <= 1}
     * désactive la coupure.
     */
    static double capped(double before, double amount, long cap, ActivityConfig a) {
        // With no cap, no config, or caps off, the whole amount is granted.
        if (cap <= 0 || a == null || !a.weeklyCapsEnabled()) return amount; // illimité ou désactivé

        double after = before + amount;
        // Example: cap 100, before 90, amount 30, softFactor 0.5, hardMult 2. full is 10, softened
        // is 20, so 10 + 10 = 20 is granted.
        double full = Math.max(0.0, Math.min(after, cap) - before);
        double hard = a.hardMult() > 1 ? cap * a.hardMult() : Double.POSITIVE_INFINITY;
        double softened = Math.max(0.0, Math.min(after, hard) - Math.max(before, cap));
        return full + softened * a.softFactor();
    }

    /** Plafond hebdo d'un type selon la configuration (0 = aucun). */
    public static long cap(StatType type) {
        ActivityConfig a = cfg();
        return a != null ? a.weeklyCap(type) : 0L;
    }

    /** Poids accordé au vol élytre ; le brut est toujours cumulé dans son compteur dédié. */
    static double elytraWeight(PlayerRankData d, double amount) {
        ActivityConfig a = cfg();
        WeeklyCounters w = d.weekly();
        long cap = a != null ? a.elytraWeeklyCap() : 0L;
        double granted = capped(w.elytraRaw, amount, cap, a);
        // Incremented after pricing, for the same reason as in credit.
        w.elytraRaw += amount;
        return granted;
    }

    /* ── Événements pris / lettres délivrées : compteurs de la semaine ────── */

    private static PlayerRankData data(UUID u) {
        RanksDatabase db = Ranks.getDatabase();
        return db != null && u != null ? db.get(u) : null;
    }

    public static void onEventTaken(UUID player, UUID quest) {
        PlayerRankData d = data(player);
        if (d != null && quest != null) {
            d.weekly().addEvent(quest.toString());
        }
    }

    public static void onLetterDelivered(ServerPlayer p) {
        // Fake players never count toward the weekly letter total.
        if (p == null || p instanceof FakePlayer) return;
        PlayerRankData d = data(p.getUUID());
        if (d != null) {
            d.weekly().letters++;
        }
    }
}
