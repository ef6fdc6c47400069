/*
 * Draws a player's trail each frame from parallel arrays of points, ages and ids, newest first, of
 * which only the first n are read. render picks the look by style name. Tick-driven and firework
 * styles return at once, constellation and prem_ styles go to their own modules, and the rest are
 * built here from ribbon, wing, bolt and sprites. Every shape fades a point by its age against
 * maxAge, which callers get from maxAge(style). bolt and sprites draw their jitter from rnd on
 * point ids, so each point keeps its own offset as the path moves.
 */
package com.solvinix.client.fx;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/**
 * Trails drawn every frame along a player's recent path. The points come newest first (index 0 is
 * the player) with their age in ticks and a stable id per point, so sprites keep their own
 * look as the path scrolls. Pixel trails are emitted by {@link PixelTrailTicker} and fireworks by
 * {@link FireworksFx}; the constellation and premium trails have their own modules.
 */
public final class TrailRenderers {
    private TrailRenderers() {}

    /** How long, in ticks, a point of {@code style} stays visible. */
    public static float maxAge(String style) {
        // A null or unknown style gets the default life of 20 ticks.
        if (style == null) return 20f;
        if (style.startsWith("prem_")) return PremiumFx2.trailAge(style);
        return switch (style) {
            case "constellation" -> PremiumFx.CONSTELLATION_AGE;
            case "comete" -> 14f;
            case "foudre" -> 10f;
            case "sillage", "ailes" -> 16f;
            case "etendard" -> 18f;
            case "tresse", "phenix" -> 20f;
            case "arcane" -> 22f;
            case "braises" -> 24f;
            case "stardust" -> 26f;
            case "petales" -> 30f;
            case "nebuleuse" -> 36f;
            default -> 20f;
        };
    }

    /** Height of the trail above the feet: a little under the waist, lower when crouching. */
    public static float heightOffset(Player p) {
        // 0.4 of the current bounding-box height; for a box 1.8 tall the trail sits 0.72 above the
        // feet.
        return (float) (p.getBbHeight() * 0.4);
    }

    /** Stable pseudo-random 0..1 per point id and salt. */
    private static float rnd(long id, int salt) {
        // The same id and salt always give the same value, and different salts give separate
        // values for one point.
        long h = id * 0x9E3779B97F4A7C15L + salt * 0xBF58476D1CE4E5B9L;
        h ^= h >>> 31;
        h *= 0x94D049BB133111EBL;
        h ^= h >>> 29;
        // The top 24 bits of the mixed hash are divided by 2^24, so the result lies in [0, 1).
        return (h >>> 40) / (float) (1L << 24);
    }

    public static void render(FxContext ctx, String style, Player player, Vec3[] pts, float[] ages, long[] ids,
                              int n, float maxAge, FxPalette pal, float lod) {
        // Nothing is drawn for a null style or an empty path.
        if (style == null || n < 1) return;
        // These styles draw nothing here: the tick-driven pixel trails and the two firework styles
        // return before any geometry is built.
        if (PixelTrailTicker.tickTrail(style) || "artifices".equals(style) || "mega_artifices".equals(style)) return;
        if ("constellation".equals(style)) {
            PremiumFx.constellation(ctx, pts, ages, ids, n, maxAge, pal, lod);
            return;
        }
        if (style.startsWith("prem_")) {
            PremiumFx2.trail(ctx, style, pts, ages, ids, n, maxAge, pal, lod);
            return;
        }
        switch (style) {
            // The arguments after the palette are the head half width, the tail half width, the
            // peak alpha, the sway and the strand index.
            case "sillage" -> ribbon(ctx, pts, ages, n, maxAge, pal, 0.10, 0.10, 0.55f, 0, 0);
            case "comete" -> {
                ribbon(ctx, pts, ages, n, maxAge, pal, 0.16, 0.0, 0.9f, 0, 0);
                // A bright sprite marks the head of the comet at pts[0], the player's own point.
                FxGeom.billboard(ctx.additive, ctx.matrix, ctx.camLeft, ctx.camUp, pts[0], 0.18, 0f,
                        FxGeom.lighten(pal.main(ctx.time), 0.6f), 0.9f);
            }
            case "etendard" -> ribbon(ctx, pts, ages, n, maxAge, pal, 0.22, 0.22, 0.45f, 0.08, 0);
            case "tresse" -> {
                // Three equal strands; each strand index shifts the sway phase by 2.094 rad, about
                // a third of a turn, so the strands braid around each other.
                for (int s = 0; s < 3; s++) ribbon(ctx, pts, ages, n, maxAge, pal, 0.04, 0.02, 0.7f, 0.12, s);
            }
            case "ailes" -> {
                // Two wide sheets spread to either side of the path.
                wing(ctx, pts, ages, n, maxAge, pal, 1);
                wing(ctx, pts, ages, n, maxAge, pal, -1);
            }
            case "foudre" -> bolt(ctx, pts, ages, ids, n, maxAge, pal);
            case "phenix" -> {
                // The phoenix ribbon takes the custom colours when the palette has them, and
                // otherwise a fixed warm two-colour gradient. The rainbow flag carries over either
                // way.
                ribbon(ctx, pts, ages, n, maxAge, new FxPalette(0xFF7A2A, pal.custom() ? pal.colors() : new int[]{0xFFB347, 0xFF5A1E}, pal.rainbow()),
                        0.2, 0.0, 0.8f, 0, 0);
                sprites(ctx, pts, ages, ids, n, maxAge, pal, 0xFFB347, 0.07, lod);
            }
            case "stardust", "arcane", "braises", "petales", "nebuleuse" -> {
                // The sprite colour used when the palette is not custom; stardust falls to the
                // default.
                int fallback = switch (style) {
                    case "arcane" -> 0xB060FF;
                    case "braises" -> 0xFF7A2A;
                    case "petales" -> 0xFF9AC0;
                    case "nebuleuse" -> 0x7A8CFF;
                    default -> 0xFFF0B0;
                };
                if ("arcane".equals(style)) ribbon(ctx, pts, ages, n, maxAge, pal, 0.05, 0.0, 0.5f, 0.1, 0);
                // Nebula sprites are drawn at 0.22 base size, against 0.06 for the other sprite
                // styles.
                sprites(ctx, pts, ages, ids, n, maxAge, pal, fallback, "nebuleuse".equals(style) ? 0.22 : 0.06, lod);
            }
            // Any other style name gets a thin plain ribbon.
            default -> ribbon(ctx, pts, ages, n, maxAge, pal, 0.08, 0.08, 0.5f, 0, 0);
        }
    }

