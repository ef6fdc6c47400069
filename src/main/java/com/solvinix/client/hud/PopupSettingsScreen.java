/*
 * Lets the player adjust Ranks popup notifications, whose position comes from a cycled list of
 * anchors and whose offsets, size and two opacities are set on sliders, while showing the popups
 * live in the game. Each change goes through set or cycleAnchor, which write the value to
 * RanksClientConfig quietly and raise the dirty flag. save writes the client config to disk only
 * when that flag is set. The screen draws no background, so dashed outlines around the rects
 * reported by Popups mark where the popups really land. configFilter hooks the NeoForge
 * configuration screen, where it swaps the anchor option for a button that opens this panel.
 */
package com.solvinix.client.hud;

import com.solvinix.client.Hud;
import com.solvinix.client.Ui;
import com.solvinix.config.RanksClientConfig;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.client.gui.ConfigurationScreen;
import net.neoforged.neoforge.common.ModConfigSpec;

import org.jetbrains.annotations.Nullable;

/**
 * Panneau « Notifications » : position (7 ancres), decalages x/y, taille, opacites — avec un apercu des popups a leur
 * position.
 */
public final class PopupSettingsScreen extends Screen {
    /**
     * Panel width and row, header and footer heights in GUI pixels; the height, hit tests and
     * slider geometry are all derived from them.
     */
    private static final int PW = 228;
    private static final int ROW = 15;
    private static final int HEAD = 26;
    private static final int FOOT = 22;
    private static final int ACCENT = 0xFFE8CF7A;

    private static final String[] ANCHOR_LABELS = { "Haut droite (auto)", "Haut droite", "Sous la minicarte",
            "Haut gauche", "Haut centre", "Bas droite", "Bas gauche" };
    private static final String[] LABELS = { "Position", "Decalage horizontal", "Decalage vertical", "Taille",
            "Opacite du fond", "Opacite du texte" };
    /**
     * Per-row slider bounds and step, indexed like LABELS. Index 0 is Position, which is cycled
     * rather than slid, so no slider path reads its entries.
     */
    private static final int[] MIN = { 0, -160, -100, 50, 20, 20 };
    private static final int[] MAX = { 0, 160, 200, 150, 100, 100 };
    private static final int[] STEP = { 0, 1, 1, 5, 5, 5 };

    @Nullable
    private final Screen parent;
    /**
     * Row index of the slider being dragged, or -1 when no drag is in progress; row 0 is never
     * stored here.
     */
    private int dragging = -1;
    /**
     * Set by every config write, so onClose and removed can both call save and the disk is written
     * only once.
     */
    private boolean dirty;
    private int ticks;
    /**
     * Cached display strings per row, rebuilt by refreshTexts after each change instead of on
     * every frame.
     */
    private final String[] valueText = new String[LABELS.length];

