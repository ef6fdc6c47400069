package com.solvinix.client.companion.crate;

import com.solvinix.client.companion.model.Part;
import com.solvinix.client.companion.model.Pose;

/**
 * Animation des caisses de vote : repos et ouverture, avec un organe dedie par forme
 * (urne, colis, fret, engrenages, pneumatique, malle, coffre).
 *
 * Tout depend de t : aucun aleatoire.
 */
final class VoteAnim {

    static final float PI = 3.1415927f;
    static final float DEG = 0.017453292f;

    private VoteAnim() {}

    /** Balancement permanent : aiguille et engrenages tournent au repos. */
    static void idle(GrandModel m, Pose pose, float t, boolean grounded, GrandAnim.Out out) {
        pose.reset();
        // While airborne the crate bobs between 0.3 and 0.9 in height.
        if (!grounded) pose.move(m.crate, 0, 0.3f + 0.3f * (1f + sin(t * 2f)), 0);

        Part cog = m.named.get("cog"), cog2 = m.named.get("cog2"), needle = m.named.get("needle");
        if (cog != null) pose.rotX(cog, t * 0.35f);
        if (cog2 != null) pose.rotX(cog2, -t * 0.7f);
        if (needle != null) pose.rotZ(needle, (100f + 4f * sin(t * 3.1f) + 2f * sin(t * 7.3f)) * DEG);

        // vote_engrenages : la manivelle oscille doucement, la bielle suit
        if (m.sh == GrandStyle.Shape.VOTE_ENGRENAGES) {
            crank(m, pose, 0.04f * sin(t * 0.8f), 0f);
        }

        // formes a fermoirs : horloge, jauges et colonnes au repos
        if (m.nums.containsKey("buckles")) trunkIdle(m, pose, t);

        out.glow = GrandAnim.clamp(0.8f + 0.08f * sin(t * 2.4f));
        out.beams = 0f; out.leak = 0f; out.open = 0f;
        out.frame = GrandAnim.shimmer(t, 3.2f);
    }

    /** Animation d'ouverture. s = temps ecoule, tl.end() = duree. */
    static void opening(GrandModel m, Pose pose, float t, float s, GrandAnim.Timeline tl, GrandAnim.Out out) {
        pose.reset();
        out.frame = GrandAnim.shimmer(t, 1.4f);
        // u is clamped to 1, so after the anticipation it stays at 1 and the parts hold their
        // final anticipation pose.
        float u = Math.min(1f, s / tl.antic());
        // b is the burst progress: 0 for the whole anticipation, then a ramp from 0 to 1 between
        // antic() and burst(), held at 1 afterwards.
        float b = s < tl.antic() ? 0f : Math.min(1f, (s - tl.antic()) / (tl.burst() - tl.antic()));
        // Ease-out curve, for example b = 0.5 gives e = 0.875, so the opening is mostly done
        // halfway through the burst.
        float e = 1f - (1f - b) * (1f - b) * (1f - b);                  // cubique - plus nerveux
        float after = Math.max(0f, s - tl.burst());
        // Damped spring that drives the overshoot: 1 at the burst end, then decaying, for example
        // after = 0.5 gives 0.20 × 0.28, about 0.06.
        float ring = after > 0 ? (float) Math.exp(-3.2f * after) * (float) Math.cos(10f * after) : 0f;

        // accumulation d'energie
        float shake = (s < tl.antic() ? u * u : 0f);
        pose.rotZ(m.crate, (shake * 0.05f) * sin(t * 43f));
        // Stretch only strictly inside the burst, peaking at b = 0.5, where Y grows 12% while X
        // and Z shrink 6%.
        float st = b > 0 && b < 1 ? sin(PI * b) : 0f;
        pose.scale(m.crate, 1f - 0.06f * st, 1f + 0.12f * st, 1f - 0.06f * st);
        pose.move(m.crate, 0, 1.6f * st, 0);
        if (after > 0 && after < 0.45f) {
            // Landing squash for 0.45 s after the burst, opposite in sign to the stretch and dying
            // out exponentially.
            float qq = after / 0.45f, sq = (float) Math.exp(-5f * qq) * sin(qq * 13f);
            pose.scale(m.crate, 1f + 0.08f * sq, 1f - 0.12f * sq, 1f + 0.08f * sq);
        }

        switch (m.sh) {
            case VOTE_URNE -> urne(m, pose, t, u, e, ring, after, s < tl.antic());
            case VOTE_COLIS -> colis(m, pose, t, u, e, ring, after, s < tl.antic());
            case VOTE_FRET -> fret(m, pose, t, u, e, ring, after, s < tl.antic());
            case VOTE_ENGRENAGES -> engrenages(m, pose, t, u, e, ring, s < tl.antic());
            case VOTE_PNEUMATIQUE -> pneumatique(m, pose, t, u, e, ring, s < tl.antic());
            case VOTE_MALLE -> malle(m, pose, t, u, e, ring, s < tl.antic());
            default -> trunk(m, pose, t, u, e, ring, after, s < tl.antic());
        }

        // fade drops to 0 over the last 0.4 s. calm falls to a floor of 0.3 within 0.6 s after
        // reveal, so the beams end at no less than 0.75 × 0.3 = 0.225 before the fade.
        float fade = s > tl.end() - 0.4f ? Math.max(0f, (tl.end() - s) / 0.4f) : 1f;
        float calm = s > tl.reveal() ? Math.max(0.3f, 1f - (s - tl.reveal()) / 0.6f) : 1f;
        out.beams = b * (0.75f + 0.25f * fade) * calm;
        if (out.beams > 0) {
            pose.show(m.beams, true);
            pose.scale(m.beams, 0.8f + 0.2f * b, 0.25f + 0.85f * b, 0.8f + 0.2f * b);
            pose.rotY(m.beams, t * 0.6f);
        }
        out.glow = s < tl.antic() ? GrandAnim.clamp(0.8f + 0.2f * u) : 1f;
        // The leak is shown only above 0.01, that is once u passes 0.1.
        out.leak = s < tl.antic() ? u * u : 0f;
        if (m.leak != null) pose.show(m.leak, out.leak > 0.01f);
        out.open = e;
    }

