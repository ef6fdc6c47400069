package com.solvinix.client.companion.crate;

import com.solvinix.client.companion.model.Cube;
import com.solvinix.client.companion.model.Face;
import com.solvinix.client.companion.paint.Col;
import com.solvinix.client.companion.paint.Painter;
import com.solvinix.client.companion.paint.Texel;

/**
 * Paints the textures of the big crates: panels, metal, stone, gems,
 * the emblem plate and the summon light. Vote crates are handed to
 * {@link VotePaint}.
 */
final class GrandPaint {

    static final int FRAMES = 6;

    private GrandPaint() { }

    static void paint(Painter p, GrandModel m, GrandStyle s, int frame) {
        // Create styles are handed off whole, including the frame, so none of the glint logic
        // below applies to them.
        if (s.isCreate()) { VotePaint.paint(p, m, s, frame); return; }
        // Frame 0 or below parks the sweep at -9, which glint() treats as off. Other frames move
        // the band evenly: frame 1 gives about -0.083 and frame 6 gives about 1.083, so the band
        // starts and ends just off the crate.
        float sweep = frame <= 0 ? -9f : -0.2f + 1.4f * (frame - 0.5f) / FRAMES;
        new Job(p, m, s, sweep).run();
    }

    private static final class Job {
        final Painter p; final GrandModel m; final GrandStyle s;
        final float sweep; final GrandStyle.Shape d;

        Job(Painter p, GrandModel m, GrandStyle s, float sweep) {
            this.p = p; this.m = m; this.s = s; this.sweep = sweep;
            d = s.shape;
        }

        void run() {
            for (Cube c : m.model.cubes()) {
                // Shared cubes are skipped and get no paint from this pass.
                if (c.shared()) continue;
                // Roles that toonFill() does not handle (stone, beam, feather) return false and
                // fall through to the base switch below.
                if (s.isToon() && toonFill(c)) continue;
                switch (m.role(c)) {
                    case PANEL -> p.fill(c, this::panel);
                    case METAL -> p.fill(c, t -> glint(t, metalPart(t, s.metal)));
                    case TRIM -> p.fill(c, t -> glint(t, metalPart(t, s.trim)));
                    case GEM -> p.fill(c, this::gem);
                    case CRYSTAL -> p.fill(c, this::crystal);
                    case STONE -> p.fill(c, this::stone);
                    case PLATE -> p.fill(c, this::plate);
                    case BEAM -> p.fill(c, this::beam);
                    case FEATHER -> p.fill(c, this::feather);
                    case PEDESTAL -> p.fill(c, this::pedestal);
                    default -> { }
                }
            }
        }

        // ---- toon pass: the crate reads as a toy block ----------------

        /** Paints the cube in the cartoon style (outlined, glossy).
         *  Returns false where the base pass should paint as normal. */
        boolean toonFill(Cube c) {
            switch (m.role(c)) {
                case PANEL -> p.fill(c, this::toonPanel);
                case METAL -> p.fill(c, t -> glint(t, toonMetal(t, s.metal)));
                case TRIM -> p.fill(c, t -> glint(t, toonMetal(t, s.trim)));
                // s.glow is a single int, so this picks the tint-ring outline overload, not the
                // ramp-based one.
                case GEM -> p.fill(c, t -> outline(t, gem(t), s.glow));
                case CRYSTAL -> p.fill(c, t -> outline(t, crystal(t), s.stone[1]));
                case PLATE -> p.fill(c, this::toonPlate);
                case PEDESTAL -> p.fill(c, this::toonPedestal);
                // Returning false, not painting, is what lets the base pass handle these roles.
                default -> { return false; }
            }
            return true;
        }

        int toonPedestal(Texel t) {
            int[] r = s.panel;
            if (t.face == Face.TOP)
                return t.edge < 0.5f ? s.trim[3]
                        : (Math.floorMod(t.i / 4 + t.j / 4, 2) == 0 ? r[1] : Col.mix(r[1], r[0], 0.4f));
            if (t.face == Face.BOTTOM) return r[0];
            int h = t.cube.texH(t.face);
            if (t.j == 0) return s.trim[3];
            if (t.j == 1) { t.glow = Col.mix(s.glow, 0xFFFFFF, 0.3f);
                t.glowA = 0.95f; return Col.mix(s.glow, 0xFFFFFF, 0.45f); }
            if (t.j == h - 1) return r[0];
            return gloss(t, r[1], 0.6f);
        }

        /** Cartoon value scale per face: the top is lifted, the bottom is
         *  darkest, the front keeps its authored value. */
        int faceShade(Texel t, int[] r) {
            return switch (t.face) {
                case TOP -> Col.mix(r[2], r[3], 0.55f);
                case BOTTOM -> r[0];
                case FRONT -> r[2];
                case LEFT -> Col.mix(r[1], r[2], 0.55f);
                default -> r[1];
            };
        }

        /**
         * Edge work painted into the texture: a dark outline along the
         * corners and bottom, a lighter lift along the top.
         */
        int outline(Texel t, int c, int[] r) {
            int w = t.cube.texW(t.face), h = t.cube.texH(t.face);
            if (t.face == Face.BOTTOM) return r[0];
            if (t.face == Face.TOP) {
                if (t.i == 0 || t.j == h - 1) return Col.mix(c, 0xFFFFFF, 0.25f);
                if (t.i == w - 1 || t.j == 0) return Col.mix(c, r[0], 0.3f);
                return c;
            }
            if (t.j == 0) return Col.mix(c, r[3], 0.55f);
            if (t.j == h - 1) return Col.mix(r[0], 0x0A0812, 0.45f);
            if ((t.i == 0 || t.i == w - 1) && w > 2) return Col.mix(c, r[0], 0.3f);
            return c;
        }

