/*
 * Displays the town rules as paged notebook text in a Minecraft client screen, one page per tab.
 * page(tab) produces a list of tagged entries, some filled at call time from GrowGuide, BuildGuide
 * and DiplomacyClient; build() wraps them into Row objects for the current text width and caches
 * them by width and tab; render() draws the header, then either the tab strip or the compact
 * selector, then the visible rows clipped inside the paper with a scroll bar. Click and key
 * handlers switch pages by writing tab and the static lastTab, which every instance shares, so a
 * reopened screen resumes the same page; render() then sees the new tab through the cache key and
 * rebuilds. The rectangles used for drawing and hit testing are computed in init(), so the panel
 * flag only takes effect when init() runs.
 */
package com.solvinix.client.town;

import com.solvinix.client.Hud;
import com.solvinix.client.ScrollBar;
import com.solvinix.client.Ui;
import com.solvinix.client.carnet.CarnetUi;
import com.solvinix.client.theme.ThemeScope;
import com.solvinix.network.town.WarSlots;
import com.solvinix.town.BuildGuide;
import com.solvinix.town.GrowGuide;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;
import org.lwjgl.glfw.GLFW;

/**
 * Ecran client du guide du village : une page de regles par onglet.
 *
 * Avec {@code panel}, les onglets se replient en un selecteur
 * precedent/suivant/tout.
 */
public class BourgGuideScreen extends Screen {

    // Les onglets. 'page()' decide pour chacun quelles regles s'affichent.
    private static final String[] TABS = {
            "Zone", "Reputation", "Demandes", "Scenes", "Metiers", "Lettres", "Amities", "Rivalites", "Garnison",
            "Construire", "Grandir", "Allies", "Guerre"
    };
    /**
     * Indexes into TABS for the pages that page() routes to helper methods or named cases. Each
     * must equal the position of its label in TABS, for example TAB_BUILD 9 is "Construire". Tabs
     * 0 to 7 are matched by literal numbers or by the default branch.
     */
    static final int TAB_GARRISON = 8;
    static final int TAB_BUILD = 9;
    static final int TAB_GROW = 10;
    static final int TAB_ALLIES = 11;
    static final int TAB_WAR = 12;

    /** L'onglet se souvient entre deux ouvertures. */
    private static int lastTab;

    /**
     * Screen restored by onClose(), and handed on unchanged when the full guide is reopened from
     * the selector.
     */
    private final Screen back;
    /**
     * Starts from the static lastTab, so a fresh screen opens on the page viewed last; the
     * two-argument constructor may override it.
     */
    private int tab = lastTab;

    // Une entree de page : H titre, R regle, T tableau, I terme avec icone, G plan de build, S note.
    private record E(char kind, String text, String extra) {}

    /** Ligne prete a dessiner (mise en page derivee de l'entree). */
    private record Row(FormattedCharSequence text, int color, int indent, int gapBefore,
                       int guide, String icon) {
        /**
         * Plain text row: guide -1 means no build plan slots, and a null icon means no small item
         * is drawn before the text.
         */
        Row(FormattedCharSequence text, int color, int indent, int gapBefore) {
            this(text, color, indent, gapBefore, -1, null);
        }
        /**
         * Row tied to a build plan: a non-negative guide makes render() draw that plan's item
         * slots instead of the text.
         */
        Row(FormattedCharSequence text, int color, int indent, int gapBefore, int guide) {
            this(text, color, indent, gapBefore, guide, null);
        }
        /**
         * Plan rows are 20 pixels tall to hold the 18-pixel slots drawn one pixel down; text rows
         * take 10. build() uses this height when summing contentH and render() uses it when
         * advancing y, so the two stay in step.
         */
        int h() { return guide >= 0 ? 20 : 10; }
    }

    /**
     * Laid-out rows of the current page, cleared and refilled by build() only when its cache key
     * changes.
     */
    private final List<Row> rows = new ArrayList<>();
    /**
     * Holds the scroll offset that render() subtracts from y; build() resets it to 0 on every
     * rebuild.
     */
    private final ScrollBar bar = new ScrollBar();
    /**
     * tabsBottom is the lower edge of the tab strip or selector. px0, py0, px1 and py1 bound the
     * paper panel; all of them are set by layoutTabs() or layoutSelector().
     */
    private int tabsBottom, px0, py0, px1, py1;
    /**
     * Cache key of build(): the wrapped text width and the tab that rows was built for, with -1
     * meaning never built. contentH is the summed row height plus an 8-pixel bottom margin and is
     * passed to the scroll bar.
     */
    private int builtW = -1, builtTab = -1, contentH;
    /**
     * One x, y, width, height rectangle per tab, filled by layoutTabs() and read by both render()
     * and mouseClicked().
     */
    private final int[][] tabRects = new int[TABS.length][4];

    /** Onglets replies en selecteur precedent/suivant/tout. */
    boolean panel;
    /**
     * Arrow glyphs drawn on the previous and next buttons of the selector.
     */
    private static final String PREV = "\u25C0", NEXT = "\u25B6";
    private static final String ALL = "Tout le guide";
    /**
     * Rectangles of the three selector buttons, filled by layoutSelector() in x, y, width, height
     * order.
     */
    private final int[] prevR = new int[4];
    private final int[] nextR = new int[4];
    private final int[] allR = new int[4];
    /**
     * Left edge and width of the slot between the two arrows where the page label is centred. The
     * width fits the widest label, so the arrows stay put when the page changes.
     */
    private int labelX, labelW;
    /** Etiquettes figees (pas une allocation par image). */
    private static final String[] PAGE_LABELS = new String[TABS.length];
    static {
        // Builds each label as the name, a middle dot, then the position and the count; for
        // example index 9 gives "Construire · 10/13", since TABS holds 13 names.
        for (int i = 0; i < TABS.length; i++) {
            PAGE_LABELS[i] = TABS[i] + " \u00B7 " + (i + 1) + "/" + TABS.length;
        }
    }

    /**
     * Leaves tab at the lastTab value set by the field initializer.
     */
    public BourgGuideScreen(Screen back) {
        super(Component.literal("Guide du village"));
        this.back = back;
    }

    /** Ouvre sur l'onglet {@code tab} s'il existe, et s'en souvient. */
    public BourgGuideScreen(Screen back, int tab) {
        this(back);
        // An index outside 0 to 12 is ignored and the screen keeps the remembered page. A valid
        // index is also stored in lastTab for later openings.
        if (tab >= 0 && tab < TABS.length) {
            lastTab = tab;
            this.tab = tab;
        }
    }

    @Override
    public boolean isPauseScreen() {
        // Returning false keeps a single-player world running behind the guide.
        return false;
    }

    /** Pas de fond assombri. */
    @Override
    public void renderBackground(GuiGraphics g, int mx, int my, float pt) {
    }

    @Override
    protected void init() {
        // Runs on opening and on every resize, when width and height hold the current size.
        super.init();
        // Recomputes the tab or selector rectangles and the paper bounds from the new size.
        layoutTabs();
        // Forces build() to re-wrap on the next frame even when the text width happens to be
        // unchanged.
        builtW = -1;
    }

