/*
 * Draws the staff screen for help requests and turns its clicks into packets sent through
 * AideClient.send. Every frame it reads the latest snapshot from AideClient.state() and
 * AideClient.history() and redraws everything from scratch. While drawing, each view registers
 * clickable rectangles in hits; mouseClicked finds the rectangle under the cursor and hands its
 * action code and argument to click. Destructive cancels go through a two-click arming state
 * (armed, armedAt) that expires after four seconds. The two EditBoxes are hidden at the start of
 * each render and shown again only by place, when their view lays them out inside the visible
 * area. The bench methods at the end let outside code find rendered buttons and fill the fields.
 */
package com.solvinix.client.aide;

import com.solvinix.api.client.RanksHud;
import com.solvinix.client.Hud;
import com.solvinix.client.RankKeyBindings;
import com.solvinix.client.ScrollBar;
import com.solvinix.client.StaffStatus;
import com.solvinix.client.Ui;
import com.solvinix.network.AidePackets;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.FormattedCharSequence;
import org.lwjgl.glfw.GLFW;

/**
 * Ecran du staff pour les demandes d'aide, en trois vues par onglets.
 *
 *   File          : les demandes a prendre, avec le motif et l'anciennete
 *   Interventions : la mienne (resolution a la sortie) et celles des autres staffs
 *   Historique    : les demandes fermees, filtrables, avec le detail au clic
 *
 * La cloture se fait dans l'ecran, avec une resolution obligatoire.
 */
public class AideStaffScreen extends Screen {

    /** Les trois vues de l'ecran. */
    public static final int V_QUEUE = 0, V_RUNNING = 1, V_HISTORY = 2;
    /**
     * Static, so the chosen view outlives one screen instance and is kept when the screen is
     * opened again; showView sets it from outside and clamps it to the three views.
     */
    static int view = V_QUEUE;

    /**
     * Action codes stored with each hit rectangle and dispatched by click. The string "action:arg"
     * built from them is also the arming key for two-click buttons. A_FINISH_OFF is the greyed-out
     * Terminer button, which keeps a hit so that a click can show why it is off.
     */
    private static final int A_CHIP = 1, A_ACCEPT = 2, A_REFUSE = 3, A_CANCEL = 4,
            A_FINISH = 5, A_PAGE = 6, A_TOGGLE = 7, A_FINISH_OFF = 8;

    /** Hauteur d'une ligne repliee de l'historique. */
    private static final int ROW_H = 27;
    /**
     * Height shared by both edit boxes; place also uses it to decide whether a box fits entirely
     * inside the clip area.
     */
    private static final int FIELD_H = 14;

    /**
     * Formats createdAt of history entries, in the system time zone, at the start of each history
     * row.
     */
    private static final DateTimeFormatter WHEN =
            DateTimeFormatter.ofPattern("dd/MM HH:mm");

    /**
     * Rebuilt on every render, so a click is matched against the rectangles of the last frame
     * drawn.
     */
    private final AideHits hits = new AideHits();
    /**
     * Its offset shifts the whole scrolled content up. It is reset to 0 when the view or the
     * history page changes, so new content starts at its top.
     */
    private final ScrollBar bar = new ScrollBar();

    /**
     * Both boxes are recreated in init; their text is carried over through keepRes and keepFilter.
     */
    private EditBox resolution, filter;

    /**
     * Reused each frame for the three tab labels. chipLayout starts empty and is filled by chips;
     * each entry holds x, y and width at indices 0, 1 and 2.
     */
    private final String[] chipLabels = new String[3];
    private int[][] chipLayout = new int[0][];

    /**
     * Reset at the start of each render; the last hovered button or row that sets it is the one
     * drawn by Hud.tooltip at the end of the frame.
     */
    private String tip;

    /** Bouton arme en attente de confirmation (cle action:arg). */
    private String armed;
    /**
     * Time of the arming click, compared against 4000 ms both by tick, which disarms, and by
     * confirm, which accepts the second click.
     */
    private long armedAt;

    /** Demandes fermees deployees dans l'historique. Cle = createdAt:joueur. */
    private final Set<String> open = new HashSet<>();

    /**
     * 0 means no filter request is pending; otherwise it holds the time of the last keystroke in
     * the filter box.
     */
    private long filterChangedAt;
    /**
     * Last state object seen by tick. It is compared by reference, so every new snapshot object
     * triggers a history refresh.
     */
    private AidePackets.State seenState;
    /**
     * Zero-based history page; it is shown to the user as page + 1.
     */
    private int historyPage;
    public AideStaffScreen() {
        super(Component.literal("Demandes d'aide"));
    }

    /** Le jeu continue pendant l'ecran. */
    @Override public boolean isPauseScreen() { return false; }

    // Pas de fond de Minecraft : Hud.renderBackdrop dessine le sien.
    @Override public void renderBackground(GuiGraphics g, int mx, int my, float pt) {}

    /** Choisit la vue a ouvrir, bornee aux trois existantes. */
    public static void showView(int v) { view = Math.max(V_QUEUE, Math.min(V_HISTORY, v)); }

