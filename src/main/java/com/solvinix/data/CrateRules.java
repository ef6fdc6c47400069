/*
 * Holds the crate drop settings, built from the ranks config or taken from DEFAULT, and renders
 * them as French player-facing text. describe lists the ways to earn crates, weightsText shows the
 * rarity split through CrateOdds.shares and CrateOdds.pct, and the private pct formats the float
 * chances.
 */
package com.solvinix.data;

import com.solvinix.config.CrateEconomyConfig;
import com.solvinix.config.RanksConfig;

import java.util.ArrayList;
import java.util.List;

/**
 * How — and how much — crates can drop, with {@link #describe()} rendering the same
 * record as player-facing lines.
 */
public record CrateRules(int firstVote, int votesPerCrate, int playMinutes,
                         float happeningChance, float mvpChance, int loginDays,
                         int dailyCap, int capKeys, double[] weights) {

    /** Defaults: premier vote 1, no vote milestone, 30 min, 8 %, 30 %, 30 j, 3/j, 3 clefs. */
    public static final CrateRules DEFAULT = new CrateRules(
            1, 0, 30, 0.08f, 0.30f, 30, 3, 3, CrateWeights.DEFAULT.clone());

    public static CrateRules fromConfig(RanksConfig cfg) {
        // A null config returns DEFAULT itself, so the caller gets DEFAULT's weights array, not a
        // copy.
        if (cfg == null) return DEFAULT;
        CrateEconomyConfig e = cfg.getCrateEconomy();
        // First vote, play minutes, daily cap, cap keys and weights come from the crate economy
        // section; the vote milestone, chances and login days come from the ranks config itself.
        return new CrateRules(e.firstVoteDaily(), cfg.getArmorCrateEveryVotes(),
                e.playMinutes(), (float) cfg.getArmorCrateHappeningChance(),
                (float) cfg.getArmorCrateMvpChance(), cfg.getArmorCrateLoginDays(),
                e.dailyCap(), e.capKeys(), e.weights());
    }

    /** One line per way to earn, in the player's vocabulary. */
    public List<String> describe() {
        List<String> out = new ArrayList<>();
        // Each setting at zero or below drops its line; the lines with no condition always appear.
        if (firstVote > 0)       out.add("Premier vote du jour : " + firstVote + " caisse" + (firstVote > 1 ? "s" : "") + " au choix");
        out.add("Chaque vote : une Caisse de vote, qui peut contenir une de ces caisses");
        if (playMinutes > 0)     out.add("Jeu actif : 1 caisse au choix toutes les " + playMinutes + " min (hors AFK)");
        out.add("Nouvelle phase de grade : 1 caisse au choix");
        if (votesPerCrate > 0)   out.add("Votes : 1 caisse au choix tous les " + votesPerCrate + " votes");
        if (mvpChance > 0)       out.add("MVP d'un evenement / 1er d'un rallye : " + pct(mvpChance) + " de caisse au choix");
        if (happeningChance > 0) out.add("Participation a un evenement : " + pct(happeningChance) + " de chance");
        if (loginDays > 0)       out.add("Fidelite : 1 caisse au choix tous les " + loginDays + " jours de connexion");
        out.add("Boutique de vote : avec des Clefs de Vote");
        // The key substitution clause appears only when capKeys is positive.
        if (dailyCap > 0)        out.add("Maximum " + dailyCap + " caisse" + (dailyCap > 1 ? "s" : "") + " par jour par le jeu actif, les evenements et la Caisse de vote"
                + (capKeys > 0 ? " (au-dela : " + capKeys + " Clefs de Vote a la place)" : ""));
        out.add("Une caisse au choix s'ouvre devant la caisse Cosmetiques, Armures ou Armes de ton choix");
        return out;
    }

    /** The rarity split of these weights (the defaults when none), e.g. "45 / 30 / 15 / 7 / 3 %". */
    public String weightsText() {
        // shares normalises by the total, so the defaults 45/30/15/7/3, summing to 100, render as
        // "45 / 30 / 15 / 7 / 3 %".
        double[] sh = CrateOdds.shares(weights == null ? CrateWeights.DEFAULT : weights);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < sh.length; i++) {
            if (i > 0) sb.append(" / ");
            // Each entry's " %" is stripped so the suffix appears once, at the end.
            sb.append(CrateOdds.pct(sh[i]).replace(" %", ""));
        }
        return sb.append(" %").toString();
    }

    private static String pct(float v) {
        // Rounds to a tenth of a percent: 0.08f gives 8.0 and prints "8 %", while 0.125f prints
        // "12.5 %" with a dot, unlike the comma of CrateOdds.pct.
        double p = Math.round(v * 1000.0) / 10.0;
        return (p == Math.rint(p) ? String.valueOf((long) p) : String.valueOf(p)) + " %";
    }
}
