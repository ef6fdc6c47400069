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
import com.solvinix.client.companion.paint.Texel;

import java.util.Map;

/**
 * Compagnon slime : coque translucide [12,11,12] autour d'un cœur [6,6,6] qui porte les yeux,
 * la bouche et une pousse ; gouttes et bulles animées autour du corps.
 */
public final class Slime extends VanillaSpecies {

    /** Teintes d'un Slime : gelée, cœur, iris, opacité de la coque, pousse, luisance et couleur des lucioles. */
    public record Coat(Mat jelly, Mat core, int iris, int alpha,
                       Mat sprout, boolean molten, int fireflies) {}

    private static final Mat LEAF = Mat.hard("slimeLeaf", 0x2A5A14, 0x3E7E1C, 0x58A42A, 0x7CC63E, 0xAEE468);

    public static final Coat VERT = new Coat(Mat.hard("slimeGreen", 0x2C6A2A, 0x47903C, 0x66B252, 0x86CE6C, 0xB4EA96),
            Mat.hard("slimeCore", 0x245C26, 0x337A34, 0x449844, 0x5AB456, 0x7CCC70),
            0x0E2410, 0x82, Mat.hard("slimeSprout", 0x6A8A18, 0x8AAE22, 0xB0D232, 0xD4EC5A, 0xF2FCA0),
            false, 0);

    public static final Coat MYRTILLE = new Coat(Mat.hard("blueberry", 0x263682, 0x3A52AE, 0x5674D4, 0x7896EC, 0xAEC6FF),
            Mat.hard("blueberryCore", 0x1E2A72, 0x2A3A92, 0x3A4EB0, 0x5066C8, 0x6C84DC),
            0x0C1238, 0x82, LEAF, false, 0);
    public static final Coat CERISE = new Coat(Mat.hard("cherryJelly", 0x861E46, 0xB43868, 0xDC5888, 0xF87CA6, 0xFFB2CC),
            Mat.hard("cherryPit", 0x5E0E2C, 0x7E1638, 0xA2224A, 0xC4325E, 0xE04C78),
            0x300818, 0x87, LEAF, false, 0);
    public static final Coat MAGMA = new Coat(Mat.hard("magmaJelly", 0x4A1408, 0x6A1E0C, 0x8A2C12, 0xAA3C1A, 0xCC5626),
            Mat.hard("lava", 0xA02808, 0xD8480C, 0xFF7418, 0xFFAA3A, 0xFFE27A),
            0x3A0E04, 0xAF, Mat.hard("basaltSprig", 0x1A100E, 0x2A1A16, 0x3C2620, 0x54362C, 0x704A3A),
            true, 0xFF8A30);

    /**
     * Map.of needs distinct keys and fails at class init otherwise. Only these ids get fixed coats
     * and firefly colours.
     */
    public static final Map<String, Coat> COATS = Map.of(
            "slime_vert", VERT, "slime_myrtille", MYRTILLE, "slime_cerise", CERISE, "slime_magma", MAGMA);

    private Part body, head, core, neckP, mouth, pod;

    /** Résout la robe par identifiant ; sinon elle se compose de la palette, et VERT par défaut. */
    public static Coat coat(String id, int[] palette) {
        // Map.of rejects a null key on lookup, so a null id must not reach COATS.get.
        Coat c = id == null ? null : COATS.get(id);
        if (c != null) return c;
        // Indices 0, 2 and 3 are read, so at least four entries are required; a shorter or null
        // palette falls back to VERT.
        if (palette == null || palette.length < 4) return VERT;
        return new Coat(Mat.derived("jelly", Mat.Kind.HARD, palette[0]),
                Mat.derived("core", Mat.Kind.HARD, palette[2]), palette[3], 0x82, LEAF, false, 0);
    }

    public Slime() { super("slime"); }

    private final Part[] drops = new Part[4];
    private final Part[] bubbles = new Part[3];
    private Eye eyeR, eyeL;
    // Une seule Cube par famille de gouttes/bulles : les autres Part la partagent et ne sont peintes qu'une fois.
    private Cube shell, coreC, stemC, leafRC, leafLC, mouthC, podC, dropC, bubbleC;

