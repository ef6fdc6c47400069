package com.solvinix.client.companion.crate;

import com.solvinix.client.companion.crate.GrandModel.Role;
import com.solvinix.client.companion.crate.VotePaint.Mat;
import com.solvinix.client.companion.model.Cube;
import com.solvinix.client.companion.model.Part;

/**
 * The six Vote-crate shells: urne, colis, fret, engrenages, pneumatique and
 * malle. Each fills {@code m} with the named parts the animations need:
 * {@code lid}, {@code plate}/{@code lock} (the cockade) and per-shape detail.
 * Any other shape falls back to {@link MalleModel}.
 */
final class VoteModel {

    /**
     * Shared by every build and never reset here, so each cube name "v<n>" and each "lock<n>" part
     * name stays distinct across all crates built in this process.
     */
    private static int serial;

    private VoteModel() {
    }

    static void build(GrandModel m) {
        switch (m.sh) {
            case VOTE_URNE -> urne(m);
            case VOTE_COLIS -> colis(m);
            case VOTE_FRET -> fret(m);
            case VOTE_ENGRENAGES -> engrenages(m);
            case VOTE_PNEUMATIQUE -> pneumatique(m);
            case VOTE_MALLE -> malle(m);
            // Shapes outside the six Vote cases go to MalleModel, not to the local malle() shell.
            default -> MalleModel.build(m);
        }
    }

    // ── shared helpers ────────────────────────────────────────────────────────

    static Cube box(GrandModel m, Part pp, Mat c, float lx, float ly, float lz,
                    float w, float h, float d) {
        // Every cube gets Role.PANEL and a material entry; callers pass other roles through m.addD
        // directly.
        Cube cu = m.add(pp, Role.PANEL, "v" + (serial++), lx, ly, lz, w, h, d);
        m.mats.put(cu, c);
        return cu;
    }

    /** A box centred on {@code cx}/{@code cz} horizontally, with its base at {@code ly}. */
    static Cube cbox(GrandModel m, Part pp, Mat c, float cx, float ly, float cz,
                     float w, float h, float d) {
        // Only x and z are centred; for example cx = 0, w = 4 gives lx = -2, while ly stays the
        // base.
        return box(m, pp, c, cx - w / 2, ly, cz - d / 2, w, h, d);
    }

    /** The lid part at the top of the body, hinged at the back. */
    static Part lid(GrandModel m) {
        // The hinge sits at the back top edge (z = -hz), so lid cubes use z from about 0 to 2 * hz
        // to cover the body; z = hz in lid space is the crate's centre line.
        m.lid = m.crate.child("lid", 0, m.bh, -m.hz);
        m.named.put("lid", m.lid);
        return m.lid;
    }

    /** The cockade medallion. Registers the "lock" part and a round plate. */
    static void cockade(GrandModel m, Part parent, float cx, float cy, float cz, float size) {
        // A later call replaces m.lock, m.plate and plateR, so each shell calls this once.
        m.lock = parent.child("lock" + (serial++), cx, cy, cz);
        m.plateKind = GrandModel.Plate.ROUND;
        // plateR is the radius, so size 3.6 gives 1.8.
        m.plateR = size / 2;
        // One tile is 1 narrower and the other 1 shorter, so together they cut off the square's
        // corners.
        Part l = m.lock;
        // Two staggered tapered tiles form the rounded medallion.
        Cube plate = m.addD(l, Role.PLATE, "plate",
            -size / 2 + 0.5f, -size / 2, 0, size - 1f, size, 0.75f, 4);
        m.addD(l, Role.PLATE, "plateWide",
            -size / 2, -size / 2 + 0.5f, 0, size, size - 1f, 0.7f, 4);
        m.plate = plate;
        // The whole medallion takes the cockade material.
        for (Cube c : l.cubes()) m.mats.put(c, Mat.COCARDE);
    }

    /**
     * ly is the rivet's centre height and cz its face plane: the 0.6 cube spans ly - 0.3 to ly +
     * 0.3 and cz to cz + 0.3.
     */
    static void rivet(GrandModel m, Part pp, Mat c, float cx, float ly, float cz) {
        cbox(m, pp, c, cx, ly - 0.3f, cz + 0.15f, 0.6f, 0.6f, 0.3f);
    }