    /**
     * Can run more than once on the same instance, since init recreates both widgets each time;
     * the values typed so far are read from the old boxes before they are replaced.
     */
    @Override
    protected void init() {
        super.init();

        String keepRes = resolution == null ? "" : resolution.getValue();
        String keepFilter = filter == null ? "" : filter.getValue();

        resolution = new EditBox(font, 0, 0, 100, FIELD_H, Component.literal("Resolution"));
        resolution.setMaxLength(256); // la norme reelle est envoyee avec l'etat
        resolution.setHint(Component.literal("ce que tu as fait, en une phrase"));
        resolution.setValue(keepRes);
        // Taper efface un refus affiche dans le bandeau de statut.
        resolution.setResponder(v -> clearRefusal());
        // Hidden until a render places it; the same goes for the filter box below.
        resolution.setVisible(false);
        addRenderableWidget(resolution);

        filter = new EditBox(font, 0, 0, 100, FIELD_H, Component.literal("Filtre"));
        filter.setMaxLength(16);
        filter.setHint(Component.literal("joueur ou staff"));
        filter.setValue(keepFilter);
        // Only records the keystroke time; tick sends the request once typing pauses.
        filter.setResponder(v -> { filterChangedAt = System.currentTimeMillis(); clearRefusal(); });
        filter.setVisible(false);
        addRenderableWidget(filter);

        AideClient.sync();

        // Une intervention en cours et une file vide : on ouvre sur l'intervention.
        AidePackets.State s = AideClient.state();
        if (s != null && s.mine() != null && view == V_QUEUE && s.queue().isEmpty())
            view = V_RUNNING;

        // Opening directly on the history view needs a first request, because the A_CHIP path that
        // usually asks for it is not taken.
        if (view == V_HISTORY) AideClient.requestHistory(historyPage, filter.getValue());
    }

    /**
     * Uses the server limit when a state with a positive maxLen exists, and falls back to 120
     * otherwise; for example a maxLen of 0 gives 120.
     */
    private int maxResolution() {
        AidePackets.State s = AideClient.state();
        return s != null && s.maxLen() > 0 ? s.maxLen() : 120;
    }

    /**
     * Same rule as maxResolution, with a fallback minimum of 3.
     */
    private int minResolution() {
        AidePackets.State s = AideClient.state();
        return s != null && s.minLen() > 0 ? s.minLen() : 3;
    }

    @Override
    public void tick() {
        super.tick();

        // La norme vit sur le serveur : on se cale dessus.
        resolution.setMaxLength(maxResolution());

        // Le filtre ne part qu'apres l'arret de frappe.
        long now = System.currentTimeMillis();
        // Debounce: fires once when more than 350 ms have passed since the last keystroke. For
        // example, a keystroke at t=1000 and a tick at t=1351 send page 0. Clearing
        // filterChangedAt stops it from firing again.
        if (filterChangedAt > 0 && now - filterChangedAt > 350) {
            filterChangedAt = 0;
            historyPage = 0;
            open.clear(); // un deploiement sur un filtre efface n'a plus de cible
            AideClient.requestHistory(0, filter.getValue());
        }

        AidePackets.State s = AideClient.state();
        // A new snapshot may change which requests are closed, so the history view asks for its
        // current page again.
        if (s != seenState) {
            seenState = s;
            if (view == V_HISTORY) AideClient.requestHistory(historyPage, filter.getValue());
        }

        // An armed button falls back to its normal label after 4 s, even if no further click
        // comes.
        if (armed != null && now - armedAt > 4000L) armed = null;
    }

    // ---------------------------------------------------------------------

    @Override
    public void render(GuiGraphics g, int mx, int my, float pt) {
        // Hits and tooltip start empty each frame; only what is drawn below can be clicked or
        // hovered.
        hits.clear();
        tip = null;
        // Hidden by default each frame; mine and historyBar show them again through place, so a
        // view that does not draw a field leaves it hidden without extra bookkeeping.
        resolution.setVisible(false);
        filter.setVisible(false);

        // Le meme fond et les memes onglets que les autres pages.
        Hud.renderBackdrop(this, g);
        Hud.renderTabs(this, g, font, mx, my, Hud.extraPage("🔔 Appels"));

        int x = Hud.innerLeft(this), w = Hud.innerWidth(this);
        int top = RanksHud.contentTop(this, "🔔 Appels");
        int y = Ui.pageHeaderBare(g, font, x, top, w, "🔔 Demandes d'aide",
                "Les joueurs qui ont besoin d'un staff", x + w);
        Ui.pageWell(g, this, y + 1);
        y += 5;

        AidePackets.State s = AideClient.state();
        // Without a state only a loading hint appears, and non-staff players get a message; in
        // both cases no tabs, panel or hits are drawn.
        if (s == null) {
            Ui.hint(g, font, x + 4, y + 4, "(chargement...)");
        } else if (!s.staff()) {
            Ui.hintWrapped(g, font, x + 4, y + 4, w - 8, "Reserve au staff qui repond aux demandes d'aide (teleportation vers les joueurs).");
        } else {
            y = chips(g, x, y, w, mx, my, s);

            // Le message de statut reserve sa place SOUS le panneau, dans les
            // trois vues. Sans statut, la place est rendue a la liste.
            List<String> st = statusLines(w - 8);
            // Reserves 10 px per status line plus 3 px under the panel. For example, two lines
            // take 23 px; with no status the panel reaches contentBottom.
            int bottom = Ui.contentBottom(this) - (st.isEmpty() ? 0 : st.size() * 10 + 3);
            for (int i = 0; i < st.size(); i++)
                g.drawString(font, st.get(i), x + 4, bottom + 3 + i * 10, Ui.statusColor(), false);

            // Tout le contenu de la vue defile dans le panneau ; seule la
            // barre de l'historique reste fixe au-dessus.
            Ui.panel(g, x, y, x + w, bottom);
            // end stays 2 px above the panel bottom so scrolled rows do not draw over its border.
            int innerTop = y + 3, end = bottom - 2;
            // The history bar is drawn before the scissor, so it stays fixed while the content
            // under it scrolls.
            if (view == V_HISTORY) innerTop = historyBar(g, x + 6, innerTop + 1, w - 20, mx, my) + 2;

            // Scissor pour le dessin, clip pour les clics : une ligne hors
            // champ n'est ni vue ni cliquable.
            g.enableScissor(x + 1, innerTop, x + w - 1, end);
            hits.clip(innerTop, end);

            // Content starts 2 px below innerTop and is shifted up by the scroll offset.
            int yy = innerTop + 2 - bar.offset;
            int lx = x + 6, cw = w - 20;
            // Each view returns the y below its last row; that y gives the content height to the
            // scroll bar.
            yy = switch (view) {
                case V_RUNNING -> running(g, s, lx, yy, cw, mx, my, innerTop, end);
                case V_HISTORY -> history(g, lx, yy, cw, mx, my);
                default -> queue(g, s, lx, yy, cw, mx, my);
            };

            hits.unclip();
            g.disableScissor();
            // Adding the offset back gives the unscrolled content height. For example, yy=300,
            // offset=100 and innerTop=50 give 352 px.
            bar.render(g, x + w - 9, innerTop, end, yy + bar.offset - innerTop + 2, mx, my);
        }

        Hud.renderHint(this, g, font, false);
        // super.render draws the EditBoxes after the panel; the tooltip comes last so it sits
        // above everything.
        super.render(g, mx, my, pt);
        Hud.tooltip(g, font, tip, mx, my);
    }

