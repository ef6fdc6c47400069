/*
 * Registers render buffers with the client's mod event bus for the three untextured FX render
 * types and, for each texture in TEXTURES, for one additive and one translucent textured type.
 */
package com.solvinix.client.fx;

import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterRenderBuffersEvent;

/**
 * Registers the FX render-type buffers, including the additive and translucent textured
 * variants for each FX texture.
 */
@EventBusSubscriber(modid = "ranks", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class FxRenderBuffers {
    private FxRenderBuffers() {}

    /**
     * Only textures in this array get textured buffers registered here, so a new FX texture must
     * be added to it.
     */
    private static final ResourceLocation[] TEXTURES = {
            FxRenderTypes.TEX_FIRE, FxRenderTypes.TEX_LIGHTNING, FxRenderTypes.TEX_FROST,
            FxRenderTypes.TEX_CLOTH, FxRenderTypes.TEX_SMOKE, FxRenderTypes.TEX_STAR,
            FxRenderTypes.TEX_FEATHER
    };

    @SubscribeEvent
    public static void onRegisterRenderBuffers(RegisterRenderBuffersEvent event) {
        event.registerRenderBuffer(FxRenderTypes.ADDITIVE);
        event.registerRenderBuffer(FxRenderTypes.ADDITIVE_XRAY);
        event.registerRenderBuffer(FxRenderTypes.TRANSLUCENT);
        // Seven textures times two types gives fourteen registrations, plus the three above for
        // seventeen in all.
        for (ResourceLocation t : TEXTURES) {
            event.registerRenderBuffer(FxRenderTypes.additiveTex(t));
            event.registerRenderBuffer(FxRenderTypes.translucentTex(t));
        }
    }
}
