/*
 * Shows the pending objectives of one target chosen on the list screen and lets the player approve
 * or refuse each one. The objective list is resolved once, when the screen is built. Each frame,
 * render draws the header, the target's current and next grade and a scrolling list, and rebuilds
 * the clickable rectangles that mouseClicked then tests. A vote sends a PeerValidatePacket. A
 * vote, the back button and Escape all ask the server for a fresh eligible-target list before
 * returning to the parent screen.
 */
package com.solvinix.client;

import com.solvinix.config.GradeDefinition;
import com.solvinix.config.ObjectiveDefinition;
import com.solvinix.network.PeerValidatePacket;
import com.solvinix.network.RequestEligibleTargetsPacket;
import com.solvinix.promotion.PeerValidationService;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.neoforged.neoforge.network.PacketDistributor;

/** Étape 2 : les objectifs en attente du joueur ciblé. */
public class PeerValidateObjectiveScreen extends Screen {

    /**
     * Smallest row height; a row grows when its wrapped name and description need more lines.
     */
    private static final int ROW_H = 30;
    private static final String BACK = "◀ Retour";
    private int backX, backW;
    /**
     * Both lists run parallel to pendingObjectives, one entry of wrapped lines per objective;
     * wrappedW starts at -1 so the first render always wraps.
     */
    private List<List<FormattedCharSequence>> nameLines = List.of(), descLines = List.of();
    private int wrappedW = -1;

    private final String title;

    private final PeerValidationService.EligibleTarget target;
    private final PeerValidationScreen parent;
    private final List<ObjectiveDefinition> pendingObjectives;
    private final ScrollBar bar = new ScrollBar();
    private int totalContentHeight = 0;
    private int scrollableTop = 66;

    /**
     * A clickable rectangle from the last render; objectiveId "__back__" marks the header button,
     * and approve tells Valider from Refuser.
     */
    private record Hit(int x1,int y1,int x2,int y2,String objectiveId,boolean approve){}
    private final List<Hit> hits = new ArrayList<>();

    public PeerValidateObjectiveScreen(PeerValidationService.EligibleTarget target, PeerValidationScreen parent) {
        super(Component.literal("Valider un objectif"));
        this.target = target;
        this.parent = parent;
        this.pendingObjectives = resolvePending(target);
        this.title = "Valider — " + target.name();
    }

    /**
     * Keeps the order of the target's pending ids and takes the first client objective whose id
     * matches; ids with no match are dropped, and a repeated id yields the same definition twice.
     */
    private static List<ObjectiveDefinition> resolvePending(PeerValidationService.EligibleTarget t) {
        List<ObjectiveDefinition> all = ClientRankData.getObjectives();
        List<ObjectiveDefinition> out = new ArrayList<>();
        for (String id : t.pendingObjectiveIds()) {
            for (ObjectiveDefinition o : all) if (o.id().equals(id)) { out.add(o); break; }
        }
        return out;
    }

    @Override public boolean isPauseScreen() { return false; }
    /**
     * Left empty so the vanilla background is not drawn; render paints Hud.renderPanelBackground
     * instead.
     */
    @Override public void renderBackground(GuiGraphics g, int mx, int my, float pt) {}

