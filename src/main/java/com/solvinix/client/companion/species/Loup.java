package com.solvinix.client.companion.species;

import com.solvinix.client.armorskin.SkinNoise;
import com.solvinix.client.companion.model.CompanionModel;
import com.solvinix.client.companion.model.Cube;
import com.solvinix.client.companion.model.Part;
import com.solvinix.client.companion.model.Pose;
import com.solvinix.client.companion.paint.Col;
import com.solvinix.client.companion.paint.Mat;
import com.solvinix.client.companion.paint.Painter;
import com.solvinix.client.companion.paint.PixelPainter;
import com.solvinix.client.companion.paint.Texel;

import java.util.Map;

import static com.solvinix.client.companion.model.Face.BACK;
import static com.solvinix.client.companion.model.Face.BOTTOM;
import static com.solvinix.client.companion.model.Face.FRONT;
import static com.solvinix.client.companion.model.Face.LEFT;
import static com.solvinix.client.companion.model.Face.RIGHT;
import static com.solvinix.client.companion.model.Face.TOP;

/**
 * The wolf: a four-legged model with a fluffy ruff and tail, its per-pixel coat
 * and its animation.
 *
 * <p>Four coats — grey, arctic, black and the lunar one (glowing frosted tips,
 * a star-flecked saddle and fireflies) — picked by the {@code loup_*} companion
 * id via {@link #coat}, or derived from the look's palette otherwise.
 */
public final class Loup extends VanillaSpecies {

    // ---- the four coats ---------------------------------------------------------

    /**
     * The wolf's fur coats — keyed by the {@code loup_*} id.
     *
     * @param fur       the mantle
     * @param saddle    back / crown / blaze
     * @param cream     muzzle / throat / chest / belly / paws
     * @param tip       ear tips and the tail's tip
     * @param iris      the eye colour
     * @param glowTips  frosted glowing fur tips
     * @param stars     star-flecks in the saddle (0 = none)
     * @param fireflies firefly colour (0 = none)
     */
    public record Coat(Mat fur, Mat saddle, Mat cream, Mat tip, int iris,
                       boolean glowTips, int stars, int fireflies) {}

    public static final Coat GRIS = new Coat( // loup_gris, the fallback
            Mat.fur("wolfGrey", 0x5C5C64, 0x707076, 0x808086, 0x8F8E93, 0xA4A2A4),
            Mat.fur("wolfSaddle", 0x2C2C34, 0x38383F, 0x434349, 0x4D4D55, 0x5E5E66),
            Mat.fur("wolfCream", 0x9E9EA6, 0xB8B8BE, 0xCACACF, 0xD9D9DC, 0xEDEDEE),
            Mat.fur("wolfTip", 0x141218, 0x1E1B22, 0x2A262E, 0x3A343C, 0x4E464C),
            0xE8A830, false, 0, 0);

    public static final Coat ARCTIQUE = new Coat( // loup_arctique
            Mat.fur("arcticWolf", 0xC2C6D0, 0xD6D9E0, 0xE6E8EC, 0xF2F3F5, 0xFFFFFF),
            Mat.fur("arcticSaddle", 0x8A909E, 0x9EA4B0, 0xACB1BC, 0xB9BEC8, 0xCCD0D8),
            Mat.SNOW,
            Mat.fur("arcticRim", 0x5A5E6E, 0x6C7080, 0x7E8292, 0x9094A2, 0xA6AAB6),
            0x4A8AD0, false, 0, 0);

    public static final Coat NOIR = new Coat( // loup_noir
            Mat.fur("blackWolf", 0x121016, 0x1C1A22, 0x28262E, 0x36343C, 0x4C4A54),
            Mat.fur("blackSaddle", 0x0A080C, 0x121016, 0x1A181E, 0x242228, 0x323036),
            Mat.fur("blackCream", 0x2C2A32, 0x3E3C46, 0x52505A, 0x6A6670, 0x88848C),
            Mat.fur("blackTip", 0x060408, 0x0C0A0E, 0x141216, 0x1C1A20, 0x28262C),
            0xF0C030, false, 0, 0);

    /**
     * The only coat with glowing tips, stars and fireflies.
     */
    public static final Coat LUNAIRE = new Coat( // loup_lunaire, frosted tips and a starry saddle
            Mat.fur("moonFur", 0x2C3464, 0x444E88, 0x6270A6, 0x8A9AD0, 0xB6C4EC),
            Mat.fur("moonSaddle", 0x181C42, 0x24295A, 0x323A74, 0x46508C, 0x5E6AA8),
            Mat.fur("moonCream", 0x98A0C6, 0xBEC6E4, 0xDAE0F4, 0xEEF1FF, 0xFFFFFF),
            Mat.fur("moonFrost", 0x3A78A8, 0x56A6D0, 0x7ECEEC, 0xAEEAFF, 0xE8FAFF),
            0x60D0FF, true, 0xE4F6FF, 0x80E0FF);

    /** Every {@code loup_*} coat, keyed by id. One source of truth for {@link #coat}. */
    public static final Map<String, Coat> COATS = Map.of(
            "loup_gris", GRIS, "loup_arctique", ARCTIQUE, "loup_noir", NOIR, "loup_lunaire", LUNAIRE);

    /**
     * The wolf's coat: the {@code loup_*} coat for {@code id} when it is one of ours,
     * else one derived from a palette of at least four colours, else {@link #GRIS}.
     */
    public static Coat coat(String id, int[] palette) {
        // Map.of rejects a null key on lookup with a NullPointerException, so a null id must skip
        // the map and fall through to the palette or GRIS.
        Coat c = id == null ? null : COATS.get(id);
        if (c != null) return c;
        // All four entries (0..3) are read, so a null or shorter palette falls back to GRIS.
        if (palette != null && palette.length >= 4) {
            Mat fur = Mat.derived("fur", Mat.Kind.FUR, palette[0]);
            Mat saddle = Mat.derived("saddle", Mat.Kind.FUR, palette[2]);
            // Palette order: 0 fur, 1 cream, 2 saddle and the base of a shaded tip, 3 the iris
            // colour as is. Derived coats never glow, star or carry fireflies.
            return new Coat(fur, saddle, Mat.derived("cream", Mat.Kind.FUR, palette[1]),
                    Mat.derived("tip", Mat.Kind.FUR, Col.shade(palette[2], 0.6F)), palette[3], false, 0, 0);
        }
        return GRIS;
    }

    public Loup() { super("loup"); }

    // ---- parts -----------------------------------------------------------------

