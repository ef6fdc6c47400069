/*
 * Paints vote-chest models procedurally, one colour per texel. paint turns an animation frame into
 * a diagonal sweep position and runs a Job. The Job walks the model's cubes, finds each cube's
 * material by its uvSource (or falls back on its role) and hands the Painter a per-texel function.
 * shade sends each material to a helper that builds colour from nine-step dark-to-light ramps, the
 * texel's distance to the face border, five-pixel planks and rnd noise keyed on texel coordinates,
 * so the same model repaints the same way. Besides returning a colour, helpers write alpha, glow
 * and glowA on the Texel, so a texel can be see-through yet glow. CLASSE_FORT materials take their
 * ramps from the style's category and vary detail with its level, and glint lays the moving
 * highlight over many results last.
 */
package com.solvinix.client.companion.crate;

import com.solvinix.client.companion.model.Cube;
import com.solvinix.client.companion.model.Face;
import com.solvinix.client.companion.paint.Col;
import com.solvinix.client.companion.paint.Painter;
import com.solvinix.client.companion.paint.Texel;

/** Peinture procédurale des coffres de vote : un matériau par cube, chaque couleur
 *  dérivée du texel (face, position, bruit) et du style. */
final class VotePaint {

    /**
     * Private constructor: everything is reached through the static paint.
     */
    private VotePaint() {}

    /**
     * One material per cube, looked up in GrandModel.mats. shade's switch expression has no
     * default, so every constant here must have a case there.
     */
    enum Mat {
        BRASS_CASING, ANDESITE_CASING, COPPER_CASING, COPPER_SPRUCE, SPRUCE_CRATE, CARDBOARD, CARDBOARD_TOP, TAPE, LABEL, PAPER,
        BRASS, BRASS_DARK, ANDESITE, COPPER, COPPER_DARK, SHAFT, SPRUCE, COG, GAUGE,
        NEEDLE, LEATHER, DARK,
        // — domaine maison —
        COCARDE, STENCIL, LEATHER_DARK, LEATHER_TAN, LEATHER_PANEL_LIGHT, LEATHER_PANEL_DARK,
        CANVAS_COPPER, SPRUCE_PANEL, COUNTER, LAMP_RED, LAMP_GREEN, GLASS, TAG,
        ENGRAVE_VOTE, ENGRAVE_BALLOT, ENGRAVE_CHECK, ENGRAVE_OVAL, ENGRAVE_URN,
        // CLASSE_FORT
        CASING_T, INNER_T, BAR_T, BAR_DARK_T, TRIM_T, STRAP_T, STRAP2_T, EMBLEM_T, GEM_T, GLASS_T, COLUMN_T, LEAK
    }

    // Rampes canoniques (du plus sombre au plus clair).
    static final int[] BRASS = {0x592424, 0x724731, 0x9E6947, 0xBF8E55, 0xCEA05A, 0xD7AA5E, 0xE4B763, 0xF7CB6C, 0xFFEB8C};
    /**
     * bar, casing and planks read ramps up to index 8, so every ramp passed to them needs nine
     * entries. PATINA, TAPE and the six-entry leather ramps are only read at lower indices.
     */
    static final int[] ANDESITE = {0x353B39, 0x404543, 0x505351, 0x60635F, 0x707570, 0x828784, 0x8F9691, 0x9AA49D, 0xA8B3AB};
    static final int[] COPPER = {0x7A3C28, 0x904931, 0x9A5038, 0xA75A40, 0xB26247, 0xC26B4C, 0xC87456, 0xD67B5B, 0xE3826C};
    static final int[] PATINA = {0x2F6E62, 0x3F8A7A, 0x5BB09A, 0x7CCFB4};
    static final int[] SPRUCE = {0x291A0C, 0x301E0E, 0x3A2411, 0x442B15, 0x492F17, 0x4F3218, 0x53381A, 0x5A3E1E, 0x6A4A26};
    static final int[] OAK = {0x553A1F, 0x5A4424, 0x614B2E, 0x70522E, 0x7A5A34, 0x82613A, 0x886539, 0x9A7444, 0xA8824E};
    static final int[] STONE = {0x3C3A39, 0x444140, 0x4B4948, 0x4F4F4F, 0x555453, 0x5E5B5A, 0x67625F, 0x726C69, 0x7E7874};
    static final int[] CARD = {0x855F38, 0x936A40, 0xA88053, 0xAD865C, 0xB28C64, 0xC69E71, 0xCCA478, 0xD3AB7F, 0xDCB487};
    static final int[] TAPE = {0xC4B3A1, 0xD0C3B5, 0xD7CCC0, 0xE4DCD2};
    static final int[] LEATHER = {0x3A2012, 0x4A2A18, 0x5E3620, 0x6E4228, 0x845232, 0x9A6440};
    static final int[] LEATHER_D = {0x1C0E08, 0x26140C, 0x321A10, 0x3E2214, 0x4A2A18, 0x56321E};

    // — domaine maison —
    static final int[] TAN = {0x5A3018, 0x6A3E20, 0x8A5530, 0xA06838, 0xB27846, 0xC48A54, 0xD49C64, 0xE0AE78, 0xEABC88};
    /**
     * TAN and DARKLEATHER serve as the middle ramp of casing, whose centre is laid as planks, so
     * they keep nine entries.
     */
    static final int[] DARKLEATHER = {0x1A0E08, 0x24140C, 0x301A10, 0x3A2014, 0x442818, 0x4E2E1C, 0x5A3622, 0x664028, 0x744A30};
    /**
     * IRON_R, GOLD_R and DIAMOND_R are the metal ramps chosen by metalRamp. Single GOLD_R and
     * DIAMOND_R steps also colour nails, buttons and pedestal trim directly.
     */
    static final int[] IRON_R = {0x1E2026, 0x2E3038, 0x3E414A, 0x4E525C, 0x5E636E, 0x707682, 0x828896, 0x969CAA, 0xAEB4C2};
    static final int[] GOLD_R = {0x5A3008, 0x7A4A10, 0xA06A14, 0xC88A1E, 0xE0A428, 0xF2BE3A, 0xFAD25A, 0xFFE27A, 0xFFF0A0};
    static final int[] DIAMOND_R = {0x0A3A48, 0x125A6A, 0x1A7A8C, 0x2898AA, 0x40B4C4, 0x60CCDA, 0x88E0EA, 0xB4F0F6, 0xE4FCFF};
    static final int[] OAK_DARK = {0x1A130C, 0x231A10, 0x2C2014, 0x352718, 0x3E2E1C, 0x483522, 0x523C26, 0x5C442C, 0x684C32};
    /** Laque (intérieur Or). */
    static final int[] LACQUER = {0x3A0A0C, 0x52100E, 0x6A1612, 0x821E16, 0x96281C, 0xA83222, 0xBC402C, 0xCC5034, 0xDA6040};
    /** Émail bleu nuit (intérieur Diamant). */
    static final int[] NAVY = {0x0A1024, 0x101832, 0x16203E, 0x1C284A, 0x223058, 0x2A3A66, 0x344676, 0x405486, 0x4E6296};
    /** Velours (intérieur Prestige, socle). */
    static final int[] VELVET = {0x1A0828, 0x260C3A, 0x32104C, 0x3E165E, 0x4A1C70, 0x582482, 0x682E94, 0x7A3AA6, 0x8E4AB8};
    /** Cuir oxblood (sangles Or). */
    static final int[] OXBLOOD = {0x2A0A08, 0x3A100A, 0x4E160C, 0x642012, 0x7A2A18, 0x8E3620};
    /** Cuir bleu nuit (sangles Diamant). */
    static final int[] NAVY_LEATHER = {0x0C1020, 0x141A30, 0x1C2440, 0x242E50, 0x2E3A62, 0x3A4876};
    /** Cuir violet profond (sangles Prestige). */
    static final int[] VIOLET_LEATHER = {0x1E0A2A, 0x2A0E3A, 0x38144C, 0x461A5E, 0x562270, 0x682C84};
    /**
     * Middle ramp of CANVAS_COPPER's casing.
     */
    static final int[] CANVAS = {0x4A4632, 0x5E5A40, 0x6E6A4E, 0x7E7A5A, 0x8E8A66, 0x9C9872, 0xAAA67E, 0xB8B48A, 0xC4C096};

