/*
 * Client screen that edits player grades and staff roles as local drafts, with one view for each.
 * Server state enters through onState, which builds a list of GradeDraft objects and an array of
 * RoleDraft objects. Each grade edit goes through touch(), which marks the grades dirty and runs
 * GradeValidator again. save() sends either SaveGrades or a RoleAction with the version number the
 * server supplied. Each render call rebuilds the hits, tips and fieldRects lists, and mouseClicked
 * reads the hits from the latest frame. The single EditBox is moved every frame onto the rectangle
 * that fieldBox registered for the current fieldId.
 */
package com.solvinix.client;

import com.solvinix.api.client.RanksHud;
import com.solvinix.config.GradeDefinition;
import com.solvinix.config.GradeValidator;
import com.solvinix.data.StaffRank;
import com.solvinix.data.StatType;
import com.solvinix.moderation.StaffRules;
import com.solvinix.network.GradeEditorPackets;
import com.solvinix.social.RankGlyphs;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.PacketDistributor;
import org.lwjgl.glfw.GLFW;

/**
 * Grades et roles du staff, en un seul écran à deux vues.
 *
 * <p>Les grades s'éditent EN LOCAL : l'écran revalide le brouillon en continu
 * ({@link GradeValidator}) et rien ne part au serveur avant « Enregistrer ». Les
 * recompenses des grades suivent le meme modele : elles s'ajoutent et se retirent sur le
 * brouillon. Les rôles s'éditent aussi en brouillon, un rôle à la fois ; les membres, eux,
 * sont donnés ou retirés aussitôt.
 *
 * <p>Disposition : barre d'outils, liste à gauche, fiche à droite, bande d'état en bas.
 */
public class GradeEditorScreen extends Screen {

    /** Brouillon d'un grade. {@link #origId} vide = grade que le joueur vient d'ajouter. */
    static final class GradeDraft {
        /**
         * An empty origId marks a grade that has not been saved yet. It decides whether the id can
         * be edited, which key the validator entry and the saved id list use, and what the
         * protection check receives.
         */
        String origId = "";
        String id = "";
        String name = "";
        /**
         * phase starts at 1, the lowest phase the selector offers. anyOf is a bit mask built with
         * GradeDefinition.bit. holders and objectives are counts copied from the server and are
         * never edited locally.
         */
        int color, phase = 1, anyOf, holders, objectives;
        /**
         * Indexed by StatType ordinal. toDef reads positions 0 to 12 in a fixed order, so this
         * array follows the order of the StatType constants.
         */
        final long[] values = new long[STATS.length];
        /**
         * Commands are stored without a leading slash. fieldValue adds the slash for display and
         * commitReward removes it again.
         */
        List<String> rewards = new ArrayList<>();
    }

    /** Brouillon d'un rôle du staff. */
    static final class RoleDraft {
        /**
         * own is a bit mask whose bit i stands for StaffRules.NODES[i]. icon holds a StaffRank
         * ordinal. dirty is tracked per role, so onState can replace clean roles while an edited
         * role keeps its draft.
         */
        StaffRank rank = StaffRank.NONE;
        String name = "";
        int color, icon;
        long own;
        boolean dirty;
    }

    /**
     * Cached once. Stat field ids and the values array both use these ordinals.
     */
    static final StatType[] STATS = StatType.values();

    /**
     * A view number is also the index into VIEW_LABELS and the argument of the A_VIEW hit.
     */
    private static final int VIEW_GRADES = 0, VIEW_ROLES = 1;
    private static final String[] VIEW_LABELS = {"Grades", "Roles"};

    /** Palette partagée par les grades et les rôles. */
    private static final int[] PALETTE = {
            0x888888, 0xAAAAAA, 0xFFFFFF, 0x55FF55, 0x00AA00, 0x55FFFF, 0x00AAAA,
            0x5555FF, 0xFFFF55, 0xFFD700, 0xFFAA00, 0xFF5555, 0xAA0000, 0xFF55FF,
            0xAA00AA, 0x3FC8E0
    };

    // ---- Données ----
    private GradeEditorPackets.State state; // état serveur le plus récent
    /**
     * Draft grades in list order, which is the progression order that save() sends.
     */
    private final List<GradeDraft> grades = new ArrayList<>();
    /**
     * The grade list exactly as the server last sent it. The validator diffs against it, firstId
     * reads its first id, idTaken checks it, and objectiveMap uses its ids.
     */
    private final List<GradeDefinition> original = new ArrayList<>(); // pour le diff de validation
    /**
     * One slot for each entry of StaffRules.ROLES, in the same order. Slots stay null until the
     * first onState, so role() can return null before then.
     */
    private final RoleDraft[] roles = new RoleDraft[StaffRules.ROLES.length];

    // ---- Navigation ----
    private int view = VIEW_GRADES;
    /**
     * Index into grades. rebuildGrades and the bench hooks clamp it, and cur() treats an
     * out-of-range value as no selection.
     */
    private int sel = 0;      // grade sélectionné
    private int roleSel = 0;

    // ---- États transversaux ----
    private boolean dirty;            // grades modifiés non enregistrés
    /**
     * While false, both the validator and SaveGrades get null instead of a reward map. The server
     * therefore sees rewards only after the user has changed one.
     */
    private boolean rewardsTouched;   // l'utilisateur a ajouté/retiré une recompense
    /**
     * Set by deleteConfirmed when a deleted grade still had holders. It goes to both the validator
     * and SaveGrades, and only rebuildGrades clears it.
     */
    private boolean reassign;         // suppression d'un grade tenu par des joueurs
    private boolean escArmed;         // second Échap = quitter sans enregistrer
    /**
     * -1 means the modal is closed. Otherwise it is an index into grades, which renderConfirm
     * checks again on every frame.
     */
    private int confirmDelete = -1;   // index du grade dont la confirmation est ouverte
    private boolean confirmReassign;  // cochée dans la confirmation : reaffecter les joueurs
    private String errorLine = "";
    private String warnLine = "";
    private String message = "";      // retour du serveur (Enregistrer, action de rôle)
    /**
     * The footer shows a message for 12 seconds after messageAt. Kind 3 also adds a Reload button.
     */
    private int messageKind;          // 0 = aucun message, 1 = succès, 3 = conflit, autre = erreur

    // ---- Saisies ----
    private String memberName = "";   // champ « donner le rôle »
    private final ScrollBar listBar = new ScrollBar();
    private final ScrollBar panelBar = new ScrollBar();
    /**
     * Created again in each init(). Its text belongs to the target named by fieldId and only
     * reaches the draft through commitField.
     */
    private EditBox field;            // unique champ de saisie utilisé (une seule saisie à la fois)
    /**
     * -1 means no input is open. Otherwise it holds one of the F_ constants, F_STAT plus a stat
     * ordinal, or F_REWARD plus a reward index.
     */
    private int fieldId = -1;         // dit à quoi le champ est affecté
    /**
     * Cleared at the start of each render and filled by fieldBox. If the open field's id is
     * missing after a render, the box was not drawn, and placeField commits the input.
     */
    private final Map<Integer, int[]> fieldRects = new HashMap<>(); // où replacer le champ à chaque frame

    /**
     * Clickable rectangle recorded during render. action is an A_ code and arg its payload, such
     * as a list index, an RGB value or a field id.
     */
    private record Hit(int x1, int y1, int x2, int y2, int action, int arg) {}
    private record Tip(int x1, int y1, int x2, int y2, String text) {}
    private final List<Hit> hits = new ArrayList<>();
    private final List<Tip> tips = new ArrayList<>();

    // ---- Actions de clic ----
    static final int A_VIEW = 1, A_SEL = 2, A_UP = 3, A_DOWN = 4, A_NEW = 5, A_DELETE = 6, A_FIELD = 7;
    /**
     * mouseClicked ignores every action below A_CONF_REASSIGN while the delete modal is open. The
     * three confirmation actions must therefore keep the highest numbers.
     */
    static final int A_COLOR = 8, A_PHASE = 9, A_ANYOF = 10, A_OBJECTIVES = 11, A_REW_DEL = 12, A_REW_ADD = 13;
    static final int A_SAVE = 14, A_CANCEL = 15, A_RELOAD = 16, A_ROLE = 17, A_ICON = 18, A_NODE = 19;
    static final int A_MEMBER_DEL = 20, A_MEMBER_ADD = 21, A_CONF_REASSIGN = 22, A_CONF_OK = 23, A_CONF_CANCEL = 24;
    // Champs : 100 + index de stat, etc. (voir fieldValue)
    static final int F_NAME = 1, F_HEX = 2, F_ID = 3, F_ROLE_NAME = 10, F_ROLE_HEX = 11, F_MEMBER = 12;
    /**
     * Field ids of F_REWARD or above are all treated as reward lines. Stat ids run from F_STAT to
     * F_STAT plus the number of stats, which stays below 200.
     */
    static final int F_STAT = 100, F_REWARD = 200;

    /**
     * List rows are placed ROW_H apart. The list scrollbar's content height is computed from the
     * same value.
     */
    private static final int ROW_H = 14; // ligne de grade liste
    /**
     * Base line height in the right panel. The input EditBox is created with this height too.
     */
    private static final int LINE = 12;  // ligne du panneau de droite

    public GradeEditorScreen() {
        super(Component.literal("Grades et roles"));
    }

    // ─────────────────────────── cycle de vie ───────────────────────────

    @Override
    public boolean isPauseScreen() {
        // The screen does not pause the game.
        return false;
    }

    /**
     * Overriding with an empty body skips the default background, so the screen behind stays
     * visible.
     */
    @Override
    public void renderBackground(GuiGraphics g, int mx, int my, float pt) {
        // Pas de fond : l'écran derrière reste visible.
    }

    @Override
    protected void init() {
        super.init();
        field = new EditBox(font, 0, 0, 60, LINE, Component.literal("Champ"));
        field.setBordered(true);
        field.setMaxLength(256);
        field.visible = false;
        addRenderableWidget(field);
        fieldId = -1;
        GradeEditorPackets.State s = GradeEditorClient.state();
        // The cached state is applied only if this instance has none yet. That way a resize does
        // not replay old data over the drafts.
        if (s != null && state == null) {
            onState(s);
        }
        // A fresh copy is always requested. When the reply arrives, onState decides whether to
        // overwrite the drafts.
        PacketDistributor.sendToServer(new GradeEditorPackets.Request(false));
    }

