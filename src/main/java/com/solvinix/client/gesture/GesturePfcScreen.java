/*
 * Shows a three-sector rock-paper-scissors wheel for the match state returned by
 * GestureClient.pfc() and sends the player's sign through pick(). Keys 1–3 or a left click on a
 * sector reach pick(), which forwards only the first sign of a match; a right click or the gesture
 * key closes the screen. Each frame, render resolves the hovered sector, eases the per-sector
 * highlight values, then draws the wheel, the glyphs and the text plates inside a scale-and-fade
 * open animation. tick closes the screen once the match state is gone or its deadline is 30 ticks
 * past. The score, status and footer texts are cached and rebuilt only when the match id or the
 * status key changes.
 */
package com.solvinix.client.gesture;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.solvinix.api.fx.RanksPopups;
import com.solvinix.client.hud.Popups;
import com.solvinix.gesture.GestureDefs;
import com.solvinix.network.GesturePromptPacket;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.network.chat.Component;

import org.joml.Matrix4f;
import org.lwjgl.glfw.GLFW;

/**
 * Wheel 3 cases (pierre-feuille-ciseaux).
 */
public final class GesturePfcScreen extends Screen {

    /**
     * Radii in GUI pixels from the centre: sectors span R_IN to R_OUT, and the hub disc of radius
     * R_HUB is also the hover dead zone. Glyphs and digits sit on their own circles; OPEN_MS and
     * HOVER_MS are animation lengths in milliseconds.
     */
    private static final int R_OUT = 64;
    private static final int R_IN = 27;
    private static final int R_HUB = 23;
    private static final int GLYPH_R = 49;
    private static final int NUM_R = 33;
    private static final int OPEN_MS = 120;
    private static final int HOVER_MS = 80;
    /** 360° / 3 cases. */
    private static final double SPAN = Math.PI * 2 / 3;

    /**
     * Wheel centre, recomputed by init so it follows window resizes.
     */
    private int cx;
    private int cy;

    /** Ouvre le wheel, ou affiche un popup si un autre écran est déjà ouvert. */
    static void openAuto() {
        Minecraft mc = Minecraft.getInstance();
        // Does nothing without a player or when this wheel is already the current screen.
        if (mc.player == null || mc.screen instanceof GesturePfcScreen) return;
        // A foreign screen is never replaced; a popup naming the gesture key is shown instead.
        if (mc.screen != null && !GestureRadialScreen.ours(mc.screen)) {
            Popups.morph("gesture-pfc", null,
                    RanksPopups.glyphIcon("✊", 0x9FE07A),
                    Component.literal("Pierre-feuille-ciseaux"),
                    Component.literal("[" + GestureKeys.keyName() + "] choisir ton signe"),
                    0x9FE07A, 70, 0);
            return;
        }
        mc.setScreen(new GesturePfcScreen());
    }

    /** Ouvre le wheel si aucun autre écran n'est ouvert. */
    static void open() {
        Minecraft mc = Minecraft.getInstance();
        // Same guard as openAuto, but it returns silently instead of showing a popup.
        if (mc.player == null || (mc.screen != null && !GestureRadialScreen.ours(mc.screen))) return;
        mc.setScreen(new GesturePfcScreen());
    }

    /**
     * hovered is a sector index 0..2 or -1. windowId is the matchId the plates were last built
     * for. statusKey caches the state the status text was built from, and hoverT holds per-sector
     * highlight progress in 0..1.
     */
    private int hovered = -1;
    private int windowId;
    private int statusKey = -1;
    private final float[] hoverT = new float[3];
    private long openMs;
    private long lastFrameMs;
    private final GestureUi.Rich score = new GestureUi.Rich();
    private final GestureUi.Rich status = new GestureUi.Rich();
    private final GestureUi.Rich footer = new GestureUi.Rich();
    /**
     * Indexed by sign 1..3, as in GestureDefs.PFC_NAMES; slot 0 is unused.
     */
    private final int[] labelW = new int[4];

