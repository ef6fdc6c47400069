/*
 * Form for proposing a player evening: a title box plus four cyclic selectors for place, type,
 * label and slot, whose options come from the SoireeFormPacket and the Rituals tables. As on the
 * Gazette screen, render rebuilds hit rectangles every frame and mouseClicked maps them to
 * actions, while the selectors store only indices. Submitting sends a ProposeSoireePacket directly
 * and closes the screen. Cancelling the player's own proposal or scheduled evening, found in the
 * cached "agenda" view, needs two presses and then issues /rank soiree commands.
 */
package com.solvinix.client.ritual;

import com.google.gson.JsonObject;
import com.solvinix.client.Hud;
import com.solvinix.client.Ui;
import com.solvinix.client.live.LiveUi;
import com.solvinix.events.ritual.Rituals;
import com.solvinix.network.ProposeSoireePacket;
import com.solvinix.network.SoireeFormPacket;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Formulaire « Proposer un Soir des joueurs » : titre, lieu, type, étiquette et
 * créneau, envoyés au staff pour validation.
 */
public class SoireeProposeScreen extends Screen {

    private static final int ROW_H = 16, ROW_GAP = 4;

    private final SoireeFormPacket form;
    private final Screen parent;
    private EditBox titleBox;
    /**
     * An instance field, unlike the Gazette draft, so the title survives init() on this screen
     * only; onClose stores the latest value here.
     */
    private String titleVal = "";
    /**
     * Indices into form.places() and the Rituals tables; they change only through cycle, which
     * keeps them inside each table's length.
     */
    private int place = 0, type = 0, content = 0, slot = 0;
    private int left, right, panelW;
    /**
     * Set on the first submit; it disables the button and switches its label, blocking a second
     * packet.
     */
    private boolean sent = false;
    private record Hit(int x1, int y1, int x2, int y2, String action) {}
    private final List<Hit> hits = new ArrayList<>();
    // Deux appuis pour annuler : le second doit venir dans les 4 s.
    private long cancelArmedAt;

    public SoireeProposeScreen(SoireeFormPacket form, Screen parent) {
        super(Component.literal("Proposer un Soir des joueurs"));
        this.form = form;
        this.parent = parent;
        // Se poser sur le premier créneau qui a de la place, plutôt que sur un complet.
        if (form.slotDates().size() > 1 && form.slotDates().get(0).isEmpty()
                && !form.slotDates().get(1).isEmpty()) slot = 1;
        // A forced refresh, so own() sees whether the player already has a proposal or a scheduled
        // evening.
        RdvClient.refresh("agenda");
    }

    /** Ma soirée (proposition, ou programmée et pas encore lancée), sinon null. */
    private static String own() {
        // Returns "kind|title"; render uses only the prefix to pick the cancel label. A proposal
        // takes priority over a scheduled evening, and a running one is ignored.
        JsonObject soir = LiveUi.o(RdvClient.view("agenda"), "soir");
        if (soir == null) return null;
        JsonObject pr = LiveUi.o(soir, "proposal");
        if (pr != null) return "proposal|" + LiveUi.s(pr, "title");
        JsonObject sc = LiveUi.o(soir, "scheduled");
        if (sc != null && !LiveUi.b(sc, "running")) {
            return "scheduled|" + LiveUi.s(sc, "title");
        }
        return null;
    }

    @Override public boolean isPauseScreen() { return false; }
    @Override public void renderBackground(GuiGraphics g, int mx, int my, float pt) { }

    @Override
    protected void init() {
        super.init();
        // Adds the title, purpose and back-button widths with their gaps; the panel is at least
        // 360 px, wider if the header needs it, and never beyond width - 32.
        int head = font.width(TITLE) + 8 + font.width(PURPOSE) + 6 + 4
                + font.width("◀ Retour") + 12;
        panelW = Math.min(width - 32, Math.max(360, head));
        left = width / 2 - panelW / 2;
        right = left + panelW;

        titleBox = new EditBox(font, left + 4, 0, panelW - 8, 16, Component.literal("Titre"));
        titleBox.setMaxLength(40);
        titleBox.setValue(titleVal);
        titleBox.setHint(Component.literal("Titre de ta soiree (40 max)..."));
        addRenderableWidget(titleBox);
    }

    private boolean blocked() { return !form.blocker().isEmpty(); }

    /** Libellé du créneau : la date si le créneau est libre, « complet » sinon. */
    private String slotValue() {
        // A slot past the end of slotDates gets an empty date and is therefore labelled full.
        String d = slot < form.slotDates().size() ? form.slotDates().get(slot) : "";
        return Rituals.SOIR_SLOT_LABELS[slot] + (d.isEmpty() ? " · complet" : " · " + d);
    }

