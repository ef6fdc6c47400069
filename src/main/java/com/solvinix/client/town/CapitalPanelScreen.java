/*
 * A staff panel for managing a capital: rename it, add staff villages as districts, remove
 * districts, pick the main district and switch three town features on or off. Data comes from
 * CapitalClient.data() and CapitalClient.views(). refresh() copies and sorts that data into local
 * fields and prebuilds the row labels, and render() draws from those fields only. mouseClicked()
 * repeats render()'s geometry to find the clicked control and sends a byte opcode (1 to 5) through
 * CapitalClient.send; init() sends opcode 0 with an empty string.
 */
package com.solvinix.client.town;

import com.solvinix.client.Hud;
import com.solvinix.client.ScrollBar;
import com.solvinix.client.Ui;
import com.solvinix.client.carnet.CarnetUi;
import com.solvinix.network.town.CapitalSyncPacket;
import com.solvinix.town.CapitalRules;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.Util;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Panneau de capitale : désigner les villages du staff qui font la capitale
 * (1 principal + « quartiers »), voir la liste, les retirer, renommer la capitale,
 * et piloter la vie du bourg (marché, bal, crieur). Les labels de liste sont
 * précalculés à la mise à jour des données.
 */
public class CapitalPanelScreen extends Screen {

    /**
     * Row pitch in pixels; each row is drawn ROW_H - 2 = 16 px tall, leaving a 2 px gap.
     */
    private static final int ROW_H = 18;
    /**
     * Caps the rows that get labels, are drawn and can be clicked; rows past 64 still count toward
     * districts.
     */
    private static final int ROWS_MAX = 64;
    private static final String[] TOGGLES = {"Marche du soir", "Bal du samedi", "Crieur"};
    /**
     * One bit per entry of TOGGLES, by index; chip i is on when flags & FLAGS[i] is nonzero, and
     * clicking it sends FLAGS[i] with opcode 5.
     */
    private static final byte[] FLAGS = {1, 2, 4};

    private final Screen back;
    private final int bourgId;
    private final ScrollBar scroll = new ScrollBar();

    private EditBox nameBox;
    /**
     * Panel left edge and width, set in init() and shared by drawing and hit-testing.
     */
    private int px, pw;
    private int nameY, listY, toggleY;
    /**
     * Replaced in init() by a value clamped to 3..8.
     */
    private int rowsShown = 8;

    private final List<CapitalClient.View> rows = new ArrayList<>();
    /** Labels précalculés par ligne (label tronqué, pastille), jamais recalculés par frame. */
    private final String[] rowLabel = new String[ROWS_MAX];
    private final String[] rowTag = new String[ROWS_MAX];
    private String purpose = "";
    private String schedule = "";
    /**
     * Cleared at the start of each frame; the last hovered control sets it, and it is drawn after
     * everything else.
     */
    private String tip;
    /**
     * main is -1 when no data has arrived; districts is recounted by every refresh().
     */
    private int main = -1, districts = 0;
    /**
     * Two-click removal: the first click arms a district id until armedUntil (milliseconds), and a
     * second click before then removes it.
     */
    private int armedId = -1;
    private long armedUntil = 0L;
    private byte flags = 0;
    /**
     * Indexed like TOGGLES; refresh() rebuilds entries 1 and 2 from the synced day and crier
     * delay.
     */
    private final String[] toggleTips = {
        "Chaque soir : les marchands de la Foire ouvrent leurs etals.",
        "", // composé dans refresh() (le jour vient des données reçues)
        "", // composé dans refresh() (le délai vient des données reçues)
    };

    private static final String NAME_HINT =
            "Un quartier s'affiche \u00ab Capitale \u00b7 son nom \u00bb (registre, carte d'entree, carnet).";

