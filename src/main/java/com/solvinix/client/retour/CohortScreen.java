/*
 * Staff dashboard that shows a server-computed cohort report in three views: a weekly table, a
 * first-session funnel and drop-off bars. On init it lays out the view chips and fits the column
 * headers. It then reuses the report cached by RetourClient and asks the server for a fresh one if
 * none is cached or the cached one is over a minute old. onReport runs from init, or from
 * RetourClient when a packet arrives while this screen is open, and pre-formats every string so
 * render only draws. One ScrollBar is shared by the weeks and drop views, and its offset is reset
 * on a view change or a new report.
 */
package com.solvinix.client.retour;

import com.solvinix.api.client.RanksHud;
import com.solvinix.client.ClientRankData;
import com.solvinix.client.Hud;
import com.solvinix.client.RankKeyBindings;
import com.solvinix.client.ScrollBar;
import com.solvinix.client.Ui;
import com.solvinix.config.GradeDefinition;
import com.solvinix.network.CohortReportPacket;
import com.solvinix.network.RetourPackets;

import java.time.LocalDate;
import java.time.temporal.IsoFields;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.PacketDistributor;

/** Cohort engagement dashboard (staff page), fed by the server report. */
public class CohortScreen extends Screen {

    /**
     * Views double as chip indices 0 to 2; chip 3 is the pooled toggle, so these values must stay
     * in step with chipLabels built in init.
     */
    private static final int VIEW_WEEKS = 0, VIEW_FUNNEL = 1, VIEW_DROP = 2;
    private static final String[] VIEWS = {"Semaines", "Entonnoir", "Abandons"};
    private static final String POOLED = "Moyenne 4 semaines";

    private static final int ROW_H = 13, LABEL_W = 100, BAR_LABEL_W = 132, ICON_W = 22;

    /**
     * HEADERS and TIPS share indices with the cells built by cells(), where column c shows the
     * report value at index c - 1 and column 0 is the week label.
     */
    private static final String[] HEADERS = {
            "Semaine", "n", "> 2 min", "3 cases", "5 cases", "Toutes",
            "D1", "D7", "D30", "1re seance", "\u2192 Echoue", "Accueil 5'", "Parrain"};
    private static final String[] TIPS = {
            "Semaine d'arrivee (lundi) : premiere connexion",
            "Nombre d'arrivees (anciens comptes inclus, d'apres leurs jours de connexion)",
            "Part des nouveaux restes plus de 2 minutes actives a la premiere seance",
            "Part des cartes Premiers pas avec au moins 3 cases",
            "Part des cartes Premiers pas avec au moins 5 cases",
            "Part des cartes Premiers pas completes",
            "Revenu le lendemain de l'arrivee OU PLUS TARD (comptes assez anciens)",
            "Revenu 7 jours apres l'arrivee ou plus tard",
            "Revenu 30 jours apres l'arrivee ou plus tard",
            "Mediane des minutes actives de la premiere seance",
            "Mediane des minutes actives jusqu'au grade Echoue",
            "Part des nouveaux accueillis (bienvenue d'une autre adresse) en moins de 5 min",
            "Part des arrivees qui ont eu un parrain"};

    /**
     * Indices match report.funnel(); the tenth entry is measured against d1Eligible instead of
     * funnel[0].
     */
    private static final String[] FUNNEL_LABELS = {
            "Connexion", "Plus de 2 min", "Bienvenue recue", "A repondu", "Geste a deux",
            "Premier tampon", "Village visite", "\u00ab Je viens \u00bb", "Grade Echoue",
            "Revenu J1+"};
    /**
     * Indices match report.boxes().
     */
    private static final String[] BOX_LABELS = {
            "Sans carte", "Cases offertes seules", "Saluer", "Qui es-tu ?", "Premier tampon",
            "Village visite", "Je viens", "Capitale", "Panorama (bonus)", "Carte complete"};
    /**
     * Indices match report.sessions().
     */
    private static final String[] SESSION_LABELS = {
            "Moins de 2 min", "2 a 10 min", "10 a 30 min", "30 min a 1 h", "1 a 2 h", "2 h et plus"};

