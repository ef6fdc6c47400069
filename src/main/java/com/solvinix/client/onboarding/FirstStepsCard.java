package com.solvinix.client.onboarding;

import com.solvinix.client.Ui;
import com.solvinix.client.theme.Themes;
import com.solvinix.client.theme.UiTheme;
import com.solvinix.gesture.GestureDefs;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/**
 * Carte « premiers pas » : une rangée de cases à cocher, le détail de chaque
 * case dans un tooltip au survol ; une fois la liste terminée, la carte propose
 * le choix d’une emote en récompense.
 *
 * <p>Mise en page : les cases occupent toujours <b>une rangée</b> (largeurs
 * ajustées au contenu, puis resserrées si la place manque) ; les libellés
 * se compressent jusqu’à ~8&nbsp;px avant de disparaître, et le détail
 * « comment cocher » vit dans un <b>tooltip au survol</b>.</p>
 */
public final class FirstStepsCard {
    private FirstStepsCard() {}

    /** Hauteur de la rangée de la carte, en pixels d’interface. */
    public static final int H = 22;
    public static final int GAP = 5;

    private static final int GOLD = 0xFFC9A227, TICK = 0xFF6FE36F;

    // Layout mis en cache : il ne dépend que de la largeur dispo, du nombre
    // de cases cochées, des cases visibles et du mode choix d’emote.
    private static int cachedW = -1, cachedDone = -1;
    private static String title = "";
    private static final String[] SHOWN = new String[FirstStepsClient.COUNT];
    private static final int[] BOX_X = new int[FirstStepsClient.COUNT], BOX_W = new int[FirstStepsClient.COUNT];
    private static final int[] BTN_X = new int[3];
    private static int btnW;
    // Clic et tooltip ne visent que la dernière rangée rendue
    // (Integer.MIN_VALUE = aucune rangée rendue).
    private static int rowY = Integer.MIN_VALUE;
    private static String[] btnLabels = new String[0];
    private static final List<List<Component>> TIPS = new ArrayList<>();

    static void invalidate() {
        cachedW = -1;
    }

    /** Dessine la carte ; renvoie sa hauteur (0 si rien à montrer). */
    public static int render(GuiGraphics g, Font font, int x, int y, int w, int mouseX, int mouseY) {
        rowY = Integer.MIN_VALUE; // rien de cliquable tant que la carte n’est pas rendue
        if (!FirstStepsClient.present) return 0;
        // Emote choice is shown only when rewarded and offers remain. Rewarded with no offers
        // hides the card.
        boolean choice = FirstStepsClient.rewarded && FirstStepsClient.offers.length > 0;
        if (FirstStepsClient.rewarded && !choice) return 0; // récompense déjà choisie
        UiTheme t = Themes.current();
        layout(font, x, w, choice);
        rowY = y;
        t.well(g, x, y, w, H);
        g.drawString(font, title, x + 6, y + 7, GOLD, false);
        if (choice) {
            for (int i = 0; i < btnLabels.length; i++)
                Ui.button(g, font, BTN_X[i], y + 4, btnW, 14, btnLabels[i],
                        i == 0 ? Ui.Kind.PRIMARY : Ui.Kind.SECONDARY, mouseX, mouseY);
            return H + GAP;
        }
        for (int i = 0; i < FirstStepsClient.COUNT; i++) {
            if (!shown(i)) continue;
            // Bit i of mask marks box i as ticked.
            boolean ticked = (FirstStepsClient.mask & (1 << i)) != 0;
            int bx = BOX_X[i], by = y + 6;
            UiTheme.rect(g, bx, by, 10, 10, ticked ? 0xFF2E6B3A : 0xFF0A0C10);
            UiTheme.frame(g, bx, by, bx + 10, by + 10, ticked ? TICK : t.tWellDim);
            if (ticked) g.drawString(font, "✔", bx + 2, by + 1, TICK, false);
            g.drawString(font, SHOWN[i], bx + 13, y + 7, ticked ? TICK : t.tWell, false);
        }
        return H + GAP; // une seule rangée
    }

    /** Case visible (bit correspondant de {@code visible}). */
    private static boolean shown(int i) {
        return (FirstStepsClient.visible & (1 << i)) != 0;
    }

