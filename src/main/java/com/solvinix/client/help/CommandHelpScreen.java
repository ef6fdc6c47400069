/*
 * Displays the server-sent command tree as a filterable, scrollable help panel. The constructor
 * sorts the entries once and precomputes a search string and the category of each. Every frame,
 * render() recomputes the panel rectangle and calls layout(), which turns the current search words
 * and selected category into chip labels and positioned Item rows. layout() rebuilds only when the
 * row width, query or category changed. renderHeader and renderList write button rectangles, list
 * bounds and the hovered row into fields, and the mouse handlers read them back, so clicks act on
 * the geometry of the last drawn frame.
 */
package com.solvinix.client.help;

import com.solvinix.client.Ui;
import com.solvinix.command.help.HelpCatalog;
import com.solvinix.command.help.HelpCommand;
import com.solvinix.command.help.HelpTree;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;

/**
 * Guide interactif des commandes, cote client : on lit simplement l'arbre
 * de commandes que le serveur a deja envoye.
 *
 * Disposition : panneau centre, deux boutons "Fermer" et "Appeler un staff"
 * en haut, puis la recherche, les filtres de categorie et la liste defilante.
 * La liste demarre toujours EN DESSOUS des filtres, jamais derriere.
 *
 * Categorie et recherche sont cumulables. Quand une categorie est choisie,
 * les familles d'au moins 3 commandes (/rank, /performance...) sont groupees
 * sous un en-tete -> on voit ce qu'un groupe apporte, pas une liste a plat.
 */
public final class CommandHelpScreen extends Screen {

    // --- teinte ---------------------------------------------------------------
    private static final int WHITE     = 0xFFEEF1F6;
    /**
     * Colors are packed ARGB ints; every shade here is fully opaque except PANEL, whose alpha byte
     * below FF lets the dimmed world show faintly through the panel.
     */
    private static final int GRAY      = 0xFFAAB3C2;
    private static final int DARK      = 0xFF6E7787;
    private static final int BRASS     = 0xFFC9A227;
    private static final int BRASS_LIGHT = 0xFFE8CF7A;
    private static final int PANEL     = 0xF2101318;
    private static final int WELL      = 0xFF0B0E13;
    private static final int ROW       = 0xFF161B23;
    private static final int ROW_HOV   = 0xFF232A35;
    private static final int EDGE      = 0xFF05070A;

    // couleurs par ROLE du token de syntaxe
    private static final int C_LIT     = WHITE;      // /rank  set
    /**
     * color(Tok) picks among these per token: required arguments get C_REQ, while optional
     * literals and optional arguments both fall back to C_OPT.
     */
    private static final int C_REQ     = 0xFFFFD24A; // <utilisateur>
    private static final int C_OPT     = 0xFF8FB8FF; // [raison]
    private static final int C_CHOICE  = 0xFF7FE0A0; // (silent)
    private static final int C_EX      = 0xFF6FB7C8; // exemple

    // --- geometrie ----------------------------------------------------------
    private static final int GROUP_H = 14;
    /**
     * Scrollbar width; rowInnerWidth subtracts it too, so wrapped text is measured against the
     * same column the rows are drawn in and never runs under the bar.
     */
    private static final int SB_W    = 5;
    /**
     * Pixel height of one text line in a row, also reused as the x indent of a syntax continuation
     * line after a wrap.
     */
    private static final int LINE    = 10;
    /**
     * Explanations longer than this are cut to this many lines in the row, and the full text is
     * shown in a tooltip while the row is hovered.
     */
    private static final int MAX_TEXT_LINES = 3;

    /**
     * Screen restored by onClose; it is null when opened through open(), so closing then leaves no
     * screen open.
     */
    private final Screen parent;
    /**
     * Sorted once by HelpCatalog.ORDER and immutable; the "all" view emits a category header
     * whenever the category changes from one row to the next, so this order decides how headers
     * are grouped.
     */
    private final List<HelpTree.Entry> entries;
    /**
     * Distinct categories that own at least one entry, sorted by Category.order(); it drives the
     * chip order and the staff suffix in the header.
     */
    private final List<HelpCatalog.Category> cats = new ArrayList<>();
    /**
     * Search text per entry, computed once by HelpCommand.haystack; filtering only checks that
     * each search word is a substring of it.
     */
    private final Map<HelpTree.Entry, String> hay = new HashMap<>();

    /**
     * Stays null until init() runs, which is why setSearch, renderSearch and render test it before
     * use.
     */
    private EditBox search;
    private String query = "";
    private HelpCatalog.Category selected;     // null = toutes les categories
    /**
     * Pixel offset into the list content; handlers add or subtract freely and renderList clamps it
     * to the valid range on the next frame.
     */
    private int scroll;
    /**
     * Set when a left press lands on the scrollbar column and cleared on release; while set,
     * dragging moves the thumb and it is drawn highlighted.
     */
    private boolean dragging;
    private double grab;

