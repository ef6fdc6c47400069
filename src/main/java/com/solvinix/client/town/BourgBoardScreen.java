/*
 * Shows a village's notice board as a scrolling parchment page. layout() turns the current Data
 * into positioned Line and Btn entries, with coordinates relative to the page and ignoring scroll,
 * and records the total height in contentH for the scroll bar. render draws those entries shifted
 * by the bar's offset and clipped to the page, then shows the tooltip of the hovered button.
 * mouseClicked repeats the same hit test and sends the button's action and argument to the server.
 * refresh swaps the data and lays the page out again, and it relies on the page width that init
 * computes.
 */
package com.solvinix.client.town;

import com.solvinix.client.Hud;
import com.solvinix.client.ScrollBar;
import com.solvinix.client.carnet.CarnetUi;
import com.solvinix.network.town.BourgDescription;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;

/**
 * Tableau d'annonces d'un village : description, courrier a porter, rumeurs a
 * verifier, lettres du joueur et resume du jour. Les boutons envoient leur
 * action au serveur via {@link TownLetterClient#send}.
 */
public class BourgBoardScreen extends Screen {

    /** Offre de livraison a prendre. */
    record Offer(int idx, String from, String fromTrade, String toBourg,
                 String toName, String toTrade, int dist, int dir8, int reward) {}

    /** Une rumeur (lieu a verifier). */
    record Rumour(int idx, String place, int dist, int dir8, int reward, boolean taken) {}

    /** Une lettre en cours de livraison, chez le porteur. */
    record Mine(String toBourg, String toName, int dist, int dir8, boolean crumpled) {}

    /**
     * Snapshot of one board; tags is a bit set turned into text by BourgDescription.tagLine, and
     * todayGained/todayCap are shown as "+gained/cap".
     */
    record Data(int bourgId, String bourgName, List<Offer> offers, List<Rumour> rumours,
                List<Mine> mine, int todayGained, int todayCap, int delivered, int distinct,
                /** Description du village. */
                String description, int tags) {}

    /**
     * Labels indexed by dir8 from 0 to 7; dist() turns any index outside that range into an empty
     * label.
     */
    private static final String[] DIRS = { "N", "NE", "E", "SE", "S", "SO", "O", "NO" };

    /**
     * Upper bound of the page; init shrinks it on small windows so that at least 8 px stay free on
     * each side.
     */
    private static final int PAGE_W = 400, PAGE_H = 296;
    /** Couleur d'encre de la ligne d'etiquettes. */
    static final int TAG_INK = 0xFF2E5A9C;
    private final Screen back;
    /**
     * Not final because refresh replaces it with newer data.
     */
    private Data data;
    /**
     * Page rectangle in screen coordinates; Line and Btn positions are offsets from px/py.
     */
    private int px, py, pw, ph;
    /**
     * Height of everything laid out, from 0 to the final y; the scroll bar uses it to know how far
     * it can scroll.
     */
    private int contentH;
    private final ScrollBar bar = new ScrollBar();

    /** Embarque : pas de bouton "Fermer". */
    boolean embedded;

    public BourgBoardScreen(Data data, Screen back) {
        super(Component.literal("Tableau d'annonces"));
        this.bar.paper = true;
        this.data = data;
        this.back = back;
    }

    /**
     * Village id that is sent with every button action.
     */
    int bourgId() { return data.bourgId(); }

    /** Remplace les donnees et refait la mise en page. */
    void refresh(Data d) { this.data = d; layout(); }

    @Override public boolean isPauseScreen() { return false; }
    @Override public void renderBackground(GuiGraphics g, int mx, int my, float pt) {}

    /**
     * Coordinates are relative to the page origin and do not include the scroll offset.
     */
    private record Line(String text, int x, int y, int color) {}
    /**
     * action -1 closes the screen, 3 takes an offer and 4 takes a rumour; arg carries the offer or
     * rumour idx, and every button is 12 px tall.
     */
    private record Btn(String label, int x, int y, int w, int action, int arg,
                       boolean enabled, String tip) {}

    private final List<Line> lines = new ArrayList<>();
    private final List<Btn> buttons = new ArrayList<>();
    /**
     * Cleared at the start of each frame and set to the last hovered button that has a tip.
     */
    private String tip;

    @Override
    protected void init() {
        super.init();
        // Centre a l'ecran, borne a PAGE_W x PAGE_H.
        pw = Math.min(PAGE_W, width - 16);
        ph = Math.min(PAGE_H, height - 16);
        px = (width - pw) / 2;
        py = (height - ph) / 2;
        layout();
    }

    /**
     * Negative distances are clamped to 0 before formatting.
     */
    private static String dist(int d, int dir8) {
        String dir = dir8 >= 0 && dir8 < DIRS.length ? DIRS[dir8] : "";
        return CarnetUi.distance(Math.max(0, d), dir);
    }

    private static String nz(String s) { return s == null ? "" : s; }

