package com.solvinix.client.companion.crate;

import static com.solvinix.client.companion.paint.Col.mix;
import static com.solvinix.client.companion.paint.Col.shade;

import com.solvinix.client.companion.model.Cube;
import com.solvinix.client.companion.model.Face;
import com.solvinix.client.companion.paint.Painter;
import com.solvinix.client.companion.paint.Texel;

/**
 * The chest's texture - a {@link Painter fragment program} over {@link ChestModel}: patterned
 * panels with shading lines, metal frames with rivets and engraved friezes, the emblem plate, a
 * glowing interior and light beams, plus a moving glint on the plates for animated frames.
 */
public final class ChestPaint {
    private ChestPaint() {
    }

    /** Number of glint sweep frames. */
    public static final int FRAMES = 8;

    /** Half-width of the chest, in model units. */
    static final float HX = 7f;

    public static void paint(Painter p, ChestModel m, ChestStyle s, int frame) {
        // frame <= 0 is the still image: the glint is pushed far off the chest
        float sweep = frame <= 0 ? -9f : -0.15f + 1.3f * (frame - 0.5f) / FRAMES;
        new Job(p, m, s, sweep).run();
    }

    private static final class Job {
        final Painter p; final ChestModel m; final ChestStyle s; final float sweep;
        /**
         * pn[0] serves as the gap and shadow colour and pn[3] as the knot colour; mt runs from
         * shaded (mt[0]) to lit (mt[3]).
         */
        final int[] pn; final int[] mt;

        Job(Painter p, ChestModel m, ChestStyle s, float sweep) {
            this.p = p; this.m = m; this.s = s; this.sweep = sweep;
            pn = s.panel();
            mt = s.metal();
        }

        void run() {
            for (Cube c : m.panels)
                p.fill(c, this::panel);
            for (Cube c : m.frames)
                p.fill(c, this::frame);
            for (Cube c : m.plates)
                p.fill(c, this::plate);
            p.fill(m.beamA, this::beam);
            p.fill(m.beamB, this::beam);
        }

        /**
         * Compares by part identity, so every cube attached to the lid part counts.
         */
        boolean inLid(Cube c) { return c.part == m.lid; }

        // panel faces: rows of boards or bricks; the body's open top shows the glowing interior
        int panel(Texel t) {
            Cube c = t.cube;
            // Checked before the bottom-face rule so that only the body's top face shows the
            // interior.
            if (c == m.bodyPanel && t.face == Face.TOP) return interior(t);
            if (t.face == Face.BOTTOM) return shade(pn[0], 0.8f);
            // Lid cubes add the body height when their rowTop is found.
            float base = inLid(c) ? m.s.bodyH() : 0;

            boolean top = t.face == Face.TOP, fb = t.face == Face.FRONT || t.face == Face.BACK;
            // The salt differs per face, per lid or body, and per cube height, so neighbouring
            // faces do not repeat one layout.
            int salt = t.face.ordinal() * 7 + (inLid(c) ? 3 : 0) + (int) (c.y * 4);
            int ry, cx;
            if (top) {
                // Rows and columns are half a model unit wide; for example, z = -6 gives row 0 and
                // z = -5.5 gives row 1.
                ry = (int) Math.floor((t.z + 6) * 2);
                cx = (int) Math.floor((t.x + 8) * 2);
            } else {
                float rowTop = base + c.y + c.h;
                // on the lid's front and back the rows start under the top band
                if (c == m.lidPanel && fb) rowTop = base + m.s.lidH() - m.s.topBand();
                // Body rows are counted down from the body's top edge, so every body cube lines
                // its gaps up under the rim.
                if (c == m.bodyPanel) rowTop = m.s.bodyH();
                ry = (int) Math.floor((rowTop - t.y) * 2);
                cx = (int) Math.floor(((fb ? t.x : t.z) + 8) * 2);
            }
            int col = pattern(ry, cx, salt);
            return shadow(t, c, col, top, fb);
        }