    // contenu concret, regenere quand la largeur / filtre / recherche bouge
    private List<Item> items = List.of();
    /**
     * Total pixel height of all items, which is the y the next item would get; it sets the scroll
     * range and the thumb size.
     */
    private int contentH;
    /**
     * -1 never equals a real width, because rowInnerWidth returns at least 80, so this value
     * forces the next layout() to rebuild; init() resets it after a resize.
     */
    private int builtW = -1;
    private String builtQuery;
    private HelpCatalog.Category builtCat;
    /**
     * Parallel to chipCats: label i belongs to category chipCats.get(i).
     */
    private String[] chipLabels = new String[0];
    /**
     * Null until the first layout(); layout() treats null as "not built" even when width, query
     * and category match.
     */
    private int[][] chips;                     // 0 = Toutes, sinon categorie
    /**
     * Index 0 is always null for "Toutes", so chipCats.indexOf(selected) yields 0 when no category
     * is selected and a click on chip 0 clears the filter.
     */
    private final List<HelpCatalog.Category> chipCats = new ArrayList<>();
    /**
     * Entries passing both the search and the category filter, counted during the last rebuild.
     */
    private int shownCount;

    // geometrie du panneau (recalculee chaque rendu : la fenetre peut etre redim.)
    private int px1, py1, px2, py2;
    /**
     * Written by renderList; mouse and key handlers read these, so they hold the previous frame's
     * list bounds and stay zero before the first render.
     */
    private int listTop, listBottom, lx1, lx2, barX;
    /**
     * Button rectangles written by renderHeader; the close and staff buttons share closeY and a
     * height of 14.
     */
    private int closeX, closeY, closeW, staffX, staffW;

    /**
     * Row under the mouse during the last renderList, reset at each frame; it is used for the
     * click-to-chat action and the cut-text tooltip.
     */
    private Item hoveredItem;

    /**
     * One colored syntax fragment; x is a pixel offset from the row's text start and line is the
     * wrapped line index, each line being LINE pixels tall.
     */
    private record Piece(String text, int color, int line, int x) {}

    /**
     * Une entree de la liste.
     * entry == null -> c'est une ligne de GROUPE (en-tete de categorie / famille).
     */
    private record Item(HelpTree.Entry entry, String header, int headerColor,
                        List<Piece> syntax, int syntaxLines,
                        List<String> text, boolean cut,
                        String example,      // exemple d'usage, ligne dediee
                        String badge, int badgeColor, int y, int h) {}

    /**
     * The caller's list is copied and sorted by HelpCatalog.ORDER. Categories are collected
     * without duplicates in first-seen order, then sorted by their own order, and each entry's
     * search string is cached in hay.
     */
    public CommandHelpScreen(List<HelpTree.Entry> entries, Screen parent) {
        super(Component.literal("Aide des commandes"));
        this.parent = parent;
        // Sorting a fresh ArrayList leaves the caller's list in its original order.
        List<HelpTree.Entry> sorted = new ArrayList<>(entries);
        sorted.sort(HelpCatalog.ORDER);
        this.entries = List.copyOf(sorted);
        for (HelpTree.Entry e : this.entries) {
            HelpCatalog.Category c = HelpCatalog.category(e.key());
            // contains keeps cats free of duplicates; list lookup is linear, which is fine for a
            // handful of categories.
            if (!cats.contains(c)) cats.add(c);
            hay.put(e, HelpCommand.haystack(e));
        }
        // Chip order follows Category.order(), not the order in which categories first appear
        // among the sorted entries.
        cats.sort(Comparator.comparingInt(HelpCatalog.Category::order));
    }

    /** Source reelle des commandes : l'arbre envoyé par le serveur (permissions comprises). */
    public static List<HelpTree.Entry> fromConnection() {
        // No connection means no command tree, so the screen opens with an empty list and shows
        // the "no command received" message.
        ClientPacketListener c = Minecraft.getInstance().getConnection();
        if (c == null) return List.of();
        // Every node is accepted by the node filter; the HelpCatalog predicates decide which nodes
        // count as mod roots and which count as groups.
        List<HelpTree.Entry> out = new ArrayList<>(HelpTree.collect(
                c.getCommands(),
                n -> true,
                HelpCatalog::isModRoot,
                HelpCatalog::isGroup));
        out.removeIf(e -> HelpCatalog.isInternalKey(e.key())); // points d'entree serveur, pas des commandes
        return out;
    }

    /**
     * Opens with no parent, so Fermer or Escape closes to no screen.
     */
    public static void open() {
        Minecraft mc = Minecraft.getInstance();
        mc.setScreen(new CommandHelpScreen(fromConnection(), null));
    }

    /**
     * The game keeps running behind the screen.
     */
    @Override
    public boolean isPauseScreen() { return false; }

    // --- filtres ------------------------------------------------------------

    /** Pose la recherche comme si l'utilisateur l'avait tapee. */
    public void setSearch(String q) {
        // Null becomes "" so the query.equals and isEmpty checks in layout and rendering never see
        // null; the differing query also forces the next layout() to rebuild.
        query = q == null ? "" : q;
        if (search != null) search.setValue(query);
        // Resets to the top because the old offset has no meaning for the new result list.
        scroll = 0;
    }

