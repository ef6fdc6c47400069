/*
 * Shows a small floating panel of actions for a player picked by clicking their name, drawn over
 * the screen that was open before. open() skips the panel for the local player, and captures the
 * hovered chat line when the chat is open. init() places the panel beside the click point and asks
 * for the player's card and action state. render() and mouseClicked() both take button positions
 * from the same y-based helpers, so the drawn buttons and the click areas stay aligned. A click
 * outside the panel, or Escape, hands control back to the stored parent screen.
 */
package com.solvinix.client;

import com.solvinix.client.chat.ChatPasses;
import com.solvinix.client.chat.ChatStyle;
import com.solvinix.client.chat.PlayerActionUi;
import com.solvinix.client.chat.PlayerActions;
import com.solvinix.client.chat.PlayerCardRenderer;
import com.solvinix.client.chat.PlayerCards;
import com.solvinix.network.PlayerCardPacket;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;

/**
 * Petit menu contextuel au clic sur un pseudo : un panneau avec les actions utiles juste la.
 *
 * Tout se dessine d'un bloc dans render() (pas de widgets) : d'abord l'ecran parent derriere,
 * puis le panneau entier a z=400 pour passer devant.
 *
 *   * tete + nom/statut + rang et badges + reputation
 *   ❤ J'aime + tpa / ici, grises si refuses, qui disent pourquoi
 *   Message -> ecran de chat | Profil -> fiche complete
 *   Fiche staff (staff uniquement)
 *
 * Echap ou clic a cote : ferme et revient sur l'ecran precedent.*/
public class PlayerQuickMenuScreen extends Screen {

    static final int W = 184;
    /**
     * With the staff row added, the height is 154 + 17 + 4 = 175.
     */
    static final int BASE_H = 154; // + 21 si fiche staff
    private static final int PAD = 6;
    private static final int BTN_H = 17;
    private static final int GAP = 4;

    /**
     * Layout fields x and y are set by init() from the anchor, and render() and mouseClicked()
     * read them.
     */
    private final UUID uuid;
    private final String fallbackName;
    @Nullable
    private final Screen parent;
    private final int anchorX, anchorY;
    private final String chatLine; // ligne de chat survolee : la fiche staff la reprend en raison
    private final boolean staff;
    private final int H;
    private int x, y;
    /**
     * Time of the last successful like in milliseconds, given to heartPop(); it stays 0 until a
     * like goes through.
     */
    private long likePopAt;
    private int ticks;

    public PlayerQuickMenuScreen(UUID uuid, String fallbackName, @Nullable Screen parent,
                                 int anchorX, int anchorY) {
        this(uuid, fallbackName, parent, anchorX, anchorY, "");
    }

    public PlayerQuickMenuScreen(UUID uuid, String fallbackName, @Nullable Screen parent,
                                 int anchorX, int anchorY, String chatLine) {
        // The fallback name serves as the screen title, because the player card may not be loaded
        // yet.
        super(Component.literal(fallbackName));
        this.uuid = uuid;
        this.fallbackName = fallbackName;
        this.parent = parent;
        this.anchorX = anchorX;
        this.anchorY = anchorY;
        this.chatLine = chatLine == null ? "" : chatLine;
        // The staff rank is read once here, so the panel height and the presence of the staff
        // button stay fixed while this screen is open.
        this.staff = ClientRankData.getOwnStaffRank().isStaff();
        this.H = BASE_H + (staff ? BTN_H + GAP : 0);
    }

    /** Ouvre le menu pres de la souris. Soi-meme -> directement le profil. */
    public static void open(UUID uuid, String name, int mouseX, int mouseY) {
        Minecraft mc = Minecraft.getInstance();
        // Clicking your own name opens the profile instead, since like, teleport and message make
        // no sense toward yourself.
        if (mc.player != null && mc.player.getUUID().equals(uuid)) {
            PlayerProfileScreen.open(uuid, name);
            return;
        }
        // The hovered message is taken only when the chat screen is showing; any other screen
        // gives an empty line, and the staff button then uses its generic hint.
        String line = mc.screen instanceof ChatScreen ? ChatPasses.hoveredMessageText() : "";
        // The current screen becomes the parent, which is drawn behind the panel and restored on
        // close.
        mc.setScreen(new PlayerQuickMenuScreen(uuid, name, mc.screen, mouseX, mouseY, line));
    }