    public PopupSettingsScreen(@Nullable Screen parent) {
        super(Component.literal("Notifications"));
        this.parent = parent;
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    protected void init() {
        refreshTexts();
        Popups.preview(false);
    }

    @Override
    public void tick() {
        // Relance periodiquement l'apercu.
        if (++ticks % 60 == 0) {
            // At the usual 20 ticks per second, this restarts the preview about every three
            // seconds.
            Popups.preview(false);
        }
    }

    @Override
    public void onClose() {
        // Saving before leaving means a pending slider change is written even if the drag never
        // sent a release event.
        save();
        Popups.endPreview();
        if (minecraft != null) {
            minecraft.setScreen(parent);
        }
    }

    @Override
    public void removed() {
        // Also runs when another screen replaces this one; if onClose already saved, dirty is
        // false and nothing is written twice.
        save();
    }

    // ---- Geometrie ----

    private int ph() {
        // With six rows: 26 + 6 × 15 + 14 + 22 = 152 pixels, where the 14 holds the hint line.
        return HEAD + LABELS.length * ROW + 14 + FOOT;
    }

    private int left() {
        return (width - PW) / 2;
    }

    private int top() {
        // Placed a tenth of the height below centre but kept inside the screen. For height 240:
        // (240 − 152) / 2 + 24 = 68, under the cap 240 − 152 − 2 = 86.
        return Math.max(2, Math.min(height - ph() - 2, (height - ph()) / 2 + height / 10));
    }

    private int rowY(int i) {
        return top() + HEAD + i * ROW;
    }

    private int trackX0() {
        // The track runs from left + 104 to left + 184, so every slider is 80 pixels wide.
        return left() + 104;
    }

    private int trackX1() {
        return left() + PW - 44;
    }

    // ---- Valeurs ----

    private static int get(int row) {
        // Stored as percentages: a popupSize of 0.95 reads back as 95.
        return switch (row) {
            case 1 -> RanksClientConfig.toastOffsetX();
            case 2 -> RanksClientConfig.toastOffsetY();
            case 3 -> Math.round(RanksClientConfig.popupSize() * 100f);
            case 4 -> Math.round(RanksClientConfig.popupBgOpacity() * 100f);
            case 5 -> Math.round(RanksClientConfig.popupTextOpacity() * 100f);
            default -> 0;
        };
    }

    private void set(int row, int v) {
        // The value is clamped first, then snapped to the step. For example, size 97 gives
        // round(19.4) × 5 = 95; offsets use step 1 and are not rounded.
        v = Math.max(MIN[row], Math.min(MAX[row], v));
        if (STEP[row] > 1) {
            v = Math.round(v / (float) STEP[row]) * STEP[row];
        }
        ModConfigSpec.IntValue key = switch (row) {
            case 1 -> RanksClientConfig.TOAST_OFFSET_X;
            case 2 -> RanksClientConfig.TOAST_OFFSET_Y;
            case 3 -> RanksClientConfig.POPUP_SIZE;
            case 4 -> RanksClientConfig.POPUP_BG_OPACITY;
            default -> RanksClientConfig.POPUP_TEXT_OPACITY;
        };
        // The comparison uses the snapped value, so the many drag events that land on the current
        // value write nothing and leave dirty unset.
        if (get(row) == v) {
            return;
        }
        RanksClientConfig.setQuiet(key, v);
        dirty = true;
        refreshTexts();
    }

    private static int anchorIndex() {
        String a = RanksClientConfig.toastAnchor();
        // An anchor string not found in the list falls back to index 0. ANCHOR_LABELS is read with
        // the same index, so the two arrays must stay parallel.
        for (int i = 0; i < RanksClientConfig.TOAST_ANCHORS.length; i++) {
            if (RanksClientConfig.TOAST_ANCHORS[i].equals(a)) {
                return i;
            }
        }
        return 0;
    }

    private void cycleAnchor(int dir) {
        int n = RanksClientConfig.TOAST_ANCHORS.length;
        // The double modulo wraps in both directions. With n = 7, stepping back from 0 gives ((−1
        // % 7) + 7) % 7 = 6.
        RanksClientConfig.setQuiet(RanksClientConfig.TOAST_ANCHOR,
                RanksClientConfig.TOAST_ANCHORS[((anchorIndex() + dir) % n + n) % n]);
        dirty = true;
        refreshTexts();
        Popups.preview(false); // repositionne l'apercu sur le nouveau coin
    }

    private void reset() {
        RanksClientConfig.setQuiet(RanksClientConfig.TOAST_ANCHOR, "auto");
        RanksClientConfig.setQuiet(RanksClientConfig.TOAST_OFFSET_X, 0);
        RanksClientConfig.setQuiet(RanksClientConfig.TOAST_OFFSET_Y, 0);
        RanksClientConfig.setQuiet(RanksClientConfig.POPUP_SIZE, 100);
        RanksClientConfig.setQuiet(RanksClientConfig.POPUP_BG_OPACITY, 100);
        RanksClientConfig.setQuiet(RanksClientConfig.POPUP_TEXT_OPACITY, 100);
        dirty = true;
        // Unlike single edits, a reset is saved at once.
        save();
        refreshTexts();
        Popups.preview(false);
    }

    private void save() {
        if (!dirty) {
            return;
        }
        dirty = false;
        RanksClientConfig.saveClient();
    }

    private void refreshTexts() {
        valueText[0] = ANCHOR_LABELS[anchorIndex()];
        for (int i = 1; i < LABELS.length; i++) {
            int v = get(i);
            // Offsets get an explicit plus sign: 12 → "+12 px", −5 → "-5 px", 0 → "0 px". Rows 3
            // to 5 show percentages such as "95 %".
            valueText[i] = i <= 2 ? (v > 0 ? "+" : "") + v + " px" : v + " %";
        }
    }

    // ---- Rendu ----

    @Override
    public void renderBackground(GuiGraphics g, int mx, int my, float pt) {
        // Ni flou ni voile : la scene reste nette pour juger l'apercu a sa vraie place.
    }

    @Override
    public void render(GuiGraphics g, int mx, int my, float pt) {
        super.render(g, mx, my, pt);
        Minecraft mc = Minecraft.getInstance();

        // Ou vont les popups en jeu (bordure pointillee sur les rects reels).
        outline(g, Popups.lastRect(2));
        // outline skips a null rect, so nothing is drawn when Popups has no rect to report.
        outline(g, Popups.lastRect(0));

        int x = left();
        int y = top();
        int h = ph();
        g.fill(x, y, x + PW, y + h, Hud.PLATE_DARK);
        Hud.frame(g, x, y, x + PW, y + h, Hud.STEEL_DARK);
        g.fill(x, y, x + PW, y + 2, ACCENT);

        g.drawString(font, "✦ Notifications", x + 8, y + 7, Hud.TEXT_WHITE, false);
        g.drawString(font, Ui.ellipsize(font, "Position, taille et opacite des popups Ranks", PW - 16), x + 8, y + 17, Hud.TEXT_DARK, false);

        for (int i = 0; i < LABELS.length; i++) {
            int ry = rowY(i);
            // The row's hit box stops one pixel short of the next row, the same box that
            // mouseClicked and mouseScrolled test.
            boolean hov = mx >= x + 4 && mx < x + PW - 4 && my >= ry && my < ry + ROW - 1;
            if (hov || dragging == i) {
                g.fill(x + 4, ry, x + PW - 4, ry + ROW - 1, 0x22FFFFFF);
            }
            g.drawString(font, LABELS[i], x + 8, ry + 3, Hud.TEXT_GRAY, false);

            if (i == 0) {
                int x0 = trackX0();
                int x1 = x + PW - 8;
                // The row is split at the midpoint between the arrows, the same split mouseClicked
                // uses to choose the cycle direction.
                g.drawString(font, "◀", x0, ry + 3, hov && mx < (x0 + x1) / 2 ? ACCENT : Hud.TEXT_DARK, false);
                g.drawString(font, "▶", x1 - font.width("▶"), ry + 3, hov && mx >= (x0 + x1) / 2 ? ACCENT : Hud.TEXT_DARK, false);
                String v = valueText[0];
                g.drawString(font, v, (x0 + x1 - font.width(v)) / 2, ry + 3, Hud.TEXT_WHITE, false);
            } else {
                int t0 = trackX0();
                int t1 = trackX1();
                int cy = ry + 6;
                g.fill(t0, cy, t1, cy + 2, Hud.BAR_BG);
                // Repere de la valeur par defaut (offset 0, taille/opacite 100 %).
                int def = i <= 2 ? 0 : 100;
                // The marker shows where the default value falls on the track. For horizontal
                // offset, (0 + 160) / 320 of 80 pixels puts it at t0 + 40; for vertical offset,
                // 100 / 300 × 80 rounds to t0 + 27.
                int dx = t0 + Math.round((t1 - t0) * (float) (def - MIN[i]) / (MAX[i] - MIN[i]));
                g.fill(dx, cy - 2, dx + 1, cy + 4, Hud.STEEL_DARK);
                int v = get(i);
                int hx = t0 + Math.round((t1 - t0) * (float) (v - MIN[i]) / (MAX[i] - MIN[i]));
                g.fill(t0, cy, hx, cy + 2, Hud.darken(ACCENT, 0.35f));
                g.fill(hx - 2, cy - 3, hx + 3, cy + 5, hov || dragging == i ? ACCENT : Hud.TEXT_GRAY);
                g.drawString(font, valueText[i], x + PW - 8 - font.width(valueText[i]), ry + 3, Hud.TEXT_WHITE, false);
            }
        }

        // Indice + boutons.
        int hy = rowY(LABELS.length) + 2;
        // The hint has three cases: no player means no world to preview in, and otherwise the text
        // depends on whether MinimapArea reports a map.
        String hint = mc.player == null
                ? "Apercu en jeu seulement (ouvre ce menu dans un monde)"
                : MinimapArea.mapPresent()
                        ? "Toujours par-dessus la minicarte " + MinimapArea.source()
                                + " (« Sous la minicarte » pour l'eviter)"
                        : "Toujours dessinees par-dessus la minicarte";
        g.drawString(font, Ui.ellipsize(font, hint, PW - 16), x + 8, hy, Hud.TEXT_DARK, false);

        // The three 68-pixel buttons sit at x + 8, x + 80 and x + 152. mouseClicked repeats this
        // arithmetic, so both places must change together.
        int by = y + h - FOOT + 2;
        int bw = 68;
        Ui.button(g, font, x + 8, by, bw, 16, "Apercu",
                mc.player == null ? Ui.Kind.DISABLED : Ui.Kind.PRIMARY, mx, my);
        Ui.button(g, font, x + 12 + bw, by, bw, 16, "Reinitialiser", Ui.Kind.SECONDARY, mx, my);
        Ui.button(g, font, x + 16 + 2 * bw, by, bw, 16, "Terminer", Ui.Kind.SECONDARY, mx, my);
    }

    private static void outline(GuiGraphics g, int[] r) {
        if (r == null) {
            return;
        }
        // r holds left, top, right and bottom. The outline is pushed 2 pixels outward and drawn as
        // dashes 2 pixels long every 4 pixels, with Math.min cutting the last dash at the corner.
        int x0 = r[0] - 2;
        int y0 = r[1] - 2;
        int x1 = r[2] + 2;
        int y1 = r[3] + 2;
        for (int x = x0; x < x1; x += 4) {
            g.fill(x, y0, Math.min(x1, x + 2), y0 + 1, ACCENT);
            g.fill(x, y1 - 1, Math.min(x1, x + 2), y1, ACCENT);
        }
        for (int y = y0; y < y1; y += 4) {
            g.fill(x0, y, x0 + 1, Math.min(y1, y + 2), ACCENT);
            g.fill(x1 - 1, y, x1, Math.min(y1, y + 2), ACCENT);
        }
    }

    // ---- Interaction ----

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        if (button != 0) {
            return super.mouseClicked(mx, my, button);
        }
        int x = left();
        int y = top();
        int h = ph();
        int by = y + h - FOOT + 2;
        int bw = 68;
        // The bounds here are inclusive, so a click on the 16-pixel button's bottom or right edge
        // still counts.
        if (my >= by && my <= by + 16) {
            if (mx >= x + 8 && mx <= x + 8 + bw) {
                Popups.preview(true);
                return true;
            }
            if (mx >= x + 12 + bw && mx <= x + 12 + 2 * bw) {
                reset();
                return true;
            }
            if (mx >= x + 16 + 2 * bw && mx <= x + 16 + 3 * bw) {
                onClose();
                return true;
            }
        }
        for (int i = 0; i < LABELS.length; i++) {
            int ry = rowY(i);
            if (my < ry || my >= ry + ROW - 1 || mx < x + 4 || mx >= x + PW - 4) {
                continue;
            }
            if (i == 0) {
                cycleAnchor(mx < (trackX0() + (x + PW - 8)) / 2.0 ? -1 : 1);
            } else if (mx >= trackX0() - 4 && mx <= trackX1() + 4) {
                dragging = i;
                drag(mx);
            }
            return true;
        }
        return super.mouseClicked(mx, my, button);
    }

