/*
 * Bundles everything an effect needs to draw one frame, so each render call takes a single
 * argument. The constructor caches the pose's top matrix and opens the two flat-colour batches up
 * front, so every effect that writes to additive or translucent appends to the same two consumers.
 * Textured batches are opened on demand through additiveTex and translucentTex, which note each
 * texture in a set that the frame's owner reads back afterwards to flush it. Nothing here resets
 * those sets or textUsed, so one instance serves one frame.
 */
package com.solvinix.client.fx;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.LinkedHashSet;
import java.util.Set;

import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/**
 * One FX render frame: the camera-relative pose and its matrix, the camera position and basis,
 * the shared buffers, the frame's partial tick and animation clock, and the quality settings.
 * Textured batches fetched through {@link #star()} and the like are recorded so that
 * {@link ClientFx#endFrame} flushes exactly the ones used this frame.
 */
public final class FxContext {
    /**
     * Shared pose stack. An effect that pushes onto it, as HoloText does, pops again before
     * returning so later effects see the same top entry.
     */
    public final PoseStack pose;
    /** The pose's current matrix; effects may translate it temporarily and restore it. */
    public final Matrix4f matrix;
    /**
     * Camera position in world coordinates. The ribbon helpers take it to turn their strips toward
     * the viewer.
     */
    public final Vec3 cam;
    /**
     * camLeft and camUp span the camera-facing plane that billboards are built in.
     */
    public final Vec3 camLeft;
    public final Vec3 camUp;
    public final MultiBufferSource.BufferSource buffers;
    public final Font font;
    public final float partial;
    /** 0 low … 3 ultra. */
    public final int quality;
    /** Textured sprites allowed; otherwise effects fall back to flat colour. */
    public final boolean textured;
    /** Smooth animation clock, ticks plus partial. */
    public final float time;
    /** Flat colour, additive blend. */
    public final VertexConsumer additive;
    /** Flat colour, alpha blend. */
    public final VertexConsumer translucent;
    /** Set by effects that queued text into {@link #buffers} this frame. */
    public boolean textUsed;

    /**
     * Insertion-ordered and free of duplicates, so a texture fetched by many effects is recorded
     * once, in first-use order.
     */
    private final Set<ResourceLocation> usedTextures = new LinkedHashSet<>();
    /**
     * Kept apart from usedTextures because one texture can be used in both blend modes, as
     * TEX_SMOKE is by smoke() and smokeSoft().
     */
    private final Set<ResourceLocation> usedSoftTextures = new LinkedHashSet<>();

    public FxContext(PoseStack pose, Vec3 cam, Vec3 camLeft, Vec3 camUp,
                     MultiBufferSource.BufferSource buffers, Font font, float partial,
                     int quality, boolean textured, float time) {
        this.pose = pose;
        this.matrix = pose.last().pose();
        this.cam = cam;
        this.camLeft = camLeft;
        this.camUp = camUp;
        this.buffers = buffers;
        this.font = font;
        this.partial = partial;
        this.quality = quality;
        this.textured = textured;
        this.time = time;
        this.additive = buffers.getBuffer(FxRenderTypes.ADDITIVE);
        this.translucent = buffers.getBuffer(FxRenderTypes.TRANSLUCENT);
    }

    /** Additive batch of {@code tex}, recorded for the end-of-frame flush. */
    public VertexConsumer additiveTex(ResourceLocation tex) {
        usedTextures.add(tex);
        return buffers.getBuffer(FxRenderTypes.additiveTex(tex));
    }

    /** Alpha-blended batch of {@code tex}, recorded for the end-of-frame flush. */
    public VertexConsumer translucentTex(ResourceLocation tex) {
        usedSoftTextures.add(tex);
        return buffers.getBuffer(FxRenderTypes.translucentTex(tex));
    }

    public VertexConsumer star() { return additiveTex(FxRenderTypes.TEX_STAR); }

    public VertexConsumer smoke() { return additiveTex(FxRenderTypes.TEX_SMOKE); }

    public VertexConsumer smokeSoft() { return translucentTex(FxRenderTypes.TEX_SMOKE); }

    public VertexConsumer feather() { return translucentTex(FxRenderTypes.TEX_FEATHER); }

    public VertexConsumer frost() { return additiveTex(FxRenderTypes.TEX_FROST); }

    /** Additive textures used this frame. */
    public Set<ResourceLocation> usedTextures() { return usedTextures; }

    /** Translucent textures used this frame. */
    public Set<ResourceLocation> usedSoftTextures() { return usedSoftTextures; }
}