    /** Couvercle : ouvert a {@code opn} degres + battement ressort. */
    private static void lidSpring(GrandModel m, Pose pose, float e, float ring, float opn) {
        // Negative X rotation opens the lid. Right after the burst, ring is 1 and adds up to 22
        // degrees of overshoot past opn.
        pose.rotX(m.lid, (-opn * e - 22f * ring) * DEG);
    }

    // ----- URNE : le bulletin est AVALE, la roue TOURNE, le couvercle s'ouvre -----
    private static void urne(GrandModel m, Pose pose, float t, float u, float e, float ring, float after, boolean a) {
        Part ballot = m.named.get("ballot"), cog = m.named.get("cog");
        if (a) {
            pose.show(ballot, u < 0.62f);
            // tombe, s'enfonce dans la panse, disparait
            float bz = u < 0.45f ? 3.6f * (1f - smooth(u / 0.45f)) : -4.0f * smooth((u - 0.45f) / 0.17f);
            pose.move(ballot, 0, bz, 0);
            // roue : s'ACCELERE a l'engloutissement (7 demi-tours)
            float spin = u > 0.45f ? 7f * PI * sq((u - 0.45f) / 0.55f) : 0f;
            pose.rotX(cog, t * 0.35f + spin);
            // le couvercle refuse : tremblement
            pose.rotX(m.lid, -u * u * 3f * Math.abs(sin(t * 31f)) * DEG);
        } else {
            pose.rotX(cog, t * 0.35f + 7f * PI + after * 9f * (float) Math.exp(-1.5f * after)); // tour de gala amorti
            lidSpring(m, pose, e, ring, 115f);
        }
    }

    // ----- COLIS : les sangles sautent, deux clapets basculent en miroir -----
    private static void colis(GrandModel m, Pose pose, float t, float u, float e, float ring, float after, boolean a) {
        Part ff = m.named.get("flapF"), fb = m.named.get("flapB"), st = m.named.get("straps");
        if (a) {
            // le colis se tord de gene, deux sauts
            float hop = bump(u, 0.30f) + bump(u, 0.62f);
            pose.move(m.crate, 0, 1.6f * hop, 0);
            pose.scale(m.crate, 1f - 0.05f * hop, 1f + 0.10f * hop, 1f - 0.05f * hop);
            pose.scale(st, 1f + 0.03f * u * Math.abs(sin(t * 25f)), 1f, 1f + 0.03f * u * Math.abs(sin(t * 25f)));
            // le clapet avant fremit
            pose.rotX(ff, u * u * 6f * Math.abs(sin(t * 19f)) * DEG);
        } else {
            // les sangles s'envolent puis disparaissent, les deux clapets claquent
            if (after < 0.5f) {
                // Parabolic flight y = 4f - 9f². It peaks near f = 0.22 and reaches about -8.2 at
                // f = 1.2, when the straps are hidden.
                float f = after / 0.5f + e * 0.2f;
                pose.move(st, 0, 4f * f - 9f * f * f, 3.5f * f);
                pose.rotX(st, 0.6f * f);
                pose.scale(st, 1f + 0.15f * f);
            } else pose.show(st, false);
            pose.rotX(ff, (125f * e + 18f * ring) * DEG);   // devant
            pose.rotX(fb, (-125f * e - 18f * ring) * DEG);  // derriere, en miroir
        }
    }

