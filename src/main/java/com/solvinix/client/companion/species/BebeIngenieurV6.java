package com.solvinix.client.companion.species;

import com.solvinix.client.companion.model.CompanionModel;
import com.solvinix.client.companion.model.Cube;
import com.solvinix.client.companion.model.Face;
import com.solvinix.client.companion.model.Part;
import com.solvinix.client.companion.model.Pose;
import com.solvinix.client.companion.paint.Col;
import com.solvinix.client.companion.paint.Mat;
import com.solvinix.client.companion.paint.Painter;
import com.solvinix.client.companion.paint.PixelPainter;

import java.util.Map;

/**
 * Le Bébé Ingénieur : plaque, laiton, chapeau de travers orné d'une roue
 * dentée, clé en main et sac à vapeur dans le dos.
 *
 * <p>La teinte vient de l'id : {@link #CLASSIC} pour {@code bebe_ingenieur},
 * {@link #CUIVRE} pour {@code bebe_ingenieur_cuivre} ; sinon une palette
 * d'âme dérivée, et à défaut {@link #CLASSIC}.
 */
public final class BebeIngenieurV6 extends BipedV6 {

    /** Les tons d'une espèce. */
    public record Coat(Mat plate, Mat brass, Mat hat, int iris, int lens, int fireflies) {}

    /** Les tons de {@code bebe_ingenieur}, sans lucioles. */
    public static final Coat CLASSIC = new Coat(
            Mat.metal("engPlate", 0x5A3E14, 0x8A6420, 0xAE8430, 0xC9A03E, 0xEAC86A),
            Mat.metal("engBrass", 0x6A4A14, 0x9A7020, 0xC69A34, 0xE0B850, 0xFAE08A),
            Mat.cloth("engHat", 0x0C0A0A, 0x161212, 0x201C1C, 0x2A2626, 0x423C3C),
            0x3AA0E0, 0x60E8FF, 0);
    /**
     * Cuivre, laiton clair, chapeau brun ; ses lucioles ont la couleur du
     * verre.
     */
    public static final Coat CUIVRE = new Coat(
            Mat.metal("engCopper", 0x4E2210, 0x7A3A1C, 0xA4582C, 0xC8743E, 0xEC9C64),
            Mat.metal("engPaleBrass", 0x7A5A22, 0xAA8A3A, 0xD6B25A, 0xF0D27A, 0xFFF0B8),
            Mat.cloth("engBrownHat", 0x140A06, 0x22100A, 0x2E180E, 0x3A1E14, 0x583222),
            0x20C890, 0x40FFB0, 0x40FFB0);
    /** Les espèces nommées, par id. */
    public static final Map<String, Coat> COATS = Map.of(
            "bebe_ingenieur", CLASSIC,
            "bebe_ingenieur_cuivre", CUIVRE);

    /**
     * Résout les tons d'un être : d'abord son {@code id} nommé, puis une
     * palette de teinte d'âme dérivée ({@code [plate, brass, hat, iris, lens]}),
     * enfin {@link #CLASSIC}.
     */
    public static Coat coat(String id, int[] pal) {
        // Map.of maps throw NullPointerException on get(null), so a null id must skip the lookup.
        Coat c = id == null ? null : COATS.get(id);
        if (c != null) return c;
        // The derived coat reads pal[0] to pal[4], so a null or shorter palette falls back to
        // CLASSIC.
        if (pal == null || pal.length < 5) return CLASSIC;
        // A derived coat never has fireflies, and a lens tone of 0 becomes 0x60E8FF, the same
        // glass as CLASSIC.
        return new Coat(
                Mat.derived("plate", Mat.Kind.METAL, pal[0]),
                Mat.derived("brass", Mat.Kind.METAL, pal[1]),
                Mat.derived("hat", Mat.Kind.CLOTH, pal[2]),
                pal[3],
                pal[4] != 0 ? pal[4] : 0x60E8FF,
                0);
    }

    private Part hat, cog, wrench, puffA, puffB;
    private Cube thigh, boot, torso, belt, pack, hoop, pipe, neckC, skull,
            brim, crownC, lens, cogC, upper, glove, handle, jawW, puffC;

    public BebeIngenieurV6() {
        super("bebe_ingenieur");
        legSwing = 0.65f;
        waddle = 0.10f;
        sitDrop = 3.0f;
    }