    /**
     * Applique un état reçu du serveur.
     *
     * <p><b>Le brouillon local n'est écrasé que sans modification en cours</b>, ou après un
     * enregistrement réussi de la vue affichée.
     */
    void onState(GradeEditorPackets.State s) {
        // A first state always builds the grade drafts. Later ones do so only if the grades are
        // clean, or if a success (kind 1) arrives while the grades view is shown, which is taken
        // to confirm a grade save.
        boolean first = state == null;
        state = s;
        // For example, grades are dirty and a role save succeeds while the roles view is shown.
        // msgKind is 1 but view is VIEW_ROLES, so the grade drafts are kept.
        if (first || (!dirty || (s.msgKind() == 1 && view == VIEW_GRADES))) {
            rebuildGrades(s);
        }
        // Each role is handled on its own. An empty slot is filled, a clean role is refreshed, and
        // an edited role is replaced only on a success for the role that is selected and shown.
        for (int i = 0; i < roles.length; i++) {
            if (roles[i] == null || (!roles[i].dirty
                    || (s.msgKind() == 1 && i == roleSel && view == VIEW_ROLES))) {
                roles[i] = roleOf(s, i);
            }
        }
        // Kind 0 carries no message, so the previous message and its timestamp stay in place.
        if (s.msgKind() != 0) {
            message = s.message();
            messageKind = s.msgKind();
            messageAt = System.currentTimeMillis();
        }
        // Runs even when the drafts were kept, because the validator reads the new holder counts
        // and objectives from state.
        revalidate();
    }

    /**
     * The selection is kept by grade id rather than by index, so a reorder done by the server
     * still highlights the same grade.
     */
    private void rebuildGrades(GradeEditorPackets.State s) {
        String keep = sel >= 0 && sel < grades.size() ? grades.get(sel).id : null;
        grades.clear();
        original.clear();
        original.addAll(s.grades());
        for (int i = 0; i < s.grades().size(); i++) {
            GradeDefinition d = s.grades().get(i);
            GradeDraft g = new GradeDraft();
            g.origId = d.id();
            g.id = d.id();
            g.name = d.displayName();
            g.color = d.color();
            g.phase = d.phase();
            g.anyOf = d.anyOfMask();
            for (StatType t : STATS) {
                g.values[t.ordinal()] = GradeValidator.rawValue(d, t);
            }
            // The holders, objectives and rewards arrays may be shorter than the grade list.
            // Missing entries become 0 or an empty list.
            g.holders = i < s.holders().length ? s.holders()[i] : 0;
            g.objectives = i < s.objectives().length ? s.objectives()[i] : 0;
            // The server list is copied, so editing the draft never changes the state object.
            g.rewards = new ArrayList<>(i < s.rewards().size() ? s.rewards().get(i) : List.of());
            grades.add(g);
            if (d.id().equals(keep)) {
                sel = i;
            }
        }
        // Clamps sel when the selected id disappeared. With an empty list it becomes 0, and cur()
        // then returns null.
        sel = Math.max(0, Math.min(grades.size() - 1, sel));
        dirty = false;
        rewardsTouched = false;
        reassign = false;
        escArmed = false;
        // Any open input is dropped without being committed, since its target was just replaced.
        hideField();
    }

    /**
     * Builds a role draft from state. If several entries share the rank ordinal, the last one
     * wins. If no entry matches or the name is empty, the rank's own defaults are used, with the
     * rank ordinal as icon.
     */
    private static RoleDraft roleOf(GradeEditorPackets.State s, int i) {
        RoleDraft r = new RoleDraft();
        r.rank = StaffRules.ROLES[i];
        for (GradeEditorPackets.Role x : s.roles()) {
            if (x.rank() == r.rank.ordinal()) {
                r.name = x.name();
                r.color = x.color();
                r.icon = x.icon();
                r.own = x.own();
            }
        }
        if (r.name.isEmpty()) {
            r.name = r.rank.getDisplayName();
            r.color = r.rank.getColor();
            r.icon = r.rank.ordinal();
        }
        return r;
    }

    // ─────────────────────────── logique partagée ───────────────────────────

    private int level() {
        // Until state arrives the level is 0, which every permission check receives.
        return state == null ? 0 : state.level();
    }

    private boolean canGrades() {
        return StaffRules.gradesRefusal(level()) == null;
    }

    private boolean canRewards() {
        return StaffRules.rewardsRefusal(level()) == null;
    }

    /**
     * Id of the first grade the server sent. protectedGrade compares against it, and move keeps
     * index 0 in place.
     */
    private String firstId() {
        return original.isEmpty() ? "" : original.get(0).id();
    }

    private GradeDraft cur() {
        return sel >= 0 && sel < grades.size() ? grades.get(sel) : null;
    }

    private RoleDraft role() {
        // Clamps roleSel into the array but does not check the slot, so the result is null before
        // the first state.
        return roles[Math.max(0, Math.min(roles.length - 1, roleSel))];
    }

    /**
     * Clears both lines first, so an edit that removes every error also clears the footer and
     * unblocks Save.
     */
    private void revalidate() {
        errorLine = "";
        warnLine = "";
        if (state == null || grades.isEmpty()) {
            return;
        }
        GradeValidator.Result res = GradeValidator.validate(original, entries(), state.holders(),
                objectiveMap(), reassign, rewardsTouched ? rewardMap() : null);
        if (!res.errors.isEmpty()) {
            // With three errors the line reads as the first error followed by "(+2)". Only the
            // first warning is kept.
            errorLine = res.errors.get(0) + (res.errors.size() > 1 ? "  (+" + (res.errors.size() - 1) + ")" : "");
        }
        if (!res.warnings.isEmpty()) {
            warnLine = res.warnings.get(0);
        }
    }

    List<GradeValidator.Entry> entries() {
        List<GradeValidator.Entry> out = new ArrayList<>();
        for (GradeDraft g : grades) {
            // Each entry pairs the server id with the edited definition, so the validator can tell
            // renames and new grades (empty origId) apart from existing ones.
            out.add(new GradeValidator.Entry(g.origId, toDef(g)));
        }
        return out;
    }

    /**
     * Passes the thirteen stat values in ordinal order, followed by the anyOf mask.
     */
    static GradeDefinition toDef(GradeDraft g) {
        long[] a = g.values;
        return new GradeDefinition(g.id, g.name, g.phase, g.color,
                a[0], a[1], a[2], a[3], a[4], a[5], a[6], a[7], a[8], a[9], a[10], a[11], a[12], g.anyOf);
    }

    /**
     * Keyed by the server's ids and counts, not by the drafts, because objectives belong to grades
     * that are already saved.
     */
    private Map<String, Integer> objectiveMap() {
        Map<String, Integer> m = new HashMap<>();
        for (int i = 0; i < original.size(); i++) {
            m.put(original.get(i).id(), i < state.objectives().length ? state.objectives()[i] : 0);
        }
        return m;
    }

    /**
     * Keyed by the current draft id, in list order. If two drafts share an id, the later one
     * replaces the earlier entry.
     */
    private Map<String, List<String>> rewardMap() {
        Map<String, List<String>> m = new LinkedHashMap<>();
        for (GradeDraft g : grades) {
            m.put(g.id, new ArrayList<>(g.rewards));
        }
        return m;
    }

    /**
     * Every grade edit ends here. Editing cancels a pending Escape warning and refreshes the error
     * line that Save depends on.
     */
    private void touch() {
        dirty = true;
        escArmed = false;
        revalidate();
    }

    // ─────────────────────────── mise en page ───────────────────────────

    private int top() {
        // All vertical layout starts from the top that RanksHud gives for this tab.
        return RanksHud.contentTop(this, "\u265b Grades");
    }

    private int toolbarY() {
        return top() + 27;
    }

    private int bodyTop() {
        // The toolbar is 13 pixels high, followed by a 6 pixel gap.
        return toolbarY() + 13 + 6;
    }

    private int bodyBottom() {
        // Leaves 12 pixels under the body for the footer line.
        return Ui.contentBottom(this) - 12;
    }

    /** Colonne de la liste : quasi fixe, légèrement proportionnelle. */
    private int listW() {
        // Three tenths of the inner width, kept between 104 and 150. For example, a width of 400
        // gives 120, 300 gives 104, and 600 gives 150.
        return Math.max(104, Math.min(150, Hud.innerWidth(this) * 3 / 10));
    }

    private int panelX() {
        return Hud.innerLeft(this) + listW() + 8;
    }

    private int panelR() {
        return Hud.innerRight(this) - 6 - 2;
    }

    // ─────────────────────────── rendu ───────────────────────────

    @Override
    public void render(GuiGraphics g, int mx, int my, float pt) {
        // Clicks always use the rectangles from the most recent frame, so everything clickable
        // must be registered while it is drawn.
        hits.clear();
        tips.clear();
        fieldRects.clear();

        RanksHud.renderTabs(this, g, mx, my, "\u265b Grades");
        int left = Hud.innerLeft(this);
        int w = Hud.innerWidth(this);
        Ui.pageHeaderBare(g, font, left, top(), w, "\u265b Grades & roles",
                "Progression des joueurs et roles du staff", left + w - 4);

        // Nothing can be edited before the first state, so only a loading hint and the widgets are
        // drawn.
        if (state == null) {
            Ui.hint(g, font, left + 4, bodyTop() + 4, "Chargement...");
            super.render(g, mx, my, pt);
            return;
        }

        renderToolbar(g, mx, my);
        if (view == VIEW_GRADES) {
            renderGradeList(g, mx, my);
            renderGradePanel(g, mx, my);
        } else {
            renderRoleList(g, mx, my);
            renderRolePanel(g, mx, my);
        }
        renderFooter(g, mx, my);

        // Le champ de saisie est replacé à l'emplacement tiré par le rendu de ce même frame.
        placeField();
        super.render(g, mx, my, pt);

        if (confirmDelete >= 0) {
            // Au-dessus des widgets dessinés par super.render (le champ de saisie).
            g.pose().pushPose();
            // Raising z to 400 draws the modal above the EditBox that super.render just drew.
            g.pose().translate(0, 0, 400);
            renderConfirm(g, mx, my);
            g.pose().popPose();
        }
        // Only the first tooltip under the pointer is shown, and none while the modal is open.
        for (Tip t : tips) {
            if (mx >= t.x1 && mx < t.x2 && my >= t.y1 && my < t.y2 && confirmDelete < 0) {
                g.renderTooltip(font, font.split(Component.literal(t.text), 220), mx, my);
                break;
            }
        }
    }

    /**
     * Hits added later take priority, because mouseClicked scans the list backwards. The modal is
     * drawn last, so its buttons win.
     */
    private void hit(int x1, int y1, int x2, int y2, int action, int arg) {
        hits.add(new Hit(x1, y1, x2, y2, action, arg));
    }