        /** Gap rows, boards or bricks with staggered joints, and darker knots. */
        int pattern(int ry, int cx, int salt) {
            // Each group of three rows is two board rows and one gap row. floorMod and floorDiv
            // keep the tiling even for negative indices.
            int jr = Math.floorMod(ry, 3), row = Math.floorDiv(ry, 3);
            if (jr == 2) return pn[0];
            // Plank lengths run from 11 to 17 and brick lengths from 6 to 8. The upper bound is
            // reached only when rnd returns exactly 1.
            int len = s.planks() ? 11 + (int) (rnd(row * 31 + salt) * 7f) : 6 + (int) (rnd(row * 17 + salt) * 3f);
            // A per-row offset staggers the joints between rows.
            int off = (int) (rnd(row * 53 + salt * 11 + 5) * len);
            int b = Math.floorDiv(cx + off, len), in = Math.floorMod(cx + off, len);
            if (in == 0) return pn[0];
            float h = rnd(row * 131 + b * 17 + salt * 3);
            int c = h < 0.5f ? pn[1] : h < 0.86f ? pn[2] : mix(pn[1], pn[0], 0.35f);

            // knots on the first row of a board, kept clear of the joint
            float h2 = rnd(row * 71 + b * 29 + salt * 5 + 1);
            if (jr == 0 && h2 > 0.45f) {
                // The knot starts at column 1 or later, clear of the joint at in == 0, and ends by
                // len - 1. The width is 2 to 4.
                int a = 1 + (int) (h2 * 10) % Math.max(1, len - 4), w = 2 + (int) (h2 * 37) % 3;
                if (in >= a && in < a + w) c = pn[3];
            }
            // planks: scattered darker texels on the middle row
            if (s.planks() && jr == 1 && rnd(cx * 13 + row * 7 + salt) > 0.86f) c = mix(c, pn[0], 0.4f);
            // bricks: darker mortar at the end of each brick on the middle row
            if (!s.planks() && jr == 1 && in == len - 1) c = mix(c, pn[0], 0.3f);
            return c;
        }

        /** Shading lines: under the body rim, under the lid's top band, along the lid's side edge, and beside the front posts. */
        int shadow(Texel t, Cube c, int col, boolean top, boolean fb) {
            float f = m.s.frame();
            if (!top) {
                float bodyH = m.s.bodyH();
                if (c == m.bodyPanel && t.y > bodyH - 0.5f) return mix(col, pn[0], 0.7f);
                if (c == m.lidPanel && fb) {
                    float under = bodyH + m.s.lidH() - m.s.topBand();
                    if (t.y > under - 0.5f && t.y < under) return mix(col, pn[0], 0.6f);
                }
                // the lid's side faces darken along their top edge
                if (!fb && t.y > bodyH + (inLid(c) ? c.y + c.h : 0) - 0.5f && inLid(c)) return mix(col, pn[3], 0.35f);
                if (t.face == Face.FRONT) {
                    float x = t.x;
                    // With f = 2, this draws the strips -5 to -4.5 and 1 to 1.5.
                    if ((x > -frontEdge(f) && x < -frontEdge(f) + 0.5f) || (x > f / 2 && x < f / 2 + 0.5f))
                        return mix(col, pn[0], 0.45f);
                }
                return col;
            }
            // Top faces get only the strip to the right of x = f / 2.
            if (t.x > f / 2 && t.x < f / 2 + 0.5f) return mix(col, pn[0], 0.4f);
            return col;
        }

        /** Inner edge of the front frame post, from the chest's half-width and the frame width. */
        static float frontEdge(float f) { return HX - f; }

