package com.fenrimex.planariumview.mixin;

import java.util.Map;

import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.resources.ResourceLocation;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Table interne des jeux de sprites du moteur de particules, par identifiant. */
@Mixin(ParticleEngine.class)
public interface ParticleEngineAccessor {

    /**
     * The value type is left open. Callers can look up and test keys, but cannot insert values.
     */
    @Accessor("spriteSets")
    Map<ResourceLocation, ?> planariumview$spriteSets();
}