    /** Bulletin : 13 colonnes x 9 lignes. Check : 10x7. Urne : 11x8. */
    static final String[] BALLOT = {
            ".....###.....", ".....#.#.....", ".....#.#.....",
            "..#########..", "..#.......#..", "..#.......#..",
            "..#.#####.#..", "..#.......#..", "..#########.."};
    /**
     * Rows are read top to bottom and '#' marks an engraved cell. sym takes the width from the
     * first row, so every row of a bitmap must have that length.
     */
    static final String[] CHECK = {
            "........##", ".......##.", "......##..", ".....##...",
            "##..##....", ".####.....", "..##......"};
    static final String[] URN = {
            "...#####...", "..#.....#..", ".#########.", ".#..###..#.",
            "##.......##", ".#.......#.", ".#.......#.", ".#########."};

    static void paint(Painter p, GrandModel m, GrandStyle s, int frame) {
        // Frames of 0 or less park the sweep at -9, which glint treats as off because it is below
        // -2. Frame 1 gives -0.2 + 1.4·0.5/6 ≈ -0.083, and each further frame adds 1.4/6 ≈ 0.233,
        // so frame 6 gives ≈ 1.083 and the band crosses 0..1 in glint's diagonal coordinate.
        float sweep = frame <= 0 ? -9f : -0.2f + 1.4f * (frame - 0.5f) / 6f;
        new Job(p, m, s, sweep).run();
    }

    /**
     * Holds the painter, model, style and the sweep for one paint call, so each per-texel helper
     * reads them from fields. sweep stays fixed for the whole job.
     */
    private static final class Job {
        final Painter p;
        final GrandModel m;
        final GrandStyle s;
        final float sweep;

        Job(Painter p, GrandModel m, GrandStyle s, float sweep) {
            this.p = p; this.m = m; this.s = s; this.sweep = sweep;
        }

        void run() {
            for (Cube c : m.model.cubes()) {
                // Shared cubes are not painted here.
                if (c.shared()) continue;
                // Materials are keyed by the cube's uvSource, so cubes with the same UV source get
                // the same material.
                Mat mat = m.mats.get(c.uvSource);
                if (mat == null) {
                    // Cubes without a material are painted by role: beam, pedestal, or else a
                    // plain brass bar.
                    if (m.role(c) == GrandModel.Role.BEAM) {
                        // Faisceau : texel transparent, rayons en lueur seule.
                        p.fill(c, this::beam);
                    } else if (m.role(c) == GrandModel.Role.PEDESTAL) {
                        // CLASSE_FORT : velours bordé d'or.
                        p.fill(c, this::pedestalT);
                    } else {
                        p.fill(c, t -> bar(t, BRASS));
                    }
                    // Without this continue, shade would switch on a null material and throw a
                    // NullPointerException.
                    continue;
                }
                p.fill(c, t -> shade(t, mat));
            }
        }

        int shade(Texel t, Mat mat) {
            // Dessus du panneau du corps : lueur de l'intérieur.
            if (t.cube == m.bodyPanel && t.face == Face.TOP) return interior(t);
            // The body-panel check above runs before this switch, so that panel's top shows the
            // interior glow whatever its material is.
            int c = switch (mat) {
                case BRASS_CASING -> glint(t, casing(t, BRASS, SPRUCE, false, false));
                case ANDESITE_CASING -> casing(t, ANDESITE, OAK, true, false);
                case COPPER_CASING -> casing(t, COPPER, STONE, true, true);
                case COPPER_SPRUCE -> casing(t, COPPER, SPRUCE, false, true);
                case SPRUCE_CRATE -> crate(t);
                case CARDBOARD -> cardboard(t);
                case CARDBOARD_TOP -> cardboardTop(t);
                // The double modulo keeps the index in 0..2 even for negative coordinates, and TOP
                // adds one, which stays within TAPE's four entries. Example: i = 1, j = 0 gives 7
                // % 3 = 1, so TAPE[1] on the sides and TAPE[2] on top.
                case TAPE -> TAPE[((t.i * 7 + t.j * 3) % 3 + 3) % 3 + (t.face == Face.TOP ? 1 : 0)];
                case LABEL -> label(t);
                case PAPER -> paper(t);
                case BRASS -> glint(t, bar(t, BRASS));
                // Inline nine-step ramp, darker than BRASS at each step. It is built anew for
                // every texel.
                case BRASS_DARK -> bar(t, new int[]{0x3A1C16, 0x592424, 0x724731, 0x8A5A3A, 0x9E6947, 0xAF794F, 0xBF8E55, 0xCEA05A, 0xE4B763});
                case ANDESITE, SHAFT -> bar(t, ANDESITE);
                case COPPER -> patina(t, bar(t, COPPER));
                case COPPER_DARK -> patina(t, bar(t, new int[]{0x5A2A1C, 0x6E3424, 0x7A3C28, 0x904931, 0x9A5038, 0xA75A40, 0xB26247, 0xC26B4C, 0xC87456}));
                case SPRUCE -> planks(t, SPRUCE, false, 0);
                case COG -> cog(t);
                case GAUGE -> gauge(t);
                // The needle always glows faintly. Column 0 takes the lighter colour.
                case NEEDLE -> { t.glow = 0xFF5060; t.glowA = 0.25f;
                    yield t.i == 0 ? 0xE85A6A : 0xC63F51; }
                case LEATHER -> leather(t);
                case DARK -> 0x1A1410;
                // — domaine maison —
                case COCARDE -> glint(t, cockade(t));
                case STENCIL -> stencilPaint(t);
                case LEATHER_DARK -> leatherWith(t, LEATHER_D);
                case LEATHER_TAN -> tanLeather(t);
                case LEATHER_PANEL_LIGHT -> glint(t, casing(t, BRASS, TAN, false, false));
                case LEATHER_PANEL_DARK -> glint(t, casing(t, BRASS, DARKLEATHER, false, false));
                case CANVAS_COPPER -> casing(t, COPPER, CANVAS, false, true);
                case SPRUCE_PANEL -> crate(t);
                case COUNTER -> counter(t);
                case LAMP_RED -> lamp(t, 0xE03028, 0xFF8070);
                case LAMP_GREEN -> lamp(t, 0x30C850, 0xA0FFB0);
                // Column 0 is the light streak of the glass.
                case GLASS -> t.i == 0 ? 0xF0FCFF : 0xB8DEE6;
                case TAG -> tag(t);
                case ENGRAVE_VOTE -> glint(t, engraved(t, 0));
                case ENGRAVE_BALLOT -> glint(t, engraved(t, 1));
                case ENGRAVE_CHECK -> glint(t, engraved(t, 2));
                case ENGRAVE_OVAL -> glint(t, engraved(t, 3));
                case ENGRAVE_URN -> glint(t, engraved(t, 4));
                // — CLASSE_FORT —
                case CASING_T -> tierCasing(t);
                case INNER_T -> tierInner(t);
                case BAR_T -> glint(t, tierBar(t, metalRamp()));
                // darker keeps the ramp length, so tierBar can still read index 8.
                case BAR_DARK_T -> tierBar(t, darker(metalRamp()));
                // On BOIS the trim is copper with patina. Other categories use their own metal
                // ramp with glint.
                case TRIM_T -> s.category == GrandStyle.Category.BOIS
                        ? patina(t, bar(t, COPPER))
                        : glint(t, tierBar(t, metalRamp()));
                case STRAP_T -> strapT(t, strapRamp());
                // The second strap scales every entry of the category's strap ramp by 0.72 through
                // Col.shade.
                case STRAP2_T -> strapT(t, darker6(strapRamp()));
                case EMBLEM_T -> glint(t, emblemT(t));
                case GEM_T -> gemT(t);
                case GLASS_T -> glassT(t);
                case COLUMN_T -> columnT(t);
                // Fully transparent, so only the glow shows, blended from glow2 toward white.
                case LEAK -> { t.alpha = 0; // fuite : texel transparent, lueur seule
                    t.glow = Col.mix(s.glow2, 0xFFFFFF, 0.3f); t.glowA = 1f; yield 0; }
            };
            return c;
        }

