/*
 * Gives read-only access to the quad size that a single-quad particle renders at.
 */
package com.fenrimex.planariumview.mixin.client;

import net.minecraft.client.particle.SingleQuadParticle;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(SingleQuadParticle.class)
public interface SingleQuadParticleAccessor {
    @Accessor("quadSize") float planariumview$getQuadSize();
}
