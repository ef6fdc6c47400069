/*
 * Holds and draws an editable list of up to three stake lines, each pairing a currency index into
 * the option list with an amount typed into its own EditBox, and turns the non-zero lines into
 * Stake records. The constructor keeps the initial stakes whose currency is offered, as pending
 * amounts. init() creates the boxes and must run before any drawing or input; the host screen
 * calls it again on each of its own inits. recalc() refreshes per-line caps, button labels, over
 * flags, the first error and the total text, and runs after typing and after every action. The
 * host screen feeds it clicks, keys and characters, and reads empty(), error() and basket() to
 * decide whether to send.
 */
package com.solvinix.client.town;

import com.solvinix.client.TextMemo;
import com.solvinix.network.town.BourgWarPacket;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

/**
 * Le panier multi-monnaies dessiné : des lignes
 * « monnaie | montant [+1 +10 max] ». Le joueur y empile plusieurs monnaies ;
 * chaque ligne part comme un {@link BourgWarPacket.Stake} distinct.
 */
final class WarBasket {

    /** Clics-action dans la zone du panier (traités par {@link #act}). */
    static final int A_CUR = 201, A_ONE = 202, A_TEN = 203, A_MAX = 204, A_DEL = 205, A_ADD = 206;
    /** Lignes affichables. */
    static final int MAX_LINES = 3;
    /** Hauteur d'une ligne du panier. */
    static final int LINE_H = 34;

    /**
     * Upper bound on every amount and also the marker for "no cap": capOf returns it for uncapped
     * baskets, and the max button, A_MAX and the cap text all treat a cap at this value as
     * unlimited.
     */
    static final long MAX_AMOUNT = 999_999_999_999_999L;
    private static final String DEL = "✕", ADD = "+ Ajouter une ligne", MAX = "max";

    private final List<BourgWarPacket.StakeOption> opts;
    private final int mult;
    private final boolean capped;
    private final ItemStack[] icons;
    private final String[] labels;

    private final int[] cur = new int[MAX_LINES];          // index dans opts, par ligne
    private final EditBox[] boxes = new EditBox[MAX_LINES];
    private final long[] pending = new long[MAX_LINES];    // montants restaurés, le temps du init()
    private final String[] capText = new String[MAX_LINES];
    private final String[] oneLabel = new String[MAX_LINES], tenLabel = new String[MAX_LINES];
    private final boolean[] over = new boolean[MAX_LINES];
    /**
     * Number of lines in use; only slots 0 to n-1 of cur, boxes, over and the label arrays are
     * meaningful, and later slots are kept but hidden.
     */
    private int n;
    private String error = "";
    private String total = "";
    private final TextMemo totalMemo = new TextMemo();

    private Font font;

    WarBasket(List<BourgWarPacket.StakeOption> opts, int mult, List<BourgWarPacket.Stake> initial) {
        this.opts = opts == null ? List.of() : opts;
        this.mult = mult;
        // A positive mult gives each line a cap derived from its option and mult; zero or below
        // leaves every line at MAX_AMOUNT.
        this.capped = mult > 0;
        // icons and labels run parallel to opts, so the index stored in cur selects all three.
        icons = new ItemStack[this.opts.size()];
        labels = new String[this.opts.size()];
        for (int i = 0; i < icons.length; i++) {
            BourgWarPacket.StakeOption o = this.opts.get(i);
            icons[i] = DiplomacyClient.icon(o.itemId());
            labels[i] = (o.label() == null || o.label().isEmpty()) ? DiplomacyClient.curLabel(o.itemId()) : o.label();
        }
        if (initial != null) {
            for (BourgWarPacket.Stake s : initial) {
                // Loading stops at the first null stake or once MAX_LINES lines are filled.
                if (n >= MAX_LINES || s == null) break;
                int k = index(s.cur());
                // A stake whose currency is not among the options is skipped and takes no line.
                if (k < 0) continue;
                cur[n] = k;
                pending[n] = s.amount();
                n++;
            }
        }
    }

    private int index(String c) {
        for (int i = 0; i < opts.size(); i++) if (opts.get(i).itemId().equals(c)) return i;
        return -1;
    }

