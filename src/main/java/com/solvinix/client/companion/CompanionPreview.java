package com.solvinix.client.companion;

import com.mojang.blaze3d.platform.Lighting;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.solvinix.client.ClientRankData;
import com.solvinix.client.companion.model.CompanionModel;
import com.solvinix.client.companion.model.ModelWalker;
import com.solvinix.client.companion.model.Part;
import com.solvinix.client.companion.model.Pose;
import com.solvinix.client.companion.species.AnimState;
import com.solvinix.client.companion.species.Rigs;
import com.solvinix.client.companion.species.Species;
import com.solvinix.client.companion.species.VanillaSpecies;
import com.solvinix.config.GradeDefinition;
import com.solvinix.data.Companions;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.Util;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;

/**
 * Client-only GUI render of a companion: the species mesh animated by its rig, for the preview
 * modes, for baked busts and for head portraits.
 */
public final class CompanionPreview {
    // Preview modes.
    public static final int MODE_IDLE = 0;
    public static final int MODE_WALK = 1;
    public static final int MODE_RUN = 2;
    public static final int MODE_SIT = 3;
    public static final int MODE_SLEEP = 4;
    public static final int MODE_PLAY = 5;
    public static final int MODE_FLY = 6;

    private CompanionPreview() {
    }

    /** Extended action ids played in turn by {@link #MODE_PLAY}. */
    private static final int[] PLAY_ACTIONS = {9, 10, 4, 5, 6};

    /** Faint plate drawn behind a vanilla species' head portrait. */
    private static final int MEDALLION = 0x1CFFFFFF;

    /** Per-species scratch (a preview is one species at a time). */
    private static final class Scratch {
        Pose pose;
        /**
         * 16 floats, one 4×4 matrix, per part index.
         */
        float[] mats;
        boolean[] vis;
        /** This render's visibility limited to the head chain, no per-frame allocation. */
        boolean[] headVis;
        /** Parts in the head part's subtree; the head portrait draws exactly these. */
        boolean[] inHead;
        /** Reused every frame to avoid allocating an animation state per render. */
        final AnimState anim = new AnimState();
        /** Rest-pose {@code min x,y,z, max x,y,z}: frame fit, and the portrait head fit. */
        float[] box;
        float[] headBox;
        /** Scratch for {@link VanillaSpecies#portraitPose}. */
        final float[] tmp32 = new float[32];
    }

    // The 1-pixel rim around a vanilla head portrait: a flat black silhouette of the head, drawn
    // four times offset by one pixel and placed behind the bust.
    private static final int RIM_OVERLAY = OverlayTexture.pack(15, 10);
    /**
     * Right, left, down and up by one pixel, paired with RIM_DY.
     */
    private static final int[] RIM_DX = {1, -1, 0, 0};
    private static final int[] RIM_DY = {0, 0, 1, -1};

    /** One cached scratch per species model. */
    private static final Map<CompanionModel, Scratch> SCRATCH = new HashMap<>();

    private static Scratch scratch(Species sp) {
        CompanionModel m = sp.model();
        // One scratch per model instance.
        Scratch s = SCRATCH.get(m);
        if (s != null) {
            return s;
        }
        Scratch out = new Scratch();
        out.pose = new Pose(m);
        out.mats = new float[m.partCount() * 16];
        out.vis = new boolean[m.partCount()];
        out.headVis = new boolean[m.partCount()];
        float[] rest = ModelWalker.rest(m);
        // The head chain: the portrait's visibility and the fit of the bust.
        Part head = sp instanceof VanillaSpecies v ? v.headPart() : m.part("head");
        if (head != null) {
            out.inHead = new boolean[m.partCount()];
            for (Part p : m.parts()) {
                // A part belongs to the head set if it is the head or any descendant of it. This
                // runs once per model.
                for (Part a = p; a != null; a = a.parent) {
                    if (a == head) {
                        out.inHead[p.index] = true;
                        break;
                    }
                }
            }
        }
        out.box = bounds(m, rest, null);
        // Without a head part, the head fit reuses the whole-body box.
        out.headBox = out.inHead == null ? out.box : bounds(m, rest, out.inHead);
        SCRATCH.put(m, out);
        return out;
    }

