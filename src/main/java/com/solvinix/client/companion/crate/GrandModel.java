package com.solvinix.client.companion.crate;

import com.solvinix.client.companion.model.CompanionModel;
import com.solvinix.client.companion.model.Cube;
import com.solvinix.client.companion.model.Part;

import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;

/**
 * Prize chest model built from code boxes, cached per style key.
 *   ROOT > pedestal (prestige) > crate > {bodyPanel, bottom, posts, bands, lid, ornaments, beams}.
 * Every cube is role-tagged so the painter can dress it by role.
 */
final class GrandModel {

    static final float P = 0.5f;
    private static final Map<String, GrandModel> CACHE = new HashMap<>();

    enum Role { PANEL, METAL, TRIM, GEM, CRYSTAL, STONE, PLATE, BEAM, FEATHER, PEDESTAL }
    enum Lid { FLAT, RIDGE, DOME, STEPS, DOORS }
    /** Shape of the central lock plate (varies with style so every box isn't the same disc). */
    enum Plate { HOUSE, LOZENGE, HEX, ROUND, SUN }

    final GrandStyle st;
    final GrandStyle.Shape sh;
    final CompanionModel model;
    /**
     * Keyed by object identity, so two cubes with equal values still keep separate roles.
     */
    final Map<Cube, Role> roles = new IdentityHashMap<>();

    // structural dims
    final float hx, hz, bh, f; final Lid lidKind; final boolean stepsHinged;
    Plate plateKind;
    float plateCY;            // Y above ground of the lock pivot (plate center)
    float plateR;             // half-width of the plate in the front XY plane
    float pedH, height;       // pedestal height; box height above the pedestal

    // parts
    Part root, pedestal, crate, lid, lidB, lock, padlock, wingL, wingR; Cube bodyPanel, plate;

    // beam cubes and their parts
    Cube beamA, beamB;
    Part beams, leak;

    // per-cube materials, named parts and numeric params
    final java.util.Map<Cube, VotePaint.Mat> mats = new IdentityHashMap<>();
    final java.util.Map<String, Part> named = new HashMap<>();
    final java.util.Map<String, float[]> nums = new HashMap<>();

    static synchronized GrandModel get(GrandStyle s) {
        // One model per style key, built once under the class lock and then shared. A later style
        // with an equal key gets the model built from the first style seen, so key() must cover
        // every field the constructor reads.
        return CACHE.computeIfAbsent(s.key(), k -> new GrandModel(s));
    }