    @Override
    protected void init() {
        // The panel opens to the right of the cursor. If it would overflow, it flips to the left,
        // for example width 400, anchorX 300: x = 308 and 308 + 184 > 396, so x = max(4, 300 - 8 -
        // 184) = 108.
        x = anchorX + 8;
        if (x + W > width - 4) {
            x = Math.max(4, anchorX - 8 - W);
        }
        // The bottom of the panel is set 24 px below the anchor, then clamped between 4 and height
        // - 18 - H. Because max is applied last, a window shorter than the panel pins it at 4.
        y = anchorY - H + 24;
        y = Math.max(4, Math.min(y, height - 18 - H));
        // au cas ou la carte n'est pas en cache : la demander tant qu'on y est
        PlayerCards.get(uuid);
        PlayerActions.query(uuid, true);
    }

    @Override
    public void resize(Minecraft mc, int w, int h) {
        // le parent est dessine derriere : lui redonner la nouvelle taille aussi
        if (parent != null) {
            parent.resize(mc, w, h);
        }
        super.resize(mc, w, h);
    }

    @Override
    public void tick() {
        // rafraichir regulierement l'etat des actions (likes restants)
        if (++ticks % 60 == 0) {
            PlayerActions.query(uuid, false);
        }
    }

    @Override
    public void onClose() {
        if (minecraft != null) {
            // The parent may be null, and in that case no screen is left open.
            minecraft.setScreen(parent);
        }
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public void renderBackground(GuiGraphics g, int mx, int my, float pt) {
        // pas de fond : l'ecran parent reste visible derriere le panneau
    }

    private String name(@Nullable PlayerCardPacket c) {
        return c != null ? c.name() : fallbackName;
    }

    private int likeY() {
        // Rows below the header. likeY = y+75, tpaY = y+96, msgY = y+117, staffY = y+138, each 17
        // px high with a 4 px gap. Changing any offset moves the drawn button and its click area
        // together.
        return y + 75;
    }

    private int tpaY() {
        return likeY() + BTN_H + GAP;
    }

    private int msgY() {
        return tpaY() + BTN_H + GAP;
    }

    private int staffY() {
        return msgY() + BTN_H + GAP;
    }

    private int halfW() {
        // (184 - 12 - 4) / 2 = 84, so the right-hand column starts at x + 6 + 84 + 4 = x + 94.
        return (W - PAD * 2 - GAP) / 2;
    }

    @Override
    public void render(GuiGraphics g, int mx, int my, float pt) {
        // d'abord l'ecran parent (souvent le chat), dessine sans survol de souris
        if (parent != null) {
            // Mouse coordinates of -1 keep the parent from showing hover effects under the panel.
            parent.render(g, -1, -1, pt);
        }
        super.render(g, mx, my, pt);

        // tout le panneau passe devant le parent : z=400
        g.pose().pushPose();
        g.pose().translate(0, 0, 400);

        PlayerCardPacket c = PlayerCards.get(uuid);
        String name = name(c);
        // The alpha is forced opaque on the badge colour. Without a card, the HUD accent colour is
        // used.
        int main = c != null ? 0xFF000000 | PlayerCardRenderer.badge(c).color() : Hud.accent();

        // ombre portee : le panneau doit flotter au-dessus de l'ecran parent
        g.fill(x - 1, y - 1, x + W + 1, y + H + 1, 0x60000000);
        g.fill(x, y, x + W, y + H, 0xF5101318);
        Hud.frame(g, x, y, x + W, y + H, Hud.STEEL_DARK);
        // liseré couleur de rang, fondu
        g.fill(x, y, x + W, y + 1, main);
        // The second line reuses the rank colour's RGB at alpha 0x60, which gives the faded edge.
        g.fill(x + 1, y + 1, x + W - 1, y + 2, 0x60000000 | (main & 0xFFFFFF));

        // tete, cadre couleur de rang
        int hx = x + PAD, hy = y + 7;
        g.fill(hx - 1, hy - 1, hx + 24 + 1, hy + 24 + 1, Hud.darken(main, 0.3F));
        ChatStyle.drawFace(g, uuid, hx, hy, 24, 1.0F);

        int nx = x + 37;
        if (c != null) {
            g.drawString(font, PlayerCardRenderer.name(c), nx, y + 9, 0xFFFFFFFF, true);
            int sx = nx;
            g.drawString(font, "\u25CF", sx, y + 21, c.online() ? 0xFF6FE36F : 0xFF6E7787, false);
            sx += 8;
            String st = PlayerCardRenderer.status(c);
            g.drawString(font, st, sx, y + 21, Hud.TEXT_GRAY, false);
            sx += font.width(st);
            String likes = "  \u2665 " + c.likes();
            // The like count is drawn only if it fits before the right padding; otherwise it is
            // dropped rather than clipped.
            if (sx + font.width(likes) <= x + W - PAD) {
                g.drawString(font, likes, sx, y + 21, 0xFFFF7A9A, false);
            }
            // rang + badges
            int cx = x + PAD;
            for (PlayerCardRenderer.Chip ch : PlayerCardRenderer.chips(c, false)) {
                // Chips are placed left to right and the loop stops at the first one that does not
                // fit, so later chips are hidden even if they are narrower.
                if (cx + PlayerCardRenderer.chipWidth(font, ch) > x + W - PAD) {
                    break;
                }
                cx += PlayerCardRenderer.chip(g, font, cx, y + 36, ch) + 3;
            }
            // barre de reputation
            int rc = PlayerCardRenderer.reputationLine(g, font, c.reputation(), x + PAD, y + 53,
                    W - PAD * 2, "Reputation");
            int gx1 = x + PAD, gx2 = x + W - PAD;
            // The bar width is 184 - 12 = 172 px; a progress of 0.5 fills 86 px. The colour
            // returned by reputationLine() is reused for the fill with full alpha.
            int fill = (int) ((gx2 - gx1) * PlayerCardRenderer.repProgress(c.reputation()));
            g.fill(gx1, y + 63, gx2, y + 66, Hud.BAR_BG);
            g.fill(gx1, y + 63, gx1 + fill, y + 66, 0xFF000000 | rc);
        } else {
            g.drawString(font, Ui.ellipsize(font, fallbackName, W - 43), nx, y + 9,
                    Hud.TEXT_WHITE, true);
            g.drawString(font, "Chargement...", nx, y + 21, Hud.TEXT_DARK, false);
        }

        g.fill(x + PAD, y + 70, x + W - PAD, y + 71, Hud.STEEL_DARK);

        // les actions
        String info = null;
        boolean infoBad = false;

        PlayerActionUi.Btn like = PlayerActionUi.like(uuid, name);
        // chiffres relus a chaque frame : le compteur descend sans rouvrir le panneau
        String tag = PlayerActionUi.likesLeftLabel(PlayerActions.get(uuid));
        if (PlayerActionUi.drawLike(g, font, x + PAD, likeY(), W - PAD * 2, BTN_H, like, tag, mx, my)) {
            info = like.info();
            infoBad = !like.enabled();
        }

        int hw = halfW();
        int x2 = x + PAD + hw + GAP;
        PlayerActionUi.Btn tpa = PlayerActionUi.teleport(uuid, name, c, false);
        PlayerActionUi.Btn here = PlayerActionUi.teleport(uuid, name, c, true);
        PlayerActionUi.Btn msg = PlayerActionUi.message(uuid, name, c);
        PlayerActionUi.Btn prof = new PlayerActionUi.Btn("\u24D8 Profil", true,
                "Profil complet : grade, badges, titre");
        // 4 boutons demi-largeur (TPA/ici/Message/Profil) dessines en boucle
        PlayerActionUi.Btn[] btns = { tpa, here, msg, prof };
        int[] bx = { x + PAD, x2, x + PAD, x2 };
        int[] by = { tpaY(), tpaY(), msgY(), msgY() };
        for (int i = 0; i < btns.length; i++) {
            // Buttons that are drawn later overwrite the info, but at most one button is under the
            // cursor at a time because of the gaps between them.
            if (PlayerActionUi.drawAction(g, font, bx[i], by[i], hw, BTN_H, btns[i], mx, my)) {
                info = btns[i].info();
                infoBad = !btns[i].enabled();
            }
        }

        // fiche staff : pleine largeur
        if (staff) {
            PlayerActionUi.Btn sheet = new PlayerActionUi.Btn("\uD83D\uDEE1 Fiche staff", true,
                    chatLine.isEmpty() ? "Fiche staff : sanctions, historique, objets"
                            : "Fiche staff, raison pre-remplie avec ce message");
            if (PlayerActionUi.drawAction(g, font, x + PAD, staffY(), W - PAD * 2, BTN_H, sheet, mx, my)) {
                info = sheet.info();
                // The staff button is always enabled, so its hint is never shown in the warning
                // colour.
                infoBad = false;
            }
        }

        // petit coeur au-dessus du bouton quand on vient de le cliquer
        PlayerActionUi.heartPop(g, x + W / 2, likeY(), likePopAt);

        // bas : separateur + ligne info / resultat
        int fy = y + H - 13;
        g.fill(x + PAD, fy - 3, x + W - PAD, fy - 2, Hud.STEEL_DARK);
        PlayerActions.Result r = PlayerActions.result(uuid);
        int color;
        if (info != null) {
            color = infoBad ? 0xFFFF7A7A : Hud.TEXT_GRAY;
        } else if (r != null) {
            info = (r.ok() ? "\u2714 " : "\u2718 ") + r.text();
            color = r.ok() ? 0xFF6FE36F : 0xFFFF7A7A;
        } else {
            info = "Echap ou clic a cote : fermer";
            color = Hud.TEXT_DARK;
        }
        g.drawString(font, Ui.ellipsize(font, info, W - PAD * 2), x + PAD, fy, color, false);
        g.pose().popPose();
    }

    private static boolean in(double mx, double my, int x, int y, int w, int h) {
        // Both edges are inclusive, so a 17 px button answers over 18 rows. The 4 px gaps still
        // keep neighbouring buttons apart.
        return mx >= x && mx <= x + w && my >= y && my <= y + h;
    }

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        // Any click outside closes the panel and is consumed, so the parent screen behind does not
        // receive it.
        if (!in(mx, my, x, y, W, H)) {
            onClose();
            return true;
        }
        // Buttons other than the left one do nothing inside the panel, but they are still
        // consumed.
        if (button != 0 || minecraft == null) {
            return true;
        }
        PlayerCardPacket c = PlayerCards.get(uuid);
        String name = name(c);

        int hw = halfW();
        int x2 = x + PAD + hw + GAP;
        if (in(mx, my, x + PAD, likeY(), W - PAD * 2, BTN_H)) {
            // The enabled state is recomputed at click time rather than taken from the last frame.
            // The pop animation and the sound play only when PlayerActions.like() returns true.
            if (PlayerActionUi.like(uuid, name).enabled() && PlayerActions.like(uuid)) {
                likePopAt = System.currentTimeMillis();
                click();
            }
            return true;
        }
        if (in(mx, my, x + PAD, tpaY(), hw, BTN_H) || in(mx, my, x2, tpaY(), hw, BTN_H)) {
            // The two teleport halves share one test; clicks from x2 onward are the here variant.
            boolean here = mx >= x2;
            if (PlayerActionUi.teleport(uuid, name, c, here).enabled()) {
                PlayerActions.teleport(uuid, here);
                click();
            }
            return true;
        }
        if (in(mx, my, x + PAD, msgY(), hw, BTN_H)) {
            if (PlayerActionUi.message(uuid, name, c).enabled()) {
                // The chat opens with the private message command and the name already typed,
                // ready for the message text.
                minecraft.setScreen(new ChatScreen("/msg " + name + " "));
            }
            return true;
        }
        if (in(mx, my, x2, msgY(), hw, BTN_H)) {
            // This menu's parent is passed on instead of this menu, so the menu itself is not kept
            // in the chain of screens.
            minecraft.setScreen(new PlayerProfileScreen(uuid, name, parent));
            return true;
        }
        if (staff && in(mx, my, x + PAD, staffY(), W - PAD * 2, BTN_H)) {
            click();
            // The hovered chat line goes along so the sanctions view can use it as a pre-filled
            // reason.
            InspectScreen.openSanctions(uuid, chatLine);
            return true;
        }
        // Clicks inside the panel but between buttons are also consumed.
        return true;
    }

    private void click() {
        if (minecraft != null) {
            minecraft.getSoundManager().play(
                    SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1.0F));
        }
    }

}
