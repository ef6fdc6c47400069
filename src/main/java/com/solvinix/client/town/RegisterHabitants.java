/*
 * Draws the inhabitants page of the register screen: on the left, a scrolling area that shows
 * either a filtered grid of face tiles or a list of households, and on the right, a fixed column
 * with the selected inhabitant's card and the échevin block. render compares a snapshot of width,
 * filter, register packet, figure count and age against the current values, and calls rebuild when
 * any has changed or more than 1000 ms have passed. It calls card when the selection or the
 * dev-info object changes, so per-frame drawing only reads prepared strings and arrays. Buttons
 * and tiles are registered with the kit as numbered actions and arguments, and act handles the
 * codes 14, 15, 16, 19 and 21. Filter, view flag, selection, register packet, échevin text box and
 * editing flag live on the owning screen and are shared with it.
 */
package com.solvinix.client.town;

import com.solvinix.client.ScrollBar;
import com.solvinix.client.Ui;
import com.solvinix.network.town.BourgRegisterPacket;
import com.solvinix.network.town.TownDevInfo;
import com.solvinix.network.town.TownFigure;
import com.solvinix.network.town.TownNames;
import com.solvinix.town.BuildGuide;
import com.solvinix.town.BuildingRules;

import net.minecraft.Util;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.world.item.ItemStack;

/** Fichier de population du registre : grille de visages + fiche à droite, ou la vue des foyers.
 *  Le contenu de gauche défile dans la zone vue ; la fiche reste à droite. */
final class RegisterHabitants {
    /**
     * CW and CH are the size of one face tile and GAP the space between tiles; names and trades
     * are cut to CW - 4 so they fit inside a tile.
     */
    private static final int CW = 34, CH = 44, GAP = 3;
    /**
     * The index order is the value of s.filter and matches the switch in rebuild; FILTER_TIPS and
     * filterLabels use the same indices.
     */
    private static final String[] FILTERS = {"Tous", "Demande", "Enfants", "Garde"};
    private static final String[] FILTER_TIPS = {"Tous les habitants.", "Habitants qui demandent un objet.",
            "Les enfants du village.", "Gardes et soldats."};
    /**
     * Index 1 is the households view: its button is highlighted when (i == 1) equals s.foyers.
     */
    private static final String[] VIEWS = {"Visages", "Foyers"};
    private static final String ADD = "+ Nommer", OK = "OK", HELP = "\u2692 Aider", TEACH = "Travailler avec";

    /**
     * The owning screen, which holds the filter, view flag, selection, register packet and échevin
     * text box that this class reads and writes.
     */
    private final BourgRegisterScreen s;
    /**
     * Figure ids kept after filtering, sorted ascending; names and trades hold the labels for the
     * same index.
     */
    private int[] ids = new int[0];
    // Cache de grille : le tri et les libellés ne se refont pas à chaque image
    private String[] names = new String[0], trades = new String[0];
    private final String[] filterLabels = new String[FILTERS.length];
    /**
     * Snapshot that render compares with the current state; invalidate sets builtW to -1 so the
     * next render rebuilds.
     */
    private int builtFilter = -1, builtCount = -1, builtW = -1;
    private long builtAt; private Object builtReg;
    private final ScrollBar bar = new ScrollBar();
    /**
     * gridX1 starts at Integer.MAX_VALUE, so before the first render every wheel event scrolls;
     * viewTop and viewBottom let faces skip tiles outside the visible band.
     */
    private int contentH, gridX1 = Integer.MAX_VALUE, viewTop, viewBottom;
    // Cache de fiche
    private int cardFig = -2;
    private String cardName = "", cardTrade = "", cardReq = "", cardFlags = "";
    private ItemStack cardIcon = ItemStack.EMPTY;
    // Foyers + panneau droit : calculés au rebuild, jamais par image
    private String[] houseRows = new String[0];
    private int[] houseBeds = new int[0], houseUsed = new int[0];
    private boolean[] houseValid = new boolean[0];
    private String campRow = "", campFit = "";
    private String waitText = "", waitSub = "";
    private String pensRow = "";
    private BuildGuide.Entry waitGuide;
    private BuildGuide.Entry cardGuide; private String cardGuideText = "";
    private String[] cardLife = new String[0];

    RegisterHabitants(BourgRegisterScreen s) { this.s = s; bar.paper = true; }