    @Override
    public boolean mouseDragged(double mx, double my, int button, double dx, double dy) {
        // The check is > 0 rather than >= 0 because -1 means idle and row 0 is never dragged.
        if (dragging > 0) {
            drag(mx);
            return true;
        }
        return super.mouseDragged(mx, my, button, dx, dy);
    }

    @Override
    public boolean mouseReleased(double mx, double my, int button) {
        if (dragging > 0) {
            dragging = -1;
            // A drag is saved once, on release, rather than on every movement.
            save();
            Popups.preview(false);
            return true;
        }
        return super.mouseReleased(mx, my, button);
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double sx, double sy) {
        int x = left();
        for (int i = 1; i < LABELS.length; i++) {
            int ry = rowY(i);
            if (my >= ry && my < ry + ROW - 1 && mx >= x + 4 && mx < x + PW - 4 && sy != 0) {
                set(i, get(i) + (sy > 0 ? 1 : -1) * Math.max(1, STEP[i]));
                save();
                return true;
            }
        }
        return super.mouseScrolled(mx, my, sx, sy);
    }

    private void drag(double mx) {
        int t0 = trackX0();
        int t1 = trackX1();
        // The track is always 80 pixels wide, so the division is never by zero. For opacity, a
        // pointer at t0 + 20 gives f = 0.25, so 20 + 0.25 × 80 = 40; for horizontal offset, the
        // same point gives −80.
        float f = (float) Math.max(0, Math.min(1, (mx - t0) / (t1 - t0)));
        set(dragging, Math.round(MIN[dragging] + f * (MAX[dragging] - MIN[dragging])));
    }

