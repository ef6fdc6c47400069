/*
 * Staff screen that lists the rally courses received from the server and turns clicks into network
 * requests. The constructor asks the server for the list. Each render reads the latest copy from
 * ClientRankData and shows a loading line until one exists. Every render clears and rebuilds the
 * hits list with one rectangle per clickable element, so mouseClicked tests the layout drawn in
 * the previous frame. handleAction maps each hit's action string to an EditRallyCoursePacket, a
 * StartRallyPacket or a change to local state. Duration and reputation reward live only on this
 * screen, are shared by all courses, and are sent when a rally is launched or scheduled.
 */
package com.solvinix.client;

import com.solvinix.client.theme.UiTheme;
import com.solvinix.network.EditRallyCoursePacket;
import com.solvinix.network.RallyCoursesResponsePacket;
import com.solvinix.network.RequestRallyCoursesPacket;
import com.solvinix.network.StartRallyPacket;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Staff GUI — les parcours de rallye nommés, crées dans la dimension du staff
 * (les points s'ajoutent à la position du créateur, sur place).
 *
 * Par parcours : rayon des points, durée, récompense, ajout / réordonnancement /
 * téléportation / suppression des points, et lancement immédiat OU programmé.
 */
public class RallyCoursesScreen extends Screen {

    /**
     * GREEN marks launchable courses and the first waypoint row, BLUE marks the last row, and RED
     * marks the delete buttons.
     */
    private static final int GREEN = 0xFF6FE36F, RED = 0xFFE36F6F, BLUE = 0xFF6FB6E3;

    /**
     * Panel bounds are recomputed by init on every open or resize; panelW is at most 400 and
     * leaves 20 pixels on each side of a narrow window.
     */
    private int left, right, panelW;
    private EditBox nameBox;
    /**
     * Keeps the typed name across a resize, because init builds a fresh EditBox seeded from this
     * value.
     */
    private String nameVal = "";
    /**
     * Id of the one course shown unfolded, or null when every card is folded.
     */
    private UUID expanded = null;
    /**
     * Course whose delete button has been clicked once; a second click on the same button sends
     * the deletion.
     */
    private UUID pendingDelete = null;
    /**
     * Index of the waypoint armed for deletion, or -1; it is keyed by index alone and is reset
     * whenever a card is opened or folded.
     */
    private int pendingDeleteWp = -1;
    /**
     * Launch settings kept on the client and used for whichever course is launched: duration from
     * 5 to 1440 minutes and reward from 0 to repCap(), both in steps of 5.
     */
    private int durationMinutes = 20;
    private int repReward = 15;

    private final ScrollBar bar = new ScrollBar();
    /**
     * Height of all cards plus gaps, measured in the last render and handed to the scroll bar.
     */
    private int totalContentHeight = 0;
    /**
     * Vertical band where cards are drawn and clickable; render resets it to 72 and height - 16 on
     * every frame.
     */
    private int scrollableTop = 60, scrollableBottom = 0;

    /**
     * Clickable rectangle with inclusive bounds, the action name read by handleAction, the course
     * id (null for header controls) and the waypoint index (-1 when none).
     */
    private record Hit(int x1, int y1, int x2, int y2, String action, UUID course, int index) {}
    /**
     * Filled during render and read by mouseClicked on the next click.
     */
    private final List<Hit> hits = new ArrayList<>();

    public RallyCoursesScreen() {
        super(Component.literal("Rallyes"));
        // Render shows the loading line until ClientRankData holds a reply to this request.
        PacketDistributor.sendToServer(new RequestRallyCoursesPacket());
    }

    /**
     * Keeps the game running in singleplayer while the screen is open.
     */
    @Override public boolean isPauseScreen() { return false; }
    /**
     * Left empty because render draws its own panel through Hud.renderPanelBackground.
     */
    @Override public void renderBackground(GuiGraphics g, int mx, int my, float pt) {}

    @Override
    protected void init() {
        super.init();
        int cx = this.width / 2;
        // Example: a width of 300 gives panelW 260, left 20 and right 280.
        panelW = Math.min(400, this.width - 40);
        left = cx - panelW / 2;
        right = left + panelW;
        // The box is 78 pixels narrower than the panel, leaving room on the right for the 66-wide
        // create button.
        nameBox = new EditBox(font, left + 4, 42, panelW - 78, 14, Component.literal("Nom"));
        nameBox.setMaxLength(40);
        nameBox.setValue(nameVal);
        nameBox.setHint(Component.literal("Nom du nouveau parcours..."));
        addRenderableWidget(nameBox);
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float pt) {
        // Cleared first so that only rectangles drawn in this frame can receive clicks.
        hits.clear();
        Hud.renderPanelBackground(this, g);
        int cx = this.width / 2;

        String title = "🏁 RALLYES — PARCOURS (STAFF)";
        g.drawString(font, title, cx - font.width(title) / 2, 14, Hud.accent(), true);

        String back = "‹ Retour";
        boolean backHov = mouseX >= left && mouseX <= left + font.width(back) + 4 && mouseY >= 26 && mouseY <= 36;
        g.drawString(font, back, left, 27, backHov ? Hud.TEXT_WHITE : Hud.TEXT_GRAY, false);
        hits.add(new Hit(left, 26, left + font.width(back) + 4, 36, "back", null, -1));

        // --- Création : nom → parcours vide à planter ensuite sur place ---
        int cbW = 66, cbX = right - cbW, cbY = 41;
        // With a blank trimmed name the button is drawn disabled and no hit is added, so clicking
        // it does nothing.
        boolean canCreate = nameBox != null && !nameBox.getValue().trim().isEmpty();
        Ui.button(g, font, cbX, cbY, cbW, 16, "➕ Creer", canCreate ? Ui.Kind.SUCCESS : Ui.Kind.DISABLED, mouseX, mouseY);
        if (canCreate) hits.add(new Hit(cbX, cbY, cbX + cbW, cbY + 16, "create", null, -1));

        String help = "Le parcours est cree dans TA dimension ; ajoute ensuite ses points sur place.";
        // A shorter hint is swapped in when the full sentence is wider than the panel; ellipsize
        // trims it further if it still does not fit.
        if (font.width(help) > panelW - 8) help = "Cree dans TA dimension ; ajoute ses points sur place.";
        g.drawString(font, Ui.ellipsize(font, help, panelW - 8), left + 4, 60, Hud.TEXT_DARK, false);

        scrollableTop = 72;
        scrollableBottom = this.height - 16;
        RallyCoursesResponsePacket data = ClientRankData.getRallyCourses();
        // Returns before the scissor is enabled, but still calls super.render so the name box is
        // drawn.
        if (data == null) {
            g.drawString(font, "(chargement...)", left, scrollableTop + 4, Hud.TEXT_DARK, false);
            super.render(g, mouseX, mouseY, pt);
            return;
        }

        // Clipping starts at the band and widens a few pixels on each side so the card edges and
        // the scroll bar column stay visible.
        g.enableScissor(left - 4, scrollableTop, right + 12, scrollableBottom);
        // Cards start at the band top, moved up by the scroll offset.
        int yy = scrollableTop - bar.offset;
        if (data.courses().isEmpty()) {
            g.drawString(font, "Aucun parcours. Nomme et cree ton premier rallye ci-dessus !", left + 2, yy + 4, Hud.TEXT_DARK, false);
            yy += 16;
        }
        for (RallyCoursesResponsePacket.CourseView c : data.courses()) {
            boolean open = c.id().equals(expanded);
            // Hauteur de la carte : 32 repliee, ou calculée pour les points.
            int h = open ? expandedHeight(c) : 32;
            // Only cards overlapping the band are drawn, so cards that are fully off-screen add no
            // hits.
            if (yy + h > scrollableTop && yy < scrollableBottom) renderCourse(g, c, yy, h, mouseX, mouseY);
            yy += h + 3;
        }
        // Adding the offset back gives a height that does not depend on scrolling; for example,
        // two folded cards give 2 * (32 + 3) = 70.
        totalContentHeight = yy + bar.offset - scrollableTop;
        g.disableScissor();
        bar.render(g, right + 6, scrollableTop, scrollableBottom, totalContentHeight, mouseX, mouseY);

        super.render(g, mouseX, mouseY, pt);
    }

    /** Hauteur dépliée : header + contrôles + une ligne par point + boutons. */
    private int expandedHeight(RallyCoursesResponsePacket.CourseView c) {
        // Trace: a 32 header, three steppers of 18 and the 18-high add row give 104; each waypoint
        // adds 13; the final 22 + 6 covers the 4-pixel gap, the 16-high launch row and the hint
        // line. Three waypoints give 104 + 39 + 28 = 171.
        return 104 + c.waypoints().size() * 13 + 22 + 6;
    }

    private void renderCourse(GuiGraphics g, RallyCoursesResponsePacket.CourseView c, int yy, int h, int mouseX, int mouseY) {
        boolean open = c.id().equals(expanded);
        Hud.bevel(g, left, yy, right, yy + h, Hud.PANEL, Hud.PANEL_HI, Hud.PANEL_LO);
        // The strip turns GREEN once the course has the two points that launching needs.
        g.fill(left, yy, left + 3, yy + h, c.waypoints().size() >= 2 ? GREEN : Hud.accent());

        // Keeps the text after the first colon, so "minecraft:the_nether" gives "the_nether"; with
        // no colon, indexOf returns -1 and the whole id is kept.
        String dimName = c.dim().substring(c.dim().indexOf(':') + 1);
        g.drawString(font, font.plainSubstrByWidth("🏁 " + c.name(), panelW - 160), left + 8, yy + 5, Hud.TEXT_WHITE, false);
        String meta = c.waypoints().size() + " point(s) • rayon " + (int) c.radius() + " • " + dimName;
        g.drawString(font, font.plainSubstrByWidth(meta, panelW - 160), left + 8, yy + 18, Hud.TEXT_DARK, false);

        // The open button sits to the left of the 16-wide delete button at right - 20.
        int bw = 52, bx = right - bw - 24, by = yy + 5;
        boolean oHov = inRow(mouseX, mouseY, bx, by, bw);
        drawBtn(g, bx, by, bw, open ? "Reduire" : "Ouvrir", Hud.accent(), oHov);
        hits.add(new Hit(bx, by, bx + bw, by + 14, "open", c.id(), -1));

        int dx = right - 20;
        boolean armed = c.id().equals(pendingDelete);
        boolean dHov = inRow(mouseX, mouseY, dx, by, 16);
        // "?" shows that the next click on this button deletes the course.
        drawBtn(g, dx, by, 16, armed ? "?" : "🗑", RED, dHov);
        hits.add(new Hit(dx, by, dx + 16, by + 14, "delcourse", c.id(), -1));

        // Folded cards stop here, matching their fixed height of 32.
        if (!open) return;

        // Contrôles du parcours
        int y = yy + 32;
        y = stepper(g, mouseX, mouseY, y, "Rayon des points (blocs)", "" + (int) c.radius(), "rad-", "rad+", c.id());
        y = stepper(g, mouseX, mouseY, y, "Duree du rallye", durationMinutes + " min", "dur-", "dur+", c.id());
        if (repReward > repCap()) repReward = repCap(); // resserre si le cap a bougé
        y = stepper(g, mouseX, mouseY, y, "Recompense reputation", "+" + repReward, "rep-", "rep+", c.id());

        // Ajouter un point sur MA position
        int aw = panelW - 8, ax = left + 4;
        boolean aHov = inRow(mouseX, mouseY, ax, y, aw);
        // Called with (size, size + 1), so the point about to be added reads "Depart" on an empty
        // course and "Arrivee" otherwise; size 2 gives idx 2 >= 2.
        String al = "➕ Ajouter un point a MA position (" + ordinalLabel(c.waypoints().size(), c.waypoints().size() + 1) + ")";
        themedButton(g, ax, y, aw, 14, al, UiTheme.Kind.SUCCESS, aHov);
        hits.add(new Hit(ax, y, ax + aw, y + 14, "addwp", c.id(), -1));
        y += 18;

        // Liste des points : ordre, position, contrôles
        int n = c.waypoints().size();
        for (int i = 0; i < n; i++) {
            double[] wp = c.waypoints().get(i);
            // The row number is i + 1, and the coordinates are truncated by the int casts.
            String lbl = (i + 1) + ". " + ordinalLabel(i, n) + "  —  " + (int) wp[0] + ", " + (int) wp[1] + ", " + (int) wp[2];
            g.drawString(font, font.plainSubstrByWidth(lbl, panelW - 84), left + 10, y + 2,
                    i == 0 ? GREEN : (i == n - 1 ? BLUE : Hud.TEXT_GRAY), false);

            // Boutons droite : ↑ ↓ ➜ 🗑
            int ix = right - 74;
            ix = wpBtn(g, mouseX, mouseY, ix, y, "↑", "Monter", "wpup", c.id(), i);
            ix = wpBtn(g, mouseX, mouseY, ix, y, "↓", "Descendre", "wpdown", c.id(), i);
            ix = wpBtn(g, mouseX, mouseY, ix, y, "➜", "Se teleporter", "wptp", c.id(), i);
            wpBtn(g, mouseX, mouseY, ix, y, pendingDeleteWp == i ? "?" : "🗑", "Supprimer", "wpdel", c.id(), i);
            y += 13;
        }

        // Lancement
        y += 4;
        // Launch and schedule both need a start and a finish; with fewer than two points they get
        // no hits and the hint line is shown instead.
        boolean launchable = n >= 2;
        int lw = (panelW - 12) / 2, lx = left + 4;
        boolean lHov = launchable && inRow(mouseX, mouseY, lx, y, lw);
        // Passing a null kind makes themedButton draw the button as disabled.
        themedButton(g, lx, y, lw, 16, "▶ Lancer maintenant", launchable ? UiTheme.Kind.SUCCESS : null, lHov);
        if (launchable) hits.add(new Hit(lx, y, lx + lw, y + 16, "launch", c.id(), -1));

        // The schedule button is drawn by hand with Hud at the same width as launch, just to its
        // right.
        int sx = lx + lw + 4; boolean sHov = launchable && inRow(mouseX, mouseY, sx, y, lw);
        Hud.bevel(g, sx, y, sx + lw, y + 16, sHov ? Hud.PANEL_HI : Hud.PLATE_DARK, Hud.lighten(Hud.PLATE_DARK, 0.2f), Hud.PANEL_LO);
        if (sHov) Hud.frame(g, sx, y, sx + lw, y + 16, Hud.accentSoft());
        String sl = "📅 Programmer...";
        g.drawString(font, sl, sx + lw / 2 - font.width(sl) / 2, y + 4, launchable ? Hud.accent() : Hud.TEXT_DARK, false);
        if (launchable) hits.add(new Hit(sx, y, sx + lw, y + 16, "schedule", c.id(), -1));
        if (!launchable) g.drawString(font, "(2 points minimum : un depart et une arrivee)", left + 8, y + 18, Hud.TEXT_DARK, false);
    }

    /** Depart / arrivée aux extrémités, numéro aux points intermédiaires. */
    private static String ordinalLabel(int idx, int n) {
        // Index 0 (or below) is checked first, so a one-point list shows "Depart"; the last index
        // gives "Arrivee"; other points show their number, so idx 1 of 4 gives "Point 2".
        if (idx <= 0) return "Depart";
        if (idx >= n - 1) return "Arrivee";
        return "Point " + (idx + 1);
    }

    /** Mini-bouton de contrôle de point (↑ ↓ ➜ 🗑), avec un tooltip explicite. */
    private int wpBtn(GuiGraphics g, int mouseX, int mouseY, int x, int y, String label, String tip, String action, UUID course, int idx) {
        // Hover also requires the pointer inside the scroll band, so clipped buttons neither
        // highlight nor show a tooltip.
        boolean hov = mouseX >= x && mouseX <= x + 16 && mouseY >= y && mouseY <= y + 12 && mouseY >= scrollableTop && mouseY <= scrollableBottom;
        Hud.bevel(g, x, y, x + 16, y + 12, hov ? Hud.PANEL_HI : Hud.PLATE_DARK, Hud.lighten(Hud.PLATE_DARK, 0.2f), Hud.PANEL_LO);
        g.drawString(font, label, x + 8 - font.width(label) / 2, y + 2, hov ? Hud.TEXT_WHITE : ("wpdel".equals(action) ? RED : Hud.accent()), false);
        if (hov) g.renderTooltip(font, Component.literal(tip), mouseX, mouseY);
        hits.add(new Hit(x, y, x + 16, y + 12, action, course, idx));
        // Returns the x for the next button, 18 pixels to the right, so calls can be chained.
        return x + 18;
    }

    /** Stepper − valeur +. */
    private int stepper(GuiGraphics g, int mouseX, int mouseY, int y, String label, String value, String dec, String inc, UUID course) {
        g.drawString(font, label, left + 8, y + 3, Hud.TEXT_GRAY, false);
        // The increment button sits at right - 24, the decrement 60 pixels to its left, and the
        // 44-wide value box fills the space between them.
        int bw = 16, incX = right - 8 - bw, decX = incX - bw - 44;
        Hud.theme().valueBox(g, font, decX + bw, y, incX - decX - bw, 13, value);
        boolean dHov = mouseX >= decX && mouseX <= decX + bw && mouseY >= y && mouseY <= y + 13 && mouseY >= scrollableTop && mouseY <= scrollableBottom;
        Hud.bevel(g, decX, y, decX + bw, y + 13, dHov ? Hud.PANEL_HI : Hud.PLATE_DARK, Hud.lighten(Hud.PLATE_DARK, 0.2f), Hud.PANEL_LO);
        g.drawString(font, "-", decX + 8 - font.width("-") / 2, y + 3, dHov ? Hud.TEXT_WHITE : Hud.accent(), false);
        hits.add(new Hit(decX, y, decX + bw, y + 13, dec, course, -1));
        boolean iHov = mouseX >= incX && mouseX <= incX + bw && mouseY >= y && mouseY <= y + 13 && mouseY >= scrollableTop && mouseY <= scrollableBottom;
        Hud.bevel(g, incX, y, incX + bw, y + 13, iHov ? Hud.PANEL_HI : Hud.PLATE_DARK, Hud.lighten(Hud.PLATE_DARK, 0.2f), Hud.PANEL_LO);
        g.drawString(font, "+", incX + 8 - font.width("+") / 2, y + 3, iHov ? Hud.TEXT_WHITE : Hud.accent(), false);
        hits.add(new Hit(incX, y, incX + bw, y + 13, inc, course, -1));
        // Rows are spaced 18 apart, which expandedHeight relies on.
        return y + 18;
    }

    private boolean inRow(int mx, int my, int x, int y, int w) {
        // Row height is fixed at 16, and the pointer must also lie inside the scroll band.
        return mx >= x && mx <= x + w && my >= y && my <= y + 16 && my >= scrollableTop && my <= scrollableBottom;
    }

    private void themedButton(GuiGraphics g, int x, int y, int w, int h, String label, UiTheme.Kind kind, boolean hov) {
        // A null kind means disabled; the theme then receives NORMAL as the kind.
        UiTheme.State st = kind == null ? UiTheme.State.DISABLED : (hov ? UiTheme.State.HOVER : UiTheme.State.NORMAL);
        Hud.theme().button(g, font, x, y, w, h, label, st, kind == null ? UiTheme.Kind.NORMAL : kind);
    }

    private void drawBtn(GuiGraphics g, int x, int y, int w, String label, int accent, boolean hov) {
        Hud.bevel(g, x, y, x + w, y + 14, hov ? Hud.PANEL_HI : Hud.PLATE_DARK, Hud.lighten(Hud.PLATE_DARK, 0.2f), Hud.PANEL_LO);
        if (hov) Hud.frame(g, x, y, x + w, y + 14, accent);
        g.drawString(font, label, x + w / 2 - font.width(label) / 2, y + 3, hov ? Hud.TEXT_WHITE : accent, false);
    }

    private RallyCoursesResponsePacket.CourseView courseById(UUID id) {
        RallyCoursesResponsePacket data = ClientRankData.getRallyCourses();
        if (data == null || id == null) return null;
        // Linear search of the last reply; returns null when no list has loaded, when id is null,
        // or when no course has that id.
        for (RallyCoursesResponsePacket.CourseView c : data.courses()) if (c.id().equals(id)) return c;
        return null;
    }

    @Override
    public void resize(Minecraft mc, int w, int h) {
        // Saves the typed name before super.resize re-runs init and replaces the box.
        if (nameBox != null) nameVal = nameBox.getValue();
        super.resize(mc, w, h);
    }

    /**
     * Every wheel movement goes to the bar, wherever the pointer is.
     */
    @Override public boolean mouseScrolled(double mx, double my, double sx, double sy) { bar.scroll(sy, 16); return true; }

    @Override
    public boolean mouseClicked(double mx, double my, int btn) {
        // The scroll bar gets first claim on every click.
        if (bar.mouseClicked(mx, my, btn)) return true;
        // The first matching rectangle in drawing order wins and stops the search.
        for (Hit h : hits) {
            // Course hits are drawn in the scroll band; parts clipped outside it do not react.
            if (h.course() != null && (my < scrollableTop || my > scrollableBottom)) continue;
            if (mx >= h.x1() && mx <= h.x2() && my >= h.y1() && my <= h.y2()) {
                handleAction(h);
                return true;
            }
        }
        // Clicks that match no hit fall through to the widgets, such as the name box.
        return super.mouseClicked(mx, my, btn);
    }

    @Override public boolean mouseDragged(double mx, double my, int btn, double dx, double dy) { if (bar.mouseDragged(mx, my, btn)) return true; return super.mouseDragged(mx, my, btn, dx, dy); }
    @Override public boolean mouseReleased(double mx, double my, int btn) { if (bar.mouseReleased(btn)) return true; return super.mouseReleased(mx, my, btn); }

    private void handleAction(Hit h) {
        // c is null for header hits; only the radius steppers use it.
        RallyCoursesResponsePacket.CourseView c = courseById(h.course());
        switch (h.action()) {
            case "back" -> {
                if (minecraft != null) minecraft.setScreen(new EventsScreen());
            }
            case "create" -> {
                String name = nameBox.getValue().trim();
                if (name.isEmpty()) return;
                // A fresh random id goes with the trimmed name; the list on screen changes only
                // when ClientRankData receives a new reply.
                PacketDistributor.sendToServer(new EditRallyCoursePacket(0, UUID.randomUUID(), name, -1, 0));
                nameBox.setValue(""); nameVal = "";
            }
            // Clicking the open card folds it, and clicking any other card unfolds that one
            // instead; both armed deletes are cleared.
            case "open" -> { expanded = h.course().equals(expanded) ? null : h.course(); pendingDelete = null; pendingDeleteWp = -1; }
            case "delcourse" -> {
                // Two-click delete: a first click arms the course, replacing any course armed
                // earlier.
                if (h.course().equals(pendingDelete)) {
                    PacketDistributor.sendToServer(new EditRallyCoursePacket(2, h.course(), "", -1, 0));
                    pendingDelete = null;
                    // Also folds the card if it was the one unfolded.
                    if (h.course().equals(expanded)) expanded = null;
                } else pendingDelete = h.course();
            }
            case "addwp" -> PacketDistributor.sendToServer(new EditRallyCoursePacket(3, h.course(), "", -1, 0));
            case "wpup" -> PacketDistributor.sendToServer(new EditRallyCoursePacket(5, h.course(), "", h.index(), 0));
            case "wpdown" -> PacketDistributor.sendToServer(new EditRallyCoursePacket(6, h.course(), "", h.index(), 0));
            case "wptp" -> {
                PacketDistributor.sendToServer(new EditRallyCoursePacket(7, h.course(), "", h.index(), 0));
                // Closes the screen after requesting the teleport.
                onClose();
            }
            case "wpdel" -> {
                // Same two-click rule as course deletion, matched on the index alone.
                if (pendingDeleteWp == h.index()) {
                    PacketDistributor.sendToServer(new EditRallyCoursePacket(4, h.course(), "", h.index(), 0));
                    pendingDeleteWp = -1;
                } else pendingDeleteWp = h.index();
            }
            // Steps of 5 start from the radius in the last reply, so repeated clicks before a new
            // reply send the same value.
            case "rad-" -> { if (c != null) sendRadius(c, c.radius() - 5); }
            case "rad+" -> { if (c != null) sendRadius(c, c.radius() + 5); }
            // The duration stays between 5 minutes and 24 * 60 = 1440 minutes.
            case "dur-" -> durationMinutes = Math.max(5, durationMinutes - 5);
            case "dur+" -> durationMinutes = Math.min(24 * 60, durationMinutes + 5);
            case "rep-" -> repReward = Math.max(0, repReward - 5);
            case "rep+" -> repReward = Math.min(repCap(), repReward + 5);
            case "launch" -> {
                // An immediate launch passes 0L where scheduling passes the value picked in
                // SchedulePickerScreen.
                PacketDistributor.sendToServer(new StartRallyPacket(h.course(), 0L, durationMinutes, repReward));
                if (minecraft != null) minecraft.setScreen(new EventsScreen());
            }
            case "schedule" -> {
                UUID cid = h.course();
                // The callback reads durationMinutes and repReward from this screen when it runs,
                // not when the picker opens.
                if (minecraft != null) minecraft.setScreen(new SchedulePickerScreen(this, 0L,
                        ms -> PacketDistributor.sendToServer(new StartRallyPacket(cid, ms, durationMinutes, repReward))));
            }
            default -> { }
        }
    }

    private void sendRadius(RallyCoursesResponsePacket.CourseView c, double radius) {
        // Clamped to the range 4 to 200: a radius of 6 minus 5 gives 1, which is sent as 4.
        PacketDistributor.sendToServer(new EditRallyCoursePacket(8, c.id(), "", -1,
                Math.max(4.0, Math.min(200.0, radius))));
    }

    @Override
    public boolean keyPressed(int k, int sc, int mod) {
        // Key code 256 goes back to EventsScreen, like the back link, before super can handle the
        // key.
        if (k == 256) { if (minecraft != null) minecraft.setScreen(new EventsScreen()); return true; }
        return super.keyPressed(k, sc, mod);
    }

    private static int repCap() {
        int m = StaffCaps.rewardReputationMax();
        // A negative staff maximum falls back to 500, and any other maximum is capped at 500: 30
        // gives 30, and -1 gives 500.
        return m >= 0 ? Math.min(500, m) : 500;
    }
}