    ScrollBar bar() { return bar; }
    void invalidate() { builtW = -1; cardFig = -2; }
    // La molette ne fait défiler que si le pointeur est à gauche de la fiche.
    void scroll(double mx, double my, double sy) { if (mx < gridX1) bar.scroll(sy, 16); }

    /**
     * Records the snapshot first, then counts all four filters in a single pass while collecting
     * the ids the current filter keeps.
     */
    private void rebuild(RegisterKit k, TownClient.Bourg cb, int w) {
        builtFilter = s.filter; builtW = w; builtAt = Util.getMillis(); builtReg = s.reg;
        int[] counts = new int[FILTERS.length];
        // The buffer is sized to the full figure list, an upper bound; only the first n slots are
        // copied out.
        int n = 0; int[] tmp = new int[cb == null ? 0 : cb.figs.size()];
        if (cb != null) for (TownClient.Fig f : cb.figs) {
            // Removed figures and ids of 100 or more are left out of both the counts and the grid.
            if (f.removed || f.id >= 100) continue;
            boolean req = TownClient.requestOf(f) != null, child = f.child(),
                    guard = TownGarrisonClient.soldier(f);
            counts[0]++; if (req) counts[1]++; if (child) counts[2]++; if (guard) counts[3]++;
            boolean keep = switch (s.filter) { case 1 -> req; case 2 -> child; case 3 -> guard; default -> true; };
            if (keep) tmp[n++] = f.id;
        }
        // Stores the raw list size, removed figures included, because render compares against that
        // same raw size.
        builtCount = cb == null ? -1 : cb.figs.size();
        java.util.Arrays.sort(tmp, 0, n);
        ids = java.util.Arrays.copyOf(tmp, n);
        names = new String[n]; trades = new String[n];
        for (int i = 0; i < n; i++) {
            // cb is non-null here, since n can only be above zero when the loop ran.
            TownClient.Fig f = cb.find(ids[i]);
            names[i] = f == null ? "?" : Ui.ellipsize(k.font, TownNames.calledName(f.metier, f.seed), CW - 4);
            trades[i] = f == null ? "" : Ui.ellipsize(k.font, TownFigure.metierName(f.metier), CW - 4);
        }
        // Labels carry their count, for example "Enfants 3".
        for (int i = 0; i < FILTERS.length; i++) filterLabels[i] = FILTERS[i] + " " + counts[i];
        // Foyers : les habitants se répartissent dans les maisons validées, par lits
        BourgRegisterPacket r = s.reg;
        int nh = r == null ? 0 : r.houses().size();
        // left starts at the settled count and is consumed house by house, in list order.
        int left = r == null ? 0 : (int) r.settled(), housed = 0;
        houseRows = new String[nh]; houseBeds = new int[nh]; houseUsed = new int[nh]; houseValid = new boolean[nh];
        for (int i = 0; i < nh; i++) {
            BourgRegisterPacket.House h = r.houses().get(i);
            // Only houses in state 2 take inhabitants; state 1 is labelled habitable tomorrow, and
            // any other state is labelled not yet a house.
            houseValid[i] = h.state() == 2;
            // Beds are capped at 8, which bounds the row of 8-pixel squares drawn in foyers.
            houseBeds[i] = Math.min(8, h.beds());
            // Example: with 14 settled and valid houses of 8 and 4 beds, the first takes 8 (6
            // left), the second takes 4 (2 left), and 2 end up in the camp.
            houseUsed[i] = houseValid[i] ? Math.min(houseBeds[i], left) : 0;
            left -= houseUsed[i]; housed += houseUsed[i];
            houseRows[i] = "Maison n\u00b0" + (i + 1) + (houseValid[i] ? ""
                    : h.state() == 1 ? " \u00b7 habitable demain" : " \u00b7 pas encore une maison");
        }
        // The camp holds whoever no valid house could take, never below zero.
        int camp = r == null ? 0 : Math.max(0, r.settled() - housed);
        campRow = camp > 0 ? "Au campement : " + camp + (camp > 1 ? " habitants" : " habitant")
                + " \u00b7 ils emmenagent quand une maison est validee" : "";
        // Au bord du village : le premier candidat
        TownDevInfo info = TownDevClient.info(s.bourgId);
        // Only the first candidate is shown.
        TownDevInfo.Candidate c = info == null || info.candidates().isEmpty() ? null : info.candidates().get(0);
        waitText = c == null ? ""
                : Ui.ellipsize(k.font, "\u00ab " + c.text() + " \u00bb", Math.max(40, w / 2));
        waitSub = c == null ? "" : TownFigure.metierName(c.trade()) + " \u00b7 attend au bord du village";
        waitGuide = c == null ? null : BuildGuide.get(BuildGuide.workplace(c.trade()));
        // Enclos : les bêtes comptées, vide s'il n'y en a aucune
        TownDevInfo.Works wk = info == null ? null : info.works();
        // The pens line is built only when at least one animal is counted.
        int beasts = wk == null ? 0 : wk.sheep() + wk.chickens() + wk.cows() + wk.pigs() + wk.goats();
        pensRow = beasts == 0 ? ""
                : "Enclos : " + count(wk.sheep(), "mouton") + count(wk.chickens(), "poule") + count(wk.cows(), "vache")
                + count(wk.pigs(), "cochon") + count(wk.goats(), "chevre");
        // count leaves " · " after each non-empty part, so the last separator is removed: 3 sheep
        // and 1 cow give "Enclos : 3 moutons · 1 vache".
        if (pensRow.endsWith(" \u00b7 ")) pensRow = pensRow.substring(0, pensRow.length() - 3);
        // Largeur de la grille, même formule que dans render
        int gridW = Math.max(40, w - Math.max(150, Math.min(230, w * 2 / 5)) - 12 - 6 - 2);
        pensRow = Ui.ellipsize(k.font, pensRow, gridW);
        // campFit is the cut text that gets drawn; the full campRow is kept for the tooltip.
        campFit = Ui.ellipsize(k.font, campRow, gridW - 8);
        // Échevins : libellés préparés une fois
        int nm = r == null ? 0 : r.echevins().size();
        // The index matches r.echevins(), so the remove button's argument maps back to the same
        // entry in act.
        echevinNames = new String[nm];
        for (int i = 0; i < nm; i++) echevinNames[i] = "\u270E " + r.echevins().get(i).name();
        // Forces the card to be rebuilt after the grid changes.
        cardFig = -2;
    }
    private String[] echevinNames = new String[0];

