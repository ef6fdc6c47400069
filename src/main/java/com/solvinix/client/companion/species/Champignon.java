package com.solvinix.client.companion.species;

import com.solvinix.client.armorskin.SkinNoise;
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
 * Champignon — une tige posée sur deux pieds, un chapeau bombé et des bras
 * courts. Trois robes : <b>amanite</b> (chapeau à verrues), <b>cèpe</b>
 * (chapeau lisse à bord clair) et <b>lumineux</b> (taches et spores qui
 * luisent). Sa signature lâche une averse de spores autour du chapeau.
 */
public final class Champignon extends VanillaSpecies {

    /** Dessin du chapeau selon la robe. */
    public static final int STYLE_AMANITA = 0;   // taches de verrues
    public static final int STYLE_CEPE    = 1;   // lisse, bord clair
    public static final int STYLE_GLOW    = 2;   // taches de verrues qui luisent

    /** Teintes de la tige crème, partagées par l'amanite. */
    private static final Mat STEM_CREAM =
            Mat.hard("stemCream", 10129020, 12760738, 14735044, 16051936, 16776436);

    /**
     * fireflies is a colour, and 0 means none. spore and iris are plain colours, not materials.
     */
    public record Coat(Mat cap, Mat spot, Mat stem, Mat under, int spore, int iris, int style, int fireflies) {}

    /** L'Amanite — chapeau rouge, verrues claires, pied pâle. */
    public static final Coat AMANITE = new Coat(
            Mat.hard("amanitaRed", 6950414, 10099222, 12855842, 14697524, 15888474),
            Mat.hard("wart", 12103848, 14078152, 15657700, 16447732, 16777215),
            STEM_CREAM,
            Mat.hard("gillCream", 9339504, 11839634, 13813938, 15261900, 16183522),
            16051942, 3809304, STYLE_AMANITA, 0);
    /** Le Cèpe — chapeau brun lisse, bord clair, pores en dessous. */
    public static final Coat CEPE = new Coat(
            Mat.hard("cepBrown", 3809806, 5911574, 8014370, 9986614, 11829324),
            Mat.hard("cepBrim", 9071172, 11044442, 12886642, 14466702, 15653038),
            Mat.hard("cepStem", 10126952, 12495496, 14338726, 15655620, 16446690),
            Mat.hard("cepPores", 6972448, 9077808, 11183172, 13156448, 14736008),
            9075264, 2759184, STYLE_CEPE, 0);
    /** Le Lumineux — chapeau sombre aux taches luisantes. */
    public static final Coat LUMINEUX = new Coat(
            Mat.hard("glowCap", 1186386, 1845884, 2768550, 3823304, 5797602),
            Mat.hard("glowSpot", 2787978, 4241584, 6349008, 8454128, 13697016),
            Mat.hard("paleStem", 9344686, 11844818, 13949674, 15396600, 16448767),
            Mat.hard("blueGill", 3820164, 5400226, 7374016, 9610456, 12109548),
            10158066, 2775760, STYLE_GLOW, 8454128);

    public static final Map<String, Coat> COATS = Map.of(
            "champignon_amanite", AMANITE,
            "champignon_cepe", CEPE,
            "champignon_lumineux", LUMINEUX);

    /**
     * Resolution order: known coat id, then the companion palette, then the Amanite. Palette order
     * is cap, stem, spot/spore, iris, and at least 4 entries are needed. The underside is the stem
     * colour at 85%.
     */
    public static Coat coat(String id, int[] palette) {
        // The null check is needed because Map.of maps throw NullPointerException when looking up
        // a null key.
        Coat c = id == null ? null : COATS.get(id);
        if (c != null) return c;
        if (palette != null && palette.length >= 4) {
            Mat stem = Mat.derived("stem", Mat.Kind.HARD, palette[1]);
            return new Coat(
                    Mat.derived("cap", Mat.Kind.HARD, palette[0]),
                    Mat.derived("spot", Mat.Kind.HARD, palette[2]),
                    stem,
                    Mat.derived("under", Mat.Kind.HARD, Col.shade(palette[1], 0.85f)),
                    palette[2], palette[3], STYLE_AMANITA, 0);
        }
        return AMANITE;
    }

    public Champignon() { super("champignon"); }

    private Part body, chest, head, cap, mouth, armR, armL, legR, legL;
    private final Part[] spores = new Part[8];
    private Eye eyeR, eyeL;
    // Cubes gardés pour la peinture (voir paintCoat).
    private Cube stemLow, stemBase, stemHi, brim, foot, arm, mouthC, sporeC;
    private Cube[] capL;

