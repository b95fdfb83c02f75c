package com.fenrimex.planariumview.client.scenery;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;

/**
 * Buffers for block entities drawn with a coloured light: a vertex whose light lost the extra
 * colour bits (a renderer packing its own light) gets back those of the given light.
 */
final class HueKeepingBuffers {

    /** The sky nibble (bits 20-23) and the block nibble (bits 4-7) of a packed light. */
    private static final int LIGHT_BITS = 15 << 20 | 15 << 4;

    private HueKeepingBuffers() {}

    /** The buffers unchanged when the light carries no colour bits. */
    static MultiBufferSource of(MultiBufferSource buffers, int packedLight) {
        int hue = packedLight & ~LIGHT_BITS;
        if (hue == 0) return buffers;
        return type -> new HueKeeping(buffers.getBuffer(type), hue);
    }

    private static final class HueKeeping implements VertexConsumer {
        private final VertexConsumer inner;
        private final int hue;

        HueKeeping(VertexConsumer inner, int hue) {
            this.inner = inner;
            this.hue = hue;
        }

        @Override
        public VertexConsumer setUv2(int u, int v) {
            int packed = u & 0xFFFF | v << 16;
            // Only a light with block light and no colour bits of its own takes the hue; a dark
            // vertex stays dark, as in FaceHueConsumer.
            if ((packed & ~LIGHT_BITS) == 0 && (packed & 15 << 4) != 0) packed |= hue;
            inner.setUv2(packed & 0xFFFF, packed >>> 16);
            return this;
        }

        @Override
        public VertexConsumer addVertex(float x, float y, float z) {
            inner.addVertex(x, y, z);
            return this;
        }

        @Override
        public VertexConsumer setColor(int red, int green, int blue, int alpha) {
            inner.setColor(red, green, blue, alpha);
            return this;
        }

        @Override
        public VertexConsumer setUv(float u, float v) {
            inner.setUv(u, v);
            return this;
        }

        @Override
        public VertexConsumer setUv1(int u, int v) {
            inner.setUv1(u, v);
            return this;
        }

        @Override
        public VertexConsumer setNormal(float x, float y, float z) {
            inner.setNormal(x, y, z);
            return this;
        }
    }
}
