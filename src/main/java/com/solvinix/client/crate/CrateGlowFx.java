package com.solvinix.client.crate;

import com.solvinix.client.fx.FxContext;
import com.solvinix.client.fx.FxEffect;
import com.solvinix.client.fx.FxGeom;

import net.minecraft.world.phys.Vec3;

/**
 * Glowing halo : two stacked billboards, a wide one and a smaller, lighter
 * core, either breathing steadily or fading out as a one-off burst.
 */
final class CrateGlowFx extends FxEffect
{
    // Texture range passed to every billboard.
    private static final float U0 = 0.50f;
    /**
     * Texture range passed to both billboards.
     */
    private static final float U1 = 0.75f;

    private final int color;
    private final double size;
    private final float strength;
    /** A burst fades out from the start and swells instead of breathing. */
    private final boolean burst;

    CrateGlowFx(Vec3 at, int color, int life, double size, float strength, boolean burst, long seed) {
        super(at, life, seed);
        this.color = color;
        this.size = size;
        this.strength = strength;
        this.burst = burst;
    }

    @Override
    public void render(FxContext ctx) {
        float p = progress(ctx.partial);
        double s = size;
        float a;
        if (burst) {
            // Strong at once, fading quadratically.
            a = (1f - p) * (1f - p) * strength;
            // Swelling as it fades.
            s = size * (0.6 + 0.6 * p);
        } else {
            // Fades in over the first 12% of life and out over the last 25%. At p = 0.9 the
            // envelope is 0.4.
            float env = p < 0.12f ? p / 0.12f : p > 0.75f ? (1f - p) / 0.25f : 1f;
            // Breathing keeps the alpha between 70% and 100% of the envelope.
            a = env * (0.85f + 0.15f * (float) Math.sin(ctx.time * 0.21)) * strength;
        }
        // The wide halo is drawn at 55% alpha.
        FxGeom.billboardTex(ctx.star(), ctx.matrix, ctx.camLeft, ctx.camUp, anchor,
                s, 0f, color, a * 0.55f, U0, U1);
        // A smaller, lighter core on top.
        FxGeom.billboardTex(ctx.star(), ctx.matrix, ctx.camLeft, ctx.camUp,
                anchor.add(0, 0.04, 0), s * 0.45, 0f, FxGeom.lighten(color, 0.7f), a * 0.8f, U0, U1);
    }
}
