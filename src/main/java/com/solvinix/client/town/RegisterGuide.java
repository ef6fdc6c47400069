package com.solvinix.client.town;

import com.solvinix.client.Ui;
import com.solvinix.client.carnet.CarnetUi;
import com.solvinix.network.town.BourgProbePacket;
import com.solvinix.town.BuildGuide;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * <b>Register panel — how to build</b>. Shows one {@link BuildGuide} entry over the register:
 * its needs as item icons, progress marks taken from the last probe of {@link TownDevClient},
 * a small schematic drawing and the entry's tips, plus a button to show the target on site.
 */
final class RegisterGuide {
    /** Action ids of the panel's buttons. */
    static final int A_OPEN = 50, A_CLOSE = 51, A_SHOW = 52;
    /** Size of an icon cell. */
    static final int CELL = 18;

    /** Largest panel width. */
    private static final int PANEL_W = 300;
    /** Depth the panel is drawn at, above the register. */
    private static final int Z = 200;

    /**
     * Colour of a mark: OK when the need is met, BAD for a count still short or a cross.
     */
    private static final int OK = 0xFF2E7D3A, BAD = 0xFFB0302A;

    /** Icons resolved once (registry lookups parse a resource location: not per frame). */
    private static final Map<String, ItemStack> ICONS = new HashMap<>();
    /** Per entry, the icons of its needs. */
    private static final ItemStack[][] ENTRY_ICONS = new ItemStack[BuildGuide.COUNT][];

    /**
     * The entry shown; null means the panel is closed.
     */
    private BuildGuide.Entry open;

    /** The icon of a {@code BuildGuide} spec: the first of its '|'-separated item ids that
        exists. {@code null} or none found → empty stack (drawn as "?"). */
    static ItemStack icon(String spec) {
        // A null spec is not cached and always gives the empty stack.
        if (spec == null) return ItemStack.EMPTY;
        // Cached misses are stored as the empty stack, so a spec with no known item is looked up
        // only once.
        ItemStack st = ICONS.get(spec);
        if (st != null) return st;
        st = ItemStack.EMPTY;
        // split takes a regex, hence the escaped '|'; the first id that resolves wins and the rest
        // are ignored.
        for (String id : spec.split("\\|")) {
            ResourceLocation rl = ResourceLocation.tryParse(id.trim());
            // tryParse gives null for a malformed id, which then counts as not found.
            Item it = rl == null ? null : BuiltInRegistries.ITEM.getOptional(rl).orElse(null);
            // Air is treated like a missing item, so the cell shows "?" instead of a blank icon.
            if (it != null && it != Items.AIR) { st = new ItemStack(it); break; }
        }
        // Caps the cache by dropping it whole past 128 specs; ENTRY_ICONS keeps the stacks it
        // already holds.
        if (ICONS.size() > 128) ICONS.clear();
        ICONS.put(spec, st);
        return st;
    }

    /** The icons of the entry's needs, cached per entry. */
    static ItemStack[] icons(BuildGuide.Entry e) {
        // e.id() indexes the cache, so it must lie in [0, BuildGuide.COUNT); later changes to
        // e.needs() are not seen until clear().
        ItemStack[] out = ENTRY_ICONS[e.id()];
        if (out != null) return out;
        out = new ItemStack[e.needs().size()];
        for (int i = 0; i < out.length; i++) out[i] = icon(e.needs().get(i).icon());
        ENTRY_ICONS[e.id()] = out;
        return out;
    }

    /** Drops the cached icons. */
    static void clear() { ICONS.clear(); Arrays.fill(ENTRY_ICONS, null); }

    // ---- Progress: the verdict of the last probe, or none ----------------------------

    /**
     * Whether the probe {@code p} is about this entry. Without a matching probe the panel
     * shows no marks.
     */
    static boolean concerns(BuildGuide.Entry e, BourgProbePacket p) {
        // A probe with status 2 never concerns any entry, so no marks are shown for it.
        if (e == null || p == null || p.status() == 2) return false;
        int w = p.what();
        switch (e.id()) {
            // Entries 0 to 3 match probe kinds from 100 up, in the order 101, 103, 100, 104.
            case 0: return w == 101;
            case 1: return w == 103;
            case 2: return w == 100;
            case 3: return w == 104;
            // Entries 4 to 16 match the probe kinds 0 to 12.
            default:
                // For example entry 10 matches kind 6; ids 17 and above match nothing.
                return e.id() >= 4 && e.id() < 4 + 13 && w == e.id() - 4;
        }
    }

    /** The point of the probe with this {@code kind} and, if {@code item >= 0}, this item. */
    private static BourgProbePacket.Point point(BourgProbePacket p, int kind, int item) {
        // The first matching point wins; a negative item matches any item.
        for (BourgProbePacket.Point q : p.points())
            if (q.kind() == kind && (item < 0 || q.item() == item)) return q;
        return null;
    }

