package com.solvinix.client.companion.species;

import com.solvinix.client.companion.model.CompanionModel;
import com.solvinix.client.companion.model.Cube;
import com.solvinix.client.companion.model.Face;
import com.solvinix.client.companion.model.Part;
import com.solvinix.client.companion.model.Pose;
import com.solvinix.client.companion.paint.Col;
import com.solvinix.client.companion.paint.Decals;
import com.solvinix.client.companion.paint.Painter;
import com.solvinix.client.companion.paint.Texel;

/**
 * Le Trophee : coupe polie.
 * Forme : corps gere par FloaterRig. Calice : bol (bowl) + fond bas
 * (bowlLow), cerclage clair (rim), tige courte (stem) et socle (plinth).
 * Deux anses en miroir ; visage sur le devant du bol (EyeLids).
 * Animation : FloaterRig ; par moments (Rigs.pulse), l'anse gauche se leve.
 */
public final class Trophee extends BaseSpecies {

    /**
     * The companion's identifier "trophee" is passed to BaseSpecies at construction.
     */
    public Trophee() { super("trophee"); }

    private final FloaterRig rig = new FloaterRig();
    private EyeLids lids;
    private Cube bowl, bowlLow, rim, stem, plinth, hTop, hSide, hBot;
    private Part body;

    /**
     * Two eye centres on the bowl front, stored as {x1, y1, x2, y2}. lids.paint, Decals.eye and
     * the glow halos all read this same array.
     */
    private static final float[] EYES = { 2.8f, 3.0f, 6.2f, 3.0f };
    private static final float EYE_W = 2.5f, EYE_H = 3.0f;

    @Override protected void build(CompanionModel m) {
        var root = m.root();
        // The 6.5 lift matches the plinth's lowest y of -6.5, so the plinth's underside lines up
        // with the root.
        body = root.child("body", 0, 6.5f, 0);

        bowl = body.cube("bowl", -4.5f, -2f, -4f, 9f, 7.5f, 8f);
        // Fond bas du bol.
        bowlLow = body.cube("bowlLow", -3.4f, -3.5f, -3f, 6.8f, 1.6f, 6f);
        // Cerclage clair au bord, tige courte, socle au sol.
        rim = body.cube("rim", -4.9f, 5.2f, -4.4f, 9.8f, 0.9f, 8.8f);
        stem = body.cube("stem", -1f, -5.4f, -1f, 2f, 2f, 2f);
        plinth = body.cube("plinth", -3.2f, -6.5f, -3.2f, 6.4f, 1.2f, 6.4f);

        // Anses : barre haute, montant, barre basse ; copie en miroir a gauche.
        var armR = body.child("armR", -4.5f, 3.6f, 0);
        // armR sits at x -4.5, the bowl's minimum x. In its space the bars span x -2.4..0.1 and
        // the post spans -2.4..-1.5.
        hTop = armR.cube("hTop", -2.4f, -0.4f, -0.6f, 2.5f, 0.9f, 1.2f);
        hSide = armR.cube("hSide", -2.4f, -3.6f, -0.6f, 0.9f, 3.3f, 1.2f);
        hBot = armR.cube("hBot", -2.4f, -4.1f, -0.6f, 2.5f, 0.9f, 1.2f);
        var armL = body.child("armL", 4.5f, 3.6f, 0);
        // A mirrored x origin is -(x + w) of the source piece: hTop gives -(-2.4 + 2.5) = -0.1 and
        // hSide gives -(-2.4 + 0.9) = 1.5, while y and z are copied. Keep these in step if a right
        // piece is resized.
        armL.mirror(hTop, -0.1f, -0.4f, -0.6f);
        armL.mirror(hSide, 1.5f, -3.6f, -0.6f);
        armL.mirror(hBot, -0.1f, -4.1f, -0.6f);

        // Paupieres sur le devant du bol.
        lids = EyeLids.build(body, bowl, 1.2f, 1.2f, 7.8f, 4.8f);

        // animate() reaches the parts only through the rig. rig.armL must be the mirrored arm,
        // because that is the one rotated for the joy gesture.
        rig.root = root; rig.body = body; rig.armL = armL; rig.armR = armR;
        rig.lidsClosed = lids.closed; rig.lidsHappy = lids.happy;
        rig.bobAmp = 0.9f;
    }

    /**
     * Metal poli : bande claire douce le long de l'axe (haut/bas ou travers
     * selon la face), assombrissement vers le bas, dessus eclairci, dessous
     * assombri ; la bande la plus vive tire vers le blanc.
     */
    private int polished(Painter p, Texel t, int base) {
        float a = t.side() ? t.across() : t.down();   // 0=haut,1=bas (anisotrope)
        // Bande de poli : gaussienne molle centree sur 0.28.
        float band = (float) Math.exp(-sq((a - 0.28f) / 0.11f)) * 0.32f;
        // Worked values: at a = 0 the band is about 0.0015, so k is about 1.02. At the band centre
        // a = 0.28, k = 1.02 + 0.32 - 0.05 = 1.29. At a = 1, k is about 0.84.
        float k = 1.02f + band - 0.18f * a;   // ombrage progressif vers le bas
        if (t.face == Face.TOP) k += 0.08f;       // ouverture du calice
        if (t.face == Face.BOTTOM) k -= 0.25f;    // dessous, assombri
        int c = Col.shade(base, k * p.rim(t));
        // The band peaks at 0.32, so the whitening factor peaks at (0.32 - 0.25) * 2.5 = 0.175. It
        // applies only where |a - 0.28| is under about 0.055.
        if (band > 0.25f) c = Col.mix(c, 0xFFFFF0, (band - 0.25f) * 2.5f);
        return c;
    }