    /** World-space {@code min x,y,z, max x,y,z} over every visible quad corner at rest, for
     *  {@code only} parts (null = whole model). Hidden-by-default branches are excluded. */
    private static float[] bounds(CompanionModel m, float[] rest, boolean[] only) {
        // Starts inverted so the first corner overwrites it. It stays inverted only when no quad
        // counted.
        float[] b = {Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE,
                -Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE};
        float[] tmp = new float[3];
        for (CompanionModel.Quad q : m.quads()) {
            if (only != null && !only[q.part]) continue;
            boolean hidden = false;
            // A quad counts as hidden if its part or any ancestor is hidden by default.
            for (Part p = q.cube.part; p != null && !hidden; p = p.parent) hidden = p.hiddenByDefault();
            if (hidden) continue;
            for (int k = 0; k < 4; k++) {
                ModelWalker.point(rest, q.part * 16, q.pos[k * 3], q.pos[k * 3 + 1], q.pos[k * 3 + 2], tmp);
                for (int i = 0; i < 3; i++) {
                    b[i] = Math.min(b[i], tmp[i]);
                    b[i + 3] = Math.max(b[i + 3], tmp[i]);
                }
            }
        }
        // A rig with no visible quad fits the classic 8 px dummy.
        if (b[0] > b[3]) return new float[]{-4, 0, -4, 4, 8, 4};
        return b;
    }

    /** The current rank's colour as RGB, or a default blue when there is no rank. */
    private static int selfTint() {
        GradeDefinition g = ClientRankData.getCurrentGrade();
        // Drops the alpha byte and keeps the RGB.
        return g == null ? 0x3A5AC0 : g.color() & 0x00FFFFFF;
    }

    /**
     * @param size    on-screen size in GUI px
     * @param yaw     horizontal facing in degrees
     * @param animTime animation clock in seconds
     */
    public static void render(GuiGraphics gg, int cx, int cy, int size, float yaw,
                              String companionId, float animTime) {
        render(gg, cx, cy, size, yaw, companionId, animTime, false);
    }

    /**
     * @param happy plays the happy gesture loop instead of the idle one
     */
    public static void render(GuiGraphics gg, int cx, int cy, int size, float yaw,
                              String companionId, float animTime, boolean happy) {
        render(gg, cx, cy, size, yaw, companionId, animTime, happy ? MODE_HAPPY : MODE_IDLE);
    }

    /**
     * Kept apart from the public modes 0–6.
     */
    private static final int MODE_HAPPY = 100;

    public static void render(GuiGraphics gg, int cx, int cy, int size, float yaw,
                              String companionId, float animTime, int mode) {
        render(gg, cx, cy, size, yaw, companionId, animTime, mode, 1f);
    }

    /**
     * The animation preview in any mode. {@code alpha} fades the whole preview; at or below 0.01
     * nothing is drawn.
     */
    public static void render(GuiGraphics gg, int cx, int cy, int size, float yaw,
                              String companionId, float animTime, int mode, float alpha) {
        render(gg, cx, cy, size, yaw, companionId, animTime, mode, alpha, 0);
    }