        /** Crisp cartoon edge ring tinted from a single colour. */
        int outline(Texel t, int c, int tint) {
            if (t.edge < 0.13f) return Col.mix(Col.shade(tint, 0.3f), 0x0A0812, 0.5f);
            return c;
        }

        /**
         * The gloss band: a sparse sheen on the top face and a lighter
         * band across the upper part of the front and left faces.
         */
        int gloss(Texel t, int c, float k) {
            if (t.face == Face.TOP) {
                int w = t.cube.texW(t.face);
                return (w > 5 && Math.floorMod(t.i + t.j, 11) < 2)
                        ? Col.mix(c, 0xFFFFFF, 0.35f * k) : c;
            }
            if (t.face != Face.FRONT
                    && t.face != Face.LEFT) return c;
            float dn = t.down();              // 0 at the top edge
            float ac = t.across();
            // sheen runs along the top curve…
            if (dn < 0.28f && ac > 0.06f && ac < 0.5f)
                return Col.mix(c, 0xFFFFFF, 0.42f * k);
            // …and the first couple of pixels catch the top corners' light.
            if (t.cube.texW(t.face) >= 4 && t.cube.texH(t.face) >= 4
                    && t.i <= 1 && t.j <= 1)
                return Col.mix(c, 0xFFFFFF, 0.75f * k);
            return c;
        }

        // ---- toon panels ----------------------------------------------

        int toonPanel(Texel t) {
            Cube c = t.cube;
            if (c == m.bodyPanel && t.face == Face.TOP) return interior(t);
            int[] r = s.panel;
            int col = faceShade(t, r);
            // Surface pattern by model shape.
            switch (m.sh) {
                case TOON_CHUNKY -> {               // planks
                    int line = (t.face == Face.TOP) ? t.i : t.j;
                    if (Math.floorMod(line, 3) == 2) col = Col.mix(col, r[0], 0.45f);
                    else if (ChestPaint.rnd(t.u * 31 + (line / 3) * 977) > 0.9f)
                        col = Col.mix(col, r[1], 0.4f);  // nail heads
                }
                case TOON_PUFFY -> {               // sewn pile: quilting…
                    if (s.level() >= 2) {          // …with studs at the crossings
                        // A texel is a stud only where i + j and i - j are both multiples of 6,
                        // for example (0,0), (3,3) and (6,0).
                        int a = Math.floorMod(t.i + t.j, 6), b = Math.floorMod(t.i - t.j, 6);
                        // This early return skips the category accents, the gloss and the outline
                        // for stud texels.
                        if (a == 0 && b == 0) { t.glow = s.trim[3]; t.glowA = 0.3f;
                            return s.trim[3]; }
                        else if (a == 0 || b == 0) col = Col.mix(col, r[0], 0.4f);
                    } else if (t.side() && t.edge > 0.5f && t.edge < 0.8f)
                        col = s.trim[2];            // a single welt line
                }
                default -> {                       // shade toward the top
                    if (t.side()) col = Col.mix(col, r[3], 0.35f * (1f - t.down()));
                }
            }
            // Category accents.
            switch (s.category) {
                case DIAMANT -> {                 // jewel lattice
                    int a = Math.floorMod(t.i + t.j, 6), b = Math.floorMod(t.i - t.j, 6);
                    if (a == 0 || b == 0) { col = Col.mix(col, 0xFFFFFF, 0.35f);
                        t.glow = s.glow; t.glowA = 0.25f; }
                }
                case PRESTIGE -> {    // a scatter of sparkles
                    if (ChestPaint.rnd(t.u * 7919 + t.v * 104729) > 0.985f) {
                        // A sparkle returns at once, so it can land on the outline ring that gloss
                        // and outline would otherwise paint.
                        t.glow = 0xFFFFFF; t.glowA = 0.9f; return 0xFFF4FF;
                    }
                }
                default -> { }
            }
            col = gloss(t, col, s.level() >= 2 ? 1f : 0.7f);
            return outline(t, col, r);       // outline CLOSES the volume
        }

        /** Metal the toon way: shaded ramp plus the gloss band and the
         *  same crisp edge line as the panels. */
        int toonMetal(Texel t, int[] r) {
            int col = gloss(t, faceShade(t, r), 1.1f);
            // This is an identity check: only the trim array itself gets the glow, not a ramp with
            // equal values. At level 2, glowA is 0.16.
            if (s.level() >= 2 && r == s.trim) { t.glow = r[3];
                t.glowA = 0.08f + 0.04f * s.level(); }
            return outline(t, col, r);
        }

