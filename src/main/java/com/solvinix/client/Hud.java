package com.solvinix.client;

import com.solvinix.Ranks;
import com.solvinix.client.aide.AideClient;
import com.solvinix.client.live.AgendaBadge;
import com.solvinix.client.onboarding.FirstStepsClient;
import com.solvinix.client.onboarding.TutorialOverlay;
import com.solvinix.client.theme.ThemeScope;
import com.solvinix.client.theme.Themes;
import com.solvinix.client.theme.UiTheme;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/**
 * "Écran de jeu" — palette LUE depuis UiTheme. Les constantes publiques changent de valeur à l'exécution
 * (les sources existantes n'ont rien à modifier). Les valeurs par défaut sont restaurées par restorePalette().
 */
public final class Hud {

    // Palette par défaut (restaurée par restorePalette()).
    private static final int D_BG = -15723752, D_PANEL = -14933717, D_PANEL_HI = -13946304,
            D_PANEL_LO = -16250354, D_PLATE_DARK = -15328734, D_STEEL_DARK = -13485496,
            D_TEXT_WHITE = -1117706, D_TEXT_GRAY = -5590078, D_TEXT_DARK = -9537657,
            D_BAR_BG = -16118768;

    public static int BG = D_BG;
    public static int PANEL = D_PANEL;
    public static int PANEL_HI = D_PANEL_HI;
    public static int PANEL_LO = D_PANEL_LO;
    public static int PLATE_DARK = D_PLATE_DARK;
    // Accessoires : jamais orientés par le thème.
    public static final int BRASS = -3562969;
    public static final int COPPER = -4689101;
    public static int STEEL_DARK = D_STEEL_DARK;
    public static int TEXT_WHITE = D_TEXT_WHITE;
    public static int TEXT_GRAY = D_TEXT_GRAY;
    public static int TEXT_DARK = D_TEXT_DARK;
    public static int BAR_BG = D_BAR_BG;
    public static final int GREEN = -9444497; // validé

    /** Teinte de chaque onglet principal. */
    private static final int[] TAB_ACCENTS = {
            -11886849, // 0 Progression
            -5084161,  // 1 Apparence
            -11546486, // 2 Communauté
            -13252138, // 3 Lieux
            -26052,    // 4 Agenda
            -15814,    // 5 Boutique
    };
    private static final int STAFF_ACCENT = -2073888;

    /** Onglets principaux du HUD (6). */
    public static final String[] TABS = {
            "Progression", "Apparence", "Communaute", "Lieux", "Agenda", "\uD83D\uDDDD Boutique"
    };
    /** Teinte de l'onglet i ; STAFF_ACCENT au-delà des onglets principaux. */
    private static int accentOfTab(int i) {
        // Anything outside the main tabs falls back to STAFF_ACCENT, including -1 when the current
        // page has no group.
        return i >= 0 && i < TAB_ACCENTS.length ? TAB_ACCENTS[i] : STAFF_ACCENT;
    }
    /** Infobulles des onglets (même ordre que TABS, puis staff) : une ligne sous chaque onglet survolé. */
    private static final String[] TAB_TIPS = {
            "Ton grade, tes axes et objectifs",
            "Effets, compagnons, montures, emotes, skins",
            "Classement, reputation, ton village",
            "Teleportations et carnet de voyage",
            "Evenements a venir, en cours, termines",
            "\uD83D\uDDDD Boutique : depense tes Clefs de Vote",
            "Panneau staff",
    };

    /** Icônes et libellés des onglets en forme compacte ou verrouillée. */
    private static final String SHOP_ICON = "\uD83D\uDDDD";
    private static final String STAFF_ICON = "\u2699";
    private static final String LOCK_ICON = "\uD83D\uDD12";
    private static final String LOCKED_APPEARANCE = LOCK_ICON + " Apparence";
    private static final String LOCKED_SHOP = LOCK_ICON + " Boutique";
    /** Indices d'onglets. */
    private static final int EVENTS_TAB = 4, LIEUX_TAB = 3;

    public static final int TOP = 28;                           // bord haut du corps de l'enveloppe

    // --- Bandeau-titre ---
    public static final int TAB_TOP = 14;
    public static final int TAB_H = 16;
    public static final int TAB_GAP = 2;
    // --- Sous-onglets ---
    public static final int SUB_TOP = 35;
    public static final int SUB_H = 13;
    private static final int SUB_BTN_H = 14;                     // hauteur des boutons de sous-onglets

    /** Largeur d'écran en deçà de laquelle la mise en page est compacte. */
    public static final int SMALL_W = 600;
    /** Voile plein écran derrière l'enveloppe. */
    private static final int DIM = -1676669942;

    private Hud() {}

    public static boolean small(Screen s) { return s.width < SMALL_W; }
    /** Marge latérale de l'enveloppe : large à largeur nominale, étroite sinon. */
    public static int left(Screen s) { return small(s) ? 6 : 40; }
    /**
     * Example at width 800: left 40, right 760, innerLeft 50, innerRight 750, innerWidth 700.
     */
    public static int right(Screen s) { return s.width - left(s); }
    /** Pied de l'enveloppe. */
    public static int bottom(Screen s) { return s.height - 16; }
    /** Marges intérieures du corps de l'enveloppe. */
    public static int innerLeft(Screen s) { return left(s) + 10; }
    public static int innerRight(Screen s) { return right(s) - 10; }
    public static int innerWidth(Screen s) { return innerRight(s) - innerLeft(s); }
    /** Bas du contenu intérieur. */
    public static int innerBottom(Screen s) { return bottom(s) - 7; }

    /**
     * This publishes the theme into the mutable public colors. Code reading Hud.PANEL and the
     * others gets the last theme applied, until restorePalette.
     */
    private static void applyPalette(UiTheme t) {
        BG = t.wellFill(); PANEL = t.row.fill(); PANEL_HI = t.row.light(); PANEL_LO = t.row.shadow();
        PLATE_DARK = t.pRecess; STEEL_DARK = t.pBorder;
        TEXT_WHITE = t.tWell; TEXT_GRAY = t.tWellDim; TEXT_DARK = t.tWellHint;
        BAR_BG = t.barTrack.fill();
    }

