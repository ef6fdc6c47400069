/*
 * Draws the twinning page for one village from the latest packet held by TownTwinsClient. build()
 * turns each packet row into a Line with ready-made text, colour, tooltip and buttons, and it
 * reruns only when TownTwinsClient.rev() or the panel width changes. render() lays the rows out in
 * a clipped, scrolling area. As it draws each enabled button, it records the button's rectangle,
 * action kind and other village id in hits. mouseClicked tests clicks against those rectangles
 * from the last frame and sends the matching action through TownTwinsClient.act. Breaking a
 * twinning needs two clicks within CONFIRM_MS, tracked by confirmId and confirmUntil.
 */
package com.solvinix.client.town;

import com.solvinix.client.Hud;
import com.solvinix.client.Ui;
import com.solvinix.client.carnet.CarnetUi;
import com.solvinix.network.town.BourgTwinsPacket;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.Util;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Le jumelage de villages (bourgs voisins qui se rendent visite). Chaque
 * ligne : le correspondant, son lien, ses visites, et ses boutons d'action ou
 * la demande en cours a repondre.
 */
public class BourgTwinScreen extends Screen {

    private static final String ROW_TIP =
            "Les habitants des deux villages pourront se rendre visite (taverne, etals, place). "
            + "Chacun garde ses habitants et ses reglages.";
    private static final String BROKEN_TIP =
            "La bande entre les deux zones n'est pas dans vos claims : claimez-la "
            + "(ou ouvrez une rue) pour rouvrir le chemin.";
    private static final String ASLEEP_TIP =
            "Les visites ont lieu quand les deux villages sont eveilles (un joueur pres de chacun).";
    private static final String CHEMIN_TIP =
            "Trace le passage entre les deux zones et une colonne de lumiere sur chaque mat (10 s).";
    private static final String BREAK_TIP =
            "Double clic pour confirmer : les visiteurs rentrent chez eux ; nouvelle demande possible dans 1 h.";
    private static final String BLOCK_TIP =
            "Refuser et ne plus recevoir de demande de ce joueur pendant 30 jours.";
    /**
     * Window in which a second click on "Rompre" for the same village confirms the break. A click
     * at t and another at t+2.5 s sends it; a second click at t+3.5 s only rearms it.
     */
    private static final long CONFIRM_MS = 3000;

    /**
     * Base row height in pixels; each caravan trade shown under a row adds TRADE_H to it.
     */
    private static final int ROW_H = 30;

    private final Screen back;
    private final int bourgId;
    private final String bourgName;

    /**
     * Panel bounds, set in init(): left, top, right and bottom edges in screen pixels.
     */
    private int px0, py0, px1, py1;

    /**
     * Cache keys for build(): the client revision and panel width the lines were built for. The -1
     * start values force the first build.
     */
    private int builtRev = -1;
    private int builtW = -1;
    /**
     * Scroll offset in pixels. mouseScrolled changes it without limits, and render clamps it
     * against contentH.
     */
    private double scroll;
    private int contentH;

    /**
     * Id of the other village whose break button is armed, or -1. confirmUntil is the deadline in
     * Util.getMillis time.
     */
    private int confirmId = -1;
    private long confirmUntil;

    /**
     * Action kinds stored at index 4 of each hits entry and switched on in mouseClicked.
     */
    private static final int B_CHEMIN = 0, B_BREAK = 1, B_ACCEPT = 2,
            B_DECLINE = 3, B_BLOCK = 4, B_CANCEL = 5, B_PROPOSE = 6;

    /** Une ebauche de bouton : libelle, geste, etat, infobulle, largeur. */
    private record Btn(String label, int kind, boolean enabled, String tip, int w) {}

    private static final int TRADE_H = 10;
    private static final int TRADES_SHOWN = 2;
    private static final String CARAVAN_TIP =
            " Caravanes : quand les deux villages sont eveilles ensemble "
            + "(40 min, 2 par jour au plus), un peu de la reserve de chacun "
            + "change de village, autant dans chaque sens, jamais de diamants.";

    /**
     * A prebuilt row: the packet view plus name and subtitle already ellipsized to the row width,
     * so render only draws.
     */
    private record Line(BourgTwinsPacket.View v, String name, String sub, int subColor,
                        String tip, List<Btn> buttons, List<String> trades) {
        /**
         * Height grows with the shown trades; two trades give 30 + 2 * 10 = 50 px.
         */
        int h() { return ROW_H + trades.size() * TRADE_H; }
    }

