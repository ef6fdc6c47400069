package com.solvinix.town;

import com.solvinix.Ranks;
import com.solvinix.data.PlayerRankData;
import com.solvinix.town.sim.DevRules;

import java.util.Locale;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.Stats;

/**
 * Regles d'acces a la guerre : palier du village et protection des villages
 * neufs ou de proprietaires peu installes, cote declarant comme cote defenseur.
 */
public final class TownWarRules {

    /** Palier requis (Village). */
    public static final int MIN_TIER = 2;
    /** Village neuf : au moins 7 jours avant d'entrer en guerre. */
    public static final long MIN_AGE_MS = 7L * 24 * 3600 * 1000;
    /** Reputation Estime requise du proprietaire. */
    public static final int MIN_REPUTATION = 250;
    /** Temps de jeu minimum du proprietaire, en ticks (10 h). */
    public static final long MIN_PLAY_TICKS = 10L * 3600 * 20;

    private TownWarRules() {}

    /** Refus de declarer : palier, puis protection du village attaquant. */
    public static String declareRefusal(Bourg attacker, ServerPlayer owner) {
        if (attacker == null) return "Village inconnu.";
        String tier = tierRefusal(attacker, true);
        // The tier refusal takes precedence; protection is checked only for a village of high
        // enough tier.
        return tier != null ? tier : protectionRefusal(attacker, owner, true);
    }

    /** Refus de RECEVOIR : la PROTECTION du DEFENSEUR (palier + fiabilite). */
    public static String receiveRefusal(Bourg defender) {
        if (defender == null) return "Village inconnu.";
        String tier = tierRefusal(defender, false);
        if (tier != null) return tier;
        // The owner is looked up only among online players. For an offline founder, owner is null
        // and the play-time check is skipped.
        ServerPlayer owner = TownService.server() != null && defender.founder != null
                ? TownService.server().getPlayerList().getPlayer(defender.founder) : null;
        return protectionRefusal(defender, owner, false);
    }

    /**
     * Refus lie au palier ; aucun refus si le developpement du village n'est pas
     * actif. {@code declaring} choisit la formulation cote declarant ou defenseur.
     */
    static String tierRefusal(Bourg b, boolean declaring) {
        if (!TownDev.active(b)) return null;
        int tier = TownCamp.tier(b);
        if (tier >= MIN_TIER) return null;
        // The tier is clamped into the TIER_NAMES range so an out-of-range tier still yields a
        // name.
        String name = DevRules.TIER_NAMES[Math.max(0, Math.min(DevRules.TIER_NAMES.length - 1, tier))]
                .toLowerCase(Locale.ROOT);
        return declaring
                ? "Un " + name + " ne peut pas entrer en guerre (il faut le palier Village)."
                : "« " + b.name + " » est encore un " + name + " : on ne peut pas lui declarer "
                + "la guerre (il faut le palier Village).";
    }

    static String protectionRefusal(Bourg b, ServerPlayer owner, boolean declaring) {
        // A village without a team is refused the same way as a staff village.
        if (b.team == null || b.staff) return "Les villages du staff ne font pas la guerre.";
        String who = declaring ? "Ton village" : "« " + b.name + " »";
        // A createdAt of 0 or less skips the age check.
        if (b.createdAt > 0 && System.currentTimeMillis() - b.createdAt < MIN_AGE_MS)
            return who + " a moins de 7 jours : pas de guerre avant.";
        PlayerRankData data = Ranks.getDatabase() != null && b.founder != null
                ? Ranks.getDatabase().get(b.founder) : null;
        // With no database or no stored data for the founder, the reputation check is skipped.
        if (data != null && data.getValidatorReputation() < MIN_REPUTATION)
            return declaring
                    ? "Il faut la reputation Estime (250) pour entrer en guerre."
                    : "Son proprietaire n'a pas encore l'Estime (250) : pas de guerre contre lui.";
        if (owner != null && owner.getStats().getValue(Stats.CUSTOM
                .get(Stats.PLAY_TIME)) < MIN_PLAY_TICKS)
            return declaring
                    ? "Il faut 10 h de jeu sur le serveur pour entrer en guerre."
                    : "Son proprietaire a moins de 10 h de jeu : pas de guerre contre lui.";
        return null;
    }

}
