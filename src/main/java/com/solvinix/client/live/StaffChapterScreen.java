/*
 * Shows the live chapter state that RdvClient holds under the "chapitre" key, and turns each
 * button into a server command. Every render clears and refills `hits` with click zones, so
 * `mouseClicked` acts on the zones of the last drawn frame. Buttons that need two clicks share the
 * `armedArg`/`armedAt` state: `cmd` reads it to change the label, and `mouseClicked` arms or fires
 * it. After a command is sent the view is refreshed. The view is also re-requested every 15
 * seconds while the screen stays open.
 */
package com.solvinix.client.live;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.solvinix.api.client.RanksHud;
import com.solvinix.client.Hud;
import com.solvinix.client.RankKeyBindings;
import com.solvinix.client.ScrollBar;
import com.solvinix.client.StaffStatus;
import com.solvinix.client.Ui;
import com.solvinix.client.ritual.RdvClient;
import com.solvinix.client.ritual.RitualClient;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Chapitres d'evenement live (/staff chapitre) : le chapitre en cours et
 * les chapitres de la config.
 *
 * <p>Reservee a ranks.event.manage ; chaque action envoie la commande
 * correspondante et la page confirme l'envoi.</p>
 */
public class StaffChapterScreen extends Screen {
	public static final String LABEL = "⚑ Chapitre";

	/**
	 * Cleared at the start of each render and filled by the buttons drawn in that frame; mouse
	 * clicks are resolved against whatever the previous frame registered.
	 */
	private final Hits hits = new Hits();
	private final ScrollBar bar = new ScrollBar();
	private String tip;
	/**
	 * Command string waiting for its second click, with the millisecond time it was armed; only
	 * one command can be armed at once, and it lapses after 4000 ms.
	 */
	private String armedArg;
	private long armedAt;
	/**
	 * Time of the last periodic request; it starts at 0, so the first rendered frame always sends
	 * one.
	 */
	private long lastAsk;

	public StaffChapterScreen() {
		super(Component.literal("Chapitre"));
	}

	public boolean isPauseScreen() {
		return false;
	}

	/**
	 * Left empty because render draws its own backdrop through Hud.renderBackdrop.
	 */
	@Override
	public void renderBackground(GuiGraphics g, int mx, int my, float pt) {
	}

	@Override
	protected void init() {
		super.init();
		RdvClient.refresh("chapitre");
	}

	@Override
	public void render(GuiGraphics g, int realX, int realY, float pt) {
		// Real mouse coordinates are mapped through LiveBench before hover tests, and
		// `super.render` gets the mapped values too.
		int mx = LiveBench.mx(realX), my = LiveBench.my(realY);
		hits.clear();
		tip = null;
		RdvClient.tick();
		long now = System.currentTimeMillis();
		// Polls the server at most every 15 s, on top of the refresh done in init and after each
		// command.
		if (now - lastAsk > 15_000) {
			lastAsk = now;
			RdvClient.request("chapitre");
		}
		// Disarms a pending confirmation after 4 s so the button shows its normal label again.
		if (armedArg != null && now - armedAt > 4_000) armedArg = null;

		Hud.renderBackdrop(this, g);
		Hud.renderTabs(this, g, font, mx, my, Hud.extraPage(LABEL));
		int x = Hud.innerLeft(this), w = Hud.innerWidth(this);
		int top = RanksHud.contentTop(this, LABEL);
		JsonObject c = RdvClient.view("chapitre");
		boolean active = LiveUi.b(c, "active");
		String title = active ? "⚑ " + LiveUi.s(c, "label")
				+ " « " + LiveUi.s(c, "title") + " »" : "⚑ Chapitre";
		// Checked in order: view not yet loaded, no active chapter, paused, running; the running
		// case shows the act in roman numerals.
		String purpose = !RdvClient.has("chapitre") ? "chargement..."
				: !active ? "Aucun chapitre en cours"
				: LiveUi.b(c, "paused") ? "En pause : crieurs muets, chantier ferme"
				: "En cours · acte " + roman(LiveUi.i(c, "act"));
		int y = Ui.pageHeaderBare(g, font, x, top, w, title, purpose, x + w);

		Ui.pageWell(g, this, y + 1);
		y += 5;
		// A server-side denial replaces the whole panel with a hint; otherwise content appears
		// only once the view has loaded.
		if (LiveUi.b(c, "denied")) {
			Ui.hintWrapped(g, font, x + 4, y + 4, w - 8,
					"Reserve aux gestionnaires d'events (ranks.event.manage).");
		} else if (RdvClient.has("chapitre")) {
			// Leaves 13 px under the panel for the status line drawn by Ui.status.
			int bottom = Ui.contentBottom(this) - 11 - 2;
			Ui.panel(g, x, y, x + w, bottom);
			int innerTop = y + 3, end = bottom - 2;
			// The scissor and `hits.clip` keep both drawing and click zones inside the scrolled
			// area, so rows scrolled out of view cannot be clicked.
			g.enableScissor(x + 1, innerTop, x + w - 1, end);
			hits.clip(innerTop, end);
			// Content starts shifted up by the scroll offset; the total height passed to
			// `bar.render` undoes that shift.
			int yy = innerTop + 2 - bar.offset;
			int lx = x + 6, cw = w - 20;
			if (active) yy = status(g, c, lx, yy, cw, mx, my, now);
			yy = chapters(g, c, lx, yy, cw, mx, my, active);
			hits.unclip();
			g.disableScissor();
			bar.render(g, x + w - 9, innerTop, end, yy + bar.offset - innerTop + 2, mx, my);
			Ui.status(g, font, x + 2, bottom + 1, w - 4);
		}
		Hud.renderHint(this, g, font);
		super.render(g, mx, my, pt);
		Hud.tooltip(g, font, tip, mx, my);
	}

