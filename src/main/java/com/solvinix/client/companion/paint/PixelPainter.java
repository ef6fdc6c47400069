package com.solvinix.client.companion.paint;

import com.solvinix.client.armorskin.SkinNoise;
import com.solvinix.client.companion.model.CompanionModel;
import com.solvinix.client.companion.model.Cube;
import com.solvinix.client.companion.model.Face;
import com.solvinix.client.companion.model.ModelWalker;
import com.solvinix.client.companion.model.Part;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Toolkit for shading on the real texel grid. */
public final class PixelPainter {

    public final Painter p;

    /**
     * Builds one occluder box per cube in the rest pose. Cubes with any size at or below 0.01,
     * cubes in neverCast and cubes under a hidden part are left out, so they never darken other
     * texels.
     */
    public PixelPainter(Painter painter, Collection<Cube> neverCast) {
        this.p = painter;
        // Pattern salt takes the look's seed, read once here.
        this.seed = painter.look.seed();

        // A set copy gives constant-time lookups for any collection passed in.
        Set<Cube> skip = new HashSet<>(neverCast);
        CompanionModel m = painter.model;
        float[] rest = ModelWalker.rest(m);

        for (Cube c : m.cubes()) {
            if (c.w <= 0.01f || c.h <= 0.01f || c.d <= 0.01f || skip.contains(c)) continue;
            if (hiddenChain(c.part)) continue; // hidden limbs never shade or shadow

            Box b = new Box();
            b.c = c;
            // Each part's rest matrix takes 16 floats of rest, starting at index * 16. Its inverse
            // brings world points back into part space.
            invert(rest, c.part.index * 16, b.inv);
            // Bounds are in part space, grown by inflate on every side.
            b.x0 = c.x - c.inflate;
            b.y0 = c.y - c.inflate;
            b.z0 = c.z - c.inflate;
            b.x1 = c.x + c.w + c.inflate;
            b.y1 = c.y + c.h + c.inflate;
            b.z1 = c.z + c.d + c.inflate;
            boxes.add(b);
        }
    }

    /* ── light ────────────────────────────────────────────────── */

    /** Normalized key light direction. */
    public static final float[] L = norm(0.38f, 0.82f, 0.43f);

    private static float[] norm(float x, float y, float z) {
        float l = (float) Math.sqrt(x * x + y * y + z * z);
        // A zero vector would divide by zero. This is only called with fixed nonzero values.
        return new float[] { x / l, y / l, z / l };
    }

    /* ── hidden chains ────────────────────────────────────────── */

    private static boolean hiddenChain(Part p) {
        // A hidden ancestor hides the whole chain below it.
        for (Part q = p; q != null; q = q.parent) if (q.hiddenByDefault()) return true;
        return false;
    }

    private static final class Box {
        Cube c;
        final float[] inv = new float[12];
        float x0, y0, z0, x1, y1, z1;
    }

    /**
     * Filled only by the constructor, from the rest pose.
     */
    private final List<Box> boxes = new ArrayList<>();

    /**
     * True when the point lies strictly inside an occluder other than self. A point exactly on a
     * box face counts as outside. Skipping self keeps a surface from burying its own texels. Every
     * box is scanned on each call.
     */
    private boolean inside(float x, float y, float z, Cube self) {
        for (Box b : boxes) {
            if (b.c == self) continue;
            float[] m = b.inv;
            // m holds a 3x3 matrix by columns in 0..8 and the translation in 9..11.
            float lx = m[0] * x + m[3] * y + m[6] * z + m[9];
            float ly = m[1] * x + m[4] * y + m[7] * z + m[10];
            float lz = m[2] * x + m[5] * y + m[8] * z + m[11];
            if (lx > b.x0 && lx < b.x1 && ly > b.y0 && ly < b.y1 && lz > b.z0 && lz < b.z1) {
                return true;
            }
        }
        return false;
    }

    /* ── contact shadow ───────────────────────────────────────── */

    private static final float[] AO_D = { 0.55f, 1.4f, 2.6f };
    /**
     * The samples along the normal weigh 1 + 0.7 + 0.4 = 2.1. The four disc directions add 4 ×
     * (0.45 + 0.25) = 2.8, so tot is always 4.9.
     */
    private static final float[] AO_W = { 1.0f, 0.7f, 0.4f };
    private static final float[] AO_R = { 1.2f, 2.4f };

