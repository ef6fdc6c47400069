package com.solvinix.client.gesture;

import net.minecraft.util.Mth;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Toolkit d'angles partage : balayages sinus, reference IK et resolution a deux os du bras.
 */
abstract class ArmKit {
    static final float TAU = (float) (Math.PI * 2), REST_ROLL = 2.5f, REST_BEND = 5f;
    /** Longueurs d'os du bras du joueur : humerus 4, avant-bras 6, allonge totale soutenable 9.4. */
    static final float UPPER = 4f, FORE = 6f, SOFT_REACH = 9.4f, MIN_D = 3.3f;
    private static final float TO_RAD = 0.017453292f;

    final Matrix4f tor = new Matrix4f(), upper = new Matrix4f(), head = new Matrix4f(), m = new Matrix4f();
    final Matrix3f r3 = new Matrix3f();
    final Vector3f v = new Vector3f(), w = new Vector3f(), o = new Vector3f(), p = new Vector3f();
    final Vector3f n = new Vector3f(), pl = new Vector3f(), el = new Vector3f();
    final Vector3f hd = new Vector3f(), ua = new Vector3f(), fa = new Vector3f();
    final Vector3f xa = new Vector3f(), ya = new Vector3f(), za = new Vector3f();
    final Vector3f restH = new Vector3f();
    final Quaternionf qa = new Quaternionf(), qb = new Quaternionf();
    final Arm armR = new Arm(), armL = new Arm();

    /** Accumulateur d'un bras pour le frame courant : moyenne ponderee des mains effecteurs. */
    static final class Arm {
        float tot, tw, lift;
        final Vector3f sum = new Vector3f(), pole = new Vector3f();
        void clear() { tot = tw = lift = 0f; sum.zero(); pole.zero(); }
    }

    /** Recompose le torse et la tete (frame tete incluse, la tete suit le corps) du joueur imite. */
    void frames(float[] s) {
        tor.translation(0, 12, 0).rotateY(s[GestureClip.idx(1, 3)] * TO_RAD).rotateX(s[GestureClip.idx(1, 4)] * TO_RAD)
                .rotateZ(-s[GestureClip.idx(1, 5)] * TO_RAD);
        upper.set(tor);
        head.set(upper).translate(0, 12, 0).rotateY(s[GestureClip.idx(2, 3)] * TO_RAD).rotateX(s[GestureClip.idx(2, 4)] * TO_RAD)
                .rotateZ(-s[GestureClip.idx(2, 5)] * TO_RAD);
    }

    void headPt(float x, float y, float z) { head.transformPosition(w.set(x, y, z)); }
    void bodyPt(float x, float y, float z) { upper.transformPosition(w.set(x, y - 12f, z)); }

    /** Accumule une reference IK ponderee : w = fermeture 0..1, (px,py,pz) = pole du coude, twist = roulement. */
    static void add(Arm a, float w, Vector3f t, float px, float py, float pz, float twist) {
        if (w <= 0.001f) return;
        a.tot += w;
        a.sum.add(t.x * w, t.y * w, t.z * w);
        a.pole.add(px * w, py * w, pz * w);
        a.tw += twist * w;
    }

