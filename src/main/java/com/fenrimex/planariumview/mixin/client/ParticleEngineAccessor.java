package com.fenrimex.planariumview.mixin.client;

import java.util.Map;

import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.resources.ResourceLocation;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Keys are particle type ids. Callers must cast the values themselves.
 */
@Mixin(ParticleEngine.class)
public interface ParticleEngineAccessor {
    // The per-type sprite sets; the value type is left as `?`.
    @Accessor("spriteSets") Map<ResourceLocation, ?> planariumview$spriteSets();
}