    /**
     * Flows the tab buttons left to right and wraps them onto 17-pixel rows, then derives the
     * paper rectangle below them. The selector layout replaces this one when panel is set.
     */
    private void layoutTabs() {
        if (panel) {
            layoutSelector();
            return;
        }
        // Tabs start at (18, 34), below the page header drawn at y 12.
        int x = 18, y = 34;
        int right = width - 18;
        for (int i = 0; i < TABS.length; i++) {
            // Each button is its label width plus 12 pixels of padding, and 15 pixels high.
            int w = font.width(TABS[i]) + 12;
            // Wraps once the button would pass the right margin. The x > 18 test keeps at least
            // one button on each row, so an oversized label never leaves an empty row. For
            // example, with right at 182, x at 150 and w at 40, 190 exceeds 182, so the tab starts
            // a new row at (18, 51).
            if (x + w > right && x > 18) {
                x = 18;
                y += 17;
            }
            tabRects[i][0] = x;
            tabRects[i][1] = y;
            tabRects[i][2] = w;
            tabRects[i][3] = 15;
            // Leaves a 3-pixel gap between neighbouring buttons.
            x += w + 3;
        }
        // Bottom of the last row of buttons; the paper is placed 6 pixels below it.
        tabsBottom = y + 15;
        px0 = 16;
        py0 = tabsBottom + 6;
        px1 = width - 16;
        // The paper keeps 16-pixel side margins and ends 10 pixels above the bottom of the screen.
        py1 = height - 10;
    }

    /** Selecteur : « ◀ page · i/N ▶ » (la liste se replie), « Tout le guide » a cote. */
    private void layoutSelector() {
        // Uses the same top-left origin as the tab strip, so the header spacing does not change
        // between the two modes.
        int x = 18, y = 34;
        int right = width - 18;
        labelW = 0;
        // The label slot is as wide as the widest of all the labels plus 8, so it is measured over
        // every page, not only the current one.
        for (String l : PAGE_LABELS) labelW = Math.max(labelW, font.width(l) + 8);
        set(prevR, x, y, 16, 15);
        // Skips the 16-pixel previous button plus a 2-pixel gap; the next button starts 2 pixels
        // after the label slot.
        labelX = x + 18;
        set(nextR, labelX + labelW + 2, y, 16, 15);
        int aw = font.width(ALL) + 12;
        // Right-aligns the "all" button against the 18-pixel right margin.
        int ax = right - aw;
        int ay = y;
        // Sur etroit, « Tout le guide » passe sur la ligne suivante.
        if (ax < nextR[0] + 16 + 6) {
            // Taken when the right-aligned button would come within 6 pixels of the next button's
            // right edge (nextR[0] + 16). The button then starts a second row at the left margin,
            // 17 pixels down.
            ax = 18;
            ay = y + 17;
        }
        set(allR, ax, ay, aw, 15);
        // Follows the "all" button, so the paper moves down when that button wrapped.
        tabsBottom = ay + 15;
        px0 = 16;
        py0 = tabsBottom + 6;
        px1 = width - 16;
        py1 = height - 10;
    }

    /**
     * Writes a rectangle in the x, y, width, height order that every rect array here uses.
     */
    private static void set(int[] r, int x, int y, int w, int h) {
        r[0] = x;
        r[1] = y;
        r[2] = w;
        r[3] = h;
    }

    /**
     * Hit test that includes the left and top edges and excludes the right and bottom ones, the
     * same rule as the tab-strip test in mouseClicked().
     */
    private static boolean in(int[] r, double mx, double my) {
        return mx >= r[0] && mx < r[0] + r[2] && my >= r[1] && my < r[1] + r[3];
    }

    /** Compose les lignes de l'onglet courant a la largeur actuelle (en cache). */
    private void build() {
        // Text width is the paper width minus 26 pixels for the left inset and the scroll bar,
        // never below 80. For example, a 400-wide screen gives px1 - px0 = 368 and a text width of
        // 342.
        int textW = Math.max(80, px1 - px0 - 26);
        // Reuses rows when neither the width nor the tab changed, so the per-frame call from
        // render() does no work on a steady page.
        if (builtW == textW && builtTab == tab) {
            return;
        }
        builtW = textW;
        builtTab = tab;
        rows.clear();
        // A rebuilt page always opens scrolled to the top.
        bar.offset = 0;
        boolean first = true; // pas d'ecart au-dessus de la premiere entree
        // Each entry kind has its own indent, colour and gap before its first line; continuation
        // lines get a gap of 0.
        for (E e : page(tab)) {
            switch (e.kind()) {
                case 'G' -> {
                    // The entry text holds the plan id, written as a decimal string by page(); an
                    // unknown id gives null.
                    BuildGuide.Entry g = BuildGuide.get(Integer.parseInt(e.text()));
                    if (g == null) {
                        // Skips the plan without adding rows; first is still cleared after the
                        // switch, so the next entry gets its normal gap.
                        break;
                    }
                    // Plan title in the heading colour, with 8 pixels above it unless it opens the
                    // page.
                    add(g.title(), 0xFF7A3E1A, 0, first ? 0 : 8, textW);
                    // Empty-text row that carries the plan id, so render() draws the plan's block
                    // slots in a 20-pixel row at this point.
                    rows.add(new Row(FormattedCharSequence.EMPTY, 0, 10, 2, g.id()));
                    // Les blocs demandes sur une ligne, puis la premiere astuce.
                    StringBuilder sb = new StringBuilder("Il faut : ");
                    // Joins the words of every needed block with commas after "Il faut : ".
                    for (int i = 0; i < g.needs().size(); i++) {
                        sb.append(i == 0 ? "" : ", ").append(g.needs().get(i).words());
                    }
                    // Indented by 10 pixels, so it is wrapped 10 pixels narrower to keep the same
                    // right edge.
                    add(sb.toString(), 0xFF3B2A1A, 10, 1, textW - 10);
                    // Shows only the first tip; a plan with no tips gets no tip line.
                    if (!g.tips().isEmpty()) {
                        add("\u2022 " + g.tips().get(0), 0xFF7A6650, 10, 1, textW - 10);
                    }
                }
                // Headings use the same colour and 8-pixel gap rule as plan titles.
                case 'H' -> add(e.text(), 0xFF7A3E1A, 0, first ? 0 : 8, textW);
                // Terme avec son icone devant la premiere ligne.
                case 'I' -> {
                    // Wrapped 24 pixels narrower because the text is indented 24, leaving room for
                    // the scaled icon drawn at px0 + 18.
                    List<FormattedCharSequence> lines =
                            font.split(Component.literal(e.text()), textW - 24);
                    for (int i = 0; i < lines.size(); i++) {
                        // Only the first line carries the icon key from extra and a 4-pixel gap;
                        // later lines have neither.
                        rows.add(new Row(lines.get(i), 0xFF3B2A1A, 24, i == 0 ? 4 : 0,
                                -1, i == 0 ? e.extra() : null));
                    }
                }
                // Rules start 3 pixels below the previous entry and are indented 10, with
                // continuation lines kept tight.
                case 'R' -> {
                    List<FormattedCharSequence> lines =
                            font.split(Component.literal(e.text()), textW - 10);
                    for (int i = 0; i < lines.size(); i++) {
                        rows.add(new Row(lines.get(i), 0xFF3B2A1A, 10, i == 0 ? 3 : 0));
                    }
                }
                case 'T' -> {
                    // Tableau : emplacement d'abord, metier ensuite.
                    String s = e.text() + "  \u2192  " + e.extra();
                    List<FormattedCharSequence> lines =
                            font.split(Component.literal(s), textW - 10);
                    for (int i = 0; i < lines.size(); i++) {
                        // The first line sits at indent 10 and wrapped lines hang at 22, so a long
                        // block name still reads as one table row.
                        rows.add(new Row(lines.get(i), 0xFF3B2A1A, i == 0 ? 10 : 22, i == 0 ? 2 : 0));
                    }
                }
                // Notes made by soon(), and any other kind, wrap in the muted colour at indent 10
                // with a 3-pixel gap.
                default -> add(e.text(), 0xFF7A6650, 10, 3, textW - 10);
            }
            // From here on, headings and plan titles get their 8-pixel gap.
            first = false;
        }
        int h = 0;
        for (Row r : rows) {
            // Total height is each row's height plus its gap, the same steps render() takes. For
            // example, a heading (10) followed by one single-line rule (3 + 10) sums to 23.
            h += r.h() + r.gapBefore();
        }
        // Adds 8 pixels of bottom margin, so the example above gives a contentH of 31.
        contentH = h + 8;
    }

