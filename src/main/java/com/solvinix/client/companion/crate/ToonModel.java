package com.solvinix.client.companion.crate;

import com.solvinix.client.companion.crate.GrandModel.Role;
import com.solvinix.client.companion.model.Cube;
import com.solvinix.client.companion.model.Part;

/**
 * The "toon" silhouettes:
 * <ul>
 *   <li>{@link GrandStyle.Shape#TOON_CHUNKY} — rounded slabs, corner chunks
 *       with pipes, flat rivets, two-rail or four-post feet.</li>
 *   <li>{@link GrandStyle.Shape#TOON_PUFFY} — stacked rounded shells, a
 *       hexagonal lock plate, gems on the bands, a spout with caps on the lid.</li>
 *   <li>{@link GrandStyle.Shape#TOON_TROPHY} — wide bands with large bolts,
 *       corner protectors, a marquee strip on the lid from tier 2.</li>
 * </ul>
 */
final class ToonModel {
    /** Counter for unique cube and part names. */
    private static int serial;

    private ToonModel() {}

    /** Style dials: lid overhang, dome steps, dome height factor, band width,
     *  band x positions, lock plate size, foot height. */
    private record Spec(float over, int steps, float hk,
                        float bandW, float[] bandX,
                        float lock, float feet) {}

    /**
     * Order matters: lid() creates m.lid, which lockAndHasp() and ornaments() attach to, and it
     * sets m.height, which topper() then increments. The lid's returned top y is where the topper
     * sits.
     */
    static void build(GrandModel m) {
        int L = m.st.level();
        // default also covers TOON_TROPHY. The lock size grows 0.2 per tier; for example, chunky
        // at tier 2 gives 5.4.
        Spec s = switch (m.sh) {
            case TOON_CHUNKY -> new Spec(1.0f, 4, 1.0f, 1.8f,
                    new float[]{-3.4f, 3.4f}, 5.0f + 0.2f * L, 1.0f);
            case TOON_PUFFY -> new Spec(0.75f, 6, 1.45f, 1.1f,
                    new float[]{-3.6f, 0.0f, 3.6f}, 5.5f + 0.2f * L, 1.5f);
            default -> new Spec(1.75f, 3, 1.25f, 3.0f,
                    new float[]{-4.4f, 4.4f}, 7.0f + 0.2f * L, 1.25f);
        };
        body(m, s, L);
        float openY = lid(m, s, L);
        lockAndHasp(m, s, L);
        ornaments(m, s, L, openY);
    }

    // =========================================================================
    // CONSTRUCTION KIT
    // =========================================================================

    /** Every cube goes through here: unique id, on {@code p}. */
    static Cube box(GrandModel m, Part p, GrandModel.Role r, float ox, float oy, float oz,
                     float w, float h, float d) {
        // serial is static, so names keep counting across every model built, not per model.
        return m.add(p, r, "t" + (serial++), ox, oy, oz, w, h, d);
    }

    /** Like {@link #box}, but centered on {@code cx,cz}. */
    static Cube cbox(GrandModel m, Part p, GrandModel.Role r, float cx, float y, float cz,
                      float w, float h, float d) {
        return box(m, p, r, cx - w / 2, y, cz - d / 2, w, h, d);
    }

    /**
     * A slab with corners inset by {@code rr}: a cube inset in depth, a cube
     * inset in width, and one more half-inset cube when {@code rr >= 1}.
     * Centered on {@code cx,cz}. Returns the first cube; {@code rr <= 0}
     * gives a plain box.
     */
    static Cube rslab(GrandModel m, Part p, GrandModel.Role r, float cx, float y, float cz,
                       float w, float h, float d, float rr) {
        if (rr <= 0f) return cbox(m, p, r, cx, y, cz, w, h, d);
        // The three cubes overlap. Their heights differ by 0.02 to 0.04 so their top faces never
        // share a plane. The middle cube is returned and some callers keep it as bodyPanel.
        Cube middle = cbox(m, p, r, cx, y, cz, w, h - 0.04f, d - 2 * rr);
        cbox(m, p, r, cx, y, cz, w - 2 * rr, h, d);
        // For rr below 1 only two cubes are made, giving a plus-shaped cross-section.
        if (rr >= 1f) cbox(m, p, r, cx, y, cz, w - rr, h - 0.02f, d - rr);
        return middle;
    }