    public static void render(GuiGraphics gg, int cx, int cy, int size, float yaw,
                              String companionId, float animTime, int mode, float alpha, int hearts) {
        // An unknown id, or a companion with no baked texture or species, draws nothing.
        if (alpha <= 0.01f || companionId == null) return;
        Companions.Companion companion = Companions.byId(companionId);
        if (companion == null) return;
        CompanionTextures.Baked baked = CompanionTextures.get(companionId);
        if (baked == null) return;
        Species sp = baked.species;
        if (sp == null) return;

        Scratch scr = scratch(sp);
        // The scratch is shared per model. Each call animates and draws before it returns, so
        // calls must not interleave.
        AnimState anim = scr.anim.reset();
        // Clamped to 0–5.
        anim.hearts = Math.max(0, Math.min(5, hearts));
        // Animation clock in ticks.
        float t = animTime * 20f;
        anim.time = t;
        // Derived from the id, so a given companion always blinks on the same schedule.
        anim.seed = companionId.hashCode();
        boolean flier = companion.move() == Companions.Locomotion.FLY;
        boolean floater = companion.move() == Companions.Locomotion.FLOAT;
        anim.fly = flier ? 1f : 0f;
        anim.detail = true;
        anim.blink = Rigs.blink(t, anim.seed);

        float lift = 0f;             // GUI px the whole body is raised
        // Gait phase divisor, scaled by the species' gait size.
        float stride = 0.35f * CompanionSize.gaitScale(sp) / 0.42f;
        switch (mode) {
            case MODE_WALK -> {       anim.walkSpeed = 1f;       anim.walkPhase = phase(t, 0.1, stride); anim.fly = 0f; anim.onGround = true;
                                      if (companion.move() == Companions.Locomotion.HOP) lift = hop(anim, t, 14f, size);
                                      // A floater does not walk: it bobs above the ground instead.
                                      if (floater) { anim.onGround = true; lift = size * 0.06f * (1 + (float) Math.sin(t * BOB_RATE)); }}
            case MODE_RUN -> {        anim.walkSpeed = 2f;       anim.walkPhase = phase(t, 0.2, stride); anim.fly = 0f; anim.onGround = true;
                                      if (companion.move() == Companions.Locomotion.HOP) lift = hop(anim, t, 10f, size);
                                      if (floater) { anim.onGround = true; lift = size * 0.06f * (1 + (float) Math.sin(t * BOB_RATE)); }}
            // The head sways ±0.35 rad over about 209 ticks.
            case MODE_SIT -> {        anim.sit = 1f;             anim.fly = 0f; anim.headYaw = (float) Math.sin(t * 0.03f) * 0.35f; }
            // Forces blink to 1 for the whole sleep, replacing the computed blink.
            case MODE_SLEEP -> {      anim.sleep = 1f;           anim.fly = 0f; anim.blink = 1f; }
            case MODE_PLAY -> {
                anim.happy = 1f;
                // Cycles through PLAY_ACTIONS, one gesture per 40 ticks: each plays over 34 ticks,
                // then rests.
                float w = t % (PLAY_ACTIONS.length * 40f);
                int i = (int) (w / 40f);
                float gt = (w - i * 40f) / 34f;
                if (gt <= 1f) {
                    int ex = PLAY_ACTIONS[i];
                    anim.actionEx = ex;
                    anim.action  = AnimState.legacy(ex);
                    anim.actionT = gt;
                    // Jumping gestures carry the body up along an arc.
                    if (ex == 5 || ex == 9) {
                        float rise = (float) Math.sin(Math.PI * gt);
                        lift = size * 0.22f * rise;
                        anim.onGround = rise < 0.05f;
                        anim.vy = (float) Math.cos(Math.PI * gt) * 0.2f;
                    }
                }
            }
            case MODE_FLY -> {        // Hovers above the frame; only a floater counts as grounded.
                                      anim.fly = 1f; anim.walkSpeed = 1.2f; anim.walkPhase = phase(t, 0.14, stride); anim.onGround = floater;
                                      anim.vy = (float) Math.cos(t * BOB_RATE) * 0.03f;
                                      // Lift swings between 0.07·size and 0.17·size.
                                      lift = size * (0.12f + 0.05f * (float) Math.sin(t * BOB_RATE)); }
            case MODE_HAPPY -> {      anim.happy = 1f;
                                      // A 100-tick loop: a 60-tick gesture, then a 40-tick one.
                                      float w = t % 100f;
                                      if (w < 60f) { anim.action = 6; anim.actionT = w / 60f; }
                                      else        { anim.action = 5; anim.actionT = (w - 60f) / 40f; } }
            default -> {
                // Idle: a 240-tick loop with two short gestures.
                float w = t % 240f;
                // Outside these two windows the idle loop plays no action.
                if (w >= 120f && w < 165f)  { anim.action = 2; anim.actionT = (w - 120f) / 45f; }
                else if (w >= 200f && w < 236f) { anim.action = 6; anim.actionT = (w - 200f) / 36f; }
            }
        }

        CompanionMesh.animate(sp, scr.pose, anim, scr.mats, scr.vis);
        draw(gg, cx, cy, size, yaw, sp, scr, baked, lift, alpha);
    }

    /**
     * Static render of a baked creature in its rest pose: slow idle and the real blink, no gait,
     * no actions.
     */
    public static void renderBaked(GuiGraphics gg, int cx, int cy, int size, float yaw,
                                   Species sp, CompanionTextures.Baked baked, int seed, float animTime) {
        if (sp == null || baked == null || sp.model() == null) return;
        Scratch scr = scratch(sp);
        AnimState anim = scr.anim.reset();
        float t = animTime * 20f;
        anim.time = t;
        anim.seed = seed;
        anim.fly = 0f;
        anim.onGround = true;
        anim.detail = true;
        anim.blink = Rigs.blink(t, seed);
        CompanionMesh.animate(sp, scr.pose, anim, scr.mats, scr.vis);
        draw(gg, cx, cy, size, yaw, sp, scr, baked, 0f, 1f);
    }

