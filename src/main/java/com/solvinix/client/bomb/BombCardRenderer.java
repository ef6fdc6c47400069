package com.solvinix.client.bomb;

import com.solvinix.social.BombLine;

import java.util.List;

import net.minecraft.Util;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/**
 * Fiche boutique de la bombe : un encart près de la souris avec le preview 3D
 * du palier, son nom, son indice et la façon de la lancer.
 */
public final class BombCardRenderer {
    private static final int W = 250;   // largeur de l'encart

    private BombCardRenderer() {}

    public static void render(GuiGraphics g, Font font, int power,
                              int mouseX, int mouseY, int screenW, int screenH) {
        // Clamped to 0..2 because every BombLine array here is indexed by the tier.
        int p = Math.max(0, Math.min(2, power));

        // colonne texte : après le panneau du preview 3D
        final int tx0 = 86;
        // Wrap width for the text column: 250 - 86 - 8 = 156 px.
        int w = W - tx0 - 8;

        List<FormattedCharSequence> hint = font.split(Component.literal(BombLine.HINTS[p]), w);
        String howTo = "/rank bombe lancer ou HUD Boutique";
        List<FormattedCharSequence> how = font.split(Component.literal(howTo), w);
        // Height is 32 px for the name and tag rows, then 10 px per wrapped line, a 6 px gap, the
        // resources row and an 8 px margin. The 96 px minimum keeps the 3D panel tall enough. For
        // example, 2 hint lines and 1 how-to line give 86, which becomes 96.
        int h = Math.max(96, 32 + hint.size() * 10 + 6 + 10 + how.size() * 10 + 8);

        int x = Math.min(mouseX + 12, screenW - W - 4);
        int y = mouseY - h - 6;
        // The card sits above the cursor by default and flips below it when it would cross the top
        // edge, clamped to the bottom edge.
        if (y < 4) y = Math.min(mouseY + 14, screenH - h - 4);

        int accent = 0xFF000000 | BombLine.COLORS[p];

        g.pose().pushPose();
        // Raised in z so the card draws over the rest of the screen. It is undone by the popPose
        // at the end.
        g.pose().translate(0, 0, 400);

        g.fill(x, y, x + W, y + h, 0xF0141110);
        g.renderOutline(x, y, W, h, accent);
        g.fill(x + 1, y + 1, x + 3, y + h - 1, accent); // bande latérale couleur du palier

        // panneau du preview 3D
        g.fill(x + 7, y + 6, x + tx0 - 6, y + h - 6, 0x18FFFFFF);

        // --- bombe 3D en rotation douce ---
        float t = Util.getMillis() / 1000f;
        // Horizontal centre of the preview panel (x+7 to x+80). Lowered by 30 because the model's
        // origin is its base: at size 62 the scale is about 4.13, and CY = 7 puts the body centre
        // about 29 px above that origin.
        float px = x + (tx0 + 1) / 2f, py = y + h / 2f + 30;
        // The base yaw is 20° and it turns 40° per second.
        BombPreview.gui(g, px, py, 62, 20 + t * 40, p, t, 1f);

        // --- texte ---
        int tx = x + tx0;
        g.drawString(font, "Bombe " + BombLine.NAMES[p], tx, y + 8, accent, true);
        g.drawString(font, BombLine.TAGS[p] + " - 30 min", tx, y + 19, 0xFFFFFFFF, true);

        int ly = y + 32;
        for (FormattedCharSequence line : hint) { g.drawString(font, line, tx, ly, 0xFFC8BCB2, false); ly += 10; }
        ly += 6;
        g.drawString(font, "Peche, Butin, XP, Minerais", tx, ly, 0xFFF0D9A0, false); ly += 10;
        for (FormattedCharSequence line : how) { g.drawString(font, line, tx, ly, 0xFF8F857C, false); ly += 10; }

        g.pose().popPose();
    }
}