    private void back() {
        // Redemande la liste à jour avant de revenir à la liste parente.
        PacketDistributor.sendToServer(new RequestEligibleTargetsPacket());
        minecraft.setScreen(parent);
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float pt) {
        // Hit areas are rebuilt every frame, so clicks only ever match what was drawn last.
        hits.clear();
        Hud.renderPanelBackground(this, g);
        // The panel is at most 440 wide with at least 20 px of margin per side; for example a
        // width of 400 gives panelW 360, left 20 and right 380.
        int panelW = Math.min(440, width - 40);
        int left = width / 2 - panelW / 2;
        int right = left + panelW;

        backW = font.width(BACK) + 12;
        backX = right - backW;
        int headerY = 10;
        int y0 = Ui.pageHeaderBare(g, font, left, headerY, panelW, title,
                "Tu dois etre sur le chantier pour que ton vote compte.", backX - 4);
        Ui.headerButton(g, font, backX, headerY + 1, backW, BACK, Ui.Kind.SECONDARY, mouseX, mouseY);
        hits.add(new Hit(backX, headerY + 1, backX + backW, headerY + 15, "__back__", false));

        // Grade actuel et grade visé.
        List<GradeDefinition> grades = ClientRankData.getGrades();
        // An out-of-range grade index draws no grade line, and the top grade shows no "vise" part
        // because there is no next grade.
        if (target.gradeIndex() >= 0 && target.gradeIndex() < grades.size()) {
            GradeDefinition gd = grades.get(target.gradeIndex());
            int gx = left + 2;
            gx = g.drawString(font, "Grade actuel : ", gx, y0 + 2, Hud.TEXT_GRAY, false);
            // Forces the alpha byte to opaque so a plain 0xRRGGBB config colour is drawn visible.
            gx = g.drawString(font, gd.displayName(), gx, y0 + 2, 0xFF000000 | gd.color(), false);
            int next = target.gradeIndex() + 1;
            if (next < grades.size()) {
                GradeDefinition nd = grades.get(next);
                gx = g.drawString(font, "   ➡ vise : ", gx, y0 + 2, Hud.TEXT_GRAY, false);
                g.drawString(font, nd.displayName(), gx, y0 + 2, 0xFF000000 | nd.color(), false);
            }
        }

        scrollableTop = y0 + 16;
        int scrollableBottom = height - 26;
        Ui.well(g, left - 3, scrollableTop - 3, right + 3, scrollableBottom + 2);
        int listRight = right - 6 - 4;
        g.enableScissor(left - 2, scrollableTop, right + 2, scrollableBottom);
        // Content starts one pixel under the band and is shifted up by the scroll offset.
        int y = scrollableTop + 1 - bar.offset;
        boolean inBand = mouseY >= scrollableTop && mouseY <= scrollableBottom;
        // Outside the list band the mouse is passed as -1, so buttons clipped out of view never
        // show a hover state.
        int mx = inBand ? mouseX : -1, my = inBand ? mouseY : -1;

        final int bw = 56;
        final int actionW = bw * 2 + 10;
        int textLeft = left + 8;
        // Text width leaves room for the two 56 px buttons and their gap; for example 300 px
        // between textLeft and listRight gives 300 - 6 - 122 = 172, with a floor of 40.
        int wrapW = Math.max(40, listRight - 6 - actionW - textLeft);
        // Splitting text is only redone when this width changes, not on every frame.
        if (wrapW != wrappedW) rewrap(wrapW);

        if (pendingObjectives.isEmpty()) {
            Ui.hint(g, font, left + 4, y + 6, "Plus rien a valider pour ce joueur.");
        }

        for (int i = 0; i < pendingObjectives.size(); i++) {
            ObjectiveDefinition obj = pendingObjectives.get(i);
            List<FormattedCharSequence> nl = nameLines.get(i), dl = descLines.get(i);
            int lineH = 10;
            // For example 2 name lines and 3 description lines give 8 + 5 * 10 = 58, which beats
            // the 30 px minimum.
            int rh = Math.max(ROW_H, 8 + (nl.size() + dl.size()) * lineH);
            // Only rows that overlap the band are drawn and made clickable, but y still moves on
            // for every row so the content height stays right.
            if (y + rh > scrollableTop && y < scrollableBottom) {
                Ui.row(g, left, y, listRight, y + rh - 2, false, false, Hud.accent());
                int ty = y + 4;
                for (FormattedCharSequence l : nl) { g.drawString(font, l, textLeft, ty, Hud.TEXT_WHITE, false); ty += lineH; }
                for (FormattedCharSequence l : dl) { g.drawString(font, l, textLeft, ty, Hud.TEXT_DARK, false); ty += lineH; }

                // Buttons are centred vertically in the row, not counting the 2 px gap under it.
                int bh = 16, by = y + (rh - 2 - bh) / 2;
                int b2x = listRight - bw - 4;
                int b1x = b2x - bw - 4;
                Ui.button(g, font, b1x, by, bw, bh, "Valider", Ui.Kind.SUCCESS, mx, my);
                Ui.button(g, font, b2x, by, bw, bh, "Refuser", Ui.Kind.DANGER, mx, my);
                if (by + bh > scrollableTop && by < scrollableBottom) {
                    // The hit area is clamped to the band so the clipped part of a half-visible
                    // button cannot be clicked.
                    int hy1 = Math.max(by, scrollableTop), hy2 = Math.min(by + bh, scrollableBottom);
                    hits.add(new Hit(b1x, hy1, b1x + bw, hy2, obj.id(), true));
                    hits.add(new Hit(b2x, hy1, b2x + bw, hy2, obj.id(), false));
                }
            }
            y += rh;
        }

        // Adding the offset back gives the full unscrolled height that the scrollbar works from.
        totalContentHeight = y + bar.offset - scrollableTop;
        g.disableScissor();
        bar.render(g, right - 6, scrollableTop, scrollableBottom, totalContentHeight, mouseX, mouseY);
        Ui.hint(g, font, left, height - 21, "[Echap] retour a la liste");
        super.render(g, mouseX, mouseY, pt);
    }

    private void rewrap(int w) {
        wrappedW = w;
        List<List<FormattedCharSequence>> n = new ArrayList<>(), d = new ArrayList<>();
        for (ObjectiveDefinition obj : pendingObjectives) {
            n.add(font.split(Component.literal(obj.displayName()), w));
            d.add(font.split(Component.literal(obj.description()), w));
        }
        nameLines = n;
        descLines = d;
    }

    @Override
    public boolean mouseClicked(double mx, double my, int btn) {
        // The scrollbar gets the click first, so it wins where it overlaps a row.
        if (bar.mouseClicked(mx, my, btn)) return true;
        for (Hit h : hits) {
            if (mx >= h.x1() && mx <= h.x2() && my >= h.y1() && my <= h.y2()) {
                if (h.objectiveId().equals("__back__")) back();
                else {
                    // The vote is sent and the screen returns at once; nothing here waits for the
                    // server's answer.
                    PacketDistributor.sendToServer(new PeerValidatePacket(target.uuid(), h.objectiveId(), h.approve()));
                    back();
                }
                return true;
            }
        }
        return super.mouseClicked(mx, my, btn);
    }

    /**
     * The wheel is always consumed, wherever the pointer is.
     */
    @Override public boolean mouseScrolled(double mx, double my, double sx, double sy) { bar.scroll(sy, 14); return true; }
    @Override public boolean mouseDragged(double mx, double my, int btn, double dx, double dy) { if (bar.mouseDragged(mx, my, btn)) return true; return super.mouseDragged(mx, my, btn, dx, dy); }
    @Override public boolean mouseReleased(double mx, double my, int btn) { if (bar.mouseReleased(btn)) return true; return super.mouseReleased(mx, my, btn); }
    @Override public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // Echap = retour à la liste (le serveur renvoie une liste à jour).
        if (keyCode == 256) { back(); return true; }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }
}