    /** Restaure la palette par défaut. */
    public static void restorePalette() {
        BG = D_BG; PANEL = D_PANEL; PANEL_HI = D_PANEL_HI; PANEL_LO = D_PANEL_LO;
        PLATE_DARK = D_PLATE_DARK; STEEL_DARK = D_STEEL_DARK;
        TEXT_WHITE = D_TEXT_WHITE; TEXT_GRAY = D_TEXT_GRAY; TEXT_DARK = D_TEXT_DARK; BAR_BG = D_BAR_BG;
    }

    /** Le thème courant — au-delà de la palette héritée, pour les panneaux qui ne s'y limitent pas. */
    public static UiTheme theme() { return Themes.current(); }

    /** Fond d'écran standard : voile plein écran, puis pieds et corps de l'enveloppe. */
    public static void renderBackdrop(Screen s, GuiGraphics g) {
        // The theme is refreshed before being read, so a theme change shows on the next backdrop.
        // begin and applyPalette come before any drawing so the rest of the frame uses this theme.
        Themes.refresh();
        UiTheme t = Themes.current(); ThemeScope.begin(t); applyPalette(t);
        g.fill(0, 0, s.width, s.height, DIM);
        int l = left(s), r = right(s), b = bottom(s);
        t.feet(g, l, b, r - l);
        t.counter(g, l, TOP, r - l, b - TOP);
    }

    /** Fond d'addon : le même décor, plus un puits creusé à partir de {@code contentTop}. La palette du
     *  thème n'est pas publiée. */
    public static void renderAddonBackdrop(Screen s, GuiGraphics g, int contentTop) {
        Themes.refresh();
        UiTheme t = Themes.current();
        int l = left(s), r = right(s), b = bottom(s);
        g.fill(0, 0, s.width, s.height, DIM);
        t.feet(g, l, b, r - l);
        t.counter(g, l, TOP, r - l, b - TOP);
        // This backdrop does not apply the palette, so the public colors keep whatever an earlier
        // backdrop set.
        UiTheme.sunken(g, innerLeft(s) - 2, contentTop - 3, innerWidth(s) + 4, innerBottom(s) - contentTop + 5, ADDON_WELL);
    }

    private static final UiTheme.Bevel ADDON_WELL =
            new UiTheme.Bevel(-16777216, -13946304, -15723752, -16250354);
    public static final String STAFF_TAB = "\u2699 Staff";

    /** Fond d'écran plein cadre : corps sur tout l'écran et puits principal. */
    public static void renderPanelBackground(Screen s, GuiGraphics g) {
        Themes.refresh();
        UiTheme t = Themes.current(); ThemeScope.begin(t); applyPalette(t);
        g.fill(0, 0, s.width, s.height, DIM);
        t.counter(g, 2, 2, s.width - 4, s.height - 4);
        t.well(g, 7, 6, s.width - 14, s.height - 15);
    }

    /** Dialogue : voile plein écran et enveloppe aux dimensions données. */
    public static void renderDialog(Screen s, GuiGraphics g, int x, int y, int w, int h) {
        Themes.refresh();
        UiTheme t = Themes.current(); ThemeScope.begin(t); applyPalette(t);
        g.fill(0, 0, s.width, s.height, DIM);
        t.feet(g, x, y + h, w);
        t.counter(g, x, y, w, h);
    }

    public static int lighten(int argb, float f) { return UiTheme.lighten(argb, f); }
    public static int darken(int argb, float f) { return UiTheme.darken(argb, f); }

    // --- Boîte à biseau simple (x2,y2 exclus) : fond + biseaux haut/gauche & bas/droite. Aucun widget Minecraft. ---
    public static void bevel(GuiGraphics g, int x1, int y1, int x2, int y2, int fill, int hi, int lo) {
        // Highlight is drawn before shadow, so the bottom-left and top-right corner pixels end up
        // in the shadow color.
        g.fill(x1, y1, x2, y2, fill);
        g.fill(x1, y1, x2, y1 + 1, hi);
        g.fill(x1, y1, x1 + 1, y2, hi);
        g.fill(x1, y2 - 1, x2, y2, lo);
        g.fill(x2 - 1, y1, x2, y2, lo);
    }
    /** Cadre 1px d'une teinte unique (x2,y2 exclus). */
    public static void frame(GuiGraphics g, int x1, int y1, int x2, int y2, int c) {
        g.fill(x1, y1, x2, y1 + 1, c);
        g.fill(x1, y2 - 1, x2, y2, c);
        g.fill(x1, y1, x1 + 1, y2, c);
        g.fill(x2 - 1, y1, x2, y2, c);
    }

    /** Barre brillante : fond opaque, bande claire en haut et bande sombre en bas (un tiers de la hauteur chacune). */
    public static void glossBar(GuiGraphics g, int x, int y, int w, int h, int color) {
        if (w <= 0) return;
        // Alpha is forced to fully opaque and only the RGB of color is kept.
        int base = 0xFF000000 | (color & 0xFFFFFF);
        g.fill(x, y, x + w, y + h, base);
        // The band height is a third of h, with a minimum of 1 px. For example, h = 10 gives 3 px
        // bands at the top and bottom.
        int band = Math.max(1, h / 3);
        g.fill(x, y, x + w, y + band, lighten(base, 0.35f));
        g.fill(x, y + h - band, x + w, y + h, darken(base, 0.30f));
    }

    // Onglets
    // Onglet STAFF : visible seulement si le joueur a un grade staff
    public static boolean hasStaffTab() {
        return ClientRankData.getOwnStaffRank().isStaff();
    }