    private Part body, chest, neck, head, jaw, ruffP; // ruffP: the ruff's fur pass
    /**
     * Fixed at four segments; the tail loops in animate() count to 4.
     */
    private final Part[] earR = new Part[2];
    private final Part[] earL = new Part[2];
    private final Part[] tail = new Part[4];
    private Part legFR, legFL, legBR, legBL, lowFR, lowFL, lowBR, lowBL,
        pawFR, pawFL, pawBR, pawBL;
    /**
     * Holds the earL and earR arrays themselves, so the parts filled into them in define() show
     * through here. Both fields are final for that reason.
     */
    private final Part[][] ears = { earL, earR };
    private Eye eyeR; // shared eye construction
    private Eye eyeL; // shared eye construction

    // cubes painted by paintCoat
    private Cube torso, ruff, neckC, skull, cheeks, snout1, snout2, jawC;
    private Cube ear1, ear2, ear3, upper, lower, paw, thigh, hock, pawB;
    private Cube t1, t2, t2s, t3, t3s, t4;

    @Override protected void define(CompanionModel model) {
        Part root = model.root();
        body = root.child("body", 0F, 10F, 0F);

        // ---- body --------------------------------------------------------------
        chest = body.child("chest", 0F, 0F, 0F);
        torso = chest.cube("torso", -3.5F, -3F, -6F, 7, 6, 13);
        ruffP = chest.child("ruff", 0F, 0F, 0F).detail(0.5F);
        ruff = ruffP.cube("ruff", -4F, -3.5F, 4F, 8, 6, 4);

        neck = body.child("neck", 0F, 2F, 6.5F);
        neckC = neck.cube("neck", -2.5F, -2F, -2F, 5, 5, 5);
        gear(neck, 2.5F, 0.5F, -2F, 3, 1, false);
        scarf(neck, 2.5F, 1.5F, -2F, 3);

        // ---- muzzle / head -------------------------------------------------------
        head = neck.child("head", 0F, 2F, 2F);
        skull = head.cube("skull", -4F, -2F, 0F, 8, 6, 6);
        cheeks = head.child("cheekRuff", 0F, 0F, 0F).detail().cube("cheeks", -5F, -2.5F, 1F, 10, 3, 4);
        snout1 = head.cube("snout1", -2F, -2F, 6F, 4, 3, 2).hide(BACK);
        snout2 = head.cube("snout2", -2F, -2F, 8F, 4, 2, 2).hide(BACK);
        // Lower jaw: its own part hinged at the muzzle, swung open for panting,
        // howling and the other mouth actions.
        jaw = head.child("jaw", 0F, -2F, 6F);
        jawC = jaw.cube("jaw", -1.5F, -1F, 0F, 3, 1, 4);

        eyeR = eye(head, "eyeR", -3F, 3F, 2F, 2, 6, -2F, 1, -1, 0);
        eyeL = eye(head, "eyeL", 1F, 3F, 2F, 2, 6, 1F, 1, 0, 1);

        // ---- ears: pricked on top of the skull, tipped back and splayed outward,
        //       each with a second segment for the tip; the left ear mirrors the right.
        for (int s = 0; s < 2; s++) {
            // The right ear (s == 0) must be built first. The left ear mirrors ear1..ear3, which
            // exist only after the first pass.
            Part[] e = s == 0 ? earR : earL;
            e[0] = head.child(s == 0 ? "earR" : "earL", s == 0 ? -2.5F : 2.5F, 4F, 2.5F).rot(-8F, 0F, s == 0 ? 16F : -16F);
            e[1] = e[0].child(s == 0 ? "earR2" : "earL2", 0F, 2F, 0F).rot(-4F, 0F, s == 0 ? -6F : 6F);
            if (s == 0) {
                ear1 = e[0].cube("ear1", -1.5F, 0F, -1.5F, 3, 2, 3).hide(BOTTOM);
                ear2 = e[1].cube("ear2", -0.5F, 0F, -1F, 2, 1, 2).hide(BOTTOM);
                ear3 = e[1].cube("ear3", 0.5F, 1F, -0.5F, 1, 1, 1).hide(BOTTOM);
            } else {
                e[0].mirror(ear1, -1.5F, 0F, -1.5F);
                e[1].mirror(ear2, -1.5F, 0F, -1F);
                e[1].mirror(ear3, -1.5F, 1F, -0.5F);
            }
        }

        // ---- four legs beneath the rib cage ------------------------------------------
        legFR = body.child("legFR", -2F, -3F, 5F);
        upper = legFR.cube("upper", -1F, -3F, -1F, 2, 3, 2).hide(TOP);
        lowFR = legFR.child("lowFR", 0F, -3F, 0F);
        lower = lowFR.cube("lower", -1F, -3F, -1F, 2, 3, 2);
        pawFR = lowFR.child("pawFR", 0F, -3F, 0F);
        paw = pawFR.cube("paw", -1.5F, -1F, -1F, 3, 1, 3);
        legFL = body.child("legFL", 2F, -3F, 5F);
        // Mirroring needs the right leg's cube to exist first, so each left leg part follows its
        // right twin. The hind legs below follow the same order.
        legFL.mirror(upper, -1F, -3F, -1F);
        lowFL = legFL.child("lowFL", 0F, -3F, 0F);
        lowFL.mirror(lower, -1F, -3F, -1F);
        pawFL = lowFL.child("pawFL", 0F, -3F, 0F);
        pawFL.mirror(paw, -1.5F, -1F, -1F);

        legBR = body.child("legBR", -2.5F, -2F, -4F);
        thigh = legBR.cube("thigh", -1.5F, -4F, -2F, 3, 5, 4);
        lowBR = legBR.child("lowBR", 0F, -4F, -1F);
        hock = lowBR.cube("hock", -1F, -3F, -1F, 2, 3, 2);
        pawBR = lowBR.child("pawBR", 0F, -3F, 0F);
        pawB = pawBR.cube("pawB", -1.5F, -1F, -1F, 3, 1, 3);
        legBL = body.child("legBL", 2.5F, -2F, -4F);
        legBL.mirror(thigh, -1.5F, -4F, -2F);
        lowBL = legBL.child("lowBL", 0F, -4F, -1F);
        lowBL.mirror(hock, -1F, -3F, -1F);
        pawBL = lowBL.child("pawBL", 0F, -3F, 0F);
        pawBL.mirror(pawB, -1.5F, -1F, -1F);

        // ---- tail: four segments, the middle two wrapped in a fluffy shell -----------
        tail[0] = body.child("tail1", 0F, 1.5F, -6F).rot(-34F, 0F, 0F);
        t1 = tail[0].cube("t1", -1F, -1F, -2F, 2, 2, 3);
        tail[1] = tail[0].child("tail2", 0F, 0F, -2F).rot(6F, 0F, 0F);
        t2 = tail[1].cube("t2", -1.5F, -1.5F, -4F, 3, 3, 4);
        t2s = tail[1].child("tail2Shell", 0F, 0F, 0F).detail(0.5F).cube("t2s", -2F, -2F, -3.5F, 4, 4, 3);
        tail[2] = tail[1].child("tail3", 0F, 0F, -4F).rot(2F, 0F, 0F);
        t3 = tail[2].cube("t3", -1.5F, -1.5F, -4F, 3, 3, 4);
        t3s = tail[2].child("tail3Shell", 0F, 0F, 0F).detail(0.5F).cube("t3s", -2F, -2F, -3.5F, 4, 4, 3);
        tail[3] = tail[2].child("tail4", 0F, 0F, -4F).rot(4F, 0F, 0F);
        t4 = tail[3].cube("t4", -1.5F, -1.5F, -2F, 3, 3, 2);
    }