        /** Cerclage : bord en rampe métal (brass), cannelure puis planches (mid) au centre ;
         *  seam ajoute des taches de patine sur le cadre. */
        int casing(Texel t, int[] brass, int[] mid, boolean vertical, boolean seam) {
            int w = t.cube.texW(t.face), h = t.cube.texH(t.face);
            int i = t.i, j = t.j;
            // Faces under 6 px on a side have no room for two frame rings plus the groove, so they
            // fall back to a plain bar.
            if (w < 6 || h < 6) return bar(t, brass);
            // d is the texel's distance in pixels to the nearest face border: 0 on the outer ring,
            // 1 on the next, and so on. On an 8x8 face, texel (3,2) gives min(3, 2, 4, 5) = 2.
            int d = Math.min(Math.min(i, j), Math.min(w - 1 - i, h - 1 - j));
            float n = rnd(t.u * 131 + t.v * 7919);
            if (d == 0) {
                // br marks the bottom and right ring, tl the top and left. The two corners where
                // they meet, (0, h-1) and (w-1, 0), get the darkest step.
                boolean br = i == w - 1 || j == h - 1;
                boolean tl = i == 0 || j == 0;
                if (br && tl) return brass[0];
                if (br) return n > 0.85f ? brass[0] : brass[1];
                int c = n > 0.8f ? brass[4] : brass[2];
                // With seam, outer-ring texels whose noise passes 0.93 become PATINA[1]. The
                // second ring below uses 0.95 and PATINA[2].
                return seam && n > 0.93f ? PATINA[1] : c;
            }
            if (d == 1) {
                // Second ring: the right column and bottom row take middle steps and the rest the
                // brightest, which reads as a bevel lit from the top left.
                if (i == w - 2 && j > 1) return n > 0.7f ? brass[5] : brass[4];
                if (j == h - 2 && i > 1) return n > 0.6f ? brass[6] : brass[5];
                int c = n > 0.7f ? brass[7] : n > 0.25f ? brass[8] : brass[6];
                return seam && n > 0.95f ? PATINA[2] : c;
            }
            if (d == 2) {
                // Liseré d'ombre : la cannelure.
                return Col.mix(mid[1], mid[0], 0.4f + 0.3f * n);
            }
            // From d = 3 inward the middle ramp is laid as planks offset by 3. At the top edge,
            // row j = 3 is therefore a board seam, right against the groove.
            return planks(t, mid, vertical, 3);
        }

        /** Sangle de cuir : bords sombres, couture claire en pointillés. */
        int leatherWith(Texel t, int[] r) {
            int w = t.cube.texW(t.face);
            int i = t.i, j = t.j;
            int c = rnd(t.u * 7 + t.v * 13) > 0.6f ? r[3] : r[2];
            // Edge columns take the darkest step. When w > 4, the columns next to them carry a
            // stitch on every even row.
            if (i == 0 || i == w - 1) return r[0];
            if ((i == 1 || i == w - 2) && j % 2 == 0 && w > 4) return 0xB89060;
            // TOP replaces the noisy colour with r[4], so r needs at least five entries.
            if (t.face == Face.TOP) c = r[4];
            return c;
        }

        // — helpers CLASSE_FORT —

        /** Malle de voyage = coffre de bois cerclé de cuivre. */
        boolean voyage() { return m.sh == GrandStyle.Shape.VOTE_MALLE1; }

        /**
         * This switch expression has no default, so it compiles only while every Category constant
         * is mapped. innerRamp and strapRamp follow the same rule.
         */
        int[] metalRamp() {
            return switch (s.category) {
                case BOIS -> BRASS;
                case FER -> IRON_R;
                case OR, PRESTIGE -> GOLD_R;
                case DIAMANT -> DIAMOND_R;
            };
        }

        int[] innerRamp() {
            return switch (s.category) {
                case BOIS -> SPRUCE;
                case FER -> OAK_DARK;
                case OR -> LACQUER;
                case PRESTIGE -> VELVET;
                case DIAMANT -> NAVY;
            };
        }

        int[] strapRamp() {
            return switch (s.category) {
                case BOIS -> LEATHER;
                case FER -> LEATHER_D;
                case OR -> OXBLOOD;
                case PRESTIGE -> VIOLET_LEATHER;
                case DIAMANT -> NAVY_LEATHER;
            };
        }

        static int[] darker(int[] r) {                       // rampe décalée de deux crans vers le sombre
            int[] o = new int[r.length];
            // Entry i takes r[i-2], clamped at index 0, then shaded at 0.92. So o[0], o[1] and
            // o[2] all come from r[0], and o[3] from r[1]. The length is unchanged, so nine-step
            // callers stay within bounds.
            for (int i = 0; i < r.length; i++) o[i] = Col.shade(r[Math.max(0, i - 2)], 0.92f);
            return o;
        }
        static int[] darker6(int[] r) {
            int[] o = new int[r.length];
            // Each entry is shaded at 0.72 with no index shift.
            for (int i = 0; i < r.length; i++) o[i] = Col.shade(r[i], 0.72f);
            return o;
        }

        /** Coque extérieure : Bois = caisse (cerclée de cuivre pour la malle de voyage),
         *  sinon cerclage métal de la catégorie autour de l'intérieur. */
        int tierCasing(Texel t) {
            if (s.category == GrandStyle.Category.BOIS) {
                // The travel trunk gets a copper-banded spruce casing with patina spots. Other
                // BOIS chests use the plain crate.
                return voyage() ? casing(t, COPPER, SPRUCE, false, true) : crate(t);
            }
            int[] r = metalRamp();
            int w = t.cube.texW(t.face), h = t.cube.texH(t.face);
            // Below 6 px on a side there is no room for the frame, so the whole face is a bar.
            if (w < 6 || h < 6) return bar(t, r);
            int d = Math.min(Math.min(t.i, t.j), Math.min(w - 1 - t.i, h - 1 - t.j));
            // casing is called only for d up to 2, so it returns its frame or groove and never
            // reaches its plank centre. The innerRamp passed in colours only the groove.
            if (d <= 2) return casing(t, r, innerRamp(), false, false);  // cerclage
            return quiltOrPlanks(t);                         // intérieur
        }

        /** Parois intérieures : Bois = planches, sinon planches ou capitons selon le niveau. */
        int tierInner(Texel t) {
            // BOIS interiors are spruce planks with no offset.
            if (s.category == GrandStyle.Category.BOIS) return planks(t, SPRUCE, false, 0);
            return quiltOrPlanks(t);
        }

