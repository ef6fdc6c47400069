package com.solvinix.client.companion.species;

import com.solvinix.client.armorskin.SkinNoise;
import com.solvinix.client.companion.model.Cube;
import com.solvinix.client.companion.model.Face;
import com.solvinix.client.companion.paint.Col;
import com.solvinix.client.companion.paint.Mat;
import com.solvinix.client.companion.paint.Painter;
import com.solvinix.client.companion.paint.PixelPainter;
import com.solvinix.client.companion.paint.Texel;
import com.solvinix.client.mount.HorseLook;
import com.solvinix.client.mount.HorseLooks;

import java.util.Map;

/** Surface shaders and the saddlery paint pass for a {@link Cheval} mount.
 *  Each shader maps a {@link Texel} and a tone shift to a colour and switches
 *  on fields of the {@link HorseLook} being painted. */
final class ChevalMountPaint {

    // Shared materials: saddlebag tan and the white of head markings.
    private static final Mat TAN      = Mat.cloth("bagTan", 0x4A2E16, 0x6A4422, 0x8C5E32, 0xAE7C46, 0xCC9C62);
    private static final Mat MARK     = Mat.fur("markWhite", 0x9C98A6, 0xC4C0C8, 0xE0DCD8, 0xF4EEE2, 0xFFFAF2);
    /** Dapple fallback tones, used when the look has no pattern material. */
    private static final int DAPPLE = 0xCED0D8, DAPPLE_HI = 0xE4E6EC;
    /** Pastel tints cycled across the locks of the tinted mane style. */
    private static final int[] RAINBOW_TINTS = {
        0xE2C4FF, 0xFFC8E4, 0xC4DCFF, 0xC8F4E4, 0xFFE8B8 };

    private final Cheval c;
    private final Painter p;
    private final PixelPainter x;
    private final HorseLook h;

    private ChevalMountPaint(Cheval c, Painter p, PixelPainter x, HorseLook h) {
        this.c = c;
        this.p = p;
        this.x = x;
        this.h = h;
    }

    /**
     * The order matters. eyes() stamps onto skull faces that head() fills, and the cog stamps in
     * body() follow its fills, so a stamp placed before the fill of its cube would be painted
     * over.
     */
    static void paint(Cheval c, Painter p, PixelPainter x, HorseLook h) {
        ChevalMountPaint m = new ChevalMountPaint(c, p, x, h);
        m.body();
        m.head();
        m.hair();
        m.legs();
        m.eyes();
        m.saddle();
        m.extras();
    }

    /** Non-negative hash of two ints and a salt. */
    private static int hash(int a, int b, int salt) { return SkinNoise.hash(a, b, salt) & 0x7FFFFFFF; }

    // Hash of the texel's world position, so a pattern stays continuous across
    // faces and cubes instead of restarting with each face's own i/j.
    private static int posHash(Texel t, int salt) {
        // floor rounds negative positions down, so -0.5 joins the -1 column rather than 0 and the
        // pattern has no doubled column at the origin.
        return SkinNoise.hash((int) Math.floor(t.x) * 31 + (int) Math.floor(t.z),
                (int) Math.floor(t.y), salt) & 0x7FFFFFFF;
    }

    /** 3-D value noise from the painter. */
    private float noise(float x, float y, float z, int seed) { return p.noise(x, y, z, seed); }

    /** Records a glow on the cell and passes the base colour through, so a shader
     *  can return the colour and flag emission in one expression. */
    private int glowRgb(int rgb, Texel t, float a) {
        // Every call overwrites the texel's glow and glow alpha, so the last call in a shader
        // wins. aurora and the hair styles call this for the side effect alone and drop the
        // result.
        t.glow = rgb;
        t.glowA = a;
        return rgb;
    }

    /** True inside scattered round spots. Space is cut into 4-wide cells; each
     *  cell holds at most one spot, jittered within the cell and sized by its hash. */
    private boolean spot(Texel t, float density, float radius) {
        int cx = (int) Math.floor(t.x / 4f), cy = (int) Math.floor(t.y / 4f),
            cz = (int) Math.floor(t.z / 4f);
        // The local h is this cell's hash and hides the HorseLook field of the same name, so no
        // look field can be read inside this method.
        int h = SkinNoise.hash(cx * 73 + cz, cy, 0x5A0B) & 0x7FFFFFFF;
        // density is the fraction of cells that hold a spot. At 0.42, hash remainders 0 to 41
        // pass, so about 42 of every 100 cells have one.
        if (h % 100 >= density * 100) return false;
        // The centre sits at offset 1 or 3 inside its 4-wide cell on each axis, picked by hash
        // bits 7, 8 and 9.
        float ox = cx * 4f + 1f + ((h >> 7) & 1) * 2f;
        float oy = cy * 4f + 1f + ((h >> 8) & 1) * 2f;
        float oz = cz * 4f + 1f + ((h >> 9) & 1) * 2f;
        float dx = t.x - ox, dy = t.y - oy, dz = t.z - oz;
        // Radius 1.5 becomes 1.5 or 2.1. Only the texel's own cell is tested, so a spot that
        // reaches past its cell is cut at the boundary.
        float rr = radius + ((h >> 10) & 1) * 0.6f;   // some spots a little larger
        return dx * dx + dy * dy + dz * dz < rr * rr;
    }

    /** The coat shader behind {@link #body}: special coats first, otherwise the
     *  coat pattern over the plain coat material. */
    private int coatT(Texel t, int shift) {
        switch (h.special) {
            case 1: return bone(t, shift);
            case 2: return basalt(t, shift);
            case 3: return facets(t, shift);
            case 4: return alloy(t, shift);
            case 5: return tiles(t, shift);
            case 6: {
                // Sparse flecks in the mane's tones over the coat.
                if (posHash(t, 0xE4D) % 29 == 0)
                    return h.mane.tone(1 + posHash(t, 0xE4E) % 2);
                return Cheval.body(x, h.coat, t, shift);
            }
            case 7: {
                // Diagonal bands on the sides, plus the top face, step the tone up.
                float _r = (t.z * 0.7f + t.y + 40f) % 9f;
                int _dk = shift + (_r < 1.6f && t.side() ? 1 : 0) + (t.face == Face.TOP ? 1 : 0);
                // The cap holds the step at +1 at most, even where a band meets the top face;
                // negative shifts pass through unchanged.
                return Cheval.body(x, h.coat, t, Math.min(1, _dk));
            }
            case 8: {
                // Faint warm and cool patches over the coat.
                int base = Cheval.body(x, h.coat, t, shift);
                float n = noise(t.x * 0.08f, t.y * 0.08f, t.z * 0.08f, 0x9E1);
                return n > 0.35f ? Col.mix(base, 0xFFD8EE, 0.16f)
                     : n < -0.35f ? Col.mix(base, 0xD6E4FF, 0.18f) : base;
            }
            case 9: {
                // Stained glass: jewel-coloured panes set in lead.
                return stained(t, shift);
            }
            case 10: {
                // Aurora ribbons over the coat.
                return aurora(t, shift);
            }
            case 11: {
                // Obsidian with glowing veins.
                return obsidian(t, shift);
            }
            case 12: {
                // Porcelain with cobalt brush-strokes and a gold crest.
                return porcelain(t, shift);
            }
            default: {
                Mat m = h.coat;
                switch (h.pattern) {
                    case 1: {
                        // 0 is the "no dapple" sentinel, so a dapple tone of pure black would read
                        // as no dapple and the plain coat would show instead.
                        int d = dapple(t);   // 0 where no dapple lands
                        if (d != 0) return d;
                        break;
                    }
                    case 2:
                        if (tobiano(t)) m = h.pat;
                        break;
                    case 3:
                        if (overo(t)) m = h.pat;
                        break;
                    case 4:
                        m = spot(t, 0.42f, 1.5f) ? h.pat2 : h.pat;
                        break;
                    case 5:
                        if (blanket(t)) m = spot(t, 0.3f, 1.3f) ? h.pat2 : h.pat;
                        break;
                    case 6:
                        if (posHash(t, 0x20A) % 10 < 7) m = h.pat;
                        break;
                    case 7:
                        if (t.face == Face.TOP && Math.abs(t.x) < 1f && t.y > 40f) return x.flat(h.pat, t, 0);
                        break;
                    case 8: {
                        int hh = posHash(t, 0xF1E);
                        if (hh % 13 == 0) return x.flat(h.pat, t, (hh >> 5) % 2);
                        break;
                    }
                    case 9:
                        if (t.face == Face.BOTTOM || t.y < 30.5f + 1.5f * noise(t.z * 0.2f, 0f, 0f, 0x9A1)) m = h.pat;
                        if (t.face == Face.TOP && Math.abs(t.x) < 1f && t.y > 40f && h.points != null)
                            return x.flat(h.points, t, 0);
                        break;
                    default:
                        break;
                }
                return Cheval.body(x, m, t, shift);
            }
        }
    }

