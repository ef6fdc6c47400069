package com.solvinix.client.gesture;

import com.mojang.blaze3d.platform.InputConstants;
import com.solvinix.gesture.GestureDefs;
import com.solvinix.gesture.SeatEntity;

import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

/**
 * Contextual duo-gesture menu anchored next to a target player's nameplate.
 * A header shows the player's head, name and distance; below it one row per
 * available duo gesture plus an "all gestures" row that opens the full radial.
 * The menu unfolds over 110ms with staggered rows, rows can be picked with the
 * number keys or the mouse, and a confirmation flash precedes closing.
 *
 * <p>The anchor is the projection of a point 0.6 above the target's head; if
 * the projection fails the menu falls back to near the center of the screen.
 */
public final class GestureContextMenu extends Screen {

    private static final ResourceLocation ATLAS =
            ResourceLocation.fromNamespaceAndPath("ranks", "textures/misc/nameplate.png");

    // ── design constants ──────────────────────────────────────────────────
    private static final int W = 136;
    private static final int HEAD = 16;
    private static final int ROW = 14;
    private static final int UNFOLD_MS = 110;
    private static final int FLASH_MS = 150;

    // Fixed row order.
    private static final String[] IDS =
            {"highfive", "check", "calin", "poignee_main", "pfc", "valse"};
    /**
     * Seven keycap labels cover at most six gesture rows; only the first rows entries are ever
     * read.
     */
    private static final String[] NUMS = {"1", "2", "3", "4", "5", "6", "7"};

    private final AbstractClientPlayer target;
    private final String name;
    private final String dist;
    private final String[] glyph;
    private final String[] label;
    private final String[] reason; // why a row is disabled, shown as tooltip
    private final String[] ids;
    private final int[] col;
    private final boolean[] enabled;
    /**
     * Count of filled rows. The per-row arrays are sized to IDS.length but only indexes below rows
     * are valid.
     */
    private int rows;

    private int x;
    private int y;
    private int h;
    private int hovered = -1;
    private int flashRow = -1;
    private int nameW;
    private int distW;
    private long openMs; // set on the first init only
    private long flashMs;
    private boolean placed;

