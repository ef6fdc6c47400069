/*
 * Draws the relations tab of the village register. The header holds four sub-tab buttons with
 * pending-count badges on Allies and Wars, plus a help button and a fold button, followed by a
 * two-question intro wrapped to the panel width. The body, scrolling and actions go to the allies
 * or war panel for the active sub-tab. The chosen sub-tab and the fold state are static, so later
 * instances reuse them. The diplomacy state is requested once after each enter or select, and the
 * wrapped intro is cached until the width, the sub-tab or the diplomacy revision changes.
 */
package com.solvinix.client.town;

import com.solvinix.client.ScrollBar;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;

/** Giao diện mang tính ngoại giao của sổ trưởng làng. */
final class RelationsTab {

    /**
     * Sub-tab indices, used to index SUBS, SUB_TIPS, INTRO and GUIDE, so those four arrays must
     * keep this order.
     */
    static final int SUB_FRIENDS = 0;
    static final int SUB_RIVALS = 1;
    static final int SUB_ALLIES = 2;
    static final int SUB_WARS = 3;
    /**
     * Action ids given to kit.button for the sub-tab and fold buttons; the help button uses action
     * 3 instead.
     */
    static final int A_SUB = 70;
    static final int A_FOLD = 71;

    private static final String[] SUBS = {"♥ Amis", "✦ Rivaux", "⛨ Allies", "⚔ Guerres"};
    private static final String[] SUB_TIPS = {
            "Les coeurs entre ton village et les autres, les delegations.",
            "Les rivalites pour rire : joutes, ferveur, Fanion.",
            "Les pactes d'entraide (defensifs) avec tes amis.",
            "La banniere de guerre, les declarations, les campagnes et les treves."};

    private static final String FOLD_OPEN = "\u25b2";
    private static final String FOLD_SHUT = "\u25bc";
    private static final String HELP = "\u2754";
    private static final int MAX_LINES = 6;

    /** Sous-onglet remembered for the session. */
    private static int lastSub;
    /**
     * Static, so folding the intro applies to every RelationsTab instance.
     */
    private static boolean folded;

    private final BourgRegisterScreen screen;
    final RelationsAllies allies;
    final RelationsWar war;

    /**
     * A new tab opens on the sub-tab last chosen through select.
     */
    int sub = lastSub;
    /**
     * Cleared by enter and select so the next header call sends one fresh state request.
     */
    private boolean asked;

    RelationsTab(BourgRegisterScreen screen) {
        this.screen = screen;
        allies = new RelationsAllies(screen);
        war = new RelationsWar(screen);
    }

    void enter() {
        asked = false;
    }

    void select(int i) {
        if (i < 0 || i >= SUBS.length) return;
        // Writes both the instance value and the static one that later instances start from.
        lastSub = sub = i;
        asked = false;
    }

    void toggleFold() {
        folded = !folded;
    }

    boolean drawn() {
        return sub == SUB_ALLIES || sub == SUB_WARS;
    }

    void invalidate() {
        // A width of -1 never matches a real width, so the next header call rewraps the intro.
        builtW = -1;
        allies.invalidate();
        war.invalidate();
    }

    ScrollBar bar() {
        // Friends and Rivals have no scroll bar and return null.
        return sub == SUB_ALLIES ? allies.rows.bar : sub == SUB_WARS ? war.rows.bar : null;
    }

    void scroll(double sy) {
        // On Friends and Rivals, scroll and act do nothing.
        if (sub == SUB_ALLIES) allies.rows.scroll(sy);
        else if (sub == SUB_WARS) war.rows.scroll(sy);
    }

    void act(int action, int arg) {
        if (sub == SUB_ALLIES) allies.act(action, arg);
        else if (sub == SUB_WARS) war.act(action, arg);
    }

    void render(GuiGraphics graphics, RegisterKit kit, int x, int y, int w, int h) {
        int top = header(graphics, kit, x, y, w);
        // Non-owners see only the header and this notice; header also skips the state request for
        // them.
        if (!screen.ownerView()) {
            kit.ink(graphics, "Les relations du village sont gerees par son proprietaire.", x + 4, top + 6, 0xFF7A6650);
            return;
        }
        // The panel gets whatever height lies below the header, from top to y + h.
        int ph = y + h - top;
        if (sub == SUB_ALLIES) allies.render(graphics, kit, x, top, w, ph);
        else war.render(graphics, kit, x, top, w, ph);
    }