    boolean available() { return !opts.isEmpty(); }

    /** À rebâtir à chaque init() : les EditBox naissent avec le Screen. On
     *  recopie le montant d'avant, ou à défaut celui restauré par le
     *  constructeur. */
    void init(Font font) {
        this.font = font;
        for (int i = 0; i < MAX_LINES; i++) {
            // An existing box keeps its text across re-inits; only on the first init does a line
            // get its restored amount, and a pending amount of 0 shows as an empty box.
            String keep = boxes[i] != null ? boxes[i].getValue()
                    : (i < n && pending[i] > 0 ? Long.toString(pending[i]) : "");
            EditBox box = new EditBox(font, 0, 0, 70, 13, Component.literal("Montant"));
            box.setMaxLength(15);
            // Only digits pass, so value() never sees a sign; with at most 15 digits the number
            // still fits in a long.
            box.setFilter(s -> s.isEmpty() || s.chars().allMatch(Character::isDigit));
            box.setValue(keep);
            // The responder is set after setValue, so filling the box here does not call recalc
            // before the loop ends.
            box.setResponder(s -> recalc());
            boxes[i] = box;
        }
        // A basket with options always shows at least one line, even if no initial stake was kept.
        if (n == 0 && !opts.isEmpty()) n = 1; // au moins une ligne affichée
        recalc();
    }

    /**
     * An empty box or a missing box reads as 0; any other text is clamped to MAX_AMOUNT.
     */
    long value(int i) {
        String s = boxes[i] == null ? "" : boxes[i].getValue();
        if (s.isEmpty()) return 0L;
        try { return Math.min(MAX_AMOUNT, Long.parseLong(s)); }
        catch (NumberFormatException e) { return MAX_AMOUNT; } // saisie géante : on plafonne
    }

    /** Plafond d'une ligne. */
    private long capOf(int i) {
        // Capped lines use DiplomacyClient.cap for the line's option and mult, clamped to
        // MAX_AMOUNT; uncapped lines get MAX_AMOUNT itself.
        return capped ? Math.min(MAX_AMOUNT, DiplomacyClient.cap(opts.get(cur[i]), mult)) : MAX_AMOUNT;
    }

    /** Incrément d'une ligne : la pile de sa monnaie (VOTE_KEYS se compte à
     *  l'unité). */
    private int stack(int i) {
        String id = opts.get(cur[i]).itemId();
        // The step is 1 for VOTE_KEYS and otherwise the max stack size of the currency's icon
        // item, never below 1; for an item stacking to 64, "+1 pile" adds 64 and "+10 piles" adds
        // 640.
        return "VOTE_KEYS".equals(id) ? 1 : Math.max(1, DiplomacyClient.icon(id).getMaxStackSize());
    }

    private void recalc() {
        // Does nothing until init() has supplied the font, which keeps it from running while the
        // boxes are still being built.
        if (font == null) return;
        error = "";
        StringBuilder t = new StringBuilder();
        for (int i = 0; i < n; i++) {
            long cap = capOf(i), v = value(i);
            // A line over its cap stays in the basket; it only gets a red frame and sets the
            // error.
            over[i] = v > cap;
            capText[i] = !capped ? "selon la mise de son camp"
                    : cap >= MAX_AMOUNT ? "sans plafond"
                    : "/ " + DiplomacyClient.amount(cap) + " (" + DiplomacyClient.multLabel(mult) + ")";
            int st = stack(i);
            oneLabel[i] = st == 1 ? "+1" : "+1 pile";
            tenLabel[i] = st == 1 ? "+10" : "+10 piles";
            if (over[i] && error.isEmpty()) error = "Ligne " + (i + 1) + " : plafond depasse.";
            // Deux lignes sur la même monnaie : refusées côté écran.
            for (int j = 0; j < i; j++)
                if (cur[j] == cur[i] && error.isEmpty()) error = "Deux lignes de " + labels[cur[i]] + " : fusionne-les.";
            if (v > 0) {
                if (t.length() > 0) t.append(" + ");
                // The total shows each amount clamped to its cap, joined with " + ".
                t.append(DiplomacyClient.amount(Math.min(v, cap))).append(' ').append(labels[cur[i]]);
            }
        }
        total = t.length() == 0 ? "Panier vide" : t.toString();
    }