        /** The glowing open top of the body, brightest at the centre. */
        int interior(Texel t) {
            float cx = t.fw * 0.5f, cy = t.fh * 0.5f;
            // dx and dy run from -1 to 1 across the face. r is clamped so the corners do not push
            // core below 0.
            float dx = (t.s - cx) / cx, dy = (t.t - cy) / cy;
            float r = Math.min(1, (float) Math.sqrt(dx * dx + dy * dy));
            float core = 1 - r;
            // The mix toward white is 0.85 at the centre and 0.25 at r = 1. glowA runs from 1.0
            // down to 0.55.
            int c = mix(s.glow(), 0xFFFFFF, 0.25f + 0.6f * core * core);
            t.glow = mix(s.glow(), 0xFFFFFF, 0.4f * core);
            t.glowA = 0.55f + 0.45f * core;

            // fade to dark panel and less glow near the rim
            if (t.edge < 1.6f) {
                // The squared ramp stays dark longer; at edge 0.8, w² is 0.25.
                float w = t.edge / 1.6f;
                c = mix(shade(pn[0], 0.85f), c, w * w);
                t.glowA *= 0.1f + 0.9f * w * w;
            }
            return c;
        }

        // frame parts are told apart by cube name: posts get rivets, seam and bottom bands get
        // rivets and a frieze, top bars a frieze when engraved; the seam's underside is lined
        int frame(Texel t) {
            Cube c = t.cube;
            // Only the inner part of the seam's underside is lined; the outer 1.1 of its rim keeps
            // the metal colour.
            if (c == m.seam && t.face == Face.BOTTOM && t.edge > 1.1f) return lining(t);
            int col = metal(t);
            String n = c.name;

            // Decoration is applied only to side faces.
            if (t.face == Face.TOP || t.face == Face.BOTTOM) return col;
            if (n.startsWith("post") || n.startsWith("lidPost")) return post(t, col, n.startsWith("lidPost"));
            if (n.equals("seam") || n.startsWith("bottom")) return band(t, col, n.equals("seam"));
            if (n.startsWith("top")) return s.engrave() > 0 ? frieze(t, col) : col;
            return col;
        }

        /** Base metal shading by texel position on the face. */
        int metal(Texel t) {
            int i = t.i, j = t.j, w = t.cube.texW(t.face), h = t.cube.texH(t.face);

            if (t.face == Face.TOP) {
                if (j == h - 1 || i == 0) return mt[3];
                return mix(mt[2], mt[3], 0.3f);
            }
            if (t.face == Face.BOTTOM) return mt[1];
            // The row checks come before the column checks, so the corner texels take the row
            // colours.
            if (j == 0) return mt[3]; // lit top row
            if (j == h - 1) return mt[0]; // bottom row in shade
            // Strips of 3 or fewer rows skip the darker row.
            if (h > 3 && j == h - 2) return mt[1]; // darker row above it
            if (i == 0 && w > 2) return mix(mt[2], mt[3], 0.5f); // lit left column
            if (i == w - 1 && w > 2) return mt[1]; // dark right column

            // sparse lighter grain in blocks, no per-pixel speckle
            if (rnd(((int) (t.x * 2 + 40) / 3) * 131 + ((int) (t.y * 2)) * 7 + ((int) (t.z * 2)) * 3) > 0.93f)
                return mix(mt[2], mt[3], 0.5f);
            return mt[2];
        }

        /** A 2x2 rivet with its top-left corner at (ri, rj); glowing studs on lid posts at the top engrave level. */
        int rivet(Texel t, int col, int ri, int rj) {
            int di = t.i - ri, dj = t.j - rj;
            // Texels outside the 2x2 block pass through unchanged, so rivet calls can be chained.
            if (di < 0 || dj < 0 || di > 1 || dj > 1) return col;
            if (s.engrave() == 2 && t.cube.name.startsWith("lidPost")) {
                t.glow = s.glow(); t.glowA = 0.35f;
                return di + dj == 0 ? s.glow2() : shade(s.glow(), di + dj == 2 ? 0.55f : 0.8f);
            }
            // a lit corner, a shadowed opposite corner, dark in between
            if (di == 0 && dj == 0) return mix(mt[3], 0xFFFFFF, 0.4f);
            if (di == 1 && dj == 1) return mt[0];
            return mt[1];
        }

