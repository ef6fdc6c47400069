/*
 * Builds and draws a non-pausing page of event cards: the event the player is currently in, one
 * card per pending invitation, and a card for items waiting to be picked up. build turns the
 * EventLiveClient snapshot into Card objects with their text and heights worked out ahead of time.
 * render rebuilds only when EventLiveClient.version() or the width changes; otherwise it refreshes
 * countdowns once per wall-clock second through timed. Each frame, the buttons drawn register an
 * action code and a command argument in hits. mouseClicked looks up the hit, and click sends the
 * argument through EventLiveClient.cmd.
 */
package com.solvinix.client.live;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.solvinix.api.client.RanksHud;
import com.solvinix.client.Hud;
import com.solvinix.client.RankKeyBindings;
import com.solvinix.client.ScrollBar;
import com.solvinix.client.Ui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/**
 * Page "En direct" : invitations aux events staff, event en cours et objets en consigne.
 */
public class LiveAgendaScreen extends Screen {

    /**
     * Key that identifies this page to Hud and RanksHud for tabs, content top, click routing and
     * the rank key that opens the next page.
     */
    public static final String LABEL = "⚑ En direct";

    /** Actions : 1 rejoindre, 2 confirmer, 3 refuser, 4 demander (champ), 5 annuler, 6 partir, 7 consigne. */
    private static final int A_JOIN = 1, A_CONFIRM = 2, A_REFUSE = 3, A_ASK = 4, A_CANCEL = 5, A_LEAVE = 6,
            A_CLAIM = 7;

    /** Types de carte. */
    private static final int K_INVITE = 0, K_IN = 1, K_CONSIGNE = 2;

    /**
     * Width of the right column that holds the photo and buttons on invitation and pickup cards;
     * build subtracts it from the text width.
     */
    private static final int RIGHT_W = 100;

    /**
     * Cleared at the start of every render and refilled by the buttons drawn, so a click only
     * matches buttons that were drawn in the last frame.
     */
    private final Hits hits = new Hits();
    private final ScrollBar bar = new ScrollBar();
    /**
     * Created in init at a placeholder position; render hides it each frame, and place shows and
     * moves it only when an in-event card without free exit and with no request yet is drawn.
     */
    private EditBox reasonBox;
    /** Raison tapée mais pas envoyée — elle survit à la réouverture de l'écran. */
    private static String reason = "";
    /**
     * Reset to null each frame, set when the mouse is over the join or leave button, and drawn
     * last by Hud.tooltip.
     */
    private String tip;

    /** Une carte prête à dessiner : la hauteur et le texte sont calculés au build, pas à chaque image. */
    private static final class Card {
        int kind;
        /**
         * Full card height in pixels; renderCards stacks cards with a 6 pixel gap, so scrolling
         * and culling depend on this matching what is drawn.
         */
        int h;
        String id = "", warpId = "", head = "", badge = "", line1 = "", line2 = "", line3 = "", line4 = "";
        String label = "", cmdJoin = "", cmdConfirm = "", cmdRefuse = "", tipJoin = "", status = "";
        int badgeColor, line3Color, statusColor;
        boolean photo, confirm, aside, free, asked;
        /**
         * Snapshot values; timed adds EventLiveClient.age() to since and askedAgo and subtracts it
         * from left, and a negative left means the invitation has no deadline.
         */
        long left, since, askedAgo;
        List<String> rules = new ArrayList<>();
        List<FormattedCharSequence> body = List.of();
    }

    private final List<Card> cards = new ArrayList<>();
    /**
     * -1 forces render to rebuild on its next frame; init and click reset builtVersion to -1 for
     * that reason.
     */
    private int builtVersion = -1, builtW = -1;
    /**
     * Wall-clock second of the last build or countdown refresh, compared in render to refresh
     * timers at most once per second.
     */
    private long builtSecond = -1;

    public LiveAgendaScreen() {
        super(Component.literal("En direct"));
    }

    @Override
    public boolean isPauseScreen() {
        // Returning false keeps the game running while the page is open.
        return false;
    }