    private GrandModel(GrandStyle s) {
        this.st = s; this.sh = s.shape;
        this.model = CompanionModel.create(2);
        switch (sh) {
            case TOON_CHUNKY: hx = 7.0f; hz = 5.0f; bh = 8.0f; f = 2.0f; break;
            case TOON_PUFFY: hx = 6.5f; hz = 4.5f; bh = 9.0f; f = 1.5f; break;
            case TOON_TROPHY: hx = 7.0f; hz = 5.5f; bh = 8.0f; f = 1.5f; break;
            case IRON_DOME: case GOLD_DOME: hx = 7.0f; hz = 4.5f; bh = 6.0f; f = 1.5f; break;
            case PLANKS: case BARREL: hx = 6.5f; hz = 4.5f; bh = 5.5f; f = 1.0f; break;
            case SAFE: hx = 6.5f; hz = 5.5f; bh = 8.0f; f = 1.5f; break;
            case RELIQUARY: case CELESTE: hx = 6.5f; hz = 5.0f; bh = 7.0f; f = 1.5f; break;
            case ARCANE: hx = 6.5f; hz = 6.0f; bh = 6.0f; f = 1.5f; break;
            case WOOD_FRAME: case CRYSTAL: hx = 7.0f; hz = 5.0f; bh = 6.0f; f = 1.5f; break;
            case GOLD_TEMPLE: hx = 7.0f; hz = 5.0f; bh = 6.5f; f = 1.5f; break;
            case VOTE_URNE: hx = 6.0f; hz = 4.5f; bh = 7.75f; f = 1.0f; break;
            case VOTE_COLIS: hx = 5.5f; hz = 4.5f; bh = 7.0f; f = 1.0f; break;
            case VOTE_FRET: hx = 6.5f; hz = 4.5f; bh = 6.5f; f = 1.0f; break;
            case VOTE_ENGRENAGES: hx = 6.0f; hz = 4.5f; bh = 6.0f; f = 1.0f; break;
            case VOTE_PNEUMATIQUE: hx = 5.0f; hz = 4.0f; bh = 8.0f; f = 1.0f; break;
            case VOTE_MALLE: hx = 6.5f; hz = 4.25f; bh = 5.5f; f = 1.0f; break;
            case VOTE_MALLE1: hx = 6.5f; hz = 4.25f; bh = 6.0f; f = 1.0f; break;
            case VOTE_MALLE2: hx = 6.5f; hz = 4.5f; bh = 5.5f; f = 1.0f; break;
            case VOTE_MALLE3: hx = 5.5f; hz = 4.0f; bh = 7.5f; f = 1.0f; break;
            case VOTE_MALLE4: hx = 7.0f; hz = 4.75f; bh = 4.75f; f = 1.0f; break;
            case VOTE_MALLE5: hx = 6.75f; hz = 4.5f; bh = 6.0f; f = 1.0f; break;
            default:
                hx = 7.0f; hz = 5.0f; bh = 6.5f; f = 2.0f; break;
        }
        this.lidKind = sh == GrandStyle.Shape.RELIQUARY || sh == GrandStyle.Shape.CELESTE ? Lid.DOORS
                : sh == GrandStyle.Shape.ARCANE || sh == GrandStyle.Shape.GOLD_TEMPLE ? Lid.STEPS
                : sh == GrandStyle.Shape.BARREL ? Lid.DOME
                : sh == GrandStyle.Shape.CRYSTAL ? Lid.RIDGE
                : sh == GrandStyle.Shape.IRON_DOME || sh == GrandStyle.Shape.GOLD_DOME
                || sh == GrandStyle.Shape.TOON_CHUNKY || sh == GrandStyle.Shape.TOON_PUFFY
                || sh == GrandStyle.Shape.TOON_TROPHY ? Lid.DOME : Lid.FLAT;
        this.stepsHinged = sh == GrandStyle.Shape.GOLD_TEMPLE;

        root = model.root();
        // pedH must be set before pedestal() runs, since the step heights are derived from it. The
        // crate is then parented at pedH, so everything below sits on the pedestal top; pedH is 0
        // without prestige.
        pedH = !s.prestige() ? 0 : (sh == GrandStyle.Shape.CELESTE ? 3.75f : s.isCreate() ? 2f : 2.5f);
        if (s.prestige()) pedestal();
        crate = root.child("crate", 0, pedH, 0);

        // Create and toon styles build their own body and lid.
        if (s.isCreate()) { VoteModel.build(this); beams(); model.pack(); return; }
        if (s.isToon())   { ToonModel.build(this); beams(); model.pack(); return; }

        body();
        switch (lidKind) {
            case FLAT -> flatLid(lidHeight(), false);
            case RIDGE -> flatLid(4f, true);
            case DOME -> dome();
            case STEPS -> steps();
            case DOORS -> doors();
        }
        lock(); GrandOrnaments.add(this); beams();
        model.pack();
    }

    /**
     * PLANKS does not read this value, since flatLid sets its own height.
     */
    private float lidHeight() { return sh == GrandStyle.Shape.SAFE ? 3f : sh == GrandStyle.Shape.WOOD_FRAME ? 5f : sh == GrandStyle.Shape.PLANKS ? 2.5f : 6.5f; }

