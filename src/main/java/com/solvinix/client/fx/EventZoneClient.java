package com.solvinix.client.fx;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.solvinix.client.ritual.FairClient;
import com.solvinix.config.RanksClientConfig;
import com.solvinix.network.EventZonePacket;
import com.solvinix.network.MonumentsSyncPacket;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.core.Holder;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/**
 * Client mirror of the server's event zones and monuments: renders holographic
 * zone markers (domes, pillars, race gates), monuments and the hub's aurora,
 * and plays the zones' ambient sounds. Entirely cosmetic.
 */
public final class EventZoneClient {
    private EventZoneClient() {}

    /**
     * radius <= 0 marks a global zone. It ignores the dimension, has no ground marker, and draws
     * the aurora only when its kind is "global".
     */
    private record Zone(UUID id, String kind, String dim, double x, double y, double z, double radius, int color, String title) {}

    private static final Map<UUID, Zone> ZONES = new LinkedHashMap<>();
    private static List<MonumentsSyncPacket.MonumentView> MONUMENTS = List.of();
    private static List<MonumentsSyncPacket.HonorView> HONORS = List.of();
    private static long tick;

    // Draw distances in blocks. Nothing beyond them costs a single vertex.
    private static final double MONUMENT_RANGE = 64;
    private static final double VILLAGE_PLAQUE_RANGE = 16;

    public static void apply(EventZonePacket msg) {
        // Kinds claimed by RallyBeacons or FairClient never enter ZONES, and neither do their
        // removals.
        if (RallyBeacons.handles(msg.kind())) { RallyBeacons.apply(msg); return; }
        if (FairClient.handles(msg.kind())) { FairClient.apply(msg); return; }
        // op 1 = remove
        if (msg.op() == 1) { ZONES.remove(msg.id()); RaceTrack.remove(msg.id()); return; }
        // Re-putting an existing id replaces the zone but keeps its original position in the map's
        // order.
        ZONES.put(msg.id(), new Zone(msg.id(), msg.kind(), msg.dim(), msg.x(), msg.y(), msg.z(),
                msg.radius(), msg.color() & 0xFFFFFF, msg.title()));
    }

    /** Chronicle update: every monument still standing + the living honours. */
    public static void setMonuments(List<MonumentsSyncPacket.MonumentView> monuments, List<MonumentsSyncPacket.HonorView> honors) {
        // Copied, so later changes to the caller's list do not reach the renderer. Null becomes an
        // empty list.
        MONUMENTS = monuments == null ? List.of() : new ArrayList<>(monuments);
        HONORS = honors == null ? List.of() : new ArrayList<>(honors);
    }

    /**
     * True when (x,z) sits inside, or within 4 blocks of, a non-global zone of
     * this dimension.
     */
    public static boolean insideZone(String dim, double x, double z) {
        for (Zone zn : ZONES.values()) {
            if (zn.radius <= 0 || !zn.dim.equals(dim)) continue;
            double dx = x - zn.x, dz = z - zn.z;
            // The 4-block margin is compared squared to avoid a square root. Global zones are
            // skipped above and never count.
            if (dx * dx + dz * dz <= (zn.radius + 4) * (zn.radius + 4)) return true;
        }
        return false;
    }

    public static List<MonumentsSyncPacket.HonorView> honors() { return HONORS; }
    public static List<MonumentsSyncPacket.MonumentView> monuments() { return MONUMENTS; }

    public static void clear() { RallyBeacons.clear(); RaceTrack.clear(); ZONES.clear(); MONUMENTS = List.of(); HONORS = List.of(); }

