package com.solvinix.client.companion.species;

import com.solvinix.client.companion.model.CompanionModel;
import com.solvinix.client.companion.model.Cube;
import com.solvinix.client.companion.model.Face;
import com.solvinix.client.companion.model.Part;
import com.solvinix.client.companion.model.Pose;
import com.solvinix.client.companion.paint.Mat;
import com.solvinix.client.companion.paint.Painter;
import com.solvinix.client.companion.paint.PixelPainter;

import java.util.Map;

/**
 * A wolf pup built on {@link CanidPupV6}, with a neck mane, a bark patch on the back and a
 * small mushroom growing out of it.
 */
public final class LouveteauGarouV6 extends CanidPupV6 {

    /** Bark: a hard material, shaded relative to itself wherever it is applied. */
    static final Mat BARK = Mat.hard("garouBark", 0x24180E, 0x342416, 0x46321E, 0x5A4228, 0x725636);

    public static final Coat GAROU = new Coat(
            Mat.fur("garouFur", 0x2A221E, 0x352C26, 0x40362E, 0x4C4138, 0x5C5044),
            Mat.fur("garouSaddle", 0x16110E, 0x1E1714, 0x261E1A, 0x302620, 0x3C3028),
            Mat.fur("garouCream", 0x5E5246, 0x706254, 0x827262, 0x948472, 0xA89886),
            Mat.fur("garouShroom", 0x4A1A78, 0x6A2AA6, 0x8E44D2, 0xB470F2, 0xDCB0FF),
            0xC870FF, true, 0);

    public static final Coat LUNE = new Coat(
            Mat.fur("moonPupFur", 0x8C90A0, 0x9EA2B2, 0xB0B4C2, 0xC2C6D2, 0xD6D9E2),
            Mat.fur("moonPupSaddle", 0x5E6274, 0x6C7082, 0x7A7E90, 0x8A8E9E, 0x9CA0AE),
            Mat.fur("moonPupCream", 0xB4B8C6, 0xC6CAD6, 0xD6DAE4, 0xE6E9F0, 0xF6F8FC),
            Mat.fur("moonShroom", 0x1E4E86, 0x2E6AAE, 0x4A8ED6, 0x80C0F4, 0xC8ECFF),
            0x80D0FF, true, 0x9AD8FF);

    /** Fixed coats by companion id; other ids derive theirs from the palette. */
    public static final Map<String, Coat> COATS = Map.of(
            "louveteau_garou", GAROU,
            "louveteau_garou_lune", LUNE);

    private Cube mane, bark, stem, cap;
    private Part shroom;

    public LouveteauGarouV6() { super("louveteau_garou"); accentTips = false; }

    @Override
    protected Coat coatOf(String id, int[] pal) {
        // Map.of maps throw NullPointerException on get(null), so a null id skips the lookup and
        // falls through to the palette.
        Coat c = id == null ? null : COATS.get(id);
        if (c != null) return c;
        // A derived coat needs at least five palette entries. A null or shorter palette gets the
        // fixed GAROU coat.
        return pal != null && pal.length >= 5 ? derived(pal) : GAROU;
    }

    @Override
    protected void defineExtras(CompanionModel m) {
        // A soft ruff along the back of the neck.
        mane = neck.child("mane", 0, 0, 0).detail(0.5f)
                .cube("mane", -1.5f, 1, -3, 3, 2, 4).hide(Face.BOTTOM);
        // Bark: a patch on top of the body.
        bark = body.cube("bark", -2, 2, -2, 4, 1, 4).hide(Face.BOTTOM);
        // The mushroom: a slim stem and a cap, tilted slightly to one side.
        shroom = body.child("shroom", 0.5f, 3, -0.5f).rot(0, 0, -10);
        stem = shroom.cube("stem", -0.5f, 0, -0.5f, 1, 2, 1).hide(Face.BOTTOM);
        // The cap starts at y = 2, the top of the 2-high stem, and overhangs it by one on each
        // side. That is why its bottom face stays visible while the stem's is hidden.
        cap  = shroom.cube("cap", -1.5f, 2, -1.5f, 3, 1, 3);
        noCast.add(cap);
    }

    @Override
    protected void paintExtras(Painter p, PixelPainter x, Coat c, boolean glow) {
        // Mane: saddle colour with a jagged back edge and ragged sides.
        p.fill(mane, t -> { x.jagBack(t, 2); if (t.side()) x.jag(t, 1); return x.c(c.saddle(), t); });
        // Bark: top face at base shade, sides one step darker.
        p.fill(bark, t -> x.c(BARK, t, t.face == Face.TOP ? 0 : -1));

        // Mushroom: cream stem, accent cap with bright spots on top.
        p.fill(stem, t -> x.c(Mat.CREAM, t));
        p.fill(cap, t -> {
            // On the 3 by 3 top face this marks the four corners (0,0), (0,2), (2,0) and (2,2).
            // The centre (1,1) has an even sum but is excluded by t.i != 1.
            boolean spot = t.face == Face.TOP && (t.i + t.j) % 2 == 0 && t.i != 1;
            // Glow fields are set only when glow is on. Spots glow brighter and more opaque than
            // the rest of the cap.
            if (glow) { t.glow = c.accent().tone(spot ? 4 : 3); t.glowA = spot ? 0.9f : 0.6f; }
            return spot ? c.accent().tone(4) : x.c(c.accent(), t);
        });

        // A single light tooth on the front of the jaw.
        x.stamp(jawC, Face.FRONT, 0, 0, new String[]{"f."}, PixelPainter.pal('f', 0xF2EEE4));
    }

    /** Neck and head lift when happy; the mushroom sways on the spring; the jaw opens a little. */
    @Override
    protected float extras(Pose p, AnimState s, QuadrupedV6.Mix m, float jaw) {
        p.rotX(neck, -0.2f * m.happy).rotX(head, -0.1f * m.happy);
        p.rotZ(shroom, s.spring[0] * 0.3f).rotX(shroom, s.spring[2] * 0.3f);
        // If Rigs.sin stays within [-1, 1], the factor runs from 0.6 to 1.0. At happy = 1 the jaw
        // opens an extra 0.12 to 0.2; at happy = 0 it is unchanged.
        return jaw + 0.2f * m.happy * (0.8f + 0.2f * Rigs.sin(s.time * 0.6f));
    }
}