        /** Niveaux 1-2 : planches (clous dorés au niveau 2) ; au-delà : capitonnage en losanges. */
        int quiltOrPlanks(Texel t) {
            int[] r = innerRamp();
            // Levels 1 and 2 lay inner-ramp planks offset by 3.
            if (s.level() <= 2) {
                int c = planks(t, r, false, 3);
                // Nails sit where j is a multiple of 5 and i mod 8 = 4. With offset 3, j = 0, 5,
                // 10 give k = 2, so the nails fall on the bright middle row of each board.
                if (s.level() == 2 && Math.floorMod(t.j, 5) == 0 && Math.floorMod(t.i, 8) == 4)
                    c = GOLD_R[6];
                return c;
            }
            // a and b step along the two diagonals. Both are 0 every 6 px along each diagonal, for
            // example at (3,3) and (6,0), which places the buttons. Where only one of them is 0,
            // the thread is drawn.
            int a = Math.floorMod(t.i + t.j, 6), b = Math.floorMod(t.i - t.j, 6);
            if (a == 0 && b == 0) {                          // bouton de capiton
                // Prestige buttons are gold. Every other category at this level gets the diamond
                // button with a cyan glow.
                if (s.prestige()) { t.glow = GOLD_R[8]; t.glowA = 0.35f; return GOLD_R[7]; }
                t.glow = 0x9CF0FF; t.glowA = 0.4f; return DIAMOND_R[7];
            }
            if (a == 0 || b == 0) return r[1];               // fil entre losanges
            // Inside a lozenge, (a < 3) == (b < 3) splits it into four quarters that alternate
            // r[5] and r[4]. Texels with a = 1 or b = 5 are lifted toward r[7].
            int c = ((a < 3) == (b < 3)) ? r[5] : r[4];
            if (a == 1 || b == 5) c = Col.mix(c, r[7], 0.5f);
            return t.face == Face.TOP ? Col.mix(c, r[8], 0.15f) : c;
        }

        /** Barre métal ; à partir du niveau 2, filet médian sur les faces latérales. */
        int tierBar(Texel t, int[] r) {
            int c = bar(t, r);
            int w = t.cube.texW(t.face), h = t.cube.texH(t.face);
            // The bar is returned unchanged unless the level is at least 2, the face passes
            // t.side(), both sides are at least 5 px and the texel is clear of a two-pixel border.
            if (s.level() < 2 || !t.side() || w < 5 || h < 5
                    || t.i <= 1 || t.i >= w - 2 || t.j <= 1 || t.j >= h - 2) return c;
            // mid = h/2 rounds down. With h = 8 the dark line is at j = 4 and the pale one at j =
            // 5. With h = 5, mid = 2 and j = 3 is already border, so only the dark line shows.
            int mid = h / 2;
            // Columns with i mod 3 = 2 are skipped, which makes the line dashed.
            if (t.j == mid && Math.floorMod(t.i, 3) != 2) return r[2];           // filet
            if (t.j == mid + 1 && Math.floorMod(t.i, 3) != 2) return r[8];       // pâle au-dessous
            return c;
        }

        /** Sangle : couture dorée à partir du niveau 2. */
        int strapT(Texel t, int[] r) {
            int w = t.cube.texW(t.face);
            int i = t.i, j = t.j;
            float n = rnd(t.u * 7 + t.v * 13);
            int c = n > 0.6f ? r[3] : r[2];
            if (i == 0 || i == w - 1) return r[0];
            // From level 2 the stitches are gold. Below that they match leatherWith's stitch
            // colour.
            if ((i == 1 || i == w - 2) && j % 2 == 0 && w > 4)
                return s.level() >= 2 ? GOLD_R[6] : 0xB89060;
            if (t.face == Face.TOP) c = r[4];
            return c;
        }

        /** Gemme à facettes : reflet haut-gauche, ombre bas-droite, cœur clair, bord sombre. */
        int gemT(Texel t) {
            // Two five-step gem ramps, the first for prestige. Index 0 is the rim, 1 the
            // lower-right shadow, 2 the body, 3 the upper-left highlight and 4 the core.
            int[] g = s.prestige() ? new int[]{0x5A0A4A, 0xA0188A, 0xE040C8, 0xFF8AEE, 0xFFE0FA}
                    : new int[]{0x0A4A5A, 0x1890A8, 0x40D0E8, 0x9AF4FF, 0xF0FFFF};
            int w = t.cube.texW(t.face), h = t.cube.texH(t.face);
            // u and v map texel centres to -0.5..0.5. On a 4-px face the nearest centres sit at
            // ±0.125, so |u| + |v| is at least 0.25 and the 0.2 core never shows. Odd widths put a
            // centre at 0.
            float u = (t.i + 0.5f) / w - 0.5f;
            float v = (t.j + 0.5f) / h - 0.5f;
            int c = (u < 0 && v < 0) ? g[3] : (u > 0 && v > 0) ? g[1] : g[2];
            if (Math.abs(u) + Math.abs(v) < 0.2f) c = g[4];
            // The rim test comes last, so the rim overrides both the quadrant colour and the core.
            if (t.edge < 0.12f) c = g[0];
            t.glow = g[3]; t.glowA = 0.85f;
            return glint(t, c);
        }

        /** Vitre teintée par catégorie ; lueur à partir du niveau 3. */
        int glassT(Texel t) {
            int c = switch (s.category) {
                case OR -> 0xF0E4C4;
                case PRESTIGE -> 0xE4D0F4;
                case DIAMANT -> 0xC8F4FA;
                default -> 0xB8DEE6;
            };
            // Glass glows only from level 3, in its own tint.
            if (s.level() >= 3) { t.glow = c; t.glowA = 0.25f; }
            // Column 0 is a white streak.
            return t.i == 0 ? 0xFFFFFF : c;
        }

        /** Lampe de colonne, teinte par catégorie. */
        int columnT(Texel t) {
            return switch (s.category) {
                case OR -> lamp(t, 0xD08010, 0xFFD060);
                case PRESTIGE -> lamp(t, 0xA020C0, 0xFF90F0);
                case DIAMANT -> lamp(t, 0x20A8D0, 0xA0F4FF);
                // BOIS and FER use the same lamp colours as LAMP_RED.
                default -> lamp(t, 0xE03028, 0xFF8070);
            };
        }

        /** Emblème de façade avant : gravure de vote, ou symbole du type de coffre en relief. */
        int emblemT(Texel t) {
            // Vote chests show an engraved plate instead: the VOTE word on the travel trunk and
            // the urn on other shapes.
            if (s.kind == GrandStyle.Kind.VOTE) return engraved(t, voyage() ? 0 : 4);
            int[] r = metalRamp();
            // Only the front face carries the emblem. The other faces are bars in the category
            // metal.
            if (t.face != Face.FRONT) return bar(t, r);
            int w = t.cube.texW(t.face), h = t.cube.texH(t.face);
            int i = t.i, j = t.j;
            int d = Math.min(Math.min(i, j), Math.min(w - 1 - i, h - 1 - j));
            // Two rings form the bevel: dark on the bottom and right, light on the top and left.
            if (d == 0) return (i == w - 1 || j == h - 1) ? r[1] : r[3];
            if (d == 1) return (i == w - 2 || j == h - 2) ? r[4] : r[8];
            int code = kindSym(i, j, w, h);
            if (code == 0) {
                // A background texel whose up-left neighbour lies inside the symbol gets r[8],
                // which draws a light edge along the symbol's lower-right side.
                if (kindSym(i - 1, j - 1, w, h) != 0) return r[8];       // arête claire du relief
                float n = rnd(t.u * 61 + t.v * 7);
                // Even rows mix two steps by noise and odd rows are flat, which gives the moiré
                // background.
                return (j % 2 == 0) ? (n > 0.5f ? r[6] : r[5]) : r[6];   // fond moiré
            }
            // Zones 1 and 4 are outlines. Zone 2 glows magenta on prestige, cyan at level 3, and
            // otherwise falls to r[4] like other fills. Zone 3 takes r[7].
            if (code == 1 || code == 4) return r[1];         // contour
            if (s.prestige() && code == 2) { t.glow = 0xFF8AEE; t.glowA = 0.5f; return 0xC040B0; }
            if (s.level() == 3 && code == 2) { t.glow = 0x9AF4FF; t.glowA = 0.4f; return 0x60D8F0; }
            return code == 3 ? r[7] : r[4];
        }

