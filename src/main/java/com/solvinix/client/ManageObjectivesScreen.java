/*
 * Shows every objective grouped under its grade, read again from ClientRankData on each frame, and
 * lets the user add one per grade through an inline form or delete one with two clicks. render
 * redraws the scrolled list inside a scissor and rebuilds the list of clickable areas, which
 * mouseClicked reads on the next click, so a click only acts on a button that was hovered in the
 * last frame. A delete sends RemoveObjectivePacket and marks the row as pending until the
 * objective leaves the synced list or PENDING_MS runs out. An add sends AddObjectivePacket and
 * closes the form. ScrollBar holds the scroll offset and gets first claim on mouse input.
 */
package com.solvinix.client;

import com.solvinix.config.GradeDefinition;
import com.solvinix.config.ObjectiveDefinition;
import com.solvinix.network.AddObjectivePacket;
import com.solvinix.network.RemoveObjectivePacket;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.PacketDistributor;

public class ManageObjectivesScreen extends Screen {

    private static final int ROW_HEIGHT = 28;
    private static final int GRADE_ROW_HEIGHT = 22;
    private static final int FORM_HEIGHT = 40;
    // La liste occupe toute la place entre l'en-tête et le bandeau d'état.
    // Défilement (ScrollBar, molette + glisser).
    private final ScrollBar bar = new ScrollBar();
    /**
     * Worked out at the end of each render and passed to the scroll bar on that frame, so it
     * always trails the drawn content by nothing and the bar's range follows grade and objective
     * counts.
     */
    private int totalContentHeight = 0;
    private int listTop, listBottom;
    /**
     * An armed delete lasts this long; render disarms it once the time has passed.
     */
    private static final long CONFIRM_MS = 4000;
    /**
     * Upper bound on how long a sent delete shows "..." when no resync removes the objective.
     */
    private static final long PENDING_MS = 5000;

    private boolean showAddForm = false;
    /**
     * Grade id that the open form adds to; only read while showAddForm is true.
     */
    private String addForGradeId = "";

    private EditBox idField;
    private EditBox nameField;
    private EditBox descField;

    // Suppression armée (1er clic « OK ? », 2e clic = vraie suppression)
    private String armedDelete = null;
    private long armedUntil;
    // Suppressions envoyées en attente de resynchro (pas de grisé « à jamais »)
    private final Map<String, Long> pendingDelete = new HashMap<>();

    /**
     * Screen rectangle of a hovered button with its action code; arg is a grade id for the add and
     * form actions and an objective id for A_DELETE.
     */
    private record Hit(int x1, int y1, int x2, int y2, int action, String arg) {}
    private final List<Hit> hits = new ArrayList<>();
    private static final int A_ADD = 0, A_DELETE = 1, A_CONFIRM_ADD = 2, A_CANCEL_ADD = 3;

    public ManageObjectivesScreen() {
        super(Component.literal("Gestion des objectifs"));
    }

    @Override
    public boolean isPauseScreen() { return false; }

