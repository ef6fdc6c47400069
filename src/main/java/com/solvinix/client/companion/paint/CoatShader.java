package com.solvinix.client.companion.paint;

/**
 * A procedural coat: takes a {@link Texel} and a float parameter and returns the ARGB texel colour.
 */
@FunctionalInterface
public interface CoatShader {
    /**
     * A single abstract method, so a lambda can serve as a coat.
     */
    int shade(Texel texel, float sense);
}
