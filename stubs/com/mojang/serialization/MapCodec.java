// Stand-in for Mojang DataFixerUpper's MapCodec (not the real class): a codec for the fields of an
// object; here it only names what a block type is built from.
package com.mojang.serialization;

import java.util.function.Supplier;

public abstract class MapCodec<A> {
    /** A codec that always gives the supplied value. */
    public static <A> MapCodec<A> unit(Supplier<A> value) {
        return new MapCodec<>() {
            @Override public A decode() { return value.get(); }
        };
    }

    public static <A> MapCodec<A> unit(A value) { return unit(() -> value); }

    /**
     * No arguments here; DataFixerUpper's decode takes ops and input.
     */
    public abstract A decode();
}