    private static void draw(GuiGraphics gg, int cx, int cy, int size, float yaw,
                             Species sp, Scratch scr, CompanionTextures.Baked baked, float lift, float alpha) {
        CompanionModel model = sp.model();
        // Fit the frame to the rest bounds projected on the view axis, so the animation never
        // changes the scale.
        float[] bx = scr.box;
        double a = Math.toRadians(180 - yaw);
        float ca = (float) Math.cos(a), sa = (float) Math.sin(a);
        // Projects the rest box onto the screen axis. Example: an 8-wide, 16-deep box at yaw 90
        // gives ca = 0, sa = 1, so w = 16.
        float w = Math.abs(bx[3] - bx[0]) * Math.abs(ca) + Math.abs(bx[5] - bx[2]) * Math.abs(sa);
        // Measured from min(0, bottom), so a body resting above y = 0 still fits the ground line.
        float h = bx[4] - Math.min(0f, bx[1]);
        // Width may run 1.3× the height before it drives the scale. Example: size 64, h 8, w 16
        // gives w/1.3 ≈ 12.3 and s ≈ 5.2. The floor of 4 caps the scale for tiny rigs.
        float s = size / Math.max(4f, Math.max(h, w / 1.3f));
        // Centre on the body midline, so the lift never moves the creature sideways.
        float midX = (bx[0] + bx[3]) * 0.5f * ca + (bx[2] + bx[5]) * 0.5f * sa;
        PoseStack pose = gg.pose();
        pose.pushPose();
        pose.translate(cx - midX * s, cy - lift, 120f);
        // The negative y scale turns model y-up into GUI y-down. This is also why subtracting lift
        // on the line above raises the body.
        pose.scale(s, -s, s);
        pose.mulPose(Axis.XP.rotationDegrees(10f));
        pose.mulPose(Axis.YP.rotationDegrees(180 - yaw));
        Lighting.setupForEntityInInventory();
        MultiBufferSource.BufferSource buf = gg.bufferSource();
        ResourceLocation tex = baked.texture();
        // Stay opaque unless the species is translucent or a fade is in progress; the fade goes
        // into the vertex alpha.
        boolean fading = alpha < 0.995f;
        boolean glassy = sp.translucent() || fading;
        // Rounds to a byte. Example: alpha 0.5 gives 128.
        int a8 = Math.max(0, Math.min(255, (int) (alpha * 255f + 0.5f)));
        int color = fading ? (a8 << 24) | 0xFFFFFF : 0xFFFFFFFF;
        RenderType form = glassy
                ? RenderType.itemEntityTranslucentCull(tex)
                : RenderType.entityCutoutNoCull(tex);
        // Only vanilla species take the rank colour.
        int tint = sp instanceof VanillaSpecies ? selfTint() : 0xFFFFFF;
        CompanionMesh.emit(buf.getBuffer(form), pose.last(),
                model, scr.mats, scr.vis, color, tint, 0xF000F0, OverlayTexture.NO_OVERLAY, glassy, 1f, false);
        // The body batch is ended before the glow layer, so the glow draws over it.
        buf.endBatch(form);
        ResourceLocation glow = baked.glowTexture();
        if (glow != null) {
            // Emissive layer; darkened while fading, like the body.
            RenderType light = RenderType.eyes(glow);
            // The eyes layer blends additively, so the fade scales its RGB by a8 instead of its
            // alpha.
            int gcol = fading ? (0xFF000000 | a8 << 16 | a8 << 8 | a8) : 0xFFFFFFFF;
            CompanionMesh.emit(buf.getBuffer(light), pose.last(),
                    model, scr.mats, scr.vis, gcol, 0xF000F0, false);
            buf.endBatch(light);
        }
        // Pending GUI draws are flushed while this pose is still pushed. Lighting is then put back
        // to the GUI item setup.
        gg.flush();
        pose.popPose();
        Lighting.setupFor3DItems();
    }

