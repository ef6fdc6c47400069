package com.solvinix.client.town;

import com.solvinix.client.Ui;
import com.solvinix.client.fx.ClientFx;
import com.solvinix.network.town.BourgPlanPacket;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderGuiEvent;

/** HUD legend of the village plan: place counts grouped by family, the street, the worker marker
 *  and the caps. Replaced whole by each {@link #show} and hidden once its lifetime has run out. */
@EventBusSubscriber(modid = "ranks", value = Dist.CLIENT)
public final class TownPlanLegend {

    /**
     * Static holder only; the legend state lives in static fields and is shown by the render event
     * below.
     */
    private TownPlanLegend() {}

    /** One colour per family of kinds, not per kind; each family row is followed by a detail row
     *  listing its kinds. */
    static final int F_FIELDS = 0, F_CRAFT = 1, F_TAVERN = 2, F_WATER = 3, F_LORE = 4, F_TRADE = 5,
            F_GUARD = 6, F_GARDEN = 7, F_HOUSE = 8, F_OTHER = 9;
    static final int FAMILIES = 10;
    /** colour by family (RRGGBB), same order as the F_* constants. */
    static final int[] COLORS = {
            0x9CCB2E, // fields and animals -- green
            0xF08020, // crafts -- orange
            0x9A6232, // tavern and rest -- brown
            0x3A8EE6, // water and docks -- blue
            0x9A5CE0, // knowledge and worship -- violet
            0xF2D21E, // trade -- gold
            0xD83A3A, // guard -- red
            0xF27AB8, // gardens -- pink
            0xE8DCC0, // houses -- pale stone
            0x8C8C8C  // others -- grey
    };
    /** the street swatch colour. */
    static final int STREET = 0x3FBFAA;
    private static final String[] LABELS = {
            "Champs et betes", "Artisanat", "Taverne et repos", "Eau et quais", "Savoir et culte",
            "Commerce", "Garde", "Jardins", "Maisons", "Autres"
    };

    /** kind -> family; a kind not listed here falls in "Autres". */
    private static final byte[] FAMILY = new byte[64];
    static {
        // Every kind starts in Autres and the set calls below overwrite it, so a kind listed
        // nowhere falls in Autres. A kind listed twice keeps the last family.
        Arrays.fill(FAMILY, (byte) F_OTHER);
        set(F_HOUSE, 1, 2);
        set(F_FIELDS, 6, 12, 13, 27, 28, 37);
        set(F_CRAFT, 3, 18, 24, 25, 26, 30, 34, 35, 38, 40);
        set(F_TAVERN, 4, 9, 11, 22, 23, 32, 33);
        set(F_WATER, 10, 29, 44);
        set(F_LORE, 5, 7, 14, 15, 16, 17, 19, 41);
        set(F_TRADE, 8, 31, 45);
        set(F_GUARD, 20, 21, 36, 42, 43);
        set(F_GARDEN, 39);
    }
    /**
     * Each kind must be below 64, or class initialisation fails with an index error.
     */
    private static void set(int family, int... kinds) { for (int k : kinds) FAMILY[k] = (byte) family; }
    /**
     * Negative kinds and kinds of 64 or more are treated as Autres instead of failing.
     */
    static int family(int kind) { return kind >= 0 && kind < FAMILY.length ? FAMILY[kind] : F_OTHER; }

    /** display names by kind; kinds 44 and 45 are named in {@link #name}. */
    private static final String[] NAMES = {
            "", "porte", "portillon",
            "forge", "taverne", "pupitre", "composteur", "cloche", "etal", "banc",
            "puits", "feu de camp", "ecurie", "champ", "alambic", "chaudron", "enchantement",
            "bibliotheque", "tissage", "cartographie", "archerie", "cible", "fumoir", "four",
            "taille de pierre", "meule", "armurerie", "ruche", "enclos", "ponton",
            "machine", "gare", "jukebox", "bloc musical", "etabli", "poterie",
            "mannequin", "chevaux", "chantier", "jardin", "haut fourneau", "tour du mage",
            "grenier", "ratelier"
    };

    // panel colours (ARGB)
    private static final int PANEL_BG = 0xC0101014;
    private static final int GOLD = 0xFFE8C060;
    private static final int TEXT = 0xFFE0E0E0;
    private static final int DIM = 0xFF9AA0A6;
    private static final int MAX_W = 220;

    /**
     * The four row arrays are parallel, one entry per row, and each show replaces them whole
     * rather than editing them in place.
     */
    private static String[] rowText = new String[0];
    private static String[] rowRight = new String[0];
    private static int[] rowColor = new int[0];
    private static int[] rowSwatch = new int[0]; // 0 = no swatch, -1 = worker marker, else swatch colour
    private static int width = 0;
    /**
     * Negative means hidden. The renderer tests this before reading the clock.
     */
    private static float until = -1f;               // client clock time at which the legend expires