    /** Pages de chaque groupe d'onglets ; le groupe staff est ajouté par withStaff. */
    private static final int[][] GROUP_PAGES = {
            { 0 },
            { 1, 5, 12, 13, 8, 9 },
            { 2, 3 },
            { 4, 11 },
            { 6 },
            { 10 }
    };
    /** Ordre de base du cycle « page suivante ». */
    private static final int[] CYCLE = { 0, 1, 5, 12, 13, 8, 9, 2, 3, 4, 11, 6, 10 };
    /** Premier index des pages d'addons. */
    public static final int EXTRA_BASE = 100;
    /**
     * STAFF_GROUP (6) is both the staff tab's index and the staff row in groups, one past the six
     * main tabs.
     */
    public static final int STAFF_GROUP = TABS.length;
    private static final class Extra { final int page, group; final String label; final String permission; final Supplier<Screen> screen;
        Extra(int page, int group, String label, String permission, Supplier<Screen> screen) { this.page = page; this.group = group; this.label = label; this.permission = permission; this.screen = screen; } }
    /** Pages d'addons, dans l'ordre d'enregistrement (page = EXTRA_BASE + position). */
    private static final List<Extra> EXTRAS = new ArrayList<>();

    /** Pages du groupe staff hors addons. */
    private static final int[] STAFF_ONLY = { 7 };
    private static int[][] groups = withStaff(GROUP_PAGES);
    private static int[] cycle = CYCLE;

    private static int[][] withStaff(int[][] base) {
        // The staff row is appended from the start, so groups has one row per tab even before any
        // addon is registered.
        int[][] out = Arrays.copyOf(base, base.length + 1);
        out[base.length] = STAFF_ONLY;
        return out;
    }

    /**
     * Ajoute une page d'addon à un onglet EXISTANT du HUD, à la fin de son groupe et dans le cycle
     * « page suivante ». L'écran n'est construit qu'à l'ouverture. Un même label dans le même onglet
     * renvoie la page existante.
     * @return l'index de la page, ou {@code -1} si l'onglet est inconnu, un argument manque ou le label
     *         est déjà pris par un autre onglet.
     */
    public static synchronized int registerExtra(String group, String label, Supplier<Screen> screen) {
        int g = group != null && (group.equalsIgnoreCase("Calendrier") || group.equalsIgnoreCase("Calendar") || group.equalsIgnoreCase("Events")) ? 4 : -1;
        if (g < 0 && group != null && group.equalsIgnoreCase("Carnet")) g = 0;
        if (g < 0 && group != null && group.equalsIgnoreCase("Warps")) g = 3;
        for (int i = 0; i < TABS.length && g < 0 && group != null; i++) {
            String t = TABS[i];
            int sp = t.indexOf(' ');
            // Tab names are matched with or without their leading icon. A name whose first char is
            // not a letter has everything up to the first space stripped, so "Boutique" matches
            // the shop tab.
            String plain = sp > 0 && !Character.isLetter(t.charAt(0)) ? t.substring(sp + 1) : t;
            if (plain.equalsIgnoreCase(group) || t.equalsIgnoreCase(group)) g = i; // label natif, icône optionnelle
        }
        // An unknown tab, a null label or a null screen all give -1 before anything is registered.
        if (g < 0 || screen == null || label == null) return -1; // onglet inconnu
        // Un label déjà enregistré sous un autre onglet est refusé.
        for (Extra x : EXTRAS) {
            // A label is unique across tabs. Reusing it under another tab is refused, while
            // reusing it under the same tab returns the existing page.
            if (x.label.equals(label) && x.group != g) return -1;
        }
        return addExtra(g, label, null, screen);
    }

    /**
     * Ajoute une page STAFF-ONLY au groupe staff du HUD : mêmes règles que {@link #registerExtra}.
     * @param permission permission associée à la page, ou {@code null}.
     * @param screen construit à l'ouverture (mêmes règles que {@link #registerExtra}).
     */
    public static synchronized int registerStaffExtra(String label, String permission, Supplier<Screen> screen) {
        // Blank labels are refused for staff pages only. registerExtra accepts them.
        if (screen == null || label == null || label.isBlank()) return -1;
        for (Extra x : EXTRAS) if (x.label.equals(label) && x.group != STAFF_GROUP) return -1;
        return addExtra(STAFF_GROUP, label, permission, screen);
    }

    /**
     * Idempotent per tab: the same label in the same group returns its existing page. Otherwise
     * the page is EXTRA_BASE plus the list position, so the first addon gets 100 and the second
     * 101. Because EXTRAS is never shrunk, page - EXTRA_BASE always indexes it back.
     */
    private static int addExtra(int g, String label, String permission, Supplier<Screen> screen) {
        for (Extra x : EXTRAS) if (x.group == g && x.label.equals(label)) return x.page; // idempotence
        int page = EXTRA_BASE + EXTRAS.size();
        EXTRAS.add(new Extra(page, g, label, permission, screen));
        // Reconstruit groups/cycle : page ajoutée à la fin de son onglet (accessible au bouton groupe ET au
        // bouton « page suivante »).
        int[][] ng = new int[GROUP_PAGES.length + 1][];
        List<Integer> nc = new ArrayList<>();
        for (int i = 0; i <= GROUP_PAGES.length; i++) {
            List<Integer> pages = new ArrayList<>();
            for (int p : i == STAFF_GROUP ? STAFF_ONLY : GROUP_PAGES[i]) pages.add(p);
            for (Extra x : EXTRAS) if (x.group == i) pages.add(x.page);
            ng[i] = pages.stream().mapToInt(Integer::intValue).toArray();
        }
        // Each addon page is inserted right after the last base page of its group. For example, an
        // addon in group 3 ({4, 11}) gives the cycle ... 4, 11, 100, 6, 10. Staff addons are never
        // added here, because only GROUP_PAGES is scanned, so they are reachable from their
        // sub-tab row only.
        for (int p : CYCLE) { // CYCLE de base + chaque page d'addon juste après la dernière page de son groupe
            nc.add(p);
            int gi = -1;
            for (int i = 0; i < GROUP_PAGES.length; i++) if (GROUP_PAGES[i][GROUP_PAGES[i].length - 1] == p) gi = i;
            if (gi >= 0) for (Extra x : EXTRAS) if (x.group == gi) nc.add(x.page);
        }
        groups = ng;
        cycle = nc.stream().mapToInt(Integer::intValue).toArray();
        return page;
    }

