package com.solvinix.client.chat;

import com.solvinix.client.Hud;
import com.solvinix.client.hud.GradeMedal;
import com.solvinix.client.hud.Popups;
import com.solvinix.social.PromoLine;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextColor;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;

/**
 * Rendu de l'encadré de promotion, ancré à la souris.
 *
 * <p>Contenu : la médaille et le nom du grade atteint, la phase, le grade d'avant, la barre
 * des phases, le prochain grade, puis les stats du joueur et un pied « Clic ».
 *
 * <p>Les composants sont bâtis une fois par promotion (et à chaque changement de minute, pour
 * le texte « il y a »). La découpe (troncature) est mise en cache sur la largeur.
 */
public final class GradeCardRenderer {
    /** Largeur minimale de l'encadré. */
    private static final int W = 196;
    /**
     * Gold marks the grade-jump count and the ultimate-grade line.
     */
    private static final int GOLD = 0xFFFFD24A;

 /** Promotion dont les composants sont bâtis. */
    private static PromoLine.Promo cached;
    /** Minute du « avant » quand on les a bâtis (le texte « il y a X min » dépend du temps). */
    private static long cachedMinute = -1L;
 // Composants bâtis une fois par promotion et par minute (jamais par image).
 private static Component nameC, phaseC, nextC, footC, beforeC;
 private static FormattedCharSequence beforeSeq, nameSeq, nextSeq;
 /**
  * beforeW = -1 means no line fitted yet, so the next render always re-fits.
  */
 private static int wantW = W, beforeW = -1;

 /** Un texte en couleur unie. */
 private static MutableComponent col(String s, int rgb) {
  // TextColor.fromRgb takes plain RGB, so the alpha byte is masked off.
  return Component.literal(s).withStyle(Style.EMPTY.withColor(TextColor.fromRgb(rgb & 0xFFFFFF)));
 }

    /** Bâtit tous les composants d'une promotion (à son arrivée et à chaque changement de minute). */
    private static void build(PromoLine.Promo p, long minutes) {
        cached = p;
        cachedMinute = minutes;
        // Nom du titre d'abord ; arc-en-ciel pour le grade ultime.
        if (p.ultimate()) {
            MutableComponent n = Component.empty();
            String s = p.toName();
            // Hues run from 0.10 up to below 0.95. With 5 letters they are 0.10, 0.27, 0.44, 0.61
            // and 0.78. The max(1) keeps the divisor non-zero.
            int len = Math.max(1, s.length());
            for (int i = 0; i < s.length(); i++) {
                int rgb = Mth.hsvToRgb((0.10f + (float) i / len * 0.85f) % 1f, 0.55f, 1f);
                n.append(Component.literal(String.valueOf(s.charAt(i)))
                        .withStyle(Style.EMPTY.withColor(TextColor.fromRgb(rgb & 0xFFFFFF)).withBold(true)));
            }
            nameC = n;
        } else
            nameC = Component.literal(p.toName()).withStyle(Style.EMPTY.withColor(TextColor.fromRgb(p.toRgb() & 0xFFFFFF)).withBold(true));

        phaseC = col("Phase " + p.toPhase(), Hud.TEXT_GRAY).append(col("  ·  grade " + p.num() + "/" + p.total(), Hud.TEXT_DARK));

        // The age is floored per unit. 0 gives "a l'instant", 59 stays in minutes, 150 gives "2 h"
        // and 1440 or more gives days.
        String ago = minutes < 1 ? "a l'instant" : minutes < 60 ? "il y a " + minutes + " min"
         : minutes < 1440 ? "il y a " + minutes / 60 + " h" : "il y a " + minutes / 1440 + " j";
        MutableComponent b = col("Avant : ", Hud.TEXT_DARK).append(col(p.fromName(), p.fromRgb()));
        // The jump count only appears when more than one grade was gained at once.
        if (p.steps() > 1) b.append(col(" (+" + p.steps() + " grades)", GOLD));
        beforeC = b.append(col(" · " + ago, Hud.TEXT_DARK));
        // The "before" text changed, so the fitted lines must be redone even at the same width.
        beforeW = -1;

        nextC = !p.ultimate() && !p.nextName().isEmpty()
         ? col("Prochain : ", Hud.TEXT_DARK).append(col(p.nextName(), Hud.lighten(0xFF000000 | p.nextRgb(), 0.2f)))
         : col("Grade ultime : le sommet du serveur", GOLD);
        footC = col("Clic", Hud.TEXT_GRAY).append(col(" : ma progression (/rank)", Hud.TEXT_DARK));

  Font f = Minecraft.getInstance().font;
  // The name starts at x + 37 (medal at 6, 24 wide, plus a gap) and keeps 6 px on the right. The
  // other lines use 6 px margins on both sides, hence 12.
  wantW = Math.max(W, Math.max(37 + f.width(nameC) + 6, Math.max(12 + f.width(nextC), 12 + f.width(beforeC))));
 }

    private static int rows(PromoLine.Promo p) {
        if (p.ultimate()) return 0;
        return (p.stat1() != null ? 1 : 0) + (p.stat2() != null ? 1 : 0);
    }

