package com.solvinix.client.gesture;

import com.solvinix.network.GestureRequestPacket;
import com.solvinix.network.GestureStatePacket;

import java.util.UUID;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.client.ToggleKeyMapping;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Client du jeu de la poignee secrete.
 *
 * Le deroulement vit cote serveur, qui juge les appuis et envoie l'etat
 * complet. Ici on ne fait qu'afficher la suite, le tour et le pupitre, et
 * transmettre les appuis du joueur.
 */
@EventBusSubscriber(modid = "ranks", value = Dist.CLIENT)
public final class SimonClient {

	private SimonClient() {
	}

	/** Atlas des six icones de gestes. */
	private static final ResourceLocation ICONS =
			ResourceLocation.fromNamespaceAndPath("ranks", "textures/gui/poignee_icons.png");

	// Vocabulaire d'evenements — doit rester en phase avec le serveur.
	private static final int EV_GOOD = 1;
	private static final int EV_TURN = 2;
	private static final int EV_MISS = 3;
	private static final int EV_LATE = 4;
	private static final int EV_RECORD = 5;
	private static final int EV_START = 6;
	@SuppressWarnings("unused") // transmis hors du decalage d'evenement
	private static final int EV_REPLAY = 7;

	// Geometrie des cellules (unites GUI).
	private static final int CELL = 16;
	private static final int CUR = 20;
	private static final int GAP = 2;
	private static final int MAX_CELLS = 11;
	private static final int NAME_W = 40;
	private static final int FEEDBACK_MS = 900;
	private static final int FADE_MS = 300;
	/** Demi-largeur par defaut du pupitre. */
	private static final int PLATE_HALF = 116;

	// --- Etat recu du serveur ----------------------------------------------

	private static boolean armed;
	/** Tour du joueur : il peut appuyer sur les gestes. */
	private static boolean myTurn;
	private static boolean replay;
	private static boolean ended;
	private static int len;
	private static int idx;
	private static int record;
	/** Nombre de codes de la suite recus. */
	private static int shown;
	private static int event;
	/** Dernier geste recu du serveur (-1 : aucun). */
	private static int last = -1;
	/**
	 * Avance optimiste entre deux paquets : incrementee a chaque appui,
	 * recalee sur le serveur a chaque paquet.
	 */
	private static int localIdx;
	// Instants de cycle de jeu (voir GestureClock) : comparables au tic
	// serveur via l'horloge partagee, pas a l'horloge murale.
	private static long deadline;
	private static long endTick;
	/** Derniere touche pressee, pour son flash dans la rangee d'appuis. */
	private static int pressedCode = -1;
	private static long pressedMs;
	/** Instant (horloge murale) de l'evenement courant, pour l'affichage du retour. */
	private static long feedbackMs;
	/** Instant (horloge murale) de la fermeture du jeu, pour le fondu de sortie. */
	private static long endMs = -1;

	// --- Mise en forme (reconstruite a chaque paquet) ----------------------

	/** Codes 0-5 de la suite transmise. */
	private static final byte[] SEQ = new byte[32];
	private static String oppName = "";
	private static String oppFit = ""; // prenom tronque a la place disponible
	private static String line = "";
	private static String feedback = "";
	/** « Suite N | Record M ». */
	private static String plate = "";
	/** Largeurs pre-mesurees : pas besoin de redemander la police a chaque image. */
	private static int lineW;
	private static int feedbackW;
	private static int plateW;
	private static int oppFitW;
	private static int feedbackCol;
	/** Identifiant de l'adversaire, pour son visage sur le pupitre. */
	private static UUID oppId;
	/** Nom court (3 caracteres au plus) de chaque touche de geste. */
	private static final String[] KEYS = new String[6];
	/** Largeur pre-mesuree des keycaps. */
	private static final int[] KEYS_W = new int[6];
	private static String quitKey = "²";
	private static int quitW;

	// --- Entree serveur ----------------------------------------------------