        /** Symbole du type de coffre, centré sur la plaque. 0 = rien, sinon code de zone du motif. */
        int kindSym(int i, int j, int w, int h) {
            // sc fits a 6 x 5.5 motif inside the plate minus its borders. x and y map the texel
            // centre into motif space, with the face centre at (3, 2.75). Example: w = 17, h = 16
            // gives sc = min(2, 2) = 2, and i = 8 gives x = 3.
            float sc = Math.min((w - 5) / 6f, (h - 5) / 5.5f);
            float x = (i + 0.5f - w / 2f) / sc + 3f, y = (j + 0.5f - h / 2f) / sc + 2.75f;
            // Points outside the motif box are background.
            if (x < 0 || x > 6 || y < 0 || y > 5.5f) return 0;
            return switch (s.kind) {
                // Sword codes of 8 or more become zone 3, and other non-zero codes become zone 1.
                case WEAPON -> { int sw = ChestEmblems.swords(x, y); yield sw == 0 ? 0 : 1 + (sw >= 8 ? 2 : 0); }
                case ARMOR -> ChestEmblems.shield(x, y);     // bouclier
                case COMPANION -> ChestEmblems.paw(x, y);    // patte
                case MOUNT -> ChestEmblems.shoe(x, y);       // fer
                case DUOS -> ChestEmblems.notes(x, y);       // doubles croches
                case DANSES, POSES, GROUPE -> ChestEmblems.note(x, y);  // note simple
                case PRESTIGE -> ChestEmblems.diamond(x, y); // diamant
                // Kinds not listed draw no symbol.
                default -> 0;
            };
        }

        /** Socle CLASSE_FORT : velours en damier, bord or, liseré lumineux. */
        int pedestalT(Texel t) {
            if (t.face == Face.TOP) {
                // The top face has a gold rim where t.edge is under 0.5. Inside is a velvet
                // checker of 4-px squares: (5, 2) gives 1 + 0 = 1, so VELVET[1].
                if (t.edge < 0.5f) return GOLD_R[7];
                return Math.floorMod(t.i / 4 + t.j / 4, 2) == 0 ? VELVET[2] : VELVET[1];
            }
            if (t.face == Face.BOTTOM) return VELVET[0];
            int h = t.cube.texH(t.face);
            // Side faces, top to bottom: bright gold row, glowing lilac row, velvet, and a dark
            // gold bottom row.
            if (t.j == 0) return GOLD_R[8];
            if (t.j == 1) { t.glow = 0xF0C8FF; t.glowA = 0.95f; return 0xF4D8FF; }   // liseré lumineux
            if (t.j == h - 1) return GOLD_R[2];
            // Every sixth column is a darker velvet stripe.
            return Math.floorMod(t.i, 6) == 0 ? VELVET[1] : VELVET[3];
        }

        /** Cuir tan, ombré sur les faces droite et arrière. */
        int tanLeather(Texel t) {
            int h = t.cube.texH(t.face);
            float n = rnd(t.u * 13 + t.v * 7);
            // Top and bottom faces ignore the edge rows and take flat or noisy tan.
            if (t.face == Face.TOP) return n > 0.7f ? TAN[7] : TAN[6];
            if (t.face == Face.BOTTOM) return TAN[2];
            // On the side faces, the bottom row is a darker seam and the top row a highlight.
            if (t.j == h - 1) return TAN[3];
            if (t.j == 0) return TAN[7];
            int c = n > 0.66f ? TAN[6] : n > 0.2f ? TAN[5] : TAN[4];
            if (t.face == Face.RIGHT || t.face == Face.BACK) c = Col.mix(c, TAN[2], 0.35f);  // ombre latérale
            return c;
        }

        /** Compteur : chiffres lumineux sur les côtés, laiton devant et derrière. */
        int counter(Texel t) {
            int w = t.cube.texW(t.face), h = t.cube.texH(t.face);
            // Front and back faces are plain brass. The digits appear only on the other faces.
            if (t.face == Face.FRONT || t.face == Face.BACK) return BRASS[3];
            // cellules de 4x5 px, segments allumés au hasard
            int seg = t.j % 5, col = t.i % 4;
            // Each 4x5 cell can light rows 1–3 of columns 1–2. The cell turns on when noise keyed
            // by its cell row j/5, cell column i/4 and face passes 0.25, so all texels of a cell
            // agree. The centre-left texel can still drop out on its own noise.
            boolean digit = seg > 0 && seg < 4 && col > 0 && col < 3
                    && rnd(t.j / 5 * 31 + t.i / 4 * 7 + t.face.ordinal()) > 0.25f
                    && !(seg == 2 && col == 1 && rnd(t.j * 3 + t.i) > 0.5f);
            // The border test comes after the digit is computed and wins over it. Faces under 2 px
            // tall are all brass.
            if (t.i == 0 || t.i == w - 1 || h < 2) return BRASS[4];            // bords laiton
            return digit ? 0xF0EAD8 : 0x161412;                          // segment allumé / éteint
        }

        /** Ampoule : dégradé radial, reflet et lueur. */
        int lamp(Texel t, int base, int hot) {
            int w = t.cube.texW(t.face), h = t.cube.texH(t.face);
            float dx = (t.i + 0.5f) / w - 0.5f, dy = (t.j + 0.5f) / h - 0.5f;
            // r is 0 at the centre, 1 at the middle of each edge and about 1.41 in the corners. So
            // glowA falls from 0.9 to 0.5, and to about 0.33 in the corners.
            float r = (float) Math.sqrt(dx * dx + dy * dy) * 2f;
            t.glow = hot; t.glowA = 0.9f - 0.4f * r;
            // Upper-left highlight inside r < 0.6.
            if (dx < -0.1f && dy < -0.1f && r < 0.6f) return 0xFFFFFF;          // reflet
            // The blend weight is capped at 1, so the colour stops changing past the edge
            // midpoints.
            return Col.mix(hot, base, Math.min(1f, r));
        }

        /** Étiquette cartonnée : œillet et inscription sur les faces avant et arrière. */
        int tag(Texel t) {
            // Only the front and back carry print. The other faces are plain card.
            if (t.face != Face.FRONT && t.face != Face.BACK) return 0xD8CCA8;
            int w = t.cube.texW(t.face), h = t.cube.texH(t.face);
            int i = t.i, j = t.j;
            if (i == 0 || j == 0 || i == w - 1 || j == h - 1) return 0x8A7A5A; // bord carton
            // The eyelet covers rows 1–2 at the centre: two columns on even widths (w = 10: i = 4,
            // 5) and one on odd widths (w = 9: i = 4).
            if (Math.abs(i - w / 2f + 0.5f) < 1f && j >= 1 && j <= 2) return 0x3A2A1A;   // œillet
            // The 15x5 VOTE word is centred with x0 = (w - 15)/2, and its top row is j = h/2 - 1.
            // For example, h = 12 puts its rows at j = 5..9.
            int x = i - (w - 15) / 2, y = j - h / 2 + 1;                        // inscription
            if (x >= 0 && y >= 0 && x < 15 && y < 5) {
                // Letters repeat every 4 px: 3 px of glyph, then 1 px of gap.
                int letter = x / 4, col = x % 4;
                if (col < 3 && glyph(letter, col, y)) return 0x4A2A18;
            }
            // Every ninth diagonal step is a fibre fleck.
            return (i * 3 + j) % 9 == 0 ? 0xE4D8B8 : 0xEFE4C6;                   // fibres
        }

