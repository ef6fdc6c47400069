// Stand-in for Sodium's VertexBufferWriter (not the real class): a vertex consumer that takes whole buffers of
// vertices already laid out in native memory. Only a consumer that implements it accepts bulk writes.
package net.caffeinemc.mods.sodium.api.vertex.buffer;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import org.lwjgl.system.MemoryStack;

public interface VertexBufferWriter {
    /** Writes {@code count} vertices in {@code format} starting at native address {@code ptr}. */
    void push(MemoryStack stack, long ptr, int count, VertexFormat format);

    /** The consumer as a bulk writer, or null when it is not one. */
    static VertexBufferWriter tryOf(VertexConsumer consumer) {
        return consumer instanceof VertexBufferWriter w ? w : null;
    }

    /** The consumer as a bulk writer; fails when it is not one. */
    static VertexBufferWriter of(VertexConsumer consumer) {
        if (consumer instanceof VertexBufferWriter w)
            return w;
        throw new IllegalArgumentException("Not a VertexBufferWriter: " + consumer);
    }
}
