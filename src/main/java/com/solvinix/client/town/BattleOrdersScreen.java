/*
 * Full-screen orders menu for the flag battle, kept open while the game runs underneath. Each
 * frame, render reads BattleClient's packet and closes the menu once the phase leaves 1. It
 * rebuilds the header texts only when the countdown second changes, then draws three order tiles
 * in a triangle. Tiles and buttons register hit areas and tooltips in RegisterKit after kit.begin.
 * mouseClicked looks up that hit to send the chosen order or close.
 */
package com.solvinix.client.town;

import com.solvinix.client.Hud;
import com.solvinix.client.carnet.CarnetUi;
import com.solvinix.network.town.BourgBattlePacket;
import com.solvinix.town.BattleRules;

import java.util.Locale;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Menu d'ordres de la Bataille de Fanion.
 *
 * <p>Trois tuiles, triangle à flèches entre elles (qui bat qui), le chronomètre de la
 * manche en tête. Ouvert par <b>T + clic sur le popup</b> du moment (repli :
 * {@code /ranksbourg bataille ordres}).
 */
final class BattleOrdersScreen extends Screen {

    /**
     * Action codes stored with each kit hit; glyph's switch also matches order 1 through OK, whose
     * value is 1.
     */
    private static final int OK = 1, CLOSE = 2;

    private final RegisterKit kit = new RegisterKit();

    /**
     * Panel bounds, computed in init from the screen size.
     */
    private int px0, py0, px1, py1;

    /** Mis en cache : reconstruits quand la seconde change (et à l'init). */
    private int sec = -1;
    private String head = "", count = "", mine = "";

    BattleOrdersScreen() { super(Component.literal("Ordres")); }

    @Override public boolean isPauseScreen() { return false; }
    @Override public void renderBackground(GuiGraphics g, int mx, int my, float pt) { /* vu du jeu */ }