    /** 0 = open, 1 = buried: how much of the space above the texel lies inside other cubes. */
    public float ao(Texel t) {
        // Eleven occlusion tests per call: three straight out along the normal, then two radii in
        // four tangent directions, each taken 0.9 above the surface.
        float nx = t.nx, ny = t.ny, nz = t.nz;
        // Tangent basis for the outward sample disc.
        float ax = Math.abs(ny) > 0.9f ? 1 : 0;
        // A near-vertical normal uses X as the helper axis and any other normal uses Y, so the
        // cross product below does not collapse.
        float ay = Math.abs(ny) > 0.9f ? 0 : 1;
        float t1x = ay * nz, t1y = -ax * nz, t1z = ax * ny - ay * nx;
        float l = (float) Math.sqrt(t1x * t1x + t1y * t1y + t1z * t1z);
        // A zero normal leaves the tangents near zero instead of NaN.
        if (l < 1e-6f) { l = 1; }
        t1x /= l;
        t1y /= l;
        t1z /= l;
        // t1 = helper × n and t2 = n × t1.
        float t2x = ny * t1z - nz * t1y, t2y = nz * t1x - nx * t1z, t2z = nx * t1y - ny * t1x;

        float occ = 0, tot = 0;
        for (int i = 0; i < AO_D.length; i++) {
            float d = AO_D[i];
            tot += AO_W[i];
            if (inside(t.x + nx * d, t.y + ny * d, t.z + nz * d, t.cube)) { occ += AO_W[i]; }
        }
        for (int s = 0; s < 4; s++) {
            float sx = (s & 1) == 0 ? 1 : -1;
            float bx = s < 2 ? t1x * sx : t2x * sx;
            float by = s < 2 ? t1y * sx : t2y * sx;
            float bz = s < 2 ? t1z * sx : t2z * sx;
            for (float r : AO_R) {
                float w = r < 2.0f ? 0.45f : 0.25f;
                tot += w;
                if (inside(
                        t.x + nx * 0.9f + bx * r,
                        t.y + ny * 0.9f + by * r,
                        t.z + nz * 0.9f + bz * r,
                        t.cube)) {
                    occ += w;
                }
            }
        }
        float cover = occ / tot;
        // Side texels within 1.5 of y = 0 get a floor contact shadow: at least 0.35 at y = 0 and
        // 0.175 at y = 0.75. max() means it can only darken.
        if (t.side() && t.y < 1.5f) {
            cover = Math.max(cover, 0.35f * (1 - t.y / 1.5f));
        }
        // With a gain of 1.35, any cover of about 0.74 or more reads as fully buried.
        return Math.min(1f, cover * 1.35f);
    }

    /* ── shading ──────────────────────────────────────────────── */

    private static final float[] BAYER = { 0f, 0.5f, 0.75f, 0.25f };
    private static final float RIM = 0.42f;

    /** Light value of a texel: smooth light plus rim, minus the contact shadow scaled by aoK. */
    public float value(Texel t, float aoK) {
        // The result is a band offset around band 3.
        return smooth(t) + rim(t) - aoK * ao(t);
    }

    private static float smooth(Texel t) {
        // Top and bottom faces ignore the light direction.
        if (t.face == Face.TOP) return 0.72f;
        if (t.face == Face.BOTTOM) return -1.25f;
        float d = t.nx * L[0] + t.ny * L[1] + t.nz * L[2];
        float v = d * 0.75f;
        // Faces at least 3 tall darken downward: +0.22 at the top edge, 0.22 - 0.62 = -0.40 at the
        // bottom edge.
        if (t.fh >= 3) v += 0.22f - 0.62f * t.down() * t.down();
        return v;
    }

    /** Hard rim band on the top row of tall side faces that are not turned away from the light. */
    private static float rim(Texel t) {
        if (!t.side() || t.j != 0 || t.fh < 2.5f) return 0;
        float d = t.nx * L[0] + t.ny * L[1] + t.nz * L[2];
        // Faces turned slightly away, down to a dot of -0.20, still get the rim.
        return d > -0.20f ? RIM : 0;
    }

    /**
     * Rounds to the nearest band around 3: 0 gives 3, 0.72 gives 4, -1.25 gives 2. Results can
     * fall outside 0..4, so callers clamp.
     */
    private static int level(float v) { return 3 + (int) Math.floor(v + 0.5f); }