        /** Plaque gravée de façade avant : 0 = VOTE, 1 = bulletin dans un ovale, 2 = coche,
         *  3 = VOTE dans un cadre à coins coupés, 4 = urne. Les autres faces sont en barre laiton. */
        int engraved(Texel t, int kind) {
            // Only the front face is engraved.
            if (t.face != Face.FRONT) return bar(t, BRASS);
            int w = t.cube.texW(t.face), h = t.cube.texH(t.face);
            int i = t.i, j = t.j;
            // d is the distance in pixels to the nearest border, as in casing.
            int d = Math.min(Math.min(i, j), Math.min(w - 1 - i, h - 1 - j));
            if (kind == 3) {   // cadre à coins coupés, cordon intérieur
                // The four corner texels are made transparent, which cuts the frame's corners.
                if ((i == 0 || i == w - 1) && (j == 0 || j == h - 1)) { t.alpha = 0; return 0; }
                if (d == 0) return (i == w - 1 || j == h - 1) ? BRASS[1] : BRASS[3];
                if (d == 1) return (i == w - 2 || j == h - 2) ? BRASS[4] : BRASS[8];
                if (d == 2) return BRASS[6];
                // The d = 3 cord is light, except along row 3 and column 3 (its top and left
                // sides), which are dark, so the cord looks sunk into the plate.
                if (d == 3 && i != 3 && j != 3) return BRASS[8];
                if (d == 3) return BRASS[1];
            } else if (kind == 1) {   // plaque ovale
                // ex and ey map the face to -1..1. Texels with rr above 1.02 fall outside the oval
                // and are transparent. The ring from 0.8 to 1.02 is light on the upper half and
                // dark on the lower half.
                float ex = (i + 0.5f) / w * 2f - 1f, ey = (j + 0.5f) / h * 2f - 1f;
                float rr = ex * ex + ey * ey;
                if (rr > 1.02f) { t.alpha = 0; return 0; }
                if (rr > 0.8f) return ey < 0 ? BRASS[8] : BRASS[2];
            } else {           // cadre rectangulaire en relief
                if (d == 0) return (i == w - 1 || j == h - 1) ? BRASS[1] : BRASS[3];
                if (d == 1) return (i == w - 2 || j == h - 2) ? BRASS[4] : BRASS[8];
            }
            // Texels not settled by a frame, including kind 3 inside d = 4 and kind 1 inside the
            // rim, reach the symbol test.
            if (sym(kind, i, j, w, h)) return BRASS[1];                        // creux du motif
            if (sym(kind, i - 1, j - 1, w, h)) return BRASS[8];                // arête claire
            float n = rnd(t.u * 61 + t.v * 7);
            // Same moiré background as the emblem: noise on even rows, flat on odd rows.
            return (j % 2 == 0) ? (n > 0.5f ? BRASS[6] : BRASS[5]) : BRASS[6];
        }

        /** Motif gravé : le mot VOTE (kinds 0 et 3) ou l'un des bitmaps centrés. */
        boolean sym(int kind, int i, int j, int w, int h) {
            if (kind == 0 || kind == 3) {
                // The VOTE word is scaled by a whole factor that fits 15x5 inside a 3-px margin at
                // each side and 2 px at top and bottom. w = 36, h = 14 gives min(2, 2) = 2, a
                // 30x10 word starting at x = 3, y = 2.
                int sc = Math.max(1, Math.min((w - 6) / 15, (h - 4) / 5));
                int tw = 15 * sc, th = 5 * sc, x = i - (w - tw) / 2, y = j - (h - th) / 2;
                if (x < 0 || y < 0 || x >= tw || y >= th) return false;
                int gx = x / sc, gy = y / sc;
                int letter = gx / 4, col = gx % 4;                        // 4 lettres de 3 px + 1 px d'espace
                // The letter < 4 test keeps FONT indexing in range.
                return col < 3 && letter < 4 && glyph(letter, col, gy);
            }
            // Kind 1 is the ballot, 2 the check mark, and any other kind the urn.
            String[] bm = kind == 1 ? BALLOT : kind == 2 ? CHECK : URN;
            int bw = bm[0].length(), bh = bm.length;
            // Example with BALLOT on a 17x13 face: min(13/13, 9/9) = 1, with offsets (17 - 13)/2 =
            // 2 and (13 - 9)/2 = 2.
            int sc = Math.max(1, Math.min((w - 4) / bw, (h - 4) / bh));
            int x = i - (w - bw * sc) / 2, y = j - (h - bh * sc) / 2;
            if (x < 0 || y < 0 || x >= bw * sc || y >= bh * sc) return false;
            return bm[y / sc].charAt(x / sc) == '#';
        }

        /** Lettres sur le bois (inutilisé). */
        boolean stencil(Texel t, int w, int h) {
            int sc = Math.max(1, h / 9);
            int tw = 15 * sc, th = 5 * sc;
            int x0 = (int) (w * 0.33f) - tw / 2, y0 = (h - th) / 2;
            int x = t.i - x0, y = t.j - y0;
            if (x < 0 || y < 0 || x >= tw || y >= th) return false;
            int gx = x / sc, gy = y / sc;
            int letter = gx / 4, col = gx % 4;
            if (col == 3 || letter > 3) return false;
            if (rnd(t.u * 17 + t.v * 101) > 0.9f) return false;
            return glyph(letter, col, gy);
        }

        /**
         * Four letters of five rows each. Bit 2 is the left column. Row 4 of the first letter is
         * 0b010, so only its middle column is set.
         */
        static final int[][] FONT = {     // V O T E — grille 3x5, bits de colonne (2,1,0)
                {0b101, 0b101, 0b101, 0b101, 0b010},
                {0b111, 0b101, 0b101, 0b101, 0b111},
                {0b111, 0b010, 0b010, 0b010, 0b010},
                {0b111, 0b100, 0b110, 0b100, 0b111}};

        static boolean glyph(int letter, int col, int row) {
            // Callers keep letter in 0..3, col in 0..2 and row in 0..4. Other values index past
            // FONT or read the wrong bit.
            return ((FONT[letter][row] >> (2 - col)) & 1) != 0;
        }

        /** Planches de 5 px (horizontales, ou verticales), décalées de off ; nœuds au hasard. */
        int planks(Texel t, int[] r, boolean vertical, int off) {
            int a = vertical ? t.i : t.j;
            int b = vertical ? t.j : t.i;
            // floorMod and floorDiv keep boards continuous for negative a - off. With off = 3, a =
            // 2 gives k = 4 of board -1, and a = 3 gives the seam row k = 0 of board 0.
            int k = Math.floorMod(a - off, 5);
            int board = Math.floorDiv(a - off, 5);
            // Noise is keyed by board, cross position b and face, so texels along one board row
            // differ and each face varies on its own.
            float n = rnd(board * 977 + b * 31 + t.face.ordinal() * 7);
            int c = switch (k) {
                case 0 -> n > 0.5f ? r[0] : r[1];
                case 1 -> r[3];
                case 2 -> n > 0.7f ? r[6] : r[5];
                case 3 -> n > 0.4f ? r[5] : r[4];
                default -> r[3];
            };
            // Dark streaks cover runs of 3 px along b, decided per board.
            if (k != 0 && rnd(board * 31 + b / 3 * 53) > 0.86f) c = Col.mix(c, r[1], 0.55f);
            // TOP is lifted 12 % toward r[7].
            if (t.face == Face.TOP) c = Col.mix(c, r[7], 0.12f);
            return c;
        }

        /** Caisse en sapin : cadre biseauté, montant central sur les grandes faces, planches. */
        int crate(Texel t) {
            int w = t.cube.texW(t.face), h = t.cube.texH(t.face);
            int i = t.i, j = t.j;
            int d = Math.min(Math.min(i, j), Math.min(w - 1 - i, h - 1 - j));
            // The crate's own frame ramp, built anew for each texel.
            int[] f = {0x1E1208, 0x301E0E, 0x5A3E1E, 0x6A4A26, 0x7A5A30, 0x8A6A3A, 0x9A7444, 0xA8824E, 0xB89058};
            // The bevelled frame appears only on faces at least 8 px on both sides. Smaller faces
            // are all planks.
            if (w >= 8 && h >= 8 && d <= 2) {
                if (d == 0) return (i == w - 1 || j == h - 1) ? f[0] : f[2];
                if (d == 1) return (i == w - 2 || j == h - 2) ? f[3] : f[6];
                return f[1];
            }
            // The centre stile appears on faces taller than 10. |i - (w-1)/2| < 1.1 takes two
            // columns on even widths (w = 10: i = 4, 5) and three on odd widths (w = 9: i = 3, 4,
            // 5). Its rows alternate f[4] and f[3].
            if (w >= 8 && h >= 8 && Math.abs(i - (w - 1) / 2f) < 1.1f && h > 10) return j % 2 == 0 ? f[4] : f[3];
            // Planks use a separate ramp and offset 3.
            return planks(t, new int[]{0x301E0E, 0x3A2411, 0x4F3218, 0x5A3E1E, 0x63452A, 0x6E4E2E, 0x7A5634, 0x86603A, 0x926A40},
                    false, 3);
        }

