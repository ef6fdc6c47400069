package com.solvinix.client.armorskin;

/**
 * Deterministic, stateless math primitives for procedural skin evaluation.
 * <p>
 * Values depend only on their inputs plus an explicit {@code seed}, so a skin
 * looks identical every tick. Scalars are {@code float}, colours are packed
 * {@code 0xRRGGBB} ints. These are the building blocks the
 * {@linkplain SkinPatterns pattern library} composes.
 */
public final class SkinNoise {

    private SkinNoise() {
    }

    /* ------------------------------------------------------------------ */
    /* Scalar helpers                                                      */
    /* ------------------------------------------------------------------ */

    /** 2π as a {@code float}. */
    public static final float TAU = (float) (Math.PI * 2.0);

    /**
     * A plain int cast truncates toward zero, so negative non-integers step down one more: -1.5
     * casts to -1, and -1.5 < -1 gives -2. Exact integers such as -2.0 are returned unchanged.
     */
    public static int floor(float v) {
        int i = (int) v;
        return v < i ? i - 1 : i;
    }

    /**
     * Always in [0,1), even for negatives: fract(-0.25) = -0.25 - (-1) = 0.75.
     */
    public static float fract(float v) {
        return v - floor(v);
    }

    public static float clamp(float v, float lo, float hi) {
        return v < lo ? lo : (v > hi ? hi : v);
    }

    public static float clamp01(float v) {
        return v < 0.0F ? 0.0F : (v > 1.0F ? 1.0F : v);
    }

    public static float mix(float a, float b, float t) {
        return a + (b - a) * t;
    }

    /** Hermite smoothstep between {@code e0..e1}. */
    public static float smoothstep(float e0, float e1, float v) {
        // t is clamped first, so inputs outside e0..e1 give exactly 0 or 1.
        float t = clamp01((v - e0) / (e1 - e0));
        return t * t * (3.0F - 2.0F * t);
    }

    /** Triangle wave in [0,1]; period 1. */
    public static float tri(float v) {
        // f = 0 gives 0 and f = 0.5 gives 1, so the wave rises and falls linearly once per unit.
        float f = fract(v);
        return 1.0F - Math.abs(f * 2.0F - 1.0F);
    }

    /**
     * Periodic 0..1 wave: {@code t * cycles} full oscillations, shifted by
     * {@code offset} (in cycles). Sampling at {@code t = i / frames} gives a
     * seamless loop.
     */
    public static float wave01(float t, int cycles, float offset) {
        // Peaks at 1 wherever t * cycles + offset is an integer. An integer cycles count gives
        // equal values at t = 0 and t = 1, which is what makes the loop seamless.
        return 0.5F + 0.5F * (float) Math.cos(TAU * (t * cycles + offset));
    }

    /* ------------------------------------------------------------------ */
    /* Integer hashing                                                     */
    /* ------------------------------------------------------------------ */

    /** Avalanche a 32-bit int (MurmurHash3-style finalizer). */
    public static int mix32(int h) {
        // Unsigned shifts fold high bits into low bits. The multiplies rely on Java's wrapping int
        // overflow, so the result is the same on every platform.
        h ^= h >>> 16;
        h *= 0x85EBCA6B;
        h ^= h >>> 13;
        h *= 0xC2B2AE35;
        h ^= h >>> 16;
        return h;
    }

    /** Combine lattice coords + seed into one avalanched hash. */
    public static int hash(int x, int seed) {
        // Each argument gets its own odd multiplier before mixing, so swapping arguments usually
        // changes the hash. Overflow wraps deterministically.
        return mix32(x * 0x9E3779B1 + seed * 0x165667B1);
    }

    public static int hash(int x, int y, int seed) {
        return mix32(x * 0x8DA6B343 + y * 0xD8163841 + seed * 0x165667B1);
    }

    public static int hash(int x, int y, int z, int seed) {
        return mix32(x * 0x8DA6B343 + y * 0xD8163841 + z * 0xCB1AB31F + seed * 0x165667B1);
    }