    /** Coche une categorie (null = toutes). */
    public void selectCategory(HelpCatalog.Category c) {
        // builtCat is compared by identity in layout(), so any change of selection, including back
        // to null, triggers a rebuild.
        selected = c;
        scroll = 0;
    }

    /** Nombre de commandes encore affichees apres filtrage. */
    public int shownCount() {
        // Runs layout() first so the count matches the latest search and category even if no frame
        // was drawn since they changed.
        layout();
        return shownCount;
    }

    /** Categories proposees (au moins une commande). */
    public List<HelpCatalog.Category> categories() { return List.copyOf(cats); }

    /** Toutes les commandes connues. */
    public List<HelpTree.Entry> entries() { return entries; }

    // --- panneau ------------------------------------------------------------

    private void frame() {
        // Panel size is capped at 560 by 400, with a 6-pixel margin on each side on small windows.
        // For example, a width of 400 gives w = 388 and px1 = 6.
        int w = Math.min(width - 12, 560);
        int h = Math.min(height - 12, 400);
        px1 = (width - w) / 2;
        py1 = (height - h) / 2;
        px2 = px1 + w;
        py2 = py1 + h;
    }

    /**
     * The search bar sits 30 pixels below the panel top, under the header rule drawn at py1 + 25.
     */
    private int searchY()   { return py1 + 30; }

    @Override
    protected void init() {
        super.init();
        // frame() must run first because the edit box is positioned from px1, px2 and searchY().
        frame();
        int sy = searchY();
        // The box starts 22 pixels in, leaving room for the search glyph that renderSearch draws
        // at x1 + 4; the bar has no border of its own because renderSearch draws the frame.
        search = new EditBox(font, px1 + 22, sy + 3, px2 - px1 - 34, 10, Component.literal("Recherche"));
        search.setBordered(false);
        search.setMaxLength(60);
        search.setTextColor(WHITE);
        search.setHint(Component.literal("Rechercher une commande, un mot de l'explication..."));
        search.setValue(query);
        // query only changes, and scroll only resets, when the text really differs, so re-applying
        // the same value keeps the scroll position.
        search.setResponder(v -> { if (!v.equals(query)) { query = v; scroll = 0; } });
        addRenderableWidget(search);
        setInitialFocus(search);
        // A resize calls init() again, and this forces layout() to re-wrap rows for the new width.
        builtW = -1;
    }

    // --- modele / layout ----------------------------------------------------

    private boolean visible(HelpTree.Entry e, String[] words) {
        // Categories are compared by identity, the same objects that HelpCatalog.category returns
        // and chips hold.
        if (selected != null && HelpCatalog.category(e.key()) != selected) return false;
        String h = hay.get(e);
        // All non-empty words must appear in the entry's search string. Empty words, which come
        // from an empty query or doubled spaces, match everything, so a blank query shows the
        // whole category.
        for (String w : words) if (!w.isEmpty() && !h.contains(w)) return false;
        return true;
    }