    // ---------------------------------------------------------------------
    // Les onglets
    // ---------------------------------------------------------------------

    /**
     * Les 3 onglets de vue. Une pastille sur Interventions signale sa propre
     * intervention en cours.
     */
    private int chips(GuiGraphics g, int x, int y, int w, int mx, int my, AidePackets.State s) {
        // Counts the other staff interventions plus one for our own, if we have one.
        int running = s.others().size() + (s.mine() != null ? 1 : 0);
        chipLabels[0] = "File (" + s.queue().size() + ")";
        chipLabels[1] = (s.mine() != null ? "● " : "") + "Interventions (" + running + ")";
        chipLabels[2] = "Historique";
        chipLayout = Ui.layoutChips(font, chipLabels, x + 2, y, x + w);
        Ui.chips(g, font, chipLayout, chipLabels, view, mx, my);
        // Each tab gets a 13 px tall hit whose argument is its view index, parsed back in click.
        for (int i = 0; i < chipLayout.length; i++)
            hits.add(chipLayout[i][0], chipLayout[i][1], chipLayout[i][0] + chipLayout[i][2],
                    chipLayout[i][1] + 13, A_CHIP, String.valueOf(i));

        // Le nombre d'autres staffs en ligne, a cote des onglets s'il y a la place.
        String online = s.staffOnline() == 0 ? "aucun autre staff en ligne"
                : s.staffOnline() + " autre" + (s.staffOnline() > 1 ? "s" : "") + " staff en ligne";
        // The online count goes just right of the last tab, but only if it fits before the right
        // edge and the last tab is still on the first row.
        int ox = chipLayout[chipLayout.length - 1][0] + chipLayout[chipLayout.length - 1][2] + 8;
        if (ox + font.width(online) <= x + w - 2 && chipLayout[chipLayout.length - 1][1] == y)
            Ui.hint(g, font, ox, y + 3, online);
        // Returns the y below the tab rows, which can be more than one row when the tabs wrap.
        return y + Ui.chipsHeight(chipLayout, y) + 4;
    }

    // ---------------------------------------------------------------------
    // Les boutons
    // ---------------------------------------------------------------------

    /**
     * Un bouton d'action. Avec `confirm`, le premier clic l'arme et il affiche
     * "Confirmer ?" ; rend sa largeur.
     */
    private int button(GuiGraphics g, int x, int y, String label, Ui.Kind kind,
                       int action, String arg, String hover, boolean confirm, int mx, int my) {
        // Same key format as the one stored in armed and tested in confirm and bw.
        String key = action + ":" + arg;
        // Only buttons that need confirmation can show the armed label.
        boolean isArmed = confirm && key.equals(armed);
        String l = isArmed ? "Confirmer ?" : label;
        // Width is the label width plus 12 px of padding; the height is fixed at 13.
        int w = font.width(l) + 12;

        Ui.button(g, font, x, y, w, 13, l, kind, mx, my);
        // A disabled button gets no hit, except the greyed-out Terminer, whose click shows the
        // missing condition.
        if (kind != Ui.Kind.DISABLED) hits.add(x, y, x + w, y + 13, action, arg);
        else if (action == A_FINISH_OFF) hits.add(x, y, x + w, y + 13, action, arg); // pour afficher la raison

        // An armed button's tooltip explains the second click instead of the usual hover text.
        if (hover != null && Hud.over(mx, my, x, y, w, 13))
            tip = isArmed ? "Clique encore pour confirmer (4 s)" : hover;
        return w;
    }

    /** Coupe `text` en `max` lignes de `w` pixels ; la derniere recoit le reste, raccourci. */
    private List<String> wrap(String text, int w, int max) {
        List<String> out = new ArrayList<>();
        List<FormattedText> lines = font.getSplitter().splitLines(text, Math.max(20, w), Style.EMPTY);
        for (int i = 0; i < lines.size(); i++) {
            if (out.size() == max - 1 && i < lines.size() - 1) {
                StringBuilder rest = new StringBuilder();
                for (int k = i; k < lines.size(); k++) rest.append(lines.get(k).getString());
                out.add(Ui.ellipsize(font, rest.toString(), w));
                break;
            }
            out.add(lines.get(i).getString());
        }
        return out;
    }

    /** Le message de statut courant, sur deux lignes au plus ; vide sans statut. */
    private List<String> statusLines(int w) {
        // No status gives an empty list, which render uses to give the space back to the panel.
        String raw = StaffStatus.current();
        if (raw == null) return List.of();
        return wrap((StaffStatus.ok() ? "✔ " : "✘ ") + raw, w, 2);
    }