    /** Proximity ambience: nearby zones play a sound layer of the event. */
    public static void tick() {
        tick++;
        Minecraft mc = Minecraft.getInstance();
        // tick advances even when nothing plays, so the chime cadence keeps running across
        // dimension changes and empty periods.
        if (mc.level == null || mc.player == null || ZONES.isEmpty()) return;
        String dim = mc.level.dimension().location().toString();
        Vec3 me = mc.player.position();
        // Master switch: a player who turned the ceremony sounds off is
        // respected by every zone layer.
        if (!RanksClientConfig.sounds()) return;
        for (Zone z : ZONES.values()) {
            boolean global = z.radius <= 0;
            if (!global && !z.dim.equals(dim)) continue;
            float vol;
            if (global) {
                vol = 0.35f;
            } else {
                double dx = me.x - z.x, dz = me.z - z.z, dist = Math.sqrt(dx * dx + dz * dz);
                double reach = z.radius * 4;
                if (dist > reach) continue;
                // Volume falls linearly from 0.70 at the centre to 0.10 at reach. For radius 10,
                // reach is 40, and at 20 blocks the volume is 0.6 × 0.5 + 0.1 = 0.40.
                vol = (float) (0.60 * (1 - dist / reach)) + 0.10f;
            }
            ambience(z.kind, vol, me);
        }
    }

    /** Ambient sound cue for a zone kind: occasional chimes for the hub and rallies. */
    private static void ambience(String kind, float vol, Vec3 at) {
        switch (kind) {
            case "global" -> {
                // The hub chimes on every 35th tick with a 70% chance, at a random pitch between
                // 1.2 and 1.8.
                if (tick % 35 == 0 && Math.random() < 0.7)
                    play(at, SoundEvents.AMETHYST_BLOCK_CHIME, vol * 0.5f, 1.2f + (float) Math.random() * 0.6f);
            }
            case "rally" -> { if (tick % 100 == 0) play(at, SoundEvents.NOTE_BLOCK_CHIME, vol * 0.5f, 1.3f); }
            default -> { }
        }
    }

    private static void play(Vec3 at, SoundEvent s, float vol, float pitch) {
        Minecraft mc = Minecraft.getInstance();
        float v = vol * RanksClientConfig.soundVolume();
        // Volumes at or below 0.01 after the config scale are skipped, so a zero config volume
        // plays nothing.
        if (mc.level != null && v > 0.01f)
            mc.level.playLocalSound(at.x, at.y, at.z, s, SoundSource.AMBIENT, v, pitch, false);
    }

    private static void play(Vec3 at, Holder<SoundEvent> s, float vol, float pitch) {
        // Lets callers pass registry holders from SoundEvents directly.
        play(at, s.value(), vol, pitch);
    }

    public static void render(PoseStack pose, Camera camera, float partial) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return;
        String dim = mc.level.dimension().location().toString();
        if (ZONES.isEmpty() && MONUMENTS.isEmpty() && !RallyBeacons.any(dim) && !RaceTrack.any(dim)) return;
        Vec3 cam = camera.getPosition();
        // Monument expiry is compared against wall-clock milliseconds.
        long now = System.currentTimeMillis();

        // Early-out: anything in the dimension islands inside a draw distance?
        // Otherwise a walk through the wilds pays zero FX cost.
        boolean any = false;
        for (Zone z : ZONES.values())
            if (z.radius <= 0 || (z.dim.equals(dim) && horiz2(cam, z.x, z.z) <= sq(z.radius + 220))) { any = true; break; }
        if (!any)
            for (MonumentsSyncPacket.MonumentView m : MONUMENTS)
                if (m.expiry() > now && m.dim().equals(dim) && cam.distanceToSqr(m.x(), m.y(), m.z()) <= sq(MONUMENT_RANGE)) { any = true; break; }
        if (!any) any = RallyBeacons.any(dim) || RaceTrack.any(dim);
        if (!any) return;