    private boolean slotFree() {
        return slot < form.slotDates().size() && !form.slotDates().get(slot).isEmpty();
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float pt) {
        hits.clear();
        Hud.renderPanelBackground(this, g);

        // En-tête + retour.
        String back = "◀ Retour";
        int backW = font.width(back) + 12;
        int backX = right - backW;
        int y = Ui.pageHeaderBare(g, font, left, 10, panelW, TITLE, PURPOSE, backX - 4);
        Ui.headerButton(g, font, backX, 11, backW, back, Ui.Kind.SECONDARY, mouseX, mouseY);
        hits.add(new Hit(backX, 11, backX + backW, 25, "back"));
        y += 4;

        // Titre.
        y = Ui.section(g, font, left + 4, y, panelW - 8, "Titre");
        titleBox.setY(y);
        y += ROW_H + 6;

        // Choix : lieu, type, étiquette, créneau.
        String placeLabel = form.places().isEmpty() ? "Aucun lieu disponible"
                : form.places().get(place).label();
        y = stepper(g, mouseX, mouseY, y, "Lieu", placeLabel, "place");
        y = stepper(g, mouseX, mouseY, y, "Type", Rituals.SOIR_TYPE_LABELS[type], "type");
        y = stepper(g, mouseX, mouseY, y, "Etiquette", Rituals.CONTENT_LABELS[content], "content");
        y = stepper(g, mouseX, mouseY, y, "Creneau", slotValue(), "slot");

        y += 4;
        // A server-sent blocker replaces the rules text.
        String info = blocked() ? form.blocker()
                : "Une soiree a la fois (" + form.minReputation() + " de reputation). "
                        + "Visiteurs restes 10 min actives = badge Hote ; "
                        + "2 soirees avec 3 foyers differents = Hote de soiree. "
                        + "Les inscrits « Je viens » sont prevenus 10 min avant.";
        Ui.hintWrapped(g, font, left + 4, y, panelW - 8, info);

        // Actions, à droite : proposer, et l'annulation de la vôtre à sa gauche.
        int barY = height - 30;
        // Submitting needs no blocker, no earlier send, a trimmed title of at least 3 characters,
        // at least one place and a slot with a date.
        boolean ok = !blocked() && !sent && titleBox.getValue().trim().length() >= 3
                && !form.places().isEmpty() && slotFree();
        String label = sent ? "✔ Envoye" : "✔ Proposer au staff";
        int cw = font.width(label) + 20;
        int cx = right - cw;
        Ui.button(g, font, cx, barY, cw, 16, label, ok ? Ui.Kind.PRIMARY : Ui.Kind.DISABLED, mouseX, mouseY);
        if (ok) hits.add(new Hit(cx, barY, cx + cw, barY + 16, "send"));

        int hintEnd = cx - 6;
        String own = own();
        if (own != null) {
            // The arm lasts 4000 ms; because the clock is reread each frame, the label reverts by
            // itself once that window ends.
            boolean armed = System.currentTimeMillis() - cancelArmedAt < 4000;
            boolean prop = own.startsWith("proposal");
            String l = armed ? "Confirmer l'annulation ?"
                    : prop ? "✘ Annuler ma proposition" : "✘ Annuler mon Soir";
            int aw = font.width(l) + 16;
            int ax = cx - 4 - aw;
            Ui.button(g, font, ax, barY, aw, 16, l, Ui.Kind.DANGER, mouseX, mouseY);
            hits.add(new Hit(ax, barY, ax + aw, barY + 16, "cancel"));
            hintEnd = ax - 6;
        }
        // Fires the delayed second requests that refresh scheduled from the constructor or from
        // cancel().
        RdvClient.tick();
        Ui.status(g, font, left, barY - 11, panelW);
        // The hint is cut with an ellipsis so it ends 6 px before the leftmost action button.
        Ui.hint(g, font, left, barY + 4, Ui.ellipsize(font, "[Echap] retour", hintEnd - left));
        super.render(g, mouseX, mouseY, pt);
    }