    private int view = VIEW_WEEKS;
    private boolean pooled = false;
    private final ScrollBar bar = new ScrollBar();
    private CohortReportPacket report;
    /**
     * Each entry holds the chip's x at [0] and y at [1], as read by render.
     */
    private int[][] chipLayout = new int[0][];
    private String[] chipLabels = VIEWS;
    private int contentY;
    private int ticks;

    // Pre-rendered row cells (strings), recomputed when the report arrives.
    private String[][] cellsWeek = new String[0][];
    private String[][] cellsPool = new String[0][];
    /**
     * True for rows with fewer than 10 arrivals (values[0] or pooled[0]), which render draws in
     * dark text.
     */
    private boolean[] greyWeek = new boolean[0];
    private boolean[] greyPool = new boolean[0];
    private String[] funnelText = new String[0];
    /**
     * Kept at least 1 so funnel bar scaling never divides by zero.
     */
    private int funnelMax = 1;
    private final List<String> dropLabels = new ArrayList<>();
    private final List<String> dropValues = new ArrayList<>();
    private final List<Integer> dropCounts = new ArrayList<>();
    /**
     * Parallel to the other drop lists: 0 means grade, 1 notebook box and 2 session length; it
     * indexes DROP_TITLES.
     */
    private final List<Integer> dropSection = new ArrayList<>();
    private int dropMax = 1;
    private String counts = "";
    private String status = "";
    private String funnelHint = "";
    private String dropHint = "";
    private String[] headerFit = HEADERS;

