/*
 * Draws a mast block entity from mast-local pixel coordinates: two cloth flags cut from one atlas
 * cell, an optional war-sign overlay, a bell that swings after being rung, and a paper poster seen
 * up close. newFrame runs once per frame and updates static wind and view-cone values that every
 * render call reads. render picks the facing, culls by distance and view cone, and copies the pose
 * into fields through loadPose. After that, cloth, bell and poster emit quads through vertex(),
 * which turns mast-local pixels into block space by the facing (fx, fz) and then applies the
 * copied matrices.
 */
package com.solvinix.client.town.mast;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.solvinix.client.town.TownRegisterClient;
import com.solvinix.client.town.TownWarSigns;
import com.solvinix.town.mast.BourgMastBlockEntity;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;

import net.minecraft.Util;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BellRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.ModList;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Mast: two flags — the flame and the pennant trailing the other way — plus the
 * bell and, up close, the poster when one is posted.
 *
 * <p>The cloth is a chain of chords: the hoist stays on the mast and each segment
 * keeps its length, so the wave bends the flag instead of stretching it. The flag
 * samples its own cell of the flag atlas (flame body at cols 1–40, rows 1–20;
 * pennant body at cols 43–62, rows 1–10).
 */
public final class MastRenderer implements BlockEntityRenderer<BourgMastBlockEntity> {

    /**
     * Flame geometry is in pixels (1/16 block); the hoist sits at x=3, the fly runs toward +x, and
     * the flag spans y 116 down to 96.
     */
    static final float FLAME_X = 3.0f;            // hoist
    static final float FLAME_TOP = 116.0f;
    static final float FLAME_LEN = 40.0f;
    static final float FLAME_H = 20.0f;

    /**
     * The pennant runs toward −x (dir −1 in cloth) and spans y 82 down to 72.
     */
    static final float PEN_X = -3.0f;             // pennant — the other side of the mast
    static final float PEN_TOP = 82.0f;
    static final float PEN_LEN = 20.0f;
    static final float PEN_H = 10.0f;

    static final float BELL_X = -10.0f;
    static final float BELL_PIVOT_Y = 48.0f;      // yoke
    /**
     * The ribbon is offset HALF to each side of its centre line, so each flag is half a pixel
     * thick.
     */
    static final float HALF = 0.25f;              // half ribbon thickness

    /**
     * The phase repeats exactly every 2400 ticks, and 208/209 hard-code 40·2π and 96·2π, so
     * changing a cycle count here also means changing those literals.
     */
    static final int PERIOD = 2400;               // 120 s
    static final int CALM_CYCLES = 40;
    static final int BRISK_CYCLES = 96;
    /**
     * This is the phase change along the flag from s=0 at the hoist to s=1 at the fly. At 4.6 rad
     * the calm wave shows about 0.73 of a wavelength.
     */
    static final float K_CALM = 4.6f;             // wave number along the flag
    static final float K_BRISK = 7.5f;

    /**
     * Amplitudes are in pixels, and wind 0..1 interpolates between the calm and storm values. At
     * full wind the calm wave falls from 2.6 to 1.7 while the brisk one rises from 0.45 to 3.0.
     */
    static final float CALM_AMP = 2.6f;
    static final float CALM_AMP_STORM = 1.7f;
    static final float BRISK_AMP = 0.45f;
    static final float BRISK_AMP_STORM = 3.0f;
    /**
     * Both wave amplitudes are scaled by this factor for the pennant, so the calm wave at wind 0
     * gives about 1.6 px.
     */
    static final float PEN_AMP = 0.61538464f;     // pennant amplitude relative to the flame

    /**
     * This is subtracted from both wave phases of the pennant.
     */
    static final float PEN_DELAY = 0.83775806f;   // pennant phase lag

