package com.solvinix.client.companion.paint;

import com.solvinix.client.armorskin.SkinNoise;
import com.solvinix.client.companion.model.CompanionModel;
import com.solvinix.client.companion.model.Cube;
import com.solvinix.client.companion.model.Face;
import com.solvinix.client.companion.model.ModelWalker;
import com.solvinix.client.companion.model.Part;

/**
 * The texturer. Paints directly into a {@link CompanionModel}'s atlas, using
 * the walker's rest pose for positions and normals and the model for UVs.
 * Shared cubes are skipped.
 */
public final class Painter {

    public final CompanionModel model;
    public final Look look;

    public final int width, height;
    /** The atlas being painted, packed {@code 0xAARRGGBB}. Mutated in place. */
    public final int[] argb;
    /** The self-lit plane, parallel to {@link #argb}. */
    public final int[] glow;

    // One Texel, reused for every sample of a fill. A shader must copy what it
    // needs from the Texel rather than hold on to it.
    private final Texel tx = new Texel();
    private final float[] tmp = new float[3];
    private final float[] tmp2 = new float[3];
    private final float[] rest;

    public Painter(CompanionModel model, Look look) {
        // The model is packed before its atlas size and face origins are read.
        if (!model.packed()) {
            model.pack();
        }
        this.model = model;
        this.look = look;
        this.width = model.texWidth();
        this.height = model.texHeight();
        // Both planes start at 0, fully transparent, so unpainted texels stay invisible.
        this.argb = new int[width * height];
        this.glow = new int[width * height];
        // The rest pose is computed once; every texel's position and normal come from it.
        this.rest = ModelWalker.rest(model);
    }

    // ---------- palette sampling ----------

    /** Sample the Look's COAT at a texel. Returns the plain palette main
     *  colour when there is no coat. */
    public int main(Texel t) {
        CoatShader c = look.coat();
        if (c == null) {
            return look.main();
        }
        // A Look without glow keeps whatever glow the texel had before the coat ran.
        int g0 = t.glow;
        float a0 = t.glowA;
        int rgb = c.shade(t, look.phase());
        if (!look.glow()) {
            t.glow = g0;
            t.glowA = a0;
        }
        return rgb;
    }

    /** Whether this Look has a coat shader. */
    public boolean coated() {
        return look.coat() != null;
    }

    // ---------- material: fur ----------

    /** Noise dither scaled by {@code grain}, times face light and edge rim. */
    public int fur(int base, Texel t) {
        return fur(base, t, 1.0f);
    }

    public int fur(int base, Texel t, float grain) {
        int seed = look.seed();
        float n = SkinNoise.fbm3(t.x * 0.8f, t.y * 0.8f, t.z * 0.8f, 2, seed);
        float streak = SkinNoise.noise3(t.x * 2.6f, t.y * 0.55f, t.z * 2.6f, seed + 17);
        // k stays near 1: noise adds up to about 0.1 * n + 0.06 * streak, scaled by grain. Grain 0
        // leaves only light and rim.
        float k = 1.0f + (n * 0.1f + streak * 0.06f) * grain;
        k *= light(t);
        k *= rim(t);
        return Col.shade(base, k);
    }

    /** Flat material, light and rim only -- no noise. */
    public int smooth(int base, Texel t) {
        return Col.shade(base, light(t) * rim(t));
    }

    /**
     * Per-face directional light: the top is brightened, the bottom darkened,
     * and the side faces darken the further down they face.
     */
    public float light(Texel t) {
        float f;
        switch (t.face) {
            case TOP:
                f = 1.07f;
                break;
            case BOTTOM:
                f = 0.84f;
                break;
            default:
                // Side faces range from 1.05 at down = 0 to 0.92 at down = 1.
                f = 1.05f - 0.13f * t.down();
                break;
        }
        return f;
    }

