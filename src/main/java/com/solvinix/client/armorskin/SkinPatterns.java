package com.solvinix.client.armorskin;

import com.solvinix.data.SkinVariants;

import java.util.HashMap;
import java.util.Map;

/**
 * The armor-skin shader library: maps skin ids to {@link SkinShader}s built
 * from the {@link SkinNoise} primitives. Hand-authored shaders are registered
 * by the family classes; other ids resolve through {@link SkinVariants} to a
 * {@link SkinFamily} shader with the variant's palette and parameter.
 */
public final class SkinPatterns {

    private SkinPatterns() {
    }

    /**
     * Flat mid-grey with no glow, returned for any id with no shader.
     */
    public static final SkinShader NEUTRAL = (p, t, o) -> {
        o.rgb = 0x9A9A9A;
        o.glow = 0;
        o.glowRgb = 0;
    };
    /**
     * Filled only by the static block below, which finishes during class initialization before
     * get, forBake or raw can run.
     */
    private static final Map<String, SkinShader> SHADERS = new HashMap<>();

    static {
        SkinPatternsCamo.register(SHADERS);
        SkinPatternsMaterials.register(SHADERS);
        SkinPatternsArcane.register(SHADERS);
        SkinPatternsElemental.register(SHADERS);
        SkinPatternsMythic.register(SHADERS);
        SkinPatternsWeapons.register(SHADERS);
        SkinPatternsPremium.register(SHADERS);
    }

    /**
     * The shader to sample at runtime. Unknown ids resolve to {@link #NEUTRAL}.
     */
    public static SkinShader get(String skinId) {
        return raw(skinId);
    }

    /**
     * The shader to bake: {@link #get}'s shader passed through
     * {@link SkinVanillaStyles#apply}.
     */
    public static SkinShader forBake(String skinId) {
        return SkinVanillaStyles.apply(skinId, raw(skinId));
    }

    /**
     * A skin's shader without vanilla styling: a registered shader if one
     * exists, else the variant's family shader, else {@link #NEUTRAL}.
     */
    static SkinShader raw(String skinId) {
        // Registered shaders are checked first, so a hand-authored shader takes precedence over a
        // registry variant with the same id.
        SkinShader s = skinId == null ? null : SHADERS.get(skinId);
        if (s != null) {
            return s;
        }
        // Fall back to the registry variant's family shader with its palette and param.
        SkinVariants.Variant v = SkinVariants.byId(skinId);
        SkinFamily family = v == null ? null : SkinFamilies.get(v.family());
        if (family == null) {
            return NEUTRAL;
        }
        final int[] palette = v.palette();
        final float param = v.param();
        // Builds a new lambda on every call for variant ids.
        return (p, t, o) -> family.shade(p, t, palette, param, o);
    }

    /* ------------------------------------------------------------------ */
    /* Per-part surface coordinates                                         */
    /* ------------------------------------------------------------------ */

    static boolean isCap(SkinShader.Texel p) {
        // The face counts as a cap only when |ny| strictly exceeds both other components. Ties
        // count as side faces.
        float ay = Math.abs(p.ny);
        return ay > Math.abs(p.nx) && ay > Math.abs(p.nz);
    }

    static float surfU(SkinShader.Texel p) {
        // On sides, u = x + z, so u keeps increasing across neighbouring side faces instead of
        // restarting at each face.
        return isCap(p) ? p.x : (p.x + p.z);
    }

    static float surfV(SkinShader.Texel p) {
        return isCap(p) ? p.z : p.y;
    }

    static float axisX(SkinShader.Texel p) {
        // Parts 2 and 3 measure from an axis offset by ±6 and ±2 on x, chosen by the sign of x.
        // Other parts use x = 0.
        switch (p.part) {
            case 2:
                return p.x < 0 ? -6 : 6;
            case 3:
                return p.x < 0 ? -2 : 2;
            default:
                return 0;
        }
    }

    /**
     * Cylindrical coordinate around a part's vertical axis, in [0,1)
     * (0.15915494 is 1/TAU). Parts 5 and 7 use a linear ramp along x instead.
     */
    static float around(SkinShader.Texel p) {
        if (p.part == 5 || p.part == 7) {
            // A linear ramp of 1/16 per unit of x: x = 0 gives 0.5, x = 8 gives 0 and x = -8 gives
            // 1.
            return 0.5F - p.x * 0.0625F;
        }
        // atan2 spans -π..π, so scaling by 1/TAU and adding 0.5 maps it onto roughly 0..1.
        return (float) Math.atan2(p.z, p.x - axisX(p)) * 0.15915494F + 0.5F;
    }

}