    private static int[] pagesOf(int group) {
        // A player without staff rank sees only the built-in staff page, never staff addons. The
        // check runs on every call, so losing the rank takes effect immediately.
        if (group == STAFF_GROUP && !hasStaffTab()) return STAFF_ONLY;
        return groups[group];
    }

    /** Est-ce que {@code page} est une page d'addon (≥ {@link #EXTRA_BASE}) ? */
    public static boolean isExtraPage(int page) { return page >= EXTRA_BASE && page < EXTRA_BASE + EXTRAS.size(); }

    /**
     * Ouvre la page d'addon : l'écran est construit sur le thread client ; un échec ou un écran absent
     * est journalisé une seule fois par page.
     * @return {@code false} si {@code page} n'est pas une page d'addon connue.
     */
    public static boolean openExtra(int page) {
        if (!isExtraPage(page)) return false;
        Extra x = EXTRAS.get(page - EXTRA_BASE);
        // The supplier runs later on the client thread, not inside the caller. A throwing or null
        // supplier leaves the current screen in place, and extraWarned (one bit per list position)
        // keeps the warning to once per page.
        Minecraft.getInstance().execute(() -> {
            Screen s = null; Throwable err = null;
            try { s = x.screen.get(); } catch (Throwable t) { err = t; }
            if (s != null) {
                Minecraft.getInstance().setScreen(s);
            } else if (!extraWarned.get(x.page - EXTRA_BASE)) { extraWarned.set(x.page - EXTRA_BASE);
                if (err != null) Ranks.LOGGER.warn("[Ranks API] HUD page '{}' failed to open (logged once)", x.label, err);
                else Ranks.LOGGER.warn("[Ranks API] HUD page '{}' returned no screen (logged once)", x.label); }
        });
        return true;
    }
    /** La page d'addon d'étiquette {@code label}, ou {@code -1}. */
    public static int extraPage(String label) {
        for (Extra x : EXTRAS) if (x.label.equals(label)) return x.page;
        return -1;
    }

    private static int groupOf(int page) {
        for (int i = 0; i < groups.length; i++) {
            for (int p : groups[i]) if (p == page) return i;
        }
        return -1;
    }

    private static String pageLabel(int page) {
        if (isExtraPage(page)) return EXTRAS.get(page - EXTRA_BASE).label;
        switch (page) {
            case 0: return TABS[0];
            case 1: return "\u2726 Effets";
            case 2: return "\uD83C\uDFC6 Classement";
            case 3: return "\u2696 Reputation";
            case 4: return "\uD83E\uDDED Warps";
            case 5: return "\uD83D\uDC3E Compagnons";
            case 6: return "\uD83D\uDCC5 Le fil";
            case 7: return "\u2699 Joueurs";
            case 8: return "\uD83D\uDEE1 Armures";
            case 9: return "\u2694 Armes";
            case 10: return TABS[TABS.length - 1];
            case 11: return "\uD83D\uDCD6 Voyage";
            case 12: return "\u265E Montures";
            case 13: return "\u266A Emotes";
            default: return "";
        }
    }

    /** Page suivante du cycle, en sautant les pages verrouillées ; 0 si la page n'est pas dans le cycle. */
    public static int nextPage(int page) {
        for (int i = 0; i < cycle.length; i++) {
            if (cycle[i] != page) continue;
            // k starts at 1 so the current page itself is never returned. If every other page in
            // the cycle is locked, the loop falls through to 0. Page 7 and staff addons are not in
            // the cycle, so they also give 0.
            for (int k = 1; k < cycle.length; k++) {
                int next = cycle[(i + k) % cycle.length];
                if (!isLockedPage(next)) return next;
            }
        }
        return 0;
    }

    /** Apparence et Boutique restent verrouillés pendant les premiers pas, sauf démonstration du tuto. */
    private static boolean lockedTab(int group) {
        // Only Appearance (1) and the shop (TABS.length - 1) can be locked, and only while first
        // steps lock the HUD and no tutorial demo is showing that tab.
        return (group == APPEARANCE_TAB || group == TABS.length - 1) && FirstStepsClient.hudLocked()
                && !TutorialOverlay.demoOpen(group);
    }

    public static boolean isLockedPage(int page) {
        int g = groupOf(page);
        return g >= 0 && lockedTab(g);
    }

    private static final BitSet extraWarned = new BitSet();

    private static final int APPEARANCE_TAB = 1;

    private static final int[] lastPageOfGroup = new int[GROUP_PAGES.length + 1];
    static {
        // Before any render, a tab opens its group's first page; the staff tab opens page 7.
        for (int i = 0; i < GROUP_PAGES.length; i++) lastPageOfGroup[i] = GROUP_PAGES[i][0];
        lastPageOfGroup[STAFF_GROUP] = 7;
    }

    /** Page courante, publiée par {@link #renderTabs}. */
    private static int currentPage = 0;
    private static boolean lockHover; // verrou sous le curseur, lu par renderHint
    /** Onglet principal survolé : écrit pendant le rendu, lu puis effacé par {@link #renderHint}. */
    private static int tabHover = -1;
    /** Cache du fil d'Ariane : page, nombre d'addons et statut staff au dernier calcul. */
    private static String crumb = ""; private static int crumbPage = Integer.MIN_VALUE, crumbExtras = -1;
    private static boolean crumbStaff = false;
    /** Les onglets MONTÉS par {@link #layoutTabs} : survol, clic et infobulle lisent la même géométrie que le tracé. */
    private static final int MAX_TABS = TABS.length + 1;
    private static final int[] TAB_X = new int[MAX_TABS], TAB_W = new int[MAX_TABS];
    /** Libellé de chaque onglet MONTÉ, dans sa largeur (icônes ou non, ellipse éventuelle). */
    private static final String[] TAB_LABEL = new String[MAX_TABS];
    private static int laidTabs; // combien sont montés
    private static int layoutKey = Integer.MIN_VALUE, tabsDrawn = 0, subRowX = 0, subRowW = 0, subRowN = 0;
    /** Nombre maximal de sous-onglets mis en cache et affichés. */
    private static final int SUB_CACHE = 16;
    /** Sous-onglets montés : positions et largeurs. */
    private static final int[] SUB_XS = new int[SUB_CACHE], SUB_WS = new int[SUB_CACHE];
    private static int subLayoutKey = Integer.MIN_VALUE;
    private static String hint = "", hintNoHelp = "", hintKey = null; // recombiné seulement si la touche change
    private static final String CRUMB_SEP = "   │   ";
    private static final Map<String, List<FormattedCharSequence>> TIPS = new HashMap<>(); // cache des lignes d'infobulle

