/*
 * Draws the carnet progress strip: a place-count line, then a bar with a filled part, a goal band
 * up to the next milestone, a dashed band for pending postcards and up to five milestone ticks,
 * then a next-milestone line with a reward line on the right. render calls rebuild first, so
 * thresholds and texts are ready before drawing. render clears tip1 and tip2 on each call and sets
 * them when the mouse is over the postcard band or a tick. The caller reads these fields after
 * render.
 */
package com.solvinix.client.carnet;

import com.solvinix.client.Ui;
import com.solvinix.data.TravelMilestones;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;

/** Palier progress strip, message builders only run when inputs change. */
final class CarnetProgress {

  /**
   * render returns y + HEIGHT, so the caller can place the next element directly below the strip.
   */
  static final int HEIGHT = 38;

  private static final int BAR_FILL = 0xFF2F7A3A;

  private static final int TRACK = 0xFFD8C9A6;

  private static final int GOAL = 0x66C9A227;

  private static final int GOAL_EDGE = 0xFFB08A10;

  /**
   * Filled by TravelMilestones.thresholds; an entry <= 0 is treated as an absent milestone and is
   * skipped in both rebuild and render.
   */
  private final int[] th = new int[5];
  /**
   * Cache key from the last rebuild; the -1 start values make the first call with ordinary
   * non-negative inputs rebuild.
   */
  private int keyCount = -1, keyTotal = -1, keyW = -1, keyCards = -1;
  private int count, total, cards;
  /**
   * Index in th of the next milestone still ahead, or negative when there is none.
   */
  private int next = -1;
  private String countLine = "";
  private String nextLine = "";
  private String rewardLine = "";
  private final String[] tickTip1 = new String[5];
  private final String[] tickTip2 = new String[5];
  private boolean near;
  private String cardTip = "";
  private static final String CARD_TIP2 =
      "Va sur place : chacune compte une fois tamponnee (encre doree de bienvenue 7 j)";
  /**
   * Tooltip lines for the current frame, null when nothing is hovered.
   */
  String tip1, tip2;

  private void rebuild(Font font, int count, int total, int cards, int w) {
    if (count == keyCount && total == keyTotal && w == keyW && cards == keyCards) {
      return;
    }
    keyCount = count;
    keyTotal = total;
    keyW = w;
    keyCards = cards;
    this.count = count;
    this.total = total;
    this.cards = cards;
    cardTip = "Cartes postales a tamponner : " + cards;
    TravelMilestones.thresholds(total, th);
    next = TravelMilestones.next(count, th);
    countLine = "Carnet : " + count + " / " + total + (total > 1 ? " lieux" : " lieu");
    near = false;
    // Neither a reached nor a next milestone exists, so no thresholds are active yet.
    if (TravelMilestones.reached(count, th) < 0 && next < 0) {
      nextLine = "Les paliers s'ouvrent quand le serveur compte 8 lieux.";
      rewardLine = "";
    } else if (next < 0) {
      nextLine = "Carnet complet : tous les lieux sont tamponnes !";
      rewardLine = "";
    } else {
      // Example: th[next] = 20 and count = 18 give left = 2, so near is true, the goal band pulses
      // and the line turns gold.
      int left = th[next] - count;
      near = left <= 2;
      nextLine =
          left == 1
              ? "Plus qu'un lieu avant le palier " + TravelMilestones.NAMES[next] + " !"
              : "Plus que " + left + " avant le palier " + TravelMilestones.NAMES[next];
      rewardLine =
          cards > 0
              ? "✉ " + cards + (cards > 1 ? " cartes postales t'attendent" : " carte postale t'attend")
              : "recompense : badge + couverture " + CarnetUi.COVER_NAMES[next];
    }

    // nextLine gets up to two thirds of the width and rewardLine gets the rest minus a 12 px gap,
    // clamped at 0. With w = 300 and a 180 px nextLine, rewardLine gets 108 px.
    nextLine = Ui.ellipsize(font, nextLine, w * 2 / 3);
    rewardLine =
        Ui.ellipsize(
            font, rewardLine, Math.max(0, w - font.width(nextLine) - 12));
    for (int i = 0; i < 5; i++) {
      if (th[i] <= 0) {
        tickTip1[i] = tickTip2[i] = null;
        continue;
      }
      boolean done = count >= th[i];
      tickTip1[i] =
          "Palier "
              + TravelMilestones.NAMES[i]
              + " · "
              + th[i]
              + " lieux"
              + (done ? "  ✔" : "");
      tickTip2[i] =
          done
              ? "Badge + couverture " + CarnetUi.COVER_NAMES[i] + " obtenus"
              : "Encore " + (th[i] - count) + " · recompense : badge + couverture "
                  + CarnetUi.COVER_NAMES[i];
    }
  }