    public static int hash(int x, int y, int z, int w, int seed) {
        return mix32(x * 0x8DA6B343 + y * 0xD8163841 + z * 0xCB1AB31F
                + w * 0x9E3779B1 + seed * 0x165667B1);
    }

    /** Map a hash to [0,1). */
    public static float unit(int h) {
        // Keeps the top 24 bits, which a float mantissa holds exactly. The largest value, from h =
        // -1, is 16777215/16777216, still below 1.
        return (h >>> 8) * (1.0F / 16777216.0F);
    }

    public static float hash01(int x, int seed) {
        return unit(hash(x, seed));
    }

    public static float hash01(int x, int y, int seed) {
        return unit(hash(x, y, seed));
    }

    public static float hash01(int x, int y, int z, int seed) {
        return unit(hash(x, y, z, seed));
    }

    /* ------------------------------------------------------------------ */
    /* Perlin gradient noise (3D, Y-periodic 3D, W-periodic 4D)            */
    /* ------------------------------------------------------------------ */

    /** Perlin fade 6t^5-15t^4+10t^3. */
    private static float fade(float t) {
        // Has zero first and second derivatives at t = 0 and t = 1, so cell borders show no
        // creases. fade(0.5) = 0.5.
        return t * t * t * (t * (t * 6.0F - 15.0F) + 10.0F);
    }

    private static float grad3(int h, float x, float y, float z) {
        // The low four bits select the gradient. Bit 0 negates u and bit 1 negates v, and the
        // result is the dot product of that gradient with the corner offset.
        int hh = h & 15;
        float u = hh < 8 ? x : y;
        float v = hh < 4 ? y : ((hh == 12 || hh == 14) ? x : z);
        return ((hh & 1) == 0 ? u : -u) + ((hh & 2) == 0 ? v : -v);
    }

    /** 3D Perlin noise in approximately [-1,1]. */
    public static float noise3(float x, float y, float z, int seed) {
        return perlin3(x, y, z, 0, seed);
    }

    /**
     * Perlin noise tiling periodically in {@code y} with period {@code periodY}
     * (integer lattice units), still free in x/z. A {@code periodY} of 0 or
     * less leaves y non-periodic.
     */
    public static float noise3PeriodicY(float x, float y, float z, int periodY, int seed) {
        return perlin3(x, y, z, periodY, seed);
    }

    private static float perlin3(float x, float y, float z, int py, int seed) {
        int ix = floor(x), iy = floor(y), iz = floor(z);
        float fx = x - ix, fy = y - iy, fz = z - iz;
        // Only the lattice indices wrap; fy stays the true fraction. With py = 4 and iy = 3, y0 =
        // 3 and y1 = 0, so y and y + 4 hash the same corners. floorMod keeps negative indices in
        // range: iy = -1 gives y0 = 3.
        int y0 = iy, y1 = iy + 1;
        if (py > 0) {
            y0 = Math.floorMod(y0, py);
            y1 = Math.floorMod(y1, py);
        }
        float u = fade(fx), v = fade(fy), w = fade(fz);
        int x1 = ix + 1, z1 = iz + 1;

        float n000 = grad3(hash(ix, y0, iz, seed), fx, fy, fz);
        float n100 = grad3(hash(x1, y0, iz, seed), fx - 1.0F, fy, fz);
        float n010 = grad3(hash(ix, y1, iz, seed), fx, fy - 1.0F, fz);
        float n110 = grad3(hash(x1, y1, iz, seed), fx - 1.0F, fy - 1.0F, fz);
        float n001 = grad3(hash(ix, y0, z1, seed), fx, fy, fz - 1.0F);
        float n101 = grad3(hash(x1, y0, z1, seed), fx - 1.0F, fy, fz - 1.0F);
        float n011 = grad3(hash(ix, y1, z1, seed), fx, fy - 1.0F, fz - 1.0F);
        float n111 = grad3(hash(x1, y1, z1, seed), fx - 1.0F, fy - 1.0F, fz - 1.0F);

        // Blends along x first, then y, then z, using the faded weights u, v, w.
        float nx00 = n000 + u * (n100 - n000);
        float nx10 = n010 + u * (n110 - n010);
        float nx01 = n001 + u * (n101 - n001);
        float nx11 = n011 + u * (n111 - n011);
        float nxy0 = nx00 + v * (nx10 - nx00);
        float nxy1 = nx01 + v * (nx11 - nx01);
        return nxy0 + w * (nxy1 - nxy0);
    }

