/*
 * Edits a village's description text and its tag bits. init builds a multi-line box limited to 240
 * characters, lays out the tag chips and places the action bar under them. Text edits and chip
 * clicks set typed and refresh the counter. Clicks toggle tag bits, with at most three set. save
 * sends a packet only if typed was set, then returns to the previous screen.
 */
package com.solvinix.client.town;

import com.solvinix.client.Hud;
import com.solvinix.client.Ui;
import com.solvinix.client.carnet.CarnetUi;
import com.solvinix.network.town.BourgDescription;
import com.solvinix.network.town.BourgDescriptionPacket;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.MultiLineEditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Ecran d'edition de la description du village : un texte de
 * <b>4 lignes au plus</b> et <b>1 a 3 etiquettes</b>. Enregistrer envoie un
 * {@link BourgDescriptionPacket} au serveur si quelque chose a change.
 */
public class BourgDescriptionScreen extends Screen {

    /** Largeur maximale du panneau. */
    private static final int PAGE_W = 380;

    private final Screen back;
    private final int bourgId;
    private final String initialText;
    /**
     * Bit i stands for TAG_NAMES[i] and for chipLayout[i]; it is normalised by cleanTags in the
     * constructor.
     */
    private int tags;

    private MultiLineEditBox box;
    /**
     * All positions are computed in init; sby is the top of the action bar.
     */
    private int px, pw, boxY, boxH, chipsY, sby;
    /**
     * Each entry is read as x, y and width by render and through Ui.chipAt.
     */
    private int[][] chipLayout = new int[0][];
    private String counter = "", linesWarn = "", tip;
    /**
     * Set by any edit or chip toggle, even one that restores the original state; it decides
     * whether save sends anything.
     */
    private boolean typed;

    public BourgDescriptionScreen(Screen back, int bourgId, String initialText, int tags) {
        super(Component.literal("Description du village"));
        this.back = back;
        this.bourgId = bourgId;
        this.initialText = initialText == null ? "" : initialText;
        this.tags = BourgDescription.cleanTags(tags);
    }

    @Override public boolean isPauseScreen() { return false; }
    @Override public void renderBackground(GuiGraphics g, int mx, int my, float pt) {}

    @Override
    protected void init() {
        super.init();
        pw = Math.min(PAGE_W, width - 32);
        px = (width - pw) / 2;

        // Section 1 : la description (zone multiligne native).
        boxY = 46;
        boxH = 48;
        // When init runs again, e.g. after a resize, the current text is kept instead of reverting
        // to initialText.
        String keep = box != null ? box.getValue() : initialText;
        box = new MultiLineEditBox(font, px, boxY, pw, boxH,
                Component.literal("Ex. : village de bucherons au bord de la riviere. On accueille les nouveaux !"),
                Component.literal("Description"));
        box.setCharacterLimit(240);
        box.setValue(keep);
        // Registered after setValue, so restoring the text above does not mark the screen as
        // typed.
        box.setValueListener(v -> { typed = true; recount(); });
        addRenderableWidget(box);

        // Section 2 : les etiquettes.
        chipsY = boxY + boxH + 30;
        chipLayout = Ui.layoutChips(font, BourgDescription.TAG_NAMES, px, chipsY, px + pw);

        // Barre d'actions sous le placement reel des etiquettes.
        sby = Math.min(height - 24, chipsY + Ui.chipsHeight(chipLayout, chipsY) + 16);

        recount();
        setInitialFocus(box);
    }

    /** Compteur de caracteres + alerte si plus de 4 lignes reelles. */
    private void recount() {
        String v = box == null ? "" : box.getValue();
        counter = v.length() + " / 240 caracteres";
        // Only hard newlines count: "a\nb\nc\nd\ne" gives 5 lines and shows the warning; wrapped
        // lines are ignored.
        int lines = 1;
        for (int i = 0; i < v.length(); i++) if (v.charAt(i) == '\n') lines++;
        linesWarn = lines > 4
                ? "Plus de 4 lignes : les suivantes seront jointes a la 4e." : "";
    }

