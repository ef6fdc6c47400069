package com.solvinix.client.bomb;

import java.util.ArrayList;
import java.util.List;
import java.util.function.ToIntFunction;

/**
 * Structure geometrique de la section Bombe de la boutique — PURE donnees (aucun
 * appel {@code mc}/{@code font}) pour etre testable sans moteur de jeu.
 *
 * Disposition (deux modes, {@code side = espace restant >= SIDE_MIN}) :
 * "cotes a cotes" quand la fenetre est large (texte A DROITE des 3 cartes) ;
 * repli vertical (texte SOUS les cartes, sur toute la largeur) sinon. La largeur
 * du texte est bornee a la place reellement disponible.
 * Coordonnees relatives au panneau.
 */
public final class BombShopLayout {

    // Cartes de selection de pouvoir.
    public static final int CARD_W = 58;
    public static final int CARD_H = 64;
    public static final int CARD_GAP = 4;
    public static final int PAD = 6; // marge gauche du texte / pouvoirs
    /** Hauteur d'une ligne de texte. */
    public static final int LINE = 10;
    public static final int BTN_H = 14;
    /** En dessous de cet espace restant a droite des cartes, on passe en repli vertical. */
    public static final int SIDE_MIN = 140;

    /** Libelle place devant les boutons de lancement. */
    public static final String LAUNCH = "Lancer :";
    /** Libelle du bouton boutique. */
    public static final String SHOP = "Boutique";

    /**
     * Une zone cliquable. {@code kind}/{@code value} = identite stable utilisee par
     * l'appelant pour acheminer le clic — jamais lue par ce layout.
     */
    public record Box(int x1, int y1, int x2, int y2, String kind, String value) {
        public boolean contains(int x, int y) {
            // Edges are inclusive, so a 58-wide card covers 59 px. The 4 px gap keeps neighbouring
            // cards from overlapping.
            return x >= x1 && x <= x2 && y >= y1 && y <= y2;
        }
    }

    /**
     * Convertit une zone RELATIVE au panneau en coordonnees ecran, bornee
     * verticalement a {@code clipTop}..{@code clipBottom}. Zone entierement hors
     * de cette bande -> null.
     */
    public static int[] clip(Box b, int panelX, int panelY, int clipTop, int clipBottom) {
        int y1 = Math.max(panelY + b.y1(), clipTop);
        int y2 = Math.min(panelY + b.y2(), clipBottom);
        // Only the vertical extent is clipped. A strip of zero height also gives null.
        if (y2 <= y1) return null;
        return new int[]{panelX + b.x1(), y1, panelX + b.x2(), y2};
    }

    public final int width;
    public final int height;
    /** Cartes 0..2, {@code value} = indice de la carte. */
    public final Box[] cards = new Box[3];
    public final List<Box> kinds = new ArrayList<>(4);
    /** Libelle tronque par bouton, parallele a {@link #kinds}. */
    public final String[] kindLabels;
    /** true si {@link #kindLabels} a ete coupe parce que trop long. */
    public final boolean[] kindCut;
    /** null si le pouvoir est possede ou s'il n'y a pas de boutique. */
    public final Box shop;

    /** X de depart de TOUS les blocs de texte ({@link #hint}/{@link #none}/{@link #run}). */
    public final int textX;
    /** Y de la premiere ligne de {@link #hint}. */
    public final int hintY;
    /** Y du bouton "Lancer :" (-1 si {@code !hasKind}). */
    public final int launchY;
    /** Y de la premiere ligne de {@link #none} (-1 si {@code hasKind}). */
    public final int noneY;
    /** Y de la premiere ligne de {@link #run} (-1 si pas de ligne d'execution). */
    public final int runY;

    /** Texte coupe en lignes. */
    public final List<String> hint;
    public final List<String> none;
    /** Lignes d'execution (vide si aucune). */
    public final List<String> run;

