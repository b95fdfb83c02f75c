/*
 * Cuts a static quad mesh against the jar interior at draw time. upload caches the vertex bytes,
 * computes local bounds from the position element, and saves the GL array buffer left bound by the
 * parent upload. drawWithShader builds a combined transform and chooses one of three paths: the
 * parent draw, the clipped copy, or no draw at all. rebuild decodes each quad through read, hands
 * it to JarClip.quad, and uploads the emitted faces to a second dynamic buffer. It keeps the
 * transform it used, so later draws within tolerance reuse that result. releaseSource and
 * releaseClip free the native copy and the secondary buffer when clipping stops.
 */
package com.fenrimex.planariumview.client.scenery;

import com.fenrimex.planariumview.core.network.SubLevelTransforms;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.blaze3d.vertex.VertexFormatElement;
import com.mojang.blaze3d.vertex.VertexSorting;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.world.phys.AABB;

import org.joml.Matrix4d;
import org.joml.Matrix4f;
import org.joml.Vector3d;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL15;
import org.lwjgl.system.MemoryUtil;

/**
 * A {@link VertexBuffer} that can clip its quads against the planarium jar. At draw time, when a
 * view clip is active and the mesh's bounds reach the jar interior, it reads the quads from the
 * source data, clips them with {@link JarClip}, and uploads the result to a second buffer,
 * memoising `lastTransform`. Otherwise draws pass straight through to the untouched source.
 */
final class ClippedVertexBuffer extends VertexBuffer {
    /**
     * Draw state of the last upload: its vertex count and format drive decoding, and its mode
     * limits clipping to QUADS meshes.
     */
    private MeshData.DrawState state;
    /**
     * Local-space box spanning every vertex position, mapped through the draw transform to test
     * against JarClip.INTERIOR.
     */
    private AABB bounds;
    /**
     * Native copy owned here and freed with memFree; null once dropped, in which case rebuild
     * refills it from sourceId.
     */
    private ByteBuffer source;
    private ByteBufferBuilder work;
    private VertexBuffer clipped;
    private Matrix4d lastTransform;
    private int sourceId;
    private int sourceBytes;
    /**
     * True when the uploaded mesh carried an index buffer; rebuild then sorts the clipped quads by
     * distance to the camera.
     */
    private boolean sorted;
    /**
     * True when the last rebuild emitted nothing, so draws skip both buffers.
     */
    private boolean empty;

    ClippedVertexBuffer() {
        super(Usage.STATIC);
    }

    /**
     * Caches the source vertex data (the upload consumes {@link MeshData}) and its local-space
     * bounds, so draw-time clipping needs no GPU read-back.
     */
    @Override
    public void upload(MeshData mesh) {
        // Frees the old copy, clipped buffer and work area and clears the memo, so the new mesh is
        // never clipped with stale data.
        releaseClip();
        state = mesh.drawState();
        sorted = mesh.indexBuffer() != null;
        // duplicate leaves the mesh buffer's position alone; native order matches how the vertex
        // floats were written.
        ByteBuffer data = mesh.vertexBuffer().duplicate().order(ByteOrder.nativeOrder());
        sourceBytes = data.remaining();

        int stride = state.format().getVertexSize();
        int positionOffset = state.format().getOffset(VertexFormatElement.POSITION);
        // Infinite starting corners let the first vertex set both min and max.
        Vector3d min = new Vector3d(Double.POSITIVE_INFINITY);
        Vector3d max = new Vector3d(Double.NEGATIVE_INFINITY);
        for (int i = 0; i < state.vertexCount(); i++) {
            // Byte address of the position element: with a 32-byte stride and position at offset
            // 0, vertex 3 reads floats at 96, 100 and 104.
            int position = i * stride + positionOffset;
            Vector3d point = new Vector3d(
                data.getFloat(position),
                data.getFloat(position + 4),
                data.getFloat(position + 8)
            );
            min.min(point);
            max.max(point);
        }
        bounds = new AABB(min.x, min.y, min.z, max.x, max.y, max.z);
        // The copy is taken ahead of the parent upload and is what read later decodes.
        source = MemoryUtil.memAlloc(sourceBytes).order(ByteOrder.nativeOrder());
        MemoryUtil.memCopy(data, source);

        super.upload(mesh);
        // Right after the parent upload the bound array buffer is this buffer's vertex store; its
        // id is kept for read-back in rebuild.
        sourceId = GL11.glGetInteger(GL15.GL_ARRAY_BUFFER_BINDING);
    }

