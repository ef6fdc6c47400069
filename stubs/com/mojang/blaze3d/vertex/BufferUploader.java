// Stand-in for Minecraft's BufferUploader (not the real class): drawing does nothing here.
package com.mojang.blaze3d.vertex;

public final class BufferUploader {
    private BufferUploader() {}

    public static void drawWithShader(MeshData mesh) {
        // This only closes the mesh; Minecraft uploads and draws it first.
        mesh.close();
    }
}
