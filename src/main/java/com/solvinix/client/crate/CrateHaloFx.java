package com.solvinix.client.crate;

import com.solvinix.client.fx.FxContext;
import com.solvinix.client.fx.FxEffect;
import com.solvinix.client.fx.FxGeom;

import net.minecraft.world.phys.Vec3;

/** Les radiants du halo sont des rayons DROITS : ils partent en ligne droite de la caisse, dans le plan de la camera,
 *  puis s'EVANOUISSENT en s'allongeant. Reduction de detail : moitie des rayons (au moins 3) sous 0.75. */
final class CrateHaloFx extends FxEffect
{
    private final int color, count;
    private final double length, width;
    /** Direction de base uniforme + petite gigue par rayon (rayonnement reparti et non parfaitement symetrique). */
    private final float[] angle;

    CrateHaloFx(Vec3 anchor, int color, int life, int count, double length, double width, long seed)
    {
        super(anchor, life, seed);
        this.color = color;
        this.count = count;
        this.length = length;
        this.width = width;
        angle = new float[count];
        for (int i = 0; i < count; i++)
            angle[i] = (float) (2 * Math.PI * i / count + rng.nextDouble() * 0.3);
    }

    @Override public void render(FxContext ctx)
    {
        float p = progress(ctx.partial);
        float a = 1 - p; // S'evanouit tandis que le rayon se prolonge jusqu'a s'effacer
        // Reach grows with the square root of progress, so most of it comes early: 0.3 of length
        // at p=0, 0.65 at p=0.25, full length at p=1.
        double ext = length * (0.3 + 0.7 * Math.sqrt(p)); // portee atteinte en debut puis prolongement jusqu'a l'effacement
        int core = FxGeom.lighten(color, 0.75f);
        // Below lod 0.75 only the first half of the rays is drawn, never fewer than 3: count 8
        // gives 4.
        int n = lod > 0.75f ? count : Math.max(3, count / 2);

        for (int i = 0; i < n; i++)
        {
            // Direction radiale dans le plan de la camera : elle suit la vue du joueur.
            double c = Math.cos(angle[i]), s = Math.sin(angle[i]);
            Vec3 dir = ctx.camLeft.scale(c).add(ctx.camUp.scale(s));
            FxGeom.ribbonCross(ctx.additive, ctx.matrix, anchor, anchor.add(dir.scale(ext)), width, core, a, 0f);
        }
    }
}