    private static float sq(float v) { return v * v; }

    @Override public void paint(Painter p) {
        final int gold = p.look.main(), light = p.look.secondary(),
                dark = p.look.tertiary(), iris = p.look.accent(),
                glow = p.look.glowColor();
        final int ink = Col.ink(dark);

        // Calice : poli uniforme.
        p.fill(bowl, t -> {
            int c = polished(p, t, p.coated() ? p.main(t) : gold);
            // Reflet oblique sur le devant du bol.
            if (t.face == Face.FRONT || t.face == Face.LEFT || t.face == Face.RIGHT) {
                // The streak is the strip within 0.45 of the line s * 0.8 + t = 8.6.
                float d = Math.abs(t.s * 0.8f + t.t - 8.6f);   // distance a la diagonale
                // The FRONT test limits the streak to the front face, even though the outer branch
                // also admits LEFT and RIGHT. s > 7.7 keeps the streak at the front's high-s end.
                if (d < 0.45f && t.face == Face.FRONT && t.s > 7.7f) {
                    c = Col.mix(c, 0xFFFFF4, 0.7f);   // reserve claire, pas jaune vif
                    if (glow != 0) { t.glow = 0xFFFFE0; t.glowA = 0.6f; }
                }
            }
            return c;
        });
        // Fond bas : plus sombre.
        p.fill(bowlLow, t -> polished(p, t, Col.mix(gold, dark, 0.3f)));
        // Cerclage : ouverture sombre au centre du dessus, bord clair.
        p.fill(rim, t -> {
            if (t.face == Face.TOP) {
                boolean opening = t.edge > 0.9f;
                // Inside the opening the shade runs from 0.6 on the top row to 1.0 on the bottom
                // row, since down() is 0 at the top.
                if (opening) return Col.shade(Col.mix(dark, 0x301808, 0.5f), 0.6f + 0.4f * t.down());
                // Bord clair, avec reflets epars (bruit) quand la lueur est active.
                int c = Col.shade(light, 1.10f);
                // Sparkles exist only with glow on. The 1.7 scale and the 0.78 threshold set how
                // sparse they are, and seed 91 keeps the pattern fixed.
                if (glow != 0 && p.noise(t.x * 1.7f, 0f, t.z * 1.7f, 91) > 0.78f) {
                    t.glow = glow; t.glowA = 1.0f; c = 0xFFFFF0;   // reflet ponctuel
                }
                return c;
            }
            return polished(p, t, light);
        });
        p.fill(stem, t -> polished(p, t, Col.mix(gold, dark, 0.4f)));
        p.fill(plinth, t -> polished(p, t, dark));
        // Anses claires.
        for (var h : new Cube[] { hTop, hSide, hBot }) p.fill(h, t -> polished(p, t, light));

        // Plaque sombre et pastille claire sur le devant du socle.
        var pl = p.face(plinth, Face.FRONT);
        pl.rect(1.6f, 0.25f, 3.2f, 0.7f, Col.shade(dark, 0.55f));
        pl.ellipse(3.2f, 0.6f, 0.45f, 0.3f, light);

        // Visage : paupières + yeux + joues + bouche.
        var f = p.face(bowl, Face.FRONT);
        int blush = Col.blush(gold);
        Decals.blush(f, 1.5f, 4.9f, 1.1f, 0.6f, blush, 0.75f);
        Decals.blush(f, 7.5f, 4.9f, 1.1f, 0.6f, blush, 0.75f);
        lids.paint(p, EYES, EYE_W, ink);
        Decals.eye(f, EYES[0], EYES[1], EYE_W, EYE_H, iris);
        Decals.eye(f, EYES[2], EYES[3], EYE_W, EYE_H, iris);
        Decals.openMouth(f, 4.5f, 5.0f, 1.8f, 1.2f, ink);

        // Halo d'iris doux derrière chaque oeil.
        if (glow != 0) {
            // Each halo is about 0.88 by 0.9 (EYE_W * 0.35, EYE_H * 0.30), shifted 0.4 from its
            // eye centre on the second coordinate.
            f.glowEllipse(EYES[0], EYES[1] + 0.4f, EYE_W * 0.35f, EYE_H * 0.30f, iris, 0.45f);
            f.glowEllipse(EYES[2], EYES[3] + 0.4f, EYE_W * 0.35f, EYE_H * 0.30f, iris, 0.45f);
        }
    }

    @Override public void animate(Pose pose, AnimState s) {
        // The rig poses first, and the tilt and handle rotation below are applied after it.
        rig.animate(pose, s);

        // Both the tilt and the joy gesture are scaled by w, so they shrink together as w falls.
        float w = s.stand();
        // Posé : légère inclinaison vers l'avant, qui s'efface en vol.
        pose.rotX(body, -0.06f * w);

        if (s.detail) {
            // Joie par moments : l'anse gauche se leve et oscille.
            float joy = Rigs.pulse(s.time, s.seed, 101, 180f, 30f) * w;
            pose.rotZ(rig.armL, 1.4f * joy + Rigs.sin(s.time * 0.8f) * 0.25f * joy);
            if (joy > 0.3f && s.blink < 0.5f) pose.show(rig.lidsHappy, true);
        }
    }

    @Override public float scale() { return 0.40f; }
    @Override public float height() { return 13.0f; }
    @Override public float radius() { return 4.5f; }
    @Override public float hover() { return 0.3f; }
}