    private static void layout(Font font, int x, int w, boolean choice) {
        // The cache key packs three values. For example, 3 boxes done, no emote choice and visible
        // 511 give 3 + 0 + 511000 = 511003. Choice mode adds 100.
        int done = FirstStepsClient.done() + (choice ? 100 : 0) + FirstStepsClient.visible * 1000;
        // On a cache hit only x is reapplied, because positions are stored relative to the card's
        // left edge.
        if (cachedW == w && cachedDone == done) { shift(x); return; }
        cachedW = w; cachedDone = done;

        title = choice ? "Premiers pas ✔  Choisis ton emote :"
                : "Premiers pas  " + FirstStepsClient.done() + "/" + FirstStepsClient.total();
        // 6 px of left padding, then the title, then a 10 px gap. The 6 subtracted from room is
        // the right margin.
        int x0 = 6 + font.width(title) + 10;
        int room = w - x0 - 6;
        if (choice) {
            int n = FirstStepsClient.offers.length;
            btnLabels = new String[n];
            // Room is split into n buttons with 4 px gaps, clamped to 40..120 px. For example,
            // room 300 and n 3 give (300 - 8) / 3 = 97.
            btnW = Math.max(40, Math.min(120, (room - 4 * (n - 1)) / Math.max(1, n)));
            for (int i = 0; i < n; i++) {
                GestureDefs.Def d = GestureDefs.get(FirstStepsClient.offers[i]);
                String name = d == null ? "?" : (d.glyph() + " " + d.name());
                // 8 px of the button is kept for padding around the label.
                btnLabels[i] = Ui.ellipsize(font, name, btnW - 8);
                REL_BTN[i] = x0 + i * (btnW + 4);
            }
        } else {
            // Largeur idéale par case puis compression uniforme (jamais sur
            // deux rangées) ; trop serrées, les cases perdent leur libellé
            // et ne gardent que la case — le tooltip porte toujours le détail.
            int[] need = new int[FirstStepsClient.COUNT];
            int sum = 0, longest = 0;
            for (int i = 0; i < FirstStepsClient.COUNT; i++) {
                if (!shown(i)) continue;
                // 16 px covers the 10 px box and the gap before the label (drawn at bx + 13), plus
                // 6 px after the label.
                need[i] = 16 + font.width(FirstStepsClient.LABELS[i]) + 6;
                sum += need[i];
                longest = Math.max(longest, need[i]);
            }
            int cap = longest;
            // Finds the largest cap in [12, longest] where the sum of min(need, cap) fits in room.
            // If even 12 does not fit, cap stays 12 and the row runs past room.
            if (sum > room) { // dichotomie : la plus grande cap qui tient
                int lo = 12, hi = longest;
                while (lo < hi) {
                    // Rounding mid up lets lo = mid make progress when hi = lo + 1.
                    int mid = (lo + hi + 1) / 2, tot = 0;
                    for (int i = 0; i < FirstStepsClient.COUNT; i++)
                        if (shown(i)) tot += Math.min(need[i], mid);
                    if (tot <= room) lo = mid; else hi = mid - 1;
                }
                cap = lo;
            }
            int cx = x0;
            // A tooltip is built for every box, hidden ones included, so TIPS index i stays box i.
            TIPS.clear();
            for (int i = 0; i < FirstStepsClient.COUNT; i++) {
                List<Component> tip = new ArrayList<>();
                tip.add(Component.literal(FirstStepsClient.TITLES[i])
                        .withStyle(s -> s.withColor(0xFFD24A)));
                for (String l : FirstStepsClient.HOWTO[i])
                    tip.add(Component.literal(l)
                            .withStyle(s -> s.withColor(0xAAB3C2)));
                TIPS.add(tip);
                if (!shown(i)) continue;
                int cell = Math.min(need[i], cap);
                REL_BOX[i] = cx;
                BOX_W[i] = cell;
                // The label needs at least 8 px beyond the 16 px box area; otherwise only the box
                // is drawn.
                SHOWN[i] = cell - 16 >= 8 ? Ui.ellipsize(font, FirstStepsClient.LABELS[i], cell - 16) : "";
                cx += cell;
            }
        }
        shift(x);
    }

    private static final int[] REL_BOX = new int[FirstStepsClient.COUNT], REL_BTN = new int[3];

    /** Décale les positions relatives au x courant (x peut changer, pas w). */
    private static void shift(int x) {
        for (int i = 0; i < REL_BOX.length; i++) BOX_X[i] = x + REL_BOX[i];
        for (int i = 0; i < REL_BTN.length; i++) BTN_X[i] = x + REL_BTN[i];
    }

    /** Clic sur la dernière rangée rendue ; vrai si consommé. */
    public static boolean mouseClicked(double mx, double my) {
        // Hit area is rowY..rowY + H inclusive, and only after a successful render.
        if (rowY == Integer.MIN_VALUE || my < rowY || my > rowY + H) return false;
        // Buttons are hit-tested on the same rectangle they are drawn with: top at y + 4, height
        // 14.
        if (FirstStepsClient.rewarded && FirstStepsClient.offers.length > 0)
            for (int i = 0; i < Math.min(btnLabels.length, FirstStepsClient.offers.length); i++)
                if (mx >= BTN_X[i] && mx <= BTN_X[i] + btnW && my >= rowY + 4 && my <= rowY + 18) {
                    // Button index i sends offers[i].
                    FirstStepsClient.chooseEmote(i);
                    return true;
                }
        return false;
    }

    /** Tooltip détaillé de la case survolée de la dernière rangée rendue. */
    public static void renderTooltip(GuiGraphics g, Font font, int mx, int my) {
        if (rowY == Integer.MIN_VALUE || my < rowY || my > rowY + H) return;
        // While rewarded, the row holds emote buttons or nothing, never boxes.
        if (FirstStepsClient.rewarded) return; // rangée d’emotes : pas de tooltip
        for (int i = 0; i < FirstStepsClient.COUNT && i < TIPS.size(); i++) {
            // The last 2 px of each cell are excluded, so the hover stays half-open and a little
            // narrower than the cell.
            if (!shown(i) || mx < BOX_X[i] || mx >= BOX_X[i] + BOX_W[i] - 2) continue;
            g.renderComponentTooltip(font, TIPS.get(i), mx, my);
            return;
        }
    }
}
