package com.solvinix.client.companion.paint;

import com.solvinix.client.companion.model.Cube;
import com.solvinix.client.companion.model.Face;

/**
 * 2D drawing onto ONE face of ONE box.
 *
 * <p>Every coordinate here is in canvas units mapped straight onto the face,
 * with x to the right and y down, in the same sense as the face's texels:
 * (cs, ct) grows right and down across the face you are looking at.
 *
 * <p>It is a thin wrapper over {@link Painter}'s buffers: it writes the same
 * packed argb/glow planes, so it can be mixed freely with painter fills.
 */
public final class FaceCanvas {

    /** Shared paint state (buffers, Look). */
    public final Painter painter;
    public final Cube cube;
    public final Face face;

    /** The face in canvas units and in texels. */
    public final float w, h;
    public final int tw, th;
    /** Texels per canvas unit. */
    public final int density;

    /**
     * Atlas texel (u0 + i, v0 + j) of this face sits at argb[(v0 + j) * painter.width + u0 + i],
     * the same index every accessor below uses.
     */
    private final int u0, v0; // atlas origin of this face

    /**
     * Package-private, so a canvas comes from Painter.face(cube, face).
     */
    FaceCanvas(Painter painter, Cube cube, Face face) {
        this.painter = painter;
        this.cube = cube;
        this.face = face;
        this.w = cube.faceW(face);
        this.h = cube.faceH(face);
        this.tw = cube.texW(face);
        this.th = cube.texH(face);
        this.density = cube.density;
        this.u0 = cube.atlasU(face);
        this.v0 = cube.atlasV(face);
    }

    /** Size of one texel in canvas units. */
    public float px() {
        // At density 4 one texel is 0.25 canvas units.
        return 1f / density;
    }

    /** Canvas units of texel column {@code i}'s centre. */
    public float cs(int i) {
        // At density 4, column 0 centres at 0.125 and column 3 at 0.875.
        return (i + 0.5f) / density;
    }

    /** Canvas units of texel row {@code j}'s centre, y down. */
    public float ct(int j) {
        return (j + 0.5f) / density;
    }

    /** Is this texel a real pixel of the face? Shared cubes say no. */
    public boolean inside(int i, int j) {
        // Every accessor goes through this check, so indices off the face are dropped on write and
        // read back as 0.
        if (i < 0 || j < 0 || i >= tw || j >= th) {
            return false;
        }
        // On a shared cube every texel counts as outside: get returns 0 and every write does
        // nothing.
        return !cube.shared();
    }

    public int get(int i, int j) {
        return inside(i, j) ? painter.argb[(v0 + j) * painter.width + u0 + i] : 0;
    }

    public void set(int i, int j, int argb) {
        if (inside(i, j)) {
            painter.argb[(v0 + j) * painter.width + u0 + i] = argb;
        }
    }

    /** Alpha-aware blend: full strength overwrites opaque, otherwise mixes
     *  over what is there and keeps the higher alpha. */
    public void blend(int i, int j, int rgb, float a) {
        if (!inside(i, j) || a <= 0f) {
            return;
        }
        int idx = (v0 + j) * painter.width + u0 + i;
        int dst = painter.argb[idx];
        int da = dst >>> 24;
        if (a >= 1f) {
            // Full strength ignores the old texel entirely and always leaves it opaque.
            painter.argb[idx] = 0xFF000000 | (rgb & 0xFFFFFF);
            return;
        }
        // Over a fully transparent texel the weight is 1 rather than a, so its invisible rgb never
        // tints the new colour.
        int out = Col.mix(dst & 0xFFFFFF, rgb, da == 0 ? 1f : a);
        // Alpha never drops and is truncated: a = 0.5 gives 127, and over an existing alpha of 200
        // it stays 200.
        int oa = Math.max(da, (int) (a * 255f));
        painter.argb[idx] = (oa << 24) | out;
    }

