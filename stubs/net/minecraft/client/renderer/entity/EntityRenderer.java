// Stand-in for Minecraft's EntityRenderer, written for this project's callers: draws an entity of
// one type at the pose given.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public abstract class EntityRenderer<T extends Entity> {
    public Vec3 getRenderOffset(T entity, float partialTick) {
        return Vec3.ZERO;
    }

    public abstract void render(T entity, float yaw, float partialTick, PoseStack poseStack, MultiBufferSource buffers,
                                int packedLight);
}