    private static int quant(float v, Texel t, float dither) {
        // 2×2 ordered dither on u and v parity. The thresholds average 0.375, so subtracting it
        // centres the offset: at most ±0.375 × dither.
        float bayer = BAYER[(t.u & 1) + 2 * (t.v & 1)];
        return level(v + (bayer - 0.375f) * dither);
    }

    /** Scratch texel for sampling a whole face in field(). */
    private final Texel nb = new Texel();

    /**
     * Band index for this texel. On cube faces a texel compares its band with its four
     * neighbours: if they agree it keeps its band, otherwise it is dithered within their range.
     */
    public int index(Mat m, Texel t, int shift) {
        // Bright bases get a weaker shadow and a lift so they keep their colour.
        float aoK = m.kind() == Mat.Kind.METAL ? 1.9f : 2.5f;
        // The same near-white test, luma of band 3 above 0.86, is used in flat() and whiteRamp().
        boolean white = Col.luma(m.tone(3)) > 0.86f;
        // For example, a white non-metal gets a shadow of 2.5 × 0.6 = 1.5.
        float aoW = white ? aoK * 0.6f : aoK;
        float lift = white ? 0.5f : 0.0f;
        // Hard-banded pieces get no dither.
        boolean hardish = m.kind() == Mat.Kind.METAL || m.kind() == Mat.Kind.HARD;
        int b;
        // Texels without a cube or with negative grid coordinates cannot be looked up in the face
        // field.
        if (t.cube == null || t.i < 0 || t.j < 0) {
            // Texels off the cube grid are quantized directly, field() does not apply to them.
            b = quant(value(t, aoW) + lift, t, hardish ? 0 : 0.26f);
        } else {
            field(t);
            // A texel past the last column or row reads the edge entry.
            int i = Math.min(t.i, fW - 1);
            int j = Math.min(t.j, fH - 1);
            int k = j * fW + i;
            float v = fSmooth[k] - aoW * fAo[k] + lift;

            if (fRim[k] != 0 || hardish) {
                // Rim texels and hard materials take a rigid band, no dither.
                b = level(v + fRim[k]);
            } else {
                int q = level(v);
                int lo = q, hi = q;
                // Neighbour bands come undithered from the cached field. Neighbours off the face
                // are skipped.
                for (int s = 0; s < 4; s++) {
                    int ni = i + (s == 0 ? -1 : s == 1 ? 1 : 0);
                    int nj = j + (s == 2 ? -1 : s == 3 ? 1 : 0);
                    if (ni < 0 || nj < 0 || ni >= fW || nj >= fH) { continue; }
                    int kk = nj * fW + ni;
                    int qq = level(fSmooth[kk] - aoW * fAo[kk] + lift);
                    lo = Math.min(lo, qq);
                    hi = Math.max(hi, qq);
                }
                // When all neighbours agree the band is exact. Otherwise dither may only pick a
                // band already present around it.
                if (lo == hi) {
                    b = q;
                } else {
                    b = Math.max(lo, Math.min(hi, quant(v, t, 0.6f)));
                }
            }
        }
        // shift applies before the material patterns, so they test the shifted band.
        b += shift;

        switch (m.kind()) {
            case FUR:     b += strand(t, b); break;
            case FEATHER: b += feather(t, b); break;
            case METAL:   b += bevel(t); break;
            case HARD:    b += bevel(t) / 2 + grain(t); break;
            case CLOTH:   b += weave(t, b); break;
            default:      break;
        }
        if (m.kind() == Mat.Kind.FUR || m.kind() == Mat.Kind.FEATHER) {
            b = Math.min(b, 4);
        }
        // The final band is always in 0..4.
        return Math.max(0, Math.min(4, b));
    }

    /* per-face smooth field cache */

    private Cube fCube;
    private Face fFace;
    private int fW, fH;
    private float[] fSmooth = new float[64];
    private float[] fAo = new float[64];
    private float[] fRim = new float[64];