    /**
     * Drops the cached source bytes while no clipping is needed; a later rebuild reads them back
     * from the GPU.
     */
    private void releaseSource() {
        if (source != null) {
            MemoryUtil.memFree(source);
            source = null;
        }
    }

    /**
     * Draws the clipped mesh, rebuilding it when the view transform changed. When no view clip is
     * active, or the mesh's bounds miss the jar interior, the untouched source buffer draws as-is.
     */
    @Override
    public void drawWithShader(Matrix4f modelView, Matrix4f projection, ShaderInstance shader) {
        // rebuild walks vertices four at a time, so only QUADS meshes are clipped; dropping the
        // copy here keeps no native memory while unclipped.
        if (SceneryClip.fromView == null || state.mode() != VertexFormat.Mode.QUADS) {
            releaseSource();
            super.drawWithShader(modelView, projection, shader);
            return;
        }

        // Vertex positions go through modelView and then SceneryClip.fromView, matching the space
        // JarClip works in.
        Matrix4d transform = new Matrix4d(SceneryClip.fromView).mul(new Matrix4d(modelView));
        // Adds the shader's chunk offset uniform so the clipped positions line up with where the
        // shader places the vertices.
        if (shader.CHUNK_OFFSET != null) {
            FloatBuffer offset = shader.CHUNK_OFFSET.getFloatBuffer();
            transform.translate(offset.get(0), offset.get(1), offset.get(2));
        }
        // The tiny inflate keeps a mesh that is flat along one axis from giving a zero-thickness
        // box.
        if (SubLevelTransforms.bounds(transform, bounds.inflate(1e-5)).intersects(JarClip.INTERIOR)) {
            // Any matrix element moving by more than 0.01 triggers a rebuild; smaller jitter
            // reuses the previous clip.
            if (lastTransform == null || !lastTransform.equals(transform, 0.01)) {
                rebuild(transform);
            }
            // When everything was clipped away, neither buffer draws.
            if (!empty) {
                clipped.bind();
                try {
                    clipped.drawWithShader(modelView, projection, shader);
                } finally {
                    // Rebinds this buffer afterwards, even on failure, so later calls on it see
                    // their own binding.
                    bind();
                }
            }
        } else {
            // Bounds miss the interior: clip resources are freed and the untouched source draws.
            releaseClip();
            super.drawWithShader(modelView, projection, shader);
        }
    }

