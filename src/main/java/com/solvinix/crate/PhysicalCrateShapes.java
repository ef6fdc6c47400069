/*
 * Builds, once at class load, the voxel shapes and model bounds for each crate tier and serves
 * them by crate id and horizontal facing. Tier dimensions are doubled by SIZE, padded by MARGIN,
 * rotated around the block centre for each of four facings and clamped to per-use limits, giving
 * outline, collision, wide-collision and aim shapes. Lookups go through entry(), which sends a
 * null id to a fixed fallback box and an unlisted id to the standard tier, and through index(),
 * which turns the facing into an array slot.
 */
package com.solvinix.crate;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.BooleanOp;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class PhysicalCrateShapes {

    public static final float SIZE = 2.0f;
    public static final float RENDER_SCALE = 2.20f;

    /**
     * Padding added on every side of each box and of the model bounds, in the sixteenth-of-block
     * units Block.box takes.
     */
    public static final float MARGIN = 0.5f;

    /**
     * Height cap for collision and wide-collision shapes; outline and aim shapes use OUTLINE_MAX
     * instead.
     */
    public static final float COLLISION_MAX = 32.0f;

    public static final float OUTLINE_MAX = 48.0f;

    /**
     * Horizontal overhang allowed for collision shapes, so x and z are clamped to [-16, 32].
     */
    static final float OUT = 16.0f;

    /**
     * Horizontal overhang for outline, aim and wide shapes, clamping x and z to [-48, 64].
     */
    static final float OUT_AIM = 48.0f;

    private PhysicalCrateShapes() {}

    /**
     * Unscaled half-extents of one tier: body half-width, depth behind and in front of the centre,
     * pedestal height (base), body top, then the upper box (t fields) and the pedestal half-sizes,
     * which are zero when a tier has no pedestal.
     */
    private record Dims(float hx, float back, float front, float base, float top,
                        float thx, float tBack, float tFront, float tTop,
                        float pedHx, float pedHz) {}

    private static final Dims BOIS = new Dims(6.27f, 4.24f, 5.01f, 0f, 8.03f, 1.90f, 0.32f, 0.32f, 9.39f, 0f, 0f);
    private static final Dims FER = new Dims(7.65f, 5.17f, 6.11f, 0f, 9.79f, 2.31f, 0.39f, 0.39f, 11.44f, 0f, 0f);
    private static final Dims OR = new Dims(8.72f, 5.90f, 6.96f, 0f, 11.17f, 2.64f, 0.44f, 0.44f, 13.05f, 0f, 0f);
    private static final Dims DIAMANT = new Dims(9.79f, 6.62f, 7.82f, 0f, 12.54f, 2.96f, 0.50f, 0.50f, 14.65f, 0f, 0f);

    private static final Dims PRESTIGE = new Dims(11.09f, 7.5f, 8.86f, 3.19f, 16.95f, 4.31f, 2.72f, 3.27f, 23.40f,
        14.36f, 10.77f);

    /**
     * Row t lists the ids of TIERS[t], so both arrays must stay the same length and order; an id
     * listed twice keeps only its later tier.
     */
    private static final String[][] IDS = {
        { "vote" },
        { "standard", "arme", "compagnon" },
        { "caisse_cosmetiques", "caisse_montures", "caisse_emotes", "caisse_emotes_danses", "caisse_emotes_duos",
          "caisse_emotes_poses", "caisse_emotes_groupe" },
        { "elite", "arme_elite", "compagnon_elite" },
        { "caisse_prestige" },
    };

    private static final Dims[] TIERS = { BOIS, FER, OR, DIAMANT, PRESTIGE };

    /**
     * Each shape array is indexed by Direction.get2DDataValue; bounds holds minX, minY, minZ,
     * maxX, maxY, maxZ in facing-local units.
     */
    private record Entry(VoxelShape[] outline, VoxelShape[] collision, VoxelShape[] aim, VoxelShape[] wide,
                         float[] bounds) {}

    /**
     * Returned for a null id or facing; the NS box is inset on z, the EW box on x.
     */
    private static final VoxelShape FALLBACK_NS = Block.box(0.0, 0.0, 1.5, 16.0, 15.5, 14.5);
    private static final VoxelShape FALLBACK_EW = Block.box(1.5, 0.0, 0.0, 14.5, 15.5, 16.0);

    private static final Map<String, Entry> BY_ID = new HashMap<>();
    private static final Entry STANDARD;

    static {
        // Every tier is built once; STANDARD takes index 1, the tier of "standard", "arme" and
        // "compagnon", and also serves ids absent from IDS.
        Entry[] built = new Entry[TIERS.length];
        for (int t = 0; t < TIERS.length; t++) {
            built[t] = build(scaled(TIERS[t]));
            for (String id : IDS[t]) BY_ID.put(id, built[t]);
        }
        STANDARD = built[1];
    }

    /**
     * A null or vertical facing gives index -1 and so the fallback; a horizontal facing picks its
     * prebuilt shape.
     */
    public static VoxelShape outline(String kindId, Direction facing) {
        Entry e = entry(kindId);
        if (e == null) return fallback(facing);
        int i = index(facing);
        return i < 0 ? fallback(facing) : e.outline[i];
    }

    public static VoxelShape collision(String kindId, Direction facing) {
        Entry e = entry(kindId);
        if (e == null) return fallback(facing);
        int i = index(facing);
        return i < 0 ? fallback(facing) : e.collision[i];
    }

    /**
     * Reaches as far sideways as the outline but is capped at collision height.
     */
    public static VoxelShape wideCollision(String kindId, Direction facing) {
        Entry e = entry(kindId);
        if (e == null) return fallback(facing);
        int i = index(facing);
        return i < 0 ? fallback(facing) : e.wide[i];
    }

    public static VoxelShape aim(String kindId, Direction facing) {
        Entry e = entry(kindId);
        if (e == null) return fallback(facing);
        int i = index(facing);
        return i < 0 ? fallback(facing) : e.aim[i];
    }

    /**
     * Returns a copy so callers cannot alter the cached bounds; null only for a null id, since
     * unknown ids resolve to the standard tier.
     */
    public static float[] modelBounds(String kindId) {
        Entry e = entry(kindId);
        return e == null ? null : e.bounds.clone();
    }

    /**
     * Unlike entry(), reports false for ids that would fall back to the standard tier.
     */
    public static boolean known(String kindId) {
        return kindId != null && BY_ID.containsKey(kindId);
    }

    private static Entry entry(String kindId) {
        if (kindId == null) return null;
        Entry e = BY_ID.get(kindId);
        return e != null ? e : STANDARD;
    }

    /**
     * UP and DOWN also yield -1 from get2DDataValue, so they fall back like null.
     */
    private static int index(Direction facing) {
        return facing == null ? -1 : facing.get2DDataValue();
    }

    private static VoxelShape fallback(Direction facing) {
        return facing != null && facing.getAxis() == Direction.Axis.X ? FALLBACK_EW : FALLBACK_NS;
    }

    /**
     * For example, BOIS hx 6.27 becomes 12.54.
     */
    private static Dims scaled(Dims d) {
        float k = SIZE;
        return new Dims(d.hx * k, d.back * k, d.front * k, d.base * k, d.top * k, d.thx * k,
            d.tBack * k, d.tFront * k, d.tTop * k, d.pedHx * k, d.pedHz * k);
    }

    /**
     * Block.box stores the aim shape in block units, so its bounding box can be offset by pos
     * directly; null when the shape is empty.
     */
    public static AABB worldBox(String kindId, Direction facing, BlockPos pos) {
        VoxelShape s = aim(kindId, facing);
        return s.isEmpty() ? null : s.bounds().move(pos);
    }

    private static Entry build(Dims d) {
        VoxelShape[] outline = new VoxelShape[4];
        VoxelShape[] collision = new VoxelShape[4];
        VoxelShape[] aim = new VoxelShape[4];
        VoxelShape[] wide = new VoxelShape[4];
        for (int i = 0; i < 4; i++) {
            Direction f = Direction.from2DDataValue(i);
            outline[i] = shape(d, f, OUTLINE_MAX, OUT_AIM);
            collision[i] = shape(d, f, COLLISION_MAX, OUT);
            // Aim shares the outline shape objects rather than building a separate shape.
            aim[i] = outline[i];
            wide[i] = shape(d, f, COLLISION_MAX, OUT_AIM);
        }
        float m = MARGIN;
        // Each bound takes the widest of body, upper box and pedestal plus the margin; for scaled
        // PRESTIGE, hx = max(22.18, 8.62, 28.72) + 0.5 = 29.22.
        float hx = Math.max(Math.max(d.hx, d.thx), d.pedHx) + m;
        float back = Math.max(Math.max(d.back, d.tBack), d.pedHz) + m;
        float front = Math.max(Math.max(d.front, d.tFront), d.pedHz) + m;
        float top = Math.max(d.top, d.tTop + m);
        return new Entry(outline, collision, aim, wide, new float[] { -hx, 0f, -back, hx, top, front });
    }

    /**
     * Unions an optional pedestal, the body and the upper box, which starts at the body top so
     * they stack. Scaled PRESTIGE's upper top, 46.8 + 0.5 = 47.3, fits under OUTLINE_MAX 48 but is
     * cut to 32 in collision shapes.
     */
    private static VoxelShape shape(Dims d, Direction f, float maxY, float out) {
        float m = MARGIN;
        VoxelShape s = Shapes.empty();
        // Tiers with zero pedestal half-width skip this box.
        if (d.pedHx > 0f) {
            s = or(s, box(f, -d.pedHx - m, d.pedHx + m, 0f, d.base, -d.pedHz - m, d.pedHz + m, maxY, out));
        }
        s = or(s, box(f, -d.hx - m, d.hx + m, 0f, d.top, -d.back - m, d.front + m, maxY, out));
        s = or(s, box(f, -d.thx - m, d.thx + m, d.top, d.tTop + m, -d.tBack - m, d.tFront + m, maxY, out));
        return s.optimize();
    }

    /**
     * A null b comes from a box clamped to nothing and leaves a unchanged; optimize runs once at
     * the end of shape.
     */
    private static VoxelShape or(VoxelShape a, VoxelShape b) {
        return b == null ? a : Shapes.joinUnoptimized(a, b, BooleanOp.OR);
    }

    /**
     * Rotates a facing-local box (x across, z back to front, origin at the block centre 8, 8) into
     * block coordinates, SOUTH being the unrotated default case.
     */
    private static VoxelShape box(Direction f, float x0, float x1, float y0, float y1,
                                  float z0, float z1, float maxY, float out) {
        float wx0, wx1, wz0, wz1;
        switch (f) {
            case NORTH -> { wx0 = 8f - x1; wx1 = 8f - x0; wz0 = 8f - z1; wz1 = 8f - z0; }
            case EAST  -> { wx0 = 8f + z0; wx1 = 8f + z1; wz0 = 8f - x1; wz1 = 8f - x0; }
            case WEST  -> { wx0 = 8f - z1; wx1 = 8f - z0; wz0 = 8f + x0; wz1 = 8f + x1; }
            default    -> { wx0 = 8f + x0; wx1 = 8f + x1; wz0 = 8f + z0; wz1 = 8f + z1; }
        }
        // Example: the scaled PRESTIGE pedestal spans -29.22..29.22, so -21.22..37.22 in the
        // block, clamped to -16..32 with OUT but kept whole with OUT_AIM.
        wx0 = clamp(wx0, -out, 16f + out);
        wx1 = clamp(wx1, -out, 16f + out);
        wz0 = clamp(wz0, -out, 16f + out);
        wz1 = clamp(wz1, -out, 16f + out);
        float ya = clamp(y0, 0f, maxY);
        float yb = clamp(y1, 0f, maxY);
        // Clamping can leave a box thin or inverted; such boxes are dropped instead of being
        // passed to Block.box.
        if (wx1 - wx0 < 0.001f || wz1 - wz0 < 0.001f || yb - ya < 0.001f) return null;
        return Block.box(wx0, ya, wz0, wx1, yb, wz1);
    }

    private static float clamp(float v, float lo, float hi) {
        return v < lo ? lo : Math.min(v, hi);
    }
}