    @Override
    protected void init() {
        super.init();
        // The panel is at most 280 px wide, keeping a 12 px margin on narrow screens; the height
        // is fixed at 230 and the top is never above y = 8.
        int w = Math.min(280, width - 24), h = 230;
        px0 = (width - w) / 2;
        px1 = px0 + w;
        py0 = Math.max(8, (height - h) / 2);
        py1 = py0 + h;
        // Forces render to rebuild and re-truncate the header on the next frame.
        sec = -1;   // la largeur a pu changer : titre à retronquer
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float pt) {
        BourgBattlePacket m = BattleClient.packet();
        // A missing packet or a phase other than 1 closes the menu before anything is drawn.
        if (m == null || m.phase() != 1) {
            onClose();
            return;
        }

        Hud.renderPanelBackground(this, g);
        // Must run before any tile or button registers its hit or tooltip for this frame.
        kit.begin(font, mouseX, mouseY);

        int s = BattleHud.secondsLeft(m);
        if (s != sec) {
            sec = s;
            // ROUND_NAMES is indexed only for rounds 1 to 3; other rounds show no name.
            String rn = m.round() >= 1 && m.round() <= 3 ? BattleRules.ROUND_NAMES[m.round()] : "";
            head = "ORDRES · MANCHE " + m.round()
                    + (rn.isEmpty() ? "" : " · " + rn.toUpperCase(Locale.ROOT));
            count = s + " s";
            int o = m.myOrder();
            mine = o >= 1 && o <= 3 ? "Ordre donne : " + BattleClient.ORDER[o] + " (modifiable)"
                                    : "Sans ordre : tire au hasard.";
            // With a 280 px panel, a header wider than 220 px is cut to 216 px plus "...".
            if (font.width(head) > px1 - px0 - 60)
                head = font.plainSubstrByWidth(head, px1 - px0 - 64) + "...";
        }
        CarnetUi.paper(g, px0, py0, px1, py1);

        int x = px0 + 12, w = px1 - px0 - 24;

        // The countdown turns red at 10 seconds or less.
        int y = kit.section(g, x, py0 + 10, w, head, 0xFFB0302A,
                count, s <= 10 ? 0xFFB0302A : 0xFF7A6650);

        // Le triangle : trois tuiles, fortes/faibles en flèches.
        int cx = (px0 + px1) / 2, cy = y + 66;
        int tw = 70, th = 30;

        int[] tx = TX, ty = TY, order = ORDERS;

        // Example with cx = 200: Charge starts at x 165, Bouclier at 97 and Flanc at 233, and both
        // lower tiles sit 82 px below the top one.
        tx[0] = cx - tw / 2;            ty[0] = cy - 60; // haut : Charge
        tx[1] = cx - 92 - tw / 2 + 24;  ty[1] = cy + 22; // bas gauche : Bouclier
        tx[2] = cx + 92 - tw / 2 - 24;  ty[2] = cy + 22; // bas droite : Flanc

        // Un sceau au centre du triangle.
        DiplomacyClient.drawSeal(g, SEAL, cx - 8, cy - 8, 0f);

        // Le triangle de victoire, pointes jusqu'aux tuiles : Charge > Flanc > Bouclier > Charge.
        arrow(g, tx[0] + tw - 6, ty[0] + th, tx[2] + tw / 2, ty[2]);
        // The arrows run Charge to Flanc, Flanc to Bouclier and Bouclier to Charge, each pointing
        // at the order it beats.
        arrow(g, tx[2], ty[2] + th / 2, tx[1] + tw, ty[1] + th / 2);
        arrow(g, tx[1] + tw / 2, ty[1], tx[0] + 6, ty[0] + th);

        // The tile for the player's current order is drawn in the gold "chosen" colours.
        for (int i = 0; i < 3; i++) tile(g, tx[i], ty[i], tw, th, order[i], m.myOrder() == order[i]);

        kit.ink(g, "bat", cx + 40, cy - 22, 0xFF7A6650);
        kit.ink(g, "bat", cx - 8, cy + 40, 0xFF7A6650);
        kit.ink(g, "bat", cx - 56, cy - 22, 0xFF7A6650);

        int yy = cy + 62;
        int hw = font.width("Charge > Flanc > Bouclier > Charge");
        kit.ink(g, "Charge > Flanc > Bouclier > Charge", cx - hw / 2, yy, 0xFF3B2A1A);
        kit.ink(g, mine, cx - font.width(mine) / 2, yy + 12, 0xFF7A6650);
        kit.ink(g, RULE1, cx - font.width(RULE1) / 2, yy + 24, 0xFF7A6650);
        kit.ink(g, RULE2, cx - font.width(RULE2) / 2, yy + 35, 0xFF7A6650);

        int cw = kit.buttonW("Fermer");
        kit.button(g, px1 - 12 - cw, py1 - 20, cw, "Fermer", 0, CLOSE, 0,
                "Rouvrir : T + clic sur le popup, ou /ranksbourg bataille ordres");

        // Widgets, puis infobulle par-dessus le papier du menu.
        super.render(g, mouseX, mouseY, pt);
        CarnetUi.tip(g, font, mouseX, mouseY, width, kit.tip, null);
    }

    // Tableaux partagés, réutilisés à chaque image.
    private static final int[] SEAL  = {0xFFB0302A, 0xFF3E5F8F};
    /**
     * Static arrays shared by every instance; TX and TY are overwritten on each frame before use.
     */
    private static final int[] TX    = new int[3];
    private static final int[] TY    = new int[3];
    /**
     * Maps tile index to order id; ids 1 to 3 index ORDER and TIPS, whose slot 0 is left empty.
     */
    private static final int[] ORDERS = {1, 2, 3};
    private static final String RULE1 = "L'ordre gagnant donne +3 vigueur.";
    private static final String RULE2 = "Ordres secrets, reveles ensemble.";