	/** Etat recu du serveur : arme le jeu et met a jour l'affichage. */
	static void state(GestureStatePacket msg) {
		Minecraft mc = Minecraft.getInstance();
		if (mc.player == null) return;
		Font f = mc.font;

		// The int packs every field: bits 0-5 len, 6-11 idx, 12-17 record (each 0-63), bit 18 my
		// turn, 19-22 event, 23-25 last gesture plus one (0 gives -1, none), bit 26 replay, bit 27
		// resync.
		int p = msg.fade();
		boolean fresh = !armed;
		// The mask clears bit 27 only, so two packets that differ just in the resync flag count as
		// the same and skip the text rebuild.
		boolean same = armed && (p & 0xF7FFFFFF) == (lastPacked & 0xF7FFFFFF);
		lastPacked = p;
		armed = true;

		// Champs packes dans un seul entier
		len = p & 0x3F;
		idx = (p >>> 6) & 0x3F;
		record = (p >>> 12) & 0x3F;
		myTurn = ((p >>> 18) & 1) != 0;
		event = (p >>> 19) & 0xF;
		last = ((p >>> 23) & 0x7) - 1;
		replay = ((p >>> 26) & 1) != 0;
		deadline = msg.startTick();

		String seq = msg.next() == null ? "" : msg.next();
		shown = Math.min(seq.length(), SEQ.length);
		// At most 32 codes are kept and later characters are dropped. 'A' to 'F' map to 0-5, and
		// any other character is clamped into that range.
		for (int i = 0; i < shown; i++)
			SEQ[i] = (byte) Math.max(0, Math.min(5, seq.charAt(i) - 'A'));

		// Resync, changement de tour, depart OU tour adverse : l'etat local
		// se recale sur le serveur. A MON tour : garder l'avance optimiste,
		// mais jamais moins que le serveur.
		boolean resync = ((p >>> 27) & 1) != 0;
		// On my turn between packets, localIdx may run ahead of the server by the presses already
		// sent. Any resync, turn change, start or opponent turn discards that lead.
		if (resync || event == EV_TURN || event == EV_START || !myTurn)
			localIdx = idx;
		else
			localIdx = Math.max(localIdx, idx);

		// On ne relit la liste des joueurs qu'a l'armement ou quand
		// l'adversaire change.
		if (fresh || !oppName.equals(msg.role())) {
			oppName = msg.role() == null ? "" : msg.role();
			fitName(f);
			// Lookup is by the opponent's name. No connection or an unlisted name leaves oppId
			// null, and the plate then draws no face for them.
			PlayerInfo info =
					mc.getConnection() == null ? null : mc.getConnection().getPlayerInfo(oppName);
			oppId = info == null ? null : info.getProfile().getId();
			measureKeys(mc, f);
		}

		if (fresh) {
			ended = false;
			endMs = -1;
		}
		// Recomputed from every packet. For miss, late and record, startTick is the tick after
		// which onClientTick closes the game.
		ended = event == EV_MISS || event == EV_LATE || event == EV_RECORD;
		if (ended) endTick = msg.startTick();

		// Paquet identique (hors bit de resync) : inutile de refaire les
		// phrases et remesurer leurs largeurs.
		if (!same) buildText(f);
	}

	/**
	 * Demi-largeur du pupitre : calée sur son contenu le plus large, cappée à
	 * l'écran.
	 */
	private static int plateHalf = PLATE_HALF;

	/**
	 * The plate is at least min(116, cap) wide per half. It grows to fit the centre text plus the
	 * name, up to the screen edge less 8. Example: a 480-wide screen gives cap 232; plateW 100 and
	 * a 60-wide name give 50+16+60 = 126. The name keeps at least 40 px before it is ellipsized.
	 */
	private static void fitName(Font f) {
		int sw = Minecraft.getInstance().getWindow().getGuiScaledWidth();
		int cap = sw / 2 - 8;
		int half = Math.min(PLATE_HALF, cap);
		int content = plateW / 2 + 16 + f.width(oppName);
		plateHalf = Math.max(half, Math.min(cap, Math.max(PLATE_HALF, content)));
		oppFit = GestureUi.ellipsize(f, oppName, Math.max(NAME_W, plateHalf - plateW / 2 - 16));
		oppFitW = f.width(oppFit);
	}

	/** Dernier paquet servi : on ne refait les phrases que quand il change. */
	private static int lastPacked = -1;

	/** Borne de l'anti-triche : 10 appuis par seconde, pas plus. */
	private static int capN;
	private static long capFrom;
	/** Cache des six KeyMapping des gestes. */
	private static KeyMapping[] keysCache;