    @Override
    protected void define(CompanionModel m) {
        final Part root = m.root();

        body = root.child("body", 0f, 2f, 0f);
        // Bas de la tige et sa jupe de pied.
        chest = body.child("chest", 0f, 0f, 0f);
        // The bottom face rests on stemBase and is hidden.
        stemLow = chest.cube("stemLow", -4f, 0f, -3f, 8f, 3f, 6f).hide(Face.BOTTOM);
        stemBase = chest.cube("stemBase", -5f, 0f, -4f, 10f, 1f, 8f);

        legR = body.child("legR", -2f, 0f, 1f);
        foot = legR.cube("foot", -1.5f, -2f, -1.5f, 3f, 2f, 5f);
        legL = body.child("legL", 2f, 0f, 1f);
        legL.mirror(foot, -1.5f, -2f, -1.5f);

        // Un seul cube de bras ; le gauche en est le miroir.
        armR = body.child("armR", -4f, 4f, 0.5f).rot(0, 0, -10f);
        // The left face sits flush against the stem's side at x = -4 and is hidden.
        arm = armR.cube("arm", -2f, -3f, -1f, 2f, 3f, 2f).hide(Face.LEFT);
        armL = body.child("armL", 4f, 4f, 0.5f).rot(0, 0, 10f);
        armL.mirror(arm, 0f, -3f, -1f);

        Part neckP = body.child("neck", 0f, 3f, 0f);
        gear(neckP, 4f, -1.5f, -3f, 3f, 1, true);
        scarfStandoff = 0.5f;
        scarf(neckP, 4f, -1.5f, -3f, 3f);

        // Tête = le haut de la tige, coiffé du chapeau.
        head = body.child("head", 0f, 3f, 0f);
        // The top is covered by the cap.
        stemHi = head.cube("stemHi", -4f, 0f, -3f, 8f, 5f, 6f).hide(Face.TOP);

        cap = head.child("cap", 0f, 5f, 0f);
        // Calotte bombée en quatre étages.
        capL = dome(cap, "cap", -6f, 0f, -6f, 12f, 12f,
                new float[]{2f, 1f, 1f, 1f}, 0f, 0.5f);
        // Bord du chapeau, sans face du dessus.
        brim = cap.cube("brim", -6f, -1f, -6f, 12f, 1f, 12f).hide(Face.TOP);

        eyeR = eye(head, "eyeR", -2f, 4f, 1f, 2f, 3f, -2f, 2f, 0, 0);
        eyeL = eye(head, "eyeL", 1f, 4f, 1f, 2f, 3f, 1f, 2f, 0, 0);

        mouth = head.child("mouth", 0f, 0f, 3f).hidden();
        // The mouth sits 0.05 in front of the stem's front face (z = 3) to stay just proud of it.
        // It is excluded from shadow casting.
        mouthC = mouth.cube("mouth", -1f, 0f, 0.05f, 2f, 2f, 0.2f, 0f, 1)
                      .only(Face.FRONT);
        noCast.add(mouthC);

        // L'averse de spores : 8 parties partageant le même cube, cachées
        // hors de l'averse.
        for (int i = 0; i < spores.length; i++) {
            // All eight spores share one cube, so a single paint covers them.
            spores[i] = cap.child("spore" + i, 0f, 0.5f, 0f).hidden().detail(0.5f);
            if (i == 0) sporeC = spores[i].cube("spore", -0.5f, -0.5f, -0.5f, 1f, 1f, 1f);
            else spores[i].share(sporeC, -0.5f, -0.5f, -0.5f);
        }
    }

    @Override
    protected void paintCoat(Painter p, PixelPainter x, String companionId) {
        final Coat c = coat(companionId, p.look.palette());
        final Mat stem = c.stem;
        // La tige, fibrée sur les flancs.
        p.fill(stemLow,  t -> stemColor(x, c, t, 0));
        // Top and bottom are one tone darker than the sides.
        p.fill(stemBase, t -> x.flat(stem, t, t.face == Face.BOTTOM ? -1
            : (t.face == Face.TOP ? -1 : 0)));
        p.fill(stemHi,   t -> stemColor(x, c, t, 0));
        // Le pied : semelle sombre, flancs d'un ton plus bas que le dessus.
        p.fill(foot, t -> {
            if (t.face == Face.BOTTOM) return stem.tone(0);
            return x.flat(stem, t, t.face == Face.TOP ? 0 : -1);
        });
        // The 3-wide stamp spans the foot's full width.
        x.stamp(foot, Face.FRONT, 0, 1, new String[]{"ddd"},
            PixelPainter.pal('d', stem.tone(1)));
        p.fill(arm, t -> x.flat(stem, t, 0));

        // Le chapeau : dessous en lamelles ou pores, dessus ombré et tacheté.
        for (Cube l : capL) p.fill(l, t -> t.face == Face.BOTTOM ? underC(x, c, t) : capC(x, c, t, capL));
        p.fill(brim, t -> {
            if (t.face == Face.BOTTOM) {
                // Bottom faces inside 5 units of the centre are made fully transparent, so the
                // underside of the dome layers shows through. Only a 1-unit ring of the 12-wide
                // brim (±6) is painted from below.
                if (Math.abs(t.x) < 5f && Math.abs(t.z) < 5f) { t.alpha = 0; return 0; } // fenêtre sur le dessous
                return c.style == STYLE_CEPE ? c.spot.tone(1) : c.cap.tone(0);
            }
            if (c.style == STYLE_CEPE) return x.flat(c.spot, t, 0);
            return capC(x, c, t, null);
        });
        // Un grain de spore ; il luit sur le lumineux.
        p.fill(sporeC, t -> {
            if (c.style == STYLE_GLOW) { t.glow = c.spot.tone(3); t.glowA = 0.95f; }
            return Col.shade(c.spore,
                t.face == Face.TOP ? 1.06f : t.face == Face.BOTTOM ? 0.8f : 0.94f);
        });

        for (Eye e : new Eye[]{eyeR, eyeL}) {
            p.fill(e.upperCube, t -> t.face == Face.FRONT
                && t.j == (int) Math.ceil(t.fh) - 1 ? stem.tone(0) : stem.tone(3));
            p.fill(e.lowerCube, t -> stem.tone(2));
            p.fill(e.pupilCube, t -> 0x140C08);
        }
        // La bouche : une fente sombre bordée d'un ton de tige.
        p.fill(mouthC, t -> t.j == 1 ? stem.tone(1) : 0x2A1410);

        // Le visage peint sur le haut de la tige : iris, pupilles et bouche.
        Map<Character, Integer> pal = PixelPainter.pal('I', c.iris, 'p', 0x140C08,
            'm', Col.mix(stem.tone(0), 0x3A1E14, 0.6f), 's', stem.tone(1));
        // Each row is 8 wide, the width of stemHi's front face.
        x.stamp(stemHi, Face.FRONT, 0, 0, new String[]{
            "ssssssss", "..I..I..", "..p..p..", "...mm..."}, pal);
    }