    /** Flat square rivet on a surface. */
    static void bolt(GrandModel m, Part p, float x, float y, float z, float size) {
        cbox(m, p, Role.TRIM, x, y - size / 2, z + 0.2f, size, size, 0.5f);
    }

    /**
     * A gem on the surface: a TRIM collar with the stone in front of it,
     * turned 45° about the z axis.
     */
    static void gem(GrandModel m, Part p, float x, float y, float z, float s) {
        cbox(m, p, Role.TRIM, x, y - s * 0.6f, z + 0.25f, s * 1.2f, s * 1.2f, 0.5f);
        // The stone goes on a child part so the 45° turn shows the square as a diamond. serial
        // advances twice per gem.
        Part g = p.child("gem" + (serial++), x, y, z + 0.5f).rot(0, 0, 45);
        m.addD(g, Role.GEM, "gemStone" + (serial++),
                -s / 2, -s / 2, 0f, s, s, s * 0.6f, 4);
    }

    /** Spike: three stacked squares, each narrower; the base is TRIM. */
    static void spike(GrandModel m, Part p, GrandModel.Role r,
                        float x, float y, float z, float s) {
        // For s=1.4, the widths are 1.4, 0.924 and 0.462, and the heights are 1.12, 1.4 and 1.4,
        // for 3.92 in total.
        float[] sz = {s, s * 0.66f, s * 0.33f};
        float[] h = {s * 0.8f, s, s};
        for (int k = 0; k < 3; k++) {
            cbox(m, p, k == 0 ? Role.TRIM : r, x, y, z, sz[k], h[k], sz[k]);
            y += h[k];
        }
    }

    /**
     * Handle: two wall knobs with a U-shaped rod hanging below them.
     */
    static void handle(GrandModel m, Part p, float x, float y,
                        float sx, float span, float th) {
        // On the -x side the knobs start 1.5 further in, so on both sides they stick outward from
        // the wall at x.
        float px = sx > 0 ? x : x - 1.5f;
        float prX = sx > 0 ? x + 1.1f : x - 1.1f - th;
        // knobs against the wall
        box(m, p, Role.TRIM, px, y - 0.6f, -span / 2 - 0.6f, 1.5f, 1.2f, 1.2f);
        box(m, p, Role.TRIM, px, y - 0.6f, span / 2 - 0.6f, 1.5f, 1.2f, 1.2f);
        // downward U-rod: two legs and the bottom bar
        box(m, p, Role.TRIM, prX, y - 2.6f, -span / 2 - 0.3f, th, 2.2f, th);
        box(m, p, Role.TRIM, prX, y - 2.6f, span / 2 + 0.3f - th, th, 2.2f, th);
        // The bar runs from -span/2-0.3 to span/2+0.3, matching the outer faces of the two legs.
        box(m, p, Role.TRIM, prX, y - 2.6f - th, -span / 2 - 0.3f, th, th, span + 0.6f);
    }

    // =========================================================================
    // BODY BUILDERS
    // =========================================================================