    /** A cog: a body, a cross strip, a hub and radial teeth. Registers a named
     *  part for spinning. */
    static Part cog(GrandModel m, Part p, String name, float cx, float cy, float cz,
                    float r, int teeth, float depth) {
        Part g = p.child(name, cx, cy, cz);
        m.named.put(name, g);
        // For example r = 3 gives h = 4.5 and hub = min(1.2, 2.25) = 1.2.
        float h = r * 1.5f;
        // Body + an offset strip give the cog its relief.
        cbox(m, g, Mat.COG, depth / 2, -h / 2, 0, depth, h, h * 0.72f);
        cbox(m, g, Mat.COG, depth / 2, -h * 0.36f, 0, Math.max(0.2f, depth - 0.8f), h * 0.72f, h);
        float hub = Math.min(1.2f, h * 0.5f);
        cbox(m, g, Mat.SHAFT, depth / 2, -hub / 2, 0, depth + 0.6f, hub, hub);
        for (int i = 0; i < teeth; i++) {
            // Tooth parts are children of g, so they turn with it; rotation is about X, so 8 teeth
            // sit 45° apart. With teeth = 0 the loop never runs.
            Part tp = g.child(name + "T" + i, 0, 0, 0).rot(360f * i / teeth, 0, 0);
            cbox(m, tp, Mat.COG, depth / 2, r * 0.62f, 0, Math.max(0.3f, depth - 0.4f),
                r * 0.5f, Math.min(0.9f, r * 0.55f));
        }
        return g;
    }

    /** A brass gauge with a needle (named "needle") and a recorded {@code nums}
     *  anchor ("gauge" = x, y, size) so states can bind numerics to it. */
    static void gauge(GrandModel m, Part p, float cx, float cy, float cz, float dia) {
        cbox(m, p, Mat.BRASS, cx, cy - dia / 2, cz + 0.15f, dia, dia, 0.3f);  // rim + back
        Cube face = cbox(m, p, Mat.GAUGE, cx, cy - dia / 2 + 0.25f, cz + 0.35f, dia - 0.5f, dia - 0.5f, 0.15f);
        // cy is the dial centre (the rim starts at cy - dia / 2), and the coordinates are in p's
        // space, which is the lid, not the crate, in malle().
        m.nums.put("gauge", new float[]{cx, cy, dia});
        // Only one needle per model: a second gauge would replace the "needle" entry.
        Part n = p.child("needle", cx, cy, cz + 0.55f);
        m.named.put("needle", n);
        // The needle starts at the pivot and points up, reaching 0.38 of the diameter.
        box(m, n, Mat.NEEDLE, -0.15f, 0, 0, 0.3f, dia * 0.38f, 0.12f);
        box(m, n, Mat.BRASS, -0.3f, -0.3f, 0, 0.6f, 0.6f, 0.15f);
        m.mats.put(face, Mat.GAUGE);
    }

    // ── 1. L'Urne couronnée ──────────────────────────────────────────────────

    private static void urne(GrandModel m) {
        Part c = m.crate;
        float hx = m.hx, hz = m.hz, bh = m.bh;
        box(m, c, Mat.ANDESITE, -hx - 0.5f, 0, -hz - 0.5f, 2 * hx + 1f, 0.75f, 2 * hz + 1f);
        // The casing starts on the 0.75 plinth, so its top still lands at bh.
        m.bodyPanel = box(m, c, Mat.ANDESITE_CASING, -hx, 0.75f, -hz, 2 * hx, bh - 0.75f, 2 * hz);
        cockade(m, c, 0, bh * 0.48f, hz, 3.6f);
        cbox(m, c, Mat.SHAFT, hx + 0.4f, bh * 0.55f - 0.6f, 0, 0.8f, 1.2f, 1.2f);   // sink into case
        cog(m, c, "cog", hx + 0.75f, bh * 0.55f, 0, 3.0f, 8, 1.0f);

        Part lid = lid(m);
        box(m, lid, Mat.ANDESITE_CASING, -hx - 0.25f, 0, -0.25f, 2 * hx + 0.5f, 2.0f, 2 * hz + 0.5f);
        // The ballot slot — framed with brass bands.
        float sc = hz;          // laid across the crate, along X
        // The bands at sc - 1.3 and sc + 0.7, each 0.6 deep, leave a 1.4 gap that the dark slot
        // fills exactly.
        box(m, lid, Mat.BRASS, -3.5f, 2.0f, sc - 1.3f, 7.0f, 0.6f, 0.6f);
        box(m, lid, Mat.BRASS, -3.5f, 2.0f, sc + 0.7f, 7.0f, 0.6f, 0.6f);
        box(m, lid, Mat.BRASS, -4.1f, 2.0f, sc - 1.3f, 0.6f, 0.6f, 2.6f);
        box(m, lid, Mat.BRASS, 3.5f, 2.0f, sc - 1.3f, 0.6f, 0.6f, 2.6f);
        box(m, lid, Mat.DARK, -3.5f, 2.0f, sc - 0.7f, 7.0f, 0.1f, 1.4f);

        // The ballot — hidden in the slot until shown.
        Part ball = lid.child("ballot", 0, 2.1f, sc).hidden();
        m.named.put("ballot", ball);
        box(m, ball, Mat.PAPER, -2.6f, 0, -0.08f, 5.2f, 3.6f, 0.16f);

        // 2.0 of lid plus the 0.6 slot frame.
        m.height = bh + 2.6f;
        // Must follow the cockade's cy above (bh * 0.48) plus the pedestal height.
        m.plateCY = m.pedH + bh * 0.48f;
    }

