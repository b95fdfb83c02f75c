/*
 * Gives code outside EntityRenderer access to its shadow settings through methods Mixin generates
 * at load time.
 */
package com.fenrimex.planariumview.mixin.client.entities;

import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.gen.Invoker;

/** Exposes a renderer's shadow radius and shadow strength. */
@Mixin(EntityRenderer.class)
public interface EntityRendererShadowAccessor {

    /**
     * Runs the renderer's own radius calculation for the given entity.
     */
    @Invoker("getShadowRadius")
    float planariumview$shadowRadius(Entity entity);

    @Accessor("shadowStrength")
    float planariumview$shadowStrength();
}
