// Stand-in for Mojang's (blaze3d) RenderSystem, written for this project's callers: the render
// state the game keeps between draws (shader, shader colour, fog, matrices, GL switches); it
// keeps what is set so it reads back (the switches in GlStateManager's GL state), runs recorded
// calls at once, and counts the frames the host begins (a draw belongs to the frame it is made in).
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.shaders.FogShape;

import java.util.function.Supplier;

import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;

import org.joml.Matrix4f;
import org.joml.Matrix4fStack;
import org.lwjgl.opengl.GL11;

public final class RenderSystem {
    private static final Matrix4fStack modelViewStack = new Matrix4fStack(16);
    private static Matrix4f modelViewMatrix = new Matrix4f();
    private static final Matrix4f projectionMatrix = new Matrix4f();
    private static ShaderInstance shader;
    private static final float[] shaderColor = {1.0F, 1.0F, 1.0F, 1.0F};
    private static final float[] shaderFogColor = {0.0F, 0.0F, 0.0F, 0.0F};
    private static float shaderFogStart;
    private static float shaderFogEnd = 1.0F;
    private static FogShape shaderFogShape = FogShape.SPHERE;
    private static final ResourceLocation[] shaderTextures = new ResourceLocation[12];
    private static int frame;

    private RenderSystem() {
    }

    /** A new frame begins: the draws made from now on are this frame's. */
    public static void beginFrame() {
        frame++;
    }

    /** The frame being drawn (the last one begun). */
    public static int frame() {
        return frame;
    }

    /**
     * Always true in this stub; the game's RenderSystem checks that the calling thread is the
     * render thread.
     */
    public static boolean isOnRenderThread() {
        return true;
    }

    /**
     * Runs the call at once on the calling thread; the game's RenderSystem adds it to a queue that
     * the render thread runs later.
     */
    public static void recordRenderCall(Runnable call) {
        call.run();
    }

    public static Matrix4fStack getModelViewStack() {
        return modelViewStack;
    }

    public static void applyModelViewMatrix() {
        modelViewMatrix = new Matrix4f(modelViewStack);
    }

    public static Matrix4f getModelViewMatrix() {
        return modelViewMatrix;
    }

    public static Matrix4f getProjectionMatrix() {
        return projectionMatrix;
    }

    public static ShaderInstance getShader() {
        return shader;
    }

    public static void setShader(Supplier<ShaderInstance> supplier) {
        shader = supplier.get();
    }

    public static void setShaderTexture(int unit, ResourceLocation texture) {
        shaderTextures[unit] = texture;
    }

    public static float[] getShaderColor() {
        return shaderColor;
    }

    public static void setShaderColor(float red, float green, float blue, float alpha) {
        shaderColor[0] = red;
        shaderColor[1] = green;
        shaderColor[2] = blue;
        shaderColor[3] = alpha;
    }

    public static float[] getShaderFogColor() {
        return shaderFogColor;
    }

    public static void setShaderFogColor(float red, float green, float blue, float alpha) {
        shaderFogColor[0] = red;
        shaderFogColor[1] = green;
        shaderFogColor[2] = blue;
        shaderFogColor[3] = alpha;
    }

    public static float getShaderFogStart() {
        return shaderFogStart;
    }

    public static void setShaderFogStart(float start) {
        shaderFogStart = start;
    }

    public static float getShaderFogEnd() {
        return shaderFogEnd;
    }

    public static void setShaderFogEnd(float end) {
        shaderFogEnd = end;
    }

    public static FogShape getShaderFogShape() {
        return shaderFogShape;
    }

    public static void setShaderFogShape(FogShape shape) {
        shaderFogShape = shape;
    }

    /**
     * Empty in this stub, as are the blend, colour-mask, depth-function and clear-colour calls
     * below; the game's RenderSystem passes each of them on to the GL state. Only the cull and
     * depth-test switches are kept here.
     */
    public static void depthMask(boolean mask) {
    }

    public static void depthFunc(int function) {
    }

    public static void colorMask(boolean red, boolean green, boolean blue, boolean alpha) {
    }

    public static void enableBlend() {
    }

    public static void disableBlend() {
    }

    public static void defaultBlendFunc() {
    }

    public static void blendFuncSeparate(GlStateManager.SourceFactor sourceColor, GlStateManager.DestFactor destColor,
                                         GlStateManager.SourceFactor sourceAlpha, GlStateManager.DestFactor destAlpha) {
    }

    public static void enableCull() {
        GlStateManager._setEnabled(GL11.GL_CULL_FACE, true);
    }

    public static void disableCull() {
        GlStateManager._setEnabled(GL11.GL_CULL_FACE, false);
    }

    public static void enableDepthTest() {
        GlStateManager._setEnabled(GL11.GL_DEPTH_TEST, true);
    }

    public static void disableDepthTest() {
        GlStateManager._setEnabled(GL11.GL_DEPTH_TEST, false);
    }

    public static void clearColor(float red, float green, float blue, float alpha) {
    }
}