    // « 3 moutons · », vide si aucun
    private static String count(int n, String word) {
        // Adds an "s" when n is above 1; zero or negative gives an empty string.
        return n <= 0 ? "" : n + " " + word + (n > 1 ? "s" : "") + " \u00b7 ";
    }

    /**
     * cardFig and cardInfo are set first, so render does not call card again even when no figure
     * is found.
     */
    private void card(TownClient.Bourg cb) {
        cardFig = s.selectedFig;
        cardInfo = TownDevClient.info(s.bourgId);
        TownClient.Fig f = cb == null || s.selectedFig < 0 ? null : cb.find(s.selectedFig);
        // An empty cardName tells fiche that there is no card; the other card fields keep their
        // old values but are not read.
        if (f == null) { cardName = ""; return; }
        cardName = TownNames.calledName(f.metier, f.seed);
        // Garde/soldat : son titre de soldat à la place du métier
        cardTrade = TownGarrisonClient.soldier(f) ? TownGuestsClient.soldierTitle(f) : TownFigure.metierName(f.metier);
        TownClient.RequestView q = TownClient.requestOf(f);
        cardIcon = q == null ? ItemStack.EMPTY : q.icon;
        cardReq = q == null ? "" : "Demande : " + q.count + " " + q.icon.getHoverName().getString();
        cardFlags = f.child() ? "Enfant du village" : "";
        cardLife = TownDevClient.lifeLines(s.bourgId, f.id);
        // A null from lifeLines becomes an empty array, so fiche can loop over it without a check.
        if (cardLife == null) cardLife = new String[0];
        // S'il attend un lieu de travail, ou si son métier répond à la première demande du village :
        // un guide de construction sous la fiche.
        cardGuide = null; cardGuideText = "";
        TownDevInfo info = TownDevClient.info(s.bourgId);
        TownDevInfo.Candidate c = info == null || info.candidates().isEmpty() ? null : info.candidates().get(0);
        // Only the low 8 bits of the candidate's figId are compared with the figure id.
        if (c != null && (c.figId() & 0xFF) == f.id) {
            cardGuide = BuildGuide.get(BuildGuide.workplace(c.trade()));
            cardGuideText = "Il attend : " + (cardGuide == null ? "un lieu de travail" : cardGuide.title());
        } else if ((TownIds.metier(f.metier) == 34 || TownIds.metier(f.metier) == 7)
                && s.reg != null && !s.reg.requests().isEmpty()) {
            BourgRegisterPacket.Line l = s.reg.requests().get(0);
            // Le type de la demande choisit la fiche du guide
            int id = l.kind() == 0 ? BuildGuide.founding(l.text())
                    : l.kind() == 3
                            ? (BuildingRules.known(l.verify()) ? 4 + l.verify() : -1)
                    : l.kind() == 2 ? 2 : -1;
            cardGuide = BuildGuide.get(id);
            if (cardGuide != null) cardGuideText = "Le village demande : " + cardGuide.title();
        }
    }
    /**
     * Compared by reference in render, so a new info object from TownDevClient refreshes the card.
     */
    private Object cardInfo;