    public float rim(Texel t) {
        // Darken the outermost texel of every face, and the next one in slightly.
        float px = 1.0f / t.cube.density;
        // edge and px are both canvas units. At density 4, edge < 0.25 darkens to 0.86 and edge <
        // 0.5 to 0.95.
        if (t.edge < px) {
            return 0.86f;
        }
        if (t.edge < px * 2f) {
            return 0.95f;
        }
        return 1.0f;
    }

    /** Noise salted with the Look's seed. */
    public float noise(float x, float y, float z, int salt) {
        // The seed is multiplied by 31 before adding salt, so different salts under one seed give
        // different fields.
        return SkinNoise.noise3(x, y, z, look.seed() * 31 + salt) * 1.6f;
    }

    // ---------- the pass ----------

    /** Paint every face of a box. */
    public Painter fill(Cube c, TexelShader shader) {
        // Shared cubes are never painted.
        if (c == null || c.shared()) {
            return this;
        }
        for (Face f : Face.values()) {
            if (c.hasFace(f)) {
                fillFace(c, f, shader);
            }
        }
        return this;
    }

    /** Paint every box on a part. Does NOT descend -- see {@link #fillTree}. */
    public Painter fill(Part p, TexelShader shader) {
        for (Cube c : p.cubes()) {
            fill(c, shader);
        }
        return this;
    }

    /** Paint a part and every descendant. */
    public Painter fillTree(Part p, TexelShader shader) {
        fill(p, shader);
        for (Part ch : p.children()) {
            fillTree(ch, shader);
        }
        return this;
    }

    /** Paint the whole model. */
    public Painter fillAll(TexelShader shader) {
        return fillTree(model.root(), shader);
    }

    public Painter fillFace(Cube c, Face f, TexelShader shader) {
        if (c == null || c.shared() || !c.hasFace(f)) {
            return this;
        }
        int w = c.texW(f);
        int h = c.texH(f);
        int u0 = c.atlasU(f);
        int v0 = c.atlasV(f);
        for (int j = 0; j < h; j++) {
            for (int i = 0; i < w; i++) {
                Texel t = texel(c, f, i, j);
                // Reset the overridable outputs so a shader that only paints
                // RGB never inherits a neighbour's glow or alpha.
                t.alpha = 255;
                t.glow = 0;
                t.glowA = 0f;
                int rgb = shader.shade(t);
                int idx = (v0 + j) * width + (u0 + i);
                // Alpha is clamped to 0..255 and the shader's rgb is masked, so stray high bits in
                // either cannot corrupt the packed value.
                argb[idx] = (Math.max(0, Math.min(255, t.alpha)) << 24) | (rgb & 0xFFFFFF);
                // Glow is written only above about 1/255 and only when the Look glows. Otherwise
                // the glow plane keeps whatever it held.
                if (t.glowA > 0.004f && look.glow()) {
                    int a = Math.max(0, Math.min(255, (int) (t.glowA * 255f + 0.5f)));
                    glow[idx] = (a << 24) | (t.glow & 0xFFFFFF);
                }
            }
        }
        return this;
    }

    /** Open a 2D canvas on one face of one box. */
    public FaceCanvas face(Cube c, Face f) {
        return new FaceCanvas(this, c, f);
    }