    /** Adds a box and tags it with a role. */
    Cube add(Part p, Role r, String name, float x, float y, float z, float w, float h, float d) {
        Cube c = p.cube(name, x, y, z, w, h, d); roles.put(c, r); return c;
    }
    Cube addD(Part p, Role r, String name, float x, float y, float z, float w, float h, float d, int density) {
        Cube c = p.cube(name, x, y, z, w, h, d, 0, density); roles.put(c, r); return c;
    }
    /**
     * Looks up the cube's uvSource rather than the cube itself, so a cube whose uvSource is a
     * tagged cube takes that cube's role. Any cube never passed through add, addD or beams falls
     * back to METAL.
     */
    Role role(Cube c) { Role r = roles.get(c.uvSource); return r == null ? Role.METAL : r; }
    /** Is this cube part of the lid assembly (double leaf included)? */
    boolean inLid(Cube c) { return c.part == lid || c.part == lidB; }
    boolean columns() { return sh == GrandStyle.Shape.RELIQUARY || sh == GrandStyle.Shape.CELESTE || sh == GrandStyle.Shape.ARCANE || sh == GrandStyle.Shape.GOLD_TEMPLE; }

    // ── crate body ──────────────────────────────────────────────────────
    private void body() {
        float bb = f >= 2 ? 1.5f : 1f;
        Role fr = columns() ? Role.STONE : Role.METAL;
        bodyPanel = add(crate, Role.PANEL, "bodyPanel", -hx + 0.5f, 0.5f, -hz + 0.5f, 2*(hx-.5f), bh - 0.5f, 2*(hz-.5f));
        if (sh == GrandStyle.Shape.PLANKS) { plankCrate(); return; }
        if (sh == GrandStyle.Shape.BARREL) {                 // bare barrel: only stave hoops (lid handled later)
            for (int i = 0; i < 2; i++) { float y = i == 0 ? 1 : bh - 2; add(crate, Role.TRIM, "hoop" + i, -hx, y, -hz, 2*hx, 1f, 2*hz); }
            return;
        }
        // floor
        add(crate, fr, "bottomFB", -hx + f, 0, -hz, 2*(hx-f), bb, 2*hz);
        add(crate, fr, "bottomLR", -hx, 0, -hz + f, 2*hx, bb, 2*(hz-f));
        // corner posts (tall, with caps)
        for (int i = 0; i < 4; i++) {
            // Bit 0 picks the x side and bit 1 the z side, so i = 0..3 covers (+,+), (-,+), (+,-),
            // (-,-).
            float x = (i & 1) == 0 ? hx - f : -hx, z = (i & 2) == 0 ? hz - f : -hz;
            add(crate, fr, "post" + i, x, 0, z, f, bh, f);
            // ARCANE columns skip the caps and bases.
            if (columns() && sh != GrandStyle.Shape.ARCANE) {   // classical column caps + base
                add(crate, Role.TRIM, "colBase" + i, x - .25f, 0, z - .25f, f + .5f, 1f, f + .5f);
                add(crate, Role.TRIM, "colCap" + i, x - .25f, bh - 1f, z - .25f, f + .5f, 1f, f + .5f);
            }
        }
        // bands / bars per style
        switch (sh) {
            case SAFE -> { // central band + side hinges
                add(crate, Role.METAL, "midBand", -hx - .25f, bh * 0.3f - .5f, -hz - .25f, 2*hx + .5f, 1f, 2*hz + .5f);
                for (int k = 0; k < 2; k++) { float y = k == 0 ? 2f : bh - 3f; add(crate, Role.TRIM, "hinge" + k, hx, y, hz - 2.5f, .75f, 1.5f, 1.5f); } // side hinges
            }
            case IRON_DOME, GOLD_DOME -> { // vertical iron straps front and back
                // Strap centres are at ±(hx - 3.5), which for hx 7 gives ±3.5. The dome lid uses
                // the same formula so its straps line up with these.
                for (int s = -1; s <= 1; s += 2) { float x = s * (hx - 3.5f) - .75f;
                    add(crate, Role.METAL, "strapF" + s, x, bb, hz - .5f, 1.5f, bh - bb, .75f);
                    add(crate, Role.METAL, "strapB" + s, x, bb, -hz - .25f, 1.5f, bh - bb, .75f);
                }
            }
            case WOOD_FRAME, IRON_FRAME, GOLD_FRAME, FORTRESS, ROYAL -> { // central vertical bar front and back
                add(crate, Role.METAL, "barFront", -f/2, bb, hz - .5f, f, bh - bb, .5f);
                add(crate, Role.METAL, "barBack", -f/2, bb, -hz, f, bh - bb, .5f);
            }
            case CRYSTAL -> add(crate, Role.METAL, "topBand", -hx + f, bh - 1f, hz - .5f, 2*(hx-f), 1f, .5f);
            default -> {}
        }
        // corner guards on rich styles
        if (st.rich() && !columns() && sh != GrandStyle.Shape.CRYSTAL) cornerGuards();
    }