    // ----- FRET : le couvercle se souleve, recule, puis bascule -----
    private static void fret(GrandModel m, Pose pose, float t, float u, float e, float ring, float after, boolean a) {
        if (a) {
            float boom = u > 0.35f ? Math.abs(sin(t * 29f)) * (u - 0.35f) * 1.2f : 0f;
            pose.move(m.lid, 0, boom, 0);
        } else {
            // bosse de levee sur 0.8 s, attenuee dans le temps
            float slide = after < 0.8f ? 5.5f * sin(PI * Math.min(1f, after / 0.8f)) * (1f - after / 1.6f) : 0f;
            pose.move(m.lid, 0, slide * e, -1.2f * e);
            pose.rotX(m.lid, (-118f * e - 14f * ring) * DEG);
        }
    }

    // ----- ENGRENAGES : la manivelle tourne et la bielle pousse le couvercle -----
    private static void engrenages(GrandModel m, Pose pose, float t, float u, float e, float ring, boolean a) {
        // Anticipation reaches 0.18π, and the burst then starts from 0.18π at e = 0 and carries
        // the crank to π, so the two phases join.
        float theta = a ? 0.18f * (float) Math.PI * smooth(u) + 0.04f * sin(t * 40f) * u
                : (float) Math.PI * (0.18f + 0.82f * e) + 0.05f * ring;
        // l'angle du couvercle suit la progression de la manivelle
        float phi = a ? -2.0f * u * Math.abs(sin(t * 33f)) * DEG
                : -(105f * smooth((theta / PI - 0.18f) / 0.82f) + 10f * ring) * DEG;
        crank(m, pose, theta, phi);
    }

    /**
     * Mecanisme du vote_engrenages - cinematique inverse : la bielle relie le maneton de la roue
     * (centre c[1],c[2], rayon c[3]) au point d'attache du couvercle (c[4],c[5] dans son repere),
     * orientee et etiree entre les deux.
     */
    static void crank(GrandModel m, Pose pose, float theta, float phi) {
        // Needs the "crank" numbers with at least six entries. Only c[1] to c[5] are read here.
        float[] c = m.nums.get("crank");
        Part cog = m.named.get("cog"), cog2 = m.named.get("cog2"), rod = m.named.get("rod");
        pose.rotX(cog, theta);
        pose.rotX(cog2, -theta * 2f);
        pose.rotX(m.lid, phi);
        float py = c[1] + c[3] * (float) Math.cos(theta), pz = c[2] + c[3] * (float) Math.sin(theta);
        // Attachment point (c[4], c[5]) rotated by phi about the hinge at (bh, -hz).
        float cy = m.bh + c[4] * (float) Math.cos(phi) - c[5] * (float) Math.sin(phi);  // articulation couvercle
        float cz = -m.hz + c[4] * (float) Math.sin(phi) + c[5] * (float) Math.cos(phi);
        float ey = cy - py, ez = cz - pz, len = (float) Math.sqrt(ey * ey + ez * ez);
        // Moves the rod so that its pivot sits on the crank pin.
        pose.move(rod, 0, py - rod.pivotY(), pz - rod.pivotZ());
        // Aims the rod's local Y axis from the pin towards the lid point.
        pose.rotX(rod, (float) Math.atan2(ez, ey));
        // The Y scale equals the pin-to-lid distance, so the rod reaches the lid only if it spans
        // one unit along Y. The 0.2 floor keeps it visible when the two points nearly meet.
        pose.scale(rod, 1f, Math.max(0.2f, len), 1f);
    }