    private void tile(GuiGraphics g, int x, int y, int w, int h, int order, boolean chosen) {
        // The hover state and the chosen state pick one of four fills.
        boolean hov = kit.hov(x, y, w, h);
        int border = 0xFF6B5034, fill = chosen ? (hov ? 0xFFE6C25A : 0xFFD9B24A)
                                               : (hov ? 0xFFF6E7B8 : 0xFFEBD9A4);
        g.fill(x, y, x + w, y + h, border);
        g.fill(x + 1, y + 1, x + w - 1, y + h - 1, fill);

        glyph(g, x + 6, y + 7, order);
        kit.ink(g, BattleClient.ORDER[order], x + 26, y + 11, 0xFF3B2A1A);

        // Registers the tile with action OK and its order as argument, so a click sends that
        // order.
        kit.hit(x, y, w, h, OK, order);
        kit.tipIf(x, y, w, h, TIPS[order]);
    }

    private static final String[] TIPS = {
            "", "Charge : bat le Flanc, perd contre le Bouclier.",
            "Bouclier : bat la Charge, perd contre le Flanc.",
            "Flanc : bat le Bouclier, perd contre la Charge."};

    /** Les trois figures, dessinées à la main : une pointe (la charge), un écu (le bouclier),
     *  une garde biaisée (le flanc). */
    private static void glyph(GuiGraphics g, int x, int y, int order) {
        int ink = 0xFF3B2A1A, red = 0xFFB0302A;
        // Order 1 draws a point, 2 a shield, and any other value the slanted guard.
        switch (order) {
            case OK -> {   // pointe
                g.fill(x + 7, y + 5, x + 9, y + 16, ink);
                for (int i = 0; i < 5; i++) g.fill(x + 8 - i, y + i, x + 8 + i, y + i + 1, red);
            }
            case 2 -> {   // bouclier
                g.fill(x + 2, y + 1, x + 14, y + 10, ink);
                g.fill(x + 3, y + 10, x + 13, y + 13, ink);
                g.fill(x + 5, y + 13, x + 11, y + 15, ink);
                g.fill(x + 4, y + 2, x + 12, y + 11, 0xFF4A6FA5);
                g.fill(x + 7, y + 2, x + 9, y + 12, 0xFFD9A93A);
            }
            default -> { // flanc : une garde biaisée
                g.fill(x + 1, y + 12, x + 10, y + 14, ink);
                g.fill(x + 9, y + 4, x + 11, y + 14, ink);
                g.fill(x + 9, y + 3, x + 15, y + 5, ink);
                for (int i = 0; i < 4; i++) g.fill(x + 12 + i, y + 1 + i, x + 13 + i, y + 7 - i, red);
            }
        }
    }

    private static void arrow(GuiGraphics g, int x0, int y0, int x1, int y1) {
        // Dots are drawn only on the odd steps 1, 3, ..., 11, which gives six 2 px dots as a
        // dashed line, ending in a red 4 px square centred on the target.
        int n = 12;
        for (int i = 1; i < n; i++) {
            if ((i & 1) == 0) continue;
            int x = x0 + (x1 - x0) * i / n, y = y0 + (y1 - y0) * i / n;
            g.fill(x, y, x + 2, y + 2, 0xFF8A6A48);
        }
        g.fill(x1 - 2, y1 - 2, x1 + 2, y1 + 2, 0xFFB0302A);
    }

    // -------------------------------------------------------------------------

    @Override
    public boolean mouseClicked(double mx, double my, int btn) {
        // A negative index means no registered hit, so the click goes to the default handling.
        int i = kit.find(mx, my);
        if (i < 0) return super.mouseClicked(mx, my, btn);

        // Sending an order leaves the menu open; the highlighted tile then follows myOrder from
        // the next packet. Any other action closes the menu.
        if (kit.act[i] == OK) BattleClient.send((byte) 1, (byte) kit.arg[i]);
        else onClose();
        return true;
    }

    @Override
    public boolean keyPressed(int k, int sc, int mod) {
        // 256 is the GLFW Escape key.
        if (k == 256) {
            onClose();
            return true;
        }
        return super.keyPressed(k, sc, mod);
    }

    @Override
    public void onClose() {
        // Only clears the screen while this menu is still the current one, so a late call never
        // closes a different screen.
        if (minecraft != null && minecraft.screen == this) minecraft.setScreen(null);
    }
}