    /** Dapple rings on a staggered grid of the face's own texels, away from the
     *  belly and neck; returns 0 where no dapple lands. */
    private int dapple(Texel t) {
        // Dapples stay off the belly, off everything at or below y 24, and off both neck cubes.
        if (t.face == Face.BOTTOM || t.y <= 24f || t.cube == c.neckLo || t.cube == c.neckUp) return 0;
        int a = t.i, b = t.j;
        // The grid uses cells 7 wide and 6 tall, and every odd row is shifted 4 columns so the
        // rings stagger.
        int row = Math.floorDiv(b, 6);
        int ca = Math.floorMod(a + (row & 1) * 4, 7);
        int cb = Math.floorMod(b, 6);
        // Each ring fills the 4x4 block at offsets 1 to 4 minus its four corners, which leaves 12
        // texels. For example a = 9, b = 7 gives row 1 and ca = (9 + 4) mod 7 = 6, which is
        // outside.
        boolean in = ca >= 1 && ca <= 4 && cb >= 1 && cb <= 4 && (ca != 1 && ca != 4 || cb != 1 && cb != 4);
        // A quarter of the cells, those whose hash has both low bits clear, stay empty.
        if (!in || (SkinNoise.hash(Math.floorDiv(a + (row & 1) * 4, 7), row, 0x50AA) & 3) == 0) return 0;
        // The middle two texels of a ring's top row take the lighter tone.
        boolean hi = (ca == 2 || ca == 3) && cb == 1;
        if (h.pat != null) return h.pat.tone(hi ? 4 : 3);
        return hi ? DAPPLE_HI : DAPPLE;
    }

    /** TOBIANO: true where the pattern material shows — the belly, and the body
     *  outside three lumpy coat-coloured ovals; on the neck, below a wavy line. */
    private boolean tobiano(Texel t) {
        if (t.y < 29f || t.face == Face.BOTTOM) return true;     // belly
        float sx = t.x >= 0 ? 1f : -1f;
        // The sign of x picks a separate noise slice for each side, so the left and right edges of
        // the ovals are not mirror images.
        float w = noise(t.z * 0.11f, t.y * 0.11f, sx * 3f, 0x70B) * 2.2f;
        if (t.cube == c.neckLo || t.cube == c.neckUp)
            return t.y < 48f + w && t.z < 22f;
        // These are three ellipses in z/y: one centred at z 16, y 43; one at z -5, y 40; one at z
        // -17, y 42. A texel inside any of them keeps the coat. The noise term k swells or shrinks
        // all three.
        float hs = (t.z - 16f) * (t.z - 16f) / 64f + (t.y - 43f) * (t.y - 43f) / 140f;
        float flank = (t.z + 5f) * (t.z + 5f) / 49f + (t.y - 40f) * (t.y - 40f) / 40f;
        float cr = (t.z + 17f) * (t.z + 17f) / 20f + (t.y - 42f) * (t.y - 42f) / 30f;
        float k = 1f + w * 0.35f;
        return !(hs < k) && !(flank < k) && !(cr < k * 0.9f);
    }

    /** OVERO: a band along the lower flank with a noisy upper edge; the top stays
     *  coat-coloured. */
    private boolean overo(Texel t) {
        if (t.face == Face.TOP) return false;          // the spine stays coat-coloured
        float sx = t.x >= 0 ? 1f : -1f;                // the two halves mirror
        float edge = 34f + 5f * noise(t.z * 0.12f, sx * 2f, 0f, 0x0E0);
        if (t.z > 10) edge -= 2;                       // lower towards the front
        return t.y < edge && t.y > 22;
    }

    /** APPALOOSA BLANKET: the hindquarters behind a ragged forward edge. */
    private boolean blanket(Texel t) {
        float edge = -2f + 4f * noise(t.y * 0.20f, t.x * 0.20f, 0f, 0xB1A);
        // The lower bound is y 31, or y 27 where z < -12.
        return t.z < edge && t.y > 31 - (t.z < -12 ? 4 : 0);  // dips over the rump
    }

    /** Exposed-bone coat: ribs down each side of the barrel, a notched spine, a
     *  ribbed neck and a hollow belly, picked per cube. */
    private int bone(Texel t, int shift) {
        int hole = 0x24201C;
        if (t.cube == c.torso && (t.face == Face.LEFT || t.face == Face.RIGHT)
                && t.z > -10 && t.z < 14 && t.y > 27 && t.y < 44) {
            // Each row down the flank shifts the rib 0.35 back. At y 34 the rib runs along z -
            // 3.5, and at y 44 along z itself.
            float along = t.z - (44f - t.y) * 0.35f;   // ribs slant down the flank
            // 2 of every 4 units along the slant are bone and the other 2 are hole.
            return Math.floorMod((int) Math.floor(along), 4) < 2
                    ? Cheval.body(x, h.coat, t, shift) : hole;
        }
        if (t.cube == c.breast && t.face == Face.FRONT
                && Math.abs(t.x) > 1.5f && t.y < 40) return hole;
        if ((t.cube == c.croup || t.cube == c.withers) && t.face == Face.TOP
                && Math.abs(t.x) < 1.5f) {
            return Math.floorMod((int) Math.floor(t.z), 3) == 0   // the spine, with a notch
                    ? h.coat.tone(4) : x.flat(h.coat, t, -1);
        }
        // Darker rows across the neck sides, every fourth row.
        if ((t.cube == c.neckLo || t.cube == c.neckUp) && t.side() && Math.floorMod(t.j, 4) == 0)
            return x.flat(h.coat, t, -2);
        if (t.cube == c.belly) return hole;
        return Cheval.body(x, h.coat, t, shift);
    }

    /** Basalt coat: glowing magma veins with a charred rim, and faint columns
     *  across the side faces. */
    private int basalt(Texel t, int shift) {
        // |noise| near zero traces thin lines where the noise changes sign. Under 0.025 is the hot
        // core, under 0.05 the outer glow, and under 0.085 the rim.
        float v = Math.abs(noise(t.x * 0.16f, t.y * 0.16f, t.z * 0.16f, 0xBA5));
        if (v < 0.05f) return glowRgb(v < 0.025f ? 0xFFC060 : 0xFF7A20, t, v < 0.025f ? 0.95f : 0.7f);
        if (v < 0.085f) return 0x5A2414;                   // charred rim around a vein
        // Left and right faces step the columns along z, the other side faces along x, and the
        // +0.5 centres each column on a texel. Non-side faces get col 1 and never darken.
        int col = t.side() ? Math.floorMod((int) Math.floor((t.face == Face.LEFT || t.face == Face.RIGHT ? t.z : t.x) + 0.5f), 4) : 1;
        return Cheval.body(x, h.coat, t, shift + (col == 0 ? -1 : 0));
    }