    /**
     * Null or empty text adds nothing. Refusal methods that return null therefore produce no
     * tooltip.
     */
    private void tip(int x1, int y1, int x2, int y2, String text) {
        if (text != null && !text.isEmpty()) {
            tips.add(new Tip(x1, y1, x2, y2, text));
        }
    }

    // ---- Barre d'outils : onglets + actions globales ----

    private void renderToolbar(GuiGraphics g, int mx, int my) {
        int x = Hud.innerLeft(this);
        int y = toolbarY();
        for (int i = 0; i < VIEW_LABELS.length; i++) {
            int cw = Ui.chip(g, font, x, y, VIEW_LABELS[i], i == view, mx, my);
            hit(x, y, x + cw, y + 13, A_VIEW, i);
            x += cw + 4;
        }
        int right = Hud.innerRight(this);
        // In the roles view, editability depends on the selected role, because roleRefusal weighs
        // the viewer's level against that rank.
        boolean editable = view == VIEW_GRADES ? canGrades() : StaffRules.roleRefusal(level(), role().rank) == null;
        // Below level 3 only a read-only badge is shown and no Save or Cancel button is
        // registered. The tooltip uses the grades refusal in both views.
        if (level() < 3) {
            Ui.badge(g, font, right, y + 2, "\uD83D\uDD12 Lecture seule", 0xFFE0A030);
            tip(right - 90, y, right, y + 13, StaffRules.gradesRefusal(level()));
            return;
        }
        // L'action d'enregistrement suit la vue : écrit les grades OU la ligne de rôle.
        // Elle reste désactivée tant qu'il n'y a rien à écrire ou qu'une erreur bloque.
        boolean pending = view == VIEW_GRADES ? dirty : role().dirty;
        // Only the grades view is blocked by validator errors. Role drafts are not validated
        // locally.
        boolean blocked = view == VIEW_GRADES && !errorLine.isEmpty();
        int bw = 74;
        int bx = right - bw;
        Ui.Kind k = editable && pending && !blocked ? Ui.Kind.PRIMARY : Ui.Kind.DISABLED;
        Ui.button(g, font, bx, y - 1, bw, 16, "\u2714 Enregistrer", k, mx, my);
        if (k != Ui.Kind.DISABLED) {
            hit(bx, y - 1, bx + bw, y - 1 + 16, A_SAVE, 0);
        } else {
            // Tooltip order is the blocking error first, then "no changes", then "not editable".
            tip(bx, y - 1, bx + bw, y + 16, blocked ? errorLine : !pending ? "Aucune modification" : "Non modifiable");
        }
        // Cancel sits to the left of Save and only needs pending changes. Editability does not
        // matter, because reverting never writes anything.
        int cx = bx - 4 - 58;
        Ui.Kind ck = pending ? Ui.Kind.SECONDARY : Ui.Kind.DISABLED;
        Ui.button(g, font, cx, y - 1, 58, 16, "Annuler", ck, mx, my);
        if (pending) {
            hit(cx, y - 1, cx + 58, y - 1 + 16, A_CANCEL, 0);
        }
    }

    // ---- Liste des grades (gauche) ----

    private void renderGradeList(GuiGraphics g, int mx, int my) {
        int x1 = Hud.innerLeft(this);
        int x2 = x1 + listW();
        int top = bodyTop();
        // The bottom 20 pixels of the column are kept for the row of tool buttons.
        int bottom = bodyBottom() - 16 - 4;
        Ui.well(g, x1, top, x2, bottom);
        g.enableScissor(x1, top + 1, x2, bottom - 1);
        int y = top + 2 - listBar.offset;
        for (int i = 0; i < grades.size(); i++, y += ROW_H) {
            // Rows fully outside the well are skipped. Rows that are partly visible are drawn and
            // then cut by the scissor.
            if (y + ROW_H < top || y > bottom) {
                continue;
            }
            GradeDraft gr = grades.get(i);
            // Hover is clamped to the well, so a row cut by the top or bottom edge highlights only
            // over its visible part.
            boolean hov = mx >= x1 && mx < x2 - 6 && my >= Math.max(y, top) && my < Math.min(y + ROW_H, bottom);
            Ui.row(g, x1 + 2, y, x2 - 6 - 2, y + ROW_H - 1, i == sel, hov, 0xFF000000 | gr.color);
            RankIcons.drawPhase(g, gr.phase, x1 + 6, y + 2, 9);
            // Shows the 1-based position, which is the progression order, and marks unsaved grades
            // with a cross sign.
            String n = (i + 1) + ". " + gr.name + (gr.origId.isEmpty() ? " \u271A" : "");
            int countW = gr.holders > 0 ? font.width(String.valueOf(gr.holders)) + 4 : 0;
            g.drawString(font, Ui.ellipsize(font, n, x2 - x1 - 26 - countW - 6), x1 + 18, y + 3, 0xFF000000 | gr.color, false);
            if (gr.holders > 0) {
                g.drawString(font, String.valueOf(gr.holders), x2 - 6 - 4 - countW + 2, y + 3, Hud.TEXT_DARK, false);
            }
            // Hits are recorded only while the pointer is inside the well's vertical range, so
            // rows scrolled out of view cannot be clicked through the tool buttons.
            if (my >= top && my < bottom) {
                hit(x1, Math.max(y, top), x2 - 6, Math.min(y + ROW_H, bottom), A_SEL, i);
                if (gr.holders > 0) {
                    tip(x2 - 6 - 4 - countW, y, x2 - 6, y + ROW_H, gr.holders + " joueur(s) ont ce grade");
                }
            }
        }
        g.disableScissor();
        // Content height is 14 pixels per grade plus 4 padding. For example, 10 grades give 144.
        listBar.render(g, x2 - 6 - 1, top + 1, bottom - 1, grades.size() * ROW_H + 4, mx, my);
        renderListTools(g, mx, my, x1, x2, bottom + 4);
    }

    private void renderListTools(GuiGraphics g, int mx, int my, int x1, int x2, int y) {
        boolean can = canGrades();
        GradeDraft c = cur();
        // Index 0 stays first and index 1 cannot take its place, so moving up needs sel of at
        // least 2. move() checks the same rule.
        boolean upOk = can && c != null && sel > 1;                // le premier reste à sa place
        // The first grade never moves down either. The last grade has nowhere to go.
        boolean downOk = can && c != null && sel > 0 && sel < grades.size() - 1;
        int bw = 18;
        tool(g, mx, my, x1, y, bw, "\u25B2", upOk, A_UP, upOk ? "Monter le grade" : sel <= 1 ? "Le grade de depart reste en premier" : null);
        tool(g, mx, my, x1 + bw + 2, y, bw, "\u25BC", downOk, A_DOWN, downOk ? "Descendre le grade" : null);
        int nx = x1 + 2 * (bw + 2);
        int nw = x2 - nx - bw - 2;
        // At most 64 grades can exist in the draft.
        boolean newOk = can && c != null && grades.size() < 64;
        tool(g, mx, my, nx, y, nw, "\u271A Nouveau", newOk, A_NEW, newOk ? "Nouveau grade : copie du grade selectionne, place juste apres" : null);
        String why = deleteRefusal(c);
        tool(g, mx, my, x2 - bw, y, bw, "\uD83D\uDDD1", why == null, A_DELETE, why == null ? "Supprimer le grade" : why);
    }

    private void tool(GuiGraphics g, int mx, int my, int x, int y, int w, String label, boolean ok, int action, String tipText) {
        Ui.button(g, font, x, y, w, 16, label, ok ? Ui.Kind.SECONDARY : Ui.Kind.DISABLED, mx, my);
        if (ok) {
            hit(x, y, x + w, y + 16, action, 0);
        }
        tip(x, y, x + w, y + 16, tipText);
    }

    /** Raison du refus de supprimer le grade donne, ou null. */
    private String deleteRefusal(GradeDraft c) {
        if (c == null) {
            return "Aucun grade";
        }
        String r = StaffRules.gradesRefusal(level());
        if (r != null) {
            return r;
        }
        if (grades.size() <= 1) {
            return "Il faut au moins un grade";
        }
        // A new grade passes null as its id, so protection is judged only by the id it had on the
        // server.
        return StaffRules.protectedGrade(c.origId.isEmpty() ? null : c.origId, firstId());
    }

    // ---- Fiche du grade (droite) ----

    private void renderGradePanel(GuiGraphics g, int mx, int my) {
        int x = panelX();
        int r = panelR();
        int top = bodyTop();
        int bottom = bodyBottom();
        Ui.panel(g, x - 4, top, Hud.innerRight(this), bottom);
        GradeDraft c = cur();
        if (c == null) {
            return;
        }
        g.enableScissor(x - 3, top + 1, Hud.innerRight(this) - 1, bottom - 1);
        int y = top + 4 - panelBar.offset;
        y = gradeIdentity(g, mx, my, c, x, r, y, top, bottom);
        y = gradeColour(g, mx, my, c, x, r, y, top, bottom, F_HEX, c.color, canGrades());
        y = gradePhase(g, mx, my, c, x, r, y, top, bottom);
        y = gradeStats(g, mx, my, c, x, r, y, top, bottom);
        y = gradeObjectives(g, mx, my, c, x, r, y, top, bottom);
        y = gradeRewards(g, mx, my, c, x, r, y, top, bottom);
        y = gradeDanger(g, mx, my, c, x, r, y, top, bottom);
        g.disableScissor();
        panelBar.render(g, Hud.innerRight(this) - 6 - 1, top + 1, bottom - 1,
                (y + panelBar.offset) - top, mx, my);
    }

    /**
     * True when any part of the h-pixel band lies between top and bottom.
     */
    private boolean visible(int y, int h, int top, int bottom) {
        return y + h > top && y < bottom;
    }

    /** Case de texte inline : cadre + texte, cliquable si éditable et visible. */
    private void fieldBox(GuiGraphics g, int mx, int my, int x, int y, int w, int id, String value,
                          boolean editable, int color, int top, int bottom) {
        boolean hov = editable && mx >= x && mx < x + w && my >= y && my < y + 12;
        g.fill(x, y, x + w, y + 12, editable ? (hov ? 0xFF8A93A6 : 0xFF5A6273) : 0x40FFFFFF);
        g.fill(x + 1, y + 1, x + w - 1, y + 11, editable ? 0xFF10131A : 0x30000000);
        if (fieldId != id) {
            g.drawString(font, Ui.ellipsize(font, value, w - 6), x + 3, y + 2, color, false);
        }
        // The rectangle is registered as soon as the box is partly visible, so scrolling does not
        // close an open field. It becomes clickable only when fully visible.
        if (editable && visible(y, 12, top, bottom)) {
            fieldRects.put(id, new int[]{x, y, w, 12});
            if (y >= top && y + 12 <= bottom) { // jamais de champ réel hors zone visible
                hit(x, y, x + w, y + 12, A_FIELD, id);
            }
        }
    }

