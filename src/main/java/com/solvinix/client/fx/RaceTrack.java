package com.solvinix.client.fx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.solvinix.network.RaceCoursePacket;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/**
 * Rendu client des courses : checkpoints, gate du prochain objectif et tracé guide.
 * L'état des courses vient des {@link RaceCoursePacket} envoyés par le serveur.
 */
public final class RaceTrack {

    /**
     * Holds only static state and helpers, so it is never instantiated.
     */
    private RaceTrack() {}

    /** Marque d'un checkpoint non passé. */
    private static final float NOT_PASSED = -1f;

    /**
     * p packs x, y, z triples, and any trailing values past a multiple of 3 are ignored. passedAt
     * holds NOT_PASSED, the time of passing, or LONG_AGO for each checkpoint.
     */
    private static final class Course {
        final String dim;
        final int color;
        final int n;
        final double radius;
        final float[] p;
        int progress;
        float[] passedAt;

        Course(String dim, int color, double radius, float[] p) {
            this.dim = dim;
            this.color = color;
            this.radius = radius;
            this.p = p;
            this.n = p.length / 3;
            this.passedAt = new float[n];
            Arrays.fill(passedAt, NOT_PASSED);
        }

        Vec3 at(int i) {
            return new Vec3(p[i * 3], p[i * 3 + 1], p[i * 3 + 2]);
        }
    }

    /**
     * Render order follows first insertion, and putting an existing id again keeps its position.
     */
    private static final Map<UUID, Course> COURSES = new LinkedHashMap<>();

    // ---------------------------------------------------------------------------- //
    //  Réception réseau                                                             //
    // ---------------------------------------------------------------------------- //

    /** Point unique où le réseau entre dans l'état client. Op 1 = avancement, 2 = retrait, sinon définition. */
    public static void apply(RaceCoursePacket msg) {
        UUID id = msg.eventId();
        switch (msg.op()) {
            case 1 -> {
                Course c = COURSES.get(id);
                // Progress for an unknown course is ignored.
                if (c != null) progress(c, msg.progress(), true);
            }
            case 2 -> COURSES.remove(id);
            default -> {
                // Fewer than 3 values means no checkpoint at all, so the course is removed.
                if (msg.pts().length < 3) { COURSES.remove(id); return; }
                Course old = COURSES.get(id);
                // Only the RGB bits of the color are kept.
                Course c = new Course(msg.dim(), msg.color() & 0xFFFFFF, msg.radius(), msg.pts());
                // Rejeu avec les mêmes gates : on garde les passages, sans rejouer l'animation.
                boolean resync = old != null && old.n == c.n;
                if (resync) {
                    c.progress = old.progress;
                    c.passedAt = old.passedAt;
                }
                progress(c, msg.progress(), resync);
                COURSES.put(id, c);
            }
        }
    }

    /** Applique un avancement. {@code animate} déclenche l'anneau de validation. */
    private static void progress(Course c, int p, boolean animate) {
        // Progress is clamped to 0..n, and n means every checkpoint is passed.
        p = Math.max(0, Math.min(c.n, p));
        float now = ClientFx.time(0f);
        for (int i = 0; i < c.n; i++) {
            if (i < p) {
                // Only the first pass records a time, so repeated progress does not restart the
                // animation.
                if (c.passedAt[i] == NOT_PASSED) {
                    // sans animation : on l'enregistre dans le passé lointain pour
                    // qu'aucune anim ne joue.
                    c.passedAt[i] = animate ? now : LONG_AGO;
                }
            } else {
                // A lower progress resets the later checkpoints to not passed.
                c.passedAt[i] = NOT_PASSED;
            }
        }
        c.progress = p;
    }

    public static void remove(UUID id) {
        COURSES.remove(id);
    }

    public static void clear() {
        COURSES.clear();
    }

    public static boolean any(String dim) {
        for (Course c : COURSES.values()) if (c.dim.equals(dim)) return true;
        return false;
    }

    // ---------------------------------------------------------------------------- //
    //  Rendu                                                                        //
    // ---------------------------------------------------------------------------- //

    /** Distance horizontale au-delà de laquelle le détail disparaît. */
    private static final double DETAIL_RANGE = 480.0;
    /** Couleur des checkpoints validés. */
    private static final int PASSED_COLOR = 0x60FF90;
    private static final int FINISH_COLOR = 0xFFD24A;
    /** Couleur des balises à venir lointaines. */
    private static final int TODO_COLOR = 0xB8CCDD;
    /** Durée de l'animation de validation. */
    private static final float PASS_FADE = 60f;
    /**
     * passed() returns at once for this value, and it differs from NOT_PASSED.
     */
    private static final float LONG_AGO = -1_000_000_000f;

