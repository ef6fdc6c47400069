package com.solvinix.client.npc;

import com.solvinix.client.Hud;
import com.solvinix.client.Ui;
import com.solvinix.client.carnet.CarnetUi;
import com.solvinix.network.npc.NpcPackets;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Fenêtre "Distributeur" d'un PNJ : message, contenu du cadeau, attente avant le
 * prochain et bouton pour le récupérer. Si le serveur renvoie la même fenêtre
 * alors qu'elle est ouverte, elle se met à jour sur place.
 */
public final class NpcGiftScreen extends Screen {

    private static final int W = 260;

    private NpcPackets.Window m;
    /** Heure murale (ms) de réception de la fenêtre. */
    private long openedMs;
    /**
     * Set on click and cleared only by set(), so one window accepts a single request until the
     * server answers.
     */
    private boolean pending;
    private int hoverSlot = -1;
    /** Rectangle du bouton, partagé entre rendu et clic. */
    private int bx, by, bw;
    /** Origine de la rangée de cases. */
    private int slotX, slotY;
    private List<ItemStack> shown;

    private NpcGiftScreen(NpcPackets.Window m) {
        super(Component.literal(m.name()));
        set(m);
    }

    private void set(NpcPackets.Window m) {
        this.m = m;
        // The countdown restarts from the latest window's remaining value.
        openedMs = System.currentTimeMillis();
        pending = false;
        // In state 4 the grid shows the items set aside, not the gift contents.
        shown = m.state() == 4 ? m.aside() : m.items();
    }

