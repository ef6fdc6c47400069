/*
 * Draws gold markers for official panoramas at the after-particles stage, using the marker list
 * held by TravelLogClient. Each marker gets a visibility factor from its dimension and its
 * distance to the camera, and that factor scales every alpha it draws. A first pass stops at the
 * first visible marker, so the frame is opened only when at least one marker will be drawn.
 * Visited markers show only a dimmed light jet. Unvisited ones add a glowing core, an orbiting
 * firefly, a ground ring with a shrinking echo, two arrows along the marker's yaw and a title.
 */
package com.solvinix.client.fx;

import com.solvinix.client.TravelLogClient;
import com.solvinix.network.TravelLogSyncPacket;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;

/**
 * Rendu des panoramas officiels : jet lumineux + anneau de sol +
 * halo + holo-titre. Client only.
 */
@EventBusSubscriber(modid = "ranks", value = Dist.CLIENT)
public final class OfficialPanoramaMarkers {

    /**
     * Markers are hidden from 64 blocks out and fade in over the next FADE blocks, so they reach
     * full opacity at 48 blocks.
     */
    public static final double RANGE = 64.0;
    private static final double FADE = 16.0;

    public static final int GOLD = 0xFFC23A;
    public static final int GOLD_LIGHT = 0xFFE89A;

    private OfficialPanoramaMarkers() {}

    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;
        List<TravelLogSyncPacket.OfficialMarker> markers = TravelLogClient.officialMarkers();
        if (markers.isEmpty()) return;

        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return;
        String myDim = mc.level.dimension().location().toString();
        Vec3 cam = event.getCamera().getPosition();

        boolean any = false;
        // This pass only decides whether to set up a frame, and it stops at the first visible
        // marker.
        for (int i = 0; i < markers.size() && !any; i++) {
            any = visible(markers.get(i), myDim, cam) > 0f;
        }
        if (!any) return;

