package com.solvinix.client.gesture;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;

/**
 * Les éléments d'interface du duel : la jauge de rivalité et la mise en page des noms et lignes
 * de texte de la bannière centrale.
 */
final class QteUi {

    private QteUi() {}

    /** Demi-largeur de la jauge (centre → bord), en pixels GUI. */
    static final int HALF = 80;

    /**
     * La jauge de rivalité : deux moitiés colorées, un curseur placé selon {@code mine} (-1..1),
     * en dessous le minuteur de l'action en cours (si {@code leftFrac} n'est pas NaN) et les noms
     * de chaque camp sous leur moitié.
     */
    static void gauge(GuiGraphics g, Font font, int cx, int gy, float mine, float leftFrac, float leftSec,
                      String myFit, String oppFit, int oppFitW) {
        // The gauge spans cx ± HALF, so it is 160 px wide, with the plate extending 3 px beyond
        // it.
        int mx0 = cx - HALF;
        int mx1 = cx + HALF;
        int my0 = gy;
        GestureUi.plate(g, mx0 - 3, my0 - 3, mx1 + 3, my0 + 10, 0xFF523B2C);
        g.fill(mx0, my0, cx, my0 + 7, 0xFF24402E);         // moi : zone GAUCHE
        g.fill(cx, my0, mx1, my0 + 7, 0xFF4A2620);         // lui : zone DROITE
        // mine is clamped to -1..1. For example, 0.5 puts the cursor at cx + 40, and 3 puts it at
        // the right edge, cx + 80.
        int curx = Math.round(cx + Math.max(-1f, Math.min(1f, mine)) * HALF);
        // The fill runs from the centre to the cursor. When the cursor sits exactly on cx, no path
        // is drawn.
        if (curx > cx) g.fill(cx, my0 + 1, curx, my0 + 6, 0xFF7FE0A0);     // MON chemin : vert +1
        else if (curx < cx) g.fill(curx, my0 + 1, cx, my0 + 6, 0xFFE06A50); // ton chemin : orange -1
        g.fill(cx, my0 - 1, cx + 1, my0 + 8, 0xFFE0D4C0);   // milieu
        // A dark 4 px block under a light 2 px core gives the cursor an outline.
        g.fill(curx - 2, my0 - 2, curx + 2, my0 + 9, 0xFF07080B);
        g.fill(curx - 1, my0 - 1, curx + 1, my0 + 8, 0xFFF4ECD8);
        // A NaN leftFrac hides the timer bar.
        if (!Float.isNaN(leftFrac)) {
            GestureUi.bar(g, mx0 - 2, my0 + 11, (mx1 - mx0) + 4, leftFrac, GestureUi.countdownCol(leftSec));
        }
        // Les noms sous chaque moitié, du bon côté, dans la couleur du camp.
        g.drawString(font, myFit, mx0 - 3, gy + 15, 0xFF7FE0A0, true);
        // Right-aligned on the plate's edge, so oppFitW must be the drawn width of oppFit.
        g.drawString(font, oppFit, mx1 + 3 - oppFitW, gy + 15, 0xFFAAB3C2, true);
    }

    /** Les noms ellipsés : chacun garde au moins la moitié de la bande, ou la place laissée par l'autre. */
    static String[] fitNames(Font font, String me, String opp) {
        // avail is 158. With widths me = 120 and opp = 60, myMax = max(79, 98) = 98 and oppMax =
        // max(79, 38) = 79. The opponent's name fits and only mine is shortened.
        int avail = (QteUi.HALF * 2) - 2;
        int mw = font.width(me);
        int ow = font.width(opp);
        if (ow + mw <= avail) return new String[]{me, opp};
        int myMax = Math.max(avail / 2, avail - ow);
        int oppMax = Math.max(avail / 2, avail - mw);
        return new String[]{GestureUi.ellipsize(font, me, myMax), GestureUi.ellipsize(font, opp, oppMax)};
    }

    /** Une ligne de texte CENTRÉE sur {@code cx} (couleur au choix). */
    static void line(GuiGraphics g, Font font, String s, int w, int cx, int y, int col) {
        // Null or empty text draws nothing. w is the already-measured width used for centring.
        if (s != null && !s.isEmpty()) g.drawString(font, s, cx - w / 2, y, col, true);
    }
}