        /** The roundel in toon: the emblem laid on an outlined dark
         *  ground instead of the flat plate. */
        int toonPlate(Texel t) {
            if (t.face == Face.FRONT && t.cube.name.startsWith("plate")) {
                float dx = t.x, dy = t.y - m.plateCY;
                float rr = (float) Math.sqrt(dx * dx + dy * dy), R = m.plateR;
                if (t.edge < 0.13f) return Col.mix(s.trim[0], 0x0A0812, 0.5f);
                if (rr > R - 0.6f) return glint(t, gloss(t,
                        s.trim[rr > R - 0.3f ? 1 : 3], 1f));
                // Fits the emblem's 6-unit-wide grid inside the disc, less 0.6 of margin on each
                // side. With R = 4, sc = (8 - 1.2) / 6 ≈ 1.13 world units per grid unit.
                float sc = (2f * R - 1.2f) / 6f;
                // The grid is centred at (3, 2.75), and y is negated because dy grows upward while
                // grid rows grow downward.
                float ex = dx / sc + 3f, ey = -dy / sc + 2.75f;
                int code = symbolAt(ex, ey);
                // Empty ground: a dark outline hugs the emblem, the rest
                // glows faintly toward the centre.
                if (code == 0) {
                    // Probe distances of 0.25 and 0.5 world units, converted to grid units, make
                    // the dark outline two steps thick around the emblem.
                    float o1 = 0.25f / sc;
                    float o2 = 0.5f / sc;
                    for (float o : new float[] { o1, o2 })
                        if (symbolAt(ex - o, ey) != 0 || symbolAt(ex + o, ey) != 0
                                || symbolAt(ex, ey - o) != 0 || symbolAt(ex, ey + o) != 0)
                            return 0x140C18;
                    int field = Col.mix(s.panel[0], 0x0A0820, 0.35f);
                    // k is 1 at the centre and falls toward 0 at the rim. Texels reaching here
                    // have rr <= R - 0.6, so k stays above zero.
                    float k = 1f - rr / R;
                    t.glow = s.glow;
                    t.glowA = 0.12f * k;
                    return Col.mix(field, s.panel[1], 0.5f * k);
                }
                int col = enamel(t, code);
                // Math.max leaves a stronger glow from enamel() or an earlier pass in place.
                t.glowA = Math.max(t.glowA, 0.55f); // the charge reads as BRIGHT
                // Rim light as paint: the enamel lifts on the upper-left
                // side of the disc.
                if (dy > R * 0.25f && dx < 0 && code != 4)
                    col = Col.mix(col, 0xFFFFFF, 0.35f);
                return glint(t, col);
            }
            return glint(t, toonMetal(t, s.trim));
        }

        // ---- vertical panels ----------------------------------------

        int panel(Texel t) {
            Cube c = t.cube;
            // The open body faces UP: lit interior.
            if (c == m.bodyPanel && t.face == Face.TOP) return interior(t);
            int[] pn = s.panel;
            if (t.face == Face.BOTTOM) return Col.shade(pn[0], 0.8f);
            // World-locked coordinates so courses line up around the body.
            boolean top = t.face == Face.TOP;
            boolean fb = t.face == Face.FRONT || t.face == Face.BACK;
            // World coordinates are doubled into half-unit rows and columns, so neighbouring faces
            // share one course grid. Sides count rows down from y = 40, and the top counts along
            // z.
            int ry = top ? (int) Math.floor((t.z + 20) * 2) : (int) Math.floor((40 - t.y) * 2);
            // The top and the front/back faces run along x, and the left/right faces run along z,
            // so courses meet at the corners.
            int cx = (int) Math.floor(((top || fb ? t.x : t.z) + 20) * 2);
            // The salt changes per face and between lid and body, so their random brick offsets
            // and tones differ.
            int salt = t.face.ordinal() * 7 + (m.inLid(c) ? 3 : 0);
            int col = switch (d) {
                case PLANKS, WOOD_FRAME -> bricks(ry, cx, salt, true);
                case BARREL -> top ? bricks(ry, cx, salt, true)
                        : bricks(cx, (int) Math.floor((40 - t.y) * 2), salt, true); // staves run world-up
                case SAFE -> plates(t, ry, cx, true);
                case IRON_DOME -> plates(t, ry, cx, false);
                case CRYSTAL -> ice(t, ry, cx, salt);
                case RELIQUARY -> facets(t, ry, cx);
                case GOLD_DOME -> velvet(t, ry, cx);
                case GOLD_TEMPLE -> lacquer(t, pn);
                case ARCANE -> runeBlocks(t, ry, cx, salt);
                case CELESTE -> marble(t, pn);
                default -> bricks(ry, cx, salt, s.planks);
            };
            // darken the edge band on the sides, except on the glassy shapes
            if (!top && t.edge < 0.5f && d != GrandStyle.Shape.CRYSTAL && d != GrandStyle.Shape.RELIQUARY) col = Col.mix(col, pn[0], 0.35f);
            return col;
        }

        /** Masonry / parquet / stave courses, laid in world space. */
        int bricks(int ry, int cx, int salt, boolean planks) {
            int[] pn = s.panel;
            // Each course is three rows tall, and its third row is mortar.
            int jr = Math.floorMod(ry, 3), row = Math.floorDiv(ry, 3);
            if (jr == 2) return pn[0];                       // mortar line
            // If rnd() returns values in [0,1), plank lengths are 11 to 17 columns and stone
            // lengths are 6 to 8.
            int len = planks ? 11 + (int) (rnd(row * 31 + salt) * 7)
                    : 6 + (int) (rnd(row * 17 + salt) * 3);   // stone / wide staves
            // A per-row offset staggers the vertical joints from one course to the next.
            int off = (int) (rnd(row * 53 + salt * 11 + 5) * len);
            int b = Math.floorDiv(cx + off, len), in = Math.floorMod(cx + off, len);
            if (in == 0) return pn[0];                       // vertical joint
            float h = rnd(row * 131 + b * 17 + salt * 3);    // stave identity
            int c = h < 0.5f ? pn[1] : h < 0.86f ? pn[2] : Col.mix(pn[1], pn[0], 0.35f);
            // grain: streaks of light; a knot now and then
            float h2 = rnd(row * 71 + b * 29 + salt * 5 + 1);
            if (jr == 0 && h2 > 0.45f) {
                // Math.max guards the modulo against lengths of 4 or less. Example: h2 = 0.7 and
                // len = 12 give a streak starting at a = 8 with width 3.
                int a = 1 + (int) (h2 * 10) % Math.max(1, len - 4), w = 2 + (int) (h2 * 37) % 3;
                if (in >= a && in < a + w) c = pn[3];
            }
            // Knots appear only on plank middle rows.
            if (planks && jr == 1 && rnd(cx * 13 + row * 7 + salt) > 0.86f) c = Col.mix(c, pn[0], 0.4f);
            return c;
        }