    private void layout() {
        int rowW = rowInnerWidth();
        // Cache check: nothing is rebuilt while the row width, query and category stay the same
        // and the chips were already laid out once.
        if (rowW == builtW && query.equals(builtQuery) && selected == builtCat && chips != null) return;
        builtW = rowW;
        builtQuery = query;
        builtCat = selected;

        // The query is normalized the same way as the cached search strings are expected to be,
        // then split on single spaces into words that must all match.
        String[] words = HelpCommand.normalize(query).split(" ");
        // chiffres par categorie sur la recherche seule (la categorie filtre la liste)
        Map<HelpCatalog.Category, Integer> counts = new HashMap<>();
        // Counts use the search only, not the selected category, so each chip shows how many rows
        // choosing it would show; total feeds the "Toutes" chip.
        int total = 0;
        for (HelpTree.Entry e : entries) {
            boolean match = true;
            String h = hay.get(e);
            for (String w : words) if (!w.isEmpty() && !h.contains(w)) { match = false; break; }
            if (match) { counts.merge(HelpCatalog.category(e.key()), 1, Integer::sum); total++; }
        }
        // quand on cherche, on ne propose que les categories qui ont quelque chose a montrer
        chipCats.clear();
        chipCats.add(null); // "Toutes"
        for (HelpCatalog.Category c : cats) {
            // While a search is active, categories with no match are dropped from the chips. The
            // selected one is kept so the active filter stays visible and can still be seen as
            // chosen.
            if (!query.isBlank() && counts.getOrDefault(c, 0) <= 0 && c != selected) continue;
            chipCats.add(c);
        }
        // raccourcit les libelles (nom complet, puis premier mot, puis sans compte)
        // jusqu'a ce que les filtres tiennent sur 2 lignes au plus.
        int twoRows = 30;
        // Up to three attempts with shorter labels. For example, "Raids / Guerres (4)", then
        // "Raids (4)", then "Raids". The loop stops at the first attempt whose chip block is at
        // most 30 pixels tall, otherwise the third attempt stays in place.
        for (int pass = 0; pass < 3; pass++) {
            String[] labels = new String[chipCats.size()];
            for (int i = 0; i < labels.length; i++) {
                HelpCatalog.Category c = chipCats.get(i);
                String name = c == null ? "Toutes" : (pass == 0 ? c.label() : firstWord(c.label()));
                int n = c == null ? total : counts.getOrDefault(c, 0);
                // The final pass drops the counts to save width.
                labels[i] = pass == 2 ? name : name + " (" + n + ")";
            }
            chipLabels = labels;
            chips = Ui.layoutChips(font, chipLabels, px1 + 8, searchY() + 20, px2 - 8);
            if (Ui.chipsHeight(chips, searchY() + 20) <= twoRows) break;
        }

        List<HelpTree.Entry> shown = new ArrayList<>();
        // Unlike the counts above, this also applies the category filter; these are the rows
        // actually shown.
        for (HelpTree.Entry e : entries) if (visible(e, words)) shown.add(e);
        shownCount = shown.size();

        List<Item> out = new ArrayList<>();
        int y = 0;

        // "All" view: a category header is emitted whenever the category differs from the previous
        // row, so each run of same-category entries gets one header.
        if (selected == null) {
            // vue "Toutes" : classees par categorie
            HelpCatalog.Category last = null;
            for (HelpTree.Entry e : shown) {
                HelpCatalog.Category c = HelpCatalog.category(e.key());
                if (c != last) {
                    out.add(header(c.label().toUpperCase(Locale.ROOT), c.color(), y));
                    y += GROUP_H;
                    last = c;
                }
                // A category badge is added to the row only while search text is present, since
                // results from several categories are then mixed.
                Item it = row(e, y, rowW, query.isEmpty() ? null : c);
                out.add(it);
                y += it.h();
            }
        } else {
            // categorie choisie -> groupes par famille. On ne garde des en-tetes
            // QUE pour les familles (>= 3 feuilles) : sinon autant laisser a plat.
            // Les groupes viennent apres les commandes isolees.
            Map<String, Integer> fam = new HashMap<>();
            // Records, per family, the index of its first shown entry, to keep families in their
            // original relative order.
            Map<String, Integer> first = new HashMap<>();
            for (int i = 0; i < shown.size(); i++) {
                String f = HelpCatalog.family(shown.get(i).key());
                fam.merge(f, 1, Integer::sum);
                first.putIfAbsent(f, i);
            }
            List<HelpTree.Entry> ordered = new ArrayList<>(shown);
            // Families with fewer than 3 entries sort first (key 0), then large families (key 1),
            // each by first appearance; List.sort is stable, so entries keep their order inside a
            // family. For example, families a(1), b(3), c(2) give a, c, then the three b rows.
            ordered.sort(Comparator
                    .comparingInt((HelpTree.Entry e) -> fam.get(HelpCatalog.family(e.key())) >= 3 ? 1 : 0)
                    .thenComparingInt(e -> first.get(HelpCatalog.family(e.key()))));
            String lastFam = null;
            for (HelpTree.Entry e : ordered) {
                String f = HelpCatalog.family(e.key());
                // Only families with at least 3 shown entries get a "/family" header. The sort
                // makes each large family contiguous, so each gets exactly one header.
                if (fam.get(f) >= 3 && !f.equals(lastFam)) {
                    out.add(header("/" + f, selected.color(), y));
                    y += GROUP_H;
                    lastFam = f;
                }
                // No badge here: every row already belongs to the selected category.
                Item it = row(e, y, rowW, null);
                out.add(it);
                y += it.h();
            }
        }

        // The list and its height are replaced together, so render always sees a matching pair.
        items = out;
        contentH = y;
    }

    /** "Raids / Guerres" -> "Raids"  (libelles des filtres en mode repli). */
    private static String firstWord(String label) {
        // Without a space, the whole label is kept.
        int sp = label.indexOf(' ');
        return sp < 0 ? label : label.substring(0, sp);
    }

    private Item header(String label, int color, int y) {
        // A null entry marks a header item; it has no syntax, text or badge and is always GROUP_H
        // tall.
        return new Item(null, label, color, List.of(), 0, List.of(), false, "", "", 0, y, GROUP_H);
    }

    /**
     * Mirrors renderList's geometry: the row spans lx + 3 to rx - 3 - SB_W - 2, minus 12 for the
     * 8-pixel text indent and a 4-pixel right margin. For example, a 560-pixel panel gives 535 -
     * 12 = 523; the result never drops below 80.
     */
    private int rowInnerWidth() {
        int lx = px1 + 6;
        int rx = px2 - 6;
        int x1 = lx + 3;
        int x2 = rx - 3 - SB_W - 2;
        return Math.max(80, x2 - x1 - 12);
    }