    void render(GuiGraphics g, RegisterKit k, int x, int y, int w, int h, float pt) {
        TownClient.Bourg cb = TownClient.bourg(s.bourgId);
        // rebuild si quelque chose bouge, ou au plus tard après 1 s
        if (builtW != w || builtFilter != s.filter || builtReg != s.reg
                || (cb == null ? -1 : cb.figs.size()) != builtCount
                || Util.getMillis() - builtAt > 1000) rebuild(k, cb, w);
        // la fiche se refait quand la sélection ou les infos du village changent
        if (cardFig != s.selectedFig || cardInfo != TownDevClient.info(s.bourgId)) card(cb);

        // Vues visages/foyers, puis les filtres (les foyers n'ont pas de filtre)
        int cx = x;
        for (int i = 0; i < VIEWS.length; i++) {
            int bw = k.buttonW(VIEWS[i]);
            // Action 13 with the view index as argument; style 1 marks the active view.
            k.button(g, cx, y, bw, VIEWS[i], (i == 1) == s.foyers ? 1 : 0, 13, i,
                    i == 0 ? "Les habitants, visage par visage." : "Une ligne par maison : ses lits, qui y dort.");
            cx += bw + 2;
        }
        cx += 8;
        if (!s.foyers) {
            for (int i = 0; i < FILTERS.length; i++) {
                int bw = k.buttonW(filterLabels[i]);
                // Once a filter button would pass the right edge, it and all the buttons after it
                // are skipped.
                if (cx + bw > x + w) break;
                k.button(g, cx, y, bw, filterLabels[i], i == s.filter ? 1 : 0,
                        12, i, FILTER_TIPS[i]);
                cx += bw + 2;
            }
        }

        int top = y + 13 + 6;
        // La colonne de droite : entre 150 et 230 de large
        int cardW = Math.max(150, Math.min(230, w * 2 / 5));
        // Left edge of the card column; the 8-pixel gutter holds the separator line drawn at
        // gridX1 + 3.
        gridX1 = x + w - cardW - 8;
        // Example: w = 500 gives cardW 200 and gw = 280.
        int gw = gridX1 - x - 4 - 6 - 2; // 6 = réserve de la barre de défilement
        int bottom = y + h;
        bar.clamp();
        // Tracé limité à la zone vue ; la fiche est dessinée hors du défilement.
        g.enableScissor(x - 2, top, gridX1 - 6 - 2, bottom);
        k.clip(top, bottom);
        viewTop = top; viewBottom = bottom;
        // Content is drawn shifted up by the scroll offset; faces and foyers return the y below
        // their last row, so contentH is the full unscrolled height.
        int y0 = top - bar.offset;
        int end = s.foyers ? foyers(g, k, x, y0, gw) : faces(g, k, cb, x, y0, gw);
        contentH = end - y0;
        k.noClip();
        g.disableScissor();
        bar.render(g, gridX1 - 6 - 1, top, bottom, contentH, k.mx, k.my);

        g.fill(gridX1 + 3, top, gridX1 + 4, bottom, 0xFFB8A27A);
        // Drawn after the scissor is released, so the card does not scroll with the grid.
        fiche(g, k, cb, gridX1 + 10, top, cardW - 2, bottom);
    }