    /**
     * Reads the source quads (from the GPU if the cached bytes were dropped), clips each to the
     * jar, and uploads the surviving geometry.
     */
    private void rebuild(Matrix4d transform) {
        // Refills the copy from the GPU by binding sourceId, then restores whatever array buffer
        // was bound before.
        if (source == null) {
            source = MemoryUtil.memAlloc(sourceBytes).order(ByteOrder.nativeOrder());
            int arrayBuffer = GL11.glGetInteger(GL15.GL_ARRAY_BUFFER_BINDING);
            try {
                GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, sourceId);
                GL15.glGetBufferSubData(GL15.GL_ARRAY_BUFFER, 0L, source);
            } finally {
                GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, arrayBuffer);
            }
        }

        if (work == null) {
            // Starts at the source size, with a 4096-byte floor, and is reused across rebuilds
            // after clear.
            work = new ByteBufferBuilder(Math.max(4096, sourceBytes));
        }
        work.clear();
        BufferBuilder out = new BufferBuilder(
            work,
            VertexFormat.Mode.QUADS,
            state.format()
        );
        int stride = state.format().getVertexSize();
        List<JarClip.Vertex> quad = new ArrayList<>(4);
        for (int first = 0; first < state.vertexCount(); first += 4) {
            quad.clear();
            for (int corner = 0; corner < 4; corner++) {
                quad.add(new JarClip.Vertex(read((first + corner) * stride), transform));
            }
            // Every face JarClip passes back is written vertex by vertex into out.
            JarClip.quad(
                quad,
                face -> face.forEach(vertex -> vertex.emit(out))
            );
        }

        MeshData mesh = out.build();
        // build gives null when no vertex was emitted, which marks the result empty.
        empty = mesh == null;
        if (mesh != null) {
            if (sorted) {
                // The camera is moved into local vertex space with the inverse transform, because
                // sortQuads measures distance to the positions as stored.
                Vector3d viewer = new Matrix4d(transform)
                    .invert()
                    .transformPosition(new Vector3d(
                        SceneryClip.camera.x,
                        SceneryClip.camera.y,
                        SceneryClip.camera.z
                    ));
                mesh.sortQuads(work, VertexSorting.byDistance(
                    (float) viewer.x,
                    (float) viewer.y,
                    (float) viewer.z
                ));
            }
            // Created lazily and marked dynamic because it is re-uploaded on every transform
            // change.
            if (clipped == null) clipped = new VertexBuffer(Usage.DYNAMIC);
            clipped.bind();
            try {
                clipped.upload(mesh);
            } finally {
                bind();
            }
        }
        // Copied so the memo is independent of the caller's matrix; stored even for empty results
        // so those are reused too.
        lastTransform = new Matrix4d(transform);
    }

    /**
     * Decodes one vertex into 16 floats: position 0–2, colour 3–6 in 0..255, UV0 7–8, UV1 9–10,
     * UV2 11–12, normal 13–15; defaults are opaque white, zero UVs and normal (0,1,0).
     */
    private float[] read(int offset) {
        float[] vertex = {0.0F, 0.0F, 0.0F, 255.0F, 255.0F, 255.0F, 255.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 1.0F, 0.0F};
        readFloats(offset, VertexFormatElement.POSITION, vertex, 0, 3);
        int color = state.format().getOffset(VertexFormatElement.COLOR);
        if (color >= 0) {
            for (int i = 0; i < 4; i++) {
                // Masking turns each signed colour byte into 0..255.
                vertex[3 + i] = source.get(offset + color + i) & 0xff;
            }
        }
        readFloats(offset, VertexFormatElement.UV0, vertex, 7, 2);
        readShorts(offset, VertexFormatElement.UV1, vertex, 9);
        readShorts(offset, VertexFormatElement.UV2, vertex, 11);
        int normal = state.format().getOffset(VertexFormatElement.NORMAL);
        if (normal >= 0) {
            for (int i = 0; i < 3; i++) {
                // Signed normal bytes scale to about -1..1, for example 127 gives 1.0 and -127
                // gives -1.0.
                vertex[13 + i] = source.get(offset + normal + i) / 127.0F;
            }
        }
        return vertex;
    }

    private void readFloats(int offset, VertexFormatElement element, float[] vertex, int into, int count) {
        int elementOffset = state.format().getOffset(element);
        // A negative offset means the format lacks this element, so the defaults stay.
        if (elementOffset < 0) return;
        for (int i = 0; i < count; i++) {
            vertex[into + i] = source.getFloat(offset + elementOffset + i * 4);
        }
    }

    private void readShorts(int offset, VertexFormatElement element, float[] vertex, int into) {
        int elementOffset = state.format().getOffset(element);
        if (elementOffset < 0) return;
        for (int i = 0; i < 2; i++) {
            // Masking reads unsigned shorts: 0xFFFF becomes 65535, not -1.
            vertex[into + i] = source.getShort(offset + elementOffset + i * 2) & 0xffff;
        }
    }

    /**
     * Fresh index data invalidates the memoised transform, so the next clipped draw rebuilds.
     */
    @Override
    public void uploadIndexBuffer(ByteBufferBuilder.Result indices) {
        super.uploadIndexBuffer(indices);
        lastTransform = null;
    }

    /**
     * Frees everything clipping allocated; the null transform forces a rebuild on the next clipped
     * draw.
     */
    private void releaseClip() {
        if (source != null) {
            MemoryUtil.memFree(source);
            source = null;
        }
        if (clipped != null) {
            clipped.close();
            clipped = null;
        }
        if (work != null) {
            work.close();
            work = null;
        }
        lastTransform = null;
    }

    @Override
    public void close() {
        // Clip resources go first, then the parent releases its own buffer.
        releaseClip();
        super.close();
    }
}