    /** Resolution a deux os du bras : pose de repos, IK bornee par l'allonge, torsion et fondu vers le repos. */
    void solve(GestureRig rig, Arm a, int body, int rigPart, int side) {
        float lift = Math.max(0f, Math.min(2.5f, a.lift));
        m.set(upper).translate(5 * side, 10 + lift, 0f).rotateZ(side * REST_ROLL * TO_RAD);
        if (a.tot < 0.001f) { rig.setArm(rigPart, m, REST_BEND * TO_RAD); return; }
        m.getUnnormalizedRotation(qa).normalize();
        float restBend = REST_BEND * TO_RAD;
        m.transformPosition(restH.set(side, -UPPER - FORE * Mth.cos(restBend), FORE * Mth.sin(restBend)));
        // Below a total weight of 1, references mix with the rest hand. Example: one reference at
        // 0.4 gives 60% rest plus 40% target. At 1 or more, they form a plain weighted average.
        float engage = Math.min(1f, a.tot), inv = 1f / Math.max(1f, a.tot);
        hd.set(restH).mul(1f - engage).add(a.sum.x * inv, a.sum.y * inv, a.sum.z * inv);
        float twist = a.tw * inv;
        // pushOut overwrites m and p. The rest rotation is already saved in qa, and m is rebuilt
        // below.
        pushOut(hd);
        upper.transformPosition(o.set(5 * side, 10 + lift, 0f));
        pl.set(a.pole);
        if (pl.lengthSquared() < 1.0e-6f) pl.set(side, -0.35f, -0.45f);
        pl.normalize();
        m.set(upper).rotateZ(side * REST_ROLL * TO_RAD);
        m.get3x3(r3);
        float bend = 0f;
        // The shoulder pivot p depends on the current frame's X axis, so the solve repeats three
        // times to let pivot and frame settle together.
        for (int it = 0; it < 3; it++) {
            r3.getColumn(0, xa);
            p.set(o).add(xa.x * side, xa.y * side, xa.z * side);
            v.set(hd).sub(p);
            float d = v.length();
            if (d < 1.0e-4f) break;
            // With bones 4 and 6, the triangle can only be solved for 2 < dd < 10. Clamping to
            // 3.3..9.4 keeps the elbow bent and the radius real.
            float dd = Mth.clamp(d, MIN_D, SOFT_REACH);
            n.set(v).mul(1f / d);
            // The pole is projected onto the plane perpendicular to the reach. The fallbacks cover
            // a pole parallel to it.
            za.set(pl).sub(n.x * pl.dot(n), n.y * pl.dot(n), n.z * pl.dot(n));
            if (za.lengthSquared() < 1.0e-6f) za.set(0f, 0f, -1f).sub(n.x * -n.z, n.y * -n.z, n.z * -n.z);
            if (za.lengthSquared() < 1.0e-6f) za.set(1f, 0f, 0f);
            za.normalize();
            // Law of cosines gives the elbow's distance along the shoulder-to-hand line. Example
            // with dd = 8: (64 + 16 − 36) / 16 = 2.75, and radius = sqrt(16 − 7.5625) ≈ 2.9.
            float projected = (dd * dd + UPPER * UPPER - FORE * FORE) / (2f * dd);
            float radius = (float) Math.sqrt(Math.max(UPPER * UPPER - projected * projected, 0f));
            el.set(p).add(n.x * projected + za.x * radius, n.y * projected + za.y * radius, n.z * projected + za.z * radius);
            ua.set(el).sub(p).normalize();
            // The forearm aims at the clamped reach, not at hd, so an out-of-range hand stops
            // short of its target.
            fa.set(p).add(n.x * dd, n.y * dd, n.z * dd).sub(el).normalize();
            float dot = Mth.clamp(ua.dot(fa), -1f, 1f);
            bend = (float) Math.acos(dot);
            ya.set(ua).negate();
            za.set(fa).sub(ua.x * dot, ua.y * dot, ua.z * dot);
            if (za.lengthSquared() < 1.0e-6f) {
                float poleDot = pl.dot(ua);
                za.set(pl).sub(ua.x * poleDot, ua.y * poleDot, ua.z * poleDot).negate();
                if (za.lengthSquared() < 1.0e-6f) za.set(0f, 0f, 1f);
            }
            za.normalize();
            // The bone runs along −Y. X is rebuilt from Y × Z so the frame stays orthonormal.
            ya.cross(za, xa).normalize();
            r3.setColumn(0, xa).setColumn(1, ya).setColumn(2, za);
        }
        // The elbow bend is capped at 150 degrees.
        bend = Math.min(bend, 2.6179938f);
        qb.setFromNormalized(r3);
        qb.rotateY(side * twist * TO_RAD);
        // Fully solved from a total weight of 1/3; weaker references slerp from the rest pose.
        float blend = Math.min(1f, engage * 3f);
        qa.slerp(qb, blend, qb);
        float bendOut = Mth.lerp(blend, restBend, bend);
        m.translation(o).rotate(qb);
        rig.setArm(rigPart, m, bendOut);
    }

    /** Maintient la main hors de la tete et hors du torse. */
    void pushOut(Vector3f h) {
        // Autour de la tete : boite carree de demi-largeur 4.5 dans la frame tete locale.
        head.invert(m);
        m.transformPosition(p.set(h));
        if (p.y > -1.5f && p.y < 9.5f) {
            float ax = Math.abs(p.x), az = Math.abs(p.z), mx = Math.max(ax, az);
            if (mx < 4.5f) {
                // The hand moves outward to the square's edge. A hand exactly on the head axis
                // goes to +z.
                if (mx < 0.001f) { p.z = 4.5f; } else { float k = 4.5f / mx; p.x *= k; p.z *= k; }
                head.transformPosition(h.set(p));
            }
        }
        // Hors du torse : la main est repoussee sur la face avant ou arriere.
        upper.invert(m);
        m.transformPosition(p.set(h));
        if (p.y > -0.5f && p.y < 12.5f && Math.abs(p.x) < 4.5f && Math.abs(p.z) < 2.5f) {
            // The hand moves to the nearer face, front or back.
            p.z = p.z >= 0f ? 2.5f : -2.5f;
            upper.transformPosition(h.set(p));
        }
    }

    static float wave(double tick, float freq, float phase) {
        // Taking tick modulo 1000 periods keeps the argument small; each wrap shifts the phase by
        // 1000·TAU, so the wave stays continuous.
        return (float) Math.sin(TAU * (tick % (freq * 1000.0)) / freq + phase);
    }

    /** Creneau lisse 0..1 entre deux instants du loop (sin^2, derive nulle aux bornes). */
    static float bump(double lt, float a, float b) {
        // Zero outside the open interval; if a >= b, always zero.
        if (lt <= a || lt >= b) return 0f;
        float x = (float) Math.sin(Math.PI * (lt - a) / (b - a));
        return x * x;
    }
}