    private int faces(GuiGraphics g, RegisterKit k, TownClient.Bourg cb, int x, int y, int w) {
        // With no bourg data, only a message is shown and one line of height is reserved.
        if (cb == null) {
            k.ink(g, "Approche-toi du village pour voir ses habitants.", x, y, 0xFF7A6650);
            return y + 12;
        }
        int bg = cb.bg, fg = cb.fg;
        // The waiting block appears only when rebuild found a candidate.
        if (!waitText.isEmpty()) {
            y = k.section(g, x, y, w, "AU BORD DU VILLAGE", 0xFF4A6FA5);
            // La silhouette en pointillé du candidat
            TownDevInfo info = TownDevClient.info(s.bourgId);
            if (info != null && !info.candidates().isEmpty()) {
                TownDevInfo.Candidate c = info.candidates().get(0);
                RegisterKit.dashed(g, x, y, x + CW, y + CH, 0xFF4A6FA5);
                TownRenderer.renderGui(g, x + CW / 2, y + 30, 12, c.seed(), c.trade(), bg, fg, 200);
            }
            k.ink(g, waitText, x + CW + 6, y + 6, 0xFF3B2A1A);
            k.ink(g, waitSub, x + CW + 6, y + 17, 0xFF7A6650);
            int gx = x + CW + 6;
            // Only for managers; when shown, the guide row moves right past this button.
            if (s.manager()) { int bw = k.buttonW("Voir le projet"); k.button(g, gx, y + 28, bw, "Voir le projet", 0, 5, 2, null); gx += bw + 6; }
            if (waitGuide != null) RegisterGuide.row(g, k, waitGuide, null, null, gx, y + 26, x + w - gx, true);
            y += CH + 6;
        }
        y = k.section(g, x, y, w, "LES HABITANTS", 0xFF4A6FA5);
        // At least one column; gw = 220 gives (220 + 3) / 37 = 6 columns.
        int cols = Math.max(1, (w + GAP) / (CW + GAP));
        for (int i = 0; i < ids.length; i++) {
            int col = i % cols, row = i / cols;
            int cx = x + col * (CW + GAP), cy = y + row * (CH + GAP);
            if (cy + CH < viewTop || cy > viewBottom) continue; // hors de la vue : pas de figure
            TownClient.Fig f = cb.find(ids[i]);
            // A figure that vanished since the last rebuild leaves an empty slot instead of
            // shifting the grid.
            if (f == null) continue;
            boolean sel = f.id == s.selectedFig, hov = k.hov(cx, cy, CW, CH);
            g.fill(cx, cy, cx + CW, cy + CH, sel ? 0xFFF3E2A8 : hov ? 0xFFFBF4E2 : 0xFFEFE3C4);
            RegisterKit.frame(g, cx, cy, cx + CW, cy + CH, sel ? 0xFFC9A227 : 0xFFB8A27A);
            TownRenderer.renderGui(g, cx + CW / 2, cy + 27, 11, f.seed, f.metier, bg, fg, 200);
            k.ink(g, names[i], cx + 2, cy + 27, 0xFF3B2A1A);
            k.ink(g, trades[i], cx + 2, cy + 35, 0xFF7A6650);
            // Une demande en cours : « ! » dans le coin
            if (TownClient.requestOf(f) != null) {
                g.fill(cx + CW - 7, cy + 1, cx + CW - 1, cy + 10, 0xFFFBF4E2);
                k.ink(g, "!", cx + CW - 5, cy + 2, 0xFFB0302A);
            }
            // Registers the tile as action 11 with the figure id.
            k.hit(cx, cy, CW, CH, 11, f.id);
        }
        // Ceiling division: 13 ids in 6 columns need 3 rows.
        int rows = (ids.length + cols - 1) / cols;
        // An empty filter still reserves one row, for the message.
        if (ids.length == 0) { k.ink(g, "Personne dans ce filtre.", x, y, 0xFF7A6650); rows = 1; }
        return y + rows * (CH + GAP) + 4;
    }