    /**
     * Mise en page, de haut en bas : titre, description, courrier a porter,
     * rumeurs a verifier, tes lettres, puis resume du jour.
     */
    private void layout() {
        lines.clear();
        buttons.clear();
        int x = 10, w = pw - 20;
        int y = 8;
        final int ink = 0xFF3B2A1A, dim = 0xFF7A6650, title = 0xFF7A3E1A;
        // The width w - 60 leaves room on the title row for the 46 px Close button.
        lines.add(new Line(fit("Tableau d'annonces \u00b7 " + nz(data.bourgName()), w - 60), x, y, title));
        if (!embedded)
            buttons.add(new Btn("Fermer", pw - 10 - 46, y - 2, 46, -1, 0, true, null));
        y += 16;

        y = description(x, y, w);

        lines.add(new Line("Courrier a porter", x, y, title)); y += 12;
        if (data.offers().isEmpty()) { lines.add(new Line("Aucune lettre a porter pour l'instant.", x + 8, y, dim)); y += 12; }
        for (Offer o : data.offers()) {
            // Each offer takes 24 px: two text rows 10 px apart, a reward label and a button on
            // the right.
            int bw = font.width("Prendre") + 10;
            String rep = "+" + o.reward() + " rep";
            // Text width is what remains after the button, the reward label and 20 px of gaps;
            // e.g. w = 380, bw = 50 and a reward 30 px wide give 280.
            int textW = w - bw - font.width(rep) - 20;
            lines.add(new Line(fit("\u2709 " + nz(o.from()) + " (" + nz(o.fromTrade()) + ") \u2192 " + nz(o.toName())
                    + " (" + nz(o.toTrade()) + ")", textW), x + 4, y, ink));
            lines.add(new Line(fit(nz(o.toBourg()) + " \u00b7 " + dist(o.dist(), o.dir8()),
                    textW), x + 14, y + 10, dim));
            // The reward is right-aligned 6 px left of the button and set 4 px down, between the
            // two text rows.
            lines.add(new Line(rep, x + w - bw - 6 - font.width(rep), y + 4, 0xFF2F6B2A));
            buttons.add(new Btn("Prendre", x + w - bw, y + 1, bw, 3, o.idx(), true,
                    "Prends la lettre et porte-la a pied ou en monture jusqu'a " + nz(o.toName())
                    + ", a son lieu de travail."));
            y += 24;
        }
        y += 4;

        lines.add(new Line("Rumeurs a verifier", x, y, title)); y += 12;
        if (data.rumours().isEmpty()) { lines.add(new Line("Aucune rumeur pour l'instant.", x + 8, y, dim)); y += 12; }
        for (Rumour r : data.rumours()) {
            int bw = font.width("Prendre") + 10;
            int textW = w - bw - 14;
            lines.add(new Line(fit("? " + nz(r.place()), textW), x + 4, y, ink));
            lines.add(new Line(fit(dist(r.dist(), r.dir8()) + " \u00b7 +" + r.reward() + " rep",
                    textW), x + 14, y + 10, dim));
            // A rumour that is already taken keeps a disabled "Prise" button, so its tooltip still
            // explains what to do next.
            buttons.add(new Btn(r.taken() ? "Prise" : "Prendre", x + w - bw, y + 1, bw, 4,
                    r.idx(), !r.taken(), r.taken() ? "Rumeur deja prise : va voir sur place, la decouverte la verifie."
                    : "Note la rumeur : decouvre ce lieu dans ton carnet pour la verifier (+" + r.reward() + " rep)."));
            y += 24;
        }
        y += 4;

        lines.add(new Line("Tes lettres", x, y, title)); y += 12;
        if (data.mine().isEmpty()) { lines.add(new Line("Tu ne portes aucune lettre.", x + 8, y, dim)); y += 12; }
        for (Mine m : data.mine()) {
            lines.add(new Line(fit("\u2709 Pour " + nz(m.toName()) + " de " + nz(m.toBourg())
                    + (m.crumpled() ? " (froissee)" : ""), w - 8), x + 4, y, m.crumpled() ? dim : ink));
            lines.add(new Line(fit(dist(m.dist(), m.dir8()), w - 18), x + 14, y + 10, dim));
            y += 24;
        }
        y += 6;

        // Resume du jour, sur une ligne.
        lines.add(new Line(fit("Aujourd'hui : +" + data.todayGained() + "/" + data.todayCap() + " reputation \u00b7 "
                + data.delivered() + " lettres remises \u00b7 " + data.distinct() + " villages differents", w),
                x, y, dim));
        y += 14;

        // Includes the summary row, so the scroll range reaches the bottom line.
        contentH = y;
    }

