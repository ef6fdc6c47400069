package com.solvinix.client.crate;

import com.solvinix.data.ArmorSkins;
import com.solvinix.data.CrateOdds;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Rendu et interaction du catalogue des contenus d'une caisse.
 *
 * La vue est passive : elle reçoit une {@link CrateContents} figée et dessine au
 * travers d'un {@link Painter}. En sortie elle produit des clics. Tout l'état
 * (pliés, défilement, survol) lui appartient ; l'écran relaie souris et molette.
 *
 * Deux carrures : large (>= {@link #SIDE_MIN_PANEL} de large au panneau) → colonne
 * latérale « comment en gagner » + court rappel ; étroite → ces boîtes passent
 * sous la liste.
 */
public final class CrateContentsView {

    /** Les primitives de dessin dont la vue a besoin. */
    public interface Painter {
        int width(String text);
        void fill(int x1, int y1, int x2, int y2, int color);
        void text(String text, int x, int y, int color, boolean shadow);
        /** Texte agrandi d'un facteur donné (titre de l'en-tête). */
        void textScaled(String text, int x, int y, float factor, int color, boolean shadow);
        /** Bouton. kind : PRIMARY/SECONDARY/SUCCESS/DISABLED. */
        void button(int x, int y, int w, int h, String label, int kind, int mx, int my);
        /** Restreint le dessin au rectangle donné. */
        void clip(int x1, int y1, int x2, int y2);
        /** Fin de la zone précédente. */
        void unclip();
        /** Icône d'une ligne. */
        void icon(CrateContents.Row row, int x1, int y1, int size);
        /** Le logo de la caisse, posé sur son bas, survolé ou non. */
        void crate(int cx, int bottom, int size, boolean open);
        /** Aperçu de la ligne survolée. */
        void hoverCard(CrateContents.Row row, String chance, String oneIn, int chanceColor,
                       int mx, int my, int sw, int sh);
    }

    /** En-tête : titre, accent, sous-titre, lignes d'état et bouton d'action facultatif. */
    public record Header(String title, int accent, String subtitle, List<Line> lines,
                         String action, boolean actionEnabled) {}

    public record Line(String text, int color) {}

    /**
     * The kinds passed to Painter.button.
     */
    public static final int PRIMARY = 0, SECONDARY = 1, SUCCESS = 2, DISABLED = 3;

    static final int WHITE = 0xFFEEF1F6;
    static final int GRAY = 0xFFAAB3C2;
    static final int DARK = 0xFF6E7787;
    static final int BRASS = 0xFFC9A227;
    static final int GREEN = 0xFF6FE36F;

    private static final int PANEL = 0xF2101318;
    private static final int WELL = 0xFF0B0E13;
    private static final int ROW = 0xFF1A1F28;
    private static final int ROW_HOV = 0xFF252C38;
    private static final int ROW_OWNED = 0xFF14171D;

    private static final int GROUP_H = 15;
    private static final int ROW_H = 21;
    private static final int ICON = 17;
    private static final int GAP = 4;
    private static final int SB_W = 5;
    private static final int SIDE_MIN_PANEL = 470;

    private final CrateContents data;
    private Header header;
    private final List<CrateContents.Row> rows;

    /** Textes des lignes, précalculés une fois et alignés sur {@link #rows}. */
    private final String[] pct;
    private final String[] oneIn;
    /** Rareté affichée au bord droit de la ligne, précalculée. */
    private final String[] pill;
    /** Chances par rareté pour la légende, formatées une fois. */
    private final String[] legend;
    private final String noun, nounOne;

    /** Texte de droite et libellé de chaque groupe, précalculés. */
    private final String[] groupRight;
    private final String[] groupLabel;

    /** Pliage par rareté. Tout déplié par défaut. */
    private final boolean[] folded = new boolean[ArmorSkins.Rarity.values().length];

    private final List<Hit> hits = new ArrayList<>();
    private int scroll, contentH, listTop, listBottom, barX;
    private boolean dragging;
    private double grab;
    private CrateContents.Row hovered;
    private int hoveredIndex;

    /**
     * value holds the rarity ordinal for a toggle and the index into rows for a row.
     */
    private record Hit(int x1, int y1, int x2, int y2, int kind, int value) {}
    private static final int H_CLOSE = 0, H_ACTION = 1, H_TOGGLE = 2, H_ROW = 3, H_BAR = 4;

    public CrateContentsView(CrateContents data, Header header) {
        this.data = data;
        this.header = header;
        this.rows = data.rows();
        int n = rows.size();
        this.pct = new String[n];
        this.oneIn = new String[n];
        this.pill = new String[n];
        for (int i = 0; i < n; i++) {
            CrateContents.Row r = rows.get(i);
            // Owned rows show "possede" instead of a chance and never a 1-in-X. A null oneIn
            // becomes "", so drawing only tests isEmpty.
            pct[i] = r.owned() ? "possede" : r.pct();
            String one = r.owned() ? null : r.oneIn();
            oneIn[i] = one == null ? "" : one;
            pill[i] = r.rarity().displayName();
        }
        this.legend = new String[data.rarity.length];
        for (int i = 0; i < legend.length; i++) legend[i] = CrateOdds.pct(data.rarity[i]);
        this.noun = data.type.noun();
        // The singular form drops one trailing "s". It is used for groups of 0 or 1 rows.
        this.nounOne = noun.endsWith("s") ? noun.substring(0, noun.length() - 1) : noun;

        this.groupRight = new String[data.groups.size()];
        this.groupLabel = new String[data.groups.size()];
        for (int gi = 0; gi < data.groups.size(); gi++) {
            CrateContents.Group g = data.groups.get(gi);
            groupLabel[gi] = g.rarity().displayName().toUpperCase(java.util.Locale.ROOT);
            String each = g.each();
            int owned = 0;
            for (CrateContents.Row r : g.rows()) if (r.owned()) owned++;
            String count = g.rows().size() + " " + (g.rows().size() > 1 ? noun : nounOne);
            if (owned > 0) count += ", " + owned + " possede" + (owned > 1 ? "s" : "");
            groupRight[gi] = count + (each != null ? "  ·  " + each : "");
        }
    }

    public CrateContents data() { return data; }

    public void setHeader(Header h) { header = h; }

    public CrateContents.Row hovered() { return hovered; }

    private final Map<Long, String> cut = new HashMap<>();

    /** Coupe le texte avec « ... » s'il dépasse la largeur ; résultat mémoïsé. */
    private String fit(Painter p, String s, int w) {
        if (s == null || s.isEmpty()) return "";
        if (p.width(s) <= w) return s;
        // The key is the string's identity hash shifted up, XORed with the low 20 bits of the
        // width. An equal text held in another String object gets its own entry, and the same
        // object at a new width gets a new one.
        long key = ((long) System.identityHashCode(s) << 20) ^ (w & 0xFFFFF);
        String c = cut.get(key);
        if (c != null) return c;
        // Past 2048 entries the whole cache is dropped at once rather than one entry at a time.
        if (cut.size() > 2048) cut.clear(); // borne la mémoïsation
        String e = "...";
        // Characters are dropped from the end until the text plus "..." fits. If not even one
        // character fits, the result is empty.
        int end = s.length();
        while (end > 0 && p.width(s.substring(0, end) + e) > w) end--;
        c = end <= 0 ? "" : s.substring(0, end).stripTrailing() + e;
        cut.put(key, c);
        return c;
    }

    private final Map<Long, List<String>> wraps = new HashMap<>();
    private int px1, py1, px2, py2;

    /** Découpe gloutonne au mot, mémoïsée. */
    private List<String> wrap(Painter p, String s, int w) {
        long key = ((long) System.identityHashCode(s) << 20) ^ (w & 0xFFFFF);
        List<String> l = wraps.get(key);
        if (l != null) return l;
        // Same whole-cache drop as fit(), past 512 entries.
        if (wraps.size() > 512) wraps.clear();
        l = new ArrayList<>();
        StringBuilder line = new StringBuilder();
        // Splits on single spaces only. A word wider than w is never broken: it gets a line of its
        // own and overflows.
        for (String word : s.split(" ")) {
            String tryLine = line.isEmpty() ? word : line + " " + word;
            if (p.width(tryLine) > w && !line.isEmpty()) {
                l.add(line.toString());
                line.setLength(0);
                line.append(word);
            } else {
                line.setLength(0);
                line.append(tryLine);
            }
        }
        if (!line.isEmpty()) l.add(line.toString());
        wraps.put(key, l);
        return l;
    }

    /** Panneau centré, borné par l'écran. */
    private void frame(int sw, int sh) {
        // Leaves 6 px on each side and caps the panel at 560 x 380. A 400 px wide screen gives w =
        // 388 and px1 = 6.
        int w = Math.min(sw - 12, 560);
        int h = Math.min(sh - 12, 380);
        px1 = (sw - w) / 2;
        py1 = (sh - h) / 2;
        px2 = px1 + w;
        py2 = py1 + h;
    }

    private boolean wide() { return px2 - px1 >= SIDE_MIN_PANEL; }

    /** Largeur de la colonne latérale « comment en gagner », 0 en carrure étroite. */
    private int sideW() { 
        // 32 % of the panel, held to 140..190. At the 560 cap this is 179, and at the 470
        // threshold it is 150.
        return wide() ? Math.max(140, Math.min(190, (px2 - px1) * 32 / 100)) : 0; 
    }

    public void render(Painter p, int sw, int sh, int mx, int my) {
        // hits is rebuilt each frame, so clicks always test the last rendered layout. Before the
        // first render nothing is clickable.
        hits.clear();
        // Only body() sets hovered during this pass, so it never outlives a frame.
        hovered = null;
        frame(sw, sh);
        // The accent is taken as RGB and alpha is forced opaque.
        int accent = 0xFF000000 | header.accent();
        // Voile sur l'écran derrière le panneau.
        p.fill(0, 0, sw, sh, 0x90000000);
        // Panneau : bord sombre de l'accent + fond.
        p.fill(px1 - 1, py1 - 1, px2 + 1, py2 + 1, darken(accent, 0.45f));
        p.fill(px1, py1, px2, py2, PANEL);
        p.fill(px1, py1, px2, py1 + 1, accent); // liseré de l'accent

        // Each section returns the y where the next begins, so this order fixes the vertical
        // layout.
        int y = header(p, accent, mx, my);
        y = summary(p, y + GAP);
        body(p, y + GAP, mx, my);
        String hint = "Survol : apercu  ·  Clic : en grand  ·  Molette : defiler  ·  Echap : fermer";
        String h = fit(p, hint, px2 - px1 - 12);
        p.text(h, (px1 + px2) / 2 - p.width(h) / 2, py2 - 11, DARK, false);

        // Drawn last, after every unclip, so the card sits above the list and the side column.
        if (hovered != null) {
            int i = hoveredIndex; // pct/oneIn sont alignés sur rows
            String chance = hovered.owned() ? "Deja dans ta collection" : "Chance : " + pct[i];
            String note = hovered.owned() ? "possede" : oneIn[i];
            p.hoverCard(hovered, chance, note, hovered.owned() ? GREEN : GRAY, mx, my, sw, sh);
        }
    }

    /** Dessine l'en-tête et renvoie le y sous son séparateur. */
    private int header(Painter p, int accent, int mx, int my) {
        int x = px1 + 8, y = py1 + 7, box = 46;
        boolean hov = mx >= x && mx <= x + box && my >= y && my <= y + box;
        p.fill(x, y, x + box, y + box, WELL);
        p.fill(x, y + box - 2, x + box, y + box, darken(accent, 0.3f));
        p.clip(x + 1, y + 1, x + box - 1, y + box - 1);
        p.crate(x + box / 2, y + box - 5, 34, hov);
        p.unclip();

        int tx = x + box + 8;

        // Boutons à droite : « Fermer », puis l'action éventuelle à sa gauche.
        int cw = p.width("Fermer") + 16, cx = px2 - 8 - cw;
        p.button(cx, y, cw, 14, "Fermer", SECONDARY, mx, my);
        hits.add(new Hit(cx, y, cx + cw, y + 14, H_CLOSE, 0));
        if (header.action() != null) {
            int aw = p.width(header.action()) + 16;
            cx -= aw + 4;
            p.button(cx, y, aw, 14, header.action(), header.actionEnabled() ? SUCCESS : DISABLED, mx, my);
            // A disabled action is still drawn and takes its place, but it adds no hit, so
            // clicking it does nothing.
            if (header.actionEnabled()) hits.add(new Hit(cx, y, cx + aw, y + 14, H_ACTION, 0));
        }
        // Le titre passe à 1.5x s'il tient, sinon il reste à 1x et est coupé.
        int room = cx - 6 - tx;
        // The title is drawn at 1.5x only if its whole scaled width fits. Otherwise it is cut at
        // 1x.
        float ts = (p.width(header.title()) * 1.5f <= room) ? 1.5f : 1.0f;
        String title = ts > 1.0f ? header.title() : fit(p, header.title(), room);
        p.textScaled(title, tx, y + 1, ts, lighten(accent, 0.35f), true);
        int ly = y + (ts > 1.0f ? 16 : 13);
        p.text(fit(p, header.subtitle(), px2 - 8 - tx), tx, ly, GRAY, false);
        ly += 11;
        for (Line l : header.lines()) {
            p.text(fit(p, l.text(), px2 - 8 - tx), tx, ly, l.color(), false);
            ly += 10;
        }
        // Bas de l'en-tête : le logo ou la dernière ligne, le plus bas des deux.
        int bottom = Math.max(y + box, ly - 1) + 4;
        p.fill(px1 + 6, bottom, px2 - 6, bottom + 1, darken(accent, 0.55f));
        return bottom + 1;
    }

    private int summary(Painter p, int y) {
        int x1 = px1 + 8, x2 = px2 - 8;
        // data.rarity is read by rarity ordinal, and legend has its length, so both need an entry
        // for every Rarity value.
        ArmorSkins.Rarity[] all = ArmorSkins.Rarity.values();
        // Barre empilée des chances par rareté, valeurs négatives ignorées.
        double total = 0;
        // Negative chances count as zero, both here and in the bar.
        for (double c : data.rarity) total += Math.max(0, c);
        p.fill(x1, y, x2, y + 7, 0xFF05070A);
        if (total > 0) {
            int w = x2 - x1 - 2, at = x1 + 1;
            double acc = 0;
            for (ArmorSkins.Rarity r : all) {
                double c = Math.max(0, data.rarity[r.ordinal()]);
                if (c <= 0) continue;
                acc += c;
                // Each segment ends at the running sum, not at its own width, so rounding never
                // drifts and the last one lands at x1 + 1 + w. With w = 100 and chances 0.25,
                // 0.25, 0.5, the ends fall at +25, +50 and +100.
                int end = x1 + 1 + (int) Math.round(acc / total * w);
                // A nonzero chance that rounds to no width still gets 1 px. Later ends can then
                // pass the bar, hence the clamp to x2 - 1.
                if (end <= at) end = at + 1;
                int col = 0xFF000000 | r.color();
                p.fill(at, y + 1, Math.min(end, x2 - 1), y + 6, col);
                p.fill(at, y + 1, Math.min(end, x2 - 1), y + 2, lighten(col, 0.35f));
                at = end;
            }
        }

        // Légende : pastille, nom et chance, avec retour à la ligne si besoin.
        int lx = x1, ly = y + 10;
        for (ArmorSkins.Rarity r : all) {
            double c = data.rarity[r.ordinal()];
            if (c <= 0) continue;
            String name = r.displayName(), val = legend[r.ordinal()];
            int w = 8 + p.width(name) + 4 + p.width(val);
            // A new line starts only when the item is not first on its line, so an item wider than
            // the row is still drawn and overflows.
            if (lx > x1 && lx + w > x2) { lx = x1; ly += 10; }
            int col = 0xFF000000 | r.color();
            p.fill(lx, ly + 1, lx + 6, ly + 7, col);
            p.text(name, lx + 8, ly, lighten(col, 0.25f), false);
            p.text(val, lx + 8 + p.width(name) + 4, ly, WHITE, false);
            lx += w + 12;
        }
        // Tout à zéro : on le dit au lieu de laisser une barre vide.
        if (total <= 0) p.text("Aucune chance a afficher", x1, ly, DARK, false);
        return ly + 10;
    }

    private void body(Painter p, int top, int mx, int my) {
        int bottom = py2 - 14, side = sideW();
        // Large → les termes vont dans la colonne latérale ; étroit → ils suivent la liste.
        int lx1 = px1 + 6, lx2 = px2 - 6 - (side > 0 ? side + 6 : 0);
        p.fill(lx1, top, lx2, bottom, WELL);
        p.fill(lx1, top, lx2, top + 1, 0xFF05070A);
        listTop = top + 3;
        listBottom = bottom - 3;
        int ix1 = lx1 + 3, ix2 = lx2 - 3 - SB_W - 2;
        barX = lx2 - 3 - SB_W;

        // Les notes rejoignent la colonne latérale si les deux boîtes y tiennent.
        notesInSide = side > 0 && (4 + boxHeight(p, data.howToEarn, side - 8) + 4
                + boxHeight(p, data.notes, side - 8) + 40) <= (bottom - top);
        // layoutHeight reads notesInSide, so it must be decided just above. The +40 in that test
        // keeps a margin under the two side boxes.
        contentH = layoutHeight(p, ix2 - ix1, side == 0);
        int visible = listBottom - listTop;
        // Clamped only here, once contentH is known, because folding or a resize can shrink the
        // content below the old scroll. setScroll and scrollBy rely on this.
        scroll = Math.max(0, Math.min(scroll, Math.max(0, contentH - visible)));
        boolean inList = mx >= ix1 && mx < ix2 && my >= listTop && my < listBottom;
        p.clip(lx1 + 1, listTop, lx2 - 1, listBottom);

        // ri counts every row in group order, folded ones too, so it stays the index into rows,
        // pct and oneIn. That holds only if data.rows() lists the groups' rows in that same order.
        int y = listTop - scroll, ri = 0;
        if (data.empty()) {
            for (String l : wrap(p, data.emptyText == null ? "Rien a afficher." : data.emptyText, ix2 - ix1 - 8)) {
                p.text(l, ix1 + 4, y + 4, GRAY, false);
                y += 10;
            }
            y += 8;
        }
        // Seuls les groupes et lignes visibles sont dessinés et cliquables.
        for (int gi = 0; gi < data.groups.size(); gi++) {
            CrateContents.Group g = data.groups.get(gi);
            boolean fold = folded[g.rarity().ordinal()];
            if (y + GROUP_H >= listTop && y <= listBottom) {
                boolean hov = inList && my >= y && my < y + GROUP_H - 1;
                group(p, g, gi, ix1, y, ix2, fold, hov);
                // The hit rectangle is cut to the list bounds, so a half-visible header is
                // clickable only where it shows.
                hits.add(new Hit(ix1, Math.max(y, listTop), ix2,
                        Math.min(y + GROUP_H - 1, listBottom), H_TOGGLE, g.rarity().ordinal()));
            }
            y += GROUP_H;
            if (!fold) for (CrateContents.Row r : g.rows()) {
                if (y + ROW_H >= listTop && y <= listBottom) {
                    // The last pixel of each row is the gap to the next, and it is not hovered.
                    boolean hov = inList && my >= y && my < y + ROW_H - 1;
                    row(p, r, ri, ix1, y, ix2, hov);
                    if (hov) { hovered = r; hoveredIndex = ri; }
                    hits.add(new Hit(ix1, Math.max(y, listTop), ix2,
                            Math.min(y + ROW_H - 1, listBottom), H_ROW, ri));
                }
                y += ROW_H;
                ri++;
            } else ri += g.rows().size();
            y += 4;
        }
        // Carrure étroite : les termes en bas de liste.
        if (side == 0) y = box(p, "Comment en gagner", data.howToEarn, ix1, y + 4, ix2);
        // In either layout, the notes go under the list whenever they did not fit the side column.
        if (!notesInSide) box(p, "A savoir", data.notes, ix1, y + 4, ix2);
        p.unclip();

        if (contentH > visible) {
            // The thumb length is visible² / contentH, with a minimum of 16. With visible 200 and
            // contentH 800 it is 50, and its top runs over 150 px as scroll goes from 0 to 600.
            // The long cast avoids overflow in the product.
            int th = Math.max(16, visible * visible / Math.max(1, contentH));
            int ty = listTop + (int) ((long) (visible - th) * scroll / Math.max(1, contentH - visible));
            p.fill(barX, listTop, barX + SB_W, listBottom, 0xFF05070A);
            boolean hot = dragging || (mx >= barX - 2 && mx <= barX + SB_W + 2 && my >= ty && my <= ty + th);
            p.fill(barX, ty, barX + SB_W, ty + th, hot ? DARK : 0xFF3A4250);
            p.fill(barX, ty, barX + SB_W, ty + 1, hot ? 0xFF9AA3B2 : 0xFF4E586A);
            // The bar hit is 2 px wider than the track on each side.
            hits.add(new Hit(barX - 2, listTop, barX + SB_W + 2, listBottom, H_BAR, 0));
        }

        if (side > 0) {
            int sx1 = px2 - 6 - side, sx2 = px2 - 6, sy = top;
            p.fill(sx1, sy, sx2, bottom, 0xFF0D1016);
            int end = box(p, "Comment en gagner", data.howToEarn, sx1 + 4, sy + 4, sx2 - 4);
            if (notesInSide) end = box(p, "A savoir", data.notes, sx1 + 4, end + 4, sx2 - 4);
            // Premium crates get the reminder that owned items are left out of the next draw.
            String rem = data.type.crate() != null && data.type.crate().premium()
                    ? REMINDER_PRESTIGE
                    : REMINDER;
            // Rappel des chances, seulement s'il reste la place.
            List<String> rl = wrap(p, rem, sx2 - sx1 - 10);
            // The reminder is shown whole or not at all.
            if (end + 6 + rl.size() * 10 <= bottom - 2) {
                for (String l : rl) { p.text(l, sx1 + 5, end + 5, DARK, false); end += 10; }
            }
        }
    }
    private static final String REMINDER_PRESTIGE =
            "Chances reelles du serveur pour TA prochaine ouverture : ce que tu possedes deja n'en fait plus partie.";
    private static final String REMINDER =
            "Chances reelles du serveur : les memes que celles du tirage, a voir avant d'ouvrir ou de payer.";
    /** True si les notes logent dans la colonne latérale. */
    private boolean notesInSide;

    private int layoutHeight(Painter p, int w, boolean earnInList) {
        int h = 0;
        // Must mirror what body() draws: +8 after the empty text, GROUP_H + 4 per group, ROW_H per
        // unfolded row, 4 + box height for each box placed in the list, then 2. Changing one
        // without the other breaks the scroll bounds.
        if (data.empty()) h += wrap(p, data.emptyText == null ? "Rien a afficher." : data.emptyText, w - 8).size() * 10 + 8;
        for (CrateContents.Group g : data.groups) {
            h += GROUP_H + 4;
            if (!folded[g.rarity().ordinal()]) h += g.rows().size() * ROW_H;
        }
        if (earnInList) h += 4 + boxHeight(p, data.howToEarn, w);
        if (!notesInSide) h += 4 + boxHeight(p, data.notes, w);
        return h + 2;
    }

    /** Hauteur d'une boîte de termes, partagée par le dessin et la mise en page. */
    private int boxHeight(Painter p, List<String> lines, int w) {
        // An empty list gets no box at all, and box() then returns y unchanged.
        if (lines.isEmpty()) return 0;
        int h = 16;
        // Wraps at w - 16, like box(). Each item takes 10 px per line plus 1 px, under a 16 px
        // title and above 3 px of padding.
        for (String l : lines) h += wrap(p, l, w - 16).size() * 10 + 1;
        return h + 3;
    }

    private int box(Painter p, String title, List<String> lines, int x1, int y, int x2) {
        if (lines.isEmpty()) return y;
        int h = boxHeight(p, lines, x2 - x1);
        p.fill(x1, y, x2, y + h, 0xFF141821);
        p.fill(x1, y, x1 + 2, y + h, darken(BRASS, 0.3f));
        p.text(title.toUpperCase(java.util.Locale.ROOT), x1 + 7, y + 4, BRASS, false);
        int ly = y + 16;
        for (String l : lines) {
            List<String> w = wrap(p, l, x2 - x1 - 16);
            p.text("•", x1 + 7, ly, DARK, false);
            for (String s : w) { p.text(s, x1 + 14, ly, GRAY, false); ly += 10; }
            ly++;
        }
        return y + h;
    }

    private void group(Painter p, CrateContents.Group g, int gi, int x1, int y, int x2, boolean fold, boolean hov) {
        int col = 0xFF000000 | g.rarity().color();
        p.fill(x1, y + 1, x2, y + GROUP_H - 2, hov ? darken(col, 0.62f) : darken(col, 0.78f));
        p.fill(x1, y + GROUP_H - 2, x2, y + GROUP_H - 1, darken(col, 0.4f));
        p.text(fold ? "▶" : "▼", x1 + 3, y + 4, lighten(col, 0.2f), false);
        p.fill(x1 + 13, y + 5, x1 + 19, y + 11, col); // pastille de rareté
        p.text(groupLabel[gi], x1 + 23, y + 4, lighten(col, 0.3f), true);
        // Chance de la rareté collée au bord droit.
        String chance = legend[g.rarity().ordinal()];
        int cw = p.width(chance);
        p.text(chance, x2 - 5 - cw, y + 4, WHITE, true);
        // Compte à sa gauche, coupé à la place laissée entre libellé et chance.
        int labelEnd = x1 + 23 + p.width(groupLabel[gi]) + 8;
        String right = fit(p, groupRight[gi], x2 - 5 - cw - 8 - labelEnd);
        p.text(right, x2 - 5 - cw - 8 - p.width(right), y + 4, GRAY, false);
    }

    private void row(Painter p, CrateContents.Row r, int i, int x1, int y, int x2, boolean hov) {
        int col = 0xFF000000 | r.rarity().color();
        int y2 = y + ROW_H - 1;
        p.fill(x1, y, x2, y2, r.owned() ? ROW_OWNED : hov ? ROW_HOV : ROW);
        p.fill(x1, y, x1 + 2, y2, r.owned() ? darken(col, 0.6f) : col);
        if (hov) {
            p.fill(x1, y, x2, y + 1, darken(col, 0.3f));
            p.fill(x1, y2 - 1, x2, y2, darken(col, 0.3f));
        }

        int ix = x1 + 5, iy = y + 1;
        p.fill(ix - 1, iy - 1, ix + ICON + 1, iy + ICON + 1, 0xFF07090C);
        p.icon(r, ix, iy, ICON);
        if (r.owned()) p.fill(ix - 1, iy - 1, ix + ICON + 1, iy + ICON + 1, 0xA0101318);

        // De droite à gauche : la chance, puis le 1-sur-X, puis la pastille de rareté.
        int ty = y + 6 + 1;
        int rx = x2 - 6;
        String c = pct[i];
        p.text(c, rx - p.width(c), ty, r.owned() ? 0xFF5E9E6A : WHITE, !r.owned());
        rx -= p.width(c) + 8;
        int nx = ix + ICON + 6;
        // La chance en 1-sur-X : seulement si le nom garde sa place.
        int nameMin = 60;
        // The 1-in-X is shown only if more than 100 px would be left for the name. The pill below
        // needs more than 80 px.
        if (!oneIn[i].isEmpty() && rx - p.width(oneIn[i]) - nx > nameMin + 40) {
            p.text(oneIn[i], rx - p.width(oneIn[i]), ty, DARK, false);
            rx -= p.width(oneIn[i]) + 8;
        }
        int pw = p.width(pill[i]) + 8;
        if (rx - pw - nx > nameMin + 20) {
            int pxl = rx - pw;
            p.fill(pxl, ty - 2, rx, ty + 9, darken(col, r.owned() ? 0.85f : 0.7f));
            p.fill(pxl, ty + 8, rx, ty + 9, darken(col, r.owned() ? 0.6f : 0.25f));
            p.text(pill[i], pxl + 4, ty, r.owned() ? DARK : lighten(col, 0.3f), false);
            rx = pxl - 6;
        } else {
            // Trop étroit pour la pastille : un carré de couleur nomme quand
            // même la rareté, le nom garde sa place.
            p.fill(rx - 5, ty + 2, rx - 1, ty + 6, col);
            rx -= 9;
        }
        // Le nom prend la place restante, coupé si besoin.
        String name = fit(p, r.name(), rx - nx);
        p.text(name, nx, ty, r.owned() ? DARK : WHITE, false);
        if (r.extra()) {
            int ex = nx + p.width(name) + 4;
            // "(coloris)" is added only when it ends before rx.
            if (ex + p.width("(coloris)") < rx) p.text("(coloris)", ex, ty, DARK, false);
        }
    }

    public Click mouseClicked(double mx, double my, int button) {
        if (button != 0) return Click.NONE;
        // The first hit in list order wins: close, action, then group headers and rows from top to
        // bottom, then the bar.
        for (Hit h : hits) {
            if (mx < h.x1 || mx >= h.x2 || my < h.y1 || my >= h.y2) continue;
            switch (h.kind) {
                case H_CLOSE -> { return new Click(Act.CLOSE, null); }
                case H_ACTION -> { return new Click(Act.ACTION, null); }
                // The new contentH is only computed at the next render, where scroll is clamped
                // again.
                case H_TOGGLE -> { folded[h.value] = !folded[h.value]; return new Click(Act.NONE, null); }
                case H_ROW -> { return new Click(Act.ROW, rows.get(h.value)); }
                case H_BAR -> {
                    dragging = true;
                    // Clic hors du pouce : le pouce se centre sur le curseur.
                    int visible = listBottom - listTop;
                    int th = Math.max(16, visible * visible / Math.max(1, contentH));
                    int ty = listTop + (int) ((long) (visible - th) * scroll / Math.max(1, contentH - visible));
                    // grab is the cursor offset inside the thumb, kept for the whole drag. A click
                    // outside the thumb sets it to the thumb's middle, so dragTo centres the thumb
                    // on the cursor.
                    grab = (my >= ty && my <= ty + th) ? my - ty : th / 2.0;
                    dragTo(my);
                    return new Click(Act.NONE, null);
                }
            }
        }
        return Click.NONE;
    }

    public boolean mouseDragged(double my) {
        if (!dragging) return false;
        dragTo(my);
        return true;
    }

    public boolean mouseReleased() {
        boolean was = dragging;
        dragging = false;
        return was;
    }

    private void dragTo(double my) {
        int visible = listBottom - listTop;
        int th = Math.max(16, visible * visible / Math.max(1, contentH));
        // Maps the thumb top along the free track to 0..1, then to scroll. With visible 200, thumb
        // 50 and contentH 800, a thumb top 75 px below listTop gives f = 0.5 and scroll 300.
        double f = (my - grab - listTop) / Math.max(1, visible - th);
        scroll = (int) Math.round(Math.max(0, Math.min(1, f)) * Math.max(0, contentH - visible));
    }

    public void scrollBy(int dy) {
        // The upper bound uses contentH from the last render.
        scroll = Math.max(0, Math.min(scroll + dy, Math.max(0, contentH - (listBottom - listTop))));
    }

    /**
     * One wheel notch moves one row (21 px), and a positive dy scrolls up.
     */
    public void mouseScrolled(double dy) { scrollBy((int) Math.round(-dy * ROW_H)); }

    public enum Act {
        NONE,
        CLOSE,
        ACTION,
        ROW
    }

    /** Centre écran de la n-ième ligne affichée, d'après la dernière mise en page. */
    public int[] rowCenter(int n) {
        // n counts rows drawn in the last render, in draw order, not indices into rows. Returns
        // null when fewer than n + 1 rows were shown.
        for (Hit h : hits) if (h.kind == H_ROW && n-- == 0) return new int[]{(h.x1 + h.x2) / 2, (h.y1 + h.y2) / 2};
        return null;
    }

    /**
     * Only the lower bound is applied here. The upper one waits for the next render.
     */
    public void setScroll(int s) { scroll = Math.max(0, s); }

    public void fold(ArmorSkins.Rarity r, boolean f) { folded[r.ordinal()] = f; }

    static int lighten(int argb, float t) {
        // Alpha is kept and each channel moves toward 255 by t, which must stay within 0..1.
        // Channel 64 with t = 0.35 gives 64 + 191 * 0.35 = 130.
        int a = argb >>> 24, r = argb >> 16 & 0xFF, g = argb >> 8 & 0xFF, b = argb & 0xFF;
        return a << 24 | ((int) (r + (255 - r) * t)) << 16 | ((int) (g + (255 - g) * t)) << 8 | (int) (b + (255 - b) * t);
    }

    static int darken(int argb, float t) {
        int a = argb >>> 24, r = argb >> 16 & 0xFF, g = argb >> 8 & 0xFF, b = argb & 0xFF;
        // Alpha is kept and each channel is scaled by 1 - t, with t within 0..1. Channel 200 with
        // t = 0.45 gives 110.
        return a << 24 | ((int) (r * (1 - t))) << 16 | ((int) (g * (1 - t))) << 8 | (int) (b * (1 - t));
    }

    /** Résultat d'un clic : l'action et, pour une ligne, la ligne cliquée. */
    public record Click(Act act, CrateContents.Row row) {
        static final Click NONE = new Click(Act.NONE, null);
    }
}