    private final List<Line> lines = new ArrayList<>();
    private String title = "", empty1 = "", empty2 = "";
    private final List<String> footer = new ArrayList<>();

    /** Zones cliquables du tour : {x0,y0,x1,y1, kind, bourgId autre}. */
    private final List<int[]> hits = new ArrayList<>();

    public BourgTwinScreen(Screen back, int bourgId, String bourgName) {
        super(Component.literal("Jumelage"));
        this.back = back;
        this.bourgId = bourgId;
        // A null name is stored as empty so that build() falls back to "ton village" in the title.
        this.bourgName = bourgName == null ? "" : bourgName;
    }

    @Override public boolean isPauseScreen() { return false; }
    /**
     * Draws nothing here; render paints the panel background itself as its first step.
     */
    @Override public void renderBackground(GuiGraphics g, int mx, int my, float pt) {}

    @Override
    protected void init() {
        super.init();
        // Keeps the panel at most 420 px wide with 16 px margins. A screen width of 300 gives w =
        // 268, px0 = 16 and px1 = 284.
        int w = Math.min(420, width - 32);
        px0 = (width - w) / 2;
        px1 = px0 + w;
        py0 = 34;
        py1 = height - 12;
        // Resetting builtW makes build() lay out again after a resize, even if the revision has
        // not moved.
        builtW = -1;
        // Sends the code-15 action for this village on every init, including resizes. Rows appear
        // once TownTwinsClient.of(bourgId) returns a packet and rev() changes.
        TownTwinsClient.act(bourgId, (byte) 15, 0, "");
    }

    /**
     * Integer division truncates. A negative value gives an empty string. From two days up it
     * counts days (3000 gives "2 j"), from an hour it counts hours (2879 gives "47 h"), and below
     * that minutes with a floor of 1 (0 gives "1 min").
     */
    private static String left(int minutes) {
        if (minutes < 0) return "";
        if (minutes >= 60 * 24 * 2) return (minutes / (60 * 24)) + " j";
        if (minutes >= 60) return (minutes / 60) + " h";
        return Math.max(1, minutes) + " min";
    }

    /**
     * Turns the link code into the subtitle phrase; any code other than 0 to 3, such as 4, reads
     * as sleeping.
     */
    private static String linkText(byte link) {
        return switch (link) {
            case 0 -> "chemin ouvert";
            case 1 -> "chemin coupe : rue hors claim";
            case 2 -> "zones ecartees : rapprochez les rayons";
            case 3 -> "mat hors claim";
            default -> "en sommeil (un des villages dort)";
        };
    }

    /**
     * Width is the label width plus 12 px padding; the same value drives both the reservation in
     * build() and the drawing.
     */
    private Btn btn(String label, int kind, boolean enabled, String tip) {
        return new Btn(label, kind, enabled, tip, font.width(label) + 12);
    }