    private static float grad4(int h, float x, float y, float z, float w) {
        // Bits 0–2 choose the signs. Bits 3–4 choose which three of the four axes the gradient
        // uses, giving 32 gradients.
        int hh = h & 31;
        float a = (hh & 1) == 0 ? 1.0F : -1.0F;
        float b = (hh & 2) == 0 ? 1.0F : -1.0F;
        float c = (hh & 4) == 0 ? 1.0F : -1.0F;
        switch (hh >>> 3) {
            case 0:
                return a * x + b * y + c * z;
            case 1:
                return a * x + b * y + c * w;
            case 2:
                return a * x + b * z + c * w;
            default:
                return a * y + b * z + c * w;
        }
    }

    /**
     * 4D Perlin noise tiling in {@code w} with integer period {@code periodW},
     * so an animation advancing {@code w} loops seamlessly. Spatial axes
     * (x,y,z) are free. The two w-slices are blended by the fade of {@code w};
     * the result is scaled to stay near [-1,1].
     */
    public static float noise4PeriodicW(float x, float y, float z, float w, int periodW, int seed) {
        int ix = floor(x), iy = floor(y), iz = floor(z), iw = floor(w);
        float fx = x - ix, fy = y - iy, fz = z - iz, fw = w - iw;
        // periodW must be non-zero, because Math.floorMod throws ArithmeticException on a zero
        // divisor.
        int w0 = Math.floorMod(iw, periodW);
        int w1 = Math.floorMod(iw + 1, periodW);

        float u = fade(fx), v = fade(fy), s = fade(fz), q = fade(fw);

        float a = lerpCube(ix, iy, iz, w0, fx, fy, fz, fw, u, v, s, seed);
        // The second slice sits at lattice w + 1, so its offset along w is fw - 1.
        float b = lerpCube(ix, iy, iz, w1, fx, fy, fz, fw - 1.0F, u, v, s, seed);
        return (a + q * (b - a)) * 0.85F;
    }

    private static float lerpCube(int ix, int iy, int iz, int iw, float fx, float fy, float fz, float fw,
                                  float u, float v, float s, int seed) {
        int x1 = ix + 1, y1 = iy + 1, z1 = iz + 1;
        float n000 = grad4(hash(ix, iy, iz, iw, seed), fx, fy, fz, fw);
        float n100 = grad4(hash(x1, iy, iz, iw, seed), fx - 1.0F, fy, fz, fw);
        float n010 = grad4(hash(ix, y1, iz, iw, seed), fx, fy - 1.0F, fz, fw);
        float n110 = grad4(hash(x1, y1, iz, iw, seed), fx - 1.0F, fy - 1.0F, fz, fw);
        float n001 = grad4(hash(ix, iy, z1, iw, seed), fx, fy, fz - 1.0F, fw);
        float n101 = grad4(hash(x1, iy, z1, iw, seed), fx - 1.0F, fy, fz - 1.0F, fw);
        float n011 = grad4(hash(ix, y1, z1, iw, seed), fx, fy - 1.0F, fz - 1.0F, fw);
        float n111 = grad4(hash(x1, y1, z1, iw, seed), fx - 1.0F, fy - 1.0F, fz - 1.0F, fw);
        float nx00 = n000 + u * (n100 - n000);
        float nx10 = n010 + u * (n110 - n010);
        float nx01 = n001 + u * (n101 - n001);
        float nx11 = n011 + u * (n111 - n011);
        float nxy0 = nx00 + v * (nx10 - nx00);
        float nxy1 = nx01 + v * (nx11 - nx01);
        return nxy0 + s * (nxy1 - nxy0);
    }