    /** Largeur d'un bouton, confirmation comprise. */
    private int bw(String label, int action, String arg) {
        // Returns the same width button will draw, including "Confirmer ?" when armed, so rows can
        // be laid out right to left before drawing.
        return bw((action + ":" + arg).equals(armed) ? "Confirmer ?" : label);
    }

    private int bw(String label) { return font.width(label) + 12; }

    // ---------------------------------------------------------------------
    // Les vues
    // ---------------------------------------------------------------------

    // -- File ------------------------------------------------------------

    private int queue(GuiGraphics g, AidePackets.State s, int lx, int yy, int cw, int mx, int my) {
        Font f = font;
        List<AidePackets.Open> q = s.queue();

        yy = Ui.section(g, f, lx, yy, cw, "En attente (" + q.size() + ")");
        if (q.isEmpty()) {
            yy += Ui.hintWrapped(g, f, lx + 2, yy, cw, "Aucune demande en attente. Une nouvelle demande t'arrive en toast, avec une ligne dans le chat et son bouton [Ouvrir].");
            return yy + 4;
        }

        // The same since value is added to every age and taken from every remaining time, so both
        // move between snapshots.
        long since = AideClient.since();
        // With an intervention in progress, every Accepter button in the list is turned off.
        boolean busy = s.mine() != null;
        for (int i = 0; i < q.size(); i++)
            yy = queueRow(g, q.get(i), i, lx, yy, cw, mx, my, busy, since);
        return yy + 2;
    }

    /** Une demande en attente : joueur, anciennete, motif sur deux lignes au plus, et ses boutons. */
    private int queueRow(GuiGraphics g, AidePackets.Open o, int i, int lx, int yy, int cw,
                         int mx, int my, boolean busy, long since) {
        Font f = font;
        List<String> motif = wrap("« " + o.reason() + " »", cw - 12, 2);
        // Row height is 17 px for the header, 10 per motif line, 10 for the place line and 2 of
        // spacing; the row box is drawn 3 px shorter to leave a gap. For example, two motif lines
        // give 49, drawn 46 tall.
        int h = 17 + motif.size() * 10 + 10 + 2;

        int aw = bw("✔ Accepter"), rw = bw("✘ Refuser");
        int dw = bw("🗑", A_CANCEL, o.player());
        boolean hov = Hud.over(mx, my, lx, yy, cw, h - 3);
        Ui.row(g, lx, yy, lx + cw, yy + h - 3, false, hov, o.refusedByMe() ? Hud.TEXT_DARK : Hud.accent());

        // Droite : Accepter, Refuser, Supprimer.
        int bx = lx + cw - 4 - dw - 4 - (o.refusedByMe() ? 0 : rw + 4) - aw;

        // The player name is shortened to fit before the buttons, with 12 px of margin.
        int room = bx - lx - 12;
        String head = "" + (i + 1) + ". " + o.player();
        g.drawString(f, Ui.ellipsize(f, head, room), lx + 6, yy + 5,
                o.refusedByMe() ? Hud.TEXT_GRAY : Hud.TEXT_WHITE, false);
        // The age starts 6 px after the name and is drawn only if at least about 20 px are left
        // before the buttons.
        int hx = lx + 6 + Math.min(room, f.width(head)) + 6;
        String age = "il y a " + AideClient.duration(o.ageMs() + since);
        if (hx + 20 < bx - 6)
            g.drawString(f, Ui.ellipsize(f, age, bx - 6 - hx), hx, yy + 5, Hud.TEXT_DARK, false);

        int ty = yy + 17;
        for (String l : motif) {
            g.drawString(f, l, lx + 6, ty, Hud.TEXT_GRAY, false);
            ty += 10;
        }
        // The remaining time is clamped to 0 so a late snapshot never shows a negative delay.
        String where = o.where() + " · expire dans " + AideClient.duration(Math.max(0, o.expiresInMs() - since))
                + (o.refusedByMe() ? " · refusee par toi" : "");
        g.drawString(f, Ui.ellipsize(f, where, cw - 12), lx + 6, ty, Hud.TEXT_DARK, false);

        int by = yy + 3;

        // Une seule intervention a la fois : le bouton s'eteint tant qu'une
        // est en cours.
        button(g, bx, by, "✔ Accepter", busy ? Ui.Kind.DISABLED : Ui.Kind.SUCCESS, A_ACCEPT, o.player(),
                busy ? "Termine d'abord ton intervention en cours" : "Te teleporter pres de " + o.player() + " et prendre la demande", false, mx, my);
        // Each following button starts 4 px after the previous one, using the same widths as the
        // bx computation.
        int nx = bx + aw + 4;
        if (!o.refusedByMe()) {
            // Refuser la cache de TA liste : les autres la voient encore.
            button(g, nx, by, "✘ Refuser", Ui.Kind.SECONDARY, A_REFUSE, o.player(),
                    "Ne pas la prendre : elle reste proposee aux autres staffs", false, mx, my);
            nx += rw + 4;
        }
        // The cancel key carries the player name, so arming one row does not arm another.
        button(g, nx, by, "🗑", Ui.Kind.DANGER, A_CANCEL, o.player(),
                "Annuler cette demande pour tout le monde (2 clics) : le joueur est prevenu", true, mx, my);
        return yy + h;
    }

    // -- Mon intervention + autres staffs ---------------------------------