        /** Pochoir VOTE peint sur la face avant ; le reste est transparent. */
        int stencilPaint(Texel t) {
            int w = t.cube.texW(t.face), h = t.cube.texH(t.face);
            // Only the front carries paint. The other faces are fully transparent.
            if (t.face != Face.FRONT) { t.alpha = 0; return 0; }
            // Scale follows the height only. h = 12 gives sc = 2 and a 30x10 word. When w < tw, x0
            // is negative and the word is cut at the sides.
            int sc = Math.max(1, h / 6);
            int tw = 15 * sc;
            int x0 = (w - tw) / 2, y0 = (h - 5 * sc) / 2;
            int x = t.i - x0, y = t.j - y0;
            if (x >= 0 && y >= 0 && x < tw && y < 5 * sc) {
                int gx = x / sc, gy = y / sc;
                int letter = gx / 4, col = gx % 4;
                // Letter texels whose noise reaches 0.88 are dropped, giving a worn look. Those
                // kept pick one of two paint shades by a second noise.
                if (col < 3 && letter < 4 && glyph(letter, col, gy) && rnd(t.u * 17 + t.v * 101) < 0.88f)
                    return rnd(t.u * 5 + t.v * 3) > 0.7f ? 0xC8BCA0 : 0xE4DAC0;
            }
            // Everything outside the letters is transparent.
            t.alpha = 0;
            return 0;
        }

        /** Carton ondulé, bande adhésive au milieu des faces latérales. */
        int cardboard(Texel t) {
            int w = t.cube.texW(t.face);
            int j = t.j, i = t.i;
            // cardboard and cardboardTop call each other, but each tests the face first. So a TOP
            // texel ends in cardboardTop and any other in cardboard, after at most one hop.
            if (t.face == Face.TOP) return cardboardTop(t);
            if (t.face == Face.BOTTOM) return CARD[2];
            float n = rnd(t.u * 131 + t.v * 7);
            // On LEFT and RIGHT, column w/2 is tape in two alternating shades, and the columns on
            // either side take CARD[5].
            int tape = Math.abs(i - w / 2);
            if (t.face == Face.LEFT || t.face == Face.RIGHT) {
                if (tape == 0) return TAPE[1 + j % 2];
                if (tape == 1) return CARD[5];
            }
            // Even rows are the lighter ridges of the corrugation.
            if (j % 2 == 0) return n > 0.85f ? CARD[6] : CARD[7];
            return n > 0.66f ? CARD[2] : n > 0.33f ? CARD[3] : CARD[4];
        }

        int cardboardTop(Texel t) {
            int w = t.cube.texW(t.face), h = t.cube.texH(t.face);
            // d is computed before the face test, but it is used only on TOP.
            int d = Math.min(Math.min(t.i, t.j), Math.min(w - 1 - t.i, h - 1 - t.j));
            if (t.face != Face.TOP) return cardboard(t);
            // The outer ring of the lid is the lightest step.
            if (d == 0) return CARD[8];
            float n = rnd(t.u * 13 + t.v * 71);
            return t.j % 2 == 0 ? (n > 0.5f ? CARD[5] : CARD[6]) : CARD[7];
        }

        /** Étiquette : mot VOTE puis bande tricolore. */
        int label(Texel t) {
            if (t.face != Face.FRONT) return 0xE8DCC0;
            int w = t.cube.texW(t.face), h = t.cube.texH(t.face);
            int i = t.i, j = t.j;
            // One-pixel border on the front face.
            if (i == 0 || j == 0 || i == w - 1 || j == h - 1) return 0x8A7A5A;
            // Scale comes from the width: w = 19 gives (19 - 4)/15 = 1 and x0 = 2. The word starts
            // at row 2.
            int sc = Math.max(1, (w - 4) / 15);
            int tw = 15 * sc;
            int x0 = (w - tw) / 2, y0 = 2;
            int x = i - x0, y = j - y0;
            if (x >= 0 && y >= 0 && x < tw && y < 5 * sc) {
                int gx = x / sc, gy = y / sc;
                int letter = gx / 4, col = gx % 4;
                if (col < 3 && letter < 4 && glyph(letter, col, gy)) return 0x1E2A5A;
            }
            // The band is two rows high, starts two rows under the word and spans the word's
            // width.
            int by = y0 + 5 * sc + 2;
            if (j >= by && j < by + 2 && i >= x0 && i < x0 + tw) {
                // (i - x0)·3/tw splits the band into thirds. With tw = 15, offsets 0–4, 5–9 and
                // 10–14 give thirds 0, 1 and 2.
                int third = (i - x0) * 3 / tw;
                return third == 0 ? 0x2A4CC8 : third == 1 ? 0xF4F4F4 : 0xD42A2A;
            }
            return (i + j) % 7 == 0 ? 0xE0D2B4 : 0xEDE2C8;
        }

        /** Bulletin : cocarde tricolore en haut, lignes pointillées en bas. */
        int paper(Texel t) {
            if (t.face != Face.FRONT && t.face != Face.BACK) return 0xE8E2D6;
            int w = t.cube.texW(t.face), h = t.cube.texH(t.face);
            // The cockade is centred at 38 % of the height. dx² is weighted 1.2, so the disc is
            // narrower across than down. The factor 6 puts r = 1 at a sixth of the face height
            // from the centre.
            float dx = (t.i + 0.5f) / w - 0.5f, dy = (t.j + 0.5f) / h - 0.38f;
            float r = (float) Math.sqrt(dx * dx * 1.2f + dy * dy) * 6f;
            if (r < 1f) return r < 0.35f ? 0x2A4CC8 : r < 0.68f ? 0xF4F4F4 : 0xD42A2A;
            // Dotted lines fill the lower 30 % on even rows and even columns, away from the two
            // side columns.
            if (t.j > h * 0.7f && t.i % 2 == 0 && t.i > 1 && t.i < w - 2 && t.j % 2 == 0) return 0xB8B0A0;
            return 0xF4F0E6;
        }

        /** Barre métallique : arêtes claires en haut et à gauche, ombre à droite et derrière. */
        int bar(Texel t, int[] r) {
            int w = t.cube.texW(t.face), h = t.cube.texH(t.face);
            int i = t.i, j = t.j;
            float n = rnd(t.u * 61 + t.v * 271);
            // On top, the left column and bottom row take the brightest step, and the right column
            // and top row r[5].
            if (t.face == Face.TOP) {
                if (i == 0 || j == h - 1) return r[8];
                if (i == w - 1 || j == 0) return r[5];
                return n > 0.7f ? r[7] : r[6];
            }
            if (t.face == Face.BOTTOM) return r[2];
            // RIGHT and BACK count as the shadowed sides.
            boolean side = t.face == Face.RIGHT || t.face == Face.BACK;
            // The top row of a side face is lit, a little less on the shadowed sides.
            if (j == 0) return r[side ? 6 : 8];
            if (j == h - 1) return r[1];
            if (i == 0 && w > 2) return r[side ? 5 : 7];
            if (i == w - 1 && w > 2) return r[3];
            // A second dark row above the bottom row, only when h > 3.
            if (h > 3 && j == h - 2) return r[3];
            int c = n > 0.75f ? r[6] : n > 0.3f ? r[5] : r[4];
            // Shadowed sides are mixed 35 % toward r[2].
            return side ? Col.mix(c, r[2], 0.35f) : c;
        }