    /**
     * Distances are in blocks from the mast centre. Amplitude fades linearly between 48 and 80 and
     * is zero beyond, and nothing is drawn past 128.
     */
    static final double NEAR = 40.0, FADE_START = 48.0, FADE_END = 80.0, CULL = 128.0;
    /**
     * Segment counts per flag are 20/10 within 40 blocks, 6/3 up to 80, and 1 beyond. The near
     * counts give exactly 2 atlas columns per segment and also size the scratch arrays, so no n
     * may exceed FLAME_NEAR_N.
     */
    static final int FLAME_NEAR_N = 20, FLAME_MID_N = 6;
    static final int PEN_NEAR_N = 10, PEN_MID_N = 3;

    // the poster: one sheet of paper hung by its top edge, its bottom edge swaying
    static final double POSTER_DIST = 40.0;
    /**
     * The poster hangs 2.4 px out on each side of the mast and is 8 px wide and 10 px tall.
     */
    static final float POSTER_Z = 2.4f;
    static final float POSTER_Y0 = 21.0f;         // bottom edge
    static final float POSTER_Y1 = 31.0f;         // top edge
    static final float POSTER_HALF = 4.0f;

    private static final ResourceLocation PAPER =
        ResourceLocation.withDefaultNamespace("textures/item/paper.png");

    /**
     * These are shared by every mast renderer: newFrame writes them and render reads them.
     * coneHalf is 1.4 rad until newFrame first runs.
     */
    private static float wind, coneHalf = 1.4f;   // until the first frame measures it
    /**
     * This holds the millisecond time of the last wind update; 0 means none yet.
     */
    private static long windAt;

    /** Eases the wind toward the current weather and measures the half-angle of the view cone. */
    static void newFrame(float partial) {
        // Rain is weighted 0.55 and thunder 0.45, so rain alone aims the wind at 0.55 and a full
        // thunderstorm at 1.0.
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        long now = Util.getMillis();
        float target = level == null ? 0.0f
            : Mth.clamp(0.55f * level.getRainLevel(partial) + 0.45f * level.getThunderLevel(partial), 0.0f, 1.0f);
        // exponential easing over the elapsed time, independent of the frame rate
        float dt = windAt == 0L ? 1e9f : Math.min(10000.0f, now - windAt);
        // On the first call dt is huge, so the exponent is 0 and wind jumps straight to the
        // target. After that the time constant is 4 s with dt capped at 10 s, so a 50 ms frame
        // closes 1−e^−0.0125 ≈ 1.2% of the gap.
        wind += (target - wind) * (1.0f - (float) Math.exp(-dt / 4000.0f));
        windAt = now;
        // half-angle to the frustum's corner, the fov widened by 1.2 and capped at 170°
        double fov = Math.toRadians(mc.options.fov().get());
        // This is the tangent of the widened half vertical angle; for fov 70 it is tan(42°) ≈
        // 0.900.
        double tv = Math.tan(Math.min(fov * 1.2, Math.toRadians(170.0)) / 2.0);
        // The height is floored at 1 so a zero-height window cannot divide by zero.
        int w = mc.getWindow().getWidth(), h = Math.max(1, mc.getWindow().getHeight());
        double th = tv * w / h;
        // For a 16:9 window th ≈ 1.600, giving atan(√(0.81+2.56)) ≈ 61.4°, about 1.07 rad, as the
        // half-angle to the frustum corner.
        coneHalf = (float) Math.atan(Math.sqrt(tv * tv + th * th));
    }

    /**
     * Zeroing windAt makes the next newFrame snap wind straight to the weather target.
     */
    static void clear() { wind = 0.0f; windAt = 0L; }

    /**
     * The handle is bound to the IrisApi instance and takes no arguments. shadowResolved makes the
     * lookup run at most once, even when it fails.
     */
    private static MethodHandle shadowPass;
    private static boolean shadowResolved;

    /** True while Iris renders its shadow pass; looked up reflectively once. */
    private static boolean inShadowPass() {
        if (!shadowResolved) {
            shadowResolved = true;
            try {
                if (ModList.get().isLoaded("iris")) {
                    Class<?> api = Class.forName("net.irisshaders.iris.api.v0.IrisApi");
                    Object inst = api.getMethod("getInstance").invoke(null);
                    shadowPass = MethodHandles.publicLookup()
                        .findVirtual(api, "isRenderingShadowPass", MethodType.methodType(boolean.class))
                        .bindTo(inst);
                }
            } catch (Throwable ignored) {
                shadowPass = null; // iris absent or incompatible: draw every pass
            }
        }
        // If a call throws, the handle is dropped, so every later call returns false without
        // retrying.
        if (shadowPass != null) try {
            return (boolean) shadowPass.invokeExact();
        } catch (Throwable t) {
            shadowPass = null;
        }
        return false;
    }