    public CapitalPanelScreen(Screen back, int bourgId) {
        super(Component.literal("Capitale"));
        this.back = back;
        this.bourgId = bourgId;
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public void renderBackground(GuiGraphics g, int mx, int my, float pt) {
        // Rien : render() dessine le fond du panneau (Hud).
    }

    @Override
    protected void init() {
        super.init();
        // Width is capped at 480 with at least 16 px of margin per side, e.g. a screen width of
        // 400 gives pw 368 and px 16.
        pw = Math.min(480, width - 32);
        px = (width - pw) / 2;

        nameY = 50;
        // init() rebuilds the box on every resize, so the typed text is saved here and put back
        // after refresh().
        String keep = nameBox != null ? nameBox.getValue() : null;
        nameBox = new EditBox(font, px, nameY, pw - 90, 16, Component.literal("Nom de la capitale"));
        nameBox.setMaxLength(24);
        addRenderableWidget(nameBox);

        // La liste commence sous le texte d'aide du nom, dont le nombre de lignes
        // dépend de la largeur du panneau.
        int hintLines = font.split(Component.literal(NAME_HINT), pw).size();
        // At 9 px per hint line, 2 lines give listY = 50 + 20 + 18 + 17 = 105.
        listY = nameY + 20 + hintLines * 9 + 17;
        int avail = (height - 44 - 20) - listY;
        // With height 300, avail = 236 - 105 = 131 and 131 / 18 = 7 rows; at least 3 rows are kept
        // even if they overflow.
        rowsShown = Math.max(3, Math.min(8, avail / ROW_H));
        toggleY = listY + rowsShown * ROW_H + 20;

        // refresh() overwrites the unfocused name box with the synced name, so it must run before
        // the saved text is restored.
        refresh();
        if (keep != null) {
            nameBox.setValue(keep); // une resynchro ne doit pas effacer la saisie en cours
        }
        CapitalClient.send((byte) 0, bourgId, "");
    }

    /** Recompose la vue depuis les dernières données reçues. */
    void refresh() {
        CapitalSyncPacket d = CapitalClient.data();
        rows.clear();
        // Works on a copy so the sort below leaves the client's list unchanged.
        rows.addAll(CapitalClient.views());
        main = d != null ? d.main() : -1;
        flags = d != null ? d.flags() : 0;
        schedule = d != null ? d.schedule() : "";
        // Without data, day 6 and a 10-minute crier delay are shown.
        toggleTips[1] = "Le " + CapitalRules.dayName(d != null ? d.danceDay() : 6)
                + " : une ronde autour du mat du quartier.";
        toggleTips[2] = "Toutes les "
                + (d != null ? d.crierMinutes() : 10)
                + " min, pres des joueurs : l'Agenda, les promotions, les nouveaux.";
        // false sorts before true, so districts come first, then the main district among them,
        // then ascending id.
        rows.sort(Comparator.comparing((CapitalClient.View v) -> !v.district())
                .thenComparing(v -> v.id() != main)
                .thenComparingInt(CapitalClient.View::id));
        districts = 0;
        for (int i = 0; i < rows.size(); i++) {
            CapitalClient.View v = rows.get(i);
            if (v.district()) {
                districts++;
            }
            if (i < ROWS_MAX) {
                rowTag[i] = v.district() ? (v.id() == main ? "principal" : "quartier") : "village du staff";
                String text = "#" + v.id() + " " + v.label() + (v.id() == bourgId ? "  (ici)" : "");
                // Le label se tronque à la place laissée par la pastille et les boutons.
                int room = rowW() - 128
                        - (font != null ? font.width(rowTag[i]) + 6 : 60) - 12;
                rowLabel[i] = font != null ? Ui.ellipsize(font, text, Math.max(20, room)) : text;
            }
        }
        String cap = d != null && !d.capital().isEmpty() ? d.capital() : "Capitale";
        purpose = cap + " \u00b7 " + districts + "/8 quartiers \u00b7 panneau du staff";
        // Leaves the box alone while it has focus, so a sync arriving during typing keeps the
        // input.
        if (nameBox != null && !nameBox.isFocused()) {
            nameBox.setValue(d == null ? "" : d.capital());
        }
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float pt) {
        tip = null;
        Hud.renderPanelBackground(this, g);

        // Close button: a 14 px square whose right edge is 16 px from the screen edge.
        int cx = width - 16 - 14;
        Ui.pageHeaderBare(g, font, 14, 12, width - 28, "\u2605 Capitale", purpose, cx - 4);
        Ui.headerButton(g, font, cx, 12, 14, "\u2715", Ui.Kind.SECONDARY, mouseX, mouseY);
        if (mouseX >= cx && mouseX < cx + 14 && mouseY >= 12 && mouseY < 26) {
            tip = "Fermer (Echap)";
        }

        Ui.section(g, font, px, nameY - 13, pw, "NOM DE LA CAPITALE");
        // Draws the added widgets (the name box) before the rename button beside it.
        super.render(g, mouseX, mouseY, pt);
        Ui.button(g, font, px + pw - 84, nameY, 84, 16, "\u2714 Renommer", Ui.Kind.PRIMARY, mouseX, mouseY);
        Ui.hintWrapped(g, font, px, nameY + 20, pw, NAME_HINT);

        Ui.section(g, font, px, listY - 13, pw, "QUARTIERS (VILLAGES DU STAFF)");

        int n = Math.min(ROWS_MAX, rows.size());
        int bottom = listY + rowsShown * ROW_H;
        if (n == 0) {
            Ui.hint(g, font, px + 4, listY + 4, "Aucun village du staff : pose un Mat du village hors de tes claims.");
        }
        // Content height is n * ROW_H, e.g. 12 rows give 216 px to scroll within the visible band.
        scroll.render(g, px + pw - 6, listY, bottom, n * ROW_H, mouseX, mouseY);

        g.enableScissor(px, listY, px + pw, bottom);
        // Outside the visible band the mouse is passed as -1, so rows scrolled under the clip get
        // no hover or tooltip.
        boolean inBand = mouseY >= listY && mouseY < bottom;
        for (int i = 0; i < n; i++) {
            int y = listY + i * ROW_H - scroll.offset;
            // Skips rows entirely above or below the band; partly visible ones are drawn and
            // trimmed by the scissor.
            if (y + ROW_H <= listY || y >= bottom) {
                continue;
            }
            renderRow(g, i, y, inBand ? mouseX : -1, inBand ? mouseY : -1);
        }
        g.disableScissor();

        Ui.section(g, font, px, toggleY - 13, pw, "VIE DE LA CAPITALE");
        int tx = px;
        for (int i = 0; i < TOGGLES.length; i++) {
            boolean on = (flags & FLAGS[i]) != 0;
            int w = Ui.chip(g, font, tx, toggleY, (on ? "\u2714 " : "\u2718 ") + TOGGLES[i], on, mouseX, mouseY);
            if (mouseX >= tx && mouseX <= tx + w && mouseY >= toggleY && mouseY <= toggleY + 13) {
                tip = toggleTips[i] + (on ? " (clic : couper)" : " (clic : activer)");
            }
            tx += w + 4;
        }
        Ui.hint(g, font, px, toggleY + 13 + 4, Ui.ellipsize(font, schedule + " (heure de Paris)", pw));

        if (tip != null) {
            CarnetUi.tip(g, font, mouseX, mouseY, width, tip, null);
        }
    }

    private void renderRow(GuiGraphics g, int i, int y, int mx, int my) {
        CapitalClient.View v = rows.get(i);
        int rw = rowW();
        boolean hov = mx >= px && mx <= px + rw && my >= y && my < y + ROW_H - 2;
        // At 8 districts the Ajouter button is drawn disabled, matching the districts < 8 check in
        // mouseClicked.
        boolean full = districts >= 8;

        Ui.row(g, px, y, px + rw, y + ROW_H - 2, v.id() == bourgId, hov, v.district() ? 0xFFE2B23A : 0xFF6B6F7A);
        g.drawString(font, rowLabel[i], px + 6, y + 4,
                v.district() ? 0xFFFFE9A8 : Hud.TEXT_GRAY, false);
        Ui.badge(g, font, px + rw - 128, y + 3, rowTag[i], v.district() ? 0xE2B23A : 0x8A8F9A);

        // Buttons are laid out right to left from the row's end: Retirer 52 px, then Principal (54
        // px in a 56 px slot); non-districts get Ajouter at 56 px.
        int bx = px + rw - 2;
        if (v.district()) {
            bx -= 52;
            boolean armed = armed(v.id());
            Ui.button(g, font, bx, y + 1, 52, 14, armed ? "OK ?" : "Retirer", Ui.Kind.DANGER, mx, my);
            if (mx >= bx && mx <= bx + 52 && my >= y && my <= y + 15) {
                tip = armed ? "Clique encore pour retirer ce quartier de la capitale."
                        : "Retirer ce quartier (2 clics).";
            }
            if (v.id() != main) {
                bx -= 56;
                Ui.button(g, font, bx, y + 1, 54, 14, "Principal", Ui.Kind.SECONDARY, mx, my);
            }
        } else {
            bx -= 56;
            Ui.button(g, font, bx, y + 1, 56, 14, "Ajouter",
                    full ? Ui.Kind.DISABLED : Ui.Kind.SUCCESS, mx, my);
            if (full && mx >= bx && mx <= bx + 56 && my >= y && my <= y + 15) {
                tip = "8 quartiers au plus.";
            }
        }
    }

    @Override
    public boolean mouseClicked(double mx, double my, int btn) {
        int cx = width - 16 - 14;
        // Uses the same square as render() but with inclusive edges.
        if (my >= 12 && my <= 26 && mx >= cx && mx <= cx + 14) {
            onClose();
            return true;
        }
        if (my >= nameY && my <= nameY + 16 && mx >= px + pw - 84 && mx <= px + pw) {
            String nm = CapitalRules.cleanName(nameBox.getValue());
            // An empty name after cleanName is not sent, but the click is still consumed.
            if (!nm.isEmpty()) {
                CapitalClient.send((byte) 1, bourgId, nm);
            }
            // Dropping focus lets the next refresh() write the name the server confirms.
            nameBox.setFocused(false);
            return true;
        }
        // The scrollbar sees the click before the rows so a click on its track does not reach a
        // row.
        if (scroll.mouseClicked(mx, my, btn)) {
            return true;
        }
        int n = Math.min(ROWS_MAX, rows.size());
        // The loop only runs for clicks inside the visible band, so rows clipped by the scissor
        // cannot be clicked.
        for (int i = 0; my >= listY && my < listY + rowsShown * ROW_H && i < n; i++) {
            int y = listY + i * ROW_H - scroll.offset;
            // Matches the 14 px buttons drawn at y + 1.
            if (my < y + 1 || my > y + 15) {
                continue;
            }
            CapitalClient.View v = rows.get(i);
            int bx = px + rowW() - 2;
            if (v.district()) {
                bx -= 52;
                if (mx >= bx && mx <= bx + 52) {
                    // A second click within 3 s sends opcode 3; otherwise this row is armed, which
                    // also disarms any other row.
                    if (armed(v.id())) {
                        armedId = -1;
                        CapitalClient.send((byte) 3, v.id(), "");
                    } else {
                        armedId = v.id();
                        armedUntil = Util.getMillis() + 3000L;
                    }
                    return true;
                }
                // The Principal slot spans bx - 56 to bx - 2 and is absent on the main district.
                if (v.id() != main && mx >= bx - 56 && mx <= bx - 2) {
                    CapitalClient.send((byte) 4, v.id(), "");
                    return true;
                }
            } else if (mx >= bx - 56 && mx <= bx && districts < 8) {
                CapitalClient.send((byte) 2, v.id(), "");
                return true;
            }
        }
        // Widths come from Ui.chipWidth with the same label text render() uses, so hit areas match
        // the drawn chips.
        if (my >= toggleY && my <= toggleY + 13) {
            int tx = px;
            for (int i = 0; i < TOGGLES.length; i++) {
                boolean on = (flags & FLAGS[i]) != 0;
                int w = Ui.chipWidth(font, (on ? "\u2714 " : "\u2718 ") + TOGGLES[i]);
                if (mx >= tx && mx <= tx + w) {
                    CapitalClient.send((byte) 5, FLAGS[i], "");
                    return true;
                }
                tx += w + 4;
            }
        }
        return super.mouseClicked(mx, my, btn);
    }

    private boolean armed(int id) {
        // Expires on its own; no clear is needed after 3 s.
        return armedId == id && Util.getMillis() < armedUntil;
    }

    private int rowW() {
        // Leaves 9 px on the right for the scrollbar drawn at px + pw - 6.
        return pw - 6 - 3;
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double sx, double sy) {
        // Wheel events scroll the list only when the pointer is over its band.
        if (my >= listY && my < listY + rowsShown * ROW_H) {
            scroll.scroll(sy, ROW_H);
            return true;
        }
        return super.mouseScrolled(mx, my, sx, sy);
    }

    @Override
    public boolean mouseDragged(double mx, double my, int btn, double dx, double dy) {
        return scroll.mouseDragged(mx, my, btn) || super.mouseDragged(mx, my, btn, dx, dy);
    }

    @Override
    public boolean mouseReleased(double mx, double my, int btn) {
        return scroll.mouseReleased(btn) || super.mouseReleased(mx, my, btn);
    }

    @Override
    public boolean keyPressed(int key, int scan, int mods) {
        // 256 is the GLFW Escape key, matching the "Fermer (Echap)" tooltip.
        if (key == 256) {
            onClose();
            return true;
        }
        return super.keyPressed(key, scan, mods);
    }

    @Override
    public void onClose() {
        if (minecraft != null) {
            // Closing goes back to the screen that opened this one instead of leaving the GUI.
            minecraft.setScreen(back);
        }
    }
}