    @Override protected void define(CompanionModel m) {
        Part root = m.root();

        // Coque (body + head) ; le cœur à l'intérieur porte la pousse, les yeux et la bouche.
        body = root.child("body",  0.0f, 0.0f, 0.0f);
        head = body.child("head", 0.0f, 5.5f, 0.0f);
        // Shell spans ±6 × ±5.5 × ±6 around head, which sits 5.5 above body. Its bottom therefore
        // lies at the body origin.
        shell = head.cube("shell", -6.0f, -5.5f, -6.0f, 12.0f, 11.0f, 12.0f);

        core = head.child("core", 0.0f, -1.0f, 1.0f);
        coreC = core.cube("core", -3.0f, -3.0f, -3.0f, 6.0f, 6.0f, 6.0f);
        noCast.add(coreC);
        // Pousse : tige sans face inférieure et deux feuilles.
        stemC = core.cube("sprout", 0.0f, 3.0f, 0.0f, 1.0f, 2.0f, 1.0f).hide(Face.BOTTOM);
        leafLC = core.cube("leafL", 1.0f, 4.0f, -0.5f, 2.0f, 1.0f, 1.0f);
        leafRC = core.cube("leafR", -2.0f, 3.5f, 0.5f, 2.0f, 1.0f, 1.0f);
        noCast.add(stemC);
        noCast.add(leafLC);
        noCast.add(leafRC);

        eyeR = eye(core, "eyeR", -3.0f, 2.0f, 2.0f, 2.0f, 3.0f, -2.0f, 0.0f, -1, 0);
        eyeL = eye(core, "eyeL",  1.0f, 2.0f, 2.0f, 2.0f, 3.0f,  1.0f, 0.0f,  0, 1);
        // Bouche ouverte, cachée par défaut.
        mouth = core.child("mouth", 0.0f, -3.0f, 3.0f).hidden();
        // The 0.05 offset places the 0.2-thick mouth just in front of the core front face at z=3,
        // so the two surfaces do not coincide.
        mouthC = mouth.cube("mouth", -1.0f, 0.0f, 0.05f, 2.0f, 2.0f, 0.2f, 0.0f, 1).only(Face.FRONT);
        noCast.add(mouthC);

        // Neck is anchored at the shell's bottom edge (-5.5 below head).
        neckP = head.child("neck", 0.0f, -5.5f, 0.0f);
        gear(neckP, 6.0f, 1.0f, -6.0f, 6.0f, 1, true);
        collar.hide(Face.TOP, Face.BOTTOM);
        scarfStandoff = 1.0f;
        scarf(neckP, 6.0f, 0.0f, -6.0f, 6.0f);

        // Graine semée (action 14), derrière la coque.
        pod = head.child("pod", -3.0f, -3.5f, 6.0f).hidden().detail(0.5f);
        podC = pod.cube("pod", -1.0f, -1.0f, 0.0f, 2.0f, 2.0f, 2.0f).hide(Face.BACK);
        // Gouttes / bulles.
        for (int i = 0; i < drops.length; i++) {
            drops[i] = body.child("drop" + i, 0.0f, 0.5f, 0.0f).hidden().detail(0.5f);
            if (i == 0) dropC = drops[i].cube("drop", -0.5f, -0.5f, -0.5f, 1.0f, 1.0f, 1.0f);
            else drops[i].share(dropC, -0.5f, -0.5f, -0.5f);
        }
        for (int i = 0; i < bubbles.length; i++) {
            bubbles[i] = body.child("bubble" + i, 0.0f, 1.0f, 0.0f).hidden().detail();
            if (i == 0) bubbleC = bubbles[i].cube("bubble", -0.5f, -0.5f, -0.5f, 1.0f, 1.0f, 1.0f);
            else bubbles[i].share(bubbleC, -0.5f, -0.5f, -0.5f);
        }
    }