    /**
     * The companion's head alone, cropped to the square. A vanilla species is framed by its
     * portrait camera over a faint plate, with a dark rim; other species are fitted to the head
     * chain's rest bounds.
     */
    public static void renderHead(GuiGraphics gg, String companionId, int x, int y, int size) {
        // Squares under 4 px draw nothing.
        if (companionId == null || size < 4) return;
        Companions.Companion bc = Companions.byId(companionId);
        if (bc == null) return;
        CompanionTextures.Baked baked = CompanionTextures.get(companionId);
        if (baked == null || baked.species == null) return;
        Species sp = baked.species;
        CompanionModel model = sp.model();

        Scratch scr = scratch(sp);
        // A live bust: idle and blink on a millis clock; only the head chain is drawn.
        float t = (Util.getMillis() % 3_600_000L) / 50f;
        AnimState anim = scr.anim.reset();
        anim.time = t;
        anim.seed = companionId.hashCode();
        anim.fly = 0f;
        anim.detail = true;
        anim.blink = Rigs.blink(t, anim.seed);
        CompanionMesh.animate(sp, scr.pose, anim, scr.mats, scr.vis);
        // Must follow animate, because it rewrites the freshly animated matrices.
        if (sp instanceof VanillaSpecies v2) v2.portraitPose(scr.mats, scr.tmp32);
        boolean[] vis = scr.vis;
        // Without a head part, the whole visible model is drawn.
        if (scr.inHead != null) {
            for (int i = 0; i < vis.length; i++) {
                scr.headVis[i] = vis[i] && scr.inHead[i];
            }
            vis = scr.headVis;
        }

        // Vanilla species get a faint plate with clipped corners behind the portrait.
        boolean rim = sp instanceof VanillaSpecies;
        if (rim) {
            // These three fills form the square minus its four corner pixels.
            gg.fill(x + 1, y, x + size - 1, y + size, MEDALLION);
            gg.fill(x, y + 1, x + 1, y + size - 1, MEDALLION);
            gg.fill(x + size - 1, y + 1, x + size, y + size - 1, MEDALLION);
        }

        // The finally block below always undoes the scissor, pose and lighting, even if a draw
        // throws.
        gg.enableScissor(x, y, x + size, y + size);
        PoseStack pose = gg.pose();
        pose.pushPose();
        try {
            if (sp instanceof VanillaSpecies vspecies) {
                VanillaSpecies.Portrait pr = vspecies.portrait();
                // Maps the portrait half-extent to half the square.
                float s = size / (2f * pr.half);
                Lighting.setupForEntityInInventory();
                MultiBufferSource.BufferSource buf = gg.bufferSource();
                RenderType tex = RenderType.entityCutoutNoCull(baked.texture());
                // Translucent species get no rim, so the loop runs zero times for them.
                for (int r = 0; r < (sp.translucent() ? 0 : 4); r++) {
                    pose.pushPose();
                    // Rim passes sit behind the bust.
                    headFrame(pose, pr, s, x + size / 2f + RIM_DX[r], y + size / 2f + RIM_DY[r],
                            120f - size * 2f - 4);
                    CompanionMesh.emit(buf.getBuffer(tex), pose.last(),
                            model, scr.mats, vis, 0xFF000000, 0xFFFFFF,
                            0xF000F0, RIM_OVERLAY, false, 1f, false);
                    pose.popPose();
                }
                // The rim batch is ended before the bust camera is set, so both share one render
                // type without mixing.
                buf.endBatch(tex);
                headFrame(pose, pr, s, x + size / 2f, y + size / 2f, 120f);
            } else {
                float[] b = scr.headBox;
                float span = Math.max(b[3] - b[0], Math.max(b[4] - b[1], b[5] - b[2]));
                // Leaves a margin around the largest head extent. Example: size 32, span 8 gives s
                // = 27.52/8.96 ≈ 3.07. The floor of 2 caps the scale for tiny heads.
                float s = size * 0.86f / Math.max(2f, span * 1.12f);
                pose.translate(x + size / 2f, y + size / 2f, 120f);
                pose.scale(s, -s, s);
                pose.mulPose(Axis.XP.rotationDegrees(8f));
                pose.mulPose(Axis.YP.rotationDegrees(35f));
                // Moves the head-box centre to the origin, so the tilt and turn pivot about the
                // head.
                pose.translate(-(b[0] + b[3]) * 0.5f, -(b[1] + b[4]) * 0.5f, -(b[2] + b[5]) * 0.5f);
            }
            Lighting.setupForEntityInInventory();
            MultiBufferSource.BufferSource buf = gg.bufferSource();
            boolean glassy = sp.translucent();
            RenderType form = glassy
                    ? RenderType.itemEntityTranslucentCull(baked.texture())
                    : RenderType.entityCutoutNoCull(baked.texture());
            int tint = sp instanceof VanillaSpecies ? selfTint() : 0xFFFFFF;
            CompanionMesh.emit(buf.getBuffer(form), pose.last(),
                    model, scr.mats, vis, 0xFFFFFFFF, tint, 0xF000F0, OverlayTexture.NO_OVERLAY, glassy, 1f, false);
            buf.endBatch(form);
            ResourceLocation glow = baked.glowTexture();
            if (glow != null) {
                RenderType light = RenderType.eyes(glow);
                CompanionMesh.emit(buf.getBuffer(light), pose.last(),
                        model, scr.mats, vis, 0xFFFFFFFF, 0xF000F0, false);
                buf.endBatch(light);
            }
            gg.flush();
        } finally {
            pose.popPose();
            gg.disableScissor();
            Lighting.setupFor3DItems();
        }
    }

