/*
 * A full screen that shows a header, a bulleted list of consequences and an optional checkbox, and
 * runs a callback when the confirm button is clicked. init() wraps each line with a bullet prefix
 * and sizes the panel from the number of wrapped rows and from whether there is a box label.
 * render() draws everything and registers hit areas in the kit, which mouseClicked then resolves
 * to cancel, toggle or confirm. The ticked flag lives only in this screen and sets the confirm
 * button's style and tooltip. Escape and Cancel both return to the previous screen.
 */
package com.solvinix.client.town;

import com.solvinix.client.Hud;
import com.solvinix.client.carnet.CarnetUi;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;

/**
 * Écran de confirmation dessiné : les conséquences en puces, puis une case à
 * cocher optionnelle dont l'étiquette est cliquable. Le bouton de validation
 * reste grisé tant qu'elle n'est pas cochée.
 */
final class WarConfirmScreen extends Screen {

    /**
     * Action codes stored with the kit's hit areas and matched in mouseClicked.
     */
    private static final int A_CANCEL = 1, A_OK = 2, A_BOX = 3;

    private final Screen back;
    private final String head, box, okLabel;
    private final String[] lines;
    private final Runnable onConfirm;

    private final RegisterKit kit = new RegisterKit();
    private final List<String> wrapped = new ArrayList<>();
    /**
     * Starts false and flips on each click of the box or its label; init does not reset it, so a
     * resize keeps it.
     */
    private boolean ticked;
    private int px0, py0, px1, py1;

    WarConfirmScreen(Screen back, String head, String[] lines, String box,
                     String okLabel, Runnable onConfirm) {
        super(Component.literal(head));
        this.back = back;
        this.head = head;
        this.lines = lines;
        this.box = box;
        this.okLabel = okLabel;
        this.onConfirm = onConfirm;
    }

    @Override public boolean isPauseScreen() { return false; }
    @Override public void renderBackground(GuiGraphics g, int mx, int my, float pt) {}

    @Override
    protected void init() {
        super.init();
        int w = Math.min(360, width - 32);
        px0 = (width - w) / 2;
        px1 = px0 + w;
        wrapped.clear();
        // lines is used as given, so it must be non-null; each wrapped piece becomes one 11 px
        // row.
        for (String line : lines)
            for (FormattedText part : font.getSplitter().splitLines("• " + line, w - 24, Style.EMPTY))
                wrapped.add(part.getString());
        // The height is 30 for the header and margins, 11 per wrapped row, 18 when there is a
        // checkbox, and 26 for the button row; 4 rows with a box give 30 + 44 + 18 + 26 = 118.
        int h = 30 + wrapped.size() * 11 + (box != null ? 18 : 0) + 26;
        py0 = Math.max(10, (height - h) / 2);
        py1 = py0 + h;
    }

    @Override
    public void render(GuiGraphics g, int mx, int my, float pt) {
        Hud.renderPanelBackground(this, g);
        kit.begin(font, mx, my);
        CarnetUi.paper(g, px0, py0, px1, py1);
        int x = px0 + 12, y = py0 + 10;
        y = kit.section(g, x, y, px1 - px0 - 24, head, 0xFFB0302A);
        for (String ln : wrapped) { kit.ink(g, ln, x, y, 0xFF3B2A1A); y += 11; }
        y += 4;
        if (box != null) {
            // Two fills draw the 9 px box: a dark square with a light 7 px square inside it,
            // leaving a 1 px border.
            g.fill(x, y, x + 9, y + 9, 0xFF3B2A1A);
            g.fill(x + 1, y + 1, x + 8, y + 8, 0xFFFBF4E2);
            if (ticked) kit.ink(g, "✔", x + 1, y, 0xFF2E7D3A);
            kit.ink(g, box, x + 14, y + 1, 0xFF3B2A1A);
            // Case et étiquette cliquables d'un seul tenant.
            kit.hit(x, y - 1, 16 + font.width(box), 11, A_BOX, 0);
            y += 18;
        }
        int bw = kit.buttonW(okLabel), cw = kit.buttonW("Annuler");
        // With no checkbox the confirm button is enabled from the start.
        boolean ok = box == null || ticked;
        kit.button(g, px1 - 12 - bw, py1 - 20, bw, okLabel, ok ? 3 : 2, A_OK, 0,
                ok ? null : "Coche « " + box + " » d'abord.");
        kit.button(g, px1 - 12 - bw - 6 - cw, py1 - 20, cw, "Annuler", 0, A_CANCEL, 0, "Retour au registre (Echap)");
        super.render(g, mx, my, pt);
        CarnetUi.tip(g, font, mx, my, width, kit.tip, null);
    }

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        int a = kit.find(mx, my);
        if (a < 0) return super.mouseClicked(mx, my, button);
        switch (kit.act[a]) {
            case A_CANCEL -> onClose();
            case A_BOX -> ticked = !ticked;
            case A_OK -> {
                onClose(); // retour d'abord, PUIS consomme
                if (onConfirm != null) onConfirm.run();
            }
            // Any other registered action closes the screen.
            default -> onClose();
        }
        return true;
    }

    @Override
    public boolean keyPressed(int key, int scan, int mods) {
        // Key code 256 is Escape and always closes the screen, since there are no fields here to
        // unfocus.
        if (key == 256) { onClose(); return true; }
        return super.keyPressed(key, scan, mods);
    }

    @Override
    public void onClose() {
        if (minecraft != null) minecraft.setScreen(back);
    }
}