    /**
     * Lays out one command row: colored syntax pieces with wrapping, explanation lines cut to
     * MAX_TEXT_LINES, and an optional example line, then computes the row height from those line
     * counts.
     */
    private Item row(HelpTree.Entry e, int y, int w, HelpCatalog.Category badgeCat) {
        String badge = badgeCat == null ? "" : badgeCat.label();
        int badgeW = badge.isEmpty() ? 0 : font.width(badge) + 8;

        List<Piece> pieces = new ArrayList<>();
        int line = 0;
        int x = 0;
        // Syntax wrapping leaves room on the right for the badge, plus 8 pixels of padding when
        // there is one.
        int maxX = w - badgeW;

        for (List<HelpTree.Tok> syn : e.syntaxes()) {
            // Every syntax after the first starts on a fresh line.
            if (x > 0) { line++; x = 0; }
            String slash = "/";
            pieces.add(new Piece(slash, C_LIT, line, x));
            x += font.width(slash);
            for (int i = 0; i < syn.size(); i++) {
                HelpTree.Tok t = syn.get(i);
                String s = HelpTree.display(t);
                int tw = font.width(s);
                if (i > 0) {
                    int sp = font.width(" ");
                    // A token that would overflow goes to a new line indented by LINE pixels. The
                    // x > 0 guard keeps a token wider than the row from wrapping endlessly onto
                    // empty lines.
                    if (x + sp + tw > maxX && x > 0) { line++; x = LINE; }
                    else x += sp;
                }
                pieces.add(new Piece(s, color(t), line, x));
                x += tw;
            }
            // Alias rows append the target command in dark gray after each syntax, wrapping the
            // same way when it does not fit.
            if (e.aliasOf() != null) {
                String a = "  = " + e.aliasOf();
                if (x + font.width(a) > maxX) { line++; x = LINE; }
                pieces.add(new Piece(a, DARK, line, x));
                x += font.width(a);
            }
        }
        // line is the zero-based index of the last syntax line, so one more gives the count.
        int syntaxLines = line + 1;

        String txt = e.aliasOf() != null ? HelpCatalog.aliasText(e.key(), e.aliasOf()) : HelpCatalog.text(e.key());
        List<String> wrapped = wrap(txt, w);
        // Text over 3 lines keeps its first 3. The last one gets " ..." and is ellipsized back
        // into the width, and cut = true makes hovering show the full text as a tooltip.
        boolean cut = wrapped.size() > MAX_TEXT_LINES;
        if (cut) {
            wrapped = new ArrayList<>(wrapped.subList(0, MAX_TEXT_LINES));
            wrapped.set(MAX_TEXT_LINES - 1, Ui.ellipsize(font, wrapped.get(MAX_TEXT_LINES - 1) + " ...", w));
        }
        // exemple d'usage concret, sur sa propre ligne, jamais dans l'explication
        String ex = HelpCatalog.example(e.key());
        String exLine = ex.isEmpty() ? "" : Ui.ellipsize(font, "Ex. : " + ex, w);
        // Row height is 4 pixels of top padding plus 10 per syntax, text and example line, plus 3
        // at the bottom. For example, 1 syntax line, 2 text lines and an example give 4 + 10 + 20
        // + 10 + 3 = 47.
        int h = 4 + syntaxLines * LINE + wrapped.size() * LINE + (exLine.isEmpty() ? 0 : LINE) + 3;
        return new Item(e, null, 0, pieces, syntaxLines, wrapped, cut, exLine, badge,
                badgeCat == null ? 0 : badgeCat.color(), y, h);
    }

    /**
     * Choices and MORE ignore optional(): choices always use C_CHOICE and MORE is drawn dark.
     */
    private static int color(HelpTree.Tok t)  {
        return switch (t.kind()) {
            case LITERAL -> t.optional() ? C_OPT : C_LIT;
            case ARG     -> t.optional() ? C_OPT : C_REQ;
            case CHOICE  -> C_CHOICE;
            case MORE    -> DARK;
        };
    }

    /**
     * Greedy word wrap on single spaces. A word wider than w is kept whole on its own line, and an
     * empty string yields no lines at all.
     */
    private List<String> wrap(String s, int w) {
        List<String> out = new ArrayList<>();
        StringBuilder line = new StringBuilder();
        for (String word : s.split(" ")) {
            String t = line.isEmpty() ? word : line + " " + word;
            if (font.width(t) > w && !line.isEmpty()) {
                out.add(line.toString());
                line.setLength(0);
                line.append(word);
            } else {
                line.setLength(0);
                line.append(t);
            }
        }
        if (!line.isEmpty()) out.add(line.toString());
        return out;
    }

    // --- rendu --------------------------------------------------------------

    @Override
    public void renderBackground(GuiGraphics g, int mx, int my, float pt) {
        // Replaces the default background with a flat translucent black overlay.
        g.fill(0, 0, width, height, 0x90000000);
    }