    /**
     * Description du village avec ses etiquettes : etiquettes sur une ligne,
     * puis le texte sur 6 lignes au plus. Renvoie le y apres le bloc.
     */
    private int description(int x, int y, int w) {
        String tags = BourgDescription.tagLine(data.tags());
        String text = data.description() == null ? "" : data.description();
        // With neither tags nor text the block adds no height at all.
        if (tags.isEmpty() && text.isEmpty()) return y;
        if (!tags.isEmpty()) {
            lines.add(new Line(fit("\u25c6 " + tags, w), x, y, TAG_INK));
            y += 11;
        }
        int n = 0;
        // Explicit newlines split the text first, then each part is wrapped to w - 4 px; n counts
        // wrapped rows across all parts, so once six rows are placed the inner break stops each
        // following part at once.
        for (String part : text.split("\n")) {
            for (FormattedText ft : font.getSplitter().splitLines(part, w - 4, Style.EMPTY)) {
                if (n++ >= 6) break;
                lines.add(new Line(ft.getString(), x + 4, y, 0xFF3B2A1A));
                y += 10;
            }
        }
        // An 8 px gap separates the description from the next section.
        return y + 8;
    }

    /** Tronque au pixel avec "\u2026" pour ne jamais deborder de la page. */
    private String fit(String s, int w) {
        // The ellipsis width is reserved out of w; the 10 px floor keeps a few characters visible
        // even when w is very small.
        return font.width(s) <= w ? s : font.plainSubstrByWidth(s, Math.max(10, w - font.width("\u2026"))) + "\u2026";
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float pt) {
        Hud.renderPanelBackground(this, g);
        tip = null;
        CarnetUi.paper(g, px, py, px + pw, py + ph);
        // Clamped before use because contentH or the page size may have changed since the last
        // frame.
        bar.clamp();
        // The clip sits 2 px inside the page edge, so scrolled rows disappear at the border.
        g.enableScissor(px + 2, py + 2, px + pw - 2, py + ph - 2);
        int oy = py - bar.offset;

        for (Line l : lines) CarnetUi.ink(g, font, l.text(), px + l.x(), oy + l.y(), l.color());

        for (Btn b : buttons) {
            int bx = px + b.x(), by2 = oy + b.y();
            // The hover highlight also requires the mouse inside the page height, so a button
            // scrolled out of view does not light up.
            boolean hov = b.enabled() && mouseX >= bx && mouseX < bx + b.w()
                    && mouseY >= by2 && mouseY < by2 + 12 && mouseY >= py && mouseY < py + ph;
            g.fill(bx, by2, bx + b.w(), by2 + 12, 0xFF5A4630);
            g.fill(bx + 1, by2 + 1, bx + b.w() - 1, by2 + 11,
                    hov ? 0xFFFBF4E2 : (b.enabled() ? 0xFFEFE4C9 : 0xFFB8A27A));
            CarnetUi.ink(g, font, b.label(), bx + (b.w() - font.width(b.label())) / 2,
                    by2 + 2, b.enabled() ? 0xFF3B2A1A : 0xFF7A6650);
            // Unlike the highlight, this check ignores enabled and page bounds, so disabled
            // buttons still show their tip.
            if (mouseX >= bx && mouseX < bx + b.w() && mouseY >= by2 && mouseY < by2 + 12 && b.tip() != null)
                tip = b.tip();
        }

        // Clipping ends before the bar is drawn so that the bar is not cut off.
        g.disableScissor();
        bar.render(g, px + pw - 2 - 6, py + 2, py + ph - 2, contentH, mouseX, mouseY);

        super.render(g, mouseX, mouseY, pt);
        // Drawn last so the tooltip sits above the page and widgets.
        CarnetUi.tip(g, font, mouseX, mouseY, this.width, tip, null);
    }

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        // The scroll bar gets the click first, so dragging its thumb never triggers a button.
        if (bar.mouseClicked(mx, my, button)) return true;
        int oy = py - bar.offset;
        for (Btn b : buttons) {
            int bx = px + b.x(), by2 = oy + b.y();
            // Same hit box as render, including the page bounds, so clicks land only on buttons
            // that can be seen.
            if (mx < bx || mx >= bx + b.w() || my < by2 || my >= by2 + 12 || my < py || my >= py + ph) continue;
            // Close is handled locally; a click on a disabled button is consumed without sending
            // anything.
            if (b.action() < 0) { onClose(); return true; }
            // Sends the village id, action code and argument, with the fixed -1 and 0.0 values
            // passed as they are.
            if (b.enabled()) TownLetterClient.send(data.bourgId(), -1, b.action(), b.arg(), 0.0, 0.0);
            return true;
        }
        return super.mouseClicked(mx, my, button);
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double dx, double dy) {
        // Each wheel step scrolls by 16 and the event is always consumed.
        bar.scroll(dy, 16);
        return true;
    }

    @Override
    public boolean mouseDragged(double mx, double my, int button, double dx, double dy) {
        return bar.mouseDragged(mx, my, button) || super.mouseDragged(mx, my, button, dx, dy);
    }

    @Override public boolean mouseReleased(double mx, double my, int button) {
        return bar.mouseReleased(button) || super.mouseReleased(mx, my, button);
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // 256 is GLFW's Escape key code.
        if (keyCode == 256) { onClose(); return true; }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public void onClose() {
        // Returns to the previous screen only when it is a BourgScreen; otherwise all screens
        // close.
        Minecraft.getInstance().setScreen(back instanceof com.solvinix.client.town.BourgScreen ? back : null);
    }
}
