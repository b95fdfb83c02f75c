// Stand-in for Minecraft's EntityRenderDispatcher, written for this project's callers: the renderer
// registered for each entity type (a plain one, counting its draws, for a type without one) and the
// camera's orientation.
package net.minecraft.client.renderer.entity;

import java.util.HashMap;
import java.util.Map;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;

import org.joml.Quaternionf;

public class EntityRenderDispatcher {
    private final Map<EntityType<?>, EntityRenderer<?>> renderers = new HashMap<>();
    private final Quaternionf cameraOrientation = new Quaternionf();
    private boolean shouldRenderShadow = true;
    private final Map<String, Integer> draws = new java.util.TreeMap<>();

    public <T extends Entity> void register(EntityType<T> type, EntityRenderer<T> renderer) {
        renderers.put(type, renderer);
    }

    /** The renderer of the entity's type; a type with none registered gets a plain one, which
     *  accepts each draw and counts it. */
    @SuppressWarnings("unchecked")
    public <T extends Entity> EntityRenderer<T> getRenderer(T entity) {
        return (EntityRenderer<T>) renderers.computeIfAbsent(entity.getType(), type -> new EntityRenderer<T>() {
            @Override
            public void render(T drawn, float yaw, float partialTick, PoseStack poseStack, MultiBufferSource buffers,
                               int packedLight) {
                draws.merge(EntityType.getKey(drawn.getType()).getPath(), 1, Integer::sum);
            }
        });
    }

    /** How many draws each entity type's plain renderer took, by the type's id path. */
    public Map<String, Integer> draws() {
        return draws;
    }

    /** Draws the fire around a burning entity; the stand-in host draws nothing. */
    private void renderFlame(PoseStack poseStack, MultiBufferSource buffers, Entity entity, Quaternionf rotation) {
    }

    public Quaternionf cameraOrientation() {
        return cameraOrientation;
    }
}