	/** Bouton de commande a la largeur de son libelle, protege par double clic si confirm ; renvoie sa largeur. */
	private int cmd(GuiGraphics g, int x, int y, String label, Ui.Kind kind, String cmd,
					boolean confirm, String hover, int mx, int my) {
		// Armed only when this exact command string is the armed one, so each confirm button arms
		// on its own and arming another replaces it.
		boolean isArmed = confirm && cmd.equals(armedArg);
		String l = isArmed ? "Confirmer ?" : label;
		int w = LiveUi.bw(font, l);
		// The action code lets `mouseClicked` know whether a first click should only arm the
		// button.
		int action = confirm ? A_CONFIRM : A_CMD;
		LiveUi.button(g, font, hits, x, y, w, 13, l, kind, action, cmd, mx, my);
		if (hover != null && Hud.over(mx, my, x, y, w, 13))
			tip = isArmed ? "Clique encore pour confirmer (4 s)" : hover;
		return w;
	}

	private int status(GuiGraphics g, JsonObject c, int lx, int yy, int cw, int mx, int my, long now) {
		Font f = font;
		boolean paused = LiveUi.b(c, "paused");

		// Deroulement
		yy = Ui.section(g, f, lx, yy, cw, "Deroule");
		int bx = lx;
		// Resume sends the launch command with no id and fires at once; pause requires two clicks.
		bx += paused
				? cmd(g, bx, yy, "▶ Reprendre", Ui.Kind.PRIMARY, "staff chapitre lancer", false,
						"Reprend le chapitre en pause", mx, my)
				: cmd(g, bx, yy, "⏸ Pause", Ui.Kind.SECONDARY, "staff chapitre pause", true,
						"Crieurs muets, chantier ferme, tampons en attente (2 clics)", mx, my);
		bx += 4;
		cmd(g, bx, yy, "⏹ Fin du chapitre", Ui.Kind.DANGER, "staff chapitre fin", true,
				"Classements figes et lauriers distribues (2 clics)", mx, my);
		yy += 18;

		// Calendrier et acte
		JsonArray acts = LiveUi.a(c, "acts");
		int act = LiveUi.i(c, "act");
		StringBuilder line = new StringBuilder();
		for (int i = 0; i < acts.size(); i++) {
			JsonObject a = LiveUi.at(acts, i);
			long st = LiveUi.l(a, "start");
			line.append(i == 0 ? "" : " · ").append(i + 1 == act ? "▶ " : "")
					.append(roman(i + 1)).append(' ')
					.append(st > 0 ? DAY.format(Instant.ofEpochMilli(st)) : "?");
			String t = LiveUi.s(a, "title");
			if (i + 1 == act && !t.isEmpty()) line.append(" « ").append(t).append(" »");
		}
		long end = LiveUi.l(c, "end");
		if (end > 0) line.append(" · fin ").append(DAY.format(Instant.ofEpochMilli(end)));
		yy += Ui.hintWrapped(g, f, lx + 2, yy, cw, "Actes : " + line) + 3;
		g.drawString(f, "Acte", lx + 2, yy + 3, Hud.TEXT_GRAY, false);
		// 0 = Auto dans la selection ; les autres forcent l'acte affiche
		int sel = LiveUi.b(c, "forced") ? Math.max(0, Math.min(4, act)) : 0;
		LiveUi.options(g, f, hits, lx + 64, yy, ACTS, sel, true, A_CMD, ACT_ARGS, mx, my);
		yy += 18;

		// Chantier collectif : le bloc vise devient le chantier
		yy = Ui.section(g, f, lx, yy, cw, "Chantier collectif · " + LiveUi.i(c, "goal") + " %");
		String ch = LiveUi.s(c, "chantier");
		g.drawString(f, Ui.ellipsize(f, ch.isEmpty() ? "Bloc du chantier : a poser" : "Bloc du chantier : " + ch, cw - 110),
				lx + 2, yy + 3, ch.isEmpty() ? LiveUi.AMBER : Hud.TEXT_WHITE, false);
		String bv = "📍 Bloc vise";
		// Right-aligned: its x is the content width minus the button's own width.
		cmd(g, lx + cw - LiveUi.bw(f, bv), yy, bv, Ui.Kind.SECONDARY, "staff chapitre chantier", false,
				"Le bloc que tu regardes (ferme la page et vise-le) devient le chantier", mx, my);
		yy += 18;

		// Lieux : tampons et inauguration, poses a la position courante
		yy = Ui.section(g, f, lx, yy, cw, "Lieux");
		JsonArray places = LiveUi.a(c, "places");
		String here = "📍 Ici";
		int hw = LiveUi.bw(f, here);
		// One row per place, each with an "Ici" button that sends that place's id.
		for (int i = 0; i < places.size(); i++) {
			JsonObject p = LiveUi.at(places, i);
			String set = LiveUi.s(p, "set");
			g.drawString(f, Ui.ellipsize(f, "Tampon « " + LiveUi.s(p, "name") + " » : "
					+ (set.isEmpty() ? "a poser" : set), cw - hw - 8),
					lx + 2, yy + 3, set.isEmpty() ? LiveUi.AMBER : Hud.TEXT_WHITE, false);
			cmd(g, lx + cw - hw, yy, here, Ui.Kind.SECONDARY, "staff chapitre lieu " + LiveUi.s(p, "id"),
					false, "Place ce tampon a ta position", mx, my);
			yy += 16;
		}
		String in = LiveUi.s(c, "inauguration");
		g.drawString(f, Ui.ellipsize(f, "Inauguration finale : " + (in.isEmpty() ? "a poser" : in), cw - hw - 8),
				lx + 2, yy + 3, in.isEmpty() ? LiveUi.AMBER : Hud.TEXT_WHITE, false);
		cmd(g, lx + cw - hw, yy, here, Ui.Kind.SECONDARY, "staff chapitre inauguration", false,
				"Place l'inauguration a ta position", mx, my);
		yy += 18;

		// Caisse de vote et archives
		yy = Ui.section(g, f, lx, yy, cw, "Caisse de vote");
		g.drawString(f, "Chapitre", lx + 2, yy + 3, Hud.TEXT_GRAY, false);
		// Index 0 is Off and 1 is On; the argument array runs parallel to ONOFF.
		LiveUi.options(g, f, hits, lx + 64, yy, ONOFF, LiveUi.b(c, "caisse") ? 1 : 0, true, A_CMD,
				new String[]{"staff chapitre caisse off", "staff chapitre caisse on"}, mx, my);
		yy += 16;
		g.drawString(f, "Archives", lx + 2, yy + 3, Hud.TEXT_GRAY, false);
		LiveUi.options(g, f, hits, lx + 64, yy, ONOFF, LiveUi.b(c, "archives") ? 1 : 0, true, A_CMD,
				new String[]{"staff chapitre archives off", "staff chapitre archives on"}, mx, my);
		return yy + 20;
	}

