/*
 * Shows an admin list of NPC rows and turns clicks on its buttons into chat commands or server
 * packets. `show` either swaps the rows of an already open screen or opens a new one. Each
 * `render` redraws the visible rows and rebuilds `hits`, the clickable rectangles. `mouseClicked`
 * checks those rectangles from the last frame and acts on the first one hit.
 */
package com.solvinix.client.npc;

import com.solvinix.client.Hud;
import com.solvinix.client.Ui;
import com.solvinix.network.npc.NpcPackets;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Gestion des PNJ distributeurs : une ligne par PNJ (rythme des dons,
 * position, total), des boutons Regler/TP, et les commandes rappelees en bas.
 */
public final class NpcListScreen extends Screen {

   /**
    * Picked by the row's look value clamped to 0..3, so this table needs exactly four entries.
    */
   private static final ItemStack[] ICONS = {
      new ItemStack(Items.EMERALD),
      new ItemStack(Items.WRITABLE_BOOK),
      new ItemStack(Items.IRON_SWORD),
      new ItemStack(Items.HONEY_BOTTLE)
   };

   private List<NpcPackets.Row> rows;
   /**
    * Each entry holds {x, y, w, h, action, arg}, where arg is a row index or -1 for header
    * buttons; it is cleared and refilled on every render, so clicks match what was last drawn.
    */
   private final List<int[]> hits = new ArrayList<>();
   /**
    * Index of the first visible row; `mouseScrolled` can push it out of range, and `render` clamps
    * it back.
    */
   private int scroll;

   private NpcListScreen(NpcPackets.AdminList list) {
      super(Component.literal("PNJ distributeurs"));
      this.rows = list.rows();
   }

   static void show(NpcPackets.AdminList list) {
      Minecraft mc = Minecraft.getInstance();
      if (mc.screen instanceof NpcListScreen open) {
         // Reusing the open screen keeps the current scroll position; only the rows are replaced.
         open.rows = list.rows();
      } else {
         mc.setScreen(new NpcListScreen(list));
      }
   }

   @Override
   public boolean isPauseScreen() {
      return false;
   }

   @Override
   public void renderBackground(GuiGraphics g, int mx, int my, float pt) {
   }

   @Override
   public void render(GuiGraphics g, int mx, int my, float pt) {
      hits.clear();
      Hud.renderPanelBackground(this, g);
      int lx = 20;
      int rw = width - 40;
      Ui.pageHeaderBare(g, font, lx - 4, 12, rw + 8, "PNJ distributeurs",
            "Staff · des PNJ qui donnent des objets avec un delai", width - 170);
      button(g, width - 16 - 60, 12, 60, 14, "◀ Fermer", Ui.Kind.SECONDARY, 0, -1, mx, my);
      button(g, width - 16 - 60 - 4 - 90, 12, 90, 14, "+ Nouveau PNJ", Ui.Kind.PRIMARY, 1, -1, mx, my);
      int y = 44;
      Ui.section(g, font, lx, y, rw, rows.size() + " PNJ");
      y += 16;
      // Rows are 32 pixels apart; for example, a height of 430 gives 320 / 32 = 10 visible rows,
      // and never fewer than 1.
      int max = Math.max(1, (height - 110) / 32);
      // With 12 rows and max 10, scroll is kept within 0..2; with fewer rows than max, size minus
      // max is negative and the outer max makes it 0.
      scroll = Math.max(0, Math.min(scroll, rows.size() - max));
      if (rows.isEmpty()) {
         Ui.hintWrapped(g, font, lx, y + 4, rw,
               "Aucun PNJ. \u00ab + Nouveau PNJ \u00bb ou /rank admin pnj creer <nom> : il apparait a tes pieds.");
      }
      for (int i = scroll; i < rows.size() && i < scroll + max; i++) {
         row(g, rows.get(i), i, lx, y, rw, mx, my);
         y += 32;
      }
      y += 6;
      Ui.hint(g, font, lx, height - 46, Ui.ellipsize(font,
            "Commandes : /rank admin pnj creer · regler · liste · tp · journal · retirer <nom>", rw));
      Ui.hint(g, font, lx, height - 34, Ui.ellipsize(font,
            "Le PNJ est immobile et invulnerable : c'est un figurant, pas une creature.", rw));
   }