        /** The side columns: rivets, plus an engraved mark between them when engraved. */
        int post(Texel t, int col, boolean lidPost) {
            int w = t.cube.texW(t.face), h = t.cube.texH(t.face);
            if (w < 3) return col;
            // Centres the 2-wide rivet; for example, w = 4 gives ri = 1, covering columns 1 and 2.
            int ri = (w - 2) / 2;
            if (lidPost) return rivet(t, col, ri, Math.max(1, h / 2 - 1)); // one centred rivet
            col = rivet(t, col, ri, 2);
            // The lower rivet sits at rows h - 5 and h - 4, above the two shaded bottom rows.
            col = rivet(t, col, ri, h - 5);

            if (s.engrave() > 0 && h >= 11) {
                int cj = h / 2 - 1, di = Math.abs(t.i - (w - 1) / 2), dj = Math.abs(t.j - cj);
                // With an even width, di is the distance to the nearer of the two middle columns,
                // so the cross is two texels wide.
                if (w % 2 == 0) di = Math.min(Math.abs(t.i - w / 2 + 1), Math.abs(t.i - w / 2));
                // Only the four arms are drawn; the centre texel is left as it was.
                if (di + dj == 1 && dj <= 1) col = mt[1]; // small engraved cross
            }
            return col;
        }

        /** Bands: a frieze when engraved, a rivet near each end, and two more on front and back when engraved. */
        int band(Texel t, int col, boolean seam) {
            int w = t.cube.texW(t.face), h = t.cube.texH(t.face);
            // The frieze is drawn first, so the rivets cover it.
            if (s.engrave() > 0) col = frieze(t, col);

            int rj = h / 2 - 1, edgeIn = seam ? 3 : 1;
            col = rivet(t, col, edgeIn, rj);
            // Mirrors the left rivet; the seam's rivets sit 3 in from each end and the bottom
            // band's sit 1 in.
            col = rivet(t, col, w - edgeIn - 2, rj);
            if (s.engrave() > 0 && (t.face == Face.FRONT || t.face == Face.BACK)) {
                // These sit at the quarter points; w = 16 places them at columns 3 and 11.
                col = rivet(t, col, w / 4 - 1, rj);
                col = rivet(t, col, w - w / 4 - 1, rj);
            }
            return col;
        }

        /** An engraved zigzag along the middle of the face, clear of its ends. */
        int frieze(Texel t, int col) {
            int h = t.cube.texH(t.face), w = t.cube.texW(t.face);
            if (h < 3 || t.i < 2 || t.i > w - 3) return col;
            int mid = h / 2;

            // The zigzag repeats every 4 columns: a line then a dash on row mid - 1, a line then a
            // dash on row mid.
            int k = Math.floorMod(t.i, 4);
            boolean up = t.j == mid - 1 && k == 1, dn = t.j == mid && k == 3;
            boolean line = (t.j == mid - 1 && k == 0) || (t.j == mid && k == 2);
            if (up || dn) return mt[1]; // incised dashes
            if (line) return mix(mt[1], mt[2], 0.5f);
            return col;
        }

        /** Dark lining under the seam, tinted by the glow towards its centre. */
        int lining(Texel t) {
            float cx = t.fw * 0.5f, cy = t.fh * 0.5f;
            float dx = (t.s - cx) / cx, dy = (t.t - cy) / cy;
            float core = 1 - Math.min(1, (float) Math.sqrt(dx * dx + dy * dy));
            int c = mix(pn[0], 0x0A0810, 0.3f);
            // Moves 0.2 of the way toward the glow colour at the rim and 0.55 at the centre.
            c = mix(c, s.glow(), 0.2f + 0.35f * core);
            t.glow = s.glow();
            t.glowA = 0.1f + 0.25f * core;
            return c;
        }