    /**
     * Spatial noise evolving over loop parameter {@code t} ∈ [0,1): samples
     * {@link #noise4PeriodicW} at {@code w = t * period}, so the animation
     * loops when {@code t} wraps.
     */
    public static float loopNoise(float x, float y, float z, float t, int period, int seed) {
        // t = 0 and t = 1 both land on the same slice. With period 3, t = 1 gives w = 3, which
        // floorMod maps to w0 = 0 with fw = 0.
        return noise4PeriodicW(x, y, z, t * period, period, seed);
    }

    /**
     * Standard fBm (sum of decaying octaves) of {@link #noise3}. Each octave
     * roughly doubles frequency, halves amplitude, and re-seeds + shifts the
     * offset to break lattice alignment. Result in roughly [-1,1].
     */
    public static float fbm3(float x, float y, float z, int octaves, int seed) {
        // octaves must be at least 1. With 0, norm stays 0 and the result is 0/0, which is NaN.
        float sum = 0, amp = 1.0F, norm = 0, fx = x, fy = y, fz = z;
        for (int i = 0; i < octaves; i++) {
            // Each octave uses a different seed (seed, seed+1013, ...), so the octaves do not
            // repeat the same pattern.
            sum += amp * perlin3(fx, fy, fz, 0, seed + i * 1013);
            norm += amp;
            amp *= 0.5F;
            // A factor of 2.03 plus offsets keeps octave lattices from lining up. The periodic
            // variants use exactly 2 on the periodic axis.
            fx = fx * 2.03F + 17.1F;
            fy = fy * 2.03F - 7.3F;
            fz = fz * 2.03F + 3.7F;
        }
        // Dividing by the summed amplitudes keeps the range octave-independent. For example, 3
        // octaves give norm = 1 + 0.5 + 0.25 = 1.75.
        return sum / norm;
    }

    /**
     * fBm of {@link #noise3PeriodicY}: vertical period {@code periodY} doubles
     * per octave so every octave tiles.
     */
    public static float fbm3PeriodicY(float x, float y, float z, int periodY, int octaves, int seed) {
        float sum = 0, amp = 1.0F, norm = 0, fx = x, fy = y, fz = z;
        int p = periodY;
        for (int i = 0; i < octaves; i++) {
            sum += amp * perlin3(fx, fy, fz, p, seed + i * 1013);
            norm += amp;
            amp *= 0.5F;
            fx = fx * 2.0F + 17.1F;
            // No offset and an exact doubling here. Shifting y by periodY shifts octave i by 2^i *
            // periodY, which is exactly its period p, so every octave still tiles.
            fy = fy * 2.0F;
            fz = fz * 2.0F + 3.7F;
            // A non-positive periodY stays non-positive, so every octave stays non-periodic in y.
            p *= 2;
        }
        return sum / norm;
    }

    /**
     * fBm built from {@link #noise4PeriodicW} over loop parameter
     * {@code t}∈[0,1) with base period {@code period}, doubling per octave, so
     * the whole sum animates seamlessly. Each octave re-seeds + shifts the
     * spatial offset. Result ~[-1,1].
     */
    public static float loopFbm(float x, float y, float z, float t, int period, int octaves, int seed) {
        float sum = 0, amp = 1.0F, norm = 0, fx = x, fy = y, fz = z;
        int p = period;
        for (int i = 0; i < octaves; i++) {
            // Only w must tile. w = t * p with period p reaches an integer multiple of p at t = 1
            // in every octave, so the spatial axes can keep the 2.03 scaling.
            sum += amp * noise4PeriodicW(fx, fy, fz, t * p, p, seed + i * 1013);
            norm += amp;
            amp *= 0.5F;
            fx = fx * 2.03F + 17.1F;
            fy = fy * 2.03F - 7.3F;
            fz = fz * 2.03F + 3.7F;
            p *= 2;
        }
        return sum / norm;
    }

