package com.solvinix.client.mount;

import com.solvinix.client.Hud;
import com.solvinix.client.Ui;
import com.solvinix.mount.MountKind;
import com.solvinix.mount.MountProfiles;
import com.solvinix.mount.MountStats;

import java.util.EnumMap;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;

/**
 * Les trois barres de stats côté client : VITESSE / SAUT / AGILITÉ, cinq segments chacune. Les
 * chiffres viennent de {@link MountStats}.
 *
 * <p>Largeur adaptative : cinq variantes de rendu, de 12 px/segment avec unités et écarts à
 * 4 px/segment avec valeurs nues. La largeur retenue est renvoyée pour que l'appelant centre le
 * bloc.
 */
public final class MountStatBars {

    private MountStatBars() {}

    public static MountStats.Stats stats(MountKind k) {
        return MountStats.of(k, true);
    }

    public static final String[] LABELS = {"Vitesse", "Saut", "Agilite"};

    /**
     * These are indexed in the same order as LABELS and the three stat columns.
     */
    private static final int[] COLORS = {0xFFE8A13A, 0xFF5AAEE8, 0xFF5FCB7A};
    private static final int VALUE = 0xFFE6E1D6, UP = 0xFF8FD18F, DOWN = 0xFFD99A86;

    public static final int ROW_H = 10;
    /** hauteur totale du bloc (3 rangées + ligne de profil). */
    public static final int BLOCK_H = ROW_H * 3 + 10;

    // ── Texte pré-formaté par monture et par table : aucune allocation par frame ────────────────
    /** Les textes d'une monture, formatés une seule fois. */
    private record Texts(String[] values, String[] bare, String[] deltas, int[] signs,
                         String spec, String profile, String compare, String compareShort,
                         String compact, String compactBare, String tip) {}

    private static final Map<MountKind, Texts> TEXTS = new EnumMap<>(MountKind.class);
    private static MountStats.Table cachedTable;

    /** Vide le cache dès que la table client change. */
    private static Texts texts(MountKind k) {
        MountStats.Table t = MountStats.client();
        // The table is compared by reference: only a new table object empties the cache, and each
        // kind is rebuilt from it on its next request.
        if (t != cachedTable) {
            TEXTS.clear();
            cachedTable = t;
        }
        return TEXTS.computeIfAbsent(k, kk -> build(t, kk));
    }

    private static Texts build(MountStats.Table t, MountKind k) {
        MountStats.Stats s = t.of(k), m = t.mean(k);
        String[] bare = {num(s.gallop()), num(s.jump()), "x" + num(s.agility())};
        String[] values = {bare[0] + " b/s", bare[1] + " blocs", bare[2]};
        // écarts à la moyenne, arrondis au centième
        float[] d = {s.gallop() - m.gallop(), s.jump() - m.jump(), s.agility() - m.agility()};
        String[] deltas = new String[3];
        int[] signs = new int[3];
        boolean any = false;
        for (int i = 0; i < 3; i++) {
            // Deltas are rounded to hundredths before the sign is taken, so colour and text always
            // agree. For example, -0.126 gives -13 and shows "-0,13" in DOWN, while 0.004 rounds
            // to 0 and leaves an empty string that block() skips.
            int c = Math.round(d[i] * 100f);
            signs[i] = Integer.signum(c);
            deltas[i] = c == 0 ? "" : (c > 0 ? "+" : "-") + num(Math.abs(c) / 100f);
            any |= c != 0;
        }
        String spec = "Galop " + values[0] + " · Saut " + values[1] + " · Agilite " + values[2];
        MountProfiles.Profile p = t.profile(k);
        String row = rowName(t, k);
        String compare = !t.perRarity ? "Tous les chevaux egaux sur ce serveur"
                : p.label + (any ? " · ecart / moyenne " + row : " · moyenne " + row);
        String compareShort = !t.perRarity ? "Tous egaux" : p.label + " · moy. " + row;
        StringBuilder tip = new StringBuilder(spec).append('\n');
        if (t.perRarity) {
            tip.append("Profil ").append(p.label).append(" : ").append(p.hint).append('.').append('\n');
            tip.append("Moyenne ").append(row).append(" : ").append(num(m.gallop())).append(" b/s · ")
                    .append(num(m.jump())).append(" blocs · x").append(num(m.agility())).append('\n');
        } else tip.append("Reglage du serveur : tous les chevaux roulent comme un Commun.\n");
        tip.append("Les vaisseaux restent bien plus rapides.");
        // le suffixe profil n'est ajouté que si les stats dépendent de la rareté
        String compactBare = values[0] + " · saut " + bare[1] + " · " + bare[2];
        String compact = compactBare + (t.perRarity ? " · " + p.label : "");
        return new Texts(values, bare, deltas, signs, spec, p.label, compare, compareShort,
                compact, compactBare, tip.toString());
    }

