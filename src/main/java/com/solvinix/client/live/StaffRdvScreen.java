/*
 * Builds a staff page with four switchable views and turns clicks into staff chat commands. Each
 * frame, render rebuilds a list of clickable hit areas while drawing. mouseClicked then looks up
 * the hit under the cursor and passes its action code and argument to click. The first three views
 * read the cached staff JSON from RdvClient, while the goals view reads the events list from
 * ClientRankData. run sends a command and then re-requests whichever data that command changes.
 */
package com.solvinix.client.live;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.solvinix.api.client.RanksHud;
import com.solvinix.client.ClientRankData;
import com.solvinix.client.Hud;
import com.solvinix.client.RankKeyBindings;
import com.solvinix.client.ScrollBar;
import com.solvinix.client.StaffStatus;
import com.solvinix.client.Ui;
import com.solvinix.client.ritual.RdvClient;
import com.solvinix.client.ritual.RitualClient;
import com.solvinix.data.StatType;
import com.solvinix.network.EventsListResponsePacket;
import com.solvinix.network.RequestEventsPacket;

import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Staff "Rendez-vous" page: the player Soirs awaiting validation, the Foire du
 * samedi (next event, village queue), the Gazette (preview / generate / publish /
 * pick the players' words) and community goals (create / delete). Destructive
 * commands use a two-click confirmation.
 *
 * Data: the shared RdvClient cache (staff view) and the events list from
 * ClientRankData. Actions: the staff commands via RitualClient.command; goal
 * commands also re-request the events list.
 */
public class StaffRdvScreen extends Screen {

    public static final String LABEL = "📅 Rendez-vous"; // tab label

    // Views: 0 Soirs · 1 Foire · 2 Gazette · 3 Goals.
    static int view = 0;
    /**
     * These indices double as chip positions: chips registers chip i with argument METRIC_ARGS[i],
     * the text "0" to "3", and click parses it back into view, which is static so the chosen view
     * survives reopening the screen.
     */
    static final int V_SOIR = 0;
    static final int V_FOIRE = 1;
    static final int V_GAZETTE = 2;
    static final int V_GOALS = 3;

    /**
     * Action codes stored with each hit area, and click switches on them. A_CONFIRM hits also
     * carry their command, and armed holds A_CONFIRM while a confirmation is pending, 0 otherwise.
     */
    private static final int A_CHIP = 1;
    private static final int A_CMD = 2; // runs arg
    private static final int A_CONFIRM = 3; // 2-click arm
    private static final int A_METRIC = 4;
    private static final int A_STAT_M = 5;
    private static final int A_STAT_P = 6;
    private static final int A_CREATE = 7;

    /**
     * Cleared at the start of every render and refilled by the drawing code, so the hit areas
     * match the frame last drawn.
     */
    private final Hits hits = new Hits();
    /**
     * Its offset shifts the view content upward; it is reset to 0 whenever the view changes.
     */
    private final ScrollBar bar = new ScrollBar();
    /**
     * Hover text chosen while drawing, null unless a button with hover text is under the cursor;
     * drawn last so it sits above everything.
     */
    private String tip;

    // two-click arm for destructive verbs
    private int armed;
    /**
     * armedArg is the exact command string that was armed and armedAt the time of that first click
     * in milliseconds; render and click both treat an arm older than 4000 ms as expired.
     */
    private String armedArg;
    private long armedAt;

    // goal-composer state (static: kept across screen instances)
    private static final String[] METRICS = {"Stat", "Votes", "Events", "Reputation"};
    /**
     * Parallel to METRICS: METRIC_CMD gives the command word for each metric index, and
     * METRIC_ARGS gives each index as text, used as the hit argument for both the metric options
     * and the view chips.
     */
    private static final String[] METRIC_CMD = {"stat", "votes", "events", "reputation"};
    private static final String[] METRIC_ARGS = {"0", "1", "2", "3"};
    /**
     * metric indexes the three arrays above; index 0 (stat) also uses stat, an index into
     * StatType.values() that the stepper wraps in both directions.
     */
    private static int metric = 2; // events
    private static int stat = 0; // StatType ordinal

    /**
     * Created in init and hidden every frame; only the goals view positions them and shows them
     * again.
     */
    private EditBox targetBox, daysBox, titleBox;

    /**
     * Time of the last periodic staff-view request; starting at 0 means the first render requests
     * at once.
     */
    private long lastAsk;

    public StaffRdvScreen() {
        super(Component.literal("Rendez-vous"));
    }

    /**
     * Returning false keeps the game running behind the screen in single-player.
     */
    @Override public boolean isPauseScreen() { return false; }
    /**
     * Left empty because render draws its own backdrop through Hud.renderBackdrop.
     */
    @Override public void renderBackground(GuiGraphics g, int mx, int my, float pt) {}

    @Override
    protected void init() {
        super.init();
        // init runs on each open and resize and builds new boxes each time; empty target and days
        // fields start at 10 and 14, values that pass goalError.
        this.targetBox = box(9, "cible");
        this.daysBox = box(3, "jours");
        this.titleBox = box(48, "titre de l'objectif");
        if (targetBox.getValue().isEmpty()) targetBox.setValue("10");
        if (daysBox.getValue().isEmpty()) daysBox.setValue("14");
        // Asks for both data sources up front: the staff JSON view and the events list that holds
        // the goals.
        RdvClient.refresh("staff");
        PacketDistributor.sendToServer(new RequestEventsPacket());
    }

    private EditBox box(int max, String hint) {
        // Position and width here are placeholders that place overwrites each frame; boxes start
        // hidden so they never show outside the goals view.
        EditBox b = new EditBox(font, 0, 0, 60, 13, Component.literal(hint));
        b.setMaxLength(max);
        b.setHint(Component.literal(hint));
        b.setVisible(false);
        addRenderableWidget(b);
        return b;
    }

    private static JsonObject st() {
        return RdvClient.view("staff");
    }

    @Override
    public void render(GuiGraphics g, int realX, int realY, float pt) {
        // Mouse coordinates are remapped through LiveBench, and every hover test in this method
        // uses the remapped values.
        int mx = LiveBench.mx(realX), my = LiveBench.my(realY);
        hits.clear();
        tip = null;
        RdvClient.tick();
        long now = System.currentTimeMillis();
        // Polls every 15 s in addition to the refresh after each command; lastAsk moves only when
        // a request goes out.
        if (now - lastAsk > 15000) { // periodic poll of the staff view
            lastAsk = now;
            RdvClient.request("staff");
        }
        // Expires a pending confirmation after 4 s even without a click, so the armed button's
        // label goes back to normal.
        if (armed != 0 && now - armedAt > 4000) armed = 0;

        // Hides all three edit boxes; goals shows again only those that fit in the visible band,
        // so switching views never leaves a box floating.
        for (EditBox b : new EditBox[]{targetBox, daysBox, titleBox}) b.setVisible(false);

        Hud.renderBackdrop(this, g);
        Hud.renderTabs(this, g, font, mx, my, Hud.extraPage(LABEL));
        int x = Hud.innerLeft(this), w = Hud.innerWidth(this);
        int y = Ui.pageHeaderBare(g, font, x, RanksHud.contentTop(this, LABEL), w, LABEL,
                "Soirees des joueurs, Foire du samedi, Gazette et objectifs", x + w);
        Ui.pageWell(g, this, y + 1);
        y += 5;

        JsonObject s = st();
        // Until the staff view has arrived, only a loading hint is drawn, still with tabs and
        // tooltip so the page stays navigable.
        if (!RdvClient.has("staff")) {
            Ui.hint(g, font, x + 4, y + 4, "(chargement...)");
            Hud.renderHint(this, g, font);
            super.render(g, mx, my, pt);
            Hud.tooltip(g, font, tip, mx, my);
            return;
        }
        // A view flagged denied shows the permission notice instead of any content or buttons.
        if (LiveUi.b(s, "denied")) {
            Ui.hintWrapped(g, font, x + 4, y + 4, w - 8,
                    "Reserve aux gestionnaires d'events (ranks.event.manage).");
            Hud.renderHint(this, g, font);
            super.render(g, mx, my, pt);
            Hud.tooltip(g, font, tip, mx, my);
            return;
        }

        y = chips(g, x, y, w, mx, my, s);
        // Reserves 11 pixels plus a 2-pixel gap under the panel for the status line drawn at
        // bottom + 1.
        int bottom = Ui.contentBottom(this) - 11 - 2;
        Ui.panel(g, x, y, x + w, bottom);
        int innerTop = y + 3, end = bottom - 2;
        // Scissor and hits.clip together limit both drawing and clickable areas to the panel's
        // inner band, so rows scrolled out of sight can't be clicked.
        g.enableScissor(x + 1, innerTop, x + w - 1, end);
        hits.clip(innerTop, end);
        // Content starts bar.offset pixels higher; each view returns the y just below its last
        // row.
        int yy = innerTop + 2 - bar.offset;
        int lx = x + 6, cw = w - 20;
        // Any view value other than 1, 2 or 3 falls back to the evenings list.
        yy = switch (view) {
            case V_FOIRE -> foire(g, s, lx, yy, cw, mx, my);
            case V_GAZETTE -> gazette(g, s, lx, yy, cw, mx, my);
            case V_GOALS -> goals(g, lx, yy, cw, mx, my, innerTop, end);
            default -> soirs(g, s, lx, yy, cw, mx, my);
        };
        hits.unclip();
        g.disableScissor();
        // Content height comes from undoing the offset: for innerTop 100, offset 30 and a returned
        // yy of 250, the bar gets 250 + 30 - 100 + 2 = 182 pixels.
        bar.render(g, x + w - 9, innerTop, end, yy + bar.offset - innerTop + 2, mx, my);
        Ui.status(g, font, x + 2, bottom + 1, w - 4);

        Hud.renderHint(this, g, font);
        super.render(g, mx, my, pt);
        Hud.tooltip(g, font, tip, mx, my);
    }

    // ---- Chips ---------------------------------------------------------------------

    private int chips(GuiGraphics g, int x, int y, int w, int mx, int my, JsonObject s) {
        // Goal count is 0 while the events list has not arrived.
        int nGoals = ClientRankData.getEvents() == null ? 0 : ClientRankData.getEvents().goals().size();
        chipLabels[V_SOIR] = "🎤 Soirees (" + LiveUi.a(s, "soirs").size() + ")";
        chipLabels[V_FOIRE] = "🎪 Foire (" + LiveUi.a(s, "queue").size() + ")";
        // The gazette chip counts proposed words, not editions.
        chipLabels[V_GAZETTE] = "📰 Gazette (" + LiveUi.a(LiveUi.o(s, "gazette"), "mots").size() + ")";
        chipLabels[V_GOALS] = "🎯 Objectifs (" + nGoals + ")";
        // Layout is recomputed every frame because the labels carry live counts and can change
        // width.
        chipLayout = Ui.layoutChips(font, chipLabels, x + 2, y, x + w);
        chipY = y;
        Ui.chips(g, font, chipLayout, chipLabels, view, mx, my);
        // Each chip hit is 13 pixels tall and carries its own index as text, which click turns
        // into the new view.
        for (int i = 0; i < chipLayout.length; i++)
            hits.add(chipLayout[i][0], chipLayout[i][1], chipLayout[i][0] + chipLayout[i][2],
                    chipLayout[i][1] + 13, A_CHIP, METRIC_ARGS[i]);
        // Returns the y below the chip rows plus a 4-pixel gap, where the panel starts.
        return y + Ui.chipsHeight(chipLayout, y) + 4;
    }

    private final String[] chipLabels = new String[4];
    private int[][] chipLayout = new int[0][];
    private int chipY = -1;

    /** A command button; {@code confirm} adds the destructive two-click arm. */
    private int cmdButton(GuiGraphics g, int x, int y, String label, Ui.Kind kind,
                          String cmd, boolean confirm, String hover, int mx, int my) {
        // A button shows as armed only if it needs confirmation and its own command is the armed
        // one, so arming one row's button leaves the others unchanged.
        boolean isArmed = confirm && armed == A_CONFIRM && cmd.equals(armedArg);
        String l = isArmed ? "Confirmer ?" : label;
        // Width follows the current label, so an armed button can change size; the width is
        // returned so callers can place the next button 4 pixels to its right.
        int w = LiveUi.bw(font, l);
        // Confirming buttons register A_CONFIRM and others A_CMD, both with the full command
        // string as argument.
        LiveUi.button(g, font, hits, x, y, w, 13, l, kind, confirm ? A_CONFIRM : A_CMD, cmd, mx, my);
        if (hover != null && Hud.over(mx, my, x, y, w, 13))
            tip = isArmed ? "Clique encore pour confirmer (4 s)" : hover;
        return w;
    }

    // ---- 1) Soirs awaiting validation ------------------------------------------------

    private int soirs(GuiGraphics g, JsonObject s, int lx, int yy, int cw, int mx, int my) {
        Font f = font;
        JsonArray a = LiveUi.a(s, "soirs");
        yy = Ui.section(g, f, lx, yy, cw, "Soirees des joueurs en attente (" + a.size() + ")");
        if (a.isEmpty()) {
            yy += Ui.hintWrapped(g, f, lx + 2, yy, cw,
                "Aucune proposition en attente. Les joueurs proposent avec Agenda › 🎤 Soiree ; "
                    + "chaque nouvelle proposition t'arrive aussi en toast.");
            return yy + 4;
        }
        for (int i = 0; i < a.size(); i++) {
            JsonObject o = LiveUi.at(a, i);
            if (o == null) continue;
            // Each row is 26 pixels tall, and the last 2 pixels of it are left as a gap before the
            // next row.
            int h = 26, vw = LiveUi.bw(f, "✔ Valider"), rw = LiveUi.bw(f, "✘ Refuser");
            Ui.row(g, lx, yy, lx + cw, yy + h - 2, false, Hud.over(mx, my, lx, yy, cw, h - 2), 0xFFC890FF);
            // Buttons are right-aligned: refuse ends 4 pixels inside the row and validate sits 4
            // pixels before it; the text is ellipsized to end 10 pixels short of bx.
            int bx = lx + cw - 4 - rw - 4 - vw;
            g.drawString(f, Ui.ellipsize(f, "« " + LiveUi.s(o, "title") + " » par " + LiveUi.s(o, "name"), bx - lx - 10),
                lx + 6, yy + 3, Hud.TEXT_WHITE, false);
            g.drawString(f, Ui.ellipsize(f, LiveUi.s(o, "when") + " · " + LiveUi.s(o, "type") + " · "
                    + LiveUi.s(o, "content") + " · " + LiveUi.s(o, "place"), bx - lx - 10),
                lx + 6, yy + 13, Hud.TEXT_GRAY, false);
            // The proposal's code is appended to both commands; validate fires at once while
            // refuse needs confirmation.
            String code = LiveUi.s(o, "code");
            cmdButton(g, bx, yy + 5, "✔ Valider", Ui.Kind.SUCCESS, "staff soiree valider " + code, false,
                "Programmer ce Soir dans l'Agenda", mx, my);
            cmdButton(g, bx + vw + 4, yy + 5, "✘ Refuser", Ui.Kind.DANGER, "staff soiree refuser " + code, true,
                "Refuser cette proposition (2 clics)", mx, my);
            yy += h;
        }
        return yy + 4;
    }

    // ---- 2) Foire du samedi ----------------------------------------------------------

    private int foire(GuiGraphics g, JsonObject s, int lx, int yy, int cw, int mx, int my) {
        Font f = font;
        yy = Ui.section(g, f, lx, yy, cw, "Foire du samedi");
        // An empty nextFoire string selects the gray placeholder text.
        String next = LiveUi.s(s, "nextFoire");
        g.drawString(f, Ui.ellipsize(f, next.isEmpty() ? "Aucune Foire planifiee pour l'instant." : "Prochaine : " + next, cw),
            lx + 2, yy + 1, next.isEmpty() ? Hud.TEXT_GRAY : Hud.TEXT_WHITE, false);
        yy += 12;
        int bx = lx;
        // Adds the returned width plus a 4-pixel gap to place the next button.
        bx += cmdButton(g, bx, yy, "⟳ Planifier", Ui.Kind.SECONDARY, "staff foire planifier", true,
            "Oublie le planning de la prochaine Foire et la replanifie maintenant (2 clics)", mx, my) + 4;
        cmdButton(g, bx, yy, "🏛 Capitale", Ui.Kind.SECONDARY, "staff foire capitale", true,
            "Tient la Foire de ce samedi au quartier principal de la capitale (2 clics)", mx, my);
        yy += 19;

        JsonArray q = LiveUi.a(s, "queue");
        yy = Ui.section(g, f, lx, yy, cw, "File des villages (" + q.size() + ")");
        if (q.isEmpty()) {
            yy += Ui.hintWrapped(g, f, lx + 2, yy, cw,
                "Aucun village dans la file. Un proprietaire l'inscrit depuis son village (« Accueillir la Foire »).");
            return yy + 4;
        }
        for (int i = 0; i < q.size(); i++) {
            JsonObject o = LiveUi.at(q, i);
            if (o == null) continue;
            // Approved villages get a green accent and only the remove button; pending ones get an
            // orange accent and both buttons.
            boolean ok = LiveUi.b(o, "approved");
            int h = 24, vw = LiveUi.bw(f, "✔ Valider"), rw = LiveUi.bw(f, "✘ Refuser");
            Ui.row(g, lx, yy, lx + cw, yy + h - 2, false, Hud.over(mx, my, lx, yy, cw, h - 2),
                ok ? 0xFF6FE36F : 0xFFE0A845);
            // With approval the text stops before the refuse button alone; otherwise it also
            // leaves room for validate and a 4-pixel gap.
            int bx2 = lx + cw - 4 - rw - (ok ? 0 : 4 + vw);
            // Shows the 1-based queue position taken from the array order.
            g.drawString(f, Ui.ellipsize(f, (i + 1) + ". " + LiveUi.s(o, "name")
                        + " (n°" + LiveUi.i(o, "village") + ")", bx2 - lx - 10), lx + 6, yy + 3, Hud.TEXT_WHITE, false);
            g.drawString(f, Ui.ellipsize(f, LiveUi.s(o, "owner") + " · "
                    + (ok ? "valide : accueillera une prochaine Foire" : "en attente du staff"),
                bx2 - lx - 10), lx + 6, yy + 12, ok ? 0xFF6FE36F : Hud.TEXT_GRAY, false);
            // The village number, not the queue position, is the command argument.
            String id = String.valueOf(LiveUi.i(o, "village"));
            if (!ok) cmdButton(g, bx2, yy + 4, "✔ Valider", Ui.Kind.SUCCESS, "staff foire valider " + id, false,
                "Accepter ce village dans la file", mx, my);
            cmdButton(g, lx + cw - 4 - rw, yy + 4, "✘ Refuser", Ui.Kind.DANGER, "staff foire refuser " + id, true,
                "Retirer ce village de la file (2 clics)", mx, my);
            yy += h;
        }
        return yy + 4;
    }

    // ---- 3) Gazette ------------------------------------------------------------------

    private int gazette(GuiGraphics g, JsonObject s, int lx, int yy, int cw, int mx, int my) {
        Font f = font;
        JsonObject gz = LiveUi.o(s, "gazette");
        // max is clamped to at least 1, so the chosen counter and the disabling test compare
        // against a positive limit.
        int last = LiveUi.i(gz, "last"), next = LiveUi.i(gz, "next"), max = Math.max(1, LiveUi.i(gz, "max"));
        yy = Ui.section(g, f, lx, yy, cw, "Prochaine edition : n°" + next);
        g.drawString(f, Ui.ellipsize(f, (last > 0 ? "Derniere publiee : n°" + last + " · parution auto le dimanche a 19h"
            : "Aucune Gazette publiee pour l'instant · parution auto le dimanche a 19h"), cw),
            lx + 2, yy + 1, Hud.TEXT_GRAY, false);
        yy += 12;
        int bx = lx;
        bx += cmdButton(g, bx, yy, "👁 Apercu", Ui.Kind.SECONDARY, "staff gazette apercu", false,
            "Relire le brouillon de la prochaine Gazette", mx, my) + 4;
        bx += cmdButton(g, bx, yy, "⟳ Regenerer", Ui.Kind.SECONDARY, "staff gazette generer", true,
            "Refaire le brouillon depuis dimanche dernier (2 clics)", mx, my) + 4;
        cmdButton(g, bx, yy, "📢 Publier maintenant", Ui.Kind.PRIMARY, "staff gazette publier", true,
            "Discord + en jeu, tout de suite (2 clics)", mx, my);
        yy += 19;

        JsonArray mots = LiveUi.a(gz, "mots");
        // Chosen words are counted before any row is drawn so every row knows whether the limit is
        // reached.
        int chosen = 0;
        for (int i = 0; i < mots.size(); i++) if (LiveUi.b(LiveUi.at(mots, i), "chosen")) chosen++;
        yy = Ui.section(g, f, lx, yy, cw, "Mots des joueurs · " + chosen + " / " + max + " choisis");
        if (mots.isEmpty()) {
            yy += Ui.hintWrapped(g, f, lx + 2, yy, cw,
                "Aucun mot propose depuis 14 jours (Agenda › 📰 Gazette › Proposer un mot).");
            return yy + 4;
        }
        for (int i = 0; i < mots.size(); i++) {
            JsonObject o = LiveUi.at(mots, i);
            if (o == null) continue;
            boolean c = LiveUi.b(o, "chosen");
            int h = 24;
            // The same command toggles a word: the label reads Choisir for an unchosen word and
            // Retirer for a chosen one.
            String b = c ? "Retirer" : "Choisir";
            int bw = LiveUi.bw(f, b);
            Ui.row(g, lx, yy, lx + cw, yy + h - 2, false, Hud.over(mx, my, lx, yy, cw, h - 2),
                c ? 0xFF6FE36F : 0);
            g.drawString(f, Ui.ellipsize(f, "#" + LiveUi.i(o, "no") + " " + LiveUi.s(o, "name")
                    + (c ? " · ✔ dans la Gazette" : ""), cw - bw - 16), lx + 6, yy + 3,
                c ? 0xFF6FE36F : Hud.TEXT_WHITE, false);
            g.drawString(f, Ui.ellipsize(f, "« " + LiveUi.s(o, "text") + " »", cw - bw - 16),
                lx + 6, yy + 12, Hud.TEXT_GRAY, false);
            // A chosen word can always be removed; an unchosen one shows as disabled once chosen
            // reaches max, for example 3 of 3.
            Ui.Kind k = c ? Ui.Kind.SECONDARY : (chosen >= max ? Ui.Kind.DISABLED : Ui.Kind.PRIMARY);
            // The word's own number from the JSON, not the row index, identifies it in the
            // command.
            cmdButton(g, lx + cw - 4 - bw, yy + 4, b, k, "staff gazette choisir " + LiveUi.i(o, "no"), false,
                k == Ui.Kind.DISABLED ? "Deja " + max + " mots choisis : retires-en un"
                    : (c ? "Retirer de la Gazette" : "Mettre dans la Gazette"), mx, my);
            yy += h;
        }
        return yy + 4;
    }

    // ---- 4) Community goals ------------------------------------------------------------

    private int goals(GuiGraphics g, int lx, int yy, int cw, int mx, int my, int top, int end) {
        Font f = font;
        // Can be null before the events reply arrives; the composer is still drawn and the list
        // shows a loading hint.
        EventsListResponsePacket data = ClientRankData.getEvents();

        // Composer
        yy = Ui.section(g, f, lx, yy, cw, "Nouvel objectif communautaire");
        g.drawString(f, "Type", lx + 2, yy + 3, Hud.TEXT_GRAY, false);
        // ox is where the option buttons end, so the stat stepper follows them 6 pixels to the
        // right.
        int ox = LiveUi.options(g, f, hits, lx + 46, yy, METRICS, metric, true,
            A_METRIC, METRIC_ARGS, mx, my);
        // The stat picker appears only for the stat metric and shows the lowercase name of the
        // StatType at index stat.
        if (metric == 0) {
            String sn = StatType.values()[stat].name().toLowerCase(Locale.ROOT);
            LiveUi.stepper(g, f, hits, ox + 6, yy, Ui.ellipsize(f, sn, 96), 100, true,
                A_STAT_M, A_STAT_P, mx, my);
        }
        yy += 17;
        g.drawString(f, "Cible", lx + 2, yy + 3, Hud.TEXT_GRAY, false);
        // Boxes are placed in scrolled content coordinates and shown only if their full 13-pixel
        // height lies inside the panel band.
        place(targetBox, lx + 46, yy, 70, top, end);
        g.drawString(f, "Jours", lx + 126, yy + 3, Hud.TEXT_GRAY, false);
        place(daysBox, lx + 160, yy, 40, top, end);
        yy += 17;
        g.drawString(f, "Titre", lx + 2, yy + 3, Hud.TEXT_GRAY, false);
        int cwBtn = LiveUi.bw(f, "+ Creer l'objectif");
        // The title box takes the width left between its label column and the create button, minus
        // an 8-pixel gap.
        place(titleBox, lx + 46, yy, cw - 46 - cwBtn - 8, top, end);
        String err = goalError();
        // The create hit carries no argument; click reads the composer fields itself.
        LiveUi.button(g, f, hits, lx + cw - cwBtn, yy, cwBtn, 13, "+ Creer l'objectif",
            err == null ? Ui.Kind.PRIMARY : Ui.Kind.DISABLED, A_CREATE, null, mx, my);
        // When disabled, hovering the button shows the first failing validation rule.
        if (err != null && Hud.over(mx, my, lx + cw - cwBtn, yy, cwBtn, 13)) tip = err;
        yy += 16;
        yy += Ui.hintWrapped(g, f, lx + 2, yy, cw, metricHint()) + 4;

        // Live goals list
        int n = data == null ? 0 : data.goals().size();
        // A null events list and an empty one both give n 0, but only null shows the loading hint.
        yy = Ui.section(g, f, lx, yy, cw, "Objectifs en cours (" + n + ")");
        if (n == 0) {
            Ui.hint(g, f, lx + 2, yy + 1, data == null ? "(chargement...)" : "Aucun objectif communautaire.");
            return yy + 14;
        }
        long now = System.currentTimeMillis();
        for (EventsListResponsePacket.GoalView gv : data.goals()) {
            int h = 24;
            String del = "🗑";
            int dw = LiveUi.bw(f, del);
            Ui.row(g, lx, yy, lx + cw, yy + h - 2, false, Hud.over(mx, my, lx, yy, cw, h - 2),
                gv.completed() ? 0xFF6FE36F : Hud.accent());
            // The metric code from the server is clamped into 0..3 before indexing METRICS.
            g.drawString(f, Ui.ellipsize(f, (gv.completed() ? "✔ " : "🎯 ") + gv.title()
                        + " · " + METRICS[Math.max(0, Math.min(3, gv.metric()))], cw - dw - 16),
                lx + 6, yy + 3, Hud.TEXT_WHITE, false);
            // Days left use integer division with a minimum of 1: 36 hours left gives 1 j and 3.5
            // days gives 3 j; once endAt is not in the future the row reads termine.
            String left = gv.endAt() > now
                ? "finit dans " + Math.max(1, (gv.endAt() - now) / 86400000L) + " j" : "termine";
            g.drawString(f, Ui.ellipsize(f, gv.current() + " / " + gv.target() + " (" + gv.percent()
                + " %) · " + left, cw - dw - 16), lx + 6, yy + 12, Hud.TEXT_GRAY, false);
            // The delete command names the goal by its title text.
            cmdButton(g, lx + cw - 4 - dw, yy + 4, del, Ui.Kind.DANGER,
                "staff calendrier objectif supprimer " + gv.title(), true,
                "Supprimer cet objectif (2 clics)", mx, my);
            yy += h;
        }
        return yy + 4;
    }

    /**
     * Moves a box to its content position every frame. Width is reset only when it differs, with
     * 20 pixels as the smallest width. The box is visible only when y to y + 13 lies within top to
     * end.
     */
    private static void place(EditBox b, int x, int y, int w, int top, int end) {
        b.setX(x);
        b.setY(y);
        if (b.getWidth() != w) b.setWidth(Math.max(20, w));
        b.setVisible(y >= top && y + 13 <= end);
    }

    /**
     * Any metric other than 0, 1 or 3 gets the events text, matching metric's default of 2.
     */
    private String metricHint() {
        return switch (metric) {
            case 0 -> "Somme d'une stat des joueurs, comptee a partir de maintenant (ex. blocks_placed).";
            case 1 -> "Votes serveur cumules a partir de maintenant.";
            case 3 -> "Reputation totale des joueurs.";
            default -> "Nombre d'evenements termines pendant la periode.";
        };
    }

    /**
     * Returns the first failing rule as text, or null when the composer is valid; both numbers are
     * trimmed, and an empty or non-numeric field fails parsing before any range check.
     */
    private String goalError() {
        long target;
        int days;
        try {
            target = Long.parseLong(targetBox.getValue().trim());
            days = Integer.parseInt(daysBox.getValue().trim());
        } catch (NumberFormatException e) {
            return "Cible et jours : des nombres";
        }
        // Zero and negative values are rejected in order: target first, then days, then an empty
        // title.
        if (target < 1) return "Cible : au moins 1";
        if (days < 1) return "Jours : au moins 1";
        if (titleBox.getValue().trim().isEmpty()) return "Donne un titre";
        return null;
    }

    /**
     * Builds for example "staff calendrier objectif events 10 14 Fete du port" for metric 2, and
     * for metric 0 inserts the lowercase stat name after "stat". The title goes last and its runs
     * of whitespace collapse to one space, so "A   b" becomes "A b".
     */
    private String createCommand() {
        String m = METRIC_CMD[metric];
        String statArg = metric == 0 ? " " + StatType.values()[stat].name().toLowerCase(Locale.ROOT) : "";
        return "staff calendrier objectif " + m + statArg + " "
            + targetBox.getValue().trim() + " " + daysBox.getValue().trim() + " "
            + titleBox.getValue().trim().replaceAll("\\s+", " ");
    }

    /**
     * Every command button and goal creation ends here; the status line echoes the command with a
     * leading slash.
     */
    private void run(String cmd) {
        RitualClient.command(cmd);
        StaffStatus.show(true, "Envoye : /" + cmd);
        RdvClient.refresh("staff"); // the command changes the state
        // Goal commands also change the events list, which RdvClient does not hold, so it is
        // requested separately.
        if (cmd.startsWith("staff calendrier"))
            PacketDistributor.sendToServer(new RequestEventsPacket());
    }

    // ---- Input -------------------------------------------------------------------------

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        // Tab clicks are handled first and take priority over anything on the page.
        if (RanksHud.mouseClicked(this, mx, my, LABEL)) return true;
        // A click on a visible edit box goes straight to the standard widget handling so the box
        // gains focus.
        for (EditBox b : new EditBox[]{targetBox, daysBox, titleBox})
            if (b.isVisible() && b.isMouseOver(mx, my)) return super.mouseClicked(mx, my, button);
        // The scrollbar is checked before hit areas, so dragging can start even over content.
        if (bar.mouseClicked(mx, my, button)) return true;
        if (button == 0) {
            int i = hits.at(mx, my);
            if (i >= 0) {
                // Drops edit-box focus before acting, so Enter pressed afterwards no longer
                // triggers create.
                if (getFocused() instanceof EditBox eb) eb.setFocused(false);
                click(hits.action(i), hits.arg(i));
                return true;
            }
        }
        // A click on empty space also clears focus, which frees the rank key to switch pages
        // again.
        if (getFocused() instanceof EditBox eb) {
            eb.setFocused(false);
            setFocused(null);
        }
        return super.mouseClicked(mx, my, button);
    }

    private void click(int action, String arg) {
        switch (action) {
            case A_CHIP -> {
                // Changing view resets scrolling and cancels any pending confirmation.
                view = Integer.parseInt(arg);
                bar.offset = 0;
                armed = 0;
            }
            case A_CMD -> run(arg);
            case A_CONFIRM -> {
                long now = System.currentTimeMillis();
                // Fires only on a second click on the same command within 4 s; clicking a
                // different confirming button arms that one instead.
                if (armed == A_CONFIRM && arg.equals(armedArg) && now - armedAt <= 4000) {
                    armed = 0;
                    run(arg);
                } else {
                    armed = A_CONFIRM;
                    armedArg = arg;
                    armedAt = now;
                }
            }
            case A_METRIC -> metric = Integer.parseInt(arg);
            // Wraps backwards: from 0 it goes to the last StatType, and adding the length keeps
            // the operand of % non-negative.
            case A_STAT_M -> stat = (stat - 1 + StatType.values().length) % StatType.values().length;
            case A_STAT_P -> stat = (stat + 1) % StatType.values().length;
            case A_CREATE -> {
                // Validation is repeated here because Enter reaches this path without the disabled
                // button; only the title is cleared after sending, so target and days stay for the
                // next goal.
                if (goalError() == null) {
                    run(createCommand());
                    titleBox.setValue("");
                }
            }
            default -> { }
        }
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double sx, double sy) {
        // Scroll events are always consumed, with a step of 16, whatever is under the cursor.
        bar.scroll(sy, 16);
        return true;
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
        // Typing means a visible, focused edit box; only then does Enter count as create.
        boolean typing = getFocused() instanceof EditBox eb && eb.isVisible() && eb.isFocused();
        // 257 and 335 are the GLFW codes for Enter and keypad Enter.
        if (typing && (keyCode == 257 || keyCode == 335)) {
            click(A_CREATE, null);
            return true;
        }
        // The rank key switches pages only when no field has focus, so the same key can still be
        // typed into boxes.
        if (!typing && RankKeyBindings.matchesRankKey(keyCode, scanCode)) {
            RanksHud.openNext(LABEL);
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    // ---- Live Bench harness seam ---------------------------------------------------

    /** Drill a view (0 Soirs · 1 Foire · 2 Gazette · 3 Goals). */
    public static void benchView(int v) { view = v; }

    /** Fill the goal composer (metric index 0..3, numeric fields, title). */
    public void benchGoal(int metricIndex, String target, String days, String title) {
        // Needs init to have run, since the boxes are created there; metricIndex is stored as
        // given and must be 0..3 for the METRIC_CMD lookup in createCommand.
        metric = metricIndex;
        targetBox.setValue(target);
        daysBox.setValue(days);
        titleBox.setValue(title);
    }

    /**
     * Shortcut to the client singleton.
     */
    static Minecraft mc() {
        return Minecraft.getInstance();
    }
}