    /** La tige : des fibres verticales sur les flancs, sauf à l'avant.
     *  {@code shift} décale le ton. */
    private static int stemColor(PixelPainter x, Coat c, Texel t, int shift) {
        // A fibre falls on every third column (i mod 3 == 1) of the side faces. It skips the front
        // and the first row.
        boolean fibre = t.side() && t.face != Face.FRONT
                && Math.floorMod(t.i, 3) == 1 && t.j > 0;
        return x.flat(c.stem, t, shift + (fibre ? -1 : 0));
    }

    /** Taches de verrues sur le chapeau, une au plus par case de 3×3. Le cèpe
     *  reste lisse. Sans {@code layers}, le fond est un aplat. */
    private static int capC(PixelPainter x, Coat c, Texel t, Cube[] layers) {
        int base = layers != null ? capTone(x, c, t, layers) : x.flat(c.cap, t, -1);
        if (c.style == STYLE_CEPE) return base;
        // Cells are 3×3 in texture space. floorDiv and floorMod keep negative u and v on the same
        // grid. For example, u = 7 and v = 4 give cell (2, 1) and local pixel (1, 1).
        int cu = Math.floorDiv(t.u, 3), cv = Math.floorDiv(t.v, 3);
        int h = SkinNoise.hash(cu, cv, 0x5B07);
        // A cell whose low two hash bits are both zero gets no spot.
        if ((h & 3) == 0) return base;
        int si = (h >>> 2) % 3, sj = (h >>> 4) % 3;
        int li = Math.floorMod(t.u, 3), lj = Math.floorMod(t.v, 3);
        // Certaines taches débordent d'un pixel sur le côté.
        boolean big = ((h >>> 6) & 1) == 1;
        // A big spot adds the pixel at si + 1 in u. It is clamped to 2 so it stays inside its
        // cell, so when si is 2 it adds nothing.
        boolean on = (li == si && lj == sj)
                   || (big && li == Math.min(2, si + 1) && lj == sj);
        if (!on) return base;
        if (c.style == STYLE_GLOW) {
            t.glow = c.spot.tone(3);
            t.glowA = 0.85f;
            // On the glow coat the spot's own pixel takes tone 4 and the overflow pixel takes tone
            // 3.
            return c.spot.tone(li == si ? 4 : 3);
        }
        return c.spot.tone(t.face == Face.TOP ? 4 : 3);
    }

    /** Le gradient de la calotte : le dessus des étages inférieurs s'éclaircit
     *  d'un étage à l'autre, le reste suit l'ombrage du dôme. */
    private static int capTone(PixelPainter x, Coat c, Texel t, Cube[] layers) {
        int n = layers.length, i = 0;
        while (i < n && layers[i] != t.cube) i++;
        if (t.face == Face.TOP && i < n - 1) {
            // This spreads the lower layers from -1 at the rim to +1. With four layers, i = 0, 1,
            // 2 gives -1, -0.33, 0.33, which round to -1, 0, 0, so tone offsets of -3, -2, -2. The
            // i < n - 1 guard also keeps a single layer from dividing by zero.
            float base = 2f * i / (n - 1) - 1f; // [-1, 1] du bord au point haut
            return x.c(c.cap, t, Math.round(base) - 2);
        }
        return x.dome(c.cap, t, layers);
    }