    /** Whether the probe has a point of this kind. */
    private static boolean has(BourgProbePacket p, int kind) { return point(p, kind, -1) != null; }

    /**
     * Fills {@code mark}/{@code color} (parallel to {@code e.needs()}, truncated to the size of
     * {@code mark}) and returns whether the probe concerns this entry. A mark is a count
     * (have/need) when the probe counted something, a tick when the need is met, a cross when
     * a point of the probe shows it is not; {@code null} when the probe says nothing about it.
     */
    static boolean progress(BuildGuide.Entry e, BourgProbePacket p, String[] mark, int[] color) {
        // Marks are cleared first so a probe about another entry leaves none behind; colors are
        // left as they are and only read where a mark is set.
        java.util.Arrays.fill(mark, null);
        if (!concerns(e, p)) return false;
        // Status 3 or any point of kind 12, 16 or 21 makes the probe's counts unusable. Needs that
        // rely on them then stay unmarked or count zero.
        boolean found = p.status() != 3 && !has(p, 12) && !has(p, 16) && !has(p, 21);
        // Only status 0 counts as an overall success, used by need kind 14.
        boolean ok = p.status() == 0;
        // Needs past the end of mark get no mark; the panel passes 8 slots.
        for (int i = 0; i < e.needs().size() && i < mark.length; i++) {
            BuildGuide.Need n = e.needs().get(i);
            String m = null;
            boolean good = false;
            switch (n.probe()) {
                // A count: shown as have/need until it is reached.
                case 1 -> {
                    // Without a usable probe the count starts at zero, e.g. need 5 gives "0/5";
                    // with 3 cells it gives "3/5".
                    int have = found ? (int) p.cells() : 0;
                    good = have >= n.count();
                    m = good ? "✔" : have + "/" + n.count();
                }
                case 2 ->
                    { if (found) { good = !has(p, 14); m = good ? "✔" : "✘"; } }
                case 3, 5 -> {
                    // Kind 3 reads point kind 15 and kind 5 reads kind 18. Such a point shows its
                    // have/need in BAD colour; without one, a usable probe with no kind-17 point
                    // ticks it.
                    BourgProbePacket.Point q = point(p, n.probe() == 3 ? 15 : 18, -1);
                    if (q != null) { m = q.have() + "/" + q.need(); }
                    else if (found && !has(p, 17)) { good = true; m = "✔"; }
                }
                case 4 -> {
                    // Kind 17 or 16 crosses this need even when the probe is not usable.
                    if (has(p, 17) || has(p, 16)) { m = "✘"; }
                    else if (found && p.cells() > 1) { good = true; m = "✔"; }
                }
                case 6 -> {
                    // Does not depend on found: only status 3 and point kinds 4 and 5 cross it.
                    good = p.status() != 3 && !has(p, 5) && !has(p, 4);
                    m = good ? "✔" : "✘";
                }
                case 7 ->
                    { if (found) { good = p.beds() >= n.count(); m = good ? "✔" : p.beds() + "/" + n.count(); } }
                case 8 ->
                    { if (found) { good = p.lights() >= n.count(); m = good ? "✔" : p.lights() + "/" + n.count(); } }
                case 9 ->
                    { if (found && p.cells() > 0) { good = !has(p, 2); m = good ? "✔" : "✘"; } }
                case 10 -> {
                    if (found && p.cells() > 0) {
                        // && binds tighter than ||, so entry 2 only checks kind 1, and other
                        // entries also check kinds 2 and 9.
                        good = !has(p, 1) && (e.id() == 2 || !has(p, 2) && !has(p, 9));
                        m = good ? "✔" : "✘";
                    }
                }
                case 11 ->
                    { if (found) { good = !has(p, 8); m = good ? "✔" : "✘"; } }
                case 12 -> {
                    BourgProbePacket.Point q = point(p, 10, -1);
                    if (q != null) { m = q.have() + "/" + q.need(); }
                    else if (has(p, 3)) { m = "✘"; }
                    else if (found && p.cells() > 0) { good = true; m = "✔"; }
                }
                case 13 -> {
                    // Matches the point for this need's own item, so several needs of kind 13 each
                    // get their own count.
                    BourgProbePacket.Point q = point(p, 6, n.item());
                    if (q != null) { m = q.have() + "/" + q.need(); }
                    else if (found) { good = true; m = "✔"; }
                }
                case 14 ->
                    { good = ok; m = ok ? "✔" : "✘"; }
                // An unknown probe kind leaves the need unmarked.
                default -> { }
            }
            mark[i] = m;
            // The color is written for every slot, even when the mark is null.
            color[i] = good ? OK : BAD;
        }
        return true;
    }

    // ---- Rows of need icons ---------------------------------------------------------