	private int chapters(GuiGraphics g, JsonObject c, int lx, int yy, int cw, int mx, int my, boolean active) {
		Font f = font;
		JsonArray all = LiveUi.a(c, "chapters");
		yy = Ui.section(g, f, lx, yy, cw, "Chapitres de la config (" + all.size() + ")");
		String rl = "⟳ Recharger";
		// Placed 12 px above `yy`, which puts it on the row of the section header just drawn.
		cmd(g, lx + cw - LiveUi.bw(f, rl), yy - 12, rl, Ui.Kind.SECONDARY, "staff chapitre recharger", false,
				"Relit le fichier de config des chapitres", mx, my);
		if (all.isEmpty()) {
			Ui.hint(g, f, lx + 2, yy + 1, "Aucun chapitre dans la config.");
			return yy + 14;
		}
		String go = "▶ Lancer";
		int gw = LiveUi.bw(f, go);
		for (int i = 0; i < all.size(); i++) {
			JsonObject o = LiveUi.at(all, i);
			int h = 22;
			Ui.row(g, lx, yy, lx + cw, yy + h - 2, false, Hud.over(mx, my, lx, yy, cw, h - 2), 0xFFC9A227);
			String st = LiveUi.s(o, "status");
			long auto = LiveUi.l(o, "auto");
			g.drawString(f, Ui.ellipsize(f, LiveUi.s(o, "label") + " « " + LiveUi.s(o, "title")
					+ " » (" + LiveUi.s(o, "id") + ")", cw - gw - 16),
					lx + 6, yy + 2, Hud.TEXT_WHITE, false);
			g.drawString(f, Ui.ellipsize(f, st + (auto > 0 ? " · demarrage auto le "
					+ DAY.format(Instant.ofEpochMilli(auto)) : ""), cw - gw - 16),
					lx + 6, yy + 11, Hud.TEXT_GRAY, false);
			// Launch is possible only when no chapter is running and this one is not "termine". A
			// disabled button registers no hit zone, so the tooltip below explains why.
			boolean can = !active && !"termine".equals(st);
			Ui.Kind k = can ? Ui.Kind.PRIMARY : Ui.Kind.DISABLED;
			cmd(g, lx + cw - 4 - gw, yy + 4, go, k, "staff chapitre lancer " + LiveUi.s(o, "id"),
					true, "Demarre ce chapitre maintenant (2 clics)", mx, my);
			if (!can && Hud.over(mx, my, lx + cw - 4 - gw, yy + 4, gw, 13))
				tip = active ? "Un chapitre est deja en cours" : "Chapitre termine";
			yy += h;
		}
		return yy + 4;
	}