    /**
     * Copy the {@link Face#FRONT} face of one box onto another's.
     *
     * <p>It copies by MAPPING texels through their positions in x/y, not by
     * copying buffers, so boxes of different sizes and offsets line up.
     * Destination texels that fall outside the source face become transparent.
     */
    public Painter copyFront(Cube src, Cube dst) {
        if (src == null || dst == null || dst.shared()) {
            return this;
        }
        int dw = dst.texW(Face.FRONT);
        int dh = dst.texH(Face.FRONT);
        int du = dst.atlasU(Face.FRONT);
        int dv = dst.atlasV(Face.FRONT);
        int sw = src.texW(Face.FRONT);
        int sh = src.texH(Face.FRONT);
        int su = src.atlasU(Face.FRONT);
        int sv = src.atlasV(Face.FRONT);
        for (int j = 0; j < dh; j++) {
            for (int i = 0; i < dw; i++) {
                // Where this texel's centre sits in model x/y.
                float x = dst.x + (i + 0.5f) / dst.density;
                // Rows grow downward while model y grows upward, hence measuring from the top, y +
                // h.
                float y = dst.y + dst.h - (j + 0.5f) / dst.density;
                // floor rather than a cast, so a point just left of or above the source maps to -1
                // and is rejected instead of truncating to 0.
                int si = (int) Math.floor((x - src.x) * src.density);
                int sj = (int) Math.floor((src.y + src.h - y) * src.density);
                int idx = (dv + j) * width + du + i;
                if (si < 0 || sj < 0 || si >= sw || sj >= sh) {
                    argb[idx] = 0;
                    continue;
                }
                int sidx = (sv + sj) * width + su + si;
                argb[idx] = argb[sidx];
                glow[idx] = glow[sidx];
            }
        }
        return this;
    }

    /** Scale the alpha of every face of a box by {@code alpha / 255}. */
    public Painter alpha(Cube c, int alpha) {
        if (c == null || c.shared()) {
            return this;
        }
        for (Face f : Face.values()) {
            if (!c.hasFace(f)) {
                continue;
            }
            int w = c.texW(f);
            int h = c.texH(f);
            int u0 = c.atlasU(f);
            int v0 = c.atlasV(f);
            for (int j = 0; j < h; j++) {
                for (int i = 0; i < w; i++) {
                    int idx = (v0 + j) * width + u0 + i;
                    // Integer scaling truncates: an alpha of 200 with alpha = 128 gives 100.
                    int a = ((argb[idx] >>> 24) * alpha) / 255;
                    argb[idx] = (a << 24) | (argb[idx] & 0xFFFFFF);
                }
            }
        }
        return this;
    }

    /**
     * Describe one texel for a shader: its face coordinates, edge distance,
     * local and rest-pose position, normal and atlas address. Reuses the
     * shared Texel.
     */
    Texel texel(Cube c, Face f, int i, int j) {
        return texel(tx, c, f, i, j);
    }

    Texel texel(Texel t, Cube c, Face f, int i, int j) {
        // The shared Texel uses one scratch buffer, any other Texel the second.
        float[] tmp = t == tx ? this.tmp : tmp2;
        float fw = c.faceW(f);
        float fh = c.faceH(f);
        // Pixel-centre sampling, clamped to the face.
        float s = Math.min((i + 0.5f) / c.density, fw);
        float tt = Math.min((j + 0.5f) / c.density, fh);
        t.cube = c;
        t.part = c.part;
        t.face = f;
        t.s = s;
        t.t = tt;
        t.fw = fw;
        t.fh = fh;
        t.i = i;
        t.j = j;
        // Distance in canvas units to the nearest border of the face, used by rim.
        t.edge = Math.min(Math.min(s, fw - s), Math.min(tt, fh - tt));
        f.point(c.x, c.y, c.z, c.x + c.w, c.y + c.h, c.z + c.d, s, tt, tmp);
        t.lx = tmp[0];
        t.ly = tmp[1];
        t.lz = tmp[2];
        // Each part owns a 16-float block of the rest array, starting at index * 16.
        int mo = c.part.index * 16;
        ModelWalker.point(rest, mo, tmp[0], tmp[1], tmp[2], tmp);
        t.x = tmp[0];
        t.y = tmp[1];
        t.z = tmp[2];
        // The face normal is carried through the same part block as the position.
        ModelWalker.normal(rest, mo, f.nx, f.ny, f.nz, tmp);
        t.nx = tmp[0];
        t.ny = tmp[1];
        t.nz = tmp[2];
        t.u = c.atlasU(f) + i;
        t.v = c.atlasV(f) + j;
        return t;
    }
}