    // ── 2. Le Colis Scellé ───────────────────────────────────────────────────

    private static void colis(GrandModel m) {
        Part c = m.crate;
        float hx = m.hx, hz = m.hz, bh = m.bh;
        m.bodyPanel = box(m, c, Mat.CARDBOARD, -hx, 0, -hz, 2 * hx, bh, 2 * hz);
        m.mats.put(m.addD(c, Role.PANEL, "label", -hx + 0.6f, bh * 0.3f, hz, 5.2f, 3.4f, 0.12f, 4), Mat.LABEL);
        cockade(m, c, hx - 2.4f, bh * 0.5f, hz, 3.0f);

        // Brass strap bands — held inside a named "straps" part so they can be
        // animated as one.
        Part straps = c.child("straps", 0, 0, 0);
        m.named.put("straps", straps);
        for (int s = -1; s <= 1; s += 2) {
            float bx = s * 2.6f;
            // Each strap runs up the front and back and under the bottom, with a
            // darker buckle on the front.
            cbox(m, straps, Mat.BRASS, s < 0 ? -0.2f : bx, -0.1f, hz + 0.2f, 1.0f, bh + 0.1f, 0.4f);
            cbox(m, straps, Mat.BRASS, s < 0 ? -0.2f : bx, -0.1f, -hz - 0.2f, 1.0f, bh + 0.1f, 0.4f);
            cbox(m, straps, Mat.BRASS, s < 0 ? -0.2f : bx, -0.3f, 0, 1.0f, 0.3f, 2 * hz + 0.8f);
            cbox(m, straps, Mat.BRASS_DARK, s < 0 ? -0.2f : bx, bh * 0.15f, hz + 0.45f, 1.5f, 1.0f, 0.3f);
        }

        // The two flaps hinge at the top edges and lie closed across the top.
        Part flF = c.child("flapF", 0, bh, hz);     // front flap hinge (+Z)
        Part flB = c.child("flapB", 0, bh, -hz);    // back flap hinge (-Z)
        m.named.put("flapF", flF);
        m.named.put("flapB", flB);
        box(m, flF, Mat.CARDBOARD_TOP, -hx, 0, -hz, 2 * hx, 0.5f, hz);
        box(m, flB, Mat.CARDBOARD_TOP, -hx, 0, 0, 2 * hx, 0.5f, hz);
        box(m, flF, Mat.TAPE, -1.0f, 0.5f, -1.5f, 2.0f, 0.1f, 1.5f);
        box(m, flB, Mat.TAPE, -1.0f, 0.5f, 0.0f, 2.0f, 0.1f, 1.5f);
        // Tape strip hanging down from the front flap's hinge edge.
        box(m, flF, Mat.TAPE, -1.0f, -1.5f, -0.05f, 2.0f, 1.5f, 0.1f);
        // Strap bands across both flaps.
        for (int s = -1; s <= 1; s += 2) {
            float sx = s < 0 ? -0.2f : 2.6f;
            cbox(m, flF, Mat.BRASS, sx, 0.5f, -hz / 2 - 0.1f, 1.0f, 0.3f, hz + 0.2f);
            cbox(m, flB, Mat.BRASS, sx, 0.5f, hz / 2 + 0.1f, 1.0f, 0.3f, hz + 0.2f);
        }
        // Only the front flap serves as "lid"; flapB moves only through its own name.
        m.lid = flF;
        m.named.put("lid", flF);
        m.height = bh + 1.0f;
        m.plateCY = m.pedH + bh * 0.5f;
    }