    /** Cut-facet coat: the tone steps across diagonal blocks, using the face's
     *  own i/j. */
    private int facets(Texel t, int shift) {
        // Facet edges lie where i + j or i - j is a multiple of 6. Cell hash 0 darkens the facet
        // and 3 lightens it.
        int a = t.i + t.j, b = t.i - t.j;
        if (Math.floorMod(a, 6) != 0 && Math.floorMod(b, 6) != 0) {
            int cell = hash(Math.floorDiv(a, 6), Math.floorDiv(b, 6), 0xA3E) % 4;
            return x.flat(h.coat, t, shift + (cell == 0 ? -1 : cell == 3 ? 1 : 0));
        }
        return x.flat(h.coat, t, shift + 1);               // facet edge catching light
    }

    /** Plate coat: panels separated by seams, brass rivets at the joins and a
     *  brass lip along the cube edges. */
    private int alloy(Texel t, int shift) {
        // Panels lie on a 6-texel grid. A join is where both the row and the column fall on the
        // grid.
        boolean si = Math.floorMod(t.i, 6) == 0, sj = Math.floorMod(t.j, 6) == 0;
        if (si && sj) return Mat.BRASS.tone(4);            // rivet heads at the joins
        if (!si && !sj) {
            // The lip is skipped on cubes 2 or fewer texels wide or tall, because there it would
            // cover the whole face.
            if (t.edge < 1f && t.cube.w > 2 && t.cube.h > 2)
                return x.flat(Mat.BRASS, t, 0);            // lip along the cube edge
            return x.flat(h.coat, t, shift);
        }
        return h.coat.tone(0);                             // the seams between plates
    }

    // Stained glass: a Voronoi lookup over world position. The nearest cell
    // picks the pane colour; the gap to the second-nearest decides whether the
    // texel lies on a lead join.
    private static final Mat[] GLASS = {
        Mat.hard("glassRuby",      0x5A0A18, 0x8A1428, 0xB82038, 0xDC3A50, 0xFF7A88),
        Mat.hard("glassSapphire",  0x0E1E5A, 0x1A3290, 0x2A4CC0, 0x4A74E4, 0x8EB0FF),
        Mat.hard("glassEmerald",   0x063A22, 0x0E5E36, 0x188A50, 0x2CB46C, 0x7AE6A6),
        Mat.hard("glassAmber",     0x5A3006, 0x8A4E0C, 0xBE7414, 0xE4A02A, 0xFFD27A),
        Mat.hard("glassAmethyst",  0x2E0E52, 0x4A1A7E, 0x6E2CAE, 0x9650DA, 0xC896FF),
        Mat.hard("glassAqua",      0x063A44, 0x0E5E6A, 0x188C96, 0x30B8C0, 0x86ECF0),
    };
    private static final int LEAD = 0x24202A, LEAD_HI = 0x5A5466;

    /** Stained-glass coat: lead joins between irregular panes, each pane one
     *  glass material with a faint glow. */
    private int stained(Texel t, int shift) {
        // All 27 cells around the texel are candidates. Each cell's seed sits in the middle 60% of
        // the cell along each axis, from 0.2 to 0.8 of its 6-unit width.
        float rcell = 6f;                          // Voronoi cell size
        int bx = (int) Math.floor(t.x / rcell), by = (int) Math.floor(t.y / rcell), bz = (int) Math.floor(t.z / rcell);
        float d1 = 1e9f, d2 = 1e9f; int best = 0;
        for (int dx2 = -1; dx2 <= 1; dx2++)
        for (int dy2 = -1; dy2 <= 1; dy2++)
        for (int dz2 = -1; dz2 <= 1; dz2++) {
            int cx = bx + dx2, cy = by + dy2, cz = bz + dz2;
            // Here too h is the candidate cell's hash and hides the HorseLook field; best keeps
            // this value for the winning cell.
            int h = SkinNoise.hash(cx * 73 + cz * 151, cy, 0x57A1) & 0x7FFFFFFF;
            float px = (cx + 0.2f + 0.6f * ((h & 0xFF) / 255f)) * rcell;
            float py = (cy + 0.2f + 0.6f * (((h >> 8) & 0xFF) / 255f)) * rcell;
            float pz = (cz + 0.2f + 0.6f * (((h >> 16) & 0xFF) / 255f)) * rcell;
            float d = (t.x - px) * (t.x - px) + (t.y - py) * (t.y - py) + (t.z - pz) * (t.z - pz);
            // When a new nearest seed appears, the old nearest becomes second nearest. Without
            // that step d2 could stay at 1e9 and every texel would read as deep inside a pane.
            if (d < d1) { d2 = d1; d1 = d; best = h; } else if (d < d2) d2 = d;
        }
        // The gap is the difference between the true distances to the two nearest seeds. For d1 =
        // 4 and d2 = 9 the gap is 3 - 2 = 1, so that texel is glass. Under 0.45 is the lead core,
        // under 0.9 the lighter rim.
        float gap = (float) Math.sqrt(d2) - (float) Math.sqrt(d1);
        if (gap < 0.9f) {
            // lead line: dark core with occasional gold, lighter rim
            return gap < 0.45f && posHash(t, 0x1EAD) % 9 == 0 ? Mat.GOLD.tone(4)
                 : gap < 0.45f ? LEAD : LEAD_HI;
        }
        // best was masked non-negative, so the index stays in range.
        Mat g = GLASS[(best >>> 3) % GLASS.length];
        // The local c is the pane colour and hides the Cheval field, so no cube can be reached
        // below this line.
        int c = Cheval.body(x, g, t, shift);
        return glowRgb(c, t, 0.22f);
    }

    /** Aurora coat: rare glowing sparkles and two wavy ribbons, green and violet,
     *  across the upper body. */
    private int aurora(Texel t, int shift) {
        int wool = Cheval.body(x, h.coat, t, shift);
        // Sparkles hit about 1 in 53 texels and are tested before the belly check, so they also
        // land underneath.
        if (posHash(t, 0xA57) % 53 == 0) return glowRgb(0xF4F0FF, t, 0.9f);
        if (t.face == Face.BOTTOM || t.y < 26f) return wool;

        float twist = 2.6f * (float) Math.sin(t.z * 0.22f + t.x * 0.08f)
                + 1.2f * (float) Math.sin(t.z * 0.51f + 1.7f);
        // These are bell-shaped bands: green centred on y 35 + twist with width 2.1, violet on y
        // 41.5 + 0.8 twist with width 1.7. A value of 1 means the centre line, and 0.12 is about
        // 1.46 widths away.
        float green = (float) Math.exp(-sq((t.y - 35.0f - twist) / 2.1f));
        float violet = (float) Math.exp(-sq((t.y - 41.5f - twist * 0.80f) / 1.7f));
        if (green < 0.12f && violet < 0.12f) return wool;

        int accent = green >= violet ? 0x5CFFB4 : 0xB47AFF;
        float strength = Math.max(green, violet);
        // The accent mix runs from 0.25 at the band edge to 0.85 on the centre line.
        int out = Col.mix(wool, accent, 0.25f + 0.60f * strength);
        if (strength > 0.45f) glowRgb(out, t, 0.35f + 0.45f * strength);
        return out;
    }
    private static float sq(float v) { return v * v; }

