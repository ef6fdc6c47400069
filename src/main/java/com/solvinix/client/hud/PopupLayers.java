package com.solvinix.client.hud;

import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.solvinix.Ranks;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.GameRenderer;

/**
 * Two off-screen layers, back and front, that popups draw into when either
 * has its own opacity. At the end of the frame each layer is composited onto
 * the main frame at its opacity.
 */
final class PopupLayers {

    private PopupLayers() {}

    /**
     * Layer ids passed to use().
     */
    static final int BACK = 0;
    static final int FRONT = 1;

    private static TextureTarget back;
    private static TextureTarget front;

    private static boolean active;
    /**
     * -1 means neither layer is bound and drawing goes to the main target.
     */
    private static int bound = -1;
    private static float backA = 1f, frontA = 1f;

    static boolean active() {
        return active;
    }

    /** Open the layers for this frame, or stay off when neither is translucent. */
    static void begin(GuiGraphics g, float bgA, float txA) {
        active = false;
        bound = -1;
        // Near-opaque alpha on both draws directly into the frame with no off-screen pass.
        if (bgA >= 0.999f && txA >= 0.999f) return;

        var win = Minecraft.getInstance().getWindow();
        // Layers are sized in window pixels, not GUI units, and are at least 1x1.
        int w = Math.max(1, win.getWidth());
        int h = Math.max(1, win.getHeight());
        try {
            back = ensure(back, w, h);
            front = ensure(front, w, h);
        } catch (RuntimeException e) {
            // A failed target leaves the layers inactive for this frame.
            Ranks.LOGGER.debug("[Ranks] notification opacity layers unavailable", e);
            return;
        }
        // Flushes batched GUI draws into the main target before the layers are touched.
        g.flush();
        back.clear(Minecraft.ON_OSX);
        front.clear(Minecraft.ON_OSX);
        // Clearing binds other targets, so the main target is bound again until a layer is chosen.
        Minecraft.getInstance().getMainRenderTarget().bindWrite(true);
        backA = bgA;
        frontA = txA;
        active = true;
    }

    private static TextureTarget ensure(TextureTarget t, int w, int h) {
        if (t == null) {
            // A transparent clear colour makes cleared layers contribute nothing where no popup
            // was drawn.
            t = new TextureTarget(w, h, true, Minecraft.ON_OSX);
            t.setClearColor(0f, 0f, 0f, 0f);
        } else if (t.width != w || t.height != h) {
            t.resize(w, h, Minecraft.ON_OSX);
        }
        return t;
    }

    /** Route the following drawing into the given layer. */
    static void use(GuiGraphics g, int layer) {
        // Skips the flush and rebind when that layer is already the target.
        if (!active || bound == layer) return;
        // Pending vertices must land in the previous target before switching.
        g.flush();
        (layer == BACK ? back : front).bindWrite(true);
        bound = layer;
    }

    /** Composite both layers onto the real frame and leave it bound. */
    static void end(GuiGraphics g) {
        if (!active) return;
        g.flush();
        // Marked inactive first, so use() calls made during compositing are ignored.
        active = false;
        bound = -1;
        var main = Minecraft.getInstance().getMainRenderTarget();
        main.bindWrite(true);
        // Back is composited first so the front layer ends up on top.
        composite(g, back, backA);
        composite(g, front, frontA);
    }

    /**
     * Draw one layer over the whole frame at the given opacity, using
     * premultiplied blending.
     */
    private static void composite(GuiGraphics g, TextureTarget t, float a) {
        // The projection is in GUI coordinates, so the full screen is the
        // window in GUI scale, not in pixels; the texture coordinates are
        // flipped vertically.
        var win = Minecraft.getInstance().getWindow();
        double gs = Math.max(1.0, win.getGuiScale());
        float w = (float) (win.getWidth() / gs);
        // Example: a 1920x1080 window at GUI scale 2 covers 960x540.
        float h = (float) (win.getHeight() / gs);

        RenderSystem.enableBlend();
        // The layer already holds colour blended over transparent black, so the source is added
        // unscaled.
        RenderSystem.blendFunc(GlStateManager.SourceFactor.ONE,
                GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA);
        RenderSystem.disableDepthTest();
        // Scaling colour and alpha alike keeps the premultiplied form. Example: 0.5 halves both.
        RenderSystem.setShaderColor(a, a, a, a);
        RenderSystem.setShaderTexture(0, t.getColorTextureId());
        RenderSystem.setShader(GameRenderer::getPositionTexShader);

        var pose = g.pose().last().pose();
        var buf = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS,
                DefaultVertexFormat.POSITION_TEX);
        // Screen y = 0 maps to v = 1 because the render target's rows start at the bottom.
        buf.addVertex(pose, 0, h, 0).setUv(0, 0);
        buf.addVertex(pose, w, h, 0).setUv(1, 0);
        buf.addVertex(pose, w, 0, 0).setUv(1, 1);
        buf.addVertex(pose, 0, 0, 0).setUv(0, 1);
        BufferUploader.drawWithShader(buf.buildOrThrow());

        // Restores the shader colour, depth test and blend state for whatever draws next.
        RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
        RenderSystem.enableDepthTest();
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableBlend();
    }
}