    @Override protected void paintCoat(Painter p, PixelPainter x, String companionId) {
        Coat c = coat(companionId, p.look.palette());
        Mat jelly = c.jelly;
        int pupil = Col.shade(c.iris, 0.40f);
        // Coque translucide.
        p.fill(shell, t -> jellyC(x, c, t));
        // Cœur : bande plus sombre ; s'il est en fusion, il luit hors de la zone du visage.
        p.fill(coreC, t -> {
            // Front face is one tone darker. clampI keeps tone indices in 0..4.
            int col = c.core.tone(clampI(faceTone(t) - (t.face == Face.FRONT ? 1 : 0)));
            // Rows 1..4 of the front face carry the stamped face (stamp at row offset 1, four
            // rows). Keeping glow off those rows leaves the eyes and mouth readable.
            if (c.molten && (t.face != Face.FRONT || t.j < 1 || t.j > 4)) {
                t.glow = c.core.tone(4);
                t.glowA = t.face == Face.BOTTOM ? 0.35f : 0.60f;
            }
            return col;
        });
        // Visage imprimé sur la face avant du cœur : iris avec reflet, et bouche.
        Map<Character, Integer> pal = PixelPainter.pal(
                'I', c.iris, 'h', 0xF6FFF2, 'm', Col.mix(c.core.tone(0), c.iris, 0.5f));
        x.stamp(coreC, Face.FRONT, 0, 1, new String[]{
                "Ih..Ih",
                "II..II",
                "......",
                "..mm.."}, pal);
        p.fill(stemC, t -> c.sprout.tone(t.face == Face.TOP ? 2 : 1));
        p.fill(leafLC, t -> sproutC(c, t));
        p.fill(leafRC, t -> sproutC(c, t));
        // Paupières aux tons du cœur, bord inférieur de la paupière haute plus sombre.
        for (Eye e : new Eye[]{eyeR, eyeL}) {
            // Only the last texel row of the upper lid's front face, the lid's lower edge, gets
            // the darkest tone.
            p.fill(e.upperCube, t -> (t.face == Face.FRONT && t.j == (int) Math.ceil(t.fh) - 1)
                    ? c.core.tone(0) : c.core.tone(2));
            p.fill(e.lowerCube, t -> c.core.tone(2));
            p.fill(e.pupilCube, t -> pupil);
        }
        // Mouth cube is 2 texels tall: row 1 uses the core tone, row 0 a darker iris shade.
        p.fill(mouthC, t -> t.j == 1 ? c.core.tone(1) : Col.shade(c.iris, 0.5f));
        p.fill(podC, t -> { t.alpha = Math.min(255, c.alpha + 50); return jelly.tone(clampI(faceTone(t))); });
        // Gouttes : translucides, un ton plus clair que la coque.
        p.fill(dropC, t -> { t.alpha = Math.min(255, c.alpha + 60); return jelly.tone(clampI(faceTone(t) + 1)); });
        // Bulles : pâles, ou luisantes pour une robe en fusion.
        p.fill(bubbleC, t -> {
            t.alpha = 170;
            if (c.molten) { t.glow = c.core.tone(4); t.glowA = 0.60f; return c.core.tone(4); }
            return Col.mix(jelly.tone(4), 0xFFFFFF, 0.5f);
        });
    }

    /** Feuilles : ton selon la face ; en fusion, dessus et avant luisent aux tons du cœur. */
    private static int sproutC(Coat c, Texel t) {
        int col = c.sprout.tone(t.face == Face.TOP ? 4 : t.face == Face.BOTTOM ? 1 : 3);
        if ((c.molten && t.face == Face.TOP) || (c.molten && t.face == Face.FRONT)) {
            col = c.core.tone(t.face == Face.TOP ? 4 : 3);
            t.glow = col; t.glowA = 0.70f;
        }
        return col;
    }

    /** Coque : bord plus clair et plus opaque, reflets blancs sur le dessus et l'avant, lueur interne en fusion. */
    private static int jellyC(PixelPainter x, Coat c, Texel t) {
        Mat m = c.jelly;
        // No lighter rim for molten coats; their shell relies on the core glow instead.
        boolean rim = t.edge < 1.0f && !c.molten;
        int alpha = c.alpha;
        // Shading offset per face: -1 for the bottom, +1 for right/back, 0 otherwise.
        int col = x.flat(m, t, t.face == Face.BOTTOM ? -1
                : (t.face == Face.RIGHT || t.face == Face.BACK) ? 1 : 0, 1.5f);
        if (rim) {
            col = m.tone(clampI(faceTone(t) + 1));
            alpha = Math.min(255, c.alpha + 30);
        }
        boolean glint = (t.face == Face.TOP && t.x > 2f && t.x < 4f && t.z > 2f && t.z < 4f)
                || (t.face == Face.FRONT && t.x > 4f && t.x < 5f && (t.y > 7f && t.y < 10f || t.y > 5f && t.y < 6f));
        // Glint overrides the rim colour and alpha, since it is applied after it.
        if (glint) { col = Col.mix(m.tone(4), 0xFFFFFF, 0.55f); alpha = 235; }
        // Lueur intérieure en phase avec le cœur, sauf sur le dessous.
        if (c.molten && t.face != Face.BOTTOM) { t.glow = c.core.tone(2); t.glowA = 0.16f; }
        t.alpha = alpha;
        return col;
    }