    /** Hides the legend. */
    static void clear() {
        until = -1f;
        rowText = new String[0];
    }

    /** Builds the legend rows from the plan and shows them for {@code lifeTicks}. An empty plan
     *  hides the legend instead. */
    static void show(BourgPlanPacket.Places places, int lifeTicks) {
        // A null plan, list or totals array counts as empty, so a null plan returns below before
        // streetCount or cap is read.
        List<BourgPlanPacket.Place> list = places != null && places.list() != null ? places.list() : List.of();
        int[] totals = places != null && places.totals() != null ? places.totals() : new int[0];
        // A non-empty totals array with all zeros still shows the header and the worker-marker
        // row.
        if (list.isEmpty() && totals.length == 0) {
            until = -1f;
            rowText = new String[0];
            return;
        }
        // worked places counted by kind; any place that is not worked shows the "pale" row
        int[] kept = new int[64];
        boolean pale = false;
        for (BourgPlanPacket.Place p : list) {
            if (p.worked()) {
                int k = p.kind();
                // Kind 0 and kinds of 64 or more are never counted.
                if (k > 0 && k < 64) kept[k]++;
            } else {
                // Any unworked place sets the flag, whatever its kind.
                pale = true; // a place above the maximum, without an inhabitant
            }
        }
        // grouped by family: the total, and worked/total when not all are worked
        int[] famTotal = new int[FAMILIES];
        int[] famKept = new int[FAMILIES];
        for (int k = 1; k < 64; k++) {
            int t = k < totals.length ? totals[k] : 0;
            // Kinds with neither a total nor a worked place add no row.
            if (t <= 0 && kept[k] <= 0) continue;
            int f = family(k);
            // Taking the larger value keeps the total from ever falling below the worked count.
            // For example, craft kind 3 has total 4 with 2 worked, and kind 18 has total 1 with 1
            // worked. That gives 5 total and 3 worked, shown as "3 postes / 5".
            famTotal[f] += Math.max(t, kept[k]);
            famKept[f] += kept[k];
        }
        Font font = Minecraft.getInstance().font;
        List<String> text = new ArrayList<>();
        List<String> right = new ArrayList<>();
        List<Integer> color = new ArrayList<>();
        List<Integer> swatch = new ArrayList<>();
        text.add("Plan du village : lieux");
        right.add(""); color.add(GOLD); swatch.add(0);
        // The detail rows are indented 11 px, so they are ellipsized to 220 - 14 = 206 px.
        int inner = MAX_W - 14; // width available to the detail rows
        for (int f = 0; f < FAMILIES; f++) {
            if (famTotal[f] <= 0) continue;
            text.add(LABELS[f]);
            right.add(famKept[f] < famTotal[f] ? famKept[f] + " postes / " + famTotal[f] : String.valueOf(famTotal[f]));
            color.add(TEXT);
            // The opaque alpha keeps a swatch distinct from 0, which means no swatch. It would
            // equal -1 only for white, which no family colour is.
            swatch.add(0xFF000000 | COLORS[f]);
            // the kinds of the family, in order
            StringBuilder sb = new StringBuilder();
            // Kinds are listed in ascending kind number, each as "name count", using the same max
            // of total and worked as the family total.
            for (int k = 1; k < 64; k++) {
                if (family(k) != f) continue;
                int t = Math.max(k < totals.length ? totals[k] : 0, kept[k]);
                if (t <= 0) continue;
                if (sb.length() > 0) sb.append(", ");
                sb.append(name(k)).append(' ').append(t);
            }
            text.add(Ui.ellipsize(font, sb.toString(), inner));
            right.add(""); color.add(DIM); swatch.add(0);
        }
        int streets = places.streetCount();
        if (streets > 0) {
            text.add("Rue (chemin prefere)");
            right.add(streets + " cases");
            color.add(TEXT);
            swatch.add(STREET | 0xFF000000);
        }
        text.add("Poste : la ou l'habitant travaille");
        right.add("");
        color.add(TEXT);
        swatch.add(-1); // the worker marker glyph
        if (pale) {
            text.add("Pale : au-dela du max, sans habitant");
            right.add("");
            color.add(DIM);
            swatch.add(0);
        }
        // Caps 0, 1 and 2 are labelled fields, doors and others. The row appears only if at least
        // one cap is positive.
        int cf = places.cap(0);
        int cd = places.cap(1);
        int co = places.cap(2);
        if (cf > 0 || cd > 0 || co > 0) {
            text.add(Ui.ellipsize(font, "Max : champs " + cf + ", portes " + cd + ", autres " + co, inner));
            right.add(""); color.add(DIM); swatch.add(0);
        }
        int n = text.size();
        String[] t = text.toArray(new String[0]);
        String[] r = right.toArray(new String[0]);
        int[] c = new int[n]; int[] s = new int[n]; int w = 0;
        for (int i = 0; i < n; i++) {
            c[i] = color.get(i); s[i] = swatch.get(i);
            // This must match the x offsets in onRenderGui. Swatched rows and dim rows other than
            // the header are indented 11 px, and a right-hand value adds an 8 px gap plus its
            // width.
            int lw = (s[i] != 0 ? 11 : (i != 0 && c[i] == DIM ? 11 : 0)) + font.width(t[i])
                    + (r[i].isEmpty() ? 0 : 8 + font.width(r[i]));
            w = Math.max(w, lw);
        }
        // Capped at MAX_W, so a long row can run under its right-hand value.
        width = Math.min(MAX_W, w);
        // rowText is assigned last. The renderer reads it first and checks all four lengths, so a
        // frame that sees mixed old and new arrays skips drawing.
        rowColor = c; rowSwatch = s; rowRight = r; rowText = t;
        // The expiry is measured on the same ClientFx clock that onRenderGui reads.
        until = ClientFx.time(0f) + lifeTicks;
    }