    private int running(GuiGraphics g, AidePackets.State s, int lx, int yy, int cw,
                        int mx, int my, int clipTop, int clipBottom) {
        Font f = font;
        long since = AideClient.since();

        // Draws our own intervention first, then the interventions of the other staff.
        yy = Ui.section(g, f, lx, yy, cw, "Mon intervention");
        AidePackets.Running m = s.mine();
        if (m == null) {
            yy += Ui.hintWrapped(g, f, lx + 2, yy, cw, "Aucune intervention en cours. Accepte une demande dans la File : ta position et ton equipement sont gardes, tu y reviens en terminant.");
            yy += 6;
        } else {
            yy = mine(g, m, since, lx, yy, cw, mx, my, clipTop, clipBottom);
        }

        List<AidePackets.Running> o = s.others();
        yy = Ui.section(g, f, lx, yy, cw, "Autres staffs (" + o.size() + ")");
        if (o.isEmpty()) {
            Ui.hint(g, f, lx + 2, yy + 1, "Aucun autre staff en intervention.");
            return yy + 14;
        }
        for (AidePackets.Running r : o) yy = otherRow(g, r, lx, yy, cw, mx, my, since);
        return yy + 2;
    }

    /**
     * L'intervention d'un autre staff : qui, chez qui et depuis quand. Un
     * staff hors ligne garde son intervention ; sa ligne passe en sombre.
     */
    private int otherRow(GuiGraphics g, AidePackets.Running r, int lx, int yy, int cw,
                         int mx, int my, long since) {
        Font f = font;
        List<String> motif = wrap("« " + r.reason() + " »", cw - 12, 2);
        // Same height formula as queueRow.
        int h = 17 + motif.size() * 10 + 10 + 2;
        int cwid = bw("Annuler", A_CANCEL, r.player());
        boolean hov = Hud.over(mx, my, lx, yy, cw, h - 3);
        // The accent strip is dark when the staff is offline.
        Ui.row(g, lx, yy, lx + cw, yy + h - 3, false, hov, r.staffOnline() ? -12601238 : Hud.TEXT_DARK);

        // The Annuler button is right-aligned; the header is shortened to end 12 px before it.
        int bx = lx + cw - 4 - cwid;
        String head = r.staff() + " chez " + r.player() + " · depuis " + AideClient.duration(r.takenAgoMs() + since);
        g.drawString(f, Ui.ellipsize(f, head, bx - lx - 12), lx + 6, yy + 5, Hud.TEXT_WHITE, false);

        int ty = yy + 17;
        for (String l : motif) { g.drawString(f, l, lx + 6, ty, Hud.TEXT_GRAY, false); ty += 10; }
        String where = r.where() + (r.staffOnline() ? "" : " · staff hors ligne")
                + (r.deaths() > 0 ? " · mort x" + r.deaths() : "");
        g.drawString(f, Ui.ellipsize(f, where, cw - 12), lx + 6, ty,
                r.staffOnline() ? Hud.TEXT_DARK : -2056112, false);

        // Annuler l'intervention d'un autre demande deux clics ; le bouton
        // s'eteint si le staff est hors ligne.
        button(g, bx, yy + 3, "Annuler", r.staffOnline() ? Ui.Kind.DANGER : Ui.Kind.DISABLED, A_CANCEL, r.player(),
                r.staffOnline() ? "Annuler l'intervention de " + r.staff() + " (2 clics) : lui seul ou un rang superieur"
                        : r.staff() + " est hors ligne : il terminera a sa reconnexion", true, mx, my);
        return yy + h;
    }

    /** La mienne : la saisie de resolution qui la ferme. */
    private int mine(GuiGraphics g, AidePackets.Running m, long since, int lx, int yy, int cw,
                     int mx, int my, int clipTop, int clipBottom) {
        Font f = font;
        String head = "Chez " + m.player() + " depuis " + AideClient.duration(m.takenAgoMs() + since) + " · " + m.where();
        g.drawString(f, Ui.ellipsize(f, head, cw - 4), lx + 2, yy + 1, Hud.TEXT_WHITE, false);
        // Each text line below advances by 10 or 11 px, so the field is placed under whatever
        // extra lines apply to this intervention.
        yy += 11;
        for (String l : wrap("Motif : « " + m.reason() + " »", cw - 4, 2)) { g.drawString(f, l, lx + 2, yy + 1, Hud.TEXT_GRAY, false); yy += 10; }

        yy += 1;
        if (m.deaths() > 0) {
            g.drawString(f, Ui.ellipsize(f, "Mort " + m.deaths() + " fois pendant l'intervention : l'equipement perdu sera compare a la fin.", cw - 4),
                    lx + 2, yy + 1, -2074022, false);
            yy += 11;
        }
        if (m.returned()) {
            g.drawString(f, Ui.ellipsize(f, "Deja renvoye a ta position (deconnexion) : il ne manque que la resolution.", cw - 4),
                    lx + 2, yy + 1, Hud.TEXT_GRAY, false);
            yy += 11;
        }
        yy += 3;

        String label = "Resolution";
        // Sur une meme ligne : l'etiquette, le champ, puis Terminer et Annuler.
        g.drawString(f, label, lx + 2, yy + 3, Hud.TEXT_GRAY, false);
        String fin = "✔ Terminer", cancel = "Annuler";
        int fw = bw(fin), aw = bw(cancel, A_CANCEL, m.player());
        int fx = lx + f.width(label) + 8;
        // The field takes what remains after the label, both buttons, two 4 px gaps and a 2 px
        // margin; place never lets it go below 20 px.
        int fieldW = cw - (fx - lx) - fw - aw - 8 - 2;
        // Passing the clip bounds hides the box when scrolling pushes it even partly outside the
        // panel.
        place(resolution, fx, yy, fieldW, clipTop, clipBottom);

        // The length counts trimmed text with whitespace runs folded to one space; for example "
        // a   b " counts 3. The same rule is used in click, keyPressed and resolutionReady.
        int n = resolution.getValue().trim().replaceAll("\\s+", " ").length();
        boolean ok = n >= minResolution() && n <= maxResolution();
        int bx = fx + fieldW + 4;
        // A disabled Terminer still carries A_FINISH_OFF, which click turns into a status message
        // with the reason.
        button(g, bx, yy, fin, ok ? Ui.Kind.PRIMARY : Ui.Kind.DISABLED,
                ok ? A_FINISH : A_FINISH_OFF, m.player(),
                ok ? "Terminer : tu reviens a ta position, le joueur est prevenu"
                        : resolutionHint(n) + " ; gardee dans le journal du staff", false, mx, my);
        button(g, bx + fw + 4, yy, cancel, Ui.Kind.DANGER, A_CANCEL, m.player(),
                "Annuler l'intervention (2 clics) : tu reviens a ta position, sans resolution", true, mx, my);

        // Sous le champ : ce qui manque encore, et le compteur.
        yy += 17;
        String count = n + " / " + maxResolution();
        // A hint shows only while the text is empty or too short; too long shows only through the
        // red counter.
        String why = n == 0 ? "Obligatoire" : n < minResolution() ? resolutionHint(n) : "";
        int cwd = f.width(count);
        if (!why.isEmpty())
            g.drawString(f, Ui.ellipsize(f, why, fieldW - cwd - 8), fx, yy, Hud.TEXT_DARK, false);
        // The counter turns red once n passes the maximum.
        g.drawString(f, count, fx + fieldW - cwd, yy, n > maxResolution() ? -2074022 : Hud.TEXT_DARK, false);

        return yy + 14;
    }