    /** The head-frame camera — pitch · yaw · level, about the head bone — centred on
     *  ({@code cx}, {@code cy}) so the rim passes reuse the exact camera the bust renders with. */
    private static void headFrame(PoseStack pose, VanillaSpecies.Portrait pr, float s, float cx, float cy, float cz) {
        // oy is added rather than subtracted because the next scale flips y.
        pose.translate(cx - pr.ox * s, cy + pr.oy * s, cz);
        pose.scale(s, -s, s);
        pose.mulPose(Axis.XP.rotationDegrees(pr.pitch));
        pose.mulPose(Axis.YP.rotationDegrees(pr.yaw));
        pose.mulPose(Axis.XP.rotation(pr.levelRad));
        // Runs last, so the head bone pivot is what the rotations above turn about.
        pose.translate(-pr.ax, -pr.ay, -pr.az);
    }

    /** Bob rate of hovering bodies, in radians per tick. */
    private static final float BOB_RATE = 0.12f;

    /** Gait phase for a rate in cycles per tick, wrapped to keep float precision. */
    private static float phase(float t, double rate, float stride) {
        // The wrap is 1000 whole cycles of 2π, so it drops precision without jumping the phase.
        // The stride is floored at 0.05 to keep the divisor positive. Example: t = 100, rate 0.1,
        // stride 0.35 gives 100·0.1·2π/0.35 ≈ 179.5 rad.
        return (float) (t * rate * Math.PI * 2.0 / Math.max(0.05f, stride) % 6283.1855);
    }

    /**
     * One hop: airborne for the first 70% of the period, then grounded while {@code anim.landing}
     * decays from 1 to 0. Returns the lift in GUI px.
     */
    private static float hop(AnimState anim, float t, float period, int size) {
        // Example: with a 14-tick period the body is airborne for ticks 0–9.8, and landing falls
        // from 1 to 0 over ticks 9.8–14.
        float u = (t % period) / period;
        float airFrac = 0.7f;
        if (u < airFrac) {
            // Airborne: the body rises along a sine, the peak at mid-flight.
            float k = u / airFrac;
            anim.onGround = false;
            anim.vy = (float) Math.cos(Math.PI * k) * 0.25f;
            // The peak lift is 0.18·size, reached at k = 0.5.
            return size * 0.18f * (float) Math.sin(Math.PI * k);
        }
        // Grounded for the landing share: the body stays at lift 0.
        anim.onGround = true;
        anim.landing = 1f - (u - airFrac) / (1f - airFrac);
        return 0f;
    }

    /** Preview modes offered for a companion; fliers and floaters also get {@link #MODE_FLY}. */
    public static int[] modesFor(Companions.Companion bc) {
        // A null companion gets the ground-only list.
        boolean fly = bc != null && (bc.move() == Companions.Locomotion.FLY
                || bc.move() == Companions.Locomotion.FLOAT);
        return fly
                ? new int[]{MODE_IDLE, MODE_FLY, MODE_WALK, MODE_RUN, MODE_SIT, MODE_SLEEP, MODE_PLAY}
                : new int[]{MODE_IDLE, MODE_WALK, MODE_RUN, MODE_SIT, MODE_SLEEP, MODE_PLAY};
    }

    public static String modeLabel(int mode) {
        // Unknown modes are labelled idle, matching the default branch in render.
        return switch (mode) {
            case MODE_WALK -> "Marche";
            case MODE_RUN -> "Course";
            case MODE_SIT -> "Assis";
            case MODE_SLEEP -> "Dort";
            case MODE_PLAY -> "Joue";
            case MODE_FLY -> "Vol";
            default -> "Repos";
        };
    }
}