    /** Vẽ sous-onglet và đoạn mở đầu ngắn. */
    int header(GuiGraphics graphics, RegisterKit kit, int x, int y, int w) {
        // The request goes out at most once until enter or select clears the flag.
        if (!asked) {
            asked = true;
            if (screen.ownerView()) DiplomacyClient.requestState(screen.bourgId());
        }
        int bx = x;
        for (int i = 0; i < SUBS.length; i++) {
            int bw = kit.buttonW(SUBS[i]);
            kit.button(graphics, bx, y, bw, SUBS[i], i == sub ? 1 : 0,
                    A_SUB, i, SUB_TIPS[i]);
            // The badge sits 5 px inside the right edge of its button.
            if (i == SUB_WARS || i == SUB_ALLIES) badge(graphics, kit, bx + bw - 5, y, i);
            bx += bw + 4;
        }
        int hw = kit.buttonW(HELP);
        // Pinned to the right edge; the argument is 1 plus the guide page, e.g. on Allies GUIDE[2]
        // = 11 gives 12.
        kit.button(graphics, x + w - hw, y, hw, HELP, 0, 3, 1 + guidePage(),
                "Le Guide de cette page : toutes les regles, une phrase chacune.");
        int fw = kit.buttonW(FOLD_OPEN);
        // Placed to the left of the help button with a 4 px gap.
        kit.button(graphics, x + w - hw - 4 - fw, y, fw, folded ? FOLD_SHUT : FOLD_OPEN, 0, A_FOLD, 0,
                folded ? "Montrer l'explication (a partir de quand, comment ca marche)." : "Replier l'explication.");
        int ey = y + 17;
        if (folded) return ey;
        // The cached lines are rebuilt only when width, sub-tab or DiplomacyClient.rev() differ
        // from the built values.
        if (builtW != w || builtSub != sub || builtRev != DiplomacyClient.rev()) wrap(kit.font, w);
        // Lines are 10 px apart, and the question label appears only on each answer's first line.
        // Every line is shifted by preW, so continuation lines line up under the answer text.
        for (int i = 0; i < nLines; i++, ey += 10) {
            if (!pre[i].isEmpty()) kit.ink(graphics, pre[i], x, ey, 0xFF7A3E1A);
            kit.ink(graphics, rest[i], x + preW[i], ey, 0xFF3B2A1A);
        }
        // A 1 px rule is drawn 2 px below the last line, and the returned value, 6 px below it, is
        // where the panel starts.
        graphics.fill(x, ey + 2, x + w, ey + 3, 0xFFB8A27A);
        return ey + 6;
    }

    /** Huy hiệu số yêu cầu đang chờ trên tab Allies và Guerres. */
    private void badge(GuiGraphics graphics, RegisterKit kit, int bx, int y, int i) {
        // Badges show only when screen.mine() holds and the pending count is positive.
        if (!screen.mine()) return;
        int n = i == SUB_ALLIES ? DiplomacyClient.pendingPacts() : DiplomacyClient.pendingWars();
        if (n <= 0) return;
        graphics.fill(bx, y - 3, bx + 8, y + 6, 0xFFB0302A);
        // Counts above 9 show as "+" so they fit the 8 px box.
        kit.ink(graphics, n > 9 ? "+" : String.valueOf(n), bx + 2, y - 2, 0xFFFFFFFF);
    }

    // ── explication en texte courant ──────────────────────────────────────

    private static final String Q1 = "A partir de quand ? ";
    /**
     * Each question label goes before the first wrapped line of its answer.
     */
    private static final String Q2 = "Comment ca marche ? ";

    /** Mở đầu của từng sous-onglet theo hai câu hỏi thực tế. */
    private static final String[][] INTRO = {
            {"Des la premiere visite, un don ou une lettre entre deux villages.",
                    "Les points font monter les coeurs (0 a 5). A 3 coeurs (Amis) : delegations, puis pactes."},
            {"Quand tu jettes le gant et que l'autre proprietaire accepte.",
                    "Des joutes pour rire, la ferveur monte en jouant. « Rivaux » (ferveur 3) ouvre la porte de la guerre."},
            {"3 coeurs (Amis) entre les deux proprietaires, 3 pactes au plus.",
                    "Pacte defensif : 24 vivres par jour, appel aux armes si l'un est attaque. Sceau tous les 30 jours."},
            {"Palier Village, 7 jours, Estime (250), 10 h de jeu, une rivalite « Rivaux » et la banniere levee.",
                    "Chaque guerre doit etre acceptee (refuser est gratuit). 2 batailles gagnees en 14 jours, "
                            + "{slots}. Rien n'est casse."}};

    /** Trang Guide tương ứng từng mục phụ. */
    private static final int[] GUIDE = {6, 7, 11, 12};

    /**
     * Parallel arrays of wrapped lines holding the label, the text and the label width, with only
     * the first nLines entries valid.
     */
    private final String[] pre = new String[MAX_LINES];
    private final String[] rest = new String[MAX_LINES];
    private final int[] preW = new int[MAX_LINES];
    private int nLines;
    private int builtW = -1, builtSub = -1, builtRev = -1;

    private void wrap(Font font, int w) {
        builtW = w;
        builtSub = sub;
        // The revision is stored because the {slots} text comes from DiplomacyClient and can
        // change with it.
        builtRev = DiplomacyClient.rev();
        nLines = 0;
        String[] parts = INTRO[sub];
        for (int p = 0; p < parts.length; p++) {
            String q = p == 0 ? Q1 : Q2;
            int qw = font.width(q);
            boolean first = true;
            // The wrap width is w minus the label width, but never below 60. For example, w = 120
            // with a 70 px label still wraps at 60.
            var lines = font.getSplitter().splitLines(parts[p]
                    .replace("{slots}", DiplomacyClient.slotShort()), Math.max(60, w - qw), Style.EMPTY);
            for (FormattedText ft : lines) {
                // At most MAX_LINES (6) lines are kept across both answers, and further lines are
                // not stored.
                if (nLines >= pre.length) return;
                pre[nLines] = first ? q : "";
                // Every line, including continuation lines, gets the label width, which produces
                // the hanging indent.
                preW[nLines] = qw;
                rest[nLines++] = ft.getString();
                first = false;
            }
        }
    }

    /** Trang Guide của mục phụ hiện tại. */
    int guidePage() {
        // Clamps sub into 0..3 before indexing GUIDE.
        return GUIDE[Math.max(0, Math.min(GUIDE.length - 1, sub))];
    }
}