        /** Frost tiles with a hairline of ice-light in each join. */
        int ice(Texel t, int ry, int cx, int salt) {
            int[] pn = s.panel;
            // Tiles are 7 columns by 5 rows, and odd rows shift by 3 to stagger.
            int tw = 7, th = 5, row = Math.floorDiv(ry, th), off = (row & 1) * 3;
            int in = Math.floorMod(cx + off, tw), jr = Math.floorMod(ry, th);
            int tile = Math.floorDiv(cx + off, tw) * 31 + row * 17;
            if (in == 0 || jr == 0) return Col.mix(pn[2], 0xFFFFFF, 0.45f);
            float h = rnd(tile + salt);
            int c = h < 0.4f ? pn[1] : h < 0.8f ? pn[2] : Col.mix(pn[2], pn[3], 0.5f);
            int diag = Math.floorMod(in + jr + tile, 9);     // shard reads
            if (diag == 0 || (diag == 1 && h > 0.5f)) c = Col.mix(c, pn[3], 0.65f);
            // Shades the last row and the last column so each tile reads raised against the light
            // join.
            if (jr == th - 1 || in == tw - 1) c = Col.mix(c, pn[0], 0.35f);
            t.glow = s.glow; t.glowA = 0.1f + 0.12f * h;
            return c;
        }

        /** Quilted cloth: diamond checks with piping seams and tassel
         *  knots at the crossings. */
        int velvet(Texel t, int ry, int cx) {
            int[] pn = s.panel;
            // The two diagonal families repeat every 8 texels. The check below picks alternating
            // diamonds wherever a and b fall on the same side of 4.
            int a = Math.floorMod(cx + ry, 8), b = Math.floorMod(cx - ry, 8);
            if (a == 0 && b == 0) return s.trim[3];  // tufted knot — ochre, not glow
            if (a == 0 || b == 0) return pn[0];                         // piping
            int c = ((a < 4) == (b < 4)) ? pn[2] : pn[1];               // cloth + shadowed pile
            if (a == 1 || b == 1) c = Col.mix(c, pn[3], 0.45f);         // diamond sheen edge
            return c;
        }

        /** Reinforced plates: riveted seams + a warning-stencil lid band
         *  on the Safe. */
        int plates(Texel t, int ry, int cx, boolean safe) {
            int[] pl = safe ? s.metal : s.panel;
            // The stencil band covers 68% to 86% of m.bh on side faces, with accent colours
            // alternating by row.
            if (safe && t.side() && t.y > m.bh * 0.68f && t.y < m.bh * 0.86f)
                return t.j % 2 == 0 ? s.kind.accent[2] : s.kind.accent[1];
            // Tiles are 9 by 7. The rivets sit at the four inner corners: columns 1 and 8, rows 1
            // and 6.
            int tw = 9, th = 7;
            int in = Math.floorMod(cx, tw), jr = Math.floorMod(ry, th);
            if (in == 0 || jr == 0) return pl[0];
            if ((in == 1 || in == tw - 1) && (jr == 1 || jr == th - 1))
                return Col.mix(pl[3], 0xFFFFFF, 0.3f);                  // corner rivets
            int c = jr == 1 ? pl[3] : jr == th - 1 ? pl[1] : pl[2];    // plate tapers
            if (in == tw - 1) c = Col.mix(c, pl[0], 0.3f);
            return c;
        }

        /** Reliquary: faceted glass diamonds with gold lead between. */
        int facets(Texel t, int ry, int cx) {
            int[] pn = s.panel;
            int a = Math.floorMod(cx + ry, 8), b = Math.floorMod(cx - ry, 8);
            t.glow = s.glow; t.glowA = 0.12f;
            if (a == 0 || b == 0) {
                // Lead came holds the shards; the gold joint CATCHES.
                t.glowA = 0.35f; return Col.mix(pn[3], 0xFFFFFF, 0.55f);
            }
            int c = ((a < 4) == (b < 4)) ? pn[2] : pn[1];
            // Lights one side of each diamond only, giving the facet a direction.
            if (a == 1 || b == 7) c = Col.mix(c, pn[3], 0.5f);          // facet ridge light
            return c;
        }

        /** The Temple's body: a lacquered ramp with a gilt groove course
         *  and linenfold marks on the sides. */
        int lacquer(Texel t, int[] pn) {
            if (t.side() && t.edge > 0.5f && t.edge < 1.0f)
                return t.j % 2 == 0 ? s.trim[2] : s.trim[3];   // groove & arris
            if (t.side() && t.edge > 1.5f && t.edge < 1.75f
                    && Math.floorMod(t.i + t.j, 3) == 0)
                return s.trim[1];                             // linenfold shadow
            // Lacquered body, top flushes lighter than sill.
            float k = t.side() ? t.down() : 0.5f;
            return k < 0.2f ? pn[3] : k < 0.6f ? pn[2] : pn[1];
        }

        /** Arcane chest: staggered stone blocks, some carrying a lit rune. */
        int runeBlocks(Texel t, int ry, int cx, int salt) {
            int[] pn = s.panel;
            int bw = 8, bhh = 5;
            // Blocks are 8 by 5, and odd rows shift by half a block.
            int row = Math.floorDiv(ry, bhh), off = (row & 1) * 4;
            int in = Math.floorMod(cx + off, bw), jr = Math.floorMod(ry, bhh);
            // The block seed is shared by every texel of a block, so its tone and rune choice stay
            // consistent.
            int blk = Math.floorDiv(cx + off, bw) * 37 + row * 13 + salt;
            if (in == 0 || jr == bhh - 1) return pn[0];
            float h = rnd(blk);
            int c = h < 0.5f ? pn[1] : pn[2];
            if (jr == 0) c = Col.mix(c, pn[3], 0.3f);
            // The offset puts the 5×3 glyph at columns 2 to 6 and rows 1 to 3, clear of the joints
            // at column 0 and row 4.
            if (h > 0.55f && glyph(blk, in - 2, jr - 1)) {
                t.glow = s.glow; t.glowA = 0.85f;
                return Col.mix(s.glow, 0xFFFFFF, 0.25f);
            }
            return c;
        }

