/*
 * Builds the French help text for the armor or weapon crate screen as a list of display lines
 * using § colour codes. Fixed explanations are combined with crate rules from ClientRankData, a
 * forge cost for each rarity, and odds lines from CrateOddsText. The weapon flag adds a
 * weapon-skin section and selects WEAPON rather than STANDARD odds, and empty strings separate the
 * sections.
 */
package com.solvinix.client.armorskin;

import com.solvinix.client.ClientRankData;
import com.solvinix.client.CrateOddsText;
import com.solvinix.data.ArmorSkins;

import java.util.ArrayList;
import java.util.List;

/** "Comment obtenir des caisses ?" help lines for the armor or weapon crate screen. */
final class CrateHelp {
	private CrateHelp() {}

	static List<String> lines(boolean weapon) {
		List<String> out = new ArrayList<>();
		out.add("§6COMMENT OBTENIR DES CAISSES");
		out.add("Les caisses ne s'achetent pas avec de l'argent : elles se gagnent en jouant et en votant.");
		// Each rule line is prefixed with a grey bullet and shown in white.
		for (String line : ClientRankData.getCrateRules().describe()) out.add("§7• §f" + line);
		out.add("");
		out.add("§6JAMAIS DE DOUBLON");
		out.add("Chaque caisse te donne un skin que tu n'as pas encore. Quand tu as tout, la caisse ne se consomme plus.");
		out.add("");
		out.add("§6LES ECLATS ✦");
		out.add("Les eclats que tu as deja servent a FORGER le skin de ton choix (bouton sur un skin verrouille) :");
		StringBuilder costs = new StringBuilder();
		for (ArmorSkins.Rarity r : ArmorSkins.Rarity.values()) {
			// A separator goes before every entry except the first, giving "Name cost · Name
			// cost".
			if (costs.length() > 0) costs.append(" · ");
			costs.append(r.displayName()).append(' ').append(r.forgeCost());
		}
		out.add("§7" + costs);
		out.add("Les eclats sont communs aux armures, aux armes, aux compagnons, aux chevaux et aux emotes.");
		out.add("");
		out.add("§6GARANTIE");
		out.add("Au pire, un skin Epique ou mieux toutes les 10 caisses de ce type.");
		out.add("");
		out.add("§6CLEFS DE VOTE 🗝");
		out.add("Tes Clefs de Vote se depensent dans l'onglet Boutique, qu'elles soient deposees (clic gauche, clef en main) ou dans ton inventaire : les skins Votant n'existent que la-bas.");
		if (weapon) {
			out.add("");
			out.add("§6SKINS D'ARMES");
			out.add("Un skin s'applique sur l'arme ou l'outil (pioche, pelle, houe...) que tu tiens en main principale et reste sur cet objet, meme s'il change de main.");
		}
		out.add("");
		// The odds for the matching crate type are always appended last.
		out.addAll(CrateOddsText.crateLines(weapon ? ArmorSkins.Crate.WEAPON : ArmorSkins.Crate.STANDARD, "skins"));
		return out;
	}
}