    private int gradeIdentity(GuiGraphics g, int mx, int my, GradeDraft c, int x, int r, int y,
                              int top, int bottom) {
        RankIcons.drawPhase(g, c.phase, x, y, 16);
        g.drawString(font, c.name, x + 20, y + 1, 0xFF000000 | c.color, true);
        String sub = "id : " + c.id + (c.origId.isEmpty() ? "  (nouveau)" : "") + "  \u00B7  " + c.holders + " joueur(s)";
        g.drawString(font, Ui.ellipsize(font, sub, r - x - 20), x + 20, y + 10, Hud.TEXT_DARK, false);
        // The badge uses the same rule that deleteRefusal applies.
        String prot = StaffRules.protectedGrade(c.origId.isEmpty() ? null : c.origId, firstId());
        if (prot != null) {
            int bw = Ui.badge(g, font, r, y, "\uD83D\uDD12 protege", 0xFFE0A030);
            tip(r - bw, y, r, y + 11, prot);
        }
        y += 24;
        int lw = 56;
        g.drawString(font, "Nom", x, y + 2, Hud.TEXT_GRAY, false);
        fieldBox(g, mx, my, x + lw, y, Math.min(150, r - x - lw), F_NAME, c.name, canGrades(), 0xFF000000 | c.color, top, bottom);
        y += 15;
        // An id stays editable until the grade is saved. Afterwards its origId is set and this row
        // disappears.
        if (c.origId.isEmpty()) {
            // L'id n'est éditable que sur un grade pas encore enregistré.
            g.drawString(font, "Id", x, y + 2, Hud.TEXT_GRAY, false);
            fieldBox(g, mx, my, x + lw, y, Math.min(150, r - x - lw), F_ID, c.id, canGrades(), Hud.TEXT_WHITE, top, bottom);
            tip(x, y, x + lw, y + 12, "Identifiant interne (a-z, 0-9, _) : definitif une fois enregistre");
            y += 15;
        }
        return y;
    }

    /** Rangée de swatches + champ hexadécimal, commune aux grades et aux rôles. */
    private int gradeColour(GuiGraphics g, int mx, int my, GradeDraft c, int x, int r, int y,
                            int top, int bottom, int hexId, int color, boolean editable) {
        g.drawString(font, "Couleur", x, y + 2, Hud.TEXT_GRAY, false);
        int sx = x + 56;
        int sw = 11;
        // Swatches per row are what fit beside a 64-pixel hex box, between 4 and 16. For example,
        // r - sx = 150 gives 86 / 12 = 7 per row, and (16 + 6) / 7 = 3 rows.
        int per = Math.max(4, Math.min(PALETTE.length, (r - sx - 64) / (sw + 1)));
        for (int i = 0; i < PALETTE.length; i++) {
            int px = sx + (i % per) * (sw + 1);
            int py = y + (i / per) * (sw + 1);
            // Only the low 24 bits are compared, so a color that carries alpha bits still matches
            // its swatch.
            boolean on = (color & 0xFFFFFF) == PALETTE[i];
            g.fill(px, py, px + sw, py + sw, on ? 0xFFFFFFFF : 0xFF000000);
            g.fill(px + 1, py + 1, px + sw - 1, py + sw - 1, 0xFF000000 | PALETTE[i]);
            if (editable && visible(py, sw, top, bottom)) {
                // The hit argument is the RGB value itself, so no palette index is needed when it
                // is applied.
                hit(px, py, px + sw, py + sw, A_COLOR, PALETTE[i]);
            }
        }
        int rows = (PALETTE.length + per - 1) / per;
        int hx = sx + per * (sw + 1) + 4;
        fieldBox(g, mx, my, hx, y, 56, hexId, String.format("#%06X", color & 0xFFFFFF), editable, 0xFF000000 | color, top, bottom);
        // The section is at least 14 pixels high, or as tall as all the swatch rows need.
        return y + Math.max(LINE + 2, rows * (sw + 1) + 3);
    }

    private int gradePhase(GuiGraphics g, int mx, int my, GradeDraft c, int x, int r, int y, int top, int bottom) {
        g.drawString(font, "Phase", x, y + 3, Hud.TEXT_GRAY, false);
        tip(x, y, x + 54, y + 14, "La phase choisit l'embleme du grade (chat, tab, plaques) : il n'y a pas d'icone par grade");
        // La phase doit rester entre celles des grades voisins : les autres ne sont pas cliquables.
        int lo = sel > 0 ? grades.get(sel - 1).phase : 1;
        int hi = sel < grades.size() - 1 ? grades.get(sel + 1).phase : 10;
        int px = x + 56;
        for (int p = 1; p <= 10; p++, px += 15) {
            boolean ok = canGrades() && p >= lo && p <= hi;
            if (p == c.phase) {
                g.fill(px - 1, y - 1, px + 14, y + 14, 0xFFFFFFFF);
            }
            g.fill(px, y, px + 13, y + 13, p == c.phase ? 0xFF2A3040 : 0x30000000);
            RankIcons.drawPhase(g, p, px + 2, y + 2, 9);
            if (!ok && p != c.phase) {
                g.fill(px, y, px + 13, y + 13, 0x90000000);
            }
            if (ok && visible(y, 13, top, bottom)) {
                hit(px, y, px + 13, y + 13, A_PHASE, p);
            }
            tip(px, y, px + 13, y + 13, "Phase " + p + (!ok && p != c.phase
                    ? " : doit rester entre la phase du grade precedent (" + lo + ") et celle du suivant (" + hi + ")" : ""));
        }
        return y + LINE + 7;
    }

    /** Unité affichée à droite du champ d'une statistique. */
    static String unit(StatType t) {
        // Unit label shown after the value box. Types without a case get an empty label.
        return switch (t) {
            case ACTIVE_PLAYTIME_MINUTES -> "h";
            case DISTINCT_LOGIN_DAYS -> "jours";
            case DISTANCE_TRAVELED -> "blocs";
            default -> "";
        };
    }

    private int gradeStats(GuiGraphics g, int mx, int my, GradeDraft c, int x, int r, int y, int top, int bottom) {
        y = Ui.section(g, font, x, y, r - x, "Seuils a atteindre");
        y += Ui.hintWrapped(g, font, x, y, r - x,
                "0 = non demande. \u00AB au choix \u00BB : atteindre UN des seuils coches suffit.") + 3;
        // Value boxes start at half the panel width, but never more than 118 pixels in, so the
        // labels get at most that much room.
        int vx = x + Math.min(118, ((r - x) / 2));
        int vw = 66;
        for (StatType t : STATS) {
            int i = t.ordinal();
            // Economy stats are dimmed when economy is off in ClientRankData, but they remain
            // editable.
            boolean dim = t.isEconomy() && !ClientRankData.isEconomyEnabled();
            g.drawString(font, Ui.ellipsize(font, RankScreen.axisLabel(t), vx - x - 4), x, y + 2, dim ? Hud.TEXT_DARK : Hud.TEXT_GRAY, false);
            if (dim) {
                tip(x, y, vx, y + 12, "Statistique economique : sans HUDCreator elle est ignoree");
            }
            fieldBox(g, mx, my, vx, y, vw, F_STAT + i, String.valueOf(c.values[i]), canGrades(), c.values[i] > 0 ? Hud.TEXT_WHITE : Hud.TEXT_DARK, top, bottom);
            g.drawString(font, unit(t), vx + vw + 3, y + 2, Hud.TEXT_DARK, false);
            int cx = vx + vw + 10 + font.width("jours");
            // Tests the bit GradeDefinition.bit gives for this stat. A_ANYOF flips the same bit.
            boolean on = (c.anyOf & GradeDefinition.bit(t)) != 0;
            // The "any of" box only works once the stat has a threshold above 0. commitStat clears
            // the bit when a threshold goes back to 0.
            boolean usable = canGrades() && c.values[i] > 0;
            checkbox(g, cx, y + 2, on, usable, false);
            g.drawString(font, "au choix", cx + 11, y + 2, on ? Hud.TEXT_WHITE : Hud.TEXT_DARK, false);
            if (usable && visible(y, 12, top, bottom)) {
                hit(cx, y, cx + 56, y + 12, A_ANYOF, i);
            }
            if (!usable && canGrades()) {
                tip(cx, y, cx + 56, y + 12, "Donne d'abord un seuil a cette statistique");
            }
            y += LINE + 1;
        }
        return y + 4;
    }

    /**
     * The inherited dot is drawn only when the box is not checked. A full check always takes
     * precedence.
     */
    private void checkbox(GuiGraphics g, int x, int y, boolean on, boolean enabled, boolean inherited) {
        g.fill(x, y, x + 8, y + 8, enabled ? 0xFF8A93A6 : 0xFF4A505C);
        g.fill(x + 1, y + 1, x + 7, y + 7, 0xFF10131A);
        if (on) {
            g.fill(x + 2, y + 2, x + 6, y + 6, enabled ? 0xFF4FD08A : 0xFF3E7A5C);
        } else if (inherited) {
            g.fill(x + 3, y + 3, x + 5, y + 5, 0xFF6F8F7C);
        }
    }

    private int gradeObjectives(GuiGraphics g, int mx, int my, GradeDraft c, int x, int r, int y, int top, int bottom) {
        y = Ui.section(g, font, x, y, r - x, "Objectifs");
        String t = c.objectives == 0 ? "Aucun objectif a valider pour ce grade"
                : c.objectives + " objectif(s) a faire valider par les joueurs";
        g.drawString(font, Ui.ellipsize(font, t, r - x - 120), x, y + 3, Hud.TEXT_GRAY, false);
        int bw = 112;
        // Objectives are tied to saved grades, so the button stays off until the grade has a
        // server id.
        boolean ok = canGrades() && !c.origId.isEmpty();
        Ui.button(g, font, r - bw, y, bw, 14, "Gerer les objectifs", ok ? Ui.Kind.SECONDARY : Ui.Kind.DISABLED, mx, my);
        if (ok && visible(y, 14, top, bottom)) {
            hit(r - bw, y, r, y + 14, A_OBJECTIVES, 0);
        }
        if (!ok) {
            tip(r - bw, y, r, y + 14, c.origId.isEmpty() ? "Enregistre d'abord le nouveau grade" : StaffRules.gradesRefusal(level()));
        }
        return y + 20;
    }