    // ---- the per-pixel coat ------------------------------------------------------

    @Override protected void paintCoat(Painter p, PixelPainter x, String vesselId) {
        // The same lookup as fireflyColor, so painting and fireflies agree on the coat.
        Coat c = coat(vesselId, p.look.palette());
        final Mat fur = c.fur;
        final Mat cream = c.cream;
        final Mat tip = c.tip;

        // body — cream belly and a darker saddle carried down the spine,
        // with a ragged edge between them along the flanks.
        p.fill(torso, t -> {
            if (t.face == BOTTOM) return x.c(cream, t);
            // About half the texels (hash & 3 being 0 or 1) count as a tuft. Tufts push the saddle
            // and belly borders one unit further so the flank lines look ragged.
            boolean tuft = (SkinNoise.hash(t.i, t.face.ordinal(), 1311) & 3) < 2;
            if (t.face == TOP) {                            // dark only along the spine ridge
                // Edge is how far the texel lies outside the spine stripe: 2.5 wide either side
                // where z < 3.5, 1.5 elsewhere. Example: x = 3, z = 0 gives edge 0.5, a ragged
                // texel left to the hash; x = 4 gives 1.5, plain fur.
                float edge = Math.abs(t.x) - (t.z < 3.5F ? 2.5F : 1.5F);
                // A negative edge is saddle. Within one unit outside the stripe, about half the
                // texel columns (hash & 3 ≥ 2) turn to fur, which frays the edge.
                if (edge >= 0F && (edge >= 1F || (SkinNoise.hash(t.j, 3, 1311) & 3) >= 2))
                    return x.c(fur, t);                     // mostly fur, a ragged dark streak
                return saddleC(x, c, t);                    // dark spine
            }
            if (t.side() && t.face != FRONT) {
                boolean back = t.z < 3.5F || t.face == BACK;
                // Saddle above y 12, and in the 11–12 band only on tufts. Only the rear part of
                // the sides (z < 3.5) and the back face qualify.
                if (back && (t.y > 12F || (t.y > 11F && tuft))) return saddleC(x, c, t);
                // Cream below y 8, and in the 8–9 band only on tufts, giving a ragged belly line.
                if (t.y < 8F || (t.y < 9F && tuft)) return x.c(cream, t); // belly / lower flank
            }
            return x.c(fur, t);
        });
        p.fill(ruff, t -> {                                // the fur ruff: shaggy,
            x.jag(t, 2);                                       // plucked ragged down the
            if (t.face == LEFT || t.face == RIGHT) x.jagBack(t, 2); // sides
            if (t.face == TOP) return x.c(fur, t);
            return (t.face == FRONT || t.face == BOTTOM || t.y < 10F) ? ruffC(x, c, t) : x.c(fur, t);
        });
        p.fill(neckC, t -> {
            if ((t.face == FRONT || t.face == BOTTOM)) return x.c(cream, t);
            if (t.face == TOP) return saddleC(x, c, t);
            return x.c(fur, t);
        });

        // skull: cream lower face, saddle blaze, cream cheeks
        p.fill(skull, t -> {
            if (t.face == BOTTOM) return x.c(cream, t);
            if (t.face == FRONT) {
                if (t.j >= 3) return x.c(cream, t);                      // cream lower face
                if ((t.j == 0 && t.i >= 2 && t.i <= 5)
                    || (t.j == 1 && (t.i == 3 || t.i == 4))) return x.c(c.saddle, t); // blaze above the eyes
                return x.c(fur, t, -1);
            }
            if (t.side() && t.y < 15F) return x.c(cream, t);    // cream cheek fur
            if (t.face == TOP && Math.abs(t.x) < 2F) return x.c(c.saddle, t); // a darker crown wedge
            return x.c(fur, t);
        });
        p.fill(cheeks, t -> {
            // Each mask matches the face it trims. The front has 10 columns and 3 rows, as the
            // 10×3 cheek cube; the sides have 4 columns for the cube's depth of 4.
            x.keepXY(t, PixelPainter.mask("_########_", "##########", "#_######_#")); // ragged outline, front
            x.keepZY(t, PixelPainter.mask("_###", "####", "#_##")); // ragged outline, sides
            return ruffC(x, c, t);                                   // plucked ragged like the ruff
        });

        // snout: saddle strip on top of the muzzle, cream chops, dark nose pad
        // on the bridge + tip
        p.fill(snout1, t -> {
            if (t.face == TOP) return (t.i == 1 || t.i == 2) ? x.c(c.saddle, t) : x.c(fur, t);
            if (t.side() && t.j == 0) return x.c(fur, t);
            return x.c(cream, t);
        });
        p.fill(snout2, t -> {
            boolean mid = t.i == 1 || t.i == 2;
            if (t.face == TOP) return (mid && t.t > 1F) ? x.c(Mat.NOSE, t) : x.c(fur, t);
            if (t.side() && t.j == 0) return x.c(fur, t);
            if (t.face == FRONT && mid && t.j == 0) return x.c(Mat.NOSE, t);
            return x.c(cream, t);
        });
        p.fill(jawC, t -> x.c(cream, t));

        // ears: fur outside, cream inner, tip-coloured tops
        p.fill(ear1, t -> {                                  // base
            if (t.face == FRONT) {
                if (t.i == 1) return x.c(cream, t, t.j == 1 ? -1 : 0);  // cream inner ear
                return x.c(fur, t, -1);
            }
            if (t.face == TOP) return x.c(tip, t);
            return x.c(fur, t);
        });
        p.fill(ear2, t -> {                                  // middle
            if (t.face == FRONT)
                return t.i == 1 ? x.c(cream, t, -1) : x.c(fur, t, -1);  // cream inner ear
            return t.face == TOP ? x.c(tip, t) : x.c(fur, t, -1);
        });
        p.fill(ear3, t -> c.glowTips ? frostC(x, c, t) : x.c(tip, t));                // the tip, frosted on glowing coats

        // legs: cream with fur on the upper outside, saddle on top of the thighs
        p.fill(upper, t -> x.c(t.face == FRONT || t.y < 5F ? cream : fur, t));
        p.fill(lower, t -> x.c(cream, t, t.face == BACK ? -1 : 0)); // long cream foreleg
        p.fill(paw, t -> x.c(cream, t, t.face == TOP ? 0 : -1));
        p.fill(thigh, t -> {
            if (t.face == BACK || t.face == BOTTOM || (t.face == FRONT && t.y < 6F)) return x.c(cream, t, -1);
            if (t.face == TOP) return saddleC(x, c, t);
            if (t.side() && t.y < 5F) return x.c(cream, t);
            return x.c(fur, t);
        });
        p.fill(hock, t -> x.c(cream, t, t.face == BACK ? -1 : 0));
        p.fill(pawB, t -> x.c(cream, t, t.face == TOP ? 0 : -1));

        for (Cube pc : new Cube[]{ paw, pawB }) {
            // The three columns match the paw's width of 3. Claws go on columns 0 and 2, and '.'
            // leaves the fill colour in place.
            x.stamp(pc, FRONT, 0, 0, new String[]{ "t.t" },
                PixelPainter.pal('t', Mat.CLAW.tone(1)));
        }

        // tail: saddle on top, cream underneath, and the tip colour (frosted on glowing coats) at the end
        p.fill(t1, t -> t.face == TOP ? saddleC(x, c, t) : x.c(fur, t));
        p.fill(t2, t -> t.face == TOP ? saddleC(x, c, t)
            : t.face == BOTTOM ? x.c(cream, t) : x.c(fur, t));
        p.fill(t2s, t -> {
            x.jag(t, 2);
            x.jagBack(t, 2);
            return t.face == TOP ? saddleC(x, c, t)
                : t.face == BOTTOM ? x.c(cream, t) : x.c(fur, t);
        });
        // The segment runs from z -4 to 0, so -lz > 3 is its last unit, where the tip colour
        // starts before t4. On the shell (z -3.5 to -0.5) this covers only its last half unit.
        p.fill(t3, t -> (-t.lz > 3F) ? tipC(x, c, t)
            : (t.face == TOP ? saddleC(x, c, t) : t.face == BOTTOM ? x.c(cream, t) : x.c(fur, t)));
        p.fill(t3s, t -> {
            x.jag(t, 2);
            x.jagBack(t, 2);
            return (-t.lz > 3F) ? tipC(x, c, t)
                : (t.face == TOP ? saddleC(x, c, t) : t.face == BOTTOM ? x.c(cream, t) : x.c(fur, t));
        });
        p.fill(t4, t -> tipC(x, c, t));                     // the last segment is always the tip

        // eyes: a dark lash row on the upper lid, fur lids, dark pupil
        for (Eye e : new Eye[]{ eyeR, eyeL }) {
            // The lash is the top row of the lid's front face, set to the raw tone rather than a
            // shaded x.c colour.
            p.fill(e.upperCube, t -> (t.face == FRONT && t.j == (int) Math.ceil(t.fh) - 1)
                ? tip.tone(0) : x.c(fur, t));
            p.fill(e.lowerCube, t -> x.c(fur, t));
            // The pupil is one fixed dark colour on every coat.
            p.fill(e.pupilCube, t -> 0x140C08);
        }

        // face markings: brows, lashes, irises and pale cheek spots
        Map<Character, Integer> pal = PixelPainter.pal(
            'L', tip.tone(1), 'I', c.iris, 'T', tip.tone(2), 'b', cream.tone(3), 'w', cream.tone(4));
        // Eight columns span the skull's 8-wide front, four rows of its 6. The irises sit at
        // columns 1, 2, 5 and 6 of row 2, the same cells the glow loop below lights.
        x.stamp(skull, FRONT, 0, 0, new String[]{
            ".b....b.",                                          // pale brows
            ".L....L.",                                          // dark lash spots
            ".II..II.",                                          // the irises
            "ww....ww",                                          // pale cheek spots
        }, pal);
        // Four columns match the snout's width of 4. The side faces are 2 deep, so LEFT and RIGHT
        // place their dot at different columns.
        x.stamp(snout1, FRONT, 0, 0, new String[]{ "T..T" }, pal); // whisker dots
        x.stamp(snout1, LEFT, 1, 0, new String[]{ "T" }, pal);
        x.stamp(snout1, RIGHT, 0, 0, new String[]{ "T" }, pal);
        x.stamp(jawC, FRONT, 0, 0, new String[]{ "mmm" }, PixelPainter.pal('m', cream.tone(1))); // lip line
        if (c.glowTips) {
            // These column and row numbers must match the 'I' cells in the skull stamp above.
            for (int col : new int[]{ 1, 2, 5, 6 }) {
                x.glow(skull, FRONT, col, 2, c.iris, 0.5F);      // glowing irises
            }
        }
    }