    private void add(String s, int color, int indent, int gap, int w) {
        // Splits to the given width and applies the gap only before the first line, so a wrapped
        // paragraph stays tight.
        List<FormattedCharSequence> lines = font.split(Component.literal(s), w);
        for (int i = 0; i < lines.size(); i++) {
            rows.add(new Row(lines.get(i), color, indent, i == 0 ? gap : 0));
        }
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float pt) {
        // Draws the background first, then the header, then the tabs or selector, then the paper
        // and its rows on top.
        Hud.renderPanelBackground(this, g);
        // The label and width must match the hit area computed in mouseClicked(), which rebuilds
        // them the same way.
        String backL = "\u25C0 Retour";
        int bw = font.width(backL) + 14;
        // The subtitle area stops where the back button begins.
        Ui.pageHeaderBare(g, font, 14, 12, width - 28, title.getString(),
                "toutes les regles, une phrase chacune", width - 16 - bw);
        Ui.headerButton(g, font, width - 16 - bw, 12, bw, backL, Ui.Kind.SECONDARY, mouseX, mouseY);

        if (panel) {
            renderSelector(g, mouseX, mouseY);
        } else {
            for (int i = 0; i < TABS.length; i++) {
                int[] r = tabRects[i];
                // The current page is drawn as the primary button and the others as secondary.
                Ui.button(g, font, r[0], r[1], r[2], r[3], TABS[i],
                        i == tab ? Ui.Kind.PRIMARY : Ui.Kind.SECONDARY, mouseX, mouseY);
            }
        }

        // Rows are brought up to date right before drawing, so a tab change from a click or a key
        // shows on the next frame.
        build();
        CarnetUi.paper(g, px0, py0, px1, py1); // le papier du carnet
        // Rows sit 6 pixels inside the paper at the top and the bottom.
        int top = py0 + 6, bottom = py1 - 6;
        // Clips drawing to the paper, so rows scrolled past either edge are cut off instead of
        // being drawn over the tabs.
        g.enableScissor(px0 + 2, top, px1 - 2, bottom);
        // Scrolling shifts the whole column up by the bar offset.
        int y = top - bar.offset;
        for (Row r : rows) {
            // The gap is added before the visibility test, matching how contentH counts it.
            y += r.gapBefore();
            // Only rows that overlap the visible band are drawn, but every row still advances y,
            // so positions stay correct for any offset.
            if (y + r.h() >= top && y <= bottom) {
                if (r.guide() >= 0) {
                    // Plan slots are drawn one pixel below the row top, inside the row's 20-pixel
                    // height.
                    icons(g, BuildGuide.get(r.guide()), px0 + 8 + r.indent(), y + 1);
                } else {
                    ink(g, r.text(), px0 + 8 + r.indent(), y, r.color());
                }
                // Icon rows also draw their text. The icon sits at the fixed x of px0 + 18, inside
                // the 24-pixel indent and ahead of the text, which starts at px0 + 32.
                if (r.icon() != null) {
                    // L'icone s'aligne devant le terme.
                    smallIcon(g, RegisterGuide.icon(r.icon()), px0 + 18, y - 1);
                }
            }
            // Advances past the row whether or not it was drawn.
            y += r.h();
        }
        // Ends the clip so the scroll bar and anything drawn later are not cut.
        g.disableScissor();
        // The bar sits 10 pixels inside the right edge of the paper and is sized from contentH
        // against the top-to-bottom band.
        bar.render(g, px1 - 10, top, bottom, contentH, mouseX, mouseY);

        // Called last, so anything the base screen draws lands on top of the guide.
        super.render(g, mouseX, mouseY, pt);
    }

    /** Selecteur : page precedente, page suivante, tout le guide. */
    private void renderSelector(GuiGraphics g, int mouseX, int mouseY) {
        Ui.button(g, font, prevR[0], prevR[1], prevR[2], prevR[3], PREV, Ui.Kind.SECONDARY, mouseX, mouseY);
        Ui.button(g, font, nextR[0], nextR[1], nextR[2], nextR[3], NEXT, Ui.Kind.SECONDARY, mouseX, mouseY);
        // Looked up from the prebuilt array, so no label string is built per frame.
        String l = PAGE_LABELS[tab];
        // Centred in the label slot; the 4-pixel drop lines it up with the 15-pixel arrow buttons.
        g.drawString(font, l, labelX + (labelW - font.width(l)) / 2, prevR[1] + 4,
                Hud.TEXT_WHITE, false);
        Ui.button(g, font, allR[0], allR[1], allR[2], allR[3], ALL, Ui.Kind.SECONDARY, mouseX, mouseY);
    }

    /** Les cases d'un plan de build a la suite (avec la quantite en petit). */
    private void icons(GuiGraphics g, BuildGuide.Entry entry, int x, int y) {
        // A plan id that no longer resolves draws nothing.
        if (entry == null) return;
        // Stack i is paired with need i of the plan, whose count is read below.
        net.minecraft.world.item.ItemStack[] stacks = RegisterGuide.icons(entry);
        for (int i = 0; i < stacks.length; i++) {
            // Slots are 18 pixels wide on a 20-pixel stride.
            int cx = x + i * 20;
            // Stops before a slot would pass px1 - 14, which keeps the scroll bar area free; any
            // further needs are then not shown.
            if (cx + 18 > px1 - 14) break;
            // Fond de la case
            g.fill(cx, y, cx + 18 - 1, y + 18 - 1, 0xFFE9DCBC);
            if (!stacks[i].isEmpty()) {
                // The item is drawn one pixel inside its slot.
                g.renderItem(stacks[i], cx + 1, y + 1);
                int n = entry.needs().get(i).count();
                // A count of 1 is omitted, and larger counts are passed as the decoration text;
                // for example a need of 12 shows "12" on the slot.
                if (n > 1) {
                    g.renderItemDecorations(font, stacks[i], cx + 1, y + 1, Integer.toString(n));
                }
            }
        }
    }

