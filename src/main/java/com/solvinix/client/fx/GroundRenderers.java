/*
 * Maps a ground-aura style name to a drawing routine, which draws straight into the frame's
 * additive buffer from FxContext around the player's feet. The routines keep no state: rotation,
 * bobbing and pulsing all come from ctx.time, so the same time always gives the same picture. An
 * lod above 0.75 selects the finer segment and element counts. Colours come from FxPalette, with
 * pick spreading shades over repeated elements and main giving the dominant tint. Names not
 * matched here go to PixelStyles, the only target that also gets the player.
 */
package com.solvinix.client.fx;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/**
 * Ground auras drawn every frame under a player's feet: the runic ring, orbiting orbs, the arcane
 * seal and the crown of rays here; the pixel styles, the prestige seal and the premium grounds
 * through their own modules.
 */
public final class GroundRenderers {
    private GroundRenderers() {}

    public static void render(FxContext ctx, String style, Player player, Vec3 feet, FxPalette pal, float lod) {
        // Only null draws nothing; every unmatched string, including unknown ones, reaches the
        // default branch.
        if (style == null) return;
        switch (style) {
            case "anneau" -> anneau(ctx, feet, pal, lod);
            case "orbes" -> orbes(ctx, feet, pal, lod);
            case "sceau" -> sceau(ctx, feet, pal, lod);
            case "couronne" -> couronne(ctx, feet, pal, lod);
            case "sceau_prestige" -> PremiumFx.sceau(ctx, feet, pal, lod);
            case "prem_horloge", "prem_lotus", "prem_galaxie" -> PremiumFx2.ground(ctx, style, feet, pal, lod);
            default -> PixelStyles.ground(ctx, style, player, feet, lod);
        }
    }

    /** Runic ring: a double circle with ticks turning slowly, breathing in brightness. */
    private static void anneau(FxContext ctx, Vec3 feet, FxPalette pal, float lod) {
        // Raised 0.04 so the flat rings sit just above the floor plane at the feet.
        Vec3 c = feet.add(0, 0.04, 0);
        int col = pal.main(ctx.time);
        // pulse swings between 0.5 and 1.0, so the outer ring's alpha moves between 0.3 and 0.6.
        float pulse = 0.75f + 0.25f * (float) Math.sin(ctx.time * 0.08);
        int segs = lod > 0.75f ? 40 : 20;
        FxGeom.ringFlat(ctx.additive, ctx.matrix, c, 0.85, 0.06, col, 0.6f * pulse, segs);
        FxGeom.ringFlat(ctx.additive, ctx.matrix, c, 0.68, 0.03, FxGeom.lighten(col, 0.4f), 0.5f * pulse, segs);
        int ticks = lod > 0.75f ? 12 : 6;
        double rot = ctx.time * 0.015;
        for (int i = 0; i < ticks; i++) {
            double a = rot + i * Math.PI * 2 / ticks;
            // Each tick runs from radius 0.70 to 0.83, filling the gap between the inner ring at
            // 0.68 and the outer ring at 0.85, all turning with rot.
            Vec3 p0 = c.add(Math.cos(a) * 0.70, 0.002, Math.sin(a) * 0.70);
            Vec3 p1 = c.add(Math.cos(a) * 0.83, 0.002, Math.sin(a) * 0.83);
            FxGeom.ribbonCross(ctx.additive, ctx.matrix, p0, p1, 0.02, pal.pick(i, ticks, ctx.time), 0.8f * pulse, 0.3f);
        }
    }