        // La caméra est poussée/popée via event.getPoseStack()
        FxContext ctx = ClientFx.beginFrame(event.getPoseStack(), event.getCamera(),
                event.getPartialTick().getGameTimeDeltaPartialTick(false));
        try {
            for (int i = 0; i < markers.size(); i++) {
                TravelLogSyncPacket.OfficialMarker m = markers.get(i);
                float v = visible(m, myDim, cam);
                if (v > 0f) {
                    draw(ctx, m, TravelLogClient.markerDiscovered(m), v);
                }
            }
        } finally {
            // Popping in finally keeps the pose stack balanced even if a draw call throws, and it
            // runs before endFrame.
            event.getPoseStack().popPose();
            ClientFx.endFrame(ctx);
        }
    }

    /** Fondu en distance (de RANGE à RANGE - FADE blocs) ; 0 hors de la dimension ou au-delà de RANGE. */
    private static float visible(TravelLogSyncPacket.OfficialMarker m, String myDim, Vec3 cam) {
        if (!myDim.equals(m.dim())) return 0f;
        double dx = m.x() - cam.x;
        double dy = m.y() - cam.y;
        double dz = m.z() - cam.z;
        double d2 = dx * dx + dy * dy + dz * dz;
        // Comparing squared distances skips the square root for markers out of range.
        if (d2 >= RANGE * RANGE) return 0f;
        double d = Math.sqrt(d2);
        // At d = 56 this gives (64 - 56) / 16 = 0.5. At d = 40 it gives 1.5, which is clamped to
        // 1.
        return (float) Math.max(0.0, Math.min(1.0, (RANGE - d) / FADE));
    }

    static void draw(FxContext ctx, TravelLogSyncPacket.OfficialMarker m, boolean stamped, float v) {
        Matrix4f mat = ctx.matrix;
        Vec3 cam = ctx.cam;
        float time = ctx.time;
        Vec3 base = new Vec3(m.x(), m.y(), m.z());

        // Visited markers draw at 28% intensity, and i multiplies every alpha below.
        float i = (stamped ? 0.28f : 1f) * v;

        // JET LUMINEUX vertical : ruban qui s'évapore en hauteur + onde ascendante.
        double jet = stamped ? 18.0 : 28.0;
        double coreHalf = stamped ? 0.07 : 0.14;
        double haloHalf = stamped ? 0.35 : 0.75;
        int segs = ctx.quality >= 2 ? 8 : 5;
        for (int s = 0; s < segs; s++) {
            double y0 = jet * s / segs;
            double y1 = jet * (s + 1) / segs;
            // The falloff runs from 1 at the base to 0 at the top. With 5 segments, the last
            // segment goes from 0.2^0.8 ≈ 0.28 down to 0.
            float f0 = (float) Math.pow(1.0 - s / (double) segs, 0.8);
            float f1 = (float) Math.pow(1.0 - (s + 1) / (double) segs, 0.8);
            // The pulse stays between 0.5 and 1. Its phase drops by 0.8 per segment, so each crest
            // climbs the jet as time grows.
            float pulse0 = 0.75f + 0.25f * (float) Math.sin(time * 0.12 - s * 0.8);
            float pulse1 = 0.75f + 0.25f * (float) Math.sin(time * 0.12 - (s + 1) * 0.8);
            Vec3 a = base.add(0, y0, 0);
            Vec3 b = base.add(0, y1, 0);
            // Adjacent segments share their endpoint alphas, so the narrow core and the wider halo
            // both run as one unbroken column.
            FxGeom.ribbon(ctx.additive, mat, cam, a, b, coreHalf,
                    GOLD_LIGHT, 0.9f * f0 * pulse0 * i, 0.9f * f1 * pulse1 * i);
            FxGeom.ribbon(ctx.additive, mat, cam, a, b, haloHalf,
                    GOLD, 0.28f * f0 * i, 0.28f * f1 * i);
        }

        if (stamped) return; // déjà visité : seul le jet atténué reste.

        // NOYAU lumineux au niveau de la borne (billboard doux).
        FxGeom.billboard(ctx.additive, mat, ctx.camLeft, ctx.camUp,
                base.add(0, 0.5, 0), 0.9, time * 0.02f, GOLD_LIGHT, 0.55f * i);

        // LUCIOLE dorée tournoyante : l'appel à y aller.
        double a = time * 0.03;
        // The firefly circles at radius 0.9 and bobs between 2.7 and 3.3 blocks above the base.
        double fy = 3.0 + Math.sin(time * 0.05) * 0.3;
        FxGeom.billboard(ctx.additive, mat, ctx.camLeft, ctx.camUp,
                base.add(Math.cos(a) * 0.9, fy, Math.sin(a) * 0.9),
                0.22, 0f, GOLD_LIGHT, 0.8f * i);

        // ANNEAU DE SOL : durable + écho qui se dissipe.
        int ringSegs = ctx.quality >= 2 ? 40 : 24;
        Vec3 ring = base.add(0, 0.08, 0);
        FxGeom.ringFlat(ctx.additive, mat, ring, 1.6, 0.12, GOLD, 0.55f * i, ringSegs);
        // The echo repeats every 50 time units. Its radius shrinks from 1.6 to 0.32 as it fades to
        // zero.
        float echo = (time * 0.02f) % 1.0f;
        FxGeom.ringFlat(ctx.additive, mat, base.add(0, 0.11, 0),
                1.6 * (1 - 0.8 * echo), 0.08, GOLD_LIGHT, (1 - echo) * 0.5f * i, ringSegs);

        // FLÈCHES DOUCES le long de la direction de vue : se poser pile pour cadrer.
        double yaw = Math.toRadians(m.yaw());
        // This is the horizontal view direction: yaw 0 gives (0, +1), pointing along +z. (rx, rz)
        // is perpendicular to it.
        double fx = -Math.sin(yaw), fz = Math.cos(yaw);
        double rx = -fz, rz = fx;
        float phase = (float) (time * 0.03 % 1.0);
        for (int k = 0; k < 2; k++) {
            // The arrows drift outward by 0.9 each cycle, with the first going from 2.0 to 2.9,
            // and they fade by up to half as the phase nears 1.
            double d = 2.0 + k * 0.9 + phase * 0.9;
            float ai = (k == 0 ? 0.75f : 0.45f) * i * (1 - phase * 0.5f);
            // Both wings sit 0.6 to each side and meet at a tip 0.6 farther out, so each chevron
            // points away from the marker.
            Vec3 tip = base.add(fx * (d + 0.6), 0.05, fz * (d + 0.6));
            Vec3 wl = base.add(fx * d + rx * 0.6, 0.05, fz * d + rz * 0.6);
            Vec3 wr = base.add(fx * d - rx * 0.6, 0.05, fz * d - rz * 0.6);
            flatStroke(ctx, mat, wl, tip, 0.09, ai);
            flatStroke(ctx, mat, wr, tip, 0.09, ai);
        }

        // Holo-titre visible de près (fondu = v).
        if (i > 0.2f) {
            // For unvisited markers i equals v, so the title appears within 64 - 0.2 × 16 = 60.8
            // blocks.
            EventZoneClient.holoScaled(ctx, base.add(0, 3.6 + Math.sin(time * 0.05) * 0.12, 0),
                    "§6? Panorama officiel", "monte ici et regarde la vue", GOLD, 1.2f);
        }
    }

    /** Trait PLAT au sol : un quad horizontal de demi-largeur half entre a et b. */
    private static void flatStroke(FxContext ctx, Matrix4f m, Vec3 a, Vec3 b, double half, float alpha) {
        double dx = b.x - a.x, dz = b.z - a.z;
        double len = Math.sqrt(dx * dx + dz * dz);
        // This guard prevents a division by zero when a and b coincide horizontally.
        if (len < 1.0E-4) return;
        // (px, pz) is the horizontal perpendicular to a→b, scaled to half, which gives the quad
        // its width.
        double px = -dz / len * half;
        double pz = dx / len * half;
        FxGeom.quad(ctx.additive, m, a.add(px, 0, pz), b.add(px, 0, pz), b.add(-px, 0, -pz), a.add(-px, 0, -pz), GOLD_LIGHT, alpha);
    }
}
