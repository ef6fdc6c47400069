/*
 * Three static camouflage shaders share one scheme: they threshold noise layers in a fixed order,
 * so each later palette colour overwrites the earlier ones where its layer is high. The result is
 * scaled by grain, and glow is always off. None of them reads t.
 */
package com.solvinix.client.armorskin;

final class SkinFamiliesACamo {

    private SkinFamiliesACamo() {}

    /** Camouflage à gouttes organiques, 4 teintes superposées. */
    static void camo(SkinShader.Texel p, float t, int[] pal, float param, SkinShader.Out o) {
        float k = SkinFamiliesA.knob(param, 0.72f, 1.4f);
        // The param value offsets every noise seed, so different param values give different
        // patterns. With param=0.5 the offset is 495·7=3465.
        int sd = ((int) (param * 991f)) * 7;
        float x = p.x * 0.12f * k, y = p.y * 0.10f * k, z = p.z * 0.12f * k;
        // domain warping : gouttes organiques, non répétitif
        float wx = SkinNoise.noise3(x * 2.3f, y * 2.3f, z * 2.3f, 11 + sd) * 0.45f;
        float wy = SkinNoise.noise3(x * 2.3f + 9.1f, y * 2.3f, z * 2.3f, 12 + sd) * 0.45f;
        x += wx;
        y += wy;
        // The thresholds rise from 0.04 to 0.26, so later colours cover less area, and pal[3] wins
        // wherever its layer passes.
        int c = pal[0];
        if (SkinNoise.fbm3(x, y, z, 3, 101 + sd) > 0.04f) c = pal[1];
        if (SkinNoise.fbm3(x + 5.3f, y - 2.1f, z, 3, 102 + sd) > 0.14f) c = pal[2];
        if (SkinNoise.fbm3(x * 1.4f + 1.7f, y * 1.4f, z * 1.4f, 3, 103 + sd) > 0.26f) c = pal[3];
        o.rgb = SkinNoise.scale(c, SkinFamiliesA.grain(p, 0.05f, 7));
        o.glow = 0f;
        o.glowRgb = 0;
    }

    /** Camouflage numérique — bruit échantillonné sur une grille de pixels,
     *  avec un léger décalage de seuil par case. */
    static void digital(SkinShader.Texel p, float t, int[] pal, float param, SkinShader.Out o) {
        float px = SkinFamiliesA.knob(param, 1.0f, 2.0f);
        // Each coordinate snaps to the centre of its pixel cube. The +0.001 pushes values that
        // fall just short of a boundary through float error into the upper cell.
        float qx = (SkinNoise.floor(p.x / px + 0.001f) + 0.5f) * px;
        float qy = (SkinNoise.floor(p.y / px + 0.001f) + 0.5f) * px;
        float qz = (SkinNoise.floor(p.z / px + 0.001f) + 0.5f) * px;
        // Dividing by 0.6+0.4·px leaves the blob scale unchanged at px=1 and enlarges it 1.4× at
        // px=2.
        float x = qx * 0.15f / (0.6f + 0.4f * px);
        float y = qy * 0.15f / (0.6f + 0.4f * px);
        float z = qz * 0.15f / (0.6f + 0.4f * px);
        // Pixel centres are odd multiples of px/2, so doubling them gives a separate integer key
        // for each pixel's jitter. The jitter is at most ±0.08.
        int ix = (int) (qx * 2f), iy = (int) (qy * 2f), iz = (int) (qz * 2f);
        float j1 = (SkinNoise.hash01(ix, iy, iz, 501) - 0.5f) * 0.16f;
        float j2 = (SkinNoise.hash01(ix, iy, iz, 502) - 0.5f) * 0.16f;
        float j3 = (SkinNoise.hash01(ix, iy, iz, 503) - 0.5f) * 0.14f;
        int c = pal[0];
        if (SkinNoise.fbm3(x, y, z, 2, 510) + j1 > 0.02f) c = pal[1];
        if (SkinNoise.fbm3(x + 3.7f, y, z, 2, 511) + j2 > 0.14f) c = pal[2];
        if (SkinNoise.fbm3(x * 1.3f, y * 1.3f + 2f, z * 1.3f, 2, 512) + j3 > 0.24f) c = pal[3];
        o.rgb = SkinNoise.scale(c, SkinFamiliesA.grain(p, 0.03f, 10));
        o.glow = 0f;
        o.glowRgb = 0;
    }

    /** TIGRE — rayures diagonales ondulées, largeur variable. */
    static void tigre(SkinShader.Texel p, float t, int[] pal, float param, SkinShader.Out o) {
        // u=x+z makes the stripes run diagonally around the body, and warp bends them.
        float u = p.x + p.z;
        float warp = SkinNoise.fbm3(p.x * 0.09f, p.y * 0.06f, p.z * 0.09f, 2, 601);
        float phase = u * SkinFamiliesA.knob(param, 0.19f, 0.36f) + p.y * 0.07f + warp * 2.2f;
        // width ranges from 0.07 to 0.29 of the half-period, so stripes cover 14 % to 58 % of each
        // period.
        float d = Math.abs(SkinNoise.fract(phase) - 0.5f);      // 0 = axe de bande
        float width = 0.07f + 0.22f * SkinNoise.smoothstep(-0.25f, 0.35f,
                SkinNoise.noise3(p.x * 0.1f, p.y * 0.16f, p.z * 0.1f, 602));
        float fur = SkinNoise.fbm3(p.x * 0.2f, p.y * 0.2f, p.z * 0.2f, 2, 603);
        int c = SkinNoise.lerpRgb(pal[0], pal[1], 0.5f + fur);
        if (d < width) c = pal[2];                              // coupe nette
        o.rgb = SkinNoise.scale(c, SkinFamiliesA.grain(p, 0.04f, 11));
        o.glow = 0f;
        o.glowRgb = 0;
    }
}
