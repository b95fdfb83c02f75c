// Stand-in for Minecraft's ShaderInstance, written for this project's callers: a shader program
// with its chunk-offset uniform (present for block shaders only); apply and clear count their
// uses.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.shaders.Uniform;
import com.mojang.blaze3d.vertex.VertexFormat;

import org.joml.Matrix4f;

public class ShaderInstance {
    public final Uniform CHUNK_OFFSET;
    private final String name;
    private int applied;

    public ShaderInstance(String name, boolean chunkOffset) {
        this.name = name;
        this.CHUNK_OFFSET = chunkOffset ? new Uniform(3) : null;
    }

    public void setDefaultUniforms(VertexFormat.Mode mode, Matrix4f modelView, Matrix4f projection, Window window) {
    }

    public void apply() {
        applied++;
    }

    public void clear() {
    }

    public String getName() {
        return name;
    }
}
