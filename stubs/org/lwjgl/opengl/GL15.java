// Stand-in for LWJGL's OpenGL 1.5 bindings, written for this project's callers: array buffers bound
// and read back from the plain buffer store of GlStateManager.
package org.lwjgl.opengl;

import com.mojang.blaze3d.platform.GlStateManager;

import java.nio.ByteBuffer;

public class GL15 extends GL11 {
    public static final int GL_ARRAY_BUFFER = 0x8892;
    public static final int GL_ARRAY_BUFFER_BINDING = 0x8894;

    protected GL15() {
    }

    public static void glBindBuffer(int target, int buffer) {
        if (target != GL_ARRAY_BUFFER) throw new UnsupportedOperationException("glBindBuffer " + target);
        GlStateManager._glBindBuffer(buffer);
    }

    /** Copies the bound buffer's bytes from the offset into data, leaving its position as it was. */
    public static void glGetBufferSubData(int target, long offset, ByteBuffer data) {
        if (target != GL_ARRAY_BUFFER) throw new UnsupportedOperationException("glGetBufferSubData " + target);
        ByteBuffer bytes = GlStateManager._bufferData(GlStateManager._getArrayBuffer());
        bytes.position((int) offset).limit((int) offset + data.remaining());
        data.duplicate().put(bytes);
    }
}
