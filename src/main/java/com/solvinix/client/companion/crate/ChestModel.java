package com.solvinix.client.companion.crate;

import com.solvinix.client.companion.model.CompanionModel;
import com.solvinix.client.companion.model.Cube;
import com.solvinix.client.companion.model.Part;

import java.util.ArrayList;
import java.util.List;

/**
 * The crate model, built on {@link CompanionModel}. Its shape is fixed; the pose is
 * driven by {@link ChestAnim}.
 *
 * <p>Built in crate space: the box spans x ±7 and z ±5, the body from y 0 up to
 * {@code bodyH}, where the lid is hinged at the rear edge. Parts: body panel inside a
 * frame of bands, posts and bars; lid panel with seam band, posts, caps and top frame;
 * a lock plate on the lid's front; and hidden light beams that rise out of the opening.
 *
 * <p>{@link #crate} carries the whole crate, {@link #lid} turns to open it and
 * {@link #beams} anchors the light shafts.
 */
public final class ChestModel {

    /** Crate dimensions. */
    record Shape(
            float frame,        // thickness of every frame bar
            float bodyH,        // opening rim height (y)
            float bottomBand, float seamBand, float lidH, // band heights
            float topBand,      // top-rim frame height
            float plateW, float plateH // lock plate
    ) {}

    /**
     * Every value below feeds the builders; height() is bodyH + lidH + the cap height P.
     */
    static final Shape SHAPE = new Shape(
            /* frame */      2f,
            /* bodyH */      6.5f,
            /* bottomBand */ 1.5f,
            /* seamBand */   1.5f,
            /* lidH */       6.5f,
            /* topBand */    1.5f,
            /* plateW */     4.5f,
            /* plateH */     4f);

    // Half footprint (x, z) and the panel inset.
    static final float HX = 7f, HZ = 5f, P = 0.5f;

    public final Shape s = SHAPE;
    public final CompanionModel model;
    /** The whole crate — position, rotation and scale channel. */
    public Part crate;
    /** The hinged lid — turn this to open it. */
    public Part lid;
    /** The light beams' anchor, hidden until the crate opens. */
    public Part beams;

    /** Cubes grouped by role. */
    final List<Cube> panels = new ArrayList<>();
    final List<Cube> frames = new ArrayList<>();
    final List<Cube> plates = new ArrayList<>();
    Cube bodyPanel, lidPanel, seam, plate;
    Cube beamA, beamB;

    private static ChestModel instance;

    /** The shared instance, built on first use. */
    public static synchronized ChestModel get() {
        if (instance == null) instance = new ChestModel();
        return instance;
    }

    private ChestModel() {
        model = CompanionModel.create(2);

        crate = model.root().child("crate", 0f, 0f, 0f);
        body();
        // The pivot sits on the rim at the rear edge; lid cubes therefore use z 0..2·HZ, with z 0
        // at the hinge, which maps back to -HZ..HZ in crate space.
        lid = crate.child("lid", 0f, s.bodyH(), -HZ);
        lid();
        // lid must be assigned before lid() and lock(), which add their cubes to it.
        lock();         // lid children: the lock plate
        beams();        // crate child: the hidden light beams

        // pack runs once, after every part and cube exists.
        model.pack();
    }

    /** Crate height with the lid shut. */
    public float height() { return s.bodyH() + s.lidH() + P; }

    // ── framed boxes ──

    /** A frame cube on {@code p}, recorded in {@link #frames}. */
    private Cube frame(Part p, String name, float x, float y, float z, float w, float h, float d) {
        Cube c = p.cube(name, x, y, z, w, h, d);
        frames.add(c);
        return c;
    }

    // ── the body: panel inside a frame ──

    private void body() {
        float f = s.frame(), bh = s.bodyH(), bb = s.bottomBand();

        // The panel spans x ±6.5, y 0.5..6.5 and z ±4.5, P inside the outer box.
        bodyPanel = crate.cube("bodyPanel", -HX + P, P, -HZ + P,
                2f * (HX - P), bh - P, 2f * (HZ - P));
        panels.add(bodyPanel);

        // bottom band, split so the two halves don't overlap at the corners
        frame(crate, "bottomFB", -HX + f, 0, -HZ, 2f * (HX - f), bb, 2f * HZ);
        frame(crate, "bottomLR", -HX, 0, -HZ + f, 2f * HX, bb, 2f * (HZ - f));

        for (int i = 0; i < 4; i++) {        // corner posts — run the full body
            // Bit 0 picks the x side and bit 1 the z side: i 0 puts a post at x 5..7, z 3..5, and
            // i 3 puts one at x -7..-5, z -5..-3.
            float x = (i & 1) == 0 ? HX - f : -HX;
            float z = (i & 2) == 0 ? HZ - f : -HZ;
            frame(crate, "post" + i, x, 0, z, f, bh, f);
        }
        // vertical centre bars on the front and back
        frame(crate, "barFront", -f / 2f, bb, HZ - P, f, bh - bb, P);
        frame(crate, "barBack", -f / 2f, bb, -HZ, f, bh - bb, P);
    }

