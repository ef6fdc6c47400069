/*
 * Builds the siege-battle props (palisade with gate, ram, ladders, rope ring, pennant, round
 * board, tent and arrows) as coloured boxes passed to TownModel.box, with sizes in 1/16 block and
 * colours in ARGB. Each public drawing method except arrow() first calls frame() with the caller's
 * pose, then places pieces either directly on that base pose or through local(), which rebuilds
 * the shared scratch stack S from it. Ground heights come from TownBattleGround, either as the
 * field oy that box() adds to every y bound or as a y translation given to local(). Because S, Q,
 * f and oy are static and shared, calls must run one after another, and a pose returned by local()
 * or scratch() holds only until the next such call.
 */
package com.solvinix.client.town;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.solvinix.network.town.BourgBattlePacket;

import java.util.List;

import net.minecraft.util.Mth;

import org.joml.Quaternionf;

/** Accessoires de la bataille de bourg : palissade et porte, bélier,
 *  échelles, cercle de cordes, fanion, tableau des manches, tente et
 *  flèches. Chaque élément a une version complète et une version simple. */
final class TownBattleProps {

    /**
     * Holds only static methods and is never instantiated.
     */
    private TownBattleProps() {}

    // Palette (ARGB)
    private static final int WOOD = 0xFF6B5236, WOOD_B = 0xFF5E4730, WOOD_D = 0xFF4A3520;
    private static final int TIP = 0xFFB08C60;        // pointes de pieux
    private static final int PLANK = 0xFF7A5A3A, PLANK_D = 0xFF5C4026;
    private static final int IRON = 0xFF96989E, IRON_D = 0xFF585A60;
    private static final int ROPE = 0xFFCEC0A0, ROPE_D = 0xFF96704A;
    private static final int GOLD = 0xFFD9A93A;
    private static final int WHITE = 0xFFF0EEE8, RED = 0xFFB0201C, BLANK = 0xFFBCAA88;
    private static final int NOTCH_D = 0xFF6E5838, NOTCH_L = 0xFFF0ECE2;
    private static final int SHAFT = 0xFF78583A, STREAK = 0xFFFAF0C8, LADDER = 0xFFA07A4C, RUNG = 0xFF8C6840;

    /**
     * HS is the half-side of the palisade square and GATE the half-width of the gate, both in 1/16
     * block; 48 puts each face three blocks from the centre.
     */
    private static final float HS = 48f, GATE = 16f;

    // Pose de travail partagée : local() repart de la base posée par frame(),
    // puis translate (en 1/16 de bloc) et rotation Y éventuelle.
    private static final PoseStack S = new PoseStack();
    /**
     * Reused for every rotation; rotationX, rotationY and rotationZ overwrite it completely, so no
     * quaternion is allocated per box.
     */
    private static final Quaternionf Q = new Quaternionf();
    /**
     * Base pose read by local() and used directly by the drawing methods; it stays null until the
     * first frame() call.
     */
    private static PoseStack.Pose f;
    private static float oy;  // décalage vertical ajouté par box()

    /** Fixe la base de transformation utilisée par local(). */
    static void frame(PoseStack.Pose pose) { f = pose; }

    /**
     * Overwrites the top matrix and normal of S with the base pose instead of pushing, so the
     * stack never grows. The returned object is S.last() itself, and the next local() or scratch()
     * call resets it. Offsets are divided by 16 to turn model units into blocks, and ry is in
     * radians.
     */
    private static PoseStack.Pose local(float px, float py, float pz, float ry) {
        PoseStack.Pose l = S.last();
        l.pose().set(f.pose());
        l.normal().set(f.normal());
        S.translate(px / 16f, py / 16f, pz / 16f);
        if (ry != 0) S.mulPose(Q.rotationY(ry));
        return S.last();
    }

    /** Copie la pose donnée dans la pile de travail et la renvoie. */
    static PoseStack scratch(PoseStack.Pose pose) {
        // Shares the top of S with local(), so the returned stack is overwritten by the next
        // local() call.
        S.last().pose().set(pose.pose());
        S.last().normal().set(pose.normal());
        return S;
    }

