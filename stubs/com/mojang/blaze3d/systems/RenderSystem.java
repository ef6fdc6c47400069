// Stand-in for Minecraft's RenderSystem (not the real class): render state calls do nothing
// here; the matrices are plain joml matrices that keep what is set; render calls run at once.
package com.mojang.blaze3d.systems;

import java.util.function.Supplier;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.vertex.VertexSorting;

import net.minecraft.client.renderer.ShaderInstance;

import org.joml.Matrix4f;
import org.joml.Matrix4fStack;

public final class RenderSystem {
    private RenderSystem() {}

    private static final Matrix4fStack MODEL_VIEW_STACK = new Matrix4fStack(16);
    private static final Matrix4f MODEL_VIEW = new Matrix4f();
    private static Matrix4f projection = new Matrix4f();
    private static Matrix4f savedProjection = new Matrix4f();
    private static VertexSorting vertexSorting = VertexSorting.ORTHOGRAPHIC_Z;
    private static VertexSorting savedSorting = vertexSorting;
    private static ShaderInstance shader;

    public static void enableBlend() {
    }

    public static void disableBlend() {
    }

    public static void defaultBlendFunc() {
    }

    public static void blendFunc(GlStateManager.SourceFactor src, GlStateManager.DestFactor dst) {
    }

    public static void enableDepthTest() {
    }

    public static void disableDepthTest() {
    }

    public static void enableScissor(int x, int y, int w, int h) {
    }

    public static void disableScissor() {
    }

    public static void clearColor(float r, float g, float b, float a) {
    }

    public static void clearDepth(double depth) {
    }

    public static void clear(int mask, boolean checkError) {
    }

    public static void bindTexture(int id) {
    }

    /**
     * The colour is dropped here; Minecraft keeps it for getShaderColor and the shaders.
     */
    public static void setShaderColor(float r, float g, float b, float a) {
    }

    public static void setShaderTexture(int unit, int id) {
    }

    public static void setShader(Supplier<ShaderInstance> supplier) {
        shader = supplier.get();
    }

    public static ShaderInstance getShader() {
        return shader;
    }

    public static Matrix4fStack getModelViewStack() {
        return MODEL_VIEW_STACK;
    }

    public static void applyModelViewMatrix() {
        MODEL_VIEW.set(MODEL_VIEW_STACK);
    }

    public static Matrix4f getModelViewMatrix() {
        return MODEL_VIEW;
    }

    public static Matrix4f getProjectionMatrix() {
        return projection;
    }

    public static void setProjectionMatrix(Matrix4f matrix, VertexSorting sorting) {
        projection = new Matrix4f(matrix);
        vertexSorting = sorting;
    }

    public static void backupProjectionMatrix() {
        savedProjection = projection;
        savedSorting = vertexSorting;
    }

    public static void restoreProjectionMatrix() {
        projection = savedProjection;
        vertexSorting = savedSorting;
    }

    public static VertexSorting getVertexSorting() {
        return vertexSorting;
    }

    /**
     * This runs with the current settings; Minecraft switches to fancy graphics for the call and
     * then back.
     */
    public static void runAsFancy(Runnable r) {
        r.run();
    }

    public static void recordRenderCall(RenderCall call) {
        call.execute();
    }

    /** A piece of work for the render thread. */
    @FunctionalInterface
    public interface RenderCall {
        void execute();
    }
}
