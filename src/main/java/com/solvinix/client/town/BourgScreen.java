/*
 * Client screen for viewing and adjusting one village post ("mat") from an OpenBourgScreenPacket:
 * radius, population, ambiance, name, banner colours and description, plus links to related
 * screens. Edits change local fields at once and go into a static queue of BourgSettingsPacket
 * changes, which tickQueue drains one packet at a time after a settle delay, so rapid clicks
 * collapse into one send. load copies server values in but skips any setting that still has a
 * queued change. rebuildTexts turns the packet into cached strings and wrapped lines that render
 * only draws. render lays out the controls each frame and records clickable rectangles in hits,
 * which mouseClicked scans; the left column scrolls under a scissor driven by bar.
 */
package com.solvinix.client.town;

import com.solvinix.client.Hud;
import com.solvinix.client.ScrollBar;
import com.solvinix.client.Ui;
import com.solvinix.client.carnet.CarnetUi;
import com.solvinix.network.town.BourgDescription;
import com.solvinix.network.town.BourgDescriptionPacket;
import com.solvinix.network.town.BourgSettingsPacket;
import com.solvinix.network.town.BourgSummary;
import com.solvinix.network.town.OpenBourgScreenPacket;
import com.solvinix.network.town.TownFigure;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.DyeColor;
import net.neoforged.neoforge.network.PacketDistributor;

public class BourgScreen extends Screen {
    private static final int TAG_BG = 0xFF2E5A9C;
    private static final int TAG_TEXT = 0xFFF2F2F2;
    /**
     * Labels for the description panel button. descButtonW measures DESC_EDIT or DESC_CLEAR to
     * size the button, and renderDescription shows DESC_CONFIRM in place of DESC_CLEAR while a
     * staff clear is armed.
     */
    private static final String DESC_EDIT = "✎ Modifier";
    private static final String DESC_CLEAR = "Effacer (staff)";
    private static final String DESC_CONFIRM = "Confirmer ?";
    private static final String DESC_EMPTY = "Ecris la description de ton village ✎";

    /**
     * Colour names, indexed by the same 0..15 ids that swatches and banner pass to DyeColor.byId.
     * dye() clamps server values into this range, so rebuildTexts can index the array directly.
     */
    static final String[] DYE_NAMES = {"Blanc", "Orange", "Magenta", "Bleu clair",
            "Jaune", "Vert clair", "Rose", "Gris", "Gris clair", "Cyan", "Violet",
            "Bleu", "Marron", "Vert", "Rouge", "Noir"};
    /**
     * Preset radii offered when staffRadius is off, matched index for index with RADIUS_TIPS. A
     * radius r covers a square of side 2r+1, so 16 gives 33 x 33 and 64 gives 129 x 129, the same
     * sum rebuildTexts uses for zoneText.
     */
    private static final int[] RADII = {16, 24, 32, 40, 48, 64};
    private static final String[] RADIUS_TIPS = {
            "Rayon 16 : zone 33 x 33, un hameau serre autour du mat.",
            "Rayon 24 : zone 49 x 49, un petit village.",
            "Rayon 32 : zone 65 x 65, un village avec sa place et ses rues (le depart).",
            "Rayon 40 : zone 81 x 81, un village (palier Village).",
            "Rayon 48 : zone 97 x 97, un grand village ; les habitants vont plus loin.",
            "Rayon 64 : zone 129 x 129, les habitants s'etalent davantage (plus de place pour plus de figurants)."};
    /**
     * Computed once at class initialisation and used as the denominator of the trades line built
     * in rebuildTexts.
     */
    private static final int TRADES_TOTAL = countTrades();

    /**
     * Counts the slots flagged true in TownFigure.KNOWN_METIER among indexes 0 to 47. Index 36 is
     * skipped even when it is flagged. The loop bound requires the array to have at least 48
     * entries.
     */
    private static int countTrades() {
        int n = 0;
        for (int i = 0; i < 48; i++) {
            if (TownFigure.KNOWN_METIER[i] && i != 36) n++;
        }
        return n;
    }

    /**
     * Ambiance labels and their tips, kept in parallel. The chosen index is what gets queued as
     * action 2, and load clamps the server value to 0..2 so it stays inside both arrays.
     */
    private static final String[] AMBIANCES = {"Paisible", "Marche", "Fete"};
    private static final String[] AMBIANCE_TIPS = {
            "Des flaneurs, le calme du village.",
            "Etals bondes et crieur sur la place.",
            "Danses et musiciens sur la place."};

    /**
     * Settle time in milliseconds that a queued change waits before tickQueue may send it, unless
     * hurry has zeroed its timestamp or flushAll is passed.
     */
    private static final long SEND_DELAY_MS = 700;
    /**
     * One queued setting change for the village bourgId. The action byte selects the setting, as
     * mouseClicked uses them: 0 radius, 1 population, 2 ambiance, 3 and 4 the two colours, 5 name,
     * 6 chantier, 8 collect, 40 inspect. at is the millisecond time the entry was queued.
     */
    private record Pending(int bourgId, byte action, int value, String text, long at) {}
    /**
     * Static, so queued changes outlive the screen and keep draining after it closes. queue keeps
     * at most one entry per village and action.
     */
    private static final List<Pending> QUEUE = new ArrayList<>();
    // Far in the past without overflowing the tick difference
    private static long lastSendTick = Long.MIN_VALUE / 2;
    /**
     * Counts tickQueue calls. lastSendTick and the five-call spacing are measured in these calls,
     * not in real time.
     */
    private static long queueTicks;

    /**
     * Sends at most one queued packet per call: the first entry in list order that is older than
     * SEND_DELAY_MS, or simply the first entry when flushAll is set. Nothing is sent until five
     * calls have passed since the last send. For example, three hurried entries leave on three
     * calls, five calls apart. queueTicks advances even when nothing is queued.
     */
    static void tickQueue(boolean flushAll) {
        queueTicks++;
        // The queue is dropped only when there is no connection, so old changes never reach a
        // later server; an empty queue just returns.
        if (QUEUE.isEmpty() || Minecraft.getInstance().getConnection() == null) {
            if (Minecraft.getInstance().getConnection() == null) QUEUE.clear();
            return;
        }
        if (queueTicks - lastSendTick < 5) return;
        long now = Util.getMillis();
        for (int i = 0; i < QUEUE.size(); i++) {
            Pending p = QUEUE.get(i);
            if (flushAll || now - p.at >= SEND_DELAY_MS) {
                // The method returns right after removing, so the index loop never has to step
                // past a shifted entry, and this is what keeps the one-packet limit.
                QUEUE.remove(i);
                PacketDistributor.sendToServer(
                        new BourgSettingsPacket(p.bourgId, p.action, p.value, p.text));
                lastSendTick = queueTicks;
                return;
            }
        }
    }

    /**
     * True while a change for this village and action is waiting. load uses it to keep local
     * values, and render uses it to draw pending radius and population in the accent colour.
     */
    private static boolean pending(int bourgId, byte action) {
        for (Pending p : QUEUE) if (p.bourgId == bourgId && p.action == action) return true;
        return false;
    }

    /**
     * Enqueues a change unless an identical one is already waiting. In that case the existing
     * entry keeps its timestamp, so repeating the same click does not delay the send. Otherwise
     * any older entry for the same village and action is replaced and the 700 ms wait restarts.
     * Example: picking radius 24 at 0 ms and then 32 at 400 ms sends only 32, at 1100 ms at the
     * earliest.
     */
    private static void queue(int bourgId, byte action, int value, String text) {
        // Null text is normalised to "" so the equals check never meets null, and stored entries
        // never hold null.
        String t0 = text == null ? "" : text;
        for (Pending p : QUEUE)
            if (p.bourgId == bourgId && p.action == action && p.value == value
                    && p.text.equals(t0)) return;
        QUEUE.removeIf(p -> p.bourgId == bourgId && p.action == action);
        QUEUE.add(new Pending(bourgId, action, value, text == null ? "" : text, Util.getMillis()));
    }