    // ----- PNEUMATIQUE : la JAUGE bondit, la calotte SIFFLE comme une vanne -----
    private static void pneumatique(GrandModel m, Pose pose, float t, float u, float e, float ring, boolean a) {
        Part needle = m.named.get("needle");
        // The needle swings from 100 to -50 degrees during the anticipation, then falls back to 40
        // degrees as e reaches 1.
        float rest = a ? smooth(u) : 1f - 0.6f * e;
        pose.rotZ(needle, (100f - 150f * rest + 6f * sin(t * 23f) * rest) * DEG);
        if (a) {
            pose.rotX(m.lid, -u * u * 4f * Math.abs(sin(t * 27f)) * DEG); // la calotte SIFFLE comme une vanne
            pose.scale(m.crate, 1f + 0.03f * u * Math.abs(sin(t * 9f)), 1f, 1f + 0.03f * u * Math.abs(sin(t * 9f)));
        } else {
            lidSpring(m, pose, e, ring * 1.3f, 130f);
        }
    }

    // ----- MALLE : deux FERMOIRS cliquent un a un, la jauge monte, le couvercle s'ouvre -----
    private static void malle(GrandModel m, Pose pose, float t, float u, float e, float ring, boolean a) {
        Part bl = m.named.get("buckleL"), br = m.named.get("buckleR"), needle = m.named.get("needle");
        // The left buckle snaps over u = 0.25 to 0.35, and the right one over u = 0.50 to 0.60.
        float cl = a ? click(u, 0.25f) : 1f, cr = a ? click(u, 0.50f) : 1f;
        pose.rotX(bl, -105f * cl * DEG);
        pose.rotX(br, -105f * cr * DEG);
        pose.rotZ(needle, (100f - 140f * (a ? smooth(u) : 1f)) * DEG);
        if (a) {
            // le couvercle tire sur ses charnieres et fremit
            pose.rotX(m.lid, -(u > 0.55f ? (u - 0.55f) * 6f * Math.abs(sin(t * 30f)) : 0) * DEG);
        } else {
            lidSpring(m, pose, e, ring, 108f);
        }
    }

    /**
     * Repos des pieces optionnelles des formes a fermoirs : aiguilles, engrenage, fanion,
     * colonnes et cadrans. Chaque piece absente est ignoree.
     */
    private static void trunkIdle(GrandModel m, Pose pose, float t) {
        Part n1 = m.named.get("needle2"), n3 = m.named.get("needle3"), cog = m.named.get("cog");
        Part tag = m.named.get("tag"), col = m.named.get("column"), col2 = m.named.get("column2");
        Part c1 = m.named.get("clock1"), c2 = m.named.get("clock2");
        if (n1 != null) pose.rotZ(n1, (95f + 3f * sin(t * 2.7f)) * DEG);
        if (n3 != null) pose.rotZ(n3, (95f + 3f * sin(t * 3.3f + 1f)) * DEG);
        if (cog != null) pose.rotX(cog, t * 0.5f);
        if (tag != null) pose.rotZ(tag, 0.12f * sin(t * 1.6f));
        // colonnes au niveau bas
        if (col != null) pose.scale(col, 1f, 0.25f, 1f);
        if (col2 != null) pose.scale(col2, 1f, 0.3f, 1f);
        // VOTE_MALLE5 : le cadran est pose a plat, il tourne autour de X
        if (c1 != null) {
            if (m.sh == GrandStyle.Shape.VOTE_MALLE5) pose.rotX(c1, t * 0.6f);
            else pose.rotZ(c1, t * 0.6f);
        }
        if (c2 != null) pose.rotZ(c2, -t * 0.6f);
    }