    @Override
    public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float pt) {}

    // Géométrie du panneau centré, calculée en un seul endroit.
    private int panelWidth() { return Math.min(640, width - 40); }

    /**
     * Centers the panel: with width 400 the panel is 360 wide and starts at 20; with width 1000 it
     * is capped at 640 and starts at 180.
     */
    private int panelLeft() { return width / 2 - panelWidth() / 2; }

    @Override
    protected void init() {
        super.init();
        int w = panelWidth();
        int pl = panelLeft();

        // init runs again on every resize and builds new fields, so whatever was typed is carried
        // over here.
        String oldId = idField != null ? idField.getValue() : "";
        String oldName = nameField != null ? nameField.getValue() : "";
        String oldDesc = descField != null ? descField.getValue() : "";

        // The y of 0 is temporary; render moves all three fields onto the form row. With w 600 the
        // fields start at pl+10, pl+204 and pl+404 with widths 188, 192 and 192.
        idField = new EditBox(font, pl + 10, 0, w / 3 - 12, 14, Component.literal("ID"));
        idField.setMaxLength(50);
        idField.setHint(Component.literal("id_objectif"));
        idField.setValue(oldId);

        nameField = new EditBox(font, pl + w / 3 + 4, 0, w / 3 - 8, 14, Component.literal("Nom"));
        nameField.setMaxLength(50);
        nameField.setHint(Component.literal("Nom affiche"));
        nameField.setValue(oldName);

        descField = new EditBox(font, pl + 2 * w / 3 + 4, 0, w / 3 - 8, 14, Component.literal("Description"));
        descField.setMaxLength(100);
        descField.setHint(Component.literal("Description"));
        descField.setValue(oldDesc);

        addRenderableWidget(idField);
        addRenderableWidget(nameField);
        addRenderableWidget(descField);

        setFormVisible(false);
    }

    private void setFormVisible(boolean v) {
        if (idField == null) return;
        idField.visible = v;
        nameField.visible = v;
        descField.visible = v;
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float pt) {
        // Hit areas belong to the current frame only; keeping old ones would let clicks land on
        // rows that have since scrolled away.
        hits.clear();
        Hud.renderPanelBackground(this, g);

        long now = System.currentTimeMillis();
        if (armedDelete != null && now > armedUntil) armedDelete = null;

        int w = panelWidth();
        int pl = panelLeft();

        List<GradeDefinition> grades = ClientRankData.getGrades();
        List<ObjectiveDefinition> allObjectives = ClientRankData.getObjectives();
        // Suppressions envoyées : on les libère dès qu'elles sont resynchronisées
        // OU après PENDING_MS (sinon un message perdu les grise « à jamais »)
        pendingDelete.entrySet().removeIf(e -> now - e.getValue() > PENDING_MS
                || !hasObjective(allObjectives, e.getKey()));

        int cy = 10;
        int objCount = allObjectives.size();
        // En-tête (titre + compteur)
        cy = Ui.pageHeaderBare(g, font, pl, cy, w, "Gestion des objectifs",
                objCount + " objectif" + (objCount > 1 ? "s" : "") + " defini"
                        + (objCount > 1 ? "s" : ""), pl + w);

        listTop = cy + 2;
        // Keeps 25 px free at the bottom for the Ui.status line.
        listBottom = height - 14 - 11; // bandeau d'état laissé libre

        // La liste vit dans son propre scissor
        // Pas de survol tant que le curseur est sur l'en-tête
        boolean inList = mouseY >= listTop && mouseY < listBottom;
        // A -1 cursor turns off hover, and so hit areas, while the pointer is over the header or
        // the status line.
        int lx = inList ? mouseX : -1, ly = inList ? mouseY : -1;
        g.enableScissor(pl - 2, listTop, pl + w + 2, listBottom);
        // Content starts one scroll offset above the list top; rows above the band are still
        // counted but not drawn.
        cy = listTop - bar.offset;
        boolean formShown = false;

        for (GradeDefinition grade : grades) {
            int count = 0;
            for (ObjectiveDefinition obj : allObjectives) {
                if (obj.gradeId().equals(grade.id())) count++;
            }

            // Carte-séparateur par grade
            if (visible(cy, GRADE_ROW_HEIGHT)) {
                // Grade colors are stored without alpha, so full opacity is ORed in.
                Ui.row(g, pl, cy, pl + w, cy + GRADE_ROW_HEIGHT - 2, false, false, 0xFF000000 | grade.color());
                g.drawString(font, grade.displayName(), pl + 8, cy + 6, 0xFF000000 | grade.color(), false);
                String cnt = count + " obj.";
                g.drawString(font, cnt, pl + w - 28 - font.width(cnt), cy + 6, Hud.TEXT_DARK, false);

                boolean formHere = showAddForm && addForGradeId.equals(grade.id());
                // The "+" is hidden for the grade whose form is already open.
                if (!formHere) button(g, pl + w - 22, cy + 2, 18, 16, "+", Ui.Kind.SECONDARY,
                        A_ADD, grade.id(), lx, ly);
            }
            cy += GRADE_ROW_HEIGHT;

            for (ObjectiveDefinition obj : allObjectives) {
                if (!obj.gradeId().equals(grade.id())) continue;
                if (visible(cy, ROW_HEIGHT)) {
                    boolean hover = lx >= pl + 6 && lx < pl + w && ly >= cy && ly < cy + ROW_HEIGHT - 2;
                    Ui.row(g, pl + 6, cy, pl + w, cy + ROW_HEIGHT - 2, false, hover, 0);
                    String idTag = "(" + obj.id() + ")";
                    // The id tag sits 30 px from the right edge, and the name is cut short with an
                    // ellipsis to end 4 px before it.
                    int idX = pl + w - 30 - font.width(idTag);
                    g.drawString(font, Ui.ellipsize(font, obj.displayName(), idX - 4 - (pl + 12)),
                            pl + 12, cy + 3, Hud.TEXT_WHITE, false);
                    g.drawString(font, idTag, idX, cy + 3, Hud.TEXT_DARK, false);
                    Ui.hint(g, font, pl + 12, cy + 15,
                            Ui.ellipsize(font, obj.description(), pl + w - 30 - (pl + 12)));

                    boolean pending = pendingDelete.containsKey(obj.id());
                    boolean armed = obj.id().equals(armedDelete);
                    // The right edge stays at pl+w-4 and the button grows to the left when it
                    // turns into "OK ?".
                    int bx = pl + w - 4, bw = armed ? font.width("OK ?") + 10 : 18;
                    button(g, bx - bw, cy + 5, bw, 16,
                            pending ? "..." : (armed ? "OK ?" : "\u2718"),
                            pending ? Ui.Kind.DISABLED : Ui.Kind.DANGER, A_DELETE, obj.id(), lx, ly);
                }
                cy += ROW_HEIGHT;
            }

            // « Aucun objectif » uniquement pour un grade sans formulaire d'ajout
            // ouvert, sinon l'indication chevaucherait le formulaire.
            if (count == 0 && (!showAddForm || !addForGradeId.equals(grade.id()))
                    && visible(cy - GRADE_ROW_HEIGHT, GRADE_ROW_HEIGHT))
                Ui.hint(g, font, pl + 120, cy - GRADE_ROW_HEIGHT + 6, "Aucun objectif");

            if (showAddForm && addForGradeId.equals(grade.id())) {
                formShown = true;
                // Encart explicite (Ui.panel) pour bien repérer le formulaire.
                Ui.panel(g, pl + 6, cy, pl + w, cy + FORM_HEIGHT - 2);
                int fy = cy + 3;
                // The edit boxes are real widgets drawn by super.render outside the scissor, so
                // they are only shown while fully inside the list band.
                boolean inView = fy >= listTop && fy + 14 <= listBottom;
                idField.setY(fy);
                nameField.setY(fy);
                descField.setY(fy);
                setFormVisible(inView);

                int by = fy + 18;
                if (visible(by, 16)) {
                    boolean ok = !idField.getValue().trim().isEmpty() && !nameField.getValue().trim().isEmpty();
                    button(g, pl + w - 60, by, 56, 16, "Ajouter",
                            ok ? Ui.Kind.PRIMARY : Ui.Kind.DISABLED, A_CONFIRM_ADD, grade.id(), lx, ly);
                    button(g, pl + w - 120, by, 56, 16, "Annuler", Ui.Kind.SECONDARY,
                            A_CANCEL_ADD, grade.id(), lx, ly);
                    if (!ok) Ui.hint(g, font, pl + 12, by + 4, "ID et nom obligatoires");
                }
                cy += FORM_HEIGHT;
            }
            cy += 4;
        }

        // Hides the fields when no grade drew the form, for example when its grade is no longer in
        // the synced list.
        if (!formShown) setFormVisible(false);
        // Adds back the offset subtracted at the start: with offset 30, list top 40 and final cy
        // 500 the content is 490 px tall.
        totalContentHeight = (cy + bar.offset) - listTop;

        g.disableScissor();
        bar.render(g, pl + w + 4, listTop, listBottom, totalContentHeight, mouseX, mouseY);
        Ui.status(g, font, pl, listBottom + 2, w);

        // Draws the edit boxes last, on top of the panel.
        super.render(g, mouseX, mouseY, pt);
    }

    private static boolean hasObjective(List<ObjectiveDefinition> objs, String id) {
        for (ObjectiveDefinition o : objs) if (o.id().equals(id)) return true;
        return false;
    }

    /**
     * True when any part of the row overlaps the list band, even partly clipped.
     */
    private boolean visible(int y, int h) {
        return y + h > listTop && y < listBottom;
    }

    private void button(GuiGraphics g, int x, int y, int bw, int bh, String label,
                        Ui.Kind kind, int action, String arg, int mx, int my) {
        boolean hov = Ui.button(g, font, x, y, bw, bh, label, kind, mx, my);
        // A button that is hovered but cut off by the scissor gets no hit area, so half-hidden
        // buttons cannot be clicked.
        if (hov && y >= listTop && y + bh <= listBottom)
            hits.add(new Hit(x, y, x + bw, y + bh, action, arg));
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double deltaX, double deltaY) {
        bar.scroll(deltaY, 10);
        return true;
    }

    @Override
    public boolean mouseClicked(double mx, double my, int btn) {
        // The scroll bar comes first so dragging its thumb never also presses a row button below
        // it.
        if (bar.mouseClicked(mx, my, btn)) return true;
        if (btn == 0) {
            for (Hit h : hits) {
                // The bounds include both edges, one pixel wider than the drawn button.
                if (mx < h.x1() || mx > h.x2() || my < h.y1() || my > h.y2()) continue;
                switch (h.action()) {
                    case A_ADD -> {
                        showAddForm = true;
                        addForGradeId = h.arg();
                        idField.setValue("");
                        nameField.setValue("");
                        descField.setValue("");
                    }
                    case A_DELETE -> {
                        // A second click on the same armed objective sends the delete; a click on
                        // another objective just moves the arming to it.
                        if (h.arg().equals(armedDelete)) {
                            PacketDistributor.sendToServer(new RemoveObjectivePacket(h.arg()));
                            pendingDelete.put(h.arg(), System.currentTimeMillis());
                            armedDelete = null;
                        } else {
                            armedDelete = h.arg();
                            armedUntil = System.currentTimeMillis() + CONFIRM_MS;
                        }
                    }
                    case A_CONFIRM_ADD -> {
                        String id = idField.getValue().trim();
                        String name = nameField.getValue().trim();
                        String desc = descField.getValue().trim();
                        if (!id.isEmpty() && !name.isEmpty()) {
                            // An empty description is replaced by the name; the form stays open if
                            // id or name is blank.
                            PacketDistributor.sendToServer(new AddObjectivePacket(id,
                                    name, desc.isEmpty() ? name : desc, addForGradeId));
                            showAddForm = false;
                            setFormVisible(false);
                            this.clearFocus();
                        }
                    }
                    case A_CANCEL_ADD -> {
                        showAddForm = false;
                        setFormVisible(false);
                        this.clearFocus();
                    }
                }
                // Only the first matching hit is handled, and the click is consumed even when that
                // action did nothing.
                return true;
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
        boolean editing = idField.isFocused() || nameField.isFocused() || descField.isFocused();
        // Escape first leaves the edited field, then cancels an armed delete, and only then closes
        // the screen.
        if (keyCode == 256) {
            if (editing) { clearFocus(); return true; }
            if (armedDelete != null) { armedDelete = null; return true; }
            this.onClose();
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }
}