    /**
     * Refills lines, footer, title and contentH from the packet. It returns at once when neither
     * the revision nor the width changed, so calling it every frame costs little.
     */
    private void build() {
        int w = px1 - px0;
        if (builtRev == TownTwinsClient.rev() && builtW == w) return;
        builtRev = TownTwinsClient.rev();
        builtW = w;
        lines.clear();
        footer.clear();

        BourgTwinsPacket msg = TownTwinsClient.of(bourgId);
        title = "Jumelage \u00b7 " + (bourgName.isEmpty() ? "ton village" : bourgName);
        empty2 = "";
        empty1 = "";
        // A null packet means nothing has arrived yet. That case, like a disabled server, shows
        // only a message, with no rows and no footer.
        if (msg == null) {
            empty1 = "Jumelage en attente du serveur...";
        } else if (!msg.enabled()) {
            empty1 = "Le jumelage est desactive sur ce serveur.";
        } else {
            boolean edit = msg.canEdit();
            int twins = 0;
            for (BourgTwinsPacket.View v : msg.rows()) {
                // Statuses 3 and 4 both count toward the footer total. Status 4 is the automatic
                // link between the player's own masts and gets no break button.
                if (v.status() == 3 || v.status() == 4) twins++;
                String owner = v.ownerName() == null || v.ownerName().isEmpty()
                        ? "" : " (" + v.ownerName() + ")";
                String place = "\u00ab " + (v.name() == null || v.name().isEmpty()
                        ? "village" : v.name()) + " \u00bb";
                String name, sub;
                int subColor = 0xFF7A6650;
                String tip = ROW_TIP;
                List<Btn> b = new ArrayList<>(3);
                List<String> trades = List.of();
                String note = v.note() == null ? "" : v.note();
                switch (v.status()) {
                    case 3, 4 -> {
                        boolean auto = v.status() == 4;
                        name = "\u26ad " + place + (auto ? " (tes mats)" : owner);
                        sub = (auto ? "relies d'office \u00b7 " : "") + linkText(v.link())
                                + " \u00b7 " + Math.max(0, v.visits()) + " visites";
                        // Link 0 gets one colour, links 1 and 3 (claim problems) another, and
                        // every other code the default brown.
                        subColor = v.link() == 0 ? 0xFF2E6B3A
                                : v.link() == 1
                                || v.link() == 3
                                ? 0xFFA0402A : 0xFF7A6650;
                        if (v.link() == 1) tip = BROKEN_TIP;
                        else if (v.link() == 4) tip = ASLEEP_TIP;
                        else if (auto) tip = "Tes propres mats voisins sont relies d'office : "
                                + "leurs habitants se rendent visite.";
                        b.add(btn("Chemin", B_CHEMIN, true, CHEMIN_TIP));
                        // When v.canAct() is false the break button is disabled and its tooltip
                        // shows the server note instead.
                        if (!auto) b.add(btn("Rompre", B_BREAK, v.canAct(),
                                v.canAct() ? BREAK_TIP : note));
                        // Jumeaux : les derniers echanges des caravanes, sous
                        // la ligne et dans l'infobulle.
                        tip += CARAVAN_TIP;
                        // Only the first TRADES_SHOWN trades get a line under the row, each cut to
                        // w - 40 px. The tooltip lists every trade.
                        if (!v.trades().isEmpty()) {
                            List<String> t = new ArrayList<>(TRADES_SHOWN);
                            for (int i = 0; i < v.trades().size()
                                    && t.size() < TRADES_SHOWN; i++) {
                                t.add(Ui.ellipsize(font,
                                        "Caravane " + v.trades().get(i), w - 40));
                            }
                            trades = t;
                            tip += " Derniers echanges : "
                                    + String.join(" ; ", v.trades()) + ".";
                        }
                    }
                    case 1 -> {
                        name = "Demande envoyee a " + place + owner;
                        sub = "en attente \u00b7 expire dans " + left(v.expiresMin());
                        b.add(btn("Annuler", B_CANCEL, v.canAct(),
                                "Retirer ta demande de jumelage."));
                    }
                    case 2 -> {
                        name = "Demande de " + place + owner;
                        sub = "expire dans " + left(v.expiresMin())
                                + " \u00b7 ecart " + Math.max(0, v.gap()) + " blocs";
                        subColor = 0xFF3B2A1A;
                        // Accept is enabled only when the player can act and the server note is
                        // empty; otherwise the note becomes the tooltip.
                        b.add(btn("Accepter", B_ACCEPT, v.canAct() && note.isEmpty(),
                                note.isEmpty()
                                ? "Accepter : les deux villages deviennent jumeaux, et vous Bons voisins."
                                : note));
                        b.add(btn("Refuser", B_DECLINE, v.canAct(),
                                "Refuser : pas de nouvelle demande de ce village pendant 24 h."));
                        b.add(btn("Bloquer", B_BLOCK, v.canAct(),
                                "Refuser et ne plus recevoir de demande de ce joueur pendant 30 jours."));
                    }
                    default -> {
                        name = place + owner;
                        sub = "zones voisines (ecart " + Math.max(0, v.gap()) + " blocs)";
                        // Proposing also needs msg.canEdit(). A player who can act but cannot edit
                        // sees a disabled button that still carries the proposal tooltip.
                        b.add(btn("Proposer", B_PROPOSE, v.canAct() && edit,
                                v.canAct()
                                ? "Envoyer une demande de jumelage a " + v.ownerName()
                                + " (elle expire dans 3 jours)." : note));
                        // The note joins the subtitle only when it is non-empty and the player
                        // cannot act.
                        if (!note.isEmpty() && !v.canAct()) sub += " \u00b7 " + note;
                    }
                }
                // Les boutons se placent a droite ; le nom tronque avant eux.
                int bw = 0;
                // Reserves each button's width plus a 3 px gap. The break button reserves the
                // width of "Confirmer ?" plus 8 if that is wider, so the armed label never covers
                // the truncated text.
                for (Btn x : b) bw += (x.kind() == B_BREAK
                        ? Math.max(x.w(), font.width("Confirmer ?") + 8) : x.w()) + 3;
                // Text space is the panel width minus 24 for the seal and margin, minus the
                // buttons, minus 10; for example w = 420 and bw = 100 give 286 px.
                int textMax = w - 24 - bw - 10;
                lines.add(new Line(v, Ui.ellipsize(font, name, textMax),
                        Ui.ellipsize(font, sub, textMax), subColor, tip, b, trades));
            }

            // Reached only when a packet arrived with no rows.
            if (lines.isEmpty()) {
                empty1 = "Aucun village voisin : les zones doivent se toucher (ecart 16 blocs max).";
                empty2 = "Agrandis le rayon ou pose ton mat pres d'un autre village.";
            }
            // Masking shows the maximum as a value from 0 to 255.
            footer.add("Jumeaux : " + twins + " / " + (msg.max() & 0xFF)
                    + " \u00b7 tes mats voisins sont relies d'office.");
            footer.add("Les visiteurs passent par le bord commun des deux zones, aller et retour.");
            footer.add("Entre jumeaux, frapper un habitant ne coute pas de reputation.");
            footer.add("Eveilles ensemble, les jumeaux s'envoient des caravanes : "
                    + "un petit echange de leurs reserves.");
        }

        // Starts at 8 px of bottom padding, then adds each row's height; render uses the total for
        // the scroll limit and the scrollbar size.
        contentH = 8;
        for (Line l : lines) contentH += l.h();
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float pt) {
        // hits is cleared after build() and refilled by paperButton during this frame, so clicks
        // only land on buttons drawn in the latest frame.
        Hud.renderPanelBackground(this, g);
        build();
        hits.clear();

        String backL = "\u25c0 Retour";
        int bw = font.width(backL) + 14;
        // The header text is limited to end where the back button starts.
        Ui.pageHeaderBare(g, font, 14, 12, width - 28, "Jumelage",
                "villages voisins qui se rendent visite", width - 16 - bw);
        Ui.headerButton(g, font, width - 16 - bw, 12, bw, backL, Ui.Kind.SECONDARY,
                mouseX, mouseY);

        CarnetUi.paper(g, px0, py0, px1, py1);
        int x = px0 + 10;
        int y = py0 + 8;

        CarnetUi.ink(g, font, title, x, y, 0xFF7A3E1A);
        y += 12;
        g.fill(x, y, px1 - 10, y + 1, 0xFFB8A27A);
        y += 5;

        String tip = null;
        // The footer's height depends on its line count: four lines reserve 40 px above py1 - 12,
        // and the row area ends 4 px above that.
        int footerTop = py1 - 12 - footer.size() * 10;
        int top = y;
        int bottom = footerTop - 4;
        // With contentH = 200 and a 150 px view, scroll stays between 0 and 50; this also undoes
        // any overshoot from mouseScrolled.
        scroll = Math.max(0, Math.min(scroll, Math.max(0, contentH - (bottom - top))));

        // Etat vide / hors-ligne : messages au lieu des lignes.
        if (lines.isEmpty()) {
            CarnetUi.ink(g, font, empty1, x, y + 4, 0xFF7A6650);
            if (!empty2.isEmpty()) CarnetUi.ink(g, font, empty2, x, y + 16, 0xFF7A6650);
        }

        long nowMs = Util.getMillis();
        // An expired armed break falls back to the "Rompre" label; mouseClicked checks the
        // deadline again on its own.
        if (confirmId >= 0 && nowMs > confirmUntil) confirmId = -1;

        // Clips rows scrolled past the top or bottom. Rows wholly outside the view are also
        // skipped when drawing.
        g.enableScissor(px0 + 2, top, px1 - 2, bottom);
        int ry = top - (int) scroll;
        for (Line l : lines) {
            // Les caravanes : chaque echange en petit sous la ligne.
            for (int i = 0; i < l.trades().size(); i++) {
                // Trade lines start at ROW_H - 6 = 24 px into the row and step down by TRADE_H;
                // each is checked against the visible area on its own.
                int ty = ry + ROW_H - 6 + i * TRADE_H;
                if (ty + 9 >= top && ty <= bottom)
                    CarnetUi.ink(g, font, l.trades().get(i), x + 14, ty, 0xFF6B5A2A);
            }
            // Ligne dessinee seulement si elle touche la zone visible.
            if (ry + ROW_H - 2 >= top && ry <= bottom) {
                // The seal colours come from TownTwinsClient for this row's view.
                int seal = TownTwinsClient.sealBg(l.v());
                int sealFg = TownTwinsClient.sealFg(l.v());
                // Two overlapping rectangles form a small rounded seal, and the third fill puts
                // the inner dot on it.
                g.fill(x + 1, ry + 3, x + 8, ry + 10, seal);
                g.fill(x, ry + 4, x + 9, ry + 9, seal);
                g.fill(x + 3, ry + 5, x + 6, ry + 8, sealFg);

                CarnetUi.ink(g, font, l.name(), x + 14, ry + 2, 0xFF3B2A1A);
                CarnetUi.ink(g, font, l.sub(), x + 14, ry + 13, l.subColor());
                // Infobulle de la ligne ; celle d'un bouton survole la remplace.
                boolean inView = ry >= top - 2 && ry + 14 <= bottom;
                // The row tooltip is set only when the row is fully in view and the mouse is
                // inside both the row and the clip area. A later hovered button replaces it.
                if (inView && mouseX >= x && mouseX < px1 - 10
                        && mouseY >= ry && mouseY < ry + ROW_H - 4
                        && mouseY >= top && mouseY <= bottom) tip = l.tip();

                // Boutons de droite a gauche ; cliquables seulement si la
                // ligne est en vue.
                int bx = px1 - 12;
                // Buttons are placed from the right edge leftward; each takes its reserved width,
                // then a 3 px gap.
                for (int i = l.buttons().size() - 1; i >= 0; i--) {
                    Btn b = l.buttons().get(i);
                    bx -= b.w();
                    String label = b.kind() == B_BREAK
                            && confirmId == l.v().bourgId() ? "Confirmer ?" : b.label();
                    // An armed break shows "Confirmer ?", which may be wider than the reserved
                    // width. bx0 moves left so the right edge stays fixed.
                    int w = Math.max(b.w(), font.width(label) + 8);
                    int bx0 = bx + b.w() - w;
                    // Buttons in a partly hidden row are drawn disabled, so they get no hit box
                    // and no tooltip. The returned value is the button's tooltip when hovered,
                    // otherwise the tooltip passed in.
                    tip = paperButton(g, bx0, ry + 2, w, label, inView && b.enabled(),
                            mouseX, mouseY, b.kind(), l.v().bourgId(),
                            inView ? b.tip() : null, tip);
                    bx = bx0 - 3;
                }
            }
            ry += l.h();
        }
        g.disableScissor();

        int viewH = bottom - top;
        // A scrollbar is drawn only when the content overflows a view of positive height.
        if (contentH > viewH && viewH > 0) {
            // Example: view 150 and content 300 give a bar 75 px tall. At scroll 75 of a maximum
            // of 150, barY = top + 75 * 0.5 = top + 37.
            int barH = Math.max(12, viewH * viewH / contentH);
            int barY = top + (int) ((viewH - barH)
                    * (scroll / Math.max(1, contentH - viewH)));
            g.fill(px1 - 6, barY, px1 - 4, barY + barH, 0xFFB8A27A);
        }

        // Pied de page.
        g.fill(x, footerTop, px1 - 10, footerTop + 1, 0xFFB8A27A);
        int fy = footerTop + 5;
        for (String f : footer) {
            // Each footer line is cut to the panel width minus 20 px.
            CarnetUi.ink(g, font, Ui.ellipsize(font, f, px1 - px0 - 20), x, fy, 0xFF7A6650);
            fy += 10;
        }

        super.render(g, mouseX, mouseY, pt);
        // The tooltip is drawn after super.render so that it sits above every widget.
        if (tip != null && !tip.isEmpty()) CarnetUi.tip(g, font, mouseX, mouseY, width, tip, null);
    }