    /**
     * Feet + shell + bands (with tier bolts or gems) + corners + handles.
     */
    private static void body(GrandModel m, Spec s, int L) {
        float hx = m.hx;
        float hz = m.hz;
        float bh = m.bh;
        // Everything in the body starts on top of the feet.
        float y0 = s.feet();
        Part c = m.crate;
        feet(m, s, L);
        switch (m.sh) {
            case TOON_CHUNKY -> {
                // METAL bottom and top bands around a PANEL middle
                rslab(m, c, Role.METAL, 0f, y0, 0f, 2 * hx + 0.4f, 0.9f, 2 * hz + 0.4f, 1f);
                // The panel fills the gap between the 0.9-high bands, from y0+0.9 to bh-0.9.
                m.bodyPanel = rslab(m, c, Role.PANEL, 0f, y0 + 0.9f, 0f,
                        2 * hx, bh - y0 - 1.8f, 2 * hz, 1f);
                // This wider panel runs from y0+2.0 to bh-2.2, leaving the lower part of each band
                // exposed.
                rslab(m, c, Role.PANEL, 0f, y0 + 2.0f, 0f, 2 * hx + 0.6f, bh - y0 - 4.2f, 2 * hz + 0.6f, 1.5f);
                rslab(m, c, Role.METAL, 0f, bh - 0.9f, 0f, 2 * hx + 0.5f, 0.9f, 2 * hz + 0.5f, 1f);
            }
            case TOON_PUFFY -> {
                // stacked rounded shells: cushion, narrower body, wider shoulder
                rslab(m, c, Role.TRIM, 0f, y0, 0f, 2 * hx - 0.5f, 0.75f, 2 * hz - 0.5f, 1f);  // cushion
                // The body runs from y0+0.75 up to bh-1.0, where the top rim begins.
                m.bodyPanel = rslab(m, c, Role.PANEL, 0f, y0 + 0.75f, 0f,
                        2 * hx - 1f, bh - y0 - 1.75f, 2 * hz - 1f, 1f);
                rslab(m, c, Role.PANEL, 0f, y0 + 2.5f, 0f, 2 * hx, bh - y0 - 3.5f, 2 * hz, 1f);        // shoulder
                // trim bands: low ring and top rim
                rslab(m, c, Role.TRIM, 0f, y0 + 2.2f, 0f, 2 * hx + 0.4f, 0.5f, 2 * hz + 0.4f, 1f);
                rslab(m, c, Role.TRIM, 0f, bh - 1.0f, 0f, 2 * hx + 0.6f, 1.0f, 2 * hz + 0.6f, 1f);
            }
            default -> {
                // METAL bottom and top bands around a PANEL middle
                rslab(m, c, Role.METAL, 0f, y0, 0f, 2 * hx + 0.5f, 1.25f, 2 * hz + 0.5f, 1.5f);
                // The panel fills the gap between the 1.25-high bands.
                m.bodyPanel = rslab(m, c, Role.PANEL, 0f, y0 + 1.25f, 0f,
                        2 * hx, bh - y0 - 2.5f, 2 * hz, 1.5f);
                rslab(m, c, Role.METAL, 0f, bh - 1.25f, 0f, 2 * hx + 0.5f, 1.25f, 2 * hz + 0.5f, 1.5f);
            }
        }
        for (float x : s.bandX()) {                                   // vertical bands, front and back
            cbox(m, c, Role.METAL, x, y0, hz + 0.45f, s.bandW(), bh - y0, 0.6f);
            cbox(m, c, Role.METAL, x, y0, -hz - 0.45f, s.bandW(), bh - y0, 0.6f);
            // Trophy always gets band bolts; other shapes only from tier 1. Puffy gets only the
            // lower bolt.
            if (L >= 1 || m.sh == GrandStyle.Shape.TOON_TROPHY) {
                float bs = m.sh == GrandStyle.Shape.TOON_TROPHY ? 1.4f : 0.9f;
                bolt(m, c, x, y0 + 1.6f, hz + 0.6f, bs);
                if (m.sh != GrandStyle.Shape.TOON_PUFFY)
                    bolt(m, c, x, bh - 1.6f, hz + 0.6f, bs);
            }
            // puffy: gems on the outer front bands, growing with the tier
            if (m.sh == GrandStyle.Shape.TOON_PUFFY && L >= 1 && x != 0)
                gem(m, c, x, bh - 2.2f, hz + 0.6f, 0.9f + 0.1f * L);
        }
        corners(m, s, L);
        float hy = bh - 1.6f;
        // handles on both x sides
        for (int sx = -1; sx <= 1; sx += 2) {
            // Chunky handles stand 0.3 further out because its bands and corners stick out
            // further.
            float hxW = sx * (m.sh == GrandStyle.Shape.TOON_CHUNKY ? hx + 0.6f : hx + 0.3f);
            handle(m, c, hxW, hy, sx, m.sh == GrandStyle.Shape.TOON_TROPHY ? 4f : 3f,
                    m.sh == GrandStyle.Shape.TOON_TROPHY ? 0.9f : 0.6f);
        }
    }