    @Override
    public boolean shouldRenderOffScreen(BourgMastBlockEntity be) { return true; }

    /**
     * This matches the 136-block radius that shouldRender tests.
     */
    public int getViewDistance() { return 136; }

    @Override
    public boolean shouldRender(BourgMastBlockEntity be, Vec3 cam) {
        BlockPos p = be.getBlockPos();
        // Distance is measured to a point 5 blocks above the block centre, and squared distances
        // are compared so no square root is needed.
        double dx = p.getX() + 0.5 - cam.x, dy = p.getY() + 5 - cam.y, dz = p.getZ() + 0.5 - cam.z;
        double r = 136.0;
        return dx * dx + dy * dy + dz * dz < r * r;
    }

    @Override
    public AABB getRenderBoundingBox(BourgMastBlockEntity be) {
        BlockPos p = be.getBlockPos();
        // The 1×9×1 column is inflated by 3 on every side, giving a box 7 wide spanning y−3 to
        // y+12.
        return new AABB(p.getX(), p.getY(), p.getZ(), p.getX() + 1, p.getY() + 9, p.getZ() + 1)
            .inflate(3.0);
    }

    @Override
    public void render(BourgMastBlockEntity be, float partial, PoseStack pose,
                       MultiBufferSource buffers, int packedLight, int packedOverlay) {
        Level level = be.getLevel();
        if (level == null) return;
        Direction facing = be.facing();
        // A missing or vertical facing falls back to EAST, where fx=1 and fz=0 and mast-local x
        // equals block x.
        if (facing == null || facing.getAxis() == Direction.Axis.Y) facing = Direction.EAST;
        // vertex() reads fx and fz, so they must be set before any geometry is emitted in this
        // call.
        this.fx = facing.getStepX();
        this.fz = facing.getStepZ();

        BlockPos pos = be.getBlockPos();
        Camera camera = dispatcher.camera;
        if (camera == null) return;
        Vec3 cam = camera.getPosition();
        // The cull centre is 8 px out along the facing and 5 blocks up, which is CENTRE_Y/16.
        double cx = pos.getX() + 0.5 + CENTRE_X * fx / 16.0 - cam.x;
        double cy = pos.getY() + 5.0 - cam.y;
        double cz = pos.getZ() + 0.5 + CENTRE_X * fz / 16.0 - cam.z;

        double dist = Math.sqrt(cx * cx + cy * cy + cz * cz);
        if (dist > CULL) return;
        // skip when the centre lies outside the view cone widened by the mast's radius
        if (dist > 5.4f && !inShadowPass()) {
            Vector3f look = camera.getLookVector();
            // dist is positive here, so this is the cosine of the angle between the view direction
            // and the mast centre.
            double cos = (cx * look.x() + cy * look.y() + cz * look.z()) / dist;
            // The cone is widened by the mast's angular radius; at 10 blocks that adds asin(0.34)
            // ≈ 0.35 rad. The min keeps asin in its domain.
            double lim = coneHalf + Math.asin(Math.min(1.0, RADIUS / dist));
            // A limit of π or more covers every direction, so nothing is culled.
            if (lim < Math.PI && cos < Math.cos(lim)) return;
        }

        // This must run before the first vertex, because vertex() uses only the copied matrices.
        loadPose(pose.last());

        // stable per-position phase offset, so neighbouring masts don't wave in step
        int seedBits = (int) (pos.asLong() * -7046029254386353131L >>> 40);
        float seed = (seedBits & 0x3FF) * (2.0f * (float) Math.PI / 1024.0f);
        long gt = level.getGameTime();
        // A negative slot skips both flags only; the signs, bell and poster still draw.
        int slot = MastFlagAtlas.slot(be.lookHash(), be.base(), be.layers());
        if (slot >= 0) {
            // For example, at 64 blocks the fade is (80−64)/32 = 0.5.
            float fade = dist <= FADE_START ? 1.0f
                : dist >= FADE_END ? 0.0f : (float) ((FADE_END - dist) / (FADE_END - FADE_START));
            int flameN = dist <= NEAR ? FLAME_NEAR_N : dist <= FADE_END ? FLAME_MID_N : 1;
            int penN = dist <= NEAR ? PEN_NEAR_N : dist <= FADE_END ? PEN_MID_N : 1;

            // a calm and a brisk wave; the wind shifts amplitude from the first to the second
            float u = (gt % PERIOD + partial) / (float) PERIOD;
            // 40·2π matches CALM_CYCLES, and the brisk literal is 96·2π.
            float phCalm = u * 251.32741f;   // CALM_CYCLES turns per period
            float phBrisk = u * 603.1858f;   // BRISK_CYCLES turns per period
            float w = wind;
            // At wind 0.5 and full fade the calm amplitude is 2.15 px and the brisk one 1.725 px.
            float aCalm = Mth.lerp(w, CALM_AMP, CALM_AMP_STORM) * fade;
            float aBrisk = Mth.lerp(w, BRISK_AMP, BRISK_AMP_STORM) * fade;

            // With the cutout type, transparent atlas texels leave holes instead of blending.
            VertexConsumer vc = buffers.getBuffer(RenderType.entityCutout(MastFlagAtlas.ATLAS_ID));
            int cellX = MastFlagAtlas.cellX(slot), cellY = MastFlagAtlas.cellY(slot); // the slot's atlas corner

            // The flame is lit from one block toward the facing and 6 up; the pennant is lit from
            // the opposite side and 4 up.
            int lightFlame = light(level, pos, facing, 6);
            cloth(vc, false, flameN, FLAME_X, FLAME_TOP, FLAME_LEN, FLAME_H, 1,
                phCalm + seed, phBrisk + seed * 1.7f, aCalm, aBrisk,
                cellX + 1, cellY + 1, 40, 20, lightFlame);

            int lightPen = light(level, pos, facing.getOpposite(), 4);
            // The pennant takes the same two phases minus PEN_DELAY, with scaled amplitudes and
            // its own texture rectangle.
            cloth(vc, true, penN, PEN_X, PEN_TOP, PEN_LEN, PEN_H, -1,
                phCalm + seed - PEN_DELAY, phBrisk + seed * 1.7f - PEN_DELAY,
                aCalm * PEN_AMP, aBrisk * PEN_AMP, cellX + 43, cellY + 1, 20, 10, lightPen);
        }

        if (TownWarSigns.any(pos.asLong())) TownWarSigns.mast(pose, buffers, pos.asLong(),
            facing.getStepX(), facing.getStepZ(), gt, partial,
            light(level, pos, facing, 6), dist);

        // a rung bell swings with a decaying amplitude
        long rung = be.bellRungAt();
        float swing = 0.0f;
        if (rung > 0L) {
            // t counts ticks since the ring; a negative t, or rung 0, leaves the bell still.
            float t = gt - rung + partial;
            // The swing is in radians. At t=5 it is sin(1.59)/(4+1.67) ≈ 0.18, it shrinks as the
            // divisor grows, and it is zero from tick 50 on.
            if (t >= 0.0f && t < RING_TICKS)
                swing = Mth.sin(t / 3.1415927f) / (4.0f + t / 3.0f);
        }
        bell(buffers, swing, light(level, pos, facing.getOpposite(), 2));

        if (dist <= POSTER_DIST && TownRegisterClient.posterAt(pos.asLong())) {
            poster(buffers, gt, partial, light(level, pos, facing, 2));
        }
    }