    // ── 3. La Caisse de Fret ─────────────────────────────────────────────────

    private static void fret(GrandModel m) {
        Part c = m.crate;
        float hx = m.hx, hz = m.hz, bh = m.bh;
        m.bodyPanel = box(m, c, Mat.SPRUCE_CRATE, -hx, 0, -hz, 2 * hx, bh, 2 * hz);
        // Eight corner brackets, top and bottom.
        for (int i = 0; i < 8; i++) {
            // Bit 0 picks the x side, bit 1 the z side and bit 2 top or bottom, giving all eight
            // corners.
            float sx = ((i & 1) == 0) ? 1 : -1, sz = ((i & 2) == 0) ? 1 : -1;
            boolean top = (i & 4) != 0;
            float by = top ? bh - 1.5f : 0;
            // L-profiles hugging the two faces at the corner.
            box(m, c, Mat.BRASS, sx > 0 ? hx - 1.5f : -hx - 0.2f, by, sz > 0 ? hz : -hz - 0.2f,
                1.7f, 1.5f, 0.2f);
            box(m, c, Mat.BRASS, sx > 0 ? hx : -hx - 0.2f, by, sz > 0 ? hz - 1.5f : -hz - 0.2f,
                0.2f, 1.5f, 1.7f);
            // One rivet per bracket.
            rivet(m, c, Mat.COPPER, sx * (hx - 0.6f), by + 1.0f, sz > 0 ? hz + 0.15f : -hz - 0.65f);
        }
        cockade(m, c, hx - 2.6f, bh * 0.45f, hz, 2.8f);
        m.mats.put(m.addD(c, Role.PANEL, "stencil", -hx + 1.2f, bh * 0.28f, hz + 0.02f, 8.0f, 3.0f, 0.02f, 4), Mat.STENCIL);

        Part lid = lid(m);
        box(m, lid, Mat.SPRUCE_CRATE, -hx - 0.25f, 0, -0.25f, 2 * hx + 0.5f, 1.5f, 2 * hz + 0.5f);
        // Two slats across the lid top.
        for (int s = -1; s <= 1; s += 2) {
            box(m, lid, Mat.SPRUCE, s * (hx - 2.2f) - 0.7f, 1.5f, 0, 1.4f, 0.5f, 2 * hz);
        }
        for (int i = 0; i < 4; i++) {
            float bx = ((i & 1) == 0) ? hx - 0.8f : -hx + 0.8f;
            // In lid space 0.4 and 2 * hz - 0.4 are the back and front edges; the 1.7-tall caps
            // stand 0.2 above the 1.5 lid.
            float bz = ((i & 2) == 0) ? 2 * hz - 0.4f : 0.4f;
            // Brass corner caps on the lid.
            cbox(m, lid, Mat.BRASS, bx, 0, bz, 1.8f, 1.7f, 1.2f);
        }
        // 1.5 of lid plus the 0.5 slats.
        m.height = bh + 2.0f;
        m.plateCY = m.pedH + bh * 0.45f;
    }

    // ── 4. La Caisse aux Engrenages ──────────────────────────────────────────