    /**
     * Ridged multifractal noise in [0,1]: sharp bright creases where noise
     * crosses zero — for cracks, crystal veins, flame tongues, lightning.
     */
    public static float ridged3(float x, float y, float z, int octaves, int seed) {
        float sum = 0, amp = 1.0F, norm = 0, fx = x, fy = y, fz = z, prev = 1.0F;
        for (int i = 0; i < octaves; i++) {
            // The 1.4 gain narrows ridges. Where |noise| > 1/1.4 (about 0.714), n is clamped to 0
            // before squaring.
            float n = 1.0F - Math.abs(perlin3(fx, fy, fz, 0, seed + i * 1013) * 1.4F);
            n = n < 0 ? 0 : n * n;
            // Weighting by the previous octave's n puts fine detail only along coarse ridges. The
            // first octave uses prev = 1.
            sum += amp * n * prev;
            prev = n;
            norm += amp;
            amp *= 0.5F;
            fx = fx * 2.03F + 17.1F;
            fy = fy * 2.03F - 7.3F;
            fz = fz * 2.03F + 3.7F;
        }
        // Each term is at most amp, so the result stays in [0,1].
        return sum / norm;
    }

    /* ------------------------------------------------------------------ */
    /* 3D Worley / cellular (Voronoi) noise with F1/F2                      */
    /* ------------------------------------------------------------------ */

    /**
     * Reusable result for {@link #voronoi3} / {@link #voronoi2}, so a bake loop
     * allocates nothing per call.
     *
     * <ul>
     *   <li>{@code f1}/{@code f2} — distance to nearest / second-nearest feature.</li>
     *   <li>{@code id} — hash of the nearest cell (stable per-cell random number).</li>
     *   <li>{@code id2} — hash of the second-nearest cell.</li>
     *   <li>{@code dx,dy,dz} — vector from the query point to the nearest feature.</li>
     *   <li>{@code cx,cy,cz} — integer lattice coords of the nearest feature's cell.</li>
     * </ul>
     */
    public static final class Cell {
        public float f1, f2;
        public int id, id2;
        public float dx, dy, dz;
        public int cx, cy, cz;
        /** Border distance: 0 on a cell edge, grows inward. */
        public float border() {
            // Half the gap between nearest and second-nearest feature distances.
            return (f2 - f1) * 0.5F;
        }
    }

    /**
     * Three slots per thread let a caller hold up to three results at once. Any slot outside 0..2
     * throws ArrayIndexOutOfBoundsException.
     */
    private static final ThreadLocal<Cell[]> SCRATCH =
            ThreadLocal.withInitial(() -> new Cell[]{new Cell(), new Cell(), new Cell()});

    /** Per-thread scratch cell (slot 0..2) for bake loops. Do not retain. */
    public static Cell cell(int slot) {
        // The same object is returned on every call with this slot on this thread, so a later call
        // overwrites earlier results.
        return SCRATCH.get()[slot];
    }

    /**
     * 3D Worley noise with jittered feature points (one per lattice cell).
     * {@code jitter} 0 = grid, 1 = fully random.
     */
    public static void voronoi3(float x, float y, float z, float jitter, int seed, Cell out) {
        voronoi3Anim(x, y, z, jitter, 0.0F, 0.0F, seed, out);
    }