    /**
     * The poster is one quad on each side of the mast, each hung from a fixed top edge.
     */
    private void poster(MultiBufferSource buffers, long gt, float partial, int light) {
        VertexConsumer vc = buffers.getBuffer(RenderType.entityCutout(PAPER));
        // the bottom edge sways out from the top one every 60 ticks
        float u = (gt % 60L + partial) / 60.0f;
        // flap goes from 0 to 1 px and back every 60 ticks.
        float flap = 0.5f + 0.5f * Mth.sin(u * 6.2831855f);
        float z = POSTER_Z, zb = POSTER_Z + flap;
        float x0 = -POSTER_HALF, x1 = POSTER_HALF;
        float y0 = POSTER_Y0, y1 = POSTER_Y1;

        vertex(vc, x0, y0, zb, 0.0f, 1.0f, light, 0, 0, 1);
        vertex(vc, x1, y0, zb, 1.0f, 1.0f, light, 0, 0, 1);
        vertex(vc, x1, y1, z, 1.0f, 0.0f, light, 0, 0, 1);
        vertex(vc, x0, y1, z, 0.0f, 0.0f, light, 0, 0, 1);
        // The back quad mirrors z and reverses u, so the sheet reads the same way from behind.
        vertex(vc, x1, y0, -zb, 0.0f, 1.0f, light, 0, 0, -1);
        vertex(vc, x0, y0, -zb, 1.0f, 1.0f, light, 0, 0, -1);
        vertex(vc, x0, y1, -z, 1.0f, 0.0f, light, 0, 0, -1);
        vertex(vc, x1, y1, -z, 0.0f, 0.0f, light, 0, 0, -1);
    }