    /** Le nom de rang de la moyenne comparée ; « Commun » quand tous les chevaux sont égaux. */
    private static String rowName(MountStats.Table t, MountKind k) {
        // Premium kinds are checked before rarity, so a premium mount always compares against the
        // Premium row.
        if (!t.perRarity) return "Commun";
        return k.premium() ? "Premium" : k.rarity.displayName();
    }

    private static String num(float v) {
        // The French locale gives a comma decimal, e.g. 16.5 becomes "16,50". The width samples in
        // valueW use the same format.
        return String.format(Locale.FRANCE, "%.2f", v);
    }

    public static String specLine(MountKind k) { return texts(k).spec; }

    /** Version compacte des stats, suivie du profil si les stats dépendent de la rareté. */
    public static String compact(MountKind k) { return texts(k).compact; }

    /** Version compacte des stats, sans le profil. */
    public static String compactBare(MountKind k) { return texts(k).compactBare; }

    /** L'étiquette du profil de la monture. */
    public static String profile(MountKind k) { return texts(k).profile; }

    /** Texte d'infobulle : stats complètes, profil et moyenne. */
    public static String tip(MountKind k) { return texts(k).tip; }

    /** Segments remplis (1..5) par colonne. */
    public static int[] segments(MountKind k) {
        float[] f = MountStats.bars(stats(k));
        int[] s = new int[3];
        // The clamp to 1..5 means every bar shows at least one segment. f = 0.05 gives round(0.25)
        // = 0, raised to 1; f = 0.93 gives round(4.65) = 5.
        for (int i = 0; i < 3; i++) s[i] = Math.max(1, Math.min(5, Math.round(f[i] * 5f)));
        return s;
    }

    /**
     * Géométrie retenue : {@code segW} = largeur d'un segment, {@code units} = valeurs avec unité
     * ({@code 16,50 b/s}) ou nues, {@code deltas} = écarts affichés, {@code width} = largeur
     * occupée par le bloc à cette géométrie.
     */
    public record Layout(int segW, boolean units, boolean deltas, int width) {}

    /** La plus grande géométrie qui tient dans {@code maxW} ; à défaut, la plus petite. */
    public static Layout layout(Font font, int maxW) {
        // {segW, units, deltas} du plus riche au plus ras
        int[][] tries = {{12, 1, 1}, {8, 1, 1}, {6, 1, 0}, {6, 0, 0}, {4, 0, 0}};
        Layout l = null;
        for (int[] t : tries) {
            l = new Layout(t[0], t[1] != 0, t[2] != 0, width(font, t[0], t[1] != 0, t[2] != 0));
            // When nothing fits, the loop leaves l at the last try, so the result is never null.
            if (l.width() <= maxW) break; // dernier cran : retenu même si > maxW
        }
        return l;
    }

