/*
 * A full screen that frames a WarBasket with a header and wrapped info text, enables a confirm
 * button from the basket's state, and passes the chosen stakes to a callback. init() sets the
 * panel size and rebuilds the basket's boxes. render() draws the panel, lets the basket draw its
 * rows, then draws the buttons; all of these register hit areas in the kit, which mouseClicked
 * looks up afterwards. Clicks, keys and characters go to the basket first and fall back to the
 * buttons or to the base Screen. Every way out sets the previous screen back.
 */
package com.solvinix.client.town;

import com.solvinix.client.Hud;
import com.solvinix.client.carnet.CarnetUi;
import com.solvinix.network.town.BourgWarPacket;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;

/**
 * Le sélecteur de panier multi-monnaies. Il rend uniquement le panier.
 *
 * Au confirmer, {@link #onSend} reçoit la liste de {@link BourgWarPacket.Stake}.
 * Échap / Annuler : retour à l'écran précédent, ce qui était saisi se perd.
 */
final class WarBasketScreen extends Screen {

    private static final int A_OK = 1, A_CANCEL = 2;

    private final Screen back;
    private final String head, okLabel;
    private final String[] info;
    private final WarBasket basket;
    private final Consumer<List<BourgWarPacket.Stake>> onSend;

    private final RegisterKit kit = new RegisterKit();
    private final List<String> wrapped = new ArrayList<>(); // info découpé à la largeur du panneau
    /**
     * Panel bounds, computed in init and read by render.
     */
    private int px0, py0, px1, py1;

    WarBasketScreen(Screen back, String head, String[] info, List<BourgWarPacket.StakeOption> opts,
                    int mult, List<BourgWarPacket.Stake> initial, String okLabel,
                    Consumer<List<BourgWarPacket.Stake>> onSend) {
        super(Component.literal(head));
        this.back = back;
        this.head = head;
        // A null info array is treated as no info lines.
        this.info = info == null ? new String[0] : info;
        this.basket = new WarBasket(opts, mult, initial);
        this.okLabel = okLabel;
        this.onSend = onSend;
    }

    @Override public boolean isPauseScreen() { return false; }
    @Override public void renderBackground(GuiGraphics g, int mx, int my, float pt) {}

    @Override
    protected void init() {
        super.init();
        int w = Math.min(420, width - 32);
        px0 = (width - w) / 2;
        px1 = px0 + w;
        wrapped.clear();
        for (String line : info)
            for (FormattedText part : font.getSplitter().splitLines(line, w - 24, Style.EMPTY))
                wrapped.add(part.getString());
        basket.init(font);
        // The height makes room for all MAX_LINES rows, the add row and the buttons, not just the
        // current lines, so the panel keeps its size as lines are added or removed.
        int h = 26 + wrapped.size() * 10 + 6 + WarBasket.MAX_LINES * WarBasket.LINE_H
                + 13 + 4 + 22 + 26;
        py0 = Math.max(4, (height - h) / 2);
        // The bottom is clamped to 4 px above the window edge, so on short windows the buttons
        // move up while the content keeps its layout.
        py1 = Math.min(height - 4, py0 + h);
    }

    @Override
    public void render(GuiGraphics g, int mx, int my, float pt) {
        Hud.renderPanelBackground(this, g);
        kit.begin(font, mx, my);
        CarnetUi.paper(g, px0, py0, px1, py1);
        int x = px0 + 12, w = px1 - px0 - 24, y = py0 + 8;
        y = kit.section(g, x, y, w, head, 0xFFB0302A);
        for (String ln : wrapped) { kit.ink(g, ln, x, y, 0xFF7A6650); y += 10; }
        y += 6;
        basket.render(g, kit, x, y, w, mx, my, pt);
        // Confirm is enabled only when some line is non-zero and recalc found no error; otherwise
        // the tooltip gives the reason.
        boolean ok = !basket.empty() && basket.error().isEmpty();
        int bw = kit.buttonW(okLabel), cw = kit.buttonW("Annuler");
        kit.button(g, px1 - 12 - bw, py1 - 20, bw, okLabel, ok ? 1 : 2, A_OK, 0,
                ok ? null : basket.empty() ? "Mets au moins une ligne dans le panier." : basket.error());
        kit.button(g, px1 - 12 - bw - 6 - cw, py1 - 20, cw, "Annuler", 0, A_CANCEL, 0, "Retour au registre (Echap)");
        super.render(g, mx, my, pt);
        CarnetUi.tip(g, font, mx, my, width, kit.tip, null);
    }

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        // A click that lands in an amount box is used there before any kit button is checked.
        if (basket.mouseClicked(mx, my, button)) return true;
        int a = kit.find(mx, my);
        if (a < 0) return super.mouseClicked(mx, my, button);
        // basket.act takes its own codes (201 and above); only the codes it rejects reach the
        // switch below.
        if (basket.act(kit.act[a], kit.arg[a], hasShiftDown(), button == 1)) return true;
        switch (kit.act[a]) {
            case A_CANCEL -> onClose();
            case A_OK -> {
                // The same check as render, so a click on the greyed button does nothing.
                if (basket.empty() || !basket.error().isEmpty()) return true; // bouton grisé côté rendu
                List<BourgWarPacket.Stake> map = basket.basket();
                onClose(); // retour d'abord, puis envoi
                if (onSend != null) onSend.accept(map);
            }
            // Any other registered action closes the screen.
            default -> onClose();
        }
        return true;
    }

    @Override
    public boolean keyPressed(int key, int scan, int mods) {
        if (key == 256) { // Échap : d'abord lâche le champ, ensuite ferme
            if (basket.focused()) { basket.unfocus(); return true; }
            onClose();
            return true;
        }
        // Other keys go to the focused box first, then to the base Screen.
        return basket.keyPressed(key, scan, mods) || super.keyPressed(key, scan, mods);
    }

    @Override
    public boolean charTyped(char c, int mods) {
        return basket.charTyped(c, mods) || super.charTyped(c, mods);
    }

    @Override
    public void onClose() {
        // Restores the screen passed in; everything typed in the basket is dropped with this
        // screen.
        if (minecraft != null) minecraft.setScreen(back);
    }
}