    /** La sous-face : pores en damier pour le cèpe, lamelles rayonnantes
     *  sinon ; plus sombre vers le bord. */
    private static int underC(PixelPainter x, Coat c, Texel t) {
        float r = (float) Math.sqrt(t.x * t.x + t.z * t.z);
        // Là où la tige rejoint le chapeau
        if (Math.abs(t.x) < 4.5f && Math.abs(t.z) < 3.5f) return c.under.tone(0);
        if (c.style == STYLE_CEPE)
            return c.under.tone(t.i % 2 == 0 && t.j % 2 == 0 ? 1 : r > 5.5f ? 3 : 2);
        float ang = (float) Math.atan2(t.x, t.z);
        // atan2 lies in (-π, π], so the bucket runs over about 10..30, which is 20 sectors.
        // Sectors of even index are gills, so there are 10 gills. At ang = 0 the bucket is 20, a
        // gill.
        int bucket = (int) Math.floor((ang / (float) (2 * Math.PI) + 1f) * 20f);
        boolean gill = (bucket & 1) == 0;
        return c.under.tone(gill ? (r > 5.5f ? 3 : 2) : 1);
    }

    /** Couleur des lucioles : seule la robe lumineuse en a. */
    @Override public int fireflyColor(String companionId) {
        // Only the coats in COATS can have fireflies. A palette-derived or unknown id gives 0.
        Coat c = companionId == null ? null : COATS.get(companionId);
        return c == null ? 0 : c.fireflies;
    }

    // ---------------- Animation ----------------

    /** Paupières (clignement, plissement) — tampon réutilisé à chaque image. */
    private final float[] lids = new float[2];