    private int gradeRewards(GuiGraphics g, int mx, int my, GradeDraft c, int x, int r, int y, int top, int bottom) {
        y = Ui.section(g, font, x, y, r - x, "Recompenses (commandes console)");
        // Editing rewards needs both the reward permission and the grade permission.
        boolean can = canRewards() && canGrades();
        if (!can) {
            g.drawString(font, Ui.ellipsize(font, "\uD83D\uDD12 " + StaffRules.rewardsRefusal(level()), r - x), x, y + 1, 0xFFE0A030, false);
            y += LINE;
        } else {
            y += Ui.hintWrapped(g, font, x, y, r - x,
                    "Executees par la console quand un joueur atteint ce grade. {player} = son pseudo.") + 2;
        }
        if (c.rewards.isEmpty()) {
            g.drawString(font, "Aucune commande", x, y + 2, Hud.TEXT_DARK, false);
            y += LINE + 2;
        }
        for (int i = 0; i < c.rewards.size(); i++, y += LINE + 2) {
            // Leaves 16 pixels for the delete button when editing is allowed. The text is shown
            // with a leading slash.
            fieldBox(g, mx, my, x, y, r - x - (can ? 16 : 0), F_REWARD + i, "/" + c.rewards.get(i), can, Hud.TEXT_WHITE, top, bottom);
            if (can) {
                Ui.button(g, font, r - 13, y, 13, 12, "\u2715", Ui.Kind.DANGER, mx, my);
                if (visible(y, 12, top, bottom)) {
                    hit(r - 13, y, r, y + 12, A_REW_DEL, i);
                }
            }
        }
        // Same limit of 8 commands that addReward checks.
        if (can && c.rewards.size() < 8) {
            String add = "\u271A Ajouter une commande";
            int aw = font.width(add) + 14;
            Ui.button(g, font, x, y, aw, 14, add, Ui.Kind.SECONDARY, mx, my);
            if (visible(y, 14, top, bottom)) {
                hit(x, y, x + aw, y + 14, A_REW_ADD, 0);
            }
            y += 18;
        }
        return y + 4;
    }

    private int gradeDanger(GuiGraphics g, int mx, int my, GradeDraft c, int x, int r, int y, int top, int bottom) {
        y = Ui.section(g, font, x, y, r - x, "Zone sensible");
        // Same reason as the trash button in the list tools, so the two controls always agree.
        String why = deleteRefusal(c);
        Ui.button(g, font, x, y, 110, 14, "Supprimer ce grade", why == null ? Ui.Kind.DANGER : Ui.Kind.DISABLED, mx, my);
        if (why == null && visible(y, 14, top, bottom)) {
            hit(x, y, x + 110, y + 14, A_DELETE, 0);
        }
        if (why != null) {
            g.drawString(font, Ui.ellipsize(font, why, r - x - 116), x + 116, y + 3, Hud.TEXT_DARK, false);
            tip(x, y, x + 110, y + 14, why);
        }
        return y + 22;
    }

    // ---- Confirmation de suppression (modale) ----

    private void renderConfirm(GuiGraphics g, int mx, int my) {
        // The index can be stale after a rebuild or a deletion. In that case the modal closes.
        GradeDraft c = confirmDelete < grades.size() ? grades.get(confirmDelete) : null;
        if (c == null) {
            confirmDelete = -1;
            return;
        }
        g.fill(0, 0, width, height, 0xA0000000);
        int w = Math.min(280, width - 20);
        int h = 104;
        int x = (width - w) / 2;
        int y = (height - h) / 2;
        Ui.panel(g, x, y, x + w, y + h);
        g.drawString(font, Ui.ellipsize(font, "Supprimer le grade \u00AB " + c.name + " \u00BB ?", w - 12), x + 6, y + 6, 0xFFFF8080, false);
        int ly = y + 20;
        // Index 0 shows "?", and deleteConfirmed ignores index 0 anyway.
        String below = confirmDelete > 0 ? grades.get(confirmDelete - 1).name : "?";
        g.drawString(font, c.holders == 0 ? "Aucun joueur n'a ce grade." : c.holders + " joueur(s) ont ce grade.",
                x + 6, ly, c.holders == 0 ? Hud.TEXT_GRAY : 0xFFFFC060, false);
        ly += LINE;
        if (c.holders > 0) {
            checkbox(g, x + 6, ly, confirmReassign, true, false);
            g.drawString(font, Ui.ellipsize(font, "Les reaffecter au grade precedent (" + below + ")", w - 24), x + 18, ly, Hud.TEXT_WHITE, false);
            // The hit covers the whole line, not just the box, and the modal's hits are recorded
            // after everything else, so they win.
            hit(x + 6, ly - 2, x + w - 6, ly + 10, A_CONF_REASSIGN, 0);
            ly += LINE;
        }
        // Attached objectives block deletion first. Otherwise holders block it until reassignment
        // is ticked.
        String block = c.objectives > 0
                ? (c.objectives + " objectif(s) rattache(s) : supprime-les d'abord (Gerer les objectifs)")
                : (c.holders > 0 && !confirmReassign ? "Coche la reaffectation pour supprimer un grade que des joueurs ont" : null);
        if (block != null) {
            Ui.hintWrapped(g, font, x + 6, ly, w - 12, block);
        } else {
            Ui.hintWrapped(g, font, x + 6, ly, w - 12, "La suppression part a l'enregistrement (sauvegarde .bak automatique).");
        }
        int by = y + h - 20;
        Ui.button(g, font, x + w - 6 - 80, by, 80, 14, "Supprimer", block == null ? Ui.Kind.DANGER : Ui.Kind.DISABLED, mx, my);
        if (block == null) {
            hit(x + w - 6 - 80, by, x + w - 6, by + 14, A_CONF_OK, 0);
        }
        Ui.button(g, font, x + w - 6 - 80 - 4 - 64, by, 64, 14, "Annuler", Ui.Kind.SECONDARY, mx, my);
        // The hit spans x + w - 154 to x + w - 90, the same area as the 64-pixel Cancel button
        // drawn above.
        hit(x + w - 6 - 148, by, x + w - 6 - 84, by + 14, A_CONF_CANCEL, 0);
    }

    // ---- Rôles ----

    private int members(StaffRank r) {
        // Counts members whose rank ordinal matches, reading the latest server state, not the
        // drafts.
        int n = 0;
        if (state != null) {
            for (GradeEditorPackets.Member m : state.members()) {
                if (m.rank() == r.ordinal()) {
                    n++;
                }
            }
        }
        return n;
    }

    private void renderRoleList(GuiGraphics g, int mx, int my) {
        int x1 = Hud.innerLeft(this);
        int x2 = x1 + listW();
        int top = bodyTop();
        int bottom = bodyBottom();
        Ui.well(g, x1, top, x2, bottom);
        int y = top + 2;
        boolean honoraryHeader = false;
        // Rows are 16 pixels apart while the highlight is 14 high. The "Honorifiques" header is
        // added once, before the first honorary role in array order, and pushes every later row
        // down.
        for (int i = 0; i < roles.length; i++, y += 16) {
            RoleDraft r = roles[i];
            if (r == null) {
                continue;
            }
            if (r.rank.isHonorary() && !honoraryHeader) {
                honoraryHeader = true;
                y += 3;
                g.drawString(font, Ui.ellipsize(font, "Honorifiques", x2 - x1 - 10), x1 + 5, y, Hud.TEXT_DARK, false);
                y += LINE - 1;
            }
            boolean hov = mx >= x1 && mx < x2 && my >= y && my < y + ROW_H;
            Ui.row(g, x1 + 2, y, x2 - 2, y + ROW_H, i == roleSel, hov, 0xFF000000 | r.color);
            // nativeIcon maps the stored icon ordinal to a glyph, or null for an ordinal without
            // one.
            RankIcons.draw(g, nativeIcon(r.icon), r.color, x1 + 6, y + 2, 9);
            g.drawString(font, Ui.ellipsize(font, r.name + (r.dirty ? " *" : ""), x2 - x1 - 40), x1 + 18, y + 3, 0xFF000000 | r.color, false);
            String n = String.valueOf(members(r.rank));
            g.drawString(font, n, x2 - 6 - font.width(n), y + 3, Hud.TEXT_DARK, false);
            hit(x1, y, x2, y + ROW_H, A_ROLE, i);
        }
        y += 6;
        Ui.hintWrapped(g, font, x1 + 4, y, x2 - x1 - 8,
                "Du plus haut au plus bas. Admin et Developpeur ont la meme autorite ; le Fondateur est au-dessus de tous. Builder : titre de remerciement, aucun pouvoir.");
    }

    /** Glyphe natif du rôle d'ordinal donné, ou null. */
    static RankGlyphs.Icon nativeIcon(int ordinal) {
        // Only the six staff ranks have glyphs. Every other ordinal, including NONE, falls to
        // null.
        return switch (StaffRank.fromOrdinal(ordinal)) {
            case HELPER -> RankGlyphs.Icon.STAFF_HELPER;
            case MODERATEUR -> RankGlyphs.Icon.STAFF_MODERATEUR;
            case ADMIN -> RankGlyphs.Icon.STAFF_ADMIN;
            case DEVELOPPEUR -> RankGlyphs.Icon.STAFF_DEVELOPPEUR;
            case FONDATEUR -> RankGlyphs.Icon.STAFF_FONDATEUR;
            case BUILDER -> RankGlyphs.Icon.STAFF_BUILDER;
            default -> null;
        };
    }

    private void renderRolePanel(GuiGraphics g, int mx, int my) {
        int x = panelX();
        int r = panelR();
        int top = bodyTop();
        int bottom = bodyBottom();
        Ui.panel(g, x - 4, top, Hud.innerRight(this), bottom);
        // role() returns null before the first state has filled the slot.
        RoleDraft ro = role();
        if (ro == null) {
            return;
        }
        // A refusal disables the name, color and icon controls. Node and member controls run their
        // own checks.
        String refusal = StaffRules.roleRefusal(level(), ro.rank);
        boolean can = refusal == null;
        g.enableScissor(x - 3, top + 1, Hud.innerRight(this) - 1, bottom - 1);
        int y = top + 4 - panelBar.offset;

        RankIcons.draw(g, nativeIcon(ro.icon), ro.color, x, y, 16);
        g.drawString(font, ro.name, x + 20, y + 1, 0xFF000000 | ro.color, true);
        g.drawString(font, Ui.ellipsize(font,
                        "id : " + ro.rank.getId() + "  \u00B7  autorite " + ro.rank.authority() + "  \u00B7  "
                                + members(ro.rank) + " membre(s)", r - x - 20),
                x + 20, y + 10, Hud.TEXT_DARK, false);
        y += 22;
        if (!can) {
            g.drawString(font, Ui.ellipsize(font, "\uD83D\uDD12 " + refusal, r - x), x, y, 0xFFE0A030, false);
            y += LINE;
        }

        // Nom
        g.drawString(font, "Nom", x, y + 2, Hud.TEXT_GRAY, false);
        // Role names get the same 150-pixel box as grade names, and commitRole cuts them to 24
        // characters.
        fieldBox(g, mx, my, x + 56, y, Math.min(150, r - x - 56), F_ROLE_NAME, ro.name, can, 0xFF000000 | ro.color, top, bottom);
        y += LINE + 3;

        // Couleur
        y = gradeColour(g, mx, my, null, x, r, y, top, bottom, F_ROLE_HEX, ro.color, can);

        // Icône
        y = roleIcons(g, ro, can, x, y, top, bottom);

        // Permissions
        y = roleNodes(g, mx, my, ro, can, x, r, y, top, bottom);

        // Membres
        y = roleMembers(g, mx, my, ro, x, r, y, top, bottom);

        g.disableScissor();
        panelBar.render(g, Hud.innerRight(this) - 6 - 1, top + 1, bottom - 1,
                (y + panelBar.offset) - top, mx, my);
    }