	/**
	 * Line priority runs replay, then opponent's turn, then first gesture, then "add one" once the
	 * whole suite has been repeated, then the default prompt.
	 */
	private static void buildText(Font f) {
		if (replay) {
			line = "Votre poignee secrete : " + len + " gestes";
		} else if (!myTurn) {
			line = "Regarde " + oppName;
		} else if (len == 0) {
			line = "Tu commences : fais un geste !";
		} else if (idx >= len && event != EV_TURN) {
			line = "Ajoute un geste !";
		} else {
			line = "A toi : refais la suite + ajoute un geste";
		}
		lineW = f.width(line);

		String fb;
		switch (event) {
			// A round holds len+1 presses, the suite plus the new gesture. Example: "Bien ! 3 / 6"
			// for a suite of 5.
			case EV_GOOD -> fb = "Bien ! " + idx + " / " + (len + 1);
			case EV_TURN -> fb = myTurn ? "Tour reussi ! A toi" : "Tour reussi ! A " + oppName;
			case EV_MISS -> fb = "Rate ! suite de " + len;
			case EV_LATE -> fb = "Trop lent ! suite de " + len;
			case EV_RECORD -> fb = "Nouveau record : " + len + " ! enregistre";
			default -> fb = "";
		}
		feedback = fb;
		feedbackCol = event == EV_MISS || event == EV_LATE ? 0xFFE06A50
				: event == EV_RECORD ? 0xFFF2C96A : 0xFF7FE0A0;
		feedbackW = f.width(feedback);
		// Each rebuild restarts the 900 ms feedback window.
		feedbackMs = GestureUi.ms();

		plate = "Suite " + len + " | Record " + record;
		plateW = f.width(plate);
		// Runs again because plateW has just changed. The call from state measured against the
		// previous plate text.
		fitName(f);
	}

	private static void measureKeys(Minecraft mc, Font f) {
		KeyMapping[] keys = keys(mc);
		for (int i = 0; i < 6; i++) {
			String s = keys[i].isUnbound() ? "?" : keys[i].getTranslatedKeyMessage().getString();
			// Key names are cut to 3 characters, and an unbound key shows "?".
			KEYS[i] = s.length() > 3 ? s.substring(0, 3) : s;
			KEYS_W[i] = GestureUi.keycapW(f, KEYS[i], true);
		}
		quitKey = GestureKeys.keyName();
		quitW = GestureUi.keycapW(f, quitKey, true) + 3 + f.width("quitter");
	}

	/** Remet l'etat du jeu a zero. */
	static void clear() {
		armed = false;
		lastPacked = -1;
		ended = false;
		endMs = -1;
		oppName = "";
	}

	/** Vrai si le jeu est arme et qu'un geste de poignee joue. */
	static boolean ownsKeys() {
		return armed && live();
	}

	/** Vrai si le clip local est un geste de poignee autre que la prise de main. */
	private static boolean live() {
		String clip = GestureClient.localClip();
		return clip.startsWith("poignee_") && !clip.equals("poignee_main");
	}

	/** Les six KeyMapping des gestes, encapsulées dans un cache. */
	private static KeyMapping[] keys(Minecraft mc) {
		Options o = mc.options;
		KeyMapping[] k = keysCache;
		// Recree le cache si les options ont change.
		if (k == null || k[0] != o.keyUp || k[5] != o.keyShift) {
			keysCache = k = new KeyMapping[]{o.keyUp, o.keyDown, o.keyLeft, o.keyRight, o.keyJump, o.keyShift};
		}
		return k;
	}

	/** Appui clavier sur l'une des six touches : transmis comme geste. */
	@SubscribeEvent
	public static void onKey(InputEvent.Key event) {
		// Action 1 is GLFW press, so releases and auto-repeats never send a gesture.
		if (!armed || event.getAction() != 1) return;
		Minecraft mc = Minecraft.getInstance();
		KeyMapping[] keys = keys(mc);
		for (int i = 0; i < 6; i++)
			if (keys[i].matches(event.getKey(), event.getScanCode())) {
				press(mc, i);
				return;
			}
	}

