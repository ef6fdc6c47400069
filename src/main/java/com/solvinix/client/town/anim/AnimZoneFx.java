/*
 * Keeps one shown zone in static state, set by show, radius and works and cleared by release or on
 * logout, and draws it every frame at the after-entities stage. The post positions are cached in a
 * Ring. They are recomputed only when the centre or radius changes, or when show or release mark
 * the ring invalid, because computing it reads blocks. Drawing goes through ringPosts and box,
 * which emit shaded axis-aligned boxes as quads into one flat-colour opaque buffer. Both are
 * public so other code can draw rings the same way.
 */
package com.solvinix.client.town.anim;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.solvinix.client.fx.FxRenderTypes;
import com.solvinix.network.town.anim.AnimPostEntry;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;

/**
 * The zone of an animation post drawn in the world: a ring of small posts around the post's square
 * zone, set on the ground, gold (amber when the edit changes the post's group), with green pillars
 * on the work stations found. {@link AnimPostScreen} shows the zone of the post it edits while it
 * is open; {@link AnimMarkerFx} draws the rings of the other posts with the same {@link Ring}s.
 */
@EventBusSubscriber(modid = "ranks", value = Dist.CLIENT)
public final class AnimZoneFx {
    private AnimZoneFx() {}

    /**
     * Each tint has a main colour and a darker one, and the posts alternate between the two along
     * the ring.
     */
    private static final int GOLD = 0xFFC23A, GOLD_DARK = 0x7A5A1E;
    private static final int AMBER = 0xFF8A1E, AMBER_DARK = 0x8A3A10;
    private static final int GREEN = 0x5ADC7A;

    /**
     * Zone state written by show, radius, works and release and read every frame by onRender.
     */
    private static boolean shown;
    private static int zx, zy, zz, zr;
    private static boolean amber;
    private static List<AnimPostEntry.Work> works = List.of();
    /**
     * The single cached ring for the shown zone, reused across frames until it no longer matches.
     */
    private static final Ring RING = new Ring();

    /** Shows the zone of the post at (x, y, z) with its radius, tint and work stations. */
    public static void show(int x, int y, int z, int radius, boolean amberTint, List<AnimPostEntry.Work> w) {
        shown = true;
        zx = x; zy = y; zz = z; zr = radius;
        amber = amberTint;
        works(w);
        // Invalidated even when the post is the same, so the next frame re-reads the ground under
        // each post.
        RING.valid = false;
    }

    /** Follows the edited radius and tint. */
    public static void radius(int radius, boolean amberTint) {
        // Only a radius change moves the posts; a tint change just recolours them, so the cached
        // ring is kept.
        if (radius != zr) RING.valid = false;
        zr = radius;
        amber = amberTint;
    }

    /** The work stations drawn as green pillars. */
    public static void works(List<AnimPostEntry.Work> w) {
        // List.copyOf takes an immutable copy, so later changes to the caller's list don't appear
        // while drawing; null becomes an empty list.
        works = w == null ? List.of() : List.copyOf(w);
    }

    /** Hides the zone (the screen closed). */
    public static void release() {
        shown = false;
        works = List.of();
        RING.valid = false;
    }

    /** True while the zone of the post at (x, y, z) is shown here. */
    public static boolean shows(int x, int y, int z) {
        // Compares the centre only; radius and tint play no part.
        return shown && x == zx && y == zy && z == zz;
    }

