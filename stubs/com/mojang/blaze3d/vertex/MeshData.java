// Stand-in for Minecraft's MeshData (not the real class): a built batch of vertices, kept only
// as its mode, format and vertex count.
package com.mojang.blaze3d.vertex;

public class MeshData implements AutoCloseable {
    private final VertexFormat.Mode mode;
    private final VertexFormat format;
    private final int vertexCount;

    MeshData(VertexFormat.Mode mode, VertexFormat format, int vertexCount) {
        this.mode = mode;
        this.format = format;
        this.vertexCount = vertexCount;
    }

    /**
     * This does nothing here; Minecraft reorders the quads with the given sorting.
     */
    public void sortQuads(ByteBufferBuilder memory, VertexSorting sorting) {
    }

    @Override
    public void close() {
    }
}