    /** Opens the menu on a player. No-op without a target or when a foreign screen is open. */
    static void open(AbstractClientPlayer target) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || target == null) return;
        // Only replaces no screen or a gesture screen, so a chat or inventory screen is never
        // closed by this.
        if (mc.screen != null && !GestureRadialScreen.ours(mc.screen)) return;
        mc.setScreen(new GestureContextMenu(target));
    }

    private GestureContextMenu(AbstractClientPlayer target) {
        super(Component.literal("Gestes"));
        this.target = target;
        LocalPlayer self = Minecraft.getInstance().player;
        this.name = target.getGameProfile().getName();
        // Locale.ROOT guarantees a '.' separator, which is then swapped for a comma, e.g. 3.456
        // becomes "3,5 m".
        this.dist = String.format(Locale.ROOT, "%.1f m", self.distanceTo(target))
                .replace('.', ',');
        int n = IDS.length;
        this.glyph = new String[n];
        this.label = new String[n];
        this.reason = new String[n];
        this.ids = new String[n];
        this.col = new int[n];
        this.enabled = new boolean[n];

        boolean seated = self.getVehicle() instanceof SeatEntity;
        boolean vehicle = self.isPassenger() && !seated;
        for (String id : IDS) {
            var d = GestureDefs.get(id);
            // Skipped ids shift later gestures up, so row indexes differ from IDS indexes; ids[]
            // maps each row back to its gesture.
            if (d == null) continue; // unknown ids get no row
            glyph[rows] = d.glyph();
            label[rows] = d.name();
            col[rows] = 0xFF000000 | d.color();
            // A locked or currently unplayable gesture is shown disabled, with its reason.
            GestureRadialScreen.Item probe = new GestureRadialScreen.Item("", "", "", 0, d.id());
            // When lockIfNeeded reports a lock, the reason is read from the probe's hint;
            // otherwise playReason gives the reason, or null if the gesture can be played.
            String why = GestureRadialScreen.lockIfNeeded(probe, d.id())
                    ? probe.hint : GestureRadialScreen.playReason(d, false, target, seated, vehicle);
            enabled[rows] = why == null;
            reason[rows] = why == null ? "" : "\u2718 " + why;
            ids[rows++] = id;
        }
    }

    @Override
    protected void init() {
        super.init();
        // Kept across re-inits such as window resizes, so the unfold animation does not restart.
        if (openMs == 0) openMs = GestureUi.ms();
        nameW = font.width(name);
        // The measured width includes the trailing spacing: subtract 1.
        distW = font.width(dist) - 1;
        for (int i = 0; i < rows; i++) label[i] = GestureUi.ellipsize(font, label[i], W - 32);
        // Frame, header, gesture rows, the "all" row, then frame again; with 6 rows this is
        // 2+16+84+14+2 = 118.
        h = 2 + HEAD + ROW * rows + ROW + 2;
        // Forces place() to run again on the next render with the new screen size.
        placed = false;
    }

    /** Anchors the menu next to the projected point above the target's head. */
    private void place(float partial) {
        Vec3 p = target.getPosition(partial);
        float ax;
        float ay;
        if (GestureHud.project(p.x, p.y + target.getBbHeight() + 0.6, p.z)) {
            ax = GestureHud.projX;
            ay = GestureHud.projY;
        } else {
            ax = width / 2f + 20f;
            ay = height / 2f - 30f;
        }
        // Sits 14px to the right of the anchor and keeps an 8px margin from both edges; on a
        // screen narrower than W+16 the left margin wins.
        x = Math.max(8, Math.min(width - 8 - W, Math.round(ax) + 14));
        // Top sits 9px above the anchor, with a 26px margin kept at the bottom.
        y = Math.max(8, Math.min(Math.round(ay) - 9, height - 26 - h));
        placed = true;
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partial) {
        // no dimming
    }

    @Override
    public void removed() {
        super.removed();
        GestureKeys.latch();
    }

    @Override
    public void tick() {
        Minecraft mc = Minecraft.getInstance();
        // Close when the player is gone or dead, or the target is removed or too far.
        if (mc.player == null || !mc.player.isAlive() || target.isRemoved()
                || mc.player.distanceTo(target) > 4.5) {
            onClose();
            return;
        }
        // Checked per tick, so the flash lasts at least FLASH_MS and ends on the next tick after
        // that.
        if (flashRow >= 0 && GestureUi.ms() - flashMs >= FLASH_MS) collapse();
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // 1..9 → rows; the key right after the last row → all gestures
        if (keyCode >= InputConstants.KEY_1 && keyCode <= InputConstants.KEY_9) {
            // KEY_1..KEY_9 are consecutive key codes. With 6 rows, key 7 opens "all"; higher
            // digits are consumed and ignored.
            int i = keyCode - InputConstants.KEY_1;
            if (i < rows) pick(i);
            else if (i == rows) allGestures();
            return true;
        }
        if (GestureKeys.matchesKey(keyCode, scanCode)) {
            allGestures();
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        if (button == 0) {
            // The header (-2) is neither a row nor outside, so a click there only gets consumed.
            int r = rowAt(mx, my);
            if (r >= 0 && r < rows) pick(r);
            else if (r == rows) allGestures();
            else if (r == -1) onClose();
            return true;
        }
        if (button == 1) {
            onClose();
            return true;
        }
        return super.mouseClicked(mx, my, button);
    }

    /** Row index, {@code rows} = "all", {@code -2} = header, {@code -1} = outside. */
    private int rowAt(double mx, double my) {
        // Before the first render there is no position yet, so every point counts as outside.
        if (!placed || mx < x || mx >= x + W || my < y || my >= y + h) return -1;
        // E.g. my = y + 38 gives (38 - 18) / 14 = 1.43, so row 1.
        int r = (int) Math.floor((my - y - 2 - HEAD) / ROW);
        // Capping at rows sends the bottom frame padding to the "all" row.
        return r < 0 ? -2 : Math.min(r, rows);
    }

    private void pick(int i) {
        // Ignored while flashing, so only one duo request is sent per menu.
        if (flashRow >= 0) return;
        if (!enabled[i]) {
            hovered = i; // shows the tooltip with the exact reason
            return;
        }
        flashRow = i;
        flashMs = GestureUi.ms();
        GestureClient.requestDuo(ids[i], target.getUUID());
        GestureUi.tickSound();
    }

    /** After the confirmation flash: closes and launches a chip from the picked row. */
    private void collapse() {
        // Cleared before closing so tick() cannot collapse a second time.
        int i = flashRow;
        flashRow = -1;
        onClose();
        // Reads the menu position after onClose; the fields still hold the last placement.
        GestureHud.chipFrom("✔ " + label[i] + " · " + name,
                "", 0xFF7FE0A0, 1200, x, y + 2 + HEAD + i * ROW + 3);
    }

    private void allGestures() {
        GestureRadialScreen.open(false);
    }

    // ── render ────────────────────────────────────────────────────────────

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partial) {
        super.render(g, mouseX, mouseY, partial);
        // Placed lazily because the projection needs the partial tick and the screen size from
        // init.
        if (!placed) place(partial);
        long now = GestureUi.ms();
        // Goes from 0 to 1 over UNFOLD_MS after opening.
        float unfold = GestureUi.clamp01((now - openMs) / (float) UNFOLD_MS);
        // Hover is frozen during the confirmation flash.
        if (flashRow < 0) {
            int r = rowAt(mouseX, mouseY);
            // Header and outside both count as no hover; the tick sound plays only on entering a
            // row.
            int nh = r >= 0 ? r : -1;
            if (nh != hovered && nh >= 0) GestureUi.tickSound();
            hovered = nh;
        }

        int vis = Math.round(h * unfold);
        // Nothing is drawn until more than the top 2px would show.
        if (vis <= 2) return;
        // The menu unfolds in height; rows fade in one after another.
        g.enableScissor(x, y, x + W, y + vis);
        // dark border, frame, body
        g.fill(x, y, x + W, y + h, 0xFF07080B);
        g.fill(x + 1, y + 1, x + W - 1, y + h - 1, 0xFF8E5F1A);
        g.fill(x + 2, y + 2, x + W - 2, y + h - 2, 0xFF2E211A);

        drawHeader(g);
        // Rows + "all": staggered fade-in while unfolding.
        for (int i = 0; i <= rows; i++) {
            // Row i reaches full alpha at unfold = (1.2 + 0.18i) / 5.5, so row 0 at about 0.22 and
            // row 6 at about 0.41.
            float a = unfold < 1f ? GestureUi.clamp01(unfold * 5.5f - i * 0.18f - 0.2f) : 1f;
            if (a < 1f) GestureUi.beginAlpha(g, a);
            if (i < rows) drawRow(g, i, now);
            else drawAll(g);
            if (a < 1f) GestureUi.endAlpha(g);
        }
        g.disableScissor(); // the tooltip may extend beyond the menu

        if (hovered >= 0 && hovered < rows && !enabled[hovered]) drawTooltip(g, hovered);
    }

    /** Head + name + distance strip. */
    private void drawHeader(GuiGraphics g) {
        int hx0 = x + 2; // inside the frame
        int hy0 = y + 2;
        int hx1 = x + W - 2;
        int hy1 = y + 2 + HEAD;
        g.fill(hx0, hy0, hx1, hy1, 0xFF07080B);
        g.fill(hx0 + 1, hy0 + 1, hx1 - 1, hy1 - 1, 0xFFE2B23A);
        // Nameplate atlas slice (tex 0,32 · 64×24) stretched across the header.
        g.blit(ATLAS, hx0 + 2, hy0 + 2, hx1 - hx0 - 4, hy1 - hy0 - 4,
                0f, 32f, 64, 24, 128, 64);
        // single inset line along the top
        g.fill(hx0 + 2, hy0 + 2, hx1 - 2, hy0 + 3, 0xFF3D4553);
        GestureUi.face(g, target.getUUID(), hx0 + 4, hy0 + 4, 8);
        // name clipped against the space left of the distance, if too long
        int maxName = (hx1 - 4 - distW - 6) - (hx0 + 15);
        if (nameW > maxName) g.enableScissor(hx0 + 15, hy0, hx0 + 15 + maxName, hy1);
        g.drawString(font, name, hx0 + 15, hy0 + 4, 0xFFFFFFFF, false);
        if (nameW > maxName) g.disableScissor();
        g.drawString(font, dist, hx1 - 4 - distW, hy0 + 4, 0xFFE0D4C0, false);
    }

    private void drawRow(GuiGraphics g, int i, long now) {
        int yy = y + 2 + HEAD + i * ROW;
        boolean flash = i == flashRow;
        // hover/flash: fill + 1px accent bar
        if (flash || i == hovered) {
            g.fill(x + 2, yy, x + W - 2, yy + ROW, flash ? 0xFF3C6A4E : 0xFF5F4B2E);
            g.fill(x + 2, yy, x + 3, yy + ROW, flash ? 0xFF7FE0A0 : 0xFFF2C96A);
        }
        GestureUi.keycap(g, font, x + 6, yy + 2, NUMS[i], flash, true);
        GestureUi.glyph(g, font, glyph[i], x + 21.5f, yy + 7, 1,
                enabled[i] ? col[i] : 0xFF8C7E6A);
        g.drawString(font, label[i], x + 28, yy + 3,
                enabled[i] ? 0xFFF4ECD8 : 0xFF8C7E6A, false);
    }

    private void drawAll(GuiGraphics g) {
        int yy = y + 2 + HEAD + rows * ROW;
        if (hovered == rows) {
            g.fill(x + 2, yy, x + W - 2, yy + ROW, 0xFF5F4B2E);
            g.fill(x + 2, yy, x + 3, yy + ROW, 0xFFF2C96A);
        }
        g.fill(x + 4, yy, x + W - 4, yy + 1, 0xFF1C1410); // hairline separator
        g.drawString(font, "Tous les gestes ›", x + 8, yy + 4,
                hovered == rows ? 0xFFF4ECD8 : 0xFFE0D4C0, false);
        // pending invite counter
        int n = GestureClient.inviteCount();
        if (n > 0) {
            // The badge shows 4 for any count of 4 or more.
            String b = n == 1 ? "✉ 1" : n == 2 ? "✉ 2" : n == 3 ? "✉ 3" : "✉ 4";
            int bw = font.width(b) - 1;
            int bx = x + W - 8 - bw;
            GestureUi.plate(g, bx - 3, yy + 1, bx + bw + 3, yy + ROW, 0xFF7FE0A0);
            g.drawString(font, b, bx, yy + 4, 0xFF7FE0A0, false);
        }
    }

    /** Reason a row is disabled, drawn beside the menu. */
    private void drawTooltip(GuiGraphics g, int i) {
        // Same trailing-spacing correction as distW.
        int w = font.width(reason[i]) - 1;
        int ty = y + 2 + HEAD + i * ROW;
        int tx = x + W + 3;
        // Shown on the right of the menu unless it would pass within 2px of the screen edge.
        if (tx + w + 8 > width - 2) tx = x - 3 - w - 8; // flip to the left edge
        g.fill(tx, ty, tx + w + 8, ty + 13, 0xFF07080B);
        g.fill(tx + 1, ty + 1, tx + w + 7, ty + 12, 0xFF100010);
        g.fill(tx + 1, ty + 1, tx + w + 7, ty + 2, 0xFF5A4636);
        g.drawString(font, reason[i], tx + 4, ty + 3, 0xFFE0D4C0, false);
    }
}
