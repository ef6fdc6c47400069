package com.solvinix.client.companion.crate;

/**
 * Pixel masks for the crate's emblems in face-local space: {@code x} 0..6
 * left→right, {@code y} 0 at the top → about 5.5 at the bottom. Each returns a
 * colour index for the point, 0 where it lies outside the emblem.
 */
final class ChestEmblems {

    private ChestEmblems() {}

    // ── a heraldic shield ─────────────────────────────────────────────────────
    // The outline is owned by {@link #inShield}; {@code shield} derives its rim from an
    // eroded copy of that outline.

    /** Straight sides down to 45% of the height, then a taper to the point at y=5.2. */
    static boolean inShield(float x, float y) {
        float top = 0.55f, bot = 5.2f, hw = 2.25f;
        // v maps the span from y 0.55 to 5.2 onto 0..1; points above or below it are outside.
        float v = (y - top) / (bot - top);
        if (v < 0f || v > 1f) return false;
        float half = hw;
        if (v > 0.45f) { // taper to the point
            float u = (v - 0.45f) / 0.55f;
            // The half-width falls from 2.25 where the taper starts to 0 at the point; at u 0.5 it
            // is about 1.46.
            half = hw * (1f - 0.4f * u - 0.6f * u * u);
        }
        return Math.abs(x - 3f) <= half;
    }

    static int shield(float x, float y) {
        if (!inShield(x, y)) return 0;
        float r = 0.45f; // rim thickness
        // A point is rim (index 1) when any neighbour 0.45 away falls outside the outline, so the
        // rim band follows the taper too.
        boolean inset = inShield(x - r, y) && inShield(x + r, y)
                && inShield(x, y - r) && inShield(x, y + r);
        if (!inset) return 1;
        // Both arms of the cross are 0.8 wide, centred on x 3 and y 2.4.
        boolean spine = Math.abs(x - 3f) < 0.4f, across = Math.abs(y - 2.4f) < 0.4f;
        return spine || across ? 3 : 2; // cross on the field
    }

    // ── two swords in saltire ─────────────────────────────────────────────────
    // Pommels at the bottom, points at the top corners.

    static int swords(float x, float y) {
        int best = 0;
        for (int k = 0; k < 2; k++) {
            float sgn = k == 0 ? 1f : -1f; // +1 = "/" (tip top-right), -1 = "\" (tip top-LEFT)
            // hilt at the bottom, point at the top
            float hx = 3f - sgn * 2.25f, hy = 5.1f;
            float tx = 3f + sgn * 2.3f,  ty = 0.35f;
            // For sgn +1 the blade runs from (0.75, 5.1) to (5.3, 0.35), so len is about 6.58; the
            // mirrored sword has the same length.
            float dx = tx - hx, dy = ty - hy, len = (float) Math.sqrt(dx * dx + dy * dy);
            float ux = dx / len, uy = dy / len;
            float px = x - hx, py = y - hy;
            float along = px * ux + py * uy;  // distance from the hilt end along the blade
            // across is the signed perpendicular distance from the blade's axis; its sign picks
            // the blade face below.
            float across = px * -uy + py * ux;
            int v = 0;
            // The blade starts at 1.35, just inside the crossguard's span of along 0.83..1.47.
            if (along >= 1.35f && along <= len) {
                // blade: constant width that tapers to the point over its last 0.9 units
                float half = 0.55f * Math.min(1f, (len - along) / 0.9f) + 0.10f;
                if (Math.abs(across) <= half) v = across < 0f ? 8 : 9; // two-tone blade faces
            }
            // Later tests overwrite earlier ones: crossguard over blade, grip over crossguard,
            // pommel over grip.
            if (Math.abs(along - 1.15f) < 0.32f && Math.abs(across) < 1.25f) v = 2; // crossguard
            if (along >= 0.35f && along < 0.9f && Math.abs(across) < 0.3f) v = 4; // grip
            if (sq(along - 0.15f) + sq(across) < 0.14f) v = 2; // round pommel
            // Merging the two swords: face 8 beats everything, face 9 beats all but 8, and guard
            // or pommel (2) beats a grip (4); otherwise the first sword's value stays, so one
            // blade lies over the other where they cross.
            if (v != 0 && (best == 0 || v == 8 || (v == 9 && best != 8) || (v == 2 && best == 4))) best = v;
        }
        return best;
    }

    // ── a paw print ───────────────────────────────────────────────────────────
    // One wide main pad with two lobes below it, and four toes above.

    static int paw(float x, float y) {
        // The main pad is tested first, so it wins where the lower lobes overlap it.
        if (ell(x, y, 3f, 3.95f, 1.55f, 1.15f)) return ell(x, y, 2.5f, 3.5f, 0.55f, 0.32f) ? 3 : 2; // main pad + highlight
        if (ell(x, y, 2.3f, 4.35f, 0.9f, 0.8f) || ell(x, y, 3.7f, 4.35f, 0.9f, 0.8f)) return 2;     // lower lobes
        float[][] toes = {{1.05f, 2.3f}, {2.25f, 1.15f}, {3.75f, 1.15f}, {4.95f, 2.3f}};
        for (float[] t : toes) {
            // The first toe containing the point decides; its highlight is a smaller ellipse
            // offset up and left.
            if (ell(x, y, t[0], t[1], 0.62f, 0.76f))
                return ell(x, y, t[0] - 0.15f, t[1] - 0.25f, 0.22f, 0.26f) ? 3 : 2; // toe highlight, upper-left
        }
        return 0;
    }