    /**
     * {@link #voronoi3} with feature points moving on a circle of radius
     * {@code wobble} (in cell units, XY plane) for loop parameter
     * {@code t}∈[0,1). Each cell's point orbits with a hash-derived phase, so the
     * pattern moves smoothly and loops.
     */
    public static void voronoi3Anim(float x, float y, float z, float jitter, float t, float wobble,
                                    int seed, Cell out) {
        int ix = floor(x), iy = floor(y), iz = floor(z);
        float b1 = Float.MAX_VALUE, b2 = Float.MAX_VALUE;
        int id1 = 0, id2 = 0;
        int bx = 0, by = 0, bz = 0;
        float ddx = 0, ddy = 0, ddz = 0;
        // Searches the 3×3×3 neighbourhood. With jitter ≤ 1 and no wobble, each feature lies
        // inside its own cell, so the nearest feature is always found.
        for (int k = -1; k <= 1; k++) {
            for (int j = -1; j <= 1; j++) {
                for (int i = -1; i <= 1; i++) {
                    int cx = ix + i, cy = iy + j, cz = iz + k;
                    int h = hash(cx, cy, cz, seed);
                    float px = cx + 0.5F + (unit(h) - 0.5F) * jitter;
                    // Re-mixing h + 1, h + 2 and h + 3 derives separate values for each axis and
                    // the phase from one cell hash.
                    float py = cy + 0.5F + (unit(mix32(h + 1)) - 0.5F) * jitter;
                    float pz = cz + 0.5F + (unit(mix32(h + 2)) - 0.5F) * jitter;
                    if (wobble != 0.0F) {
                        // A per-cell phase keeps cells from orbiting in lockstep. t = 1 gives the
                        // same angle as t = 0.
                        float a = TAU * (t + unit(mix32(h + 3)));
                        px += wobble * (float) Math.cos(a);
                        py += wobble * (float) Math.sin(a);
                    }
                    float ex = px - x, ey = py - y, ez = pz - z;
                    // Compares squared distances; the square root is taken only once, on the two
                    // winners.
                    float d = ex * ex + ey * ey + ez * ez;
                    // A new nearest demotes the old nearest to second place, keeping b1 <= b2 and
                    // id2 consistent.
                    if (d < b1) {
                        b2 = b1;
                        id2 = id1;
                        b1 = d;
                        id1 = h;
                        ddx = ex;
                        ddy = ey;
                        ddz = ez;
                        bx = cx;
                        by = cy;
                        bz = cz;
                    } else if (d < b2) {
                        b2 = d;
                        id2 = h;
                    }
                }
            }
        }
        out.f1 = (float) Math.sqrt(b1);
        out.f2 = (float) Math.sqrt(b2);
        out.id = id1;
        out.id2 = id2;
        out.dx = ddx;
        out.dy = ddy;
        out.dz = ddz;
        out.cx = bx;
        out.cy = by;
        out.cz = bz;
    }

    /**
     * 2D (XY plane) Worley noise.
     */
    public static void voronoi2(float x, float y, float jitter, int seed, Cell out) {
        int ix = floor(x), iy = floor(y);
        float b1 = Float.MAX_VALUE, b2 = Float.MAX_VALUE;
        int id1 = 0, id2 = 0;
        int bx = 0, by = 0;
        float ddx = 0, ddy = 0;
        for (int j = -1; j <= 1; j++) {
            for (int i = -1; i <= 1; i++) {
                int cx = ix + i, cy = iy + j;
                int h = hash(cx, cy, seed);
                float px = cx + 0.5F + (unit(h) - 0.5F) * jitter;
                float py = cy + 0.5F + (unit(mix32(h + 1)) - 0.5F) * jitter;
                float ex = px - x, ey = py - y;
                float d = ex * ex + ey * ey;
                if (d < b1) {
                    b2 = b1;
                    id2 = id1;
                    b1 = d;
                    id1 = h;
                    ddx = ex;
                    ddy = ey;
                    bx = cx;
                    by = cy;
                } else if (d < b2) {
                    b2 = d;
                    id2 = h;
                }
            }
        }
        out.f1 = (float) Math.sqrt(b1);
        out.f2 = (float) Math.sqrt(b2);
        out.id = id1;
        out.id2 = id2;
        out.dx = ddx;
        out.dy = ddy;
        // Clears the 3D-only fields so a reused Cell carries no stale values from an earlier
        // voronoi3 call.
        out.dz = 0.0F;
        out.cx = bx;
        out.cy = by;
        out.cz = 0;
    }