    @Override protected void define(CompanionModel m) {
        Part root = m.root();
        body = root.child("body", 0, 4, 0);                  // corps sur jambes : 4
        chest = body.child("chest", 0, 0, 0);
        torso = chest.cube("torso", -3, 0, -2, 6, 5, 4);     // 0..5
        belt = chest.cube("belt", -3.5f, 0, -2.5f, 7, 1, 5); // 0..1
        // Le sac à vapeur dans le dos ; sa face avant, contre le torse, est masquée.
        pack = chest.cube("pack", -2f, 1, -4f, 4, 4, 2).hide(Face.FRONT);   // 1..5
        hoop = chest.cube("hoop", -2.5f, 2, -4.5f, 5, 1, 3).hide(Face.FRONT); // cercle autour du sac
        // This reuses the hoop cube two units higher as the second band around the pack.
        chest.share(hoop, -2.5f, 4, -4.5f);
        pipe = chest.cube("pipe", -2f, 5, -4f, 1, 4, 1).hide(Face.BOTTOM);
        puffA = chest.child("puffA", -1.5f, 9, -3.5f).hidden();
        puffC = puffA.cube("puff", -1, 0, -1, 2, 2, 2);
        puffB = chest.child("puffB", -1.5f, 9, -3.5f).hidden();  // sa bouffée jumelle
        // puffB shares puffC, so the single fill of puffC paints both puffs.
        puffB.share(puffC, -1, 0, -1);

        neck = chest.child("neck", 0, 5, 0);
        neckC = neck.cube("neck", -1.5f, 0, -1.5f, 3, 1, 3);
        gear(neck, 1.5f, 0, -1.5f, 1.5f, 1, false);
        scarf(neck, 1.5f, 0, -1.5f, 1.5f);
        head = neck.child("head", 0, 1, 0);                  // tête sur 6 : 6..12
        skull = head.cube("skull", -4, 0, -3, 8, 6, 7);      // 0..6
        eyeR = eye(head, "eyeR",
                -3, 4, 2, 2, 4, -2, 2, -1, 0);
        eyeL = eye(head, "eyeL",
                1, 4, 2, 2, 4, 1, 2, 0, 1);
        hat = head.child("hat", 0.5f, 6, 0).rot(-6, 0, -7);  // de travers : 6..11
        brim = hat.cube("brim", -4, 0, -3.5f, 8, 1, 7);      // 0..1
        crownC = hat.cube("crown", -2.5f, 1, -2, 5, 4, 4);   // 1..5
        lens = hat.cube("lens", -2.5f, 1.5f, 2, 2, 2, 1).hide(Face.BACK); // laiton
        // This second placement of the lens cube makes the other pane and takes the same paint.
        hat.share(lens, 0.5f, 1.5f, 2);                      // le second carreau
        // La roue dentée sur le côté du chapeau ; elle tourne entière.
        cog = hat.child("cog", 2.5f, 3, 0).detail(0.5f);
        cogC = cog.cube("cog", 0, -1.5f, -1.5f, 1, 3, 3).hide(Face.RIGHT);

        armR = body.child("armR", -3.5f, 4.5f, 0);
        upper = armR.cube("upper", -1, -3, -1, 2, 3, 2);     // 0..3
        foreR = armR.child("foreR", 0, -3, 0);
        glove = foreR.cube("glove", -1, -2, -1, 2, 2, 2);    // 0..2
        armL = body.child("armL", 3.5f, 4.5f, 0);
        // The left limbs mirror the right cubes at the same offsets, so they keep their shape and
        // paint.
        armL.mirror(upper, -1, -3, -1);
        foreL = armL.child("foreL", 0, -3, 0);
        foreL.mirror(glove, -1, -2, -1);
        // La clé dans la main droite.
        wrench = foreR.child("wrench", 0, -1, 1.5f).rot(-8, 0, 0).detail(0.5f);
        handle = wrench.cube("handle", -0.5f, -1, -0.5f, 1, 5, 1);
        jawW = wrench.cube("jawW", -1.5f, 4, -0.5f, 3, 2, 1);

        legR = body.child("legR", -1.5f, 0, 0);
        // Le dessus de la cuisse, caché sous le corps, est masqué.
        thigh = legR.cube("thigh", -1, -2, -1, 2, 2, 2).hide(Face.TOP);
        footR = legR.child("footR", 0, -2, 0);
        boot = footR.cube("boot", -1.5f, -2, -1.5f, 3, 2, 4);
        legL = body.child("legL", 1.5f, 0, 0);
        legL.mirror(thigh, -1, -2, -1);
        footL = legL.child("footL", 0, -2, 0);
        footL.mirror(boot, -1.5f, -2, -1.5f);
    }