    /** Les foyers : une ligne par maison (carrés pleins = lits occupés, creux = libres), les enclos, puis le campement. */
    private int foyers(GuiGraphics g, RegisterKit k, int x, int y, int w) {
        y = k.section(g, x, y, w, "LES FOYERS", 0xFF4A6FA5);
        // The message depends on whether the register packet has arrived.
        if (houseRows.length == 0 && campRow.isEmpty() && pensRow.isEmpty()) {
            k.ink(g, s.reg == null ? "Les foyers se lisent au mat du village."
                    : "Aucune maison encore : une porte et un lit a 6 blocs d'elle.", x, y, 0xFF7A6650);
            return y + 12;
        }
        for (int i = 0; i < houseRows.length; i++) {
            int row = y;
            g.fill(x, row, x + w, row + 22, 0xFFFBF4E2);
            RegisterKit.frame(g, x, row, x + w, row + 22, 0xFFB8A27A);
            k.ink(g, "\u2302", x + 4, row + 7, houseValid[i] ? 0xFF9C4A3A : 0xFF8A5A00);
            k.ink(g, houseRows[i], x + 16, row + 2, houseValid[i] ? 0xFF3B2A1A : 0xFF8A5A00);
            // At most 8 squares, filled for used beds and outlined for free ones.
            for (int b = 0; b < houseBeds[i]; b++) {
                int px = x + 16 + b * 8, py = row + 13;
                if (b < houseUsed[i]) g.fill(px, py, px + 6, py + 6, 0xFF2E7D3A);
                else RegisterKit.frame(g, px, py, px + 6, py + 6, 0xFF2E7D3A);
            }
            k.tipIf(x, row, w, 22, houseBeds[i] + " lits \u00b7 plein = occupe, creux = libre");
            // Each house row is 22 pixels high plus 3 of spacing.
            y += 25;
        }
        // La ligne des enclos, absente s'il n'y a aucune bête
        if (!pensRow.isEmpty()) {
            k.ink(g, pensRow, x, y + 2, 0xFF3B2A1A);
            k.tipIf(x, y, w, 12, "Les betes des enclos du village (comptees a la verification de la bergerie).");
            y += 14;
        }
        if (!campRow.isEmpty()) {
            RegisterKit.frame(g, x, y, x + w, y + 14, 0xFFC9A227);
            k.ink(g, campFit, x + 4, y + 3, 0xFF8A5A00);
            k.tipIf(x, y, w, 14, campRow);
            y += 17;
        }
        return y + 4;
    }

