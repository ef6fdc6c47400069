package com.solvinix.client.companion.crate;

import com.solvinix.client.companion.crate.GrandModel.Role;

/**
 * Shaped ornaments added to a {@link GrandModel} per chest shape, parented to its lid or crate parts.
 * Builders that rise above the crate grow {@link GrandModel#height}.
 */
final class GrandOrnaments {

    private GrandOrnaments() { }

    /** Adds the ornaments for the model's shape. */
    static void add(GrandModel m) {
        // Shapes without a case, and the default, get no ornaments.
        switch (m.sh) {
            case ROYAL       -> { spikes(m, 6.5F, Role.TRIM); crest(m, 6.5F); wings(m, 4, 7.5F, 25F, 12F, 0.85F); }
            case ARCANE      -> {
                // Obelisks rise 8 above the crate body, then 2 more for the tip and top.
                obelisks(m, m.bh + 8F);
                // floating eye gem above the lid
                com.solvinix.client.companion.model.Part g = m.lid.child("eye", 0F, 8.8F, 0F).rot(45F, 0F, 45F);
                m.addD(g, Role.GEM, "eyeGem", -1.5F, -1.5F, -1.5F, 3F, 3F, 3F, 4);
                m.height += 3F;
            }
            case CELESTE     -> { wings(m, 5, 10F, 18F, 24F, 0.95F); halo(m); }
            case GOLD_DOME    -> handles(m);
            case  FORTRESS   -> { spikes(m, 6.5F, Role.CRYSTAL); crest(m, 6.5F); }
            case RELIQUARY   -> {
                wings(m, 3, 5.5F, 60F, -4F, 0.82F);
                // crystal finials on the crate's top corners
                for (int i = 0; i < 4; i++) {
                    // Bit 0 of i picks the x side and bit 1 the z side, so each of the four
                    // corners is used once, inset by half of f.
                    float x = (i & 1) == 0 ? m.hx - m.f / 2F : (-m.hx + m.f / 2F);
                    float z = (i & 2) == 0 ? m.hz - m.f / 2F : (-m.hz + m.f / 2F);
                    m.add(m.crate, Role.CRYSTAL, "finial" + i, x - 0.5F, m.bh, z - 0.5F, 1F, 2F, 1F);
                }
            }
            case CRYSTAL     -> {
                // side clusters at staggered corners, rooting from BOTH the lid and the crate so the crown and
                // roots read as one growth; the stagger breaks perfect 90-degree symmetry
                for (int i = 0; i < 4; i++) {
                    float x = (i & 1) == 0 ? m.hx - 1F : -m.hx + 1F;
                    // Lid parts use z from 0 to 2 * hz while crate parts are centered on 0 (from
                    // -hz to hz); spikes, crest and crown use the same split.
                    float z = (i & 2) == 0 ? 2F * m.hz - 1F : 1F;
                    cluster(m, m.lid, "cl" + i, x, 4F, z, (i & 1) == 0 ? -1F : 1F, 1.1F);
                }
                for (int i = 0; i < 4; i++) {
                    float x = (i & 1) == 0 ? m.hx : -m.hx;
                    float z = (i & 2) == 0 ? m.hz : -m.hz;
                    cluster(m, m.crate, "bcl" + i, x, 0F, z, (i & 1) == 0 ? -1F : 1F, 0.9F);
                }
                // crown: three tilted shards, each a body plus a smaller tip
                float[] hs = { 3F, 5F, 3F };
                for (int k = 0; k < 3; k++) {
                    // Shards sit at x -2.2, 0 and 2.2 at the lid's mid-depth, tilted 16, 0 and -16
                    // degrees; the middle one is tallest.
                    com.solvinix.client.companion.model.Part c = m.lid.child("crown" + k, (k - 1) * 2.2F, 7F, m.hz)
                            .rot(0F, 0F, (1 - k) * 16F);
                    m.add(c, Role.CRYSTAL, "cry" + k, -0.8F, 0F, -0.8F, 1.6F, hs[k], 1.6F);
                    m.add(c, Role.CRYSTAL, "cryTip" + k, -0.4F, hs[k], -0.4F, 0.8F, 1F, 0.8F);
                }
                m.height += 4F;
            }
            case SAFE      -> {
                // a tilted handle bar with a knob on the front face
                com.solvinix.client.companion.model.Part h = m.crate.child("handle", m.hx - 2.25F, m.bh * 0.62F, m.hz)
                        .rot(0F, 0F, -30F);
                // The handle pivots on the front face at 62% of body height and is tilted 30
                // degrees.
                m.add(h, Role.TRIM, "handleBar", -0.4F, -2.5F, 0.25F, 0.8F, 2.5F, 0.75F);
                m.add(h, Role.TRIM, "handleKnob", -0.6F, -3.2F, 0.15F, 1.2F, 1F, 1F);
            }
            default          -> { }
        }
    }