  int render(
      GuiGraphics g,
      Font font,
      int x1,
      int y,
      int x2,
      int count,
      int total,
      int cards,
      int mouseX,
      int mouseY) {
    tip1 = tip2 = null;
    // total is raised to at least count, so the fill never exceeds the bar; the width passed
    // matches bw below.
    rebuild(font, count, Math.max(total, count), cards, x2 - x1 - 12);
    CarnetUi.paper(g, x1, y, x2, y + HEIGHT);

    CarnetUi.ink(g, font, countLine, x1 + 6, y + 5, CarnetUi.INK_TITLE);
    int bx = x1 + 6, bw = x2 - x1 - 12, by = y + 17, bh = 6;
    g.fill(bx, by, bx + bw, by + bh, CarnetUi.INK_DIM);
    g.fill(bx + 1, by + 1, bx + bw - 1, by + bh - 1, TRACK);
    int inner = bw - 2;
    // t >= 1 avoids division by zero, and the long product avoids int overflow. Example: inner
    // 200, count 5, t 20 gives fx = bx + 1 + 50.
    int t = Math.max(1, this.total);
    int fx = bx + 1 + (int) ((long) inner * Math.min(this.count, t) / t);
    if (fx > bx + 1) {
      g.fill(bx + 1, by + 1, fx, by + bh - 1, BAR_FILL);

      // Lighter top row on the filled part.
      g.fill(bx + 1, by + 1, fx, by + 2, 0xFF5FA86A);
    }

    if (next >= 0) {
      int gx = bx + 1 + (int) ((long) inner * th[next] / t);
      // When near, alpha swings between 80 and 160 with a period of about 1.13 s (2π × 180 ms);
      // otherwise it is 102 (0x66), the same alpha as GOAL.
      int alpha = near ? (int) (80 + 80 * (0.5 + 0.5 * Math.sin(System.currentTimeMillis() / 180.0))) : 102;
      if (gx > fx) {
        g.fill(fx, by + 1, gx, by + bh - 1, (alpha << 24) | 0x00C9A227);
        g.fill(fx, by, gx, by + 1, GOAL_EDGE);
        g.fill(fx, by + bh - 1, gx, by + bh, GOAL_EDGE);
      }
    }

    if (this.cards > 0) {
      // Dashes 2 px wide every 3 px, from just after the fill to the position of count + cards,
      // capped at total.
      int cx2 = bx + 1 + (int) ((long) inner * Math.min(this.count + this.cards, t) / t);
      for (int x = fx + 1; x < cx2; x += 3) {
        g.fill(x, by + 2, Math.min(cx2, x + 2), by + bh - 2, 0xFFC9A54E);
      }
      if (mouseX >= fx && mouseX < cx2 && mouseY >= by && mouseY < by + bh) {
        tip1 = cardTip;
        tip2 = CARD_TIP2;
      }
    }
    // Ticks are tested after the postcard band, so a hovered tick overrides the postcard tooltip.
    for (int i = 0; i < 5; i++) {
      if (th[i] <= 0) {
        continue;
      }
      // Clamped so a threshold equal to total stays inside the bar border.
      int tx = Math.min(bx + bw - 2, bx + 1 + (int) ((long) inner * th[i] / t));
      boolean done = this.count >= th[i];
      // The marker is gold once reached, the cover colour for the next milestone, and dim
      // otherwise.
      int c = done ? CarnetUi.GOLD_TEXT : (i == next ? CarnetUi.COVERS[i] : CarnetUi.INK_DIM);
      g.fill(tx, by, tx + 1, by + bh, done ? CarnetUi.GOLD_TEXT : CarnetUi.INK_TEXT);
      // These four rows draw a small diamond just above the bar.
      g.fill(tx, by - 5, tx + 1, by - 4, c);
      g.fill(tx - 1, by - 4, tx + 2, by - 3, c);
      g.fill(tx - 2, by - 3, tx + 3, by - 2, c);
      g.fill(tx - 1, by - 2, tx + 2, by - 1, c);
      // The hit box is ±4 px around the tick and spans from 7 px above the bar to 1 px below it.
      if (mouseX >= tx - 4 && mouseX <= tx + 4 && mouseY >= by - 7 && mouseY <= by + bh + 1) {
        tip1 = tickTip1[i];
        tip2 = tickTip2[i];
      }
    }

    CarnetUi.ink(g, font, nextLine, x1 + 6, y + 27, near ? CarnetUi.GOLD_TEXT : CarnetUi.INK_TEXT);
    if (!rewardLine.isEmpty()) {
      CarnetUi.ink(
          g,
          font,
          rewardLine,
          x2 - 6 - font.width(rewardLine),
          y + 27,
          CarnetUi.INK_DIM);
    }
    return y + HEIGHT;
  }
}
