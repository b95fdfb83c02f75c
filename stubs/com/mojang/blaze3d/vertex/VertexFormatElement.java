// Stand-in for Mojang's (blaze3d) VertexFormatElement, written for this project's callers: one
// attribute of a vertex and its size in bytes.
package com.mojang.blaze3d.vertex;

public final class VertexFormatElement {
    public static final VertexFormatElement POSITION = new VertexFormatElement("Position", 12);
    public static final VertexFormatElement COLOR = new VertexFormatElement("Color", 4);
    public static final VertexFormatElement UV0 = new VertexFormatElement("UV0", 8);
    public static final VertexFormatElement UV1 = new VertexFormatElement("UV1", 4);
    public static final VertexFormatElement UV2 = new VertexFormatElement("UV2", 4);
    /** Three signed bytes and one byte of padding. */
    public static final VertexFormatElement NORMAL = new VertexFormatElement("Normal", 4);

    private final String name;
    private final int byteSize;

    private VertexFormatElement(String name, int byteSize) {
        this.name = name;
        this.byteSize = byteSize;
    }

    public int byteSize() {
        return byteSize;
    }

    @Override
    public String toString() {
        return name;
    }
}