    /**
     * Offers one icon per role, last entry first. The hit argument is that rank's ordinal, which
     * A_ICON stores directly.
     */
    private int roleIcons(GuiGraphics g, RoleDraft ro, boolean can, int x, int y, int top, int bottom) {
        g.drawString(font, "Icone", x, y + 3, Hud.TEXT_GRAY, false);
        int px = x + 56;
        for (int k = StaffRules.ROLES.length - 1; k >= 0; k--, px += 16) {
            int ord = StaffRules.ROLES[k].ordinal();
            if (ord == ro.icon) {
                g.fill(px - 1, y - 1, px + 14, y + 14, 0xFFFFFFFF);
            }
            g.fill(px, y, px + 13, y + 13, ord == ro.icon ? 0xFF2A3040 : 0x30000000);
            RankIcons.draw(g, nativeIcon(ord), ro.color, px + 2, y + 2, 9);
            if (can && visible(y, 13, top, bottom)) {
                hit(px, y, px + 13, y + 13, A_ICON, ord);
            }
            tip(px, y, px + 13, y + 13, "Icone " + StaffRules.ROLES[k].getDefaultDisplayName());
        }
        return y + LINE + 7;
    }

    private int roleNodes(GuiGraphics g, int mx, int my, RoleDraft ro, boolean can, int x, int r, int y, int top, int bottom) {
        y = Ui.section(g, font, x, y, r - x, "Permissions");
        // Honorary roles get no node list at all, only an explanation, so their own mask cannot be
        // edited here.
        if (ro.rank.isHonorary()) {
            y += Ui.hintWrapped(g, font, x, y, r - x,
                    "Role honorifique : aucune permission, ni heritee ni donnee. Un " + ro.name
                            + " a exactement les droits d'un joueur normal.") + 2;
            return y + 6;
        }
        y += Ui.hintWrapped(g, font, x, y, r - x,
                "Carre vert = ce role donne la permission. Petit point = heritee d'un role en dessous.") + 2;
        // Computed from the drafts, so an unsaved change to a lower role shows as inherited right
        // away.
        long inherited = inheritedMask(ro.rank);
        for (int i = 0; i < StaffRules.NODES.length; i++, y += 11) {
            // Bit i of own matches NODES[i] and NODE_LABELS[i]. A long holds at most 64 nodes.
            long bit = 1L << i;
            boolean on = (ro.own & bit) != 0L;
            // nodeRefusal also takes whether the viewer's own mask from state holds this node.
            String why = StaffRules.nodeRefusal(level(), ro.rank,
                    state != null && (state.held() & bit) != 0L);
            checkbox(g, x, y + 2, on, why == null, (inherited & bit) != 0L);
            g.drawString(font, Ui.ellipsize(font, StaffRules.NODE_LABELS[i], r - x - 130), x + 12, y + 2,
                    on || (inherited & bit) != 0L ? Hud.TEXT_WHITE : Hud.TEXT_GRAY, false);
            String node = StaffRules.NODES[i];
            g.drawString(font, Ui.ellipsize(font, node, 116), r - Math.min(116, font.width(node)), y + 2, Hud.TEXT_DARK, false);
            // A refused node gets a tooltip only when the role itself is editable, to explain the
            // one disabled line.
            if (why == null && visible(y, 11, top, bottom)) {
                hit(x, y, r - 120, y + 11, A_NODE, i);
            } else if (can) {
                tip(x, y, r - 120, y + 11, why);
            }
            if ((inherited & bit) != 0L && !on) {
                tip(x, y, x + 10, y + 11, "Heritee d'un role en dessous");
            }
        }
        return y + 6;
    }

    /**
     * ORs the own masks of every other role that this rank inherits from. A role never counts
     * itself.
     */
    private long inheritedMask(StaffRank rank) {
        long m = 0;
        for (RoleDraft o : roles) {
            if (o != null && o.rank != rank && rank.inherits(o.rank)) {
                m |= o.own;
            }
        }
        return m;
    }

    private int roleMembers(GuiGraphics g, int mx, int my, RoleDraft ro, int x, int r, int y, int top, int bottom) {
        y = Ui.section(g, font, x, y, r - x, "Membres");
        // The founder count goes to memberRefusal together with the viewer's level.
        int founders = state == null ? 0 : state.founders();
        // Lets memberRefusal know whether a listed member is the viewer.
        UUID me = minecraft != null && minecraft.player != null ? minecraft.player.getUUID() : null;
        int idx = 0;
        int shown = 0;
        // state cannot be null here, because render returns before the panels while it is null.
        for (GradeEditorPackets.Member m : state.members()) {
            // idx counts every member, not just the ones shown, so the hit argument indexes
            // state.members() directly.
            idx++;
            if (m.rank() != ro.rank.ordinal()) {
                continue;
            }
            shown++;
            g.fill(x, y + 3, x + 4, y + 7, m.online() ? 0xFF4FD08A : 0xFF5A6273);
            g.drawString(font, m.name(), x + 8, y + 2, Hud.TEXT_WHITE, false);
            // Removal is checked as a change from this rank to NONE, and adding as a change from
            // NONE to this rank.
            String why = StaffRules.memberRefusal(level(), m.uuid().equals(me), ro.rank, StaffRank.NONE, founders);
            Ui.button(g, font, r - 54, y, 54, 12, "Retirer", why == null ? Ui.Kind.DANGER : Ui.Kind.DISABLED, mx, my);
            if (why == null && visible(y, 12, top, bottom)) {
                hit(r - 54, y, r, y + 12, A_MEMBER_DEL, idx - 1);
            } else {
                tip(r - 54, y, r, y + 12, why);
            }
            y += LINE + 2;
        }
        if (shown == 0) {
            g.drawString(font, "Personne n'a ce role", x, y + 2, Hud.TEXT_DARK, false);
            y += LINE + 2;
        }
        String addWhy = StaffRules.memberRefusal(level(), false, StaffRank.NONE, ro.rank, founders);
        boolean can = addWhy == null;
        g.drawString(font, "Ajouter", x, y + 2, Hud.TEXT_GRAY, false);
        // The placeholder shows only while the name is empty and the box is not being edited.
        fieldBox(g, mx, my, x + 56, y, 100, F_MEMBER, memberName.isEmpty() && fieldId != F_MEMBER ? "pseudo..." : memberName,
                can, memberName.isEmpty() ? Hud.TEXT_DARK : Hud.TEXT_WHITE, top, bottom);
        // Giving a role needs permission and a non-blank name. The name is stored only when the
        // field is committed, so a click elsewhere has to commit it first.
        boolean go = can && !memberName.isBlank();
        Ui.button(g, font, x + 160, y, 60, 12, "Donner", go ? Ui.Kind.SUCCESS : Ui.Kind.DISABLED, mx, my);
        if (go && visible(y, 12, top, bottom)) {
            hit(x + 160, y, x + 220, y + 12, A_MEMBER_ADD, 0);
        }
        if (!can) {
            tip(x, y, x + 220, y + 12, addWhy);
        }
        return y + LINE + 8;
    }

    // ---- Bande d'état / pied ----

    private long messageAt;

    private void renderFooter(GuiGraphics g, int mx, int my) {
        int x = Hud.innerLeft(this);
        int y = bodyBottom() + 2;
        int w = Hud.innerWidth(this);
        // A server message stays in front for 12 seconds after it arrived.
        boolean fresh = !message.isEmpty() && System.currentTimeMillis() - messageAt < 12000;
        // A conflict (kind 3) adds a Reload button, which throws away the drafts and fetches state
        // again.
        if (fresh && messageKind == 3) {
            Ui.button(g, font, x + w - 64, y - 1, 64, 12, "\u27F3 Recharger", Ui.Kind.PRIMARY, mx, my);
            hit(x + w - 64, y - 1, x + w, y + 11, A_RELOAD, 0);
            w -= 68;
        }
        String line;
        int color;
        // Footer priority: a fresh message, then the Escape warning, then the grade error, then
        // unsaved grades with the first warning, then the last change time, then a hint for the
        // view.
        if (fresh) {
            line = (messageKind == 1 ? "\u2714 " : "\u2718 ") + message;
            color = messageKind == 1 ? 0xFF3FB86A : 0xFFE05A5A;
        } else if (escArmed) {
            line = "Modifications non enregistrees : Echap a nouveau pour quitter sans enregistrer";
            color = 0xFFFFC060;
        } else if (view == VIEW_GRADES && !errorLine.isEmpty() && dirty) {
            line = "\u2718 " + errorLine;
            color = 0xFFE05A5A;
        } else if (view == VIEW_GRADES && dirty) {
            line = "Modifications non enregistrees" + (warnLine.isEmpty() ? "" : " \u00B7 \u26A0 " + warnLine);
            color = 0xFFFFC060;
        } else if (state.gradesAt() > 0 && view == VIEW_GRADES) {
            // Minutes since gradesAt, clamped at 0. For example, 45 shows "45 min" and 135 shows
            // "2 h".
            long s = Math.max(0, (System.currentTimeMillis() - state.gradesAt()) / 60_000L);
            line = "Derniere modification : " + state.gradesBy() + " il y a "
                    + (s < 60 ? s + " min" : (s / 60) + " h");
            color = Hud.TEXT_DARK;
        } else {
            line = view == VIEW_GRADES
                    ? "Ordre de la liste = ordre de progression. Un joueur garde toujours le grade qu'il a."
                    : "Seul un Fondateur nomme ou retire un Fondateur, un Admin ou un Developpeur.";
            color = Hud.TEXT_DARK;
        }
        String cut = Ui.ellipsize(font, line, w);
        g.drawString(font, cut, x, y + 1, color, false);
        // The full line goes into a tooltip only when it had to be shortened.
        if (!cut.equals(line)) {
            tip(x, y, x + w, y + 10, line);
        }
    }