    private int tagCount() { return Integer.bitCount(tags); }

    @Override
    public void render(GuiGraphics g, int mx, int my, float pt) {
        tip = null;
        Hud.renderPanelBackground(this, g);

        int x = px, y = boxY;
        Ui.pageHeaderBare(g, font, 14, 12, width - 28, "Description du village",
                "ce que les visiteurs liront", width - 14);

        g.drawString(font, "Texte (4 lignes au plus, Entree = nouvelle ligne)", x, y - 11, Hud.TEXT_GRAY, false);
        super.render(g, mx, my, pt);

        // Compteur (et alerte de lignes) sous la boite.
        int cy = y + boxH + 3;
        g.drawString(font, counter, x, cy, Hud.TEXT_DARK, false);
        if (!linesWarn.isEmpty())
            g.drawString(font, linesWarn, x + font.width(counter) + 10, cy, 0xFFE05A5A, false);

        // Titre de section puis les puces d'etiquettes.
        Ui.section(g, font, x, chipsY - 13, pw, "ETIQUETTES (1 A 3)");
        // Only the tooltip uses this; the actual cap of three is enforced in mouseClicked.
        boolean full = tagCount() >= 3;
        for (int i = 0; i < chipLayout.length; i++) {
            boolean on = (tags & (1 << i)) != 0;
            Ui.chip(g, font, chipLayout[i][0], chipLayout[i][1], BourgDescription.TAG_NAMES[i], on, mx, my);
            if (mx >= chipLayout[i][0] && mx <= chipLayout[i][0] + chipLayout[i][2]
                    && my >= chipLayout[i][1] && my <= chipLayout[i][1] + 13) {
                tip = on ? "Retirer cette etiquette."
                        : full ? "3 etiquettes au plus : retires-en une d'abord."
                        : "Ajouter cette etiquette.";
            }
        }

        // The labels and widths must match those in mouseClicked, which recomputes the same hit
        // boxes.
        String cancelL = "Annuler", saveL = "\u2714 Enregistrer";
        int cw = font.width(cancelL) + 16, sw = font.width(saveL) + 20;
        Ui.button(g, font, x + pw - sw, sby, sw, 16, saveL, Ui.Kind.PRIMARY, mx, my);
        Ui.button(g, font, x + pw - sw - 4 - cw, sby, cw, 16, cancelL, Ui.Kind.SECONDARY, mx, my);
        if (tip != null) CarnetUi.tip(g, font, mx, my, this.width, tip, null);
    }

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        // Bascule des etiquettes.
        int idx = Ui.chipAt(chipLayout, mx, my);
        if (idx >= 0) {
            int bit = 1 << idx;
            // Removing a tag always works; adding one at three tags does nothing, yet the click
            // still sets typed and is consumed.
            if ((tags & bit) != 0) tags &= ~bit;
            else if (tagCount() < 3) tags |= bit;
            typed = true;
            return true;
        }
        // Boutons du bas.
        String cancelL = "Annuler", saveL = "\u2714 Enregistrer";
        int cw = font.width(cancelL) + 16, sw = font.width(saveL) + 20;
        int x = px;
        // The action bar is 16 px tall; Cancel sits 4 px to the left of Save.
        if (my >= sby && my < sby + 16) {
            if (mx >= x + pw - sw && mx < x + pw) { save(); return true; }
            if (mx >= x + pw - sw - 4 - cw && mx < x + pw - sw - 4) { onClose(); return true; }
        }
        return super.mouseClicked(mx, my, button);
    }

    private void save() {
        if (typed) {
            // The text is passed through BourgDescription.clean before sending, and the byte 0
            // field is sent as it is.
            String text = BourgDescription.clean(box.getValue());
            PacketDistributor.sendToServer(new BourgDescriptionPacket(
                    bourgId, (byte) 0, text, tags));
        }
        // Closes even when nothing changed and no packet was sent.
        onClose();
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (keyCode == 256) { onClose(); return true; }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public void onClose() {
        // Retour a l'ecran precedent.
        if (minecraft != null) minecraft.setScreen(back);
    }
}
