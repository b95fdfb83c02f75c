package com.fenrimex.planariumview.mixin.client.entities;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.world.entity.Entity;

import org.joml.Quaternionf;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.gen.Invoker;

/** Exposes the dispatcher's private flame rendering and its shadow setting. */
@Mixin(EntityRenderDispatcher.class)
public interface EntityRenderDispatcherInvoker {

    /**
     * Calls the dispatcher's private renderFlame. The caller must supply the pose stack, buffers
     * and camera orientation itself. The target name must match exactly, or the mixin fails to
     * apply.
     */
    @Invoker("renderFlame")
    void planariumview$renderFlame(PoseStack poseStack, MultiBufferSource bufferSource, Entity entity, Quaternionf cameraOrientation);

    /** Whether the dispatcher currently renders entity shadows. */
    @Accessor("shouldRenderShadow")
    boolean planariumview$shouldRenderShadow();
}