    // --- four three-tier spikes on the lid corners ---
    static void spikes(GrandModel m, float y0, Role r) {
        float d = 2F * m.hz, f = m.f;
        for (int i = 0; i < 4; i++) {
            float x = (i & 1) == 0 ? m.hx - f / 2F : (-m.hx + f / 2F);
            float z = (i & 2) == 0 ? d - f / 2F : f / 2F;
            float y = y0 + 1F;
            // Tiers narrow from 1.5 to 1 to 0.5 and stack 4.25 high from y0 + 1; only the bottom
            // tier is TRIM.
            float[] w = { 1.5F, 1F, 0.5F }, h = { 1.25F, 1.5F, 1.5F };
            for (int k = 0; k < 3; k++) {
                m.add(m.lid, k == 0 ? Role.TRIM : r, "spike" + i + k,
                        x - w[k] / 2F, y, z - w[k] / 2F, w[k], h[k], w[k]);
                y += h[k];
            }
        }
        // A fixed 3 is added whatever y0 is.
        m.height += 3F;
    }

    // --- jewel crest: a stepped trim base with a tilted gem on the lid ---
    static void crest(GrandModel m, float y) {
        float zc = m.hz;
        m.add(m.lid, Role.TRIM, "crestBase", -2.5F, y, zc - 1F, 5F, 1F, 2F);
        m.add(m.lid, Role.TRIM, "crestMid", -1.5F, y + 1F, zc - 0.75F, 3F, 1.5F, 1.5F);
        // Rotating 45 degrees about z turns the square gem into a diamond.
        com.solvinix.client.companion.model.Part g = m.lid.child("crestGem", 0F, y + 3.4F, zc).rot(0F, 0F, 45F);
        m.addD(g, Role.GEM, "crestStone", -1F, -1F, -0.6F, 2F, 2F, 1.2F, 4);
    }

    // --- pinions: fans of angled feathers pivoted on the crate's sides ---
    static void wings(GrandModel m, int n, float len, float sweep, float lift, float yk) {
        // Pivot height is a fraction of the body height: bh 10 with yk 0.85 gives 8.5.
        float y = m.bh * yk;
        // left pinion extends +X, right pinion -X; each is a fan of angled feathers off a pivot node
        m.wingL = m.crate.child("wingL", m.hx + 0.25F, y, -0.5F).rot(0F, sweep, lift);
        m.wingR = m.crate.child("wingR", -m.hx - 0.25F, y, -0.5F).rot(0F, -sweep, -lift);
        for (int k = 0; k < n; k++) {
            // Each feather is 13% shorter than the one before: len 10 at k = 4 gives 4.8. n must
            // stay at 7 or below, or the length goes negative.
            float l = len * (1F - 0.13F * k);
            float a = -k * 11F;                                   // each feather fans down/back
            com.solvinix.client.companion.model.Part fl = m.wingL.child("fL" + k, 0.4F, -k * 0.55F, 0F).rot(0F, 0F, a);
            m.add(fl, Role.FEATHER, "featherL" + k, 0F, -0.65F, -0.5F, l, 1.3F, 1F);
            com.solvinix.client.companion.model.Part fr = m.wingR.child("fR" + k, -0.4F, -k * 0.55F, 0F).rot(0F, 0F, -a);
            // The right feather's box runs from -l to 0 so it extends toward -X.
            m.add(fr, Role.FEATHER, "featherR" + k, -l, -0.65F, -0.5F, l, 1.3F, 1F);
        }
        // a stout root so the pinion reads attached to the crate, not floating
        float rh = n * 0.55F + 2F;
        m.add(m.wingL, Role.TRIM, "wingRootL", -0.25F, -rh + 1F, -0.75F, 1.5F, rh, 1.5F);
        m.add(m.wingR, Role.TRIM, "wingRootR", -1.25F, -rh + 1F, -0.75F, 1.5F, rh, 1.5F);
    }

