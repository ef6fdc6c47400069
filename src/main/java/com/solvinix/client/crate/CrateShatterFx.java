package com.solvinix.client.crate;

import com.solvinix.client.fx.FxContext;
import com.solvinix.client.fx.FxEffect;
import com.solvinix.client.fx.FxGeom;

import net.minecraft.world.phys.Vec3;

/** Eclatement de la caisse : deux natures de tessons jetes en rotation — les ECLATS de la caisse (textures de la
 *  tuile frost quand le rendu texture est disponible, sinon {@link FxGeom#billboard}) et quelques GLINTS d'or plats.
 *  Pesanteur legere (tessons lourds, glints plus flottants). Vitesse et taille suivent l'echelle ({@code Math.sqrt(scale)}
 *  pour la vitesse). */
final class CrateShatterFx extends FxEffect
{
    /** Couleur des glints (or plat). Les eclats suivent la couleur de la caisse. */
    static final int FRAGMENT = 0xFFD27A;

    private final int color;
    private final int shards, glints;
    private final net.minecraft.world.phys.Vec3[] vel;
    private final float[] spin, size;

    CrateShatterFx(Vec3 anchor, int color, int life, int shards, int glints, long seed, double scale)
    {
        super(anchor, life, seed);
        this.color = color;
        this.shards = shards;
        this.glints = glints;
        int n = shards + glints;
        vel = new net.minecraft.world.phys.Vec3[n];
        spin = new float[n];
        size = new float[n];
        for (int i = 0; i < n; i++)
        {
            // Projection vers le haut et vers l'exterieur dans une direction horizontale aleatoire
            double a = rng.nextDouble() * 6.283;
            // Shards fly low and wide, while glints rise higher on a tighter spread.
            double up = i < shards ? 0.2 + rng.nextDouble() * 0.9 : 0.6 + rng.nextDouble() * 0.6;
            double out = i < shards ? 0.6 + rng.nextDouble() * 1.0 : 0.25 + rng.nextDouble() * 0.35;
            // Speed scales with the square root of scale: scale 4 doubles it, while size grows
            // linearly.
            vel[i] = new net.minecraft.world.phys.Vec3(Math.cos(a) * out, up, Math.sin(a) * out).scale(0.05 * Math.sqrt(scale)); // blocs/tick
            // Spin lies within ±0.3 rad per tick, in either direction.
            spin[i] = (rng.nextFloat() - 0.5f) * 0.6f;
            // Eclats : plus grands ; glints : petits et francs.
            size[i] = (float) scale * (i < shards ? 0.10f + rng.nextFloat() * 0.10f : 0.035f + rng.nextFloat() * 0.025f);
        }
    }

    @Override public void render(FxContext ctx)
    {
        float t = age + ctx.partial;
        float p = progress(ctx.partial);
        // Full alpha until p=0.65, then a linear fall to 0 at p=1; p=0.825 gives 0.5.
        float a = p < 0.65f ? 1f : (1 - p) / 0.35f; // tient avant de se dissiper
        // Shards fill the low indices, so cutting to half drops glints first. For example, 8
        // shards and 4 glints give 6, all of them shards.
        int n = lod > 0.75f ? shards + glints : (shards + glints) / 2;

        for (int i = 0; i < n; i++)
        {
            boolean shard = i < shards;
            double g = shard ? 0.0035 : 0.0016; // Pesanteur (tessons lourds, lueurs plus " flottantes ")
            // Ballistic path from the anchor: velocity times t minus g·t², with t in ticks
            // including the partial tick so motion stays smooth between ticks.
            Vec3 c = anchor.add(vel[i].x * t, vel[i].y * t - g * t * t, vel[i].z * t);
            float rot = spin[i] * t;
            if (shard && ctx.textured)
            {
                // Eclat texture, teinte de la couleur de la caisse.
                // Variante choisie par INDEX (et non par seed) : couverture garantie des variantes de la tuile.
                float u0 = (i % 4) * 0.25f; // 4 variantes sur la largeur de la tuile
                FxGeom.billboardTex(ctx.frost(), ctx.matrix, ctx.camLeft, ctx.camUp, c, size[i], rot,
                        color, a, u0, u0 + 0.25f);
            }
            else
                FxGeom.billboard(ctx.additive, ctx.matrix, ctx.camLeft, ctx.camUp, c, size[i], rot,
                        shard ? color : FRAGMENT, a);
        }
    }
}