    /**
     * Lifts both y bounds by the current oy, so callers set oy to the ground offset of the piece
     * before drawing it.
     */
    private static void box(VertexConsumer vc, PoseStack.Pose p,
                            float ax0, float ax1, float ay0, float ay1, float az0, float az1, int c, int d) {
        TownModel.box(vc, p, ax0, ax1, ay0 + oy, ay1 + oy, az0, az1, c, d);
    }
    /** Boîte le long d'une des quatre faces : a = position le long de la face,
     *  n = distance au centre ; faces 0 et 2 selon X, 1 et 3 selon Z. */
    private static void wall(VertexConsumer vc, PoseStack.Pose p, int w,
                             float a0, float a1, float y0, float y1, float n0, float n1, int c, int d) {
        // Face 0 is the +Z side and face 1 the +X side; faces 2 and 3 mirror them, negating and
        // swapping n0 and n1 so the minimum stays below the maximum. For example n0 = 46.1 and n1
        // = 49.9 on face 2 give z from -49.9 to -46.1. Any w other than 0, 1 or 2 takes the -X
        // branch.
        switch (w) {
            case 0 -> box(vc, p, a0, a1, y0, y1, n0, n1, c, d);
            case 1 -> box(vc, p, n0, n1, y0, y1, a0, a1, c, d);
            case 2 -> box(vc, p, a0, a1, y0, y1, -n1, -n0, c, d);
            default -> box(vc, p, -n1, -n0, y0, y1, a0, a1, c, d);
        }
    }

    // ========================================================== PALISADE

    /** Palissade montant avec rise. Version complète : pieux pointus de
     *  hauteurs variables, lisse, chemin de ronde, porte à deux vantaux.
     *  Version simple : mur lisse avec bandeau de couleur. */
    static void palisade(VertexConsumer vc, PoseStack pose, int d,
                         boolean full, float rise, boolean open, float shake, float ph) {
        frame(pose.last());
        oy = 0;
        var pp = f;
        // Defender colours: main and dark.
        int h1 = BattleClient.colD1, hD = BattleClient.colD2;
        if (!full) {
            // At rise 0.5 the simple walls stand 15 units tall.
            float h = 30 * rise;
            for (int w = 0; w < 4; w++) {
                oy = TownBattleGround.wall(w);
                // Face 0 is split into two runs with a gap from -21 to 21 for the gate.
                if (w == 0) {
                    wall(vc, pp, w, -HS, -21, 0, h, HS - 1.9f, HS + 1.9f, WOOD, d);
                    wall(vc, pp, w, 21, HS, 0, h, HS - 1.9f, HS + 1.9f, WOOD, d);
                    wall(vc, pp, w, -HS, -21, h, h + 1.6f, HS - 1.4f, HS + 1.4f, h1, d);
                    wall(vc, pp, w, 21, HS, h, h + 1.6f, HS - 1.4f, HS + 1.4f, h1, d);
                } else {
                    wall(vc, pp, w, -HS, HS, 0, h, HS - 1.9f, HS + 1.9f, WOOD, d);
                    wall(vc, pp, w, -HS + 0.5f, HS - 0.5f, h, h + 1.6f, HS - 1.4f, HS + 1.4f, h1, d);
                }
            }
            // Gate pieces share one ground offset for the whole gate area.
            oy = TownBattleGround.dy(100);
            if (!open) box(vc, pp, -GATE, GATE, 0, 26 * rise, HS - 1.5f, HS + 1.5f, PLANK, d);
            gatePosts(vc, pp, d, rise);
            corners(vc, pp, d, rise, false, h1, hD, ph);
            oy = 0;
            return;
        }
        int seed = 0;
        for (int w = 0; w < 4; w++) {
            for (int k = 0; k < 24; k++) {
                // Stakes are 4 units apart with centres from -46 to 46; on face 0 the ten centres
                // from -18 to 18 fall in the gate gap and are skipped before the seed advances.
                float t = -HS + (k + 0.5f) * 4f;
                if (w == 0 && t > -21 && t < 21) continue; // ouverture porte
                // Heights range from 28 to 32 times rise; for seed 3, 21 % 5 = 1 gives 29 * rise.
                float h = (30 + (seed * 7) % 5 - 2) * rise;
                // The seed advances before the height test, so each stake keeps the same height
                // and colour while rise grows and short stakes appear.
                seed++;
                if (h < 2) continue;
                oy = TownBattleGround.stake(w, k);
                int ws = ((seed & 1) == 0) ? WOOD : WOOD_B;
                wall(vc, pp, w, t - 1.9f, t + 1.9f, 0, h, HS - 1.9f, HS + 1.9f, ws, d);
                int tp = ((seed & 1) == 0) ? h1 : TIP;
                // Two narrowing boxes above the stake form its point.
                wall(vc, pp, w, t - 1.3f, t + 1.3f, h, h + 2.2f, HS - 1.3f, HS + 1.3f, tp, d);
                wall(vc, pp, w, t - 0.6f, t + 0.6f, h + 2.2f, h + 3.6f, HS - 0.6f, HS + 0.6f, tp, d);
            }
            // The rail and the band only appear once the wall is more than 60 % up.
            if (rise > 0.6f) { // lisse extérieure et bandeau de couleur
                oy = TownBattleGround.wall(w);
                if (w == 0) {
                    wall(vc, pp, w, -HS - 0.6f, -19, 15, 18, HS + 2f, HS + 3.2f, WOOD_D, d);
                    wall(vc, pp, w, 19, HS + 0.6f, 15, 18, HS + 2f, HS + 3.2f, WOOD_D, d);
                    wall(vc, pp, w, -HS - 0.9f, -19, 19.2f, 21.4f, HS + 2.3f, HS + 3.9f, h1, d);
                    wall(vc, pp, w, 19, HS + 0.9f, 19.2f, 21.4f, HS + 2.3f, HS + 3.9f, h1, d);
                } else {
                    wall(vc, pp, w, -HS - 0.6f, HS + 0.6f, 15, 18, HS + 2f, HS + 3.2f, WOOD_D, d);
                    wall(vc, pp, w, -HS - 0.9f, HS + 0.9f, 19.2f, 21.4f, HS + 2.3f, HS + 3.9f, h1, d);
                }
            }
        }
        oy = TownBattleGround.dy(101);
        if (rise > 0.6f) walkway(vc, pp, d); // chemin de ronde
        // oy is cleared because gate() puts the dy(100) offset into its local() translation;
        // leaving it set would lift the leaves twice.
        oy = 0;
        gate(vc, d, rise, open, shake);
        oy = TownBattleGround.dy(100);
        gatePosts(vc, pp, d, rise);
        corners(vc, pp, d, rise, true, h1, hD, ph);
        oy = 0;
    }