    @Override
    public void animate(Pose p, AnimState s) {
        final float t = s.time;
        final boolean d = s.detail;
        final int cur = d ? s.current() : 0; // action jouée (0 = aucune)

        // Poids des postures : le sommeil (ou l'action 27) l'emporte sur l'assise.
        float sleep = Math.max(Rigs.ease(s.sleep), d ? Math.min(1f, s.play(27) * 3f) : 0f);
        // Sit is scaled by (1 - sleep), so sit, sleep and standW never sum above 1.
        float sit = Rigs.ease(s.sit) * (1 - sleep);
        float standW = Rigs.clamp(1f - sit - sleep, 0f, 1f);
        float speed = s.walkSpeed * standW;
        float walk = Rigs.clamp(speed, 0f, 1.6f);
        // Running blends in from walkSpeed 1.2 (0) to 1.7 (1).
        float run = Rigs.clamp((s.walkSpeed - 1.2f) / 0.5f, 0f, 1f) * standW;
        float happy = s.happy * standW;
        float awake = 1f - sleep;

        float sway = s.spring[0];
        float bob = s.spring[2];
        float surge = s.spring[3];

        // --- Le pas ---
        float ph = s.walkPhase;
        float sw = Rigs.sin(ph) * 0.7f * walk;
        p.rotX(legR, sw).rotX(legL, -sw);
        p.rotX(armR, -sw * 0.9f).rotX(armL, sw * 0.9f);
        // Dandinement latéral pendant la foulée ; l'élan le penche dans le virage.
        float waddle = Rigs.sin(ph) * 0.14f * Rigs.clamp(speed, 0f, 1f);
        p.rotZ(body, waddle - Rigs.clamp(s.turn * 2f, -0.18f, 0.18f) * standW);
        p.rotZ(legR, -waddle).rotZ(legL, -waddle);
        p.rotZ(armR, -0.2f * walk).rotZ(armL, 0.2f * walk);
        p.move(body, 0f, Rigs.strideBob(ph, speed, 0.5f), 0f);

        // --- Corps penché selon la course et la vitesse verticale ---
        p.rotX(body, 0.12f * run + Rigs.clamp(-s.vy * 1.2f, -0.3f, 0.3f) * standW);
        if (!s.onGround) { // en l'air : les pieds se replient, les bras s'écartent
            float tuck = Rigs.clamp(Math.abs(s.vy) * 4f, 0f, 1f) * standW;
            p.rotX(legR, -0.4f * tuck).rotX(legL, 0.3f * tuck);
            p.rotZ(armR, -0.6f * tuck).rotZ(armL, 0.6f * tuck);
        }
        if (s.landing > 0f) { // écrasement au contact
            float l = s.landing * standW;
            p.scale(body, 1f + 0.03f * l, 1f - 0.06f * l, 1f + 0.03f * l);
        }

        // --- Le chapeau ballotte et rebondit avec le pas ---
        p.rotZ(cap, -Rigs.sin(ph - 0.7f) * 0.1f * Rigs.clamp(speed, 0f, 1.2f) + sway * 0.18f); // petit retard sur la foulée
        p.rotX(cap, -0.06f * walk - surge * 0.12f + bob * 0.1f);
        float bounce = Math.abs(Rigs.sin(ph - 0.5f)) * walk;
        p.scale(cap, 1f + 0.03f * bounce - bob * 0.03f,
                1f - 0.05f * bounce + bob * 0.05f,
                1f + 0.03f * bounce - bob * 0.03f);

        // --- Respiration, plus ample au sommeil ---
        float br = Rigs.sin(t * 0.11f) * 0.018f * awake + Rigs.sin(t * 0.06f) * 0.03f * sleep;
        p.scale(chest, 1f + br * 0.6f, 1f + br, 1f + br * 0.4f);

        // --- La tête suit le regard ---
        float hy = Rigs.clamp(s.headYaw, -1.2f, 1.2f) * awake;
        float hp = Rigs.clamp(s.headPitch, -0.7f, 0.8f) * awake;
        p.rotY(head, hy * 0.6f).rotX(head, hp * 0.5f);
        p.rotZ(head, (d ? Rigs.curiousTilt(t, s.seed) : 0f) * 0.8f * standW + sway * 0.06f);
        if (happy > 1e-3f) {
            p.rotZ(armR, -rad(100f) * happy).rotZ(armL, rad(100f) * happy);
            p.move(p.model.root(), 0f, Math.max(0f, Rigs.sin(t * 0.32f)) * 1.2f * happy, 0f);
            p.rotX(head, rad(-8f) * happy);
        }

        // --- Postures : le sommeil s'ajoute à une assise ---
        if (sit > 1e-3f) sitLayer(p, sit);
        // Sleep reuses the sit pose at its own weight and then adds the head, cap and arm layers.
        // Because sit was already reduced, the two never stack past full.
        if (sleep > 1e-3f) { sitLayer(p, sleep); sleepLayer(p, sleep); }

        // --- Petite averse de spores occasionnelle au repos ---
        boolean anySpore = false;
        if (d && cur == 0 && sleep < 0.5f) {
            float u = RigsFantastique.event(t, s.seed, 263, 420f, 70f);
            if (u >= 0f) {
                // Le chapeau frissonne d'abord, puis les spores partent.
                float sh = u < 0.2f ? Rigs.sin(3.1415927f * u / 0.2f) : 0f;
                p.rotZ(cap, Rigs.sin(t * 2.2f) * 0.05f * sh);
                // During the first 10% of the event only the cap shivers. The -1 hides every
                // spore. Only 3 spores are used at 0.7 scale.
                sporeCloud(p, u < 0.1f ? -1f : (u - 0.1f) / 0.9f, 3, 0.7f);
                anySpore = true;
            }
        }

        // --- Les actions ---
        boolean open = false;
        if (d) {
            int r = actions(p, s, cur, standW);
            open = (r & 1) != 0;
            anySpore |= (r & 2) != 0;
        }
        // Spores are hidden on any frame where neither the idle shower nor an action reported
        // them. The actions are read first, so their bit can veto this.
        if (!anySpore) for (Part sp : spores) p.show(sp, false);

        // --- Expression : paupières, regard et bouche selon l'action ---
        expression(s, lids);
        float blink = lids[0], squint = lids[1];
        // These actions force the eyes shut regardless of the computed blink.
        if (cur == 12 || cur == 25 || cur == 27 || cur == 16 || cur == 8) blink = 1f; // yeux fermés
        if (cur == 18) blink = Math.max(blink, 0.5f);
        if (cur == 20) { blink = Math.max(blink, 0.5f); squint = Math.max(squint, 0.5f); }
        // These timings match the charge and release in signature: eyes are shut while the cap
        // inflates and squinting after the snap.
        if (cur == 26) { // signature : fermés pendant la charge, plissés après
            float u = s.actionT;
            if (u > 0.08f && u < 0.4f) blink = 1f; else if (u >= 0.4f) squint = Math.max(squint, 0.5f);
        }
        if (cur == 24) { squint = 0f; blink = 0f; } // yeux grands ouverts
        // Action 24 keeps the eyes wide and looking straight ahead, so gaze is skipped.
        int g = cur == 24 ? 0 : gaze(s);
        poseEye(p, eyeR, blink, squint, g);
        poseEye(p, eyeL, blink, squint, g);
        p.show(mouth, open);

        poseGear(p, s, sit);
    }

