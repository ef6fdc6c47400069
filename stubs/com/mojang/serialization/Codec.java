// Stand-in for Mojang DataFixerUpper's Codec (not the real class): turns a value into a serialised
// form of any DynamicOps and back.
package com.mojang.serialization;

/**
 * Only encodeStart and parse, unlike DataFixerUpper's.
 */
public interface Codec<A> {
    <T> DataResult<T> encodeStart(DynamicOps<T> ops, A input);

    <T> DataResult<A> parse(DynamicOps<T> ops, T input);
}