    /**
     * Left empty on purpose; render draws its own backdrop through Hud.renderBackdrop.
     */
    @Override
    public void renderBackground(GuiGraphics g, int mx, int my, float pt) {
    }

    @Override
    protected void init() {
        super.init();
        reasonBox = new EditBox(font, 0, 0, 120, 13, Component.literal("Raison"));
        reasonBox.setMaxLength(80);
        reasonBox.setHint(Component.literal("je dois aller manger..."));
        // Seeding from the static reason and writing every edit back through the responder keeps
        // the field and the static value equal across reopenings.
        reasonBox.setValue(reason);
        reasonBox.setResponder(v -> reason = v);
        reasonBox.setVisible(false);
        addRenderableWidget(reasonBox);
        builtVersion = -1; // force la reconstruction des cartes
        // Asks for a fresh snapshot each time the screen opens; the version change then triggers a
        // rebuild.
        EventLiveClient.send("sync", null, null);
    }

    /** Les cartes — à refaire quand les données ou la largeur changent, pas à chaque image. */
    private void build(int w) {
        // Recording the version, width and second first lets render detect the next change.
        builtVersion = EventLiveClient.version();
        builtW = w;
        builtSecond = System.currentTimeMillis() / 1000L;
        cards.clear();
        long age = EventLiveClient.age();
        // Text width beside the right column, for example w = 400 gives 400 - 36 - 100 = 264
        // pixels for wrapping.
        int textW = w - 36 - RIGHT_W; // ce que laissent les boutons et la photo

        JsonObject in = EventLiveClient.in();
        if (in != null) {
            // The in-event card has no right column, so it wraps at almost the full width instead
            // of textW.
            cards.add(inCard(in, age, w - 20));
        }
        JsonArray inv = EventLiveClient.invites();
        for (int i = 0; i < inv.size(); i++) {
            JsonObject o = LiveUi.at(inv, i);
            // Entries that LiveUi.at returns as null are skipped rather than drawn as empty cards.
            if (o != null) {
                cards.add(inviteCard(o, age, textW));
            }
        }
        int consigne = EventLiveClient.consigne();
        if (consigne > 0) {
            Card c = new Card();
            c.kind = K_CONSIGNE;
            c.head = "📦 CONSIGNE";
            // French agreement by count: 1 gives "1 objet t'attend", 3 gives "3 objets
            // t'attendent".
            c.line1 = consigne + " objet" + (consigne > 1 ? "s" : "") + " t'attend" + (consigne > 1 ? "ent" : "");
            c.body = font.split(Component.literal("Ils n'avaient plus de place au retour d'un event. "
                    + "Fais de la place dans ton inventaire puis recupere-les."), textW);
            // 29 pixels for heading and first line, 9 per wrapped body line, 6 of padding, at
            // least 40; two body lines give 29 + 18 + 6 = 53.
            c.h = Math.max(40, 29 + c.body.size() * 9 + 6);
            cards.add(c);
        }
    }

    /** Les champs communes aux deux cartes (identité, photo, règles). */
    private Card common(JsonObject o, int kind) {
        Card c = new Card();
        c.kind = kind;
        c.id = LiveUi.s(o, "id");
        c.warpId = LiveUi.s(o, "warpId");
        c.label = LiveUi.s(o, "label");
        c.photo = LiveUi.b(o, "photo");
        c.aside = LiveUi.b(o, "aside");
        c.free = LiveUi.b(o, "free");
        // The first badge always states how the inventory is handled, so every card has at least
        // one rule and ruleLines never returns less than 1.
        c.rules.add(c.aside ? "📦 Stuff mis de cote" : "Stuff autorise");
        // Server rules arrive as one string joined by " · "; blank pieces are dropped and each
        // piece gets an uppercase first letter, so "pvp off" becomes "Pvp off".
        for (String r : LiveUi.s(o, "rules").split(" · ")) {
            if (!r.isBlank()) {
                c.rules.add(Character.toUpperCase(r.charAt(0)) + r.substring(1));
            }
        }
        return c;
    }