    /**
     * nameVal mirrors the edit box. nameTyped is set only by the player's edits, because
     * fillingName marks programmatic setValue calls for the responder. closingFlush tells
     * removed() that flushAndClose has already queued the name.
     */
    private String nameVal = "";
    private boolean nameTyped;
    private boolean fillingName;
    private boolean closingFlush;

    /**
     * The last packet received. canEdit, bourgId and most texts read from it, while radius through
     * colorFg hold the local values, which may not have been sent yet.
     */
    private OpenBourgScreenPacket msg;
    private EditBox nameBox;
    private int radius;
    private int population;
    private int ambiance;
    private int colorBg;
    private int colorFg;
    /**
     * Layout set in init. lx and lw describe the scrolling left column, rx and rw the right
     * column. leftTop and leftBottom bound the visible strip of the left column, and sby is the y
     * of the bottom button bar.
     */
    private int lx;
    private int lw;
    private int rx;
    private int rw;
    private int leftTop;
    private int leftBottom;
    private int sby;
    private final ScrollBar bar = new ScrollBar();
    /**
     * Full height of the left column content, measured in the last render and passed to bar to
     * bound scrolling.
     */
    private int contentH;
    private String purpose = "";
    private String zoneText = "", popText = "", poolText = "", poolTip = "";
    private String diagText = "", placesText = "", metiersText = "", warningText = "";
    private String colourNames = "", chantierLabel = "";
    private String listTitle = "";
    private String repText = "", donText = "";
    private java.util.List<FormattedCharSequence> hintLines = List.of();
    private java.util.List<FormattedCharSequence> placeLines = List.of(),
            nextLines = List.of(), repNextLines = List.of(), warningLines = List.of();
    /**
     * Cache key for chantierLabel: the minutes left, or -1 when chantier is not running.
     * Long.MIN_VALUE matches neither, so the label is rebuilt on the next render.
     */
    private long chantierKey = Long.MIN_VALUE;
    /**
     * Seed for the preview figure drawn by TownRenderer.renderGui. The constructor derives it from
     * the village id, so it stays fixed for the screen's lifetime.
     */
    private int guardSeed;

    private java.util.List<FormattedCharSequence> descLines = List.of();
    private String[] descTagNames = new String[0];
    private int descH;
    private boolean descEmpty;
    /**
     * autoEdit opens the description editor on the first tick. embedded hides the description
     * panel and keeps flushAndClose from closing the screen. clearConfirmUntil is the millisecond
     * deadline for the second click of a staff clear.
     */
    boolean autoEdit;
    private long clearConfirmUntil;
    boolean embedded;
    /**
     * A clickable rectangle recorded during render. mouseClicked tests its bounds inclusively, and
     * index carries the preset, colour, ambiance or list row, or -1.
     */
    private record Hit(int x1, int y1, int x2, int y2, String action, int index) {}
    private final List<Hit> hits = new ArrayList<>();
    /**
     * Tooltip text chosen during render. A later assignment in the same frame overrides an earlier
     * one, and the tooltip is drawn last, over everything else.
     */
    private String tip1;

    /**
     * The first load accepts every server value whatever is queued. autoEdit is set only when the
     * packet asks for it and the player may edit. guardSeed puts the low 16 bits of
     * TownIds.mix(id) in the high half and 3 in the low bits.
     */
    public BourgScreen(OpenBourgScreenPacket msg) {
        super(net.minecraft.network.chat.Component.literal("Mat du village"));
        load(msg, true);
        autoEdit = msg.editDescription() && msg.canEdit();
        guardSeed = ((TownIds.mix(msg.bourgId()) & 0xFFFF) << 16) | 3;
    }

    int bourgId() { return msg.bourgId(); }

    /**
     * Applies a newer packet to the open screen, keeping local settings whose changes are still
     * queued, then rebuilds the cached texts.
     */
    void refresh(OpenBourgScreenPacket msg) {
        load(msg, false);
        rebuildTexts();
    }

    /**
     * Each server value replaces the local one unless a change for that action is pending, so a
     * refresh that arrives between a click and its send does not snap the control back. Radius and
     * population are read as unsigned bytes, ambiance is clamped to 0..2, and colours outside
     * 0..15 fall back to 0.
     */
    private void load(OpenBourgScreenPacket msg, boolean first) {
        this.msg = msg;
        int b = msg.bourgId();
        if (first || !pending(b, (byte) 0)) radius = msg.radius() & 0xFF;
        if (first || !pending(b, (byte) 1)) population = msg.population() & 0xFF;
        if (first || !pending(b, (byte) 2)) ambiance = Math.max(0, Math.min(2, msg.ambiance()));
        if (first || !pending(b, (byte) 3)) colorBg = dye(msg.colorBg());
        if (first || !pending(b, (byte) 4)) colorFg = dye(msg.colorFg());
        if (first || !pending(b, (byte) 5)) {
            // The name is also left alone while the box has focus, so a refresh never overwrites
            // text being typed; nameTyped is reset because the box now holds the server name.
            if (first || nameBox == null || !nameBox.isFocused()) {
                nameVal = msg.name() == null ? "" : msg.name();
                nameTyped = false;
                fillName();
            }
        }
    }

    /**
     * Writes nameVal into the box without counting it as typing. The finally block clears the flag
     * even if setValue throws. Before init there is no box, and the method does nothing.
     */
    private void fillName() {
        if (nameBox == null) return;
        fillingName = true;
        try { nameBox.setValue(nameVal); } finally { fillingName = false; }
    }

    /**
     * Out-of-range dye ids become 0, which keeps DYE_NAMES and DyeColor.byId indexes in bounds.
     */
    private static int dye(int v) { return v >= 0 && v < 16 ? v : 0; }

    private boolean canEdit() { return msg.canEdit(); }

    @Override public boolean isPauseScreen() { return false; }
    /**
     * Draws nothing; render paints its own background through Hud.renderPanelBackground.
     */
    @Override public void renderBackground(GuiGraphics g, int mx, int my, float pt) {}

    /**
     * Lays out the screen from its size. The right column takes 32% of the width, clamped to
     * 150..220 px. For width 480: rw = 153, rx = 311, lx = 18, lw = 281. The name box is created
     * on every init, including resizes, and refilled from nameVal. Its y starts at 0 because
     * render moves it each frame, and it is read-only for non-owners.
     */
    @Override
    protected void init() {
        super.init();
        int outer = 16, gap = 12;
        rw = Math.max(150, Math.min(220, (int) (this.width * 0.32f)));
        rx = this.width - outer - rw;
        lx = outer + 2;
        lw = rx - gap - lx;
        leftTop = 34;
        sby = this.height - 22;
        leftBottom = sby - 6;
        nameBox = new EditBox(this.font, lx + 2, 0, Math.min(lw - 4, 200), 14,
                Component.literal("Nom"));
        nameBox.setMaxLength(32);
        nameBox.setHint(Component.literal("Nom du village..."));
        // The responder fires on every text change. Only changes made while fillingName is false
        // count as typed, and queueName requires that before sending a name.
        nameBox.setResponder(v -> {
            nameVal = v;
            if (!fillingName) nameTyped = true;
        });
        fillName();
        nameBox.setEditable(canEdit());
        addWidget(nameBox);
        rebuildTexts();
    }

