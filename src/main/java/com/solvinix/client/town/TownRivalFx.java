/*
 * Draws and times client-side rivalry effects: drifting wool clouds, short caption cards, joute
 * arenas with scoreboards, trophy walls, anchored props, ropes between scene figures, thrown
 * projectiles, and the worn and held props on figures. Scene callbacks (fx, sound, thrown,
 * anchorProp) fill fixed pools of four clouds, twelve cards and four anchored props. onTick ages
 * those pools against its own local tick counter, while render draws everything into one
 * entity-cutout buffer on the skin atlas, flushes it, and then draws card text through a separate
 * immediate buffer. Anchored props and figure props expire against TownClient.localTicks, and rope
 * scenes are timed by TownClock.now. The static scratch vectors, pose stack and block position are
 * shared by every call.
 */
package com.solvinix.client.town;

import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.solvinix.Ranks;
import com.solvinix.client.fx.ClientFx;
import com.solvinix.client.fx.FxContext;
import com.solvinix.client.fx.FxEffect;
import com.solvinix.client.fx.FxEffects;
import com.solvinix.client.fx.FxGeom;
import com.solvinix.config.RanksClientConfig;

import java.util.List;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Client-side rivalry effects: wool clouds, caption cards, joute arenas, trophy walls, anchored
 * props, ropes between gripping figures and thrown projectiles, plus the worn and held scene props
 * emitted onto figures.
 */
@EventBusSubscriber(modid = "ranks", value = Dist.CLIENT)
final class TownRivalFx {

    private TownRivalFx() {}

    /**
     * Cull radius in blocks, compared squared against horizontal XZ distance, so height
     * differences never cull; walls nearer than LOD_D also sway their strips.
     */
    static final double DRAW_D = 48.0;
    static final double LOD_D = 32.0;

    /** A wool cloud set down at an anchor, then drifting until it ends. */
    private static final class Cloud {
        /**
         * on marks a live slot; ending is set once the fade begins, and end then holds the local
         * tick at which it began.
         */
        boolean on, ending;
        /**
         * r is the ring radius in blocks used by the lumps, the circling props and caption
         * placement; phaseO and phase are the previous and current tick values, interpolated with
         * the partial tick.
         */
        double x, y, z, r = 2.2, phase, phaseO;
        /**
         * start and end are in this class's local ticks; seed fixes the lump layout.
         */
        long start, end, seed;
    }

    /** A short-lived caption card. */
    private static final class Card {
        boolean on;
        double x, y, z;
        long start;
        String text = "";
        /**
         * RGB only; cardBack forces the alpha byte to opaque.
         */
        int color;
    }

    /**
     * Fixed pools that are recycled in place and never grown.
     */
    private static final Cloud[] CLOUDS = new Cloud[4];
    private static final Card[] CARDS = new Card[12];
    /**
     * Counts client ticks since the class loaded; every Cloud and Card time is measured against
     * it, and logout does not reset it.
     */
    private static long local;
    private static double wallPhase, wallPhaseO;

    static {
        for (int i = 0; i < CLOUDS.length; i++) CLOUDS[i] = new Cloud();
        for (int i = 0; i < CARDS.length; i++) CARDS[i] = new Card();
    }

    @SubscribeEvent
    public static void onTick(ClientTickEvent.Post e) {
        local++;
        wallPhaseO = wallPhase;
        // Shared sway phase for all trophy walls, advancing 0.11 radians per tick.
        wallPhase += 0.11;
        for (Cloud c : CLOUDS) {
            if (!c.on) continue;
            c.phaseO = c.phase;
            // Once ending, the phase slows from 0.14 to 0.05 per tick, so the lumps drift more
            // slowly while they shrink.
            c.phase += c.ending ? 0.05 : 0.14;
            // With end = 1000 the slot turns off at tick 1021; cloud() has already scaled it to
            // zero at tick 1020.
            if (c.ending && local > c.end + 20) c.on = false;
            if (!c.ending && local > c.start + 600) { // the wool settles
                c.ending = true;
                c.end = local;
            }
        }
        // A card lives 22 ticks, matching cardScale, whose fade ends at age 22.
        for (Card k : CARDS) if (k.on && local > k.start + 22) k.on = false;
        // Every 50 ticks each qualifying figure gets a fresh burst of stars.
        if (local % 50 == 0) dazed();
    }