    @Override protected void paintCoat(Painter p, PixelPainter x, String companionId) {
        Coat c = coat(companionId, p.look.palette());
        Mat pl = c.plate, br = c.brass, ht = c.hat, lea = Mat.LEATHER, steel = Mat.IRON;
        final int rivet = br.tone(4);                        // le clou de laiton
        final int lensHi = Col.mix(c.lens, 0xFFFFFF, 0.5f);

        // Corps en plaque : un rivet toutes les trois colonnes sur la ligne 1 des côtés.
        p.fill(torso, t -> (t.side() && t.face != Face.FRONT && t.j == 1
                        && t.i % 3 == 1) ? rivet : x.c(pl, t));
        // Le plastron sur le devant : laiton, blanc et une tache sombre.
        x.stamp(torso, Face.FRONT, 2, 1, new String[] {"hh", "wn", "ww"},
                PixelPainter.pal('h', br.tone(3), 'w', 0xE8ECEC, 'n', 0x8A1A14));
        p.fill(belt, t -> t.face == Face.FRONT && t.i == 3    // la boucle
                ? x.c(br, t, 1) : x.c(lea, t));
        p.fill(pack, t -> x.c(br, t, t.face == Face.BOTTOM ? -1 : 0));
        // Cercle : un ton plus sombre que la plaque.
        p.fill(hoop, t -> x.c(pl, t, -1));
        p.fill(pipe, t -> t.face == Face.TOP ? 0x0E0A0A : x.c(ht, t, t.j == 0 ? 1 : 0));
        p.fill(puffC, t -> x.c(Mat.SNOW, t, t.face == Face.BOTTOM ? -1 : 0));

        p.fill(neckC, t -> x.c(ht, t));
        // La tête en plaque : dessous plus sombre, dessus plus clair.
        p.fill(skull, t -> t.face == Face.BOTTOM ? x.c(pl, t, -1)
                : t.face == Face.TOP ? x.c(pl, t, 1) : x.c(pl, t));
        var pal = PixelPainter.pal('L', ht.tone(1), 'I', c.iris, 'm', 0x2A1A10,
                'r', rivet, 'R', br.tone(1));
        x.stamp(skull, Face.FRONT, 0, 2, new String[] {
                ".L....L.",
                ".II..II.",
                "...mm...",
                "........"}, pal);
        // Un rivet de chaque côté de la tête.
        x.stamp(skull, Face.LEFT, 3, 2, new String[] {"r", "R"}, pal);
        x.stamp(skull, Face.RIGHT, 3, 2, new String[] {"r", "R"}, pal);

        // Chapeau : bord, calotte au bandeau de laiton.
        p.fill(brim, t -> x.c(ht, t, t.face == Face.TOP ? 1 : 0));
        p.fill(crownC, t -> t.side() && t.j == 2 ? x.c(br, t)
                : t.face == Face.TOP ? x.c(ht, t, 1) : x.c(ht, t));
        // Les carreaux : monture de laiton, deux texels de verre qui luisent,
        // le haut avec un reflet clair.
        p.fill(lens, t -> {
            // Two diagonal texels light up, and the j == 0 one gets the highlight. The lens cube
            // is shared, so both lenses get the same light.
            if ((t.face == Face.FRONT && t.i == 0 && t.j == 1)
                    || (t.face == Face.FRONT && t.i == 1 && t.j == 0)) {
                t.glow = c.lens;
                t.glowA = 0.9f;
                return t.j == 0 ? lensHi : c.lens;
            }
            return x.c(br, t, t.face == Face.TOP ? 1 : 0);
        });
        // La roue vue de profil : moyeu au centre, croix plus sombre, coins clairs.
        p.fill(cogC, t -> {
            if (t.face == Face.LEFT) {
                // The side face is 3×3. Texel (1,1) is the hub, the rest of row 1 and column 1
                // form the cross, and the four corners remain.
                if (t.i == 1 && t.j == 1) return ht.tone(0);
                return t.i == 1 || t.j == 1 ? br.tone(2) : br.tone(4);
            }
            return x.c(br, t, -1);
        });

        p.fill(upper, t -> x.c(pl, t));
        p.fill(glove, t -> x.c(lea, t, (t.j == 0 && t.side()) ? 1 : 0));
        p.fill(handle, t -> x.c(steel, t, t.j == 4 ? -1 : 0));
        // Les mâchoires de la clé, découpées par le masque.
        p.fill(jawW, t -> {
            // The mask is 3×2 like the jaw. Its middle '_' removes the centre texel of the first
            // row and opens the mouth of the wrench.
            x.keepXY(t, PixelPainter.mask("#_#", "###"));
            return x.c(steel, t, 1);
        });

        p.fill(thigh, t -> x.c(pl, t, -1));
        p.fill(boot, t -> {
            boolean strap = (t.face == Face.TOP && t.j >= 3)
                    || t.face == Face.FRONT;
            return strap ? x.c(br, t, t.face == Face.FRONT && t.j == 1 ? -1 : 0)
                    : x.c(lea, t);
        });

        for (VanillaSpecies.Eye e : new VanillaSpecies.Eye[] {eyeR, eyeL}) {
            // La paupière : son dernier rang de face prend le ton du chapeau.
            p.fill(e.upperCube, t -> t.face == Face.FRONT
                    && t.j == (int) Math.ceil(t.fh) - 1 ? ht.tone(1) : pl.tone(3));
            p.fill(e.lowerCube, t -> pl.tone(2));
            p.fill(e.pupilCube, t -> 0x10141C);
        }
    }

