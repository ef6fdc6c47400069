/*
 * Builds the geometry of five trunk-shaped crate variants into a GrandModel. build picks a variant
 * from m.sh. Each variant adds feet, a body box, corner caps, buckles and an emblem to m.crate,
 * then fills a lid part, then sets m.height. Parts that other code must find again are registered
 * in m.named, and extra values go in m.nums. The static M_BAR and M_DARK materials are shared
 * state: build resets them to brass, voyage and expedition switch them to the steel set, and every
 * helper reads them at the moment it is called.
 */
package com.solvinix.client.companion.crate;

import com.solvinix.client.companion.model.Part;

/** Builds the malle (trunk) crate variants. */
final class MalleModel {

    /**
     * Y0 is both the height of the feet and the bottom of every body box; GAP is how far corners
     * pushes its caps out past the given extents and in from the top and bottom edges.
     */
    static final float Y0 = 0.5f, GAP = 0.25f;

    private MalleModel() {}

    static void build(GrandModel m) {
        // Resets the shared materials before dispatch, so a steel build never leaves steel
        // materials in place for a later brass variant.
        tier(false);                               // brass defaults
        switch (m.sh) {
            case VOTE_MALLE1 -> voyage(m);
            case VOTE_MALLE2 -> bombee(m);         // leather case + drum + crank
            case VOTE_MALLE3 -> haute(m);          // copper case + valve
            case VOTE_MALLE4 -> plat(m);           // dark leather case + side cog
            default          -> expedition(m);
        }
        // Counts buckles by the highest registered key. Plat adds buckle0 to buckle3, giving 4.
        // Haute adds buckle0 plus the latches buckle1 and buckle2, giving 3. The other variants
        // add buckle0 and buckle1, giving 2.
        m.nums.put("buckles", new float[]{m.named.containsKey("buckle3") ? 4
                : m.named.containsKey("buckle2") ? 3
                : m.named.containsKey("buckle1") ? 2 : 1});
    }

    /* ───── shared plumbing ───── */

    static void feet(GrandModel m, VotePaint.Mat leg) {
        // Bit 0 of i picks the x side and bit 1 the z side, so the four passes cover every corner,
        // each inset 1.3. For example i = 3 gives x = -hx + 1.3 and z = -hz + 1.3.
        for (int i = 0; i < 4; i++) {
            float x = (i & 1) == 0 ? m.hx - 1.3f : -m.hx + 1.3f;
            float z = (i & 2) == 0 ? m.hz - 1.3f : -m.hz + 1.3f;
            VoteModel.cbox(m, m.crate, leg, x, 0, z, 1.3f, Y0, 1.3f);
        }
    }

    /**
     * Places eight caps: bit 0 picks the x sign, bit 1 the z sign around zC, and bit 2 top or
     * bottom. When rivet is set, front caps get a rivet.
     */
    static void corners(GrandModel m, Part p, VotePaint.Mat mat, float hx, float zC,
                        float hz, float y0, float y1, float cs, boolean rivet) {
        for (int i = 0; i < 8; i++) {
            float sx = (i & 1) == 0 ? 1 : -1, sz = (i & 2) == 0 ? 1 : -1;
            boolean top = (i & 4) != 0;
            // The cap height is clamped below half the span, so top and bottom caps never meet.
            // For a lid from 0 to 2.0 with cs = 1.4, h = min(1.4, 1.0 - .25 - .1) = .65: the
            // bottom cap starts at .25, the top cap at 2.0 - .25 - .65 = 1.1, and a .2 gap is left
            // between them.
            float h = Math.min(cs, (y1 - y0) / 2f - GAP - .1f), y = top ? y1 - GAP - h : y0 + GAP;
            float cx = sx * (hx - cs / 2 + GAP), cz = zC + sz * (hz - cs / 2 + GAP);
            VoteModel.cbox(m, p, mat, cx, y, cz, cs, h, cs);
            // Only the four caps with sz > 0 get a rivet, set just in front of the zC + hz face.
            if (rivet && sz > 0)
                VoteModel.cbox(m, p, M_BAR, cx - sx * .2f, y + h / 2 - .25f, zC + hz + GAP + .1f, .5f, .5f, .2f);
        }
    }

    /**
     * A .3-deep strip from y0 to y1, pushed .15 forward of zFront so it sits on the face.
     */
    static void strap(GrandModel m, Part p, VotePaint.Mat mat, float x, float y0, float y1, float zFront, float sw) {
        VoteModel.cbox(m, p, mat, x, y0, zFront + .15f, sw, y1 - y0, .3f);
    }

    /**
     * Each buckle is its own child part registered as "buckle" + i, so gemOn and the count in
     * build can find it later. Its boxes hang downward from the child's origin, from -h to 0.
     */
    static Part buckle(GrandModel m, Part p, int i, float x, float y, float zFront, float w, float h) {
        Part b = p.child("buckle" + i, x, y, zFront);
        m.named.put("buckle" + i, b);
        VoteModel.box(m, b, M_BAR, -w / 2, -h, 0, w, h, .25f);
        VoteModel.box(m, b, VotePaint.Mat.DARK, -w / 4, -h * .72f, .25f, w / 2, h * .44f, .1f);
        VoteModel.box(m, b, M_DARK, -.15f, -h * .95f, .25f, .3f, h * .9f, .35f);
        return b;
    }

