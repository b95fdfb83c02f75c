// Stand-in for LWJGL's OpenGL 1.1 bindings, written for this project's callers: GL is the renderer,
// not rebuilt; these entry points read back the plain GL state kept by GlStateManager.
package org.lwjgl.opengl;

import com.mojang.blaze3d.platform.GlStateManager;

public class GL11 {
    public static final int GL_LEQUAL = 0x0203;
    public static final int GL_CULL_FACE = 0x0B44;
    public static final int GL_DEPTH_TEST = 0x0B71;

    protected GL11() {
    }

    public static int glGetInteger(int name) {
        if (name == GL15.GL_ARRAY_BUFFER_BINDING) return GlStateManager._getArrayBuffer();
        throw new UnsupportedOperationException("glGetInteger " + name);
    }

    public static boolean glIsEnabled(int capability) {
        return GlStateManager._isEnabled(capability);
    }
}