        /** Four blocky runes, seed-picked, drawn on a 5×3 patch. */
        boolean glyph(int seed, int x, int y) {
            if (x < 0 || x > 4 || y < 0 || y > 2) return false;
            // Any value outside 0 to 2 falls to the default rune.
            int g = (int) (rnd(seed * 7 + 3) * 4);
            return switch (g) {
                case 0 -> x == 2 || (y == 0 && (x == 1 || x == 3));
                case 1 -> x == 1 || x == 3 || (y == 1 && x == 2);
                case 2 -> x == 2 || (y == 2 && x != 2 && (x == 0 || x == 4))
                        || (y == 0 && x == 0);
                default -> (x + y) % 4 == 0 || (x == 2 && y == 1);
            };
        }

        /** Moon marble: ridged world-space veins. */
        int marble(Texel t, int[] ramp) {
            float n = p.noise(t.x * 0.35f, t.y * 0.35f, t.z * 0.35f, 7);
            float v = (float) Math.abs(Math.sin(t.x * 0.5f + t.y * 0.8f + t.z * 0.3f + n * 2.6f));
            int c = n > 0.25f ? ramp[2] : n < -0.35f ? ramp[1] : Col.mix(ramp[2], ramp[3], 0.4f);
            // Thin veins appear where the sine passes near zero, and the noise term bends them.
            if (v < 0.07f) c = Col.mix(ramp[1], ramp[0], 0.35f);
            // a gilded course on the sides
            if (t.side() && t.edge > 0.5f && t.edge < 1.0f) {
                int[] g = s.trim;
                t.glow = g[3]; t.glowA = 0.08f;
                return t.j % 2 == 0 ? g[2] : g[3];
            }
            return c;
        }

        // ---- the opened lid's lit interior ---------------------------

        int interior(Texel t) {
            float cx = t.fw * 0.5f, cy = t.fh * 0.5f;
            // Coordinates are normalised to -1..1 across the face. The radius is clamped at 1, so
            // the corners get no core light.
            float dx = (t.s - cx) / cx, dy = (t.t - cy) / cy;
            float r = Math.min(1f, (float) Math.sqrt(dx * dx + dy * dy));
            float core = 1f - r;
            int c = Col.mix(s.glow, 0xFFFFFF, 0.25f + 0.6f * core * core);
            t.glow = Col.mix(s.glow, 0xFFFFFF, 0.4f * core);
            t.glowA = 0.55f + 0.45f * core;
            // A wide soft apron: the light fades into the dark rim
            // toward the edges.
            if (t.edge < 1.6f) {
                float w = t.edge / 1.6f;
                // Within 1.6 of the edge, colour and glow ease toward the dark rim quadratically.
                // At edge 0.8, w² = 0.25 and glowA is scaled by 0.325.
                c = Col.mix(Col.shade(s.panel[0], 0.85f), c, w * w);
                t.glowA *= 0.1f + 0.9f * w * w;
            }
            return c;
        }

        // ---- shared: hammered metal with rivets ----------------------

        int metal(Texel t, int[] mt) {
            int i = t.i, j = t.j, w = t.cube.texW(t.face), h = t.cube.texH(t.face);
            if (t.face == Face.TOP) {
                if (j == h - 1 || i == 0) return mt[3];
                return Col.mix(mt[2], mt[3], 0.3f);                 // top face lit
            }
            if (t.face == Face.BOTTOM) return mt[1];
            if (j == 0) return mt[3];                               // top highlight
            if (j == h - 1) return mt[0];                           // bottom edge
            // The h > 3 test stops the seam line from overwriting the top highlight on short
            // faces.
            if (h > 3 && j == h - 2) return mt[1];                  // seam shadow line
            // The w > 2 tests stop one- and two-texel faces from becoming all edge.
            if (i == 0 && w > 2) return Col.mix(mt[2], mt[3], 0.5f);
            if (i == w - 1 && w > 2) return mt[1];
            // Integer division buckets x into 1.5-unit columns, so dents repeat across
            // neighbouring texels.
            if (rnd((int) (t.x * 2f + 40) / 3 * 131 + (int) (t.y * 2f) * 7 + (int) (t.z * 2f) * 3) > 0.93f)
                return Col.mix(mt[2], mt[3], 0.5f);                 // hammer dent
            return mt[2];
        }

        /** Metal + tooled seams & rivets (hammered plate, banding, crests). */
        int metalPart(Texel t, int[] mt) {
            int col = metal(t, mt);
            if (t.face == Face.TOP || t.face == Face.BOTTOM) return col;
            String n = t.cube.name;
            int w = t.cube.texW(t.face), h = t.cube.texH(t.face);
            // Matching is case-sensitive, so "lidPost" needs its own test; "post" does not match
            // it.
            if ((n.startsWith("post") || n.startsWith("lidPost")) && w >= 3) {
                // One rivet per post face, a second on tall posts.
                int ri = (w - 2) / 2;
                col = rivet(t, col, mt, ri, 2);
                if (h >= 9) col = rivet(t, col, mt, ri, h - 5);
            } else if ((n.startsWith("bottom") || n.startsWith("seam") || n.startsWith("strap")
                    || n.equals("band")) && h >= 3) {
                // rich styles carry a continuous frieze along the course
                if (s.rich()) col = frieze(t, col, mt);
                // rivets, pulled in from the ends of the course
                int rj = h / 2 - 1;
                // Rivets are drawn after the frieze, so they cover it where the two overlap.
                col = rivet(t, col, mt, 2, rj);
                col = rivet(t, col, mt, w - 4, rj);
                if (s.rich() && w > 16) {
                    col = rivet(t, col, mt, w / 4 - 1, rj);
                    col = rivet(t, col, mt, w - w / 4 - 1, rj);
                }
            }
            // Elite styles stud the band and crest base with glowing marks.
            if (s.elite() && (n.equals("band") || n.startsWith("crestBase"))
                    && Math.floorMod(t.i - w / 2, 6) == 0 && t.j == h / 2) {
                t.glow = s.glow; t.glowA = 0.8f; return s.glow2;
            }
            return col;
        }