    /**
     * Besides adding the plate, sets the model's lock part, a round plate kind and a radius of
     * half the larger side. Each variant calls this exactly once, so these fields describe that
     * variant's one emblem.
     */
    static void emblem(GrandModel m, Part p, VotePaint.Mat mat, float x, float y, float zFront, float w, float h) {
        Part e = p.child("emblem", x, y, zFront);
        m.lock = e; m.plateKind = GrandModel.Plate.ROUND; m.plateR = Math.max(w, h) / 2;
        m.plate = m.addD(e, GrandModel.Role.PANEL, "plate", -w / 2, -h / 2, 0, w, h, .35f, 4);
        // plateCY is the emblem's y plus m.pedH, while the plate itself stays local to the emblem
        // child.
        m.mats.put(m.plate, mat); m.plateCY = m.pedH + y;
    }

    /**
     * Builds a square bezel, then a gauge face .5 smaller and .3 further out, then a needle child
     * registered under key. The needle box starts at the child's origin and runs up s * .38.
     */
    static void dial(GrandModel m, Part lid, String key, float x, float y, float zFront, float s) {
        VoteModel.cbox(m, lid, M_BAR, x, y - s / 2, zFront + .15f, s, s, .3f);
        VoteModel.cbox(m, lid, VotePaint.Mat.GAUGE, x, y - s / 2 + .25f, zFront + .45f, s - .5f, s - .5f, .3f);
        Part n = lid.child(key, x, y, zFront + .65f);
        m.named.put(key, n);
        VoteModel.box(m, n, VotePaint.Mat.NEEDLE, -.15f, 0, 0, .3f, s * .38f, .12f);
        VoteModel.box(m, n, M_BAR, -.3f, -.3f, .2f, .6f, .6f, .25f);
    }

    /**
     * Two 1.2-high posts at ±span/2, capped by a bar span + .6 long resting on top of them.
     */
    static void handle(GrandModel m, Part lid, float y, float z, float span) {
        VoteModel.cbox(m, lid, M_BAR, -span / 2, y, z, .6f, 1.2f, .6f);
        VoteModel.cbox(m, lid, M_BAR, span / 2, y, z, .6f, 1.2f, .6f);
        VoteModel.cbox(m, lid, M_BAR, 0, y + 1.2f, z, span + .6f, .6f, .7f);
    }

    static Part lid(GrandModel m) { return VoteModel.lid(m); }

    /* ───── VOYAGE: steel trunk whose gear grows with the level ───── */