    // ----- COFFRE : fermoirs en serie, jauges, colonnes, cadrans, vanne et fanion -----
    private static void trunk(GrandModel m, Pose pose, float t, float u, float e, float ring, float after, boolean a) {
        // Idle values are applied first. The opening values below are then applied to the same
        // parts.
        trunkIdle(m, pose, t);
        // Requires "buckles" and parts named buckle0 to buckle(n-1).
        int n = (int) m.nums.get("buckles")[0];
        // les fermoirs cliquent un a un
        for (int i = 0; i < n; i++) {
            Part b = m.named.get("buckle" + i);
            // Buckles snap in sequence from 0.15 onward. With n = 4 they start at 0.15, 0.275, 0.4
            // and 0.525, so all of them settle before u = 1.
            float cl = a ? click(u, 0.15f + i * 0.5f / n) : 1f;
            pose.rotX(b, -105f * cl * DEG);
        }
        float prog = a ? smooth(u) : 1f;
        Part needle = m.named.get("needle"), drum = m.named.get("drum"), crank = m.named.get("crank");
        Part on = m.named.get("lampOn"), off = m.named.get("lampOff"), valve = m.named.get("valve");
        Part col = m.named.get("column"), cog = m.named.get("cog"), tag = m.named.get("tag");

        // jauge principale
        if (needle != null)
            pose.rotZ(needle, (100f - 140f * prog + 4f * sin(t * 21f) * prog) * DEG);
        // deuxieme jauge, en retard sur la premiere
        Part n2 = m.named.get("needle2");
        // This needle only starts moving at u ≈ 0.23. The third needle starts at u ≈ 0.33 and the
        // second column at u ≈ 0.29.
        if (n2 != null) pose.rotZ(n2, (95f - 150f * smooth(u * 1.3f - 0.3f) + 3f * sin(t * 17f) * prog) * DEG);
        // troisieme jauge et seconde colonne, plus en retard encore
        Part n3 = m.named.get("needle3"), col2 = m.named.get("column2"), c1 = m.named.get("clock1"), c2 = m.named.get("clock2");
        if (n3 != null) pose.rotZ(n3, (95f - 150f * smooth(u * 1.5f - 0.5f)) * DEG);
        if (col2 != null) pose.scale(col2, 1f, 0.3f + 0.7f * smooth(u * 1.4f - 0.4f), 1f);
        // les cadrans se remontent pendant l'ouverture
        float wind = (a ? sq(u) * 4f : 4f + 2f * e) * (float) Math.PI;
        // VOTE_MALLE5 : le cadran est pose a plat, il tourne autour de X
        if (c1 != null) {
            if (m.sh == GrandStyle.Shape.VOTE_MALLE5) pose.rotX(c1, wind);
            else pose.rotZ(c1, wind);
        }
        if (c2 != null) pose.rotZ(c2, -wind * 1.2f);  // le petit cadran tourne a l'envers, plus vite
        // prestige : la caisse s'eleve
        if (m.st.prestige()) {
            float lift = 1.6f * smooth(a ? u : 1f);
            pose.move(m.crate, 0, lift, 0);
        }
        if (drum != null) pose.rotZ(drum, prog * 9f * (float) Math.PI);
        if (crank != null) pose.rotX(crank, (a ? sq(u) : 1f) * 5f * (float) Math.PI);
        if (cog != null) pose.rotX(cog, prog * 7f * (float) Math.PI);
        if (col != null) pose.scale(col, 1f, 0.25f + 0.75f * prog, 1f);
        if (on != null) {
            // Green from u = 0.8 onward and for the whole opening. Only lampOn is checked for
            // presence.
            boolean green = !a || u > 0.8f;
            pose.show(on, green);
            pose.show(off, !green);
        }
        if (valve != null) {
            if (a) pose.move(valve, 0, u > 0.6f ? 0.25f * Math.abs(sin(t * 35f)) : 0, 0);  // s'entrebaille
            else pose.move(valve, 0, 1.6f * e + 0.4f * ring, 0);             // JAILLIT
        }
        // The wobble dies out as exp(-after) after the burst.
        if (tag != null && !a) pose.rotZ(tag, 0.5f * ring + 0.2f * sin(t * 4f) * (float) Math.exp(-after));

        // couvercle : tremble avant l'ouverture, puis s'ouvre a 108 deg avec battement ressort
        if (a) pose.rotX(m.lid, -(u > 0.7f ? (u - 0.7f) * 8f * Math.abs(sin(t * 30f)) : 0) * DEG);
        else lidSpring(m, pose, e, ring, 108f);
    }

    // ----- helpers -----
    static float smooth(float x) { x = Math.max(0, Math.min(1, x)); return x * x * (3 - 2 * x); }
    static float sq(float x) { x = Math.max(0, Math.min(1, x)); return x * x; }
    /** impact net puis ressort epuise - la fermeture d'un fermoir */
    static float click(float u, float at) {
        float x = (u - at) / 0.1f;
        if (x <= 0) return 0;
        // Past the snap, the value overshoots by up to 0.15 and rings back to 1. It is exactly 1
        // at x = 1, so there is no jump.
        if (x >= 1) return 1 + 0.15f * (float) Math.exp(-4f * (x - 1)) * sin((x - 1) * 9f);
        return x * x * (3 - 2 * x);
    }
    /** bosse de 0 a 1 autour d'un instant */
    static float bump(float u, float at) {
        float x = (u - at) / 0.14f;
        return x <= 0 || x >= 1 ? 0 : sin(PI * x);
    }
    static float sin(float x) { return (float) Math.sin(x); }
}