    /** Write to the glow plane; does nothing unless the Look glows. */
    public void glow(int i, int j, int rgb, float a) {
        if (!inside(i, j) || !painter.look.glow()) {
            return;
        }
        int idx = (v0 + j) * painter.width + u0 + i;
        // Rounded and clamped to 0..255, unlike blend, which truncates: a = 0.5 gives 128 here.
        int aa = Math.max(0, Math.min(255, (int) (a * 255f + 0.5f)));
        painter.glow[idx] = (aa << 24) | (rgb & 0xFFFFFF);
    }

    /** Erase a texel to transparent, on both the colour and glow planes. */
    public void clear(int i, int j) {
        if (!inside(i, j)) {
            return;
        }
        int idx = (v0 + j) * painter.width + u0 + i;
        painter.argb[idx] = 0;
        painter.glow[idx] = 0;
    }

    /** Fill a rect in canvas units (x right, y down). */
    public void rect(float x, float y, float rw, float rh, int rgb) {
        rect(x, y, rw, rh, rgb, 1f);
    }

    public void rect(float x, float y, float rw, float rh, int rgb, float a) {
        for (int j = 0; j < th; j++) {
            float cy = ct(j);
            // Only texel centres are tested, with inclusive edges. At density 4 a rect from x =
            // 0.15, 0.2 wide, holds no centre and paints nothing.
            if (cy < y || cy > y + rh) {
                continue;
            }
            for (int i = 0; i < tw; i++) {
                float cx = cs(i);
                if (cx >= x && cx <= x + rw) {
                    blend(i, j, rgb, a);
                }
            }
        }
    }

    /** Radius-based ellipse, y down. */
    public void ellipse(float cx, float cy, float rx, float ry, int rgb) {
        ellipse(cx, cy, rx, ry, rgb, 1f);
    }

    public void ellipse(float cx, float cy, float rx, float ry, int rgb, float a) {
        for (int j = 0; j < th; j++) {
            float dy = (ct(j) - cy) / ry;
            // Whole rows outside the vertical radius are skipped before the inner loop.
            if (dy * dy > 1f) {
                continue;
            }
            for (int i = 0; i < tw; i++) {
                float dx = (cs(i) - cx) / rx;
                if (dx * dx + dy * dy <= 1f) {
                    blend(i, j, rgb, a);
                }
            }
        }
    }

    /**
     * A SOFT ellipse: full strength in the middle, feathering to nothing at the
     * rim, times strength {@code a}. Unlike {@link #ellipse} it leaves no hard
     * outline.
     */
    public void softEllipse(float cx, float cy, float rx, float ry, int rgb, float a) {
        for (int j = 0; j < th; j++) {
            float dy = (ct(j) - cy) / ry;
            if (dy * dy > 1f) {
                continue;
            }
            for (int i = 0; i < tw; i++) {
                float dx = (cs(i) - cx) / rx;
                float d = dx * dx + dy * dy;
                if (d > 1f) {
                    continue;
                }
                // d is the squared normalised distance. Strength is a * (1 - d^2): at half the
                // radius d = 0.25, giving 0.9375 * a, and at the rim it is 0.
                blend(i, j, rgb, a * (1f - d * d));
            }
        }
    }

    /**
     * A stroke between two canvas points. Not antialiased: a texel is painted
     * when its centre lies within half the width of the segment.
     */
    public void line(float x0, float y0, float x1, float y1, float width, int rgb) {
        line(x0, y0, x1, y1, width, rgb, 1f);
    }

    public void line(float x0, float y0, float x1, float y1, float width, int rgb, float a) {
        float dx = x1 - x0;
        float dy = y1 - y0;
        float len2 = dx * dx + dy * dy;
        float r = width * 0.5f;
        for (int j = 0; j < th; j++) {
            for (int i = 0; i < tw; i++) {
                float px = cs(i);
                float py = ct(j);
                // A near-zero-length segment degenerates to a disc of radius width / 2 around (x0,
                // y0).
                float t = len2 <= 1e-6f ? 0f
                        : ((px - x0) * dx + (py - y0) * dy) / len2;
                // Clamping t to the segment gives round caps at both ends.
                t = Math.max(0f, Math.min(1f, t));
                float ex = x0 + dx * t - px;
                float ey = y0 + dy * t - py;
                if (ex * ex + ey * ey <= r * r) {
                    blend(i, j, rgb, a);
                }
            }
        }
    }

