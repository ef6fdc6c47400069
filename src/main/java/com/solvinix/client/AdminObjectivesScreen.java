/*
 * Shows every objective from ClientRankData, ordered by the position of its grade, and lets an
 * admin toggle each one for one target player by sending a ToggleObjectivePacket to the server.
 * Each render rebuilds the list of clickable button rectangles, and mouseClicked tests clicks only
 * against that list, so a click can reach only a button drawn in the latest frame. A toggled
 * objective shows a disabled "..." button until updateValidatedObjectives replaces the validated
 * set and clears every pending mark, or until its mark expires. Rows scroll by the ScrollBar
 * offset inside a scissored list area.
 */
package com.solvinix.client;

import com.solvinix.config.GradeDefinition;
import com.solvinix.config.ObjectiveDefinition;
import com.solvinix.network.ToggleObjectivePacket;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Admin panel for managing objectives of a player.
 */
public class AdminObjectivesScreen extends Screen {

    private static final int ROW_HEIGHT = 30;
    /**
     * A pending mark older than this many milliseconds is dropped at the next render, so the
     * button comes back even if no update arrives.
     */
    private static final long PENDING_MS = 5000L;

    private final UUID targetUuid;
    private final String targetName;
    private final int targetGradeIndex;
    /**
     * Not final because updateValidatedObjectives swaps in a new set.
     */
    private Set<String> validatedObjectives;
    private final List<ObjectiveDefinition> allObjectives;

    private final Map<String, Long> pending = new HashMap<>(); // objectiveId -> timestamp
    private final ScrollBar bar = new ScrollBar();
    private int totalContentHeight = 0;
    private int listTop, listBottom;

    /**
     * Bounds are tested inclusively in mouseClicked; id is the objective this button toggles.
     */
    private record Hit(int x1, int y1, int x2, int y2, String id) {}
    private final List<Hit> hits = new ArrayList<>();

    public AdminObjectivesScreen(UUID targetUuid, String targetName, int targetGradeIndex,
                                  Set<String> validatedObjectives) {
        super(Component.literal("Admin - Objectifs"));
        this.targetUuid = targetUuid;
        this.targetName = targetName;
        this.targetGradeIndex = targetGradeIndex;
        // The set is copied, so later changes to the caller's set do not reach this screen.
        this.validatedObjectives = new HashSet<>(validatedObjectives);
        // Sort objectives by grade order
        this.allObjectives = sortObjectivesByGrade(ClientRankData.getObjectives());
    }

    /**
     * Objectives are ordered by the index of their grade id in the grade list; an unknown grade id
     * sorts as MAX_VALUE, so it goes last. List.sort is stable, so ties keep their input order:
     * with grades [a, b], objectives graded b, x, a come out as a, b, x.
     */
    private static List<ObjectiveDefinition> sortObjectivesByGrade(List<ObjectiveDefinition> objectives) {
        List<GradeDefinition> grades = ClientRankData.getGrades();
        Map<String, Integer> gradeOrder = new HashMap<>();
        for (int i = 0; i < grades.size(); i++) {
            gradeOrder.put(grades.get(i).id(), i);
        }

        List<ObjectiveDefinition> sorted = new ArrayList<>(objectives);
        sorted.sort(Comparator.comparingInt(o ->
            gradeOrder.getOrDefault(o.gradeId(), Integer.MAX_VALUE)));
        return sorted;
    }

    @Override
    public boolean isPauseScreen() { return false; }

