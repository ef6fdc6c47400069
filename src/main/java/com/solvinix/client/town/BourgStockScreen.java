/*
 * Shows the village reserve as a full screen that neither pauses the game nor darkens the world,
 * with a centred panel whose body drawing and clicks are handed to BourgStockPage. init calls
 * page.open so the server starts sending reserve data. onClose, reached from the close button or
 * Escape, calls page.close before returning to the previous screen.
 */
package com.solvinix.client.town;

import com.solvinix.client.Hud;
import com.solvinix.client.Ui;
import com.solvinix.client.carnet.CarnetUi;
import com.solvinix.network.town.BourgStockPacket;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * L'&eacute;cran plein de la R&eacute;serve du village. Le serveur fait foi sur tout ; on ne
 * d&eacute;duit rien de l'affichage.
 *
 * <p>Le corps est dessin&eacute; par {@link BourgStockPage}.
 */
public class BourgStockScreen extends Screen {

    private final Screen back;
    private final BourgStockPage page;
    private int px;
    private int pw;
    private int closeX;
    private int closeY;
    private int closeW;

    public BourgStockScreen(Screen back, int bourgId) {
        super(Component.literal("Reserve du village"));
        this.back = back;
        this.page = new BourgStockPage(bourgId);
    }

    public int bourgId() {
        return page.bourgId();
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    /** Pas de fond assombri : le monde reste visible derri&egrave;re l'&eacute;cran. */
    @Override
    public void renderBackground(GuiGraphics g, int mx, int my, float pt) {
    }

    @Override
    protected void init() {
        super.init();
        // The panel is at most 300 px wide with 16 px of margin on each side; for a width of 250,
        // pw is 218 and px is 16.
        pw = Math.min(300, this.width - 32);
        px = (this.width - pw) / 2;
        page.open();
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float pt) {
        Hud.renderPanelBackground(this, g);
        BourgStockPacket p = BourgStockClient.page(page.bourgId());
        String bourgName = p != null ? p.name() : "";
        Ui.pageHeaderBare(g, font, 14, 12, this.width - 28, "Reserve du village", bourgName,
            this.width - 14 - closeW - 8);
        String closeL = "Fermer";
        closeW = font.width(closeL) + 16;
        closeX = this.width - 14 - closeW;
        closeY = 13;
        Ui.headerButton(g, font, closeX, closeY, closeW, closeL, Ui.Kind.SECONDARY, mouseX,
            mouseY);

        super.render(g, mouseX, mouseY, pt);

        // page.tip2 must be read after this call, because page.render sets it for the current
        // hover.
        String tip = page.render(g, font, px, 44, px + pw, this.height - 14, mouseX, mouseY);
        if (tip != null) {
            CarnetUi.tip(g, font, mouseX, mouseY, this.width, tip, page.tip2());
        }
    }

    @Override
    public boolean mouseClicked(double mx, double my, int btn) {
        // The close button's hit box uses the last rendered position and is checked before the
        // page, for any mouse button.
        if (mx >= closeX && mx <= closeX + closeW && my >= closeY && my <= closeY + 14) {
            onClose();
            return true;
        }
        // Only the left button reaches the page.
        if (btn == 0 && page.click(mx, my)) {
            return true;
        }
        return super.mouseClicked(mx, my, btn);
    }

    @Override
    public boolean keyPressed(int k, int sc, int mod) {
        // 256 is the GLFW key code for Escape.
        if (k == 256) {
            onClose();
            return true;
        }
        return super.keyPressed(k, sc, mod);
    }

    /** Ferme l'&eacute;cran et signale la fin d'&eacute;coute au serveur. */
    @Override
    public void onClose() {
        page.close();
        if (minecraft != null) {
            minecraft.setScreen(back);
        }
    }
}
