// Stand-in for Mojang's (blaze3d) BufferBuilder, written for this project's callers: writes each
// vertex's attributes at their offsets in the format, into a byte buffer; build() hands them over
// as a mesh.
package com.mojang.blaze3d.vertex;

import java.nio.ByteBuffer;

public class BufferBuilder implements VertexConsumer {
    private final ByteBufferBuilder buffer;
    private final VertexFormat.Mode mode;
    private final VertexFormat format;
    private int vertices;
    private int vertex = -1;

    public BufferBuilder(ByteBufferBuilder buffer, VertexFormat.Mode mode, VertexFormat format) {
        this.buffer = buffer;
        this.mode = mode;
        this.format = format;
    }

    /** The mesh of the vertices added, or null when none were. */
    public MeshData build() {
        ByteBufferBuilder.Result result = buffer.build();
        if (result == null || vertices == 0) return null;
        int count = vertices;
        vertices = 0;
        vertex = -1;
        return new MeshData(result.byteBuffer(), new MeshData.DrawState(format, count,
                mode == VertexFormat.Mode.QUADS ? count / 4 * 6 : count, mode));
    }

    private ByteBuffer at(VertexFormatElement element, int[] position) {
        int offset = format.getOffset(element);
        if (vertex < 0 || offset < 0) return null;
        position[0] = vertex + offset;
        return buffer.buffer();
    }

    @Override
    public VertexConsumer addVertex(float x, float y, float z) {
        // Unlike the game's BufferBuilder, this stub does not check that the previous vertex was
        // given every element of the format. Bytes of an element that is never set stay as the
        // buffer already held them.
        vertex = buffer.reserve(format.getVertexSize());
        vertices++;
        int[] p = new int[1];
        ByteBuffer bytes = at(VertexFormatElement.POSITION, p);
        if (bytes != null) bytes.putFloat(p[0], x).putFloat(p[0] + 4, y).putFloat(p[0] + 8, z);
        return this;
    }

    @Override
    public VertexConsumer setColor(int red, int green, int blue, int alpha) {
        int[] p = new int[1];
        ByteBuffer bytes = at(VertexFormatElement.COLOR, p);
        if (bytes != null) bytes.put(p[0], (byte) red).put(p[0] + 1, (byte) green).put(p[0] + 2, (byte) blue)
                .put(p[0] + 3, (byte) alpha);
        return this;
    }

    @Override
    public VertexConsumer setUv(float u, float v) {
        int[] p = new int[1];
        ByteBuffer bytes = at(VertexFormatElement.UV0, p);
        if (bytes != null) bytes.putFloat(p[0], u).putFloat(p[0] + 4, v);
        return this;
    }

    @Override
    public VertexConsumer setUv1(int u, int v) {
        return shorts(VertexFormatElement.UV1, u, v);
    }

    @Override
    public VertexConsumer setUv2(int u, int v) {
        return shorts(VertexFormatElement.UV2, u, v);
    }

    private VertexConsumer shorts(VertexFormatElement element, int u, int v) {
        int[] p = new int[1];
        ByteBuffer bytes = at(element, p);
        if (bytes != null) bytes.putShort(p[0], (short) u).putShort(p[0] + 2, (short) v);
        return this;
    }

    @Override
    public VertexConsumer setNormal(float x, float y, float z) {
        int[] p = new int[1];
        ByteBuffer bytes = at(VertexFormatElement.NORMAL, p);
        if (bytes != null) bytes.put(p[0], (byte) (x * 127.0F)).put(p[0] + 1, (byte) (y * 127.0F))
                .put(p[0] + 2, (byte) (z * 127.0F));
        return this;
    }
}