	/**
	 * Formats epoch milliseconds as day/month in the system's default time zone.
	 */
	private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("dd/MM").withZone(ZoneId.systemDefault());

	/**
	 * Only 1 to 4 become roman numerals; any other value, 0 included, is printed in decimal.
	 */
	private static String roman(int n) {
		return switch (n) {
			case 1 -> "I";
			case 2 -> "II";
			case 3 -> "III";
			case 4 -> "IV";
			default -> String.valueOf(n);
		};
	}

	@Override
	public boolean mouseClicked(double mx, double my, int button) {
		// Tabs and the scrollbar get the click first; hit zones are checked only after that.
		if (RanksHud.mouseClicked(this, mx, my, LABEL)) return true;
		if (bar.mouseClicked(mx, my, button)) return true;
		if (button == 0) {
			int i = hits.at(mx, my);
			if (i >= 0) {
				String arg = hits.arg(i);
				// A first click, a click on a different confirm command, or a click after 4 s only
				// arms and returns. A second click on the same command within 4 s disarms it and
				// goes on to send.
				if (hits.action(i) == A_CONFIRM) {
					long now = System.currentTimeMillis();
					if (!arg.equals(armedArg) || now - armedAt > 4_000) {
						armedArg = arg;
						armedAt = now;
						return true;
					}
					armedArg = null;
				}
				// Commands are stored without a leading slash; the slash is added only in the
				// status message.
				RitualClient.command(arg);
				StaffStatus.show(true, "Envoye : /" + arg);
				RdvClient.refresh("chapitre");
				return true;
			}
		}
		return super.mouseClicked(mx, my, button);
	}

	/**
	 * Action codes stored in each hit zone and read back in mouseClicked.
	 */
	private static final int A_CMD = 1, A_CONFIRM = 2;
	private static final String[] ACTS = {"Auto", "I", "II", "III", "IV"};
	/**
	 * Runs parallel to ACTS, so "Auto" at index 0 sends act 0.
	 */
	private static final String[] ACT_ARGS = {
			"staff chapitre acte 0", "staff chapitre acte 1", "staff chapitre acte 2",
			"staff chapitre acte 3", "staff chapitre acte 4"};
	private static final String[] ONOFF = {"Off", "On"};

	@Override
	public boolean mouseScrolled(double mx, double my, double sx, double sy) {
		// Scrolls 16 px per wheel step and always consumes the event.
		bar.scroll(sy, 16);
		return true;
	}

	@Override
	public boolean mouseDragged(double mx, double my, int btn, double dx, double dy) {
		if (bar.mouseDragged(mx, my, btn)) return true;
		return super.mouseDragged(mx, my, btn, dx, dy);
	}

	@Override
	public boolean mouseReleased(double mx, double my, int btn) {
		if (bar.mouseReleased(btn)) return true;
		return super.mouseReleased(mx, my, btn);
	}

	@Override
	public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
		// The rank key moves to the next HUD page instead of reaching the default key handling.
		if (RankKeyBindings.matchesRankKey(keyCode, scanCode)) {
			RanksHud.openNext(LABEL);
			return true;
		}
		return super.keyPressed(keyCode, scanCode, modifiers);
	}
}