    String error() { return error; }

    boolean empty() {
        for (int i = 0; i < n; i++) if (value(i) > 0) return false;
        return true;
    }

    /**
     * Builds one stake per non-zero line, in display order, with the amount as typed; the screen
     * sends it only when error() is empty.
     */
    List<BourgWarPacket.Stake> basket() {
        List<BourgWarPacket.Stake> out = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            long v = value(i);
            if (v > 0) out.add(new BourgWarPacket.Stake(opts.get(cur[i]).itemId(), v));
        }
        return out;
    }

    /** Hauteur totale de la zone du panier (lignes + ajout + total). */
    int height() { return n * LINE_H + (n < MAX_LINES ? 17 : 0) + 22; }

    /** Dessine le panier à ({@code x}, {@code y}) sur la largeur {@code w}.
     *  Rend les {@link EditBox} visibles selon les lignes présentes. */
    int render(GuiGraphics g, RegisterKit kit, int x, int y, int w, int mx, int my, float pt) {
        // Box visibility follows n on every frame, so deleted lines stop drawing, and
        // mouseClicked's i < n check stops them taking clicks.
        for (int i = 0; i < MAX_LINES; i++) if (boxes[i] != null) boxes[i].visible = i < n;
        if (opts.isEmpty()) {
            kit.ink(g, "Pas de coffre de guerre sur ce serveur.", x, y, 0xFF7A6650);
            return y + 12;
        }
        for (int i = 0; i < n; i++, y += LINE_H) {
            g.fill(x, y, x + w, y + LINE_H - 3, 0xFFFBF4E2);
            RegisterKit.frame(g, x, y, x + w, y + LINE_H - 3, over[i] ? 0xFFB0302A : 0xFFB8A27A);
            // Monnaie (clic droit : précédente). Largeur bornée à la moitié du panneau.
            int cw = Math.min(150, w / 2 - 10);
            // The currency button is drawn with no text; its icon and label are painted over it
            // just below.
            kit.button(g, x + 3, y + 2, cw, "", 0, A_CUR, i, "Changer la monnaie (clic droit : precedente).");
            ItemStack ic = icons[cur[i]];
            if (!ic.isEmpty()) { // sceau 11 px → item 16
                g.pose().pushPose();
                g.pose().translate(x + 5, y + 3, 0);
                g.pose().scale(0.6875f, 0.6875f, 1f);
                g.renderItem(ic, 0, 0);
                g.pose().popPose();
            }
            kit.ink(g, labels[cur[i]], x + 19, y + 5, 0xFF3B2A1A);
            // Montant : tout l'espace restant avant le ✕.
            EditBox b = boxes[i];
            b.setX(x + 3 + cw + 6);
            b.setY(y + 2);
            // The box fills the space between the currency button and the delete button, never
            // below 50; with w = 300, cw = 140 and the width is 300 - 140 - 35 = 125.
            b.setWidth(Math.max(50, w - cw - 6 - 3 - 4 - 22));
            b.render(g, mx, my, pt);
            kit.button(g, x + w - 21, y + 2, 18, DEL, 0, A_DEL, i, "Retirer cette ligne.");
            // Sous-ligne : les raccourcis de la pile de cette monnaie.
            int by = y + 17, bx = x + 3;
            bx += kit.button(g, bx, by, kit.buttonW(oneLabel[i]), oneLabel[i], 0, A_ONE, i, null) + 3;
            bx += kit.button(g, bx, by, kit.buttonW(tenLabel[i]), tenLabel[i], 0, A_TEN, i, null) + 3;
            // The max button gets style 2 when the line has no real cap, which is also when A_MAX
            // leaves the box alone.
            bx += kit.button(g, bx, by, kit.buttonW(MAX), MAX, capped && capOf(i) < MAX_AMOUNT ? 0 : 2, A_MAX, i,
                    "Le plafond de cette ligne.") + 6;
            kit.ink(g, capText[i], bx, by + 3, over[i] ? 0xFFB0302A : 0xFF7A6650);
        }
        if (n < MAX_LINES) {
            kit.button(g, x, y, kit.buttonW(ADD), ADD, 0, A_ADD, 0, "Jusqu'a " + MAX_LINES + " monnaies dans un panier.");
            y += 17;
        }
        kit.ink(g, totalMemo.cut(kit.font, total, w), x, y + 1, 0xFF3B2A1A);
        if (!error.isEmpty()) kit.ink(g, error, x, y + 11, 0xFFB0302A);
        // Returns the y just below the total and error rows; the final 22 matches the tail that
        // height() counts.
        return y + 22;
    }

    /** Applique un clic-action de la zone du panier. {@code true} si c'en était un. */
    boolean act(int action, int row, boolean shift, boolean right) {
        // Codes outside 201 to 206 belong to the host screen and are handed back to it.
        if (action < A_CUR || action > A_ADD) return false;
        switch (action) {
            case A_ADD -> {
                if (n < MAX_LINES && !opts.isEmpty()) {
                    // A new line defaults to the option at its own position, or to the last option
                    // if the list is shorter; for the third line that is option 2 when there are
                    // at least three options. Its box is cleared so it starts empty.
                    cur[n] = Math.min(opts.size() - 1, n); // n-ième monnaie, bornée à la liste
                    boxes[n].setValue("");
                    n++;
                }
            }
            case A_DEL -> {
                // Each later line's currency and text move up one slot, then the last line is
                // cleared and dropped; deleting row 0 of three moves rows 1 and 2 to 0 and 1.
                for (int j = row; j < n - 1; j++) { // ferme le trou
                    cur[j] = cur[j + 1];
                    boxes[j].setValue(boxes[j + 1].getValue());
                }
                if (n > 0) { boxes[n - 1].setValue(""); n--; }
            }
            case A_CUR -> {
                // A left click steps forward and a right click steps back, wrapping both ways;
                // floorMod turns index 0 minus 1 into the last option.
                if (!opts.isEmpty()) cur[row] = Math.floorMod(cur[row] + (right ? -1 : 1), opts.size());
            }
            // Adds one or ten stack steps; add() stops at MAX_AMOUNT and then clamps to the line's
            // cap.
            case A_ONE, A_TEN -> add(row, (long) stack(row) * (action == A_ONE ? 1 : 10));
            case A_MAX -> {
                long cap = capOf(row);
                // With no real cap the box is left as it is.
                if (cap < MAX_AMOUNT) boxes[row].setValue(Long.toString(cap));
            }
            default -> { return false; }
        }
        // Every handled action recomputes, because changing a currency does not pass through an
        // EditBox responder.
        recalc();
        return true;
    }

    private void add(int row, long qty) {
        long v = value(row), cap = capOf(row);
        // Compares against MAX_AMOUNT - qty instead of adding first, so v + qty is only computed
        // when it cannot overflow.
        long next = v > MAX_AMOUNT - qty ? MAX_AMOUNT : v + qty;
        boxes[row].setValue(Long.toString(Math.min(next, cap)));
    }

    // ── Entrées clavier/souris attribuées par l'écran hôte ───────────────────

    boolean mouseClicked(double mx, double my, int button) {
        boolean any = false;
        for (int i = 0; i < MAX_LINES; i++) {
            EditBox b = boxes[i];
            if (b == null) continue;
            // Each box's focus is set to whether it took this click, so a click outside every box
            // unfocuses them all.
            boolean on = i < n && b.mouseClicked(mx, my, button);
            b.setFocused(on);
            any |= on;
        }
        return any;
    }

    boolean focused() {
        for (EditBox b : boxes) if (b != null && b.isFocused()) return true;
        return false;
    }

    void unfocus() {
        for (EditBox b : boxes) if (b != null) b.setFocused(false);
    }

    boolean keyPressed(int key, int scan, int mods) {
        // Keys and characters go only to the first focused box.
        for (EditBox b : boxes) if (b != null && b.isFocused()) return b.keyPressed(key, scan, mods);
        return false;
    }

    boolean charTyped(char c, int mods) {
        for (EditBox b : boxes) if (b != null && b.isFocused()) return b.charTyped(c, mods);
        return false;
    }
}