    @Override protected void paintGear(Painter p, PixelPainter x) {
        // Must run first: cutInner reads the pixels it writes.
        super.paintGear(p, x);
        // Parois du collier et des écharpes : la moitié intérieure devient transparente.
        for (Cube w : collarWalls) cutInner(p, w);
        for (Scarf sc : new Scarf[]{scarf3, scarf5}) if (sc != null) for (Cube w : sc.walls) cutInner(p, w);
    }

    /** Efface les texels des faces latérales tournés vers l'intérieur ; les autres gardent leur couleur. */
    private static void cutInner(Painter p, Cube w) {
        if (w == null) return;
        for (Face f : new Face[]{Face.LEFT, Face.RIGHT, Face.FRONT, Face.BACK})
            p.fillFace(w, f, t -> {
                // A negative dot product between face normal and texel position marks the half
                // facing the cube centre. It is cleared to alpha 0.
                if (t.nx * t.x + t.nz * t.z < 0) { t.alpha = 0; return 0; }
                // Keeps the colour already painted by super.paintGear, dropping the alpha byte.
                // This only works because cutInner runs after the super call.
                return p.argb[t.v * p.width + t.u] & 0xFFFFFF;
            });
    }

    /** Ton par face : dessus clair, gauche/avant, droite/arrière, dessous sombre. */
    private static int faceTone(Texel t) {
        return t.face == Face.TOP ? 4
                : (t.face == Face.LEFT || t.face == Face.FRONT) ? 3
                : (t.face == Face.RIGHT || t.face == Face.BACK) ? 2 : 1;
    }

    private static int clampI(int i) { return Math.max(0, Math.min(4, i)); }

    /** Couleur des lucioles de la robe nommée ; 0 sinon. */
    @Override public int fireflyColor(String companionId) {
        // Same null guard as coat(). Palette-derived coats are not in COATS, so they always get 0.
        Coat c = companionId == null ? null : COATS.get(companionId);
        return c == null ? 0 : c.fireflies;
    }

    // ------------------------------------------------------------ animation

    /** Tampon réutilisé pour le clignement et le plissement des yeux. */
    private final float[] lids = new float[2];

