/*
 * Lets the player write a letter of three 40-character lines to an absent player known by UUID,
 * sends it through RetourClient.send with request 4, then returns to the parent screen. init()
 * rebuilds the three EditBox widgets on each call but carries their text over, so resizing keeps
 * what was typed. The Envoyer button and Enter on the last field both go through send(), which
 * ignores a letter whose lines are all blank.
 */
package com.solvinix.client.retour;

import com.solvinix.client.Hud;
import com.solvinix.client.Ui;
import com.solvinix.client.chat.ChatStyle;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Ecrire une lettre a un joueur absent : en-tete avec le visage du destinataire et son nom,
 * 3 lignes de 40 car. La lettre l'attendra a son retour.
 *
 * Message vide → bouton inerte ; Entree passe au champ suivant puis envoie au dernier.
 */
public class AbsentLetterScreen extends Screen {

    private static final int PW = 300;
    private static final int PH = 128;
    private static final int LINE_W = 280;
    private static final int ACCENT = 0xffe3c77a;

    @Nullable
    private final Screen parent;
    /**
     * Used both to draw the recipient's face and as the send target.
     */
    private final UUID target;
    private final String name;
    private final String title;
    private final String sub;

    private final EditBox[] boxes = new EditBox[3];

    public AbsentLetterScreen(@Nullable Screen parent, UUID target, String name) {
        super(Component.literal("Lettre a " + name));
        this.parent = parent;
        this.target = target;
        this.name = name == null ? "?" : name;
        this.title = "✉ Lettre a " + this.name;
        this.sub = "Elle l'attendra a son retour · 3 lignes";
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    private int left() {
        return (this.width - PW) / 2;
    }

    private int top() {
        return (this.height - PH) / 2;
    }

    @Override
    protected void init() {
        super.init();
        // Saves current text before the boxes are replaced; on the first init the boxes are null
        // and each line starts empty.
        String[] keep = new String[3];
        for (int i = 0; i < 3; i++) {
            keep[i] = boxes[i] != null ? boxes[i].getValue() : "";
        }
        int x = left() + 10;
        int y = top() + 40;
        for (int i = 0; i < 3; i++) {
            // Boxes 20 px apart from 40 px below the top; with PH 128 the third ends at 96, above
            // the button row at 106.
            EditBox b = new EditBox(font, x, y + i * 20, LINE_W, 16, Component.literal("Ligne " + (i + 1)));
            b.setMaxLength(40);
            b.setValue(keep[i]);
            if (i == 0) b.setHint(Component.literal("Tu nous manques ! Reviens quand tu veux..."));
            boxes[i] = b;
            this.addRenderableWidget(b);
        }
        setInitialFocus(boxes[0]);
    }

    @Override
    public void onClose() {
        // Goes back to the parent; a null parent closes the screen.
        if (this.minecraft != null) this.minecraft.setScreen(parent);
    }

    @Override
    public void renderBackground(GuiGraphics g, int mx, int my, float pt) {
        g.fill(0, 0, this.width, this.height, 0xc0101318); // voile translucide : le monde reste visible
    }

    /**
     * Whitespace-only lines count as empty; the null check covers calls before init.
     */
    private boolean empty() {
        for (EditBox b : boxes)
            if (b != null && !b.getValue().isBlank()) return false;
        return true;
    }

    @Override
    public void render(GuiGraphics g, int mx, int my, float pt) {
        int x = left();
        int y = top();

        renderBackground(g, mx, my, pt);
        g.fill(x, y, x + PW, y + PH, Hud.PLATE_DARK);
        Hud.frame(g, x, y, x + PW, y + PH, Hud.STEEL_DARK);
        g.fill(x, y, x + PW, y + 2, ACCENT);

        // Entete : le visage du destinataire dans un cadre, puis son nom.
        g.fill(x + 9, y + 7, x + 27, y + 25, Hud.darken(ACCENT, 0.3f));
        ChatStyle.drawFace(g, target, x + 10, y + 8, 16, 1f);
        g.drawString(font, title, x + 32, y + 8, Hud.TEXT_WHITE, false);
        g.drawString(font, Ui.ellipsize(font, sub, PW - 42), x + 32, y + 19, Hud.TEXT_GRAY, false);

        // render does not call super.render, so the boxes are drawn here, after the panel fill so
        // they sit on top.
        for (EditBox b : boxes) b.render(g, mx, my, pt);

        int by = y + PH - 22;
        Ui.button(g, font, x + PW - 136, by, 62, 16, "Annuler", Ui.Kind.SECONDARY, mx, my);
        // Envoyer only looks disabled when empty; a click still reaches send(), which returns
        // early.
        Ui.button(g, font, x + PW - 70, by, 60, 16, "Envoyer", empty() ? Ui.Kind.DISABLED : Ui.Kind.PRIMARY, mx, my);
    }

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        if (button == 0) {
            int x = left();
            int by = top() + PH - 22;
            // Mirrors the drawn buttons: Annuler spans x+164..x+226, Envoyer x+230..x+290, both 16
            // px high.
            if (my >= by && my <= by + 16) {
                if (mx >= x + PW - 136 && mx <= x + PW - 74) {
                    onClose();
                    return true;
                }
                if (mx >= x + PW - 70 && mx <= x + PW - 10) {
                    send();
                    return true;
                }
            }
        }
        return super.mouseClicked(mx, my, button);
    }

    @Override
    public boolean keyPressed(int key, int scan, int mods) {
        // 257 and 335 are the GLFW codes for Enter and keypad Enter. Enter in box 0 or 1 moves
        // focus down; otherwise it sends.
        if (key == 257 || key == 335) {
            for (int i = 0; i < 2; i++) {
                if (boxes[i].isFocused()) {
                    setFocused(boxes[i + 1]);
                    return true;
                }
            }
            send();
            return true;
        }
        return super.keyPressed(key, scan, mods);
    }

    private void send() {
        if (empty()) return;
        // Sends the three lines as typed, untrimmed; blank lines are allowed as long as one is
        // not.
        RetourClient.send((byte) 4, target, boxes[0].getValue(),
            boxes[1].getValue(), boxes[2].getValue());
        // Closes right after sending, without waiting for a server reply.
        onClose();
    }
}
