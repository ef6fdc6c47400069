package com.solvinix.client.chat;

import com.solvinix.client.Hud;
import com.solvinix.client.Ui;
import com.solvinix.network.PlayerCardPacket;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;

/**
 * Dessin et calcul d'état des boutons d'action joueur (Liker / TPA / MP), selon l'état
 * reçu du serveur (voir {@link PlayerActions}).
 */
public final class PlayerActionUi {
 private PlayerActionUi() {}

 /** Couleurs des actions. */
 public static final int LIKE = 0xFFFF7A9A;       // rose doux
 public static final int OK_GREEN = 0xFF6FE36F;   // vert « envoyé / accepté »
 public static final int REFUSED = 0xFFFF7A7A;    // rouge « interdit / raté »

 /** État d'un bouton : actif ou grisé, libellés légende + court. */
 public record Btn(String label, boolean enabled, String info, String shortLabel) {
  /** Constructeur sans version courte (libellés déjà compacts). */
  public Btn(String label, boolean enabled, String info) { this(label, enabled, info, label); }

  /** Libellé qui tient dans {@code w} : la pleine légende si elle passe, sinon la courte, sinon tronquée. */
  public String fit(Font font, int w) {
   // 6 px of the width is kept for padding around the text.
   int room = w - 6;
   if (font.width(label) <= room) return label;
   if (font.width(shortLabel) <= room) return shortLabel;
   // Last resort: the short label cut with an ellipsis.
   return Ui.ellipsize(font, shortLabel, room);
  }
 }

 private static boolean self(UUID uuid) {
  LocalPlayer p = Minecraft.getInstance().player;
  // Without a local player, nobody counts as self.
  return p != null && p.getUUID().equals(uuid);
 }

 /** Quota de likes affiché : « restants/quota » (ex. « 0/3 »), vide sans quota. */
 public static String likesLeftLabel(@Nullable PlayerActions.State s) {
  // likesLeft() is MAX_VALUE without a quota, so the label only appears when a quota exists.
  return (s != null && s.p().likeQuota() > 0) ? s.likesLeft() + "/" + s.p().likeQuota() : "";
 }

 /** Bouton Liker : grisé si soi-même ou si le quota de likes est atteint. */
 public static Btn like(UUID uuid, String name) {
  if (self(uuid)) return new Btn("❤ Liker", false, "Tu ne peux pas te liker toi-meme");
  PlayerActions.State s = PlayerActions.get(uuid);
  // A target whose state has not arrived yet is treated as likeable.
  if (s != null && s.likesLeft() <= 0)
   return new Btn("❤ Plus de likes", false, "Quota atteint, retour a minuit", "❤ 0");
  String left = likesLeftLabel(s);
  return new Btn("❤ Liker", true, "Liker " + name + (left.isEmpty() ? "" : " · " + left + " restants"));
 }

 /** Bouton TPA/TPAHERE : grisé hors-ligne, soi-même, demande déjà en attente ou blocage serveur. */
 public static Btn teleport(UUID uuid, String name, @Nullable PlayerCardPacket card, boolean here) {
  String label = here ? "← TPAHERE" : "→ TPA";
  if (self(uuid)) return new Btn(label, false, "C'est toi !");
  // Without a card the online status is unknown and does not disable the button.
  if (card != null && !card.online()) return new Btn(label, false, "Joueur hors ligne");
  PlayerActions.State s = PlayerActions.get(uuid);
  if (s != null) {
   int sec = s.pendingSec();
   // A pending request only replaces the button of the same direction. The other one still goes
   // through the block check.
   if (sec > 0 && s.p().tpaPendingHere() == here)
    return new Btn("En attente " + sec + " s", false,
     "Demande envoyee : " + name + " doit accepter (" + sec + " s)", "⌛ " + sec + " s");
   // A non-empty block text is the server's reason and becomes the tooltip.
   String block = here ? s.p().tpaHereBlock() : s.p().tpaBlock();
   if (!block.isEmpty()) return new Btn(label, false, block);
  }
  return new Btn(label, true, here ? "Demander a " + name + " de venir a toi"
   : "Demander a te teleporter a " + name);
 }

 /** Bouton MP : grisé hors-ligne ou soi-même. */
 public static Btn message(UUID uuid, String name, @Nullable PlayerCardPacket card) {
  if (self(uuid)) return new Btn("✉ MP", false, "C'est toi !");
  if (card != null && !card.online()) return new Btn("✉ MP", false, "Joueur hors ligne");
  return new Btn("✉ MP", true, "Ecrire un message prive a " + name);
 }