        /** Taches de vert-de-gris selon un bruit 3D. */
        int patina(Texel t, int c) {
            // Noise is sampled from the texel's x, y, z at 0.9 scale with the fixed last argument
            // 41. So the stains depend on position, not on face-local i, j.
            float n = p.noise(t.x * 0.9f, t.y * 0.9f, t.z * 0.9f, 41);
            // Above 0.55 the texel is solid patina. The band from 0.45 to 0.55 is a 40 % blend,
            // which softens the stain edges.
            if (n > 0.55f) return n > 0.75f ? PATINA[2] : PATINA[1];
            if (n > 0.45f) return Col.mix(c, PATINA[1], 0.4f);
            return c;
        }

        int cog(Texel t) {
            // An oak bar with diagonal stripes every 4 px on LEFT and RIGHT.
            int c = bar(t, OAK);
            if ((t.face == Face.LEFT || t.face == Face.RIGHT) && Math.floorMod(t.i + t.j, 4) == 0)
                c = Col.mix(c, OAK[1], 0.5f);
            return c;
        }

        int leather(Texel t) {
            int w = t.cube.texW(t.face);
            int i = t.i, j = t.j;
            int c = rnd(t.u * 7 + t.v * 13) > 0.6f ? LEATHER[3] : LEATHER[2];
            if (i == 0 || i == w - 1) return LEATHER[0];
            // Same layout as leatherWith over LEATHER, with a lighter stitch colour.
            if ((i == 1 || i == w - 2) && j % 2 == 0 && w > 4) return 0xC8A070;
            if (t.face == Face.TOP) c = LEATHER[4];
            return c;
        }

        /** Manomètre : lunette, 12 graduations, zone rouge en haut à droite. */
        int gauge(Texel t) {
            if (t.face != Face.FRONT) return BRASS[3];
            int w = t.cube.texW(t.face), h = t.cube.texH(t.face);
            float dx = (t.i + 0.5f) / w - 0.5f, dy = (t.j + 0.5f) / h - 0.5f;
            // r is 0 at the centre and 1 at the edge midpoints. Outward from the centre the dial
            // has a face, a tick ring, a dark rim and a brass bezel.
            float r = (float) Math.sqrt(dx * dx + dy * dy) * 2f;
            if (r > 0.98f) return BRASS[2];
            if (r > 0.86f) return 0x2A2622;
            double a = Math.atan2(dy, dx);
            if (r > 0.66f) {
                // atan2 gives -π..π, so pos runs 0..12, with 0 at the left and 6 at the right. 0
                // and 12 meet at the left, so there are 12 distinct ticks. A texel within 0.18 of
                // a whole number is a tick.
                double pos = (a + Math.PI) / (Math.PI * 2) * 12.0;
                int tick = (int) Math.round(pos);
                if (Math.abs(pos - tick) < 0.18f) return 0x2A2622;
                // In the tick ring, the dx > 0, dy < 0 quarter is the red zone with a red glow.
                if (dx > 0 && dy < 0) { t.glow = 0xFF4040; t.glowA = 0.25f; return 0xD8503C; }
            }
            // The dial face glows faintly. Inside r < 0.15 is the dark hub.
            t.glow = 0xFFF4D0; t.glowA = 0.12f;
            return r < 0.15f ? 0x2A2622 : 0xF2E8D0;
        }

        /** Cocarde tricolore dans un anneau laiton. */
        int cockade(Texel t) {
            if (t.face != Face.FRONT) return bar(t, BRASS);
            // lx and ly are plate-local coordinates. Dividing by m.plateR makes r = 1 the plate
            // radius.
            float dx = t.lx, dy = t.ly;
            float rad = m.plateR;
            float r = (float) Math.sqrt(dx * dx + dy * dy) / rad;
            // The outer brass ring is shaded by the sign of dy, and a thin dark groove sits at
            // 0.8–0.86.
            if (r > 0.86f) return r > 0.95f ? BRASS[1] : dy > 0 ? BRASS[8] : BRASS[4];
            if (r > 0.8f) return BRASS[0];
            t.glow = 0xFFFFFF; t.glowA = 0.1f;
            // Three tricolour rings with boundaries at 0.3 and 0.55.
            int c = r < 0.3f ? 0x2A4CC8 : r < 0.55f ? 0xF4F4F4 : 0xD42A2A;
            // A noisy sheen on the dx < 0, dy > 0 quarter, between radii 0.2 and 0.72.
            if (dx < 0 && dy > 0 && r > 0.2f && r < 0.72f && rnd(t.u * 3 + t.v) > 0.2f)
                c = Col.mix(c, 0xFFFFFF, 0.22f);
            return c;
        }

        /** Reflet balayant en diagonale (désactivé quand sweep est hors champ). */
        int glint(Texel t, int col) {
            // Any sweep below -2, such as paint's -9 for frame 0, turns the highlight off.
            if (sweep < -2f) return col;
            // w is a diagonal coordinate that both x and y raise, with y measured from m.bh. At y
            // = bh, x = -10 gives 0 and x = 12 gives 1.
            float w = (t.x + 10f + (t.y - m.bh) * 0.6f) / 22f;
            float dd = Math.abs(w - sweep);
            if (dd > 0.035f) return col;
            // g falls linearly from 1 at the band centre to 0 at 0.035 away. dd = 0.0175 gives g =
            // 0.5, a 22.5 % white mix and glowA of at least 0.25.
            float g = 1f - dd / 0.035f;
            // Math.max keeps any stronger glow a helper has already set.
            t.glow = 0xFFFFFF; t.glowA = Math.max(t.glowA, g * 0.5f);
            return Col.mix(col, 0xFFFFFF, g * 0.45f);
        }

        /** Lueur intérieure : cœur blanc, bords assombris. */
        int interior(Texel t) {
            float cx = t.fw * 0.5f, cy = t.fh * 0.5f;
            // dx and dy span -1..1 across the face, using fw, fh and the texel's s, t.
            float dx = (t.s - cx) / cx, dy = (t.t - cy) / cy;
            // core is 1 at the centre and 0 at unit distance or more.
            float core = 1f - Math.min(1f, (float) Math.sqrt(dx * dx + dy * dy));
            // Example: core = 0.5 gives a 0.4 blend toward white and glowA 0.775. The centre gets
            // 0.85 and full glowA.
            int c = Col.mix(s.glow, 0xFFFFFF, 0.25f + 0.6f * core * core);
            t.glow = Col.mix(s.glow, 0xFFFFFF, 0.4f * core);
            t.glowA = 0.55f + 0.45f * core;
            // Within 1.2 of the border, colour and glow fade toward dark by the square of the
            // distance ratio.
            if (t.edge < 1.2f) {
                float w = t.edge / 1.2f;
                c = Col.mix(0x1A1208, c, w * w);
                t.glowA *= 0.1f + 0.9f * w * w;
            }
            return c;
        }

        /** Faisceau : transparent, lueur en rayons qui s'estompe vers le haut et les bords. */
        int beam(Texel t) {
            // Always transparent. The beam shows only through its glow.
            t.alpha = 0;
            float up = 1f - t.down();
            float side = Math.abs(t.across() * 2f - 1f);
            float ray = 0.55f + 0.45f * (float) Math.sin(t.s * 2.3f + 1.7f) * (float) Math.sin(t.s * 0.9f);
            // Since up = 1 - down(), 1 - up is simply down(), so the strength grows with down().
            // It falls to zero where across() reaches 0 or 1. ray ranges 0.1..1 and varies with
            // t.s, which makes the streaks.
            float a = (float) Math.pow(1f - up, 1.3f) * (1f - side * side * side) * ray;
            // Below 0.01 no glow is written, so the texel keeps its glow fields unchanged.
            if (a > 0.01f) {
                t.glow = Col.mix(0xFFFFFF, s.glow, 0.15f * (1f - a));
                t.glowA = Math.min(1f, a * 1.15f);
            }
            return 0;
        }
    }

    /**
     * Delegates to ChestPaint.rnd, so equal keys give the same noise in both painters.
     */
    static float rnd(int k) {
        return ChestPaint.rnd(k);
    }
}