    @Override public void animate(Pose p, AnimState s) {
        float t = s.time;
        boolean full = s.detail;
        int cur = full ? s.current() : 0;
        Part root = p.model.root();

        // Poids de sommeil, d'assise et de posture debout.
        float sl = Math.max(Rigs.ease(s.sleep), full ? Math.min(1f, s.play(27) * 3f) : 0f);
        // Sit is scaled by (1 - sleep), so sleep always wins. st is whatever weight is left,
        // clamped to [0,1].
        float si = Rigs.ease(s.sit) * (1f - sl);
        float awake = 1f - sl;
        float st = Rigs.clamp(1f - si - sl, 0f, 1f);
        float air = s.onGround ? 0f : 1f;
        float sway = s.spring[0], bob = s.spring[2];

        Rigs.squash(p, body, s, 1.4f);
        // Atterrissage : petite oscillation amortie de l'écrasement.
        float ld = Rigs.clamp(s.landing, 0f, 1f);
        // Damped jiggle: zero at ld=1 because sin(0)=0, then it oscillates with shrinking
        // amplitude as ld decays. xz moves half as much as y, and in the opposite direction.
        float jig = Rigs.sin((1f - ld) * 16f) * ld * 0.14f;
        p.scale(body, 1f - jig * 0.5f, 1f + jig, 1f - jig * 0.5f);
        // Inclinaison en l'air selon la vitesse verticale.
        float lf = Rigs.clamp(-s.vy * 0.5f, -0.14f, 0.14f) * air;
        p.rotX(body, lf);
        // Balancement de marche.
        float stag = s.onGround ? Rigs.clamp(s.walkSpeed, 0f, 1f) * st : 0f;
        p.scale(body, 1f + Rigs.sin(s.walkPhase * 2f) * 0.04f * stag, 1f - Rigs.sin(s.walkPhase * 2f) * 0.04f * stag, 1f);
        p.rotZ(body, -Rigs.clamp(s.turn * 1.5f, -0.12f, 0.12f) * st + sway * 0.05f);
        // Respiration, et flottement du cœur en retard sur la coque.
        float breathe = (Rigs.sin(t * 0.13f) * 0.022f + Rigs.sin(t * 0.31f + 1f) * 0.010f) * awake + Rigs.sin(t * 0.06f) * 0.030f * sl;
        p.scale(body, 1f + breathe * 0.7f, 1f - breathe - bob * 0.04f, 1f + breathe * 0.7f);
        // Inner core lags the shell: in the air it moves against vy by at most ±0.48, and on
        // landing it is pushed up by up to 0.4.
        p.move(core, Rigs.sin(t * 0.05f) * 0.25f,
                Rigs.sin(t * 0.08f) * 0.3f - air * Rigs.clamp(s.vy, -0.3f, 0.3f) * 1.6f + ld * 0.4f, 0f);

        if (full) {
            // Bulles : montent en boucle, déphasées, et grossissent puis s'amenuisent.
            for (int i = 0; i < bubbles.length; i++) {
                // Loop phase in [0,1): i/3 spaces the three bubbles a third of a cycle apart, and
                // the seed adds up to 0.3. One rise lasts 1/0.012 ≈ 83 time units.
                float u = t * 0.012f + i / 3f + Rigs.rand(s.seed, 40 + i) * 0.3f;
                u -= (float) Math.floor(u);
                p.show(bubbles[i], true);
                // Positions are fixed for indices 0, 1 and 2. Any further bubble would reuse the
                // i=2 spot.
                float bx = i == 0 ? -4.6f : (i == 1 ? 0.0f : 4.6f);
                float bz = i == 0 ? 4.4f : (i == 1 ? -4.4f : -1.0f);
                p.move(bubbles[i], bx + Rigs.sin(u * 5f + i) * 0.4f, 1f + u * 8f,
                        bz + Rigs.cos(u * 4f + i) * 0.4f);
                // Size follows sin(πu): 0.9 at mid-rise, floored at 0.1 at both ends of the loop.
                p.scale(bubbles[i], Math.max(0.1f, Rigs.sin(u * 3.1415927f) * 0.9f));
            }
        }

        // Tête vers la cible, inclinaison curieuse.
        float hyc = Rigs.clamp(s.headYaw, -1.2f, 1.2f) * awake;
        p.rotY(head, hyc * 0.22f);
        p.rotZ(head, (full ? Rigs.curiousTilt(t, s.seed) : 0f) * 0.30f * st);
        // Assis : légèrement aplati.
        if (si > 0.001f) p.scale(body, 1f + 0.05f * si, 1f - 0.08f * si, 1f + 0.05f * si);
        // Endormi : nettement aplati.
        if (sl > 0.001f) p.scale(body, 1f + 0.10f * sl, 1f - 0.18f * sl, 1f + 0.10f * sl);

        // Éclaboussure à l'atterrissage, sauf pendant la signature qui a la sienne.
        if (full && ld > 0.02f && cur != 26) splash(p, 1f - ld, 0.6f);

        // Joie : petits bonds au sol hors action.
        float happy = s.happy * st;
        if (happy > 0.01f && cur == 0 && s.onGround) {
            // Only the positive half of the sine is used, giving hops with ground pauses; a period
            // is 2π/0.3 ≈ 21 time units.
            float h = Math.max(0, Rigs.sin(t * 0.3f));
            p.move(root, 0f, h * 1.2f * happy, 0f);
            p.scale(body, 1f + 0.04f * (1 - h) * happy, 1f - 0.06f * (1 - h) * happy + 0.04f * h * happy, 1f + 0.04f * (1 - h) * happy);
        }

        boolean talk = false;
        if (full) talk = actions(p, s, cur, st);

        // Yeux : l'expression, puis les surcharges propres aux actions.
        expression(s, lids);
        float blink = lids[0], squint = lids[1];
        // These actions keep both eyes closed.
        if (cur == 12 || cur == 25 || cur == 27 || cur == 16 || cur == 8 || cur == 7) blink = 1f;
        if (cur == 18) blink = Math.max(blink, 0.5f);
        if (cur == 20) { blink = Math.max(blink, 0.5f); squint = Math.max(squint, 0.5f); }
        if (cur == 26 && s.actionT > 0.5f && s.actionT < 0.85f) squint = Math.max(squint, 0.5f);
        // Action 24 forces eyes fully open and a neutral gaze.
        if (cur == 24) { squint = 0f; blink = 0f; }
        int gz = cur == 24 ? 0 : gaze(s);

        poseEye(p, eyeR, blink, squint, gz);
        poseEye(p, eyeL, blink, squint, gz);

        // talk is only set when full detail is on, so the mouth stays hidden otherwise.
        p.show(mouth, talk);

        poseGear(p, s, 0f);
    }