    public static void render(GuiGraphics g, Font font, PromoLine.Promo p, int mx, int my, int screenW, int screenH) {
        // Whole minutes since the promotion. A timestamp in the future clamps to 0 and reads "a
        // l'instant".
        long minutes = Math.max(0L, (System.currentTimeMillis() - p.at()) / 60000L);
        // Reference comparison: a new Promo object always rebuilds, and so does each minute
        // change.
        if (p != cached || minutes != cachedMinute) build(p, minutes);

        int rows = rows(p);
        // Au moins W, élargie au contenu, bornée par l'écran.
        int w = Math.max(Math.min(W, screenW - 8), Math.min(wantW, screenW - 8));
        // Width never exceeds screenW - 8: on a 180 px screen both bounds give 172. Height is a 67
        // px header block, 10 per stat row and a 13 px footer, so two rows give 100.
        int h = 67 + rows * 10 + 13;

  // Découpe refaite seulement si la largeur change.
  if (w != beforeW) {
   beforeW = w;
   beforeSeq = Popups.fit(font, beforeC, w - 12);
   // The name area starts 37 px in and keeps 6 px on the right, hence w - 43.
   nameSeq = Popups.fit(font, nameC, w - 43);
   nextSeq = Popups.fit(font, nextC, w - 12);
  }

        // Ancré à la souris, à droite (à gauche s'il n'y a pas la place), gardé dans l'écran.
        int x = mx + 12;
        int y = my - 12;
        // Flips to the left of the cursor, but never past 4 px from the left edge.
        if (x + w > screenW - 4) x = Math.max(4, mx - 16 - w);
        if (y + h > screenH - 16) y = screenH - 16 - h;
        // Applied last, so a card taller than the screen stays pinned to the top.
        if (y < 4) y = 4;

        int col = 0xFF000000 | (p.toRgb() & 0xFFFFFF);
        g.pose().pushPose();
        // Raises the depth so the card draws in front of GUI elements drawn lower.
        g.pose().translate(0, 0, 400);

        g.fill(x, y, x + w, y + h, 0xFF101318);
        Hud.frame(g, x, y, x + w, y + h, Hud.STEEL_DARK);
        g.fill(x, y, x + w, y + 1, col);
        g.fill(x + 1, y + 1, x + w - 1, y + 2, 0x60000000 | (col & 0xFFFFFF));

        // ── En-tête : la médaille du grade acquis et son nom ──
        GradeMedal.draw(g, x + 6, y + 6, 24, p.toPhase(), col, p.ultimate(), 1f);
  g.drawString(font, nameSeq, x + 37, y + 8, 0xFFFFFFFF, true);   // nom du titre
  g.drawString(font, phaseC, x + 37, y + 20, 0xFFFFFFFF, false);   // phase

        // ── Le changement : avant, barre des phases, prochain grade ──
        int yy = y + 36;
  g.drawString(font, beforeSeq, x + 6, yy, 0xFFFFFFFF, false);   // grade d'avant
        yy += 12;
        // Clamped to 0..10 so it matches the ten segments below.
        int ph = Mth.clamp(p.toPhase(), 0, 10);
        // Ten segments share w - 12 minus nine 1 px gaps. At w = 196 each is 17.5 px; rounding the
        // edges keeps the total exact.
        float sw = (w - 12 - 9) / 10f;
        for (int i = 0; i < 10; i++) {
            int x1 = x + 6 + Math.round(i * (sw + 1));
            int x2 = x + 6 + Math.round(i * (sw + 1) + sw);
            if (i < ph) {
                // Le dernier segment atteint est éclairci.
                int c = (i == ph - 1) ? Hud.lighten(col, 0.35f) : col;
                g.fill(x1, yy, x2, yy + 3, c);
                g.fill(x1, yy, x2, yy + 1, Hud.lighten(c, 0.4f));
            } else {
                g.fill(x1, yy, x2, yy + 3, Hud.BAR_BG);
                g.fill(x1, yy, x2, yy + 1, Hud.STEEL_DARK);
            }
        }
        yy += 8;
  g.drawString(font, nextSeq, x + 6, yy, 0xFFFFFFFF, false);    // prochain grade
        yy += 11;

        // ── Les stats du joueur ──
        if (rows > 0) {
            // stat() skips a null stat, so one missing stat leaves no gap.
            yy = stat(g, font, p.stat1(), x, yy, w, col);
            yy = stat(g, font, p.stat2(), x, yy, w, col);
        }

        // The separator sits just above the 13 px footer counted in h.
        g.fill(x + 6, y + h - 13, x + w - 6, y + h - 12, Hud.STEEL_DARK);
  g.drawString(font, footC, x + w / 2 - font.width(footC) / 2, y + h - 10, 0xFFFFFFFF, false);  // pied

        g.pose().popPose();
    }

    /** Une stat : libellé, petite barre d'avancement et valeur. */
    private static int stat(GuiGraphics g, Font font, PromoLine.Stat s, int x, int yy, int w, int col) {
        if (s == null) return yy;
        g.drawString(font, s.label(), x + 6, yy, Hud.TEXT_GRAY, false);
        int tw = font.width(s.text());
        // The bar starts at least 70 px into the row and ends at least 44 px before the right
        // margin. It is only drawn if more than 4 px remain.
        int bx1 = x + 6 + Math.max(70, font.width(s.label()) + 4);
        int bx2 = x + w - 6 - Math.max(44, tw + 4);
        if (bx2 > bx1 + 4) {
            g.fill(bx1, yy + 2, bx2, yy + 6, Hud.BAR_BG);
            // Permille scales the fill: 250 fills a quarter of the bar.
            g.fill(bx1, yy + 2, bx1 + (int) ((bx2 - bx1) * s.permille() / 1000f), yy + 6, Hud.darken(col, 0.1f));
        }
        g.drawString(font, s.text(), x + w - 6 - tw, yy, Hud.TEXT_DARK, false);
        // 10 px per row, matching rows * 10 in the height.
        return yy + 10;
    }
}