    /** Wooden plank crate: battens, corner posts and one diagonal brace per long side.
     *  Lid added by {@link #flatLid}. */
    private void plankCrate() {
        // horizontal battens: bottom and top bands on all four sides
        for (int k = 0; k < 2; k++) {
            float y = k == 0 ? 0 : bh - 1f;
            add(crate, Role.METAL, "battenF" + k, -hx, y, hz - .5f, 2*hx, 1f, .75f);
            add(crate, Role.METAL, "battenB" + k, -hx, y, -hz - .25f, 2*hx, 1f, .75f);
            add(crate, Role.METAL, "battenL" + k, hx - .5f, y, -hz, .75f, 1f, 2*hz);
            add(crate, Role.METAL, "battenR" + k, -hx - .25f, y, -hz, .75f, 1f, 2*hz);
        }
        // corner posts between the battens
        for (int k = 0; k < 4; k++) {
            float x = (k & 1) == 0 ? hx - 1f : -hx - .25f, z = (k & 2) == 0 ? hz - 1f : -hz - .25f;
            add(crate, Role.METAL, "cornerB" + k, x, 1f, z, 1.25f, bh - 2f, 1.25f);
        }
        // diagonal brace per long side, rotated about Z to climb across the face
        float diag = (float) java.lang.Math.toDegrees(java.lang.Math.atan2(bh - 2f, 2 * hx - 2.5f));
        float len = (float) java.lang.Math.hypot(bh - 2f, 2 * hx - 2.5f);
        for (int side = 0; side < 2; side++) {
            float z = side == 0 ? hz : -hz - .25f;
            // The pivot sits at mid height on the face and the cube is centred on it, so rotating
            // it keeps the brace inside the battens.
            Part a = crate.child("braceA" + side, 0, bh / 2f, z).rot(0, 0, diag);
            add(a, Role.METAL, "brace" + side + "a", -len / 2f, -.5f, 0, len, 1f, .25f);        // /   diagonal
        }
    }

    /** Corner brackets wrapping the four bottom corners, one segment per face. */
    private void cornerGuards() {
        float g = st.elite() ? 2.5f : 2f;
        for (int i = 0; i < 4; i++) {
            float sx = (i & 1) == 0 ? 1 : -1, sz = (i & 2) == 0 ? 1 : -1;
            float x = sx > 0 ? hx - g : -hx - .25f, z = sz > 0 ? hz : -hz - .25f;
            add(crate, Role.TRIM, "guardF" + i, x, 0, z, g + .25f, g, .25f);          // front band
            float x2 = sx > 0 ? hx : -hx - .25f, z2 = sz > 0 ? hz - g : -hz - .25f;
            add(crate, Role.TRIM, "guardS" + i, x2, 0, z2, .25f, g, g + .25f);        // side band
        }
    }

