/*
 * Shows in-world markers and labels, for half a minute, for what a post's detection found: its
 * work stations, trees and spots. arm records the post's current detectedAt, then each client tick
 * waits up to a minute for that timestamp to change, and at that moment capture copies the entry
 * into fixed parallel arrays. Each render pass after entities draws every nearby marker twice,
 * darkened through walls and then in full colour, and adds name labels within 48 blocks, all
 * shrinking away over the final second. The arrays are emptied on logout or once the display time
 * runs out, and showing tells other code whether a given post is on screen.
 */
package com.solvinix.client.town.anim;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.solvinix.client.fx.FxRenderTypes;
import com.solvinix.network.town.anim.AnimPostEntry;
import com.solvinix.town.anim.AnimStations;
import com.solvinix.town.sim.FishRules;

import java.util.Arrays;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;

@EventBusSubscriber(modid = "ranks", value = Dist.CLIENT)
public final class AnimDetectFx {
    /**
     * SHOW_MS is how long a capture stays visible, FADE_MS the closing span over which it shrinks,
     * and ARM_MS how long an arm waits for a fresh detection.
     */
    static final long SHOW_MS = 30_000L, FADE_MS = 1000L, ARM_MS = 60_000L;
    /**
     * Marker capacity; add silently drops anything past 200 slots.
     */
    static final int MAX = 200;
    /**
     * Markers whose block centre is farther than 128 blocks from the camera are skipped.
     */
    private static final double VIEW_D = 128.0;

    /**
     * armedAt equal to Long.MIN_VALUE means nothing is armed; otherwise it holds the detectedAt
     * seen when arming, so any different positive value marks a new result. until is the clock
     * time the display ends and shownKey the post it belongs to.
     */
    private static long armedKey, armedAt = Long.MIN_VALUE, armedUntil, shownKey, until;
    /**
     * Number of filled slots; only indexes 0 to n-1 of the arrays below are valid.
     */
    private static int n;
    /**
     * Parallel arrays indexed by marker slot: block coordinates, kind code, RGB colour and facing
     * in degrees or NO_YAW.
     */
    private static final int[] MX = new int[MAX], MY = new int[MAX], MZ = new int[MAX],
            KIND = new int[MAX], COLOR = new int[MAX], YAW = new int[MAX];
    /**
     * True when only the four top edges of the block are drawn.
     */
    private static final boolean[] FLAT = new boolean[MAX];
    /**
     * Label text and its pixel width, measured once at capture so rendering need not measure
     * again.
     */
    private static final String[] LABEL = new String[MAX];
    private static final int[] LABEL_W = new int[MAX];
    private static final int NO_YAW = Integer.MIN_VALUE;
    /**
     * Scratch matrix reused for every label instead of allocating one per draw.
     */
    private static final Matrix4f TM = new Matrix4f();

    private AnimDetectFx() {}