    /* ------------------------------------------------------------------ */
    /* Colour                                                              */
    /* ------------------------------------------------------------------ */

    public static int r(int c) { return (c >> 16) & 0xFF; }

    public static int g(int c) { return (c >> 8) & 0xFF; }

    public static int b(int c) { return c & 0xFF; }

    private static int c255(float v) {
        // Rounds half up, then clamps to 0..255. For example, 127.5 becomes 128 and -0.3 becomes
        // 0.
        int i = (int) (v + 0.5F);
        return i < 0 ? 0 : (i > 255 ? 255 : i);
    }

    /** Pack float 0..1 RGB into 0xRRGGBB. */
    public static int rgb(float r, float g, float b) {
        // Out-of-range inputs clamp per channel. 0.5 maps to 127.5, then to 128, which is 0x80.
        return (c255(r * 255.0F) << 16) | (c255(g * 255.0F) << 8) | c255(b * 255.0F);
    }

    /** Linear blend of two packed colours, t in [0,1]. */
    public static int lerpRgb(int a, int b, float t) {
        // Clamping t prevents extrapolation past either endpoint colour.
        t = clamp01(t);
        return (c255(r(a) + (r(b) - r(a)) * t) << 16)
                | (c255(g(a) + (g(b) - g(a)) * t) << 8)
                | c255(b(a) + (b(b) - b(a)) * t);
    }

    /** Brightness-scale a packed colour (f<1 darken, f>1 lighten). */
    public static int scale(int c, float f) {
        // Each channel clamps at 255 on its own, so lightening can shift hue: 0x80FF00 scaled by 2
        // gives 0xFFFF00.
        return (c255(r(c) * f) << 16) | (c255(g(c) * f) << 8) | c255(b(c) * f);
    }

    /** Blend modes — classic layer math on packed colours. */
    public static int multiply(int a, int b) {
        // Integer division truncates. 255 acts as identity (x * 255 / 255 = x) and 0 gives black.
        return ((r(a) * r(b) / 255) << 16)
                | ((g(a) * g(b) / 255) << 8)
                | (b(a) * b(b) / 255);
    }

    public static int screen(int a, int b) {
        // Black is the identity. Every channel stays within 0..255, so no clamp is needed.
        return ((255 - (255 - r(a)) * (255 - r(b)) / 255) << 16)
                | ((255 - (255 - g(a)) * (255 - g(b)) / 255) << 8)
                | (255 - (255 - b(a)) * (255 - b(b)) / 255);
    }

    /** Additive blend scaled by {@code k}; result clamped. */
    public static int add(int a, int b, float k) {
        // Only b is scaled by k; a contributes at full strength.
        return (c255(r(a) + r(b) * k) << 16)
                | (c255(g(a) + g(b) * k) << 8)
                | c255(b(a) + b(b) * k);
    }

    /** Perceptual luminance in [0,1] (Rec.601). */
    public static float luma(int c) {
        // The weights sum to 1.0, so white maps to 1 and black to 0.
        return (r(c) * 0.299F + g(c) * 0.587F + b(c) * 0.114F) / 255.0F;
    }

    /**
     * HSV → packed colour. {@code h} in [0,1) (wraps), {@code s},{@code v}
     * in [0,1].
     */
    public static int hsv(float h, float s, float v) {
        // fract wraps h, so 1.0 equals 0 and negative hues wrap around. Each integer sector i
        // covers 60° of hue.
        h = fract(h) * 6.0F;
        int i = (int) h;
        float f = h - i;
        float p = v * (1.0F - s);
        float q = v * (1.0F - s * f);
        float u = v * (1.0F - s * (1.0F - f));
        switch (i) {
            case 0:
                return rgb(v, u, p);
            case 1:
                return rgb(q, v, p);
            case 2:
                return rgb(p, v, u);
            case 3:
                return rgb(p, q, v);
            case 4:
                return rgb(u, p, v);
            default:
                return rgb(v, p, q);
        }
    }
}
