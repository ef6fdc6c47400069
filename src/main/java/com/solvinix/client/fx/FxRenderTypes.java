/*
 * Names the FX textures under the "ranks" namespace and builds the render types the FX renderers
 * draw into. The fixed types are created once, when the class loads. Textured additive and
 * translucent types are built on the first request for a texture, then kept in maps keyed by its
 * location. Asking again for the same texture therefore returns the identical RenderType instance,
 * never a new one.
 */
package com.solvinix.client.fx;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

/**
 * Render types and textures of the FX layer. The flat-colour glow and fill types sample a plain
 * white texture so that the vertex colour alone shows; the textured variants are created once per
 * texture and cached, so {@link FxRenderBuffers} and {@link ClientFx#endFrame} name the same
 * objects.
 */
public final class FxRenderTypes {
    private FxRenderTypes() {}

    private static ResourceLocation fx(String name) {
        // Example: fx("fire") gives ranks:textures/fx/fire.png.
        return ResourceLocation.fromNamespaceAndPath("ranks", "textures/fx/" + name + ".png");
    }

    public static final ResourceLocation TEX_WHITE = fx("white");
    public static final ResourceLocation TEX_FIRE = fx("fire");
    public static final ResourceLocation TEX_LIGHTNING = fx("lightning");
    public static final ResourceLocation TEX_FROST = fx("frost");
    public static final ResourceLocation TEX_CLOTH = fx("cloth");
    public static final ResourceLocation TEX_SMOKE = fx("smoke");
    public static final ResourceLocation TEX_STAR = fx("star");
    public static final ResourceLocation TEX_FEATHER = fx("feather");

    /** Glow: additive blend, depth tested, no depth write. */
    public static final RenderType ADDITIVE = RenderType.eyes(TEX_WHITE);
    /** Glow seen through blocks (markers, race tracks). */
    public static final RenderType ADDITIVE_XRAY = RenderType.eyes(fx("white_xray"));
    /** Flat colour, alpha blend. */
    public static final RenderType TRANSLUCENT = RenderType.entityTranslucent(TEX_WHITE);
    /** Flat opaque colour (props, markers). */
    public static final RenderType OPAQUE_COLOR = RenderType.entitySolid(TEX_WHITE);
    /** Flat opaque colour seen through blocks. */
    public static final RenderType OPAQUE_XRAY = RenderType.entitySolid(fx("white_xray"));

    /**
     * Entries are never removed, so each distinct texture ever requested keeps its RenderType for
     * as long as the class is loaded.
     */
    private static final Map<ResourceLocation, RenderType> ADDITIVE_TEX = new HashMap<>();
    private static final Map<ResourceLocation, RenderType> TRANSLUCENT_TEX = new HashMap<>();

    /** Additive textured sprites of {@code tex}. */
    public static RenderType additiveTex(ResourceLocation tex) {
        // computeIfAbsent runs RenderType.eyes only on the first request for tex; every later call
        // returns that cached object.
        return ADDITIVE_TEX.computeIfAbsent(tex, RenderType::eyes);
    }

    /** Alpha-blended textured sprites of {@code tex}. */
    public static RenderType translucentTex(ResourceLocation tex) {
        // Same caching as additiveTex, built with RenderType.entityTranslucent and held in a map
        // of its own.
        return TRANSLUCENT_TEX.computeIfAbsent(tex, RenderType::entityTranslucent);
    }
}