    /** Obsidian coat: glowing violet veins where the noise crosses zero, and
     *  diagonal bands stepping the tone on the side faces. */
    private int obsidian(Texel t, int shift) {
        float v = Math.abs(noise(t.x * 0.13f, t.y * 0.13f, t.z * 0.13f, 0x0B5));
        if (v < 0.035f) return glowRgb(v < 0.017f ? 0xE6B4FF : 0xA25CF0, t, v < 0.017f ? 0.95f : 0.7f);
        // +60 keeps the dividend positive for %, as with special 7. Sides step up by 2 in the
        // first 1.4 units of each 11-unit period and by 1 up to 2.4.
        float ov = (t.z * 0.6f + t.y * 0.8f + 60f) % 11f;
        int fct = shift + (ov < 1.4f && t.side() ? 2 : ov < 2.4f && t.side() ? 1 : 0)
                + (t.face == Face.TOP ? 1 : 0);
        // As with special 7, the total step is capped at +1.
        return Cheval.body(x, h.coat, t, Math.min(1, fct));
    }

    /** Cobalt for the porcelain brush-strokes. */
    private static final Mat COBALT = Mat.hard("cobalt",
            0x0E1A5A, 0x16288A, 0x2240B4, 0x3A60D6, 0x7090F0);

    /** Porcelain coat: a gold crest line, curling cobalt strokes, rare cobalt dots
     *  and faint pale sheen bands on the sides. */
    private int porcelain(Texel t, int shift) {
        if (t.face == Face.TOP && Math.abs(t.x) < 0.8f && t.y > 40) return Mat.GOLD.tone(3);  // gold crest
        // The stroke lies where the product of a wavy sine and a cosine is near zero. The v gate
        // shows it over a little more than half of each period of z + y, which is about 21 units
        // long.
        float w = (float) Math.sin(t.z * 0.42f + 1.3f * (float) Math.sin(t.y * 0.3f))
                * (float) Math.cos(t.y * 0.42f + t.x * 0.15f);     // a curling brush-stroke line
        float v = (float) Math.sin((t.z + t.y) * 0.3f);
        if (Math.abs(w) < 0.09f && v > -0.2f && t.y > 24)
            return Cheval.body(x, COBALT, t, shift);
        if (posHash(t, 0xC0B) % 41 == 0 && t.y > 26)
            return COBALT.tone(2);                       // rare cobalt dot
        int base = Cheval.body(x, h.coat, t, shift);
        // One sheen band falls every 13 units of z * 0.5 + y; the +80 keeps the dividend positive.
        return t.side() && (t.z * 0.5f + t.y + 80f) % 13f < 1.2f
                ? Col.mix(base, 0xFFFFFF, 0.5f) : base; // faint sheen band
    }

    /** Mosaic coat: grout lines every 5th texel, each tile's tone picked by its
     *  own hash, with the odd dark prismarine texel. */
    private int tiles(Texel t, int shift) {
        // Grout includes rows and columns 0, 5, 10 and so on.
        if (Math.floorMod(t.i, 5) == 0 || Math.floorMod(t.j, 5) == 0)
            return x.flat(h.coat, t, shift - 1);           // the grout line
        // The local c is the tile's tone pick and hides the Cheval field inside this method.
        int c = hash(Math.floorDiv(t.i, 5), Math.floorDiv(t.j, 5) + t.face.ordinal() * 97, 0x951) % 5;
        // About a third of the texels in tone-2 tiles become dark prismarine.
        if (c == 2 && hash(t.i, t.j, 0x952) % 3 == 0) return x.flat(HorseLooks.PRISMARINE_DARK, t, 1);
        return x.flat(h.coat, t, shift + (c == 0 ? -1 : c == 4 ? 1 : 0));
    }

    /** Paints the body cubes with the coat shader, shading muscle areas, the
     *  underside and the throat a step darker. */
    private void body() {
        // Muscle shading only applies to the plain, unpatterned coat, so patterns and special
        // coats are not darkened by it.
        p.fill(c.torso,  t -> coatT(t, h.special==0&&h.pattern==0&&t.side()&&t.face!=Face.FRONT&&t.face!=Face.BACK&&Cheval.muscle(t)?-1:0));
        p.fill(c.breast, t -> coatT(t, t.face == Face.BOTTOM ? -1 : 0));
        // A darker line down the middle of the rump's back face.
        p.fill(c.rump,   t -> coatT(t, (h.special==0&&t.face==Face.BACK&&Math.abs(t.x)<0.6f&&t.j<6) ? -1 : 0));
        p.fill(c.croup,   t -> coatT(t, 0));
        p.fill(c.withers, t -> coatT(t, 0));
        p.fill(c.belly,  t -> coatT(t, -1));
        p.fill(c.haunch,    t -> { x.keepZY(t, Cheval.HAUNCH);    return coatT(t, 0); });
        p.fill(c.shoulder,  t -> { x.keepZY(t, Cheval.SHOULDER); return coatT(t, 0); });
        p.fill(c.neckLo, t -> coatT(t, t.face == Face.FRONT ? -1 : 0));   // shaded throat
        p.fill(c.neckUp, t -> coatT(t, 0));
        // Brass cogs stamped on the shoulder and haunch of the plate coat.
        if (h.special == 4) {
            // This is a 5x5 cog with a dark hub; it is stamped after the fills so it lies over the
            // coat.
            String[] cog = {".b.b.", "bbbbb", ".bdb.", "bbbbb", ".b.b."};
            Map<Character,Integer> camp = PixelPainter.pal(
                    'b', Mat.BRASS.tone(3), 'd', Mat.BRASS.tone(0));
            x.stamp(c.shoulder, Face.RIGHT, 3, 4, cog, camp);
            x.stamp(c.haunch,    Face.RIGHT, 4, 4, cog, camp);
        }
    }

    /** The head's coat: flat for the bone coat, the coat shader for other special
     *  coats, otherwise the plain coat with the head's share of the pattern. */
    private int headT(Texel t, int shift) {
        if (h.special == 1) return x.flat(h.coat, t, shift);
        // Special coats 2 to 12 reuse the body shader on the head. A new special value above 12
        // falls through to the pattern switch below unless this range is widened.
        if (h.special >= 2 && h.special <= 12) return coatT(t, shift);
        switch (h.pattern) {
            case 4: return x.flat(spot(t, 0.22f, 1.2f) ? h.pat2 : h.pat, t, shift);
            case 8: { int hS = posHash(t, 0xF1E);
                      return hS % 11 == 0 ? x.flat(h.pat, t, 0) : x.flat(h.coat, t, shift); }
            // Falling off the end of the switch reaches the plain coat below.
            case 9: if (t.face != Face.TOP && t.y < 60 && t.z > 26) return x.flat(h.pat, t, shift);
        }
        return x.flat(h.coat, t, shift);
    }

    /** True where the head marking lands on the given head part (0 skull, 1
     *  face/bridge, 2 muzzle), by the horse's mark style. */
    private boolean mark(Texel t, int part) {
        // Markings only go on plain coats; any special coat turns them off. Styles 1, 2, 3 and 6
        // add a star on the skull, and styles 5 and 6 add a snip on the muzzle.
        int m = h.mark; if (m == 0 || h.special!=0) return false;
        boolean star = m == 1 || m == 2 || m == 3 || m == 6;
        boolean snip = m == 5 || m == 6;
        // Style 4 covers the skull top forward of lz -2, the face top and its upper sides, and
        // most of the muzzle. There it takes the muzzle colour instead of white.
        if (m == 4) {
            if (part == 0) return t.face == Face.TOP && t.lz > -2;
            if (part == 1) return t.face == Face.TOP || (t.side() && t.face != Face.BACK && t.ly > 0.5f);
            return t.face == Face.TOP || t.face == Face.FRONT
                    || (t.side() && t.ly > -1);
        }
        if (part == 0) return star && t.face == Face.TOP && Math.abs(t.lx) < 2 && t.lz > 0 && t.lz < 3;
        if (part == 1) { if (m == 2) return t.face == Face.TOP && Math.abs(t.lx) < 1;
                         return m == 3 && t.face == Face.TOP && Math.abs(t.lx) < 1 && t.lz < 11; }
        // muzzle
        if (m == 2) return (t.face == Face.TOP && Math.abs(t.lx) < 2)
                || (t.face == Face.FRONT && Math.abs(t.lx) < 2 && t.j < 1);
        if (snip) return (t.face == Face.TOP && Math.abs(t.lx) < 1.5f && t.lz > 15.5f)
                || (t.face == Face.FRONT && Math.abs(t.lx) < 1.5f && t.j < 2);
        return false;
    }