        /** A 2×2 rivet with a lit top-left half, clamped inside its face. */
        int rivet(Texel t, int col, int[] mt, int ri, int rj) {
            int di = t.i - ri, dj = t.j - rj;
            // A rivet placed outside the face simply never matches a texel.
            if (di < 0 || dj < 0 || di > 1 || dj > 1) return col;
            if (di == 0 && dj == 0) return Col.mix(mt[3], 0xFFFFFF, 0.4f);
            if (di == 1 && dj == 1) return mt[0];
            return mt[1];
        }

        /** Continuous geometric scrollwork along a course: a stepped
         *  key-fret frieze with a brighter keystone rhythm. */
        int frieze(Texel t, int col, int[] mt) {
            int h = t.cube.texH(t.face), w = t.cube.texW(t.face);
            // The first and last two columns are left plain, matching the rivet inset.
            if (h < 3 || t.i < 2 || t.i > w - 3) return col;
            int mid = h / 2, k = Math.floorMod(t.i, 4);
            if ((t.j == mid - 1 && k == 1) || (t.j == mid && k == 3)) return mt[1];   // key notches
            if ((t.j == mid - 1 && k == 0) || (t.j == mid && k == 2))                  // keystone light
                return Col.mix(mt[1], mt[2], 0.5f);
            return col;
        }

        // ---- shared: cut stone ---------------------------------------

        int stone(Texel t) {
            // Stone reuses the metal shading with the stone ramp.
            int col = metal(t, s.stone);                            // base shading
            if (d == GrandStyle.Shape.CELESTE || d == GrandStyle.Shape.GOLD_TEMPLE || d == GrandStyle.Shape.RELIQUARY) {
                // vertical flutes on the post side faces
                if (t.side() && t.cube.name.startsWith("post") && t.i % 2 == 1 && t.j > 0)
                    col = Col.mix(col, s.stone[1], 0.5f);
                if (d == GrandStyle.Shape.RELIQUARY) { t.glow = s.glow; t.glowA = 0.15f; }   // faint holy glow
                return glint(t, col);
            }
            if (d == GrandStyle.Shape.ARCANE && t.side()) {
                String n = t.cube.name;
                int w = t.cube.texW(t.face), h = t.cube.texH(t.face);
                // lit inlay lines on posts, slab and base
                boolean line = false;
                if (n.startsWith("post") || n.startsWith("obelisk"))
                    line = t.i == w / 2 && Math.floorMod(t.j, 5) != 4 && t.j > 1 && t.j < h - 2;
                else if (n.equals("slab"))
                    line = t.j == h / 2 && Math.floorMod(t.i, 6) != 5;      // dashed line
                else if (n.startsWith("bottom"))
                    line = t.j == h / 2 && Math.floorMod(t.i, 4) == 1;
                if (line) {
                    t.glow = s.glow; t.glowA = 0.85f;
                    return Col.mix(s.glow, 0xFFFFFF, 0.2f);
                }
            }
            return col;
        }

        /** Glowing crystal: brighter toward the top, lit edges and a
         *  diagonal sparkle pattern on the sides. */
        int crystal(Texel t) {
            int[] cr = s.stone;
            float up = t.side() ? 1f - t.down() : 1f;
            int c = up > 0.66f ? cr[3] : up > 0.33f ? cr[2] : cr[1];
            if (t.edge < 0.3f) c = Col.mix(c, 0xFFFFFF, 0.5f);
            // Right and back faces are darkened for a one-sided light.
            if (t.face == Face.RIGHT || t.face == Face.BACK) c = Col.mix(c, cr[0], 0.3f);
            if (t.side() && Math.floorMod(t.i + t.j, 5) == 0) c = Col.mix(c, 0xFFFFFF, 0.35f);
            // glowA ranges from 0.3 at the base to 0.65 at the top.
            t.glow = Col.mix(cr[2], 0xFFFFFF, 0.3f); t.glowA = 0.3f + 0.35f * up;
            return glint(t, c);
        }

        /** Cut gem: three facet tones, a bright table and a dark girdle. */
        int gem(Texel t) {
            int w = t.cube.texW(t.face), h = t.cube.texH(t.face);
            // u and v are texel centres shifted to -0.5..0.5, so the quadrant test splits the face
            // into facets.
            float u = (t.i + 0.5f) / w - 0.5f, v = (t.j + 0.5f) / h - 0.5f;
            int c;
            if (u < 0 && v < 0) c = s.glow2;
            else if (u > 0 && v > 0) c = Col.shade(s.glow, 0.55f);
            else c = s.glow;
            if (Math.abs(u) + Math.abs(v) < 0.18f) c = Col.mix(s.glow2, 0xFFFFFF, 0.6f);   // table
            // The girdle test runs last, so it overrides the table on small faces.
            if (t.edge < 0.25f) c = Col.shade(s.glow, 0.7f);                                 // girdle
            t.glow = Col.mix(s.glow, 0xFFFFFF, 0.2f); t.glowA = 0.85f;
            return glint(t, c);
        }