    private void field(Texel t) {
        // The cache is keyed by cube and face identity. Painting a face in one run computes it
        // once, while alternating faces recomputes the whole face each time, ao included.
        if (t.cube == fCube && t.face == fFace) return;
        Cube c = t.cube;
        Face f = t.face;
        int w = c.texW(f), h = c.texH(f);
        int n = w * h;
        // The arrays only grow.
        if (fSmooth.length < n) {
            fSmooth = new float[n];
            fAo = new float[n];
            fRim = new float[n];
        }
        for (int j = 0; j < h; j++) {
            for (int i = 0; i < w; i++) {
                // p.texel writes into nb, so the texel passed to index() must be a different
                // object.
                Texel q = p.texel(nb, c, f, i, j);
                int k = j * w + i;
                fSmooth[k] = smooth(q);
                fAo[k] = ao(q);
                fRim[k] = rim(q);
            }
        }
        fCube = c;
        fFace = f;
        fW = w;
        fH = h;
    }

    /** Colour for this texel. shift offsets the band index. */
    public int c(Mat m, Texel t) { return tone(m, index(m, t, 0)); }

    public int c(Mat m, Texel t, int shift) { return tone(m, index(m, t, shift)); }

    /**
     * Colour for a cube that is part of a stacked dome. Shells brighten as they rise.
     * layers must be ordered bottom to top.
     */
    public int dome(Mat m, Texel t, Cube[] layers) {
        int n = layers.length, idx = -1;
        // Matched by identity. A cube not in layers, or fewer than two layers, falls back to c().
        for (int i = 0; i < n; i++) if (layers[i] == t.cube) { idx = i; break; }
        if (idx < 0 || n < 2) return c(m, t);

        // With 3 layers, indices 0, 1, 2 give -1, 0, +1. With 4 layers, index 1 gives round(-0.33)
        // = 0.
        int g = Math.round(2f * idx / (n - 1) - 1f); // -1 .. +1, bottom to cap
        if (t.face == Face.TOP) {
            // The topmost layer keeps its band, lower tops sit one band darker.
            return c(m, t, idx == n - 1 ? 0 : g - 1);
        }
        if (t.face == Face.BOTTOM) return c(m, t, -1);

        return c(m, t, g);
    }

    /**
     * Colour straight from the ramp without dither or neighbour bands. Bright bases get a
     * weaker shadow and a lift.
     */
    public int flat(Mat m, Texel t, int shift) {
        boolean white = Col.luma(m.tone(3)) > 0.86f;
        // Unlike index(): Math.round, a lift of 0.50 with shadow 1.5 for white, no dither, no
        // neighbour range, no pattern and no white ramp.
        float v = white ? value(t, 1.5f) + 0.50f : value(t, 2.5f);
        return m.tone(Math.max(0, Math.min(4, 3 + Math.round(v) + shift)));
    }

    public int flat(Mat m, Texel t, int shift, float aoK) {
        return m.tone(Math.max(0, Math.min(4, 3 + Math.round(value(t, aoK)) + shift)));
    }

    /**
     * Near-white, low-chroma materials use their own ramp whose dark bands are mixed toward
     * light greys instead of the material's darker tones. Cached per material.
     */
    private final Map<Mat, int[]> whites = new IdentityHashMap<>();

    private int tone(Mat m, int i) {
        int[] r = whites.get(m);
        // Built once per material instance. Non-white materials cache NOT_WHITE.
        if (r == null) { r = whiteRamp(m); whites.put(m, r); }
        // An empty ramp means the material's own tones. Other ramps clamp the index to 0..4.
        return r.length == 0 ? m.tone(i) : r[Math.max(0, Math.min(4, i))];
    }

    private static final int[] NOT_WHITE = new int[0];

    private static int[] whiteRamp(Mat m) {
        int t3 = m.tone(3);
        int chroma = Math.max(Col.r(t3), Math.max(Col.g(t3), Col.b(t3)))
                - Math.min(Col.r(t3), Math.min(Col.g(t3), Col.b(t3)));
        // Chroma is the spread between the highest and lowest channel. 12 or more counts as
        // tinted.
        if (Col.luma(t3) <= 0.86f || chroma >= 12) return NOT_WHITE;
        // The base band is pulled toward near-white when it is darker than it.
        int top = Col.luma(t3) < Col.luma(0xF4F4F2) ? Col.mix(t3, 0xF4F4F2, 0.70f) : t3;
        // Lower bands mix toward greys, more strongly the darker the band: 65%, 45%, 25%. Band 4
        // becomes pure white when the material's own band 4 is darker than top.
        return new int[] {
            Col.mix(m.tone(0), 0x9AA0AC, 0.65f),
            Col.mix(m.tone(1), 0xBCC1CB, 0.45f),
            Col.mix(m.tone(2), 0xDDE0E6, 0.25f),
            top,
            Col.luma(m.tone(4)) < Col.luma(top) ? 0xFFFFFF : m.tone(4),
        };
    }