    /** Bridle: browband, cheek straps and (optionally studded) straps over the
     *  head cubes, plus the bit rings on the muzzle sides. Returns the colour if
     *  this texel carries bridle, else null. */
    private Integer bridle(Texel t, Cube cb) {
        Mat l = h.leather; boolean on = false;
        if (cb == c.skull) {
            // The headband is one unit of lz on the skull's top and sides. The top also takes the
            // next unit forward.
            on = t.lz >= -2 && t.lz < -1 && t.face != Face.BOTTOM && t.face != Face.BACK && t.face != Face.FRONT;
            if (!on && t.face == Face.TOP && t.lz >= -1 && t.lz < 0) on = true;
        } else if (cb == c.face) {
            on = t.lz >= 11 && t.lz < 12 && t.face != Face.BACK;                  // noseband
            if (!on && t.side() && t.ly >= 0 && t.ly < 1 && t.lz < 11)            // cheek strap
                on = true;
        } else if (cb == c.bridge) {
            on = t.lz >= 11 && t.lz < 12;
        } else if (cb == c.mandible) {
            on = t.lz >= 11 && t.lz < 12;
        }
        if (on) {
            // Studs fall on every other texel by i + j parity.
            if (h.studs && Math.floorMod(t.i + t.j, 2) == 0) return x.flat(h.metal, t, 1);
            return x.flat(l, t, t.face == Face.TOP ? 0 : -1);
        }
        if (cb == c.muzzle && (t.face == Face.LEFT || t.face == Face.RIGHT)) {
            // In this 2x2 ring the diagonal where both halves agree is lighter and the other
            // diagonal darker.
            if (t.lz >= 14.5f && t.lz < 16.5f && t.ly >= -4 && t.ly < -2) return x.flat(h.metal, t,
                    (t.lz < 15.5f) == (t.ly < -3) ? 1 : -1);                     // 2x2 bit ring
        }
        return null;
    }

    /** Paints the head: bridle first, then markings, then the head coat. */
    private void head() {
        p.fill(c.skull,  t -> { Integer b = bridle(t, c.skull); return b != null ? b : mark(t, 0) ? x.flat(MARK, t, 0) : headT(t, 0); });
        p.fill(c.face,   t -> { Integer b = bridle(t, c.face); return b != null ? b : mark(t, 1) ? x.flat(MARK, t, 0) : headT(t, t.face == Face.BOTTOM ? -1 : 0); });
        p.fill(c.bridge, t -> { Integer b = bridle(t, c.bridge); return b != null ? b : mark(t, 1) ? x.flat(MARK, t, 0) : headT(t, 0); });
        // Muzzle: coat on the sides and top up to the nose, muzzle colour at the tip.
        p.fill(c.muzzle, t -> { Integer b = bridle(t, c.muzzle);
                               // The muzzle tip, meaning the front, the bottom and everything past
                               // lz 17, takes the muzzle colour.
                               return b != null ? b : mark(t, 2) ? x.flat(h.mark == 4 ? h.muzzle : MARK, t, 0)
                                 : (t.face != Face.FRONT && t.face != Face.BOTTOM && !(t.lz > 17)) ? headT(t, 0)
                                 : x.flat(h.muzzle, t, 0); });
        p.fill(c.jawC,   t -> (t.face != Face.FRONT && !(t.lz > 3))
                ? headT(t, -1) : x.flat(h.muzzle, t, 0));
        p.fill(c.mandible, t -> { Integer b = bridle(t, c.mandible);
                               return b != null ? b : headT(t, t.face == Face.BOTTOM ? -1 : 0); });
        p.fill(c.jowl,   t -> { x.keepZY(t, PixelPainter.mask("_#####_","#######","#######","#######","__###__")); return headT(t, t.face == Face.BOTTOM ? -1 : 0); });
        // Nostrils and mouth.
        Map<Character,Integer> m = PixelPainter.pal('n', h.muzzle.tone(0), 'N', h.muzzle.tone(1), 'm', h.muzzle.tone(1));
        // The bone coat swaps the nostril and mouth colours and uses a broken mouth line.
        if (h.special == 1) m = PixelPainter.pal('n',0x24201C,'N',0x3A3430,'m',0x24201C);
        x.stamp(c.muzzle, Face.FRONT, 0, 1,
            new String[]{".Nn..nN.",".n....n.","........","........","........","........",
                         h.special == 1 ? "m.m.m.m." : ".mmmmmm."},
            m);
        x.stamp(c.muzzle, Face.LEFT, 0, 1, new String[]{"n","N"}, m);   // nostril + its shadow
        x.stamp(c.muzzle, Face.RIGHT, 3, 1, new String[]{"n","N"}, m);
        // Ear: the front face is shaded, its inner column darkest.
        p.fill(c.ear1, t -> t.face == Face.FRONT ? headT(t, t.i == 1 ? -2 : -1) : headT(t, 0));
        // Ear tip: mane-coloured top and first row on plain coats.
        p.fill(c.ear2, t -> { x.keepXY(t, PixelPainter.mask("_#","##","##"));
                              // The ear tip takes the mane colour only on plain coats.
                              if (h.special == 0 && (t.face == Face.TOP || t.j == 0)) return x.c(h.mane, t, 0);
                              return headT(t, t.face == Face.FRONT ? -1 : 0); });
    }

    /** Paints a hair texel in the mane material, varied by the look's hair style.
     *  `idx` is the lock index, `crown` marks the crest cubes. */
    private int hairT(Texel t, int lg, int idx, boolean crown) {
        Mat m = h.mane;
        switch (h.hair) {
            case 1: { glowRgb(h.mane.tone(3), t, 0.45f);
                      if (t.side() && t.down() > 0.55f) lg += 1; }
            break;
            // Only == 0 is tested on the unmasked hash, so a negative remainder just counts as a
            // miss. The same holds for the sparse strands and the case 9 brightening below.
            case 2: { if (SkinNoise.hash(t.u, t.v, 0x57A2) % 9 == 0) return glowRgb(0xFFF4FF, t, 0.9f);
                      glowRgb(h.mane.tone(3), t, 0.45f); }
            break;
            case 3: glowRgb(h.hairGlow, t, t.side() && t.down() > 0.5f ? 0.75f : 0.5f);
                      if (t.side() && t.down() > 0.6f) lg += 1;
            break;
            case 4: { int hh = Math.floorMod(t.i + t.j, 3) == 0 ? 1
                                 : Math.floorMod(t.i - t.j, 4) == 0 ? -1 : 0;
                      int col = x.flat(m, t, lg + hh); if (hh > 0) glowRgb(h.hairGlow, t, 0.35f); return col; }
            case 5: if (SkinNoise.hash(t.u, 7, 0x4E1) % 4 == 0) lg -= 1;                // sparse darker strands
            break;
            case 6: if (h.mane2 != null && Math.floorMod(t.j, 4) == 0)
                          return x.flat(h.mane2, t, 0);                                   // every 4th row in the second colour
                      return x.flat(m, t, lg + (Math.floorMod(t.i,2)==0 ? 0 : -1));      // odd strands a shade darker
            // floorMod keeps the tint index in range for any lock index and any downward position.
            case 7: int tint = RAINBOW_TINTS[Math.floorMod(idx + (int) (t.down()*2f), RAINBOW_TINTS.length)];
                      if (t.side() && t.down() > 0.7f) glowRgb(h.hairGlow, t, 0.25f);     // glowing tips
                      return Col.mix(x.c(m, t, lg), tint, 0.45f);
            // Mane style 1 colours only the centre strip of the crest. Other styles colour locks 3
            // and up when a second colour exists.
            case 8: if (h.maneStyle == 1) { if (crown && Math.abs(t.lx) < 1) m = h.mane2; }  // crest strip
                      else if (h.mane2 != null && idx >= 3) m = h.mane2;                   // outer locks in the second colour
            break;
            // Only texels that resolve to the brightest mane tone glow, and a hairGlow of 0 means
            // none.
            case 9: if (h.hairGlow != 0 && x.c(m, t, lg) == m.tone(4)) glowRgb(h.hairGlow, t, 0.4f);
                      if (SkinNoise.hash(t.u, 11, 0x61F) % 5 == 0 && t.side()) lg += 1;
            break;
        }
        return x.c(m, t, lg);
    }