    /**
     * Builds the display strings from msg and the local values. It does nothing until init has
     * supplied a font, which is why init calls it again.
     */
    private void rebuildTexts() {
        if (font == null) return;
        purpose = "village de " + (msg.teamName() != null && !msg.teamName().isEmpty()
                ? msg.teamName() : "?");
        int side = 2 * radius + 1;
        zoneText = "zone " + side + " x " + side;
        popText = population + " / " + (msg.popMax() & 0xFF);
        int total = Math.max(0, msg.poolTotal());
        int elsewhere = Math.max(0, msg.poolUsedElsewhere());
        // Negative parts from the server are floored to 0 before summing, so a bad value cannot
        // lower the displayed sum.
        int eb = Math.max(0, msg.poolBase()), eg = Math.max(0, msg.poolGrade());
        int ec = Math.max(0, msg.poolBuild()), ev = Math.max(0, msg.poolGroup());
        int ef = Math.max(0, msg.poolFame());
        int sum = eb + eg + ec + ev + ef;
        String mult = "";
        // A multiplier is shown only when the total differs from the sum of its parts, rounded to
        // one decimal with a comma. Total 30 and sum 20 give real 1.5, tenths 15, "x1,5"; total 40
        // and sum 20 give tenths 20, "x2".
        if (sum > 0 && total != sum) {
            double real = (double) total / sum;
            long tenths = Math.round(real * 10);
            mult = (tenths % 10 == 0) ? "x" + (tenths / 10)
                    : "x" + (tenths / 10) + "," + (tenths % 10);
        }
        poolText = Ui.ellipsize(font, "Renom " + total + " (habitants max)"
                + (mult.isEmpty() ? "" : " " + mult)
                + " \u00B7 autres mats " + elsewhere
                + " \u00B7 ici max " + (msg.popMax() & 0xFF), lw);
        poolTip = "Renom de ton village " + total + " = (base (reputation) " + eb
                + " + grade " + eg + " + construction " + ec
                + " + voisins actifs " + ev + " + visites " + ef + " = " + sum + ")"
                + (mult.isEmpty() ? "" : " " + mult + " (multiplicateur du serveur, avec plafond)")
                + ". Voisins actifs : +3 par joueur ayant un claim dans ou pres de la zone, "
                + "venu ces 14 derniers jours, max +18. "
                + "Visites : decouvreurs de tes lieux et dons recus sur 7 jours. "
                + "Deja pris par tes autres mats : " + elsewhere + ".";
        repText = Ui.ellipsize(font, "Reputation " + msg.repAverage() + " -> base " + eb
                + (eg > 0 ? " \u00B7 grade +" + eg : ""), lw);
        String rn = msg.repNext() == null ? "" : msg.repNext();
        repNextLines = rn.isEmpty() ? List.of()
                : this.font.split(Component.literal(rn), lw);
        donText = "Dons recus : " + Math.max(0, msg.donations());
        String next = msg.nextTier() == null ? "" : msg.nextTier();
        nextLines = next.isEmpty() ? List.of()
                : this.font.split(Component.literal(next), lw);
        diagText = Ui.ellipsize(font, "Plan : " + msg.cells() + " cases \u00B7 "
                + (msg.houses() & 0xFF) + " maisons", lw);
        placesText = "Lieux : " + (msg.places() == null || msg.places().isEmpty()
                ? "aucun" : msg.places());
        placeLines = this.font.split(Component.literal(placesText), lw);
        // Places are cut to two wrapped lines to keep the left column short.
        if (placeLines.size() > 2) placeLines = placeLines.subList(0, 2);
        metiersText = "Metiers : " + (msg.metiersUnlocked() & 0xFF) + "/" + TRADES_TOTAL;
        warningText = msg.warning() == null ? "" : msg.warning();
        warningLines = warningText.isEmpty() ? List.of()
                : this.font.split(Component.literal(warningText), lw);
        colourNames = DYE_NAMES[colorBg] + " \u00B7 " + DYE_NAMES[colorFg];
        java.util.List<BourgSummary> list = msg.teamBourgs() == null
                ? java.util.List.of() : msg.teamBourgs();
        listTitle = "TES MATS (" + list.size() + "/6)";
        hintLines = this.font.split(Component.literal(
                "Astuce : pose le mat avec une banniere en seconde main (ou clic droit avec"
                + " une banniere) pour donner son apparence au drapeau."), lw);
        // Forces render to rebuild the chantier label, since the packet may carry a new
        // chantierUntil.
        chantierKey = Long.MIN_VALUE;
        rebuildDescription();
    }

    /**
     * When embedded, text and tags are both ignored. Tags are a bitmask: bit i set adds
     * TAG_NAMES[i]. Paragraphs split on newlines are wrapped to the width left of the button,
     * keeping at most 5 lines in total. Height is 8 + max(14, 10 per line), plus 12 when tags sit
     * under text. For example, 3 lines with tags give 50, which moves leftTop from 34 to 90.
     */
    private void rebuildDescription() {
        String desc = msg.description() == null ? "" : msg.description();
        int tags = embedded ? 0 : BourgDescription.cleanTags(msg.tags());
        if (embedded) desc = "";
        this.descEmpty = desc.isEmpty() && tags == 0;
        List<String> tagNames = new java.util.ArrayList<>();
        for (int i = 0; i < BourgDescription.TAG_NAMES.length; i++) {
            if ((tags & (1 << i)) != 0) tagNames.add(BourgDescription.TAG_NAMES[i]);
        }
        this.descTagNames = tagNames.toArray(new String[0]);
        int btn = descButtonW();
        int descW = Math.max(60, this.width - 16 - (lx - 4) - 12 - btn);
        List<FormattedCharSequence> lines = new java.util.ArrayList<>();
        // An empty description shows the placeholder only to owners on a non-embedded screen.
        // Everyone else gets no lines, so show is false and the panel takes no space.
        if (descEmpty) {
            if (canEdit() && !embedded) {
                lines.add(net.minecraft.network.chat.Component.literal(DESC_EMPTY).getVisualOrderText());
            }
        } else {
            for (String para : desc.split("\n")) {
                for (FormattedCharSequence l : this.font.split(
                        net.minecraft.network.chat.Component.literal(para), descW)) {
                    if (lines.size() < 5) lines.add(l);
                }
            }
        }
        this.descLines = lines;
        boolean show = !lines.isEmpty() || descTagNames.length > 0;
        this.descH = show ? 8 + Math.max(14, lines.size() * 10)
                + (descTagNames.length > 0 && !lines.isEmpty() ? 12 : 0) : 0;
        this.leftTop = 34 + (show ? descH + 6 : 0);
    }

    /**
     * Owners get the edit button, and staff get the clear button when there is something to clear.
     * Otherwise the width is 0 and no button is drawn. The width is the label plus 12 px of
     * padding.
     */
    private int descButtonW() {
        if (canEdit()) return this.font.width(DESC_EDIT) + 12;
        if (msg.staffView() && !descEmpty) return this.font.width(DESC_CLEAR) + 12;
        return 0;
    }

    /**
     * Opens the editor with this screen as its parent, and only for owners.
     */
    private void openDescriptionEditor() {
        if (minecraft != null && canEdit()) {
            minecraft.setScreen(new BourgDescriptionScreen(this, msg.bourgId(),
                    msg.description(), msg.tags()));
        }
    }