    /**
     * Runs along the inside of face 0: five posts at x -42, -21, 0, 21 and 42, then a deck from z
     * 26 to 45.8 at y 9 to 10.5 and a lip on its inner edge.
     */
    private static void walkway(VertexConsumer vc, PoseStack.Pose p, int d) {
        for (int k = 0; k < 5; k++) { // poteaux de soutien du chemin
            float t = -42 + k * 21f;
            box(vc, p, t - 1, t + 1, 0, 8.9f, 27, 29, WOOD_D, d);
        }
        box(vc, p, -HS + 3, HS - 3, 9, 10.5f, 26, 45.8f, PLANK, d);
        box(vc, p, -HS + 2.6f, HS - 2.6f, 10.5f, 12.5f, 26.2f, 27.4f, PLANK_D, d);
    }

    /** Porte à deux vantaux pivotant sur leurs gonds : grands ouverts si open,
     *  sinon ils tremblent avec shake. */
    private static void gate(VertexConsumer vc, int d, float rise, boolean open, float shake) {
        // Below 30 % rise no leaf is drawn.
        if (rise < 0.3f) return;
        float h = 26 * rise;
        for (int side = 0; side < 2; side++) {
            float sgn = side == 0 ? 1 : -1;
            // Open leaves swing 1.4 rad (about 80 degrees) in opposite directions; closed leaves
            // only twist in proportion to shake.
            float ry = open ? sgn * 1.4f : sgn * shake * 0.02f;
            // Each leaf hinges at the outer edge of the opening, x = -GATE for side 0 and +GATE
            // for side 1, and shake also pushes the two leaves apart along z.
            var lp = local(-GATE * sgn, TownBattleGround.dy(100), HS - shake * 0.8f * sgn * 0.5f, ry);
            // Local spans 0 to GATE - 0.3 and -GATE + 0.3 to 0 make the closed leaves meet at the
            // centre line with a small gap at the hinges.
            float x0 = sgn > 0 ? 0 : -GATE + 0.3f, x1 = sgn > 0 ? GATE - 0.3f : 0;
            box(vc, lp, x0, x1, 0, h, -1.5f, 1.5f, PLANK, d);
            for (int b = 0; b < 2; b++) { // barres de fer
                float y = b == 0 ? 5f : 19f;
                // The bars sit just outside the leaf face and move up with rise.
                box(vc, lp, x0 + 0.5f, x1 - 0.5f, y * rise, (y + 1.6f) * rise, 1.45f, 2.05f, IRON_D, d);
            }
        }
    }