    /** Orbs circling the feet at two heights, each with a short fading wake. */
    private static void orbes(FxContext ctx, Vec3 feet, FxPalette pal, float lod) {
        int n = lod > 0.75f ? 5 : 3;
        for (int i = 0; i < n; i++) {
            double a = ctx.time * 0.06 + i * Math.PI * 2 / n;
            double y = 0.25 + 0.15 * Math.sin(ctx.time * 0.05 + i);
            Vec3 p = feet.add(Math.cos(a) * 0.7, y, Math.sin(a) * 0.7);
            // prev is the point 0.35 radians behind on the same circle and height, which sets the
            // wake's length.
            Vec3 prev = feet.add(Math.cos(a - 0.35) * 0.7, y, Math.sin(a - 0.35) * 0.7);
            int col = pal.pick(i, n, ctx.time);
            FxGeom.ribbon(ctx.additive, ctx.matrix, ctx.cam, prev, p, 0.035, col, 0f, 0.6f);
            FxGeom.billboard(ctx.additive, ctx.matrix, ctx.camLeft, ctx.camUp, p, 0.09, 0f, col, 0.5f);
            FxGeom.billboard(ctx.additive, ctx.matrix, ctx.camLeft, ctx.camUp, p, 0.04, 0f, FxGeom.lighten(col, 0.7f), 0.9f);
        }
    }

    /** Arcane seal: two counter-turning triangles inside a circle, with a soft inner glow. */
    private static void sceau(FxContext ctx, Vec3 feet, FxPalette pal, float lod) {
        Vec3 c = feet.add(0, 0.05, 0);
        // On a custom palette the seal takes slots 0 and 1 of 2; for the rainbow those are hue
        // offsets 0 and 0.5, opposite colours.
        int main = pal.custom() ? pal.pick(0, 2, ctx.time) : pal.main(ctx.time);
        int second = pal.custom() ? pal.pick(1, 2, ctx.time) : FxGeom.lighten(main, 0.5f);
        int segs = lod > 0.75f ? 48 : 24;
        double r = 1.0;
        FxGeom.ringFlat(ctx.additive, ctx.matrix, c, r, 0.05, main, 0.7f, segs);
        for (int tri = 0; tri < 2; tri++) {
            // The second triangle turns the other way and starts a third of pi around, so at time
            // 0 the two form a six-pointed star; each triangle also sits at its own small height
            // (0.003 or 0.006).
            double rot = (tri == 0 ? 1 : -1) * ctx.time * 0.02 + tri * Math.PI / 3;
            for (int i = 0; i < 3; i++) {
                double a0 = rot + i * Math.PI * 2 / 3, a1 = rot + (i + 1) * Math.PI * 2 / 3;
                Vec3 p0 = c.add(Math.cos(a0) * r * 0.95, 0.003 * (tri + 1), Math.sin(a0) * r * 0.95);
                Vec3 p1 = c.add(Math.cos(a1) * r * 0.95, 0.003 * (tri + 1), Math.sin(a1) * r * 0.95);
                FxGeom.ribbonCross(ctx.additive, ctx.matrix, p0, p1, 0.025, tri == 0 ? main : second, 0.7f, 0.7f);
            }
        }
        // The glow disc sits just below the ring and triangles and uses half their segment count.
        FxGeom.discFlat(ctx.additive, ctx.matrix, c.add(0, -0.004, 0), r * 0.9, main, 0.2f, 0f, segs / 2);
    }

    /** Crown of rays: short beams standing around the player, rising and falling in a wave. */
    private static void couronne(FxContext ctx, Vec3 feet, FxPalette pal, float lod) {
        int n = lod > 0.75f ? 16 : 8;
        for (int i = 0; i < n; i++) {
            double a = i * Math.PI * 2 / n + ctx.time * 0.01;
            // Height ranges from 0.35 to 0.60; the i * 0.8 phase shift between neighbours makes
            // the wave travel around the crown.
            double h = 0.35 + 0.25 * (0.5 + 0.5 * Math.sin(ctx.time * 0.1 + i * 0.8));
            Vec3 base = feet.add(Math.cos(a) * 0.8, 0.02, Math.sin(a) * 0.8);
            int col = pal.pick(i, n, ctx.time);
            FxGeom.ribbon(ctx.additive, ctx.matrix, ctx.cam, base, base.add(0, h, 0), 0.04, col, 0.8f, 0f);
        }
        // The ring shares the beams' 0.8 radius, so the beams stand on it.
        FxGeom.ringFlat(ctx.additive, ctx.matrix, feet.add(0, 0.03, 0), 0.8, 0.05, pal.main(ctx.time), 0.5f,
                lod > 0.75f ? 40 : 20);
    }
}
