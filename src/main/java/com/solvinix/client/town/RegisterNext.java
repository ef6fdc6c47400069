/*
 * Builds and draws the "next inhabitant" panel from a register packet. `rebuild` derives the bed,
 * job and rhythm pill texts, their colours and a wrapped advice sentence, and caches them until a
 * different packet object or width arrives. `render` then draws the framed box, the pills with
 * tooltips, at most two advice lines and, when linked, a button to the projects tab. It returns
 * the panel height so the caller can stack content below.
 */
package com.solvinix.client.town;

import com.solvinix.network.town.BourgRegisterPacket;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

final class RegisterNext {
	private BourgRegisterPacket built;
	private int builtW = -1;
	private String bed = "", job = "", rhythm = "";
	private int bedCol, jobCol;
	private List<FormattedCharSequence> lines = java.util.List.of();
	private boolean button;

	private void rebuild(RegisterKit k, BourgRegisterPacket r, int w) {
		built = r;
		builtW = w;
		// Free beds are capacity minus settled, floored at 0.
		int free = Math.max(0, r.capacity() - r.settled());
		bed = (free > 0 ? "\u2714 lit libre " : "\u2718 lit libre ") + free;
		bedCol = free > 0 ? 0xFF2E7D3A : 0xFFB0302A;
		// An arrival counts as waiting only with a non-negative trade and non-empty text. The job
		// pill is red then, green when a bed is free, and grey otherwise.
		boolean waiting = r.waitingTrade() >= 0 && !r.waiting().isEmpty();
		job = waiting ? "\u2718 emploi" : free > 0 ? "\u2714 emploi" : "\u00b7 emploi";
		jobCol = waiting ? 0xFFB0302A : free > 0 ? 0xFF2E7D3A : 0xFF7A6650;
		rhythm = r.rhythm().isEmpty() ? "" : "\u23f3 " + r.rhythm();
		String line;
		// Messages are chosen in priority order: a waiting arrival, no free bed below the cap, cap
		// reached, no capacity at all, else an arrival soon. For example, capacity 3, settled 3
		// and cap 5 picks the build-a-house line.
		if (waiting) {
			line = "Un " + BourgRegisterScreen.trade(r.waitingTrade())
					+ " attend au bord du village : \u00ab " + r.waiting() + " \u00bb";
		} else if (free <= 0 && r.settled() < r.cap()) {
			line = "Construis une maison avec un lit : un nouvel habitant pourra venir.";
		} else if (r.settled() >= r.cap() && r.cap() > 0) {
			line = "Renom atteint (" + r.cap() + ") : il grandit avec les visiteurs, les dons et la reputation.";
		} else if (r.capacity() <= 0) {
			line = "Le village grandit avec ses maisons : une porte et un lit a 6 blocs.";
		} else {
			line = "Un nouvel habitant arrivera bientot par la route.";
		}
		// The button appears when someone waits or no bed is free. Its width plus 6 is reserved
		// from the text width, which never drops below 60, and only two wrapped lines are kept.
		button = waiting || free <= 0;
		int tw = w - 12 - (button ? k.buttonW("Voir le projet") + 6 : 0);
		lines = k.font.split(Component.literal(line), Math.max(60, tw));
		if (lines.size() > 2) lines = lines.subList(0, 2);
	}

	int render(GuiGraphics g, RegisterKit k, BourgRegisterPacket r, int x, int y, int w, boolean link) {
		// Nothing is drawn and 0 is returned without a packet or with an empty tier.
		if (r == null || r.tier().isEmpty()) return 0;
		if (r != built || w != builtW) rebuild(k, r, w);
		int h = 30 + lines.size() * 10;
		RegisterKit.frame(g, x, y, x + w, y + h, 0xFF4A6FA5);
		g.fill(x + 1, y + 1, x + w - 1, y + h - 1, 0xFFFBF4E2);
		k.section(g, x + 5, y + 4, w - 10, "PROCHAIN HABITANT", 0xFF4A6FA5);
		int px = x + 5, py = y + 16;
		px += k.pill(g, px, py, bed, bedCol) + 3;
		// The tooltip box is found by stepping back from the advanced px past the 3-pixel gap and
		// the text width plus 8.
		k.tipIf(px - 3 - k.font.width(bed) - 8, py, k.font.width(bed) + 8,
				12, "Lits libres dans les maisons validees : sans lit, personne ne vient.");
		px += k.pill(g, px, py, job, jobCol) + 3;
		k.tipIf(px - 3 - k.font.width(job) - 8, py, k.font.width(job) + 8, 12,
				"Un arrivant vient pour un emploi libre (un atelier : enclume, four, metier a tisser...).");
		// The rhythm pill is drawn only if it fits inside the right margin.
		if (!rhythm.isEmpty() && px + k.font.width(rhythm) + 8 <= x + w - 4) {
			k.pill(g, px, py, rhythm, 0xFF3B2A1A);
			k.tipIf(px, py, k.font.width(rhythm) + 8, 12,
					"Arrivees du jour : une toutes les quelques minutes de jeu, plafonnees par jour.");
		}
		int ly = y + 31;
		for (FormattedCharSequence l : lines) {
			k.ink(g, l, x + 6, ly, 0xFF3B2A1A);
			ly += 10;
		}
		if (button && link) {
			int bw = k.buttonW("Voir le projet");
			k.button(g, x + w - bw - 5, y + h - 13 - 3, bw, "Voir le projet", 0, 5, 2,
					"Onglet Projets : ce que reclament les habitants.");
		}
		return h;
	}
}
