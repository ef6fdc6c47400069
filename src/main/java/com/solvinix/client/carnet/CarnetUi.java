/*
 * Shared drawing and text helpers for carnet screens. They provide parchment and ink colours, a
 * cover colour taken from the player's own milestone badges, milestone medals drawn with
 * StampRenderer, date, relative-time and distance strings, and a Cooldown holder that caches the
 * travel cooldown texts. They also draw a parchment panel, a small "OFFICIEL" tag and a tooltip.
 * Each ink overload turns ThemeScope raw mode on before its drawString and off after it. The
 * tooltip keeps a static cache of wrapped lines keyed on the first line and the wrap width.
 */
package com.solvinix.client.carnet;

import com.solvinix.client.ClientRankData;
import com.solvinix.client.Hud;
import com.solvinix.client.TravelLogClient;
import com.solvinix.client.theme.ThemeScope;
import com.solvinix.data.TravelMilestones;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Map;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.util.FormattedCharSequence;

/** Shared carnet helpers: parchment and ink colours, dates, distances and tooltips. */
public final class CarnetUi {

  private CarnetUi() {}

  public static final int PAPER = 0xFFEFE4C9;
  public static final int PAPER_HI = 0xFFFBF4E2;

  public static final int PAPER_LO = 0xFFB8A27A;

  public static final int PAPER_EDGE = 0xFF5A4630;
  public static final int INK_TEXT = 0xFF3B2A1A;
  public static final int INK_DIM = 0xFF7A6650;
  public static final int INK_TITLE = 0xFF7A3E1A;
  public static final int GOLD_TEXT = 0xFFB08A10;
  public static final int GOLD = 0xFFC9A227;

  /**
   * COVERS and COVER_NAMES are parallel arrays indexed by milestone 0..4, the same index used with
   * TravelMilestones.NAMES and BADGES.
   */
  public static final int[] COVERS = {
    0xFF2F6B3E, 0xFF2A4F8A, 0xFF7A2A36, 0xFF1F5F66, 0xFFB08A1A
  };
  public static final String[] COVER_NAMES = {"verte", "bleue", "bordeaux", "sarcelle", "doree"};

  /**
   * Scans from the highest index down and returns the highest milestone whose badge the player
   * owns, or -1 for none. Owning badges 1 and 3 returns 3.
   */
  public static int coverLevel() {
    Map<String, Integer> own = ClientRankData.getOwnEventBadges();
    for (int i = 4; i >= 0; i--) {
      if (own.getOrDefault(TravelMilestones.BADGES[i], 0) > 0) {
        return i;
      }
    }
    return -1;
  }

  public static int cover() {
    int lvl = coverLevel();
    return lvl < 0 ? PAPER_EDGE : COVERS[lvl];
  }

  static final String[] PALIER_SHAPES = {"rond", "ecusson", "hexagone", "losange", "etoile"};
  static final String[] PALIER_ICONS = {"pont", "village", "phare", "volcan", "montagne"};

  /**
   * An out-of-range index draws nothing. An earned medal uses seed 0xCA27E0 + i, the shape and
   * icon for its index, and the cover colour with its alpha byte removed; only index 4 sets the
   * boolean flag. An unearned medal draws an empty stamp whose first argument alternates between 4
   * and 6 by index parity.
   */
  public static void drawPalierMedal(
      GuiGraphics g, int i, boolean earned, float cx, float cy, float size) {
    if (i < 0 || i >= PALIER_SHAPES.length) {
      return;
    }
    if (earned) {
      StampRenderer.drawDesign(
          g, 0xCA27E0L + i, PALIER_SHAPES[i], PALIER_ICONS[i],
          COVERS[i] & 0xFFFFFF, i == 4, null, null, cx, cy, 48, size, false);
    } else {
      StampRenderer.drawEmpty(
          g, i % 2 == 0 ? 4 : 6, cx, cy, 48, size, Hud.TEXT_DARK);
    }
  }

  private static final DateTimeFormatter DAY =
      DateTimeFormatter.ofPattern("dd/MM");
  private static final DateTimeFormatter FULL =
      DateTimeFormatter.ofPattern("dd/MM/yyyy 'a' HH:mm");

  /**
   * A timestamp <= 0 shows "?"; otherwise it is formatted in the system default time zone.
   */
  public static String day(long at) {
    return at <= 0
        ? "?"
        : DAY.format(Instant.ofEpochMilli(at).atZone(ZoneId.systemDefault()));
  }

