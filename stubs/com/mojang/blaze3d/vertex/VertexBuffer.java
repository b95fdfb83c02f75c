// Stand-in for Mojang's (blaze3d) VertexBuffer, written for this project's callers: a GPU buffer
// that keeps the mesh uploaded to it (its format and count; its bytes under its GL buffer id, left
// bound after the upload, in the plain GL state of GlStateManager), counts the draws made in the
// frame it was last drawn in, and keeps the shader fog and colour in force at its last draw.
package com.mojang.blaze3d.vertex;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import net.minecraft.client.renderer.ShaderInstance;

import org.joml.Matrix4f;

public class VertexBuffer implements AutoCloseable {
    private static VertexBuffer bound;

    private final Usage usage;
    private final int id = GlStateManager._glGenBuffers();
    private VertexFormat format;
    private VertexFormat.Mode mode;
    private int vertexCount;
    private ByteBuffer indices;
    private int draws;
    private int drawFrame = -1;
    private float[] drawnFog;
    private float[] drawnColor;
    private boolean closed;

    public VertexBuffer(Usage usage) {
        this.usage = usage;
    }

    public void bind() {
        bound = this;
    }

    public static void unbind() {
        bound = null;
    }

    /** Copies the mesh's vertices into its GL buffer, which stays bound (and its sorted indices, if any). */
    public void upload(MeshData mesh) {
        if (closed) return;
        format = mesh.drawState().format();
        mode = mesh.drawState().mode();
        vertexCount = mesh.drawState().vertexCount();
        GlStateManager._glBindBuffer(id);
        GlStateManager._glBufferData(mesh.vertexBuffer());
        indices = mesh.indexBuffer() == null ? null : copy(mesh.indexBuffer());
        mesh.close();
    }

    public void uploadIndexBuffer(ByteBufferBuilder.Result result) {
        if (!closed) indices = copy(result.byteBuffer());
    }

    private static ByteBuffer copy(ByteBuffer source) {
        ByteBuffer copy = ByteBuffer.allocate(source.remaining()).order(source.order());
        copy.put(source.duplicate()).flip();
        return copy;
    }

    public void draw() {
        if (format == null) return;
        if (drawFrame != RenderSystem.frame()) draws = 0;
        drawFrame = RenderSystem.frame();
        draws++;
        float[] fog = RenderSystem.getShaderFogColor();
        drawnFog = new float[] {RenderSystem.getShaderFogStart(), RenderSystem.getShaderFogEnd(), fog[0], fog[1], fog[2]};
        drawnColor = RenderSystem.getShaderColor().clone();
    }

    public void drawWithShader(Matrix4f modelView, Matrix4f projection, ShaderInstance shader) {
        draw();
    }

    /** Null until a mesh is uploaded. */
    public VertexFormat getFormat() {
        return format;
    }

    /** Vertices of the uploaded mesh. */
    public int vertexCount() {
        return vertexCount;
    }

    /** Draw calls made in the frame being drawn (or the last one, once it is over): 0 when not drawn in it. */
    public int draws() {
        return drawFrame == RenderSystem.frame() ? draws : 0;
    }

    /** The shader fog at the last draw: start, end and colour (red, green, blue); null before any draw. */
    public float[] drawnFog() {
        return drawnFog;
    }

    /** The shader colour (red, green, blue, alpha) at the last draw; null before any draw. */
    public float[] drawnColor() {
        return drawnColor;
    }

    /** The vertices uploaded, as their GL buffer keeps them. */
    public ByteBuffer vertices() {
        return GlStateManager._bufferData(id).order(ByteOrder.nativeOrder());
    }

    @Override
    public void close() {
        closed = true;
        format = null;
        GlStateManager._glDeleteBuffers(id);
        indices = null;
    }

    public enum Usage {
        STATIC, DYNAMIC
    }
}