    private static void gatePosts(VertexConsumer vc, PoseStack.Pose p, int d, float rise) {
        if (rise < 0.3f) return;
        for (int s = -1; s <= 1; s += 2) {
            // One post on each side, centred at x = ±18.5 and 5 units wide, just outside the gate
            // opening.
            box(vc, p, s * (GATE + 2.5f) - 2.5f, s * (GATE + 2.5f) + 2.5f, 0, 34 * rise, HS - 2.5f, HS + 2.5f, WOOD_D, d);
        }
        if (rise > 0.6f) {
            // The lintel has a fixed height and is not scaled by rise.
            box(vc, p, -GATE - 5.4f, GATE + 5.4f, 30, 33.5f, HS - 2, HS + 2, WOOD_D, d); // linteau
        }
    }

    private static void corners(VertexConsumer vc, PoseStack.Pose p, int d, float rise,
                                boolean full, int h1, int hD, float ph) {
        for (int k = 0; k < 4; k++) {
            // Corner order: k 0 at (-48, -48), 1 at (48, -48), 2 at (48, 48), 3 at (-48, 48).
            float cx = (k == 0 || k == 3) ? -HS : HS, cz = k < 2 ? -HS : HS;
            oy = TownBattleGround.dy(96 + k);
            box(vc, p, cx - 2.5f, cx + 2.5f, 0, 36 * rise, cz - 2.5f, cz + 2.5f, WOOD_D, d);
            if (rise < 0.6f) continue;
            box(vc, p, cx - 0.7f, cx + 0.7f, 36, 50, cz - 0.7f, cz + 0.7f, WOOD_D, d);
            for (int s = 0; s < 3; s++) { // drapeau d'angle, ondulant en version complète
                // The wave grows toward the free end (amplitude 0.3, 0.6, 0.9), and adding k gives
                // each corner its own phase; the simple version stays flat.
                float dz = full ? Mth.sin(ph + s * 0.8f + k) * (0.3f + 0.3f * s) : 0;
                float x0 = cx + 0.8f + s * 4f, x1 = x0 + 3.9f;
                // The bottom rises 0.6 per strip, so the flag narrows away from the mast.
                box(vc, p, x0, x1, 44 + s * 0.6f, 50, cz + dz - 0.25f, cz + dz + 0.25f, h1, d);
                box(vc, p, x0, x1, 46.4f + s * 0.3f, 47.6f, cz + dz - 0.6f, cz + dz + 0.6f, hD, d);
            }
        }
    }

    // ============================================================ BÉLIER

