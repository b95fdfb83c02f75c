// Stand-in for Minecraft's EntityRenderer, written for this project's callers: draws an entity of
// one type at the pose given.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.phys.Vec3;

public abstract class EntityRenderer<T extends Entity> {
    /** The shadow under the entity: its radius in blocks and how dark it is. */
    protected float shadowRadius;
    protected float shadowStrength = 1.0F;

    protected float getShadowRadius(T entity) {
        return shadowRadius;
    }

    /** The block light the entity is drawn with: full while it burns. */
    protected int getBlockLightLevel(T entity, BlockPos pos) {
        return entity.isOnFire() ? 15 : entity.level().getBrightness(LightLayer.BLOCK, pos);
    }

    public Vec3 getRenderOffset(T entity, float partialTick) {
        return Vec3.ZERO;
    }

    public abstract void render(T entity, float yaw, float partialTick, PoseStack poseStack, MultiBufferSource buffers,
                                int packedLight);
}
