/*
 * Draws a tier's voxel bomb as an animated 3D preview inside a GUI. gui takes the tier's baked
 * texture from CompanionTextures, built by a Painter running BombPaint, and a cached per-tier
 * Scratch holding the pose and per-part buffers. It then animates bob, fuse sway and spark
 * flicker, lets ModelWalker turn the pose into part matrices, and emits the mesh in a cutout pass
 * followed, when a glow texture exists, by an eyes pass tinted with grey.
 */
package com.solvinix.client.bomb;

import com.mojang.blaze3d.platform.Lighting;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.solvinix.client.companion.CompanionMesh;
import com.solvinix.client.companion.CompanionTextures;
import com.solvinix.client.companion.model.ModelWalker;
import com.solvinix.client.companion.model.Pose;
import com.solvinix.client.companion.paint.Look;
import com.solvinix.client.companion.paint.Painter;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

/**
 * La bombe voxel en 3D dans les interfaces.
 *
 * Rendu : un {@link CompanionMesh#emit} du modèle du palier avec sa texture
 * peinte, puis une passe de lueur si la texture en a une.
 */
public final class BombPreview {

    private BombPreview() {}

    // ============================================================ scratch

    /** État de pose réutilisé, un par palier. */
    private static final class Scratch {
        final BombModel model;
        final Pose pose;
        final float[] mats;
        final boolean[] vis;

        Scratch(BombModel m) {
            model = m;
            pose = new Pose(m.model);
            // One 4x4 matrix (16 floats) per part, plus one visibility flag per part;
            // ModelWalker.compute fills both each frame.
            mats = new float[m.model.partCount() * 16];
            vis = new boolean[m.model.partCount()];
        }
    }

    private static final Scratch[] SCRATCH = new Scratch[3];

    private static Scratch scratch(int power) {
        // Out-of-range tiers are clamped, so power 5 uses tier 2 and -1 uses tier 0.
        int p = Math.max(0, Math.min(2, power));
        if (SCRATCH[p] == null) SCRATCH[p] = new Scratch(BombModel.get(p));
        return SCRATCH[p];
    }

    // ======================================================= atlas baking

    /** Texture du palier, demandée à CompanionTextures sous la clé du palier. */
    private static CompanionTextures.Baked baked(int power) {
        BombModel m = BombModel.get(power);
        int[] body = BombPaint.body(m.power);
        int[] band = BombPaint.band(m.power);
        int light = BombPaint.LIGHT[m.power];
        // The key carries the tier so each tier gets its own texture; the lambda builds a Painter
        // over the tier's model and paints it with BombPaint.
        return CompanionTextures.getCustom("bomb_" + m.power, 1, frame -> {
            Look look = new Look(new int[]{body[5], band[5], body[2], light, light}, null, 0f, true, 0xB0B + m.power);
            Painter painter = new Painter(m.model, look);
            BombPaint.paint(painter, m);
            return painter;
        });
    }

    // ================================================================ GUI

    /**
     * Bombe 3D dans la boutique. Le balancement, la mèche et l'étincelle
     * s'animent plus vite et plus fort quand {@code hover} (0..1) monte.
     */
    public static boolean gui(GuiGraphics g, float cx, float cy, float size, float yaw,
                              int power, float time, float hover) {
        CompanionTextures.Baked b = baked(power);
        // Returns false and draws nothing while no baked texture is available.
        if (b == null) return false;
        Scratch sc = scratch(power);
        BombModel m = sc.model;
        // The Scratch is shared by every call for this tier, so the previous frame's pose must be
        // cleared first.
        Pose pose = sc.pose.reset();

        // hover 0 gives wig 1 and hover 1 gives 2.5, which scales the bob height and the fuse and
        // spark speeds.
        float wig = 1f + 1.5f * hover;   // l'animation s'accélère au survol
        pose.move(m.bomb, 0, 0.35f * (float) Math.sin(time * 2.1f) * wig, 0);
        pose.rotZ(m.fuse, 0.07f * (float) Math.sin(time * 2.7f * wig));
        // At hover 0 the scale stays between about 0.7 and 1.15.
        float flick = 0.8f + 0.25f * (float) Math.abs(Math.sin(time * 11f * wig))
                + 0.10f * (float) Math.sin(time * 23f);
        pose.scale(m.spark, flick * (1f + 0.25f * hover));

        ModelWalker.compute(pose, sc.mats, sc.vis);

        // size 62 at hover 0 gives k ≈ 4.13 pixels per model unit; the negative Y scale turns the
        // model's upward Y into the GUI's downward Y.
        float k = size / 15f * (1f + 0.06f * hover);
        PoseStack ps = g.pose();
        ps.pushPose();
        ps.translate(cx, cy, 150f);
        ps.scale(k, -k, k);
        ps.mulPose(Axis.XP.rotationDegrees(14f));
        ps.mulPose(Axis.YP.rotationDegrees(-yaw));

        Lighting.setupForEntityInInventory();
        MultiBufferSource.BufferSource buf = g.bufferSource();
        // Maximum packed block and sky light.
        int light = 0xF000F0; // pleine luminosité
        RenderType rt = RenderType.entityCutoutNoCull(b.frames[0]);
        CompanionMesh.emit(buf.getBuffer(rt), ps.last(), m.model, sc.mats, sc.vis,
                -1, light, false);
        buf.endBatch(rt);
        ResourceLocation glowTex = b.glow == null ? null : b.glow[0];
        if (glowTex != null) {
            RenderType g2 = RenderType.eyes(glowTex);
            // At hover 0 the tint ranges from 0.5 to 1.0; at hover 1 it can exceed 1, which grey
            // clamps to full white.
            float e = 0.75f + 0.25f * (float) Math.sin(time * 6f * wig) + 0.2f * hover;
            CompanionMesh.emit(buf.getBuffer(g2), ps.last(), m.model, sc.mats, sc.vis,
                    grey(e), light, true);
            buf.endBatch(g2);
        }
        g.flush();
        ps.popPose();
        // Restores the item lighting replaced by the inventory-entity setup above.
        Lighting.setupFor3DItems();
        return true;
    }

    /** Gris ARGB opaque d'intensité k (0..1). */
    static int grey(float k) {
        // For example, k 0.5 gives v 128, so 0xFF808080.
        int v = Math.max(0, Math.min(255, (int) (k * 255f + 0.5f)));
        return 0xFF000000 | (v << 16) | (v << 8) | v;
    }

}