    public static boolean hasSubTabs() { return hasSubTabs(currentPage); }

    public static boolean hasSubTabs(int page) {
        int g = groupOf(page);
        return g >= 0 && pagesOf(g).length > 1;
    }

    /** Haut du contenu, sous la rangée de sous-onglets s'il y en a une. */
    public static int contentTop(boolean subTabs) { return subTabs ? 53 : 35; }

    /** Fil d'Ariane « Section › page », recalculé seulement si la page, les addons ou le statut staff changent. */
    public static String breadcrumb() {
        boolean staff = hasStaffTab();
        // The cache is keyed on page, addon count and staff status. Those are the inputs that can
        // change the group, the section name or whether pages are shown.
        if (crumbPage == currentPage && crumbExtras == EXTRAS.size() && crumbStaff == staff) return crumb;
        crumbPage = currentPage; crumbExtras = EXTRAS.size(); crumbStaff = staff;
        int g = groupOf(currentPage);
        if (g < 0) return crumb = "";
        String section = g == STAFF_GROUP ? "Staff" : TABS[g].replace(SHOP_ICON + " ", "");
        // Single-page groups show only the section name.
        if (pagesOf(g).length <= 1) return crumb = section;
        String label = pageLabel(currentPage);
        int sp = label.indexOf(' ');
        // Strips a leading non-letter icon. For example, page 5 becomes "Apparence › Compagnons".
        String page = sp > 0 && !Character.isLetter(label.charAt(0)) ? label.substring(sp + 1) : label;
        return crumb = section + " \u203A " + page;
    }

    public static int accent() { return accentOfTab(groupOf(currentPage)); }

    public static int accentSoft() { return blend(accent(), TEXT_GRAY, 0.35f); }

    public static int blend(int a, int b, float t) { return UiTheme.blend(a, b, t); }

    private static int tabCount() { return TABS.length + (hasStaffTab() ? 1 : 0); }

    private static String fullLabel(int i) { return i < TABS.length ? TABS[i] : STAFF_TAB; }

    /** Monte les onglets après le titre : gouttière réduite, puis icônes, puis largeur égale avec ellipse. */
    private static void layoutTabs(Screen s, Font font, UiTheme t) {
        int n = tabCount();
        int l = left(s), r = right(s);
        // titleSign is called without GuiGraphics only to learn where the sign ends; that x is
        // where the first tab starts.
        int sx = t.titleSign(null, font, Math.max(l, t.signMinX()), TAB_TOP, "Ranks"); // sans GuiGraphics : mesure seule
        // The key folds in the right edge, the end of the title sign, the tab count and both
        // tutorial locks. A lock toggling therefore forces a relayout, because the locked labels
        // have different widths.
        int key = ((r * 31 + sx) * 31 + n) * 4 + (lockedTab(APPEARANCE_TAB) ? 1 : 0) + (lockedTab(TABS.length - 1) ? 2 : 0);
        if (key == layoutKey && laidTabs == n) return;
        layoutKey = key; laidTabs = n;
        boolean icons = small(s);
        for (int i = 0; i < n; i++) TAB_LABEL[i] = label(i, icons);
        int pad = 16;
        while (pad > 8 && sx + tabsWidth(font, n, pad) > r) pad--;
        if (!icons && sx + tabsWidth(font, n, pad) > r) {
            icons = true;
            for (int i = 0; i < n; i++) TAB_LABEL[i] = label(i, true);
            pad = 14;
        }
        while (pad > 6 && sx + tabsWidth(font, n, pad) > r) pad--;
        if (sx + tabsWidth(font, n, pad) > r) {
            // Equal widths, with a floor of 14. For example, 300 px left for 7 tabs with 2 px gaps
            // gives (300 - 12) / 7 = 41 px each, and labels are ellipsized to 41 - 12 = 29 px.
            int each = Math.max(14, (r - sx - TAB_GAP * (n - 1)) / n);
            int x = sx;
            for (int i = 0; i < n; i++) {
                TAB_LABEL[i] = Ui.ellipsize(font, TAB_LABEL[i], each - 12);
                TAB_X[i] = x; TAB_W[i] = each;
                x += each + TAB_GAP;
            }
            return;
        }
        int x = sx;
        for (int i = 0; i < n; i++) {
            TAB_X[i] = x;
            // The width rule must match tabsWidth: label width + pad + 6, otherwise the fit checks
            // above are wrong.
            TAB_W[i] = font.width(TAB_LABEL[i]) + pad + 6;
            x += TAB_W[i] + TAB_GAP;
        }
    }

    private static String label(int i, boolean icons) {
        // A locked Appearance tab keeps its full lock label even in icon mode, while a locked shop
        // shrinks to the bare lock icon.
        if (i < TABS.length && lockedTab(i)) return i == APPEARANCE_TAB ? LOCKED_APPEARANCE : icons ? LOCK_ICON : LOCKED_SHOP;
        if (icons && i == TABS.length - 1) return SHOP_ICON;
        if (icons && i == STAFF_GROUP) return STAFF_ICON;
        return fullLabel(i);
    }

    private static int tabsWidth(Font font, int n, int pad) {
        int w = 0;
        for (int i = 0; i < n; i++) w += font.width(TAB_LABEL[i]) + pad + 6;
        return w + TAB_GAP * (n - 1);
    }