    /**
     * Three cases: empty, too short, and otherwise too long, since it is only called when the
     * length is out of range. For example, with a minimum of 3 and n=1 it gives "Encore 2
     * caracteres au minimum".
     */
    private String resolutionHint(int n) {
        if (n == 0) return "Ecris d'abord la resolution (" + minResolution() + " a " + maxResolution() + " caracteres)";
        if (n < minResolution()) return "Encore " + (minResolution() - n) + " caractere" + (minResolution() - n > 1 ? "s" : "") + " au minimum";
        return "Resolution trop longue (" + maxResolution() + " caracteres maximum)";
    }

    /**
     * Pose un EditBox a sa place et son cadre, ou le planque compte tenu de la
     * zone de la grille (les widgets sont dessines au-dessus du scissor).
     */
    private static void place(EditBox b, int x, int y, int w, int clipTop, int clipBottom) {
        b.setX(x);
        b.setY(y);
        // La largeur ne change que si besoin, et chaque changement recale la
        // vue du texte.
        if (b.getWidth() != Math.max(20, w)) {
            b.setWidth(Math.max(20, w));
            refit(b);
        }
        // The box shows only when it lies fully inside the clip, since super.render draws widgets
        // outside the scissor.
        b.setVisible(y >= clipTop && y + FIELD_H <= clipBottom);
    }

    /** Replace la vue du texte derriere le curseur apres un changement de largeur. */
    private static void refit(EditBox b) {
        // Moving to the start and then to the end makes the box scroll its text so the cursor at
        // the end is visible.
        b.moveCursorToStart(false);
        b.moveCursorToEnd(false);
    }

    /** Efface un refus affiche dans le bandeau de statut. */
    private static void clearRefusal() {
        // Only an error status is cleared; a success message stays in place.
        if (StaffStatus.current() != null && !StaffStatus.ok()) StaffStatus.clear();
    }

    // -- Historique ------------------------------------------------------

    private int historyBar(GuiGraphics g, int lx, int y, int cw, int mx, int my) {
        Font f = font;
        AidePackets.History h = AideClient.history();
        // Without history yet, the bar shows page 1 of 1 and both arrows are off.
        int pages = h == null ? 1 : Math.max(1, h.pages());
        int page = h == null ? 0 : h.page();

        String label = "Filtre";
        g.drawString(f, label, lx + 2, y + 3, Hud.TEXT_GRAY, false);
        String pg = "Page " + (page + 1) + " / " + pages;
        int pw = bw("◀"), nw = bw("▶");
        int pgw = f.width(pg);
        // The arrows and page label are right-aligned; px is where the previous-page arrow starts.
        int px = lx + cw - nw - 4 - pgw - 4 - pw;
        int fx = lx + f.width(label) + 8;
        // The filter box is capped at 140 px and ends 10 px before the arrows.
        int fw = Math.min(140, px - 10 - fx);
        // Its clip is its own row, so the box is always visible in the history view.
        place(filter, fx, y, fw, y, y + FIELD_H);

        String total = h == null ? "" : h.total() + " demande" + (h.total() > 1 ? "s" : "");
        int tx = fx + fw + 8;
        // The total is drawn only if it fits between the filter box and the arrows.
        if (tx + f.width(total) <= px - 6) g.drawString(f, total, tx, y + 3, Hud.TEXT_DARK, false);

        // The arrow arguments are the target page; the arrows are disabled at the first and last
        // page, so click never gets a page past the range the server reported.
        button(g, px, y, "◀", page > 0 ? Ui.Kind.SECONDARY : Ui.Kind.DISABLED, A_PAGE, String.valueOf(page - 1), "Page precedente", false, mx, my);
        g.drawString(f, pg, px + pw + 4, y + 3, Hud.TEXT_WHITE, false);
        button(g, px + pw + 4 + pgw + 4, y, "▶", page < pages - 1 ? Ui.Kind.SECONDARY : Ui.Kind.DISABLED, A_PAGE, String.valueOf(page + 1), "Page suivante", false, mx, my);
        return y + FIELD_H + 2;
    }

    private int history(GuiGraphics g, int lx, int yy, int cw, int mx, int my) {
        Font f = font;
        AidePackets.History h = AideClient.history();
        // Both the loading and empty cases reserve a fixed 14 px.
        if (h == null) { Ui.hint(g, f, lx + 2, yy + 2, "(chargement...)"); return yy + 14; }
        if (h.entries().isEmpty()) {
            Ui.hintWrapped(g, f, lx + 2, yy + 2, cw, h.filter().isEmpty()
                    ? "Aucune demande fermee pour l'instant."
                    : "Aucune demande pour « " + h.filter() + " »." );
            return yy + 14;
        }
        for (AidePackets.Entry e : h.entries()) yy = entry(g, e, lx, yy, cw, mx, my);
        return yy + 2;
    }