    // ── the lid: seam band, panel, posts, caps and top frame ──

    private void lid() {
        float f = s.frame(), sb = s.seamBand(), lh = s.lidH(), tb = s.topBand();
        // In lid space z runs from 0 at the hinge to d at the front.
        float d = 2f * HZ;

        // seam band, slightly wider than the body
        seam = frame(lid, "seam", -HX - 0.5f, 0, -P, 2f * HX + 1f, sb, d + 1f);

        // The panel reaches from y 1 to 6, half a unit below the top frame's top.
        lidPanel = lid.cube("lidPanel", -HX + P, sb - P, P, 2f * (HX - P), lh - sb, d - 2f * P);
        panels.add(lidPanel);

        // corner posts above the seam band, each topped by a cap
        for (int i = 0; i < 4; i++) {
            float x = (i & 1) == 0 ? HX - f : -HX;
            float z = (i & 2) == 0 ? d - f : 0f;
            frame(lid, "lidPost" + i, x, sb, z, f, lh - sb, f);
            // Caps are 1.5 square and inset P from each post's outer faces, e.g. x 5..6.5 over a
            // post at 5..7.
            float cx = (i & 1) == 0 ? HX - f : -HX + P;
            float cz = (i & 2) == 0 ? d - f : P;
            frame(lid, "cap" + i, cx, lh, cz, f - P, P, f - P);
        }
        // top frame
        frame(lid, "topFront", -HX + f, lh - tb, d - f, 2f * (HX - f), tb, f);
        frame(lid, "topBack", -HX + f, lh - tb, 0, 2f * (HX - f), tb, f);
        // barTop lies across the top at y 6..6.5, joining the two rails over z 2..8.
        frame(lid, "barTop", -f / 2f, lh - P, f, f, P, d - 2f * f);

        // vertical centre bars on the lid's front and back
        frame(lid, "barLidFront", -f / 2f, sb, d - P, f, lh - tb - sb, P);
        frame(lid, "barLidBack",  -f / 2f, sb, 0,     f, lh - tb - sb, P);
    }

    // ── the lock plate (a lid child, so it rides the opening) ──

    private void lock() {
        float pw = s.plateW(), ph = s.plateH(), sb = s.seamBand(), z = 2f * HZ;
        // hangs down from the seam band over the body's front
        plate = lid.cube("plate", -pw / 2f, sb - ph, z, pw, ph, 1f, 0f, 4);
        plates.add(plate);

        // stepped point above the plate, narrowing by one unit per step
        for (int i = 1; i <= 3; i++) {
            // Steps are 3.5, 2.5 and 1.5 wide, each 0.5 tall, stacked from y 1.5 to 3.
            float w = pw - i;
            plates.add(lid.cube("point" + i, -w / 2f, sb + (i - 1) * 0.5f, z, w, 0.5f, 1f, 0f, 4));
        }
    }

    // ── the light beams: flat crossed planes rising out of the opening ──

    private void beams() {
        // starts just below the rim, hidden until the crate opens
        beams = crate.child("beams", 0, s.bodyH() - 0.3f, 0).hidden();
        // beamA is a zero-depth plane 12.8 wide and beamB a zero-width plane 8.8 deep, both 16
        // tall and narrower than the 14 × 10 footprint.
        beamA = beams.cube("beamA", -6.4f, 0, 0, 12.8f, 16f, 0f);
        beamB = beams.cube("beamB", 0, 0, -4.4f, 0f, 16f, 8.8f);
        // two diagonal copies of beamA, turned ±45° about Y
        beams.child("beamDiag1", 0, 0, 0).rot(0f, 45f, 0).share(beamA, -6.4f, 0, 0);
        beams.child("beamDiag2", 0, 0, 0).rot(0f, -45f, 0).share(beamA, -6.4f, 0, 0);
    }
}