    public static void renderTabs(Screen s, GuiGraphics g, Font font, int mouseX, int mouseY, int page) {
        currentPage = page;
        // subRowN is reset every frame, so the subTab* accessors report only what this frame
        // actually drew.
        tabsDrawn++; subRowN = 0; // recompté par la rangée de sous-onglets ci-dessous
        int group = groupOf(page);
        // Remembers the page last shown in each group, so clicking that tab again returns to it.
        if (group >= 0) lastPageOfGroup[group] = page;

        UiTheme t = Themes.current();
        layoutTabs(s, font, t);
        int n = laidTabs;
        int hover = tabIndexAt(mouseX, mouseY); // main ou staff

        // L'onglet verrouillé survolé : ligne d'état dans renderHint.
        lockHover = hover >= 0 && hover < TABS.length && lockedTab(hover);
        tabHover = hover; // lu par renderHint

        for (int i = 0; i < n; i++) {
            // The active tab is skipped here and drawn after topTrim. Because it is drawn last, it
            // covers the trim and joins the body.
            if (i == group) continue; // l'actif dessiné APRÈS, au-dessus de ses voisins
            boolean hot = i == hover && (i >= TABS.length || !lockedTab(i)); // verrou → pas de survol
            t.tab(g, font, TAB_X[i], TOP, TAB_W[i], TAB_LABEL[i], hot ? UiTheme.State.HOVER : UiTheme.State.NORMAL, accentOfTab(i));
        }
        int l = left(s), r = right(s);
        t.topTrim(g, l, TOP, r - l);
        // L'onglet ACTIF se soude au corps : dessiné dernier.
        if (group >= 0 && group < n)
            t.tab(g, font, TAB_X[group], TOP, TAB_W[group], TAB_LABEL[group], UiTheme.State.PRESSED, accentOfTab(group));
        t.titleSign(g, font, Math.max(l, t.signMinX()), TAB_TOP, "Ranks");

        // Pastille de validation, badge d'agenda, compteur staff.
        if (n > 0) ValidationBadge.tabDot(g, TAB_X[0] + TAB_W[0] - 7, TAB_TOP - 1);
        // Badges are drawn only when the target tab was laid out, so TAB_X and TAB_W hold valid
        // geometry for it.
        if (n > EVENTS_TAB && AgendaBadge.on()) AgendaBadge.draw(g, TAB_X[EVENTS_TAB] + TAB_W[EVENTS_TAB] - 8, TAB_TOP - 1);
        if (n > STAFF_GROUP) AideClient.drawCount(g, font, TAB_X[STAFF_GROUP] + TAB_W[STAFF_GROUP] + 3, 2);

        // Sous-onglets de la page courante.
        int[] pages = group >= 0 ? pagesOf(group) : null;
        if (pages != null && pages.length > 1) {
            subLayout(s, font, pages); // cache : re-mesure seulement si la rangée bouge
            for (int i = 0; i < pages.length && i < SUB_CACHE; i++) {
                int x = SUB_XS[i], sw = SUB_WS[i];
                // The first sub-tab that would pass innerRight ends the row. Later pages are
                // neither drawn nor counted in subRowN, and tabAt stops at the same place, so they
                // are not clickable either.
                if (sw <= 0 || x + sw > innerRight(s)) break; // rangée pleine : la suite n'est pas affichée
                boolean sel = pages[i] == page;
                boolean hov = mouseX >= x && mouseX < x + sw && mouseY >= SUB_TOP && mouseY < SUB_TOP + SUB_BTN_H;
                String label = subLabel(font, i, pages[i], sw - 8);
                t.button(g, font, x, SUB_TOP, sw, SUB_BTN_H, label, sel ? UiTheme.State.PRESSED : (hov ? UiTheme.State.HOVER : UiTheme.State.NORMAL), UiTheme.Kind.NORMAL);
                if (i == 0) subRowX = x;
                subRowW = sw; subRowN = i + 1;
                // The call counter is drawn only next to the staff addon sub-tab whose label
                // equals exactly this string.
                if (group == STAFF_GROUP && isExtraPage(pages[i]) && EXTRAS.get(pages[i] - EXTRA_BASE).label.equals("\uD83D\uDD14 Appels"))
                    AideClient.drawCount(g, font, x + sw + 3, SUB_TOP - 7);
            }
        }
    }

    /** Nombre d'appels à {@link #renderTabs}. */
    public static int tabsDrawn() { return tabsDrawn; }
    /** Index de GROUPE de la page courante (-1 si aucun). */
    public static int currentGroup() { return groupOf(currentPage); }
    public static int subTabCount() { return subRowN; }
    /** Position du sous-onglet i affiché (-1 si absent). */
    public static int subTabX(int i) { return i >= 0 && i < subRowN && i < SUB_CACHE ? SUB_XS[i] : -1; }
    public static int subTabW() { return subRowW; } // largeur du dernier sous-onglet affiché
    public static int subTabW(int i) { return i >= 0 && i < subRowN && i < SUB_CACHE ? SUB_WS[i] : 0; }
    public static int subTabH() { return SUB_BTN_H; }

    /** Index de la page sur la rangée de sous-onglets (-1 si absent / inconnu). */
    public static int subTabIndex(int page) {
        int g = groupOf(page); if (g < 0) return -1;
        int[] pages = pagesOf(g);
        for (int i = 0; i < pages.length; i++) if (pages[i] == page) return i;
        return -1;
    }

    /** Vrai si l'onglet {@code group} est verrouillé (tuto — même logique que ce que {@link #renderTabs} dessine). */
    public static boolean isLockedTab(int group) { return group >= 0 && group < TABS.length && lockedTab(group); }

    /** Libellé de sous-onglet mis en cache par position, recalculé si la page ou la place change. */
    private static String subLabel(Font font, int i, int page, int room) {
        // Positions from SUB_CACHE onward are never cached and are recomputed on each call.
        if (i >= SUB_CACHE) return subLabelRaw(font, page, room);
        if (subText[i] == null || subPage[i] != page || subRoom[i] != room) {
            subPage[i] = page; subRoom[i] = room; subText[i] = subLabelRaw(font, page, room);
        }
        return subText[i];
    }

    private static final int[] subPage = new int[SUB_CACHE], subRoom = new int[SUB_CACHE];
    private static final String[] subText = new String[SUB_CACHE];