    static final float CENTRE_X = 8.0f, CENTRE_Y = 80.0f;
    /**
     * RADIUS is in blocks, unlike the pixel-based geometry constants.
     */
    static final float RADIUS = 3.4f;
    static final int RING_TICKS = 50;

    private final BlockEntityRenderDispatcher dispatcher;
    /**
     * light() reuses this probe, so it holds only the last sampled position.
     */
    private final BlockPos.MutableBlockPos probe = new BlockPos.MutableBlockPos();

    /**
     * These are per-instance scratch buffers that each cloth call overwrites, sized for the
     * largest segment count.
     */
    private final float[] nodeX = new float[FLAME_NEAR_N + 1];
    private final float[] nodeZ = new float[FLAME_NEAR_N + 1];
    private final float[] normX = new float[FLAME_NEAR_N + 1];
    private final float[] normZ = new float[FLAME_NEAR_N + 1];
    private final float[] segX = new float[FLAME_NEAR_N];
    private final float[] segZ = new float[FLAME_NEAR_N];
    /**
     * MastFlagAtlas.edges fills this buffer, and only the count it returns is read.
     */
    private final int[] edges = new int[4];

    // block-local = (0.5 + (fx·x − fz·z)/16, y/16, 0.5 + (fx·z + fz·x)/16), then the
    // pose matrices copied once per render call
    private float m00, m01, m02, m10, m11, m12, m20, m21, m22, m30, m31, m32;
    private float n00, n01, n02, n10, n11, n12, n20, n21, n22;
    /**
     * These start as east (1, 0), and render resets them for every mast.
     */
    private int fx = 1, fz = 0;

    public MastRenderer(BlockEntityRendererProvider.Context ctx) { this.dispatcher = ctx.getBlockEntityRenderDispatcher(); }