    // ── lids ────────────────────────────────────────────────────────────
    private void flatLid(float lh, boolean ridge) {
        // The pivot sits on the top back edge, so in lid space z runs from 0 at the back to d at
        // the front. This is why a lid-hosted lock uses lockZ = 2 * hz.
        lid = crate.child("lid", 0, bh, -hz); // hinge at top-back, pivot x=0
        float d = 2 * hz;
        // PLANKS: overhanging plank lid with two battens along the depth.
        if (sh == GrandStyle.Shape.PLANKS) {
            add(lid, Role.PANEL, "lidPanel", -hx - .25f, 0, -.25f, 2 * hx + .5f, 1.5f, d + .5f);
            for (int s = -1; s <= 1; s += 2) add(lid, Role.METAL, "lidBatten" + s, s * (hx - 2.5f) - .75f, 1.5f, 0, 1.5f, 1f, d);
            // Panel 1.5 plus batten 1.
            height = bh + 2.5f; return;
        }
        float sb = f >= 2 ? 1.5f : 1f;
        // Example: lh 3 gives 1, and lh 6.5 is capped at 1.5.
        float tb = ridge ? 1f : java.lang.Math.min(1.5f, lh / 3f);    // top slats thickness/height
        // cap the top slat depth so it never exceeds the lid's height above the seam
        float ff = java.lang.Math.min(f, lh - sb);
        add(lid, Role.METAL, "seam", -hx - .5f, 0, -.5f, 2 * (hx + .5f), sb, d + 1f);   // seam ring
        add(lid, Role.PANEL, "lidPanel", -hx + .5f, sb - .5f, .5f, 2 * (hx - .5f), lh - sb, d - 1f);
        // corner posts topped by caps; level 0 uses metal caps instead of trim
        Role cap = st.level() == 0 ? Role.METAL : Role.TRIM;
        for (int i = 0; i < 4; i++) {
            float x = (i & 1) == 0 ? hx - f : -hx, z = (i & 2) == 0 ? d - f : 0;
            add(lid, Role.METAL, "lidPost" + i, x, sb, z, f, lh - sb, f);
            float cx = (i & 1) == 0 ? hx - f : -hx + .5f, cz = (i & 2) == 0 ? d - f : .5f;
            add(lid, cap, "cap" + i, cx, lh, cz, f - .5f, .5f, f - .5f);
            if (st.rich()) add(lid, Role.TRIM, "cap2_" + i, cx + .25f, lh + .5f, cz + .25f, f - 1f, .5f, f - 1f);
        }
        // top slats (front+back), leaving a ridge gap
        add(lid, Role.METAL, "topFront", -hx + f, lh - tb, d - ff, 2 * (hx - f), tb, ff);
        add(lid, Role.METAL, "topBack", -hx + f, lh - tb, 0, 2 * (hx - f), tb, ff);
        if (!ridge) {
            if (sh != GrandStyle.Shape.SAFE) add(lid, Role.METAL, "barTop", -f/2, lh - .5f, f, f, .5f, d - 2*f); // safe omits its top bar
            // The height counts the lid plus the first .5 cap row.
            height = bh + lh + .5f; return;
        }
        int n = 3; // crystal ridge growing upward, tapering
        for (int k = 0; k < n; k++) {
            // Centred at z = hz. For CRYSTAL (hz 5, f 1.5) the tiers are 11x6, 9.5x4 and 8x2.
            // Depth stays positive only while d - 2f - 5 > 0.
            float w = 2 * (hx - f) - k * 1.5f, dd = d - 2*f - 1f - k * 2f;
            add(lid, Role.CRYSTAL, "ridge" + k, -w/2, lh + k, hz - dd/2, w, 1f, dd);
        }
        height = bh + lh + n;
    }

    private void dome() {
        lid = crate.child("lid", 0, bh, -hz);
        float d = 2*hz, sb = 1f, lh = 1.25f;
        boolean wood = sh == GrandStyle.Shape.BARREL;             // barrel: wooden dome with hoops
        add(lid, wood ? Role.TRIM : Role.METAL, "seam", -hx - .5f, 0, -.5f, 2 * (hx + .5f), sb, d + 1f);
        float[] k = wood ? new float[]{.95f,.8f,.5f} : new float[]{.99f,.93f,.78f,.5f}; // vault inset shells
        for (int i = 0; i < k.length; i++) {
            // Depth is rounded to the nearest .5 and centred at z = hz. Example: d 9 at .78 gives
            // 7.02, which rounds to 7.
            float dd = java.lang.Math.round(d * k[i] * 2) / 2f, y = sb + i * lh;
            add(lid, Role.PANEL, "vault" + i, -hx + .5f, y, hz - dd/2, 2 * (hx - .5f), lh, dd);
            if (wood) {
                add(lid, Role.TRIM, "lidHoop" + i, -.75f, y, hz - dd/2 - .25f, 1.5f, lh + .25f, dd + .5f);
            } else {
                add(lid, Role.METAL, "endL" + i, hx - .5f - .75f, y, hz - dd/2 - .25f, 1.25f, lh, dd + .5f);
                add(lid, Role.METAL, "endR" + i, -hx + .5f - .5f, y, hz - dd/2 - .25f, 1.25f, lh, dd + .5f);
                for (int s = -1; s <= 1; s += 2) add(lid, Role.METAL, "strap" + i + "_" + s, s * (hx - 3.5f) - .75f, y, hz - dd/2 - .25f, 1.5f, lh + .25f, dd + .5f);
            }
        }
        // Seam plus one lh per shell: 1 + 4 * 1.25 = 6 for metal domes and 1 + 3 * 1.25 = 4.75 for
        // the barrel.
        height = bh + sb + k.length * lh;
    }