    public BombShopLayout(int width, boolean hasKind, boolean hasShop, String hint, String none,
                          String run, String powerId, String[] kindIds, String[] kindLabels,
                          ToIntFunction<String> font) {
        this.width = width;
        // Right edge of the third card: 6 + 3 * 62 - 4 = 188.
        final int cardsRight = PAD + 3 * (CARD_W + CARD_GAP) - CARD_GAP;
        int py = 4;
        for (int p = 0; p < 3; p++) {
            int x = PAD + p * (CARD_W + CARD_GAP);
            cards[p] = new Box(x, py, x + CARD_W, py + CARD_H, "bombpower", String.valueOf(p));
        }
        // Cote a cote ou repli vertical sous les cartes.
        final boolean side = width - PAD - (cardsRight + PAD) >= SIDE_MIN;
        // Largeur dispo pour le texte, de textX jusqu'au bord droit du panneau.
        textX = side ? cardsRight + PAD : PAD;
        // The floor of 20 keeps wrap from getting a zero or negative width. Example: a vertical
        // panel 200 wide gives 200 - 6 - 6 = 188.
        final int textW = Math.max(20, width - PAD - textX);

        int y = side ? py + 4 : py + CARD_H + 6;
        hintY = y;
        this.hint = wrap(hint, textW, font);
        y += this.hint.size() * LINE + 3;

        this.kindLabels = new String[kindIds.length];
        this.kindCut = new boolean[kindIds.length];
        if (hasKind) {
            launchY = y;
            int bx0 = textX + font.applyAsInt(LAUNCH) + 6;
            int bw = 0;
            // Sizing uses every given label, and kindLabels is indexed by k below, so it must be
            // at least as long as kindIds.
            for (String l : kindLabels) bw = Math.max(bw, font.applyAsInt(l) + 12);
            // Borner la largeur des boutons pour que deux boutons par rangee restent
            // dans le panneau.
            bw = Math.min(bw, Math.max(30, (width - 4 - bx0 - 4) / 2));
            for (int k = 0; k < kindIds.length; k++) {
                int bx = bx0 + (k % 2) * (bw + 4);
                int by = y + (k / 2) * (BTN_H + 2);
                kinds.add(new Box(bx, by, bx + bw, by + BTN_H, "bomb", powerId + " " + kindIds[k]));
                this.kindLabels[k] = ellipsize(kindLabels[k], bw - 6, font);
                this.kindCut[k] = !this.kindLabels[k].equals(kindLabels[k]);
            }
            // Exactly two rows are reserved, which is room for up to four buttons laid out two per
            // row.
            y += 2 * (BTN_H + 2);
            this.noneY = -1;
            this.none = List.of();
            this.shop = null;
        } else {
            this.launchY = -1;
            this.noneY = y;
            this.none = wrap(none, textW, font);
            y += this.none.size() * LINE + 2;
            if (hasShop) {
                shop = new Box(textX, y, textX + font.applyAsInt(SHOP) + 12, y + BTN_H, "superurl", "");
                y += BTN_H + 2;
            } else {
                this.shop = null;
            }
        }

        // run must not be null. A run of spaces only still sets runY but wraps to no lines.
        if (run.isEmpty()) {
            this.runY = -1;
            this.run = List.of();
        } else {
            y += 3;
            this.runY = y;
            this.run = wrap(run, textW, font);
            y += this.run.size() * LINE;
        }

        // In side mode the height never drops below the cards plus 8 (72), even when the text is
        // shorter. In vertical mode y already counts the cards.
        this.height = Math.max(side ? CARD_H + 8 : 0, y + PAD - 1);
    }

    /** Toutes les zones cliquables (cartes + boutton(s)), pour le hit-test et le rendu. */
    public List<Box> boxes() {
        List<Box> out = new ArrayList<>(8);
        for (Box b : cards) out.add(b);
        out.addAll(kinds);
        if (shop != null) out.add(shop);
        return out;
    }

    /** La zone (visible dans le clip fourni) sous (mx,my), ou null. */
    public Box hitAt(int mx, int my, int panelX, int panelY, int clipTop, int clipBottom) {
        for (Box b : boxes()) {
            int[] r = clip(b, panelX, panelY, clipTop, clipBottom);
            // The first match wins, in the order cards, then kind buttons, then the shop button.
            if (r != null && mx >= r[0] && mx <= r[2] && my >= r[1] && my <= r[3]) return b;
        }
        return null;
    }

    /**
     * Coupe un texte sur les espaces pour tenir en {@code w} px ; un mot a lui seul
     * plus large que {@code w} est coupe en morceaux au lieu de deborder du panneau.
     */
    public static List<String> wrap(String text, int w, ToIntFunction<String> font) {
        List<String> out = new ArrayList<>();
        StringBuilder line = new StringBuilder();
        for (String word : text.split(" ")) {
            // Consecutive spaces give empty tokens, and these are dropped.
            if (word.isEmpty()) continue;
            String tryLine = line.isEmpty() ? word : line + " " + word;
            if (font.applyAsInt(tryLine) <= w) {
                line.setLength(0);
                line.append(tryLine);
                continue;
            }
            if (!line.isEmpty()) {
                out.add(line.toString());
                line.setLength(0);
            }
            // A word that is too long is cut at its longest prefix that fits. The cut never goes
            // below one character, so a single glyph wider than w is still emitted. The remainder
            // starts a fresh line.
            while (font.applyAsInt(word) > w && word.length() > 1) {
                int n = word.length() - 1;
                while (n > 1 && font.applyAsInt(word.substring(0, n)) > w) n--;
                out.add(word.substring(0, n));
                word = word.substring(n);
            }
            line.append(word);
        }
        if (!line.isEmpty()) out.add(line.toString());
        return out;
    }

    /** Ellipse un texte a tenir en {@code w} px, avec une ellipse si tronque. */
    static String ellipsize(String text, int w, ToIntFunction<String> font) {
        if (font.applyAsInt(text) <= w) return text;
        String t = text;
        while (t.length() > 1 && font.applyAsInt(t + "\u2026") > w) t = t.substring(0, t.length() - 1);
        return t + "\u2026";
    }
}