        FxContext ctx = ClientFx.beginFrame(pose, camera, partial);
        try {
            float t = ctx.time;
            for (Zone z : ZONES.values()) {
                if (z.radius <= 0) {
                    if (z.kind.equals("global")) aurora(ctx, cam, t);
                    continue;
                }
                if (!z.dim.equals(dim)) continue;
                double d2 = horiz2(cam, z.x, z.z);
                if (d2 > sq(z.radius + 220)) continue; // render distance: the map is huge
                zone(ctx, z, cam, t, Math.sqrt(d2));
            }
            for (MonumentsSyncPacket.MonumentView m : MONUMENTS)
                if (m.expiry() > now && m.dim().equals(dim) && cam.distanceToSqr(m.x(), m.y(), m.z()) <= sq(MONUMENT_RANGE))
                    monument(ctx, m, t);
            RallyBeacons.render(ctx, dim, cam, t);
            RaceTrack.render(ctx, dim, cam, t);
        } finally { pose.popPose(); ClientFx.endFrame(ctx); }
    }

    private static double horiz2(Vec3 cam, double x, double z) {
        double dx = cam.x - x, dz = cam.z - z;
        return dx * dx + dz * dz;
    }

    private static double sq(double v) { return v * v; }

    private static void zone(FxContext ctx, Zone z, Vec3 cam, float t, double dist) {
        Matrix4f m = ctx.matrix;
        int q = ctx.quality;
        int col = z.color, light = FxGeom.lighten(col, 0.55f);
        Vec3 c = new Vec3(z.x, z.y + 0.08, z.z);
        double r = z.radius;
        int segs = q >= 2 ? 48 : q == 1 ? 32 : 20;

        // Ground ring, one collapsing pulse ring and four rotating pillars,
        // on every quality level.
        FxGeom.ringFlat(ctx.additive, m, c, r, 0.18, col, 0.55f, segs);
        float pulse = (t * 0.012f) % 1f;
        // Every 1/0.012 ≈ 83 time units the ring grows from 15% to 100% of the radius while its
        // alpha fades from 0.5 to 0.
        FxGeom.ringFlat(ctx.additive, m, c.add(0, 0.03, 0), r * (0.15 + 0.85 * pulse), 0.10, light, (1 - pulse) * 0.5f, segs);
        int pillars = 4;
        for (int i = 0; i < pillars; i++) {
            // Four pillars 90° apart on the ring that rotate slowly with time.
            double a = i * Math.PI / 2 + t * 0.004;
            Vec3 base = new Vec3(c.x + Math.cos(a) * r, c.y - 0.08, c.z + Math.sin(a) * r);
            Vec3 top = base.add(0, 38, 0); // stays readable from the sky
            FxGeom.ribbonCross(ctx.additive, m, base, top, 0.14, light, 0.85f, 0f);
            FxGeom.ribbonCross(ctx.additive, m, base, top, 0.55, col, 0.35f, 0f);
        }

        switch (z.kind) {
            case "race" -> gate(ctx, z, t);
            default -> {
                dome(ctx, z, cam, t, dist);
                Vec3 top = c.add(0, 60, 0);
                FxGeom.ribbonCross(ctx.additive, m, c, top, 0.25, light, 0.9f, 0f);
                FxGeom.ribbonCross(ctx.additive, m, c, top, 0.9, col, 0.3f, 0f);
            }
        }
    }

    /** Finish-line arch. */
    private static void gate(FxContext ctx, Zone z, float t) {
        gateAt(ctx, new Vec3(z.x, z.y, z.z), z.color, "§a§l🏁 " + z.title, 1.0, 1f, true, t);
    }

    /**
     * A luminous ring planted in the ground, facing the camera: faceted band with
     * a travelling highlight, a translucent fill, orbiting sparks, an optional
     * light column and an optional label.
     */
    static void gateAt(FxContext ctx, Vec3 foot, int color, String label, double scale, float alpha, boolean column, float t) {
        Matrix4f m = ctx.matrix;
        int light = FxGeom.lighten(color, 0.6f);
        // The segment count drops with quality, and small gates use fewer even at top quality.
        int segs = ctx.quality >= 2 ? (scale >= 0.8 ? 48 : 32) : 24;
        double R = 4.0 * scale; // ring radius, lifted so you clear it
        // The centre sits R + scale above the foot, so the bottom of the band clears the ground by
        // one scaled block. At scale 1 the centre is 5 blocks up and the bottom is 1 block up.
        Vec3 center = foot.add(0, R + 1.0 * scale, 0);
        // Ring orientation: in the plane perpendicular to the flat path toward the camera.
        double dx = ctx.cam.x - foot.x, dz = ctx.cam.z - foot.z;
        // Clamped so a camera straight above the foot does not divide by zero.
        double len = Math.max(0.001, Math.sqrt(dx * dx + dz * dz));
        // Horizontal unit vector perpendicular to the camera direction. The ring is built from it
        // and world up, so it always faces the camera.
        Vec3 right = new Vec3(-dz / len, 0, dx / len);
        float breathe = (0.80f + 0.20f * (float) Math.sin(t * 0.08)) * alpha;
        double thick = Math.max(0.10, 0.22 * scale);
        // Moving highlight blending the band toward white over a short arc.
        double spin = (t * 0.05) % (Math.PI * 2);
        for (int i = 0; i < segs; i++) {
            double a0 = Math.PI * 2 * i / segs, a1 = Math.PI * 2 * (i + 1) / segs;
            Vec3 p0i = center.add(right.scale(Math.cos(a0) * (R - thick))).add(0, Math.sin(a0) * (R - thick), 0);
            Vec3 p0o = center.add(right.scale(Math.cos(a0) * (R + thick))).add(0, Math.sin(a0) * (R + thick), 0);
            Vec3 p1o = center.add(right.scale(Math.cos(a1) * (R + thick))).add(0, Math.sin(a1) * (R + thick), 0);
            Vec3 p1i = center.add(right.scale(Math.cos(a1) * (R - thick))).add(0, Math.sin(a1) * (R - thick), 0);
            // Java's % keeps the sign of the dividend, so adding 2π and taking % again folds the
            // angle into [0, 2π). d is how far this segment sits ahead of the spinning highlight.
            double d = Math.abs((((a0 - spin) % (Math.PI * 2)) + Math.PI * 2) % (Math.PI * 2));
            // The highlight covers the 1.2 radians ahead of spin and fades linearly: d = 0 gives
            // full white blend, d = 0.6 gives half, and d >= 1.2 leaves the plain colour.
            float hi = d < 1.2 ? (float) (1 - d / 1.2) : 0f;
            FxGeom.quad(ctx.additive, m, p0i, p0o, p1o, p1i,
                    FxGeom.mix(color, 0xFFFFFF, hi * 0.8f), (0.45f + 0.55f * hi) * breathe);
        }
        // Translucent fill of the ring.
        int fillSegs = ctx.quality >= 2 ? 24 : 12;
        for (int i = 0; i < fillSegs; i++) {
            double a0 = Math.PI * 2 * i / fillSegs, a1 = Math.PI * 2 * (i + 1) / fillSegs;
            Vec3 p0 = center.add(right.scale(Math.cos(a0) * R)).add(0, Math.sin(a0) * R, 0);
            Vec3 p1 = center.add(right.scale(Math.cos(a1) * R)).add(0, Math.sin(a1) * R, 0);
            // Repeating the centre makes each quad a triangle, so the fill is a fan around the
            // centre.
            FxGeom.quad(ctx.translucent, m, center, center, p1, p0, color, 0.14f * breathe, 0.02f);
        }
        // Orbital sparks rotating around the ring.
        int sparks = ctx.quality >= 2 ? (scale >= 0.8 ? 10 : 6) : 4;
        for (int i = 0; i < sparks; i++) {
            double a = t * 0.06 + i * ((Math.PI * 2) / sparks);
            Vec3 p = center.add(right.scale(Math.cos(a) * (R + 0.6 * scale))).add(0, Math.sin(a) * (R + 0.6 * scale), 0);
            FxGeom.billboard(ctx.additive, m, ctx.camLeft, ctx.camUp, p, 0.16 * Math.max(0.6, scale),
                    (float) a, light, 0.9f * alpha);
        }
        // Vertical light column rising from the foot of the gate.
        if (column) {
            Vec3 ground = foot.add(0, 0.05, 0);
            FxGeom.ribbonCross(ctx.additive, m, ground, ground.add(0, 40, 0), 0.18, light, 0.7f * breathe, 0f);
        }
        if (label != null)
            holoScaled(ctx, center.add(0, R + 1.2 + Math.sin(t * 0.05) * 0.15, 0),
                    label, null, color, (float) (1.8 * Math.max(0.65, scale)));
    }

    /** Translucent dome over the zone: lat-lon mesh plus meridian ribbons. */
    private static void dome(FxContext ctx, Zone z, Vec3 cam, float t, double dist) {
        int q = ctx.quality;
        int latN = q >= 2 ? 6 : 4, lonN = q >= 2 ? 40 : q == 1 ? 28 : 16;
        double R = z.radius;
        float breathe = 0.85f + 0.15f * (float) Math.sin(t * 0.05);
        // Measured horizontally, so standing under the dome at any height halves its alpha.
        float inside = dist < R ? 0.5f : 1f; // gentler under the dome
        int color = z.color;
        Matrix4f m = ctx.matrix;
        for (int i = 0; i < latN; i++) {
            double th0 = Math.PI / 2 * i / latN, th1 = Math.PI / 2 * (i + 1) / latN; // quarter sphere: no bottom cap
            // Alpha runs from 0.16 at the rim to 0.03 at the top. With six bands, the first band
            // fades from 0.16 to about 0.138.
            float a0 = (0.16f - 0.13f * i / latN) * breathe * inside;   // lighter toward the dome zenith
            float a1 = (0.16f - 0.13f * (i + 1) / latN) * breathe * inside;
            double y0 = z.y + Math.sin(th0) * R, y1 = z.y + Math.sin(th1) * R;
            double r0 = Math.cos(th0) * R, r1 = Math.cos(th1) * R;
            for (int j = 0; j < lonN; j++) {
                double p0 = Math.PI * 2 * j / lonN, p1 = Math.PI * 2 * (j + 1) / lonN;
                double c0 = Math.cos(p0), s0 = Math.sin(p0), c1 = Math.cos(p1), s1 = Math.sin(p1);
                Vec3 a = new Vec3(z.x + c0 * r0, y0, z.z + s0 * r0), b = new Vec3(z.x + c1 * r0, y0, z.z + s1 * r0);
                Vec3 c = new Vec3(z.x + c1 * r1, y1, z.z + s1 * r1), d = new Vec3(z.x + c0 * r1, y1, z.z + s0 * r1);
                FxGeom.quad(ctx.translucent, m, a, b, c, d, color, a0, a1);
            }
        }
        // thin meridians braced over the dome
        int lines = q >= 2 ? 8 : 4;
        for (int k = 0; k < lines; k++) {
            double ph = Math.PI * 2 * k / lines + t * 0.003;
            Vec3 prev = null;
            for (int i = 0; i <= 8; i++) {
                double th = Math.PI / 2 * i / 8; // quarter sphere: no base line
                Vec3 p = new Vec3(z.x + Math.cos(ph) * Math.cos(th) * R, z.y + Math.sin(th) * R, z.z + Math.sin(ph) * Math.cos(th) * R);
                // Alpha fades along the meridian over nine steps and reaches about 0.04 at the
                // top, never zero.
                if (prev != null) FxGeom.ribbon(ctx.additive, m, ctx.cam, prev, p, 0.05, FxGeom.lighten(color, 0.4f), 0.35f * (1 - (float) i / 9), 0.35f * (1 - (float) (i + 1) / 9));
                prev = p;
            }
        }
    }

    /** Aurora over the hub: twinkling stars around the camera and drifting light bands. */
    private static void aurora(FxContext ctx, Vec3 cam, float t) {
        int n = ctx.quality >= 2 ? 48 : ctx.quality == 1 ? 28 : 14;
        VertexConsumer star = ctx.star();
        for (int i = 0; i < n; i++) {
            // A fixed hash of the index gives every star the same slot each frame. The low 12 bits
            // set the angle and the next 8 bits set the distance, which runs from 14 to 48 blocks.
            long h = hash(i * 9151L);
            double a = ((h & 0xFFF) / 4096.0) * Math.PI * 2 + t * 0.0015;
            double d = 14 + (((h >> 12) & 0xFF) / 255.0) * 34;
            // Stars sit 16 to 36.8 blocks above the camera in nine tiers and bob by up to 1.4
            // blocks.
            double y = cam.y + 16 + (i % 9) * 2.6 + Math.sin(t * 0.02 + i) * 1.4;
            Vec3 p = new Vec3(cam.x + Math.cos(a) * d, y, cam.z + Math.sin(a) * d);
            float tw = (float) Math.sin(t * 0.12 + i * 1.7);
            // tw² lies in [0, 1], so alpha twinkles between 0.25 and 0.80.
            float alpha = 0.25f + 0.55f * tw * tw;
            FxGeom.billboardTex(star, ctx.matrix, ctx.camLeft, ctx.camUp, p,
                    0.18 + (i % 4) * 0.06, (float) (t * 0.02 + i), (i % 5 == 0) ? 0xFFFFFF : 0xFFD24A, alpha, 0f, 1f);
        }
        // horizontal bands of light anchored to a 40-block grid along x, never on the player.
        double bx = Math.floor(cam.x / 40.0) * 40.0;
        for (int k = 0; k < 3; k++) {
            double bz = cam.z + (k - 1) * 26;
            double y = cam.y + 42 + k * 4;
            Vec3 prevA = null, prevB = null;
            for (int i = 0; i <= 14; i++) {
                double x = bx - 80 + i * 12;
                // The wave phase uses absolute x, so the band shape stays in place when bx jumps
                // to the next grid cell.
                double wave = Math.sin(x * 0.05 + t * 0.012 + k) * 4;
                double zz = bz + Math.sin(x * 0.03 - t * 0.008 + k * 2) * 6;
                Vec3 a = new Vec3(x, y + wave, zz - 3.5), b = new Vec3(x, y + wave + 0.4, zz + 3.5);
                if (prevA != null) {
                    float al = 0.07f + 0.04f * (float) Math.sin(t * 0.03 + i + k);
                    FxGeom.quad(ctx.translucent, ctx.matrix, prevA, prevB, b, a, k == 1 ? 0x7CFFB0 : 0xFFD24A, al);
                }
                prevA = a; prevB = b;
            }
        }
    }

    /**
     * A monument mirrored from the server: luminous column + orbiting rings +
     * holographic title floating above the ground.
     */
    private static void monument(FxContext ctx, MonumentsSyncPacket.MonumentView mv, float t) {
        Matrix4f m = ctx.matrix;
        int color = mv.color() & 0xFFFFFF;
        int light = FxGeom.lighten(color, 0.6f);
        // Village monuments (no expiry) only show a plaque hologram, and only
        // within the plaque range.
        if (mv.expiry() == Long.MAX_VALUE) {
            Vec3 cam = Minecraft.getInstance().gameRenderer.getMainCamera().getPosition();
            double dx = mv.x() - cam.x, dy = (mv.y() + 0.05) - cam.y, dz = mv.z() - cam.z;
            if (dx * dx + dy * dy + dz * dz > 16 * 16) return;
            holoScaled(ctx, new Vec3(mv.x(), mv.y() + 2.25, mv.z()),
                    bold(mv.title()), mv.sub(), color, 1.2f);
            return;
        }
        Vec3 base = new Vec3(mv.x(), mv.y() + 0.05, mv.z());
        float pulse = 0.75f + 0.25f * (float) Math.sin(t * 0.06);

        // Cross-ribbon column visible from far away.
        Vec3 top = base.add(0, 24, 0);
        FxGeom.ribbonCross(ctx.additive, m, base, top, 0.12, light, 0.7f * pulse, 0f);
        FxGeom.ribbonCross(ctx.additive, m, base, top, 0.45, color, 0.25f * pulse, 0f);

        // Soft core of light at the foot.
        FxGeom.discFlat(ctx.additive, m, base, 1.8, color, 0.45f, 0f, 24);

        // Two orbiting rings that climb the column.
        double h1 = 1.0 + Math.sin(t * 0.04) * 0.5;
        double h2 = 1.8 + Math.sin(t * 0.04 + 2.1) * 0.5;
        FxGeom.ringFlat(ctx.additive, m, base.add(0, h1, 0), 1.1, 0.07, light, 0.8f * 1f, 28);
        FxGeom.ringFlat(ctx.additive, m, base.add(0, h2, 0), 0.8, 0.06, color, 0.7f * 1f, 28);

        holo(ctx, base.add(0, 3.2 + Math.sin(t * 0.05) * 0.1, 0), "§l🏆 " + mv.title(), mv.sub(), color);
    }

    /** Finish line, reusing the gate artwork for races. */
    static void finishGate(FxContext ctx, Vec3 at, int color, float t) {
        // gate reads only position, colour and title, so the null id and zero radius are never
        // used. The label becomes "§a§l🏁 Arrivee".
        gate(ctx, new Zone(null, "race", "", at.x, at.y, at.z, 0, color, "Arrivee"), t);
    }

    /** Draws 3D upright holographic text that always faces the camera. */
    private static void holo(FxContext ctx, Vec3 pos, String text, String sub, int color) {
        holoScaled(ctx, pos, text, sub, color, 1.8f);
    }

    /** Holographic text at the given scale, with an optional smaller (possibly multi-line) subtitle. */
    static void holoScaled(FxContext ctx, Vec3 pos, String text, String sub, int color, float scale) {
        // Marks that text was queued into ctx.buffers during this frame.
        ctx.textUsed = true;
        ctx.pose.pushPose();
        ctx.pose.translate(pos.x, pos.y, pos.z);
        ctx.pose.mulPose(Minecraft.getInstance().getEntityRenderDispatcher().cameraOrientation());
        float s = 0.025f * scale;
        // Font y grows downward, so the y scale is negated. At the default 1.8 one font pixel is
        // 0.045 blocks.
        ctx.pose.scale(s, -s, s);
        Matrix4f mm = ctx.pose.last().pose();
        int alpha = 0xFF << 24;
        float w = ctx.font.width(text);
        ctx.font.drawInBatch(text, -w / 2f, -12f, (color & 0xFFFFFF) | alpha, false, mm, ctx.buffers,
                Font.DisplayMode.SEE_THROUGH, 0, LightTexture.FULL_BRIGHT);
        if (sub != null && !sub.isEmpty()) {
            // The subtitle is 60% of the heading size, and each line is 10 font units below the
            // previous one.
            ctx.pose.scale(0.6f, 0.6f, 0.6f);
            Matrix4f sm = ctx.pose.last().pose();
            if (sub.indexOf('\n') < 0) {
                ctx.font.drawInBatch(sub, -ctx.font.width(sub) / 2f, 4f, 0xFFFFFF | alpha, false, sm, ctx.buffers,
                        Font.DisplayMode.SEE_THROUGH, 0, LightTexture.FULL_BRIGHT);
            } else {
                String[] lines = subLines(sub);
                for (int i = 0; i < lines.length; i++)
                    ctx.font.drawInBatch(lines[i], -ctx.font.width(lines[i]) / 2f, 4 + i * 10, 0xFFFFFF | alpha, false,
                            sm, ctx.buffers, Font.DisplayMode.SEE_THROUGH, 0, LightTexture.FULL_BRIGHT);
            }
        }
        ctx.pose.popPose();
    }

    // Monument headings and lines are static for the monument's lifetime: cache the
    // immutable results instead of reallocating a string + split every frame.
    // Bounded so it can never grow unchecked.
    private static final Map<String, String> BOLD = new HashMap<>();
    private static String bold(String title) {
        String b = BOLD.get(title);
        // Once the cache holds more than 64 titles it is wiped whole, so it never holds more than
        // 65.
        if (b == null) { if (BOLD.size() > 64) BOLD.clear(); BOLD.put(title, b = "§l" + title); }
        return b;
    }
    private static final Map<String, String[]> SUB_LINES = new HashMap<>();
    private static String[] subLines(String sub) {
        String[] l = SUB_LINES.get(sub);
        // The split limit caps a subtitle at 8 lines. Any further text stays in the eighth line,
        // newlines included.
        if (l == null) { if (SUB_LINES.size() > 64) SUB_LINES.clear(); SUB_LINES.put(sub, l = sub.split("\n", 8)); }
        return l;
    }

    private static long hash(long v) {
        v ^= v >>> 33; v *= 0xff51afd7ed558ccdL; v ^= v >>> 33; v *= 0xc4ceb9fe1a85ec53L; v ^= v >>> 33;
        // Clearing the sign bit keeps the result non-negative, so the >> shifts that use it never
        // bring in sign bits.
        return v & Long.MAX_VALUE;
    }
}