    private void steps() {
        // Only GOLD_TEMPLE hinges at the back edge. zc = hz shifts the geometry so it stays
        // centred over the crate in either pivot case.
        float zc = stepsHinged ? hz : 0;
        lid = crate.child("lid", 0, bh, stepsHinged ? -hz : 0);
        Role slab = sh == GrandStyle.Shape.ARCANE ? Role.STONE : Role.METAL;
        add(lid, slab, "slab", -hx - .5f, 0, zc - hz - .5f, 2*hx + 1f, 1.5f, 2*hz + 1f);
        int n = 3;
        for (int k = 1; k <= n; k++) {
            float in = k * 1.5f;
            // Each step is inset 1.5 per side per level, so n = 3 needs hz > 4.5 or the top step
            // has no depth. ARCANE (hz 6) leaves 3, and GOLD_TEMPLE (hz 5) leaves 1.
            add(lid, Role.PANEL, "step" + k, -hx + in, 1.5f * k, zc - hz + in, 2 * (hx - in), 1.5f, 2 * (hz - in));
            if (sh == GrandStyle.Shape.GOLD_TEMPLE) add(lid, Role.TRIM, "stepRim" + k, -hx + in - .25f, 1.5f * k, zc + hz - in - .25f, 2*(hx-in) + .5f, .5f, .5f); // gold nosing
        }
        // The slab plus three 1.5 steps gives a capstone base at 6.
        float top = 1.5f * (n + 1);
        add(lid, Role.GEM, "capstone", -1f, top, zc - 1f, 2f, 1f, 2f);
        height = bh + top + 1f;
    }

    private void doors() {
        // Each leaf pivots on its own outer edge at x = ±hx. Its boxes are offset by -hx or +hx so
        // that, closed, both meet at x = 0.
        lid = crate.child("lid", hx, bh, 0);        // right leaf, pivot at its outer edge
        lidB = crate.child("lidB", -hx, bh, 0);
        int n = 3;
        for (int side = 0; side < 2; side++) {
            Part p = side == 0 ? lid : lidB; float sg = side == 0 ? 1 : -1;
            add(p, Role.TRIM, "seam" + side, sg > 0 ? -hx : -.5f, 0, -hz - .5f, hx + .5f, 1f, 2*hz + 1f);
            for (int k = 0; k < n; k++) { // tiered roof slabs narrowing upward
                // Tier width for hx 6.5: 6, about 3.83, about 1.67. Every tier starts at the
                // centre line and stops short of the outer edge.
                float w = hx * (1 - (float) k / n) - .5f, y = 1 + k * 1.25f;
                float x0 = sg > 0 ? -hx : hx - w;
                add(p, Role.PANEL, "roof" + side + k, x0, y, -hz + .5f, w, 1.25f, 2*hz - 1f);
                float ex = sg > 0 ? -hx + w - .5f : hx - w;
                add(p, Role.TRIM, "eave" + side + k, ex, y + .75f, -hz + .25f, .75f, .75f, 2*hz - .5f);
            }
        }
        height = bh + 1f + n * 1.25f;
    }