    private Card inviteCard(JsonObject o, long age, int textW) {
        Card c = common(o, K_INVITE);
        c.head = "⚑ INVITATION";
        c.left = LiveUi.l(o, "left");
        c.confirm = LiveUi.b(o, "confirm");
        String rank = LiveUi.s(o, "hostRank");
        // The host rank is added in parentheses only when it is not empty.
        c.line1 = LiveUi.s(o, "title") + "  par " + LiveUi.s(o, "host") + (rank.isEmpty() ? "" : " (" + rank + ")");
        String msg = LiveUi.s(o, "msg");
        c.line2 = msg.isEmpty() ? "" : "« " + msg + " »";
        int count = LiveUi.i(o, "count");
        int max = LiveUi.i(o, "max");
        // A max of 0 hides the limit: count 3 and max 10 give "3/10 joueurs", count 3 and max 0
        // give "3 joueurs".
        c.line3 = "↗ " + c.label + " · " + LiveUi.s(o, "where") + " · " + count + (max > 0 ? "/" + max : "")
                + " joueur" + (count > 1 ? "s" : "") + " deja sur place";
        int waiting = LiveUi.i(o, "waiting");
        // A positive waiting value is the player's place on the waiting list; 0 hides the line.
        c.line4 = waiting > 0 ? "⏳ Complet : tu es n°" + waiting + " sur la liste d'attente" : "";
        String warn = c.aside
                ? "Ton inventaire (armure, main gauche, Curios, sacs compris) est mis de cote a l'arrivee "
                + "et rendu a la sortie. " + (c.free ? "Tu peux partir quand tu veux." : "Tu ne pourras partir qu'avec l'accord du staff.")
                : (c.free ? "Tu gardes ton inventaire et tu peux partir quand tu veux." : "Tu gardes ton inventaire ; pour partir, demande au staff.");
        // When confirm is set, the warning starts with the last-step notice, and renderInvite
        // switches the main button to Confirmer.
        if (c.confirm) {
            warn = "Derniere etape : clique « Confirmer » pour etre teleporte. " + warn;
        }
        c.body = font.split(Component.literal(warn), textW);
        // Commands are built once here and carried by the buttons as their hit argument.
        c.cmdJoin = "rejoindre " + c.id;
        c.cmdConfirm = "rejoindre " + c.id + " confirmer";
        c.cmdRefuse = "refuser " + c.id;
        c.tipJoin = "Te teleporte a " + c.label + ". Retour a ta position actuelle a la fin.";
        timed(c, age);
        // La hauteur prend le plus grand des deux côtés : le texte, ou la photo et les boutons.
        int textH = 29 + (c.line2.isEmpty() ? 0 : 10) + 11 + 2 + 13 * ruleLines(c, textW + 5)
                + c.body.size() * 9 + (c.line4.isEmpty() ? 0 : 13);
        int rightH = 18 + (c.photo ? 58 : 0) + 36;
        c.h = Math.max(textH, rightH) + 6;
        return c;
    }

    private Card inCard(JsonObject o, long age, int textW) {
        Card c = common(o, K_IN);
        c.head = "⚑ TU ES DANS L'EVENT";
        c.since = LiveUi.l(o, "since");
        c.asked = LiveUi.b(o, "asked");
        c.askedAgo = LiveUi.l(o, "askedAgo");
        int count = LiveUi.i(o, "count");
        c.line1 = LiveUi.s(o, "title") + "  anime par " + LiveUi.s(o, "host") + " · " + c.label + " · " + count
                + " joueur" + (count > 1 ? "s" : "");
        int stashed = LiveUi.i(o, "stashed");
        c.line2 = c.aside
                ? "📦 " + stashed + " objet" + (stashed > 1 ? "s" : "")
                + " mis de cote · rendus automatiquement a la sortie, meme si tu te deconnectes."
                : "Stuff autorise : tu gardes ton inventaire.";
        c.line3 = c.free
                ? "Sortie libre : tu peux partir quand tu veux (retour a ta position)."
                : "Tu ne peux pas partir seul : /home, /spawn, warps et portails te ramenent ici.";
        String team = LiveUi.s(o, "team");
        c.line4 = team.isEmpty() ? "" : "Equipe : " + team;
        String r = LiveUi.s(o, "reason");
        // label is overwritten with the leave reason here; renderIn shows it after the request
        // status, so the place name from common is no longer in label for this card.
        c.label = r.isEmpty() ? "(sans raison)" : "« " + r + " »";
        c.body = font.split(Component.literal(c.free
                ? "Ton inventaire t'est rendu des que tu sors."
                : "Le staff accepte ou refuse ; la fin de l'event libere tout le monde."), textW);
        timed(c, age);
        // 49 for heading and three lines, 10 for a team line, 2, 13 per rule line, 20 for the
        // button row, 9 per body line, 6 of padding.
        c.h = 49 + (c.line4.isEmpty() ? 0 : 10) + 2 + 13 * ruleLines(c, textW - 7) + 20
                + c.body.size() * 9 + 6;
        return c;
    }