    private static void engrenages(GrandModel m) {
        Part c = m.crate;
        float hx = m.hx, hz = m.hz, bh = m.bh;
        // A wide plinth under the body.
        box(m, c, Mat.BRASS, -hx - 0.3f, 0, -hz - 0.3f, 2 * hx + 0.6f, 0.6f, 2 * hz + 0.6f);
        m.bodyPanel = box(m, c, Mat.BRASS_CASING, -hx, 0.6f, -hz, 2 * hx, bh - 0.6f, 2 * hz);
        cockade(m, c, 0, bh * 0.52f, hz, 3.4f);

        // A big 10-tooth cog and a smaller 6-tooth cog on the side face.
        float gear = hx + 0.1f;     // set slightly into the side face
        float bigR = 2.6f, idlR = 1.3f;
        cog(m, c, "cog", gear, 2.6f, -0.6f, bigR, 10, 0.9f);
        cog(m, c, "cog2", gear, 4.8f, 2.9f, idlR, 6, 0.9f);
        // A brass pin on the big cog; it spins with it.
        Part pin = m.named.get("cog").child("pin", 1.1f, 1.7f, 0);
        cbox(m, pin, Mat.BRASS, 0.3f, -0.4f, 0, 0.6f, 0.8f, 0.8f);
        // The rod linked to the big cog.
        Part rod = c.child("rod", gear + 1.5f, 2.6f, -0.6f);
        m.named.put("rod", rod);
        box(m, rod, Mat.ANDESITE, -0.3f, 0, -0.35f, 0.6f, 1.0f, 0.7f);
        // Crank anchor for the animation: pivot position followed by reach values.
        m.nums.put("crank", new float[]{gear, 2.6f, -0.6f, 1.7f, 1.5f, 2 * hz - 2.0f});

        Part lid = lid(m);
        box(m, lid, Mat.BRASS_CASING, -hx - 0.25f, 0, -0.25f, 2 * hx + 0.5f, 2.5f, 2 * hz + 0.5f);
        cbox(m, lid, Mat.BRASS, hx + 0.6f, 1.2f, 2 * hz - 2.0f, 0.8f, 0.8f, 0.8f);   // side catch
        cbox(m, lid, Mat.BRASS, 0, 2.5f, hz, 3.0f, 0.5f, 1.0f);      // raised boss on the lid top
        cbox(m, lid, Mat.BRASS, 0, 3.0f, hz, 2.0f, 0.5f, 0.6f);      // its upper step
        // Lid 2.5 plus two 0.5 boss steps.
        m.height = bh + 3.5f;
        m.plateCY = m.pedH + bh * 0.52f;
    }

    // ── 5. La Caisse Pneumatique ─────────────────────────────────────────────

    private static void pneumatique(GrandModel m) {
        Part c = m.crate;
        float hx = m.hx, hz = m.hz, bh = m.bh;
        // Copper foot under the body.
        box(m, c, Mat.COPPER, -hx - 0.4f, 0, -hz - 0.4f, 2 * hx + 0.8f, 0.8f, 2 * hz + 0.8f);
        m.bodyPanel = box(m, c, Mat.COPPER_CASING, -hx, 0.8f, -hz, 2 * hx, bh - 0.8f, 2 * hz);
        // Copper band around the middle.
        box(m, c, Mat.COPPER, -hx - 0.3f, bh * 0.5f, -hz - 0.3f, 2 * hx + 0.6f, 0.7f, 2 * hz + 0.6f);
        // x -1.2 and x 1.8 keep the 3.0 cockade and 2.8 gauge apart side by side.
        cockade(m, c, -1.2f, bh * 0.3f + 0.2f, hz, 3.0f);   // clear of the gauge
        gauge(m, c, 1.8f, bh * 0.78f, hz, 2.8f);

        // Pipe column on top at the back, with a dark elbow and a head.
        cbox(m, c, Mat.COPPER, 1.5f, bh, -hz + 1.6f, 1.8f, 3.5f, 1.8f);
        cbox(m, c, Mat.COPPER_DARK, 1.5f, bh + 3.5f, -hz + 1.1f, 2.2f, 1.6f, 2.8f);
        cbox(m, c, Mat.COPPER, 1.5f, bh + 3.7f, -hz - 0.9f, 1.8f, 1.8f, 1.8f);
        // Brass valve handle on the column.
        cbox(m, c, Mat.BRASS, -0.2f, bh + 2.2f, -hz + 1.6f, 1.4f, 0.4f, 0.4f);
        // Fixed rear section of the top.
        box(m, c, Mat.COPPER_CASING, -hx - 0.25f, bh, -hz - 0.25f, 2 * hx + 0.5f, 1.5f, 3.2f);
        // Pipe outlet anchor for the animation.
        m.nums.put("pipe", new float[]{1.5f, bh + 4.5f, -hz - 0.9f});

        // The lid covers the top in front of the fixed rear section.
        m.lid = c.child("lid", 0, bh, -hz + 3.0f);
        m.named.put("lid", m.lid);
        Part lid = m.lid;
        // Depth 2 * hz - 2.75 ends at hz + 0.25, the same front overhang as the other lids.
        box(m, lid, Mat.COPPER_CASING, -hx - 0.25f, 0, 0, 2 * hx + 0.5f, 1.5f, 2 * hz + 0.25f - 3.0f);
        // Brass latch on the lid top.
        cbox(m, lid, Mat.BRASS, 0, 1.5f, 2 * hz - 4.0f, 2.4f, 0.5f, 0.8f);
        // The pipe head tops out at bh + 3.7 + 1.8.
        m.height = bh + 5.5f;
        // Matches the cockade's cy, bh * 0.3 + 0.2.
        m.plateCY = m.pedH + bh * 0.3f + 0.2f;
    }

