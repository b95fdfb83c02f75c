// Stand-in for Minecraft's MultiBufferSource, written for this project's callers: a vertex
// consumer per draw layer. The immediate source builds one buffer per layer and, at endBatch,
// draws what was written and keeps the count of vertices drawn per layer.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public interface MultiBufferSource {
    VertexConsumer getBuffer(RenderType type);

    static BufferSource immediate(ByteBufferBuilder buffer) {
        return new BufferSource(buffer);
    }

    class BufferSource implements MultiBufferSource {
        private final Map<RenderType, ByteBufferBuilder> buffers = new HashMap<>();
        private final Map<RenderType, BufferBuilder> building = new LinkedHashMap<>();
        private final Map<RenderType, Integer> drawn = new HashMap<>();

        /** Each layer writes into a buffer of its own; the shared one is not needed. */
        protected BufferSource(ByteBufferBuilder buffer) {
        }

        @Override
        public VertexConsumer getBuffer(RenderType type) {
            return building.computeIfAbsent(type, layer -> new BufferBuilder(
                    buffers.computeIfAbsent(layer, ignored -> new ByteBufferBuilder(1 << 12)), layer.mode(), layer.format()));
        }

        public void endBatch() {
            for (RenderType type : building.keySet().toArray(RenderType[]::new)) endBatch(type);
        }

        public void endBatch(RenderType type) {
            BufferBuilder builder = building.remove(type);
            if (builder == null) return;
            MeshData mesh = builder.build();
            if (mesh != null) {
                drawn.merge(type, mesh.drawState().vertexCount(), Integer::sum);
                type.setupRenderState();
                BufferUploader.drawWithShader(mesh);
                type.clearRenderState();
            }
            buffers.get(type).clear();
        }

        /** Vertices drawn in this layer so far. */
        public int drawn(RenderType type) {
            return drawn.getOrDefault(type, 0);
        }

        /** Vertices drawn so far, by layer. */
        public Map<RenderType, Integer> drawn() {
            return drawn;
        }
    }
}