    /** Stars over every nearby, visible figure in the dazed action. */
    private static void dazed() {
        var mc = Minecraft.getInstance();
        // Does nothing without a player or while no bourgs are known.
        if (mc.player == null || !TownClient.any()) return;
        for (var b : TownClient.bourgs()) for (var f : b.figs) {
            if (f.rawAct != 82) continue;
            if (!f.placed || f.alpha < 0.5f) continue;
            // Only figures within 32 blocks of the player, compared squared in full 3D.
            if (mc.player.distanceToSqr(f.x, f.y, f.z) > 32 * 32) continue;
            // The seed mixes the tick and the figure id, so bursts differ per figure and per
            // cycle.
            ClientFx.add(new TownSceneFx.Stars(TownSceneFx.head(f), 50, local * 31 + f.id));
        }
    }

    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut e) {
        // Only clouds and cards are cleared; anchored slots and the local counter are kept.
        for (Cloud c : CLOUDS) c.on = false;
        for (Card k : CARDS) k.on = false;
    }

    /**
     * True for props 32, 33, 34 and 39, the ones stored as bits in the worn mask; the others
     * travel in the scene's prop field.
     */
    static boolean worn(int prop) {
        return prop == 32 || prop == 33 || prop == 34 || prop == 39;
    }

    /**
     * The worn head pieces, boot cuffs and held scene props, emitted as boxes on the live figure.
     * Returns the number of vertices written.
     */
    static int emitFigure(
            VertexConsumer vc, PoseStack pose, TownModel.Rig r, TownClient.Fig f, int light, int alpha) {
        // A figure with no scene state emits nothing and returns 0.
        var rt = f.scene;
        if (rt == null) return 0;
        long lt = TownClient.localTicks();
        // expired worn pieces and held props are cleared here
        if (rt.worn != 0 && lt > rt.wornUntil) rt.worn = 0;
        // Only props 32 to 39 with a positive propUntil expire; a propUntil of 0 keeps the prop
        // until something else changes it.
        if (rt.prop >= 32 && rt.prop <= 39 && rt.propUntil > 0 && lt > rt.propUntil)
            rt.prop = 0;
        int n = 0;
        // The alpha moves into the high byte and is ORed with each RGB colour below.
        int a = alpha << 24;
        // head pieces ride the head part of the rig
        if ((rt.worn & bit(32)) != 0
                || (rt.worn & bit(33)) != 0
                || (rt.worn & bit(34)) != 0) {
            // Prop 34 takes precedence over 33, and prop 32 is drawn on top of whichever head
            // piece is present.
            pose.pushPose();
            r.head.translateAndRotate(pose);
            var p = pose.last();
            if ((rt.worn & bit(34)) != 0) {
                TownModel.box(vc, p, -4.5f, 4.5f, -8.7f, -5.2f, -4.5f, 4.5f, a | 0x96989e, light);
                TownModel.box(vc, p, -2.5f, 2.5f, -5.2f, -3.8f, 4.5f, 5.6f, a | 0x585a60, light);
                // The vertex count adds 24 per box, so two boxes give 48 and three give 72.
                n += 48;
            } else if ((rt.worn & bit(33)) != 0) {
                TownModel.box(vc, p, -4.35f, 4.35f, -7.1f, -5.6f, -4.35f, 4.35f, a | 0xede6d6, light);
                TownModel.box(vc, p, 1.2f, 3.2f, -8.5f, -6.4f, -4.6f, -4.35f, a | 0xc8bea8, light);
                n += 48;
            }
            if ((rt.worn & bit(32)) != 0) {
                TownModel.box(vc, p, -3.2f, 0.8f, -5.6f, -2.2f, -4.45f, -4.15f, a | 0xc8241a, light);
                TownModel.box(vc, p, 0.8f, 2.6f, -3.4f, -1.4f, -4.4f, -4.12f, a | 0xe8503a, light);
                TownModel.box(vc, p, -1.0f, 0.2f, -2.2f, -0.6f, -4.38f, -4.1f, a | 0xc8241a, light);
                n += 72;
            }
            pose.popPose();
        }
        // Cuffs are skipped entirely on segmented rigs.
        if ((rt.worn & bit(39)) != 0 && !r.segmented) { // cuffs over both legs
            for (int side = 0; side < 2; side++) {
                pose.pushPose();
                (side == 0 ? r.rLeg : r.lLeg).translateAndRotate(pose);
                var p = pose.last();
                TownModel.box(vc, p, -2.3f, 2.3f, 6.5f, 12.3f, -2.3f, 2.3f, a | 0x5a4128, light);
                TownModel.box(vc, p, -2.45f, 0.5f, 9.0f, 11.5f, -2.45f, -2.3f, a | 0x3e2c1a, light);
                pose.popPose();
                n += 48;
            }
        }
        // the scene prop in hand
        int held = rt.prop;
        // Prop 35 is delegated to TownProps.emitStandard, whose own count is added.
        if (held == 35) n += TownProps.emitStandard(vc, pose, r, f, light, alpha);
        else if (held == 37 || held == 38 || held == 36) {
            pose.pushPose();
            // Moves the pose into a hand frame of the rig, so props 36, 37 and 38 follow the arm;
            // any other prop value draws nothing in hand.
            TownModel.handFrame(r, true, pose);
            var p = pose.last();
            if (held == 38) {
                TownModel.box(vc, p, -2.0f, 2.0f, -1.0f, 3.0f, -2.5f, 1.5f, a | 0x6e4a2e, light);
                TownModel.box(vc, p, -2.2f, 2.2f, 2.6f, 4.2f, -2.7f, 1.7f, a | 0x5c4026, light);
                n += 48;
            } else if (held == 37) {
                TownModel.box(vc, p, -5.0f, 5.0f, -2.0f, 10.0f, -10.0f, 0.0f, a | 0x8a5a2b, light);
                TownModel.box(vc, p, -5.3f, 5.3f, 1.0f, 2.2f, -10.3f, 0.3f, a | 0x4a4a50, light);
                TownModel.box(vc, p, -5.3f, 5.3f, 6.0f, 7.2f, -10.3f, 0.3f, a | 0x4a4a50, light);
                n += 72;
            } else {
                TownModel.box(vc, p, -4.0f, 4.0f, 0.0f, 6.0f, -5.0f, 1.0f, a | 0x8a5a2b, light);
                TownModel.box(vc, p, -3.4f, 3.4f, -0.8f, 0.2f, -4.4f, 0.4f, a | 0xc8241a, light);
                n += 48;
            }
            pose.popPose();
        }
        return n;
    }

    static int bit(int prop) {
        // Subtraction binds tighter than the shift, so this is 1 << (prop - 32): 32 gives 1, 34
        // gives 4, 39 gives 128.
        return 1 << prop - 32;
    }

    static void render(
            MultiBufferSource.BufferSource buffers,
            PoseStack pose,
            Camera camera,
            float partial) {
        // Anchored props are folded into the clouds flag, so they alone are enough to keep
        // drawing.
        boolean clouds = false, cards = false;
        for (Cloud c : CLOUDS) clouds |= c.on;
        for (Card k : CARDS) cards |= k.on;
        for (Anchored a : ANCHORED) clouds |= a.on;
        // Skips all work when no pool slot is live and neither joutes, walls nor scenes are known.
        if (!clouds && !cards && !TownRivalClient.anyWorld() && !TownSceneClient.any()) return;
        var mc = Minecraft.getInstance();
        // Nothing is drawn without a level or when the bourg display is turned off in config.
        if (mc.level == null || !RanksClientConfig.bourgShow()) return;
        try {
            Vec3 cam = camera.getPosition();
            // Camera left and up span the plane of every billboard, so cloud lumps and card backs
            // always face the viewer.
            Vector3f left = camera.getLeftVector(), up = camera.getUpVector();
            // All boxes and quads share one cutout, no-cull buffer on the skin atlas, with
            // positions relative to the camera.
            RenderType rt = RenderType.entityCutoutNoCull(TownSkins.ATLAS);
            VertexConsumer vc = buffers.getBuffer(rt);
            // Captured once: cloud and cardBack write through this matrix directly, while the box
            // drawers push and pop the pose stack.
            Matrix4f m = pose.last().pose();
            for (Cloud c : CLOUDS) if (c.on) cloud(vc, m, cam, left, up, c, partial, mc);
            for (var j : TownRivalClient.joutes()) arena(vc, pose, cam, j, partial, mc);
            for (var w : TownRivalClient.walls()) wall(vc, pose, cam, w, partial, mc);
            for (Anchored a : ANCHORED) if (a.on) anchored(vc, pose, cam, a, mc);
            ropes(vc, pose, cam, mc);
            for (Card k : CARDS) if (k.on) cardBack(vc, m, cam, left, up, k, partial);
            // The box buffer is flushed before the text so card text lands on top of the card
            // backs already drawn.
            buffers.endBatch(rt);
            // Text is drawn only if a card was live when render began.
            if (cards) cardText(pose, camera, cam, partial, mc.font);
        } catch (Throwable t) { // display code must never take the frame down with it
            if (!loggedError) {
                // The flag is never reset, so only the first failure of the session is logged.
                loggedError = true;
                Ranks.LOGGER.warn("[bourg] rivalry render failed (logged once)", t);
            }
        }
    }

    private static boolean loggedError;

    /**
     * Compared by identity, so a new level instance refreshes the cache even when its dimension
     * matches.
     */
    private static Object dimLevel;
    private static String dimCache = "";

    /** The current level's dimension id, cached per level instance. */
    private static String dim(Minecraft mc) {
        if (dimLevel != mc.level) {
            dimLevel = mc.level;
            // An empty string when no level is loaded.
            dimCache = mc.level == null ? "" : mc.level.dimension().location().toString();
        }
        return dimCache;
    }

    private static int lightAt(Minecraft mc, double x, double y, double z) {
        // Reuses the shared mutable position and returns the packed block and sky light at the
        // floored coordinates.
        MP.set(Mth.floor(x), Mth.floor(y), Mth.floor(z));
        return LevelRenderer.getLightColor(mc.level, MP);
    }

    private static final int TOMATO = 0xC8241A, PULP = 0xE8503A, LINEN = 0xEDE6D6, LINEN_D = 0xC8BEA8,
            IRON = 0x96989E, IRON_D = 0x585A60, MUD = 0x5A4128, MUD_D = 0x3E2C1A,
            WOOD = 0x8A5A2B, WOOD_D = 0x5C4026, LEATHER = 0x6E4A2E, HOOP = 0x4A4A50;
    /**
     * Scratch pose stack reused by cloud so the caller's stack is never disturbed.
     */
    private static final PoseStack LOCAL = new PoseStack();
    /**
     * D holds a normalised direction from the camera and P the transformed vertex; both are
     * overwritten on every use.
     */
    private static final Vector3f L = new Vector3f(),
            U = new Vector3f(), D = new Vector3f(), P = new Vector3f();
    private static final BlockPos.MutableBlockPos MP = new BlockPos.MutableBlockPos();
    /**
     * Created lazily by cardText and kept for the session.
     */
    private static MultiBufferSource.BufferSource textSource;

    // -- the wool cloud --

    private static void cloud(
            VertexConsumer vc,
            Matrix4f m,
            Vec3 cam,
            Vector3f left,
            Vector3f up,
            Cloud c,
            float partial,
            Minecraft mc) {
        double dx = c.x - cam.x, dz = c.z - cam.z;
        // Clouds beyond DRAW_D horizontally are skipped.
        if (dx * dx + dz * dz > DRAW_D * DRAW_D) return;
        float age = local - c.start + partial;
        // Grows from 0 to 1 over the first 8 ticks, and while ending shrinks from 1 to 0 over 20
        // ticks: age 4 gives 0.5, and 10 ticks into the fade also gives 0.5.
        float scale =
                c.ending
                        ? Math.max(0f, 1f - (local - c.end + partial) / 20f)
                        : Math.min(1f, age / 8f);
        if (scale <= 0.01f) return;
        double ph = Mth.lerp(partial, c.phaseO, c.phase);
        // block light with a floor of 8, full sky light
        int light =
                LightTexture.pack(
                        Math.max(
                                8,
                                LightTexture.block(lightAt(mc, c.x, c.y + 1, c.z))),
                        15);
        // seeded lumps drifting around the centre
        int lumps = 14;
        for (int i = 0; i < lumps; i++) {
            // Each lump mixes the seed with its index, and separate bit fields of h give its
            // angle, radius, height, spin speed and size, so a cloud keeps the same layout every
            // frame.
            long h = c.seed * 6364136223846793005L + i * 1442695040888963407L;
            double a0 = ((h >>> 11) & 1023) / 1023.0 * Math.PI * 2;
            // Between 0.25 r and 0.85 r; with r = 2.2 that is about 0.55 to 1.87 blocks.
            double rr = c.r * (0.25 + ((h >>> 23) & 255) / 255.0 * 0.6);
            // Height above the base runs from 0.35 to 1.75 blocks.
            double hy = 0.35 + ((h >>> 33) & 255) / 255.0 * 1.4;
            // Even lumps circle one way and odd lumps the other, at 0.6 to 1.2 times the phase.
            double w = (i % 2 == 0 ? 1 : -1) * (0.6 + ((h >>> 41) & 63) / 63.0 * 0.6);
            double ang = a0 + ph * w;
            double bob = Math.sin(ph * 1.7 + i) * 0.12;
            float lx = (float) (c.x + Math.cos(ang) * rr - cam.x),
                    ly = (float) (c.y + hy + bob - cam.y),
                    lz = (float) (c.z + Math.sin(ang) * rr - cam.z);
            // Disc radius is 0.45 to 0.8 blocks, times the grow or fade scale.
            float rad = (float) ((0.45 + ((h >>> 50) & 63) / 63.0 * 0.35) * scale);
            D.set(lx, ly, lz);
            float len = D.length();
            // Lumps within 0.3 of the camera are skipped, which also keeps the normalising
            // division away from a near-zero length.
            if (len < 0.3f) continue;
            D.mul(1f / len);
            // A darker disc 13 percent larger is pushed 0.04 further from the camera along the
            // view ray, so it shows as a rim behind the light disc.
            disc(vc, m, lx + D.x * 0.04f, ly + D.y * 0.04f, lz + D.z * 0.04f, rad * 1.13f, left, up,
                    0xFF6A4A2E, light, i);
            disc(vc, m, lx, ly, lz, rad, left, up, 0xFFE8D9B5, light, i);
        }
        // two props circling inside the cloud
        var ps = LOCAL;
        // The scratch stack is reset and loaded with the caller's matrix, giving the props the
        // same camera-relative base.
        ps.setIdentity();
        ps.last().pose().set(m);
        for (int s = 0; s < 2; s++) {
            // The two props circle in opposite directions, starting 2.4 radians apart.
            double ang = ph * (s == 0 ? 0.80 : -0.65) + s * 2.4;
            ps.pushPose();
            // They ride just outside the ring at 1.02 r, at heights of 1.0 and 1.4 blocks.
            ps.translate(c.x + Math.cos(ang) * c.r * 1.02 - cam.x, c.y + 1.0 + s * 0.4 - cam.y,
                    c.z + Math.sin(ang) * c.r * 1.02 - cam.z);
            // Turns each prop with its angle around the cloud.
            ps.mulPose(Axis.YP.rotation((float) -ang));
            // The props grow and fade with the cloud.
            ps.scale(scale, scale, scale);
            var p = ps.last();
            if (s == 0) {
                TownModel.box(vc, p, -4f, 4f, -1f, 0f, -4f, 4f, 0xFF4A3A2A, light);
                TownModel.box(vc, p, -2.5f, 2.5f, -4f, -1f, -2.5f, 2.5f, 0xFF4A3A2A, light);
            } else {
                TownModel.box(vc, p, -1.6f, 1.6f, -6f, 0f, -1.6f, 1.6f, 0xFF7A6A52, light);
                TownModel.box(vc, p, -2f, 2f, 0f, 2.2f, -2f, 4.5f, 0xFF8A5A2B, light);
            }
            ps.popPose();
        }
    }

    private static void disc(
            VertexConsumer vc,
            Matrix4f m,
            float cx,
            float cy,
            float cz,
            float r,
            Vector3f left,
            Vector3f up,
            int argb,
            int light,
            int rot) {
        float u = 0.0017089844f,
                v = 0.0034179688f;
        // Each lump index rotates its octagon by 0.39 radians, so neighbouring discs do not line
        // up.
        float off = rot * 0.39f;
        // Each quad is the centre plus three rim points a quarter-pi apart, covering two of the
        // eight segments; four quads close the octagon.
        for (int q = 0; q < 4; q++) {
            vert(vc, m, cx, cy, cz, argb, u, v, light);
            for (int k = 0; k < 3; k++) {
                double a = off + (q * 2 + k) * Math.PI / 4;
                float ca = (float) Math.cos(a) * r, sa = (float) Math.sin(a) * r;
                // Rim points lie in the camera's left-up plane.
                vert(
                        vc, m, cx + left.x() * ca + up.x() * sa,
                        cy + left.y() * ca + up.y() * sa, cz + left.z() * ca + up.z() * sa,
                        argb, u, v, light);
            }
        }
    }

    private static void vert(
            VertexConsumer vc,
            Matrix4f m,
            float x,
            float y,
            float z,
            int argb,
            float u,
            float v,
            int light) {
        // Transforms into the shared P, then writes the vertex with no overlay and a fixed upward
        // normal.
        m.transformPosition(x, y, z, P);
        vc.addVertex(P.x, P.y, P.z, argb, u, v, OverlayTexture.NO_OVERLAY, light, 0f, 1f, 0f);
    }

    // -- the caption cards: pop, settle, fade --

    private static float cardScale(Card k, float partial) {
        // Ages 0 to 3 grow to 1.2, ages 3 to 6 settle back to 1, ages 6 to 18 hold at 1, and ages
        // 18 to 22 fade to 0: age 1.5 gives 0.6, 4.5 gives 1.1, and 20 gives 0.5.
        float age = local - k.start + partial;
        if (age < 3) return age / 3f * 1.2f;
        if (age < 6) return 1.2f - (age - 3f) / 3f * 0.2f;
        if (age > 18) return Math.max(0f, 1f - (age - 18f) / 4f);
        return 1f;
    }

    private static void cardBack(
            VertexConsumer vc,
            Matrix4f m,
            Vec3 cam,
            Vector3f left,
            Vector3f up,
            Card k,
            float partial) {
        float s = cardScale(k, partial);
        if (s <= 0.01f) return;
        float x = (float) (k.x - cam.x), y = (float) (k.y - cam.y), z = (float) (k.z - cam.z);
        D.set(x, y, z);
        float len = D.length();
        // Uses the full 3D distance, unlike the horizontal culls elsewhere, and also drops cards
        // within 0.5 blocks of the camera.
        if (len < 0.5f || len > DRAW_D) return;
        D.mul(1f / len);
        var font = Minecraft.getInstance().font;
        // 0.025 world units per font pixel
        float hw = (font.width(k.text) / 2f + 4f) * 0.025f * s, hh = 0.175f * s;
        // The border is 0.05 larger on each side and sits 0.07 back along the view ray, behind the
        // fill at 0.02.
        rect(vc, m, x + D.x * 0.07f, y + D.y * 0.07f, z + D.z * 0.07f, hw + 0.05f * s,
                hh + 0.05f * s, left, up, 0xFF1A1410); // border
        rect(vc, m, x + D.x * 0.02f, y + D.y * 0.02f, z + D.z * 0.02f, hw, hh, left, up,
                0xff000000 | k.color);
    }

    private static void rect(
            VertexConsumer vc,
            Matrix4f m,
            float cx,
            float cy,
            float cz,
            float hw,
            float hh,
            Vector3f left,
            Vector3f up,
            int argb) {
        float u = 0.0017089844f,
                v = 0.0034179688f;
        // Full-brightness packed light, so cards ignore the world lighting.
        int light = 0xF000F0;
        // Corners go left-up, right-up, right-down, left-down relative to the camera.
        vert(
                vc, m, cx + left.x() * hw + up.x() * hh, cy + left.y() * hw + up.y() * hh,
                cz + left.z() * hw + up.z() * hh, argb, u, v, light);
        vert(
                vc, m, cx - left.x() * hw + up.x() * hh, cy - left.y() * hw + up.y() * hh,
                cz - left.z() * hw + up.z() * hh, argb, u, v, light);
        vert(
                vc, m, cx - left.x() * hw - up.x() * hh, cy - left.y() * hw - up.y() * hh,
                cz - left.z() * hw - up.z() * hh, argb, u, v, light);
        vert(
                vc, m, cx + left.x() * hw - up.x() * hh, cy + left.y() * hw - up.y() * hh,
                cz + left.z() * hw - up.z() * hh, argb, u, v, light);
    }

    private static void cardText(
            PoseStack pose, Camera camera, Vec3 cam, float partial,
            Font font) {
        // The dedicated immediate source starts with a 2048-byte buffer and is reused across
        // frames.
        if (textSource == null)
            textSource = MultiBufferSource.immediate(
                    new ByteBufferBuilder(2048));
        for (Card k : CARDS) {
            if (!k.on) continue;
            float s = cardScale(k, partial);
            if (s <= 0.01f) continue;
            pose.pushPose();
            pose.translate(k.x - cam.x, k.y - cam.y, k.z - cam.z);
            // Rotating by the camera makes the text face the viewer; 0.025 matches cardBack's
            // scale, and the negative Y flips the font's downward-growing rows.
            pose.mulPose(camera.rotation());
            pose.scale(0.025f * s, -0.025f * s, 0.025f * s);
            Matrix4f mm = pose.last().pose();
            // Centred horizontally by half the text width and lifted 4 font pixels, in the
            // border's dark colour, at full brightness.
            font.drawInBatch(k.text, -font.width(k.text) / 2f, -(4f), 0xFF1A1410, false, mm, textSource,
                    Font.DisplayMode.NORMAL, 0, 0xF000F0);
            pose.popPose();
        }
        // One flush after all cards.
        textSource.endBatch();
    }

    // -- the joute arena: a palisade with colored rails, and a scoreboard --

    private static void arena(
            VertexConsumer vc,
            PoseStack pose,
            Vec3 cam,
            TownRivalClient.Joute j,
            float partial,
            Minecraft mc) {
        // Only joute states 1 to 4 draw an arena.
        if (j.state() < 1 || j.state() > 4) return;
        var b = TownClient.bourg(j.bourgId());
        // The arena's bourg must be known and in the current dimension.
        if (b == null || !b.dim.equals(dim(mc))) return;
        // ax and az are in 1/32 block steps from the bourg origin and ay is in whole blocks; ax =
        // 48 places the centre 1.5 blocks from ox.
        double cx = b.ox + j.ax() / 32.0, cz = b.oz + j.az() / 32.0, cy = b.oy + j.ay();
        double dx = cx - cam.x, dz = cz - cam.z;
        if (dx * dx + dz * dz > DRAW_D * DRAW_D) return;
        float rise = 1f;
        int light = lightAt(mc, cx, cy + 1, cz);
        int hostC = 0xff000000 | TownRivalClient.dye(j.hostBg()),
                guestC = 0xff000000 | TownRivalClient.dye(j.guestBg());
        // Width and depth are clamped to 4 to 16 blocks; box units are 1/16 block, so hx = w x 8
        // is half the width, and w = 10 gives 5 blocks each side.
        int w = Math.max(4, Math.min(16, j.w())), d = Math.max(4, Math.min(16, j.d()));
        pose.pushPose();
        pose.translate(cx - cam.x, cy - cam.y, cz - cam.z);
        // The yaw byte maps 256 steps to a full turn: 64 is 90 degrees, applied negated.
        pose.mulPose(Axis.YP.rotationDegrees(-(j.yaw() & 255) * 360f / 256f));
        var p = pose.last();
        float hx = w * 8f, hz = d * 8f;
        // Segments per side are a third of the size, at least 2: w = 10 gives 3 along the x sides.
        int nx = Math.max(2, w / 3), nz = Math.max(2, d / 3);
        // The sides are walked in order so each segment's start gets a post; each side ends where
        // the next begins, so each corner gets exactly one post.
        for (int side = 0; side < 4; side++) {
            int n = (side % 2 == 0 ? nx : nz);
            for (int i = 0; i < n; i++) {
                float t0 = i / (float) n, t1 = (i + 1) / (float) n;
                float x0, z0, x1, z1;
                switch (side) { // walk the four sides of the rectangle
                    case 0 -> { x0 = -hx + 2 * hx * t0; x1 = -hx + 2 * hx * t1; z0 = z1 = -hz; }
                    case 1 -> { x0 = x1 = hx; z0 = -hz + 2 * hz * t0; z1 = -hz + 2 * hz * t1; }
                    case 2 -> { x0 = hx - 2 * hx * t0; x1 = hx - 2 * hx * t1; z0 = z1 = hz; }
                    default -> { x0 = x1 = -hx; z0 = hz - 2 * hz * t0; z1 = hz - 2 * hz * t1; }
                }
                // post, cap, and a rail in alternating faction colors
                TownModel.box(vc, p, x0 - 1, x0 + 1, 0f, 18f * rise, z0 - 1, z0 + 1, 0xFF5C4026, light);
                TownModel.box(vc, p, x0 - 1.3f, x0 + 1.3f, 18f * rise, 19.4f * rise, z0 - 1.3f, z0 + 1.3f,
                        0xFF8A5A2B, light);
                float ry = (side % 2 == 0 ? 14.5f : 14f) * rise;
                // Rail colour alternates per segment, and the pattern shifts by one on each side.
                int col = ((i + side) & 1) == 0 ? hostC : guestC;
                // Rails stop 4 percent of the segment short of each post.
                float ax0 = x0 + (x1 - x0) * 0.04f, az0 = z0 + (z1 - z0) * 0.04f;
                float ax1 = x1 - (x1 - x0) * 0.04f, az1 = z1 - (z1 - z0) * 0.04f;
                // min and max are needed because sides 2 and 3 run backwards, so their start
                // coordinates exceed their ends.
                TownModel.box(
                        vc, p, Math.min(ax0, ax1) - 0.25f, Math.max(ax0, ax1) + 0.25f,
                        ry, ry + 1.6f, Math.min(az0, az1) - 0.25f,
                        Math.max(az0, az1) + 0.25f, col, light);
            }
        }
        pose.popPose();
        // the scoreboard, with up to five points per side
        double bxw = b.ox + j.bx() / 32.0, bzw = b.oz + j.bz() / 32.0;
        pose.pushPose();
        pose.translate(bxw - cam.x, cy - cam.y, bzw - cam.z);
        pose.mulPose(Axis.YP.rotationDegrees(-(j.yaw() & 255) * 360f / 256f));
        p = pose.last();
        TownModel.box(vc, p, -11f, -9f, 0f, 28f, -1f, 1f, 0xFF5C4026, light);
        TownModel.box(vc, p, 9f, 11f, 0f, 28f, -1f, 1f, 0xFF5C4026, light);
        TownModel.box(vc, p, -12f, 12f, 12f, 26f, -0.8f, 0.8f, 0xFF8A5A2B, light);
        TownModel.box(vc, p, -11f, -0.5f, 26.5f, 31f, -0.3f, 0.3f, hostC, light);
        TownModel.box(vc, p, 0.5f, 11f, 26.5f, 31f, -0.3f, 0.3f, guestC, light);
        // At most five pips per side: a score of 7 shows five and a score of 0 shows none.
        for (int i = 0; i < 5; i++) {
            boolean hostPt = i < j.scoreHost(), guestPt = i < j.scoreGuest();
            float x = -10.5f + i * 2f;
            if (hostPt) TownModel.box(vc, p, x, x + 1f, 14f, 24f, -1.4f, -0.8f, hostC, light);
            float gx = 1.5f + i * 2f;
            if (guestPt) TownModel.box(vc, p, gx, gx + 1f, 14f, 24f, -1.4f, -0.8f, guestC, light);
        }
        pose.popPose();
    }

    // -- trophy walls --

    private static void wall(
            VertexConsumer vc,
            PoseStack pose,
            Vec3 cam,
            TownRivalClient.Wall w,
            float partial,
            Minecraft mc) {
        var b = TownClient.bourg(w.bourgId());
        if (b == null || !b.dim.equals(dim(mc))) return;
        // Wall coordinates are whole blocks, and +0.5 centres on the block.
        double x = b.ox + w.wx() + 0.5, y = b.oy + w.wy(), z = b.oz + w.wz() + 0.5;
        double dx = x - cam.x, dz = z - cam.z, d2 = dx * dx + dz * dz;
        if (d2 > DRAW_D * DRAW_D) return;
        boolean wave = d2 < LOD_D * LOD_D;
        double ph = Mth.lerp(partial, wallPhaseO, wallPhase);
        int light = lightAt(mc, x, y + 1, z);
        var list = w.trophies();
        // Example: 5 trophies give a span of 60 units; below two trophies the span stays at the 24
        // minimum.
        int n = Math.min(9, list.size()); // at most nine trophies, 12px apart
        float span = Math.max(24f, n * 12f);
        pose.pushPose();
        pose.translate(x - cam.x, y - cam.y, z - cam.z);
        // Only the low two bits of facing are used, as quarter turns.
        pose.mulPose(Axis.YP.rotationDegrees(-(w.facing() & 3) * 90f));
        var p = pose.last();
        TownModel.box(vc, p, -span / 2 - 2, -span / 2, 0f, 30f, -1f, 1f, 0xFF5C4026, light); // posts
        TownModel.box(vc, p, span / 2, span / 2 + 2, 0f, 30f, -1f, 1f, 0xFF5C4026, light);
        TownModel.box(vc, p, -span / 2 - 2.5f, span / 2 + 2.5f, 28f, 30.5f, -1.4f, 1.4f, 0xFF8A5A2B, light);
        // The owner's colours come from the wall's bourg, and each trophy adds the other side's
        // colours.
        int ownA = 0xff000000 | TownRivalClient.dye(b.bg),
                ownB = 0xff000000 | TownRivalClient.dye(b.fg);
        for (int i = 0; i < n; i++) {
            var t = list.get(i);
            // With 5 trophies and span 60, centres fall at -24, -12, 0, 12 and 24.
            float cxp = -span / 2 + 6f + i * 12f;
            int oa = 0xff000000 | TownRivalClient.dye(t.otherBg()),
                    ob = 0xff000000 | TownRivalClient.dye(t.otherFg());
            switch (t.kind()) {
                case 0 -> { // a pole with six hanging strips in both factions' colors
                    TownModel.box(vc, p, cxp - 0.5f, cxp + 0.5f, 6f, 28f, 1.6f, 2.6f, 0xFF7A5834, light);
                    for (int s = 0; s < 6; s++) { // strips sway only within LOD distance
                        // Strips sit 1.6 units apart and are 1.45 wide.
                        float x0 = cxp + 0.8f + s * 1.6f, x1 = x0 + 1.45f;
                        // Without LOD only the fixed stagger of 0.03 per strip stays, so distant
                        // strips are still.
                        float dzs = wave ? (float) Math.sin(ph + s * 0.8 + i) * (0.25f + s * 0.12f)
                                + s * 0.03f : s * 0.03f;
                        float len = 14f - s * 1.2f; // shorter strips further out
                        // Strips 0 to 2 take the owner's colours, with strip 1 using fg; strips 3
                        // to 5 take the other's, with strip 4 using fg.
                        int col = s < 3 ? (s == 1 ? ownB : ownA) : (s == 4 ? ob : oa);
                        TownModel.box(vc, p, x0, x1, 26.5f - len, 26.5f, 2f + dzs - 0.2f, 2f + dzs + 0.2f, col,
                                light);
                    }
                }
                case 1 -> { // a frame with the other's colors
                    TownModel.box(vc, p, cxp - 4f, cxp + 4f, 14f, 22f, 1.2f, 2.2f, 0xFF8A5A2B, light);
                    TownModel.box(vc, p, cxp - 2.5f, cxp, 16f, 20f, 2.2f, 2.6f, oa, light);
                    TownModel.box(vc, p, cxp, cxp + 2.5f, 16f, 20f, 2.25f, 2.65f, ob, light);
                }
                case 3 -> {
                    // Kind 3 is drawn by TownWarSigns in both factions' colours.
                    TownWarSigns.wallStandard(vc, p, cxp, ownA, ownB, oa, ob, light);
                }
                default -> {
                    // Kind 2 and any other unlisted kind draw this small plaque.
                    TownModel.box(vc, p, cxp - 0.5f, cxp + 0.5f, 24f, 28f, 1.6f, 2.6f, 0xFF4A4A50, light);
                    TownModel.box(vc, p, cxp - 4f, cxp + 4f, 14f, 19f, 1.2f, 2.2f, 0xFF3E2C1A, light);
                    TownModel.box(vc, p, cxp - 2f, cxp + 2f, 15.5f, 17.5f, 2.2f, 2.6f, oa, light);
                }
            }
        }
        pose.popPose();
    }

    // -- props anchored at a scene's spot until a given local tick --

    private static final class Anchored {
        boolean on;
        int bourgId, prop;
        double x, y, z;
        /**
         * Compared with TownClient.localTicks, not this class's local counter.
         */
        long until;
    }

    private static final int BALLS = 14;
    /**
     * Only four props can be anchored at once across all bourgs.
     */
    private static final Anchored[] ANCHORED = new Anchored[4];

    static {
        for (int i = 0; i < ANCHORED.length; i++) ANCHORED[i] = new Anchored();
    }

    static void anchorProp(
            TownClient.Bourg b,
            TownSceneClient.Known k,
            int prop,
            boolean show,
            long until) {
        // The position comes from the scene's anchor in this bourg.
        double x = k.ax(b), y = k.ay(b), z = k.az(b);
        // A match needs the same bourg and prop within 0.5 blocks on X and Z; Y is ignored.
        for (Anchored a : ANCHORED) // the same prop at the same spot is refreshed or removed
            if (a.on && a.bourgId == b.id && a.prop == prop && Math.abs(a.x - x) < 0.5
                    && Math.abs(a.z - z) < 0.5) {
                if (!show) a.on = false;
                else a.until = until;
                return;
            }
        // Hiding a prop that is not anchored does nothing.
        if (!show) return;
        // Takes the first free slot; when all four are live, the first slot is overwritten.
        Anchored best = ANCHORED[0];
        for (Anchored a : ANCHORED)
            if (!a.on) {
                best = a;
                break;
            }
        best.on = true;
        best.bourgId = b.id;
        best.prop = prop;
        best.x = x;
        best.y = y;
        best.z = z;
        best.until = until;
    }

    static void clearAnchored(int bourgId) {
        // Turns off every slot tagged with this bourg, whatever its prop.
        for (Anchored a : ANCHORED) if (a.bourgId == bourgId) a.on = false;
    }

    private static void anchored(
            VertexConsumer vc, PoseStack pose, Vec3 cam, Anchored a, Minecraft mc) {
        // Expiry is checked only when a live slot is drawn, and the slot turns itself off.
        if (TownClient.localTicks() > a.until) {
            a.on = false;
            return;
        }
        double dx = a.x - cam.x, dz = a.z - cam.z;
        if (dx * dx + dz * dz > DRAW_D * DRAW_D) return;
        int light = lightAt(mc, a.x, a.y + 1, a.z);
        pose.pushPose();
        pose.translate(a.x - cam.x, a.y - cam.y, a.z - cam.z);
        var p = pose.last();
        // Prop 36 draws a low box with a red lid; other props draw the barrel.
        if (a.prop == 36) {
            TownModel.box(vc, p, -6f, 6f, 0f, 7f, -5f, 5f, 0xFF8A5A2B, light);
            TownModel.box(vc, p, -5.2f, 5.2f, 7f, 8.2f, -4.2f, 4.2f, 0xFFC8241A, light);
        } else { // a hooped barrel
            TownModel.box(vc, p, -6f, 6f, 0f, 15f, -6f, 6f, 0xFF8A5A2B, light);
            TownModel.box(vc, p, -6.3f, 6.3f, 2f, 3.4f, -6.3f, 6.3f, 0xFF4A4A50, light);
            TownModel.box(vc, p, -6.3f, 6.3f, 11f, 12.4f, -6.3f, 6.3f, 0xFF4A4A50, light);
            TownModel.box(vc, p, -5.5f, 5.5f, 15f, 15.6f, -5.5f, 5.5f, 0xFF6E4A2E, light);
        }
        pose.popPose();
    }

    // -- a rope between the nearest host and guest figures of an active kind-33 scene --

    private static void ropes(
            VertexConsumer vc, PoseStack pose, Vec3 cam, Minecraft mc) {
        if (!TownSceneClient.any()) return;
        // Scene windows are timed by TownClock.now, a third time base beside local and localTicks.
        double T = TownClock.now();
        for (var b : TownClient.bourgs()) {
            var list = TownSceneClient.of(b.id);
            for (int i = 0; i < list.size(); i++) {
                var k = list.get(i);
                // Only scenes whose kind's low byte is 33 and whose time window contains now.
                if ((k.scene.kind() & 0xff) != 33 || T < k.scene.t0() || T > k.end) continue;
                double ax = k.ax(b), az = k.az(b);
                double dxa = ax - cam.x, dza = az - cam.z;
                if (dxa * dxa + dza * dza > DRAW_D * DRAW_D) continue;
                TownClient.Fig hostF = null;
                TownClient.Fig guestF = null;
                double hd = Double.MAX_VALUE, gd = Double.MAX_VALUE;
                for (var m : k.mems) {
                    // Members with flag bit 2 set are left out.
                    if ((m.flags & 2) != 0) continue;
                    var f = b.find(m.figId);
                    if (f == null || !f.placed || f.alpha < 0.3f) continue;
                    double d = (f.x - ax) * (f.x - ax) + (f.z - az) * (f.z - az);
                    // Figures with id 100 or more count as guests; the rest count as hosts unless
                    // their metier is 7 or 9. The nearest of each to the anchor, by XZ distance,
                    // is kept.
                    if (f.id >= 100) {
                        if (d < gd) {
                            gd = d;
                            guestF = f;
                        }
                    } else if (f.metier != 7 && f.metier != 9)
                        if (d < hd) {
                            hd = d;
                            hostF = f;
                        }
                }
                // A rope needs one figure on each side.
                if (hostF == null || guestF == null) continue;
                // Spans 0.95 blocks above each figure's feet and is lit from one block above the
                // anchor.
                rope(vc, pose, cam, hostF.x, hostF.y + 0.95, hostF.z, guestF.x, guestF.y + 0.95,
                        guestF.z, lightAt(mc, ax, k.ay(b) + 1, az));
            }
        }
    }

    private static void rope(
            VertexConsumer vc, PoseStack pose, Vec3 cam, double x0, double y0, double z0, double x1,
            double y1, double z1, int light) {
        double dx = x1 - x0, dy = y1 - y0, dz = z1 - z0;
        double len = Math.sqrt(dx * dx + dy * dy + dz * dz);
        // Spans under 0.3 or over 12 blocks are not drawn.
        if (len < 0.3 || len > 12) return;
        pose.pushPose();
        pose.translate(x0 - cam.x, y0 - cam.y, z0 - cam.z);
        pose.mulPose(Axis.YP.rotation((float) Math.atan2(dx, dz))); // local +Z along the span
        // Then pitches local +Z up or down to point at the far end.
        pose.mulPose(Axis.XP.rotation((float) -Math.atan2(dy, Math.sqrt(dx * dx + dz * dz))));
        var p = pose.last();
        // Length in box units at 16 per block: a 3-block span gives 48 units, split into four
        // 12-unit segments.
        float L = (float) (len * 16), seg = 0.9f;
        for (int s = 0; s < 4; s++) { // four segments following a single sag
            float z0s = L * s / 4, z1s = L * (s + 1) / 4;
            // The sag peaks mid-span: about -0.46, -1.11, -1.11 and -0.46 units for segments 0 to
            // 3.
            float sag = (float) (Math.sin((s + 0.5) / 4 * Math.PI) * -1.2);
            // Each segment overlaps its neighbours by 0.1 units at both ends.
            TownModel.box(vc,
                    p,
                    -seg / 2,
                    seg / 2,
                    sag - seg / 2,
                    sag + seg / 2,
                    z0s - 0.1f,
                    z1s + 0.1f,
                    0xFFB89A62,
                    light);
        }
        pose.popPose();
    }

    /** Handles scene fx ids 64-95; returns false for ids outside that range. */
    static boolean fx(int id, int value, TownClient.Fig f, TownClient.Bourg b, TownSceneClient.Known k, boolean audible) {
        if (id < 64 || id > 95) return false;
        double ax = k.ax(b), ay = k.ay(b), az = k.az(b);
        // Effects centre on the figure's head, or 1.4 blocks above the anchor when there is no
        // figure.
        Vec3 at = f != null ? TownSceneFx.head(f) : new Vec3(ax, ay + 1.4, az);
        // Mixing the scene seed, the id and the local tick makes repeated effects differ.
        long seed = k.scene.seed() * 31L + id * 977L + local;
        switch (id) {
            case 64: {
                // Value 0 ends live clouds within 6 blocks on each axis, a square rather than a
                // circle; any other value starts a new cloud.
                if (value == 0) { // end the clouds around this anchor
                    for (Cloud c : CLOUDS) {
                        if (c.on && !c.ending && Math.abs(c.x - ax) < 6.0 && Math.abs(c.z - az) < 6.0) {
                            c.ending = true;
                            c.end = local;
                        }
                    }
                    return true;
                }
                // May recycle the oldest live cloud when all four are in use.
                Cloud c = free();
                c.on = true;
                c.ending = false;
                c.x = ax;
                c.y = ay + 0.05;
                c.z = az;
                c.start = local;
                // Phases are reset so a recycled slot does not carry the old cloud's rotation.
                c.phaseO = 0.0;
                c.phase = 0.0;
                c.seed = seed;
                if (audible) play(ax, ay + 1.0, az, SoundEvents.WOOL_STEP, 0.7f, 0.7f);
                break;
            }
            case 65:
            case 66:
            case 67:
            case 68:
            case 69:
            case 70: {
                // a caption on the edge of the nearest cloud, else above the figure
                Cloud c = nearestCloud(ax, az);
                double x, y, z;
                if (c != null) {
                    // The angle comes from ten bits of the seed; the caption sits at 0.9 r, from
                    // 1.2 to 1.76 blocks up in steps of 0.08.
                    double ang = (seed >>> 7 & 0x3ffL) / 1023.0 * Math.PI * 2;
                    x = c.x + Math.cos(ang) * c.r * 0.9;
                    z = c.z + Math.sin(ang) * c.r * 0.9;
                    y = c.y + 1.2 + (seed >>> 3 & 7L) * 0.08;
                } else {
                    x = at.x;
                    y = at.y + 0.4;
                    z = at.z;
                }
                // Ids 65 to 70 index entries 0 to 5 of TownRivalIds.CARDS.
                card(x, y, z, TownRivalIds.CARDS[id - 65], 0xFFE24A);
                // Pitch rises by 0.05 per id, from 1.10 to 1.35.
                if (audible) play(x, y, z, SoundEvents.PLAYER_ATTACK_KNOCKBACK, 0.45f, 1.1f + (id - 65) * 0.05f);
                break;
            }
            case 71:
                // The seed's low bit picks one of the two texts.
                card(at.x, at.y + 0.5, at.z, (seed & 1L) == 0L ? "STRIKE !" : "BOUM !", 0xFFB84A);
                if (audible) play(at.x, at.y, at.z, SoundEvents.ZOMBIE_ATTACK_WOODEN_DOOR, 0.35f, 1.2f);
                break;
            case 72: {
                TownRivalClient.Joute j = TownRivalClient.joute(b.id);
                // Value 1 takes the guest's colours, anything else the host's; without a joute
                // fixed colours are used.
                int col = j == null ? 0xFFD24A : TownRivalClient.dye(value == 1 ? j.guestBg() : j.hostBg());
                int col2 = j == null ? 0xFFFFFF : TownRivalClient.dye(value == 1 ? j.guestFg() : j.hostFg());
                ClientFx.add(new FxEffects.Confetti(at.add(0.0, 0.8, 0.0), col, 40, 30, 0.13, seed));
                ClientFx.add(new FxEffects.Confetti(at.add(0.0, 0.9, 0.0), col2, 30, 26, 0.12, seed + 1L));
                break;
            }
            case 73:
                // Burst at the figure's feet, or just above the anchor.
                ClientFx.add(new FxEffects.Debris(feet(f, ax, ay, az), 0xD8281E, 24, 10, 0.05, seed));
                break;
            case 74:
                ClientFx.add(new FxEffects.Puff(feet(f, ax, ay, az).add(0.0, 0.2, 0.0), 0xC8B89A, 20, 0.5,
                        Vec3.ZERO, true, 0.5f, seed));
                break;
            case 75:
                ClientFx.add(new FxEffects.Debris(at, 0x8A5A2B, 30, 14, 0.07, seed));
                break;
            case 76:
                ClientFx.add(new FxEffects.Sparkles(at, 0xE8DCC0, 28, 10, 0.5, 0.3, seed));
                break;
            case 77:
                ClientFx.add(new FxEffects.Confetti(at.add(0.0, 0.5, 0.0), 0xFFFFFF, 34, 24, 0.08, seed));
                if (audible) play(at.x, at.y, at.z, SoundEvents.CHICKEN_AMBIENT, 0.6f, 1.0f);
                break;
            case 78:
                ClientFx.add(new FxEffects.Sparkles(at.add(0.0, 1.0, 0.0), 0xFFF2B0, 60, 16, 0.6, 1.2, seed));
                break;
            case 79:
                ClientFx.add(new TownSceneFx.Stars(at, 56, seed));
                break;
            // Ids 80 to 95 do nothing but still return true.
            default:
                break;
        }
        return true;
    }

    /** Plays the sound for scene sound ids 64-95; returns false for ids outside that range. */
    static boolean sound(int id, double x, double y, double z) {
        if (id < 64 || id > 95) return false;
        switch (id) {
            case 64 -> play(x, y, z, SoundEvents.NOTE_BLOCK_BASEDRUM.value(), 0.6f, 0.9f);
            case 65 -> play(x, y, z, SoundEvents.WOOL_STEP, 0.6f, 0.7f);
            case 66 -> play(x, y, z, SoundEvents.PLAYER_ATTACK_KNOCKBACK, 0.4f, 1.2f);
            case 67 -> play(x, y, z, SoundEvents.WOOL_PLACE, 0.8f, 0.55f);
            case 68 -> play(x, y, z, SoundEvents.WOOD_HIT, 0.5f, 0.8f);
            case 69 -> play(x, y, z, SoundEvents.CHICKEN_AMBIENT, 0.6f, 1.0f);
            case 70 -> play(x, y, z, SoundEvents.GOAT_HORN_SOUND_VARIANTS.get(0).value(), 0.5f, 1.0f);
            case 71 -> play(x, y, z, SoundEvents.VILLAGER_NO, 0.5f, 0.7f);
            // Ids 72 to 95 all play this sound.
            default -> play(x, y, z, SoundEvents.VILLAGER_CELEBRATE, 0.5f, 1.0f);
        }
        return true;
    }

    /**
     * Throws a projectile of kind 2-6 from the figure towards its target, or towards a spot of
     * ground near the figure when there is no target. Only nearby figures throw; the return value
     * says whether the kind was handled here.
     */
    static boolean thrown(
            TownClient.Fig f,
            TownClient.Fig target,
            int kind,
            boolean near,
            boolean audible,
            TownSceneClient.Known k,
            TownClient.Bourg b) {
        // Kinds outside 2 to 6 return false so the caller can handle them elsewhere.
        if (kind < 2 || kind > 6) return false;
        // A far-away or missing figure counts as handled without drawing anything.
        if (!near || f == null) return true;
        Vec3 from = TownSceneFx.body(f, f.bodyYaw, -6.0, 30.0, 4.0);
        Vec3 to;
        if (target != null)
            // kinds 2-4 land low at the target, the others at its head
            to = kind != 3 && kind != 2 && kind != 4
                    ? TownSceneFx.head(target)
                    : new Vec3(target.x + 0.5 * Math.sin(target.bodyYaw), target.y + 0.1, target.z);
        else {
            // Without a target the projectile lands 2.5 blocks away, at an angle that turns 0.37
            // radians per tick and is offset by the figure id.
            double a = ((local * 0.37 + f.id) % (Math.PI * 2));
            to = new Vec3(f.x + Math.cos(a) * 2.5, f.y + 0.1, f.z + Math.sin(a) * 2.5);
        }
        // The nano clock serves as the effect's seed.
        ClientFx.add(new Flying(from, to, kind, audible, System.nanoTime()));
        return true;
    }

    private static Vec3 feet(TownClient.Fig f, double ax, double ay, double az) {
        // 0.1 blocks above the figure's feet, or above the anchor when there is no figure.
        return f != null ? new Vec3(f.x, f.y + 0.1, f.z) : new Vec3(ax, ay + 0.1, az);
    }

    private static Cloud free() {
        // Returns the first free slot; otherwise the live cloud with the earliest start.
        Cloud oldest = CLOUDS[0];
        for (Cloud c : CLOUDS) {
            if (!c.on) return c;
            if (c.start < oldest.start) oldest = c;
        }
        return oldest; // all in use: recycle the oldest
    }

    /** The nearest active, not-ending cloud within 12 blocks, or null. */
    private static Cloud nearestCloud(double x, double z) {
        Cloud best = null;
        double bd = 12 * 12;
        for (Cloud c : CLOUDS) {
            if (!c.on || c.ending) continue;
            double d = (c.x - x) * (c.x - x) + (c.z - z) * (c.z - z);
            if (d < bd) {
                bd = d;
                best = c;
            }
        }
        return best;
    }

    private static void card(double x, double y, double z, String text, int color) {
        // Takes the first free card; when all twelve are live, the one with the earliest start is
        // reused.
        Card best = CARDS[0];
        for (Card k : CARDS) {
            if (!k.on) {
                best = k;
                break;
            }
            if (k.start < best.start) best = k;
        }
        best.on = true;
        best.x = x;
        best.y = y;
        best.z = z;
        best.start = local;
        best.text = text;
        best.color = color;
    }

    private static void play(double x, double y, double z, SoundEvent s, float vol, float pitch) {
        var mc = Minecraft.getInstance();
        // Does nothing without a level; the sound plays in the neutral category with no distance
        // delay.
        if (mc.level != null) mc.level.playLocalSound(x, y, z, s, SoundSource.NEUTRAL, vol, pitch, false);
    }

    private static void play(
            double x, double y, double z, Holder<SoundEvent> s, float vol, float pitch) {
        // Unwraps registry holders such as the note block and goat horn sounds.
        play(x, y, z, s.value(), vol, pitch);
    }

    /** A projectile flying in an arc (kind 4 flies flat), with a burst and a sound on impact. */
    static final class Flying extends FxEffect {
        private final Vec3 from, to;
        private final int kind;
        private final boolean audible;

        Flying(Vec3 from, Vec3 to, int kind, boolean audible, long seed) {
            // Kind 4 passes 26 instead of 15 to the base effect, and its path is made flat by
            // raising the start to the target's height plus 0.25 and the end by 0.25.
            super(to, kind == 4 ? 26 : 15, seed);
            this.from = kind == 4 ? new Vec3(from.x, to.y + 0.25, from.z) : from;
            this.to = kind == 4 ? to.add(0, 0.25, 0) : to;
            this.kind = kind;
            this.audible = audible;
        }

        @Override public void render(FxContext ctx) {
            float t = progress(ctx.partial);
            // The arc peaks at 0.4 + 0.12 x distance at mid-flight: a 5-block throw rises 1.0
            // block; kind 4 gets no arc.
            double h = kind == 4 ? 0 : 0.4 + 0.12 * from.distanceTo(to);
            Vec3 c = new Vec3(
                    from.x + (to.x - from.x) * t,
                    from.y + (to.y - from.y) * t + Math.sin(t * Math.PI) * h,
                    from.z + (to.z - from.z) * t);
            // Spin grows with age, more slowly for kind 4.
            float spin = (age + ctx.partial) * (kind == 4 ? 0.35f : 0.5f);
            int color = switch (kind) {
                case 2 -> 0x6E4A2E;
                case 3 -> 0xC8241A;
                case 4 -> 0x8A5A2B;
                case 5 -> 0x4A3A2A;
                default -> 0xA07A4A;
            };
            // Billboard half-size: 0.25 for kind 4, 0.075 for kind 3 and 0.12 for the rest.
            double hs = kind == 4 ? 0.25 : kind == 3 ? 0.075 : 0.12;
            FxGeom.billboard(ctx.translucent, ctx.matrix, ctx.camLeft, ctx.camUp, c, hs, spin,
                    color, 1f);
            if (kind == 4) { // a smaller hoop drawn just in front, towards the camera
                Vec3 toCam = ctx.cam.subtract(c);
                double l = toCam.length();
                // The offset is guarded against a near-zero distance to the camera, when the hoop
                // stays at the centre.
                Vec3 c2 = l > 1e-4 ? c.add(toCam.scale(0.02 / l)) : c;
                FxGeom.billboard(ctx.translucent, ctx.matrix, ctx.camLeft, ctx.camUp, c2, hs * 0.7,
                        spin + 0.4f, HOOP, 1f);
            }
        }

        @Override public List<FxEffect> onFinish() {
            // The seed is drawn before the sound, so the burst is the same whether or not the
            // throw is audible.
            long seed = rng.nextLong();
            if (audible) {
                var mc = Minecraft.getInstance();
                SoundEvent s = switch (kind) {
                    case 2 -> SoundEvents.WOOL_PLACE;
                    case 3 -> SoundEvents.SLIME_SQUISH_SMALL;
                    case 4 -> SoundEvents.ZOMBIE_ATTACK_WOODEN_DOOR;
                    default -> SoundEvents.WOOD_STEP;
                };
                if (mc.level != null)
                    mc.level.playLocalSound(
                            to.x, to.y, to.z, s, SoundSource.NEUTRAL, 0.5f,
                            kind == 2 ? 0.55f : 1.1f, false);
            }
            // Kinds 3 and 4 burst into debris; kinds 2, 5 and 6 leave a puff.
            if (kind == 3) return List.of(new FxEffects.Debris(to, 0xD8281E, 22, 10, 0.05, seed));
            if (kind == 4)
                return List.of(new FxEffects.Debris(to, 0x8A5A2B, 28, 12, 0.07, seed));
            return List.of(new FxEffects.Puff(to, 0xC8B89A, 16, 0.3, Vec3.ZERO, true, 0.5f, seed));
        }
    }
}