    @SubscribeEvent
    public static void onRender(RenderLevelStageEvent event) {
        // Draws only at the after-entities stage, once per frame, and only while a zone is shown.
        if (!shown || event.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return;
        // Recomputes when the cached ring has another centre or radius or was invalidated;
        // otherwise the cached ground heights are reused.
        if (!RING.matches(zx, zy, zz, zr)) {
            RING.compute(mc.level, zx, zy, zz, zr);
            RING.computedAt = System.currentTimeMillis();
        }
        Vec3 cam = event.getCamera().getPosition();
        PoseStack pose = event.getPoseStack();
        MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
        pose.pushPose();
        // Vertices are given in world coordinates, so the pose is shifted by the camera position
        // to make them camera-relative.
        pose.translate(-cam.x, -cam.y, -cam.z);
        try {
            VertexConsumer vc = buffers.getBuffer(FxRenderTypes.OPAQUE_COLOR);
            Matrix4f m = pose.last().pose();
            // w = 0.32 gives shafts 0.16 wide (see ringPosts), in the amber pair when the tint is
            // set.
            ringPosts(vc, m, RING, 0.32F, amber ? AMBER : GOLD, amber ? AMBER_DARK : GOLD_DARK);
            for (AnimPostEntry.Work w : works) {
                // Each work station gets a pillar 0.12 wide and 1.6 tall, centred on its block and
                // standing on its top face.
                float cx = w.x() + 0.5F, cz = w.z() + 0.5F, y = w.y() + 1.0F;
                box(vc, m, cx - 0.06F, y, cz - 0.06F, cx + 0.06F, y + 1.6F, cz + 0.06F, GREEN);
            }
            // Flushes this render type now so the geometry is drawn with the shifted pose before
            // it is popped.
            buffers.endBatch(FxRenderTypes.OPAQUE_COLOR);
        } finally {
            // In finally so an exception while drawing never leaves the pushed pose on the stack.
            pose.popPose();
        }
    }

    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        // Clears the zone so it is not drawn in the next world joined.
        release();
    }

    /** An axis-aligned box in flat opaque colour {@code rgb}. */
    public static void box(VertexConsumer vc, Matrix4f m, float x0, float y0, float z0,
                           float x1, float y1, float z1, int rgb) {
        // Forces full alpha onto the 24-bit colour.
        int c = 0xFF000000 | rgb;
        // Faces shaded like daylight: top full, sides 80% / 65%, bottom 50%.
        int top = c, side = shade(rgb, 0.8f), side2 = shade(rgb, 0.65f), bottom = shade(rgb, 0.5f);
        quad(vc, m, x0, y1, z0, x0, y1, z1, x1, y1, z1, x1, y1, z0, top);
        quad(vc, m, x0, y0, z0, x1, y0, z0, x1, y0, z1, x0, y0, z1, bottom);
        // The faces facing along z take the 80% shade and those facing along x the 65% one, so
        // neighbouring sides read apart.
        quad(vc, m, x0, y0, z0, x0, y1, z0, x1, y1, z0, x1, y0, z0, side);
        quad(vc, m, x0, y0, z1, x1, y0, z1, x1, y1, z1, x0, y1, z1, side);
        quad(vc, m, x0, y0, z0, x0, y0, z1, x0, y1, z1, x0, y1, z0, side2);
        quad(vc, m, x1, y0, z0, x1, y1, z0, x1, y1, z1, x1, y0, z1, side2);
    }

    /**
     * Scales each channel by k and truncates, so a channel of 201 at k = 0.5 becomes 100; alpha is
     * always full.
     */
    private static int shade(int rgb, float k) {
        int r = (int) (((rgb >> 16) & 255) * k), g = (int) (((rgb >> 8) & 255) * k), b = (int) ((rgb & 255) * k);
        return 0xFF000000 | r << 16 | g << 8 | b;
    }

    /**
     * Four vertices per quad, in the order given, all in one colour.
     */
    private static void quad(VertexConsumer vc, Matrix4f m, float ax, float ay, float az, float bx, float by, float bz,
                             float cx, float cy, float cz, float dx, float dy, float dz, int argb) {
        vc.addVertex(m, ax, ay, az).setColor(argb);
        vc.addVertex(m, bx, by, bz).setColor(argb);
        vc.addVertex(m, cx, cy, cz).setColor(argb);
        vc.addVertex(m, dx, dy, dz).setColor(argb);
    }