    /** Braided lock: the side faces keep a narrow strip, the bottom rows are
     *  cut away, the row above them takes the second mane colour, and the rows
     *  alternate in shade. */
    private int braidT(Texel t, int k) {
        // The 0.001 margin stops a height a hair over a whole number from adding a row: fh 6.0 and
        // 6.0005 both give 6 rows. j counts from the top, so fromBottom 0 is the bottom row.
        int rows = (int) Math.ceil(t.fh - 0.001f);
        int fromBottom = rows - 1 - t.j;
        if (t.side() && fromBottom < 3) t.alpha = 0;
        // On left and right faces only column 1 survives, which narrows the braid to one texel.
        if ((t.face == Face.LEFT || t.face == Face.RIGHT) && (t.i == 0 || t.i >= 2)) t.alpha = 0;
        if (t.side() && fromBottom == 3 && h.mane2 != null) return x.flat(h.mane2, t, 0);
        // The shade alternates by row, and the LEFT face starts one row off so the two sides show
        // opposite phases.
        int cross = Math.floorMod(t.j + (t.face == Face.LEFT ? 1 : 0), 2) == 0 ? 0 : -1;
        return hairT(t, cross, k, false);
    }

    private void hair() {
        boolean shortMane = h.maneStyle == 1, braid = h.maneStyle == 2;
        p.fill(c.fore1,  t -> hairT(t, 0, 0, false));
        // A short mane hides this cube, but it still returns a colour.
        p.fill(c.fore2,  t -> { if (shortMane) t.alpha = 0; x.jag(t, 2); return hairT(t, 0, 1, false); });
        for (int i = 0; i < c.maneC.length; i++) {
            final int k = i;
            p.fill(c.maneC[i], t -> { if (shortMane) x.jag(t, 0); else x.jagBack(t, 1); return hairT(t, 0, k, true); });
            p.fill(c.lockC[i], t -> { if (shortMane) { t.alpha = 0; return 0; }
                                      if (braid) return braidT(t, k);
                                      // Hair styles 3 and 5 cut the locks one step deeper.
                                      x.jag(t, h.hair == 5 || h.hair == 3 ? 4 : 3);
                                      return hairT(t, t.face == Face.RIGHT ? 0 : -1, k, false); });
        }
        // Tail root: its top face takes the coat, the rest is hair.
        p.fill(c.t1,     t -> t.face == Face.TOP
                ? (h.special == 0 ? x.flat(h.coat, t, 0) : coatT(t, 0))
                : hairT(t, -1, 0, false));
        p.fill(c.t2,     t -> hairT(t, 0, 1, false));
        p.fill(c.t3,     t -> hairT(t, 0, 2, false));
        p.fill(c.t3s,    t -> {
            x.jag(t, 2); x.jagBack(t, 2);
            return hairT(t, 0, 3, false);
        });
        p.fill(c.t4,     t -> {
            x.jagBack(t, 3); x.jag(t, 2); return hairT(t, 1, 4, false);
        });
    }

    private boolean socks(boolean front) { return front ? h.socksFront : h.socksHind; }

    /** Paints a lower-leg texel: socks up to their height, otherwise the special
     *  coat, the pattern's leg treatment, the points colour or the plain coat. */
    private int lowerT(Texel t, boolean front, int lg) {
        boolean s = socks(front); int sh = front ? h.sockH : h.sockHHind;
        // The sock height sets the sock's top: tall socks (2 or more) reach y 19 in front and y 20
        // behind, height 1 reaches y 11, and height 0 reaches y 6.5.
        float top = sh >= 2 ? (front ? 19.0f : 20.0f) : sh == 1 ? 11.0f : 6.5f;
        if (s && t.y < top) return x.c(h.socks, t, 0);
        // Socks win over special coats, and special coats win over patterns.
        if (h.special != 0) {
            // Copper band at the top of the long leg cubes on the plate coat.
            if (h.special == 4 && t.cube.h > 10 && t.j < 2) return x.flat(Mat.COPPER, t, 0);
            return coatT(t, lg);
        }
        switch (h.pattern) {
            case 2: return x.flat(h.pat, t, lg);
            case 4: return x.flat(spot(t, 0.42f, 1.5f) ? h.pat2 : h.pat, t, lg);
            case 8: return coatT(t, lg);
        }
        if (h.points != null) return x.flat(h.points, t, lg);
        if (h.pattern == 7 && t.side() && Math.floorMod((int) Math.floor(t.y), 3) == 0 && t.y > 12)
            return x.flat(h.pat, t, 0);                         // bands down the leg
        return x.flat(h.coat, t, lg);
    }

    /** Feathering colour: the leg's own colour when there are no socks and the
     *  sock material is the feather one, otherwise the sock material. */
    private int featherMat(boolean front, Texel t, int lg) {
        if (!socks(front) && h.socks == HorseLooks.FEATHER) return lowerT(t, front, lg);
        return x.c(h.socks, t, lg);
    }

    /** Paints the legs, feathering and hooves. */
    private void legs() {
        p.fill(c.forearm, t -> {
                // Points below y 22 go through lowerT so the points colour and socks run up from
                // the cannon.
                if (h.points!=null && h.special==0&&t.y<22) return lowerT(t, true, 0);
                if (h.pattern == 7 && t.side() && Math.floorMod((int) Math.floor(t.y), 3) == 0)
                     return x.flat(h.pat, t, 0);                      // bands down the forearm
                // Tall socks reach y 21 on the forearm, above the 19 used on the cannon.
                if (socks(true)&&h.sockH>=2&&t.y<21) return x.c(h.socks, t, 0);  // tall socks up the forearm
                return coatT(t, t.face == Face.BACK ? -1 : 0); });
        p.fill(c.thigh, t -> {
            if (t.face == Face.BACK &&t.j<3) return coatT(t,-1);
            if (h.pattern==7&&t.side()&&t.y<30&&Math.floorMod((int) Math.floor(t.y),3)==0) return x.flat(h.pat,t,0);
            return coatT(t,0);
        });
        p.fill(c.cannonF, t -> lowerT(t, true,  t.j < 2 ? -1 : 0));
        p.fill(c.cannonB,  t -> lowerT(t, false, 0));
        p.fill(c.hock, t -> lowerT(t, false, -1));
        // k 0 paints the front leg parts and k 1 the hind ones.
        for (int k = 0; k < 2; k++) {
            boolean front = k == 0;
            Cube pa = front ? c.pastern : c.pasternB,
                 fe = front ? c.feather : c.featherB,
                 ho = front ? c.hoof   : c.hoofB;
            p.fill(pa, t -> lowerT(t, front, -1));
            // An unfeathered leg hides the whole feather cube.
            p.fill(fe, t -> { if (!h.feathers) { t.alpha = 0; return 0; }     // unfeathered legs: no fringe
                               x.keepZY(t, Cheval.FANON);
                               if (t.face == Face.FRONT && t.j < 4) t.alpha = 0;
                               x.jag(t, 3); return featherMat(front, t, t.face == Face.TOP ? 1 : 0); });
            p.fill(ho, t -> t.face == Face.TOP ? lowerT(t, front, -1) : x.c(h.hoof, t, 0));
            // darker sole row across the hoof front
            x.stamp(ho, Face.FRONT, 0, 0, new String[]{".......",".......","ddddddd"},
                    PixelPainter.pal('d', h.hoof.tone(1)));
        }
    }

