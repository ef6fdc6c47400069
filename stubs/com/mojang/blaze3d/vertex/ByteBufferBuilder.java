// Stand-in for Minecraft's ByteBufferBuilder (not the real class): the backing memory of a
// BufferBuilder. Nothing is allocated here; it only keeps its requested capacity.
package com.mojang.blaze3d.vertex;

public class ByteBufferBuilder implements AutoCloseable {
    private final int capacity;

    public ByteBufferBuilder(int capacity) {
        // The capacity is only recorded; Minecraft allocates native memory of this size.
        this.capacity = capacity;
    }

    int capacity() {
        return capacity;
    }

    @Override
    public void close() {
    }
}