    /** La couleur des lucioles de l'espèce nommée, 0 sinon. */
    @Override public int fireflyColor(String companionId) {
        // The null check is needed for the same Map.of reason as in coat. Only named species can
        // return a non-zero colour, and today only CUIVRE does.
        Coat c = companionId == null ? null : COATS.get(companionId);
        return c == null ? 0 : c.fireflies;
    }

    @Override protected float extras(Pose p, AnimState s, Mix m, float jaw) {
        float t = s.time;
        float awake = 1 - m.sleep;
        // La roue : du temps qui passe, de la marche, et de la joie.
        p.rotX(cog, t * 0.04f + s.walkPhase * 0.5f + Rigs.sin(t * 0.6f) * 1.2f * m.happy);
        // Le chapeau sautille à la joie.
        p.move(hat, 0, (1.5f + Math.max(0, Rigs.sin(t * 0.32f)) * 0.8f) * m.happy, -0.5f * m.happy);
        p.rotX(hat, -0.45f * m.happy).rotZ(hat, 0.25f * m.happy);   // et bascule
        // La clé se balance à la joie.
        p.rotZ(wrench, Rigs.sin(t * 0.5f) * 0.35f * m.happy);
        // The sleep tilt and drop come after the joy motions on the hat. At sleep 0 they are zero.
        p.rotX(hat, 0.35f * m.sleep).move(hat, 0, -0.5f * m.sleep, 0.5f * m.sleep);
        // Deux bouffées de vapeur décalées d'une demi-période, seulement à la
        // joie et en détail.
        boolean puff = m.happy > 0.2f && s.detail;
        // Visibility is set on every call, so the puffs hide again as soon as joy drops or detail
        // is off.
        p.show(puffA, puff).show(puffB, puff);
        if (puff) for (int i = 0; i < 2; i++) {
            Part pf = i == 0 ? puffA : puffB;
            // The phase k runs over [0, 1), and the 0.5 offset keeps the two puffs half a cycle
            // apart. At t = 10, puffA is at 0.35 and puffB at 0.85.
            float k = (t * 0.035f + i * 0.5f) % 1f;         // 0 en bas, 1 dissipé
            p.move(pf, Rigs.sin(k * 5f + i) * 0.4f, k * 4, -k * 1.5f);
            // sin(k·π) swells from 0 to 1 and back over one cycle. At k = 0.5 with full joy the
            // scale is 1.1. The 0.05 floor keeps the scale from reaching zero at either end.
            p.scale(pf, Math.max(0.05f, Rigs.sin(k * (float) Math.PI)
                    * (0.6f + 0.5f * m.happy)));
        }
        // The jaw value passes through unchanged.
        return jaw;
    }

    /**
     * The unrotated hat top is 4 (body) + 5 (neck) + 1 (head) + 6 (hat) + 5 (crown top) = 21.
     */
    @Override public float height() { return 21; }
    @Override public float radius() { return 4.5f; }
}