    /** Petite icone (echelle 0,625) devant un terme. */
    private static void smallIcon(GuiGraphics g, net.minecraft.world.item.ItemStack stack, int x, int y) {
        // Null or empty stacks draw nothing.
        if (stack == null || stack.isEmpty()) return;
        // The pose is pushed and popped around the scale, so the shrink does not affect later
        // drawing.
        g.pose().pushPose();
        g.pose().translate(x, y, 0);
        // A 16-pixel item drawn at a scale of 0.625 becomes 10 pixels, the height of one text row.
        g.pose().scale(0.625f, 0.625f, 1f);
        g.renderItem(stack, 0, 0);
        g.pose().popPose();
    }

    /** Texte a l'encre sur le carnet, hors theme. */
    private void ink(GuiGraphics g, FormattedCharSequence line, int x, int y, int color) {
        // The raw mode of ThemeScope wraps only this one draw call and is turned off again right
        // after, so it never carries over into other drawing.
        com.solvinix.client.theme.ThemeScope.raw(true);
        g.drawString(font, line, x, y, color, false);
        com.solvinix.client.theme.ThemeScope.raw(false);
    }

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        // Rebuilds the back-button geometry exactly as render() does; the two must be changed
        // together.
        String backL = "\u25C0 Retour";
        int bw = font.width(backL) + 14;
        // Uses inclusive bounds on all sides, covering 12 to 26 vertically.
        if (mx >= width - 16 - bw && mx <= width - 16 && my >= 12 && my <= 26) {
            onClose();
            return true;
        }
        // In selector mode the tab-strip rectangles are not tested, because layoutTabs() does not
        // refresh them in that mode.
        if (panel) {
            if (in(prevR, mx, my)) {
                // Adding TABS.length - 1 instead of subtracting 1 keeps the value non-negative, so
                // the first page wraps to the last: (0 + 12) % 13 = 12.
                tab = lastTab = (tab + TABS.length - 1) % TABS.length;
                return true;
            }
            if (in(nextR, mx, my)) {
                // The last page wraps to the first: (12 + 1) % 13 = 0.
                tab = lastTab = (tab + 1) % TABS.length;
                return true;
            }
            if (in(allR, mx, my)) {
                // Le guide complet, sur l'onglet courant.
                Minecraft.getInstance().setScreen(new BourgGuideScreen(back, tab));
                return true;
            }
        } else {
            // In the full tab strip, the first rectangle that contains the point wins.
            for (int i = 0; i < TABS.length; i++) {
                int[] r = tabRects[i];
                if (mx >= r[0] && mx < r[0] + r[2] && my >= r[1] && my < r[1] + r[3]) {
                    // Also stored in lastTab, so the choice survives closing the screen.
                    lastTab = i;
                    tab = i;
                    return true;
                }
            }
        }
        // The scroll bar is tried only after the header and tab buttons have missed.
        if (bar.mouseClicked(mx, my, button)) {
            return true;
        }
        return super.mouseClicked(mx, my, button);
    }

    @Override
    public boolean mouseDragged(double mx, double my, int button, double dx, double dy) {
        // Drags are offered to the scroll bar first; the base screen gets only the ones it does
        // not claim.
        if (bar.mouseDragged(mx, my, button)) {
            return true;
        }
        return super.mouseDragged(mx, my, button, dx, dy);
    }

    @Override
    public boolean mouseReleased(double mx, double my, int button) {
        // Releases are offered to the scroll bar first; the base screen gets only the ones it does
        // not claim.
        if (bar.mouseReleased(button)) {
            return true;
        }
        return super.mouseReleased(mx, my, button);
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double dx, double dy) {
        // Every wheel event scrolls the page with a step of 20 and is reported as handled,
        // wherever the pointer is.
        bar.scroll(dy, 20);
        return true;
    }

    /** Echap : retour, fleches : page precedente/suivante. */
    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // Escape goes back to the previous screen instead of leaving through the base-class close.
        if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
            onClose();
            return true;
        }
        // The arrow keys page through the guide in both layouts, with the same wrap-around as the
        // selector buttons.
        if (keyCode == GLFW.GLFW_KEY_LEFT) {
            tab = lastTab = (tab + TABS.length - 1) % TABS.length;
            return true;
        }
        if (keyCode == GLFW.GLFW_KEY_RIGHT) {
            tab = lastTab = (tab + 1) % TABS.length;
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public void onClose() {
        // Returns to the screen passed at construction.
        Minecraft.getInstance().setScreen(back);
    }

    // -- Contenu : sections (h), regles (r), tableau (t), notes (soon), ordre de construction --

    private static E h(String s) {
        // Heading entry, shown in the heading colour with the 8-pixel gap.
        return new E('H', s, null);
    }

    private static E r(String s) {
        // Rule entry; the bullet is added here, so every rule text starts with it.
        return new E('R', "\u2022 " + s, null);
    }

    /** Ligne « emplacement -> metier » du tableau. */
    private static E t(String block, String trade) {
        // Table entry with the block in text and the trade in extra; build() joins them with an
        // arrow.
        return new E('T', block, trade);
    }

    private static E soon(String s) {
        // Note entry of kind S, drawn by the default branch of build() in the muted colour.
        return new E('S', s, null);
    }

    /** Grandir : la page fournie par GrowGuide. */
    private static void grow(List<E> list) {
        // Adds a fixed heading and note, then one entry per row that GrowGuide.page() returns for
        // the value of RegisterGrow.last().
        list.add(h("Faire grandir mon village"));
        list.add(soon("Ton village en direct : la carte GRANDIR de l'onglet Vue, ou /village grandir."));
        for (String[] e : GrowGuide.page(RegisterGrow.last())) {
            switch (e[0]) {
                case "H" -> list.add(h(e[1]));
                case "I" -> list.add(new E('I', e[1], e[2]));
                // Any other kind is shown as a bullet rule built from element 1.
                default -> list.add(r(e[1]));
            }
        }
    }

    /** Allies - pactes d'entraide, sceau, rupture. */
    private static void allies(List<E> list) {
        // Fixed text only; nothing on this page depends on runtime data.
        list.add(h("Les pactes d'entraide"));
        list.add(r("Un pacte lie deux proprietaires amis : il faut 3 coeurs (Amis) entre vous."));
        list.add(r("Registre, onglet Relations > Allies > \u00AB Proposer un pacte \u00BB : l'autre a 7 jours pour Signer, Refuser ou repondre Plus tard."));
        list.add(r("Refuser un pacte ne coute rien ; la meme paire attend 7 jours avant de reproposer."));
        list.add(r("3 pactes au plus par proprietaire ; ils valent pour tous tes villages."));
        list.add(r("Jamais entre deux comptes d'un meme foyer, ni avec un joueur sanctionne depuis moins de 7 jours."));

        list.add(h("Ce que donne un pacte"));
        list.add(r("Ravitaillement : une fois par jour, jusqu'a 24 vivres de TON grenier vers la reserve de garnison de ton allie. Rien n'est cree."));
        list.add(r("Patrouille commune : ses gardes passent parfois en visite et saluent les tiens."));
        list.add(r("En joute, un allie present compte d'office dans le camp de son allie."));
        list.add(r("Appel aux armes : seulement pour se defendre. Si ton allie est attaque, tu es appele ; jamais pour attaquer."));
        list.add(r("Decliner un appel ne coute pas de reputation, mais l'amitie perd un coeur."));
        list.add(r("Pacte tenu 60 jours : badge \u00AB Freres d'armes \u00BB."));

        list.add(h("Le sceau"));
        list.add(r("Le sceau se renouvelle tous les 30 jours : un clic de chacun suffit (bouton Renouveler)."));
        list.add(r("Non renouvele a 37 jours, le pacte s'endort : plus d'entraide ni d'appel, rien n'est perdu, un clic le reveille."));

        list.add(h("Rompre"));
        list.add(r("\u00AB Rompre \u00BB annonce un preavis de 48 h ; le pacte tient jusque-la."));
        list.add(r("Rompre ne coute pas de reputation ; votre amitie perd un palier."));
        list.add(r("Declarer la guerre a un ancien allie moins de 7 jours apres la fin du pacte fait de toi un Parjure."));
        list.add(r("Signer un pacte : +5 reputation chacun (une fois par paire tous les 30 jours)."));
    }

    /** Guerres - banniere de guerre, declaration consentie, coffre, campagne. */
    private static void war(List<E> list) {
        list.add(h("Une guerre, seulement entre volontaires"));
        list.add(r("La paix est le reglage par defaut : tu n'as rien a faire pour rester en paix."));
        list.add(r("Pour entrer en guerre : palier Village (pas un campement ni un hameau), village de 7 jours, reputation Estime (250), 10 h de jeu."));
        list.add(r("Les villages du staff ne font jamais la guerre."));
        list.add(r("Il faut une rivalite \u00AB Rivaux \u00BB (ferveur 3) avec l'adversaire : on ne se bat qu'avec quelqu'un avec qui on a deja joue."));
        list.add(r("Jamais de guerre entre allies, ni pendant une treve."));

        list.add(h("La banniere de guerre"));
        list.add(r("Registre, onglet Relations > Guerres > \u00AB Lever la banniere \u00BB : elle s'active apres 72 h, pour tous tes villages."));
        list.add(r("La baisser prend 7 jours ; impossible pendant une declaration ou une guerre."));
        list.add(r("Sans banniere levee, personne ne peut te declarer la guerre."));

        list.add(h("Declarer"));
        list.add(r("\u00AB Declarer... \u00BB : choisis l'adversaire, un motif et l'enjeu (Honneur, ou un Coffre de guerre : la meme mise des deux cotes)."));
        list.add(r("Chaque declaration doit etre acceptee. Tu peux toujours refuser une guerre, ca ne coute rien."));
        list.add(r("Le defenseur a 48 h pour repondre : Accepter, Refuser ou Proposer une treve. Sans reponse, la declaration est declinee."));
        // DiplomacyClient.costLine() is read when page() runs, and that happens only when build()
        // rebuilds, so a changed cost appears after a tab switch, a resize or a reopening.
        list.add(r("Declarer a un cout (ici : " + DiplomacyClient.costLine()
                + "), pris tout de suite et jamais rendu, meme en cas de refus."));
        list.add(r("3 guerres declarees en 30 jours : Belliciste, plus de declaration pendant 7 jours."));

        list.add(h("Le coffre de guerre"));
        list.add(r("L'enjeu est l'Honneur, ou un coffre de guerre : un panier de 3 monnaies au plus (clefs de vote, diamants, netherite...), la meme mise des deux cotes."));
        list.add(r("Le plafond de chaque ligne depend du plus petit des deux villages : x1 Village, x2 Grand village, x3 Cite."));
        list.add(r("Le defenseur accepte la mise ou contre-propose ; 3 tours au plus, puis accepter ou refuser."));
        list.add(r("Avant chaque bataille, un camp peut relancer ; l'autre suit (la meme chose) ou decline, sans rien perdre."));
        list.add(r("Les allies appeles peuvent contribuer au coffre de leur camp ; leur part suit le sort de ce camp."));
        list.add(r("Victoire : tout le coffre moins 10 %. Paix blanche : chacun reprend sa mise moins 5 %."));
        list.add(r("Ce que le coffre te doit attend dans Relations > Guerres (ou le tableau des traites) : bouton Recuperer."));

        list.add(h("La campagne"));
        list.add(r("Une guerre est une campagne : 2 batailles gagnees l'emportent, en 14 jours au plus."));
        list.add(r("Au bout de 14 jours sans vainqueur (1-1 ou 0-0) : paix blanche, enjeux rendus."));
        // The slot rules from DiplomacyClient give the allowed days as a mask plus start and end
        // hours. The hours are multiplied by 60 because WarSlots.hm takes minutes; for example,
        // hour 18 becomes 1080.
        list.add(r("Les batailles ont lieu " + WarSlots.daysLine(DiplomacyClient.slotRules().daysMask())
                + ", de " + WarSlots.hm(
                DiplomacyClient.slotRules().startHour() * 60)
                + " a " + WarSlots.hm(
                DiplomacyClient.slotRules().endHour() * 60)
                + " (" + DiplomacyClient.zoneLabel()
                + ") ; le defenseur choisit le creneau."));
        list.add(r("Chaque bataille est fixee 48 h a l'avance au moins ; rappels la veille, 1 h, 10 min et 1 min avant."));
        list.add(r("Viens par la route : pas de teleportation vers une bataille."));

        list.add(h("La bataille"));
        list.add(r("Une bataille ne casse jamais rien : aucun bloc, aucun habitant, aucun objet hors de l'enjeu accepte."));
        list.add(r("Les soldats des garnisons se battent ; toi, tu commandes, tu portes l'etendard, tu encourages."));
        list.add(r("Perdre loyalement ne coute pas de reputation."));
        list.add(r("Les allies du defenseur sont appeles aux armes ; l'attaquant n'appelle personne."));

        list.add(h("Fin de guerre et treves"));
        list.add(r("Paix blanche d'un commun accord : enjeux rendus, treve de 3 jours, +1 coeur d'amitie."));
        list.add(r("Se rendre : l'enjeu est verse, aucune reputation perdue, treve de 7 jours."));
        list.add(r("Apres une victoire, le vaincu est protege 7 jours contre tous."));
        list.add(r("Le meme adversaire ne peut etre redeclare qu'apres 14 jours."));
        list.add(r("Le tableau public des traites (HUD > Communaute > Traites) montre les pactes, rivalites, guerres et treves de tous."));
    }

    /** Le contenu de l'onglet {@code tab}. */
    static List<E> page(int tab) {
        // Returns a fresh list on each call, filled according to the page index; within this class
        // only build() calls it.
        List<E> list = new ArrayList<>();
        switch (tab) {
            // Pages 0 to 6 are matched by their literal positions in TABS.
            case 0 -> { // Zone
                list.add(soon("Le nombre d'habitants depend du renom : voir la page Grandir."));
                list.add(h("La zone"));
                list.add(r("Rayon 16, 24, 32, 48 ou 64 blocs autour du Mat du village, seulement dans tes claims."));
                list.add(r("Les habitants marchent dehors (ciel visible), jamais sur l'eau, la lave, le feu ou les rails."));
                list.add(r("Ils sortent par les portes en bois ; sans porte, ils arrivent du bord de la zone."));
                list.add(r("Deux mats ne se chevauchent pas : leurs zones ne se touchent pas."));
                list.add(r("Hors de tes claims, le mat dort : plus personne ne sort."));
                list.add(h("Les reglages"));
                list.add(r("Registre, onglet Reglages (au mat) : rayon, habitants dehors au plus, ambiance, nom et couleurs du drapeau."));
                list.add(r("Tes mats (6 au plus) se partagent le renom de ton village."));
                list.add(r("« Voir le plan » trace 10 s les cases praticables et le bord de la zone."));
                list.add(r("Pose le mat avec une banniere en seconde main : le drapeau prend son apparence."));
                list.add(h("Ce qui les fait rentrer"));
                list.add(r("La nuit : seuls quelques-uns restent (taverne, ronde des gardes)."));
                list.add(r("La pluie : la moitie rentre, les autres mettent la capuche ; l'orage : tout le monde sauf un garde."));
                list.add(r("Un monstre a moins de 10 blocs, ou un evenement sur la place : ils rentrent ou s'effacent."));
                list.add(r("Le mode chantier (onglet Reglages, 30 min) : ils restent chez eux pendant que tu construis."));
                list.add(r("Si tu baisses les habitants dehors, ceux en trop rentrent un par un (un toutes les 10 s)."));
            }
            case 1 -> { // Reputation
                list.add(h("Gagner de la reputation au village"));
                list.add(r("Un don a un habitant : +5, pour ton premier don de la journee a chaque proprietaire."));
                list.add(r("Plafond commun « village » : +15 par jour pour les dons, lettres et rumeurs reunis."));
                list.add(r("Au-dessus de 500 de reputation, ces gains sont divises par 2."));
                list.add(r("Rien pendant 7 jours apres une sanction."));
                list.add(h("Perdre de la reputation"));
                list.add(r("Frapper un habitant d'un autre village : -10, au plus -50 par jour ; les gardes accourent et te fixent 30 s."));
                list.add(r("Dans ton propre village, frapper ne coute rien."));
                list.add(r("Sanctions : avertissement -20, mute -40, kick -60, ban temporaire -150 ; rendus si la sanction est levee."));
                list.add(r("L'inactivite ne fait jamais perdre de reputation."));
                list.add(r("Chaque gain ou perte s'affiche dans un popup avec sa raison."));
                list.add(h("Ce que les habitants en pensent"));
                list.add(r("A partir de 750 (Pilier, Legende) : le crieur t'annonce, on te salue, des enfants te suivent quelques pas."));
                list.add(r("Sous 100 : le crieur previent, on chuchote, on s'ecarte de toi et un garde te surveille."));
                list.add(r("Le proprietaire n'est jamais annonce dans son propre village."));
            }
            case 2 -> { // Demandes
                list.add(h("Les demandes"));
                list.add(r("Environ 1 habitant sur 5 dehors demande un objet (au moins 1 des 3 habitants)."));
                list.add(r("L'objet et la quantite flottent au-dessus de sa tete quand tu es a moins de 8 blocs, ou jusqu'a 16 blocs si tu le vises (3 a la fois au plus)."));
                list.add(r("Vise-le de pres pour lire « Cherche : ... » ; quand il parle, sa bulle remplace la plaque."));
                list.add(r("Une demande dure jusqu'a ce qu'elle soit remplie, ou 2 jours de jeu, puis elle change."));
                list.add(h("Donner"));
                list.add(r("Clic droit sur l'habitant avec la pile demandee en main : les objets vont dans la boite a dons."));
                list.add(r("Seuls les visiteurs donnent ; le proprietaire voit la demande en gris « pour les visiteurs »."));
                list.add(r("Donner rapporte de la reputation (onglet Reputation) et +1 renom au village."));
                list.add(r("La boite a dons garde 54 piles ; pleine, elle refuse les dons."));
                list.add(h("Recuperer"));
                list.add(r("Le proprietaire clique « Recuperer » (registre, onglet Vue, au mat) : tout va dans son inventaire, le reste tombe a ses pieds."));
            }
            case 3 -> { // Scenes
                list.add(h("Les scenes"));
                list.add(r("Les habitants jouent de petites scenes : trinquer, bras de fer, pierre-feuille-ciseaux, querelle, saute-mouton, chat perche, ronde, veillee, ivrogne, crieur hue, haie d'honneur, releve de la garde, demande, bataille de paille, la grosse prise (un pecheur sort un poisson geant devant la foule, au ponton ou a la berge)."));
                list.add(r("La premiere arrive 30 a 60 s apres toi, puis une toutes les 3 a 6 min."));
                list.add(r("Chaque scene a ses moments (jour, soir, nuit) et son ambiance ; tu ne revois pas une des 5 dernieres."));
                list.add(r("Au plus 2 scenes bruyantes a 32 blocs autour de toi."));
                list.add(r("Une scene s'arrete s'il fait orage, si un monstre approche ou si quelqu'un est frappe."));
                list.add(r("Haie d'honneur : quand le proprietaire revient apres 3 jours, et a 20, 40 et 80 habitants."));
                list.add(h("Chantier"));
                list.add(r("Chantier automatique : pas de scene a 12 blocs d'un joueur qui a pose ou casse 5 blocs en 90 s."));
                list.add(r("Mode chantier (registre, onglet Reglages) : 30 min sans habitants dehors."));
                list.add(r("L'ivrogne et la tomate du crieur peuvent etre coupes par le serveur."));
            }
            case 4 -> { // Metiers
                list.add(h("Un lieu, un metier"));
                list.add(r("Chaque lieu different fait venir un metier ; un lieu compte s'il est a 3 cases au moins d'un autre type."));
                list.add(r("Un lieu neuf est prioritaire 3 jours ; le conseil de l'ecran dit quoi construire ensuite."));
                list.add(r("Toujours la : paysans, paysannes, gardes, enfants. Dame noble a la phase 6 de ton grade."));
                list.add(h("Bloc  \u2192  metier"));
                list.add(t("Enclume, haut fourneau", "forgeron"));
                list.add(t("Tonneau", "tavernier"));
                list.add(t("Coffre (etal)", "marchand"));
                list.add(t("Pupitre", "moine"));
                list.add(t("Cloche", "crieur public (phase 2)"));
                list.add(t("Composteur, terre labouree, botte de foin", "meunier (phase 4) ; les paysans y travaillent"));
                list.add(t("Feu de camp", "chasseur (phase 3)"));
                list.add(t("Alambic", "alchimiste"));
                list.add(t("Chaudron avec des fleurs a 2 blocs", "herboriste (seul, c'est un puits)"));
                list.add(t("Jardin (4 fleurs ou pots sur 5x5)", "herboriste, fleuriste les jours de marche"));
                list.add(t("Table d'enchantement, pupitre avec 3 bibliotheques", "erudit"));
                list.add(t("Table d'enchantement avec 8 bibliotheques (tour du mage)", "mage (phase 5, sinon erudit)"));
                list.add(t("Metier a tisser", "tisserande"));
                list.add(t("Table de cartographie", "cartographe"));
                list.add(t("Table d'archerie, cible", "archer"));
                list.add(t("Fumoir", "boucher"));
                list.add(t("Four", "boulanger"));
                list.add(t("Tailleur de pierre", "macon"));
                list.add(t("Meule", "remouleur"));
                list.add(t("Table de forgeron", "armurier"));
                list.add(t("Ruche", "apiculteur"));
                list.add(t("Portillon avec 2 animaux a 6 blocs (enclos)", "berger"));
                list.add(t("Plancher en bois au bord de l'eau (ponton), ou berge d'une eau profonde ou large", "pecheur"));
                list.add(t("Machines Create visibles (presse, mixeur, meule, deployeur, crafter, moteur a vapeur, bassin, bruleur)", "ingenieur"));
                list.add(t("Gare Create (station)", "voyageurs"));
                list.add(t("Jukebox, bloc musical", "menestrel"));
                list.add(t("Etabli", "menuisier"));
                list.add(t("Poterie decoree", "potier"));
                list.add(t("Porte-armure (mannequin)", "maitre d'armes (phase 3) ; les gardes s'y entrainent"));
                list.add(t("Botte de foin avec un cheval a 8 blocs", "palefrenier"));
                list.add(t("Echafaudage", "batisseur"));
                list.add(t("Banc (escalier), puits (chaudron), etal", "lieux de pause et de marche pour tous"));
                list.add(r("Les machines Create comptent seulement si une case praticable les touche."));
                list.add(r("Aux champs, les paysans regardent la culture devant eux : ils sement ou binent la terre nue, arrosent ou desherbent les jeunes pousses, moissonnent le ble mur, arrachent carottes et patates, vident leur panier au composteur, et font des pauses (front, dos, corbeau). Les cultures ne sont jamais touchees."));
                list.add(r("Le pecheur peche assis au ponton ou debout sur la berge, ravaude ses filets, fait secher le poisson et porte son panier a l'etal (il le vend les jours de marche)."));
            }
            case 5 -> { // Lettres
                list.add(h("Porter une lettre"));
                list.add(r("Un habitant avec un \u2709 au-dessus de la tete a une lettre a confier : clic droit main vide pour la prendre, ou « Prendre » au tableau d'annonces."));
                list.add(r("La lettre est a ton nom : personne d'autre ne peut la remettre."));
                list.add(r("Porte-la a pied, a cheval ou en bateau ; le portail du Nether compte, la distance se mesure dans le monde normal."));
                list.add(r("Il faut parcourir au moins 70 % de la distance (releve toutes les 10 s) et prendre le temps du voyage."));
                list.add(r("Toute teleportation (home, tpa, warp, commande) entre la prise et la remise froisse la lettre : remise acceptee, sans reputation ni renom."));
                list.add(r("Une lettre expire au bout de 3 jours de jeu : elle devient froissee."));
                list.add(r("A ton arrivee, le destinataire sort et t'attend a son lieu de travail, sous un \u2709 dore que toi seul vois."));
                list.add(r("Clic droit sur lui avec la lettre en main pour la remettre ; introuvable, remets-la au mat ou au tableau : le crieur la remettra."));
                list.add(r("On ne porte jamais une lettre de son propre village."));
                list.add(h("Recompenses"));
                list.add(r("Lettre remise : +3 reputation (+4 au-dela de 1 000 blocs) et +1 renom aux deux villages."));
                list.add(r("Plafond commun « village » : +15 par jour pour les dons, lettres et rumeurs reunis ; moitie au-dessus de 500 ; rien 7 jours apres une sanction."));
                list.add(r("Villages differents livres : 5 = Facteur, 15 = Messager du royaume, 30 = Messager du royaume en or."));
                list.add(h("Rumeurs"));
                list.add(r("Prends une rumeur au tableau : un lieu a plus de 200 blocs que tu n'as pas encore decouvert."));
                list.add(r("Decouvre ce lieu dans ton carnet pour la verifier : +3 reputation et +1 renom au village qui t'en a parle."));
                list.add(r("Au plus 2 rumeurs actives a la fois."));
                list.add(h("Le tableau d'annonces"));
                list.add(r("Onglet Annonces du registre ; chez un autre village, son registre a aussi un onglet Annonces."));
                list.add(r("Chaque village propose au plus 2 lettres a la fois ; le crieur annonce « Du courrier attend un voyageur ! » une fois par jour."));
                list.add(h("Voyageurs et caravanes"));
                list.add(r("Un village « Ouvert aux voyageurs et au courrier » (onglet Liens du registre) recoit des voyageurs et des caravanes d'autres villages ouverts."));
                list.add(r("Ils arrivent par le bord de la zone, du cote de leur village, restent quelques minutes (marche, taverne, etal) et repartent par le meme cote."));
                list.add(r("Ils portent une echarpe aux couleurs de leur village ; parle-leur : ils disent d'ou ils viennent et peuvent t'y guider."));
                list.add(r("Une caravane : un muletier, sa mule chargee et un ou deux marchands qui dechargent et marchandent a l'etal."));
            }
            case 6 -> { // Amities
                list.add(h("Amities"));
                list.add(r("Une amitie lie deux proprietaires de villages : de 0 a 5 coeurs, visibles dans l'onglet Relations > Amis."));
                list.add(r("Paliers : 1 Connaissances (10 pts), 2 Bons voisins (30), 3 Amis (70), 4 Grands amis (140), 5 Cites soeurs (250)."));
                list.add(h("Gagner des points"));
                list.add(r("Visite du proprietaire chez l'autre : +3 par jour, apres 3 minutes en mouvement dans sa zone (voisins compris)."));
                list.add(r("Don a un habitant de l'autre village : +2 par jour."));
                list.add(r("Lettre livree entre les deux villages : +2 (+1 si un tiers la porte, jusqu'au palier 2 seulement)."));
                list.add(r("Delegation recue : +5."));
                list.add(r("Sans activite d'un des deux pendant 30 jours, l'amitie perd un palier ; elle ne descend jamais sous le palier 1 une fois gagne."));
                list.add(r("Palier 5, « Cites soeurs » : un badge pour les deux proprietaires."));
                list.add(h("Delegations"));
                list.add(r("Des 3 coeurs (Amis), le proprietaire invite une delegation depuis l'onglet Relations > Amis (bouton Inviter)."));
                list.add(r("L'autre proprietaire recoit une carte [Recevoir] / [Plus tard] (ouvre le chat pour cliquer) ; elle expire au bout de 24 h."));
                list.add(r("Accepte, la delegation vient quand son proprietaire est la : un emissaire, deux porte-etendards et des valets en livree, aux couleurs de leur village."));
                list.add(r("Le crieur l'annonce, les gardes font la haie d'honneur, reverence devant le mat, tour de la place, toast a la taverne, puis adieux."));
                list.add(r("Une delegation par paire de villages et par semaine, une par village tous les 3 jours."));
                list.add(r("Le spawn envoie aussi des delegations aux grands moments : 10 lettres recues, puis 20 et 40 habitants."));
                list.add(h("Jumelage"));
                list.add(r("Deux villages dont les zones se touchent (ecart de 16 blocs au plus) peuvent se jumeler : onglet Liens du registre, Proposer puis Accepter."));
                list.add(r("Jumeles, leurs habitants se rendent visite : ils traversent le bord commun des deux zones, vont a la taverne, aux etals, sur la place, puis rentrent par le meme chemin."));
                list.add(r("Les visites n'ont lieu que si les deux villages sont eveilles ; chacun garde ses habitants et ses reglages. Trois jumeaux au plus par village."));
                list.add(r("Tes propres mats voisins sont relies d'office. Le jumelage rend les deux proprietaires « Bons voisins » tout de suite."));
                list.add(r("Entre jumeaux, frapper un habitant ne coute pas de reputation. « Rompre » se fait d'un double clic ; une demande refusee attend 24 h."));
            }
            // Each named constant must match the position of its label in TABS, or the wrong rules
            // appear under a tab.
            case TAB_GARRISON -> { // Garnison
                list.add(h("La garnison"));
                list.add(r("Une garnison, ce sont des habitants qui deviennent soldats : au plus un sur quatre, et pas plus que tes places de caserne."));
                list.add(r("Chaque mannequin, cible, table d'archerie ou de forgeron donne 2 places de caserne (3 de chaque au plus) ; une garnison ne depasse pas 16 soldats."));
                list.add(r("Onglet Garnison du registre : lever la garnison, choisir l'effectif, les archers (2 par cible ou table d'archerie) et la consigne du jour."));
                list.add(r("Sans garnison, ton village garde sa milice de gardes, comme avant."));
                list.add(h("Nourrir"));
                list.add(r("Designe un grenier dans ton claim : coffre, tonneau ou coffre-fort, meme rempli par Create (tapis, entonnoir, train)."));
                list.add(r("Chaque jour ou le village est eveille, chaque soldat mange 3 vivres (la valeur nourrissante de l'aliment : pain 5, steak 8, carotte 3)."));
                list.add(r("Les jours ou personne n'est la ne coutent rien : un village endormi mange une seule fois a son reveil."));
                list.add(r("Ration complete : rassasies. Ration complete et 3 sortes d'aliments dans la semaine : bien nourris."));
                list.add(r("Les aliments nocifs (chair putrefiee, oeil d'araignee, poisson-globe...) sont refuses et restent dans le coffre."));
                list.add(r("Affames 2 jours de suite, un soldat part en permission ; il revient des que le grenier est rempli. Personne ne meurt, personne ne perd son grade."));
                list.add(h("Equiper"));
                list.add(r("Epees, haches, arcs, boucliers, fleches et armures dans le grenier (ou une armurerie a part) equipent tes soldats. Ils restent a toi, dans ton coffre."));
                list.add(r("Le cuir compte autant que le diamant : le materiau ne change que l'allure."));
                list.add(r("L'equipement est compte a l'appel du matin ; « Relire maintenant » le recompte (une fois par minute)."));
                list.add(h("Grades et uniforme"));
                list.add(r("Les grades se gagnent en servant, en s'entrainant et en joute : recrue, soldat (3 points), sergent (15), capitaine (40). Jamais perdus."));
                list.add(r("Motif du tabard, casque, cape des officiers, nom et cri de guerre se choisissent dans l'onglet Uniforme, aux couleurs du village."));
                list.add(r("Consignes du jour : Patrouille, Entrainement (+1 etat de service), Repos (moral +4), Parade (defile, 6 soldats au moins)."));
                list.add(h("En joute"));
                list.add(r("La ligne Garnison compte l'effectif, l'equipement, les officiers et le moral, avec un plafond : une garnison affamee vaut toujours au moins ta milice."));
            }
            // The war, allies and grow pages delegate to helpers that append to the same list.
            case TAB_WAR -> war(list);
            case TAB_ALLIES -> allies(list);
            case TAB_GROW -> grow(list);
            case TAB_BUILD -> { // Construire : les plans dans l'ordre de construction
                list.add(h("Construire : ce que le maitre d'oeuvre cherche"));
                list.add(r("Chaque demande montre ses blocs dans l'onglet Projets ; « ? » ouvre son plan, « Voir sur place » l'affiche 30 s sur le terrain ; « Faire inspecter » regarde toute la zone du village, d'ou que tu sois."));
                list.add(r("Faire inspecter : au registre ou /village inspecter (tout le village) ; /village inspecter <batiment> : celui pres de toi. /village montrer : l'objectif du moment."));
                // Adds one plan entry per id from BuildGuide.buildOrder(); the id is stored as
                // text and parsed back in build().
                for (int id : BuildGuide.buildOrder()) {
                    list.add(new E('G', Integer.toString(id), null));
                }
            }
            // Catches index 7, the rivalries page, and any other index not matched above.
            default -> { // Rivalites
                list.add(h("Rivalites"));
                list.add(r("Une rivalite est un jeu : personne n'est blesse, rien n'est perdu. Les deux proprietaires ont dit oui, et chacun peut faire la paix quand il veut."));
                list.add(r("Onglet Relations > Rivaux > « Jeter le gant » : l'autre proprietaire a 7 jours pour Accepter, Refuser, repondre Plus tard ou Ne plus me proposer."));
                list.add(r("Au plus 3 rivalites actives par proprietaire. La ferveur (Piques, Taquins, Rivaux, Grands rivaux) monte en jouant, pas en gagnant."));
                list.add(h("La grande joute"));
                list.add(r("« Lancer un defi » : choisis la date et le lieu (chez toi ou chez lui) ; le defie accepte ou propose une autre heure. La joute apparait au calendrier."));
                list.add(r("Trois epreuves parmi tir a la corde, tomates et melee du nuage, puis le duel des champions au bras de fer (2 points) : 5 points, jamais d'egalite."));
                list.add(r("Viens par la route : « Guider » oriente ta boussole vers le village hote, sans teleportation."));
                list.add(h("Vigueur"));
                list.add(r("Chaque village a une vigueur : habitants (chacun compte un peu moins), gardes, lieux d'entrainement, enfants, domicile, proprietaire present, public."));
                list.add(r("Chaque epreuve a sa cle qui compte double ; le hasard reste borne (35-65 %, duel 40-60 %) : l'outsider gagne une joute sur quatre."));
                list.add(r("Clic droit sur un porte-etendard pour choisir ton camp, puis applaudis, fais la ola ou le cri d'equipe : +1 vigueur a ton camp par supporter (max +8)."));
                list.add(h("Le Fanion"));
                list.add(r("Chaque rivalite a un Fanion, accroche au mur des trophees du dernier vainqueur d'une grande joute ; il change de mains a chaque victoire de l'autre."));
                list.add(r("Escarmouches : de petites taquineries de 2 minutes, au plus 1 par paire et par jour ; chaque proprietaire peut les couper."));
                list.add(h("La paix"));
                list.add(r("« Faire la paix » a tout moment, sans perte : la rivalite se termine, le palmares est garde, le Fanion quitte les deux murs."));
                list.add(r("Jamais de degats ni de blocage pour les joueurs, jamais sur le claim d'un autre."));
            }
        }
        // Entries come back in display order, and build() lays them out from top to bottom.
        return list;
    }
}