    /**
     * Une averse de spores rayonnant autour du chapeau. {@code k} ∈ [0,1]
     * fait avancer l'averse (négatif : tout caché) ; chaque spore part un peu
     * après la précédente, monte en s'écartant, grossit puis rétrécit.
     * Seules les {@code shown} premières spores sont montrées.
     */
    private void sporeCloud(Pose p, float k, int shown, float scale) {
        for (int i = 0; i < spores.length; i++) {
            // Spore i starts 0.035 after the one before it and travels over 0.8 of k. It is shown
            // only while i·0.035 < k < i·0.035 + 0.8. For example, spore 7 appears once k passes
            // 0.245.
            float ki = (k - i * 0.035f) / 0.8f;
            if (i >= shown || k < 0f || ki <= 0f || ki >= 1f) { p.show(spores[i], false); continue; }
            // Base angles are evenly spaced by shown. The extra i·0.7 staggers them so the shower
            // is not a regular ring.
            float a = i * (float) (Math.PI * 2) / shown + 0.4f + i * 0.7f;
            float r = 5f + ki * (5f + (i % 3) * 1.5f);
            p.show(spores[i], true);
            p.move(spores[i], Rigs.sin(a) * r + Rigs.sin(ki * 7f + i) * 0.6f,
                   ki * (6f + (i % 2) * 3f) + Rigs.sin((float) Math.PI * ki) * 2f,
                   Rigs.cos(a) * r);
            // Size peaks at ki ≈ 0.36 and the sine reaches 0 from ki ≈ 0.71 on. The 0.1 floor
            // keeps a late spore as a speck rather than a zero scale.
            p.scale(spores[i], Math.max(0.1f, Rigs.sin((float) Math.PI * Math.min(1f, ki * 1.4f))
                   * scale * (0.8f + (i % 3) * 0.25f)));
            p.rotY(spores[i], ki * 4f + i).rotX(spores[i], ki * 3f);
        }
    }

    /** Assise : le corps s'abaisse, les pieds se lèvent vers l'avant, les
     *  bras s'avancent. */
    private void sitLayer(Pose p, float w) {
        p.move(body, 0f, -1f * w, 0f); // affaissement
        p.rotX(legR, rad(-60f) * w).rotX(legL, rad(-60f) * w);
        p.rotZ(legR, rad(10f) * w).rotZ(legL, rad(-10f) * w);
        p.rotX(armR, rad(-20f) * w).rotX(armL, rad(-20f) * w);
    }

    /** Couches tête/chapeau/bras du sommeil, par-dessus l'assise. */
    private void sleepLayer(Pose p, float w) {
        p.rotX(head, rad(10f) * w).rotZ(head, rad(12f) * w);
        p.rotX(cap, rad(6f) * w).rotZ(cap, rad(8f) * w);
        p.rotZ(armR, rad(6f) * w).rotZ(armL, rad(-6f) * w);
    }