    /** Eye cubes, lid line, iris and highlight stamps, and an optional glow. */
    private void eyes() {
        for (VanillaSpecies.Eye e : new VanillaSpecies.Eye[]{c.eyeR, c.eyeL}) {
            p.fill(e.upperCube,
                    t -> t.face == Face.FRONT && t.j == (int) Math.ceil(t.fh) - 1 ? h.mane.tone(0) : headT(t, 0));
            p.fill(e.lowerCube, t -> headT(t, 0));
            p.fill(e.pupilCube, t -> h.eyeGlow != 0 ? glowRgb(h.eyeGlow, t, 0.9f) : 0x0C0808);
        }
        // A glowing eye replaces the iris colour with the glow colour.
        int iris = h.eyeGlow != 0 ? h.eyeGlow : h.iris;
        int lid = h.special == 1 ? 0x14100E : h.coat.tone(1);
        int dark = h.special == 1 ? 0x14100E : Col.shade(iris, 0.5f);
        Map<Character,Integer> eyes = PixelPainter.pal('I', iris, 'h', 0xF4F0EC, 'd', dark, 'L', lid);
        // The two 3x3 stamps mirror each other: the lid row sits on top and the highlight on the
        // outer side.
        x.stamp(c.skull, Face.RIGHT, 6, 1, new String[]{"LLL", "dIh", "IdI"}, eyes);
        x.stamp(c.skull, Face.LEFT, 1, 1, new String[]{"LLL", "hId", "IdI"}, eyes);
        if (h.eyeGlow != 0) {
            // Glow rows 2 and 3 match stamp rows 1 and 2, which hold the iris, and the columns
            // match the stamp columns 6 to 8 and 1 to 3.
            for (int i = 0; i < 3; i++) {
                x.glow(c.skull, Face.RIGHT, 6 + i, 2, iris, 0.85f);
                x.glow(c.skull, Face.RIGHT, 6 + i, 3, iris, 0.6f);
                x.glow(c.skull, Face.LEFT, 1 + i, 2, iris, 0.85f);
                x.glow(c.skull, Face.LEFT, 1 + i, 3, iris, 0.6f);
            }
        }
    }

    /** One cloth panel's pattern in cloth `cl` with trim `tr`; most patterns
     *  put the trim along the panel's edge. */
    private int clothT(Texel t, Mat cl, Mat tr, int patt) {
        boolean border = t.edge < 1f;
        switch (patt) {
            case 1:  // check
                // On a 6-texel check, trim bands are 2 wide. Crossings are darker, and cloth cells
                // have a canvas line at offset 4.
                boolean a = Math.floorMod(t.i, 6) < 2, b = Math.floorMod(t.j, 6) < 2;
                if (a && b) return x.flat(tr, t, -1);
                if (!a && !b) {
                    if (Math.floorMod(t.i,6)!=4 && Math.floorMod(t.j,6)!=4) return x.c(cl, t, 0);
                    return x.flat(Mat.CANVAS, t, 0);
                }
                return x.flat(Math.floorMod(t.i+t.j,2)==0 ? tr : cl, t, 0);
            case 2:  // horizontal bands
                int band = Math.floorMod(t.j, 5);
                if (border) return x.flat(tr, t, 0);
                return band == 0 ? x.flat(tr, t, 0)
                     : band == 2 ? x.flat(Mat.CANVAS, t, 1)
                     : x.c(cl, t, 0);
            case 3:  // ragged side edges
                if (t.face == Face.LEFT || t.face == Face.RIGHT) x.jag(t, 2);
                return x.c(cl, t, 0);
            case 4:  // diagonal lattice
                if (border) return x.flat(tr, t, 0);
                return Math.floorMod(t.i+t.j,6)>=2 && Math.floorMod(t.i-t.j,6)>=2
                    ? x.c(cl, t, 0) : x.flat(tr, t, -1);
            case 5:  // fleur-de-lis on a staggered grid
                if (border) return x.flat(tr, t, 0);
                // Every other 7-wide column is shifted 3 rows. The lily is a stem at column 3,
                // rows 1 to 3, a crossbar on row 2, and feet at columns 2 and 4 on row 4.
                int ci = Math.floorMod(t.i, 7), cj = Math.floorMod(t.j + (Math.floorDiv(t.i, 7)&1)*3, 6);
                boolean lily = ci==3 && cj>=1 && cj<=3 || cj==2 && ci>=2 && ci<=4 || cj==4 && (ci==2||ci==4);
                return lily ? x.flat(tr, t, 1) : x.c(cl, t, 0);
            case 6:  // scattered stars
                if (border) return x.flat(tr, t, 0);
                int ph = hash(t.i / 3, t.j / 3 + t.face.ordinal() * 41, 0x57A);
                // One in 5 blocks of 3x3 gets a star on its centre texel.
                boolean star = ph % 5 == 0 && Math.floorMod(t.i,3)==1 && Math.floorMod(t.j,3)==1;
                return star ? tr.tone(4) : x.c(cl, t, 0);
            case 7:  // diamonds
                if (border) return x.flat(tr, t, 0);
                // This is the Manhattan distance from the centre of an 8x8 cell; a ring at 3 plus
                // a centre dot make the diamond.
                int di = Math.abs(Math.floorMod(t.i,8)-4) + Math.abs(Math.floorMod(t.j,8)-4);
                return di==3 || di==0 ? x.flat(tr, t, 0) : x.c(cl, t, 0);
            default:
                if (border) return x.flat(tr, t, 0);
                return x.c(cl, t, 0);
        }
    }

    /** The saddle: saddle cloth, seat, pommel, cantle, flaps and girth. */
    private void saddle() {
        Mat l = h.leather;
        p.fill(c.tClothTop, t -> clothT(t, h.clothMat, h.trim, h.cloth));
        p.fill(c.tClothSide, t -> {
            if (t.face == Face.LEFT || t.face == Face.RIGHT) {
                // Round off the lower corners.
                float fb = t.ly + 2f;
                float fe = Math.min(t.lz + 11f, 6f - t.lz);
                if (fb < 3f && fe < 3f
                        && (3f-fb)*(3f-fb) + (3f-fe)*(3f-fe) > 9f) t.alpha = 0;
            }
            return clothT(t, h.clothMat, h.trim, h.cloth);
        });
        // Stitching runs along the second texel in from the edge, on every other texel.
        p.fill(c.tSeat,    t -> { if (t.face == Face.TOP && t.edge < 1.5f && t.edge >= 0.5f && Math.floorMod(t.i + t.j, 2) == 0) return l.tone(4);
                                  return x.c(l, t, t.face == Face.TOP ? 0 : -1); });
        p.fill(c.tPommel, t -> x.c(l, t, t.face == Face.TOP ? 1 : -1));
        p.fill(c.tCantle, t -> x.c(l, t, t.face == Face.TOP ? 1 : -1));
        p.fill(c.tFlap,    t -> { if (t.edge < 1) return x.flat(l, t, -1);        // darker rim
                                  return x.c(l, t, 0); });
        p.fill(c.tGirth,  t -> { if (t.face != Face.RIGHT && t.face != Face.LEFT || t.j < 2 || t.j > 3) return x.flat(l, t, -1);
                                  return x.flat(h.metal, t, t.j == 2 ? 1 : -1); });   // buckle
        p.fill(c.tGirthB, t -> x.flat(l, t, -1));
    }

