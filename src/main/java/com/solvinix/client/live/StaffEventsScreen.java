/*
 * Staff events tab of the command centre. Each frame, render rebuilds derived data (chip labels,
 * history rows) whenever EventLiveClient's version changes, draws a header and view chips, and
 * hands the area below to one of three panel objects or to the history list. Clickable areas are
 * recorded in hits while drawing, and a later mouse click is sent by action id to the screen
 * itself or to a panel according to numeric ranges. The screen also owns the shared edit boxes, an
 * inline text prompt, and a two-click confirmation that panels reuse through prompt, confirm and
 * armed.
 */
package com.solvinix.client.live;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.solvinix.api.client.RanksHud;
import com.solvinix.client.Hud;
import com.solvinix.client.RankKeyBindings;
import com.solvinix.client.ScrollBar;
import com.solvinix.client.StaffStatus;
import com.solvinix.client.Ui;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Onglet Events du centre de commandement, sur la grammaire Ui commune.
 *
 * Quatre vues : Lieux, En cours (suivi d'une session), Historique, et Lancer
 * (parcours de creation, brouillon sauvegarde a la fermeture de l'ecran).
 */
public class StaffEventsScreen extends Screen {

    /**
     * Key of this tab for Hud and RanksHud: page lookup, content top, tab clicks and the rank
     * key's next-tab jump all pass it.
     */
    public static final String LABEL = "\u2691 Events";

    // ---- vues & actions (partages avec les panneaux) ---------------------
    static final int V_PLACES = 0, V_FOLLOW = 1, V_HISTORY = 2, V_LAUNCH = 3;

    /**
     * Ids 1 to 6 are handled by click directly. Other ids are routed by range, so a new id must
     * fall in its panel's range: 10 to 29 and 50 to 69 go to places, 30 to 39 go to follow, and 40
     * and above go to launch.
     */
    static final int A_CHIP = 1, A_NEW_PLACE = 2, A_BACK = 3, A_ANNOUNCE = 4,
            A_PROMPT_SEND = 5, A_PROMPT_CANCEL = 6;
    static final int A_SEL_WARP = 10, A_OPT = 11, A_RADIUS_M = 12, A_RADIUS_P = 13,
            A_MAX_M = 14, A_MAX_P = 15, A_HERE = 16, A_VIEW = 17, A_PHOTO = 18,
            A_KIT_COPY = 19, A_KIT_CLEAR = 20, A_DELETE = 21, A_LAUNCH_HERE = 22,
            A_NEW_SUBMIT = 23, A_NEW_CANCEL = 24;
    /**
     * The 30 to 39 range belongs to the follow panel.
     */
    static final int A_SEL_SESSION = 30, A_CMD = 31, A_PROMPT = 32, A_END = 33;
    /**
     * The 40 to 49 range reaches launch. So does any id of 70 or more.
     */
    static final int A_TARGET = 40, A_TTL_M = 41, A_TTL_P = 42, A_DOORS = 43,
            A_PICK = 44, A_SEND = 45, A_CANCEL = 46, A_PICK_ALL = 47;
    /**
     * These are numerically at or above A_TARGET, but they reach places because click tests the 50
     * to 69 range before the launch fallback.
     */
    static final int A_KIT_NAMED = 50, A_KIT_DEL = 51, A_TEAM_HERE = 52,
            A_ICON = 53, A_LINK_OPEN = 54, A_LINK_PICK = 55, A_UNLINK = 56;

    // ---- etat d'onglet ---------------------------------------------------
    static int view = V_PLACES;
    /**
     * Static, so the current view and selections survive closing and reopening the screen. New
     * instances do not reset them.
     */
    static String selWarp = "";
    static String selSession = "";

    // ---- chrome partage --------------------------------------------------
    final Hits hits = new Hits();

    // ---- panneaux --------------------------------------------------------
    final StaffEventsPlaces places = new StaffEventsPlaces(this);
    /**
     * Each panel gets this screen so it can use hits, the boxes, prompt and confirm. rebuild
     * invalidates all three.
     */
    final StaffEventsFollow follow = new StaffEventsFollow(this);
    final StaffEventsLaunch launch = new StaffEventsLaunch(this);

    // ---- boites de saisie (placees par les panneaux) ---------------------
    EditBox nameBox, labelBox, titleBox, msgBox, filterBox, promptBox;

    // ---- tooltip du frame courant ----------------------------------------
    String tip;

    // ---- invite de saisie inline ("annonce", "inviter", "role", ...) -----
    private String promptVerb;
    /**
     * promptVerb is null whenever no prompt is open. hideBoxes, render, keyPressed and promptOpen
     * all test it.
     */
    private String promptLabel = "";

    // ---- confirmation demandee-puis-confirmee des actions dangereuses ----
    int armed;
    /**
     * armed is 0 when nothing waits for confirmation. armedArg and armedAt identify the pending
     * click and the millisecond time it was made.
     */
    String armedArg;
    long armedAt;

    // ---- donnees derivees ------------------------------------------------
    private int builtVersion = -1;
    /**
     * Reset to -1 in init so the version comparison in render rebuilds on the next frame.
     */
    private final String[] chipLabels = new String[3];
    /**
     * Cached chip rectangles. Each entry starts with x, y and width, which chips reads back for
     * hit areas.
     */
    private int[][] chipLayout = new int[0][];
    /**
     * Set to -1 by rebuild so changed labels, and therefore widths, force a new chip layout.
     */
    private int chipY = -1;
    /**
     * Each row holds the ellipsized title, the end date and the subtitle, in that order.
     */
    private final java.util.List<String[]> historyRows = new java.util.ArrayList<>();

    public StaffEventsScreen() {
        super(Component.literal("Events"));
    }

    /**
     * Returning false keeps the game running while the tab is open.
     */
    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public void renderBackground(GuiGraphics g, int mx, int my, float pt) {
        // Le fond est dessine par Hud.renderBackdrop dans render.
    }

    /**
     * Runs whenever the screen is initialised, so the boxes are recreated and re-registered each
     * time.
     */
    @Override
    protected void init() {
        super.init();
        nameBox = box(24, "nom court (ex. arene)");
        labelBox = box(40, "titre affiche (facultatif)");
        titleBox = box(48, "titre de l'event");
        msgBox = box(120, "message aux joueurs (facultatif)");
        filterBox = box(16, "filtrer un pseudo...");
        // The prompt box has no hint because its label is drawn beside it by renderPrompt.
        promptBox = box(200, "");
        // Reloads the launch draft that removed() saved.
        launch.restore();
        // Asks for fresh data. Its arrival changes the version and triggers rebuild.
        EventLiveClient.send("sync", null, null);   // donnees fraiches au passage
        // Because rows are ellipsized to the width at build time, this reset also re-fits them
        // after a resize.
        builtVersion = -1;
    }

    /**
     * Creates a hidden box sized to a placeholder. place sets its real position and width each
     * frame. Registering it as a widget lets super.render draw it and Screen route input to it.
     */
    private EditBox box(int max, String hint) {
        EditBox b = new EditBox(font, 0, 0, 80, 13, Component.literal(hint));
        b.setMaxLength(max);
        b.setHint(Component.literal(hint));
        b.setVisible(false);
        addRenderableWidget(b);
        return b;
    }

    // ================== acces aux donnees ===================================

    static JsonObject staff() {
        return EventLiveClient.staff();
    }

    int left() {
        return Hud.innerLeft(this);
    }

    /**
     * Named with an underscore so it does not clash with Screen's width field. It returns the
     * inner content width from Hud.
     */
    int width_() {
        return Hud.innerWidth(this);
    }

    /**
     * Recomputes everything derived from the staff JSON. For example, 3 warps and 0 sessions give
     * "Lieux (3)" and "En cours (0)". The dot prefix appears only when at least one session runs.
     */
    private void rebuild() {
        builtVersion = EventLiveClient.version();
        JsonObject st = staff();
        int nw = LiveUi.a(st, "warps").size();
        int ns = LiveUi.a(st, "sessions").size();
        chipLabels[0] = "\u2692 Lieux (" + nw + ")";
        chipLabels[1] = (ns > 0 ? "\u25CF " : "") + "En cours (" + ns + ")";
        chipLabels[2] = "Historique";
        // Label widths may have changed, so the chip layout must be redone.
        chipY = -1;
        buildHistory(st);
        places.invalidate();
        follow.invalidate();

        launch.invalidate();
    }

    /**
     * Dates use the player's system time zone, shown as day/month and hours:minutes.
     */
    private static final DateTimeFormatter DATE = DateTimeFormatter
            .ofPattern("dd/MM HH:mm").withZone(ZoneId.systemDefault());

    /**
     * Builds historyRows from the "history" array, skipping null entries, newest end first. For
     * example, start 1000 and end 61000 give a duration of (61000-1000)/1000 = 60 seconds. The
     * duration is left out when start is 0 or end is not after start. An end of 0 prints "?" as
     * the date.
     */
    private void buildHistory(JsonObject st) {
        historyRows.clear();
        JsonArray h = LiveUi.a(st, "history");
        java.util.List<JsonObject> l = new java.util.ArrayList<>();
        for (int i = 0; i < h.size(); i++) {
            if (LiveUi.at(h, i) != null) {
                l.add(LiveUi.at(h, i));
            }
        }
        // The arguments are swapped in the comparison, so larger end values sort first.
        l.sort((x, y) -> Long.compare(LiveUi.l(y, "end"), LiveUi.l(x, "end")));
        // Titles get 80 fewer pixels than the subtitle to leave room for the right-aligned date.
        int w = width_() - 40;
        for (JsonObject o : l) {
            long s = LiveUi.l(o, "start");
            long en = LiveUi.l(o, "end");
            String when = en > 0 ? DATE.format(Instant.ofEpochMilli(en)) : "?";
            String sub = LiveUi.s(o, "warp") + " \u00b7 anime par "
                    + LiveUi.s(o, "host") + " \u00b7 " + LiveUi.i(o, "count")
                    + " participant" + (LiveUi.i(o, "count") > 1 ? "s" : "")
                    + (en > s && s > 0 ? " \u00b7 " + LiveUi.duration((en - s) / 1000) : "");
            historyRows.add(new String[]{
                    Ui.ellipsize(font, LiveUi.s(o, "title"), w - 80), when,
                    Ui.ellipsize(font, sub, w)});
        }
    }

    // ================== rendu ===============================================

    @Override
    public void render(GuiGraphics g, int realX, int realY, float pt) {
        // Mouse coordinates are mapped through LiveBench once. All hit tests, hovers and
        // super.render below use the mapped values.
        int mx = LiveBench.mx(realX);
        int my = LiveBench.my(realY);
        // Hit areas are registered again during each render, so a click always matches what the
        // last frame drew.
        hits.clear();
        tip = null;
        if (EventLiveClient.version() != builtVersion) {
            rebuild();
        }
        // Expires an unconfirmed action after 4 s even without a click, so buttons drop their
        // armed look. This is the same window confirm accepts.
        if (armed != 0 && System.currentTimeMillis() - armedAt > 4000) {
            armed = 0;
        }

        int page = com.solvinix.client.Hud.extraPage(LABEL);
        com.solvinix.client.Hud.renderBackdrop(this, g);
        com.solvinix.client.Hud.renderTabs(this, g, font, mx, my, page);
        // Must run before the panels: they make visible again only the boxes they place this
        // frame.
        hideBoxes();
        int x = left();
        int w = width_();
        int top = RanksHud.contentTop(this, LABEL);
        JsonObject st = staff();
        int y = header(g, x, top, w, mx, my);
        // Until staff data arrives, only the loading hint is shown. No chips, view or prompt are
        // drawn.
        if (st == null) {
            Ui.hint(g, font, x + 4, y + 4,
                    "Chargement des events... (reserve au staff : ranks.event.host)");
        } else {
            // The launch view has no chips. Its header carries a back button instead.
            if (view != V_LAUNCH) {
                y = chips(g, x, y, w, mx, my);
            }
            int bottom = Ui.contentBottom(this);
            // default also catches V_PLACES and any view value not listed.
            switch (view) {
                case V_FOLLOW -> follow.render(g, x, y, w, bottom, mx, my);
                case V_HISTORY -> renderHistory(g, x, y, w, bottom, mx, my);
                case V_LAUNCH -> launch.render(g, x, y, w, bottom, mx, my);
                default -> places.render(g, x, y, w, bottom, mx, my);
            }
            // Drawn after the view so the prompt strip covers the bottom of the panel.
            if (promptVerb != null) {
                renderPrompt(g, x, bottom, w, mx, my);
            }
        }
        com.solvinix.client.Hud.renderHint(this, g, font);
        // Widgets are drawn after the panels so edit boxes sit on top. The tooltip is drawn last
        // over everything.
        super.render(g, mx, my, pt);
        com.solvinix.client.Hud.tooltip(g, font, tip, mx, my);
    }

    /** Cache les champs de saisie ; les panneaux reaffichent ceux qu'ils placent. */
    private void hideBoxes() {
        nameBox.setVisible(false);
        labelBox.setVisible(false);
        titleBox.setVisible(false);
        msgBox.setVisible(false);
        filterBox.setVisible(false);
        // The prompt box stays visible while a prompt is open. renderPrompt then places it.
        promptBox.setVisible(promptVerb != null);
    }

    /** Pose une boite a sa position du frame ; recale le curseur si la largeur change hors focus. */
    static void place(EditBox b, int x, int y, int w) {
        b.setVisible(true);
        b.setX(x);
        b.setY(y);
        if (b.getWidth() != w) {
            b.setWidth(w);
            if (!b.isFocused()) {
                b.moveCursorToStart(false);
            }
        }
    }

    /** Bandeau : titre de la vue courante + action d'en-tete. */
    private int header(GuiGraphics g, int x, int top, int w, int mx, int my) {
        // Picks title, subtitle and optional button from the view. A follow view without a session
        // falls through to the generic banner. A disabled button registers no hit, only a hover
        // tooltip. Returns the y where content starts, 5 pixels below the page well.
        String title, purpose, btn = null;
        int act = 0;
        Ui.Kind kind = Ui.Kind.SECONDARY;
        if (view == V_LAUNCH) {
            title = "\u25B6 Lancer un event";
            purpose = launch.purpose();
            btn = "\u25C0 Lieux";
            act = A_BACK;
        } else if (view == V_FOLLOW && follow.session() != null) {
            title = follow.headerTitle();
            purpose = follow.headerPurpose();
            btn = "\uD83D\uDCE2 Annonce";
            act = A_ANNOUNCE;
            if (!follow.mine()) {
                kind = Ui.Kind.DISABLED;
            }
        } else {
            title = "\u2691 Events en direct";
            purpose = view == V_HISTORY
                    ? "Les events termines : qui, ou, combien"
                    : "Lieux d'event, lancement et suivi des events staff";
            if (view == V_PLACES) {
                btn = "+ Nouveau lieu";
                act = A_NEW_PLACE;
                if (!places.canWarp()) {
                    kind = Ui.Kind.DISABLED;
                }
            }
        }
        // Title and subtitle text stop 4 pixels before the button so they do not run under it.
        int textRight = x + w;
        if (btn != null) {
            int bw = LiveUi.bw(font, btn);
            int bx = x + w - bw;
            textRight = bx - 4;
            Ui.headerButton(g, font, bx, top + 1, bw, btn, kind, mx, my);
            if (kind != Ui.Kind.DISABLED) {
                hits.add(bx, top + 1, bx + bw, top + 15, act, null);
            } else if (com.solvinix.client.Hud.over(mx, my, bx, top + 1, bw, 14)) {
                // The tooltip wording depends on which action was disabled: place creation needs
                // the warp permission, and an announcement needs the host.
                tip = act == A_NEW_PLACE ? "Reserve aux admins (ranks.event.warp)"
                        : "Reserve a l'animateur";
            }
        }
        int y = Ui.pageHeaderBare(g, font, x, top, w, title, purpose, textRight);
        Ui.pageWell(g, this, y + 1);
        return y + 5;
    }

    /** Puces de vues + a droite, dans la vue Lieux, l'aide d'acces. */
    private int chips(GuiGraphics g, int x, int y, int w, int mx, int my) {
        // The layout is recomputed only when the vertical position, the left edge or the entry
        // count changes.
        if (chipY != y || chipLayout.length != 3 || chipLayout[0][0] != x) {
            chipLayout = Ui.layoutChips(font, chipLabels, x + 2, y, x + w);
            chipY = y;
        }
        int sel = view == V_LAUNCH ? V_PLACES : view;
        Ui.chips(g, font, chipLayout, chipLabels, sel, mx, my);
        // Each chip registers A_CHIP with its index string, which click parses back into a view
        // id.
        for (int i = 0; i < 3; i++) {
            hits.add(chipLayout[i][0], chipLayout[i][1],
                    chipLayout[i][0] + chipLayout[i][2], chipLayout[i][1] + 13,
                    A_CHIP, CHIP_ARGS[i]);
        }
        // The access help sits 8 pixels right of the last chip and is ellipsized to the remaining
        // width.
        int[] last = chipLayout[2];
        if (view == V_PLACES) {
            int hx = last[0] + last[2] + 8;
            String h = Ui.ellipsize(font,
                    "Admin : definir et regler les lieux \u00b7 Staff : lancer",
                    x + w - hx);
            Ui.hint(g, font, hx, last[1] + 3, h);
        }
        return y + Ui.chipsHeight(chipLayout, y) + 4;
    }

    /**
     * The values match V_PLACES, V_FOLLOW and V_HISTORY, so Integer.parseInt in click yields the
     * view directly.
     */
    private static final String[] CHIP_ARGS = {"0", "1", "2"};

    // ================== historique =======================================
    private final ScrollBar historyBar = new ScrollBar();

    /**
     * The stash sub-panel claims the bottom edge first, and the list fills what remains above it.
     * Rows are 24 pixels, so ten rows give 240 pixels of content for the scrollbar.
     */
    private void renderHistory(GuiGraphics g, int x, int y, int w, int bottom, int mx, int my) {
        bottom = renderConsigne(g, x, w, bottom, mx, my);   // s'accroche au bord bas
        Ui.panel(g, x, y, x + w, bottom);
        int top = y + 3;
        int rh = 24;
        if (historyRows.isEmpty()) {
            Ui.hint(g, font, x + 8, top + 4, "Aucun event termine pour l'instant.");
            return;
        }
        // Clips rows that are scrolled partly out of the panel.
        g.enableScissor(x + 1, top, x + w - 1, bottom - 2);
        int yy = top - historyBar.offset;
        for (String[] r : historyRows) {
            // Skips drawing rows that lie wholly outside the visible band. Their height still
            // advances yy.
            if (yy + rh > top && yy < bottom) {
                Ui.row(g, x + 4, yy, x + w - 12, yy + rh - 2, false,
                        com.solvinix.client.Hud.over(mx, my, x + 4, yy, w - 16, rh - 2), com.solvinix.client.Hud.accent());
                g.drawString(font, r[0], x + 10, yy + 3, com.solvinix.client.Hud.TEXT_WHITE, false);
                g.drawString(font, r[1], x + w - 16 - font.width(r[1]), yy + 3,
                        com.solvinix.client.Hud.TEXT_GRAY, false);
                g.drawString(font, r[2], x + 10, yy + 12, com.solvinix.client.Hud.TEXT_GRAY, false);
            }
            yy += rh;
        }
        g.disableScissor();
        historyBar.render(g, x + w - 9, top, bottom - 2, historyRows.size() * rh, mx, my);
    }

    // ================== consigne d'un joueur ====================================

    /** Sous-panneau bas : voir ou rendre de force la consigne d'un joueur. */
    private int renderConsigne(GuiGraphics g, int x, int w, int bottom, int mx, int my) {
        // Height is 22 without a viewed stash. With one, it is 22 + 11 + 10 per line, capped at 6
        // lines and at least 1. For example, 3 lines give 63 and 0 lines give 43. Returns the new
        // bottom, 4 pixels above the panel.
        JsonObject stash = EventLiveClient.stashView();
        int lines = stash == null ? 0 : Math.min(6, LiveUi.a(stash, "lines").size());
        int h = 22 + (stash == null ? 0 : 11 + Math.max(1, lines) * 10);
        int y = bottom - h;
        Ui.panel(g, x, y, x + w, bottom);
        // Without the manage flag, both buttons are drawn disabled and a tooltip explains why.
        boolean manage = LiveUi.b(staff(), "manage");
        Ui.Kind kind = manage ? Ui.Kind.SECONDARY : Ui.Kind.DISABLED;
        g.drawString(font, "\uD83D\uDCE6 Consigne d'un joueur", x + 7, y + 7,
                com.solvinix.client.Hud.TEXT_WHITE, false);
        int vw = LiveUi.bw(font, "Voir...");
        int rw = LiveUi.bw(font, "Rendre...");
        int bx = x + w - 7 - rw - 4 - vw;
        // The argument packs the prompt verb and its label around '|'. The A_PROMPT case in click
        // splits them again.
        LiveUi.button(g, font, hits, bx, y + 4, vw, 13, "Voir...", kind, A_PROMPT,
                "consigne voir|Voir la consigne de (pseudo) :", mx, my);
        LiveUi.button(g, font, hits, bx + vw + 4, y + 4, rw, 13, "Rendre...", kind, A_PROMPT,
                "consigne rendre|Rendre de force la consigne de (pseudo, en ligne) :", mx, my);
        if (!manage && com.solvinix.client.Hud.over(mx, my, bx, y + 4, vw + rw + 4, 13)) {
            tip = "Reserve a ranks.event.manage";
        }
        if (stash != null) {
            int yy = y + 21;
            int total = LiveUi.i(stash, "total");
            g.drawString(font, Ui.ellipsize(font,
                    LiveUi.s(stash, "name") + " : "
                            + (total == 0 ? "rien de mis de cote"
                            : total + " objet" + (total > 1 ? "s" : "") + " mis de cote"),
                    w - 14), x + 7, yy, 0xFFE0A845, false);
            yy += 11;
            com.google.gson.JsonArray la = LiveUi.a(stash, "lines");
            for (int i = 0; i < lines; i++) {
                // Entries that are not primitives print as blank lines.
                String line = la.get(i).isJsonPrimitive() ? la.get(i).getAsString() : "";
                // When more items exist than fit, the sixth line becomes a summary. For example,
                // total 9 shows five lines, then "… et 4 autres".
                g.drawString(font, Ui.ellipsize(font,
                        i == 5 && total > 6 ? "\u2026 et " + (total - 5) + " autres" : line, w - 14),
                        x + 7, yy, com.solvinix.client.Hud.TEXT_GRAY, false);
                yy += 10;
            }
        }
        return y - 4;
    }

    // ================== invite de saisie inline =============================

    void prompt(String verb, String label) {
        // Opens the inline prompt with an empty box and keyboard focus. The verb is kept for
        // submitPrompt.
        promptVerb = verb;
        promptLabel = label;
        promptBox.setValue("");
        promptBox.setVisible(true);
        setFocused(promptBox);
        promptBox.setFocused(true);
    }

    /**
     * A 24-pixel strip at the bottom. The label takes at most a third of the width, and the box
     * stretches from after the label to 4 pixels before the Annuler button.
     */
    private void renderPrompt(GuiGraphics g, int x, int bottom, int w, int mx, int my) {
        int h = 24;
        int y = bottom - h;
        com.solvinix.client.Hud.theme().plank(g, x, y, w, h);
        int lw = Math.min(font.width(promptLabel), w / 3);
        g.drawString(font, Ui.ellipsize(font, promptLabel, lw), x + 6, y + 8,
                com.solvinix.client.Hud.TEXT_WHITE, false);
        int sendW = LiveUi.bw(font, "Envoyer");
        int cancelW = LiveUi.bw(font, "Annuler");
        int bx = x + w - 6 - sendW - 4 - cancelW;
        place(promptBox, x + 12 + lw, y + 5, bx - 4 - (x + 12 + lw));
        LiveUi.button(g, font, hits, bx, y + 5, cancelW, 14, "Annuler", Ui.Kind.SECONDARY,
                A_PROMPT_CANCEL, null, mx, my);
        LiveUi.button(g, font, hits, bx + cancelW + 4, y + 5, sendW, 14, "Envoyer",
                Ui.Kind.PRIMARY, A_PROMPT_SEND, null, mx, my);
    }

    /**
     * The verb is copied before closePrompt clears it. Verbs that need text are dropped when the
     * trimmed text is empty. Other verbs are sent bare. For example, verb "annonce" with text "go"
     * sends "annonce go".
     */
    private void submitPrompt() {
        String text = promptBox.getValue().trim();
        String verb = promptVerb;
        closePrompt();
        if (verb == null) {
            return;
        }
        boolean needsText = verb.equals("annonce") || verb.equals("inviter")
                || verb.equals("gagnant")
                || verb.startsWith("role ") || verb.startsWith("consigne ")
                || verb.startsWith("warp kit ");
        if (needsText && text.isEmpty()) {
            return;
        }
        if (verb.equals("consigne voir")) {   // vue read-only : on n'execute rien
            JsonObject args = new JsonObject();
            // Only the first word is sent as the player name. The "consigne " prefix guarantees
            // the text is not empty here.
            args.addProperty("name", text.split("\\s+")[0]);
            EventLiveClient.send("stashView", args, null);
            return;
        }
        EventLiveClient.cmd(text.isEmpty() ? verb : verb + " " + text);
    }

    /**
     * Removing the screen's focus as well stops later keys from reaching the hidden box.
     */
    private void closePrompt() {
        promptVerb = null;
        promptBox.setFocused(false);
        promptBox.setVisible(false);
        setFocused(null);
    }

    boolean promptOpen() {
        return promptVerb != null;
    }

    /** Premier clic arme l'action, un second clic identique dans les 4 s la confirme. */
    boolean confirm(int action, String arg) {
        long now = System.currentTimeMillis();
        if (armed == action && Objects.equals(armedArg, arg)
                && now - armedAt <= 4000) {
            armed = 0;
            return true;
        }
        armed = action;
        armedArg = arg;
        armedAt = now;
        return false;
    }

    /**
     * There is no time check here. render clears an expired arm before panels ask.
     */
    boolean armed(int action, String arg) {
        return armed == action && Objects.equals(armedArg, arg);
    }

    /**
     * Switching views drops any pending confirmation and open prompt, so neither carries over to
     * the new view.
     */
    void setView(int newView) {
        view = newView;
        armed = 0;
        closePrompt();
    }

    // ================== entrees =============================================

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        // Order of handling: tabs first, then a visible box under the pointer (left to vanilla
        // focus handling), then scrollbars and panel drags, then left-click hits, and finally
        // vanilla.
        if (RanksHud.mouseClicked(this, mx, my, LABEL)) {
            return true;
        }
        for (EditBox b : new EditBox[]{nameBox, labelBox, titleBox, msgBox, filterBox, promptBox}) {
            if (b.isVisible() && b.isMouseOver(mx, my)) {
                return super.mouseClicked(mx, my, button);
            }
        }
        if (historyBar.mouseClicked(mx, my, button)
                || places.mouseClicked(mx, my, button)
                || follow.mouseClicked(mx, my, button)
                || launch.bar.mouseClicked(mx, my, button)) {
            return true;
        }
        if (button == 0) {
            int i = hits.at(mx, my);
            if (i >= 0) {
                // The prompt box keeps focus through hit clicks so its Envoyer button still reads
                // the typed text.
                if (getFocused() instanceof EditBox box && box != promptBox) {
                    box.setFocused(false);
                }
                click(hits.action(i), hits.arg(i));
                return true;
            }
        }
        // Clicking empty space removes focus from any box other than the prompt box.
        if (getFocused() instanceof EditBox box && box != promptBox) {
            box.setFocused(false);
            setFocused(null);
        }
        return super.mouseClicked(mx, my, button);
    }

    /**
     * Actions 1 to 6 act here. The rest are passed to a panel by id range.
     */
    private void click(int action, String arg) {
        switch (action) {
            case A_CHIP -> setView(Integer.parseInt(arg));
            case A_NEW_PLACE -> {
                setView(V_PLACES);
                places.startCreate();
            }
            case A_BACK, A_CANCEL -> setView(V_PLACES);
            case A_ANNOUNCE -> prompt("annonce", "Annonce aux participants :");
            case A_PROMPT_SEND -> submitPrompt();
            case A_PROMPT_CANCEL -> closePrompt();
            case A_CMD -> EventLiveClient.cmd(arg);
            case A_PROMPT -> {
                // The text before the first '|' becomes the verb, and the text after it becomes
                // the label.
                int bar = arg.indexOf('|');
                prompt(arg.substring(0, bar), arg.substring(bar + 1));
            }
            default -> {
                if ((action >= 10 && action < 30) || (action >= 50 && action < 70)) {
                    places.click(action, arg);
                } else if (action >= 30 && action < 40) {
                    follow.click(action, arg);
                } else if (action >= A_TARGET) {
                    launch.click(action, arg);
                }
            }
        }
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double sx, double sy) {
        if (view == V_HISTORY) {
            historyBar.scroll(sy, 24);
        } else if (view == V_PLACES) {
            places.scroll(mx, sy);
        } else if (view == V_FOLLOW) {
            follow.scroll(mx, sy);
        } else {
            launch.bar.scroll(sy, 15);
        }
        return true;
    }

    @Override
    public boolean mouseDragged(double mx, double my, int btn, double dx, double dy) {
        // The first handler that accepts the drag wins. The rest are skipped by short-circuit
        // evaluation.
        if (historyBar.mouseDragged(mx, my, btn)
                || places.mouseDragged(mx, my, btn)
                || follow.mouseDragged(mx, my, btn)
                || launch.bar.mouseDragged(mx, my, btn)) {
            return true;
        }
        return super.mouseDragged(mx, my, btn, dx, dy);
    }

    @Override
    public boolean mouseReleased(double mx, double my, int btn) {
        // Non-short-circuit '|' gives every bar the release, so no drag stays stuck even when an
        // earlier one handled it.
        boolean handled = historyBar.mouseReleased(btn)
                | places.mouseReleased(btn)
                | follow.mouseReleased(btn)
                | launch.bar.mouseReleased(btn);
        return handled || super.mouseReleased(mx, my, btn);
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // 257 and 335 are the GLFW Enter and keypad Enter codes, and 256 is Escape. While a prompt
        // is open, Escape closes it rather than the screen.
        boolean typing = getFocused() instanceof EditBox box && box.isVisible() && box.isFocused();
        if (promptVerb != null) {
            if (keyCode == 257 || keyCode == 335) {
                submitPrompt();
                return true;
            }
            if (keyCode == 256) {
                closePrompt();
                return true;
            }
        }
        // Enter in any focused box is consumed. It submits only during place creation in the Lieux
        // view.
        if (typing && (keyCode == 257 || keyCode == 335)) {   // Entree soumet la creation de lieu en cours
            if (view == V_PLACES && places.creating()) {
                places.click(A_NEW_SUBMIT, null);
            }
            return true;
        }
        // The rank key switches tab only when no box has focus, so the key can still be typed.
        if (!typing && RankKeyBindings.matchesRankKey(keyCode, scanCode)) {
            RanksHud.openNext(LABEL);
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public void removed() {
        launch.save();
        super.removed();
    }

    /**
     * Shortcut used by panels to show a status message through StaffStatus.
     */
    static void status(String text) {
        com.solvinix.client.StaffStatus.show(true, text);
    }
}