    /** Remplace l'option d'ancre par un bouton vers ce panneau et masque les autres options de popup. */
    @Nullable
    public static ConfigurationScreen.ConfigurationSectionScreen.Element configFilter(
            ConfigurationScreen.ConfigurationSectionScreen.Context ctx, String key,
            @Nullable ConfigurationScreen.ConfigurationSectionScreen.Element orig) {
        // Elements of any other mod's spec pass through untouched.
        if (ctx == null || ctx.modSpec() != RanksClientConfig.SPEC) {
            return orig;
        }
        return switch (key) {
            case "toastAnchor" -> {
                Button b = Button
                        .builder(Component.literal("Regler..."), btn -> {
                            Minecraft mc = Minecraft.getInstance();
                            // The configuration screen becomes the parent, so Terminer returns to
                            // it.
                            mc.setScreen(new PopupSettingsScreen(mc.screen));
                        })
                        .width(120).build();
                yield new ConfigurationScreen.ConfigurationSectionScreen.Element(
                        Component.literal("Notifications"),
                        Component.literal(
                                "Position, taille et opacite des popups Ranks, avec un apercu"),
                        b, false);
            }
            // The five value options return null instead of their original element, which leaves
            // this panel as the only place to edit them.
            case "toastOffsetX", "toastOffsetY", "popupSize", "popupBackgroundOpacity", "popupTextOpacity" -> null;
            default -> orig;
        };
    }
}
