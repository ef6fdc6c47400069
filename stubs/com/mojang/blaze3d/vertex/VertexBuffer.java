// Stand-in for Minecraft's VertexBuffer (not the real class): a GPU vertex buffer; uploading and
// drawing do nothing here.
package com.mojang.blaze3d.vertex;

import net.minecraft.client.renderer.ShaderInstance;

import org.joml.Matrix4f;

public class VertexBuffer implements AutoCloseable {
    public VertexBuffer(Usage usage) {
    }

    public void bind() {
    }

    public static void unbind() {
    }

    public void upload(MeshData mesh) {
        mesh.close();
    }

    /**
     * Nothing is drawn; Minecraft applies the shader with these matrices and draws the buffer.
     */
    public void drawWithShader(Matrix4f modelView, Matrix4f projection, ShaderInstance shader) {
    }

    @Override
    public void close() {
    }

    public enum Usage {
        STATIC
    }
}