    private static void voyage(GrandModel m) {
        // L drives every level-dependent detail below: corner size, rivets, gems, gauges, clocks,
        // spikes, crown and height.
        int L = m.st.level();
        // Overrides the brass set by build, so every M_BAR and M_DARK use below is the steel pair.
        tier(true);                                  // steel gear
        Part c = m.crate;
        float hx = m.hx, hz = m.hz, bh = m.bh;
        feet(m, VotePaint.Mat.BAR_DARK_T);

        // ── casing shell ──
        m.bodyPanel = VoteModel.box(m, c, VotePaint.Mat.CASING_T, -hx, Y0, -hz, 2 * hx, bh - Y0, 2 * hz);
        // Corner caps grow by .1 per level, for example 1.5 at L = 0 and 1.9 at L = 4.
        corners(m, c, VotePaint.Mat.TRIM_T, hx, 0, hz, Y0, bh, 1.5f + .1f * L, true);
        for (int r = -1; r <= 1; r += 2)
            strap(m, c, VotePaint.Mat.STRAP_T, r * 3.7f, .8f, bh - .3f, hz, 1.4f);
        buckle(m, c, 0, -3.7f, bh - .7f, hz + .3f, 1.9f, 1.4f);
        buckle(m, c, 1, 3.7f, bh - .7f, hz + .3f, 1.9f, 1.4f);
        // A VOTE kind gets a wider, lower emblem (4.8 by 2.4 instead of 3.4 by 3); ew is reused
        // below to size the rivet gap around it.
        boolean vote = m.st.kind == GrandStyle.Kind.VOTE;
        float ew = vote ? 4.8f : 3.4f, eh = vote ? 2.4f : 3f;
        emblem(m, c, VotePaint.Mat.EMBLEM_T, 0, (Y0 + bh) / 2 - .2f, hz, ew, eh);

        // ── L1 rivets, skipping the buckles and the emblem ──
        if (L >= 1) {
            // rivetRow widens each range by .3 on both sides. The first entry therefore blocks
            // rivets for x between -4.8 and -2.6, around the buckle at -3.7.
            float[][] skip = {{-4.5f, -2.9f},                 // buckle -x
                              {2.9f, 4.5f},                   // buckle +x
                              {-ew / 2 - .4f, ew / 2 + .4f}}; // emblem band
            rivetRow(m, c, 1.05f, hz, hx - 1.8f, 1.2f, skip);
            rivetRow(m, c, bh - .55f, hz, hx - 1.8f, 1.2f, skip);
        }
        // ── L3 gems on the buckles ──
        if (L >= 3) for (int i = 0; i < 2; i++) gemOn(m, m.named.get("buckle" + i), 0, -.75f, .6f, .55f);

        // ── lid assembly ──
        Part l = lid(m);
        // Lid geometry runs z from 0 to dd rather than -hz to hz, so its front is at dd and its
        // middle at hz. That is why corners, straps and the handle below use hz as their center.
        float dd = 2 * hz;                           // lid depth
        VoteModel.box(m, l, VotePaint.Mat.CASING_T, -hx - .2f, 0, -.2f, 2 * hx + .4f, 2.0f, dd + .4f);
        VoteModel.box(m, l, VotePaint.Mat.INNER_T, -hx + .6f, 2.0f, .6f, 2 * hx - 1.2f, .6f, dd - 1.2f);
        // Here y0 = 0 and y1 = 2.0, so the lid caps are clamped to .65 high whatever the level.
        corners(m, l, VotePaint.Mat.TRIM_T, hx + .2f, hz, hz + .2f, 0, 2.0f, 1.3f + .1f * L, false);
        for (int r = -1; r <= 1; r += 2) {
            float lx = r * 3.7f;
            VoteModel.cbox(m, l, VotePaint.Mat.STRAP_T, lx, 2.6f, hz, 1.4f, .3f, dd - 1.2f);   // over the top
            VoteModel.cbox(m, l, VotePaint.Mat.STRAP_T, lx, 2.0f, dd - .05f, 1.4f, .9f, .9f);  // front edge
            VoteModel.cbox(m, l, VotePaint.Mat.STRAP_T, lx, .3f, dd + .35f, 1.4f, 1.7f, .3f);  // lower strap
        }
        // From level 4 the crown takes the handle's place on top of the lid.
        if (L >= 4) crown(m, l, 2.6f, hz);
        else handle(m, l, 2.6f, hz, 3.6f);

        // ── center gauge ──
        dial(m, l, "needle", 0, 1.0f, dd + .2f, 1.7f + .1f * Math.min(L, 2));

        // ── L2/L3 extra gauges ──
        if (L == 2 || L == 3) {
            dial(m, l, "needle2", -2.05f, 1.0f, dd + .2f, 1.1f);
            dial(m, l, "needle3", 2.05f, 1.0f, dd + .2f, 1.1f);
        }
        // ── L4 clock faces ──
        if (L >= 4) {
            cogFront(m, l, "clock1", -2.15f, 1.0f, dd + .2f, .95f, 8);
            cogFront(m, l, "clock2", 2.15f, 1.0f, dd + .2f, .95f, 8);
        }

        // ── L3 corner spikes on top of the lid ──
        if (L >= 3) for (int i = 0; i < 4; i++) {
            // At L = 3 this gives x = ±(hx - .5). The z expression gives dd - .5 at the front and
            // .5 at the back, symmetric about the lid middle hz.
            float sx = (i & 1) == 0 ? hx + .2f - .65f - .1f * L + .25f : -hx - .2f + .65f + .1f * L - .25f;
            float sz = (i & 2) == 0 ? dd + .2f - .65f - .1f * L + .25f : .45f + .1f * L - .25f;
            spike(m, l, sx, 1.75f, sz, .7f);
        }

        // L4 adds the crown's height
        m.height = bh + 4.4f + (L >= 4 ? 2.4f : 0f);
        // Called last so the strips use the final bh and are parented under m.crate.
        leakStrips(m);
    }

    /**
     * Mutable shared materials read by every helper at call time. Any helper must run after the
     * tier call its variant needs, or it paints with the previous setting.
     */
    static VotePaint.Mat M_BAR = VotePaint.Mat.BRASS, M_DARK = VotePaint.Mat.BRASS_DARK;
    /**
     * A counter kept across calls, giving every gem child a distinct name even when several gems
     * share one parent.
     */
    private static int serialG;

    static void tier(boolean expedition) {
        M_BAR = expedition ? VotePaint.Mat.BAR_T : VotePaint.Mat.BRASS;
        M_DARK = expedition ? VotePaint.Mat.BAR_DARK_T : VotePaint.Mat.BRASS_DARK;
    }