    /** Armour plate: verdigris patches on copper, a darker rim, a rivet row
     *  inside it, otherwise the plate material. */
    private int plate(Texel t, Mat m) {
        // Patina is tested before the rim, so it can cover copper edges too.
        if (m == Mat.COPPER && noise(t.x * 0.2f, t.y * 0.2f, t.z * 0.2f, 0xC0B) > 0.35f)
            return x.flat(Mat.VERDIGRIS, t, 0);                       // patina patches
        if (t.edge < 1) return x.flat(m, t, -1);
        if (t.edge < 2 && Math.floorMod(t.i + t.j, 3) == 0) return m.tone(4);
        return x.c(m, t, 0);
    }

    /** Tack extras: breast collar, collar, saddlebag, bedroll, caparison or
     *  barding, peytral, chanfron, plume, horns, pipe and lantern. */
    private void extras() {
        Mat l = h.leather;
        Mat mt = h.metal;
        // Tassels appear only with cloth style 4.
        boolean tassels = h.cloth == 4;
        // Breast collar: a strap on the top two rows, tassels below it when the
        // cloth style has them.
        p.fill(c.tBreast, t -> { if (t.j < 2) { if (Math.abs(t.lx) < 1.5f) return x.flat(mt, t, 1);
                                       if (h.studs && Math.floorMod(t.i, 2) == 0) return x.flat(mt, t, 0);   // studs
                                       return x.flat(l, t, t.face == Face.TOP ? 0 : -1); }
                                 if (tassels && Math.floorMod(t.i, 3) != 2 && t.face != Face.TOP) {  // narrow strips
                              // The length is 3 to 5 rows below the strap and depends only on i,
                              // so each column hangs straight.
                              int len = 3 + hash(t.i, 1, 0x7A5) % 3;     // ragged deterministic length
                              if (t.j >= 2 + len) { t.alpha = 0; return 0; }
                              return Math.floorMod(t.i / 3, 2) == 0
                                  ? x.flat(h.clothMat, t, 0) : x.flat(h.trim, t, 0);                          // alternating tassel colours
                              }
                        // Any texel that is neither strap nor tassel is hidden.
                        t.alpha = 0; return 0; });
        // The two rings sit 3 texels in from each end, so they stay symmetric for any width.
        p.fill(c.tCollarS, t -> { if (t.face == Face.RIGHT && (t.i == 3 || t.i == t.fw - 4))
                                         return x.flat(mt, t, t.j == 0 ? 1 : 0);
                                  if (h.studs && t.side() && t.j == 2 && Math.floorMod(t.i, 2) == 0) return mt.tone(4);
                                  return x.c(l, t, t.face == Face.TOP ? 1 : 0); });
        p.fill(c.tCollarT, t -> x.c(l, t, 0));
        p.fill(c.tCollarD, t -> x.c(l, t, t.face == Face.BACK ? 1 : 0));
        // Saddlebag: tan cloth with a dark strap row and a buckle on the right face.
        p.fill(c.tBag,     t -> {
                                    if (t.face == Face.RIGHT && t.j == 3 && t.i >= 3 && t.i <= 4)
                                        return x.flat(mt, t, 1);
                                    if (t.side() && t.j == 3)
                                        return x.flat(TAN, t, -2);
                                    return x.c(TAN, t, t.j < 3 && t.side() ? -1 : 0); });
        // Bedroll: rolled ends checkered in cloth and trim, two leather ties.
        p.fill(c.tRoll,    t -> {
            if (t.face == Face.LEFT || t.face == Face.RIGHT) return (t.i + t.j) % 2 == 0 ? h.clothMat.tone(3) : h.trim.tone(2);
            if (t.i == 3 || t.i == 10) return x.flat(l, t, -1);    // ties
            return x.c(h.clothMat, t, Math.floorMod(t.j, 2) == 0 ? 0 : -1);
        });
        // Skirt style 1 is plate barding; otherwise a cloth caparison.
        boolean barding = h.skirt == 1;
        p.fill(c.tSkirt,   t -> {
            // Barding hides everything below ly -2, and every 4th row is a darker seam.
            if (barding) { if (t.ly < -2) { t.alpha = 0; return 0; }
                           return Math.floorMod(t.j, 4) == 3 ? x.flat(h.armor, t, -1) : plate(t, h.armor); }
            if (t.face==Face.LEFT||t.face==Face.RIGHT) {
                // Rounded lower corners and a notched bottom fringe.
                float fb = t.ly + 15f, fe = Math.min(t.lz + 21f, 21f - t.lz);
                if (fb < 8f && fe < 8f && (8f-fb)*(8f-fb) + (8f-fe)*(8f-fe) > 64f) t.alpha = 0;
                if (fb < 2f && Math.floorMod(t.i,4) >= 2) t.alpha = 0;
            }
            if (t.face != Face.FRONT && t.face != Face.BACK) {
                if (t.edge<1.5f) return x.flat(h.capaTrim,t,0);
                return clothT(t, h.capa,h.capaTrim,5);
            }
            return x.flat(h.capa, t, -1); });
        p.fill(c.tCroup,  t -> barding ? plate(t, h.armor) : clothT(t, h.capa,h.capaTrim,5));
        p.fill(c.tRear,   t -> barding ? plate(t, h.armor) : clothT(t, h.capa,h.capaTrim,5));
        p.fill(c.tPeytral, t -> { if (Math.abs(t.lx) < 0.6f && t.face == Face.FRONT) return x.flat(h.armor, t, 1);   // central ridge
                                 return plate(t, h.armor); });
        p.fill(c.tChanfrein, t -> { if (Math.abs(t.lx) < 0.6f) return x.flat(h.armor, t, 1);     // central ridge
                                      return plate(t, h.armor); });
        p.fill(c.tPlume, t -> { x.jag(t, 2); x.jagBack(t, 2);
            return x.c(h.plume, t, Math.floorMod(t.j, 3) == 0 ? -1 : 0); });
        // Gold horns with spiral grooves; the raised groove glows faintly.
        for (Cube horn : new Cube[]{c.tHorn1, c.tHorn2, c.tHorn3}) {
            p.fill(horn, t -> {
                // Adding floor(ly * 1.5) to i slants the stripes, so they wind around the horn.
                int groove = Math.floorMod(t.i + (int) Math.floor(t.ly * 1.5f), 3);
                int col = x.flat(Mat.GOLD, t, groove == 0 ? -1 : groove == 1 ? 1 : 0);
                if (groove == 1) glowRgb(0xFFE8A0, t, 0.3f);
                return col;
            });
        }
        // Brass pipe with a dark opening on top.
        p.fill(c.tPipe, t -> {
            // The top face is a brass rim around a dark opening.
            if (t.face == Face.TOP) return t.edge < 0.6f ? Mat.BRASS.tone(4) : 0x161412;
            return x.flat(Mat.BRASS, t, t.j < 1 ? 1 : Math.floorMod(t.j, 3) == 0 ? -1 : 0);
        });
        // Lantern: glowing panes inside a dark iron frame.
        p.fill(c.tLantern, t -> {
            // Everything but the thin frame and the top and bottom faces glows, and row 1 is the
            // brightest.
            if (!(t.edge < 0.6f) && t.face != Face.TOP && t.face != Face.BOTTOM)
                return glowRgb(t.j == 1 ? 0xFFF0B0 : 0xFFD27A, t, 0.9f);
            return x.flat(Mat.IRON_DARK, t, 0);
        });
        p.fill(c.tLanternH, t -> x.flat(Mat.IRON_DARK, t, 0));
    }
}