    /** Feet per shape: chunky rails or posts, puffy studs with small toes,
     *  otherwise rounded plates. */
    private static void feet(GrandModel m, Spec s, int L) {
        float hx = m.hx;
        float hz = m.hz;
        float h = s.feet();
        Part c = m.crate;
        switch (m.sh) {
            case TOON_CHUNKY -> {
                // Below tier 2 chunky rests on two rails; from tier 2 it uses four posts.
                if (L < 2) {                                           // two long rails
                    for (int sx = -1; sx <= 1; sx += 2)
                        cbox(m, c, Role.METAL, sx * (hx - 1.5f), 0f, 0f, 1.8f, h, 2f * hz - 0.5f);
                } else {                                               // four corner posts
                    // Bit 0 of i picks the x side and bit 1 picks the z side, covering all four
                    // corners.
                    for (int i = 0; i < 4; i++)
                        rslab(m, c, Role.TRIM, (i & 1) == 0 ? hx - 1.5f : -hx + 1.5f, 0f,
                                (i & 2) == 0 ? hz - 1.5f : -hz + 1.5f, 2.4f, h, 2.4f, 0.5f);
                }
            }
            case TOON_PUFFY -> {
                // a raised stud per corner with three small toes pointing outward
                for (int i = 0; i < 4; i++) {
                    float px = (i & 1) == 0 ? hx - 1.5f : -hx + 1.5f;
                    float pz = (i & 2) == 0 ? hz - 1.4f : -hz + 1.4f;
                    // The signs point the toes away from the body's center.
                    float sx = Math.signum(px), sz = Math.signum(pz);
                    // The stud starts at 0.4 so the 0.8-high toes tuck under it, and its top still
                    // reaches the foot height h.
                    cbox(m, c, Role.TRIM, px, 0.4f, pz, 1.8f, h - 0.4f, 1.8f); // stud
                    cbox(m, c, Role.TRIM, px + sx * 0.9f, 0f, pz, 0.7f, 0.8f, 0.7f);
                    cbox(m, c, Role.TRIM, px, 0f, pz + sz * 0.9f, 0.7f, 0.8f, 0.7f);
                    cbox(m, c, Role.TRIM, px + sx * 0.7f, 0f, pz + sz * 0.7f, 0.7f, 0.75f, 0.7f);
                }
            }
            default -> {                                               // corner plates
                for (int i = 0; i < 4; i++)
                    rslab(m, c, Role.METAL, (i & 1) == 0 ? hx - 1.75f : -hx + 1.75f, 0f,
                            (i & 2) == 0 ? hz - 1.75f : -hz + 1.75f, 3f, h, 3f, 1f);
            }
        }
    }

    /** Corners per shape: chunky blocks with a pipe and tier bolts, puffy
     *  stalks with a globe and a tier-2 bracket, otherwise full-height protectors. */
    private static void corners(GrandModel m, Spec s, int L) {
        float hx = m.hx;
        float hz = m.hz;
        float bh = m.bh;
        float y0 = s.feet();
        Part c = m.crate;
        for (int i = 0; i < 4; i++) {
            float sx = (i & 1) == 0 ? 1 : -1;
            float sz = (i & 2) == 0 ? 1 : -1;
            switch (m.sh) {
                case TOON_CHUNKY -> {
                    float x = sx * (hx - 0.6f), z = sz * (hz - 0.6f);
                    cbox(m, c, Role.METAL, x, y0, z, 2f, 2f, 2f);                 // low chunk
                    cbox(m, c, Role.METAL, x, bh - 2f, z, 2f, 2f, 2f);            // high chunk
                    cbox(m, c, Role.METAL, x, y0 + 2f, z, 1.3f, bh - y0 - 4f, 1.3f); // pipe
                    if (L >= 1) bolt(m, c, x - sx * 0.2f, bh - 1f, sz > 0 ? z + 0.8f : z - 1.8f, 0.7f);
                }
                case TOON_PUFFY -> {
                    float x = sx * (hx - 0.3f), z = sz * (hz - 0.3f);
                    cbox(m, c, Role.TRIM, x, y0 + 0.75f, z, 1.2f, bh - y0 - 1.75f, 1.2f); // stalk
                    cbox(m, c, Role.TRIM, x, bh - 1.1f, z, 1.6f, 1.3f, 1.6f);             // globe
                    if (L >= 2) {
                        cbox(m, c, Role.TRIM, x - sx * 1.2f, bh - 2.6f, z + sz * 0.5f, 1.4f, 0.5f, 0.5f); // bracket
                        cbox(m, c, Role.TRIM, x - sx * 1.7f, bh - 3.4f, z + sz * 0.5f, 0.5f, 1.1f, 0.5f);
                    }
                }
                default -> {                                   // corner protectors
                    float x = sx * (hx - 0.5f), z = sz * (hz - 0.5f);
                    rslab(m, c, Role.METAL, x, y0, z, 2.6f, bh - y0, 2.6f, 0.5f);
                }
            }
        }
    }