    // ─────────────────────────── champ de saisie inline ───────────────────────────

    /** Replace le champ réel à l'emplacement tiré par le rendu de la frame courante. */
    private void placeField() {
        // Keeps the EditBox over its box while the content scrolls or moves.
        if (fieldId < 0) {
            return;
        }
        int[] rc = fieldRects.get(fieldId);
        if (rc == null) {
            // The box was not drawn this frame, so the input is committed instead of left
            // floating.
            commitField(); // la case n'est plus affichée (changement d'onglet, suppression…)
            return;
        }
        field.setX(rc[0]);
        field.setY(rc[1]);
        field.setWidth(rc[2]);
    }

    /**
     * Any previous input is committed first. If the target no longer exists, nothing opens.
     */
    private void openField(int id) {
        commitField(); // une seule saisie à la fois
        String v = fieldValue(id);
        if (v == null) {
            return;
        }
        fieldId = id;
        // Reward lines allow 257 characters, a slash plus 256. Hex fields allow 7, as in
        // "#RRGGBB". Every other field allows 32.
        field.setMaxLength(id >= F_REWARD ? 257 : (id == F_HEX || id == F_ROLE_HEX ? 7 : 32));
        field.setValue(v);
        field.visible = true;
        field.setFocused(true);
        setFocused(field);
        field.moveCursorToEnd(false);
        placeField(); // place le champ tout de suite sur sa case
    }

    /**
     * Returns the current text for a field id, or null when the target is missing, such as a
     * reward index beyond the list or no grade selected.
     */
    private String fieldValue(int id) {
        GradeDraft c = cur();
        RoleDraft ro = role();
        if (id == F_NAME && c != null) {
            return c.name;
        }
        if (id == F_ID && c != null) {
            return c.id;
        }
        if (id == F_HEX && c != null) {
            // Shows the color in the same "#RRGGBB" form that parseHex reads back.
            return String.format("#%06X", c.color);
        }
        if (id >= F_STAT && id < F_STAT + STATS.length && c != null) {
            return String.valueOf(c.values[id - F_STAT]);
        }
        if (id >= F_REWARD && c != null && id - F_REWARD < c.rewards.size()) {
            return "/" + c.rewards.get(id - F_REWARD);
        }
        if (id == F_ROLE_NAME && ro != null) {
            return ro.name;
        }
        if (id == F_ROLE_HEX && ro != null) {
            return String.format("#%06X", ro.color);
        }
        if (id == F_MEMBER) {
            return memberName;
        }
        return null;
    }

    /**
     * Closes the input without touching any draft. Escape and rebuildGrades rely on this to
     * discard text.
     */
    private void hideField() {
        fieldId = -1;
        if (field != null) {
            field.visible = false;
            field.setFocused(false);
        }
    }

    /** Valide la saisie en cours dans sa cible et referme le champ. */
    private void commitField() {
        if (fieldId < 0) {
            return;
        }
        int id = fieldId;
        // Surrounding spaces are removed for every target before it is applied.
        String v = field.getValue().trim();
        hideField();
        GradeDraft c = cur();
        RoleDraft ro = role();
        // The member name is only stored here. Sending happens through the Give button.
        if (id == F_MEMBER) {
            memberName = v;
            return;
        }
        if (id == F_ROLE_NAME || id == F_ROLE_HEX) {
            commitRole(ro, id, v);
            return;
        }
        if (c == null) {
            return;
        }
        // An empty name is ignored and the old one kept. Longer names are cut to 32 characters.
        if (id == F_NAME && !v.isEmpty() && !v.equals(c.name)) {
            c.name = v.length() > 32 ? v.substring(0, 32) : v;
            touch();
        } else if (id == F_ID && !v.equals(c.id)) {
            // Only lowercased here. Whether the id has a usable shape is left to the validator.
            c.id = v.toLowerCase(Locale.ROOT); // normalisé ; le validateur dira si c'est un identifiant utilisable
            touch();
        } else if (id == F_HEX) {
            // Input that is not a color (-1) or is unchanged leaves the draft clean.
            int col = parseHex(v);
            if (col >= 0 && col != c.color) {
                c.color = col;
                touch();
            }
        } else if (id >= F_STAT && id < F_STAT + STATS.length) {
            commitStat(c, id - F_STAT, v);
        } else if (id >= F_REWARD) {
            commitReward(c, id - F_REWARD, v);
        }
    }

    /**
     * Spaces and underscores are removed before parsing, so "1 000" and "1_000" both give 1000.
     * The result is then clamped between 0 and GradeValidator.maxOf for the stat, so "-5" gives 0.
     */
    private void commitStat(GradeDraft c, int i, String v) {
        try {
            long n = Long.parseLong(v.replace(" ", "").replace("_", ""));
            n = Math.max(0, Math.min(GradeValidator.maxOf(STATS[i]), n));
            if (n != c.values[i]) {
                c.values[i] = n;
                // A stat at 0 is not required, so it cannot stay an "any of" choice.
                if (n == 0) { // un objectif « au choix » doit rester atteignable
                    c.anyOf &= ~GradeDefinition.bit(STATS[i]);
                }
                touch();
            }
        } catch (NumberFormatException ignored) {
            // saisie ignorée : le champ garde l'ancienne valeur au prochain affichage
        }
    }

    /** Applique une ligne de la liste de recompenses : vide la supprime, sinon la remplace. */
    private void commitReward(GradeDraft c, int i, String v) {
        // The reward may already be gone, for example after a delete click.
        if (i >= c.rewards.size()) {
            return;
        }
        // Removes the slash added for display. "/give x" becomes "give x", and a lone "/" becomes
        // empty, which deletes the line.
        String t = v.startsWith("/") ? v.substring(1).trim() : v;
        if (t.isEmpty()) {
            c.rewards.remove(i);
        } else if (t.equals(c.rewards.get(i))) {
            return;
        } else {
            c.rewards.set(i, t);
        }
        // Every real change makes the reward map go to the validator and save().
        rewardsTouched = true;
        touch();
    }

    /**
     * Role edits only set the role's dirty flag. Roles have no local validator, so touch() is not
     * called.
     */
    private void commitRole(RoleDraft ro, int id, String v) {
        if (ro == null) {
            return;
        }
        if (id == F_ROLE_NAME && !v.isEmpty() && !v.equals(ro.name)) {
            ro.name = v.length() > 24 ? v.substring(0, 24) : v;
            ro.dirty = true;
        }
        if (id == F_ROLE_HEX) {
            int col = parseHex(v);
            if (col >= 0 && col != ro.color) {
                ro.color = col;
                ro.dirty = true;
            }
        }
    }

