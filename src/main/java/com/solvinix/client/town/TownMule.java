package com.solvinix.client.town;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.solvinix.network.town.GuestInfo;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Client-side pack mule drawn behind every courier whose guest flags carry the pack bit.
 *
 * <p>While the courier walks, the mule trails {@link #BEHIND} blocks behind her along her
 * walked path; while she stands, it holds its ground and only re-places itself when it drifts
 * out of a band around that distance. It steps with leg swing and bob, turns lazily and lowers
 * its head to graze after standing still for a while. Its saddlebags take the owner's banner
 * colours.</p>
 */
final class TownMule {

    private TownMule() { }

    /** Distance in blocks the mule keeps behind its courier. */
    static final double BEHIND = 2.4;
    /** Most mules tracked at once. */
    static final int MAX = 16;
    /** Ground covered by one full leg cycle. */
    private static final double STRIDE = 1.4;
    /** Largest step per tick when easing toward the target spot. */
    private static final double CATCH_UP = 0.35;

    /** One mule slot, bound to a courier figure while in use. */
    private static final class Mule {
        TownClient.Fig owner;
        boolean placed;
        boolean replacing;
        double x, y, z, xo, yo, zo;
        float yaw, yawO, alpha, alphaO;
        double legPhase, legPhaseO;
        float legAmp, legAmpO;
        float graze, grazeO;
        int still;
        int packA, packB;
        long seen;
    }

    private static final Mule[] MULES = new Mule[MAX];
    private static final double[] P = new double[3];
    private static final double[] Q = new double[3];
    private static final BlockPos.MutableBlockPos MP = new BlockPos.MutableBlockPos();
    private static long stamp;
    private static int count;

    static {
        for (int i = 0; i < MAX; i++) MULES[i] = new Mule();
    }

    /** Binds a mule to every pack-flagged courier of every bourg and moves it; mules whose
     *  courier was not seen this tick are released. */
    static void tick(Level level) {
        // The stamp advances on every tick, even without a level, so any mule not stamped during
        // this pass is released by the sweep below.
        stamp++;
        if (level == null || !TownClient.any()) {
            if (count > 0) clear();
            return;
        }
        for (TownClient.Bourg b : TownClient.bourgs()) {
            for (int i = 0; i < b.guests.length; i++) {
                GuestInfo g = b.guests[i];
                // Only guests whose lowest flag bit is set get a mule.
                if (g == null || (g.flags() & 1) == 0) continue;
                // A guest's courier figure is looked up as 100 plus its guest index. If no figure
                // exists, no mule is stamped and any mule it had is released.
                TownClient.Fig f = b.find(100 + i);
                if (f == null) continue;
                Mule m = bind(f);
                // When all MAX slots are taken, this courier simply goes without a mule.
                if (m == null) continue;
                m.seen = stamp;
                m.packA = TownSkins.bannerRgb(g.homeBg());
                m.packB = TownSkins.bannerRgb(g.homeFg());
                move(level, m, f);
            }
        }
        for (int i = 0; i < MAX; i++) {
            Mule m = MULES[i];
            if (m.owner != null && m.seen != stamp) release(m);
        }
    }

    private static Mule bind(TownClient.Fig f) {
        Mule free = null;
        // An existing binding always wins. Otherwise the first free slot is taken.
        for (Mule m : MULES) {
            if (m.owner == f) return m;
            if (m.owner == null && free == null) free = m;
        }
        if (free == null) return null;
        free.owner = f;
        free.placed = false; // the next movement step places it
        free.replacing = false;
        count++;
        return free;
    }

    private static void release(Mule m) {
        m.owner = null;
        m.placed = false;
        // Clamped so an extra release can never drive the count negative.
        count = Math.max(0, count - 1);
    }

    private static void move(Level level, Mule m, TownClient.Fig f) {
        // Last tick's state is saved before anything changes, so render can interpolate between
        // the two ticks.
        m.xo = m.x; m.yo = m.y; m.zo = m.z;
        m.yawO = m.yaw; m.alphaO = m.alpha;
        m.legPhaseO = m.legPhase;
        m.legAmpO = m.legAmp;
        m.grazeO = m.graze;
        // An unplaced courier hides her mule at once. The mule keeps its placed state and spot.
        if (!f.placed) {
            m.alpha = 0f;
            m.replacing = false;
            return;
        }
        // While she walks, follow her path in arc length; otherwise hold ground and only
        // re-place when drifting out of the band around BEHIND.
        double tx, tz;
        double hint = f.hintY, heading = Double.NaN;
        boolean walking = f.walking && f.path != null && !Double.isNaN(f.lastDist);
        if (walking) {
            m.replacing = false;
            // Arc length along a curved path exceeds the straight-line gap, so this starting guess
            // is refined below.
            double d = f.lastDist - BEHIND;
            // Back up along the path until the straight-line distance from the courier's
            // rendered position reaches the standoff.
            for (int it = 0; it < 8; it++) {
                trail(f.path, d, P);
                double chord = Math.hypot(P[0] - f.px, P[2] - f.pz);
                if (chord >= BEHIND - 0.05) break;
                // Each try backs up by the shortfall, and by at least 0.1. For example, a chord of
                // 1.9 moves d back by 0.5. The loop gives up after 8 tries.
                d -= Math.max(0.1, BEHIND - chord);
            }
            // A point 0.30 further along gives the path heading. If the two points nearly
            // coincide, heading stays NaN and the yaw follows the mule's own motion.
            trail(f.path, d + 0.30, Q);
            tx = P[0]; tz = P[2]; hint = P[1];
            double hx = Q[0] - P[0], hz = Q[2] - P[2];
            if (hx * hx + hz * hz > 1.0e-6) heading = TownPath.yawOf(hx, hz);
        } else if (m.placed) {
            tx = m.x; tz = m.z; // hold the ground while she stands still
            double dx = f.x - m.x, dz = f.z - m.z, dist = Math.sqrt(dx * dx + dz * dz);
            // Hysteresis around BEHIND so a courier standing near the ring doesn't switch
            // re-placing on and off every tick.
            if (dist > 3.6 || dist < BEHIND - 0.7) m.replacing = true;
            if (m.replacing) {
                double yr = Math.toRadians(f.bodyYaw); // courier's body yaw
                // Under Minecraft's yaw convention this spot lies BEHIND blocks directly behind
                // the courier's body.
                tx = f.x + Math.sin(yr) * BEHIND;
                tz = f.z - Math.cos(yr) * BEHIND;
                // Stop re-placing once close enough to the ring or to the target spot.
                double rx = tx - m.x, rz = tz - m.z;
                if (Math.abs(dist - BEHIND) < 0.15 || (rx * rx + rz * rz) < 0.1 * 0.1) {
                    m.replacing = false;
                    tx = m.x; tz = m.z;
                }
            }
        } else {
            double yr = Math.toRadians(f.bodyYaw);
            tx = f.x + Math.sin(yr) * BEHIND;
            tz = f.z - Math.cos(yr) * BEHIND;
        }
        // Snap into place when unplaced or more than 6 blocks off; otherwise ease toward the
        // target in bounded steps.
        if (!m.placed || (tx - m.x) * (tx - m.x) + (tz - m.z) * (tz - m.z) > 36.0) {
            m.xo = m.x = tx; m.zo = m.z = tz; m.yaw = m.yawO = Double.isNaN(heading) ? f.bodyYaw : (float) heading;
        } else {
            double dx = tx - m.x, dz = tz - m.z, l = Math.sqrt(dx * dx + dz * dz);
            // Steps are capped at CATCH_UP. A target 1.0 away closes by 0.35 per tick.
            if (l > CATCH_UP) { dx *= CATCH_UP / l; dz *= CATCH_UP / l; }
            m.x += dx; m.z += dz;
        }
        double moved = Math.hypot(m.x - m.xo, m.z - m.zo);
        if (moved > 0.004) {
            float want = Double.isNaN(heading) ? (float) TownPath.yawOf(m.x - m.xo, m.z - m.zo) : (float) heading;
            // Turns take the shortest way round, at most 18 degrees per tick.
            m.yaw += Mth.clamp(TownClient.wrap(want - m.yaw), -18f, 18f); // lazy turns — never a snap
            // One STRIDE of ground is one full cycle. A 0.35 step advances the phase by 0.35 / 1.4
            // × 2π = π/2.
            m.legPhase += moved / STRIDE * Math.PI * 2.0; // stride phase tracks ground covered
            // Subtracting a whole number of cycles leaves sin and cos unchanged. The previous
            // phase is reset too, so interpolation does not sweep across the jump.
            if (m.legPhase > 1.0e6) { m.legPhase -= 100_000.0 * 2.0 * Math.PI; m.legPhaseO = m.legPhase; }
            m.still = 0;
        } else m.still++;
        // Leg swing fades in or out over about 7 ticks.
        m.legAmp += Mth.clamp((moved > 0.01 ? 1f : 0f) - m.legAmp, -0.15f, 0.15f);
        // Grazing begins after more than 30 still ticks and takes 20 ticks to reach full depth.
        m.graze += Mth.clamp((m.still > 30 ? 1f : 0f) - m.graze, -0.05f, 0.05f);
        double g = TownClient.ground(level, m.x, hint, m.z);
        // Small ground changes are eased halfway each tick. A change of 2.5 blocks or more, or a
        // first placement, snaps to the ground. With no ground found, a placed mule keeps its
        // height.
        if (!Double.isNaN(g)) m.y = (m.placed && Math.abs(g - m.y) < 2.5) ? m.y + (g - m.y) * 0.5 : g;
        else if (!m.placed) m.y = f.y;
        m.alpha = f.alpha;
        // On first placement the previous values are set equal to the current ones, so the first
        // frame does not interpolate from stale slot values.
        if (!m.placed) { m.yo = m.y; m.alphaO = m.alpha; m.legAmpO = m.legAmp; m.grazeO = m.graze; m.placed = true; }
    }

    /** Point at arc length {@code d} along the path; a negative {@code d} extends straight
     *  back from the path's start along its initial direction. */
    private static void trail(TownPath path, double d, double[] out) {
        if (d >= 0) { path.at(d, out); return; }
        path.at(0, out);
        double sx = out[0], sy = out[1], sz = out[2];
        path.at(0.30, out);
        // If the first 0.30 of the path has no horizontal length, the path start itself is
        // returned.
        double ux = out[0] - sx, uz = out[2] - sz, l = Math.sqrt(ux * ux + uz * uz);
        out[0] = sx; out[1] = sy; out[2] = sz;
        if (l > 1.0e-6) { out[0] += ux / l * d; out[2] += uz / l * d; }
    }

    static void render(MultiBufferSource.BufferSource buffers, PoseStack pose, Vec3 cam, float partial, double t) {
        if (count == 0) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return;
        // Opaque mules first, then fading ones.
        boolean opaque = false, fade = false;
        for (Mule m : MULES) {
            if (!visible(m, cam, partial)) continue;
            if (Mth.lerp(partial, m.alphaO, m.alpha) >= 0.99f) opaque = true; else fade = true;
        }
        if (opaque) {
            RenderType rt = RenderType.entityCutoutNoCull(TownSkins.ATLAS);
            VertexConsumer vc = buffers.getBuffer(rt);
            for (Mule m : MULES) if (visible(m, cam, partial) && Mth.lerp(partial, m.alphaO, m.alpha) >= 0.99f) emit(vc, pose, cam, m, partial, t, mc);
            buffers.endBatch(rt);
        }
        if (fade) {
            RenderType rt = RenderType.entityTranslucent(TownSkins.ATLAS);
            VertexConsumer vc = buffers.getBuffer(rt);
            for (Mule m : MULES) if (visible(m, cam, partial) && Mth.lerp(partial, m.alphaO, m.alpha) < 0.99f) emit(vc, pose, cam, m, partial, t, mc);
            buffers.endBatch(rt);
        }
    }

    private static boolean visible(Mule m, Vec3 cam, float partial) {
        if (m.owner == null || !m.placed || Mth.lerp(partial, m.alphaO, m.alpha) <= 0.01f) return false;
        double dx = m.x - cam.x, dz = m.z - cam.z;
        // Mules are culled beyond 64 blocks horizontally. 4096 is 64 squared.
        return dx * dx + dz * dz <= 4096.0;
    }

    private static final int COAT = 0x6b4a33, MUZZLE = 0x9a7b5e, MANE = 0x3a2a1e, HOOF = 0x2e2620, STRAP = 0x5a3e28;

    private static void emit(VertexConsumer vc, PoseStack pose, Vec3 cam, Mule m, float partial, double t, Minecraft mc) {
        double x = Mth.lerp(partial, m.xo, m.x);
        double y = Mth.lerp(partial, m.yo, m.y);
        double z = Mth.lerp(partial, m.zo, m.z);
        float yaw = Mth.rotLerp(partial, m.yawO, m.yaw);
        float alpha = Mth.lerp(partial, m.alphaO, m.alpha);
        // Alpha is clamped to 0..255 and shifted into the top byte, then ORed with each colour.
        int a = Math.max(0, Math.min(255, (int) (alpha * 255f))) << 24;
        MP.set(Mth.floor(x), Mth.floor(y + 1), Mth.floor(z)); // sample light one block up
        int light = LevelRenderer.getLightColor(mc.level, MP);
        double phase = Mth.lerp(partial, m.legPhaseO, m.legPhase);
        float amp = Mth.lerp(partial, m.legAmpO, m.legAmp);
        float graze = Mth.lerp(partial, m.grazeO, m.graze);
        // Legs on opposite diagonals share the sign of swing, so they move together.
        float swing = (float) Math.sin(phase) * 28f * amp;     // opposite diagonal pairs: trot
        // abs(cos) peaks twice per cycle. Subtracting by lifts the body by bob.
        float bob = (float) Math.abs(Math.cos(phase)) * 0.6f * amp;
        float chew = (float) Math.sin(t * 7) * 3f * graze;     // jaw works while grazing

        pose.pushPose();
        pose.translate(x - cam.x, y - cam.y, z - cam.z);
        pose.mulPose(Axis.YP.rotationDegrees(-yaw));

        PoseStack.Pose p = pose.last();
        int coat = a | COAT, muzzle = a | MUZZLE, mane = a | MANE, hoof = a | HOOF, strap = a | STRAP;
        // The top byte is masked off so the mule's own alpha replaces whatever bannerRgb returned
        // there.
        int packA = a | (m.packA & 0x00ffffff), packB = a | (m.packB & 0x00ffffff);
        float by = -bob;

        // Body: 9x9x18 barrel (-4.5..4.5 x / 11..20 y / -9..9 z).
        cube(vc, p, -4.5f, 4.5f, 11f - by, 20f - by, -9f, 9f, coat, light);
        // Two panniers astride the barrel, each with a band in the owner's second colour.
        for (int side = -1; side <= 1; side += 2) {
            float x0 = side < 0 ? -8.0f : 4.5f, x1 = side < 0 ? -4.5f : 8.0f;
            cube(vc, p, x0, x1, 12f - by, 18.5f - by, -5f, 4.0f, packA, light);
            cube(vc, p, x0 - 0.3f, x1 + 0.3f, 14.6f - by, 15.6f - by, -5.3f, 4.3f, packB, light); // band
        }
        // Strap across the back.
        cube(vc, p, -4.6f, 4.6f, 19.9f - by, 20.6f - by, -1.5f, 0.5f, strap, light);

        // Four legs with dark hooves; diagonal pairs swing together.
        leg(vc, pose, 2.6f, 7f, swing, hoof, coat, light, by);
        leg(vc, pose, -2.6f, -7f, swing, hoof, coat, light, by);
        leg(vc, pose, -2.6f, 7f, -swing, hoof, coat, light, by);
        leg(vc, pose, 2.6f, -7f, -swing, hoof, coat, light, by);

        // Tail at the rear, swaying a little with the stride.
        pose.pushPose();
        // Model coordinates are in sixteenths of a block, hence the division by 16 in every
        // translate.
        pose.translate(0f, (19f - by) / 16f, -9f / 16f);
        pose.mulPose(Axis.XP.rotationDegrees(25f + swing * 0.30f));
        cube(vc, pose.last(), -1.6f / 2, 1.6f / 2, -8f, 0f, -1.6f / 2, 1.6f / 2, mane, light);
        pose.popPose();
        // Neck and head, lowered while grazing.
        pose.pushPose();
        pose.translate(0f, (18f - by) / 16f, 0.5f);
        // The neck tilts 35 degrees at rest and 130 degrees when fully grazing.
        pose.mulPose(Axis.XP.rotationDegrees(35f + graze * 95f + chew * 0.3f));
        cube(vc, pose.last(), -2.5f, 2.5f, 0f, 7f, -2.5f, 2.5f, coat, light);   // neck
        cube(vc, pose.last(), -0.6f, 0.6f, 1.5f, 7.5f, -3.4f, -2.4f, mane, light); // mane along the neck
        // Head on top of the neck, with muzzle and ears.
        pose.translate(0f, 7f / 16f, 0f);
        pose.mulPose(Axis.XP.rotationDegrees(-5f - graze * 50f));
        cube(vc, pose.last(), -2.2f, 2.2f, -1f, 3.5f, -1f, 7f, coat, light);    // head
        cube(vc, pose.last(), -2.0f, 2.0f, -1.4f + chew * 0.08f, 2.4f, 5.5f, 9f, muzzle, light); // muzzle
        cube(vc, pose.last(), -2.4f, -1.4f, 3.5f, 8f, -0.8f, 0.4f, coat, light); // left ear
        cube(vc, pose.last(), 1.4f, 2.4f, 3.5f, 8f, -0.8f, 0.4f, coat, light);   // right ear
        pose.popPose();

        pose.popPose();
    }

    /** One leg: a 3-wide column with a hoof, hung from its hip and swung about it. */
    private static void leg(VertexConsumer vc, PoseStack pose, float lx, float lz, float swing, int hoof, int coat, int light, float by) {
        pose.pushPose();
        pose.translate(lx / 16f, (11.5f - by) / 16f, lz / 16f);
        pose.mulPose(Axis.XP.rotationDegrees(swing));
        cube(vc, pose.last(), -1.5f, 1.5f, -9.9f, 0f, -1.5f, 1.5f, coat, light);
        cube(vc, pose.last(), -1.6f, 1.6f, -11.5f, -9.9f, -1.6f, 1.6f, hoof, light);
        pose.popPose();
    }

    private static void cube(VertexConsumer vc, PoseStack.Pose p, float x0, float x1, float y0, float y1, float z0, float z1, int argb, int light) {
        TownModel.box(vc, p, x0, x1, y0, y1, z0, z1, argb, light);
    }

    /** Drops every mule; the next tick rebinds them. */
    static void clear() {
        // The replacing flag is left as is here, because bind resets it when a slot is reused.
        for (Mule m : MULES) { m.owner = null; m.placed = false; }
        count = 0;
    }
}