    private final int seed;

    /** A repainted pose must keep its identity: all patterns derive from name+face+seed. */
    private int salt(Texel t) {
        // A null name counts as 0.
        return (t.cube.name == null ? 0 : t.cube.name.hashCode()) * 7 + t.face.ordinal() * 131 + seed;
    }

    /* ── fur ──────────────────────────────────────────────────── */

    /** Strands: groups of 3 columns, each group with one strand column or none. */
    private int strand(Texel t, int b) {
        if (b <= 1 || t.fw < 2 || t.fh < 2) return 0; // tiny faces and dark bands stay clean
        int salt = salt(t);
        // Per column-group phase, so strands drop vertically.
        int cx = Math.floorDiv(t.i, 3);
        int off = SkinNoise.hash(cx, 17, salt) & 3;
        int jj = t.j + off;
        int cy = Math.floorDiv(jj, 4);
        int li = Math.floorMod(t.i, 3), lj = Math.floorMod(jj, 4);

        // Two low hash bits of zero leave the cell bare. Otherwise the bits from 4 up pick the
        // strand column 0..2, and the unsigned shift keeps that pick nonnegative.
        int h = SkinNoise.hash(cx, cy, salt);
        if ((h & 3) == 0) return 0; // this cell is bare
        int sc = (h >>> 4) % 3;
        if (li != sc) return 0;
        // Within the 4-row cell, row 0 is a highlight only up to band 3, rows 1 and 2 darken, and
        // row 3 is unchanged.
        if (lj == 0) return b <= 3 ? +1 : 0;
        if (lj == 1 || lj == 2) return -1;
        return 0;
    }

    /* ── feathers ─────────────────────────────────────────────── */

    /** Shingles: rows of 2, crest column staggered every other row. */
    private static int feather(Texel t, int b) {
        if (b <= 1 || t.fh < 2) return 0;
        // Odd rows shift the 4-column pattern by 2.
        int row = t.j / 2, lj = t.j % 2;
        int col = Math.floorMod(t.i + (row & 1) * 2, 4);
        // The second row of each pair darkens everywhere but the crest column. The first row
        // brightens column 2 only up to band 3.
        if (lj == 1 && col != 0) return -1;
        if (lj == 0 && col == 2 && b <= 3) return +1;
        return 0;
    }

    /* ── metal and hard surfaces ──────────────────────────────── */

    /** Bevel: lit top and left edge, dark bottom edge. */
    private static int bevel(Texel t) {
        // Sizes round up with a 0.001 tolerance: 3.0 stays 3 and 3.2 becomes 4.
        int w = (int) Math.ceil(t.fw - 0.001f);
        int h = (int) Math.ceil(t.fh - 0.001f);
        if (t.face == Face.TOP) return (t.i == 0 || t.j == h - 1) && w > 2 ? +1 : 0;
        if (t.face == Face.BOTTOM) return 0;

        // The top row wins over the left column, and the bottom row does too.
        if (t.j == 0 && h > 2) return +1;
        if (t.j == h - 1 && h > 3) return -1;
        if (t.i == 0 && w > 3) return +1;
        return 0;
    }

    /** Stone: sparse dark grain flecks, never dither. */
    private int grain(Texel t) {
        // The column mixes in y at three steps per unit, and rows go in pairs. Three low zero bits
        // mark a fleck.
        int h = SkinNoise.hash(t.i + (int) (t.y * 3), t.j / 2, salt(t));
        return (h & 7) == 0 ? -1 : 0;
    }

    /* ── cloth ────────────────────────────────────────────────── */

    /** Weave: sparse dark diagonal picks above the darkest bands. */
    private static int weave(Texel t, int b) {
        if (b <= 1) return 0;
        // Picks fall where i + j is a multiple of 4, on even rows only.
        if (((t.i + t.j) & 3) == 0 && (t.j & 1) == 0) return -1; // warp
        return 0;
    }

    /* ── torn edges (NEVER dither) ────────────────────────────── */

    private static final int[] JAG = { 0, 2, 1, 1, 0, 2, 1, 0 };