    /** Bouton papier reutilisable ; renvoie l'infobulle survolee, sinon tip.
     *  La zone cliquable porte le geste et l'id de l'autre bourg. */
    private String paperButton(GuiGraphics g, int x, int y, int w, String label, boolean enabled,
                               int mx, int my, int kind, int other, String hoverTip, String tip) {
        // Hover includes the right and bottom edges, matching the inclusive test on hits in
        // mouseClicked.
        boolean hover = mx >= x && mx <= x + w && my >= y && my <= y + 13;
        g.fill(x, y, x + w, y + 13, enabled ? 0xFF6B5034 : 0xFFB8A27A);
        g.fill(x + 1, y + 1, x + w - 1, y + 12,
                enabled ? (hover ? 0xFFF6E7B8 : 0xFFEBD9A4) : 0xFFE2D6BC);
        int lw = font.width(label);
        CarnetUi.ink(g, font, label, x + (w - lw) / 2, y + 3,
                enabled ? 0xFF3B2A1A : 0xFFA89880);
        // Only enabled buttons register a hit box; disabled ones are drawn but cannot be clicked.
        if (enabled) hits.add(new int[]{x, y, x + w, y + 13, kind, other});
        return hover && hoverTip != null && !hoverTip.isEmpty() ? hoverTip : tip;
    }