    /** A crossed pair of tilted crystal points sharing one anchor, scaled by k. */
    static void cluster(GrandModel m, com.solvinix.client.companion.model.Part p, String n,
                                float x, float y, float z, float side, float k) {
        com.solvinix.client.companion.model.Part a = p.child(n + "a", x, y, z).rot(10F, 0F, side * 22F);
        m.add(a, Role.CRYSTAL, n + "A", -0.6F * k, 0F, -0.6F * k, 1.2F * k, 3.2F * k, 1.2F * k);
        com.solvinix.client.companion.model.Part b = p.child(n + "b", x, y, z).rot(-18F, 0F, -side * 8F);
        m.add(b, Role.CRYSTAL, n + "B", -0.5F * k, 0F, -0.5F * k, 1.0F * k, 2.2F * k, 1.0F * k);
    }

    // --- gold dome: two carry-handles on the side walls ---
    private static void handles(GrandModel m) {
        for (int s = -1; s <= 1; s += 2) {
            // The 0.5-thick bar starts at hx on the right and at -hx - 0.5 on the left, so on both
            // sides it sits outside the wall.
            float x = s > 0 ? m.hx : -m.hx - 0.5F;
            m.add(m.crate, Role.TRIM, "handleBar" + s, x, m.bh - 2.5F, -1.5F, 0.5F, 0.5F, 3F);
            m.add(m.crate, Role.TRIM, "handlePostA" + s, x, m.bh - 2F, -1.5F, 0.5F, 1F, 0.5F);
            m.add(m.crate, Role.TRIM, "handlePostB" + s, x, m.bh - 2F, 1F, 0.5F, 1F, 0.5F);
        }
    }

    // --- four corner obelisks with trim and gem tips ---
    private static void obelisks(GrandModel m, float h) {
        for (int i = 0; i < 4; i++) {
            // The -side start is -(hx + 0.6) - 1.5, mirroring the +side so each obelisk keeps a
            // 0.6 gap from the wall.
            float x = (i & 1) == 0 ? m.hx + 0.6F : -m.hx - 2.1F;
            float z = (i & 2) == 0 ? m.hz + 0.6F : -m.hz - 2.1F;
            m.add(m.crate, Role.STONE, "obelisk" + i, x, 0F, z, 1.5F, h, 1.5F);
            m.add(m.crate, Role.TRIM, "obTip" + i, x + 0.25F, h, z + 0.25F, 1F, 1F, 1F);
            m.add(m.crate, Role.GEM, "obTop" + i, x + 0.5F, h + 1F, z + 0.5F, 0.5F, 1F, 0.5F);
        }
    }

    // --- halo: an arc of trim segments behind the crate ---
    private static void halo(GrandModel m) {
        // The y stretch puts the top of the arc 6 * 1.35 = 8.1 above bh.
        float r = 6F, cy = m.bh;
        com.solvinix.client.companion.model.Part h = m.crate.child("halo", 0F, cy, -m.hz - 0.25F);
        // k runs from 0 to 12 inclusive: 13 segments 15 degrees apart, with both ends on the
        // horizontal.
        for (int k = 0; k <= 12; k++) {
            float a = (float) Math.PI * k / 12F;                  // half-circle arc over the top
            float x = (float) Math.cos(a) * r, y = (float) Math.sin(a) * r * 1.35F;
            com.solvinix.client.companion.model.Part seg = h.child("haloSeg" + k, x, y, 0F)
                    .rot(0F, 0F, (float) Math.toDegrees(a) + 90F);
            m.add(seg, Role.TRIM, "haloC" + k, -1.25F, -0.6F, -0.5F, 2.5F, 1.2F, 1F);
        }
        m.height += 5F;
    }
}