    /** How wide the row becomes: the "Il faut :" label, then each icon with its mark. */
    static int rowW(RegisterKit k, BuildGuide.Entry e, String[] mark) {
        // Must mirror row(): label plus 4, then per icon 18, plus mark width and 3 when marked,
        // plus a 2 px gap. It always counts the label and never stops at a width limit.
        int w = k.font.width("Il faut :") + 4;
        for (int i = 0; i < e.needs().size(); i++)
            w += 18 + (mark != null && i < mark.length && mark[i] != null ? k.font.width(mark[i]) + 3 : 0) + 2;
        return w;
    }

    /**
     * Draws the row of need icons (with their counts, their marks and a tooltip each),
     * preceded by "Il faut :" if {@code label}. Stops before going past {@code maxW}.
     * Returns the width used.
     */
    static int row(GuiGraphics g, RegisterKit k, BuildGuide.Entry e, String[] mark, int[] color,
                   int x, int y, int maxW, boolean label) {
        int cx = x;
        if (label) { k.ink(g, "Il faut :", cx, y + 5, 0xFF7A6650); cx += k.font.width("Il faut :") + 4; }
        ItemStack[] ic = icons(e);
        for (int i = 0; i < ic.length; i++) {
            BuildGuide.Need n = e.needs().get(i);
            String m = mark != null && i < mark.length ? mark[i] : null;
            int cw = 18 + (m != null ? k.font.width(m) + 3 : 0);
            // Stops at the first cell that doesn't fit; later, narrower cells are not tried.
            if (cx + cw > x + maxW) break;
            cell(g, k, ic[i], n.count(), cx, y);
            if (m != null) k.ink(g, m, cx + 18 + 1, y + 5, color[i]);
            k.tipIf(cx, y, cw, 18, tip(n, m));
            cx += cw + 2;
        }
        // The width includes the trailing 2 px gap after the last cell.
        return cx - x;
    }

    private static String tip(BuildGuide.Need n, String mark) {
        String head = n.words();
        // n.words() must not be empty: charAt(0) throws on an empty string.
        head = Character.toUpperCase(head.charAt(0)) + head.substring(1);
        return head + " : " + n.tip() + (mark != null ? "  (inspection : " + mark + ")" : "");
    }

    /** An icon cell: frame + icon + count (the count is only written above 1). */
    static void cell(GuiGraphics g, RegisterKit k, ItemStack st, int count, int x, int y) {
        // The frame ends one pixel short, so cells placed 18 apart leave a seam between them.
        g.fill(x, y, x + 18 - 1, y + 18 - 1, 0xFFE9DCBC);
        RegisterKit.frame(g, x, y, x + 18 - 1, y + 18 - 1, 0xFFB8A27A);
        // An empty stack draws "?" and no count.
        if (st.isEmpty()) { k.ink(g, "?", x + 6, y + 5, 0xFF7A6650); return; }
        g.renderItem(st, x + 1, y + 1);
        // A count of 0 or 1 writes nothing; the header icon passes 0.
        if (count > 1) g.renderItemDecorations(k.font, st, x + 1, y + 1, Integer.toString(count));
    }

    // ---- State & layout -------------------------------------------------------------

    private int target = -2;
    /**
     * True only when the caller allowed it and the entry has a target.
     */
    private boolean canShow;
    /** Per tip, its wrapped lines; rebuilt when the panel opens. */
    private FormattedCharSequence[][] tips = new FormattedCharSequence[0][];
    private String title = "";
    /** Marks from the last probe, recomputed only when the probe changes. */
    private final String[] mark = new String[8];
    private final int[] markColor = new int[8];
    /**
     * Compared by identity with the last probe, so marks are recomputed only when a new probe
     * object arrives.
     */
    private Object markProbe;
    /**
     * Set by render; inside() uses the last frame's values.
     */
    private int px, py, pw, ph;

    boolean isOpen() { return open != null; }

    /**
     * An unknown id leaves open null, so the panel stays closed.
     */
    void open(int id, boolean show) {
        open = BuildGuide.get(id);
        target = open == null ? -2 : open.target();
        canShow = show && target != -2;
        // null makes the next render rebuild the title and the wrapped tips for this entry.
        tips = null;
        // Forces the marks to be worked out again for the new entry, even if the probe has not
        // changed.
        markProbe = null;
    }

    /**
     * Target and layout are kept; only isOpen() changes.
     */
    void close() { open = null; }

    /** Whether the point lies on the open panel. */
    boolean inside(double mx, double my) {
        // Half-open bounds, matching the filled rectangle.
        return open != null && mx >= px && mx < px + pw && my >= py && my < py + ph;
    }

    int target() { return target; }