    /** Fade 1 → 0 over a point's life. */
    private static float fade(float age, float maxAge) {
        // maxAge is floored at 1 so there is no division by zero. The smoothstep turns age 5 of 20
        // (f = 0.75) into 0.75² × 1.5 ≈ 0.84. Any age at or past maxAge gives 0.
        float f = 1f - age / Math.max(1f, maxAge);
        return f <= 0f ? 0f : f * f * (3f - 2f * f);
    }

    /**
     * A camera-facing ribbon along the path, half width going from {@code w0} at the player to
     * {@code w1} at the tail; {@code wave} sways it sideways, {@code strand} phase-shifts braids.
     */
    private static void ribbon(FxContext ctx, Vec3[] pts, float[] ages, int n, float maxAge, FxPalette pal,
                               double w0, double w1, float alpha, double wave, int strand) {
        Vec3 prev = null;
        for (int i = 0; i < n; i++) {
            // u runs from 0 for a fresh point to 1 at maxAge; it scales the sway and interpolates
            // the width.
            float u = ages[i] / Math.max(1f, maxAge);
            Vec3 p = pts[i];
            if (wave > 0) {
                // The phase moves with both time and age, so the sway travels down the trail;
                // strands are 2.094 rad apart.
                double ph = ctx.time * 0.25 - ages[i] * 0.4 + strand * 2.094;
                p = p.add(Math.cos(ph) * wave * u, Math.sin(ph) * wave * u, Math.sin(ph) * wave * u);
            }
            // Segments join consecutive displaced points, so n = 1 draws nothing.
            if (prev != null) {
                float a0 = fade(ages[i - 1], maxAge) * alpha, a1 = fade(ages[i], maxAge) * alpha;
                // Half widths are interpolated by age: for comete (0.16 to 0) a point at u = 0.5
                // is 0.08 wide.
                double hw0 = w0 + (w1 - w0) * (ages[i - 1] / Math.max(1f, maxAge));
                double hw1 = w0 + (w1 - w0) * u;
                int c0 = pal.at(ages[i - 1] / Math.max(1f, maxAge), ctx.time), c1 = pal.at(u, ctx.time);
                FxGeom.ribbonTapered(ctx.additive, ctx.matrix, ctx.cam, prev, p, hw0, hw1, c0, a0, c1, a1);
            }
            prev = p;
        }
    }