    /** Bélier à la position z, poutre balancée de swing. Version complète :
     *  toiture à deux pans et roues qui tournent ; version simple : simple
     *  bâche plate. */
    static void ram(VertexConsumer vc, PoseStack pose, int d, boolean full, float z, float swing) {
        frame(pose.last());
        oy = 0;
        // Ground height under the ram at its z; it goes into the local() translation, so oy stays
        // 0.
        float g = TownBattleGround.ram(z);
        var lp = local(0, g, z, 0);
        // Attacker colours: main and dark.
        int h1 = BattleClient.colA1, hD = BattleClient.colA2;
        box(vc, lp, -8, 8, 7, 9, -15, 15, PLANK_D, d);       // châssis
        for (int sx = 0; sx < 2; sx++) {
            for (int sz = 0; sz < 2; sz++) {
                float bx = sx == 0 ? -8 : 6.4f, bzz = sz == 0 ? -14 : 12.4f;
                box(vc, lp, bx, bx + 1.6f, 8.9f, 30, bzz, bzz + 1.6f, PLANK_D, d);
            }
        }
        for (int s = -1; s <= 1; s += 2) { // poignées latérales
            box(vc, lp, s > 0 ? 8.1f : -15.5f, s > 0 ? 15.5f : -8.1f, 14, 15.6f, 5, 7, WOOD_D, d);
        }
        // A positive swing moves the beam and its iron head toward -Z, and the lower ends of the
        // chains follow by half as much.
        float rock = swing;
        for (int cz = -1; cz <= 1; cz += 2) { // chaînes de suspension
            box(vc, lp, -0.4f, 0.4f, 21, 29.9f, cz * 8 - rock * 0.5f - 0.4f, cz * 8 - rock * 0.5f + 0.4f, IRON_D, d);
        }
        box(vc, lp, -3, 3, 15, 21, -22 - rock, 20 - rock, WOOD, d);   // poutre
        box(vc, lp, -3.6f, 3.6f, 14.4f, 21.6f, -26 - rock, -21.9f - rock, IRON, d); // tête de fer
        box(vc, lp, -2.4f, 2.4f, 15.6f, 20.4f, -27.2f - rock, -26 - rock, IRON_D, d);
        if (!full) {
            box(vc, lp, -10, 10, 30, 31.5f, -16, 16, h1, d);
            return;
        }
        for (int side = 0; side < 2; side++) { // toiture à deux pans
            float rf = side == 0 ? 0.314f : -0.314f;
            // The return value is not kept: S.last() is read after the Z tilt. Each roof half
            // pivots about the ridge at height 30 by ±0.314 rad (about 18 degrees).
            local(0, 30 + g, z, 0);
            S.mulPose(Q.rotationZ(rf));
            var rp = S.last();
            float x0 = side == 0 ? -10 : -0.3f, x1 = side == 0 ? 0.3f : 10;
            for (int k = 0; k < 8; k++) {
                float t = -16 + k * 4f;
                // Eight 4-unit tiles cover z -16 to 16 in alternating colours; the 0.05 height
                // difference keeps the two halves from overlapping exactly at the ridge.
                box(vc, rp, x0, x1, 0, 1.2f + side * 0.05f, t + 0.05f, t + 3.95f, (k & 1) == 0 ? h1 : hD, d);
            }
            float rail = side == 0 ? -10f : 10f;
            for (int k = 0; k < 8; k++) {
                // Eave trim hanging under the outer edge of each half.
                box(vc, rp, rail - 0.6f, rail + 0.6f, -3.5f, -0.1f, -16 + k * 4f + 0.6f, -16 + k * 4f + 3.4f, (k & 1) == 0 ? h1 : hD, d);
            }
        }
        // The hubs sit 4.5 high, matching the 4.5 radius, so angle = distance / radius makes the
        // wheels roll without sliding; one full turn takes about 28.3 units of travel.
        float wph = z / 4.5f; // rotation des roues selon l'avance
        for (int sx = -1; sx <= 1; sx += 2) {       // roues
            for (int sz = -1; sz <= 1; sz += 2) {
                local(sx * 9.0f, 4.5f + g, z + sz * 12, 0);
                S.mulPose(Q.rotationX(wph));
                var rp = S.last();
                // Two crossed planks, a disc and a hub make each wheel.
                box(vc, rp, -1.2f, 1.2f, -4.5f, 4.5f, -2, 2, WOOD_D, d);
                box(vc, rp, -1.1f, 1.1f, -2, 2, -4.5f, 4.5f, WOOD_D, d);
                box(vc, rp, -1.0f, 1.0f, -3.4f, 3.4f, -3.4f, 3.4f, 0xFF6E4C2E, d);
                box(vc, rp, -1.6f, 1.6f, -1, 1, -1, 1, IRON_D, d);
            }
        }
    }

    // ============================================================ ÉCHELLES

