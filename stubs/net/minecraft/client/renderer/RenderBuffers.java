// Stand-in for Minecraft's RenderBuffers, written for this project's callers: the shared immediate
// buffer source.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.ByteBufferBuilder;

public class RenderBuffers {
    private final MultiBufferSource.BufferSource bufferSource = MultiBufferSource.immediate(new ByteBufferBuilder(1 << 16));

    public MultiBufferSource.BufferSource bufferSource() {
        return bufferSource;
    }
}