    /** Compte à rebours et ancienneté — au build, et rafraîchis une fois par seconde. */
    private void timed(Card c, long age) {
        if (c.kind == K_INVITE) {
            if (c.left >= 0) {
                // Example: left 90 and age 70 give 20, shown in red because it is under 30; the
                // clamp keeps an expired timer at zero.
                long l = Math.max(0, c.left - age);
                c.badge = "⧗ expire dans " + LiveUi.mmss(l);
                c.badgeColor = l < 30 ? 0xFFE36F6F : 0xFFE0A845;
            } else {
                c.badge = "● portes ouvertes";
                c.badgeColor = 0xFF6FE36F;
            }
        } else if (c.kind == K_IN) {
            c.badge = "● en cours · " + LiveUi.duration(c.since + age);
            c.badgeColor = 0xFF6FE36F;
            // Status text is computed even when no request was sent; renderIn only draws it when
            // asked is true.
            c.status = "⏳ demande envoyee · " + LiveUi.mmss(c.askedAgo + age);
            c.statusColor = 0xFFE0A845;
        }
    }

    @Override
    public void render(GuiGraphics g, int realX, int realY, float pt) {
        // LiveBench can replace the real cursor with a fixed position, so all hover and hit tests
        // below use mx and my.
        int mx = LiveBench.mx(realX), my = LiveBench.my(realY);
        hits.clear();
        tip = null;
        int page = Hud.extraPage(LABEL);
        Hud.renderBackdrop(this, g);
        Hud.renderTabs(this, g, font, mx, my, page);
        // Hidden by default each frame; only renderIn's request branch calls place to show it
        // again.
        reasonBox.setVisible(false);

        int x = Hud.innerLeft(this), w = Hud.innerWidth(this);
        int top = RanksHud.contentTop(this, LABEL);
        int y = Ui.pageHeaderBare(g, font, x, top, w, LABEL, "Invitations des events staff et event en cours", x + w);
        Ui.pageWell(g, this, y + 1);
        y += 5;

        // Reconstruit si les données ou la largeur changent ; sinon rafraîchit les comptes à rebours chaque seconde.
        long sec = System.currentTimeMillis() / 1000L;
        // A data or width change needs a full rebuild because wrapping and heights depend on both.
        if (EventLiveClient.version() != builtVersion || w != builtW) {
            build(w);
        } else if (sec != builtSecond) {
            builtSecond = sec;
            long age = EventLiveClient.age();
            for (Card c : cards) {
                timed(c, age);
            }
        }

        int bottom = Ui.contentBottom(this);
        // With no cards, an explanatory hint replaces the list.
        if (cards.isEmpty()) {
            Ui.hintWrapped(g, font, x + 6, y + 6, w - 12, "Aucune invitation en cours. Quand un staff lance "
                    + "un event, l'invitation apparait ici et dans le tchat : tu choisis de venir ou non, "
                    + "personne n'est teleporte sans cliquer « Rejoindre ».");
        } else {
            renderCards(g, x, y, w, bottom, mx, my);
        }

        Hud.renderHint(this, g, font);
        // Draws the registered widgets, including reasonBox, using the possibly substituted
        // cursor.
        super.render(g, mx, my, pt);
        // Tooltip goes last so it sits above the cards and widgets.
        Hud.tooltip(g, font, tip, mx, my);
    }