    @Override
    public void render(GuiGraphics g, int mx, int my, float pt) {
        // frame() and layout() run every frame so a resize takes effect immediately; layout()
        // returns early when nothing it depends on changed.
        frame();
        layout();
        renderBackground(g, mx, my, pt);

        // panneau centre
        g.fill(px1 - 1, py1 - 1, px2 + 1, py2 + 1, 0xFF5A4A14);
        // The 1-pixel border drawn just before comes first, so the panel fill leaves only the
        // outer edge showing.
        g.fill(px1, py1, px2, py2, PANEL);
        // filet cuivre en tete de fenetre
        g.fill(px1, py1, px2, py1 + 1, BRASS);

        // Must run before any click, since it writes the button rectangles that mouseClicked
        // tests.
        renderHeader(g, mx, my);

        // barre de recherche
        renderSearch(g);

        // filtres de categorie
        Ui.chips(g, font, chips, chipLabels, chipCats.indexOf(selected), mx, my);

        // la liste demarre SOUS les filtres : jamais dessous
        int top = searchY() + 20 + Ui.chipsHeight(chips, searchY() + 20) + 5;
        // The list top is derived from the chip block height, so when the chips wrap to two rows
        // the list moves down instead of sliding under them.
        renderList(g, top, mx, my);

        // aide, sous la liste
        String hint = "<obligatoire>  [optionnel]  (choix)   ·   Clic : l'ecrire dans le chat   ·   Echap : fermer";
        // The hint is ellipsized to the panel width so it never spills past the edges.
        String h = Ui.ellipsize(font, hint, px2 - px1 - 12);
        g.drawString(font, h, (px1 + px2) / 2 - font.width(h) / 2, py2 - 11, DARK, false);

        // super.render is not called here, so the search box is drawn explicitly, on top of the
        // panel.
        if (search != null) search.render(g, mx, my, pt);

        // tooltip : APRES les widgets, sinon la barre de recherche le masque
        if (hoveredItem != null && hoveredItem.cut()) tooltip(g, hoveredItem, mx, my);
    }

    /** Titre + boutons Fermer / Appeler un staff, sur le haut du panneau. */
    private void renderHeader(GuiGraphics g, int mx, int my) {
        // Buttons are placed from the right edge first; the title then uses whatever room is left
        // on the left.
        int x = px1 + 8;
        int y = py1 + 6;

        // boutons, ancres a droite
        closeW = font.width("Fermer") + 16;
        // Fermer hugs the right edge with an 8-pixel margin.
        closeX = px2 - 8 - closeW;
        closeY = y;
        Ui.button(g, font, closeX, closeY, closeW, 14, "Fermer", Ui.Kind.SECONDARY, mx, my);

        staffW = font.width("Appeler un staff") + 16;
        // The staff button sits 6 pixels left of Fermer.
        staffX = closeX - 6 - staffW;
        Ui.button(g, font, staffX, closeY, staffW, 14, "Appeler un staff", Ui.Kind.PRIMARY, mx, my);

        // titre GRAND : c'est le nom de la fenetre, pas une legende
        String title = "Aide des commandes";
        // Horizontal space between the title start and the staff button, minus a 6-pixel gap.
        int room = staffX - 6 - x;
        // The title is scaled to 1.5 only when the scaled width still fits, otherwise it is drawn
        // at normal size, 2 pixels lower.
        boolean big = font.width(title) * 1.5f <= room;
        if (big) {
            g.pose().pushPose();
            g.pose().translate(x, y, 0);
            g.pose().scale(1.5f, 1.5f, 1f);
            g.drawString(font, title, 0, 0, BRASS_LIGHT, true);
            g.pose().popPose();
        } else {
            g.drawString(font, title, x, y + 2, BRASS_LIGHT, true);
        }
        // le compte n'apparait que s'il tient a cote du titre : sinon il sort du panneau
        int tw = (int) (font.width(title) * (big ? 1.5f : 1f));
        // The staff suffix appears when at least one listed category is a staff category.
        String sub = entries.size() + " commandes pour toi"
                + (cats.stream().anyMatch(HelpCatalog.Category::staff) ? " (staff compris)" : "");
        // Drawn only when it ends before the staff button, so a narrow window hides it instead of
        // letting it overlap.
        if (x + tw + 10 + font.width(sub) <= staffX - 6)
            g.drawString(font, sub, x + tw + 10, y + (big ? 4 : 2), GRAY, false);

        // filet sous l'en-tete
        g.fill(px1 + 6, py1 + 25, px2 - 6, py1 + 26, 0xFF3A3220);
    }

    private void renderSearch(GuiGraphics g) {
        int sy = searchY();
        int x1 = px1 + 8;
        int x2 = px2 - 8;
        boolean focused = search != null && search.isFocused();
        // The border turns brass while the box has focus.
        g.fill(x1 - 1, sy - 1, x2 + 1, sy + 15, focused ? BRASS : 0xFF2A303A);
        g.fill(x1, sy, x2, sy + 14, WELL);
        g.drawString(font, "⌕", x1 + 4, sy + 3, focused ? BRASS_LIGHT : DARK, false);
        // The result count comes from shownCount of the last layout() and only shows while a query
        // is typed.
        if (!query.isEmpty()) {
            String n = shownCount + " resultat" + (shownCount > 1 ? "s" : "");
            g.drawString(font, n, x2 - 4 - font.width(n), sy + 3, DARK, false);
        }
    }