    /** Lit une couleur « #RRGGBB » ou « 0xRRGGBB » ; -1 si la saisie n'en est pas une. */
    static int parseHex(String v) {
        String t = v.trim();
        if (t.startsWith("#")) {
            t = t.substring(1);
        }
        if (t.startsWith("0x") || t.startsWith("0X")) {
            t = t.substring(2);
        }
        if (t.length() != 6) {
            return -1;
        }
        try {
            return Integer.parseInt(t, 16);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    // ─────────────────────────── clics ───────────────────────────

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        // Tab clicks are handled first, except while the modal is open.
        if (confirmDelete < 0 && RanksHud.mouseClicked(this, mx, my, "\u265b Grades")) {
            return true;
        }
        // A click on the open EditBox goes to the widget, so the cursor can be placed without
        // committing.
        if (fieldId >= 0 && field.isMouseOver(mx, my)) {
            return super.mouseClicked(mx, my, button);
        }
        // Any other click commits the open input before it acts, so an action sees the edited
        // value.
        commitField(); // clic ailleurs : la saisie en cours est validée
        if (confirmDelete < 0 && (listBar.mouseClicked(mx, my, button) || panelBar.mouseClicked(mx, my, button))) {
            return true;
        }
        if (button != 0) {
            return super.mouseClicked(mx, my, button);
        }
        // Scanning backwards lets the hit drawn last, and so on top, win.
        for (int i = hits.size() - 1; i >= 0; i--) {
            Hit h = hits.get(i);
            if (mx < h.x1 || mx >= h.x2 || my < h.y1 || my >= h.y2) {
                continue;
            }
            if (confirmDelete >= 0 && h.action < A_CONF_REASSIGN) {
                continue; // la confirmation modale passe devant
            }
            click(h.action, h.arg);
            return true;
        }
        return super.mouseClicked(mx, my, button);
    }

    /**
     * Every click action cancels a pending Escape warning.
     */
    private void click(int action, int arg) {
        escArmed = false;
        switch (action) {
            // Changing view or selection resets the panel scroll, because the new panel has a
            // different height.
            case A_VIEW -> { view = arg; panelBar.offset = 0; }
            case A_SEL -> { sel = arg; panelBar.offset = 0; }
            case A_UP -> move(-1);
            case A_DOWN -> move(1);
            case A_NEW -> duplicate();
            // Opens the modal for the current selection. Reassignment always starts unticked.
            case A_DELETE -> { confirmDelete = sel; confirmReassign = false; }
            case A_FIELD -> openField(arg);
            case A_COLOR -> colour(arg);
            case A_PHASE -> { GradeDraft c = cur(); if (c != null && c.phase != arg) { c.phase = arg; touch(); } }
            // Flips the bit. The render code only offers this hit while the stat has a threshold.
            case A_ANYOF -> { GradeDraft c = cur(); if (c != null) { c.anyOf ^= GradeDefinition.bit(STATS[arg]); touch(); } }
            // Opens another screen. This screen's drafts are not sent.
            case A_OBJECTIVES -> { if (minecraft != null) minecraft.setScreen(new ManageObjectivesScreen()); }
            case A_REW_DEL -> { GradeDraft c = cur(); if (c != null && arg < c.rewards.size()) { c.rewards.remove(arg); rewardsTouched = true; touch(); } }
            case A_REW_ADD -> addReward();
            case A_SAVE -> save();
            case A_CANCEL -> cancel();
            case A_RELOAD -> reload();
            // A name typed for one role is not carried over to another.
            case A_ROLE -> { roleSel = arg; panelBar.offset = 0; memberName = ""; }
            case A_ICON -> { RoleDraft ro = role(); if (ro.icon != arg) { ro.icon = arg; ro.dirty = true; } }
            case A_NODE -> {
                RoleDraft ro = role();
                // Flips node bit arg in the selected role's own mask.
                ro.own ^= 1L << arg;
                ro.dirty = true;
            }
            // arg is the index into state.members() recorded by roleMembers. Removal is sent as a
            // change to NONE.
            case A_MEMBER_DEL -> memberAction(state.members().get(arg).name(), StaffRank.NONE);
            case A_MEMBER_ADD -> memberAction(memberName, role().rank);
            case A_CONF_REASSIGN -> confirmReassign = !confirmReassign;
            case A_CONF_OK -> deleteConfirmed();
            case A_CONF_CANCEL -> confirmDelete = -1;
            default -> { }
        }
    }

    /**
     * One palette hit serves both views. The target is chosen by the view that is shown.
     */
    private void colour(int rgb) {
        if (view == VIEW_ROLES) {
            RoleDraft ro = role();
            if (ro.color != rgb) {
                ro.color = rgb;
                ro.dirty = true;
            }
            return;
        }
        GradeDraft c = cur();
        if (c != null && c.color != rgb) {
            c.color = rgb;
            touch();
        }
    }

    /**
     * Index 0 never moves and nothing moves into it. For example, sel = 1 with d = -1 gives to = 0
     * and nothing happens.
     */
    private void move(int d) {
        int to = sel + d;
        if (sel <= 0 || to <= 0 || to >= grades.size()) {
            return;
        }
        GradeDraft g = grades.remove(sel);
        grades.add(to, g);
        sel = to;
        touch();
    }

    /**
     * Copie le grade sélectionné dans un nouveau grade juste après lui.
     *
     * <p>Nom, couleur, phase et seuils sont repris du grade copie ; l'identifiant reçoit
     * un suffixe libre.
     */
    private void duplicate() {
        GradeDraft c = cur();
        if (c == null) {
            return;
        }
        GradeDraft n = new GradeDraft();
        // The id base is cut to 24 characters before the suffix is added.
        String base = c.id.length() > 24 ? c.id.substring(0, 24) : c.id;
        String id = base + "_2";
        // Tries base_2, base_3 and so on until an id is taken by neither a draft nor a server
        // grade. A server id deleted in the draft is therefore never reused.
        for (int k = 2; idTaken(id); k++) {
            id = base + "_" + k;
        }
        n.id = id;
        // The name is cut to 24 characters before " (copie)" is appended.
        n.name = (c.name.length() > 24 ? c.name.substring(0, 24) : c.name) + " (copie)";
        n.color = c.color;
        n.phase = c.phase;
        n.anyOf = c.anyOf;
        System.arraycopy(c.values, 0, n.values, 0, c.values.length);
        // Inserted right after the source and selected.
        grades.add(sel + 1, n);
        sel = sel + 1;
        panelBar.offset = 0;
        touch();
    }

    private boolean idTaken(String id) {
        for (GradeDraft g : grades) {
            if (g.id.equals(id)) {
                return true;
            }
        }
        for (GradeDefinition d : original) {
            if (d.id().equals(id)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Adds a placeholder command and opens its field at once, so the user types over it. The limit
     * of 8 is checked again here.
     */
    private void addReward() {
        GradeDraft c = cur();
        if (c == null || c.rewards.size() >= 8) {
            return;
        }
        // The placeholder goes through the same validation and save path as any other command.
        c.rewards.add("give {player} minecraft:bread 1");
        rewardsTouched = true;
        touch();
        openField(F_REWARD + c.rewards.size() - 1);
    }

    /**
     * Closes the modal first. Index 0 and stale indices are ignored.
     */
    private void deleteConfirmed() {
        int i = confirmDelete;
        confirmDelete = -1;
        if (i <= 0 || i >= grades.size()) {
            return;
        }
        if (grades.get(i).holders > 0) {
            // Once set, reassignment stays requested for this draft until the next rebuild, even
            // if the user deletes nothing else.
            reassign = true; // réaffectation des joueurs demandée à l'enregistrement
        }
        grades.remove(i);
        // Selects the grade just above the removed one.
        sel = Math.max(0, i - 1);
        panelBar.offset = 0;
        touch();
    }

    // ---- Envoi ----

    private void save() {
        // Commits any open input, so the packet carries the latest typed value.
        commitField();
        if (state == null) {
            return;
        }
        if (view == VIEW_ROLES) {
            RoleDraft ro = role();
            // Operation 1 rewrites the role's name, color, icon and node mask. rolesVersion lets
            // the server detect that roles changed in the meantime.
            PacketDistributor.sendToServer(new GradeEditorPackets.RoleAction(1,
                    ro.rank.ordinal(), state.rolesVersion(), "", ro.name, ro.color, ro.icon, ro.own));
            return;
        }
        // ids and defs are parallel lists. An empty id tells the server the definition at that
        // position is new.
        List<String> ids = new ArrayList<>();
        List<GradeDefinition> defs = new ArrayList<>();
        for (GradeDraft g : grades) {
            ids.add(g.origId);
            defs.add(toDef(g));
        }
        // The draft is not cleared here. The server's reply with msgKind 1 goes through onState,
        // which rebuilds the saved view.
        PacketDistributor.sendToServer(new GradeEditorPackets.SaveGrades(state.gradesVersion(), reassign, ids, defs,
                rewardsTouched && canRewards() ? rewardMap() : null));
    }

    /**
     * Reverts only the view that is shown: the selected role, or every grade together with the
     * reward and reassign flags.
     */
    private void cancel() {
        hideField();
        if (view == VIEW_ROLES) {
            roles[roleSel] = roleOf(state, roleSel);
        } else {
            rebuildGrades(state);
        }
        revalidate();
    }

    /**
     * Abandonne les brouillons et redemande l'état au serveur (bouton proposé sur conflit).
     */
    private void reload() {
        dirty = false;
        for (RoleDraft r : roles) {
            if (r != null) {
                r.dirty = false;
            }
        }
        message = "";
        PacketDistributor.sendToServer(new GradeEditorPackets.Request(false));
    }

    /**
     * Donne le rôle {@code to} à un joueur, ou le lui retire avec {@link StaffRank#NONE}.
     */
    private void memberAction(String name, StaffRank to) {
        if (name == null || name.isBlank()) {
            return;
        }
        PacketDistributor.sendToServer(new GradeEditorPackets.RoleAction(0,
                to.ordinal(), state.rolesVersion(), name.trim(), "", 0, 0, 0L));
        // The field is cleared after a grant. A removal comes from the member list and leaves the
        // typed name alone.
        if (to != StaffRank.NONE) {
            memberName = "";
        }
    }

    // ─────────────────────────── clavier / défilement ───────────────────────────

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // While an input is open, every key is consumed so screen shortcuts do not fire while
        // typing.
        if (fieldId >= 0) {
            // Enter commits the input and ends editing.
            if (keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_KP_ENTER) {
                commitField();
                if (view == VIEW_ROLES && memberName.length() > 0
                        && fieldValue(F_MEMBER) != null) {
                    return true;
                }
                return true;
            }
            // Escape discards the input and keeps the screen open.
            if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
                hideField();
                return true;
            }
            // Tab commits instead of moving focus.
            if (keyCode == GLFW.GLFW_KEY_TAB) {
                commitField(); // évite de perdre discrètement une saisie en la jetant
                return true;
            }
            // The result is not used, since the key is consumed either way.
            if (field.keyPressed(keyCode, scanCode, modifiers)) {
                // consommé par le champ
            }
            return true;
        }
        if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
            // Escape closes the modal before it does anything else.
            if (confirmDelete >= 0) {
                confirmDelete = -1;
                return true;
            }
            // Le départ sans enregistrer détruit tout le brouillon (grades modifiés ET rôles
            // édités) : un avertissement une fois, une seconde pour confirmer.
            boolean pending = dirty || anyRoleDirty();
            if (pending && !escArmed) {
                escArmed = true;
                message = "";
                return true;
            }
        }
        // The rank key switches to the next tab and never closes this screen.
        if (RankKeyBindings.matchesRankKey(keyCode, scanCode)) {
            RanksHud.openNext("\u265b Grades"); // touche des rangs : onglet suivant, jamais de fermeture
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    /**
     * True if any role has an unsaved draft. Escape consults it.
     */
    private boolean anyRoleDirty() {
        for (RoleDraft r : roles) {
            if (r != null && r.dirty) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean charTyped(char c, int modifiers) {
        // Typed characters go only to the open field.
        if (fieldId >= 0) {
            return field.charTyped(c, modifiers);
        }
        return super.charTyped(c, modifiers);
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double sx, double sy) {
        // Scrolling commits the input first, because its box is about to move.
        commitField();
        // The pointer's x position picks the list or the panel. The list scrolls 28 pixels per
        // step and the panel 24.
        if (mx < Hud.innerLeft(this) + listW()) {
            listBar.scroll(sy, 28);
        } else {
            panelBar.scroll(sy, 24);
        }
        return true;
    }

    @Override
    public boolean mouseDragged(double mx, double my, int btn, double dx, double dy) {
        // Either scrollbar can take over a drag.
        if (listBar.mouseDragged(mx, my, btn) || panelBar.mouseDragged(mx, my, btn)) {
            return true;
        }
        return super.mouseDragged(mx, my, btn, dx, dy);
    }

    @Override
    public boolean mouseReleased(double mx, double my, int btn) {
        // Both scrollbars are released before the results are combined, so neither keeps dragging.
        boolean a = listBar.mouseReleased(btn);
        boolean b = panelBar.mouseReleased(btn);
        if (a || b) {
            return true;
        }
        return super.mouseReleased(mx, my, btn);
    }

    // Accès directs pour le banc d'essai de rendu.
    public void benchSelect(int view, int grade, int role, boolean confirm) {
        // Test hooks that set view, selection and modal state directly. They skip commits and
        // permission checks.
        this.view = view;
        if (grade >= 0) {
            // The grade index is clamped into the list. A negative argument leaves the selection
            // as it is.
            sel = Math.min(grade, Math.max(0, grades.size() - 1));
        }
        if (role >= 0) {
            roleSel = Math.min(role, roles.length - 1);
        }
        panelBar.offset = 0;
        // The confirmation modal is opened on whatever sel ended up being.
        confirmDelete = confirm ? sel : -1;
        confirmReassign = false;
    }

    public void benchReset(GradeEditorPackets.State s) {
        // Clearing state, the dirty flag and every role slot makes onState take its first-state
        // path and rebuild everything.
        state = null;
        dirty = false;
        for (int i = 0; i < roles.length; i++) {
            roles[i] = null;
        }
        onState(s);
    }

    public void benchScroll(int offset) {
        // Sets the panel scroll directly. ScrollBar clamping is bypassed until its own render
        // runs.
        panelBar.offset = offset;
    }

    public void benchDuplicate() {
        // Runs the same copy as the "Nouveau" button, without the permission and 64-grade checks.
        duplicate();
    }
}
