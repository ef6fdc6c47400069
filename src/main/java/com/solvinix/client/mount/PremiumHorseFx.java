/*
 * Adds client-side particle effects for the cosmetic mount effect ids 10 to 13, called once per
 * emission with the mount's anchor points. The switch picks which effects to queue with ClientFx,
 * and unknown ids add nothing. The parity of the counter n swaps between the two palette colors,
 * so successive calls alternate them. HoofRing and Veil are procedural effects that draw their
 * shapes each frame from their progress.
 */
package com.solvinix.client.mount;

import com.solvinix.client.fx.ClientFx;
import com.solvinix.client.fx.FxContext;
import com.solvinix.client.fx.FxEffect;
import com.solvinix.client.fx.FxEffects;
import com.solvinix.client.fx.FxGeom;

import net.minecraft.world.phys.Vec3;

/**
 * Эффекты премиум-лошадей (10–13). c1 и c2 — два цвета палитры.
 * Эффект #13 зависит от gallop: при галопе сыплет лепестками попеременно в оба цвета,
 * иначе — искрами цвета c2 над корпусом.
 */
final class PremiumHorseFx {
    private PremiumHorseFx() {
    }

    /**
     * Effect 10 takes one color per call at index n % 5, so n = 7 gives the third entry.
     */
    private static final int[] JEWELS = {0xFF7A88, 0x8EB0FF, 0x7AE6A6, 0xFFD27A, 0xC896FF};

    static void emit(int fx, int c1, int c2, boolean moving, boolean gallop, long n,
                     long sd, Vec3 body, Vec3 croup, Vec3 hoof) {
        switch (fx) {
            case 10 -> { // Самоцветная сбруя: блики камней + кольцо копыт
                ClientFx.add(new FxEffects.Sparkles(body, JEWELS[(int) (n % JEWELS.length)], 44,
                        moving ? 4 : 3, 1.3, 1.6, sd));
                if (moving) ClientFx.add(new HoofRing(hoof, 0xFFE08A, 0xFFFFFF, sd));
            }
            case 11 -> { // Вуаль у крупа + искры у копыт
                // On even n the veil goes from c1 at the bottom to c2 at the top, and on odd n the
                // order is reversed.
                ClientFx.add(new Veil(croup, (n & 1) == 0 ? c1 : c2, (n & 1) == 0 ? c2 : c1, sd));
                // The offset seed keeps these sparkles from sharing a random sequence with the
                // veil above.
                if (moving) ClientFx.add(new FxEffects.Sparkles(hoof, 0xE8F4FF, 30, 2, 0.3, 0.8, sd + 5));
            }
            case 12 -> { // Искры у копыт + кольца копыт в оба цвета
                ClientFx.add(new FxEffects.Sparkles(hoof, (n & 1) == 0 ? c1 : c2, 36,
                        moving ? 3 : 2, 0.4, 1.1, sd));
                if (moving) ClientFx.add(new HoofRing(hoof, c1, c2, sd));
            }
            case 13 -> { // Галоп — лепестки в оба цвета; иначе — искры цвета c2 над корпусом
                if (gallop) {
                    ClientFx.add(new FxEffects.Petals(hoof, ((n) & 1) == 0 ? c1 : c2, 30, 3, 0.07, sd));
                } else {
                    // The sparkles rise half a block above the body point, so they are not hidden
                    // inside the model.
                    ClientFx.add(new FxEffects.Sparkles(body.add(0, 0.5, 0), c2, 40, 2, 0.9, 1.0, sd));
                }
            }
            default -> {
            }
        }
    }

    /** Кольцо копыт на земле. */
    static final class HoofRing extends FxEffect {
        private final int color;
        private final int core;

        HoofRing(Vec3 at, int color, int core, long seed) {
            // The ring sits 0.04 above the hoof point so it stays just over the ground surface.
            super(at.add(0, 0.04, 0), 14, seed);
            this.color = color;
            this.core = core;
        }

        @Override
        public void render(FxContext ctx) {
            float p = progress(ctx.partial);
            // Alpha falls off quadratically: at p = 0.5 it is 0.25.
            float a = (1f - p) * (1f - p);
            // The radius grows linearly from 0.18 at the start to 0.78 at the end.
            double r = 0.18 + 0.6 * p;
            int segs = lod > 0.75f ? 28 : 14;
            FxGeom.ringFlat(ctx.additive, ctx.matrix, anchor, r, 0.05 * (1f - p * 0.5f),
                    color, 0.75f * a, segs);
            // A thin inner ring at 92% of the radius uses the core color.
            FxGeom.ringFlat(ctx.additive, ctx.matrix, anchor, r * 0.92, 0.015, core, 0.6f * a, segs);
        }
    }

    /** Вуаль: волнистая лента ткани в случайном направлении, поднимающаяся со временем (процедурно). */
    static final class Veil extends FxEffect {
        private final int bottom;
        private final int top;
        private final double dirX;
        private final double dirZ;
        private final double phase;

        Veil(Vec3 at, int bottom, int top, long seed) {
            super(at, 40, seed);
            this.bottom = bottom;
            this.top = top;
            // The heading and wave phase are drawn once, so the ribbon keeps its orientation for
            // its whole life.
            double a = rng.nextDouble() * Math.PI * 2.0;
            this.dirX = Math.cos(a);
            this.dirZ = Math.sin(a);
            this.phase = rng.nextDouble() * 6.28;
        }

        @Override
        public void render(FxContext ctx) {
            float p = progress(ctx.partial);
            // The envelope rises over the first 20% and then fades linearly. Both p = 0.1 and p =
            // 0.6 give 0.5.
            float env = p < 0.2f ? p / 0.2f : (1f - p) / 0.8f;
            if (env <= 0.01f) return;
            int segs = lod > 0.75f ? 10 : 5;
            double len = 1.1;
            double h = 0.55 + 0.25 * p;
            double tt = age + ctx.partial;
            Vec3 base = anchor.add(0, 0.6 * p, 0);
            Vec3 prevB = null, prevT = null;
            for (int i = 0; i <= segs; i++) {
                // u runs from -0.5 to 0.5. With 10 segments it steps by 0.1.
                double u = (double) i / segs - 0.5; // -.5..+.5 вдоль ленты
                double fold = 0.12 * Math.sin(u * 7.0 + tt * 0.21 + phase);
                // The fold is applied along the perpendicular (-dirZ, dirX), so the ribbon waves
                // sideways, and tt animates the wave.
                double x = dirX * u * len - dirZ * fold;
                double z = dirZ * u * len + dirX * fold;
                // The ribbon is tallest at the middle (factor 1) and about 0.75 of h at the ends.
                double hh = h * (0.75 + 0.25 * Math.cos(u * 3.1));
                Vec3 b = base.add(x, 0, z);
                Vec3 t = base.add(x, hh, z);
                // The first point is only stored, so segs quads link neighbouring points.
                if (prevB != null) {
                    // Opacity thins toward the ends: at u = ±0.5 the edge is 0.2, and it is
                    // clamped at no less than 0.1.
                    float edge = (float) (1.0 - Math.abs(u) * 1.6);
                    float al = 0.42f * env * Math.max(0.1f, edge);
                    FxGeom.quad2(ctx.additive, ctx.matrix, prevB, b, t, prevT, bottom, al, top, 0f);
                }
                prevB = b;
                prevT = t;
            }
        }
    }
}