    /** Ouvre la fenêtre ; si la même est déjà ouverte, la met à jour sur place. */
    static void show(NpcPackets.Window w) {
        Minecraft mc = Minecraft.getInstance();
        // Same NPC: update in place. A gift screen for another NPC falls through and is replaced.
        if (mc.screen instanceof NpcGiftScreen s && s.m.id().equals(w.id())) {
            s.set(w);
            return;
        }
        // Ne remplace pas un autre écran ouvert.
        if (mc.screen != null && !(mc.screen instanceof NpcGiftScreen)) return;
        mc.setScreen(new NpcGiftScreen(w));
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public void renderBackground(GuiGraphics g, int mx, int my, float pt) {
        g.fill(0, 0, width, height, 0x38000000); // la scène reste lisible derrière
    }

    private long remaining() {
        return m.remaining() - (System.currentTimeMillis() - openedMs);
    }

    /** Une attente écoulée repasse à l'état 0 sans attendre le serveur. */
    private byte state() {
        if (m.state() == 1 && remaining() <= 0) return 0;
        return m.state();
    }

    @Override
    public void render(GuiGraphics g, int mx, int my, float pt) {
        super.render(g, mx, my, pt);
        // Anchored to the right edge with a 30 px margin, never closer than 8 px to the left.
        int x1 = Math.max(8, width - W - 30);
        int x2 = x1 + W;

        // Message du PNJ, coupé en lignes.
        List<FormattedCharSequence> lines = font.split(Component.literal("« " + m.message() + " »"), W - 20);
        byte st = state();
        // Example: 3 message lines in state 1 give 104 + 30 + 26 = 160 px.
        int h = 104 + lines.size() * 10
                + (st == 1 ? 26 : 0)
                + (st == 4 ? 22 : 0);
        int y1 = Math.max(6, (height - h) / 2 - 6);
        int y2 = y1 + h;

        // Ombre portée puis fond papier.
        g.fill(x1 + 3, y1 + 3, x2 + 3, y2 + 3, 0x66000000);
        CarnetUi.paper(g, x1, y1, x2, y2);

        // En-tête : icône de cadeau, nom et rôle.
        int y = header(g, x1, y1);

        // Message du PNJ.
        for (FormattedCharSequence l : lines) {
            g.drawString(font, l, x1 + 10, y, 0xFF3B2A1A, false);
            y += 10;
        }
        y += 6;

        // CONTENU DU CADEAU.
        y = contents(g, x1, y, mx, my, st);

        // Attente : compte à rebours et barre du temps écoulé.
        if (st == 1) waitBlock(g, x1, y);

        // Sac plein : objets mis de côté pour le joueur.
        if (st == 4) {
            String l = "Sac plein : " + shown.size() + " objet(s) gardes pour toi.";
            g.drawString(font, l, x1 + (W - font.width(l)) / 2, y, 0xFF3B2A1A, false);
        }

        // The footer is anchored to the bottom edge, not to the running y.
        footer(g, x1, y2 - 26, mx, my, st);

        // Tooltip d'objet par-dessus tout.
        if (hoverSlot >= 0 && hoverSlot < shown.size()) {
            g.renderTooltip(font, shown.get(hoverSlot), mx, my);
        }
    }

    /** Dessine l'en-tête et renvoie l'ordonnée où commence la suite. */
    private int header(GuiGraphics g, int x1, int y1) {
        int gx = x1 + 10, gy = y1 + 9;
        g.fill(gx, gy + 3, gx + 9, gy + 10, 0xFFC8343A);
        g.fill(gx - 1, gy + 1, gx + 10, gy + 4, 0xFFA82A30);
        g.fill(gx + 4, gy + 1, gx + 5, gy + 10, 0xFFF2C14E);
        g.fill(gx - 1, gy + 2, gx + 10, gy + 3, 0xFFF2C14E);
        g.fill(gx + 1, gy - 1, gx + 4, gy + 1, 0xFFF2C14E);
        g.fill(gx + 5, gy - 1, gx + 8, gy + 1, 0xFFF2C14E);
        g.drawString(font, Ui.ellipsize(font, m.name(), 150), x1 + 25, y1 + 10, 0xFF7A3E1A, false);
        String role = "Distributeur";
        g.drawString(font, role, x1 + W - 10 - font.width(role), y1 + 10, 0xFF7A6650, false);
        // Filet sous l'en-tête.
        g.fill(x1 + 8, y1 + 23, x1 + W - 8, y1 + 24, 0xFFB8A27A);
        return y1 + 31;
    }

    /** Cases du contenu (une rangée de 12 au plus) ; renvoie l'ordonnée suivante. */
    private int contents(GuiGraphics g, int x1, int y, int mx, int my, byte st) {
        g.drawString(font, st == 4 ? "GARDE POUR TOI" : "CONTENU DU CADEAU", x1 + 10, y, 0xFF7A6650, false);
        y += 12;
        // At most 12 slots with a 20 px pitch, so 240 px fit inside the 260 px panel.
        int n = Math.min(shown.size(), 12);
        int per = Math.min(n, 12);
        int sx = x1 + (W - per * 20) / 2;
        slotX = sx;
        slotY = y;
        // Reset every frame so the tooltip disappears once the mouse leaves the slots.
        hoverSlot = -1;
        if (n == 0) {
            g.drawString(font, "(rien pour l'instant)", x1 + (W - font.width("(rien pour l'instant)")) / 2, y + 5, 0xFF7A6650, false);
        }
        for (int i = 0; i < n; i++) {
            int x = sx + i * 20;
            Hud.theme().slot(g, x, y, 18, 18);
            g.renderItem(shown.get(i), x + 1, y + 1);
            g.renderItemDecorations(font, shown.get(i), x + 1, y + 1);
            if (mx >= x && mx < x + 18 && my >= y && my < y + 18) hoverSlot = i;
        }
        // Contenu grisé quand rien n'est à récupérer.
        boolean grey = st != 0 && st != 4;
        if (grey && n > 0) g.fill(sx - 1, y - 1, sx + n * 20 - 1, y + 19, 0x88E9DCC0);
        return y + 24;
    }

    /** Compte à rebours agrandi, puis barre du temps écoulé sur la période. */
    private void waitBlock(GuiGraphics g, int x1, int y) {
        String big = "Reviens dans " + NpcPackets.duration(remaining());
        g.pose().pushPose();
        // Offsets by half the scaled width: width × 1.3 / 2 = 0.65 × width.
        g.pose().translate(x1 + W / 2f - font.width(big) * 0.65f, y, 0f);
        g.pose().scale(1.3f, 1.3f, 1f);
        g.drawString(font, big, 0, 0, 0xFF7A3E1A, false);
        g.pose().popPose();
        // Also avoids dividing by a zero period.
        if (m.period() <= 0) return; // pas de période : pas de barre
        int bx = x1 + 30, bwid = W - 60, yy = y + 15;
        // Elapsed fraction, clamped to 0–1. Example: 30000 ms left of 120000 gives 0.75; negative
        // remaining gives a full bar.
        float f = 1f - Math.max(0f, Math.min(1f, (float) remaining() / m.period()));
        g.fill(bx, yy, bx + bwid, yy + 5, 0xFF5A4630);
        g.fill(bx + 1, yy + 1, bx + bwid - 1, yy + 4, 0xFFB8A27A);
        g.fill(bx + 1, yy + 1, bx + 1 + (int) ((bwid - 2) * f), yy + 4, 0xFFC9A227);
    }

    private void footer(GuiGraphics g, int x1, int y, int mx, int my, byte st) {
        boolean aside = st == 4;
        boolean ready = st == 0;
        String l = pending ? "..." : aside ? "Reprendre" : "Recuperer";
        // Largeur fixe, calée sur "Recuperer", pour que le bouton ne bouge pas avec le libellé.
        bw = font.width("Recuperer") + 20;
        bx = x1 + W - 10 - bw;
        by = y;
        String hint = st == 1 ? "Deja recu" : m.hint();
        g.drawString(font, Ui.ellipsize(font, hint, bx - x1 - 16), x1 + 10, y + 5, 0xFF7A6650, false);
        Ui.button(g, font, bx, by, bw, 16, l,
                !ready && !aside || pending ? Ui.Kind.DISABLED : Ui.Kind.SUCCESS, mx, my);
    }

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        byte st = state();
        // Uses the local state, so the button works as soon as the wait runs out. Act 2 takes back
        // the set-aside items; act 1 collects.
        if (button == 0 && !pending && (st == 0 || st == 4)
                && mx >= bx && mx <= bx + bw && my >= by && my <= by + 16) {
            pending = true;
            PacketDistributor.sendToServer(new NpcPackets.Act(
                    st == 4 ? (byte) 2 : (byte) 1, m.id()));
            Minecraft.getInstance().getSoundManager().play(
                    SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1.0F));
            return true;
        }
        return super.mouseClicked(mx, my, button);
    }

    /** Centre de la première case de contenu. */
    public int[] slotCentre() { return new int[]{slotX + 9, slotY + 9}; }

    public int[] buttonCentre() { return new int[]{bx + bw / 2, by + 8}; }
}