    // ── 6. La Malle Oubliée ──────────────────────────────────────────────────

    private static void malle(GrandModel m) {
        Part c = m.crate;
        float hx = m.hx, hz = m.hz, bh = m.bh;
        m.bodyPanel = box(m, c, Mat.COPPER_SPRUCE, -hx, 0, -hz, 2 * hx, bh, 2 * hz);
        // Copper corner caps, top and bottom.
        for (int i = 0; i < 8; i++) {
            float sx = ((i & 1) == 0) ? 1 : -1, sz = ((i & 2) == 0) ? 1 : -1;
            float ry = ((i & 4) != 0) ? bh - 1.4f : 0;
            // Inset 0.55 with 1.5 width puts each cap 0.2 proud of both faces.
            cbox(m, c, Mat.COPPER, sx * (hx - 0.55f), ry, sz * (hz - 0.55f), 1.5f, 1.4f, 1.5f);
        }
        // Leather straps down the front and back, each with a buckle in its own
        // named part so it can be animated.
        for (int s = -1; s <= 1; s += 2) {
            float bx = s * 3.6f;
            cbox(m, c, Mat.LEATHER, bx, -0.05f, hz + 0.15f, 1.4f, bh + 0.1f, 0.3f);
            cbox(m, c, Mat.LEATHER, bx, -0.05f, -hz - 0.15f, 1.4f, bh + 0.1f, 0.3f);
            Part bk = c.child(s < 0 ? "buckleL" : "buckleR", bx, bh - 1.2f, hz + 0.3f);
            m.named.put(s < 0 ? "buckleL" : "buckleR", bk);
            box(m, bk, Mat.BRASS, -1.0f, -1.4f, 0, 2.0f, 1.4f, 0.3f);
            box(m, bk, Mat.DARK, -0.5f, -1.0f, 0.2f, 1.0f, 0.6f, 0.15f);   // buckle opening
        }
        // Cockade centred on the front.
        cockade(m, c, 0, bh * 0.48f, hz, 3.0f);

        // Lid — pivots at the back.
        Part lid = lid(m);
        box(m, lid, Mat.COPPER_SPRUCE, -hx - 0.2f, 0, -0.2f, 2 * hx + 0.4f, 2.2f, 2 * hz + 0.4f);
        box(m, lid, Mat.SPRUCE, -hx + 0.6f, 2.2f, 0.8f, 2 * hx - 1.2f, 0.6f, 2 * hz - 1.6f);
        // Leather straps over the lid top and down its front.
        for (int s = -1; s <= 1; s += 2) {
            float cx = s * 3.6f;
            cbox(m, lid, Mat.LEATHER, cx, 2.2f, hz, 1.4f, 0.75f, 2 * hz + 0.6f);
            cbox(m, lid, Mat.LEATHER, cx, 0, 2 * hz + 0.35f, 1.4f, 2.5f, 0.3f);  // front strap
        }
        // Brass carry handle on the lid top.
        cbox(m, lid, Mat.BRASS, -1.8f, 2.8f, hz, 0.6f, 1.2f, 0.6f);
        cbox(m, lid, Mat.BRASS, 1.8f, 2.8f, hz, 0.6f, 1.2f, 0.6f);
        // The crossbar top at 4.6 sets m.height.
        cbox(m, lid, Mat.BRASS, 0, 4.0f, hz, 4.2f, 0.6f, 0.6f);

        // Gauge on the front face of the lid.
        gauge(m, lid, 0, 1.2f, 2 * hz + 0.2f, 1.9f);

        m.height = bh + 4.6f;
        m.plateCY = m.pedH + bh * 0.48f;
    }
}
