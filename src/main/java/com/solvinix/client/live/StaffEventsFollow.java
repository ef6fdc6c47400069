/*
 * Builds and draws the staff view that follows one live event session, using the JSON snapshot
 * from StaffEventsScreen.staff(). ensure picks the session to show and build/buildParts turn it
 * into cached display strings plus Part and Ask rows, so the render methods only lay those values
 * out. Drawing registers clickable regions in screen.hits, each with an action code and an
 * argument. click handles session switching (30) and the confirmed end command (33), and marks the
 * cache dirty for every code. Wheel and drag input is routed to the two ScrollBar instances, whose
 * offsets shift the left column and the participant list.
 */
package com.solvinix.client.live;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.solvinix.client.Hud;
import com.solvinix.client.ScrollBar;
import com.solvinix.client.Ui;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;

/**
 * Staff follow tab: session chips on top, then counters, the left column
 * (host line, exit requests, invitations, doors, tools) and the participant
 * list, each on its own scroll bar, and the end action at the bottom.
 * The view is rebuilt at most once per second (see {@link #ensure}).
 */
final class StaffEventsFollow {

    /**
     * Owning screen; supplies the width, the hit-region list, the tooltip slot and the two-click
     * confirm state used by the end button.
     */
    private final StaffEventsScreen screen;
    // Two independently scrollable columns.
    private final ScrollBar leftBar = new ScrollBar();
    /**
     * Offsets of these bars shift the left column and the participant list; click resets both when
     * another session is chosen.
     */
    private final ScrollBar partBar = new ScrollBar();

    StaffEventsFollow(StaffEventsScreen screen) {
        this.screen = screen;
    }

    // ─── view cache ───────────────────────────────────────────────────────

    private static final class Part {
        /**
         * One participant row. Every string is formatted in buildParts so that drawing a frame
         * does no string building; the cmd and prompt fields are the arguments passed to the row
         * buttons.
         */
        String uuid, name, stash, badge, cmdRecall, promptRemove, promptRole, role;
        int badgeColor, barColor, teamColor;
    }

    private static final class Ask {
        /**
         * One pending exit request, shown in the left column with its free/keep commands.
         */
        String uuid, name, ago, reason, cmdFree, cmdKeep;
    }

    /**
     * Starts true so the first ensure always builds.
     */
    private boolean dirty = true;
    private boolean isMine, canManage, suspended;
    /**
     * The second, selected id and width of the last build; ensure rebuilds whenever any of them
     * changes or dirty is set.
     */
    private long builtSecond = -1;
    private String builtSel = "";
    private int builtW = -1;
    /** The selected session, rebuilt by {@link #ensure}. */
    private JsonObject cur;

    private final List<Part> parts = new ArrayList<>();
    private final List<Ask> asks = new ArrayList<>();
    /**
     * Parallel arrays indexed by position in the "sessions" array; each sessionChips entry holds
     * x, y and width, read as [0], [1] and [2] in render.
     */
    private String[] sessionLabels = {}, sessionIds = {};
    private int[][] sessionChips = {};

    /**
     * Display strings refreshed by build; they stay empty until a session has been built.
     */
    private String title = "", purpose = "", present = "", pendingVal = "", refusedVal = "",
            exitedVal = "", pendingNames = "", pendingLeft = "", relaunch = "",
            doorsText = "", doorsBtn = "", doorsCmd = "", endHint = "",
            hostLine = "", waitLine = "", winnersLine = "", exitedLine = "",
            partTitle = "", askTitle = "", invTitle = "", cmdResume = "";
    /**
     * Number of entries in the session's "teams" array, mapped to an option index in renderTools.
     */
    private int teams;
    private int pendingCount;

    /**
     * Forces the next ensure to rebuild even within the same second.
     */
    void invalidate() {
        dirty = true;
    }

    /** The session shown on the follow tab right now (built by {@link #ensure}). */
    JsonObject session() {
        // ensure runs first so callers get the session that matches the current selection, never a
        // stale one.
        ensure();
        return cur;
    }

    boolean mine() {
        return isMine;
    }

    /** Header line of the selected session. */
    String headerTitle() {
        return title;
    }

    String headerPurpose() {
        return purpose;
    }

    private Font font() {
        return Minecraft.getInstance().font;
    }