    /* detail props */
    static void rivetRow(GrandModel m, Part p, float y, float zFront, float xMax, float step, float[][] skipX) {
        // The .001 slack keeps the final step at xMax even when adding step repeatedly leaves the
        // float a little above it. Rows run from -xMax upward in step increments.
        for (float x = -xMax; x <= xMax + .001f; x += step) {
            boolean ok = true;
            // A rivet is dropped when x lies within .3 of any skip range. An empty skip array
            // keeps every position.
            for (float[] sk : skipX) if (x > sk[0] - .3f && x < sk[1] + .3f) ok = false;
            if (ok) VoteModel.cbox(m, p, M_BAR, x, y - .22f, zFront + .12f, .45f, .45f, .25f);
        }
    }
    static void gemOn(GrandModel m, Part ref, float x, float y, float zFront, float s) {
        // The 45° turn about z shows the square stone as a diamond on the front face.
        Part g = ref.child("gem" + (serialG++), x, y, zFront).rot(0, 0, 45f);
        m.mats.put(m.addD(g, GrandModel.Role.PANEL, "gemStone", -s / 2, -s / 2, 0, s, s, .35f, 4), VotePaint.Mat.GEM_T);
    }
    static void spike(GrandModel m, Part lid, float x, float y, float z, float s) {
        // stepped pyramid: bar base narrowing into a gem tip
        float[] w = {s, s * .66f, s * .33f}, h = {s * .7f, s, s};
        float py = y;
        for (int i = 0; i < 3; i++) {
            VoteModel.cbox(m, lid, i == 0 ? M_BAR : VotePaint.Mat.GEM_T,
                    x, py, z, w[i], h[i], w[i]);
            py += h[i];
        }
    }
    /**
     * A band 5.4 wide and 1 high, five spike pairs 1.3 in front of and behind zC with the middle
     * one tallest at 1.8, a rotated cube gem at y + 2.6, and four small gems across the band
     * front.
     */
    static void crown(GrandModel m, Part lid, float y, float zC) {
        VoteModel.cbox(m, lid, M_BAR, 0, y, zC, 5.4f, 1f, 3.4f);                 // band
        float[] sx = {-2.2f, -1.1f, 0, 1.1f, 2.2f}, sh = {1.4f, 1.0f, 1.8f, 1.0f, 1.4f};
        for (int i = 0; i < 5; i++) {
            VoteModel.cbox(m, lid, M_BAR, sx[i], y + 1f, zC + 1.3f, .7f, sh[i], .7f);  // front spikes
            VoteModel.cbox(m, lid, M_BAR, sx[i], y + 1f, zC - 1.3f, .7f, sh[i], .7f);  // back spikes
        }
        Part g = lid.child("crownGem", 0, y + 2.6f, zC).rot(0, 45f, 35f);        // summit gem
        m.mats.put(m.addD(g, GrandModel.Role.PANEL, "crownStone", -.9f, -.9f, -.9f, 1.8f, 1.8f, 1.8f, 4), VotePaint.Mat.GEM_T);
        // Band gems sit at x = -1.65, -.55, .55 and 1.65, 1.1 apart and centered on 0.
        for (int i = 0; i < 4; i++) gemOn(m, lid, -1.65f + 1.1f * i, y + .5f, zC + 1.7f, .45f); // band gems
    }
    /** Clock face whose teeth lie in the front plane (rotated about z). */
    static void cogFront(GrandModel m, Part ref, String key, float x, float y, float zFront, float r, int teeth) {
        Part g = ref.child(key, x, y, zFront);
        m.named.put(key, g);
        // d = 1.5r sets the size of the two crossing plates. For r = .95 and 8 teeth, d is about
        // 1.43 and the teeth step 45° apart.
        float d = r * 1.5f, th = .8f;
        VoteModel.box(m, g, M_BAR, -d / 2, -d * .36f, 0, d, d * .72f, th);
        VoteModel.box(m, g, M_BAR, -d * .36f, -d / 2, 0, d * .72f, d, th - .4f);
        VoteModel.box(m, g, M_DARK, -.3f, -.3f, 0, .6f, .6f, th + .3f);
        for (int i = 0; i < teeth; i++) {
            // Each tooth gets its own child rotated about z, so one box shape placed at r * .62
            // above the center serves every angle. Tooth width is min(.9, .54r), about .51 for r =
            // .95.
            Part t = g.child(key + "T" + i, 0, 0, 0).rot(0, 0, 360f * i / teeth);
            VoteModel.box(m, t, M_BAR, -Math.min(.45f, r * .27f), r * .62f, .2f, Math.min(.9f, r * .54f), r * .5f, th - .4f);
        }
    }

    /* ───── BOMBÉE: leather case with a side drum and crank ───── */