    private GesturePfcScreen() {
        super(Component.literal("Pierre-feuille-ciseaux"));
    }

    @Override
    protected void init() {
        super.init();
        cx = width / 2;
        cy = height / 2;
        // init runs again on resize, so openMs is set only once and the open animation does not
        // restart.
        if (openMs == 0) openMs = GestureUi.ms();
        for (int s = 1; s <= 3; s++) labelW[s] = font.width(GestureDefs.PFC_NAMES[s]) - 1;
        // Makes drawPlates rebuild its cached texts on the next frame for any nonzero matchId.
        windowId = 0;
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partial) {
        // The dim overlay fades in over 100 ms up to the 0x59 base alpha.
        g.fill(0, 0, width, height,
                GestureUi.withAlpha(0x59000000, GestureUi.clamp01((GestureUi.ms() - openMs) / 100f)));
    }

    @Override
    public void removed() {
        super.removed();
        GestureKeys.latch();
    }

    @Override
    public void tick() {
        GestureClient.Pfc p = GestureClient.pfc();
        Minecraft mc = Minecraft.getInstance();
        // Leaves a 30-tick grace period after the deadline so the final state stays visible before
        // the screen closes.
        if (p == null || mc.player == null || GestureClient.ticks() - p.deadline > 30) onClose();
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (keyCode >= GLFW.GLFW_KEY_1 && keyCode <= GLFW.GLFW_KEY_3) {
            // GLFW key codes 1–3 are consecutive, so this maps them to signs 1, 2 and 3.
            pick(keyCode - GLFW.GLFW_KEY_1 + 1);
            return true;
        }
        if (GestureKeys.matchesKey(keyCode, scanCode)) {
            onClose();
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        if (button == 0) {
            // Hover is recomputed from the click position itself, so the pick does not depend on
            // the last rendered frame.
            updateHover(mx, my);
            if (hovered >= 0) pick(hovered + 1);
            return true;
        }
        if (button == 1) {
            onClose();
            return true;
        }
        return super.mouseClicked(mx, my, button);
    }

    private void pick(int sign) {
        GestureClient.Pfc p = GestureClient.pfc();
        // Only one pick per match: once p.picked is nonzero, later keys and clicks are ignored.
        if (p == null || p.picked != 0) return;
        GestureClient.pfcPick(sign);
        GestureUi.tickSound();
    }

    /** Secteur survolé — déadzone = le disque central (R_HUB). */
    private void updateHover(double mx, double my) {
        double dx = mx - cx;
        double dy = my - cy;
        int h = -1;
        // Compares squared distances, so no square root is needed; clicks inside the hub leave h
        // at -1.
        if (dx * dx + dy * dy >= (double) R_HUB * R_HUB) {
            // With screen y pointing down, atan2(dx, -dy) is the clockwise angle from straight up,
            // and the SPAN/2 shift makes sector 0 cover -60°..60°. For a point straight to the
            // right: π/2 + π/3 = 2.618, and 2.618 / 2.094 gives sector 1. Straight left gives
            // -π/6, which wraps to 11π/6 and then sector 2.
            double a = Math.atan2(dx, -dy) + SPAN / 2; // 0 = haut
            a -= Math.floor(a / (Math.PI * 2)) * Math.PI * 2;
            // min(2, …) keeps an angle that rounds to exactly 2π inside sector 2.
            h = Math.min(2, (int) (a / SPAN));
        }
        // The sound plays only on entering a sector, not on moving into the dead zone.
        if (h != hovered && h >= 0) GestureUi.tickSound();
        hovered = h;
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partial) {
        super.render(g, mouseX, mouseY, partial);
        GestureClient.Pfc p = GestureClient.pfc();
        if (p == null) return;

        long now = GestureUi.ms();
        // dt is 0 on the first frame and capped at 100 ms, so a stall cannot jump the highlight
        // animation.
        float dt = lastFrameMs == 0 ? 0 : Math.min(100, now - lastFrameMs);
        lastFrameMs = now;

        // After a pick, the highlight stays locked on the chosen sector whatever the mouse does.
        if (p.picked == 0) updateHover(mouseX, mouseY);
        else hovered = p.picked - 1;

        /* animations des secteurs */
        for (int i = 0; i < 3; i++) {
            // Highlights move linearly over HOVER_MS; a 16 ms frame adds or removes 16/80 = 0.2.
            hoverT[i] = (i == hovered)
                    ? Math.min(1f, hoverT[i] + dt / HOVER_MS)
                    : Math.max(0f, hoverT[i] - dt / HOVER_MS);
        }

        float open = GestureUi.easeOut((now - openMs) / (float) OPEN_MS);
        // The scale grows from 0.9 to 1 as the open animation completes. The translation keeps the
        // centre fixed: cx*(1-sc) + sc*cx = cx.
        float sc = 0.9f + 0.1f * open;
        g.pose().pushPose();
        /* scale autour du centre */
        g.pose().translate(cx * (1 - sc), cy * (1 - sc), 0);
        g.pose().scale(sc, sc, 1f);
        GestureUi.beginAlpha(g, open);

        drawWheel(g, p);
        drawGlyphs(g, p);
        drawPlates(g, p);

        GestureUi.endAlpha(g);
        g.pose().popPose();
    }

    private int fillOf(int i, int picked) {
        // The chosen sector is drawn green and brightens with its highlight. Other sectors are
        // brown and brighten only while nothing has been picked.
        if (picked == i + 1) return GestureUi.lerpCol(0xF02F4A38, 0xFF3C6A4E, hoverT[i]);
        return GestureUi.lerpCol(0xE62E211A, 0xFF5F4B2E, picked == 0 ? hoverT[i] : 0f);
    }

    private void drawWheel(GuiGraphics g, GestureClient.Pfc p) {
        Matrix4f m = g.pose().last().pose();
        VertexConsumer vc = g.bufferSource().getBuffer(RenderType.gui());
        double tau = Math.PI * 2;
        /* secteurs */
        for (int i = 0; i < 3; i++) {
            // Sector i has its edges at i*SPAN ± SPAN/2, the same partition updateHover uses.
            GestureUi.ring(vc, m, cx, cy, R_IN, R_OUT,
                    i * SPAN - SPAN / 2, (i + 1) * SPAN - SPAN / 2, fillOf(i, p.picked));
        }
        /* cloisons */
        for (int i = 0; i < 3; i++) {
            GestureUi.spoke(vc, m, cx, cy, i * SPAN - SPAN / 2, R_IN, R_OUT, 1, 0xFF07080B);
        }
        /* anneau double + séparation */
        GestureUi.ring(vc, m, cx, cy, R_OUT, R_OUT + 1, 0, tau, 0xFF8E5F1A);
        GestureUi.ring(vc, m, cx, cy, R_OUT + 1, R_OUT + 2, 0, tau, 0xFF07080B);
        GestureUi.ring(vc, m, cx, cy, R_IN - 1, R_IN, 0, tau, 0xFF8E5F1A);
        GestureUi.ring(vc, m, cx, cy, R_IN - 2, R_IN - 1, 0, tau, 0xFF07080B);
        /* focus bandeau */
        for (int i = 0; i < 3; i++) {
            float t = hoverT[i];
            if (t <= 0) continue;
            double a0 = i * SPAN - SPAN / 2;
            double a1 = a0 + SPAN;
            // A highlighted sector bulges outward by up to 4 px. The 0.004 rad inset keeps the
            // overdraw off the spokes.
            float gr = 4 * t;
            boolean mine = p.picked == i + 1;
            GestureUi.ring(vc, m, cx, cy, R_IN, R_OUT + gr, a0 + 0.004, a1 - 0.004, fillOf(i, p.picked));
            GestureUi.ring(vc, m, cx, cy, R_OUT + gr, R_OUT + gr + 2, a0, a1,
                    GestureUi.withAlpha(mine ? 0xFF7FE0A0 : 0xFFF2C96A, t));
            GestureUi.ring(vc, m, cx, cy, R_OUT + gr + 2, R_OUT + gr + 3, a0, a1,
                    GestureUi.withAlpha(0xFF07080B, t));
        }
        /* anneau central */
        GestureUi.ring(vc, m, cx, cy, 0, R_HUB + 1, 0, tau, 0xFF07080B);
        GestureUi.ring(vc, m, cx, cy, 0, R_HUB, 0, tau, 0xFF8E5F1A);
        GestureUi.ring(vc, m, cx, cy, 0, R_HUB - 1, 0, tau, 0xF22E211A);
        GestureUi.ring(vc, m, cx, cy, R_HUB - 2, R_HUB - 1, -1.2, 1.2, 0xFF1C1410);

        /* jauge horloge */
        float sec = p.ticksLeft() / 20f;
        int r0 = R_OUT + 11;
        GestureUi.ring(vc, m, cx, cy, r0, r0 + 2, 0, tau, 0xFF1C1410);
        GestureUi.ring(vc, m, cx, cy, r0, r0 + 2, 0,
                tau * GestureUi.clamp01(p.ticksLeft() / (float) Math.max(1, p.total)),
                GestureUi.countdownCol(sec));
        GestureUi.ring(vc, m, cx, cy, r0 + 2, r0 + 3, 0, tau, 0xFF07080B);

        // Flushes the wheel geometry so the glyphs and text drawn afterwards appear on top of it.
        g.flush();
    }

    private void drawGlyphs(GuiGraphics g, GestureClient.Pfc p) {
        for (int i = 0; i < 3; i++) {
            int s = i + 1;
            // sin and -cos of i*SPAN place sector 0's content straight up, centred in its sector.
            double a = i * SPAN;
            boolean mine = p.picked == s;
            int col = (p.picked == 0) ? 0xFFF4ECD8 : mine ? 0xFF7FE0A0 : 0xFF8C7E6A;
            GestureUi.glyph(g, font, GestureDefs.PFC_GLYPHS[s],
                    (float) (cx + Math.sin(a) * GLYPH_R),
                    (float) (cy - Math.cos(a) * GLYPH_R), 2, col);
            String num = String.valueOf(s);
            int nx = (int) (cx + Math.sin(a) * NUM_R);
            int ny = (int) (cy - Math.cos(a) * NUM_R);
            g.drawString(font, num, nx - (font.width(num) - 1) / 2, ny - 4, 0xFFB0A595, false);
            double lr = GLYPH_R + 41;
            int lx = (int) (cx + Math.sin(a) * lr);
            int ly = (int) (cy - Math.cos(a) * lr) - 4;
            int w = labelW[s];
            double sn = Math.sin(a);
            // Labels on the right half start right of the anchor and labels on the left half end
            // left of it, while near-vertical ones are centred. Sector 0 (sin 0) is centred,
            // sector 1 (sin 0.866) sits to the right and sector 2 sits to the left.
            int x0 = sn > 0.25 ? lx + 2 : sn < -0.25 ? lx - w - 2 : lx - w / 2;
            boolean hov = i == hovered;
            GestureUi.plate(g, x0 - 4, ly - 3, x0 + w + 4, ly + 10,
                    mine ? 0xFF7FE0A0 : hov ? 0xFFF2C96A : 0xFF8E5F1A);
            g.drawString(font, GestureDefs.PFC_NAMES[s], x0, ly,
                    mine ? 0xFF7FE0A0 : hov ? 0xFFF4ECD8 : 0xFFE0D4C0, false);
        }
        /* cœur */
        if (p.picked != 0) {
            GestureUi.glyph(g, font, "✔", cx, cy - 6, 2, 0xFF7FE0A0);
            String n = GestureDefs.PFC_NAMES[p.picked];
            g.drawString(font, n, cx - (font.width(n) - 1) / 2, cy + 5, 0xFF7FE0A0, false);
        } else if (hovered >= 0) {
            String n = GestureDefs.PFC_NAMES[hovered + 1];
            g.drawString(font, n, cx - (font.width(n) - 1) / 2, cy - 10, 0xFFF4ECD8, false);
            g.drawString(font, "clic", cx - (font.width("clic") - 1) / 2, cy + 3, 0xFFE0D4C0, false);
        } else {
            g.drawString(font, "Choisis", cx - (font.width("Choisis") - 1) / 2, cy - 4, 0xFF8C7E6A, false);
        }
    }

    private void drawPlates(GuiGraphics g, GestureClient.Pfc p) {
        // Round, scores, target and flags are all unpacked from p.info by GesturePromptPacket.
        // Resetting statusKey to -1 forces the status text to rebuild as well.
        if (windowId != p.matchId) {
            windowId = p.matchId;
            int info = p.info;
            score.clear()
                    .text("Manche " + GesturePromptPacket.round(info), 0xFFF2C96A)
                    .text("  ·  ", 0xFFE0D4C0)
                    .text("Toi ", 0xFFF4ECD8)
                    .text(GesturePromptPacket.myScore(info) + " - " + GesturePromptPacket.oppScore(info),
                            0xFFF2C96A)
                    .text(" " + p.oppName, 0xFFF4ECD8);
            footer.clear()
                    .text("Premier a " + Math.max(1, GesturePromptPacket.target(info))
                            + " manches  ·  2 oublis = forfait", 0xFFE0D4C0);
            statusKey = -1;
        }
        // At 20 ticks per second, two ticks make one tenth of a second; 47 ticks gives 23, shown
        // as "2,3 s".
        int tenths = p.ticksLeft() / 2;
        boolean locked = GesturePromptPacket.oppLocked(p.info);
        // The key is -2 for picked with the opponent locked, -3 for picked while the opponent is
        // still choosing, and the countdown in tenths otherwise. The status text is rebuilt only
        // when this key changes.
        int k = p.picked != 0 ? locked ? -2 : -3 : tenths;
        if (k != statusKey) {
            statusKey = k;
            status.clear();
            if (p.picked != 0) {
                status.text("✔ ", 0xFF7FE0A0).text("Signe choisi", 0xFFF4ECD8)
                        .text("  ·  " + p.oppName + (locked ? " a choisi" : " reflechit…"), 0xFFE0D4C0);
            } else {
                String t = (tenths / 10) + "," + (tenths % 10) + " s";
                status.text("Clic ou ", 0xFFE0D4C0)
                        .key("1").gap(2).key("2").gap(2).key("3")
                        .text("  ·  au hasard dans " + t
                                + (locked ? "  ·  " + p.oppName + " a choisi" : ""), 0xFFE0D4C0);
            }
        }
        score.plate(g, font, cx, cy - R_OUT - 48, 0xFF8E5F1A, true, -1, 0, 4);
        // The footer is anchored to the bottom of the screen. If the status plate's bottom
        // (statusY + 10) would come within 3 px of it, the footer is hidden and the status plate
        // is clamped to footerY.
        int footerY = height - 22 - 13 - 4 + 3;
        int statusY = cy + R_OUT + 38;
        boolean room = statusY + 10 < footerY - 3;
        status.plate(g, font, cx, room ? statusY : Math.min(statusY, footerY),
                p.picked != 0 ? 0xFF7FE0A0 : 0xFF8E5F1A, true, -1, 0, 4);
        if (room) footer.plate(g, font, cx, footerY, 0xFF8E5F1A, true, -1, 0, 4);
    }
}