    private void ensure() {
        // Whole seconds are used so the countdowns and durations refresh once per second instead
        // of on every frame.
        long sec = System.currentTimeMillis() / 1000;
        if (!dirty && sec == builtSecond
                && Objects.equals(builtSel, StaffEventsScreen.selSession)
                && builtW == screen.width_()) return;
        dirty = false;
        builtSecond = sec;
        builtW = screen.width_();
        JsonObject st = StaffEventsScreen.staff();
        JsonArray ss = LiveUi.a(st, "sessions");
        canManage = LiveUi.b(st, "manage");
        cur = null;
        String me = Minecraft.getInstance().player == null ? ""
                : Minecraft.getInstance().player.getUUID().toString();
        JsonObject hosted = null;
        sessionLabels = new String[ss.size()];
        sessionIds = new String[ss.size()];
        for (int i = 0; i < ss.size(); i++) {
            JsonObject o = LiveUi.at(ss, i);
            sessionIds[i] = LiveUi.s(o, "id");
            sessionLabels[i] = "● " + Ui.ellipsize(font(), LiveUi.s(o, "title"), 90);
            // A session whose id matches the stored selection wins; the hosted session is only a
            // fallback.
            if (sessionIds[i].equals(StaffEventsScreen.selSession)) cur = o;
            if (o != null && me.equals(LiveUi.s(o, "hostUuid"))) hosted = o;
        }
        // Fallback order: the chosen id, then the session the local player hosts, then the first
        // entry. For example, if the chosen session has vanished and the player hosts the second
        // one, the second is shown. cur can still be null, which the next lines handle.
        if (cur == null) cur = hosted != null ? hosted : LiveUi.at(ss, 0);
        // Writing the resolved id back keeps the static selection valid, and copying it to
        // builtSel stops the next frame from rebuilding again.
        StaffEventsScreen.selSession = cur == null ? "" : LiveUi.s(cur, "id");
        builtSel = StaffEventsScreen.selSession;
        // Emptied so render lays the chips out again with the new labels.
        sessionChips = new int[0][];
        if (cur != null) build(cur, me);
    }

    private void build(JsonObject o, String me) {
        // age is added to elapsed values ("since", "askAgo") and subtracted from remaining ones
        // ("left"), so displayed times keep moving between snapshots.
        long age = EventLiveClient.age();
        boolean hostsIt = me.equals(LiveUi.s(o, "hostUuid"));
        isMine = LiveUi.b(o, "mine");
        // Shared static state: the live client is pointed at the session being shown.
        EventLiveClient.focus = LiveUi.s(o, "id");
        suspended = "SUSPENDUE".equals(LiveUi.s(o, "state"));
        // Shared by the host-line resume button and the suspended-state resume button.
        cmdResume = "reprendre " + LiveUi.s(o, "id");
        title = "● " + LiveUi.s(o, "title");
        purpose = LiveUi.s(o, "label") + " · lance par " + LiveUi.s(o, "host")
                + " · depuis " + LiveUi.duration(LiveUi.l(o, "since") + age);

        int count = LiveUi.i(o, "count"), max = LiveUi.i(o, "max");
        // With count 5 and max 10 this gives "5 / 10"; when max is 0 or less it gives just "5".
        present = count + (max > 0 ? " / " + max : "");
        JsonArray pend = LiveUi.a(o, "pending");
        pendingCount = pend.size();
        long left = 0;
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < pend.size(); i++) {
            JsonObject p = LiveUi.at(pend, i);
            if (names.length() > 0) names.append(", ");
            names.append(LiveUi.s(p, "n"));
            // Keeps the longest remaining time among all pending invitations.
            left = Math.max(left, LiveUi.l(p, "left"));
        }
        // Clamped at zero: left 20 with age 30 shows 00-based time, never a negative one; left 90
        // with age 30 gives 60.
        left = Math.max(0, left - age);
        pendingVal = pendingCount + (pendingCount > 0 ? " · " + LiveUi.mmss(left) : "");
        pendingNames = names.toString();
        pendingLeft = pendingCount > 0 ? "expirent dans " + LiveUi.mmss(left) : "Aucune invitation en attente.";
        relaunch = "Relancer (" + pendingCount + ")";
        // Refused and expired invitations share a single counter.
        refusedVal = String.valueOf(LiveUi.i(o, "refused") + LiveUi.i(o, "expired"));
        JsonArray ex = LiveUi.a(o, "exited");
        exitedVal = String.valueOf(ex.size());
        boolean doors = LiveUi.b(o, "doors");
        doorsText = doors ? "Ouvertes : visible dans l'Agenda" : "Fermees : seuls les invites";
        doorsBtn = doors ? "Fermer" : "Ouvrir";
        doorsCmd = doors ? "portes fermer" : "portes ouvrir";
        teams = LiveUi.a(o, "teams").size();
        // Plural follows the count: 1 gives "joueur", 3 gives "joueurs".
        endHint = "Renvoie les " + count + " joueur" + (count > 1 ? "s" : "") + " et rend les inventaires";

