// Stand-in for Mojang's (blaze3d) VertexBuffer, written for this project's callers: a GPU buffer
// that keeps the mesh uploaded to it (its format and count; its bytes under its GL buffer id, left
// bound after the upload, in the plain GL state of GlStateManager) and counts the draws made.
package com.mojang.blaze3d.vertex;

import com.mojang.blaze3d.platform.GlStateManager;

import java.nio.ByteBuffer;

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
        if (format != null) draws++;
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

    /** Draw calls made since the upload. */
    public int draws() {
        return draws;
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