    /**
     * The flag is built as n+1 nodes in the horizontal plane, with x along the flag, z sideways
     * and dir choosing the side. Each span becomes a two-sided ribbon of full height, plus cap
     * strips on pixel-row boundaries when drawn at full resolution.
     */
    private void cloth(VertexConsumer vc, boolean pennant, int n, float hoistX, float top, float len, float height, int dir,
                       float phCalm, float phBrisk, float aCalm, float aBrisk,
                       int tx, int ty, int tw, int th, int light) {
        float seg = len / n;
        nodeX[0] = hoistX; nodeZ[0] = 0.0f;
        // When fade has zeroed both amplitudes, every node lies on a straight line.
        boolean still = aCalm == 0.0f && aBrisk == 0.0f;
        for (int i = 1; i <= n; i++) {
            // Scaling the offset by s keeps the hoist end nearly at rest while the fly moves most.
            float s = (float) i / n;
            // sideways offset grows from the hoist toward the fly
            float off = still ? 0.0f : s * (aCalm * Mth.sin(phCalm - s * K_CALM)
                                          + aBrisk * Mth.sin(phBrisk - s * K_BRISK));
            // keep the segment length: the offset is taken out of the step along the flag
            float dz = off - nodeZ[i - 1];
            // Each step along the flag keeps the segment length whenever it can. For seg=2 and a
            // sideways move of 1, the step is √3 ≈ 1.73. It never drops below seg/2, so a larger
            // sideways jump stretches the segment instead.
            float dx = (float) Math.sqrt(Math.max(seg * seg - dz * dz, 0.25f * seg * seg));
            nodeX[i] = nodeX[i - 1] + dir * dx;
            nodeZ[i] = off;
        }

        // Since every step has dx ≥ seg/2 > 0, l is never zero.
        for (int i = 0; i < n; i++) {
            float ex = nodeX[i + 1] - nodeX[i], ez = nodeZ[i + 1] - nodeZ[i];
            float l = (float) Math.sqrt(ex * ex + ez * ez);
            // The segment normal is the horizontal perpendicular (−ez, ex).
            segX[i] = -ez / l; segZ[i] = ex / l;
        }
        // Each inner node averages the normals of its two segments; the end nodes use their single
        // segment because the indices are clamped.
        for (int i = 0; i <= n; i++) {
            float ax = segX[Math.max(0, i - 1)] + segX[Math.min(n - 1, i)];
            float az = segZ[Math.max(0, i - 1)] + segZ[Math.min(n - 1, i)];
            float l = (float) Math.sqrt(ax * ax + az * az);
            normX[i] = ax / l; normZ[i] = az / l;
        }

        // Atlas pixel coordinates become UVs by dividing by 512.
        float inv = 1.0f / 512.0f;
        float v0 = ty * inv, v1 = (ty + th) * inv;
        float bot = top - height;
        for (int i = 0; i < n; i++) {
            // Texture columns are split evenly across segments, so the near flame gives 2 of its
            // 40 columns to each span.
            float ua = (tx + (float) tw * i / n) * inv, ub = (tx + (float) tw * (i + 1) / n) * inv;
            float ax = nodeX[i], az = nodeZ[i], bx = nodeX[i + 1], bz = nodeZ[i + 1];
            float anx = normX[i], anz = normZ[i], bnx = normX[i + 1], bnz = normZ[i + 1];
            float aox = anx * HALF, aoz = anz * HALF, box = bnx * HALF, boz = bnz * HALF;

            // The front face sits HALF along the node normal and the back face HALF against it.
            // The back vertices run in reverse order, so both faces wind outward.
            vertex(vc, ax + aox, bot, az + aoz, ua, v1, light, anx, 0, anz);
            vertex(vc, bx + box, bot, bz + boz, ub, v1, light, bnx, 0, bnz);
            vertex(vc, bx + box, top, bz + boz, ub, v0, light, bnx, 0, bnz);
            vertex(vc, ax + aox, top, az + aoz, ua, v0, light, anx, 0, anz);
            vertex(vc, ax - aox, top, az - aoz, ua, v0, light, -anx, 0, -anz);
            vertex(vc, bx - box, top, bz - boz, ub, v0, light, -bnx, 0, -bnz);
            vertex(vc, bx - box, bot, bz - boz, ub, v1, light, -bnx, 0, -bnz);
            vertex(vc, ax - aox, bot, az - aoz, ua, v1, light, -anx, 0, -anz);

            // edge caps on this span, only at full resolution
            if (n == (pennant ? PEN_NEAR_N : FLAME_NEAR_N)) {
                int k = MastFlagAtlas.edges(pennant, i, edges);
                float rowH = height / th;
                for (int e = 0; e < k; e++) {
                    // Each edge entry stores a row boundary in its upper bits; bit 0 set means the
                    // cap faces down.
                    int row = edges[e] >> 1;
                    boolean under = (edges[e] & 1) != 0;
                    // rowH is one texture row of height, which is 1 px for both flags since height
                    // equals th.
                    float y = top - row * rowH;
                    // An up-facing cap samples the centre of the row below the boundary, and a
                    // down-facing cap samples the row above it.
                    float v = (ty + (under ? row - 1 : row) + 0.5f) * inv;
                    if (!under) {
                        vertex(vc, ax + aox, y, az + aoz, ua, v, light, 0, 1, 0);
                        vertex(vc, bx + box, y, bz + boz, ub, v, light, 0, 1, 0);
                        vertex(vc, bx - box, y, bz - boz, ub, v, light, 0, 1, 0);
                        vertex(vc, ax - aox, y, az - aoz, ua, v, light, 0, 1, 0);
                    } else {
                        vertex(vc, ax - aox, y, az - aoz, ua, v, light, 0, -1, 0);
                        vertex(vc, bx - box, y, bz - boz, ub, v, light, 0, -1, 0);
                        vertex(vc, bx + box, y, bz + boz, ub, v, light, 0, -1, 0);
                        vertex(vc, ax + aox, y, az + aoz, ua, v, light, 0, -1, 0);
                    }
                }
            }
        }
    }