    private static int labelW(Font font) {
        int lw = 0; for (String s : LABELS) lw = Math.max(lw, font.width(s)); return lw;
    }
    /** Largeur maximale d'une cellule-valeur, avec ou sans unités. */
    private static int valueW(Font font, boolean units) {
        // This measures fixed sample strings rather than the mount's own values, so the width
        // depends only on the font and the layout.
        return units ? Math.max(font.width("16,50 b/s"), font.width("3,00 blocs")) : font.width("x1,50");
    }
    private static int width(Font font, int segW, boolean units, boolean deltas) {
        // This must match the offsets in block(): 6 after the label, five segments with four 2 px
        // gaps, 5 before the value, and 4 before the delta. With segW 12 the segment run is 68 px.
        return labelW(font) + 6 + 5 * segW + 8 + 5 + valueW(font, units) + (deltas ? 4 + font.width("+0,15") : 0);
    }

    /** Dessine le bloc 3 rangées + ligne de profil à {@code (x,y)} avec la géométrie {@code l}
     *  (retenue via {@link #layout}). Renvoie la hauteur du bloc. */
    public static int block(GuiGraphics g, Font font, int x, int y, Layout l, MountKind k) {
        int[] seg = segments(k);
        Texts tx = texts(k);
        int bx = x + labelW(font) + 6;
        int segW = l.segW(), vx = bx + 5 * segW + 8 + 5, dx = vx + valueW(font, l.units()) + 4;

        for (int i = 0; i < 3; i++) {
            int yy = y + i * ROW_H;
            g.drawString(font, LABELS[i], x, yy, Hud.TEXT_GRAY, false);
            for (int j = 0; j < 5; j++) {
                int sx = bx + j * (segW + 2);
                g.fill(sx, yy + 2, sx + segW, yy + 7, Hud.BAR_BG);
                // The fill is one pixel shorter than the background, which leaves a dark line
                // under each filled segment.
                if (j < seg[i]) g.fill(sx, yy + 2, sx + segW, yy + 6, COLORS[i]);
            }
            g.drawString(font, l.units() ? tx.values()[i] : tx.bare()[i], vx, yy, VALUE, false);
            if (l.deltas() && !tx.deltas()[i].isEmpty())
                g.drawString(font, tx.deltas()[i], dx, yy, tx.signs()[i] > 0 ? UP : DOWN, false);
        }
        // Ligne de profil sous les barres : comparaison complète → courte → étiquette de profil
        // tronquée, selon la place.
        int py = y + ROW_H * 3 + 1;
        String line = font.width(tx.compare()) <= l.width() ? tx.compare()
                : font.width(tx.compareShort()) <= l.width() ? tx.compareShort()
                : Ui.ellipsize(font, tx.profile(), l.width());
        // l'étiquette du profil en tête de ligne prend sa propre teinte
        int pw = font.width(tx.profile());
        // The label gets its own colour only when the line really begins with it and it is
        // narrower than the block. Otherwise the whole line, an ellipsized label included, is
        // drawn in gray.
        if (line.startsWith(tx.profile()) && pw < l.width()) {
            g.drawString(font, tx.profile(), x, py, 0xFFC9A227, false);
            g.drawString(font, line.substring(tx.profile().length()), x + pw, py, Hud.TEXT_GRAY, false);
        } else g.drawString(font, line, x, py, Hud.TEXT_GRAY, false);
        return BLOCK_H;
    }

    // ── Pips : 3 groupes de 5 points de 2 px ────────────────────────────────────────────────────
    /** Dessine la rangée de pips centrée sur {@code cx}, alignée sur les segments du bloc complet. */
    public static void pips(GuiGraphics g, int cx, int y, MountKind k) {
        int[] seg = segments(k);
        // A group is 5 pips on a 3 px step minus the trailing 1 px, so 14 px. Three groups plus
        // two 4 px gaps make 50 px, hence x0 = cx - 25.
        int groupW = 14, gap = 4, x0 = cx - (3 * groupW + 2 * gap) / 2;
        for (int i = 0; i < 3; i++) {
            int gx = x0 + i * (groupW + gap);
            for (int j = 0; j < 5; j++) {
                int px = gx + j * 3;
                g.fill(px, y, px + 2, y + 3, j < seg[i] ? COLORS[i] : Hud.BAR_BG);
            }
        }
    }
}