 /** Bouton Liker : bouton désactivé standard s'il est grisé, sinon fond rose, plus clair au
  *  survol. {@code tag} s'affiche dans une pastille à droite (vide = rien).
  *  Renvoie {@code true} si la souris le survole. */
 public static boolean drawLike(GuiGraphics g, Font font, int x, int y, int w, int h, Btn b,
  String tag, int mx, int my) {
  if (!b.enabled()) {
   Ui.button(g, font, x, y, w, h, b.fit(font, w), Ui.Kind.DISABLED, mx, my);
   // Hover is still reported while disabled so the caller can show the reason.
   return mx >= x && mx <= x + w && my >= y && my <= y + h;
  }
  boolean hov = mx >= x && mx <= x + w && my >= y && my <= y + h;
  // Fond dérivé du rose du cœur : la couleur de l'action reste dans le bouton.
  int f = hov ? Hud.darken(LIKE, 0.45f) : Hud.darken(LIKE, 0.6f);
  Hud.bevel(g, x, y, x + w, y + h, f, Hud.lighten(f, 0.25f), Hud.darken(f, 0.4f));
  // Cadre rose vif au survol, rose assombri au repos.
  Hud.frame(g, x, y, x + w, y + h, hov ? LIKE : Hud.darken(LIKE, 0.3f));
  // Le texte se centre dans la zone libre avant la pastille.
  int tw = tag.isEmpty() ? 0 : font.width(tag) + 6;
  // The tag pill takes its text width plus 3 px padding on each side.
  String label = b.fit(font, w - tw);
  int lx = x + (w - tw) / 2 - font.width(label) / 2;
  g.drawString(font, label, lx, y + (h - 8) / 2, Hud.TEXT_WHITE, false);
  if (tw > 0) {  // la pastille du tag
   // The pill sits 3 px in from the right edge.
   int tx = x + w - tw - 3;
   g.fill(tx, y + 3, tx + tw, y + h - 3, 0x50000000);
   g.drawString(font, tag, tx + 3, y + (h - 8) / 2, Hud.lighten(LIKE, 0.45f), false);
  }
  return hov;
 }

 /** Bouton d'action (TPA/TPAHERE/MP) : bouton secondaire, libellé raccourci s'il déborde. */
 public static boolean drawAction(GuiGraphics g, Font font, int x, int y, int w, int h, Btn b, int mx, int my) {
  Ui.button(g, font, x, y, w, h, b.fit(font, w), b.enabled() ? Ui.Kind.SECONDARY : Ui.Kind.DISABLED, mx, my);
  return mx >= x && mx <= x + w && my >= y && my <= y + h;
 }

 /** Motif pixel d'un mini-cœur (7×6). */
 private static final String[] HEART = {
  ".##.##.", "#######", "#######", ".#####.", "..###..", "...#...",
 };
 /**
  * DX and RISE are read with the same index and must keep the same length.
  */
 private static final int[] DX = {0, -14, 13, -6, 7};
 private static final int[] RISE = {22, 16, 18, 26, 24};

 /** Mini-cœurs flottants : montée + traîne + fondu sur 900 ms, ancrage haut-centre en
  *  {@code (cx, y)}. Rien si {@code since <= 0} ou hors de la fenêtre de 900 ms. */
 public static void heartPop(GuiGraphics g, int cx, int y, long since) {
  long dt = System.currentTimeMillis() - since;
  // since <= 0 means no like was sent. dt < 0 covers a clock that stepped back.
  if (since <= 0 || dt < 0 || dt > 900) return;
  float t = dt / 900f;
  // Full opacity for the first 60 %, then a linear fade: t = 0.8 gives alpha 127.
  int alpha = (int) (255 * (t < 0.6f ? 1f : (1f - t) / 0.4f));
  // Nearly invisible frames are skipped entirely.
  if (alpha <= 8) return;
  g.pose().pushPose();
  g.pose().translate(0, 0, 450);
  for (int i = 0; i < DX.length; i++) {
   // Each heart lags the previous one by 0.06 of 900 ms, about 54 ms.
   float ti = Math.max(0f, t - i * 0.06f);  // petite traîne entre les cœurs
   int hx = cx + DX[i] - 3 + (int) (Math.sin(ti * 9 + i) * 2);
   // Ease-out rise: at ti = 0.5 a heart has covered 75 % of its RISE.
   int hy = y - 6 - (int) (RISE[i] * (1f - (1f - ti) * (1f - ti)));
   int body = (alpha << 24) | (i % 2 == 0 ? 0xFF4D7A : 0xFF7A9A);  // rose vif / rose clair
   int hi = (alpha << 24) | 0xFFD0DC;  // reflet du lobe
   for (int r = 0; r < HEART.length; r++) {
    String row = HEART[r];
    for (int c = 0; c < row.length(); c++) {
     if (row.charAt(c) != '#') continue;
     // A single highlight pixel on the left lobe.
     g.fill(hx + c, hy + r, hx + c + 1, hy + r + 1, (r == 1 && c == 1) ? hi : body);
    }
   }
  }
  g.pose().popPose();
 }
}