    /** Torn bottom edge on side faces, at most depth rows deep. */
    public void jag(Texel t, int depth) {
        if (!t.side()) return;
        float floor = (float) Math.ceil(t.fh - 0.001f);
        // 0 is the bottom row. Fractional heights round up as in bevel().
        int rowFromBottom = (int) floor - 1 - t.j;
        if (rowFromBottom >= depth) return; // above the torn strip

        int h = SkinNoise.hash(t.i, 3, salt(t) & ~0x380);
        int k = h & 7;
        // Of the eight values, 1 and 5 cut the full depth, 3 cuts depth - 1, 2 and 6 cut one row,
        // and 0, 4 and 7 leave the column whole.
        int cut = k == 1 || k == 5 ? depth : k == 3 ? depth - 1 : JAG[k] == 1 ? 1 : 0;
        // Only ever clears alpha, so a cut texel stays cut.
        if (rowFromBottom < cut) t.alpha = 0;
    }

    /**
     * Torn back edge, cut up to depth texels in from the back on side faces and along the
     * top face.
     */
    public void jagBack(Texel t, int depth) {
        float back;
        // back is the distance from the back edge in face units.
        if (t.face == Face.LEFT) back = t.s;
        else if (t.face == Face.RIGHT) back = t.fw - t.s;
        else if (t.face == Face.TOP) back = t.t;
        else return;
        int col = (int) Math.floor(back);
        if (col >= depth) return;

        int h = SkinNoise.hash(t.face == Face.TOP ? t.i : t.j, 5, salt(t) & ~0x380);
        // floorMod keeps k in 0..5 for negative hashes. 1 cuts depth, 3 cuts depth - 1, 2 and 5
        // cut one texel, and 0 and 4 cut none.
        int k = Math.floorMod(h, 6);
        int cut = k == 1 ? depth : k == 3 ? depth - 1 : k == 2 || k == 5 ? 1 : 0;
        if (col < cut) t.alpha = 0;
    }

    /* ── voxel silhouettes ────────────────────────────────────── */

    public interface Mask { boolean keep(int col, int row); }

    /** Shape a cube by a mask in its XY plane, by texel column and row (row 0 = top). */
    public void keepXY(Texel t, Mask m) {
        Cube c = t.cube;
        int w = Math.max(1, Math.round(c.w)), h = Math.max(1, Math.round(c.h));
        // The 0.001 nudge keeps a point just under an integer out of the previous column.
        // Out-of-range values clamp to the edge.
        int col = clamp((int) Math.floor(t.lx - c.x + 0.001f), w);
        int row = clamp((int) Math.floor(c.y + c.h - t.ly + 0.001f), h); // 0 = top
        // Side faces see the mask edge-on, so a row survives if any of its columns is kept.
        if (t.face == Face.LEFT || t.face == Face.RIGHT) {
            // Side faces keep a row if any column of that row is kept.
            for (int i = 0; i < w; i++) if (m.keep(i, row)) { return; }
            t.alpha = 0;
            return;
        }
        // Tops use mask row 0 at this column, and bottoms use the last row.
        if (t.face == Face.TOP) row = m.keep(col, 0) ? 0 : -1;
        if (t.face == Face.BOTTOM) row = h - 1;
        if (row < 0 || !m.keep(col, row)) t.alpha = 0;
    }

    /** Same for the ZY plane. */
    public void keepZY(Texel t, Mask m) {
        Cube c = t.cube;
        int d = Math.max(1, Math.round(c.d)), h = Math.max(1, Math.round(c.h));
        int col = clamp((int) Math.floor(t.lz - c.z + 0.001f), d);
        int row = clamp((int) Math.floor(c.y + c.h - t.ly + 0.001f), h);
        if (t.face == Face.FRONT || t.face == Face.BACK) {
            for (int i = 0; i < d; i++) if (m.keep(i, row)) { return; }
            t.alpha = 0;
            return;
        }
        if (t.face == Face.TOP) row = 0;
        if (t.face == Face.BOTTOM) row = h - 1;
        if (!m.keep(col, row)) t.alpha = 0;
    }

    public static Mask mask(String... rows) {
        // Only '#' keeps. Rows or columns past the ends of the strings are cut.
        return (col, row) -> row < rows.length && col < rows[row].length() && rows[row].charAt(col) == '#';
    }

    /**
     * n must be at least 1. Callers ensure this with max(1, ...).
     */
    private static int clamp(int v, int n) { return v < 0 ? 0 : Math.min(n - 1, v); }