    private void renderList(GuiGraphics g, int top, int mx, int my) {
        // The list stops 14 pixels above the panel bottom, leaving room for the hint drawn at py2
        // - 11.
        int bottom = py2 - 14;
        lx1 = px1 + 6;
        lx2 = px2 - 6;
        g.fill(lx1, top, lx2, bottom, WELL);
        g.fill(lx1, top, lx2, top + 1, EDGE);

        listTop = top + 3;
        listBottom = bottom - 3;
        int ix1 = lx1 + 3;
        int ix2 = lx2 - 3 - SB_W - 2;
        barX = lx2 - 3 - SB_W;
        int visibleH = listBottom - listTop;
        // Clamps scroll to [0, contentH - visibleH]. For example, contentH 500 and visibleH 300
        // allow 0 to 200, and content shorter than the view pins it at 0.
        scroll = Math.max(0, Math.min(scroll, Math.max(0, contentH - visibleH)));

        hoveredItem = null;
        // The hover zone ends before the scrollbar column, so the bar never highlights or clicks a
        // row.
        boolean inList = mx >= ix1 && mx < ix2 && my >= listTop && my < listBottom;

        // Clipping cuts rows that are only partly scrolled into view.
        g.enableScissor(lx1 + 1, listTop, lx2 - 1, listBottom);
        // Both empty cases use this branch: no entries at all, or no match for the current
        // filters.
        if (items.isEmpty()) {
            String none = entries.isEmpty()
                    ? "Aucune commande recue du serveur."
                    : "Aucune commande ne correspond a « " + query + " ».";
            g.drawString(font, Ui.ellipsize(font, none, ix2 - ix1 - 8), ix1 + 4, listTop + 6, GRAY, false);
        }
        for (Item it : items) {
            int y = listTop - scroll + it.y();
            // Rows entirely above or below the visible window are skipped.
            if (y + it.h() < listTop || y > listBottom) continue;

            if (it.entry() == null) {                       // en-tete de groupe
                g.drawString(font, it.header(), ix1 + 2, y + 4, it.headerColor(), false);
                int after = ix1 + 2 + font.width(it.header()) + 6;
                // A faint rule after the header text, the header color at alpha 0x50, drawn only
                // when there is room for it.
                if (after < ix2) g.fill(after, y + 8, ix2, y + 9, (it.headerColor() & 0xFFFFFF) | 0x50000000);
                continue;
            }

            // The last pixel of each row is left as a gap, and hover uses the same drawn area.
            boolean hov = inList && my >= y && my < y + it.h() - 1;
            if (hov) hoveredItem = it;
            g.fill(ix1, y, ix2, y + it.h() - 1, hov ? ROW_HOV : ROW);
            // A 2-pixel left stripe in the category color, turning brass while the row is hovered.
            g.fill(ix1, y, ix1 + 2, y + it.h() - 1,
                    hov ? BRASS : (HelpCatalog.category(it.entry().key()).color() & 0xFFFFFF) | 0x90000000);

            int tx = ix1 + 8;
            int ty = y + 4;
            for (Piece p : it.syntax()) {
                g.drawString(font, p.text(), tx + p.x(), ty + p.line() * LINE, p.color(), false);
            }
            if (!it.badge().isEmpty()) {
                int bw = font.width(it.badge());
                g.drawString(font, it.badge(), ix2 - 4 - bw, ty, it.badgeColor(), false);
            }
            // Explanation lines start below however many lines the syntax wrapped into.
            ty += it.syntaxLines() * LINE;
            for (String l : it.text()) {
                g.drawString(font, l, tx, ty, GRAY, false);
                ty += LINE;
            }
            if (!it.example().isEmpty()) {
                g.drawString(font, it.example(), tx, ty, C_EX, false);
            }
        }
        g.disableScissor();

        // barre de defilement a droite de la liste
        if (contentH > visibleH) {
            // Thumb height is proportional to the visible share, with a floor of 16. For example,
            // visibleH 300 and contentH 900 give 100.
            int th = Math.max(16, visibleH * visibleH / Math.max(1, contentH));
            // The long cast keeps the multiplication from overflowing. For example, visibleH 300,
            // th 100, scroll 300 of 600 puts the thumb 200 * 300 / 600 = 100 pixels down.
            int ty = listTop + (int) ((long) (visibleH - th) * scroll / Math.max(1, contentH - visibleH));
            g.fill(barX, listTop, barX + SB_W, listBottom, EDGE);
            // The thumb lights up while dragging or while the mouse is within 2 pixels of the bar,
            // at thumb height.
            boolean hot = dragging || (mx >= barX - 2 && mx <= barX + SB_W + 2 && my >= ty && my <= ty + th);
            g.fill(barX, ty, barX + SB_W, ty + th, hot ? DARK : 0xFF3A4250);
            g.fill(barX, ty, barX + SB_W, ty + 1, hot ? 0xFF9AA3B2 : 0xFF4E586A);
        }
    }

