package com.solvinix.client.companion.species;

import com.solvinix.client.companion.model.Cube;
import com.solvinix.client.companion.model.Face;
import com.solvinix.client.companion.model.Part;
import com.solvinix.client.companion.paint.Decals;
import com.solvinix.client.companion.paint.FaceCanvas;
import com.solvinix.client.companion.paint.Painter;

/** Blink + happy-squint eyelid cards. Each card is a hidden flat copy of the
 *  head's front face over the eye window, clipped to the pixels around each
 *  eye, with a closed or happy eye line drawn over every eye. */
public final class EyeLids {
    public Part closed, happy;             // hidden cards the species toggles

    private Cube closedCard, happyCard, headCube;
    /**
     * Subtracted from eye centres to turn head-face coordinates into card coordinates.
     */
    private float s0, t0;                  // eye-window origin on the head face

    private EyeLids() {}

    /** Build the closed/happy lid cards just in front of the head cube's front
     *  face, covering the window (s0,t0)..(s1,t1), as hidden children of the
     *  head. */
    public static EyeLids build(Part headPart, Cube headCube,
                                float s0, float t0, float s1, float t1) {
        EyeLids e = new EyeLids();
        e.headCube = headCube;
        e.s0 = s0; e.t0 = t0;
        float px = headCube.x + s0;
        // Face t counts down from the cube top, so the window top is y + h - t0 and the card spans
        // py - ph to py.
        float py = headCube.y + headCube.h - t0;        // top of the window
        // Includes inflate plus 0.06 so the card sits just in front of the face instead of at the
        // same depth.
        float pz = headCube.z + headCube.d + headCube.inflate + 0.06f;
        float pw = s1 - s0, ph = t1 - t0;
        e.closed = headPart.child("lidsClosed", 0, 0, 0).hidden();
        // Zero depth makes a flat card.
        e.closedCard = e.closed.cube("lidsClosed", px, py - ph, pz, pw, ph, 0, 0, headCube.density);
        e.happy = headPart.child("lidsHappy", 0, 0, 0).hidden();
        e.happyCard = e.happy.cube("lidsHappy", px, py - ph, pz, pw, ph, 0, 0, headCube.density);
        return e;
    }

    /** Paint both cards. {@code eyes} is a flat {s,t, s,t, …} list of each eye's
     *  centre on the head face; the head face is copied into the cards, clipped
     *  to an ellipse around each eye, and a lid drawn per eye. */
    public void paint(Painter p, float[] eyes, float eyeW, int lid) {
        // The head's front pixels are copied first so that clipping works on a real copy of the
        // face.
        p.copyFront(headCube, closedCard);
        p.copyFront(headCube, happyCard);
        FaceCanvas fc = p.face(closedCard, Face.FRONT);
        FaceCanvas fh = p.face(happyCard, Face.FRONT);
        // With eyeW = 4: rx = 2.6 and ry = 3.32.
        float rx = eyeW * 0.5f + 0.6f, ry = eyeW * 0.68f + 0.6f;  // a touch wider/taller than the eye
        for (FaceCanvas fa : new FaceCanvas[]{fc, fh})            // keep pixels near an eye only
            for (int y = 0; y < fa.th; y++)
                for (int x = 0; x < fa.tw; x++) {
                    boolean near = false;
                    // Pairs are read with i + 1 < length, so a trailing odd value is ignored.
                    for (int i = 0; i + 1 < eyes.length; i += 2) {
                        float ex = (fa.cs(x) - (eyes[i] - s0)) / rx;
                        float ey = (fa.ct(y) - (eyes[i + 1] - t0)) / ry;
                        if (ex * ex + ey * ey <= 1f) { near = true; break; }
                    }
                    int c = fa.get(x, y);
                    // Pixels outside every ellipse, and fully transparent ones, become 0; kept
                    // pixels are forced opaque.
                    fa.set(x, y, near && (c >>> 24) > 0 ? (c | 0xFF000000) : 0);
                }
        // Lids are drawn after clipping, so the lid lines are not cut away.
        for (int i = 0; i + 1 < eyes.length; i += 2) {           // draw a lid over each eye
            float s = eyes[i] - s0, t = eyes[i + 1] - t0;
            Decals.closedEye(fc, s, t, eyeW, lid);
            Decals.happyEye(fh, s, t, eyeW, lid);
        }
    }
}