        /** The main plate carries the emblem, point3 a gem at the top engrave level, and every front face the glint. */
        int plate(Texel t) {
            int col = metal(t);
            if (t.face != Face.FRONT) return col;
            Cube c = t.cube;
            if (c == m.plate) col = emblem(t, col);
            else if (c.name.equals("point3") && s.engrave() == 2 && t.j >= 0) col = gemStud(t, col);
            return glint(t, col);
        }

        /** Two glowing columns in the middle of the face. */
        int gemStud(Texel t, int col) {
            // Covers the two middle columns; the top texel of the left one uses glow2.
            int w = t.cube.texW(t.face), ci = w / 2 - 1;
            if (t.i < ci || t.i > ci + 1) return col;
            t.glow = s.glow(); t.glowA = 0.6f;
            return t.i == ci && t.j == 0 ? s.glow2() : s.glow();
        }

        /** The diagonal white highlight whose position follows the animation frame. */
        int glint(Texel t, int col) {
            // A still frame passes -9, and any sweep below -2 skips the glint.
            if (sweep < -2) return col;
            // Maps x and y to a diagonal coordinate, 0 at x = -3 and 1 at x = 6 on the body-top
            // line.
            float w = (t.x + 3 + (t.y - m.s.bodyH()) * 0.6f) / 9f;
            float d = Math.abs(w - sweep);
            if (d > 0.07f) return col;
            // Falls off linearly, from 1 on the glint line to 0 at 0.07 away (0.63 units of x).
            float g = 1 - d / 0.07f;
            t.glow = 0xFFFFFF;
            // Keeps a stronger glow already set, for example by enamel.
            t.glowA = Math.max(t.glowA, g * 0.7f);
            return mix(col, 0xFFFFFF, g * 0.55f);
        }

        /** The plate's emblem: corner studs, the symbol in enamel with a dark outline, and the engraved field. */
        int emblem(Texel t, int col) {
            int w = t.cube.texW(t.face), h = t.cube.texH(t.face), i = t.i, j = t.j;

            boolean corner = (i == 1 || i == w - 2) && (j == 1 || j == h - 2);
            if (corner) return mix(mt[3], 0xFFFFFF, 0.3f);
            // The two-texel border stays plain metal.
            if (i < 2 || j < 2 || i > w - 3 || j > h - 3) return col;

            // Fits the 6 x 5.5 emblem into the inner area. For example, w = 16 and h = 12 give
            // min(2, 1.545) = 1.545.
            float sc = Math.min((w - 4) / 6f, (h - 3.5f) / 5.5f);
            int code = symbolAt(i, j, w, h, sc);
            if (code != 0) return enamel(t, code);

            // Any texel with a symbol texel above, below, left or right of it becomes outline.
            if (symbolAt(i - 1, j, w, h, sc) != 0 || symbolAt(i + 1, j, w, h, sc) != 0
                    || symbolAt(i, j - 1, w, h, sc) != 0 || symbolAt(i, j + 1, w, h, sc) != 0)
                return mt[0];
            return field(i, j, w, h);
        }

        /** The engraved ground behind the symbol. */
        int field(int i, int j, int w, int h) {
            int dark = mix(mt[0], 0x0C0A10, 0.45f);
            // lighter bottom and right border, darker top and left
            if (j == h - 3 || i == w - 3) return mix(dark, mt[1], 0.45f);
            if (j == 2 || i == 2) return shade(dark, 0.75f);
            return dark;
        }