    // =========================================================================
    // LID
    // =========================================================================

    /**
     * Hinged lid: base plate, stepped dome, corner caps and tier details.
     * Sets the model height and returns the lid's top y.
     */
    private static float lid(GrandModel m, Spec s, int L) {
        float hx = m.hx;
        float hz = m.hz;
        float R = hz + s.over();
        float zc = hz;
        // The lid pivots at the body's back top edge (z=-hz). In lid space the body's center is
        // therefore at z=hz, which is why zc equals hz.
        m.lid = m.crate.child("lid", 0f, m.bh, -hz);                  // hinge axis
        Part l = m.lid;
        float W = 2 * hx + (m.sh == GrandStyle.Shape.TOON_TROPHY ? 1.5f : 0.8f);

        // base plate + stepped dome: each step's depth follows a circle of radius R
        rslab(m, l, Role.METAL, 0f, 0f, zc, W + 0.6f, 1f, 2 * R + 0.4f, 1.0f);
        int n = s.steps();
        // The dome's total height is R*hk, split evenly over the steps. Chunky has 4 steps over R,
        // and trophy has 3 steps over 1.25*R.
        float hStep = R * s.hk() / n;
        float y = 1f;
        for (int i = 0; i < n; i++) {
            float ym = R * (i + 0.5f) / n;
            // Each step's depth is the chord of a circle of radius R at the step's mid-height ym.
            // ym never reaches R, and the 0.5 floor keeps the smallest depth near 1.41. With R=6
            // and 4 steps, step 0 has ym=0.75 and d≈11.91, and step 3 has ym=5.25 and d≈5.81.
            float d = 2 * (float) Math.sqrt(Math.max(0.5f, R * R - ym * ym));
            // quantize depth to half-block steps
            d = Math.round(d * 2f) / 2f;
            cbox(m, l, Role.PANEL, 0f, y, zc, W, hStep, d);                          // step
            for (float x : s.bandX())                                                // bands through it
                cbox(m, l, Role.METAL, x, y, zc, s.bandW(), hStep + 0.12f, d + 0.6f);
            for (int sx = -1; sx <= 1; sx += 2)                                      // side edges
                cbox(m, l, Role.METAL, sx * (W / 2 - 0.35f), y, zc, 1.1f, hStep + 0.06f, d + 0.3f);
            y += hStep;
        }
        // corner caps
        for (int i = 0; i < 4; i++) {
            float rx = (i & 1) == 0 ? W / 2 : -W / 2;
            float rz = (i & 2) == 0 ? zc + R - 0.4f : zc - R + 0.4f;
            // TRIM on puffy or from tier 2, METAL otherwise
            cbox(m, l, (m.sh == GrandStyle.Shape.TOON_PUFFY
                         || L >= 2) ? Role.TRIM : Role.METAL, rx, 0f, rz, 1.9f, 1.7f, 1.9f);
        }
        // Front bolts sit just in front of the lid's front edge at zc+R.
        if (L >= 1 && m.sh != GrandStyle.Shape.TOON_PUFFY) {                         // front bolts
            for (float x : s.bandX()) bolt(m, l, x, 0.5f, zc + R + 0.2f, 0.9f);
        }
        if (m.sh == GrandStyle.Shape.TOON_PUFFY && L >= 2)           // puffy gems on the front
            for (float x : s.bandX()) gem(m, l, x, 2.4f, zc + R - 0.5f, 0.9f);
        if (m.sh == GrandStyle.Shape.TOON_TROPHY && L >= 2)                          // marquee strip
            cbox(m, l, Role.GEM, 0f, 1f, zc + R + 0.15f, W - 2f, 0.3f, 0.3f);

        if (m.sh == GrandStyle.Shape.TOON_PUFFY) {
            // spout along the top with a cap on each side
            cbox(m, l, Role.TRIM, 0f, y, zc, W - 2f, 0.6f, 1f);                      // spout
            for (int sx = -1; sx <= 1; sx += 2) {
                cbox(m, l, Role.TRIM, sx * (W / 2 - 1.2f), y, zc, 1.2f, 1.2f, 1.2f);           // base
                cbox(m, l, L >= 2 ? Role.GEM : Role.TRIM, sx * (W / 2 - 1.2f),
                     y + 1.2f, zc, 0.6f, 0.8f, 0.6f);                       // cap
            }
            // The spout raises the lid top, so the topper sits on it.
            y += 0.6f;
        }
        // This is only the body and lid. topper() adds its own height afterwards.
        m.height = m.bh + y;
        return y;
    }