    // ---- shared shading helpers ----------------------------------------------

    /** The saddle — coats with stars fleck it with glowing star pixels. */
    private static int saddleC(PixelPainter x, Coat c, Texel t) {
        // About one saddle texel in seven turns into a star. The texel's glow fields are written
        // here, so calling this also marks the texel as glowing.
        if (c.stars != 0 && SkinNoise.hash(t.u, t.v, 0x10B9) % 7 == 0) {
            t.glow = c.stars;
            t.glowA = 0.9F;
            return c.stars;
        }
        return x.c(c.saddle, t);
    }

    /** The cream ruff; on the frosted coats its lower-side fringe is {@link #frostC}. */
    private static int ruffC(PixelPainter x, Coat c, Texel t) {
        // On glowing coats the two lowest rows of each side face get the frosted fringe.
        if (c.glowTips && t.side() && t.j >= (int) Math.ceil(t.fh) - 2) return frostC(x, c, t);
        return x.c(c.cream, t);
    }

    /** The glowing frosted tip: tip-coloured fur with a glow. */
    private static int frostC(PixelPainter x, Coat c, Texel t) {
        // Writes glow into the texel as a side effect. Every caller that returns this colour also
        // gets the glow.
        t.glow = c.tip.tone(3);
        t.glowA = 0.75F;
        return x.c(c.tip, t);
    }

    /** A tail tip: frosted on the glowing coats, the plain tip colour otherwise. */
    private static int tipC(PixelPainter x, Coat c, Texel t) {
        return c.glowTips ? frostC(x, c, t) : x.c(c.tip, t);
    }

    @Override public int fireflyColor(String vesselId) {
        // Same null guard as coat(): Map.of throws on a null key. Only the four loup_* coats carry
        // fireflies; palette-derived coats and unknown ids give 0, and of the four only LUNAIRE's
        // is nonzero.
        Coat c = vesselId == null ? null : COATS.get(vesselId);
        return c == null ? 0 : c.fireflies;
    }

    // ---- animation --------------------------------------------------------------

    private final float[] lids = new float[2];