    public CohortScreen() {
        super(Component.literal("Cohortes"));
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public void renderBackground(GuiGraphics g, int mx, int my, float pt) {
    }

    @Override
    protected void init() {
        super.init();
        int top = RanksHud.contentTop(this, RetourClient.COHORT_LABEL);
        // The chip row and the refresh button share this y, which mouseClicked also uses for the
        // refresh hit box.
        contentY = top + 27;
        chipLabels = new String[]{VIEWS[0], VIEWS[1], VIEWS[2], POOLED};
        chipLayout = Ui.layoutChips(font, chipLabels, Hud.innerLeft(this), contentY,
                refreshX() - 4);
        int w = Hud.innerWidth(this);
        int cw = colW(w);
        headerFit = new String[HEADERS.length];
        for (int c = 0; c < HEADERS.length; c++) {
            // Column 0 has the wider label column and is never shortened; the others are cut to
            // the column width minus 3 px.
            headerFit[c] = c == 0 ? HEADERS[0] : Ui.ellipsize(font, HEADERS[c], cw - 3);
        }
        funnelHint = Ui.ellipsize(font, "Premiere seance des arrivees des "
                + 12 + " dernieres semaines (comptes suivis depuis"
                + " leur arrivee)", w);
        CohortReportPacket r = RetourClient.cohorts();
        if (r != null) {
            onReport(r);
        }
        // onReport runs first so an old report stays visible while a newer one is requested;
        // request(false) asks without forcing a recompute.
        if (r == null || System.currentTimeMillis() - r.generatedAt() > 60_000L) {
            request(false);
        }
    }

    private int refreshX() {
        return Hud.innerRight(this) - ICON_W;
    }

    private int listTop() {
        // Chips may wrap onto several rows, so the list starts below their full height plus a 6 px
        // gap.
        return contentY + Ui.chipsHeight(chipLayout, contentY) + 6;
    }

    private void request(boolean refresh) {
        PacketDistributor.sendToServer(new RetourPackets.CohortRequest(refresh));
    }

    void onReport(CohortReportPacket r) {
        this.report = r;
        // Before init the font is null and nothing can be measured; the report is still stored,
        // and init re-runs onReport with the cached copy.
        if (this.font == null) {
            return;
        }
        int n = r.rows().size();
        cellsWeek = new String[n][];
        cellsPool = new String[n][];
        greyWeek = new boolean[n];
        greyPool = new boolean[n];
        for (int i = 0; i < n; i++) {
            CohortReportPacket.Row row = r.rows().get(i);
            cellsWeek[i] = cells(row.week(), row.values());
            cellsPool[i] = cells(row.week(), row.pooled());
            greyWeek[i] = row.values()[0] < 10;
            greyPool[i] = row.pooled()[0] < 10;
        }
        int[] f = r.funnel();
        funnelMax = Math.max(1, f[0]);
        // Example: funnel[0] = 200 and funnel[3] = 50 give round(50 * 1000 / 200) = 250 permil,
        // shown as "50  ·  25 %"; for index 9 with 30 of 120 eligible it reads "30 / 120  ·  25
        // %", and a base of zero or less shows a dash.
        funnelText = new String[10];
        for (int i = 0; i < 10; i++) {
            int base = i == 9 ? r.d1Eligible() : f[0];
            funnelText[i] = f[i] + (i == 9 ? " / " + base : "") + "  \u00b7  "
                    + pct(base <= 0 ? -1 : Math.round(f[i] * 1000f / base));
        }
        buildDrop(r);
        dropHint = Ui.ellipsize(font, r.dropN() + " joueurs absents depuis "
                + 14 + " jours ou plus, arrives dans les "
                + 26 + " dernieres semaines", Hud.innerWidth(this));
        counts = r.tracked() + " suivis depuis leur arrivee \u00b7 " + r.retro()
                + " anciens comptes";
        // Set to 19 so the very next tick reaches 20 and rebuilds the status line at once.
        ticks = 19;
        bar.offset = 0;
    }

    private String[] cells(long week, int[] v) {
        String[] c = new String[HEADERS.length];
        // The week is an epoch day; epoch day 0, for example, gives "sem. 1 · 01/01".
        LocalDate d = LocalDate.ofEpochDay(week);
        c[0] = "sem. " + d.get(IsoFields.WEEK_OF_WEEK_BASED_YEAR) + " \u00b7 "
                + String.format("%02d/%02d", d.getDayOfMonth(), d.getMonthValue());
        c[1] = String.valueOf(v[0]);
        c[2] = pct(v[1]);
        c[3] = pct(v[2]);
        c[4] = pct(v[3]);
        c[5] = pct(v[4]);
        c[6] = pct(v[5]);
        c[7] = pct(v[6]);
        c[8] = pct(v[7]);
        c[9] = minutes(v[8]);
        c[10] = minutes(v[9]);
        c[11] = pct(v[10]);
        c[12] = pct(v[11]);
        return c;
    }

    private static String pct(int permil) {
        // Values are in permil: 455 becomes round(45.5) = 46, shown as "46 %". Any negative value
        // shows a dash.
        return permil < 0 ? "\u2014" : Math.round(permil / 10f) + " %";
    }

    private static String minutes(int m) {
        if (m < 0) {
            return "\u2014";
        }
        // Example: 59 gives "59 min" and 135 gives "2 h 15"; a negative value shows a dash.
        return m < 60 ? m + " min" : (m / 60) + " h " + String.format("%02d", m % 60);
    }

    private void buildDrop(CohortReportPacket r) {
        dropLabels.clear();
        dropValues.clear();
        dropCounts.clear();
        dropSection.clear();
        // Reset to 1 rather than 0 so renderDrop's bar length division stays defined when every
        // count is zero.
        dropMax = 1;
        List<GradeDefinition> grades = ClientRankData.getGrades();
        for (int i = 0; i < r.grades().length; i++) {
            if (r.grades()[i] > 0) {
                // Grade names come from the client's grade list by index, falling back to "Grade
                // i" when the report has more grades than the client knows; grades with no players
                // are skipped.
                String name = i < grades.size() ? grades.get(i).displayName() : "Grade " + i;
                addDrop(0, name, r.grades()[i], r.dropN());
            }
        }
        for (int i = 0; i < 10; i++) {
            // Boxes 3, 7 and 8 only appear when someone stopped there.
            if (i != 3 && i != 7 && i != 8 || r.boxes()[i] != 0) {
                addDrop(1, BOX_LABELS[i], r.boxes()[i], r.dropN());
            }
        }
        // All six session buckets are listed, even when empty.
        for (int i = 0; i < 6; i++) {
            addDrop(2, SESSION_LABELS[i], r.sessions()[i], r.dropN());
        }
    }

    private void addDrop(int section, String label, int count, int total) {
        dropSection.add(section);
        dropLabels.add(Ui.ellipsize(font, label, BAR_LABEL_W - 6));
        // Counts below zero are clamped to zero for the bar length and the shown number.
        dropCounts.add(Math.max(0, count));
        dropValues.add(Math.max(0, count) + "  \u00b7  "
                + pct(total <= 0 ? -1 : Math.round(count * 1000f / total)));
        dropMax = Math.max(dropMax, count);
    }

    @Override
    public void tick() {
        super.tick();
        // Runs once every 20 ticks. The age shows in seconds under a minute, otherwise in whole
        // minutes, so 125 s reads "2 min".
        if (++ticks >= 20) {
            ticks = 0;
            if (report != null) {
                // Clamped at zero in case generatedAt is ahead of the local clock.
                long s = Math.max(0L, (System.currentTimeMillis() - report.generatedAt()) / 1000L);
                status = Ui.ellipsize(font, "Calcule il y a "
                        + (s < 60 ? s + " s" : s / 60 + " min") + "  \u00b7  " + counts,
                        Hud.innerWidth(this));
            } else {
                status = "Calcul en cours...";
            }
        }
    }

    @Override
    public void render(GuiGraphics g, int mx, int my, float pt) {
        RanksHud.renderTabs(this, g, mx, my, RetourClient.COHORT_LABEL);
        int left = Hud.innerLeft(this);
        int w = Hud.innerWidth(this);
        int top = RanksHud.contentTop(this, RetourClient.COHORT_LABEL);
        Ui.pageHeaderBare(g, font, left, top, w, RetourClient.COHORT_LABEL,
                "D1/D7/D30 = revenu ce jour-la ou plus tard \u00b7 gris = moins de "
                        + 10 + " arrivees", refreshX() - 4);
        for (int i = 0; i < chipLayout.length; i++) {
            // The pooled chip is only drawn in the weeks view, matching mouseClicked, which
            // ignores it elsewhere.
            if (i == 3 && view != VIEW_WEEKS) {
                continue;
            }
            boolean sel = i == 3 ? pooled : i == view;
            Ui.chip(g, font, chipLayout[i][0], chipLayout[i][1], chipLabels[i], sel, mx, my);
        }
        String tip = null;
        // A true result from the button call only sets the tooltip; the click itself is handled in
        // mouseClicked.
        if (Ui.button(g, font, refreshX(), contentY, ICON_W, 13, "\u27f3",
                Ui.Kind.SECONDARY, mx, my)) {
            tip = "Recalculer maintenant";
        }
        // Leaves room for the status line drawn at contentBottom - 9.
        int bottom = Ui.contentBottom(this) - 11;
        if (report == null) {
            Ui.hint(g, font, left, listTop() + 4, "Calcul du rapport...");
        } else if (view == VIEW_WEEKS) {
            tip = renderWeeks(g, left, w, listTop(), bottom, mx, my, tip);
        } else if (view == VIEW_FUNNEL) {
            renderFunnel(g, left, w, listTop(), bottom);
        } else {
            renderDrop(g, left, w, listTop(), bottom, mx, my);
        }
        Ui.hint(g, font, left, Ui.contentBottom(this) - 9, status);
        // The tooltip is drawn after super.render so it sits on top, wrapped at 220 px.
        super.render(g, mx, my, pt);
        if (tip != null) {
            g.renderTooltip(font, font.split(Component.literal(tip), 220), mx, my);
        }
    }

    private static int labelW(int w) {
        return w < 480 ? 84 : LABEL_W;
    }

    private int colW(int w) {
        // Fits 12 value columns after the label column, a 6 px scrollbar and a 4 px gap. For
        // example, w = 600 gives (600 - 100 - 10) / 12 = 40, and w = 400 gives max(24, 306 / 12) =
        // 25.
        return Math.max(w < 480 ? 24 : 26, (w - labelW(w) - 6 - 4) / (HEADERS.length - 1));
    }

    private int colX(int left, int w, int c) {
        return c == 0 ? left + 2 : left + labelW(w) + (c - 1) * colW(w);
    }

    private String renderWeeks(GuiGraphics g, int left, int w, int top, int bottom,
                               int mx, int my, String tip) {
        int cw = colW(w);
        for (int c = 0; c < HEADERS.length; c++) {
            int x = colX(left, w, c);
            g.drawString(font, headerFit[c], x, top, 0xFFC9A227, false);
            if (my >= top && my < top + 10
                    && mx >= x && mx < x + (c == 0 ? labelW(w) - 4 : cw - 2)) {
                tip = TIPS[c];
            }
        }
        int rowsTop = top + 12;
        String[][] cells = pooled ? cellsPool : cellsWeek;
        boolean[] grey = pooled ? greyPool : greyWeek;
        if (cells.length == 0) {
            Ui.hint(g, font, left + 2, rowsTop + 4,
                    "Aucune arrivee sur les " + 26 + " dernieres semaines.");
            return tip;
        }
        // Rows are clipped to the list area and shifted up by the scroll offset.
        g.enableScissor(left, rowsTop, left + w, bottom);
        int y = rowsTop - bar.offset;
        for (int r = 0; r < cells.length; r++, y += ROW_H) {
            // Rows wholly above or below the visible area are skipped but still advance y.
            if (y + ROW_H < rowsTop || y > bottom) {
                continue;
            }
            // Even rows get a faint stripe that stops short of the scrollbar.
            if (r % 2 == 0) {
                g.fill(left, y - 2, left + w - 6 - 2, y + ROW_H - 2, 0x18FFFFFF);
            }
            int col = grey[r] ? Hud.TEXT_DARK : Hud.TEXT_WHITE;
            for (int c = 0; c < HEADERS.length; c++) {
                String t = cells[r][c];
                if (c > 0 && font.width(t) > cw - 2) {
                    // Compacts a value that is too wide for the column: "45 %" becomes "45%", "12
                    // min" becomes "12m" and "2 h 15" becomes "2h15".
                    t = t.replace(" %", "%").replace(" min", "m").replace(" h ", "h");
                }
                g.drawString(font, t, colX(left, w, c), y,
                        c == 0 && !grey[r] ? Hud.TEXT_GRAY : col, false);
            }
        }
        g.disableScissor();
        bar.render(g, left + w - 6, rowsTop, bottom, cells.length * ROW_H, mx, my);
        return tip;
    }

    private void renderFunnel(GuiGraphics g, int left, int w, int top, int bottom) {
        Ui.hint(g, font, left, top, funnelHint);
        int y = top + 14;
        int barX = left + BAR_LABEL_W;
        // Leaves about 110 px right of the bar for the value text, with a 40 px minimum.
        int barW = Math.max(40, w - BAR_LABEL_W - 110);
        int[] f = report.funnel();
        // The funnel does not scroll, so drawing stops at the first bar that would pass the
        // bottom.
        for (int i = 0; i < 10 && y + 12 <= bottom; i++, y += 15) {
            g.drawString(font, FUNNEL_LABELS[i], left + 4, y + 2, Hud.TEXT_GRAY, false);
            int base = i == 9 ? Math.max(1, report.d1Eligible()) : funnelMax;
            // Example: barW 200 with funnel[i] 50 of funnelMax 200 gives 50 px. The ratio is
            // capped at 1, so a count above its base fills the bar without overflowing.
            int len = Math.round(barW * Math.min(1f, f[i] / (float) base));
            g.fill(barX, y, barX + barW, y + 11, 0x40000000);
            if (len > 0) {
                g.fill(barX, y, barX + len, y + 11, i == 9 ? 0xFF4FD08A : 0xFFE05AE0);
            }
            g.drawString(font, funnelText[i], barX + barW + 6, y + 2, Hud.TEXT_WHITE, false);
        }
    }

    private static final String[] DROP_TITLES = {
            "Dernier grade", "Derniere case du carnet", "Derniere seance (minutes actives)"};

    private void renderDrop(GuiGraphics g, int left, int w, int top, int bottom, int mx, int my) {
        Ui.hint(g, font, left, top, dropHint);
        int areaTop = top + 12;
        int barX = left + BAR_LABEL_W;
        int barW = Math.max(40, w - BAR_LABEL_W - 100 - 6);
        g.enableScissor(left, areaTop, left + w, bottom);
        // Each section adds a 14 px title, and every section after the first adds a 4 px gap
        // before it.
        int y = areaTop + 2 - bar.offset;
        int section = -1;
        for (int i = 0; i < dropLabels.size(); i++) {
            if (dropSection.get(i) != section) {
                if (section >= 0) {
                    y += 4;
                }
                section = dropSection.get(i);
                // Only visible titles and rows are drawn, but y always advances, so the final y
                // gives the total content height for the scrollbar.
                if (y + 12 > areaTop && y < bottom) {
                    Ui.section(g, font, left + 2, y, w - 6 - 6, DROP_TITLES[section]);
                }
                y += 14;
            }
            if (y + 12 > areaTop && y < bottom) {
                g.drawString(font, dropLabels.get(i), left + 6, y + 2, Hud.TEXT_GRAY, false);
                // Bars share one scale across all three sections: barW 150 with count 30 and
                // dropMax 60 gives 75 px.
                int len = Math.round((float) (barW * dropCounts.get(i)) / dropMax);
                g.fill(barX, y, barX + barW, y + 10, 0x40000000);
                if (len > 0) {
                    g.fill(barX, y, barX + len, y + 10, 0xFFFF9A3C);
                }
                g.drawString(font, dropValues.get(i), barX + barW + 6, y + 2, Hud.TEXT_WHITE, false);
            }
            y += 13;
        }
        g.disableScissor();
        // Adding the offset back turns the last y into the content height measured from areaTop.
        bar.render(g, left + w - 6, areaTop, bottom, (y + bar.offset) - areaTop, mx, my);
    }

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        if (RanksHud.mouseClicked(this, mx, my, RetourClient.COHORT_LABEL)) {
            return true;
        }
        // The scrollbar is offered the click before the refresh button and chips.
        if (bar.mouseClicked(mx, my, button)) {
            return true;
        }
        if (button == 0) {
            if (mx >= refreshX() && mx <= refreshX() + ICON_W
                    && my >= contentY && my <= contentY + 13) {
                request(true);
                return true;
            }
            int chip = Ui.chipAt(chipLayout, mx, my);
            // The pooled chip only toggles in the weeks view, where it is drawn.
            if (chip == 3 && view == VIEW_WEEKS) {
                pooled = !pooled;
                return true;
            }
            if (chip >= 0 && chip < 3) {
                // The chip index is the view constant itself; the scroll resets because each view
                // has a different height.
                view = chip;
                bar.offset = 0;
                return true;
            }
        }
        return super.mouseClicked(mx, my, button);
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double sx, double sy) {
        // Every wheel event is consumed and scrolls the shared bar with a step of 26, two rows.
        bar.scroll(sy, 26);
        return true;
    }

    @Override
    public boolean mouseDragged(double mx, double my, int btn, double dx, double dy) {
        if (bar.mouseDragged(mx, my, btn)) {
            return true;
        }
        return super.mouseDragged(mx, my, btn, dx, dy);
    }

    @Override
    public boolean mouseReleased(double mx, double my, int btn) {
        if (bar.mouseReleased(btn)) {
            return true;
        }
        return super.mouseReleased(mx, my, btn);
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // The rank key moves on to the next page in the tab set instead of reaching the default
        // key handling.
        if (RankKeyBindings.matchesRankKey(keyCode, scanCode)) {
            RanksHud.openNext(RetourClient.COHORT_LABEL);
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }
}