    // =========================================================================
    // LOCK + LID ORNAMENTS
    // =========================================================================

    /**
     * Lock plate on the body front (hexagonal on puffy, round otherwise) and
     * the hasp on the lid front.
     */
    private static void lockAndHasp(GrandModel m, Spec s, int L) {
        float size = s.lock();
        float hz = m.hz;
        float bh = m.bh;
        // The plate's top edge sits 0.8 below the body's top.
        float cy = bh - 0.8f - size / 2;
        m.lock = m.crate.child("lock", 0f, cy, hz + 0.75f);
        // plateCY is offset by m.pedH, while cy is in crate space.
        m.plateCY = m.pedH + cy;                                   // plate center
        m.plateR = size / 2;
        Part k = m.lock;
        if (m.sh == GrandStyle.Shape.TOON_PUFFY) {
            // hexagon-like plate from three stacked slabs narrowing downward,
            // with a bar and three stubs on top
            m.plateKind = GrandModel.Plate.HEX;
            m.plate = m.addD(k, Role.PLATE, "plate", -size / 2, -size / 2 + 1.2f, 0f,
                    size, size - 1.2f, 1.2f, 4);
            m.addD(k, Role.PLATE, "plateTip", -size / 2 + 1.0f, -size / 2 + 0.5f, 0f,
                    size - 2f, 1.5f, 1.1f, 4);
            m.addD(k, Role.PLATE, "plateTip2", -size / 2 + 2.0f, -size / 2, 0f,
                    size - 4f, 1f, 1f, 4);
            cbox(m, k, Role.TRIM, 0f, size / 2, 0.6f, 3f, 0.6f, 0.8f);                 // bar
            for (int i = -1; i <= 1; i++)
                cbox(m, k, Role.TRIM, i * 1.1f, size / 2 + 0.6f, 0.6f,
                     0.6f, i == 0 ? 1f : 0.7f, 0.6f);              // stubs
        } else {
            // round plate from three overlapping slabs: tall, square, wide
            m.plateKind = GrandModel.Plate.ROUND;
            m.plate = m.addD(k, Role.PLATE, "plate", -size / 2 + 1f, -size / 2, 0f,
                    size - 2f, size, 1.4f, 4);
            m.addD(k, Role.PLATE, "plateMid", -size / 2 + 0.5f, -size / 2 + 0.5f, 0f,
                     size - 1f, size - 1f, 1.3f, 4);
            m.addD(k, Role.PLATE, "plateWide", -size / 2, -size / 2 + 1f, 0f,
                     size, size - 2f, 1.2f, 4);
        }

        // hasp on the lid front: a rail, a tab hanging below it and a grip
        Part l = m.lid;
        // This is 2hz+2.2 from the hinge, i.e. crate z hz+2.2. That is 1.45 in front of the lock
        // part's origin at hz+0.75, so the hasp hangs over the plate.
        float zf = 2 * hz + 0.75f + 1.45f;   // front plane, relative to the hinge
        float hw = m.sh == GrandStyle.Shape.TOON_TROPHY ? 2.4f : 1.7f, dz = zf;
        cbox(m, l, Role.TRIM, 0f, 0.1f, dz - 0.4f, hw + 1f, 1.0f, 1.1f);                // rail
        cbox(m, l, Role.TRIM, 0f, -1.25f, dz, hw, 1.5f, 0.5f);                          // tab
        cbox(m, l, Role.METAL, 0f, -1.55f, dz + 0.3f, hw * 0.6f, 0.6f, 0.5f);           // grip
        // Cleared so no padlock from an earlier setting stays on the model.
        m.padlock = null;                  // no separate padlock part
    }