    /**
     * Key used in the open set, made of creation time and player name.
     */
    private static String key(AidePackets.Entry e) { return e.createdAt() + ":" + e.player(); }

    /** Une fermee : resume sur deux lignes, detail au clic. */
    private int entry(GuiGraphics g, AidePackets.Entry e, int lx, int yy, int cw, int mx, int my) {
        Font f = font;
        boolean expanded = open.contains(key(e));
        // An entry with a negative durationS shows its outcome as the badge, and skips the
        // duration and the equipment comparison.
        boolean done = e.durationS() >= 0;
        String badge = !done ? e.outcome()
                : e.changes().isEmpty() ? "✔ identique" : "⚠ " + e.changes().size() + " ecart" + (e.changes().size() > 1 ? "s" : "");
        int badgeCol = !done ? Hud.TEXT_GRAY : e.changes().isEmpty() ? -12601238 : -2074022;

        boolean hov = Hud.over(mx, my, lx, yy, cw, ROW_H - 3);
        Ui.row(g, lx, yy, lx + cw, yy + ROW_H - 3, expanded, hov, badgeCol);
        // The whole row toggles its detail; its argument is the same key checked in open.
        hits.add(lx, yy, lx + cw, yy + ROW_H - 3, A_TOGGLE, key(e));

        // The badge is right-aligned and capped at 110 px; its returned width limits the header
        // text.
        int bwid = Ui.badge(g, f, lx + cw - 4, yy + 3, Ui.ellipsize(f, badge, 110), badgeCol);

        int room = cw - bwid - 18;
        // Shown in the system time zone with the WHEN pattern.
        String when = Instant.ofEpochMilli(e.createdAt()).atZone(ZoneId.systemDefault()).format(WHEN);
        String head = (expanded ? "▾ " : "▸ ") + when + " · " + e.player()
                + (e.staff().isEmpty() ? "" : " ← " + e.staff())
                + (done ? " · " + AideClient.duration(e.durationS() * 1000) : "")
                + (e.deaths() > 0 ? " · mort x" + e.deaths() : "");
        g.drawString(f, Ui.ellipsize(f, head, room), lx + 6, yy + 3, Hud.TEXT_WHITE, false);

        String sub = "« " + e.reason() + " »" + (e.resolution().isEmpty() ? "" : " → " + e.resolution());
        g.drawString(f, Ui.ellipsize(f, sub, cw - 12), lx + 6, yy + 13, Hud.TEXT_GRAY, false);

        if (hov && !expanded) tip = "Clique pour le detail";
        yy += ROW_H;

        // The detail is drawn under the row, indented by 8 px, and pushes later rows down.
        if (expanded) yy = details(g, e, lx + 8, yy, cw - 8);
        return yy;
    }

    /** Le detail d'une demande fermee : issue, motif, resolution, ecarts d'equipement et pertes. */
    private int details(GuiGraphics g, AidePackets.Entry e, int x, int yy, int w) {
        Font f = font;
        StringBuilder b = new StringBuilder("Issue : ").append(e.outcome());
        // The wait time is shown only when waitS is not negative.
        if (e.waitS() >= 0) b.append(" · attente ").append(AideClient.duration(e.waitS() * 1000));
        if (!e.where().isEmpty()) b.append(" · ").append(e.where());
        yy += hintLines(g, x, yy, w, b.toString(), Hud.TEXT_GRAY);
        yy += hintLines(g, x, yy, w, "Motif : « " + e.reason() + " »", Hud.TEXT_GRAY);
        if (!e.resolution().isEmpty()) yy += hintLines(g, x, yy, w, "Resolution : " + e.resolution(), Hud.TEXT_WHITE);

        // The equipment comparison is shown only for entries with a non-negative durationS, as in
        // the badge.
        if (e.durationS() >= 0) {
            if (e.changes().isEmpty()) {
                g.drawString(f, "Equipement identique (hors usure et mort).", x, yy, -12601238, false);
                yy += 10;
            } else {
                g.drawString(f, "Ecarts d'equipement :", x, yy, -2074022, false);
                yy += 10;
                for (String l : e.changes()) {
                    // Lines starting with + are green, lines with - are red, and the rest grey.
                    int col = l.startsWith("+") ? -12601238 : l.startsWith("-") ? -2074022 : Hud.TEXT_GRAY;
                    g.drawString(f, Ui.ellipsize(f, "  " + l, w), x, yy, col, false);
                    yy += 10;
                }
            }
        }
        if (e.deaths() > 0) {
            g.drawString(f, Ui.ellipsize(f, "Mort " + e.deaths() + " fois"
                            + (e.losses().isEmpty() ? " : rien de perdu." : " ; perdu a la mort, non recupere :"), w),
                    x, yy, Hud.TEXT_GRAY, false);
            yy += 10;
            for (String l : e.losses()) {
                g.drawString(f, Ui.ellipsize(f, "  " + l, w), x, yy, Hud.TEXT_DARK, false);
                yy += 10;
            }
        }
        return yy + 6;
    }

    /** Affiche un texte long sur plusieurs lignes coupees a la largeur. */
    private int hintLines(GuiGraphics g, int x, int y, int w, String text, int color) {
        int yy = y;
        for (FormattedCharSequence l : font.split(Component.literal(text), Math.max(20, w))) {
            g.drawString(font, l, x, yy, color, false);
            yy += 10;
        }
        // Returns the height used: 10 px per wrapped line.
        return yy - y;
    }