    /**
     * With an entry whose detectedAt is 5000, armedAt becomes 5000 and the tick waits for another
     * positive value; with no entry it becomes 0, so the first positive detectedAt triggers.
     */
    public static void arm(long key) {
        var e = AnimPostsClient.get(key);
        armedKey = key;
        armedAt = e != null ? e.detectedAt() : 0L;
        armedUntil = Util.getMillis() + ARM_MS;
    }

    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        // Disarms and drops all markers so nothing from the last session is drawn after
        // reconnecting.
        armedAt = Long.MIN_VALUE;
        n = 0;
        until = 0;
        Arrays.fill(LABEL, null);
    }

    @SubscribeEvent
    public static void onTick(ClientTickEvent.Post event) {
        if (armedAt == Long.MIN_VALUE) return;
        // The arm window has lapsed without a new detection, so it is dropped.
        if (Util.getMillis() > armedUntil) {
            armedAt = Long.MIN_VALUE;
            return;
        }
        var e = AnimPostsClient.get(armedKey);
        // Keeps waiting while the entry is missing, has not detected yet, or still carries the
        // timestamp seen at arm time.
        if (e == null || e.detectedAt() <= 0 || e.detectedAt() == armedAt) return;
        // Disarmed before capturing so one arm yields a single capture.
        armedAt = Long.MIN_VALUE;
        capture(e);
    }

    private static void capture(AnimPostEntry e) {
        Font font = Minecraft.getInstance().font;
        // Each capture replaces the previous markers entirely.
        n = 0;
        Arrays.fill(LABEL, null);
        // Work stations; only benches (kind 9) carry a facing.
        for (var w : e.works()) {
            int k = w.kind();
            add(font, w.x(), w.y(), w.z(), k, k == 9 ? w.yaw() : NO_YAW, false);
        }
        // Trees found for the post.
        for (long p : e.trees())
            add(font, BlockPos.getX(p), BlockPos.getY(p), BlockPos.getZ(p), -2, NO_YAW, false);
        // Spots: street zones (-3), trade 39 (-5), trade 26 (-7, facing
        // taken from the fish way) and other trades (-6). Zones and -7
        // spots are drawn flat, one block lower.
        int spot = e.type() == 2 ? -3 : e.trade() == 39 ? -5 : e.trade() == 26 ? -7 : -6;
        boolean flat = spot == -3 || spot == -7;
        long[] sp = e.spots();
        byte[] ways = e.spotWays();
        for (int i = 0; i < sp.length; i++) {
            long s = sp[i];
            int y = BlockPos.getY(s);
            // A fish index is looked up only for -7 spots that have a matching way byte; a
            // negative result leaves the spot without an arrow.
            int fish = spot == -7 && i < ways.length ? FishRules.valid(ways[i]) : -1;
            add(font, BlockPos.getX(s), flat ? y - 1 : y, BlockPos.getZ(s), spot,
                    fish >= 0 ? FishRules.yawDeg(FishRules.side(fish)) : NO_YAW,
                    flat);
        }
        shownKey = e.key();
        // With no markers until stays 0, so showing reports false.
        until = n > 0 ? Util.getMillis() + SHOW_MS : 0;
    }

    private static void add(Font font, int x, int y, int z, int kind,
            int yaw, boolean flat) {
        if (n >= MAX) return;
        MX[n] = x;
        MY[n] = y;
        MZ[n] = z;
        KIND[n] = kind;
        COLOR[n] = colorOf(kind);
        YAW[n] = yaw;
        FLAT[n] = flat;
        // Benches get their own label, every other kind its station name.
        String l = kind == 9 ? "banc" : AnimStations.kindName(kind);
        LABEL[n] = l;
        LABEL_W[n] = font.width(l);
        n++;
    }

    /**
     * True only while markers exist, belong to this post and the display time has not passed.
     */
    public static boolean showing(long key) {
        return n > 0 && shownKey == key && Util.getMillis() <= until;
    }

    /**
     * Kinds not listed fall through to the default green.
     */
    private static int colorOf(int kind) {
        return switch (kind) {
            case -3 -> 0xE8E2D0; // street zones
            case -5 -> 0x5FE6E0;
            case -6 -> 0xFF6FB8;
            case -7 -> 0x3C9CFF;
            case 30 -> 0xE0B040;
            case -2 -> 0x5CE08A; // trees
            case 10, 15 -> 0x4FA8FF;
            case 4 -> 0xB07A40;
            case 6, 12, 13 -> 0xC8D04A;
            case 3, 24, 25, 26 -> 0xC8C8D2;
            case 11, 22, 23, 40 -> 0xFF6A3A;
            case 8 -> 0xD9A066;
            case 9 -> 0xFFB43A; // benches
            default -> 0x9AE07A;
        };
    }

    // ---- 3D rendering ----

    @SubscribeEvent
    public static void onRender(RenderLevelStageEvent event) {
        // The event fires once per stage, so markers are drawn only in the after-entities stage.
        if (n == 0 || event.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES) {
            return;
        }
        long now = Util.getMillis();
        // Expiry is detected here: once past until, the markers are cleared for good.
        if (now > until) {
            n = 0;
            Arrays.fill(LABEL, null);
            return;
        }
        var mc = Minecraft.getInstance();
        // Markers are kept but not drawn while no level is loaded or the player is in a dimension
        // other than the posts'.
        if (mc.level == null || AnimPostsClient.dimension() == null
                || !AnimPostsClient.dimension().equals(mc.level.dimension().location())) {
            return;
        }
        // Fade factor: 1 until the last second, then linear, so 500 ms left gives 0.5, which
        // scales edge thickness, arrow size and label size.
        float k = Math.min(1f, (until - now) / (float) FADE_MS);
        Vec3 cam = event.getCamera().getPosition();
        var pose = event.getPoseStack();
        var buffers = mc.renderBuffers().bufferSource();
        pose.pushPose();
        // Shifts the origin to the camera so markers can be given in plain world block
        // coordinates.
        pose.translate(-cam.x, -cam.y, -cam.z);
        try {
            var m = pose.last().pose();
            // Two passes of the same frames: a darkened shade through
            // walls, then the full colour where nothing hides them.
            var xr = buffers.getBuffer(FxRenderTypes.OPAQUE_XRAY);
            for (int i = 0; i < n; i++) {
                if (near(i, cam)) marker(xr, m, i, k, true);
            }
            // The see-through batch is flushed before the colour pass starts, so the full-colour
            // frames are drawn after it.
            buffers.endBatch(FxRenderTypes.OPAQUE_XRAY);
            var vc = buffers.getBuffer(FxRenderTypes.OPAQUE_COLOR);
            for (int i = 0; i < n; i++) {
                if (near(i, cam)) marker(vc, m, i, k, false);
            }
            buffers.endBatch(FxRenderTypes.OPAQUE_COLOR);
            labels(mc, event, m, cam, buffers, k);
        } finally {
            // The pose is restored even if drawing throws, keeping the shared pose stack balanced.
            pose.popPose();
        }
    }

    private static boolean near(int i, Vec3 cam) {
        // Distance measured from the block centre.
        double dx = MX[i] + 0.5 - cam.x, dy = MY[i] + 0.5 - cam.y, dz = MZ[i] + 0.5 - cam.z;
        return dx * dx + dy * dy + dz * dz <= VIEW_D * VIEW_D;
    }

    private static void marker(VertexConsumer vc, Matrix4f m,
            int i, float k, boolean dim) {
        int rgb = dim ? dark(COLOR[i]) : COLOR[i];
        // Edge thickness shrinks with the fade; e enlarges the frame by 0.035 on each side so it
        // encloses the block's faces rather than lying on them.
        float t = 0.055f * k;
        final float e = 0.035f;
        float x0 = MX[i] - e, y0 = MY[i] - e, z0 = MZ[i] - e;
        float x1 = MX[i] + 1 + e, y1 = MY[i] + 1 + e, z1 = MZ[i] + 1 + e;
        // Below 0.004, that is a fade factor under about 0.073, nothing is drawn.
        if (t < 0.004f) return;
        // Solid markers get four vertical corner posts and four bottom edges.
        if (!FLAT[i]) {
            AnimZoneFx.box(vc, m, x0, y0, z0, x0 + t, y1, z0 + t, rgb);
            AnimZoneFx.box(vc, m, x1 - t, y0, z0, x1, y1, z0 + t, rgb);
            AnimZoneFx.box(vc, m, x0, y0, z1 - t, x0 + t, y1, z1, rgb);
            AnimZoneFx.box(vc, m, x1 - t, y0, z1 - t, x1, y1, z1, rgb);
            AnimZoneFx.box(vc, m, x0 + t, y0, z0, x1 - t, y0 + t, z0 + t, rgb);
            AnimZoneFx.box(vc, m, x0 + t, y0, z1 - t, x1 - t, y0 + t, z1, rgb);
            AnimZoneFx.box(vc, m, x0, y0, z0 + t, x0 + t, y0 + t, z1 - t, rgb);
            AnimZoneFx.box(vc, m, x1 - t, y0, z0 + t, x1, y0 + t, z1 - t, rgb);
        }
        // Flat markers: only the 4 top edges of the block.
        float c = FLAT[i] ? 0 : t;
        AnimZoneFx.box(vc, m, x0 + c, y1 - t, z0, x1 - c, y1, z0 + t, rgb);
        AnimZoneFx.box(vc, m, x0 + c, y1 - t, z1 - t, x1 - c, y1, z1, rgb);
        AnimZoneFx.box(vc, m, x0, y1 - t, z0 + t, x0 + t, y1, z1 - t, rgb);
        AnimZoneFx.box(vc, m, x1 - t, y1 - t, z0 + t, x1, y1, z1 - t, rgb);
        if (YAW[i] != NO_YAW) {
            // Fish spot arrows are light blue, all others white, both darkened in the see-through
            // pass.
            int ac = KIND[i] == -7 ? (dim ? dark(0x9FD4FF) : 0x9FD4FF) : dim ? dark(0xFFFFFF) : 0xFFFFFF;
            arrow(vc, m, i, k, ac);
        }
    }

    // Arrow: four cubes along the facing above the block, the last
    // (farthest) one larger as the head.
    private static void arrow(VertexConsumer vc, Matrix4f m,
            int i, float k, int rgb) {
        // Yaw 0 points toward +z and yaw 90 toward -x, since the step is (-sin, cos).
        double a = Math.toRadians(YAW[i]);
        float dx = (float) -Math.sin(a), dz = (float) Math.cos(a);
        float cx = MX[i] + 0.5f, cz = MZ[i] + 0.5f, y = MY[i] + 1.12f;
        // Cube centres sit at 0.12, 0.38, 0.64 and 0.90 from the block centre for -7 spots, and at
        // 0.12, 0.29, 0.46 and 0.63 otherwise.
        float step = KIND[i] == -7 ? 0.26f : 0.17f;
        for (int s = 0; s < 4; s++) {
            float d = 0.12f + s * step;
            // Half-size 0.04 for the shaft cubes and 0.075 for the head, scaled by the fade.
            float h = (s == 3 ? 0.075f : 0.04f) * k;
            float px = cx + dx * d, pz = cz + dz * d;
            AnimZoneFx.box(vc, m, px - h, y - h, pz - h, px + h, y + h, pz + h, rgb);
        }
    }

    // The colour at 45% brightness, for the behind-the-wall pass.
    private static int dark(int rgb) {
        // Each channel is scaled to 45% with integer division; 0xFFB43A becomes 0x72511A (255 to
        // 114, 180 to 81, 58 to 26).
        int r = (rgb >> 16 & 0xFF) * 45 / 100;
        int g = (rgb >> 8 & 0xFF) * 45 / 100;
        int b = (rgb & 0xFF) * 45 / 100;
        return r << 16 | g << 8 | b;
    }

    private static void labels(Minecraft mc,
            RenderLevelStageEvent event, Matrix4f base, Vec3 cam,
            MultiBufferSource.BufferSource buffers, float k) {
        var font = mc.font;
        // Text scale follows the fade and labels stop once it falls below 0.002, that is a fade
        // factor under 0.1.
        float sc = 0.020f * k;
        if (sc < 0.002f) return;
        var rot = event.getCamera().rotation();
        for (int i = 0; i < n; i++) {
            if (LABEL[i] == null || !near(i, cam)) continue;
            double dx = MX[i] + 0.5 - cam.x, dy = MY[i] + 0.5 - cam.y, dz = MZ[i] + 0.5 - cam.z;
            // Labels use a tighter 48-block range than the markers.
            if (dx * dx + dy * dy + dz * dz > 48 * 48) continue;
            // Labels sit higher above blocks that have an arrow, so they clear it; the camera
            // rotation turns them to face the viewer and the negative y scale stands the text
            // upright.
            TM.set(base).translate(MX[i] + 0.5f, MY[i] + (YAW[i] != NO_YAW ? 1.45f : 1.32f),
                    MZ[i] + 0.5f).rotate(rot).scale(sc, -sc, sc);
            // Centres the text on the block using the cached width.
            float x = -LABEL_W[i] / 2f;
            int col = COLOR[i];
            // Two passes: dim behind walls, opaque when visible.
            font.drawInBatch(LABEL[i], x, 0, 0x40000000 | col, false, TM, buffers,
                    Font.DisplayMode.SEE_THROUGH, 0, 0xF000F0);
            font.drawInBatch(LABEL[i], x, 0, 0xFF000000 | col, false, TM, buffers,
                    Font.DisplayMode.NORMAL, 0, 0xF000F0);
        }
    }

}