    /** Gouttes projetées en cercle autour du corps ; k va de 0 à 1 sur la durée de l'éclaboussure. */
    private void splash(Pose p, float k, float size) {
        for (int i = 0; i < drops.length; i++) {
            // Four drops spaced 90° apart, starting at 45°+0.3 rad. Radius grows from 6 to 11. Arc
            // height peaks at k=0.5: 3 for even i, 4 for odd i.
            float ang = (i + 0.5f) * 6.2831855f / drops.length + 0.3f;
            float rr = 6f + k * 5f;
            p.show(drops[i], true);
            p.move(drops[i], Rigs.sin(ang) * rr, Rigs.sin(3.1415927f * k) * (3f + (i % 2)),
                    Rigs.cos(ang) * rr);
            // Odd drops are 1.5× the size of even ones (1.2 vs 0.8). They shrink to 40% by k=1,
            // and the 0.1 floor keeps them from collapsing to zero.
            p.scale(drops[i], Math.max(0.1f, (1f - k * 0.6f) * size * (0.8f + (i % 2) * 0.4f)));
        }
    }

    /** Pose de l'action courante, pondérée par w ; renvoie vrai si la bouche doit être ouverte. */
    private boolean actions(Pose p, AnimState s, int cur, float w) {
        float t = s.time;
        Part root = p.model.root();
        float k = s.play(cur) * w;   // enveloppe d'entrée/sortie
        boolean talk = false;
        switch (cur) {
            case 0 -> {}
            case 1 -> {
                float f = Rigs.sin(t * 1.4f);
                p.rotY(body, f * 0.16f * k);
                p.scale(body, 1f + f * 0.06f * k, 1f - Rigs.sin(t * 2.8f) * 0.05f * k, 1f - f * 0.04f * k);
            }
            case 2 -> p.rotY(head, Rigs.sin(6.2831855f * s.actionT) * 0.45f * k);
            case 3 -> p.rotX(body, 0.16f * k).scale(body, 1f, 1f - 0.04f * k + Rigs.sin(t * 1.7f) * 0.015f * k, 1f + 0.05f * k);
            // Full turn driven only by actionT, not by the envelope k, so it always completes a
            // whole revolution.
            case 4 -> p.rotY(root, Rigs.ease(s.actionT) * 6.2831855f);   // tour complet
            case 6 -> {
                float j = Math.abs(Rigs.sin(6.2831855f * s.actionT * 2f));
                p.move(root, 0f, j * 3f * k, 0f);
                p.scale(body, 1f + 0.10f * (1 - j) * k, 1f - 0.12f * (1 - j) * k + 0.08f * j * k, 1f + 0.10f * (1 - j) * k);
            }
            case 7 -> {
                p.scale(body, 1f - 0.10f * k, 1f + 0.24f * k, 1f - 0.10f * k);
            }
            case 8 -> {
                float f = Rigs.sin(t * 1.4f);
                p.rotY(body, f * 0.16f * k);
                p.scale(body, 1f + f * 0.06f * k, 1f - Rigs.sin(t * 2.8f) * 0.05f * k, 1f - f * 0.04f * k);
            }
            case 10 -> {
                p.rotX(body, 0.22f * k).scale(body, 1f, 1f - 0.08f * k, 1f + 0.06f * k);
                p.rotZ(body, Rigs.sin(t * 0.7f) * 0.06f * k);
            }
            case 11 -> {
                float f = Rigs.sin(t * 2.6f);
                p.rotY(body, f * 0.16f * k);
                p.scale(body, 1f + f * 0.06f * k, 1f - Rigs.sin(t * 2.8f) * 0.05f * k, 1f - f * 0.04f * k);
            }
            case 12 -> {
                p.scale(body, 1f + 0.07f * k, 1f - 0.12f * k, 1f + 0.07f * k);
                p.rotZ(body, Rigs.sin(t * 0.45f) * 0.07f * k);
            }
            case 13 -> {  // mastication, bouche ouverte par à-coups
                float c = Math.max(0, Rigs.sin(t * 1.2f));
                p.scale(body, 1f + 0.05f * c * k, 1f + 0.04f * c * k, 1f + 0.05f * c * k);
                p.rotX(body, 0.10f * k);
                talk = c > 0.3f && k > 0.2f;
            }
            case 14 -> {  // graine qui sort derrière la coque
                // Pod appears only once k passes 0.03. Its depth is floored at 0.05 so the scale
                // never reaches zero.
                p.show(pod, k > 0.03f); p.scale(pod, 0.6f + 0.4f * k, 0.6f + 0.4f * k, Math.max(0.05f, 1.6f * k));
                p.rotX(pod, -0.70f * k).rotY(pod, -0.20f * k);
                p.rotZ(body, 0.06f * k).rotZ(head, 0.10f * k);
            }
            case 15 -> {  // tour de tête
                float ang = Rigs.ease(s.actionT) * 6.2831855f;
                p.rotZ(head, ang);
                p.move(head, 0f, Math.abs(Rigs.sin(ang * 2f)) * 2.6f * k, 0f);
            }
            case 16 -> {
                // Flattening is reached in full at k=0.4: height 0.45, width 1.25.
                float a = Math.min(1f, k * 2.5f);
                p.scale(body, 1f + 0.25f * a, 1f - 0.55f * a, 1f + 0.25f * a);
            }
            case 17 -> {  // saut avec salto de la tête
                // Uses w rather than k, so the jump and flip follow actionT without the entry
                // envelope.
                p.move(root, 0f, Rigs.sin(3.1415927f * s.actionT) * 9f * w, 0f);
                p.rotX(head, -6.2831855f * Rigs.ease(s.actionT) * w);
            }
            case 18 -> {
                float beat = Rigs.sin(t * 0.3f);
                p.scale(body, 1f - 0.05f * k * beat, 1f + 0.10f * k * (0.5f + 0.5f * beat), 1f - 0.05f * k * beat);
                p.rotZ(head, Rigs.sin(t * 0.15f) * 0.08f * k);
                talk = k > 0.15f;
            }
            case 19 -> {
                float d = Rigs.sin(t * 1.6f);
                p.rotX(body, (0.18f + d * 0.05f) * k).rotZ(body, d * 0.06f * k);
                p.scale(body, 1f + 0.04f * k, 1f - 0.06f * k, 1f + 0.06f * k);
            }
            case 20 -> {
                p.scale(body, 1f + 0.12f * k, 1f - 0.32f * k, 1f + 0.12f * k);
            }
            case 21 -> {  // trois bonds, bouche ouverte
                float j = Math.abs(Rigs.sin(6.2831855f * s.actionT * 3f));
                p.move(root, 0f, j * 5f * k, 0f);
                p.scale(body, 1f + 0.10f * (1 - j) * k, 1f - 0.12f * (1 - j) * k + 0.08f * j * k, 1f + 0.10f * (1 - j) * k);
                talk = k > 0.2f;
            }
            case 22 -> {
                p.rotX(body, 0.22f * k).scale(body, 1f, 1f - 0.08f * k, 1f + 0.06f * k);
                p.rotZ(body, Rigs.sin(t * 0.7f) * 0.06f * k);
            }
            case 23 -> {  // danse
                float d = Rigs.sin(t * 0.45f);
                p.rotZ(body, d * 0.14f * k).move(root, 0f, Math.abs(d) * 1.6f * k, 0f);
                p.scale(body, 1f + 0.06f * Math.abs(d) * k, 1f - 0.08f * (1 - Math.abs(d)) * k, 1f);
            }
            case 24 -> {
                p.scale(body, 1f - 0.05f * k, 1f + 0.10f * k, 1f - 0.05f * k);
            }
            case 25 -> {
                p.scale(body, 1f - 0.08f * k, 1f + 0.18f * k, 1f - 0.08f * k).rotX(body, -0.06f * k);
                talk = k > 0.2f;
            }
            case 26 -> signature(p, s, w);
            case 28 -> {
                // Entry is three times faster than play alone; it is full once play reaches 1/3.
                float c = Math.min(1f, s.play(cur) * 3f) * w;
                p.scale(body, 1f + 0.06f * c, 1f - 0.14f * c, 1f + 0.06f * c).rotX(body, 0.08f * c);
            }
            default -> {}
        }
        // Saut (5) et bond en avant (9) : soulèvement de la racine et étirement du corps.
        float jumpY = cur == 5 ? Rigs.jump(s, 7f) : (cur == 9 ? Rigs.sin(3.1415927f * s.actionT) * 6f : 0f);
        if (jumpY > 0) {
            p.move(root, 0f, jumpY * w, cur == 9 ? s.actionT * 4f * w : 0f);
            // Stretch reaches full at a lift of 3. Action 9 also moves forward, up to 4 units
            // along z.
            float sq = Rigs.clamp(jumpY / 3f, 0f, 1f) * w;
            p.scale(body, 1f - 0.08f * sq, 1f + 0.16f * sq, 1f - 0.08f * sq);
        }
        return talk;
    }