    // The bell, built from the vanilla bell sprite: {@code from x y z ; size x y z ; u v}
    // per cube, in pixels, swung about the yoke.
    private void bell(MultiBufferSource buffers, float swing, int light) {
        // Bell UVs are laid out on the 32-pixel bell texture and mapped into the block atlas
        // through the sprite as fractions u/32 and v/32.
        TextureAtlasSprite sp = BellRenderer.BELL_RESOURCE_LOCATION.sprite();
        VertexConsumer vc = buffers.getBuffer(RenderType.entitySolid(TextureAtlas.LOCATION_BLOCKS));
        float cs = Mth.cos(swing), sn = Mth.sin(swing);

        for (float[] c : BELL_CUBES) {
            float x0 = c[0], y0 = c[1], z0 = c[2];
            float dx = c[3], dy = c[4], dz = c[5], tu = c[6], tv = c[7];
            // These are the usual box-unwrap columns: side, top/front, bottom/second side and
            // back, each as wide as the cube's z or x size.
            float uBase = tu, uEdge1 = tu + dz, uEdge2 = tu + dz + dx, uEdge3 = tu + dz + dx + dx;
            float uBack1 = tu + dz + dx + dz, uBack2 = uBack1 + dx;
            float vBase = tv, vEdge = tv + dz, vEnd = tv + dz + dy;
            // Faces follow FACE_N: down, up, −x, −z, +x, +z.
            for (int face = 0; face < 6; face++) {
                float u0, v0, u1, v1;
                switch (face) {
                    case 0 -> { u0 = uEdge1; v0 = vBase; u1 = uEdge2; v1 = vEdge; }
                    case 1 -> { u0 = uEdge2; v0 = vEdge; u1 = uEdge3; v1 = vBase; }
                    case 2 -> { u0 = uBase; v0 = vEdge; u1 = uEdge1; v1 = vEnd; }
                    case 3 -> { u0 = uEdge1; v0 = vEdge; u1 = uEdge2; v1 = vEnd; }
                    case 4 -> { u0 = uEdge2; v0 = vEdge; u1 = uBack1; v1 = vEnd; }
                    default -> { u0 = uBack1; v0 = vEdge; u1 = uBack2; v1 = vEnd; }
                }
                float nx = FACE_N[face][0], ny0 = FACE_N[face][1], nz0 = FACE_N[face][2];
                // Normals get the same X rotation as the positions, so lighting follows the swing.
                float ny = ny0 * cs - nz0 * sn, nz = ny0 * sn + nz0 * cs; // rotate about X
                for (int k = 0; k < 4; k++) {
                    // Corner bits pick the max side: bit 0 for x, bit 1 for y, bit 2 for z.
                    int corner = FACE[face][k];
                    float mx = (corner & 1) != 0 ? x0 + dx : x0;
                    float my = (corner & 2) != 0 ? y0 + dy : y0;
                    float mz = (corner & 4) != 0 ? z0 + dz : z0;
                    // swing about the yoke's axis
                    float qy = my - 12.0f, qz = mz - 8.0f;
                    float ry = qy * cs - qz * sn, rz = qy * sn + qz * cs;
                    float u = (k == 0 || k == 3) ? u1 : u0, v = k < 2 ? v0 : v1;
                    vertex(vc, BELL_X + (mx - 8.0f), BELL_PIVOT_Y + ry, rz,
                        sp.getU(u / 32.0f), sp.getV(v / 32.0f), light, nx, ny, nz);
                }
            }
        }
    }