	/** Meme chose pour les boutons de souris. */
	@SubscribeEvent
	public static void onMouse(InputEvent.MouseButton.Pre event) {
		if (!armed || event.getAction() != 1) return;
		Minecraft mc = Minecraft.getInstance();
		KeyMapping[] keys = keys(mc);
		for (int i = 0; i < 6; i++)
			if (keys[i].matchesMouse(event.getButton())) {
				press(mc, i);
				return;
			}
	}

	/** Envoie l'appui au serveur, s'il est permis. */
	private static void press(Minecraft mc, int code) {
		// Presses are dropped outside my live turn, once the game has ended, in replay, with a
		// screen open or without a connection. At the start, they are also dropped until 42 ticks
		// before the deadline.
		if (!live() || !myTurn || ended || replay || mc.player == null
				|| mc.screen != null || mc.getConnection() != null == false) return;
		// Au depart, les appuis trop tot avant l'echeance sont ignores.
		if (event == EV_START && GestureClock.now() < deadline - 40 - 2) return;
		// Anti auto-cliqueur : 10 appuis par seconde, pas plus.
		long now = GestureUi.ms();
		// Fixed one-second window: the count restarts 1000 ms after the first press of the window.
		if (now - capFrom >= 1000) {
			capFrom = now;
			capN = 0;
		}
		// Presses over the cap are dropped before localIdx moves, so they never shift the position
		// sent.
		if (++capN > 10) return;
		// Confirmation visuelle immédiate de l'appui. Le résultat « bien/manqué »
		// ne revient qu'avec la validation du serveur.
		pressedCode = code;
		pressedMs = now;
		// code + position dans la suite joints dans un seul entier.
		PacketDistributor.sendToServer(
				new GestureRequestPacket(12, "", null, code | (localIdx << 3), 0.0, 0.0, 0.0),
				new CustomPacketPayload[0]);
		// Incremented only after sending, so the packet carries this press's own position: code in
		// bits 0-2, position above. Example: code 4 at position 5 sends 4 | 40 = 44.
		localIdx++;
	}

	/** Fin du jeu : plus de geste de poignee, ou echeance de fin depassee. */
	@SubscribeEvent
	public static void onClientTick(ClientTickEvent.Post event) {
		if (!armed) return;
		Minecraft mc = Minecraft.getInstance();
		if (mc.player == null) {
			clear();
			return;
		}
		// Runs on every armed tick, because Shift is one of the six gesture keys and its queued
		// clicks are drained here.
		unToggleSneak(mc);
		if (!live() || !ClientGestures.isPlaying(mc.player)
				|| (ended && GestureClock.now() > endTick)) {
			// Disarming sets endMs, which starts the 300 ms fade-out in onRenderGui.
			armed = false;
			endMs = GestureUi.ms();
		}
	}

	/**
	 * Avec l'accroupi a bascule : vide les clics en attente et annule la
	 * bascule si elle est active.
	 */
	private static void unToggleSneak(Minecraft mc) {
		if (!mc.options.toggleCrouch().get()) return;
		KeyMapping k = mc.options.keyShift;
		while (k.consumeClick()) {
		}
		if (k instanceof ToggleKeyMapping t && t.isDown()) t.setDown(true);
	}

	// --- Affichage ---------------------------------------------------------