    /**
     * Posts along the ring: each a thin upright of half width {@code w} / 4 with a cap, banded
     * {@code col} / {@code col2} every other post.
     */
    public static void ringPosts(VertexConsumer vc, Matrix4f m, Ring ring, float w, int col, int col2) {
        // Draws nothing until the ring has been computed.
        if (!ring.valid) return;
        // With w = 0.32, h is 0.08: shafts 0.16 wide and 0.7 tall, topped by caps 0.256 wide and
        // 0.128 tall.
        float h = w * 0.25F;
        for (int i = 0; i < ring.n; i++) {
            float cx = ring.px[i] + 0.5F, cz = ring.pz[i] + 0.5F, y = ring.py[i];
            // Even-indexed posts take col for their shaft and odd ones col2; the cap is always
            // col.
            int c = (i & 1) == 0 ? col : col2;
            box(vc, m, cx - h, y, cz - h, cx + h, y + 0.7F, cz + h, c);
            box(vc, m, cx - h * 1.6F, y + 0.7F, cz - h * 1.6F, cx + h * 1.6F, y + 0.7F + w * 0.4F, cz + h * 1.6F, col);
        }
    }

    /**
     * One cached ring: the posts around the square zone of radius r centred on a post, every
     * {@link #STEP} blocks along its edge, each standing on the ground found near the post's
     * height. Computing it reads blocks, so callers cache it and refresh it now and then.
     */
    public static final class Ring {
        /**
         * Spacing in blocks between posts along each edge.
         */
        static final int STEP = 2;
        public boolean valid;
        public long usedAt, computedAt;
        int x, y, z, r;
        int n;
        /**
         * Reused between computes and grown only when a larger ring needs more room; n counts the
         * entries in use.
         */
        int[] px = new int[0], pz = new int[0];
        float[] py = new float[0];

        public boolean matches(int x, int y, int z, int r) {
            return valid && this.x == x && this.y == y && this.z == z && this.r == r;
        }

        public void compute(Level level, int x, int y, int z, int r) {
            // A negative radius is treated as 0.
            this.x = x; this.y = y; this.z = z; this.r = Math.max(0, r);
            int side = 2 * this.r + 1;
            // perSide works out to r + 1, so k * STEP runs from 0 to exactly 2r and each walk ends
            // on the next corner. For r = 5 that is 6 posts per edge, 24 in all, and each corner
            // is added twice, once ending an edge and once starting the next. At r = 0 all four
            // posts stand on the centre block.
            int perSide = Math.max(1, (side + STEP - 1) / STEP);
            int cap = perSide * 4;
            if (px.length < cap) { px = new int[cap]; pz = new int[cap]; py = new float[cap]; }
            // Reset so that entries left from an earlier, larger ring are ignored.
            n = 0;
            int x0 = x - this.r, z0 = z - this.r, x1 = x + this.r, z1 = z + this.r;
            // Walk the square's edge clockwise, one post every STEP blocks.
            for (int k = 0; k < perSide; k++) add(level, Math.min(x1, x0 + k * STEP), z0);
            for (int k = 0; k < perSide; k++) add(level, x1, Math.min(z1, z0 + k * STEP));
            for (int k = 0; k < perSide; k++) add(level, Math.max(x0, x1 - k * STEP), z1);
            for (int k = 0; k < perSide; k++) add(level, x0, Math.max(z0, z1 - k * STEP));
            valid = true;
        }

        private void add(Level level, int bx, int bz) {
            px[n] = bx; pz[n] = bz; py[n] = ground(level, bx, bz);
            n++;
        }

        /** Top of the first block with a collision shape, scanning down from 8 above the post. */
        private float ground(Level level, int bx, int bz) {
            // Scans 25 blocks, from y + 8 down to y - 16, and stands the post on top of the first
            // block with a collision shape, so it follows sloping ground.
            for (int by = y + 8; by >= y - 16; by--) {
                BlockPos p = new BlockPos(bx, by, bz);
                var shape = level.getBlockState(p).getCollisionShape(level, p);
                if (!shape.isEmpty()) return by + 1.0F;
            }
            // With nothing solid in range, the post stands at the centre's own height.
            return y;
        }
    }
}
