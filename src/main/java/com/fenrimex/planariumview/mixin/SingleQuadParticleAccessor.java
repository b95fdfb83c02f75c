/*
 * Exposes a single-quad particle's quadSize field for reading; no setter is declared.
 */
package com.fenrimex.planariumview.mixin;

import net.minecraft.client.particle.SingleQuadParticle;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(SingleQuadParticle.class)
public interface SingleQuadParticleAccessor {

    @Accessor("quadSize")
    float planariumview$getQuadSize();
}