	/** Dessine la consigne, les cellules, le pupitre et la rangee d'appuis. */
	@SubscribeEvent
	public static void onRenderGui(RenderGuiEvent.Post event) {
		// After disarm, drawing continues only while the fade is running.
		if (!armed && endMs < 0) return; // rien a peindre : le HUD se tait
		Minecraft mc = Minecraft.getInstance();
		if (mc.player == null || mc.options.hideGui) return;

		long ms = GestureUi.ms();
		float fade = 1f;
		if (!armed) {
			long t = ms - endMs;
			if (t >= FADE_MS) {
				endMs = -1;
				return;
			}
			// Linear fade. Example: 150 ms after closing, alpha is 0.5. At 300 ms endMs returns to
			// -1 and drawing stops.
			fade = 1f - t / (float) FADE_MS;
		}
		GuiGraphics g = event.getGuiGraphics();
		Font f = mc.font;
		int sw = g.guiWidth(), sh = g.guiHeight();
		int cx = sw / 2;
		float tickPart = event.getPartialTick().getGameTimeDeltaPartialTick(false);

		g.pose().pushPose();
		g.pose().translate(0, 0, 200); // devant les autres elements du HUD
		// Paired with endAlpha below. Both test the same fade value, so they always match.
		if (fade < 1f) GestureUi.beginAlpha(g, fade);

		// Ligne de consigne : le retour du dernier evenement s'il est recent
		// (ou si le jeu est fini), sinon la consigne du tour.
		int lineY = sh - 150;
		// Once the game has ended, the last feedback stays up until close instead of expiring
		// after 900 ms.
		boolean showFeedback = (!feedback.isEmpty() && ms - feedbackMs < FEEDBACK_MS) || ended;
		if (showFeedback) {
			QteUi.line(g, f, feedback, feedbackW, cx, lineY, feedbackCol);
		} else {
			QteUi.line(g, f, line, lineW, cx, lineY, myTurn ? 0xFFF4ECD8 : 0xFFE0D4C0);
		}
		drawCells(g, f, cx, sh - 136, tickPart);
		drawPlate(g, f, cx, sh - 102);
		drawReminder(g, f, cx, sh - 84, ms);

		if (fade < 1f) GestureUi.endAlpha(g);
		g.pose().popPose();
	}

	private static void icon(GuiGraphics g, int code, int x, int y, boolean dim) {
		if (dim) g.setColor(0.45f, 0.42f, 0.40f, 1f);
		// Icons are 12x12 taken from a 96x16 atlas of 16-px slots with a 2-px inset. Example: code
		// 3 reads from u = 50.
		g.blit(ICONS, x, y, 2f + code * 16, 2f, 12, 12, 96, 16);
		if (dim) g.setColor(1f, 1f, 1f, 1f);
	}

	private static void drawCells(GuiGraphics g, Font f, int cx, int y, float pt) {
		// En jeu, une case de plus pour le geste a ajouter.
		int total = (replay || ended) ? len : len + 1;
		// Case courante, agrandie ; aucune une fois le jeu fini ou en rejeu.
		int cur = (ended || replay) ? -1 : Math.min(idx, len);
		// Au-dela de MAX_CELLS, les plus anciennes sont resumees par « +N ».
		int from = Math.max(0, total - MAX_CELLS);
		// Example: len 14 in play gives total 15 and from 4, so 11 cells show after a "+4" cell.
		int nVisible = total - from;
		// The current cell adds 4 px when visible, and the "+N" cell adds one cell and one gap.
		int width = (CELL + GAP) * nVisible - GAP + (cur >= from ? CUR - CELL : 0)
				+ (from > 0 ? CELL + GAP : 0);
		int x = cx - width / 2;
		if (from > 0) {
			GestureUi.plate(g, x, y + 2, x + CELL, y + 2 + CELL, 0xFF523B2C);
			String more = "+" + from;
			g.drawString(f, more, x + CELL / 2 - f.width(more) / 2, y + 2 + 4, 0xFFE0D4C0, false);
			x += CELL + GAP;
		}
		for (int i = from; i < total; i++) {
			boolean isCur = i == cur;
			int w = isCur ? CUR : CELL;
			int cy = isCur ? y : y + 2;
			boolean adding = i == len; // le geste qu'on ajoute
			int border = isCur ? 0xFFE2B23A : 0xFF523B2C;
			// Once the game has ended, the cell at idx is the failed one and gets a red border,
			// except on a record.
			if (ended && i == idx && event != EV_RECORD) border = 0xFFE06A50; // l'échec
			GestureUi.plate(g, x, cy, x + w, cy + w, border);
			int ix = x + (w - 12) / 2, iy = cy + (w - 12) / 2;
			// The current cell never shows the code it expects. Other cells show their icon once
			// received, the added slot shows "+", and anything else shows "?".
			if (i < shown && !(isCur && i >= idx)) {
				icon(g, SEQ[i], ix, iy, false);
			} else {
				String mark = adding ? "+" : "?";
				g.drawString(f, mark, x + w / 2 - f.width(mark) / 2 + 1, cy + w / 2 - 4,
						isCur ? 0xFFF2C96A : 0xFF8C7E6A, false);
			}
			if (isCur) {
				timer(g, x, cy, w, pt);
			}
			x += w + GAP;
		}
	}

