// Stand-in for Minecraft's ParticleRenderType, written for this project's callers: how a group of
// particles begins its buffer.
package net.minecraft.client.particle;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.renderer.texture.TextureManager;

/**
 * Both sheets only begin a quads buffer in the particle vertex format and set no shader, particle
 * atlas texture or blending, unlike the game's.
 */
public interface ParticleRenderType {
    ParticleRenderType PARTICLE_SHEET_OPAQUE = new ParticleRenderType() {
        @Override
        public BufferBuilder begin(Tesselator tesselator, TextureManager textures) {
            return tesselator.begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.PARTICLE);
        }

        @Override
        public boolean isTranslucent() {
            return false;
        }
    };
    ParticleRenderType PARTICLE_SHEET_TRANSLUCENT = (tesselator, textures) ->
            tesselator.begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.PARTICLE);

    BufferBuilder begin(Tesselator tesselator, TextureManager textures);

    default boolean isTranslucent() {
        return true;
    }
}