    private void renderCards(GuiGraphics g, int x, int y, int w, int bottom, int mx, int my) {
        // Scissor and hit clipping share the same band, so cards scrolled out of view can neither
        // be seen nor clicked.
        g.enableScissor(x, y, x + w, bottom);
        hits.clip(y, bottom);
        // Cards start shifted up by the scroll offset; cw keeps 12 pixels free for the scroll bar.
        int yy = y + 2 - bar.offset, cw = w - 12;
        for (Card c : cards) {
            // Cards entirely above or below the visible band are skipped, but yy still advances.
            if (yy + c.h > y && yy < bottom) {
                Ui.row(g, x + 2, yy, x + 2 + cw, yy + c.h, true, false, 0);
                switch (c.kind) {
                    case K_INVITE -> renderInvite(g, font, c, x + 2, yy, cw, mx, my);
                    case K_IN -> renderIn(g, font, c, x + 2, yy, cw, mx, my);
                    default -> renderConsigne(g, font, c, x + 2, yy, cw, mx, my);
                }
            }
            yy += c.h + 6;
        }
        hits.unclip();
        g.disableScissor();
        // Content height is the total stacked height, yy + offset - y, which sets the scroll
        // range.
        bar.render(g, x + w - 8, y, bottom, yy + bar.offset - y, mx, my);
    }

    private int heading(GuiGraphics g, Font f, Card c, int x, int y, int w) {
        g.drawString(f, c.head, x + 7, y + 6, 0xFFFF9A3C, false);
        if (!c.badge.isEmpty()) {
            Ui.badge(g, f, x + w - 6, y + 4, c.badge, c.badgeColor);
        }
        // Content starts 18 pixels below the card top, the same offset the right column uses.
        return y + 18;
    }

    private int rules(GuiGraphics g, Font f, Card c, int x, int y, int maxX) {
        int bx = x;
        for (String r : c.rules) {
            int bw = f.width(r) + 8;
            // A badge only wraps when it is not the first on its line, so one badge wider than the
            // space still gets a row.
            if (bx > x && bx + bw > maxX) {
                bx = x;
                y += 13;
            }
            // Inventory-set-aside badges start with the box sign and are drawn orange; the rest
            // are gray.
            Ui.badge(g, f, bx + bw, y, r, r.startsWith("📦") ? 0xFFE0A845 : Hud.TEXT_GRAY);
            bx += bw + 3;
        }
        // Returns the y just after the last badge row, 15 pixels below its top.
        return y + 15;
    }

    private int ruleLines(Card c, int w) {
        int bx = 0, lines = 1;
        for (String r : c.rules) {
            int bw = font.width(r) + 8;
            if (bx > 0 && bx + bw > w) {
                bx = 0;
                lines++;
            }
            bx += bw + 3;
        }
        return lines;
    }

    private void renderInvite(GuiGraphics g, Font f, Card c, int x, int y, int w, int mx, int my) {
        // rx is the right column's left edge; tw is the text width left of it, minus an 8 pixel
        // gap.
        int rx = x + w - 8 - RIGHT_W, tx = x + 7, tw = rx - 8 - tx;
        int yy = heading(g, f, c, x, y, w);
        g.drawString(f, Ui.ellipsize(f, c.line1, tw), tx, yy, Hud.TEXT_WHITE, false);
        yy += 11;
        if (!c.line2.isEmpty()) {
            g.drawString(f, Ui.ellipsize(f, c.line2, tw), tx, yy, Hud.TEXT_GRAY, false);
            yy += 10;
        }
        g.drawString(f, Ui.ellipsize(f, c.line3, tw), tx, yy, Hud.TEXT_GRAY, false);
        yy += 11;
        yy = rules(g, f, c, tx, yy, rx - 4);
        for (FormattedCharSequence l : c.body) {
            // The body turns orange when confirmation is pending, to stand out from normal cards.
            g.drawString(f, l, tx, yy, c.confirm ? 0xFFE0A845 : Hud.TEXT_WHITE, false);
            yy += 9;
        }
        if (!c.line4.isEmpty()) {
            g.drawString(f, Ui.ellipsize(f, c.line4, tw), tx, yy + 2, 0xFFE0A845, false);
        }

        // The right column starts under the heading; the buttons drop below the photo when there
        // is one.
        int ry = y + 18;
        if (c.photo) {
            LiveUi.drawPhoto(g, c.warpId, rx, ry, RIGHT_W, 54);
            ry += 58;
        }
        String join = c.confirm ? "✔ Confirmer" : "✔ Rejoindre";
        // The same slot sends either the confirm or the join command, chosen by the confirm flag.
        LiveUi.button(g, f, hits, rx, ry, RIGHT_W, 16, join, Ui.Kind.PRIMARY,
                c.confirm ? A_CONFIRM : A_JOIN, c.confirm ? c.cmdConfirm : c.cmdJoin, mx, my);
        if (Hud.over(mx, my, rx, ry, RIGHT_W, 16)) {
            tip = c.tipJoin;
        }
        LiveUi.button(g, f, hits, rx, ry + 20, RIGHT_W, 16, "✘ Refuser", Ui.Kind.SECONDARY, A_REFUSE, c.cmdRefuse, mx, my);
    }