    public static void render(FxContext ctx, String dim, Vec3 cam, float t) {
        if (COURSES.isEmpty()) return;
        Minecraft mc = Minecraft.getInstance();
        Vec3 me = mc.player != null ? mc.player.position() : cam;
        // The range is 80 % of the render distance in blocks, with a floor of 48. For example, 12
        // chunks gives 153.6.
        double rd = Math.max(48.0, mc.options.getEffectiveRenderDistance() * 16.0 * 0.8);
        VertexConsumer xray = ctx.buffers.getBuffer(FxRenderTypes.ADDITIVE_XRAY);

        for (Course c : COURSES.values()) {
            if (!c.dim.equals(dim)) continue;
            // The next index equals progress. When progress equals n, no guide line or next gate
            // is drawn.
            int next = c.progress;
            // Tracé guide d'abord : les gates le recouvrent proprement.
            if (next < c.n) guideLine(ctx, c, next, cam, t);
            for (int i = 0; i < c.n; i++) {
                Vec3 foot = c.at(i);
                double d = horiz(cam, foot);
                if (i < next) {
                    // Passé : animation de validation, seulement dans le rayon de détail.
                    if (d <= DETAIL_RANGE) passed(ctx, c, i, foot, t);
                    continue;
                }
                int k = i - next;
                boolean finish = i == c.n - 1;
                if (k == 0) {
                    // Prochain objectif : faisceau visible de loin (ramené dans la distance
                    // de rendu), anneaux et géométrie au pied quand il est proche.
                    nextGate(ctx, xray, c, i, foot, me, cam, t, rd, finish);
                } else if (d > DETAIL_RANGE) {
                    // à venir, hors du rayon de détail : rien à dessiner
                } else if (k <= 3) {
                    // Les trois gates suivantes, de plus en plus estompées.
                    upcoming(ctx, c, i, k, foot, d, t, finish);
                } else {
                    beacon(ctx, c, i, foot, d, t, finish);
                }
            }
        }
    }

    /**
     * Height is ignored, so a gate far above or below still counts as near.
     */
    private static double horiz(Vec3 a, Vec3 b) {
        double dx = a.x - b.x, dz = a.z - b.z;
        return Math.sqrt(dx * dx + dz * dz);
    }

    // ---------------------------------------------------------------------------- //
    //                         Gate (prochain objectif)                             //
    // ---------------------------------------------------------------------------- //