    @Override public void animate(Pose p, AnimState s) {
        final float t = s.time;
        final boolean d = s.detail;
        // Without detail cur is 0, so no action, action-specific eye state or howl applies.
        final int cur = d ? s.current() : 0;

        // ---- envelopes: sleep > the held poses > stand
        float sleepW = Math.max(Rigs.ease(s.sleep), d ? Math.min(1F, s.play(27) * 3F) : 0F);
        float scratch = d ? s.play(1) : 0F;        // scratch
        float pawA = d ? s.play(14) : 0F;          // paw
        float sing = d ? s.play(18) : 0F;          // howl: head up / jaw
        // The moon-howl is at full weight once play(26) reaches 0.4. Without detail, cur is 0, so
        // howl stays 0.
        float howl = cur == 26 ? Math.min(1F, s.play(cur) * 2.5F) : 0F; // the moon-howl
        // Held poses are scaled by (1 - sleepW), so sleep always wins. Example: sleepW 0.5 with a
        // full sit gives holdW 0.5 and stand 0.
        float holdW = Math.max(Math.max(Rigs.ease(s.sit), scratch),
            Math.max(Math.max(pawA, sing), howl)) * (1F - sleepW);
        // Stand is what is left after the held poses and sleep, clamped to 0..1. Everything scaled
        // by stand fades out as they fade in.
        float stand = Rigs.clamp(1F - holdW - sleepW, 0F, 1F);
        float speed = s.walkSpeed * stand;
        float k = Rigs.clamp(speed, 0F, 1.6F);          // stride amplitude
        float gallop = Rigs.clamp((s.walkSpeed - 1.2F) / 0.5F, 0F, 1F) * stand;
        float exc = s.happy * stand;
        float sway = s.spring[0], sway2 = s.spring[1];
        float bob = s.spring[2], surge = s.spring[3];
        float ph = s.walkPhase;

        // ---- gait: the trot's diagonal pairs blend into a gallop with speed -----------
        float blend = Rigs.clamp((speed - 1.2F) / 0.5F, 0F, 1F);
        // Trot at blend 0: FL=ph, FR=ph+π, BL=ph+π, BR=ph, so FL moves with BR and FR with BL.
        // Gallop at blend 1: the fore pair moves together, FR leading FL by 0.3 rad, and the hind
        // pair half a cycle later with the same 0.3 lead.
        float aFL = ph, aFR = Rigs.lerp(ph + 3.1415927F, ph + 0.30F, blend);
        float aBL = Rigs.lerp(ph + 3.1415927F, ph + 3.1415927F, blend), aBR = Rigs.lerp(ph, ph + 3.1415927F + 0.30F, blend);
        legFront(p, legFL, lowFL, pawFL, aFL, k);
        legFront(p, legFR, lowFR, pawFR, aFR, k);
        legHind(p, legBL, lowBL, pawBL, aBL, k);
        legHind(p, legBR, lowBR, pawBR, aBR, k);
        p.move(body, 0F, Rigs.strideBob(ph, speed, 0.5F) - gallop * 0.4F, 0F); // bound dips

        // ---- body: gallop rock, vertical-speed pitch, turn lean -----------------------
        float bodyPitch = Rigs.sin(ph * 2F) * 0.060F * gallop
            + Rigs.clamp(-s.vy * 1.4F, -0.35F, 0.35F) * stand;
        p.rotX(body, bodyPitch);
        p.rotZ(body, Rigs.sin(ph) * 0.035F * Rigs.clamp(speed, 0F, 1F) - Rigs.clamp(s.turn * 2F, -0.2F, 0.2F) * stand);
        if (!s.onGround) { // airborne: tuck the legs
            // Only the fore lower legs bend for the tuck; the hind lower legs are left as they
            // are.
            float tuck = Rigs.clamp(Math.abs(s.vy) * 4F, 0F, 1F) * stand;
            p.rotX(legFL, -0.60F * tuck); p.rotX(legFR, -0.60F * tuck);
            p.rotX(legBL, 0.60F * tuck);  p.rotX(legBR, 0.60F * tuck);
            p.rotX(lowFL, 0.70F * tuck);  p.rotX(lowFR, 0.70F * tuck);
        }
        if (s.landing > 0F) { // squash on landing
            float sq = s.landing * stand;
            p.scale(body, 1F + 0.03F * sq, 1F - 0.06F * sq, 1F + 0.03F * sq);
        }
        // Awake breathing is faster and shallower. Asleep it slows to about half the rate (0.06
        // against 0.11) and doubles in depth.
        float breathe = Rigs.sin(t * 0.110F) * 0.016F * (1F - sleepW)
            + Rigs.sin(t * 0.060F) * 0.032F * sleepW;
        p.scale(chest, 1F + breathe * 0.6F, 1F + breathe, 1F + breathe * 0.3F);

        // ---- head: clamped look with a slight resting turn and tilt ----------------
        float w = 1F - sleepW;
        // Neck and head take 0.35 and 0.55 of the clamped yaw, 0.9 of it in all.
        float yaw = Rigs.clamp(s.headYaw, -1.2F, 1.2F) * w;
        float pitch = Rigs.clamp(s.headPitch, -0.7F, 0.8F) * w;
        // A 6° resting turn, at 0.6 strength, that fades with stand.
        p.rotY(neck, yaw * 0.35F + rad(6F) * stand * 0.6F);
        p.rotY(head, yaw * 0.55F);
        p.rotX(neck, pitch * 0.3F); p.rotX(head, pitch * 0.55F + Rigs.clamp(s.vy * 1.2F, -0.3F, 0.3F) * stand);
        p.rotZ(head, (d ? Rigs.curiousTilt(t, s.seed) : 0F) * stand + rad(5F) * stand * 0.6F);
        p.rotY(head, Rigs.clamp(s.turn * 3F, -0.4F, 0.4F) * stand);
        p.rotX(neck, 0.2F * gallop); // gallop: head low
        p.rotX(head, -0.12F * gallop);
        if (d) Rigs.earTwitch(p, earL[0], earR[0], t, s.seed, w); // idle ear twitch

        // ---- ears: laid back in a run or when happy, flopping with the springs --------
        float earBack = -0.5F * gallop - 0.3F * exc - surge * 0.25F;
        float earFlop = -bob * 0.6F;
        for (Part[] e : ears) {
            p.rotX(e[0], earBack + earFlop * 0.4F);
            p.rotX(e[1], earFlop * 0.6F - surge * 0.15F);
        }
        p.rotZ(earL[1], sway * 0.15F); p.rotZ(earR[1], sway * 0.15F);

        // ---- tail: a calm sway, a happy wag, raised when happy or running ------------
        float wag = (d ? Math.max(s.play(6), s.play(12)) : 0F);
        // a slow sway that fades in sleep, a faster wag with happiness; both settle in a run
        float amp = 0.070F * Rigs.lerp(1F, 0.25F, sleepW) * (1F - gallop * 0.7F);
        // The wag caps at 1 before scaling and fades with both sleep and gallop. At full gallop it
        // keeps 30%.
        float wagA = 0.150F * Rigs.clamp(exc * 0.7F + wag, 0F, 1F) * (1F - sleepW) * (1F - gallop * 0.7F);
        for (int i = 0; i < 4; i++) { // sine waves travel base->tip, as a live tail flows
            // The amplitude grows towards the tip: 1, 1.3, 1.6 and 1.9 for the four segments.
            float li = 1F + i * 0.3F;
            float wave = Rigs.sin(t * 0.090F - i * 0.6F) * amp
                + Rigs.sin(t * 0.360F - i * 0.6F) * wagA;                      // the mood wag
            // The base two segments follow sway, the outer two sway2.
            p.rotY(tail[i], wave * li - (i < 2 ? sway * 0.35F : sway2 * 0.30F));
            p.rotX(tail[i], bob * 0.12F * li); // bounces with the bob spring
        }
        p.rotX(tail[0], rad(52F) * exc + 0.55F * gallop - k * 0.06F + Rigs.sin(ph * 2F) * 0.05F * k);
        for (int i = 1; i < 4; i++) p.rotX(tail[i], -0.08F * gallop - rad(6F) * exc);

        // ---- jaw: panting smile ------------------------------------------------------
        float opn = exc * (0.25F + 0.08F * Rigs.sin(t * 0.9F)) + gallop * 0.15F;
        p.rotX(neck, rad(-12F) * exc); p.rotX(head, rad(-4F) * exc); // the pant lifts the head

        // ---- the held poses blend over the stand -------------------------------------
        if (holdW > 0.001F) sitLayer(p, holdW);
        if (sleepW > 0.001F) sleepLayer(p, sleepW);

        // ---- actions ------------------------------------------------------------------
        if (d) {
            opn = actions(p, s, cur, stand, holdW, opn, scratch, pawA, sing, howl);
        }
        // Actions can push the opening past the limit (25 alone adds 0.85 on top of the pant), so
        // the clamp comes after them.
        p.rotX(jaw, Rigs.clamp(opn, 0F, 0.9F));

        // ---- expression: blink and squint, unless an action shuts or opens the eyes ----
        expression(s, lids);
        float lid = lids[0], smile = lids[1];
        // These actions and a howl past half weight shut the eyes whatever the blink state.
        if (cur == 12 || cur == 25 || cur == 27 || cur == 8 || cur == 1 || cur == 16 || howl > 0.5F) lid = 1F;
        if (cur == 18) lid = Math.max(lid, 0.6F);
        if (cur == 24) { smile = 0F; lid = 0F; } // the pant is eyes-open bright
        // The alert pose (24) looks straight ahead.
        int g = cur == 24 ? 0 : gaze(s);
        poseEye(p, eyeR, lid, smile, g);
        poseEye(p, eyeL, lid, smile, g);
        poseGear(p, s, holdW, 0.20F * gallop + 0.05F);
    }

