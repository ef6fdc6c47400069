/*
 * Transparent overlay that frames a 16:9 area over the live world and captures a warp photo from
 * it. A left click only sets capturePending. The next render call then grabs the thumbnail before
 * drawing anything, switches back to returnTo and passes the PNG bytes to onCapture. Right-drag
 * turns the player's view, and Escape leaves without capturing.
 */
package com.solvinix.client;

import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;

/** Overlay transparent pour cadrer et prendre la photo du warp. Clic gauche = capture au frame
 *  suivant, transmise au callback ; clic droit maintenu = tourner la vue ; Echap = annuler. */
public class PhotoCaptureScreen extends Screen {
    private final Screen returnTo;
    private final Consumer<byte[]> onCapture;
    /**
     * Set by a left click and cleared by the following render, so several clicks before that
     * render still give a single capture.
     */
    private boolean capturePending = false;

    public PhotoCaptureScreen(Screen returnTo, Consumer<byte[]> onCapture) {
        super(Component.literal("Prendre une photo"));
        this.returnTo = returnTo;
        this.onCapture = onCapture;
    }

    @Override public boolean isPauseScreen() { return false; }
    @Override public void renderBackground(GuiGraphics g, int mx, int my, float pt) { }  // pas de dim

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float pt) {
        if (capturePending) {                 // le frame précédent a rendu le monde (ce qu'on cadre)
            capturePending = false;
            byte[] png = WarpPhoto.captureThumbnail();
            // The overlay is closed before the callback runs. A null PNG just closes it without
            // calling onCapture.
            Minecraft.getInstance().setScreen(returnTo);
            if (png != null) onCapture.accept(png);
            return;
        }
        // Cadre 16:9 centré pour visualiser le champ de la photo.
        int boxW = Math.min(width - 40, (height - 48) * 16 / 9);
        int boxH = boxW * 9 / 16;
        int x1 = width / 2 - boxW / 2, y1 = height / 2 - boxH / 2;
        int x2 = x1 + boxW, y2 = y1 + boxH;
        // Each corner gets two fills, 16 px long and 2 px thick, one horizontal and one vertical,
        // drawing an L-shaped mark.
        int c = 0xFFFFFFFF, len = 16, t = 2;
        g.fill(x1, y1, x1 + len, y1 + t, c); g.fill(x1, y1, x1 + t, y1 + len, c);
        g.fill(x2 - len, y1, x2, y1 + t, c); g.fill(x2 - t, y1, x2, y1 + len, c);
        g.fill(x1, y2 - t, x1 + len, y2, c); g.fill(x1, y2 - len, x1 + t, y2, c);
        g.fill(x2 - len, y2 - t, x2, y2, c); g.fill(x2 - t, y2 - len, x2, y2, c);

        String title = "📷 Cadre ta photo de warp";
        g.drawCenteredString(font, title, width / 2, y1 - 16, 0xFFFFE08A);
        String hint = "Clic gauche : photo    Clic droit maintenu : tourner la vue    Echap : annuler";
        // Falls back to the shorter hint when the full one would not fit inside a 4 px margin on
        // each side.
        if (font.width(hint) > width - 8) hint = "Clic : photo  ·  Clic droit : tourner  ·  Echap : annuler";
        g.drawCenteredString(font, hint, width / 2, y2 + 8, 0xFFFFFFFF);
    }

    @Override
    public boolean mouseClicked(double mx, double my, int btn) {
        if (btn == 0) { capturePending = true; return true; }   // capture au prochain frame
        return super.mouseClicked(mx, my, btn);
    }

    @Override
    public boolean mouseDragged(double mx, double my, int button, double dragX, double dragY) {
        if (button == 1) {                         // clic droit maintenu = tourner la vue
            LocalPlayer p = Minecraft.getInstance().player;
            if (p != null) {
                // Drag deltas are in GUI-scaled units, so they are multiplied by the GUI scale
                // before turning the player.
                double scale = Minecraft.getInstance().getWindow().getGuiScale();
                p.turn(dragX * scale, dragY * scale);
            }
            return true;
        }
        return super.mouseDragged(mx, my, button, dragX, dragY);
    }

    @Override
    public boolean keyPressed(int k, int sc, int mod) {
        // Cancelling returns to returnTo without ever calling onCapture.
        if (k == 256) { Minecraft.getInstance().setScreen(returnTo); return true; }  // Echap
        return super.keyPressed(k, sc, mod);
    }
}