    @Override
    public boolean mouseClicked(double mx, double my, int btn) {
        String backL = "\u25c0 Retour";
        int bw = font.width(backL) + 14;
        // Same rectangle as the header back button drawn in render: x from width - 16 - bw, y from
        // 12 to 26.
        if (mx >= width - 16 - bw && mx <= width - 16 && my >= 12 && my <= 26) {
            onClose();
            return true;
        }
        // Uses hits from the most recent render. The first match wins, and the click is consumed
        // even for an unknown kind.
        for (int[] h : hits) {
            if (mx < h[0] || mx > h[2] || my < h[1] || my > h[3]) continue;
            int other = h[5];
            switch (h[4]) {
                case B_CHEMIN -> {
                    // Le trace s'affiche dans le monde : on ferme l'ecran.
                    BourgTwinsPacket msg = TownTwinsClient.of(bourgId);
                    BourgTwinsPacket.View v = null;
                    // Looks up the row for the other village in the current packet. When it is
                    // found, the screen is closed entirely rather than returning to back, so the
                    // trace shows in the world.
                    if (msg != null) for (BourgTwinsPacket.View r : msg.rows())
                        if (r.bourgId() == other) v = r;
                    if (msg != null && v != null) {
                        TownTwinsClient.showLink(bourgId, msg.pos(), v);
                        if (minecraft != null) minecraft.setScreen(null);
                    }
                }
                case B_BREAK -> {
                    long now = Util.getMillis();
                    // A second click on the same village before the deadline sends code 13 and
                    // disarms. A click on another village's break button rearms for that village
                    // instead.
                    if (confirmId == other && now <= confirmUntil) {
                        confirmId = -1;
                        TownTwinsClient.act(bourgId, (byte) 13, other, "");
                    } else {
                        confirmId = other;
                        confirmUntil = now + CONFIRM_MS;
                    }
                }
                case B_ACCEPT -> TownTwinsClient.act(bourgId, (byte) 10, other, "");
                case B_DECLINE -> TownTwinsClient.act(bourgId, (byte) 11, other, "");
                // Blocking sends the same code 11 as declining, with the text "block".
                case B_BLOCK -> TownTwinsClient.act(bourgId, (byte) 11, other, "block");
                case B_CANCEL -> TownTwinsClient.act(bourgId, (byte) 12, other, "");
                case B_PROPOSE -> TownTwinsClient.act(bourgId, (byte) 9, other, "");
                default -> {}
            }
            return true;
        }
        return super.mouseClicked(mx, my, btn);
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double dx, double dy) {
        // 15 px per scroll notch with no limit here; render clamps the value on the next frame.
        scroll -= dy * 15;
        return true;
    }

    @Override
    public boolean keyPressed(int k, int sc, int mod) {
        // 256 is the GLFW code for the Escape key.
        if (k == 256) {
            onClose();
            return true;
        }
        return super.keyPressed(k, sc, mod);
    }

    @Override
    public void onClose() {
        // Goes back to the screen given to the constructor instead of closing all screens.
        if (minecraft != null) minecraft.setScreen(back);
    }
}