    // ── lock plate ──────────────────────────────────────────────────────
    private void lock() {
        Plate plateType;
        switch (sh) {
            case WOOD_FRAME, IRON_FRAME, GOLD_FRAME -> plateType = Plate.HOUSE; // house-facade key escutcheon
            case RELIQUARY -> plateType = Plate.HEX;
            case CELESTE -> plateType = Plate.SUN;
            case FORTRESS, ROYAL -> plateType = Plate.LOZENGE;
            case CRYSTAL -> plateType = Plate.HEX;
            default -> plateType = Plate.ROUND;
        }
        plateKind = plateType;
        float grow = st.rich() ? 1f : 0f;
        boolean onBody = columns() || sh == GrandStyle.Shape.SAFE;
        Part host; float y; float lockZ; float hostY;
        // Lock placement depends on lidKind, so it can only run after the lid switch. Column
        // styles and SAFE fix the plate to the crate so it stays put when the lid opens; the
        // others hang it on the lid. hostY adds bh back because the lid part sits at the crate
        // top.
        if (onBody) { host = crate; y = sh == GrandStyle.Shape.SAFE ? bh * .62f : bh * .55f; lockZ = hz; hostY = 0; }
        else if (lidKind == Lid.DOME) { host = lid; y = 0.5f; lockZ = 2 * hz; hostY = bh; }
        else if (sh == GrandStyle.Shape.PLANKS) { host = lid; y = 0; lockZ = 2 * hz + .25f; hostY = bh; }
        else { host = lid; y = f >= 2 ? 0.25f : 0; lockZ = 2 * hz; hostY = bh; }
        lock = host.child("lock", 0, y, lockZ);
        // Ground height of the pivot with the lid closed. Example: SAFE with prestige gives 2.5 +
        // 0 + 8 * .62 = 7.46.
        plateCY = pedH + hostY + y;

        switch (plateKind) {
            case HOUSE -> { // house facade: gabled roof peak above a wide base
                float pw = 4.5f + grow, ph = 4f + grow; plateR = pw/2;
                plate = plateBox("plate", -pw/2, -ph/2, pw, ph, 1f);
                for (int i = 1; i <= 3; i++) { float w = pw - i; plateBox("point" + i, -w/2, ph/2 + (i-1)*.5f, w, .5f, 1f); }
            }
            case LOZENGE -> { // diamond face = a square rotated 45°
                // Both halves are rotated 45° about Z on separate parts so the frame and the face
                // turn together. plateR stays 2.3 and ignores grow.
                Part pBack = lock.child("lozBack", 0, 0, 0).rot(0, 0, 45);                 // backing frame
                addD(pBack, Role.TRIM, "lozFrame", -3.25f, -3.25f, 0, 6.5f, 6.5f, 1f, 4);
                Part pFace = lock.child("loz", 0, 0, 0).rot(0, 0, 45);                     // raised face
                plate = addD(pFace, Role.PLATE, "plate", -2.5f, -2.5f, .5f, 5f, 5f, .85f, 4);
                plateR = 2.3f;
            }
            case HEX -> { // hexagonal locket face (wider than tall): wide plinth + tall center
                // Example: s 5.5 gives h 4.95. A wide short box and a narrow tall box overlap into
                // a hex outline.
                float s = 5.5f + grow, h = s * 0.9f; plateR = s / 2;
                plate = plateBox("plate", -s/2, -h/2 + 1f, s, h - 2f, .8f);
                plateBox("plateTall", -s/2 + 1f, -h/2, s - 2f, h, .9f);
            }
            case ROUND -> { // keyed disc
                float s = (sh == GrandStyle.Shape.PLANKS || sh == GrandStyle.Shape.BARREL ? 4.5f : 5f) + grow; plateR = s/2;
                round(s, .8f);
            }
            case SUN -> { // sun disc standing proud of its rays
                float s = 5f + grow; plateR = s/2;
                round(s, .9f);
                float r = s/2;
                plateBox("rayN", -.6f, r - .25f, 1.2f, 1.5f, .6f);
                plateBox("rayS", -.6f, -r - 1.25f, 1.2f, 1.5f, .6f);
                plateBox("rayE", r - .25f, -.6f, 1.5f, 1.2f, .6f);
                plateBox("rayW", -r - 1.25f, -.6f, 1.5f, 1.2f, .6f);
                // Diagonal rays sit at about 0.86r along each axis. For r 2.5 that puts the 1-unit
                // boxes centred at (±2.15, ±2.15).
                float q = r * 0.86f;
                for (int k = 0; k < 4; k++) {
                    float sx = (k & 1) == 0 ? 1 : -1, sy = (k & 2) == 0 ? 1 : -1;
                    plateBox("rayD" + k, sx * q - .5f, sy * q - .5f, 1f, 1f, .55f);
                }
            }
        }
        // dome styles also hang a padlock on the lid's front, below the lock plate.
        if (lidKind == Lid.DOME) {
            // Drops further when rich so it clears the grown plate. The extra .6 in z puts it in
            // front of the plate faces.
            padlock = lid.child("padlock", 0, -2.5f - grow / 2f, lockZ + .6f);
            Role rr = st.rich() ? Role.TRIM : Role.METAL;
            add(padlock, rr, "lockBody", -1.5f, -2.5f, 0, 3f, 2.5f, 1f);
            // U shackle
            add(padlock, Role.METAL, "shackleL", -1.25f, 0, .25f, .5f, 1.25f, .5f);
            add(padlock, Role.METAL, "shackleR", .75f, 0, .25f, .5f, 1.25f, .5f);
            add(padlock, Role.METAL, "shackleT", -1.25f, 1.25f, .25f, 2.5f, .5f, .5f);
        }
    }