    private static void bombee(GrandModel m) {
        // Does not call tier, so the M_BAR uses in buckle, corners rivets and handle keep the
        // brass set by build.
        Part c = m.crate;
        float hx = m.hx, hz = m.hz, bh = m.bh;

        feet(m, VotePaint.Mat.BRASS);

        // body — leather case with three straps, two brass buckles and an emblem
        m.bodyPanel = VoteModel.box(m, c, VotePaint.Mat.LEATHER_PANEL_LIGHT, -hx, Y0, -hz, 2 * hx, bh - Y0, 2 * hz);
        corners(m, c, VotePaint.Mat.BRASS, hx, 0, hz, Y0, bh, 1.4f, true);
        // xs is shared by the body straps, the buckles at ±4.4, the tier straps and the strap ends
        // on the lid front, keeping them aligned.
        float[] xs = {-4.4f, 0, 4.4f};
        for (float x : xs)
            strap(m, c, VotePaint.Mat.LEATHER, x, .8f, bh - .3f, hz, 1.2f);
        buckle(m, c, 0, -4.4f, bh - .6f, hz + .3f, 1.6f, 1.3f);
        buckle(m, c, 1, 4.4f, bh - .6f, hz + .3f, 1.6f, 1.3f);
        emblem(m, c, VotePaint.Mat.ENGRAVE_BALLOT, 0, (Y0 + bh) / 2 - .1f, hz + .3f, 3.8f, 3.8f);
        // brass mount on the +x side
        VoteModel.box(m, c, VotePaint.Mat.BRASS, hx, 2.0f, -1.2f, .4f, 1.8f, 2.4f);
        // counter drum on the +x side
        Part drum = c.child("drum", hx + 1.0f, 2.9f, 0);
        // The drum and crank are registered as named children, so they can be found by name and
        // moved apart from the body.
        m.named.put("drum", drum);
        VoteModel.box(m, drum, VotePaint.Mat.COUNTER, -.4f, -.4f, -.9f, .8f, .8f, 1.8f);
        // hand crank
        Part crank = c.child("crank", hx + .55f, bh * .55f, -hz + 1.6f);
        m.named.put("crank", crank);
        VoteModel.box(m, crank, VotePaint.Mat.BRASS, -.15f, -.3f, -.3f, .3f, .6f, .6f);   // hub
        VoteModel.box(m, crank, VotePaint.Mat.BRASS, .15f, -.25f, -.25f, .3f, 1.8f, .5f); // arm +y
        VoteModel.box(m, crank, VotePaint.Mat.BRASS_DARK, .45f, 1.2f, -.3f, .5f, .6f, .6f); // handle knob

        // lid: brass leaf topped by three stacked leather tiers, each shallower
        Part l = lid(m);
        // w is the lid's z middle, hz, since the lid runs from 0 to dd.
        float dd = 2 * hz, w = hz;                              // depth, z-center
        VoteModel.box(m, l, VotePaint.Mat.BRASS, -hx - .2f, 0, -.2f, 2 * hx + .4f, 1.0f, dd + .4f);     // brass leaf
        float[] depth = {.96f, .78f, .46f};               // tier depth relative to the lid
        float y = 1.0f;
        for (int i = 0; i < depth.length; i++) {
            // Rounds each tier to the nearest half unit. For dd = 9 the depths come out 8.5, 7 and
            // 4 (17.28, 14.04 and 8.28 rounded, then halved).
            float dp = Math.round(dd * depth[i] * 2) / 2f; // rounded to half units
            VoteModel.cbox(m, l, VotePaint.Mat.LEATHER_TAN, 0, y, w, 2 * hx, 1.0f, dp);
            for (float bx : xs)
                VoteModel.cbox(m, l, VotePaint.Mat.LEATHER, bx, y, w, 1.6f - .4f * i, 1.3f, dp + .6f); // straps over the tier
            y += 1.0f;
        }
        for (float bx : xs)    // strap ends on the front face
            VoteModel.cbox(m, l, VotePaint.Mat.LEATHER, bx, .25f, dd + .35f, 2.0f, .75f, .3f);
        // After three tiers y is 4.0, so the handle sits on the top tier and the height becomes bh
        // + 5.8.
        handle(m, l, y, w, 3.0f);
        m.height = bh + y + 1.8f;
    }

    /* ───── HAUTE: copper case with a warning lamp and a valve ───── */