    // ---- gait cycles ------------------------------------------------------------

    /** A fore leg for phase {@code p}: swings and plants, lifting its paw on the swing. */
    private static void legFront(Pose q, Part up, Part low, Part pw, float p, float amt) {
        // With no stride the legs get no gait rotation, leaving them to the held poses and
        // actions.
        if (amt <= 0.001F) return;
        float swing = Rigs.sin(p) * 0.62F * amt;
        // The lift is nonzero only on the half of the cycle where cos is negative, the swing
        // phase.
        float lift = Math.max(0F, -Rigs.cos(p)) * amt;
        q.rotX(up, swing);
        q.rotX(low, 0.95F * lift);     // the lower leg bends as the foot travels
        q.rotX(pw, -swing * 0.8F - 0.55F * lift);
    }

    /** A hind leg — the same jointed stride, shorter reach. */
    private static void legHind(Pose q, Part up, Part low, Part pw, float p, float amt) {
        if (amt <= 0.001F) return;
        float swing = Rigs.sin(p) * 0.55F * amt;
        float lift = Math.max(0F, -Rigs.cos(p)) * amt;
        q.rotX(up, swing);
        q.rotX(low, 0.75F * lift);
        q.rotX(pw, -swing * 0.8F - 0.40F * lift);
    }

    // ---- held poses -------------------------------------------------------------

    /**
     * Sit: haunches dropped and set back, forepaws forward, torso upright, head up.
     */
    private void sitLayer(Pose p, float w) {
        p.rotX(body, rad(-32F) * w);
        p.move(body, 0F, -2.0F * w, -1.4F * w);
        p.rotX(neck, rad(22F) * w); p.rotX(head, rad(10F) * w);
        p.rotX(legFR, rad(32F) * w); p.rotX(legFL, rad(32F) * w);
        p.rotX(legBR, rad(-60F) * w); p.rotX(legBL, rad(-60F) * w);
        p.rotX(lowBR, rad(72F) * w); p.rotX(lowBL, rad(72F) * w);
        p.rotX(pawBR, rad(20F) * w); p.rotX(pawBL, rad(20F) * w);
        p.rotX(tail[0], rad(46F) * w);
        for (int i = 1; i < 4; i++) { p.rotY(tail[i], rad(26F) * w); p.rotX(tail[i], rad(-8F) * w); }
    }

    /** Sleep: lying low with the legs folded, head turned aside, ears back and the
     * tail curled round the side, straightened out of its rest bend. Blends out to
     * stand as {@code w} drops. */
    private void sleepLayer(Pose p, float w) {
        p.move(body, 0F, -6.4F * w, 0F);
        p.rotX(legFR, rad(-84F) * w); p.rotX(legFL, rad(-84F) * w);
        p.rotX(legBR, rad(-70F) * w); p.rotX(legBL, rad(-70F) * w);
        p.rotX(lowBR, rad(120F) * w); p.rotX(lowBL, rad(120F) * w);
        p.rotX(neck, rad(26F) * w); p.rotY(neck, rad(-24F) * w); p.rotX(head, rad(8F) * w);
        p.rotX(earR[0], rad(36F) * w); p.rotX(earL[0], rad(36F) * w); // ears lay back in sleep
        p.rotX(tail[0], rad(28F) * w); p.rotY(tail[0], rad(46F) * w);
        // Subtracting restX undoes the rest bend set in define (6°, 2°, 4°) in proportion to w, so
        // at full sleep the curl starts from straight segments.
        for (int i = 1; i < 4; i++) { p.rotY(tail[i], rad(44F) * w); p.rotX(tail[i], -tail[i].restX() * w); }
    }