    private static String subLabelRaw(Font font, int page, int room) {
        String full = pageLabel(page);
        if (font.width(full) <= room) return full;
        int sp = full.indexOf(' ');
        if (sp > 0 && !Character.isLetter(full.charAt(0))) { // on enlève l'icône
            String bare = full.substring(sp + 1);
            if (font.width(bare) <= room) return bare;
            return Ui.ellipsize(font, bare, room);
        }
        return Ui.ellipsize(font, full, room); // pas d'icône : ellipse le nom seul
    }
    /** Largeur uniforme des sous-onglets : 88 px (80 en compact), resserrée pour tenir la rangée, 40 px minimum. */
    private static int subW(Screen s, int n) {
        int w = small(s) ? 80 : 88;
        // Example: an inner width of 500 and 6 sub-tabs give (500 - 15) / 6 = 80, so min(88, 80) =
        // 80. The 40 px floor can make the row overflow, and the render loop then cuts it.
        int fit = n > 0 ? (innerWidth(s) - 3 * (n - 1)) / n : w;
        return Math.max(40, Math.min(w, fit));
    }

    /** Mise en page des sous-onglets, recalculée seulement si la rangée change : largeur uniforme si tous
     *  les libellés y tiennent, sinon largeur ajustée à chaque libellé (plafonnée), complétée par la place restante. */
    private static void subLayout(Screen s, Font font, int[] pages) {
        // The cache key covers only the page list and the inner bounds. Any of these changing
        // forces a re-measure.
        int key = (Arrays.hashCode(pages) * 31 + innerWidth(s)) * 31 + innerLeft(s);
        if (key == subLayoutKey) return;
        subLayoutKey = key;
        int n = Math.min(pages.length, SUB_CACHE);
        int eq = subW(s, n);
        int x0 = innerLeft(s);
        // — Largeur uniforme : suffit-elle à tous les libellés sans ellipse ?
        boolean fits = true;
        // A label that comes back ending with the ellipsis counts as not fitting the uniform
        // width.
        for (int i = 0; i < n && fits; i++) fits = !subLabelRaw(font, pages[i], eq - 8).endsWith("…");
        if (fits) {
            for (int i = 0; i < n; i++) { SUB_XS[i] = x0 + i * (eq + 3); SUB_WS[i] = eq; }
            return;
        }
        // — Sinon : largeur demandée par chaque libellé sans icône (+ 8 px), gouttière 3 px.
        int room = innerWidth(s) - 3 * (n - 1);
        int max = small(s) ? 80 : 88;
        int sum = 0;
        int[] need = new int[n];
        for (int i = 0; i < n; i++) {
            String full = pageLabel(pages[i]);
            int sp = full.indexOf(' ');
            String bare = sp > 0 && !Character.isLetter(full.charAt(0)) ? full.substring(sp + 1) : full;
            need[i] = Math.min(max, font.width(bare) + 8);
            sum += need[i];
        }
        int cap = max; // jamais au-delà de la largeur nominale
        // Binary search for the largest cap c in [40, max] such that the sum of min(need, c) fits
        // in room. For example, room 200 and needs {88, 88, 60} give c = 70 (70 + 70 + 60 = 200).
        // If even 40 overflows, the cap stays 40 and the row is cut at render time.
        if (sum > room) { // plus grand plafond (≥ 40) qui tient dans la rangée, par dichotomie
            int lo = 40, hi = max;
            while (lo < hi) { int mid = (lo + hi + 1) / 2;
                int tot = 0; for (int v : need) tot += Math.min(v, mid);
                if (tot <= room) lo = mid; else hi = mid - 1; }
            cap = lo;
        }
        // — La place restante est répartie également entre les sous-onglets.
        int used = 0;
        for (int i = 0; i < n; i++) used += Math.min(need[i], cap);
        // Leftover space is shared evenly, and each width is still capped at max. For example,
        // room 300 and needs {88, 88, 60, 50} leave 14 / 4 = 3 px each, giving widths 88, 88, 63
        // and 53.
        int extra = Math.max(0, room - used) / n;
        int x = x0;
        for (int i = 0; i < n; i++) {
            SUB_WS[i] = Math.min(Math.min(need[i], cap) + extra, max);
            SUB_XS[i] = x; x += SUB_WS[i] + 3;
        }
    }

    /** Position/largeur de l'onglet i parmi ceux montés (-1 / 0 si absent). */
    public static int tabX(int i) { return i >= 0 && i < laidTabs ? TAB_X[i] : -1; }
    public static int tabW(int i) { return i >= 0 && i < laidTabs ? TAB_W[i] : 0; }

    private static int tabIndexAt(double mx, double my) {
        // The clickable tab band is 9 ≤ y < 29. It is fixed here and does not follow TAB_H.
        if (my < 9 || my >= 29) return -1; // bande cliquable des onglets
        for (int i = 0; i < laidTabs; i++) if (mx >= TAB_X[i] && mx < TAB_X[i] + TAB_W[i]) return i;
        return -1;
    }

    /**
     * Bouton de hauteur {@link #TAB_H} dessiné au thème courant.
     *
     * @return true si le curseur est sur le bouton.
     */
    public static boolean renderTabButton(GuiGraphics g, Font font, int x, int y, int w, String label, int mouseX, int mouseY) {
        boolean hovered = mouseX >= x && mouseX <= x + w && mouseY >= y && mouseY <= y + TAB_H;
        Themes.current().button(g, font, x, y, w, TAB_H, label, hovered ? UiTheme.State.HOVER : UiTheme.State.NORMAL, UiTheme.Kind.NORMAL);
        return hovered;
    }