    void render(GuiGraphics g, RegisterKit k, int sw, int sh) {
        BuildGuide.Entry e = open;
        if (e == null) return;
        // Keeps at least 8 px free on each side of narrow screens.
        pw = Math.min(PANEL_W, sw - 16);
        // At W = 300 the left column is 172 px and the schematic box 300 - 172 - 12 = 116 px.
        int W = pw, X = W - 128; // the right column: the schematic

        // Tips are wrapped to the width seen at the first render after open(). A later change of
        // screen width does not rewrap them.
        if (tips == null) {
            title = Ui.ellipsize(k.font, "Comment construire : " + e.title(), W - 50);
            tips = new FormattedCharSequence[e.tips().size()][];
            for (int i = 0; i < tips.length; i++)
                tips[i] = k.font.split(Component.literal("· " + e.tips().get(i)), W - 16).toArray(new FormattedCharSequence[0]);
        }
        BourgProbePacket last = TownDevClient.lastProbe();
        if (markProbe != last) { markProbe = last; progress(e, last, mark, markColor); }

        // 19 px per need row: an 18 px cell plus 1 px.
        int needsH = e.needs().size() * 19;
        int tipsH = 0;
        for (FormattedCharSequence[] t : tips) tipsH += t.length * 10 + 1;
        // E.g. 4 needs (76, raised to 98) and two tips of 2 lines each (42): 22+98+6+42+6+13+6 =
        // 193, capped at sh - 12.
        ph = Math.min(sh - 12, 22 + Math.max(needsH, 98) + 6 + tipsH + 6 + 13 + 6);
        px = (sw - pw) / 2;
        // Never closer than 6 px to the top, even when the height is capped.
        py = Math.max(6, (sh - ph) / 2);
        // Hovering the panel drops any tooltip already set by the register beneath it.
        if (k.hov(px, py, pw, ph)) k.tip = null;

        g.pose().pushPose();
        g.pose().translate(0, 0, Z); // drawn above the register
        // A translucent shadow 3 px wider than the panel on each side.
        g.fill(px - 3, py - 3, px + pw + 3, py + ph + 3, 0x90000000);
        CarnetUi.paper(g, px, py, px + pw, py + ph);
        g.fill(px + 1, py + 1, px + pw - 1, py + 3, 0xFFC9A227);

        // Header: the building's icon + Comment construire : X + Close
        cell(g, k, icon(e.icon()), 0, px + 6, py + 5);
        k.ink(g, title, px + 28, py + 9, 0xFF7A3E1A);
        k.button(g, px + pw - 20, py + 6, 14, "✕", 0, A_CLOSE, 0, "Fermer (Echap)");

        int y = py + 26, colW = X;
        // The needs, one per row, with their marks.
        ItemStack[] ic = icons(e);
        for (int i = 0; i < ic.length; i++) {
            BuildGuide.Need n = e.needs().get(i);
            int ry = y + i * 19;
            cell(g, k, ic[i], n.count(), px + 6, ry);
            // Leaves room for the icon and gap (30 px) and, when there is one, the mark.
            String words = Ui.ellipsize(k.font, n.words(), colW - 30
                - (mark[i] != null ? k.font.width(mark[i]) + 4 : 0));
            k.ink(g, words, px + 6 + 18 + 3, ry + 5, 0xFF3B2A1A);
            // The mark is right-aligned to the edge of the left column.
            if (mark[i] != null) k.ink(g, mark[i], px + colW - k.font.width(mark[i]), ry + 5, markColor[i]);
            k.tipIf(px + 6, ry, colW - 6, 18, tip(n, mark[i]));
        }
        // The schematic, in the right column.
        int sx = px + X + 6, sy = y, sw2 = W - X - 12;
        // 98 px tall, the same minimum height reserved for the needs column.
        g.fill(sx, sy, sx + sw2, sy + 98, 0xFFE9DCBC);
        RegisterKit.frame(g, sx, sy, sx + sw2, sy + 98, 0xFFB8A27A);
        schematic(g, k, e, sx + 1, sy + 1, sw2 - 2, 96);

        // The tips, cut off above the footer.
        y += Math.max(needsH, 98) + 6;
        for (FormattedCharSequence[] t : tips) {
            for (FormattedCharSequence line : t) {
                // Lines that would reach the footer are skipped, but y still advances, so the tips
                // after them are cut off too.
                if (y + 10 <= py + ph - 13 - 6) k.ink(g, line, px + 8, y, 0xFF7A6650);
                y += 10;
            }
            y++;
        }

        // Footer: Close, and "Voir sur place" when the entry has a target.
        int by = py + ph - 13 - 5;
        String close = "Fermer";
        int cw = k.buttonW(close);
        k.button(g, px + pw - 6 - cw, by, cw, close, 0, A_CLOSE, 0, null);
        if (target != -2) {
            String show = "Voir sur place";
            int bw = k.buttonW(show);
            // Style 1 when showing is possible, 2 otherwise; the target is the button's value and
            // the tooltip gives the reason.
            k.button(g, px + pw - 10 - cw - bw, by, bw, show, canShow ? 1 : 2, A_SHOW, target,
                canShow ? "Ferme le registre et montre 30 s ce que le maitre d'oeuvre trouve la ou tu es (rien n'est valide)."
                        : "Au village seulement, pres de ta construction.");
        }
        // Must match the push above, or the depth offset leaks into later drawing.
        g.pose().popPose();
    }