    /**
     * Les actions jouées. Renvoie bit0 : bouche ouverte, bit1 : averse de
     * spores en cours.
     */
    private int actions(Pose p, AnimState s, int cur, float w) {
        final float t = s.time;
        final Part root = p.model.root();
        // Most cases scale by a, the action's play weight times the standing weight. Cases 15, 17
        // and the jumps drive parts of their motion directly from actionT or w.
        final float a = s.play(cur) * w;
        int r = 0; // bit0 : bouche ouverte · bit1 : averse de spores
        switch (cur) {
            case 1 -> { // bras droit levé et agité
                p.rotZ(armR, -2.6f * a).rotX(armR, (-0.3f + Rigs.sin(t * 1.8f) * 0.25f) * a);
                p.rotZ(head, -0.2f * a).rotZ(cap, 0.12f * a);
            }
            case 2 -> p.rotY(head, Rigs.sin(6.2831855f * s.actionT) * 0.7f * a).rotX(head, -0.1f * a); // tête tournée de part et d'autre
            case 3 -> { // penché en avant, tête baissée
                p.rotX(body, 0.2f * a).rotX(head, (0.3f + Rigs.sin(t * 1.7f) * 0.05f) * a);
                p.rotX(legR, -0.2f * a).rotX(legL, -0.2f * a);
            }
            case 6 -> { // petits rebonds, bras balancés
                p.move(body, 0f, Math.abs(Rigs.sin(t * 0.3f)) * 0.8f * a, 0f);
                p.rotZ(armR, (-0.6f - Rigs.sin(t * 0.6f) * 0.3f) * a).rotZ(armL, (0.6f - Rigs.sin(t * 0.6f) * 0.3f) * a);
                p.rotZ(cap, Rigs.sin(t * 0.3f) * 0.08f * a);
            }
            case 7 -> { // les deux bras levés, tête en arrière
                p.rotZ(armR, -2.7f * a).rotZ(armL, 2.7f * a).rotX(head, -0.25f * a);
                p.scale(body, 1f, 1f + 0.05f * a, 1f);
                r |= a > 0.4f ? 1 : 0;
            }
            case 8 -> { // bras levés qui battent
                float pat = Rigs.sin(t * 1.4f);
                p.rotZ(armR, (-2.4f + pat * 0.2f) * a).rotZ(armL, (2.4f + pat * 0.2f) * a);
                p.rotX(head, 0.15f * a).rotZ(cap, pat * 0.06f * a);
            }
            case 10, 22 -> { // penché en avant ; 22 agite en plus le bras droit
                p.rotX(body, 0.35f * a).rotX(cap, 0.15f * a).rotX(legR, -0.35f * a).rotX(legL, -0.35f * a);
                if (cur == 22) p.rotZ(armR, (-2.4f + Rigs.sin(t * 0.9f) * 0.35f) * a);
                else p.rotZ(body, Rigs.sin(t * 0.7f) * 0.06f * a);
            }
            case 11 -> { float sh = Rigs.sin(t * 2.6f) * a; // secousse rapide
                p.rotZ(body, sh * 0.16f).rotZ(cap, -sh * 0.3f).rotZ(armR, -sh * 0.4f).rotZ(armL, -sh * 0.4f); }
            case 12 -> { // tête inclinée, bras ramenés devant
                p.rotZ(body, 0.1f * a).rotZ(head, (0.32f + Rigs.sin(t * 0.25f) * 0.06f) * a).rotX(head, -0.12f * a);
                p.rotZ(cap, Rigs.sin(t * 0.45f) * 0.1f * a).scale(cap, 1f + 0.03f * a, 1f - 0.05f * a, 1f + 0.03f * a);
                p.rotX(armR, -0.9f * a).rotZ(armR, 0.4f * a).rotX(armL, -0.9f * a).rotZ(armL, -0.4f * a);
            }
            case 13 -> { // bras tendus devant, tête qui hoche
                p.rotX(armR, -1.3f * a).rotZ(armR, 0.5f * a).rotX(armL, -1.3f * a).rotZ(armL, -0.5f * a);
                p.rotX(head, (0.3f + Math.max(0f, Rigs.sin(t * 1.2f)) * 0.08f) * a);
                r |= Rigs.sin(t * 1.2f) > 0.2f && a > 0.2f ? 1 : 0;
            }
            case 14 -> { // bras droit tendu devant
                p.rotX(armR, -rad(85f) * a).rotZ(armR, rad(8f) * a).rotX(armL, 0.2f * a);
                p.rotZ(head, 0.22f * a).rotX(body, -0.06f * a);
            }
            case 15 -> { // roue complète sur le côté
                // The full turn follows eased actionT, not a, so the wheel always completes 2π.
                p.move(body, 0f, -1.5f * a, 0f).rotZ(body, Rigs.ease(s.actionT) * 6.2831855f);
                p.rotZ(armR, -1.2f * a).rotZ(armL, 1.2f * a);
            }
            case 16 -> { // basculé en arrière
                float k = Math.min(1f, a * 2.5f);
                p.move(body, 0f, -1.5f * k, -2f * k).rotX(body, -1.4f * k);
                p.rotX(legR, -0.5f * k).rotX(legL, -0.5f * k).rotZ(armR, -0.8f * k).rotZ(armL, 0.8f * k);
            }
            case 17 -> { // salto arrière en l'air, bras écartés
                // The flip uses w rather than a, so the height and full rotation do not fade with
                // the action's play weight.
                p.move(root, 0f, Rigs.sin((float) Math.PI * s.actionT) * 7f * w, 0f)
                    .rotX(body, -6.2831855f * Rigs.ease(s.actionT) * w);
                p.rotZ(armR, -1.4f * w).rotZ(armL, 1.4f * w);
            }
            case 18 -> { // tête levée, lent balancement
                p.rotX(head, -0.3f * a).rotZ(body, Rigs.sin(t * 0.18f) * 0.07f * a)
                    .rotZ(cap, Rigs.sin(t * 0.18f + 0.6f) * 0.1f * a);
                p.rotZ(armR, -0.6f * a).rotZ(armL, 0.6f * a);
                r |= a > 0.15f ? 1 : 0;
            }
            case 19 -> { // penché en avant, bras qui alternent
                p.rotX(body, 0.35f * a).rotX(head, 0.2f * a);
                p.rotX(armR, (-0.9f + Rigs.sin(t * 1.6f) * 0.5f) * a)
                    .rotX(armL, (-0.9f - Rigs.sin(t * 1.6f) * 0.5f) * a);
                p.rotX(legR, -0.3f * a).rotX(legL, -0.3f * a);
            }
            case 20 -> { // accroupi, chapeau élargi
                p.move(body, 0f, -1.8f * a, 0f);
                p.rotX(legR, -0.7f * a).rotX(legL, -0.7f * a);
                p.rotX(head, 0.3f * a).rotX(cap, 0.2f * a).scale(cap, 1f + 0.06f * a, 1f, 1f + 0.06f * a);
                p.rotZ(armR, 0.3f * a).rotZ(armL, -0.3f * a);
            }
            case 21 -> { // sautille bras levés
                float hop = Math.abs(Rigs.sin(t * 0.5f));
                p.move(root, 0f, hop * 3f * a, 0f);
                p.rotZ(armR, -2.7f * a).rotZ(armL, 2.7f * a).scale(cap, 1f, 1f + 0.05f * hop * a, 1f);
                r |= a > 0.2f ? 1 : 0;
            }
            case 23 -> { float beat = Rigs.sin(t * 0.45f); // danse en rythme
                p.rotZ(body, beat * 0.18f * a).rotZ(cap, -beat * 0.14f * a).move(body, 0f, Math.abs(beat) * 1.2f * a, 0f);
                p.rotZ(armR, (-0.8f - Math.max(0f, beat) * 1.4f) * a).rotZ(armL, (0.8f + Math.max(0f, -beat) * 1.4f) * a);
                p.rotX(legR, Math.max(0f, beat) * -0.5f * a).rotX(legL, Math.max(0f, -beat) * -0.5f * a);
            }
            case 24 -> { p.rotX(head, -0.15f * a).scale(body, 1f, 1f + 0.04f * a, 1f); // redressé, tête levée
                p.rotZ(armR, -0.3f * a).rotZ(armL, 0.3f * a); }
            case 25 -> { p.rotX(head, -0.3f * a).rotZ(armR, -1.4f * a).rotZ(armL, 1.4f * a); // bras ouverts, tête levée
                r |= a > 0.2f ? 1 : 0; }
            case 26 -> r |= signature(p, s, w); // signature
            case 28 -> { float k = Math.min(1f, s.play(cur) * 3f) * w; // accroupi, bras devant
                p.move(body, 0f, -0.8f * k, 0f).rotX(body, 0.15f * k).rotX(head, -0.1f * k);
                p.rotX(armR, -0.8f * k).rotX(armL, -0.8f * k).scale(cap, 1f + 0.04f * k, 1f - 0.04f * k, 1f + 0.04f * k); }
        }
        // Action 4 is handled outside the switch and turns the whole model once.
        if (cur == 4) p.rotY(root, Rigs.ease(s.actionT) * 6.2831855f); // pirouette de tout le modèle

        // Sauts : 5 sur place, 9 en avançant.
        float j = cur == 5 ? Rigs.jump(s, 5f)
                : cur == 9 ? Rigs.sin((float) Math.PI * s.actionT) * 4f : 0f;
        if (j > 0f) {
            p.move(root, 0f, j * w, cur == 9 ? s.actionT * 3f * w : 0f);
            float up = Rigs.clamp(j / 2.5f, 0f, 1f) * w;
            p.rotZ(armR, -1.4f * up).rotZ(armL, 1.4f * up).rotX(legR, -0.3f * up).rotX(legL, 0.3f * up);
            p.scale(cap, 1f, 1f - 0.06f * up, 1f);
        }
        return r;
    }