   private void row(GuiGraphics g, NpcPackets.Row entry, int index, int lx, int y, int rw, int mx, int my) {
      boolean hov = mx >= lx && mx <= lx + rw && my >= y && my < y + 30;
      Ui.row(g, lx, y, lx + rw, y + 28, false, hov, entry.active() ? 0xFF3FB86A : 0xFF8A8F99);
      // Icone = l'aspect du PNJ : on reconnait l'habillage d'un coup d'oeil.
      Hud.theme().slot(g, lx + 6, y + 5, 18, 18);
      g.renderItem(ICONS[Math.max(0, Math.min(3, entry.look()))], lx + 7, y + 6);
      // Name and rhythm share what is left beside the 330-pixel right-hand area; for example,
      // width 500 gives rw 460 and textW 130, with 80 as the floor.
      int textW = Math.max(80, rw - 330);
      g.drawString(font, Ui.ellipsize(font, entry.name(), textW), lx + 30, y + 5, Hud.TEXT_WHITE, false);
      g.drawString(font, Ui.ellipsize(font, entry.rhythm(), textW), lx + 30, y + 16, Hud.TEXT_GRAY, false);
      // Colonne position : largeur fixe, elle ne doit jamais couvrir la pastille
      // d'etat ou les boutons, meme quand la fenetre est etroite.
      int cx = lx + rw - 300;
      g.drawString(font, Ui.ellipsize(font, entry.pos(), 130), cx, y + 5, Hud.TEXT_GRAY, false);
      g.drawString(font, entry.total() + " dons", cx, y + 16, Hud.TEXT_DARK, false);
      Ui.badge(g, font, lx + rw - 96, y + 9, entry.active() ? "Actif" : "En pause",
            entry.active() ? 0xFF3FB86A : 0xFF8A8F99);
      button(g, lx + rw - 56, y + 6, 50, 16, "Regler", Ui.Kind.SECONDARY, 2, index, mx, my);
      button(g, lx + rw - 90, y + 6, 30, 16, "TP", Ui.Kind.SECONDARY, 3, index, mx, my);
   }

   private void button(GuiGraphics g, int x, int y, int w, int h, String label,
         Ui.Kind kind, int action, int arg, int mx, int my) {
      // A button with no width is neither drawn nor registered, so it cannot be clicked.
      if (w <= 0) {
         return;
      }
      Ui.button(g, font, x, y, w, h, label, kind, mx, my);
      hits.add(new int[]{x, y, w, h, action, arg});
   }

   @Override
   public boolean mouseClicked(double mx, double my, int button) {
      for (int[] hit : hits) {
         // Only the left button counts; the edges are inclusive, and the loop returns on the first
         // matching rectangle.
         if (button == 0 && mx >= hit[0] && mx <= hit[0] + hit[2] && my >= hit[1] && my <= hit[1] + hit[3]) {
            switch (hit[4]) {
               case 0 -> onClose();
               case 1 -> Minecraft.getInstance().setScreen(new ChatScreen("/rank admin pnj creer "));
               // The stored row index becomes the row's id in `send`; the TP case also closes the
               // screen after sending.
               case 2 -> send((byte) 1, hit[5]);
               case 3 -> {
                  send((byte) 4, hit[5]);
                  onClose();
               }
               default -> {
               }
            }
            return true;
         }
      }
      return super.mouseClicked(mx, my, button);
   }

   private void send(byte action, int row) {
      // Header buttons pass -1, and an index can go stale after `show` swaps in a shorter list;
      // both are dropped here rather than throwing.
      if (row < 0 || row >= rows.size()) {
         return;
      }
      PacketDistributor.sendToServer(new NpcPackets.Admin(action, rows.get(row).id(), null, List.of()));
   }

   @Override
   public boolean mouseScrolled(double mx, double my, double sx, double sy) {
      // Each wheel event moves exactly one row whatever its magnitude; the bounds check waits
      // until the next render.
      scroll += sy > 0 ? -1 : (sy < 0 ? 1 : 0);
      return true;
   }

   /** Nombre de lignes. */
   public int rowCount() {
      return rows.size();
   }
}