    /**
     * Shows the full, uncut explanation wrapped at 220 pixels; the z translation of 400 keeps it
     * above everything drawn earlier.
     */
    private void tooltip(GuiGraphics g, Item it, int mx, int my) {
        HelpTree.Entry e = it.entry();
        String txt = e.aliasOf() != null ? HelpCatalog.aliasText(e.key(), e.aliasOf()) : HelpCatalog.text(e.key());
        List<Component> lines = new ArrayList<>();
        for (String l : wrap(txt, 220)) {
            lines.add(Component.literal(l).withStyle(s -> s.withColor(0xAAB3C2)));
        }
        g.pose().pushPose();
        g.pose().translate(0, 0, 400);
        g.renderComponentTooltip(font, lines, mx, my);
        g.pose().popPose();
    }

    // --- interactions -------------------------------------------------------

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        // Hit tests use the rectangles from the last renderHeader call, edges included.
        if (button == 0 && mx >= closeX && mx <= closeX + closeW && my >= closeY && my <= closeY + 14) {
            click(); onClose(); return true;
        }
        if (button == 0 && mx >= staffX && mx <= staffX + staffW && my >= closeY && my <= closeY + 14) {
            click(); callStaff(); return true;
        }
        // A chip click selects its category; chip 0 maps to null and clears the filter.
        int chip = Ui.chipAt(chips, mx, my);
        if (button == 0 && chip >= 0) {
            click();
            selectCategory(chipCats.get(chip));
            return true;
        }
        // Only when the content overflows: a press on the bar column, with 2 pixels of slack each
        // side, starts a drag and jumps the thumb to the cursor.
        if (button == 0 && contentH > listBottom - listTop
                && mx >= barX - 2 && mx <= barX + SB_W + 2 && my >= listTop && my < listBottom) {
            dragging = true; grab = my; dragTo(my); return true;
        }
        // hoveredItem comes from the last frame; header rows have no entry and are ignored.
        if (button == 0 && hoveredItem != null && hoveredItem.entry() != null) {
            click(); write(hoveredItem.entry()); return true;
        }
        return super.mouseClicked(mx, my, button);
    }

    /**
     * Maps the cursor so the thumb centers on it. For example, visibleH 300 and th 100 with the
     * cursor 150 pixels below listTop give f = (150 - 50) / 200 = 0.5, which is half the scroll
     * range; f is clamped to [0, 1].
     */
    private void dragTo(double my) {
        int visibleH = listBottom - listTop;
        int th = Math.max(16, visibleH * visibleH / Math.max(1, contentH));
        double f = (my - listTop - th / 2.0) / Math.max(1, visibleH - th);
        scroll = (int) Math.round(Math.max(0, Math.min(1, f)) * Math.max(0, contentH - visibleH));
    }

    /**
     * While a drag is active, all movement goes to the scrollbar.
     */
    @Override public boolean mouseDragged(double mx, double my, int button, double dx, double dy) {
        if (dragging) { dragTo(my); return true; }
        return super.mouseDragged(mx, my, button, dx, dy);
    }

    /**
     * Any button release ends the drag.
     */
    @Override public boolean mouseReleased(double mx, double my, int button) {
        if (dragging) { dragging = false; return true; }
        return super.mouseReleased(mx, my, button);
    }

    @Override public boolean mouseScrolled(double mx, double my, double sx, double sy) {
        // 24 pixels per wheel notch, left unclamped here; renderList clamps on the next frame. It
        // always returns true, so the wheel never reaches widgets.
        scroll -= (int) Math.round(sy * 24);
        return true;
    }

    @Override public boolean keyPressed(int key, int scan, int mods) {
        // Two key codes scroll by 20 pixels and two by a page (the list height minus 20, at least
        // 40). All other keys go to super, so typing and Escape keep working.
        switch (key) {
            case 264 -> { scroll += 20;  return true; }
            case 265 -> { scroll -= 20;  return true; }
            case 266 -> { scroll -= Math.max(40, listBottom - listTop - 20); return true; }
            case 267 -> { scroll += Math.max(40, listBottom - listTop - 20); return true; }
            default -> { }
        }
        return super.keyPressed(key, scan, mods);
    }

    public void callStaff() {
        // This screen is passed as the parent of the staff call screen.
        if (minecraft != null) minecraft.setScreen(new AideCallScreen(this));
    }

    /** Ecrit la commande dans le chat, sans l'envoyer : l'utilisateur complete. */
    private void write(HelpTree.Entry e) {
        if (minecraft == null) return;
        // The chat opens pre-filled with the entry's insert text; nothing is sent.
        minecraft.setScreen(new ChatScreen(e.insertText()));
    }

    /**
     * Plays the UI click sound at normal pitch.
     */
    private void click() {
        if (minecraft != null)
            minecraft.getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1.0f));
    }

    /**
     * Returns to the parent screen, which may be null.
     */
    @Override public void onClose() {
        if (minecraft != null) minecraft.setScreen(parent);
    }
}