    private static void haute(GrandModel m) {
        // Another brass variant with no tier call; its buckle and handle use the brass M_BAR.
        Part c = m.crate;
        float hx = m.hx, hz = m.hz, bh = m.bh;

        feet(m, VotePaint.Mat.COPPER);

        m.bodyPanel = VoteModel.box(m, c, VotePaint.Mat.CANVAS_COPPER, -hx, Y0, -hz, 2 * hx, bh - Y0, 2 * hz);
        corners(m, c, VotePaint.Mat.COPPER, hx, 0, hz, Y0, bh, 1.4f, true);
        // by and bw set a leather band wrapped around all four sides. The buckle and emblem are
        // stacked above it using the same values.
        float by = 3.2f, bw = 1.4f;
        VoteModel.box(m, c, VotePaint.Mat.LEATHER, -hx - .3f, by, hz, 2 * hx + .6f, bw, .3f);
        VoteModel.box(m, c, VotePaint.Mat.LEATHER, -hx - .3f, by, -hz - .3f, 2 * hx + .6f, bw, .3f);
        VoteModel.box(m, c, VotePaint.Mat.LEATHER, hx, by, -hz, .3f, bw, 2 * hz);
        VoteModel.box(m, c, VotePaint.Mat.LEATHER, -hx - .3f, by, -hz, .3f, bw, 2 * hz);
        buckle(m, c, 0, 0, by + bw + .2f, hz + .3f, 2.6f, bw + .4f);
        emblem(m, c, VotePaint.Mat.ENGRAVE_CHECK, 0, by + bw + 1.55f, hz, 2.6f, 2.6f);

        Part l = lid(m);
        float dd = 2 * hz;
        VoteModel.box(m, l, VotePaint.Mat.CANVAS_COPPER, -hx - .2f, 0, -.2f, 2 * hx + .4f, 1.6f, dd + .4f);
        for (int r = -1; r <= 1; r += 2) {            // latches below the lid seam
            // The latches hang from the crate, not the lid, just below bh at ±(hx - 2.4). They
            // take keys buckle1 and buckle2, which puts haute's count at 3 in build.
            Part lt = c.child("buckle" + (r < 0 ? 1 : 2), r * (hx - 2.4f), bh - .25f, hz);
            m.named.put("buckle" + (r < 0 ? 1 : 2), lt);
            VoteModel.box(m, lt, VotePaint.Mat.BRASS, -.5f, -1.4f, 0, 1f, 1.6f, .3f);
            VoteModel.box(m, lt, VotePaint.Mat.BRASS_DARK, -.25f, -.4f, .3f, .5f, .7f, .2f);
        }
        handle(m, l, 1.6f, hz, 3.0f);
        // warning lamp: green part starts hidden, red part shown
        VoteModel.cbox(m, l, VotePaint.Mat.BRASS, 0, .3f, dd + .35f, 1.6f, 1.0f, .3f);
        // Both lamps share one origin. The green one is marked hidden and the red one's box starts
        // .05 further forward, and both are registered so they can be looked up by name.
        Part on = l.child("lampOn", 0, .8f, dd + .5f).hidden();
        m.named.put("lampOn", on);
        m.mats.put(m.addD(on, GrandModel.Role.PANEL, "lampG", -.45f, -.4f, 0, .9f, .8f, .4f, 4), VotePaint.Mat.LAMP_GREEN);
        Part off = l.child("lampOff", 0, .8f, dd + .5f);
        m.named.put("lampOff", off);
        m.mats.put(m.addD(off, GrandModel.Role.PANEL, "lampR", -.45f, -.4f, .05f, .9f, .8f, .4f, 4), VotePaint.Mat.LAMP_RED);
        // valve stem and cap on the lid
        VoteModel.cbox(m, l, VotePaint.Mat.COPPER, hx - 1.6f, 1.6f, 1.6f, .7f, .9f, .7f);
        Part valve = l.child("valve", hx - 1.6f, 2.5f, 1.6f);
        m.named.put("valve", valve);
        VoteModel.cbox(m, valve, VotePaint.Mat.BRASS, 0, 0, 0, 1.3f, .4f, 1.3f); // valve cap
        // Records the valve position in body coordinates. z = -hz + 1.6 is lid z 1.6 shifted back
        // by hz, the same shift that maps lid depth 0..dd onto -hz..hz, and y is 2.9 above bh
        // (valve child at 2.5 plus the .4 cap).
        m.nums.put("valvePos", new float[]{hx - 1.6f, bh + 2.9f, -hz + 1.6f});
        m.height = bh + 3.4f;
    }

    /* ───── PLAT: dark leather case with four buckles and a side cog ───── */

    private static void plat(GrandModel m) {
        Part c = m.crate;
        float hx = m.hx, hz = m.hz, bh = m.bh;

        feet(m, VotePaint.Mat.BRASS);

        m.bodyPanel = VoteModel.box(m, c, VotePaint.Mat.LEATHER_PANEL_DARK, -hx, Y0, -hz, 2 * hx, bh - Y0, 2 * hz);
        corners(m, c, VotePaint.Mat.BRASS, hx, 0, hz, Y0, bh, 1.2f, true);
        // Four short straps near the top, each with its own buckle (indices 0 to 3), give the
        // count of 4 in build.
        float[] xs = {-5.4f, -3.0f, 3.0f, 5.4f};                              // four straps
        for (int i = 0; i < 4; i++) {
            strap(m, c, VotePaint.Mat.LEATHER, xs[i], bh - 1.9f, bh - .3f, hz, 1.0f);
            buckle(m, c, i, xs[i], bh - .45f, hz + .3f, 1.3f, 1.0f);
        }
        emblem(m, c, VotePaint.Mat.ENGRAVE_OVAL, 0, (Y0 + bh) / 2 - .3f, hz, 4.6f, 2.5f);
        // brass mount and cog on the +x side
        VoteModel.box(m, c, VotePaint.Mat.BRASS, hx, 1.2f, -1.4f, .35f, 2.8f, 2.8f);
        // The cog comes from VoteModel.cog and is registered under "cog" like the other moving
        // parts.
        Part cog = VoteModel.cog(m, c, "cog", hx + .35f, 2.6f, 0, 1.0f, 6, 1.0f);
        m.named.put("cog", cog);

        Part l = lid(m);
        float dd = 2 * hz;
        VoteModel.box(m, l, VotePaint.Mat.LEATHER_PANEL_DARK, -hx - .2f, 0, -.2f, 2 * hx + .4f, 1.6f, dd + .4f);
        // raised top panel
        VoteModel.box(m, l, VotePaint.Mat.LEATHER_PANEL_DARK, -hx + .8f, 1.6f, .8f, 2 * hx - 1.6f, .7f, dd - 1.6f);
        // With the lid running 0 to 1.6, the cap height clamps to .8 - .25 - .1 = .45 rather than
        // 1.1.
        corners(m, l, VotePaint.Mat.BRASS, hx + .2f, hz, hz + .2f, 0, 1.6f, 1.1f, false);
        for (float x : xs)
            VoteModel.cbox(m, l, VotePaint.Mat.LEATHER, x, .3f, dd + .35f, 1.0f, 1.1f, .3f);
        // twin front dials
        dial(m, l, "needle", -1.1f, .8f, dd + .2f, 1.3f);
        // Registered as needle2 next to needle, the same keys voyage uses for its center and left
        // gauges.
        dial(m, l, "needle2", 1.1f, .8f, dd + .2f, 1.3f);
        handle(m, l, 2.3f, hz, 3.4f);
        m.height = bh + 4.1f;
    }