    /** Le prochain checkpoint/arrivée : faisceau dont le cœur reste visible à travers les murs. */
    private static void nextGate(FxContext ctx, VertexConsumer xray, Course c, int i, Vec3 real,
                                 Vec3 me, Vec3 cam, float t, double rd, boolean finish) {
        Matrix4f m = ctx.matrix;
        int color = finish ? FINISH_COLOR : c.color;
        int light = FxGeom.lighten(color, 0.6f);

        // Pied du faisceau : l'objectif réel s'il est dans la distance de rendu, sinon un
        // point sur la même direction à cette distance, avec un faisceau réduit d'autant.
        Vec3 rel = real.subtract(cam);
        // This distance is 3D from the camera, while the label's meters are horizontal from the
        // player.
        double dist = rel.length();
        double s = 1.0; // échelle du faisceau (1 = position réelle)
        Vec3 base = real;
        if (dist > rd) {
            // For example, with rd 153.6 and dist 307.2, s is 0.5: the base sits halfway along the
            // line and the beam is 80 high.
            s = rd / dist;
            base = cam.add(rel.scale(s));
        }
        // The small tolerance treats floating-point rounding at s = 1 as near.
        boolean near = s >= 0.999;
        double height = 160.0 * s;
        double coreW = 0.3 * s;
        double haloW = 1.5 * s;
        int segs = ctx.quality >= 2 ? 12 : 6;

        // Colonne en segments, pulse ondulant qui monte — alpha plein au pied, fondu en altitude.
        for (int k = 0; k < segs; k++) {
            double y0 = height * k / segs;
            double y1 = height * (k + 1) / segs;
            // Alpha falls from 1 at the foot to 0 at the top. The 0.7 exponent keeps the middle
            // brighter: halfway up it is about 0.62.
            float f0 = (float) Math.pow(1.0 - (double) k / segs, 0.7);
            float f1 = (float) Math.pow(1.0 - (double) (k + 1) / segs, 0.7);
            // The phase drops by 0.9 per segment, so as t grows the bright band travels upward.
            float w0 = 0.8f + 0.2f * (float) Math.sin(t * 0.14 - k * 0.9);
            float w1 = 0.8f + 0.2f * (float) Math.sin(t * 0.14 - (k + 1) * 0.9);
            Vec3 p0 = base.add(0, y0, 0);
            Vec3 p1 = base.add(0, y1, 0);
            FxGeom.ribbon(ctx.additive, m, cam, p0, p1, coreW, light, 0.9f * f0 * w0, 0.9f * f1 * w1);
            FxGeom.ribbon(ctx.additive, m, cam, p0, p1, haloW, color, 0.28f * f0, 0.28f * f1);
            // Cœur faible visible à travers les murs.
            FxGeom.ribbon(xray, m, cam, p0, p1, coreW * 0.8, light, 0.12f * f0, 0.12f * f1);
        }

        int meters = (int) Math.round(horiz(me, real));
        // The § codes are Minecraft text formatting codes.
        String label = (finish ? "§6§l🏁 Arrivee " : "§b§lCheckpoint ") + (i + 1) + "/" + c.n
                + " §f— " + meters + " m";

        if (near) {
            Vec3 g = real.add(0, 0.08, 0);
            // Anneau de la zone + anneau qui s'étire et s'efface (cadence fixe), remplissage léger.
            int ringSegs = ctx.quality >= 2 ? 48 : 28;
            FxGeom.ringFlat(ctx.additive, m, g, c.radius, 0.20, color, 0.60f, ringSegs);
            // The pulse is a sawtooth from 0 to 1 that repeats every 1 / 0.015 ≈ 66.7 time units.
            float pulse = (t * 0.015f) % 1f;
            FxGeom.ringFlat(ctx.additive, m, g.add(0, 0.03, 0), c.radius * (0.10 + 0.90 * pulse),
                    0.12, light, 0.60f * (1f - pulse), ringSegs);
            FxGeom.discFlat(ctx.translucent, m, g, c.radius, color, 0.10f, 0f, ringSegs);
            // Géométrie de la gate au pied.
            EventZoneClient.gateAt(ctx, real, color, label, 1.0, 1.0f, false, t);
            // Étiquette haute supplémentaire, seulement au-delà de 40 blocs.
            if (dist > 40.0)
                EventZoneClient.holoScaled(ctx, real.add(0, 24, 0), label, null, color, 4.5f);
        } else {
            // Gate lointaine : étiquette au-dessus du pied ramené, réduite à l'échelle (s).
            EventZoneClient.holoScaled(ctx, base.add(0, 24 * s, 0), label, null, color, (float) (4.5 * s));
        }
    }

    // ---------------------------------------------------------------------------- //
    //                            Gates à venir proches                             //
    // ---------------------------------------------------------------------------- //

    /** k ∈ 1..3 : rang après le prochain objectif ; plus k est grand, plus la gate est estompée. */
    private static void upcoming(FxContext ctx, Course c, int i, int k, Vec3 foot, double d,
                                 float t, boolean finish) {
        // For k = 1..3, the color is mixed toward the dark tone by 0.35, 0.45 and 0.55, and alpha
        // is 0.60, 0.48 and 0.36.
        int color = FxGeom.mix(finish ? FINISH_COLOR : c.color, 0x203040, 0.25f + 0.1f * k);
        float alpha = 0.60f - 0.12f * (k - 1);
        // Numéro affiché à moins de 200 blocs.
        String label = d < 200.0 ? (finish ? "§6🏁 " : "§7") + (i + 1) : null;
        EventZoneClient.gateAt(ctx, foot, color, label, 0.55, alpha, false, t);
        // Repère vertical.
        FxGeom.ribbonCross(ctx.additive, ctx.matrix, foot.add(0, 0.05, 0), foot.add(0, 50, 0),
                0.12, FxGeom.lighten(color, 0.4f), 0.45f * alpha, 0f);
    }

    // ---------------------------------------------------------------------------- //
    //          Gates lointaines (balises : pilier + étiquette flottante)           //
    // ---------------------------------------------------------------------------- //