        /** Feather: striped trim with a light outer vane edge. */
        int feather(Texel t) {
            int[] g = s.trim;
            int w = t.cube.texW(t.face), h = t.cube.texH(t.face);
            if (t.face == Face.TOP) return g[3];
            if (t.face == Face.BOTTOM) return g[1];
            if (t.j == 0) return g[3];
            if (t.j == h - 1) return g[0];
            int c = Math.floorMod(t.i + t.j, 3) == 0 ? g[1] : g[2];
            // Math.max avoids dividing by zero on faces one texel wide.
            float along = (float) t.i / Math.max(1, w - 1);
            if (t.face == Face.FRONT || t.face == Face.BACK) {
                // The outer vane is on the front for "featherL" cubes and on the back for the
                // others.
                boolean outer = t.cube.name.startsWith("featherL") == (t.face == Face.FRONT);
                if (outer ? along > 0.85f : along < 0.15f) c = g[3];
            }
            return glint(t, c);
        }

        /** Pedestal: tiled top deck, a lit band just below the rim. */
        int pedestal(Texel t) {
            int[] r = s.stone;
            if (t.face == Face.TOP) {
                if (d == GrandStyle.Shape.ARCANE) {
                    // a lit ring, and a dashed ring of rune marks around the post
                    float rr = (float) Math.sqrt(t.x * t.x + t.z * t.z);
                    // Two rings sit around the post: a solid one at hx + 2.6, and a dashed one at
                    // hx + 1.4 lit on every third angular step.
                    float ring = Math.abs(rr - (m.hx + 2.6f));
                    if (ring < 0.3f || (Math.abs(rr - (m.hx + 1.4f)) < 0.2f
                            && Math.floorMod((int) (Math.atan2(t.z, t.x) * 12), 3) == 0)) {
                        t.glow = s.glow; t.glowA = 0.9f;
                        return Col.mix(s.glow, 0xFFFFFF, 0.2f);
                    }
                }
                return t.edge < 0.5f ? s.trim[2] : (Math.floorMod(t.i / 4 + t.j / 4, 2) == 0 ? r[2] : r[1]);
            }
            if (t.face == Face.BOTTOM) return r[0];
            int h = t.cube.texH(t.face);
            if (t.j == 0) return s.trim[3];
            if (t.j == 1) { t.glow = Col.mix(s.glow, 0xFFFFFF, 0.3f); t.glowA = 0.95f; return Col.mix(s.glow, 0xFFFFFF, 0.45f); }
            if (t.j == h - 1) return r[0];
            return (Math.floorMod(t.i, 8) == 0) ? r[1] : r[2];
        }

        // ---- shared: the emblem plate --------------------------------

        /** Front emblem plate: rim, studs and the enamelled emblem on a
         *  dark ground; the plate's other faces are plain metal. */
        int plate(Texel t) {
            // Trim is used from level 2 up, except on CELESTE.
            int[] mt = (s.level() > 1 && d != GrandStyle.Shape.CELESTE) ? s.trim : s.metal;
            String n = t.cube.name;
            if (t.face == Face.FRONT && n.startsWith("plate")) {
                float dx = t.x, dy = t.y - m.plateCY;
                // The rim is thicker on house plates: 0.5 instead of 0.3.
                boolean rim = t.edge < (m.plateKind == GrandModel.Plate.HOUSE ? 0.5f : 0.3f);
                if (rim) return glint(t, Col.mix(mt[2], mt[3], t.i >= 2 && t.j >= 2 ? 0.1f : 0.7f));
                // Studs on the cardinal arms.
                if (s.rich() && stud(dx, dy)) {
                    t.glow = s.glow; t.glowA = 0.9f;
                    return Math.abs(dx) + Math.abs(dy) > 0 && dx < 0 ? s.glow2 : s.glow;
                }
                // Lozenge plates ignore the radius and use a fixed scale of 0.62.
                float sc = (m.plateR * 2f - 1.4f) / 6f;
                if (m.plateKind == GrandModel.Plate.LOZENGE) sc = 0.62f;
                float ex = dx / sc + 3f;
                float ey = -dy / sc + 2.75f;
                int code = symbolAt(ex, ey);
                // The arcane shape skips the enamel and outline logic completely.
                if (d == GrandStyle.Shape.ARCANE) return glint(t, sigil(t, code, dx, dy, ex, ey, sc));
                if (code == 0) {
                    // Empty ground: a metal outline hugs the emblem, the
                    // rest is a dark field.
                    float cell = 0.25f / sc;
                    // This uses a single probe distance, so the outline is one step thick, unlike
                    // the toon version.
                    boolean field = symbolAt(ex - cell, ey) != 0 || symbolAt(ex + cell, ey) != 0
                            || symbolAt(ex, ey - cell) != 0 || symbolAt(ex, ey + cell) != 0;
                    if (field) return mt[0];
                    // the celeste keeps a plain night-sky field
                    if (d == GrandStyle.Shape.CELESTE) return 0x2A4A8A;
                    int dark = Col.mix(mt[0], 0x0C0A10, 0.45f);
                    if (m.plateKind == GrandModel.Plate.LOZENGE) dark = Col.mix(s.panel[0], 0x0C0A10, 0.3f);
                    return dark;
                }
                return glint(t, enamel(t, code));
            }
            return glint(t, metal(t, mt));
        }

        /** Four studs on the field's cardinal arms (not on house or
         *  lozenge plates). */
        boolean stud(float dx, float dy) {
            // Places the four studs on the axes, 0.65 inside the plate radius, each within 0.3 of
            // that point.
            float r = m.plateR - 0.65f;
            if (m.plateKind == GrandModel.Plate.HOUSE || m.plateKind == GrandModel.Plate.LOZENGE) return false;
            return (Math.abs(dx) < 0.3f && Math.abs(Math.abs(dy) - r) < 0.3f)
                    || (Math.abs(dy) < 0.3f && Math.abs(Math.abs(dx) - r) < 0.3f);
        }

