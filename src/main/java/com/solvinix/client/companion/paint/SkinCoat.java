package com.solvinix.client.companion.paint;

import com.solvinix.client.armorskin.SkinPatterns;
import com.solvinix.client.armorskin.SkinShader;

/**
 * Coat shader that samples an armor-skin pattern at each companion texel, mapping model
 * coordinates into the pattern's space with one uniform scale.
 */
public final class SkinCoat implements CoatShader {

    private final SkinShader shader;
    private final float scale;
    private final float topY;

    /**
     * These are reused on every call, so one instance must not shade from two threads at once.
     */
    private final SkinShader.Texel tx = new SkinShader.Texel();
    private final SkinShader.Out out = new SkinShader.Out();

    /**
     * @param topY model y that maps to the pattern's top
     * @param scale model units to pattern units
     */
    public SkinCoat(String patternId, float topY, float scale) {
        this.shader = SkinPatterns.get(patternId);
        this.topY = topY;
        this.scale = scale;
    }

    @Override
    public int shade(Texel t, float phase) {
        tx.x = t.x * scale;
        // y flips so that topY maps to -8. For example, with scale 2, t.y = topY - 2 gives -4.
        tx.y = (topY - t.y) * scale - 8f;
        tx.z = -t.z * scale;
        tx.nx = t.nx;
        // Normal y and z flip with the position axes.
        tx.ny = -t.ny;
        tx.nz = -t.nz;
        tx.part = 1;
        tx.edge = t.edge * scale;
        tx.u = t.u;
        tx.v = t.v;

        out.reset();
        shader.shade(tx, phase, out);
        // Weak glow leaves the glow fields of t untouched.
        if (out.glow > 0.01f) {
            t.glow = out.glowRgb;
            t.glowA = Math.min(1f, out.glow);
        }
        return out.rgb & 0xFFFFFF;
    }
}