    // ---- Schematic drawings ---------------------------------------------------------

    private void schematic(GuiGraphics g, RegisterKit k, BuildGuide.Entry e, int x, int y, int w, int h) {
        switch (e.schematic()) {
            case 1 -> field(g, k, x, y, w, h);
            case 2 -> pen(g, k, x, y, w, h);
            case 3 -> doorBed(g, k, x, y, w, h);
            case 4 -> house(g, k, x, y, w, h, icons(e));
            case 5 -> around(g, k, e, x, y, w, h);
            case 6 -> gare(g, k, x, y, w, h);
            case 7 -> aerodrome(g, k, x, y, w, h);
            // Entries with no known schematic show their icon and a caption.
            default -> { cell(g, k, icon(e.icon()), 0, x + (w - 18) / 2, y + (h - 18) / 2 - 6);
                         caption(g, k, "voir la liste", x, y, w, h); }
        }
    }

    /** Bottom-centred caption, on two lines when it doesn't fit on one and wraps to two. */
    private static void caption(GuiGraphics g, RegisterKit k, String s, int x, int y, int w, int h) {
        // Two centred lines only when the text wraps to exactly two. Three or more fall back to
        // one ellipsized line.
        if (k.font.width(s) > w - 4) {
            List<FormattedCharSequence> lines = k.font.split(Component.literal(s), w - 4);
            if (lines.size() == 2) {
                for (int i = 0; i < 2; i++)
                    k.ink(g, lines.get(i), x + (w - k.font.width(lines.get(i))) / 2, y + h - 19 + 9 * i, 0xFF7A6650);
                return;
            }
        }
        String c = Ui.ellipsize(k.font, s, w - 4);
        k.ink(g, c, x + (w - k.font.width(c)) / 2, y + h - 10, 0xFF7A6650);
    }

    /** Field layout: F farmland, ~ water, anything else grass. */
    private static final String[] PLOTS = {
        "FFF.FF.FF", "FFF.FF.FF", "...~~~...", "FF.FFFF.F", "FF.FFFF.F"
    };
    private static final int FARM = 0xFF6B4A2B, FARM_D = 0xFF4E3420, WATER = 0xFF3F76E4,
        WATER_L = 0xFF7FA8F0, SPROUT = 0xFF4FA83A, GRASS = 0xFF7DB54A, GRASS_D = 0xFF5E9436;
    private static final int FENCE = 0xFF8A6438, FENCE_D = 0xFF5C4024, GATE = 0xFFB08850,
        WOOL = 0xFFF2F2EE, HEAD = 0xFF8A8A84;
    private static final int BED = 0xFFB02E26, PILLOW = 0xFFF0F0F0, FLAME = 0xFFFFC040,
        STICK = 0xFF7A5A30, AIR = 0xFFD8E8F4, DOOR = 0xFF9A6E3A;
    private static final int RAIL = 0xFF9A9A98, RAIL_D = 0xFF6E6E6C, TIE = 0xFF6A4A2C;

    private static void field(GuiGraphics g, RegisterKit k, int x, int y, int w, int h) {
        // 9 by 5 blocks of 9 px: 81 by 45 px.
        int t = 9, nx = PLOTS[0].length(), nz = PLOTS.length;
        int ox = x + (w - nx * t) / 2, oy = y + 6;
        for (int j = 0; j < nz; j++) for (int i = 0; i < nx; i++) {
            int bx = ox + i * t, by = oy + j * t;
            char c = PLOTS[j].charAt(i);
            if (c == '~') { g.fill(bx, by, bx + t, by + t, WATER); g.fill(bx + 1, by + 3, bx + 6, by + 4, WATER_L); }
            else if (c == 'F') {
                g.fill(bx, by, bx + t, by + t, FARM);
                g.fill(bx, by + 2, bx + t, by + 3, FARM_D); g.fill(bx, by + 6, bx + t, by + 7, FARM_D);
                // Sprouts on every other farmland block, in a checkerboard.
                if (((i + j) & 1) == 0) g.fill(bx + 3, by + 1, bx + 5, by + 6, SPROUT);
            } else {
                g.fill(bx, by, bx + t, by + t, GRASS);
                if (((i * 3 + j) & 3) == 0) g.fill(bx + 2, by + 4, bx + 4, by + 6, GRASS_D);
            }
        }
        caption(g, k, "parcelles proches = un champ", x, y, w, h);
    }

