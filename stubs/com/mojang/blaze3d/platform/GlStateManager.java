// Stand-in for Mojang's (blaze3d) GlStateManager, written for this project's callers: the blend
// factors, and the plain GL state that the VertexBuffer and RenderSystem stand-ins share with the
// GL stand-in (org.lwjgl.opengl): buffers keeping their bytes under their ids, the array buffer
// bound, the switches enabled.
package com.mojang.blaze3d.platform;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public final class GlStateManager {
    private static final Map<Integer, ByteBuffer> buffers = new HashMap<>();
    private static final Set<Integer> enabled = new HashSet<>();
    private static int nextBuffer = 1;
    private static int arrayBuffer;

    private GlStateManager() {
    }

    /** A new buffer id, holding no bytes yet. */
    public static int _glGenBuffers() {
        buffers.put(nextBuffer, ByteBuffer.allocate(0));
        return nextBuffer++;
    }

    public static void _glBindBuffer(int buffer) {
        arrayBuffer = buffer;
    }

    public static int _getArrayBuffer() {
        return arrayBuffer;
    }

    /** Keeps a copy of the bytes under the bound buffer's id. */
    public static void _glBufferData(ByteBuffer data) {
        ByteBuffer copy = ByteBuffer.allocate(data.remaining());
        copy.put(data.duplicate()).flip();
        buffers.put(arrayBuffer, copy);
    }

    /** The bytes kept under a buffer's id. */
    public static ByteBuffer _bufferData(int buffer) {
        ByteBuffer data = buffers.get(buffer);
        if (data == null) throw new IllegalStateException("no buffer " + buffer);
        return data.duplicate();
    }

    public static void _glDeleteBuffers(int buffer) {
        buffers.remove(buffer);
        if (arrayBuffer == buffer) arrayBuffer = 0;
    }

    public static void _setEnabled(int capability, boolean on) {
        if (on) enabled.add(capability);
        else enabled.remove(capability);
    }

    public static boolean _isEnabled(int capability) {
        return enabled.contains(capability);
    }

    public enum SourceFactor {
        ONE, SRC_ALPHA
    }

    public enum DestFactor {
        ZERO, ONE_MINUS_SRC_ALPHA
    }
}
