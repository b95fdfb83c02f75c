// Stand-in for Mojang's (blaze3d) VertexFormat, written for this project's callers: the ordered
// attributes of a vertex, their offsets and the vertex size.
package com.mojang.blaze3d.vertex;

import java.util.List;

public final class VertexFormat {
    private final List<VertexFormatElement> elements;
    private final int[] offsets;
    private final int vertexSize;

    public VertexFormat(VertexFormatElement... elements) {
        this.elements = List.of(elements);
        this.offsets = new int[elements.length];
        int offset = 0;
        for (int i = 0; i < elements.length; i++) {
            offsets[i] = offset;
            offset += elements[i].byteSize();
        }
        this.vertexSize = offset;
    }

    public int getVertexSize() {
        return vertexSize;
    }

    /** Byte offset of the element in a vertex, -1 when the format lacks it. */
    public int getOffset(VertexFormatElement element) {
        int i = elements.indexOf(element);
        return i < 0 ? -1 : offsets[i];
    }

    public enum Mode {
        LINES(2), TRIANGLES(3), QUADS(4);

        public final int primitiveLength;

        Mode(int primitiveLength) {
            this.primitiveLength = primitiveLength;
        }
    }
}