    private void renderIn(GuiGraphics g, Font f, Card c, int x, int y, int w, int mx, int my) {
        int tx = x + 7, tw = w - 14;
        int yy = heading(g, f, c, x, y, w);
        g.drawString(f, Ui.ellipsize(f, c.line1, tw), tx, yy, Hud.TEXT_WHITE, false);
        yy += 11;
        g.drawString(f, Ui.ellipsize(f, c.line2, tw), tx, yy, c.aside ? 0xFFE0A845 : Hud.TEXT_GRAY, false);
        yy += 10;
        g.drawString(f, Ui.ellipsize(f, c.line3, tw), tx, yy, Hud.TEXT_GRAY, false);
        yy += 10;
        if (!c.line4.isEmpty()) {
            g.drawString(f, c.line4, tx, yy, Hud.TEXT_WHITE, false);
            yy += 10;
        }
        // Rule badges get 2 extra pixels above; the returned y is pulled back by 2 so the button
        // row sits closer.
        yy = rules(g, f, c, tx, yy + 2, x + w - 8) - 2;

        int right = x + w - 8;
        // Sortie libre : bouton direct ; sinon demande au staff, ou annulation si elle est déjà envoyée.
        if (c.free) {
            int bw = LiveUi.bw(f, "Partir") + 30;
            LiveUi.button(g, f, hits, right - bw, yy, bw, 16, "Partir", Ui.Kind.PRIMARY, A_LEAVE, "sortie", mx, my);
            if (Hud.over(mx, my, right - bw, yy, bw, 16)) {
                tip = "Retour a ta position, inventaire rendu";
            }
        } else if (c.asked) {
            String cancel = "Annuler la demande";
            int bw = LiveUi.bw(f, cancel) + 8;
            g.drawString(f, c.status, tx, yy + 4, c.statusColor, false);
            int sx = tx + f.width(c.status) + 8;
            // The reason is cut to fit between the status text and the cancel button.
            g.drawString(f, Ui.ellipsize(f, c.label, right - bw - 8 - sx), sx, yy + 4, Hud.TEXT_GRAY, false);
            LiveUi.button(g, f, hits, right - bw, yy, bw, 16, cancel, Ui.Kind.SECONDARY, A_CANCEL, "sortie annuler", mx, my);
        } else {
            String ask = "Demander a partir";
            int bw = LiveUi.bw(f, ask) + 8;
            String lbl = "Raison (facultatif)";
            g.drawString(f, lbl, tx, yy + 4, Hud.TEXT_GRAY, false);
            int bx = tx + f.width(lbl) + 6;
            // Field width is capped at 220 and, through place, never goes below 30.
            place(reasonBox, bx, yy + 1, Math.min(220, right - bw - 8 - bx));
            // No argument is stored because click builds the request from the typed reason.
            LiveUi.button(g, f, hits, right - bw, yy, bw, 16, ask, Ui.Kind.PRIMARY, A_ASK, null, mx, my);
        }
        yy += 20;
        for (FormattedCharSequence l : c.body) {
            g.drawString(f, l, tx, yy, Hud.TEXT_DARK, false);
            yy += 9;
        }
    }