    /**
     * Draws the paper panel at y 32 with the cached lines, then the tag chips in a row after the
     * text, or at the top when there is none. The row stops at the first chip that would reach the
     * button area instead of wrapping. An empty description the player may edit makes the whole
     * panel left of the button an edit target.
     */
    private void renderDescription(GuiGraphics g, int mouseX, int mouseY) {
        if (descH <= 0) return;
        int x1 = lx - 4, y1 = 32, x2 = this.width - 16, y2 = 32 + descH;
        CarnetUi.paper(g, x1, y1, x2, y2);
        int y = y1 + 5;
        int ink = descEmpty ? 0xFF7A6650 : 0xFF3B2A1A;
        for (FormattedCharSequence l : descLines) {
            g.drawString(this.font, l, x1 + 6, y, ink, false);
            y += 10;
        }
        int btn = descButtonW();
        if (descTagNames.length > 0) {
            int tx = x1 + 6;
            int ty = descLines.isEmpty() ? y1 + 6 : y + 1;
            for (String tag : descTagNames) {
                int w = this.font.width(tag) + 8;
                if (tx + w > x2 - 6 - btn) break;
                g.fill(tx, ty - 1, tx + w, ty + 10, TAG_BG);
                g.drawString(this.font, tag, tx + 4, ty + 1, TAG_TEXT, false);
                tx += w + 4;
            }
        }
        if (btn > 0) {
            int bx = x2 - 5 - btn, by = y1 + 4;
            // While clearConfirmUntil is still ahead, the staff button shows the confirm label,
            // meaning the next click clears.
            boolean confirm = clearConfirmUntil > net.minecraft.Util.getMillis();
            String label = canEdit() ? DESC_EDIT : (confirm ? DESC_CONFIRM : DESC_CLEAR);
            Ui.button(g, this.font, bx, by, btn, 14, label,
                    canEdit() ? Ui.Kind.SECONDARY : Ui.Kind.DANGER, mouseX, mouseY);
            hits.add(new Hit(bx, by, bx + btn, by + 14,
                    canEdit() ? "desc_edit" : "desc_clear", -1));
            if (inside(mouseX, mouseY, bx, by, btn, 14)) tip1 = canEdit()
                    ? "Description du village (4 lignes) et 1 a 3 etiquettes : les visiteurs"
                      + " les lisent a l'entree et sur le tableau d'annonces."
                    : "Staff : efface le texte et les etiquettes (double clic, note au"
                      + " journal staff, le proprietaire est prevenu).";
        }
        if (descEmpty && canEdit()) {
            hits.add(new Hit(x1, y1, x2 - btn - 8, y2, "desc_edit", -1));
            if (inside(mouseX, mouseY, x1, y1, x2 - btn - 8 - x1, descH)) tip1 =
                    "Quelques lignes sur ton village : ce qu'on y fait, qui y est le bienvenu.";
        }
    }

    /**
     * Time base for chantierUntil: TownClock once it is synced, otherwise the level's game time,
     * and 0 when there is no level.
     */
    private long serverNow() {
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
        return TownClock.synced()
                ? (long) TownClock.now()
                : mc.level != null ? mc.level.getGameTime() : 0;
    }

