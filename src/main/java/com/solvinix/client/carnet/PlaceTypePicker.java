/*
 * Lays out a grid with one cell per Warp.Kind, three columns wide, each cell showing a stamp icon
 * and a label fitted to the cell. draw renders the grid and returns the hovered index. at repeats
 * the same layout arithmetic, so a click maps to the same cell that draw highlighted. Fitted
 * labels live in a static array that is refilled whenever the cell width changes.
 */
package com.solvinix.client.carnet;

import com.solvinix.client.Hud;
import com.solvinix.client.Ui;
import com.solvinix.data.Warp;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;

public final class PlaceTypePicker {

  public static final int CELL_H = 30;

  public static final int GAP = 2;

  private PlaceTypePicker() {}

  /**
   * Six action ids, one per cell index.
   */
  public static final String[] ACTIONS = {
    "kind:0", "kind:1", "kind:2", "kind:3", "kind:4", "kind:5"
  };

  private static final int COLS = 3;

  /**
   * Two rows of CELL_H plus one gap, 62 px.
   */
  public static int height() {
    return 2 * CELL_H + GAP;
  }

  public static int draw(
      GuiGraphics g,
      Font font,
      int x,
      int y,
      int w,
      Warp.Kind selected,
      int mouseX,
      int mouseY) {
    // Example: w = 200 gives (200 - 4) / 3 = 65; the integer-division remainder is left unused on
    // the right.
    int cw = (w - (COLS - 1) * GAP) / COLS;
    int hovered = -1;
    Warp.Kind[] kinds = Warp.Kind.values();
    for (int i = 0; i < kinds.length; i++) {
      // Index i goes to column i % 3 and row i / 3, so i = 4 lands in column 1, row 1.
      int cx = x + i % COLS * (cw + GAP), cy = y + i / COLS * (CELL_H + GAP);
      boolean sel = kinds[i] == selected;
      boolean hov =
          mouseX >= cx && mouseX < cx + cw && mouseY >= cy && mouseY < cy + CELL_H;
      if (hov) {
        hovered = i;
      }
      Hud.theme().slot(g, cx, cy, cw, CELL_H);
      // The selection frame sits 1 px outside the cell; the hover frame sits on the cell edge and
      // is drawn only when the cell is not selected.
      if (sel) {
        Hud.frame(g, cx - 1, cy - 1, cx + cw + 1, cy + CELL_H + 1, CarnetUi.GOLD);
      } else if (hov) {
        Hud.frame(g, cx, cy, cx + cw, cy + CELL_H, Hud.accentSoft());
      }

      int ink = sel ? 0x00C9A227 : (hov ? 0x00B59370 : 0x008A7656);
      StampRenderer.drawDesign(
          g,
          0x07E9E0L + i,
          StampRenderer.KIND_SHAPES[i],
          StampRenderer.KIND_ICONS[i],
          ink,
          false,
          null,
          null,
          cx + cw / 2f,
          cy + 11,
          48,
          18,
          false);
      String l = label(font, i, cw);
      if (!l.isEmpty()) { // narrow cells show the icon only
        g.drawString(
            font,
            l,
            cx + cw / 2 - font.width(l) / 2,
            cy + CELL_H - 9,
            sel ? Hud.TEXT_WHITE : Hud.TEXT_GRAY,
            false);
      }
    }
    return hovered;
  }

  private static final String[] FITTED = new String[ACTIONS.length];
  private static int fittedFor = -1;

  /**
   * When the width changes, every label is refitted. Cells under 30 px get empty labels; wider
   * cells get labels ellipsized to cw - 4.
   */
  private static String label(Font font, int i, int cw) {
    if (cw != fittedFor) {
      fittedFor = cw;
      for (int k = 0; k < FITTED.length; k++) {
        String full = Warp.Kind.byOrdinal(k).label();
        FITTED[k] = cw < 30 ? "" : Ui.ellipsize(font, full, cw - 4);
      }
    }
    return FITTED[i];
  }

  /** Untruncated label of the kind at index i. */
  public static String fullLabel(int i) {
    return Warp.Kind.byOrdinal(i).label();
  }

  /**
   * Returns -1 for a point outside every cell, including points in the gaps.
   */
  public static int at(int x, int y, int w, double mx, double my) {
    int cw = (w - (COLS - 1) * GAP) / COLS;
    for (int i = 0; i < Warp.Kind.values().length; i++) {
      int cx = x + i % COLS * (cw + GAP), cy = y + i / COLS * (CELL_H + GAP);
      if (mx >= cx && mx < cx + cw && my >= cy && my < cy + CELL_H) {
        return i;
      }
    }
    return -1;
  }
}