    /**
     * The current action's pose layered over the base pose, returning the jaw opening.
     */
    private float actions(Pose p, AnimState s, int cur, float stand, float holdW,
                          float jaw, float scratch, float pawA, float sing, float howl) {
        float t = s.time;
        // Actions fade with stand, so a sit or sleep that takes over mutes them.
        float w = stand;
        switch (cur) {
            // Scratch, paw (14) and song (18) use their own envelopes, not w. Those envelopes feed
            // holdW, which drives stand towards 0, so scaling them by stand would cancel the
            // action at full strength.
            case 1 -> {    // scratch: hind paw worrying at the near ear
                p.rotX(legBR, (-0.90F + Rigs.sin(t * 2.4F) * 0.45F) * scratch);
                p.rotX(lowBR, -0.4F * scratch);
                p.rotZ(head, 0.35F * scratch); p.rotY(neck, -0.35F * scratch);
            }
            case 2 -> {    // looking side to side
                float a = s.play(cur) * w;
                p.rotY(neck, Rigs.sin(6.2831855F * s.actionT) * 0.45F * a);
                p.rotY(head, Rigs.sin(6.2831855F * s.actionT) * 0.5F * a); p.rotX(head, -0.15F * a);
            }
            case 3 -> {    // head down, a slow sniffing turn
                float a = s.play(cur) * w;
                p.rotX(neck, 0.55F * a); p.rotX(head, (0.30F + Rigs.sin(t * 1.7F) * 0.06F) * a);
                p.rotX(body, 0.10F * a);
                p.rotY(head, Rigs.sin(t * 0.16F) * 0.3F * a);
                jaw += Math.max(0F, Rigs.sin(t * 1.7F)) * 0.05F * a; // mouth nearly shut
            }
            case 6, 12 -> {    // 6: a little bounce / 12: head roll, ears back, eyes shut
                float a = s.play(cur) * w;
                if (cur == 6) p.move(body, 0F, Math.abs(Rigs.sin(t * 0.3F)) * 0.3F * a, 0F);
                if (cur == 12) { p.rotZ(head, Rigs.sin(t * 0.45F) * 0.25F * a); p.rotX(neck, -0.18F * a); for (Part[] e : ears) p.rotX(e[0], -0.5F * a); }
            }
            case 7, 10, 22 -> {    // forelegs held up, tail raised
                float a = s.play(cur) * w;
                p.rotX(body, 0.32F * a); p.move(body, 0F, -1.6F * a, 0F);
                p.rotX(legFL, -0.95F * a); p.rotX(legFR, -0.95F * a);
                p.rotX(pawFL, 0.6F * a); p.rotX(pawFR, 0.6F * a);
                p.rotX(legBL, -0.3F * a); p.rotX(legBR, -0.3F * a);
                p.rotX(neck, cur == 22 ? 0.20F * a : -0.30F * a); p.rotX(head, -0.20F * a);
                p.rotX(tail[0], 0.8F * a);
                if (cur != 7) for (int i = 0; i < 4; i++) p.rotY(tail[i], Rigs.sin(t * 0.7F - i * 0.6F) * 0.3F * a); // tail wags
                if (cur == 7) jaw += 0.5F * a; // mouth open
            }
            case 8 -> {    // nose working, head turned aside
                float a = s.play(cur) * w;
                p.rotY(neck, 0.9F * a); p.rotY(head, 0.5F * a);
                p.rotX(head, (0.45F + Rigs.sin(t * 1.3F) * 0.12F) * a);
            }
            case 11 -> {   // full-body shake, ears flapping
                float a = s.play(cur) * w;
                float sh = Rigs.sin(t * 2.6F) * a;
                p.rotZ(body, sh * 0.30F); p.rotZ(head, -sh * 0.35F);
                p.rotZ(earL[0], -sh * 0.5F); p.rotZ(earR[0], -sh * 0.5F);
                p.scale(ruffP, 1F + 0.08F * a, 1F + 0.08F * a, 1F); // the fur standing on end
                for (int i = 0; i < 4; i++) p.rotY(tail[i], sh * 0.25F);
            }
            case 13 -> {   // head down, jaw working
                float a = s.play(cur) * w;
                p.rotX(neck, 0.75F * a); p.rotX(head, 0.35F * a);
                jaw += Math.max(0F, Rigs.sin(t * 1.2F)) * 0.40F * a;
            }
            case 14 -> {   // paw: lifts a forepaw toward you
                p.rotX(legFR, -1.15F * pawA); p.rotX(lowFR, 0.5F * pawA); p.rotX(pawFR, -0.3F * pawA);
                p.rotZ(head, -0.25F * pawA);
                jaw += 0.18F * pawA;
            }
            case 15 -> {   // spin on the hind legs
                float a = s.play(cur) * w;
                p.move(body, 0F, -6.0F * a, 0F);
                p.rotX(legFL, -1.2F * a); p.rotX(legFR, -1.2F * a);
                p.rotX(legBL, 0.9F * a); p.rotX(legBR, 0.9F * a);
                p.rotZ(body, Rigs.ease(s.actionT) * 6.2831855F);
            }
            case 16 -> {   // roll onto its side, legs splayed
                float a = s.play(cur) * w;
                float ra = Math.min(1F, a * 2.5F); // rolls fast
                p.move(body, 0F, -5.6F * ra, 0F); p.rotZ(body, 1.5F * ra);
                p.rotZ(legFL, -0.3F * ra); p.rotZ(legFR, 0.3F * ra);
                p.rotZ(legBL, -0.3F * ra); p.rotZ(legBR, 0.3F * ra);
                p.rotX(neck, 0.2F * ra);
                jaw += 0.3F * ra;
            }
            case 17 -> {   // flip: leap off all four
                // Peaks at 8 units at mid-action (actionT 0.5) and lands at 0 and 1. The body
                // turns one full backward circle over the same span.
                float j = Rigs.sin(3.1415927F * s.actionT) * 8F;
                p.move(p.model.root(), 0F, j * w, 0F);
                p.rotX(body, -6.2831855F * Rigs.ease(s.actionT) * w);
                p.rotX(legFL, -0.7F * w); p.rotX(legFR, -0.7F * w);
                p.rotX(legBL, 0.7F * w); p.rotX(legBR, 0.7F * w);
            }
            case 18 -> {   // song: head up, ears back, jaw open and shaping it
                p.rotX(neck, -0.50F * sing); p.rotX(head, -0.40F * sing);
                for (Part[] e : ears) p.rotX(e[0], -0.30F * sing);
                jaw += (0.35F + Math.max(0F, Rigs.sin(t * 0.7F)) * 0.30F) * sing;
            }
            case 19 -> {   // digging with alternating forepaws
                float a = s.play(cur) * w;
                p.rotX(body, 0.15F * a); p.rotX(neck, 0.45F * a);
                p.rotX(legFL, (-0.5F + Rigs.sin(t * 1.6F) * 0.6F) * a); p.rotX(lowFL, Math.max(0F, Rigs.sin(t * 1.6F)) * 0.8F * a);
                p.rotX(legFR, (-0.5F - Rigs.sin(t * 1.6F) * 0.6F) * a); p.rotX(lowFR, Math.max(0F, -Rigs.sin(t * 1.6F)) * 0.8F * a);
                p.rotX(tail[0], 0.6F * a);
            }
            case 20 -> {   // crouched low, ears and tail down
                float a = s.play(cur) * w;
                p.move(body, 0F, -2.8F * a, 0F); p.rotX(body, 0.08F * a);
                p.rotX(legFL, -0.5F * a); p.rotX(legFR, -0.5F * a);
                p.rotX(lowFL, 0.9F * a); p.rotX(lowFR, 0.9F * a);
                p.rotX(legBL, -0.5F * a); p.rotX(legBR, -0.5F * a);
                p.rotX(lowBL, 0.9F * a); p.rotX(lowBR, 0.9F * a);
                p.rotX(neck, 0.35F * a);
                for (Part[] e : ears) p.rotX(e[0], -0.9F * a);
                p.rotX(tail[0], -0.45F * a); for (int i = 1; i < 4; i++) p.rotX(tail[i], -0.25F * a);
            }
            case 21 -> {   // a capering hop
                float a = s.play(cur) * w;
                float hop = Math.abs(Rigs.sin(t * 0.5F));
                p.move(p.model.root(), 0F, hop * 4F * a, 0F);
                p.rotX(legFL, -0.8F * hop * a); p.rotX(legFR, -0.6F * (1F - hop) * a);
                p.rotX(tail[0], 0.7F * a);
                jaw += 0.3F * a;
            }
            case 23 -> {   // a swaying dance
                float a = s.play(cur) * w;
                float beat = Rigs.sin(t * 0.45F);
                p.rotZ(body, beat * 0.20F * a); p.rotZ(head, -beat * 0.30F * a);
                p.move(body, 0F, Math.abs(beat) * 1.6F * a, 0F);
                p.rotX(legFL, Math.max(0F, beat) * -0.8F * a); p.rotX(legFR, Math.max(0F, -beat) * -0.8F * a);
                for (int i = 0; i < 4; i++) p.rotY(tail[i], beat * 0.30F * a);
                jaw += 0.25F * a; // a big open grin
            }
            case 24 -> {   // alert, head lifted, eyes open
                float a = s.play(cur) * w;
                p.rotX(neck, -0.22F * a); p.rotX(head, -0.10F * a); // lifted, looking out
                for (Part[] e : ears) p.rotX(e[0], 0.25F * a);
                p.rotX(tail[0], 0.35F * a);
            }
            case 25 -> {   // head up, ears back, mouth wide open
                // Not scaled by w, so this pose still shows while held poses or sleep hold stand
                // down.
                float a = s.play(cur);
                p.rotX(neck, -0.30F * a); p.rotX(head, -0.25F * a);
                for (Part[] e : ears) p.rotX(e[0], -0.4F * a);
                jaw += 0.85F * a;
            }
            case 26 -> {   // the moon-howl: rear back, muzzle skyward, held the whole beat
                float u = s.actionT;
                // Rearing ramps in over actionT 0.08–0.30 and out over 0.84–0.96, and is 1 in
                // between. Example: u = 0.19 gives 0.5 before easing.
                float rear = Rigs.ease(Rigs.clamp((u - 0.08F) / 0.22F, 0F, 1F)) // rear up onto the haunches
                    * Rigs.ease(Rigs.clamp((0.96F - u) / 0.12F, 0F, 1F));        // and settle back down
                // Weighted by howl, which is part of holdW, rather than by stand.
                float hw = rear * howl;
                p.rotX(body, rad(-14F) * hw); p.move(body, 0F, 0.4F * hw, -0.6F * hw);
                p.rotX(tail[0], rad(16F) * hw);
                p.rotX(legFR, rad(14F) * hw); p.rotX(legFL, rad(14F) * hw);
                p.rotX(neck, rad(-30F) * hw); p.rotX(head, rad(-24F) * hw // muzzle skyward
                    + Rigs.sin(t * 0.35F) * 0.04F * hw);                        // with a slight tremble
                for (Part[] e : ears) { p.rotX(e[0], -0.55F * hw); p.rotX(e[1], -0.20F * hw); }
                p.scale(ruffP, 1F + 0.10F * hw, 1F + 0.08F * hw, 1F + 0.06F * hw); // the ruff standing on end
                p.scale(chest, 1F + 0.03F * hw, 1F + 0.04F * hw, 1F); // a deep breath
                for (int i = 0; i < 4; i++) p.rotY(tail[i], Rigs.sin(t * 0.20F - i * 0.5F) * 0.05F * hw); // a nearly still tail
                jaw += (0.55F + Rigs.sin(t * 1.1F) * 0.06F) * hw; // the long held howl
            }
            case 28 -> {   // crouched and creeping
                float a = Math.min(1F, s.play(cur) * 3F) * w; // settles in fast
                float thrust = Math.max(0F, -Rigs.cos(s.walkPhase));
                p.move(body, 0F, -1.8F * a, 0F); // low to the ground
                p.rotX(neck, 0.35F * a); p.rotX(head, -0.15F * a);
                p.rotX(lowFL, (0.4F + 0.5F * thrust) * a); p.rotX(lowFR, (0.4F + 0.5F * Math.max(0F, Rigs.cos(s.walkPhase))) * a);
                p.rotX(legBL, -0.35F * a); p.rotX(legBR, -0.35F * a);
                p.rotX(lowBL, 0.6F * a); p.rotX(lowBR, 0.6F * a);
                for (Part[] e : ears) p.rotX(e[0], 0.25F * a);
                p.rotX(tail[0], 0.3F * a);
            }
            default -> { }
        }
        // Actions 4, 5 and 9 have no switch case and are handled here, after the switch.
        if (cur == 4) p.rotY(p.model.root(), Rigs.ease(s.actionT) * 6.2831855F); // spin: a full turn
        // Leap (5) is a jump arc; 9 arcs forward while pitching the body.
        float j = cur == 5 ? Rigs.jump(s, 6F)
            : cur == 9 ? Rigs.sin(3.1415927F * s.actionT) * 5F : 0F;
        // For 9 the arc is positive only while actionT is strictly between 0 and 1, so the guard
        // keeps the root and legs untouched outside the leap.
        if (j > 0F) {
            // Action 9 also carries the root forward up to 4 units by the end of the arc.
            p.move(p.model.root(), 0F, j * w, cur == 9 ? s.actionT * 4F * w : 0F);
            // The legs are fully folded once the arc is 3 units high.
            float tuck = Rigs.clamp(j / 3F, 0F, 1F) * w;
            p.rotX(legFL, -0.7F * tuck); p.rotX(legFR, -0.7F * tuck); // fold up for the arc
            p.rotX(legBL, 0.7F * tuck); p.rotX(legBR, 0.7F * tuck);
            // The pitch runs from nose-down 0.40 to -0.40 across the arc.
            if (cur == 9) p.rotX(body, (0.40F - 0.80F * s.actionT) * w);
        }
        return jaw;
    }

    @Override public float height() { return 22F; }
    @Override public float radius() { return 8F; }
}