    /* ───── EXPEDITION: ribbed steel trunk ───── */

    private static void expedition(GrandModel m) {
        // Same level scheme as voyage, though the details differ: rivet rows, a second
        // thermometer, gems, a side cog and a crown.
        int L = m.st.level();
        // Needed because the corner caps below are painted with M_BAR directly, which must be the
        // steel material here.
        tier(true);
        Part c = m.crate;
        float hx = m.hx, hz = m.hz, bh = m.bh;
        feet(m, VotePaint.Mat.BAR_DARK_T);

        // body — casing with two steel ribs
        m.bodyPanel = VoteModel.box(m, c, VotePaint.Mat.CASING_T, -hx, Y0, -hz, 2 * hx, bh - Y0, 2 * hz);
        // Each rib wraps all four faces at a y of 1.0 or bh - 1.4, standing .3 proud of the body.
        for (float r : new float[]{1.0f, bh - 1.4f}) {      // two full-width steel ribs
            VoteModel.box(m, c, VotePaint.Mat.TRIM_T, -hx - .3f, r, hz, 2 * hx + .6f, .9f, .3f);
            VoteModel.box(m, c, VotePaint.Mat.TRIM_T, -hx - .3f, r, -hz - .3f, 2 * hx + .6f, .9f, .3f);
            VoteModel.box(m, c, VotePaint.Mat.TRIM_T, hx, r, -hz, .3f, .9f, 2 * hz);
            VoteModel.box(m, c, VotePaint.Mat.TRIM_T, -hx - .3f, r, -hz, .3f, .9f, 2 * hz);
        }
        corners(m, c, M_BAR, hx + .3f, 0, hz + .3f, Y0, bh, 1.6f + .1f * L, true);
        for (int r = -1; r <= 1; r += 2) {                   // front straps + side loops
            strap(m, c, VotePaint.Mat.STRAP_T, r * 3.2f, 2.1f, bh - 1.6f, hz, 1.3f);
            // Maps r = -1 to buckle0 and r = 1 to buckle1, the keys the level-3 gem loop below
            // looks up.
            buckle(m, c, r < 0 ? 0 : 1, r * 3.2f, bh - 1.7f, hz + .3f, 1.8f, 1.3f);
            // px puts the side loops just outside the +x face or the -x face. The third box forms
            // the bottom bar joining each loop pair.
            float px = r > 0 ? hx : -hx - .6f;
            VoteModel.box(m, c, VotePaint.Mat.STRAP_T, px, bh - 2.6f, -1.6f, .6f, .8f, .6f);
            VoteModel.box(m, c, VotePaint.Mat.STRAP_T, px, bh - 2.6f, 1.0f, .6f, .8f, .6f);
            VoteModel.box(m, c, VotePaint.Mat.STRAP_T, r > 0 ? px + .3f : px, bh - 3.2f, -1.6f, .3f, .6f, 3.2f);
        }
        emblem(m, c, VotePaint.Mat.EMBLEM_T, 0, (Y0 + bh) / 2, hz, 3.4f, 2.6f);
        // ── L1 rivet rows ──
        if (L >= 1) {
            // An empty skip list makes rivetRow keep every position, so the rows run unbroken from
            // -(hx - 2.2) to hx - 2.2 in steps of 1.1.
            float[][] none = {};
            rivetRow(m, c, 1.45f, hz + .3f, hx - 2.2f, 1.1f, none);
            rivetRow(m, c, bh - .95f, hz + .3f, hx - 2.2f, 1.1f, none);
        }
        // ── thermometers ──
        thermometer(m, c, "column", hx - 2.1f, hz);
        if (L >= 2) thermometer(m, c, "column2", -hx + 2.1f, hz);
        // ── L3 gems on the buckles ──
        if (L >= 3) for (int i = 0; i < 2; i++) gemOn(m, m.named.get("buckle" + i), 0, -.7f, .6f, .5f);
        // ── L4 side cog ──
        if (L >= 4) VoteModel.cog(m, c, "clock1", hx + .35f, 1.2f, -1.7f, 1.1f, 8, 1.0f);

        Part l = lid(m);
        float dd = 2 * hz, lw = 2 * hx;
        VoteModel.box(m, l, VotePaint.Mat.CASING_T, -hx - .2f, 0, -.2f, lw + .4f, 2.0f, dd + .4f);
        // frame ribs around the lid top
        VoteModel.box(m, l, VotePaint.Mat.TRIM_T, -hx - .2f, 2.0f, -.2f, lw + .4f, .5f, .7f);
        VoteModel.box(m, l, VotePaint.Mat.TRIM_T, -hx - .2f, 2.0f, dd - .5f, lw + .4f, .5f, .7f);
        VoteModel.box(m, l, VotePaint.Mat.TRIM_T, -hx - .2f, 2.0f, .5f, .7f, .5f, dd - 1.0f);
        VoteModel.box(m, l, VotePaint.Mat.TRIM_T, hx - .5f, 2.0f, .5f, .7f, .5f, dd - 1.0f);
        // straps over the lid and down the front
        for (int r = -1; r <= 1; r += 2) {
            VoteModel.cbox(m, l, VotePaint.Mat.STRAP_T, r * 3.2f, 2.0f, hz, 1.3f, .8f, dd + 1.0f);
            VoteModel.cbox(m, l, VotePaint.Mat.STRAP_T, r * 3.2f, .25f, dd + .35f, 1.3f, 1.75f, .3f);
        }
        // roll on top
        VoteModel.box(m, l, VotePaint.Mat.STRAP2_T, -hx + .5f, 2.25f, hz - .65f, lw - 1.0f, .8f, 1.3f);
        // The crown sits at hz + 2.4 and the handle at hz + 2.2, both set back from the lid middle
        // so they clear the roll at hz - .65 .. hz + .65.
        if (L >= 4) crown(m, l, 2.0f, hz + 2.4f);
        else handle(m, l, 2.0f, hz + 2.2f, 2.6f);
        // ── L3 corner spikes ──
        if (L >= 3) for (int i = 0; i < 4; i++) {
            // Spikes sit .15 inside the lid edges, on the frame ribs, at y 2.5 where the ribs end.
            float sx = (i & 1) == 0 ? hx - .15f : -hx + .15f;
            float sz = (i & 2) == 0 ? dd - .15f : .15f;
            spike(m, l, sx, 2.5f, sz, .6f);
        }
        // hanging tag
        Part tag = l.child("tag", 5.0f, 1.1f, dd + .75f);
        m.named.put("tag", tag);
        VoteModel.box(m, tag, VotePaint.Mat.DARK, -.1f, -.9f, -.1f, .2f, .9f, .2f);
        m.mats.put(m.addD(tag, GrandModel.Role.PANEL, "tagCard", -.8f, -2.5f, -.05f, 1.6f, 1.6f, .1f, 4), VotePaint.Mat.TAG);

        // The extra 1.6 at level 4 covers the crown's height above the roll.
        m.height = bh + 5.0f + (L >= 4 ? 1.6f : 0f);
        leakStrips(m);
    }

