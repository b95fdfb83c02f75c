// Stand-in for Mojang's (blaze3d) MeshData, written for this project's callers: the vertices a
// builder produced, with their format and count, and an index buffer once the quads are sorted.
package com.mojang.blaze3d.vertex;

import java.nio.ByteBuffer;

import org.joml.Vector3f;

public class MeshData implements AutoCloseable {
    private final ByteBuffer vertexBuffer;
    private ByteBufferBuilder.Result indexBuffer;
    private final DrawState drawState;

    MeshData(ByteBuffer vertexBuffer, DrawState drawState) {
        this.vertexBuffer = vertexBuffer;
        this.drawState = drawState;
    }

    public ByteBuffer vertexBuffer() {
        return vertexBuffer;
    }

    public ByteBuffer indexBuffer() {
        return indexBuffer == null ? null : indexBuffer.byteBuffer();
    }

    public DrawState drawState() {
        return drawState;
    }

    /** Orders the quads for the sorting and keeps their centres so they can be ordered again. */
    public SortState sortQuads(ByteBufferBuilder buffer, VertexSorting sorting) {
        SortState state = new SortState(centroids());
        indexBuffer = state.buildSortedIndexBuffer(buffer, sorting);
        return state;
    }

    private Vector3f[] centroids() {
        int stride = drawState.format().getVertexSize();
        int offset = drawState.format().getOffset(VertexFormatElement.POSITION);
        Vector3f[] centres = new Vector3f[drawState.vertexCount() / 4];
        for (int quad = 0; quad < centres.length; quad++) {
            Vector3f sum = new Vector3f();
            for (int corner = 0; corner < 4; corner++) {
                int at = (quad * 4 + corner) * stride + offset;
                sum.add(vertexBuffer.getFloat(at), vertexBuffer.getFloat(at + 4), vertexBuffer.getFloat(at + 8));
            }
            centres[quad] = sum.div(4.0F);
        }
        return centres;
    }

    @Override
    public void close() {
    }

    public record DrawState(VertexFormat format, int vertexCount, int indexCount, VertexFormat.Mode mode) {
    }

    /** The quad centres of a mesh, from which an index buffer is built for any sorting. */
    public record SortState(Vector3f[] centroids) {
        /** Six indices per quad (two triangles), in the sorted order. */
        public ByteBufferBuilder.Result buildSortedIndexBuffer(ByteBufferBuilder buffer, VertexSorting sorting) {
            int[] order = sorting.sort(centroids);
            int at = buffer.reserve(order.length * 6 * 4);
            ByteBuffer bytes = buffer.buffer();
            for (int quad : order) {
                int first = quad * 4;
                for (int corner : new int[] {0, 1, 2, 2, 3, 0}) {
                    bytes.putInt(at, first + corner);
                    at += 4;
                }
            }
            return buffer.build();
        }
    }
}