        /** Symbol code at a texel, in a 6 x 5.5 emblem space; 0 outside the symbol. */
        int symbolAt(int i, int j, int w, int h, float sc) {
            // Texel centres map to emblem space, with the face centre at (3, 2.75).
            float x = (i + 0.5f - w / 2f) / sc + 3f, y = (j + 0.5f - h / 2f) / sc + 11f / 4f;
            if (x < 0 || x > 6 || y < 0 || y > 5.5f) return 0;
            // The vote flag overrides the emblem kind.
            if (s.vote()) return ChestEmblems.cockade(x, y);
            // The switch expression has no default, so each new emblem kind needs a case here.
            return switch (s.emblem()) {
                case SHIELD -> ChestEmblems.shield(x, y);
                case SWORDS -> ChestEmblems.swords(x, y);
                case PAW -> ChestEmblems.paw(x, y);
                case SHOE -> ChestEmblems.shoe(x, y);
                case NOTE -> s.duo() ? ChestEmblems.notes(x, y) : ChestEmblems.note(x, y);
                case DIAMOND -> ChestEmblems.diamond(x, y);
            };
        }

        /** Colour and glow for a symbol code. */
        int enamel(Texel t, int code) {
            // The elite style raises the base glow; code 3 then gets 0.84 instead of 0.63.
            float ga = s.elite() ? 0.6f : 0.45f;
            switch (code) {
                case 1 -> {
                    t.glow = s.glow();
                    t.glowA = ga * 0.4f;
                    return shade(s.glow(), 0.62f);
                }
                case 3 -> {
                    t.glow = s.glow2();
                    t.glowA = ga * 1.4f;
                    return s.glow2();
                }
                case 4 -> {
                    return mt[0];
                }
                case 5 -> {
                    t.glow = 0x3A6CFF;
                    t.glowA = 0.25f;
                    return 0x2A4CC8;
                }
                case 6 -> {
                    t.glow = 0xFFFFFF;
                    t.glowA = 0.2f;
                    return 0xF4F4F4;
                }
                case 7 -> {
                    t.glow = 0xFF3030;
                    t.glowA = 0.25f;
                    return 0xD42A2A;
                }
                case 8 -> {
                    t.glow = 0xFFFFFF;
                    t.glowA = 0.3f;
                    return 0xF2F4FA;
                }
                case 9 -> {
                    t.glow = 0xC8D0E0;
                    t.glowA = 0.2f;
                    return 0xA8AEBE;
                }
            }
            // Codes without a case here, such as 2, get the plain glow colour at full base
            // strength.
            t.glow = s.glow();
            t.glowA = ga;
            return s.glow();
        }

        /** Light beams rising from the open chest: transparent, glow only. */
        int beam(Texel t) {
            // The beam's colour is never drawn; it contributes only glow.
            t.alpha = 0;
            float up = 1 - t.down();
            float side = Math.abs(t.across() * 2 - 1);
            // a few soft shafts across the beam, fading towards the top and the edges
            float ray = 0.55f + 0.45f * (float) Math.sin(t.s * 2.3f + 1.7f) * (float) Math.sin(t.s * 0.9f);
            // The strength is highest where t.down() is 1 and falls to 0 at 0. The cubic term
            // keeps the middle of the beam flat.
            float a = (float) Math.pow(1 - up, 1.3f) * (1 - side * side * side) * ray;
            // Fainter texels leave the glow unset.
            if (a > 0.01f) {
                t.glow = mix(s.glow(), 0xFFFFFF, 0.3f + 0.45f * a);
                t.glowA = Math.min(1, a * 1.15f);
            }
            return 0;
        }
    }

    /** Integer hash to [0, 1]. */
    static float rnd(int k) {
        // Java int multiplication wraps on overflow, so the hash is the same on every run.
        k *= 0x9E3779B1;
        k ^= k >>> 15;
        k *= 0x2C1B3C6D;
        k ^= k >>> 12;
        // Takes 16 bits; 0xFFFF / 65535 is exactly 1, so the range includes both 0 and 1.
        return (k >>> 8 & 0xFFFF) / 65535f;
    }
}