    /** Paint the legend, hidden with the GUI or while the debug screen is open. */
    @SubscribeEvent
    public static void onRenderGui(RenderGuiEvent.Post event) {
        String[] ts = rowText;
        if (ts.length == 0 || until < 0) return;
        // Once expired, until is reset so later frames return before reading the clock. The rows
        // stay until the next show or clear.
        if (ClientFx.time(0f) > until) { until = -1f; return; }
        int[] cs = rowColor, ss = rowSwatch;
        String[] rs = rowRight;
        if (cs.length != ts.length || ss.length != ts.length || rs.length != ts.length) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.options.hideGui || mc.player == null || mc.level == null || mc.getDebugOverlay().showDebugScreen()) return;
        GuiGraphics g = event.getGuiGraphics();
        Font font = mc.font;
        // Leaves 20 px of screen margin. The right-hand values align to this narrowed edge.
        int w = Math.min(width, g.guiWidth() - 20);
        // 10 px per row plus 4 px of padding.
        int h = ts.length * 10 + 4;
        // Vertically centred, but never higher than 30 px from the top.
        int x = 8, y = Math.max(30, (g.guiHeight() - h) / 2);
        int under = TownEntryCard.medallionBottom(); // keep clear of the entry card medallion
        // The legend is pushed 6 px below the medallion without passing 26 px above the bottom.
        // With medallion bottom 100 and y = 60, it moves to y = 106 if the screen has room.
        if (under > 0 && y < under + 6) y = Math.min(under + 6, Math.max(30, g.guiHeight() - 26 - h));
        // The panel extends 3 px beyond the text on the left, right and top, with a 1 px gold line
        // along its top edge.
        g.fill(x - 3, y - 3, x + w + 3, y + h, PANEL_BG);
        g.fill(x - 3, y - 3, x + w + 3, y - 2, GOLD);
        for (int i = 0; i < ts.length; i++) {
            int ly = y + 1 + i * 10;
            int tx = x;
            if (ss[i] == -1) {
                // the worker marker: a small pale pin
                g.fill(x + 3, ly, x + 4, ly + 6, 0xFFFFF2C0);
                g.fill(x + 1, ly + 6, x + 6, ly + 7, 0xFFFFF2C0);
                g.fill(x + 2, ly + 7, x + 5, ly + 8, 0xFFFFF2C0);
                tx += 11;
            } else if (ss[i] != 0) {
                // street and family swatches, black-framed
                g.fill(x, ly, x + 8, ly + 8, 0xFF000000);
                g.fill(x + 1, ly + 1, x + 7, ly + 7, ss[i]);
                tx += 11;
            } else if (i > 0 && cs[i] == DIM) {
                // a dim detail row, indented to line up with the swatched rows
                tx += 11;
            }
            g.drawString(font, ts[i], tx, ly, cs[i], false);
            if (!rs[i].isEmpty()) g.drawString(font, rs[i], x + w - font.width(rs[i]), ly, cs[i], false);
        }
    }

    /**
     * NAMES stops before 44, so kinds 44 and 45 are named here. Other kinds outside the array read
     * "lieu" plus the number.
     */
    private static String name(int kind) {
        if (kind == 44) return "berge";
        if (kind == 45) return "aerodrome";
        if (kind > 0 && kind < NAMES.length) return NAMES[kind];
        return "lieu " + kind;
    }
}
