package com.solvinix.client.companion.crate;

import com.solvinix.client.fx.FxContext;
import com.solvinix.client.fx.FxEffect;
import com.solvinix.client.fx.FxGeom;

import net.minecraft.world.phys.Vec3;

/** Un éclat aux bords fondus, sans bord carré. */
final class SoftFlash extends FxEffect {
    private final int color;
    private final double size;
    SoftFlash(Vec3 at, int color, int life, double size, long seed) {
        super(at, life, seed);
        this.color = color;
        this.size = size;
    }

    @Override public void render(FxContext ctx) {
        float f = progress(ctx.partial);
        // Halfway through its life, the alpha is already down to 0.25.
        float a = (1f - f) * (1f - f);                       // tombe vite — c'est un éclair, pas un nuage
        // The size grows from 0.6 × size to 1.4 × size over the whole life.
        double s = size * (0.6 + 0.8 * f);                   // un soupçon d'expansion
        // Large halo puis cœur plus clair par-dessus.
        FxGeom.billboardTex(ctx.star(), ctx.matrix, ctx.camLeft, ctx.camUp, anchor, s * 1.6, 0,
                color, a * 0.55f, 0.5f, 0.75f);
        // The core is drawn after the halo so that it sits on top.
        FxGeom.billboardTex(ctx.star(), ctx.matrix, ctx.camLeft, ctx.camUp, anchor, s * 0.7, 0,
                FxGeom.lighten(color, 0.8f), a * 0.8f, 0.5f, 0.75f);
    }
}