    /**
     * A parabolic arch {@code width} wide, centred on {@code cx}, drawn as a
     * chain of line segments. Its ends sit at {@code cy}; its middle is offset
     * by {@code bend}.
     *
     * @param bend canvas units to offset the apex from cy (y down, so negative
     *             raises it).
     */
    public void arc(float cx, float cy, float width, float bend, float thick, int rgb) {
        // Three segments per texel of width, never fewer than 6: width 2 at density 4 gives 24.
        int steps = Math.max(6, (int) (width * density * 3));
        float px0 = cx - width / 2f;
        float py0 = cy;
        for (int k = 1; k <= steps; k++) {
            float xx = cx - width / 2f + width * k / steps;
            float f = 2f * (xx - cx) / width;          // -1 at the left end, 1 at the right
            float yy = cy + bend * (1f - f * f);       // full bend at the centre, none at the ends
            // Each segment is drawn at full strength, so the overlapping round joints overwrite
            // rather than stack.
            line(px0, py0, xx, yy, thick, rgb);
            px0 = xx;
            py0 = yy;
        }
    }

    /**
     * Rewrite every texel of the face through a shader, row-major and in place:
     * a shader reading its neighbours with {@link #get} sees texels already
     * rewritten earlier in the pass.
     */
    public void paint(FacePixelShader shader) {
        for (int j = 0; j < th; j++) {
            for (int i = 0; i < tw; i++) {
                int argb = shader.shade(cs(i), ct(j), get(i, j));
                // The shader always receives the current texel, and a texel is written back only
                // when the result differs.
                if (argb != get(i, j)) {
                    set(i, j, argb);
                }
            }
        }
    }

    /** Paint an ellipse onto the GLOW plane rather than the face. */
    public void glowEllipse(float cx, float cy, float rx, float ry, int rgb, float a) {
        for (int j = 0; j < th; j++) {
            float dy = (ct(j) - cy) / ry;
            if (dy * dy > 1f) {
                continue;
            }
            for (int i = 0; i < tw; i++) {
                float dx = (cs(i) - cx) / rx;
                if (dx * dx + dy * dy <= 1f) {
                    glow(i, j, rgb, a);
                }
            }
        }
    }

    /**
     * Copy every non-transparent texel already on the face onto the glow plane,
     * at strength {@code a}. Gated on {@link Look#glow()}, like every glow write.
     */
    public void glowAll(float a) {
        for (int j = 0; j < th; j++) {
            for (int i = 0; i < tw; i++) {
                int c = get(i, j);
                // Only texels with some alpha are copied. The glow keeps their rgb but takes alpha
                // a, not the texel's own alpha.
                if (c >>> 24 > 0) {
                    glow(i, j, c, a);
                }
            }
        }
    }

    /** Cut the square corners away, leaving the ellipse inscribed in the face. */
    public void roundCut() {
        for (int j = 0; j < th; j++) {
            // dy runs from -1 at the top edge to 1 at the bottom edge; dx does the same across the
            // width.
            float dy = (ct(j) - h / 2f) / (h / 2f);
            for (int i = 0; i < tw; i++) {
                float dx = (cs(i) - w / 2f) / (w / 2f);
                // The 1.02 limit keeps texels lying just on the rim. clear wipes both the colour
                // and glow planes.
                if (dx * dx + dy * dy > 1.02f) {
                    clear(i, j);
                }
            }
        }
    }

    /**
     * A pixel shader for {@link #paint}: the canvas coordinates and the CURRENT
     * texel in, the texel out.
     */
    @FunctionalInterface
    public interface FacePixelShader {

        int shade(float cs, float ct, int argb);
    }
}