    /** One wing: a sheet fanning out sideways and upward from the path. */
    private static void wing(FxContext ctx, Vec3[] pts, float[] ages, int n, float maxAge, FxPalette pal, int side) {
        for (int i = 1; i < n; i++) {
            Vec3 a = pts[i - 1], b = pts[i];
            Vec3 dir = b.subtract(a);
            // Zero-length segments are skipped, and so are vertical ones, whose cross product with
            // up is zero and cannot be normalised.
            if (dir.lengthSqr() < 1e-8) continue;
            Vec3 lat = dir.cross(new Vec3(0, 1, 0));
            if (lat.lengthSqr() < 1e-8) continue;
            lat = lat.normalize().scale(side);
            float u0 = ages[i - 1] / Math.max(1f, maxAge), u1 = ages[i] / Math.max(1f, maxAge);
            // The span is 0.9 at a fresh point and shrinks to 0 at maxAge; the outer edge also
            // rises by 0.3 × span.
            double span0 = 0.9 * (1 - u0), span1 = 0.9 * (1 - u1);
            Vec3 a2 = a.add(lat.scale(span0)).add(0, 0.3 * span0, 0);
            Vec3 b2 = b.add(lat.scale(span1)).add(0, 0.3 * span1, 0);
            int col = pal.at(u0, ctx.time);
            // The colour comes from the segment's newer end (i - 1) and the alpha from its older
            // end (i).
            FxGeom.quad2(ctx.additive, ctx.matrix, a, b, b2, a2, col, fade(ages[i], maxAge) * 0.45f,
                    FxGeom.lighten(col, 0.5f), 0f);
        }
    }

    /** A jagged bolt through the path, re-jittered a few times per second. */
    private static void bolt(FxContext ctx, Vec3[] pts, float[] ages, long[] ids, int n, float maxAge, FxPalette pal) {
        // The jitter seed changes every 3 units of time, so the bolt re-jags a few times per
        // second, not every frame.
        int frame = (int) (ctx.time / 3);
        Vec3 prev = null;
        for (int i = 0; i < n; i++) {
            // Adding frame to the id reseeds every point at each step. Salts 1 and 2 give separate
            // jitters in [-0.5, 0.5).
            float j = rnd(ids[i] + frame, 1) - 0.5f, k = rnd(ids[i] + frame, 2) - 0.5f;
            // Point 0 is never jittered, so the bolt stays attached to the player.
            Vec3 p = i == 0 ? pts[0] : pts[i].add(j * 0.3, k * 0.3, (j - k) * 0.2);
            if (prev != null) {
                float a = fade(ages[i], maxAge);
                // Custom palettes colour the bolt by index along the trail; otherwise it is a
                // fixed pale blue.
                int col = pal.custom() ? pal.at((float) i / n, ctx.time) : 0xBFE4FF;
                FxGeom.ribbon(ctx.additive, ctx.matrix, ctx.cam, prev, p, 0.08, col, a * 0.35f, a * 0.35f);
                FxGeom.ribbon(ctx.additive, ctx.matrix, ctx.cam, prev, p, 0.025, 0xFFFFFF, a, a);
            }
            prev = p;
        }
    }

    /** Glinting sprites scattered around the path points; each keeps its offset through its id. */
    private static void sprites(FxContext ctx, Vec3[] pts, float[] ages, long[] ids, int n, float maxAge,
                                FxPalette pal, int fallback, double size, float lod) {
        // An lod above 0.75 draws every point; otherwise only every second point is drawn.
        int step = lod > 0.75f ? 1 : 2;
        // The loop starts at 1, so no sprite sits on the player's own point.
        for (int i = 1; i < n; i += step) {
            float a = fade(ages[i], maxAge);
            if (a <= 0f) continue;
            // Offsets stay within ±0.2 per axis. oy also sinks 0.01 per tick of age, so after 20
            // ticks a sprite has drifted 0.2 down.
            double ox = (rnd(ids[i], 3) - 0.5) * 0.4, oy = (rnd(ids[i], 4) - 0.5) * 0.4 - ages[i] * 0.01;
            double oz = (rnd(ids[i], 5) - 0.5) * 0.4;
            Vec3 c = pts[i].add(ox, oy, oz);
            // ids & 7 picks one of eight palette slots, which stays the same for the point's whole
            // life.
            int col = pal.custom() ? pal.pick((int) (ids[i] & 7), 8, ctx.time) : fallback;
            float tw = 0.6f + 0.4f * (float) Math.sin(ctx.time * 0.7 + rnd(ids[i], 6) * 6.28);
            // Sprite size ranges from 0.6 to 1.4 times the base size.
            double s = size * (0.6 + 0.8 * rnd(ids[i], 7));
            if (ctx.textured) {
                // q is 0, 1 or 2 and selects one of three quarter-wide texture ranges, q × 0.25 to
                // q × 0.25 + 0.25; the rotation grows with age.
                int q = (int) (rnd(ids[i], 8) * 3);
                FxGeom.billboardTex(ctx.star(), ctx.matrix, ctx.camLeft, ctx.camUp, c, s * 1.6, ages[i] * 0.05f,
                        col, a * tw, q * 0.25f, q * 0.25f + 0.25f);
            } else {
                FxGeom.billboard(ctx.additive, ctx.matrix, ctx.camLeft, ctx.camUp, c, s, 0f, col, a * tw);
            }
        }
    }
}