    /** Échelle d'assaut i, inclinée de deg degrés (90 = debout) ; rien si deg < 0. */
    static void ladder(VertexConsumer vc, PoseStack pose, int d, int i, float deg) {
        if (deg < 0) return;
        frame(pose.last());
        oy = 0;
        // Ladder 0 stands at x = 32 and the other at x = -32, both at z = 60, in front of face 0.
        local(i == 0 ? 32 : -32, TownBattleGround.dy(110 + i), 60, 0);
        // Degrees to radians: 90 gives no rotation, and a lower value turns the top toward -Z,
        // that is toward the palisade.
        S.mulPose(Q.rotationX((deg - 90) * 0.017453292f));
        var q = S.last();
        float len = 31.3f;
        for (int s = -1; s <= 1; s += 2) { // montants
            box(vc, q, s * 5f - 0.8f, s * 5f + 0.8f, 0, len, -0.8f, 0.8f, LADDER, d);
        }
        // Rungs start at 2 and repeat every 4 while below 30.3, giving eight rungs from 2 to 30.
        for (float k = 2; k < len - 1; k += 4) { // barreaux
            box(vc, q, -4.4f, 4.4f, k, k + 1, -0.5f, 0.5f, RUNG, d);
        }
        // A small attacker-coloured marker near the top of one rail.
        box(vc, q, 4.4f, 6.0f, len - 6, len - 2, -1, 1, BattleClient.colA1, d);
        box(vc, q, 4.9f, 5.5f, len - 9, len - 5, -1.5f, -1, BattleClient.colA1, d);
    }

    // ============================================================ CERCLE

    /** Cercle de cordes de rayon r autour de (ox, oz) ; la version complète
     *  a deux fois plus de segments et huit poteaux. */
    static void ring(VertexConsumer vc, PoseStack pose, int d, boolean full, float r, float ox, float oz) {
        frame(pose.last());
        int n = full ? 48 : 24;
        // With r = 40 in the full version, seg is about 0.131 rad and len about 4.5, so 0.86
        // leaves a gap between segments.
        float seg = (float) (Math.PI * 2 / n);
        float len = r * seg * 0.86f;
        for (int k = 0; k < n; k++) {
            float am = seg * (k + 0.43f);
            oy = 0;
            // The rotation am + π/2 turns the box's z length along the tangent of the circle. The
            // ground height is in the translation, which is why oy is kept at 0.
            var q = local(ox + Mth.sin(am) * r, TownBattleGround.peg(am), oz + Mth.cos(am) * r, am + 1.5707964f);
            box(vc, q, -0.7f, 0.7f, 0.3f, 0.9f, -len / 2, len / 2, (k & 1) == 0 ? ROPE : ROPE_D, d);
        }
        if (!full) return;
        for (int k = 0; k < 8; k++) {
            // Posts every 45 degrees on the ring itself, drawn on the base pose with their own
            // ground offsets.
            float a = (float) (Math.PI * 2 * k / 8.0);
            float x = ox + Mth.sin(a) * r, z = oz + Mth.cos(a) * r;
            oy = TownBattleGround.dy(113 + k);
            box(vc, f, x - 0.6f, x + 0.6f, 0, 9, z - 0.6f, z + 0.6f, WOOD_D, d);
        }
    }

    // ============================================================ FANION