    /** A fenced pen with a gate in the bottom side and two sheep. */
    private static void pen(GuiGraphics g, RegisterKit k, int x, int y, int w, int h) {
        // 7 by 6 posts 12 px apart; the fence runs between post centres.
        int t = 12, nx = 7, nz = 6;
        int ox = x + (w - nx * t) / 2, oy = y + 6;
        g.fill(ox, oy, ox + nx * t, oy + nz * t, GRASS);
        for (int i = 0; i < nx; i++) for (int j = 0; j < nz; j++)
            if ((i * 7 + j * 3) % 5 == 0) g.fill(ox + i * t + 3, oy + j * t + 5, ox + i * t + 5, oy + j * t + 7, GRASS_D);
        for (int i = 0; i < nx; i++) for (int j = 0; j < nz; j++) {
            // Only the border cells carry posts and rails.
            if (i != 0 && j != 0 && i != nx - 1 && j != nz - 1) continue;
            int cx = ox + i * t + t / 2, cz = oy + j * t + t / 2;
            boolean gate = j == nz - 1 && i == 3;
            if (i < nx - 1 && (j == 0 || j == nz - 1))
                g.fill(cx, cz - 1, cx + t, cz + 1, !gate && (j != nz - 1 || i != 2) ? FENCE : GATE);
            if (j < nz - 1 && (i == 0 || i == nx - 1)) g.fill(cx - 1, cz, cx + 1, cz + t, FENCE);
            // No post is drawn at the gate.
            if (!gate) g.fill(cx - 2, cz - 2, cx + 2, cz + 2, FENCE_D);
        }
        sheep(g, ox + 2 * t, oy + 2 * t);
        sheep(g, ox + 4 * t, oy + 3 * t + 2);
        caption(g, k, "cloture + portillon", x, y, w, h);
    }

    /** A sheep: wool body, head and two legs. */
    private static void sheep(GuiGraphics g, int x, int y) {
        g.fill(x, y, x + 9, y + 6, WOOL); g.fill(x + 9, y + 1, x + 12, y + 5, HEAD);
        g.fill(x + 1, y + 6, x + 2, y + 7, HEAD); g.fill(x + 7, y + 6, x + 8, y + 7, HEAD);
    }

    private static final int STONE = 0xFF8E8E8A, STONE_D = 0xFF6E6E6C, BRASS = 0xFFC9A040;

    /** A door and a bed, at most 6 blocks apart. */
    private static void doorBed(GuiGraphics g, RegisterKit k, int x, int y, int w, int h) {
        // 8 blocks of 12 px (96 px); the floor lies 3 blocks below the top.
        int t = 12, cols = 8, ox = x + (w - cols * t) / 2, top = y + 6, floorY = top + 3 * t;
        g.fill(x, floorY, x + w, floorY + t / 2, GRASS);
        g.fill(x, floorY + t / 2, x + w, floorY + t, DIRT);
        // The door (2 high) + the bed 2 long with its pillow.
        int dx = ox + t / 2;
        g.fill(dx - 1, floorY - 2 * t - 1, dx + t + 1, floorY, PLANK_D);
        g.fill(dx + 1, floorY - 2 * t + 1, dx + t - 1, floorY, DOOR);
        g.fill(dx + 3, floorY - 2 * t + 4, dx + t - 3, floorY - t - 2, PLANK_D);  // the panel
        g.fill(dx + t - 4, floorY - t, dx + t - 2, floorY - t + 2, 0xFF2A2A2A);   // the knob
        // The 2-block bed sits at columns 6 and 7, moved 4 px left.
        int bx = ox + (cols - 2) * t - 4, by = floorY - 6;
        g.fill(bx, by, bx + 2 * t, floorY, BED);
        g.fill(bx + 2 * t - 7, by, bx + 2 * t, by + 3, PILLOW);
        // The measure between door and bed.
        int ly = floorY - t - 4, lx0 = dx + t + 3, lx1 = bx - 3;
        g.fill(lx0, ly, lx1, ly + 1, 0xFF7A6650);
        g.fill(lx0, ly - 2, lx0 + 1, ly + 3, 0xFF7A6650); g.fill(lx1 - 1, ly - 2, lx1, ly + 3, 0xFF7A6650);
        String reach = "<= 6";
        k.ink(g, reach, (lx0 + lx1 - k.font.width(reach)) / 2, ly - 10, 0xFF7A6650);
        caption(g, k, "une porte + un lit (1 lit = 1 place)", x, y, w, h);
    }

    private static final int PLANK = 0xFFB08A55, PLANK_D = 0xFF8C6A3C, ROOF = 0xFF8E3B2E,
        ROOF_D = 0xFF6A2A20, DIRT = 0xFF866043;