        // Empty when the local player hosts the session, which hides the host block in renderLeft;
        // otherwise the text depends on isMine and, when not isMine, adds a note if canManage.
        hostLine = hostsIt ? "" : isMine ? "Anime par " + LiveUi.s(o, "host") + " (tu geres cet event)"
                : "Anime par " + LiveUi.s(o, "host") + " : actions reservees a l'animateur"
                        + (canManage ? " (seule session geree : reprends la main)" : "");
        waitLine = join(LiveUi.a(o, "wait"), "Liste d'attente : ");
        winnersLine = podium(LiveUi.a(o, "winners"));
        StringBuilder exl = new StringBuilder();
        for (int i = 0; i < ex.size(); i++) {
            JsonObject e = LiveUi.at(ex, i);
            if (exl.length() > 0) exl.append(", ");
            exl.append(LiveUi.s(e, "n")).append(" (").append(LiveUi.s(e, "how")).append(")");
        }
        exitedLine = exl.toString();

        // Runs last because invTitle inside it reads pendingCount, which is set above.
        buildParts(o, age);
    }

    private void buildParts(JsonObject o, long age) {
        // Both lists are refilled from scratch on every build.
        parts.clear();
        asks.clear();
        JsonArray ps = LiveUi.a(o, "parts");
        JsonArray teamList = LiveUi.a(o, "teams");
        for (int i = 0; i < ps.size(); i++) {
            JsonObject q = LiveUi.at(ps, i);
            // Null entries are skipped, so the counts in the titles cover only the rows actually
            // built.
            if (q == null) continue;
            Part p = new Part();
            p.uuid = LiveUi.s(q, "u");
            p.name = LiveUi.s(q, "n");
            int stash = LiveUi.i(q, "stash");
            p.stash = stash > 0 ? "📦" + stash : "";
            boolean ask = LiveUi.b(q, "ask");
            String state = LiveUi.s(q, "st");
            // Badge precedence: an exit request beats offline, which beats dead; a present row
            // leaves barColor at its default 0.
            if (ask) {
                p.badge = "sortie ?";
                p.badgeColor = -2054075;
                p.barColor = -2054075;
            } else if ("HORS_LIGNE".equals(state)) {
                p.badge = "hors ligne";
                p.badgeColor = -2054075;
                p.barColor = -2054075;
            } else if ("MORT".equals(state)) {
                p.badge = "✝ mort · revient";
                p.badgeColor = -1872017;
                p.barColor = -1872017;
            } else {
                p.badge = "● present";
                p.badgeColor = -9444497;
            }
            // Unknown or empty team names give 0, which renderParts treats as no team stripe.
            p.teamColor = teamColor(LiveUi.s(q, "team"), teamList);
            p.cmdRecall = "rappeler " + p.name;
            // The command and its prompt text are joined by "|", the same form every action-32
            // button argument in this class uses.
            p.promptRemove = "retirer " + p.name + "|Retirer " + p.name + " (raison facultative) :";
            p.role = LiveUi.s(q, "role");
            // kitNames is looked up again for each participant; the suffix is the same for all
            // rows of a session.
            p.promptRole = "role " + p.name + "|Kit de " + p.name + kitNames(o) + " :";
            parts.add(p);
            if (ask) {
                Ask a = new Ask();
                a.uuid = p.uuid;
                a.name = p.name;
                a.ago = LiveUi.ago(LiveUi.l(q, "askAgo") + age);
                String r = LiveUi.s(q, "reason");
                // An empty reason shows "(sans raison)"; any other reason is wrapped in
                // guillemets.
                a.reason = r.isEmpty() ? "(sans raison)" : "« " + r + " »";
                a.cmdFree = "liberer " + p.name;
                a.cmdKeep = "garder " + p.name;
                asks.add(a);
            }
        }
        partTitle = "Participants (" + parts.size() + ")";
        askTitle = "Demandes de sortie (" + asks.size() + ")";
        invTitle = "Invitations en attente (" + pendingCount + ")";
    }

    /** Named kits of the session's warp, appended to the kit prompt. */
    private static String kitNames(JsonObject session) {
        // Finds the first warp in the staff snapshot whose name equals the session's warp. No
        // match returns "", so the prompt gets no suffix; a match with no named kits returns a
        // hint instead. Kits named "a", "" and "b" give " (a, b)", since empty names are skipped.
        String warp = LiveUi.s(session, "warp");
        JsonArray ws = LiveUi.a(StaffEventsScreen.staff(), "warps");
        for (int i = 0; i < ws.size(); i++) {
            JsonObject w = LiveUi.at(ws, i);
            if (w == null || !warp.equals(LiveUi.s(w, "name"))) continue;
            StringBuilder b = new StringBuilder();
            JsonArray kits = LiveUi.a(w, "kitList");
            for (int k = 0; k < kits.size(); k++) {
                String n = LiveUi.s(LiveUi.at(kits, k), "name");
                if (!n.isEmpty()) b.append(b.length() == 0 ? "" : ", ").append(n);
            }
            return b.length() == 0 ? " (aucun kit nomme : Lieux › Kit nomme)" : " (" + b + ")";
        }
        return "";
    }

    /**
     * Fixed colors for four team names; any other name maps to 0.
     */
    private static int teamColor(String team, JsonArray teams) {
        return switch (team) {
            case "Rouge" -> -2074022;
            case "Bleu" -> -10843424;
            case "Vert" -> -10827686;
            case "Jaune" -> -2045862;
            default -> 0;
        };
    }

    /**
     * Empty input returns "" so the caller's isEmpty check hides the line. ["A","B"] gives "Liste
     * d'attente : A, B"; non-primitive elements print as "?".
     */
    private static String join(JsonArray a, String prefix) {
        if (a.size() == 0) return "";
        StringBuilder b = new StringBuilder(prefix);
        for (int i = 0; i < a.size(); i++) {
            if (i > 0) b.append(", ");
            b.append(a.get(i).isJsonPrimitive() ? a.get(i).getAsString() : "?");
        }
        return b.toString();
    }

    /**
     * Numbers winners in array order separated by two spaces: ["A","B"] gives "1. A  2. B". An
     * empty array gives the "no winner" text.
     */
    private static String podium(JsonArray a) {
        if (a.size() == 0) return "Aucun gagnant designe.";
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < a.size(); i++) {
            if (i > 0) b.append("  ");
            b.append(i + 1).append(". ").append(a.get(i).isJsonPrimitive() ? a.get(i).getAsString() : "?");
        }
        return b.toString();
    }

    // ─── render ───────────────────────────────────────────────────────────

    void render(GuiGraphics g, int x, int y, int w, int bottom, int mx, int my) {
        // ensure runs first so a changed selection or width is picked up before anything is drawn.
        ensure();
        Font f = font();
        if (cur == null) {
            Ui.panel(g, x, y, x + w, bottom);
            Ui.hintWrapped(g, f, x + 8, y + 8, w - 16,
                    "Aucun event en cours. Choisis un lieu dans « Lieux » puis « ▶ Lancer un event ici ».");
            return;
        }

        // Sessions summary — click a chip to follow that one instead.
        if (sessionIds.length > 1) {
            // Chips are laid out again when their count changes or when the first chip sits at a
            // different y than the current top.
            if (sessionChips.length != sessionLabels.length
                    || (sessionChips.length > 0 && sessionChips[0][1] != y))
                sessionChips = Ui.layoutChips(f, sessionLabels, x + 2, y, x + w);
            int selIdx = -1;
            for (int i = 0; i < sessionIds.length; i++) {
                if (sessionIds[i].equals(StaffEventsScreen.selSession)) selIdx = i;
                // Each chip becomes a 13-pixel-tall hit region with action 30 and the session id
                // as argument.
                screen.hits.add(sessionChips[i][0], sessionChips[i][1],
                        sessionChips[i][0] + sessionChips[i][2], sessionChips[i][1] + 13,
                        30, sessionIds[i]);
            }
            Ui.chips(g, f, sessionChips, sessionLabels, selIdx, mx, my);
            // Content below starts under the chip rows plus a 4-pixel gap.
            y += Ui.chipsHeight(sessionChips, y) + 4;
        }

        y = renderCounters(g, f, x, y, w);
        // The bottom 30 pixels are reserved for the status line and the end button.
        int actionsTop = bottom - 30;
        // The left column gets 48% of the width left after the 6-pixel gutter: w = 406 gives lw =
        // 192 and rx = x + 198. scroll uses the same formula to decide which bar a wheel event
        // goes to.
        int lw = (w - 6) * 48 / 100;
        int rx = x + lw + 6;
        renderLeft(g, f, x, y, lw, actionsTop - 2, mx, my);
        renderParts(g, f, rx, y, x + w - rx, actionsTop - 2, mx, my);
        renderActions(g, f, x, w, bottom, mx, my);
    }

    private static final String[] COUNTER_LABELS =
            {"PRESENTS", "INVITES EN ATTENTE", "REFUS / EXPIRES", "SORTIS"};

    private int renderCounters(GuiGraphics g, Font f, int x, int y, int w) {
        // Four panels with three 4-pixel gaps: w = 412 gives cw = 100, and 4 × 100 + 3 × 4 = 412.
        int cw = (w - 12) / 4, h = 24;
        String[] vals = {present, pendingVal, refusedVal, exitedVal};
        int[] cols = {-9444497, -2054075, Hud.TEXT_WHITE, -9455389};
        for (int i = 0; i < 4; i++) {
            int cx = x + i * (cw + 4);
            Ui.panel(g, cx, y, cx + cw, y + h);
            g.drawString(f, Ui.ellipsize(f, COUNTER_LABELS[i], cw - 10), cx + 5, y + 3, Hud.TEXT_GRAY, false);
            g.drawString(f, vals[i], cx + 5, y + 13, cols[i], false);
        }
        return y + h + 4;
    }

    private void renderLeft(GuiGraphics g, Font f, int x, int y, int w, int bottom, int mx, int my) {
        Ui.panel(g, x, y, x + w, bottom);
        int top = y + 3, cw = w - 18, lx = x + 6;
        // Scissor and hits.clip are applied together so both drawing and clickable regions outside
        // the visible band are dropped; both are undone at the end in the same order.
        g.enableScissor(x + 1, top, x + w - 1, bottom - 1);
        screen.hits.clip(top, bottom - 1);
        // Content is shifted up by the scroll offset; yy tracks the unscrolled layout.
        int yy = top + 2 - leftBar.offset;
        // When the session is not the player's, every action button in the column is drawn
        // disabled.
        Ui.Kind k = isMine ? Ui.Kind.SECONDARY : Ui.Kind.DISABLED;

        if (!hostLine.isEmpty()) {
            yy += Ui.hintWrapped(g, f, lx, yy, cw, hostLine) + 2;
            // The take-over button appears only for a manager who is not already running the
            // session.
            if (canManage && !isMine) {
                LiveUi.button(g, f, screen.hits, lx, yy, LiveUi.bw(f, "Reprendre la main"), 13, "Reprendre la main",
                        Ui.Kind.SECONDARY, 31, cmdResume, mx, my);
                yy += 17;
            }
        }
        if (suspended) {
            g.drawString(f, Ui.ellipsize(f, "⏸ Suspendue (redemarrage) : reprends ou termine", cw - 70),
                    lx, yy + 3, -2054075, false);
            LiveUi.button(g, f, screen.hits, lx + cw - 66, yy, 66, 13, "▶ Reprendre", Ui.Kind.SECONDARY,
                    31, cmdResume, mx, my);
            yy += 17;
        }
        yy = renderAsks(g, f, lx, yy, cw, k, mx, my);

        // Invitations en attente
        yy = Ui.section(g, f, lx, yy, cw, invTitle);
        if (pendingCount > 0) {
            g.drawString(f, Ui.ellipsize(f, pendingNames, cw), lx, yy, Hud.TEXT_WHITE, false);
            yy += 10;
        }
        g.drawString(f, pendingLeft, lx, yy, Hud.TEXT_GRAY, false);
        yy += 11;
        int bx = lx;
        if (pendingCount > 0)
            bx += LiveUi.button(g, f, screen.hits, bx, yy, LiveUi.bw(f, relaunch), 13, relaunch, k,
                    31, "relancer", mx, my) + 4;
        LiveUi.button(g, f, screen.hits, bx, yy, LiveUi.bw(f, "+ Inviter..."), 13, "+ Inviter...", k,
                32, "inviter|Inviter (pseudos separes par des virgules) :", mx, my);
        yy += 18;

        yy = Ui.section(g, f, lx, yy, cw, "Portes");
        int dw = LiveUi.bw(f, doorsBtn);
        g.drawString(f, Ui.ellipsize(f, doorsText, cw - dw - 4), lx, yy + 3, Hud.TEXT_GRAY, false);
        LiveUi.button(g, f, screen.hits, lx + cw - dw, yy, dw, 13, doorsBtn, k, 31, doorsCmd, mx, my);
        yy += 18;

        yy = renderTools(g, f, lx, yy, cw, k, mx, my);

        screen.hits.unclip();
        g.disableScissor();
        // yy + offset - top + 2 is the full content height without scrolling, which the bar needs
        // to size its thumb.
        leftBar.render(g, x + w - 9, top, bottom - 2, yy + leftBar.offset - top + 2, mx, my);
    }

    private int renderAsks(GuiGraphics g, Font f, int lx, int yy, int cw, Ui.Kind k, int mx, int my) {
        // With no requests the whole section, header included, is skipped.
        if (asks.isEmpty()) return yy;
        yy = Ui.section(g, f, lx, yy, cw, askTitle);
        int freeW = LiveUi.bw(f, "✔ Liberer"), keepW = LiveUi.bw(f, "Garder");
        for (Ask a : asks) {
            int h = 26;
            Ui.row(g, lx, yy, lx + cw, yy + h - 2, false, false, -2054075);
            LiveUi.head(g, a.uuid, lx + 5, yy + 4, 16);
            // Buttons are right-aligned: "Garder" at the far right, "Liberer" 4 pixels to its
            // left, and bx marks where text must stop.
            int tx = lx + 25, bx = lx + cw - 4 - keepW - 4 - freeW;
            g.drawString(f, a.name, tx, yy + 3, Hud.TEXT_WHITE, false);
            // The elapsed time is drawn after the name and ellipsized to the room left before the
            // buttons.
            g.drawString(f, Ui.ellipsize(f, a.ago, bx - tx - f.width(a.name) - 8), tx + f.width(a.name) + 4,
                    yy + 3, Hud.TEXT_GRAY, false);
            g.drawString(f, Ui.ellipsize(f, a.reason, bx - tx - 4), tx, yy + 13, Hud.TEXT_GRAY, false);
            LiveUi.button(g, f, screen.hits, bx, yy + 5, freeW, 14, "✔ Liberer",
                    k == Ui.Kind.DISABLED ? k : Ui.Kind.SUCCESS, 31, a.cmdFree, mx, my);
            LiveUi.button(g, f, screen.hits, bx + freeW + 4, yy + 5, keepW, 14, "Garder",
                    k, 31, a.cmdKeep, mx, my);
            // Hovering the free button sets the shared tooltip describing its effect.
            if (Hud.over(mx, my, bx, yy + 5, freeW, 14)) screen.tip = "Retour a sa position + inventaire rendu";
            yy += h;
        }
        return yy + 4;
    }

    /**
     * Each label array pairs by index with the command array after it; the chosen option's command
     * is the button argument.
     */
    private static final String[] TEAMS = {"Off", "2", "3", "4"};
    private static final String[] TEAMS_A = {"equipes off", "equipes 2", "equipes 3", "equipes 4"};
    private static final String[] COSM = {"Visibles", "Masques"};
    private static final String[] COSM_A = {"cosmetiques afficher", "cosmetiques masquer"};
    private static final String[] RES = {"Off", "On"};
    private static final String[] RES_A = {"reserve off", "reserve on"};

    private int renderTools(GuiGraphics g, Font f, int lx, int yy, int cw, Ui.Kind k, int mx, int my) {
        // Toggles follow the same enabled state as the column buttons.
        boolean on = k != Ui.Kind.DISABLED;
        yy = Ui.section(g, f, lx, yy, cw, "Outils");
        // Options start after the widest label, "Cosmetiques", so the three rows line up.
        int cx = lx + f.width("Cosmetiques") + 8;
        g.drawString(f, "Equipes", lx, yy + 3, Hud.TEXT_GRAY, false);
        // Team count to index: 0 or 1 gives 0 ("Off"), 2 gives 1, 3 gives 2, and 4 or more is
        // capped at 3.
        LiveUi.options(g, f, screen.hits, cx, yy, TEAMS, teams >= 2 ? Math.min(3, teams - 1) : 0,
                on, 31, TEAMS_A, mx, my);
        yy += 16;
        g.drawString(f, "Cosmetiques", lx, yy + 3, Hud.TEXT_GRAY, false);
        LiveUi.options(g, f, screen.hits, cx, yy, COSM, LiveUi.b(cur, "masked") ? 1 : 0,
                on, 31, COSM_A, mx, my);
        yy += 16;
        g.drawString(f, "Reservee", lx, yy + 3, Hud.TEXT_GRAY, false);
        LiveUi.options(g, f, screen.hits, cx, yy, RES, LiveUi.b(cur, "reserved") ? 1 : 0,
                on, 31, RES_A, mx, my);
        yy += 16;

        g.drawString(f, "Podium", lx, yy + 3, Hud.TEXT_GRAY, false);
        int pw = LiveUi.bw(f, "🏆 Gagnants...");
        // The winners text fills the space between the label column and the right-aligned button.
        g.drawString(f, Ui.ellipsize(f, winnersLine, cw - (cx - lx) - pw - 4), cx, yy + 3, Hud.TEXT_WHITE, false);
        LiveUi.button(g, f, screen.hits, lx + cw - pw, yy, pw, 13, "🏆 Gagnants...", k,
                32, "gagnant|Gagnants dans l'ordre (pseudos separes par des espaces) :", mx, my);
        yy += 17;

        if (!waitLine.isEmpty()) yy += Ui.hintWrapped(g, f, lx, yy, cw, waitLine) + 2;
        if (!exitedLine.isEmpty()) {
            yy = Ui.section(g, f, lx, yy, cw, "Sortis");
            yy += Ui.hintWrapped(g, f, lx, yy, cw, exitedLine) + 2;
        }
        return yy;
    }

    private void renderParts(GuiGraphics g, Font f, int x, int y, int w, int bottom, int mx, int my) {
        Ui.panel(g, x, y, x + w, bottom);
        int lx = x + 6, cw = w - 18;
        int yy0 = Ui.section(g, f, lx, y + 5, cw, partTitle);
        // Row height 17 matches the wheel step passed to partBar in scroll.
        int top = yy0, rh = 17;
        // Only the hint is drawn here; the loop below then adds nothing.
        if (parts.isEmpty())
            Ui.hintWrapped(g, f, lx, top + 2, cw,
                    "Personne pour l'instant : les invites arrivent quand ils cliquent « Rejoindre ».");

        g.enableScissor(x + 1, top, x + w - 1, bottom - 1);
        screen.hits.clip(top, bottom - 1);
        int yy = top - partBar.offset;
        int recallW = LiveUi.bw(f, "Rappeler"), removeW = LiveUi.bw(f, "Retirer"),
                kitW = LiveUi.bw(f, "Kit");
        for (Part p : parts) {
            // Rows outside the visible band are not drawn, but yy still advances so later rows
            // keep their positions.
            if (yy + rh > top && yy < bottom) {
                // Hover also needs the mouse inside the band, so a row partly hidden under the
                // header cannot react to the pointer there.
                boolean hov = Hud.over(mx, my, lx, yy, cw, rh - 2) && my >= top && my < bottom;
                Ui.row(g, lx, yy, lx + cw, yy + rh - 2, false, hov, p.barColor);
                if (p.teamColor != 0) g.fill(lx + cw - 3, yy + 1, lx + cw - 1, yy + rh - 3, p.teamColor);
                LiveUi.head(g, p.uuid, lx + 5, yy + 3, 9);
                g.drawString(f, p.name, lx + 18, yy + 4, Hud.TEXT_WHITE, false);
                int right = lx + cw - 4;
                // For the player's own session, hovering swaps the badge for the Kit, Rappeler and
                // Retirer buttons.
                if (hov && isMine) {
                    int bx = right - removeW;
                    LiveUi.button(g, f, screen.hits, bx, yy + 1, removeW, 13, "Retirer", Ui.Kind.DANGER,
                            32, p.promptRemove, mx, my);
                    LiveUi.button(g, f, screen.hits, bx - 4 - recallW, yy + 1, recallW, 13, "Rappeler",
                            Ui.Kind.SECONDARY, 31, p.cmdRecall, mx, my);
                    // Kit sits left of Rappeler with another 4-pixel gap: bx - 4 - recallW - 4 -
                    // kitW.
                    int kx = bx - 8 - recallW - kitW;
                    LiveUi.button(g, f, screen.hits, kx, yy + 1, kitW, 13, "Kit", Ui.Kind.SECONDARY,
                            32, p.promptRole, mx, my);
                    if (Hud.over(mx, my, kx, yy + 1, kitW, 13))
                        screen.tip = "Donner un kit nomme du lieu (role)"
                                + (p.role.isEmpty() ? "" : " · actuel : " + p.role);
                } else {
                    // Not hovered, or not the player's session: the state badge is drawn
                    // right-aligned, and the stash count goes just left of it.
                    int bw = Ui.badge(g, f, right, yy + 2, p.badge, p.badgeColor);
                    if (!p.stash.isEmpty())
                        g.drawString(f, p.stash, right - bw - 4 - f.width(p.stash), yy + 4, Hud.TEXT_GRAY, false);
                }
            }
            yy += rh;
        }
        screen.hits.unclip();
        g.disableScissor();
        // Content height counts only the rows, since the section header is above the scrolled
        // band.
        partBar.render(g, x + w - 9, top, bottom - 2, parts.size() * rh, mx, my);
    }

    private void renderActions(GuiGraphics g, Font f, int x, int w, int bottom, int mx, int my) {
        // The end button is 16 pixels tall at the very bottom, with the status line drawn above
        // it.
        int y = bottom - 17;
        Ui.status(g, f, x + 2, y - 11, w - 4);
        // While the end action is armed for this session, the label and hint switch to the
        // confirmation text.
        boolean armedEnd = screen.armed(33, StaffEventsScreen.selSession);
        String end = armedEnd ? "⏹ Confirmer : terminer" : "⏹ Terminer l'event";
        int ew = LiveUi.bw(f, end) + 6, ex = x + w - ew;
        LiveUi.button(g, f, screen.hits, ex, y, ew, 16, end,
                isMine ? Ui.Kind.DANGER : Ui.Kind.DISABLED, 33, StaffEventsScreen.selSession, mx, my);
        String hint = armedEnd ? "Clique encore pour terminer (4 s)"
                : isMine ? endHint : "Reserve a l'animateur";
        // The hint is right-aligned just left of the button.
        g.drawString(f, hint, ex - 6 - f.width(hint), y + 4, armedEnd ? -2054075 : Hud.TEXT_GRAY, false);
    }

    // ─── Input ────────────────────────────────────────────────────────────

    void click(int action, String arg) {
        // Actions 30 and 33 are handled here; any other code falls through and only marks the
        // cache dirty.
        switch (action) {
            case 30 -> {
                StaffEventsScreen.selSession = arg;
                // Both columns go back to the top so the new session does not open partly
                // scrolled.
                partBar.offset = 0;
                leftBar.offset = 0;
            }
            case 33 -> {
                // The end command is sent only when screen.confirm accepts this click; the armed
                // hint asks for a second click.
                if (screen.confirm(33, arg)) {
                    EventLiveClient.cmd("fin");
                    StaffEventsScreen.status("Fin de l'event demandee");
                }
            }
            default -> {
            }
        }
        // Set for every action so the next frame rebuilds from the updated state.
        dirty = true;
    }

    void scroll(double mx, double sy) {
        int lw = (screen.width_() - 6) * 48 / 100;
        // Uses the same 48% split as render; the left column scrolls 16 pixels per step, the list
        // 17, one row.
        if (mx < screen.left() + lw) leftBar.scroll(sy, 16);
        else partBar.scroll(sy, 17);
    }

    boolean mouseClicked(double mx, double my, int b) {
        // Short-circuit: the left bar gets the click first and the list bar only sees it if the
        // left one declines.
        return leftBar.mouseClicked(mx, my, b) || partBar.mouseClicked(mx, my, b);
    }

    boolean mouseDragged(double mx, double my, int b) {
        return leftBar.mouseDragged(mx, my, b) || partBar.mouseDragged(mx, my, b);
    }

    boolean mouseReleased(int b) {
        // Non-short-circuit | so both bars always get the release and neither stays in a drag.
        return leftBar.mouseReleased(b) | partBar.mouseReleased(b);
    }
}