    private void renderConsigne(GuiGraphics g, Font f, Card c, int x, int y, int w, int mx, int my) {
        int tx = x + 7, rx = x + w - 8 - RIGHT_W;
        int yy = heading(g, f, c, x, y, w);
        g.drawString(f, c.line1, tx, yy, Hud.TEXT_WHITE, false);
        yy += 11;
        for (FormattedCharSequence l : c.body) {
            g.drawString(f, l, tx, yy, Hud.TEXT_GRAY, false);
            yy += 9;
        }
        LiveUi.button(g, f, hits, rx, y + 18, RIGHT_W, 16, "📦 Recuperer", Ui.Kind.PRIMARY, A_CLAIM, "consigne", mx, my);
    }

    private static void place(EditBox b, int x, int y, int w) {
        b.setVisible(true);
        b.setX(x);
        b.setY(y);
        // Resizing happens only on a real width change; an unfocused field is scrolled back to its
        // start so the beginning of the reason stays visible.
        if (b.getWidth() != Math.max(30, w)) {
            b.setWidth(Math.max(30, w));
            if (!b.isFocused()) {
                b.moveCursorToStart(false);
            }
        }
    }

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        // Tab clicks are handled first and win over anything on the page.
        if (RanksHud.mouseClicked(this, mx, my, LABEL)) {
            return true;
        }
        // A click on the visible field goes to the standard widget handling so it can take focus.
        if (this.reasonBox.isVisible() && this.reasonBox.isMouseOver(mx, my)) {
            return super.mouseClicked(mx, my, button);
        }
        if (this.bar.mouseClicked(mx, my, button)) {
            return true;
        }
        // Any other click removes focus from the field before buttons are tested.
        this.reasonBox.setFocused(false);
        setFocused(null);
        // Only the left button triggers card actions.
        if (button == 0) {
            int i = this.hits.at(mx, my);
            if (i >= 0) {
                click(this.hits.action(i), this.hits.arg(i));
                return true;
            }
        }
        return super.mouseClicked(mx, my, button);
    }

    private void click(int action, String arg) {
        // Sends "sortie" alone when the trimmed reason is empty, otherwise "sortie " plus the
        // reason, then clears both the static reason and the field.
        if (action == A_ASK) {
            String r = reason.trim();
            EventLiveClient.cmd(r.isEmpty() ? "sortie" : "sortie " + r);
            reason = "";
            this.reasonBox.setValue("");
            return;
        }
        EventLiveClient.cmd(arg);
        // Joining or confirming forces a rebuild so the cards reflect the new state as soon as new
        // data arrives.
        if (action == A_JOIN || action == A_CONFIRM) {
            builtVersion = -1; // force la reconstruction des cartes
        }
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double sx, double sy) {
        // Every wheel event scrolls the list by a step of 20 and is consumed.
        this.bar.scroll(sy, 20);
        return true;
    }

    @Override
    public boolean mouseDragged(double mx, double my, int btn, double dx, double dy) {
        if (this.bar.mouseDragged(mx, my, btn)) {
            return true;
        }
        return super.mouseDragged(mx, my, btn, dx, dy);
    }

    @Override
    public boolean mouseReleased(double mx, double my, int btn) {
        if (this.bar.mouseReleased(btn)) {
            return true;
        }
        return super.mouseReleased(mx, my, btn);
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        boolean typing = this.reasonBox.isVisible() && this.reasonBox.isFocused();
        // 257 and 335 are the GLFW codes for Enter and keypad Enter; while typing, either sends
        // the leave request.
        if (typing && (keyCode == 257 || keyCode == 335)) {
            click(A_ASK, null);
            return true;
        }
        // The rank key switches pages only when the player is not typing, so it can be typed into
        // the reason.
        if (!typing && RankKeyBindings.matchesRankKey(keyCode, scanCode)) {
            RanksHud.openNext(LABEL);
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }
}