    /** A house in section: walls, roof, door, and either a bed and a torch or, when given,
        up to three of the entry's objects. */
    private static void house(GuiGraphics g, RegisterKit k, int x, int y, int w, int h, ItemStack[] furniture) {
        // 7 blocks wide; the floor is 4 blocks below the top, leaving one block of roof and three
        // of wall.
        int t = 12, cols = 7, ox = x + (w - cols * t) / 2, top = y + 4;
        int roofY = top, wallY = top + t, floorY = top + 4 * t;
        g.fill(x, floorY, x + w, floorY + t / 2, GRASS);
        g.fill(x, floorY + t / 2, x + w, floorY + t, DIRT);
        g.fill(ox + t, wallY, ox + (cols - 1) * t, floorY, AIR); // the open interior
        // The roof.
        for (int i = 0; i < cols + 2; i++) {
            int bx = ox - t + i * t;
            g.fill(bx, roofY + 4, bx + t, roofY + t, ROOF);
            g.fill(bx, roofY + 4, bx + t, roofY + 5, ROOF_D);
        }
        // The corner posts, the door and the mark of its 2-block height.
        for (int j = 0; j < 3; j++) {
            plank(g, ox, wallY + j * t, t); plank(g, ox + (cols - 1) * t, wallY + j * t, t);
        }
        g.fill(ox + 1, wallY + t, ox + t - 1, floorY, DOOR); // the door
        g.fill(ox + 3, wallY + t + 3, ox + t - 3, wallY + t + 9, PLANK_D); // its panel
        g.fill(ox + t - 4, wallY + 2 * t, ox + t - 2, wallY + 2 * t + 2, 0xFF2A2A2A);
        g.fill(ox + 3 * t / 2 + 3, wallY + t + 1, ox + 3 * t / 2 + 4, floorY - 1, 0xFF7A6650); // the height line
        k.ink(g, "2", ox + 3 * t / 2 + 6, wallY + t + 7, 0xFF7A6650);
        if (furniture == null) {
            int bx = ox + 3 * t, by = floorY - 6;
            g.fill(bx, by, bx + 2 * t, floorY, BED);
            g.fill(bx + 2 * t - 7, by, bx + 2 * t, by + 3, PILLOW);
            int tx = ox + (cols - 1) * t - 3, ty = wallY + t / 2 + 2;
            g.fill(tx, ty + 3, tx + 2, ty + 10, STICK); g.fill(tx - 1, ty, tx + 3, ty + 3, FLAME);
            caption(g, k, "porte, lit", x, y, w, h);
        } else {
            int i = 0; // up to three non-empty icons, from the third need on
            // Starts at the third need and skips empty icons, drawing at most three.
            for (int n = 2; i < 3 && n < furniture.length; n++)
                if (!furniture[n].isEmpty()) { g.renderItem(furniture[n], ox + (2 + i) * t - 2, floorY - 16); i++; }
            caption(g, k, "le bloc principal et ses objets", x, y, w, h);
        }
    }

    private static void plank(GuiGraphics g, int x, int y, int t) {
        g.fill(x, y, x + t, y + t, PLANK);
        g.fill(x, y + t / 2, x + t, y + t / 2 + 1, PLANK_D);
        g.fill(x, y + t - 1, x + t, y + t, PLANK_D);
    }

    /** A station: rails, a bench at most 3 blocks away and a sign on a post. */
    private static void gare(GuiGraphics g, RegisterKit k, int x, int y, int w, int h) {
        // 9 blocks of 10 px; the floor lies 6 blocks below the top.
        int t = 10, cols = 9, ox = x + (w - cols * t) / 2, top = y + 6, floorY = top + 6 * t;
        g.fill(x + 2, top, x + w - 2, floorY, AIR);
        g.fill(x + 2, floorY, x + w - 2, floorY + t / 2, GRASS);
        g.fill(x + 2, floorY + t / 2, x + w - 2, y + h - 12, DIRT);
        // The rails.
        for (int i = 0; i < 2; i++) {
            int bx = ox + i * t;
            g.fill(bx, floorY - 2, bx + t, floorY, RAIL_D);
            g.fill(bx + 1, floorY - 4, bx + t - 1, floorY - 2, TIE);
            g.fill(bx + 2, floorY - 6, bx + 4, floorY - 4, RAIL);
            g.fill(bx + t - 4, floorY - 6, bx + t - 2, floorY - 4, RAIL);
        }
        // The bench.
        int bx = ox + 4 * t;
        g.fill(bx, floorY - 5, bx + t, floorY - 3, PLANK);
        g.fill(bx, floorY - 3, bx + 2, floorY, PLANK_D);
        g.fill(bx + t - 2, floorY - 11, bx + t, floorY, PLANK_D);
        // The distance between rails and bench.
        int ly = floorY - 2 * t, lx0 = ox + 2 * t, lx1 = bx - 2;
        g.fill(lx0, ly, lx1, ly + 1, 0xFF7A6650);
        k.ink(g, "<= 3", (lx0 + lx1) / 2 - 8, ly - 10, 0xFF7A6650);
        // The sign on its post.
        int px = ox + 7 * t;
        g.fill(px + 4, floorY - 4 * t, px + 6, floorY, FENCE);
        g.fill(px + 1, floorY - 5 * t, px + 9, floorY - 4 * t, BRASS);
        g.fill(px + 3, floorY - 5 * t + 2, px + 7, floorY - 4 * t - 2, PILLOW);
        caption(g, k, "8 rails + 1 banc (ou une gare Create)", x, y, w, h);
    }