    /** Renvoie la page cible correspondant au clic (onglet ou sous onglet), ou -1. Dérivé du rendu. */
    public static int tabAt(Screen s, double mx, double my) {
        int group = groupOf(currentPage);
        int i = tabIndexAt(mx, my);
        // A locked tab only refuses the click when it is not already the current tab. In that case
        // the lock reason is shown and nothing opens.
        if (i >= 0 && i < TABS.length && i != group && lockedTab(i)) {
            // Onglet verrouillé : on affiche la raison du verrou au lieu d'ouvrir.
            StaffStatus.show(false, FirstStepsClient.lockReason());
            return -1;
        }
        if (i >= 0) {
            if (group == i) return currentPage;
            // Page 7 is the fallback when staff rank was lost after the tabs were last laid out,
            // because tabIndexAt still uses that earlier geometry.
            return i == STAFF_GROUP && !hasStaffTab() ? 7 : lastPageOfGroup[i];
        }
        int[] pages = group >= 0 ? pagesOf(group) : null;
        if (pages != null && pages.length > 1 && my >= SUB_TOP && my < SUB_TOP + SUB_BTN_H) {
            // The sub-tab layout is recomputed before hit-testing so that a click uses the current
            // screen geometry even if no frame has been drawn since a resize.
            subLayout(s, Minecraft.getInstance().font, pages);
            for (int k = 0; k < pages.length && k < SUB_CACHE; k++) {
                int x = SUB_XS[k], sw = SUB_WS[k];
                if (sw <= 0 || x + sw > innerRight(s)) break; // rangée pleine : pas cliquable
                if (mx >= x && mx < x + sw) return pages[k];
            }
        }
        return -1;
    }

    /** Ligne d'aide clavier (avec mention de l'aide). */
    public static String hintText() { return hintText(true); }

    public static String hintText(boolean withHelp) {
        String key = RankKeyBindings.rankKeyName();
        // The two hint strings are rebuilt only when the key name changes, not every frame.
        if (!key.equals(hintKey)) {
            hintKey = key;
            hint = "[" + key + "] page suivante · ❔ aide · [Echap] fermer";
            hintNoHelp = "[" + key + "] page suivante · [Echap] fermer";
        }
        return withHelp ? hint : hintNoHelp;
    }

    /** Est-ce que la page d'index {@code page} a une aide associée ? */
    private static boolean pageHasHelp(int page) {
        // Pages 4 and 7 and all addon pages have no help, so their hint omits the help mention.
        switch (page) {
            case 0: case 1: case 2: case 3:
            case 5: case 6: case 8: case 9:
            case 10: case 11: case 12: case 13:
                return true;
            default: return false;
        }
    }

    /**
     * Ligne de bas d'écran PARTAGÉE : texte du verrou survolé · ou l'infobulle de l'onglet survolé · ou
     * le message d'état (ou l'aide clavier), précédé du fil d'Ariane s'il tient.
     *
     * @param status faux pour ne pas afficher le message d'état courant.
     */
    public static void renderHint(Screen s, GuiGraphics g, Font font) { renderHint(s, g, font, true); }

    public static void renderHint(Screen s, GuiGraphics g, Font font, boolean status) {
        int fy = s.height - 11;
        int footer = Themes.current().tFooter;
        int hovered = tabHover;
        boolean locked = lockHover;
        // Hover state is consumed here, so renderHint has to run after renderTabs in the same
        // frame. Otherwise the hover stays stale or is missed.
        tabHover = -1; // consommé : le survol ne vaut que pour une image
        lockHover = false;
        // Priority order: lock text first, then the hovered tab's tip, then the status message or
        // key hint with the breadcrumb.
        if (locked) {
            String lh = FirstStepsClient.lockText();
            UiTheme.text(g, font, lh, s.width / 2 - font.width(lh) / 2, fy, footer, true);
            return;
        }
        if (hovered >= 0 && hovered < laidTabs) {
            // The clamp maps the staff tab (index 6) onto the last tip. TAB_TIPS has 7 entries,
            // one per possible tab.
            String tt = TAB_TIPS[Math.min(hovered, TAB_TIPS.length - 1)];
            // Agenda actif : l'infobulle donne l'évènement courant.
            if (hovered == EVENTS_TAB && AgendaBadge.on()) tt = "● " + AgendaBadge.current();
            UiTheme.text(g, font, tt, s.width / 2 - font.width(tt) / 2, fy, footer, true);
            return;
        }
        String st = status ? Ui.statusText(font, s.width - 20) : null;
        String h = st != null ? st : hintText(pageHasHelp(currentPage)); // sans aide : pas de mention « aide »
        int hc = st != null ? Ui.statusColor() : footer;
        // Fil d'Ariane centré avec l'aide, omis s'il ne tient pas.
        String bc = breadcrumb();
        int hw = font.width(h), bw = bc.isEmpty() ? 0 : font.width(bc), sw = font.width(CRUMB_SEP);
        // The breadcrumb is dropped entirely when breadcrumb + separator + hint would exceed the
        // screen width minus 12.
        if (bw > 0 && bw + sw + hw > s.width - 12) bw = 0;
        int total = bw > 0 ? bw + sw + hw : hw;
        int x = s.width / 2 - total / 2;
        if (bw > 0) {
            UiTheme.text(g, font, bc, x, fy, accentSoft(), true);
            UiTheme.text(g, font, CRUMB_SEP, x + bw, fy, footer, true);
            x += bw + sw;
        }
        UiTheme.text(g, font, h, x, fy, hc, true);
    }

    /** Infobulle multiligne, coupée à {@link #TT_W} px ; les lignes sont mises en cache. */
    private static final int TT_W = 220;

    public static void tooltip(GuiGraphics g, Font font, String text, int mouseX, int mouseY) {
        if (text == null || text.isEmpty()) return;
        List<FormattedCharSequence> lines = TIPS.get(text);
        if (lines == null) {
            // The cache is cleared wholesale at 128 entries. Tooltip texts with changing counters
            // would otherwise add entries without bound.
            if (TIPS.size() >= 128) TIPS.clear(); // borne : textes d'infobulle dynamiques (compteurs) → éviter la fuite
            lines = font.split(Component.literal(text), TT_W);
            TIPS.put(text, lines);
        }
        g.renderTooltip(font, lines, mouseX, mouseY);
    }

    /**
     * Both edges are inclusive here, as in renderTabButton. Tab and sub-tab hit tests exclude the
     * right and bottom edges.
     */
    public static boolean over(int mx, int my, int x, int y, int w, int h) {
        return mx >= x && mx <= x + w && my >= y && my <= y + h;
    }
}