    /** Signature (bit0 bouche ouverte · bit1 averse) : le chapeau gonfle en
     *  tremblant, puis se rétracte d'un coup avec un petit saut, bras levés,
     *  et lâche l'averse de spores. */
    private int signature(Pose p, AnimState s, float w) {
        float u = s.actionT; // [0,1]
        float t = s.time;
        // Bit 1 stays set for the whole signature, so the spores are never hidden by the idle
        // rule. During the charge sporeCloud gets -1 and hides them itself.
        int r = 2;
        // Phases of u: a charge from 0 to 0.36, then a release. The release is mapped to v in [0,
        // 1].
        if (u < 0.36f) { // la charge : le chapeau gonfle et tremble
            float k = Rigs.ease(u / 0.36f) * w;
            float tremble = Rigs.sin(t * 2.4f) * 0.03f * k;
            p.scale(cap, 1f + 0.22f * k, 1f + 0.18f * k, 1f + 0.22f * k).rotZ(cap, tremble);
            p.scale(chest, 1f + 0.08f * k, 1f + 0.04f * k, 1f + 0.08f * k);
            p.rotZ(armR, -0.9f * k).rotZ(armL, 0.9f * k).rotZ(body, tremble);
        } else { // la détente : le chapeau s'écrase puis oscille
            float v = (u - 0.36f) / 0.64f;
            // The snap lasts the first 12% of v, from u ≈ 0.36 to 0.44. The wobble then runs 2.5
            // cycles and decays to zero at v = 1.
            float snap = v < 0.12f ? Rigs.sin((float) Math.PI * v / 0.12f) : 0f;
            float wob = v >= 0.12f ? Rigs.sin(v * 6.2831855f * 2.5f) * (1f - v) * 0.06f : 0f;
            p.scale(cap, 1f + 0.06f * snap + wob, 1f - 0.18f * snap - wob, 1f + 0.06f * snap + wob);
            // The hop spans v from 0 to 0.25.
            p.move(p.model.root(), 0f, Rigs.sin((float) Math.PI * Rigs.clamp(v / 0.25f, 0f, 1f)) * 2.5f * w, 0f); // petit saut
            p.rotZ(armR, -2.2f * snap * w).rotZ(armL, 2.2f * snap * w);
            if (v < 0.2f) r |= 1; // bouche ouverte au début de la détente
        }
        sporeCloud(p, u < 0.36f ? -1f : (u - 0.36f) / 0.64f, spores.length, 1f);
        return r;
    }

    /**
     * Height adds up as 2 (body) + 3 (head) + 5 (stem top) + 5 (the dome layers 2 + 1 + 1 + 1),
     * giving 15.
     */
    @Override public float height() { return 15f; }
    /**
     * The cap spans ±6.
     */
    @Override public float radius() { return 6.5f; }
}