        /** The arcane sigil: a lit seal ring and the lit outline of the
         *  charge over a carved stone field. */
        int sigil(Texel t, int code, float dx, float dy, float ex, float ey, float sc) {
            float rr = (float) Math.sqrt(dx * dx + dy * dy);
            // The ring is lit within 0.14 of a circle 0.55 inside the plate radius.
            boolean ring = Math.abs(rr - (m.plateR - 0.55f)) < 0.14f;     // the seal's rim ring
            boolean edge = code != 0 && (symbolAt(ex - 0.3f / sc, ey) == 0
                    || symbolAt(ex + 0.3f / sc, ey) == 0 || symbolAt(ex, ey - 0.3f / sc) == 0
                    || symbolAt(ex, ey + 0.3f / sc) == 0 || code == 3);   // + the charge lights up
            if (ring || edge) {
                t.glow = s.vote() ? 0xFFD27A : s.glow; t.glowA = 0.95f;
                return Col.mix(t.glow, 0xFFFFFF, 0.3f);
            }
            // the carved field inside, darkening outward
            return Col.mix(s.stone[1], s.stone[0], rr / Math.max(0.1f, m.plateR));
        }

        /** Grid-space sampler for the emblem glyphs. */
        int symbolAt(float x, float y) {
            // The grid bounds match the 6 by 5.5 layout used by the plate scaling. Anything
            // outside is empty ground.
            if (x < 0 || x > 6 || y < 0 || y > 5.5f) return 0;
            // The vote emblem takes precedence over the style's own emblem.
            if (s.vote()) return ChestEmblems.cockade(x, y);
            // This switch has no default, so every emblem constant needs its own case here.
            return switch (s.emblem) {
                case SHIELD -> ChestEmblems.shield(x, y);
                case SWORDS -> ChestEmblems.swords(x, y);
                case PAW -> ChestEmblems.paw(x, y);
                case SHOE -> ChestEmblems.shoe(x, y);
                case NOTE -> s.duo() ? ChestEmblems.notes(x, y) : ChestEmblems.note(x, y);
                case DIAMOND -> ChestEmblems.diamond(x, y);
            };
        }

        /** Heraldic enamels per emblem code. */
        int enamel(Texel t, int e) {
            float ga = s.elite() ? 0.65f : 0.45f;
            return switch (e) {
                case 1 -> { t.glow = s.glow; t.glowA = ga * 0.4f; yield Col.shade(s.glow, 0.62f); }
                // Elite plates give the charge glowA 0.91; others give 0.63.
                case 3 -> { t.glow = s.glow2; t.glowA = ga * 1.4f; yield s.glow2; }   // charge
                // Code 4 sets no glow, so any earlier glow stays.
                case 4 -> s.metal[0];                                                  // drawn in its metal
                case 5 -> { t.glow = 0x3A6CFF; t.glowA = 0.25f; yield 0x2A4CC8; }     // blue field
                case 6 -> { t.glow = 0xFFFFFF; t.glowA = 0.2f; yield 0xF4F4F4; }      // silver field
                case 7 -> { t.glow = 0xFF3030; t.glowA = 0.25f; yield 0xD42A2A; }
                case 8 -> { t.glow = 0xFFFFFF; t.glowA = 0.3f; yield 0xF2F4FA; }
                case 9 -> { t.glow = 0xC8D0E0; t.glowA = 0.2f; yield 0xA8AEBE; }
                default -> { t.glow = s.glow; t.glowA = ga; yield s.glow; }
            };
        }

        /** The sweeping diagonal glint band; disabled when the sweep is
         *  parked below -2 (frame 0). */
        int glint(Texel t, int col) {
            if (sweep < -2f) return col;
            // Projects the texel onto a diagonal that rises 0.6 per unit of height, measured from
            // the top at m.bh. Dividing by 22 turns a span from x = -10 to x = 12 into 0..1, the
            // same scale as the sweep.
            float w = (t.x + 10f + (t.y - m.bh) * 0.6f) / 22f;
            float dd = Math.abs(w - sweep);
            // The half-width 0.035 in sweep units is about 0.77 world units along x, and the glint
            // fades linearly to nothing at that edge.
            if (dd > 0.035f) return col;
            float g = 1f - dd / 0.035f;
            // Math.max keeps any stronger glow already set, but the glow colour is still replaced
            // with white.
            t.glow = 0xFFFFFF; t.glowA = Math.max(t.glowA, g * 0.6f);
            return Col.mix(col, 0xFFFFFF, g * 0.5f);
        }

        // ---- shared: the summon light --------------------------------

        /** Light shaft: a transparent texel carrying only glow, strongest
         *  at the base and fading toward the top (^1.3), with soft sides
         *  and a rippling ray pattern. */
        int beam(Texel t) {
            // The texel is fully transparent and carries colour only through glow.
            t.alpha = 0;                         // additive: empty outside
            float up = 1f - t.down();
            float side = Math.abs(t.across() * 2f - 1f);
            // The product of the sines stays in -1..1, so ray stays between 0.1 and 1 and ripples
            // across the shaft's width.
            float ray = 0.55f + 0.45f * (float) Math.sin(t.s * 2.3f + 1.7f) * (float) Math.sin(t.s * 0.9f);
            // 1 - up equals down(), so alpha peaks at the base. The cubic term fades the sides
            // softly.
            float a = (float) Math.pow(1f - up, 1.3f) * (1f - side * side * side) * ray;
            if (a > 0.01f) {
                t.glow = Col.mix(s.glow, 0xFFFFFF, 0.3f + 0.45f * a);
                t.glowA = Math.min(1f, a * 1.15f);
            }
            return 0;
        }
    }

    /**
     * Goes through ChestPaint's hash so this painter uses the same random sequence.
     */
    static float rnd(int k) { return ChestPaint.rnd(k); }
}