    /** Fanion sur mât en (px, pz) ; holder : 0 personne, 1 attaquants,
     *  2 défenseurs. Version complète : étoffe ondulante à queue fendue. */
    static void fanion(VertexConsumer vc, PoseStack pose, int d, boolean full, int holder, float ph,
                       float px, float pz) {
        frame(pose.last());
        oy = TownBattleGround.dy(121);
        var pp = f;
        box(vc, pp, px - 0.8f, px + 0.8f, 0, 44, pz - 0.8f, pz + 0.8f, WOOD_D, d);
        box(vc, pp, px - 1.4f, px + 1.4f, 44, 47, pz - 1.4f, pz + 1.4f, GOLD, d);
        // Holder 1 takes attacker colours, 2 defender colours, and any other value white with red.
        int h1 = holder == 1 ? BattleClient.colA1 : holder == 2 ? BattleClient.colD1 : WHITE;
        int hD = holder == 1 ? BattleClient.colA2 : holder == 2 ? BattleClient.colD2 : RED;
        if (!full) {
            // The simple cloth is one flat panel from x 0.9 to 18.8 on the -X side of the mast.
            box(vc, pp, px - 18.8f, px - 0.9f, 33, 43, pz - 0.3f, pz + 0.3f, h1, d);
            return;
        }
        for (int k = 0; k < 6; k++) {
            float x1 = px - 0.9f - k * 3f, x0 = x1 - 2.9f;
            // The wave amplitude grows by 0.25 per strip from 0.3 near the mast.
            float dz = Mth.sin(ph + k * 0.8f) * (0.3f + 0.25f * k);
            float z = pz + dz;
            if (k < 4) {
                box(vc, pp, x0, x1, 33, 43, z - 0.3f, z + 0.3f, h1, d);
            } else { // queue fendue
                // Strip 4 leaves a 3.5 gap and strip 5 a 5 gap, both centred at y 38, so the tail
                // opens further toward its end.
                float cut = k == 4 ? 3.5f : 5f;
                box(vc, pp, x0, x1, 33, 38 - cut / 2, z - 0.3f, z + 0.3f, h1, d);
                box(vc, pp, x0, x1, 38 + cut / 2, 43, z - 0.3f, z + 0.3f, h1, d);
            }
            if (holder != 0) {
                // The team band stops where the tail splits.
                if (k < 4) box(vc, pp, x0, x1, 37.4f, 38.6f, z - 0.65f, z + 0.65f, hD, d);
            } else { // croix en diagonale sur le fanion neutre
                // ya climbs from 33.4 and yb falls from 41 as k goes from 0 to 5, drawing two
                // diagonals.
                float ya = 33.4f + 8f * k / 5f, yb = 41f - 8f * k / 5f;
                box(vc, pp, x0, x1, ya, ya + 1.6f, z - 0.65f, z + 0.65f, hD, d);
                // Where the diagonals would overlap only one box is drawn: at k = 2, ya - yb =
                // -1.2 and the second is skipped; at k = 3 the difference is 2.0 and both are
                // drawn.
                if (Math.abs(ya - yb) > 1.8f) box(vc, pp, x0, x1, yb, yb + 1.6f, z - 0.65f, z + 0.65f, hD, d);
            }
        }
    }

    // ============================================================ TABLEAU

    private static final int[] POINTS = {1, 2, 2, 2}; // encoches par manche

    /** Tableau des manches : une case par manche, teinte du camp qui l'a
     *  remportée (moitié-moitié si les deux ont marqué), vierge sinon. */
    static void board(VertexConsumer vc, PoseStack pose, int d, boolean full, BourgBattlePacket m) {
        frame(pose.last());
        oy = 0;
        // The board is turned a quarter turn about Y.
        var pp = local(73.6f, TownBattleGround.dy(122), 99.2f, 1.5707964f);
        box(vc, pp, -19, -17, 0, 32, -1, 1, WOOD_D, d);
        box(vc, pp, 17, 19, 0, 32, -1, 1, WOOD_D, d);
        box(vc, pp, -20, 20, 10, 28, -0.8f, 0.8f, PLANK, d);
        box(vc, pp, -20.5f, 20.5f, 28.1f, 29.7f, -1.1f, 1.1f, WOOD_D, d);
        campaign(vc, pp, d, m);
        for (int i = 0; i < 4; i++) {
            // Each cell is 8.2 wide with a pitch of 9.4, from -18.5 to 18.8.
            float x0 = -18.5f + i * 9.4f, x1 = x0 + 8.2f;
            BourgBattlePacket.RoundView rv = null;
            List<BourgBattlePacket.RoundView> rs = m.rounds();
            for (int j = 0; j < rs.size(); j++) {
                // The round for cell i is the entry whose round() is i + 1; if several match, the
                // last one wins.
                if (rs.get(j).round() == i + 1) rv = rs.get(j);
            }
            if (rv == null) {
                box(vc, pp, x0, x1, 13, 26, -1.3f, -0.85f, BLANK, d);
            } else if (rv.ptsA() > 0 && rv.ptsD() > 0) {
                float xm = (x0 + x1) / 2;
                box(vc, pp, x0, xm - 0.05f, 13, 26, -1.3f, -0.85f, BattleClient.colD1, d);
                box(vc, pp, xm + 0.05f, x1, 13, 26, -1.3f, -0.85f, BattleClient.colA1, d);
            } else {
                box(vc, pp, x0, x1, 13, 26, -1.3f, -0.85f,
                        rv.ptsA() > rv.ptsD() ? BattleClient.colA1 : BattleClient.colD1, d);
            }
            if (full) {
                int pts = POINTS[i];
                for (int n = 0; n < pts; n++) {
                    // 4.1 is the middle of the cell; with two notches the offsets are -1.3 and
                    // +1.3.
                    float cxn = x0 + 4.1f + (n - (pts - 1) / 2f) * 2.6f;
                    box(vc, pp, cxn - 0.6f, cxn + 0.6f, 15, 18.5f, -1.75f, -1.35f, rv == null ? NOTCH_D : NOTCH_L, d);
                }
            }
        }
    }