    /** Colonne droite : la fiche de l'habitant choisi (hors défilement), ses boutons, puis le bloc des échevins. */
    private void fiche(GuiGraphics g, RegisterKit k, TownClient.Bourg cb, int x, int y, int w, int bottom) {
        y = k.section(g, x, y, w, "FICHE", 0xFF4A6FA5);
        // The figure is looked up again so the portrait uses the live seed and trade.
        TownClient.Fig f = cb == null || s.selectedFig < 0 ? null : cb.find(s.selectedFig);
        // cardName is empty when card found no figure for the selection.
        if (f == null || cardName.isEmpty()) {
            k.ink(g, "Clique sur un visage.", x, y, 0xFF7A6650);
            y += 14;
        } else {
            g.fill(x, y, x + 40, y + 52, 0xFFEFE3C4);
            RegisterKit.frame(g, x, y, x + 40, y + 52, 0xFFB8A27A);
            TownRenderer.renderGui(g, x + 20, y + 47, 21, f.seed, f.metier, cb.bg, cb.fg, 200);
            int tx = x + 46;
            k.ink(g, cardName, tx, y + 2, 0xFF7A3E1A);
            k.ink(g, cardTrade, tx, y + 13, 0xFF3B2A1A);
            if (!cardFlags.isEmpty()) k.ink(g, cardFlags, tx, y + 24, 0xFF7A6650);
            y += 56;
            if (!cardReq.isEmpty()) {
                g.renderItem(cardIcon, x, y - 3);
                k.ink(g, cardReq, x + 19, y + 1, 0xFF3E5F8F);
                y += 16;
            }
            // At most three life lines are shown, each cut to the column width.
            for (int i = 0; i < cardLife.length && i < 3; i++) {
                k.ink(g, Ui.ellipsize(k.font, cardLife[i], w), x, y, 0xFF3B2A1A);
                y += 10;
            }
            if (cardGuide != null) {
                k.ink(g, Ui.ellipsize(k.font, cardGuideText, w), x, y, 0xFF3B2A1A); y += 10;
                int hw = k.buttonW("?");
                // Action 50 with the guide id as argument.
                k.button(g, x + w - hw, y + 2, hw, "?", 0, 50, cardGuide.id(),
                        "Comment construire : les blocs, les conseils, un petit plan.");
                // The guide row is at most 60 wide and leaves room for the "?" button.
                RegisterGuide.row(g, k, cardGuide, null, null, x, y, Math.min(w - hw - 4, 60), false);
                y += 22;
            }
        }
        // « Aider » : pour le rôle 0, si le métier de l'habitant s'y prête
        if (f != null && !cardName.isEmpty() && s.role() == 0
                && BourgStockClient.helpable(TownIds.metier(f.metier))) {
            int bw = k.buttonW(HELP);
            // Action 19 with the figure id; act sends it to BourgStockClient.help.
            k.button(g, x, y, bw, HELP, 0, 19, f.id,
                    "Donner un coup de main a cet habitant : reste pres de lui une minute, actif.");
            y += 17;
        }
        // « Travailler avec » : si l'habitant peut encore apprendre
        if (f != null && !cardName.isEmpty() && TownDevClient.teachable(s.bourgId, f.id)) {
            int bw = k.buttonW(TEACH);
            // Action 21 with the figure id; act sends it to BourgStockClient.teach.
            k.button(g, x, y, bw, TEACH, 0, 21, f.id,
                    "Travailler une minute avec cet habitant (a 6 blocs, actif) : il progresse vers la maitrise. Les visiteurs comptent double.");
            y += 17;
        }
        // Échevins : visibles dès que le rôle n'est pas 0 ; seul le rôle 2 les nomme ou les retire.
        if (s.reg != null && s.role() != 0) {
            // Keeps the block between 4 and 8 pixels below the card: y + 8 unless bottom - 60 is
            // smaller. For bottom 300, y = 200 gives 208 and y = 250 gives 254.
            y = Math.max(y + 4, Math.min(bottom - 60, y + 8));
            y = k.section(g, x, y, w, "ECHEVINS (2 MAX)", 0xFFC9A227);
            // Rappel de ce que gèrent les échevins
            k.tipIf(x, y - 14, w, 12, "Ils gerent Projets, les inspections, les commandes et la description ; jamais les dons ni le mat.");
            boolean owner = s.role() == 2;
            for (int i = 0; i < echevinNames.length; i++) {
                k.ink(g, echevinNames[i], x, y + 3, 0xFF3B2A1A);
                // The index i becomes action 15's argument.
                if (owner) k.button(g, x + w - 16, y, 16, "\u2715", 0, 15, i, "Retirer cet echevin");
                y += 15;
            }
            if (echevinNames.length == 0) { k.ink(g, "Aucun echevin.", x, y + 3, 0xFF7A6650); y += 15; }
            // The owner can add an entry only while fewer than 2 are listed.
            boolean room = owner && echevinNames.length < 2;
            if (room && s.echevinEditing) {
                // The screen's text box is placed every frame; the other branches hide it, so it
                // does not linger after a role or view change.
                s.echevinBox.setX(x); s.echevinBox.setY(y); s.echevinBox.setWidth(Math.max(60, w - 30));
                s.echevinBox.visible = true;
                k.button(g, x + w - 26, y, 26, OK, 1, 16, 0, "Nommer ce joueur echevin");
            } else {
                s.echevinBox.visible = false;
                if (room) k.button(g, x, y, k.buttonW(ADD), ADD, 0, 14, 0, "Nommer un echevin (un joueur deja venu sur le serveur).");
            }
        } else s.echevinBox.visible = false;
    }

    /**
     * Handles the action codes registered while drawing; any other code does nothing here.
     */
    void act(int action, int arg) {
        switch (action) {
            case 19 -> BourgStockClient.help(s.bourgId, arg);  // aider l'habitant
            case 21 -> BourgStockClient.teach(s.bourgId, arg); // travailler avec l'habitant
            case 14 -> { // ouvre le champ de saisie du nom
                // Clears the previous text and gives the box focus, so typing goes straight into
                // it.
                s.echevinEditing = true; s.echevinBox.setValue(""); s.echevinBox.visible = true;
                s.setFocused(s.echevinBox); s.echevinBox.setFocused(true);
            }
            case 16 -> { // valide le nom saisi
                String n = s.echevinBox.getValue().trim();
                // Blank names are not sent, and editing closes either way.
                if (!n.isEmpty()) TownRegisterClient.send(s.bourgId, (byte) 4, 0L, n);
                s.echevinEditing = false; s.echevinBox.setFocused(false); s.echevinBox.visible = false;
            }
            case 15 -> { // retire par UUID sans tirets
                // The argument is checked against the current packet, because the list may have
                // changed since the button was drawn.
                if (s.reg != null && arg >= 0 && arg < s.reg.echevins().size())
                    TownRegisterClient.send(s.bourgId, (byte) 5, 0L,
                            s.reg.echevins().get(arg).id().toString().replace("-", ""));
            }
            default -> {}
        }
    }
}