    private static void beacon(FxContext ctx, Course c, int i, Vec3 foot, double d, float t, boolean finish) {
        Matrix4f m = ctx.matrix;
        int color = finish ? FINISH_COLOR : TODO_COLOR;
        // The phase is offset by index, so neighbouring beacons do not pulse together.
        float tw = 0.85f + 0.15f * (float) Math.sin(t * 0.07 + i);
        Vec3 g = foot.add(0, 0.05, 0);
        // Pilier en croix + billboard tournant + anneau au sol : repère plus sobre qu'une gate complète.
        FxGeom.ribbonCross(ctx.additive, m, g, g.add(0, 28, 0), 0.10, color, 0.40f * tw, 0f);
        FxGeom.billboard(ctx.additive, m, ctx.camLeft, ctx.camUp, foot.add(0, 0.7, 0), 0.8, t * 0.02f, color, 0.45f * tw);
        FxGeom.ringFlat(ctx.additive, m, foot.add(0, 0.08, 0), 1.4, 0.08, color, 0.35f, 20);
        if (d < 160) {
            // Étiquette lisible de près : juste le numéro.
            EventZoneClient.holoScaled(ctx, foot.add(0, 3.0, 0), (finish ? "§6🏁 " : "§7") + (i + 1), null, color, 1.2f);
        }
    }

    private static void passed(FxContext ctx, Course c, int i, Vec3 foot, float t) {
        float a = c.passedAt[i];
        if (a <= LONG_AGO) return; // passage sans animation
        // With 15 time units since passing, fade is 0.75. The effect is gone after 60 units, and
        // the label shows only for the first 42.
        float fade = 1f - (t - a) / PASS_FADE;
        if (fade <= 0f) return;
        Vec3 g = foot.add(0, 0.05, 0);
        FxGeom.ribbonCross(ctx.additive, ctx.matrix, g, g.add(0, 40 * fade + 6, 0), 0.16, PASSED_COLOR, 0.7f * fade, 0f);
        FxGeom.ringFlat(ctx.additive, ctx.matrix, foot.add(0, 0.08, 0), c.radius * (1.0 + 0.3 * (1f - fade)), 0.14, PASSED_COLOR, 0.5f * fade, 32);
        if (fade > 0.3f) EventZoneClient.holoScaled(ctx, foot.add(0, 3.2 + (1f - fade) * 2.0, 0), "§a✔ " + (i + 1), null, PASSED_COLOR, 1.4f);
    }

    // ---------------------------------------------------------------------------- //
    //         Tracé guide entre objectifs (du prochain jusqu'à l'arrivée)          //
    // ---------------------------------------------------------------------------- //

    /**
     * Ruban en pointillés qui relie les objectifs à partir du prochain. Relevé de 1.6 m ;
     * s'estompe à mesure qu'on s'éloigne du prochain objectif, et se tait quand les deux
     * extrémités d'un segment sont hors du rayon de détail.
     */
    private static void guideLine(FxContext ctx, Course c, int next, Vec3 cam, float t) {
        final double spacing = 3.0, dashLen = 1.35; // ⇒ 45 % de plein (dashLen / spacing)
        // The phase stays in [0, spacing), so the dashes slide along the line and wrap seamlessly.
        double phase = (t * 0.02) % 1.0 * spacing;
        for (int i = next; i < c.n - 1; i++) {
            Vec3 a = c.at(i).add(0, 1.6, 0);
            Vec3 b = c.at(i + 1).add(0, 1.6, 0);
            // A segment is kept as long as either end is within range.
            if (horiz(cam, a) > DETAIL_RANGE && horiz(cam, b) > DETAIL_RANGE) continue;
            double len = a.distanceTo(b);
            if (len < 2.0) continue; // objectifs confondus
            int k = i - next; // 0 = vers le prochain objectif
            // Alpha runs 0.55, 0.43, 0.31, 0.19, then holds at the 0.12 floor from the fifth
            // segment on.
            float alpha = Math.max(0.12f, 0.55f - 0.12f * k);
            // The segment ending on the last checkpoint takes the finish color.
            int color = FxGeom.lighten(i + 1 == c.n - 1 ? FINISH_COLOR : c.color, 0.45f);
            int dashes = 0;
            // The 120-dash cap means dashes further than about 360 blocks into one segment are not
            // drawn.
            for (double s = phase; s < len && dashes < 120; s += spacing, dashes++) {
                // s1 is clamped so the last dash never goes past b.
                double s0 = s / len, s1 = Math.min(1.0, (s + dashLen) / len);
                // Chaque tiret s'estompe aux extrémités du segment : pas de ligne brute
                // entre deux objectifs.
                float edge = (float) Math.min(1.0, Math.min(s / 6.0, (len - s) / 6.0));
                if (edge <= 0f) continue;
                FxGeom.ribbon(ctx.additive, ctx.matrix, ctx.cam,
                        a.lerp(b, s0), a.lerp(b, s1), 0.11, color, alpha * edge, alpha * edge);
            }
        }
    }
}