    // ---------------------------------------------------------------------
    // Clics, molette, clavier
    // ---------------------------------------------------------------------

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        // Les onglets de page d'abord.
        if (RanksHud.mouseClicked(this, mx, my, "🔔 Appels")) return true;

        // Puis les champs visibles.
        for (EditBox b : new EditBox[]{resolution, filter})
            if (b.isVisible() && b.isMouseOver(mx, my)) return super.mouseClicked(mx, my, button);

        // The scroll bar is checked before the row hits, so a click on its track never also
        // toggles a row.
        if (bar.mouseClicked(mx, my, button)) return true;

        // Only the left button triggers hits.
        if (button == 0) {
            int i = hits.at(mx, my);
            if (i >= 0) { click(hits.action(i), hits.arg(i)); return true; }
        }
        // A click anywhere else drops focus from a box, so keys stop going to it.
        if (getFocused() instanceof EditBox eb) { eb.setFocused(false);  setFocused(null); }
        return super.mouseClicked(mx, my, button);
    }

    private void click(int action, String arg) {
        // The sound plays for every dispatched action, including a first arming click.
        playClick();
        switch (action) {
            case A_CHIP -> {
                int v = Integer.parseInt(arg);
                // Scroll resets only on a real view change; armed is cleared in both cases.
                if (v != view) bar.offset = 0;
                view = v;
                armed = null;
                if (v == V_HISTORY) AideClient.requestHistory(historyPage, filter.getValue());
            }
            case A_ACCEPT -> AideClient.send((byte) 3, arg, "", 0);
            case A_REFUSE -> AideClient.send((byte) 4, arg, "", 0);
            case A_CANCEL -> confirm(action, arg, () -> AideClient.send((byte) 6, arg, "", 0));
            // The raw field text is sent; the whitespace folding is used only for the length
            // check.
            case A_FINISH -> { AideClient.send((byte) 5, "", resolution.getValue(), 0); resolution.setFocused(false); }
            case A_FINISH_OFF -> StaffStatus.show(false, resolutionHint(resolution.getValue().trim().replaceAll("\\s+", " ").length()));
            case A_PAGE -> {
                // The page is clamped at 0; the open rows and the scroll are reset because the
                // rows change.
                historyPage = Math.max(0, Integer.parseInt(arg));
                open.clear();
                bar.offset = 0;
                AideClient.requestHistory(historyPage, filter.getValue());
            }
            // remove returns false when the key was absent, which then adds it; one click expands
            // and the next collapses.
            case A_TOGGLE -> { if (!open.remove(arg)) open.add(arg); }
            default -> {}
        }
    }

    private void confirm(int action, String arg, Runnable run) {
        String k = action + ":" + arg;
        long now = System.currentTimeMillis();
        // A second click on the same key within 4000 ms runs the action. Any other click, or a
        // click after the delay, arms this key again.
        if (k.equals(armed) && now - armedAt <= 4000L) {
            armed = null;
            run.run();
        } else { armed = k; armedAt = now; }
    }

    private void playClick() {
        if (minecraft != null) minecraft.getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1.0F));
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double sx, double sy) {
        // Scrolls wherever the pointer is, with a step of 16, and always consumes the event.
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
        // True only while a visible, focused EditBox has the keyboard.
        boolean typing = getFocused() instanceof EditBox eb && eb.isVisible() && eb.isFocused();

        if (typing && getFocused() == resolution && (keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_KP_ENTER)) {
            // Entree fait comme le bouton Terminer : envoie si la resolution
            // est valide, sinon affiche ce qui manque.
            int n = resolution.getValue().trim().replaceAll("\\s+", " ").length();
            AidePackets.State s = AideClient.state();
            // Enter is consumed even without an intervention in progress, in which case it does
            // nothing.
            if (s != null && s.mine() != null)
                click(n >= minResolution() && n <= maxResolution() ? A_FINISH : A_FINISH_OFF, s.mine().player());
            return true;
        }
        // The rank key cycles pages only when not typing, so it can still be typed into a box.
        if (!typing && RankKeyBindings.matchesRankKey(keyCode, scanCode)) {
            RanksHud.openNext("🔔 Appels");
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    // ---------------------------------------------------------------------
    // Le banc
    // ---------------------------------------------------------------------

    /** Position d'un bouton deja rendu, retrouve par son nom et son argument, pour le banc. */
    public int[] benchButton(String name, String arg) {
        // Unknown names map to -1. The search uses the hits of the last render, so the button must
        // have been drawn in that frame.
        int action = switch (name) {
            case "accepter" -> A_ACCEPT;
            case "refuser" -> A_REFUSE;
            case "annuler" -> A_CANCEL;
            // Terminer eteint porte l'action qui affiche la raison.
            case "terminer" -> resolutionReady() ? A_FINISH : A_FINISH_OFF;
            case "page" -> A_PAGE;
            case "ligne" -> A_TOGGLE;
            case "vue" -> A_CHIP;
            default -> -1;
        };
        return hits.find(action, arg);
    }

    /** Condition de `Terminer`, la meme que dans le rendu. */
    private boolean resolutionReady() {
        // Same length rule and bounds as mine.
        int n = resolution.getValue().trim().replaceAll("\\s+", " ").length();
        return n >= minResolution() && n <= maxResolution();
    }

    /** Remplace un champ, comme la frappe dans la boite. */
    public void benchType(boolean filterField, String text) {
        EditBox b = filterField ? filter : resolution;
        // Null becomes an empty string; refit then scrolls the box as after a width change.
        b.setValue(text == null ? "" : text);
        refit(b);
    }

    /** Cle de la premiere ligne de l'historique, pour la deployer. */
    public static String benchFirstRow() {
        AidePackets.History h = AideClient.history();
        // Returns null while no history has arrived or it has no entries.
        return h == null || h.entries().isEmpty() ? null : key(h.entries().get(0));
    }
}