    @Override
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) { }

    private int panelWidth() { return Math.min(640, width - 40); }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        hits.clear();
        Hud.renderPanelBackground(this, g);
        long now = System.currentTimeMillis();
        // Expired marks are removed before any row reads pending.
        pending.values().removeIf(t -> now - t > PENDING_MS);

        int panelWidth = panelWidth();
        int panelLeft = width / 2 - panelWidth / 2;
        int panelRight = panelLeft + panelWidth;
        int y = Ui.pageHeaderBare(g, font, panelLeft, 10, panelWidth,
                "Objectifs de " + targetName,
                "Valides : " + validatedObjectives.size() + " / " + allObjectives.size(),
                panelRight);

        // Current grade indicator
        List<GradeDefinition> grades = ClientRankData.getGrades();
        // An index of -1 or past the list skips the indicator and leaves y unchanged.
        if (targetGradeIndex >= 0 && targetGradeIndex < grades.size()) {
            GradeDefinition grade = grades.get(targetGradeIndex);
            String gradeText = "Grade actuel : " + grade.displayName() + " (" + (targetGradeIndex + 1) + "/" + grades.size() + ")";
            g.drawString(font, gradeText, panelLeft, y, 0xFF000000 | grade.color(), false);

            // The last grade has no next grade to show.
            if (targetGradeIndex + 1 < grades.size()) {
                String nextText = "Prochain : " + grades.get(targetGradeIndex + 1).displayName();
                g.drawString(font, nextText, panelRight - font.width(nextText), y, Hud.TEXT_GRAY, false);
            }
            y += 12;
        }

        listTop = y + 2;
        // Reserves 25 pixels at the bottom for the status strip drawn at listBottom + 2.
        listBottom = height - 14 - 11; // status strip
        boolean inList = mouseY >= listTop && mouseY < listBottom;
        // Outside the list the mouse becomes (-1, -1), so no row or button shows hover through the
        // clipped area.
        int hx = inList ? mouseX : -1, hy = inList ? mouseY : -1;

        g.enableScissor(panelLeft - 2, listTop, panelRight + 2, listBottom);
        int ry = listTop - bar.offset;

        for (ObjectiveDefinition obj : allObjectives) {
            // Only rows overlapping the visible area are drawn, but ry advances for every row so
            // scroll positions stay consistent.
            if (ry + ROW_HEIGHT > listTop && ry < listBottom) {
                boolean validated = validatedObjectives.contains(obj.id());
                boolean waiting = pending.containsKey(obj.id());
                boolean rowHov = hx >= panelLeft && hx < panelRight && hy >= ry && hy < ry + ROW_HEIGHT - 2;

                Ui.row(g, panelLeft, ry, panelRight, ry + ROW_HEIGHT - 2, false, rowHov,
                        validated ? 0xFF6FE36F : 0xFFE05A5A);

                // Checkbox icon
                g.drawString(font, validated ? "\u2714" : "\u2718",
                        panelLeft + 7, ry + 4,
                        validated ? 0xFF6FE36F : 0xFFE05A5A, false);

                // Button area (right side) — reserve room so the objective label never runs under
                // the Valider/Retirer button.
                int bw = 58, bx = panelRight - bw - 6;

                // Grade badge
                String tag = "[" + obj.gradeId() + "]";
                // The badge sits 6 pixels left of the button and the name ends 4 pixels before the
                // badge. With panelRight 660 the button starts at 596; a 30-pixel tag then starts
                // at 560, giving the name 556 - (panelLeft + 18) pixels.
                int tagX = bx - 6 - font.width(tag);

                // Objective name + description (clamped before the button/badge)
                int nameMaxW = tagX - 4 - (panelLeft + 18);
                g.drawString(font, Ui.ellipsize(font, obj.displayName(), nameMaxW), panelLeft + 18, ry + 4, Hud.TEXT_WHITE, false);
                g.drawString(font, tag, tagX, ry + 4, Hud.TEXT_DARK, false);
                // The description is on the second line, so it is clamped only by the button, not
                // by the badge.
                Ui.hint(g, font, panelLeft + 18, ry + 16, Ui.ellipsize(font, obj.description(), bx - 6 - (panelLeft + 18)));

                int by = ry + 6;
                String label = waiting ? "..." : validated ? "Retirer" : "Valider";
                Ui.Kind kind = waiting ? Ui.Kind.DISABLED : validated ? Ui.Kind.DANGER : Ui.Kind.SUCCESS;
                // A hit is recorded only when Ui.button returns true and the whole button lies
                // inside the list area, so a partly clipped button cannot be clicked.
                if (Ui.button(g, font, bx, by, bw, 16, label, kind, hx, hy)
                        && by >= listTop && by + 16 <= listBottom)
                    hits.add(new Hit(bx, by, bx + bw, by + 16, obj.id()));
            }
            ry += ROW_HEIGHT;
        }
        // Counts every row, not only the visible ones.
        totalContentHeight = allObjectives.size() * ROW_HEIGHT;
        g.disableScissor();
        bar.render(g, panelRight + 4, listTop, listBottom, totalContentHeight, mouseX, mouseY);
        Ui.status(g, font, panelLeft, listBottom + 2, panelWidth);
        super.render(g, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        bar.scroll(scrollY, 10);
        return true;
    }

    @Override
    public boolean mouseClicked(double mx, double my, int btn) {
        if (bar.mouseClicked(mx, my, btn)) return true;
        if (btn == 0) {
            for (Hit h : hits) {
                if (mx >= h.x1 && mx <= h.x2 && my >= h.y1 && my <= h.y2) {
                    // The requested state is the opposite of the local set, which stays unchanged
                    // until the server's update arrives.
                    boolean newState = !validatedObjectives.contains(h.id);
                    PacketDistributor.sendToServer(
                            new ToggleObjectivePacket(targetUuid, h.id, newState));
                    pending.put(h.id, System.currentTimeMillis());
                    return true;
                }
            }
        }
        return super.mouseClicked(mx, my, btn);
    }

    @Override
    public boolean mouseDragged(double mx, double my, int btn, double dx, double dy) {
        if (bar.mouseDragged(mx, my, btn)) return true;
        return super.mouseDragged(mx, my, btn, dx, dy);
    }

    @Override
    public boolean mouseReleased(double mx, double my, int btn) {
        if (bar.mouseReleased(btn)) return true;
        return super.mouseReleased(mx, my, btn);
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // 256 is the GLFW code for Escape.
        if (keyCode == 256) { onClose(); return true; }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    /**
     * Clears every pending mark, not only those for objectives whose state changed.
     */
    public void updateValidatedObjectives(Set<String> newValidated) {
        this.validatedObjectives = new HashSet<>(newValidated);
        this.pending.clear();
    }
}