    /** Tier ornaments on the lid and body, then the topper. */
    private static void ornaments(GrandModel m, Spec s, int L, float top) {
        Part l = m.lid;
        float hx = m.hx;
        float zc = m.hz;
        // R and W repeat the formulas in lid() and must stay identical, or the studs, spikes and
        // gems drift off the lid edges.
        float R = m.hz + s.over();
        float W = 2 * hx + (m.sh == GrandStyle.Shape.TOON_TROPHY ? 1.5f : 0.8f);

        // chunky, tier 2+: a row of studs along the lid front, skipping the center
        if (L >= 2 && m.sh == GrandStyle.Shape.TOON_CHUNKY) {
            for (int i = -2; i <= 2; i++)
                if (i != 0) cbox(m, l, Role.TRIM, i * 1.6f, 0.3f, zc + R + 0.3f, 0.7f, 0.7f, 0.4f);
        }
        // tier 3+: spikes at the four lid corners; non-puffy shapes also get
        // gems on the front bands at mid-height
        if (L >= 3) {
            for (int i = 0; i < 4; i++) {
                float x = (i & 1) == 0 ? W / 2 : -W / 2;
                float z = (i & 2) == 0 ? zc + R - 0.4f : zc - R + 0.4f;
                // The spikes start at 1.7, the top of the lid's corner caps. They are CRYSTAL at
                // tier 3 and TRIM from tier 4.
                spike(m, l, L >= 4 ? Role.TRIM : Role.CRYSTAL, x, 1.7f, z, 1.4f);
            }
            if (m.sh != GrandStyle.Shape.TOON_PUFFY) {
                for (float x : s.bandX())
                    gem(m, m.crate, x, m.bh * 0.5f + 0.4f, m.hz + 0.6f, 1.2f);
            }
        }
        topper(m, l, top, zc, L);
    }

    /**
     * Topper by tier: 0 a small cap, 1 a cap with a block on it, 2+ a base
     * with a rotated cube that grows with the tier (TRIM at 2, GEM above);
     * tier 4 adds a crown band with posts and wings.
     */
    private static void topper(GrandModel m, Part l, float y, float zc, int L) {
        if (L == 0) {                                              // small cap
            cbox(m, l, Role.METAL, 0f, y, zc, 2f, 0.8f, 2f);
            // Each tier's height increment matches the cubes it stacks; here the cap is 0.8 high.
            m.height += 0.8f;
            return;
        }
        if (L == 1) {                                              // cap + block
            cbox(m, l, Role.METAL, 0f, y, zc, 2.5f, 0.8f, 2.5f);
            cbox(m, l, Role.TRIM, 0f, y + 0.8f, zc, 1.5f, 1f, 1.5f);
            // The cap and block together are 0.8 + 1.0 high.
            m.height += 1.8f;
            return;
        }
        cbox(m, l, Role.TRIM, 0f, y, zc, 3f, 1f, 3f);              // base
        if (L >= 4) {                                              // crown: band + posts
            float[] cx4 = {-2.25f, -0.75f, 0.75f, 2.25f};
            cbox(m, l, Role.TRIM, 0f, y + 1f, zc, 5.5f, 1.25f, 4f);   // band
            for (int i = 0; i < 4; i++) {
                // The posts stand at z ±1.6, inside the band's 4-deep footprint.
                cbox(m, l, Role.TRIM, cx4[i], y + 2.25f, zc + 1.6f, 0.8f,
                        i == 1 || i == 2 ? 1.5f : 2f, 0.8f);   // post (outer ones taller)
                cbox(m, l, Role.TRIM, cx4[i], y + 2.25f, zc - 1.6f, 0.8f,
                        i == 1 || i == 2 ? 1.5f : 2f, 0.8f);
            }
        }
        float gs = L >= 4 ? 2.6f : L == 3 ? 2.2f : 1.6f;              // jewel grows with the tier
        // The gem's center sits on the 1.0-high base, raised by 0.75*gs, and also by the band
        // height at tier 4.
        Part g = l.child("top" + (serial++), 0f, y + 1.0f + gs * 0.75f +
                (L >= 4 ? 1.25f : 0f), zc).rot(0, 45, 35);
        m.addD(g, L == 2 ? Role.TRIM : Role.GEM, "topGem" + (serial++),
                -gs / 2, -gs / 2, -gs / 2, gs, gs, gs, 4);               // TRIM at 2, GEM at 3+
        // At tier 3 (gs 2.2) this adds 5.08. At tier 4 (gs 2.6) it adds 6.89.
        m.height += 2.0f + gs * 1.4f + (L >= 4 ? 1.25f : 0f);
        if (L >= 4) GrandOrnaments.wings(m, 5, 9f, 20f, 22f, 0.8f);
    }
}