    /** Pastilles de campagne au-dessus du tableau : victoires de la défense
     *  puis de l'attaque, le reste vide. */
    private static void campaign(VertexConsumer vc, PoseStack.Pose p, int d, BourgBattlePacket m) {
        // A value of 0 or below means 2; the result is then kept between 1 and 3.
        int need = Math.max(1, Math.min(3, m.warWinsNeeded() <= 0 ? 2 : (int) m.warWinsNeeded()));
        // 2 * need - 1 pips, as in a best of: need 2 gives three pips at x -7, 0 and 7.
        int n = 2 * need - 1;
        // Negative win counts count as zero, and wins beyond n pips are not shown.
        int wd = Math.max(0, m.warWinsD()), wa = Math.max(0, m.warWinsA());
        for (int i = 0; i < n; i++) {
            float cx = (i - (n - 1) / 2f) * 7f;
            // Pips fill left to right: defender wins first, then attacker wins, then grey.
            int c = i < wd ? BattleClient.colD1 : i < wd + wa ? BattleClient.colA1 : 0xFF78706A;
            box(vc, p, cx - 2.6f, cx + 2.6f, 30.2f, 35.4f, -0.6f, 0.6f, IRON_D, d);
            box(vc, p, cx - 2f, cx + 2f, 30.8f, 34.8f, -1f, -0.55f, c, d);
        }
    }

    // ============================================================ TENTE

    /** Tente à étages des attaquants, avec flamme au mât en version complète. */
    static void tent(VertexConsumer vc, PoseStack pose, int d, boolean full) {
        frame(pose.last());
        oy = 0;
        var pp = local(-84.8f, TownBattleGround.dy(123), 161.6f, 0);
        int h1 = BattleClient.colA1, hD = BattleClient.colA2;
        for (int k = 0; k < 5; k++) {
            // Five tiers with half-widths of 22, 17.6, 13.2, 8.8 and 4.4, each 4 high, up to 20,
            // also getting slightly shallower.
            float hw = 22 - 4.4f * k;
            box(vc, pp, -hw, hw, k * 4f, k * 4f + 4, -18 + k * 0.1f, 18 - k * 0.1f, (k & 1) == 0 ? h1 : hD, d);
        }
        box(vc, pp, -0.6f, 0.6f, 20, 31, -0.6f, 0.6f, WOOD_D, d);
        // The pennant hangs on the +X side near the top of the pole.
        if (full) box(vc, pp, 0.7f, 8.0f, 26, 30, -0.25f, 0.25f, h1, d);
    }

    // ============================================================ FLÈCHE

    /** Flèche le long de -Z ; pointe omise si fichée, traînée en pleine lumière. */
    static void arrow(VertexConsumer vc, PoseStack.Pose p, int d, int col, boolean streak, boolean stuck) {
        // Uses the given pose directly; the shaft runs from z -9 to 0, with the iron head after it
        // from 0 to 1.6.
        box(vc, p, -0.35f, 0.35f, -0.35f, 0.35f, -9, 0, SHAFT, d);
        if (!stuck) box(vc, p, -0.7f, 0.7f, -0.7f, 0.7f, 0, 1.6f, IRON, d);
        // Two crossed fins at the tail form the fletching.
        box(vc, p, -0.1f, 0.1f, -1.4f, 1.4f, -9, -6.5f, col, d);
        box(vc, p, -1.4f, 1.4f, -0.1f, 0.1f, -9.2f, -6.7f, col, d);
        // The streak trails behind the fletching and passes the full-bright packed light value in
        // place of d.
        if (streak) box(vc, p, -0.25f, 0.25f, -0.25f, 0.25f, -17, -9.4f, STREAK, 15728880);
    }
}