    // ── a horseshoe: a half ring on top with two straight legs below ──────────
    static boolean inShoe(float x, float y) {
        float dx = x - 3f, dy = y - 2.5f;
        // y grows downward, so dy <= 0 is the upper half; the arc is a band of radius 1.15..2.35
        // around (3, 2.5).
        if (dy <= 0f) { float r = (float) Math.sqrt(dx * dx + dy * dy); return r >= 1.15f && r <= 2.35f; } // upper arc
        float ax = Math.abs(dx); // legs below the arc
        // The legs keep the arc's band in x and end 2.45 below its centre, at y 4.95.
        return dy <= 2.45f && ax >= 1.15f && ax <= 2.35f;
    }

    static int shoe(float x, float y) {
        if (!inShoe(x, y)) return 0;
        float o = 0.42f; // rim thickness
        if (!(inShoe(x - o, y) && inShoe(x + o, y) && inShoe(x, y - o) && inShoe(x, y + o))) return 1;
        // Holes are tested before the highlight so they show through it; their centres lie about
        // 1.75 from the centre, on the band's mid-line.
        for (float[] h : SHOE_HOLES)
            if (sq(x - h[0]) + sq(y - h[1]) < 0.09f) return 4; // nail holes, r 0.3
        float dx = x - 3f, dy = y - 2.5f;
        return dy < -0.4f && dx < 0f ? 3 : 2; // upper-left of the arc
    }

    /** Nail hole centres (radius 0.3), three on each side. */
    static final float[][] SHOE_HOLES = {
            {1.75f, 1.25f}, {4.25f, 1.25f},
            {1.25f, 3.1f}, {4.75f, 3.1f},
            {1.25f, 4.2f}, {4.75f, 4.2f}};

    // ── an eighth note: elliptical head, stem and a curved flag ──────────────

    static boolean inNote(float x, float y) {
        float hx = (x - 2.25f) / 1.2f, hy = (y - 4.15f) / 0.85f;
        if (hx * hx + hy * hy <= 1f) return true; // head
        if (x >= 3.0f && x <= 3.55f && y >= 0.55f && y <= 4.1f) return true; // stem
        // The flag's top curves from y 0.55 at the stem to 2.15 at its end while its thickness
        // shrinks from 1.15 to 0.3.
        if (x > 3.55f && x <= 5.1f) { // flag, thinning towards its end
            float u = (x - 3.55f) / 1.55f;
            float top = 0.55f + 1.6f * u * u, thick = 0.85f * (1f - u) + 0.3f;
            return y >= top && y <= top + thick;
        }
        return false;
    }

    static int note(float x, float y) {
        if (!inNote(x, y)) return 0;
        // The head coordinates are recomputed so the highlight stays inside the head and never
        // marks the stem or flag.
        float hx = (x - 2.25f) / 1.2f, hy = (y - 4.15f) / 0.85f;
        return hx < -0.1f && hy < -0.1f && hx * hx + hy * hy <= 1f ? 3 : 2; // highlight on the head's upper-left
    }

    // ── two beamed notes: two heads, two stems and a slanted beam ─────────────

    static int notes(float x, float y) {
        boolean head1 = ell(x, y, 1.45f, 4.35f, 0.95f, 0.72f);
        boolean head2 = ell(x, y, 4.25f, 3.85f, 0.95f, 0.72f);
        if (!(head1 || head2)) {
            // stems
            if ((x >= 2.0f && x <= 2.5f && y >= 1.05f && y <= 4.3f) || (x >= 4.8f && x <= 5.3f && y >= 0.55f && y <= 3.8f)) return 2;
            // beam joining the stem tops
            float beam = 1.05f - (x - 2.0f) * 0.15151516f;
            return x >= 2.0f && x <= 5.3f && y >= beam && y <= beam + 0.75f ? 2 : 0;
        }
        // highlight on the upper-left of the head holding the point
        float cx = head1 ? 1.45f : 4.25f, cy = head1 ? 4.35f : 3.85f;
        return x < cx - 0.20f && y < cy - 0.1f ? 3 : 2;
    }

    // ── a diamond: rim, a horizontal girdle line and a vertical keel below it ──

    static boolean inDiamond(float x, float y) {
        // Corners at x 0.4 and 5.6 and at y 0 and 5.5, centred on (3, 2.75).
        return Math.abs(x - 3f) / 2.6f + Math.abs(y - 2.75f) / 2.75f <= 1f;
    }

    static int diamond(float x, float y) {
        if (!inDiamond(x, y)) return 0;
        float o = 0.42f; // rim thickness
        if (!(inDiamond(x - o, y) && inDiamond(x + o, y) && inDiamond(x, y - o) && inDiamond(x, y + o))) return 1;
        // The girdle sits at y 2.1, above the centre 2.75, so the upper facets are shorter than
        // the lower ones.
        if (Math.abs(y - 2.1f) < 0.22f) return 4; // girdle line
        if (y > 2.1f && Math.abs(x - 3f) < 0.2f) return 4; // keel below the girdle
        return y < 2.1f && x < 3f ? 3 : 2; // upper-left facet
    }

    // ── a cockade: three concentric bands ─────────────────────────────────────

    static int cockade(float x, float y) {
        float r = (float) Math.sqrt(sq(x - 3f) + sq(y - 2.75f));
        // Bands: outer ring 1.85..2.70 (7), middle 1.00..1.85 (6), centre disc (5); the outer
        // radius fits inside the 0..6 width.
        if (r > 2.70f) return 0;
        if (r > 1.85f) return 7;
        if (r > 1.00f) return 6;
        return 5;
    }

    /** Whether (x, y) lies inside the axis-aligned ellipse at (cx, cy) with radii rx, ry. */
    static boolean ell(float x, float y, float cx, float cy, float rx, float ry) {
        return sq((x - cx) / rx) + sq((y - cy) / ry) <= 1f;
    }

    static float sq(float v) {
        return v * v;
    }
}
