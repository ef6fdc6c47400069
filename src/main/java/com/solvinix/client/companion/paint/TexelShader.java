package com.solvinix.client.companion.paint;

/**
 * A recipe: texel in, colour out.
 */
@FunctionalInterface
public interface TexelShader {
    /**
     * Returns the colour. t may also be changed in place.
     */
    int shade(Texel t);
}