	/** Le temps restant avant l'échéance : contour animé autour de la case courante. */
	private static void timer(GuiGraphics g, int x, int y, int w, float pt) {
		double now = GestureClock.at(pt);
		// Remaining time in GestureClock ticks, read with the partial tick so the outline moves
		// smoothly between ticks.
		double remain = (deadline) - now;
		double full = 40.0;
		// Hidden until less than 40.5 ticks remain. 40 ticks is a full outline, and colours switch
		// at 50% and 20%.
		if (remain > full + 0.5) return;
		float frac = (float) Math.max(0, Math.min(1, remain / full));
		int col = frac > 0.5f ? 0xFF7FE0A0 : frac > 0.2f ? 0xFFF2C96A : 0xFFE06A50;
		// Le contour part du coin haut gauche et fait le tour dans le sens
		// des aiguilles d'une montre.
		int x1 = x + w + 1, y1 = y + w + 1, xc = x - 2, yc = y - 2; // marge de 2 autour
		// S is one side of the frame and the outline length is a fraction of 4S. Example: w 20
		// gives S 23; at frac 0.5, 46 px fill the top and the right side.
		int S = (w + 3), len = Math.round(frac * S * 4);
		int t;
		// haut puis côté droit
		t = Math.min(len, S); g.fill(xc, yc, xc + t, yc + 1, col); len -= t;
		t = Math.min(len, S); g.fill(x1, yc, x1 + 1, yc + t, col); len -= t;
		// bas puis côté gauche
		t = Math.min(len, S); g.fill(x1 + 1 - t, y1, x1 + 1, y1 + 1, col); len -= t;
		t = Math.min(len, S); g.fill(xc, y1 + 1 - t, xc + 1, y1 + 1, col);
	}

	/** Le pupitre de fond : Toi ↔ Suite/Record ↔ adversaire. */
	private static void drawPlate(GuiGraphics g, Font f, int cx, int y) {
		int x0 = cx - plateHalf, x1 = cx + plateHalf;
		GestureUi.plate(g, x0 - 3, y - 3, x1 + 3, y + 10,
				ended && event != EV_RECORD ? 0xFFD0563E : 0xFF523B2C);
		// Mon visage.
		Minecraft mc = Minecraft.getInstance();
		GestureUi.face(g, mc.player == null ? null : mc.player.getUUID(), x0, y - 1, 8);
		g.drawString(f, "Toi", x0 + 10, y, 0xFF7FE0A0, false);
		g.drawString(f, plate, cx - plateW / 2, y, 0xFFF2C96A, false);
		g.drawString(f, oppFit, x1 - 10 - oppFitW, y, 0xFFAAB3C2, false);
		if (oppId != null)
			GestureUi.face(g, oppId, x1 - 8, y - 1, 8);
	}

	/** La rangée d'appuis : ce qu'il faut presser, et de quoi quitter. */
	private static void drawReminder(GuiGraphics g, Font f, int cx, int y, long ms) {
		int w = 0;
		// Each key takes 13 px (icon plus 1), its keycap, then a 5 px gap. The quit keycap and its
		// label close the row.
		for (int i = 0; i < 6; i++) w += 13 + KEYS_W[i] + 5;
		w += quitW;
		int x = cx - w / 2;
		GestureUi.plate(g, x - 4, y - 3, x + w + 2, y + 11, 0xFF523B2C);
		// Seule la touche pressee flashe.
		boolean flashing = ms - pressedMs < 250;
		for (int i = 0; i < 6; i++) {
			// Icons are dimmed when it is not my turn, except the one that is flashing.
			icon(g, i, x, y - 2, !(flashing && pressedCode == i) && !myTurn);
			if (flashing && pressedCode == i) // le geste que la touche a ouvert
				g.fill(x - 1, y + 11, x + 12 + 1, y + 12, 0xFF7FE0A0);
			GestureUi.keycap(g, f, x + 12 + 1, y - 1, KEYS[i], false, true);
			x += 13 + KEYS_W[i] + 5;
		}
		// Touche pour quitter, dans la meme boîte.
		int k = GestureUi.keycap(g, f, x, y - 1, quitKey, false, true);
		g.drawString(f, "quitter", x + k + 3, y, 0xFF8C7E6A, false);
	}
}