    /** Une ligne à choix cyclique (‹ valeur ›). Clic = avancer, clic droit = reculer. */
    private int stepper(GuiGraphics g, int mouseX, int mouseY, int y, String label, String value,
                        String key) {
        g.drawString(font, label, left + 4, y + 4, Hud.TEXT_GRAY, false);
        int bw = 18;
        // The label column is 70 px; "‹" sits at its end and "›" at the right edge, with the value
        // box filling the space between.
        int labelEnd = left + 4 + 70;
        int incX = right - 4 - bw, decX = labelEnd;
        String shown = Ui.ellipsize(font, value, incX - decX - bw - 8);
        Hud.theme().valueBox(g, font, decX + bw, y, incX - decX - bw, ROW_H, shown);
        // The value box is added before "‹", so at their shared edge the inclusive test hits the
        // value first and the click advances.
        hits.add(new Hit(decX + bw, y, incX, y + ROW_H, key));   // clic sur la valeur = avancer
        Ui.button(g, font, decX, y, bw, ROW_H, "‹", Ui.Kind.SECONDARY, mouseX, mouseY);
        hits.add(new Hit(decX, y, decX + bw, y + ROW_H, key + "-"));
        Ui.button(g, font, incX, y, bw, ROW_H, "›", Ui.Kind.SECONDARY, mouseX, mouseY);
        hits.add(new Hit(incX, y, incX + bw, y + ROW_H, key + "+"));
        return y + ROW_H + ROW_GAP;
    }

    @Override
    public boolean mouseClicked(double mx, double my, int btn) {
        // Only the left and right buttons are handled; other buttons go to the default handling.
        if (btn != 0 && btn != 1) return super.mouseClicked(mx, my, btn);
        for (Hit h : hits) {
            if (mx < h.x1() || mx > h.x2() || my < h.y1() || my > h.y2()) continue;
            String a = h.action();
            // Both "‹" and any right click step backwards, so a right click on "›" also goes back.
            int dir = a.endsWith("-") || btn == 1 ? -1 : 1;
            // Dropping the trailing sign lets all three rectangles of a selector share one case.
            String key = a.endsWith("-") || a.endsWith("+") ? a.substring(0, a.length() - 1) : a;
            switch (key) {
                case "back" -> onClose();
                case "send" -> send();
                case "cancel" -> cancel();
                // With no places, the modulus is 1, which avoids a division by zero and keeps
                // place at 0.
                case "place" -> place = cycle(place, dir, Math.max(1, form.places().size()));
                case "type" -> type = cycle(type, dir, Rituals.SOIR_TYPES.length);
                case "content" -> content = cycle(content, dir, Rituals.CONTENT.length);
                case "slot" -> slot = cycle(slot, dir, Rituals.SOIR_SLOT_LABELS.length);
                default -> { }
            }
            return true;
        }
        return super.mouseClicked(mx, my, btn);
    }

    /**
     * The second modulo keeps the result non-negative: v = 0, dir = -1, n = 4 gives (-1 % 4 + 4) %
     * 4 = 3.
     */
    private static int cycle(int v, int dir, int n) { return ((v + dir) % n + n) % n; }

    /** Annule ma soirée : un premier appui arme, un second dans les 4 s confirme. */
    private void cancel() {
        long now = System.currentTimeMillis();
        // A first press, or any press after 4 s, only arms the cancel and returns.
        if (now - cancelArmedAt >= 4000) { cancelArmedAt = now; return; }
        // Disarms, so a further press starts a new two-press cycle.
        cancelArmedAt = 0;
        RitualClient.command("rank soiree annuler");
        // After the cancel command the bare soiree command is sent, then the agenda is refreshed
        // so own() and the cancel button reflect the new state.
        RitualClient.command("rank soiree");
        RdvClient.refresh("agenda");
    }

    private void send() {
        // Checks only the send flag, the blocker and the places; the title length and free slot
        // are enforced by the button's ok test, the only path to this method.
        if (sent || blocked() || form.places().isEmpty()) return;
        sent = true;
        // The title is trimmed, and the slot is sent as an index into the slot labels.
        PacketDistributor.sendToServer(new ProposeSoireePacket(
                titleBox.getValue().trim(), form.places().get(place).key(),
                Rituals.SOIR_TYPES[type], Rituals.CONTENT[content], slot));
        onClose();
    }

    @Override
    public void onClose() {
        titleVal = titleBox != null ? titleBox.getValue() : titleVal;
        if (minecraft != null) {
            // When the parent is another proposal form, the screen closes fully instead of
            // returning to that older form.
            minecraft.setScreen(parent instanceof SoireeProposeScreen ? null : parent);
        }
    }

    @Override
    public boolean keyPressed(int k, int sc, int mod) {
        if (k == 256) {
            // Escape first unfocuses the title box, and a second press closes the screen.
            if (titleBox != null && titleBox.isFocused()) { clearFocus(); return true; }
            onClose();
            return true;
        }
        return super.keyPressed(k, sc, mod);
    }

    /**
     * Used both for the header and in init's width sum, so the header and the panel width stay
     * consistent.
     */
    private static final String TITLE = "Proposer un Soir des joueurs";
    private static final String PURPOSE = "le staff valide, puis ta soiree apparait dans l'Agenda";
}