    /**
     * The head is a 6×7×6 cube over an 8×2×8 lip, whose texture starts at v 13.
     */
    private static final float[][] BELL_CUBES = { // x y z dx dy dz u v
        {5, 6, 5, 6, 7, 6, 0, 0},  // head
        {4, 4, 4, 8, 2, 8, 0, 13}, // lip
    };
    private static final int[][] FACE = {{5, 4, 0, 1}, {3, 2, 6, 7}, {0, 4, 6, 2},
        {1, 0, 2, 3}, {5, 1, 3, 7}, {4, 5, 7, 6}};
    private static final float[][] FACE_N = {{0, -1, 0}, {0, 1, 0}, {-1, 0, 0},
        {0, 0, -1}, {1, 0, 0}, {0, 0, 1}};

    /**
     * This samples the packed block and sky light of the neighbour toward side, raised by up
     * blocks.
     */
    private int light(Level level, BlockPos pos, Direction side, int up) {
        probe.set(pos.getX() + side.getStepX(), pos.getY() + up, pos.getZ() + side.getStepZ());
        return LevelRenderer.getLightColor(level, probe);
    }

    // copy the pose once so each vertex transforms without touching the PoseStack
    private void loadPose(PoseStack.Pose pose) {
        Matrix4f m = pose.pose();
        m00 = m.m00(); m01 = m.m01(); m02 = m.m02();
        m10 = m.m10(); m11 = m.m11(); m12 = m.m12();
        m20 = m.m20(); m21 = m.m21(); m22 = m.m22();
        m30 = m.m30(); m31 = m.m31(); m32 = m.m32();
        Matrix3f nrm = pose.normal();
        n00 = nrm.m00(); n01 = nrm.m01(); n02 = nrm.m02();
        n10 = nrm.m10(); n11 = nrm.m11(); n12 = nrm.m12();
        n20 = nrm.m20(); n21 = nrm.m21(); n22 = nrm.m22();
    }

    /**
     * For example, facing south gives fx=0 and fz=1, so local +x maps to block +z and local +z
     * maps to −x. Local +x always points along the facing.
     */
    private void vertex(VertexConsumer vc, float lx, float ly, float lz, float u, float v,
                        int light, float lnx, float lny, float lnz) {
        float bx = 0.5f + (lx * fx - lz * fz) / 16.0f, by = ly / 16.0f, bz = 0.5f + (lx * fz + lz * fx) / 16.0f;
        // JOML's mCR is column C, row R, so this expands the matrix times (bx, by, bz, 1).
        float x = m00 * bx + m10 * by + m20 * bz + m30;
        float y = m01 * bx + m11 * by + m21 * bz + m31;
        float z = m02 * bx + m12 * by + m22 * bz + m32;
        float wx = lnx * fx - lnz * fz, wz = lnx * fz + lnz * fx;
        float nx = n00 * wx + n10 * lny + n20 * wz;
        float ny = n01 * wx + n11 * lny + n21 * wz;
        float nz = n02 * wx + n12 * lny + n22 * wz;
        float l = (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
        // The transformed normal is renormalised unless it has collapsed to near zero.
        if (l > 1.0e-6f) { nx /= l; ny /= l; nz /= l; }
        // Colour −1 packs every ARGB channel at full, so the texture shows unchanged.
        vc.addVertex(x, y, z, -1, u, v, OverlayTexture.NO_OVERLAY, light, nx, ny, nz);
    }
}