    /** One plate face on the lock pivot (z = 0). */
    private Cube plateBox(String name, float x, float y, float w, float h, float d) {
        return addD(lock, Role.PLATE, name, x, y, 0, w, h, d, 4);
    }

    /** A raised, chamfered disc built from three overlapping faces of decreasing depth. */
    private void round(float s, float d) {
        // Example: s 5 gives 3x5, 4x4 and 5x3 boxes, with the deepest in the middle.
        plate = plateBox("plate", -s/2 + 1f, -s/2, s - 2f, s, d + 0.1f);
        plateBox("plateMid", -s/2 + .5f, -s/2 + .5f, s - 1f, s - 1f, d);
        plateBox("plateWide", -s/2, -s/2 + 1f, s, s - 2f, d - 0.1f);
    }

    // ── prestige pedestal ───────────────────────────────────────────────
    private void pedestal() {
        pedestal = root.child("pedestal", 0, 0, 0);
        boolean arcane = sh == GrandStyle.Shape.ARCANE;
        float ex = arcane ? 4f : 2.5f; int n = sh == GrandStyle.Shape.CELESTE ? 3 : 2;
        // n is 2 or 3, so n - 1 is never zero. The overhang e falls linearly from ex to .75.
        // Example: CELESTE has 1.25-high steps with e at 2.5, 1.625 and .75.
        float shh = pedH / n;
        for (int k = 0; k < n; k++) {
            float e = ex - k * (ex - 0.75f) / (n - 1);
            add(pedestal, Role.PEDESTAL, "step" + k, -hx - e, k * shh, -hz - e, 2 * (hx + e), shh, 2 * (hz + e));
        }
    }

    // ── beams ───────────────────────────────────────────────────────────
    void beams() {
        // Attached to the crate, not the lid, so it stays put while the lid opens.
        beams = crate.child("beams", 0, bh - .3f, 0).hidden();  // hidden until shown
        float w = 2*hx - 1.2f, d = 2*hz - 1.2f;
        // two flat crossed ribbons, plus two copies of beamA rotated ±45° about Y
        beamA = beams.cube("beamA", -w/2, 0, 0, w, 18f, 0);
        beamB = beams.cube("beamB", 0, 0, -d/2, 0, 18f, d);
        roles.put(beamA, Role.BEAM); roles.put(beamB, Role.BEAM);
        // Reuses beamA's box, so its role also resolves through role(). The diagonal copies are
        // centred by the same -w/2 offset.
        beams.child("beamDiag1", 0, 0, 0).rot(0, 45, 0).share(beamA, -w/2, 0, 0);
        beams.child("beamDiag2", 0, 0, 0).rot(0, -45, 0).share(beamA, -w/2, 0, 0);
    }

    /** Total model height above ground. */
    float frameHeight() { return height + pedH; }
}