    /**
     * Action signature sur u∈[0,1] : compression, saut avec tour complet, écrasement à l'impact,
     * ondulation à plat puis retour élastique, avec éclaboussure après l'impact.
     */
    private void signature(Pose p, AnimState s, float w) {
        float u = s.actionT;
        Part root = p.model.root();
        float sy, sxz;
        if (u < 0.15f) { float q = Rigs.ease(u / 0.15f); sy = 1f - 0.30f * q; sxz = 1f + 0.16f * q; }
        else if (u < 0.50f) {
            float q = (u - 0.15f) / 0.35f;
            p.move(root, 0f, Rigs.sin(3.1415927f * q) * 16f * w, 0f);
            p.rotY(root, Rigs.ease(q) * 6.2831855f * w);
            // Stretch factor over the jump: 1 at take-off (q=0), 0 at the apex (q=0.5), 0.6 at
            // q=1. At q=1 this gives sy = 1.132 and sxz = 0.946.
            float st = q < 0.5f ? 1f - q * 2f : (q - 0.5f) * 1.2f;
            sy = 1f + 0.22f * st; sxz = 1f - 0.09f * st;
        }
        else if (u < 0.62f) { float q = Rigs.ease((u - 0.50f) / 0.12f); sy = Rigs.lerp(1.20f, 0.20f, q); sxz = Rigs.lerp(0.92f, 1.70f, q); }
        else if (u < 0.82f) { float q = (u - 0.62f) / 0.20f; sy = 0.20f + 0.03f * Rigs.sin(q * 6.2831855f * 2f); sxz = 1.70f + 0.07f * Rigs.sin(q * 6.2831855f * 2f + 1.6f); }
        else { float q = (u - 0.82f) / 0.18f; float o = 1f + 2.7f * (float) Math.pow(q - 1f, 3) + 1.7f * (float) Math.pow(q - 1f, 2); sy = Rigs.lerp(0.20f, 1f, o); sxz = Rigs.lerp(1.70f, 1f, Rigs.ease(q)); }
        // Every scale is blended toward 1 by w, so a fading action eases back to the rest shape.
        p.scale(body, Rigs.lerp(1f, sxz, w), Rigs.lerp(1f, sy, w), Rigs.lerp(1f, sxz, w));
        // Éclaboussure après l'impact (u ≥ 0,50).
        if (u >= 0.50f && u < 0.85f) splash(p, (u - 0.50f) / 0.35f, 1.0f);
    }

    /**
     * Height matches the shell's 11 units. Radius exceeds its 6-unit half-width.
     */
    @Override public boolean translucent() { return true; }
    @Override public float height() { return 11f; }
    @Override public float radius() { return 7f; }
}