    /**
     * hits and tip1 are rebuilt from scratch each frame, so clicks match only what was last drawn.
     * Drawing order: header buttons, description panel, scissored left column, scrollbar, right
     * column, bottom bar, then widgets and finally the tooltip.
     */
    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float pt) {
        hits.clear();
        tip1 = null;
        Hud.renderPanelBackground(this, g);
        boolean edit = canEdit();

        // Header buttons are placed from the right: back at the edge, guide to its left, then the
        // board. Relations (owners only), twins and garrison (owners only) continue leftwards, 4
        // px apart.
        int ty = 12;
        String backL = "◀ Retour";
        int bw = font.width(backL) + 14;
        String guideL = "? Guide";
        int gw = font.width(guideL) + 12;
        String boardL = "✉ Annonces";
        int aw = font.width(boardL) + 12;
        int ax = width - 16 - bw - 4 - gw - 4 - aw;
        Ui.headerButton(g, font, ax, ty, aw, boardL, Ui.Kind.SECONDARY, mouseX, mouseY);
        hits.add(new Hit(ax, ty, ax + aw, ty + 14, "board", -1));
        if (inside(mouseX, mouseY, ax, ty, aw, 14)) tip1 =
                "Tableau d'annonces : lettres a porter, rumeurs a verifier, tes lettres.";
        int relX = ax;
        if (edit) {
            String relL = "♥ Relations";
            int relW = font.width(relL) + 12;
            relX = ax - 4 - relW;
            Ui.headerButton(g, font, relX, ty, relW, relL, Ui.Kind.SECONDARY, mouseX, mouseY);
            hits.add(new Hit(relX, ty, relX + relW, ty + 14, "relations", -1));
            if (inside(mouseX, mouseY, relX, ty, relW, 14)) tip1 =
                    "Relations : amities avec les autres villages, delegations, ouverture aux voyageurs.";
        }
        String twinL = "⚭ Jumelage";
        int twinW = font.width(twinL) + 12;
        int twinX = relX - 4 - twinW;
        Ui.headerButton(g, font, twinX, ty, twinW, twinL, Ui.Kind.SECONDARY, mouseX, mouseY);
        hits.add(new Hit(twinX, ty, twinX + twinW, ty + 14, "twins", -1));
        if (inside(mouseX, mouseY, twinX, ty, twinW, 14)) tip1 =
                "Jumelage : relie ton village a un village voisin (zones qui se touchent) ;"
                + " leurs habitants se rendent visite.";
        if (edit) {
            String garL = "\u2694 Garnison";
            int garW = font.width(garL) + 12;
            // The garrison button shrinks to its icon when the space left of it could not hold the
            // title width plus a 24 px margin.
            if (twinX - 4 - garW - (lx - 4) < font.width("Mat du village") + 24) {
                garL = "\u2694"; garW = font.width(garL) + 10;
            }
            int garX = twinX - 4 - garW;
            Ui.headerButton(g, font, garX, ty, garW, garL, Ui.Kind.SECONDARY, mouseX, mouseY);
            hits.add(new Hit(garX, ty, garX + garW, ty + 14, "garrison", -1));
            if (inside(mouseX, mouseY, garX, ty, garW, 14)) tip1 =
                    "Garnison : des habitants deviennent soldats ; effectif, grenier,"
                    + " equipement, uniforme et cri de guerre.";
            twinX = garX;
        }
        // ax ends as the x of the leftmost header button, and pageHeaderBare receives it as the
        // limit for the title and purpose text.
        relX = twinX;
        ax = relX;
        Ui.pageHeaderBare(g, font, lx - 4, ty, width - 2 * (lx - 4), "Mat du village", purpose, ax);
        int gx = width - 16 - bw - 4 - gw;
        Ui.headerButton(g, font, gx, ty, gw, guideL, Ui.Kind.PRIMARY, mouseX, mouseY);
        hits.add(new Hit(gx, ty, gx + gw, ty + 14, "guide", -1));
        if (inside(mouseX, mouseY, gx, ty, gw, 14)) tip1 =
                "Guide du village : toutes les regles (habitants, reputation, dons, scenes, metiers).";
        Ui.headerButton(g, font, width - 16 - bw, ty, bw, backL, Ui.Kind.SECONDARY, mouseX, mouseY);
        hits.add(new Hit(width - 16 - bw, ty, width - 16, ty + 14, "back", -1));


        renderDescription(g, mouseX, mouseY);
        // Clamping before y is computed keeps the scroll offset valid after content height or
        // screen size has changed.
        bar.clamp();
        g.enableScissor(lx - 2, leftTop, lx + lw + 2, leftBottom);

        // y0 records the scrolled start, so contentH measures height regardless of the offset.
        int y = leftTop - bar.offset;
        int y0 = y;
        Ui.section(g, font, lx, y, lw, "RAYON");
        y += 12;
        int cx = lx;
        // Staff villages get a free -/+ stepper between 16 and 64 instead of the presets. Each
        // button is disabled at its bound, and the value turns to the accent colour while a radius
        // change is pending.
        if (msg.staffRadius()) {
            int min = 16, max = 64;
            Ui.button(g, font, cx, y, 12, 14, "-",
                    radius > min ? Ui.Kind.SECONDARY : Ui.Kind.DISABLED, mouseX, mouseY);
            hit(cx, y, 12, 14, "rad-", -1, "Rayon -4 blocs (Maj : -1).",
                    mouseX, mouseY, radius > min);
            String rv = radius + " blocs";
            int rw = Math.max(44, font.width(rv) + 8);
            g.drawString(font, rv, cx + 12 + (rw - font.width(rv)) / 2, y + 3,
                    pending(msg.bourgId(), (byte) 0) ? Hud.accent() : Hud.TEXT_WHITE, false);
            if (inside(mouseX, mouseY, cx + 12, y, rw, 14)) tip1 = "Village du staff : rayon"
                    + " libre de " + min + " a " + max + " blocs. Jamais sur la zone d'un autre"
                    + " village (refuse en nommant le voisin). Aussi : /rank admin village rayon <blocs>.";
            Ui.button(g, font, cx + 12 + rw, y, 12, 14, "+",
                    radius < max ? Ui.Kind.SECONDARY : Ui.Kind.DISABLED, mouseX, mouseY);
            hit(cx + 12 + rw, y, 12, 14, "rad+", -1, "Rayon +4 blocs (Maj : +1).",
                    mouseX, mouseY, radius < max);
            cx += 12 + rw + 12 + 3;
        }
        // Presets appear only without staffRadius. The current radius is highlighted, and the
        // other presets are drawn disabled and register no hit for non-owners.
        for (int i = 0; i < RADII.length && !msg.staffRadius(); i++) {
            String l = String.valueOf(RADII[i]);
            int w = 22;
            Ui.button(g, font, cx, y, w, 14, l, !edit ? (RADII[i] == radius ? Ui.Kind.PRIMARY : Ui.Kind.DISABLED) : (RADII[i] == radius ? Ui.Kind.PRIMARY : Ui.Kind.SECONDARY), mouseX, mouseY);
            hit(cx, y, w, 14, "radius", i, RADIUS_TIPS[i]
                    + " Seulement dans tes claims ; deux mats ne se chevauchent pas.", mouseX, mouseY, edit);
            cx += w + 3;
        }
        // The zone size is drawn only if it fits on the row. substring(5) drops the "zone "
        // prefix, leaving for example "33 x 33".
        if (cx + 6 + font.width(zoneText) <= lx + lw) {
            g.drawString(font, zoneText, cx + 6, y + 3, Hud.TEXT_GRAY, false);
            if (inside(mouseX, mouseY, cx + 6, y, font.width(zoneText), 14)) tip1 =
                    "Taille de la zone : " + zoneText.substring(5) + " blocs autour du mat. Change le rayon pour l'agrandir.";
        }

        y += 20;
        Ui.section(g, font, lx, y, lw, "POPULATION");
        y += 12;
        int popMax = msg.popMax() & 0xFF;
        // The population buttons are enabled only for owners and only inside 0..popMax, matching
        // the clamps applied in mouseClicked.
        Ui.button(g, font, lx, y, 12, 14, "-", edit && population > 0 ? Ui.Kind.SECONDARY : Ui.Kind.DISABLED, mouseX, mouseY);
        hit(lx, y, 12, 14, "pop-", -1, null, mouseX, mouseY, edit && population > 0);
        int tw = Math.max(36, font.width(popText) + 8);
        g.drawString(font, popText, lx + 12 + (tw - font.width(popText)) / 2, y + 3,
                pending(msg.bourgId(), (byte) 1) ? Hud.accent() : Hud.TEXT_WHITE, false);
        if (inside(mouseX, mouseY, lx + 12, y, tw, 14)) tip1 = msg.dev()
                ? "Habitants dehors au plus / habitants installes. Le maximum laisse tout le monde sortir, les nouveaux compris. De nouveaux habitants viennent quand tu construis des maisons (une porte et un lit a 6 blocs) ; le renom de ton village plafonne leur nombre. Personne ne part."
                : "Habitants dehors choisis / maximum pour ce mat. Le maximum = le renom de ton village moins tes autres mats (100 par mat au plus). Pour le monter : augmente le renom (ligne Renom).";
        int px = lx + 12 + tw;
        Ui.button(g, font, px, y, 12, 14, "+", edit && population < popMax ? Ui.Kind.SECONDARY : Ui.Kind.DISABLED, mouseX, mouseY);
        hit(px, y, 12, 14, "pop+", -1, null, mouseX, mouseY, edit && population < popMax);
        g.drawString(font, msg.dev() ? "dehors au plus" : "figurants dehors", px + 18, y + 3, Hud.TEXT_GRAY, false);
        y += 17;
        g.drawString(font, poolText, lx, y, Hud.TEXT_GRAY, false);
        if (inside(mouseX, mouseY, lx, y, lw, 10)) tip1 = poolTip
                + " Pour l'augmenter : reputation, grade, portes en bois, voisins actifs, visites (decouvreurs et dons) : Guide, page Grandir.";
        y += 10;
        g.drawString(font, repText, lx, y, Hud.TEXT_GRAY, false);
        if (inside(mouseX, mouseY, lx, y, lw, 10)) tip1 =
                "Reputation du proprietaire du village : base = 6 + reputation / 40 ; grade = +1 toutes les 2 phases (max +5). Elle monte avec les dons, lettres et rumeurs (+15 par jour au plus), baisse si tu frappes un habitant ailleurs ou avec une sanction (Guide, onglet Reputation).";
        y += 10;
        for (FormattedCharSequence line : repNextLines) {
            g.drawString(font, line, lx, y, Hud.TEXT_DARK, false);
            if (inside(mouseX, mouseY, lx, y, lw, 10)) tip1 =
                    "Prochain palier de reputation : combien il te manque et ce qu'il rapporte.";
            y += 10;
        }
        for (FormattedCharSequence line : nextLines) {
            g.drawString(font, line, lx, y, Hud.TEXT_DARK, false);
            if (inside(mouseX, mouseY, lx, y, lw, 10)) tip1 = msg.dev()
                    ? "Habitants installes, lits (maisons validees + campement de fondation) et plafond de renom du village."
                    : "Prochain palier de ton grade : habitants et metiers debloques.";
            y += 10;
        }
        // Only in dev mode: the inspect button queues action 40 with value 100 and hurries the
        // queue.
        if (msg.dev()) {
            y += 2;
            String vl = "\u25c9 Faire inspecter la maison";
            int vw = font.width(vl) + 12;
            Ui.button(g, font, lx, y, vw, 14, vl, edit ? Ui.Kind.SECONDARY : Ui.Kind.DISABLED, mouseX, mouseY);
            hit(lx, y, vw, 14, "verify", -1,
                    "Le maitre d'oeuvre inspecte la maison dont tu regardes la porte (sinon la porte en bois la plus proche, a 8 blocs) et montre ce qui bloque. Aussi : /village inspecter maison.",
                    mouseX, mouseY, edit);
            y += 16;
        }
        y += 4;
        Ui.section(g, font, lx, y, lw, "AMBIANCE");
        y += 12;
        cx = lx;
        for (int i = 0; i < AMBIANCES.length; i++) {
            int w = font.width(AMBIANCES[i]) + 12;
            Ui.button(g, font, cx, y, w, 14, AMBIANCES[i], i == ambiance ? Ui.Kind.PRIMARY : (edit ? Ui.Kind.SECONDARY : Ui.Kind.DISABLED), mouseX, mouseY);
            hit(cx, y, w, 14, "amb", i, AMBIANCE_TIPS[i], mouseX, mouseY, edit);
            cx += w + 3;
        }

        y += 20;
        Ui.section(g, font, lx, y, lw, "NOM");
        y += 12;
        // The edit box follows the scroll every frame. It is hidden when its row falls outside the
        // strip (with 2 px of slack), so it is neither drawn nor usable there.
        nameBox.setY(y);
        nameBox.setX(lx + 2);
        boolean nameVis = y >= leftTop - 2 && y + 14 <= leftBottom + 2;
        nameBox.visible = nameVis;
        if (nameVis) nameBox.render(g, mouseX, mouseY, pt);

        y += 20;
        Ui.section(g, font, lx, y, lw, "ETAT");
        y += 12;
        // With no warning the state line gets a tick mark and green ink; with a warning the red
        // lines below explain it.
        boolean ok = warningText.isEmpty();
        g.drawString(font, (ok ? "\u2714 " : "") + diagText, lx, y,
                ok ? 0xFF3FB86A : Hud.TEXT_WHITE, false);
        if (inside(mouseX, mouseY, lx, y, lw, 10)) tip1 =
                "Cases : sol praticable dehors autour du mat (ciel visible). Maisons : portes en bois ; chacune donne +1 au renom (construction, max +16). Pour en avoir plus : degage des rues, pose des portes.";
        y += 10;
        for (FormattedCharSequence line : placeLines) {
            g.drawString(font, line, lx, y, Hud.TEXT_GRAY, false);
            if (inside(mouseX, mouseY, lx, y, lw, 10)) tip1 =
                    "Lieux reconnus dans la zone : chaque lieu different fait venir un metier (Guide, onglet Metiers).";
            y += 10;
        }
        g.drawString(font, metiersText, lx, y, Hud.TEXT_GRAY, false);
        if (inside(mouseX, mouseY, lx, y, lw, 10)) tip1 =
                "Metiers presents / metiers possibles. Pour en ajouter : construis un nouveau lieu (enclume, four, metier a tisser...) a 3 cases au moins des autres ; certains attendent une phase de ton grade.";
        y += 10;
        int dons = Math.max(0, msg.donations());
        g.drawString(font, donText, lx, y + 3, dons > 0 ? Hud.accent() : Hud.TEXT_GRAY, false);
        if (inside(mouseX, mouseY, lx, y, font.width(donText), 14)) tip1 =
                "Piles dans la boite a dons (54 au plus) : les visiteurs remplissent les demandes des habitants. Plus d'habitants dehors = plus de demandes.";
        // The collect button sits right of the donation count. If it does not fit, it moves to the
        // next line at lx, with a shorter label when even that is too wide. y = cby then moves
        // everything below down with it.
        if (msg.canCollect()) {
            String cl = "Recuperer les dons";
            int cw = font.width(cl) + 12;
            int cbx = lx + font.width(donText) + 8;
            int cby = y;
            if (cbx + cw > lx + lw) {
                cbx = lx; cby = y + 13;
                if (cw > lw) { cl = "Recuperer"; cw = Math.min(lw, font.width(cl) + 12); }
            }
            Ui.button(g, font, cbx, cby, cw, 14, cl,
                    dons > 0 ? Ui.Kind.SUCCESS : Ui.Kind.DISABLED, mouseX, mouseY);
            hit(cbx, cby, cw, 14, "collect", -1, dons > 0
                    ? "Les dons vont dans ton inventaire (le reste tombe a tes pieds)."
                    : "La boite a dons est vide.",
                    mouseX, mouseY, dons > 0);
            y = cby;
        }
        y += 16;
        for (FormattedCharSequence line : warningLines) {
            g.drawString(font, line, lx, y, 0xFFE05A5A, false);
            y += 10;
        }

        y += 4;
        java.util.List<BourgSummary> list = msg.teamBourgs() == null
                ? java.util.List.of() : msg.teamBourgs();
        Ui.section(g, font, lx, y, lw, listTitle);
        if (inside(mouseX, mouseY, lx, y, lw, 10))
            tip1 = "Tes mats (6 au plus) se partagent le renom de ton village.";
        y += 12;
        // Lists at most 8 rows. The current village is marked and drawn in the accent colour. Each
        // Show button carries its row index for mouseClicked.
        for (int i = 0; i < list.size() && i < 8; i++) {
            BourgSummary s = list.get(i);
            String show = "Montrer";
            int sw = font.width(show) + 10;
            String row = Ui.ellipsize(font, (s.id() == msg.bourgId() ? "▶ " : "") + s.name()
                    + "  " + coords(s) + " \u00B7 " + (s.population() & 0xFF) + " hab. \u00B7 r "
                    + (s.radius() & 0xFF), lw - sw - 6);
            g.drawString(font, row, lx, y + 2,
                    s.id() == msg.bourgId() ? Hud.accent() : Hud.TEXT_WHITE, false);
            if (inside(mouseX, mouseY, lx, y, lw - sw - 6, 12)) tip1 =
                    "Nom, position, habitants dehors (hab.) et rayon (r) de ce mat.";
            Ui.button(g, font, lx + lw - sw, y, sw, 12, show, Ui.Kind.SECONDARY, mouseX, mouseY);
            hit(lx + lw - sw, y, sw, 12, "show", i,
                    "Trace le plan et une colonne de lumiere sur ce mat (10 s).", mouseX, mouseY, true);
            y += 13;
        }
        if (list.isEmpty()) {
            g.drawString(font, "Aucun autre mat.", lx, y + 2, Hud.TEXT_DARK, false);
            y += 13;
        }

        y += 4;
        for (FormattedCharSequence line : hintLines) {
            g.drawString(font, line, lx, y, Hud.TEXT_DARK, false);
            y += 10;
        }

        // contentH adds a 4 px bottom margin and is measured from y0, so scrolling does not change
        // it.
        contentH = y - y0 + 4;
        g.disableScissor();
        bar.render(g, lx + lw + 3, leftTop, leftBottom, contentH, mouseX, mouseY);

        int ry = leftTop;
        Ui.section(g, font, rx, ry, rw, "COULEURS");
        ry += 12;
        // Each row passes the other layer's colour as banned, so background and pattern cannot be
        // set to the same dye from this screen.
        ry = swatches(g, "Fond", rx, ry, colorBg, colorFg, "bg", mouseX, mouseY, edit);
        ry = swatches(g, "Motif", rx, ry, colorFg, colorBg, "fg", mouseX, mouseY, edit);
        g.drawString(font, colourNames, rx, ry + 1, Hud.TEXT_WHITE, false);
        ry += 12;

        Ui.section(g, font, rx, ry, rw, "APERCU");
        ry += 12;
        // The preview panel reaches down to the bottom bar but is at least 40 px tall. The banner
        // is up to 84 px high and is skipped below 24; at 84 the banner is 42 px wide.
        int panelBottom = Math.max(ry + 40, sby - 6);
        CarnetUi.paper(g, rx, ry, rx + rw, panelBottom);
        int bh = Math.min(84, panelBottom - ry - 10);
        if (bh >= 24) {
            int bwid = bh * 10 / 20;
            int bx = rx + rw / 2 - bwid - 14;
            banner(g, bx, ry + 5, bwid, bh);
            TownRenderer.renderGui(g, rx + rw / 2 + 26, ry + 6 + bh, bh / 2.1f,
                    guardSeed, 6, colorBg, colorFg, 200f);
        }

        String planL = "Voir le plan";
        int plw = font.width(planL) + 14;
        // Villages simulated on the client have no plan to trace, so the button is disabled and
        // only shows its tip.
        boolean noPlan = msg.clientSim();
        Ui.button(g, font, lx, sby, plw, 16, planL, !noPlan ? Ui.Kind.SECONDARY : Ui.Kind.DISABLED, mouseX, mouseY);
        hit(lx, sby, plw, 16, "plan", -1,
                !noPlan ? "Trace les cases praticables et le bord de la zone pendant 10 s."
                : "Indisponible : ce village est simule par ton jeu (mode client), son plan n'est pas trace.",
                mouseX, mouseY, !noPlan);
        // Minutes left are left / 1200 rounded up: left 1201 gives 2 and left 1200 gives 1. The
        // label string is rebuilt only when that count changes.
        long now = serverNow();
        long left = msg.chantierUntil() - now;
        long key = left > 0 ? (left + 1199) / 1200 : -1;
        if (key != chantierKey) {
            chantierKey = key;
            chantierLabel = left > 0 ? "Chantier : " + key + " min (arreter)" : "Mode chantier (30 min)";
        }
        int chw = font.width(chantierLabel) + 14;
        int chx = lx + plw + 4;
        Ui.button(g, font, chx, sby, chw, 16, chantierLabel, !edit ? Ui.Kind.DISABLED : (left > 0 ? Ui.Kind.SUCCESS : Ui.Kind.SECONDARY), mouseX, mouseY);
        hit(chx, sby, chw, 16, "chantier", -1,
                left > 0 ? "Les habitants ressortent tout de suite." : "Les habitants restent chez eux 30 min pendant que tu construis.", mouseX, mouseY, edit);

        String saveL = "✔ Enregistrer";
        int sw = font.width(saveL) + 20;
        int sx = width - 16 - sw;
        Ui.button(g, font, sx, sby, sw, 16, saveL, edit ? Ui.Kind.PRIMARY : Ui.Kind.DISABLED, mouseX, mouseY);
        hit(sx, sby, sw, 16, "save", -1, null, mouseX, mouseY, edit);
        // For non-owners, hovering anywhere in the body with no other tip shows that only the
        // owner can change settings.
        if (!edit && inside(mouseX, mouseY, lx, leftTop, width - lx - 16, sby + 16 - leftTop) && tip1 == null) {
            tip1 = "Seul le proprietaire du village peut le regler.";
        }

        // super.render draws only renderables. The name box was added with addWidget alone, which
        // is why render draws it inside the scissor.
        super.render(g, mouseX, mouseY, pt);
        CarnetUi.tip(g, font, mouseX, mouseY, width, tip1, null);
    }

    /**
     * Returns "?" without a position. The dimension suffix is chosen by substring of the dimension
     * id, and other dimensions get none.
     */
    private static String coords(BourgSummary s) {
        if (s.pos() == null) return "?";
        String dim = s.dim() == null ? "" : s.dim().contains("nether") ? " (Nether)"
                : s.dim().contains("the_end") ? " (End)" : "";
        return s.pos().getX() + " " + s.pos().getY() + " " + s.pos().getZ() + dim;
    }

    /**
     * Draws 16 swatches in two rows of 8. Size s comes from the column width, clamped to 10..14:
     * rw 153 gives (153 - 36) / 8 - 2 = 12. The selected swatch is framed, and the colour taken by
     * the other layer is struck through and gets no hit. The return value is y below both rows
     * plus 4 px, which is y + 32 for s = 12.
     */
    private int swatches(GuiGraphics g, String label, int x, int y, int sel, int other,
                         String action, int mouseX, int mouseY, boolean edit) {
        g.drawString(font, label, x, y + 2, Hud.TEXT_GRAY, false);
        int sx = x + 34, s = Math.max(10, Math.min(14, (rw - 36) / 8 - 2));
        for (int i = 0; i < 16; i++) {
            int cx = sx + (i % 8) * (s + 2), cy = y + (i / 8) * (s + 2);
            Hud.theme().slot(g, cx, cy, s, s);
            g.fill(cx + 2, cy + 2, cx + s - 2, cy + s - 2,
                    0xFF000000 | (DyeColor.byId(i).getTextureDiffuseColor() & 0xFFFFFF));
            if (i == sel) Hud.frame(g, cx - 1, cy - 1, cx + s + 1, cy + s + 1, 0xFFC9A227);
            boolean banned = i == other;
            if (banned) g.fill(cx + 1, cy + s / 2, cx + s - 1, cy + s / 2 + 1, 0xFF201010);
            boolean h = inside(mouseX, mouseY, cx, cy, s, s);
            if (h) tip1 = banned ? "Choisis deux couleurs differentes." : DYE_NAMES[i];
            if (edit && !banned) {
                hits.add(new Hit(cx, cy, cx + s, cy + s, action, i));
            }
        }
        return y + 2 * (s + 2) + 4;
    }

    /**
     * Draws a simple banner preview: a crossbar, a pole, the field in the background colour, two
     * pattern bands rising from the edges to meet in the middle, a rounded square emblem, and a
     * notched fringe under the field.
     */
    private void banner(GuiGraphics g, int x, int y, int w, int h) {
        int bg = 0xFF000000 | (DyeColor.byId(colorBg).getTextureDiffuseColor() & 0xFFFFFF);
        int fg = 0xFF000000 | (DyeColor.byId(colorFg).getTextureDiffuseColor() & 0xFFFFFF);
        g.fill(x - 2, y, x + w + 2, y + 3, 0xFF6B4A2A);
        g.fill(x + w / 2 - 1, y + 3, x + w / 2 + 1, y + h + 6, 0xFF7A5834);
        g.fill(x, y + 3, x + w, y + h - 4, bg);
        int cy = y + 3 + (h - 7) * 2 / 3;
        for (int i = 0; i < w / 2; i++) {
            int yy = cy - (i * (h / 3)) / Math.max(1, w / 2);
            g.fill(x + i, yy, x + i + 1, yy + Math.max(2, h / 12), fg);
            g.fill(x + w - 1 - i, yy, x + w - i, yy + Math.max(2, h / 12), fg);
        }
        int r = Math.max(2, w / 6);
        int ccx = x + w / 2, ccy = y + 3 + (h - 7) / 4;
        g.fill(ccx - r, ccy - r + 1, ccx + r, ccy + r - 1, fg);
        g.fill(ccx - r + 1, ccy - r, ccx + r - 1, ccy + r, fg);
        for (int i = 0; i < w; i += 2) g.fill(x + i, y + h - 4, x + i + 1, y + h - 2, bg);
        Hud.frame(g, x - 1, y + 2, x + w + 1, y + h - 3, 0xFF3B2A1A);
    }

    /**
     * A hit is recorded only when enabled, but the tip shows even for disabled controls. Controls
     * above the bottom bar and left of the right column count as left-column rows, and their tips
     * appear only while the mouse is inside the visible strip, so scrolled-out rows give no tips.
     */
    private void hit(int x, int y, int w, int h, String action, int index,
                     String tip, int mouseX, int mouseY, boolean enabled) {
        if (enabled) hits.add(new Hit(x, y, x + w, y + h, action, index));
        boolean leftRow = y < sby - 2 && x < rx;
        if (tip != null && inside(mouseX, mouseY, x, y, w, h)
                && (!leftRow || (mouseY >= leftTop && mouseY <= leftBottom))) {
            tip1 = tip;
        }
    }

    /**
     * Half-open test: the right and bottom edges are excluded, unlike the inclusive bounds used in
     * mouseClicked.
     */
    private static boolean inside(int mx, int my, int x, int y, int w, int h) {
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }

    /**
     * The scrollbar gets the click first. After that, the first hit containing the point, in
     * registration order, wins and consumes the click, even if the switch has no case for its
     * action.
     */
    @Override
    public boolean mouseClicked(double mx, double my, int btn) {
        if (bar.mouseClicked(mx, my, btn)) return true;
        boolean inLeft = mx >= lx - 2 && mx <= lx + lw + 2 && my >= leftTop && my <= leftBottom;
        for (Hit h : hits) {
            if (mx < h.x1() || mx > h.x2() || my < h.y1() || my > h.y2()) continue;
            boolean stay = switch (h.action()) {
                case "back", "board", "guide", "relations", "garrison", "twins", "desc_edit", "desc_clear",
                     "plan", "chantier", "save" -> true;
                default -> false;
            };
            // Hits in the scrolled left column stay registered even when scissored out of view.
            // Clicks outside the visible strip are therefore ignored for them. Header, description
            // and bottom bar buttons are exempt because they sit outside the strip.
            boolean leftRow = !stay && h.x1() >= lx - 2 && h.x2() <= lx + lw + 2;
            if (leftRow && !inLeft) continue;
            int id = msg.bourgId();
            // Settings change locally at once and are queued. rebuildTexts then refreshes the
            // strings that depend on them, such as zone size and colour names.
            switch (h.action()) {
                case "back" -> onClose();
                case "amb" -> { ambiance = h.index(); queue(id, (byte) 2, ambiance, ""); }
                case "relations" -> { if (minecraft != null) minecraft.setScreen(
                        new BourgRelationsScreen(this, msg.bourgId(), nameVal, canEdit())); }
                case "garrison" -> { if (minecraft != null) minecraft.setScreen(
                        new BourgGarrisonScreen(this, msg.bourgId(), nameVal, canEdit())); }
                case "twins" -> { if (minecraft != null) minecraft.setScreen(
                        new BourgTwinScreen(this, msg.bourgId(), nameVal)); }
                case "guide" -> { if (minecraft != null) minecraft.setScreen(new BourgGuideScreen(this)); }
                case "radius" -> { radius = RADII[h.index()];
                        queue(id, (byte) 0, radius, ""); rebuildTexts(); }
                case "rad-", "rad+" -> {
                    // Shift steps by 1, otherwise by 4, clamped to 16..64; at 62, "+" gives 64.
                    int step = (hasShiftDown() ? 1 : 4) * ("rad-".equals(h.action()) ? -1 : 1);
                    radius = Math.max(16, Math.min(64, radius + step));
                    queue(id, (byte) 0, radius, "");
                    rebuildTexts();
                }
                case "pop-" -> { population = Math.max(0, population - 1);
                        queue(id, (byte) 1, population, ""); rebuildTexts(); }
                case "pop+" -> { population = Math.min(msg.popMax() & 0xFF, population + 1);
                        queue(id, (byte) 1, population, ""); rebuildTexts(); }
                case "bg" -> { colorBg = h.index(); queue(id, (byte) 3, colorBg, ""); rebuildTexts(); }
                case "fg" -> { colorFg = h.index(); queue(id, (byte) 4, colorFg, ""); rebuildTexts(); }
                case "chantier" -> queue(id, (byte) 6, 0, "");
                // Inspect and collect hurry the whole queue, so they and any other waiting change
                // skip the settle delay.
                case "verify" -> { queue(id, (byte) 40, 100, ""); hurry(); }
                case "collect" -> { queue(id, (byte) 8, 0, ""); hurry(); }
                // Flushes pending edits and closes, then sends action 7 directly rather than
                // through the queue.
                case "plan" -> { flushAndClose(); PacketDistributor.sendToServer(
                        new BourgSettingsPacket(id, (byte) 7, 0, "")); }
                case "board" -> TownLetterClient.send(msg.bourgId(),
                        -1, 2, 0, 0.0, 0.0);
                // The index is checked against the current list, since a refresh may have replaced
                // it after render recorded the hit.
                case "show" -> {
                    java.util.List<BourgSummary> list = msg.teamBourgs();
                    if (list != null && h.index() < list.size()) {
                        int target = list.get(h.index()).id();
                        flushAndClose();
                        PacketDistributor.sendToServer(new BourgSettingsPacket(
                                target, (byte) 7, 0, ""));
                    }
                }
                case "desc_edit" -> openDescriptionEditor();
                // Two-click confirmation. The first click arms a 3000 ms window, and a second
                // click inside it sends the clear (action 1, empty text, no tags) and disarms.
                case "desc_clear" -> {
                    long nowMs = net.minecraft.Util.getMillis();
                    if (clearConfirmUntil > nowMs) {
                        clearConfirmUntil = 0;
                        PacketDistributor.sendToServer(new BourgDescriptionPacket(
                                msg.bourgId(), (byte) 1, "", 0));
                    } else {
                        clearConfirmUntil = nowMs + 3000;
                    }
                }
                case "save" -> flushAndClose();
            }
            // Consumes the click after the first matching hit, so overlapping rectangles never
            // both fire.
            return true;
        }
        return super.mouseClicked(mx, my, btn);
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double dx, double dy) {
        // The scroll area extends 8 px past the column to cover the scrollbar, and each notch
        // scrolls by 14 px.
        if (mx >= lx - 2 && mx <= lx + lw + 10 && my >= leftTop && my <= leftBottom) {
            bar.scroll(dy, 14);
            return true;
        }
        return super.mouseScrolled(mx, my, dx, dy);
    }

    @Override
    public boolean mouseDragged(double mx, double my, int btn, double dx, double dy) {
        return bar.mouseDragged(mx, my, btn) || super.mouseDragged(mx, my, btn, dx, dy);
    }

    @Override
    public boolean mouseReleased(double mx, double my, int btn) {
        return bar.mouseReleased(btn) || super.mouseReleased(mx, my, btn);
    }

    /**
     * Zeroes the timestamps of all queued entries, other villages' included, so now - 0 passes the
     * delay at once. tickQueue still spaces sends five calls apart.
     */
    private static void hurry() {
        for (int i = 0; i < QUEUE.size(); i++) {
            Pending p = QUEUE.get(i);
            QUEUE.set(i, new Pending(p.bourgId, p.action, p.value, p.text, 0L));
        }
    }

    /**
     * Queues a name only from an owner who has typed. The text is trimmed, and an empty name or
     * one equal to the server's is not sent. nameTyped is cleared either way, so the same edit is
     * not queued again each tick.
     */
    private void queueName() {
        if (!canEdit() || !nameTyped) return;
        String n = nameVal.trim();
        String server = msg.name() == null ? "" : msg.name();
        if (!n.isEmpty() && !n.equals(server)) {
            queue(msg.bourgId(), (byte) 5, 0, n);
        }
        nameTyped = false;
    }

    /**
     * Queues the name and hurries the queue. An embedded screen stays open. Otherwise closingFlush
     * is set so removed() skips a second queueName, and the screen closes.
     */
    private void flushAndClose() {
        queueName();
        hurry();
        if (embedded) return;
        closingFlush = true;
        onClose();
    }

    @Override
    public void tick() {
        super.tick();
        if (autoEdit) { autoEdit = false; openDescriptionEditor(); return; }
        if (nameBox != null && !nameBox.isFocused()) queueName();
    }

    @Override
    public void removed() {
        // Leaving by any other route, including opening a sub-screen, still queues a typed name.
        if (!closingFlush) queueName();
        super.removed();
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // Key code 256 closes the screen. 257 and 335 while the name box has focus drop the focus
        // and commit the name instead of passing the key to the box.
        if (keyCode == 256) { onClose(); return true; }
        if ((keyCode == 257 || keyCode == 335) && nameBox != null && nameBox.isFocused()) {
            nameBox.setFocused(false);
            queueName();
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }
}