    /** Hidden thin strips around the body just below the lid line, stored as {@code m.leak}. */
    static void leakStrips(GrandModel m) {
        // Creates a hidden child registered as m.leak, so the strips stay invisible until
        // something shows that part.
        Part lk = m.crate.child("leak", 0, 0, 0).hidden();
        m.leak = lk;
        // y = bh - .3 puts the .25-high strips just below the top of the body. Each strip sits .05
        // outside its face, and the front and back strips run .15 past each side so the corners
        // close.
        float hx = m.hx, hz = m.hz, y = m.bh - .3f, h = .25f;
        VoteModel.box(m, lk, VotePaint.Mat.LEAK, -hx - .15f, y, hz + .05f, 2 * hx + .3f, h, .1f);   // front
        VoteModel.box(m, lk, VotePaint.Mat.LEAK, -hx - .15f, y, -hz - .15f, 2 * hx + .3f, h, .1f);  // back
        VoteModel.box(m, lk, VotePaint.Mat.LEAK, hx + .05f, y, -hz, .1f, h, 2 * hz);                // right
        VoteModel.box(m, lk, VotePaint.Mat.LEAK, -hx - .15f, y, -hz, .1f, h, 2 * hz);               // left
    }

    /** Glass gauge on the front face with a named column part. */
    static void thermometer(GrandModel m, Part c, String key, float tx, float hz) {
        // Two brackets at y 2.1 and 4.4 hold a 1.9-high glass running from 2.5 to 4.4, with the
        // column inside it.
        VoteModel.cbox(m, c, M_BAR, tx, 2.1f, hz + .3f, .9f, .4f, .6f);        // bracket
        VoteModel.cbox(m, c, VotePaint.Mat.GLASS_T, tx, 2.5f, hz + .25f, .6f, 1.9f, .5f);
        VoteModel.cbox(m, c, M_BAR, tx, 4.4f, hz + .3f, .9f, .4f, .6f);        // bracket
        // The column is a named child with a 1-unit-high box starting at its origin, at the foot
        // of the glass.
        Part col = c.child(key, tx, 2.5f, hz + .5f);
        m.named.put(key, col);
        VoteModel.box(m, col, VotePaint.Mat.COLUMN_T, -.15f, 0, 0, .3f, 1f, .15f);
    }
}