    /** Two halves: with Aeronautics, a single post; without the mod, a mast with its dish
        and a post at most 8 blocks away. */
    private static void aerodrome(GuiGraphics g, RegisterKit k, int x, int y, int w, int h) {
        // A 3-segment mast of 6 px each; reach only feeds the label.
        int mast = 3, reach = 8, gy = y + h - 22, t = 6, half = w / 2;
        g.fill(x + 2, y + 2, x + w - 2, gy, AIR); // the sky
        g.fill(x + 2, gy, x + w - 2, gy + 3, GRASS);
        // Left half: with Aeronautics.
        k.ink(g, "Aeronautics", x + 4, y + 3, 0xFF7A6650);
        int cx = x + half / 2 - t / 2;
        g.fill(cx + 2, gy - 3 * t, cx + 4, gy, FENCE_D);
        g.fill(cx, gy - 4 * t, cx + t, gy - 3 * t, STONE_D);
        g.fill(cx + 1, gy - 4 * t - 3, cx + t - 1, gy - 4 * t, BRASS);
        k.ink(g, "seul", cx - 2, gy + 5, 0xFF7A6650);
        // The divider.
        g.fill(x + half, y + 4, x + half + 1, gy, 0xFF7A6650);
        // Right half: without the mod.
        k.ink(g, "sans le mod", x + half + 4, y + 3, 0xFF7A6650);
        int mx = x + half + 12;
        for (int m = 0; m < mast; m++) g.fill(mx, gy - (m + 1) * t, mx + 2, gy - m * t - 1, FENCE);
        g.fill(mx + 2, gy - mast * t - 5, mx + 12, gy - mast * t, 0xFFE0702A); // the flag on the mast
        int lx = x + w - 16; // the lamp post
        g.fill(lx + 1, gy - 2 * t, lx + 3, gy, FENCE); g.fill(lx, gy - 2 * t - 5, lx + 4, gy - 2 * t, 0xFF3A3A3A);
        g.fill(lx + 1, gy - 2 * t - 4, lx + 3, gy - 2 * t - 1, FLAME);
        // A dashed ground line, one dash every 4 px, between mast and lamp post.
        for (int i = mx + 4; i < lx - 2; i += 4)
            g.fill(i, gy - 2, i + 2, gy - 1, 0xFF7A6650);
        k.ink(g, "<= " + reach, (mx + lx) / 2 - 6, gy - 12, 0xFF7A6650);
    }

    /** A dotted circle around the main block's icon, the other needs' icons placed on it. */
    private static void around(GuiGraphics g, RegisterKit k, BuildGuide.Entry e, int x, int y, int w, int h) {
        // The centre sits above the 10 px left for the caption.
        int cx = x + w / 2, cy = y + (h - 10) / 2;
        int r = Math.min(w / 2 - 12, (h - 10) / 2 - 4);
        g.fill(x + 2, y + 2, x + w - 2, y + h - 12, GRASS);
        // Even steps only: 20 dots, 18 degrees apart.
        for (int a = 0; a < 40; a += 2) {
            double an = a * Math.PI / 20.0;
            int px = cx + (int) Math.round(Math.cos(an) * r), pz = cy + (int) Math.round(Math.sin(an) * r);
            g.fill(px - 1, pz - 1, px + 1, pz + 1, GRASS_D);
        }
        ItemStack[] ic = icons(e); // 0 = the main block, the rest around it
        if (ic.length > 0 && !ic[0].isEmpty()) g.renderItem(ic[0], cx - 8, cy - 8);
        for (int i = 1; i < ic.length; i++) {
            // The first need sits a little past the top (0.6 rad), the others spread evenly
            // around. With 4 icons the 3 outer ones are 120 degrees apart; Math.max avoids
            // division by zero.
            double an = -Math.PI / 2 + (i - 1) * 2 * Math.PI / Math.max(1, ic.length - 1) + 0.6;
            int px = cx + (int) Math.round(Math.cos(an) * r), pz = cy + (int) Math.round(Math.sin(an) * r);
            if (!ic[i].isEmpty()) g.renderItem(ic[i], px - 8, pz - 8);
        }
        // The words naming what the radius is measured from.
        String from = BuildGuide.keyWord(e.id());
        caption(g, k, e.radius() > 0
            ? "a " + e.radius() + " blocs " + (from.isEmpty() ? "autour" : from)
            : "autour du bloc principal", x, y, w, h);
    }
}
