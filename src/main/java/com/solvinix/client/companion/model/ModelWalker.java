package com.solvinix.client.companion.model;

/**
 * Flat composition of a model {@link Pose}. The pose stores excursions as rotation + offset + scale;
 * here every part's world matrix is rebuilt from its rest transform plus its excursion, in one
 * root-to-leaf pass, and written into one contiguous float buffer.
 */
public final class ModelWalker {
    private ModelWalker() {}

    /**
     * Every part's world matrix, into {@code mats} laid out 16 floats per part at {@code 16 * index}
     * (so {@code mats} needs {@code 16 * partCount} floats), column-major. Parts are walked in list
     * order, which must put every parent before its children.
     *
     * <p>{@code visible} is optional: if non-null it gets each part's effective visibility, its own posed
     * flag ANDed with its parent's effective visibility.
     */
    public static void compute(Pose pose, float[] mats, boolean[] visible) {
        CompanionModel m = pose.model;
        for (Part p : m.parts) {
            int i = p.index;
            // Scratch is per thread, so compute allocates nothing per part and concurrent callers
            // never share it. Because local is a separate buffer, mul's no-overlap rule holds.
            float[] local = SCRATCH.get();
            local(pose, p, local);
            if (p.parent == null) {
                System.arraycopy(local, 0, mats, i * 16, 16);
                if (visible != null) visible[i] = pose.visible[i];
            } else {
                // World = parentWorld * local. The parent's slice is only valid here because list
                // order puts parents first; otherwise mul reads stale or zero floats.
                mul(mats, p.parent.index * 16, local, 0, mats, i * 16);
                // The parent's effective flag is already final, so one hidden ancestor hides its
                // whole subtree.
                if (visible != null) visible[i] = pose.visible[i] && visible[p.parent.index];
            }
        }
    }

    /** Each part's world matrix at the rest pose (no excursion). */
    public static float[] rest(CompanionModel m) {
        float[] mats = new float[m.partCount() * 16];
        // A fresh Pose is reset to zero excursion and scale 1, so this is exactly the rest
        // transform; visibility is not wanted.
        compute(new Pose(m), mats, null);
        return mats;
    }

    /**
     * One 16-float buffer per thread, reused for every part.
     */
    private static final ThreadLocal<float[]> SCRATCH = ThreadLocal.withInitial(() -> new float[16]);

    /** Writes one part's local matrix (rest transform plus excursion), column-major, into {@code o}. */
    static void local(Pose pose, Part p, float[] o) {
        int i = p.index;
        // Rest and excursion angles are summed before the trig, so the excursion rotates about the
        // same Rz*Ry*Rx order rather than being a second matrix.
        float ax = p.rx + pose.rx[i], ay = p.ry + pose.ry[i], az = p.rz + pose.rz[i];
        float cx = (float) Math.cos(ax), sx = (float) Math.sin(ax);
        float cy = (float) Math.cos(ay), sy = (float) Math.sin(ay);
        float cz = (float) Math.cos(az), sz = (float) Math.sin(az);

        // R = Rz * Ry * Rx, expanded by hand.
        float r00 = cz * cy, r01 = cz * sy * sx - sz * cx, r02 = cz * sy * cx + sz * sx;
        float r10 = sz * cy, r11 = sz * sy * sx + cz * cx, r12 = sz * sy * cx - cz * sx;
        float r20 = -sy,     r21 = cy * sx,                 r22 = cy * cx;

        // Per-axis scale, multiplied onto the rotation columns, so the box stretches along its local axes.
        float kx = pose.sx[i] * p.sx, ky = pose.sy[i] * p.sy, kz = pose.sz[i] * p.sz;

        // Column-major out; origin = pivot plus offset.
        o[0] = r00 * kx;  o[1] = r10 * kx;  o[2] = r20 * kx;  o[3] = 0f;
        o[4] = r01 * ky;  o[5] = r11 * ky;  o[6] = r21 * ky;  o[7] = 0f;
        o[8] = r02 * kz;  o[9] = r12 * kz;  o[10] = r22 * kz; o[11] = 0f;
        // Translation is neither rotated nor scaled by this part's own R or k; it is expressed in
        // the parent's space.
        o[12] = p.px + pose.ox[i]; o[13] = p.py + pose.oy[i]; o[14] = p.pz + pose.oz[i]; o[15] = 1f;
    }

    // --- column-major mat4 helpers ---

    /** {@code out = a * b}, each a column-major mat4 (16 floats) at the given offsets. {@code out} must not overlap {@code a} or {@code b}. */
    public static void mul(float[] a, int ao, float[] b, int bo, float[] out, int oo) {
        for (int c = 0; c < 4; c++) {
            float b0 = b[bo + c * 4], b1 = b[bo + c * 4 + 1], b2 = b[bo + c * 4 + 2], b3 = b[bo + c * 4 + 3];
            for (int r = 0; r < 4; r++) {
                out[oo + c * 4 + r] = a[ao + r] * b0 + a[ao + 4 + r] * b1 + a[ao + 8 + r] * b2 + a[ao + 12 + r] * b3;
            }
        }
    }

    /** {@code out = M * (x,y,z,1)}, the affine point transform. */
    public static void point(float[] m, int mo, float x, float y, float z, float[] out) {
        // Implicit w = 1, so the translation column is added.
        out[0] = m[mo] * x + m[mo + 4] * y + m[mo + 8] * z + m[mo + 12];
        out[1] = m[mo + 1] * x + m[mo + 5] * y + m[mo + 9] * z + m[mo + 13];
        out[2] = m[mo + 2] * x + m[mo + 6] * y + m[mo + 10] * z + m[mo + 14];
    }

    /** {@code out = normalize(M * (x,y,z,0))}: the linear part only (valid for rigid, uniformly-scaled parts). */
    public static void normal(float[] m, int mo, float x, float y, float z, float[] out) {
        float nx = m[mo] * x + m[mo + 4] * y + m[mo + 8] * z;
        float ny = m[mo + 1] * x + m[mo + 5] * y + m[mo + 9] * z;
        float nz = m[mo + 2] * x + m[mo + 6] * y + m[mo + 10] * z;
        float l = (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
        // A near-zero vector is divided by 1 and comes back near zero instead of NaN.
        if (l < 1.0e-6f) l = 1f;
        out[0] = nx / l; out[1] = ny / l; out[2] = nz / l;
    }
}