  public static String full(long at) {
    return at <= 0
        ? "?"
        : FULL.format(Instant.ofEpochMilli(at).atZone(ZoneId.systemDefault()));
  }

  /**
   * d is computed before the guard but used only after it. Under 1 min gives "a l'instant", then
   * minutes, hours under 24 h, "hier" under 48 h, then the day. Example: 9,000,000 ms gives "il y
   * a 2 h".
   */
  public static String ago(long at) {
    long d = System.currentTimeMillis() - at;
    if (at <= 0) {
      return "";
    }
    if (d < 60_000) return "a l'instant";
    if (d < 3_600_000) return "il y a " + (d / 60_000) + " min";
    if (d < 86_400_000) return "il y a " + (d / 3_600_000) + " h";
    if (d < 172_800_000) return "hier";
    return day(at);
  }

  /**
   * A negative distance means another dimension. Digits are grouped in threes with spaces: for
   * 1234567, spaces go before i = 1 and i = 4, giving "1 234 567 blocs". Only 1 is singular, so 0
   * gives "0 blocs".
   */
  public static String distance(int d, String dir) {
    if (d < 0) return "autre dimension";
    String n = Integer.toString(d);
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < n.length(); i++) {
      if (i > 0 && (n.length() - i) % 3 == 0) sb.append(' ');
      sb.append(n.charAt(i));
    }
    sb.append(d == 1 ? " bloc" : " blocs");
    if (dir != null && !dir.isEmpty()) sb.append(" · ").append(dir);
    return sb.toString();
  }

  private static final String[] OCT_SHORT = {"N", "NE", "E", "SE", "S", "SO", "O", "NO"};
  private static final String[] OCT_FULL = {
    "nord", "nord-est", "est", "sud-est", "sud", "sud-ouest", "ouest", "nord-ouest"
  };

  /**
   * A null or unknown direction code leaves full empty, so no suffix is added. Example: 1500 with
   * "NE" gives "~1 500 blocs, nord-est".
   */
  public static String fuzzyDistance(int d, String dir) {
    if (d < 0) return "autre dimension";
    String full = "";
    for (int i = 0; i < OCT_SHORT.length; i++) {
      if (OCT_SHORT[i].equals(dir)) {
        full = OCT_FULL[i];
        break;
      }
    }
    return "~" + distance(d, "") + (full.isEmpty() ? "" : ", " + full);
  }

  /** Travel cooldown texts, rebuilt only when the displayed delay changes. */
  public static final class Cooldown {

    /**
     * The start value makes the first update rebuild the texts.
     */
    private long key = Long.MIN_VALUE;
    private String delay = "", next = "", button = "";

    public long update() {
      long ms = TravelLogClient.cooldownRemainingMs();
      long sec = (ms + 999) / 1000; // whole seconds, rounded up
      // seconds under a minute, negative minute count above
      long k = sec < 60 ? sec : -((sec + 59) / 60);
      if (k != key) {
        key = k;
        delay = TravelLogClient.formatDelay(ms);
        int total = TravelLogClient.cooldownMinutes();
        // 120 gives "2 h", 90 gives "90 min", and 0 or less gives no suffix at all.
        String every = total <= 0 ? "" : total % 60 == 0 ? (total / 60) + " h" : total + " min";
        next =
            ms > 0
                ? "Prochain voyage dans " + delay + (every.isEmpty() ? "" : " (1 / " + every + ")")
                : "Voyage disponible"
                    + (every.isEmpty() ? "" : " (1 toutes les " + every + ")");
        button = "⧗ " + delay;
      }
      // Returns the raw remaining time so the caller can test ms > 0 on every frame.
      return ms;
    }

    public String delay() {
      return delay;
    }

    public String line() {
      return next;
    }

    public String button() {
      return button;
    }
  }

  /**
   * A 1 px dark border, with light top and left edges and shaded bottom and right edges for a
   * bevel.
   */
  public static void paper(GuiGraphics g, int x1, int y1, int x2, int y2) {
    g.fill(x1, y1, x2, y2, PAPER_EDGE);
    g.fill(x1 + 1, y1 + 1, x2 - 1, y2 - 1, PAPER);
    g.fill(x1 + 1, y1 + 1, x2 - 1, y1 + 2, PAPER_HI);
    g.fill(x1 + 1, y1 + 1, x1 + 2, y2 - 1, PAPER_HI);
    g.fill(x1 + 1, y2 - 2, x2 - 1, y2 - 1, PAPER_LO);
    g.fill(x2 - 2, y1 + 1, x2 - 1, y2 - 1, PAPER_LO);
  }

  public static int officialTag(GuiGraphics g, Font font, int x, int y) {
    String t = "OFFICIEL";
    final float s = 0.75f;
    // The box width is the text width scaled by 0.75, rounded up, plus 5 px of padding; the width
    // is returned so the caller can place what follows.
    int w = (int) Math.ceil(font.width(t) * s) + 5;
    g.fill(x, y, x + w, y + 9, 0xFF7A5A0C); // border
    g.fill(x + 1, y + 1, x + w - 1, y + 8, GOLD); // fill
    g.fill(x + 1, y + 1, x + w - 1, y + 2, 0xFFE8C25A); // top highlight
    // The scale is applied inside push/pop, so the caller's transform is restored afterwards.
    g.pose().pushPose();
    g.pose().translate(x + 3, y + 2, 0);
    g.pose().scale(s, s, 1f);
    ink(g, font, t, 0, 0, 0xFF3B2A06);
    g.pose().popPose();
    return w;
  }

  public static void ink(
      GuiGraphics g, Font font, String s, int x, int y, int color) {
    ThemeScope.raw(true);
    g.drawString(font, s, x, y, color, false);
    ThemeScope.raw(false);
  }

  public static void ink(
      GuiGraphics g,
      Font font,
      FormattedCharSequence s,
      int x,
      int y,
      int color) {
    ThemeScope.raw(true);
    g.drawString(font, s, x, y, color, false);
    ThemeScope.raw(false);
  }

  /**
   * A single static cache shared by every tooltip caller; it holds the wrapped first line.
   */
  private static String tipKey;
  private static int tipKeyW;
  private static List<FormattedCharSequence> tipLines = List.of();

  public static void tip(
      GuiGraphics g, Font font, int mouseX, int mouseY, int screenW, String l1, String l2) {
    if (l1 == null) {
      return;
    }

    // The wrap width stays within 80..260. A 200 px screen gives 176.
    int maxW = Math.max(80, Math.min(260, screenW - 24));
    if (!l1.equals(tipKey) || tipKeyW != maxW) {
      tipKey = l1;
      tipKeyW = maxW;
      tipLines = font.split(FormattedText.of(l1), maxW);
    }
    int w = 0;
    for (FormattedCharSequence line : tipLines) {
      w = Math.max(w, font.width(line));
    }
    if (l2 != null) {
      // The second line widens the box only up to maxW; a longer line is cut to w when drawn.
      w = Math.max(w, Math.min(maxW, font.width(l2)));
    }
    // The box keeps at least one line of height even if the split returns nothing.
    int n1 = Math.max(1, tipLines.size());
    int h = n1 * 10 + (l2 == null ? 0 : 10);
    int tx = mouseX + 10;
    int ty = mouseY + 8;
    // If the box would pass the right edge, it flips to the left of the cursor, but never closer
    // than 4 px to the left edge.
    if (tx + w + 6 > screenW) {
      tx = Math.max(4, mouseX - w - 10);
    }
    int screenH = g.guiHeight();

    // In the lower part of the screen, or when it would overflow, the tip goes above the cursor.
    if (mouseY > screenH * 0.55 || ty + h + 4 > screenH) {
      ty = Math.max(4, mouseY - h - 6);
    }

    g.pose().pushPose();
    // Raised by 400 on the z axis so the tooltip draws in front of content at lower depth.
    g.pose().translate(0, 0, 400);
    Hud.bevel(
        g,
        tx - 4,
        ty - 3,
        tx + w + 4,
        ty + h + 1,
        Hud.PLATE_DARK,
        Hud.PANEL_HI,
        Hud.PANEL_LO);
    Hud.frame(g, tx - 4, ty - 3, tx + w + 4, ty + h + 1, Hud.accentSoft());

    int y = ty;
    for (FormattedCharSequence line : tipLines) {
      g.drawString(font, line, tx, y, Hud.TEXT_WHITE, false);
      y += 10;
    }
    if (l2 != null) {
      g.drawString(font, font.plainSubstrByWidth(l2, w), tx, y, Hud.TEXT_GRAY, false);
    }
    g.pose().popPose();
  }
}