    /* ── emblems ──────────────────────────────────────────────── */

    /**
     * Paints a pixel emblem onto a face by texel coordinates, (i0, j0) being the top-left
     * texel of the emblem. '.' and ' ' leave the pixel alone, '_' clears it, any other
     * character is looked up in pal. Atlas-shared faces are never stamped.
     */
    public void stamp(Cube c, Face f, int i0, int j0, String[] rows, Map<Character, Integer> pal) {
        if (c == null || c.shared() || !c.hasFace(f)) return;
        int w = c.texW(f), h = c.texH(f);
        int u0 = c.atlasU(f), v0 = c.atlasV(f);
        for (int j = 0; j < rows.length; j++) {
            String row = rows[j];
            for (int i = 0; i < row.length(); i++) {
                char ch = row.charAt(i);
                if (ch == '.' || ch == ' ') continue;
                int ii = i0 + i, jj = j0 + j;
                // Pixels off the face are dropped, so an emblem may overhang the edge.
                if (ii < 0 || jj < 0 || ii >= w || jj >= h) continue;
                int idx = (v0 + jj) * p.width + u0 + ii;
                if (ch == '_') { p.argb[idx] = 0; continue; }
                Integer col = pal.get(ch);
                // Palette colours are forced opaque. Characters missing from pal leave the pixel
                // alone.
                if (col != null) p.argb[idx] = 0xFF000000 | (col & 0xFFFFFF);
            }
        }
    }

    /**
     * Emissive overlay at one texel, same face coordinates as stamp(). Only written when the
     * look has glow enabled; a is the strength from 0 to 1.
     */
    public void glow(Cube c, Face f, int i, int j, int rgb, float a) {
        if (!p.look.glow() || c == null || c.shared() || !c.hasFace(f)) return;
        if (i < 0 || j < 0 || i >= c.texW(f) || j >= c.texH(f)) return;
        int idx = (c.atlasV(f) + j) * p.width + c.atlasU(f) + i;
        // a = 0.5 gives 127, and values outside 0..1 clamp to 0 or 255.
        int aa = Math.max(0, Math.min(255, (int) (a * 255)));
        // Any high byte in rgb is dropped.
        p.glow[idx] = aa << 24 | rgb & 0xFFFFFF;
    }

    /** Convenience for emblems: palette from alternating Character and Integer pairs. */
    public static Map<Character, Integer> pal(Object... kv) {
        Map<Character, Integer> m = new HashMap<>();
        // An odd trailing element is ignored. A wrong type throws ClassCastException, and a
        // repeated key keeps its last colour.
        for (int i = 0; i + 1 < kv.length; i += 2) m.put((Character) kv[i], (Integer) kv[i + 1]);
        return m;
    }

    /**
     * Reads a column-major 4x4 at off: the 3x3 part plus the translation at 12..14. The bottom row
     * is ignored. out gets the inverse 3x3 by columns, with -R⁻¹t in 9..11.
     */
    private static void invert(float[] m, int off, float[] out) {
        float a = m[off], b = m[off + 1], c = m[off + 2];
        float d = m[off + 4], e = m[off + 5], f = m[off + 6];
        float g = m[off + 8], h = m[off + 9], i = m[off + 10];
        float tx = m[off + 12], ty = m[off + 13], tz = m[off + 14];
        float det = a * (e * i - h * f) - d * (b * i - h * c) + g * (b * f - e * c);
        // A near-singular matrix gives an all-zero inverse instead of infinities.
        float id = Math.abs(det) < 1e-8f ? 0 : 1f / det;
        float ia = (e * i - f * h) * id, ib = (g * f - d * i) * id, ic = (d * h - g * e) * id;
        float id1 = (h * c - b * i) * id, ie = (a * i - g * c) * id, iff = (g * b - a * h) * id;
        float ig = (b * f - e * c) * id, ih = (d * c - a * f) * id, ii = (a * e - d * b) * id;
        out[0] = ia; out[1] = id1; out[2] = ig;
        out[3] = ib; out[4] = ie;  out[5] = ih;
        out[6] = ic; out[7] = iff; out[8] = ii;
        out[9] = -(ia * tx + ib * ty + ic * tz);
        out[10] = -(id1 * tx + ie * ty + iff * tz);
        out[11] = -(ig * tx + ih * ty + ii * tz);
    }
}
