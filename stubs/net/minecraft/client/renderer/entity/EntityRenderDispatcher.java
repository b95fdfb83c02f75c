// Stand-in for Minecraft's EntityRenderDispatcher, written for this project's callers: the renderer
// registered for each entity type (a plain one, counting its draws and keeping where each entity
// was last drawn, for a type without one) and the camera's orientation.
package net.minecraft.client.renderer.entity;

import java.util.HashMap;
import java.util.Map;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;

public class EntityRenderDispatcher {
    private final Map<EntityType<?>, EntityRenderer<?>> renderers = new HashMap<>();
    private final Quaternionf cameraOrientation = new Quaternionf();
    private boolean shouldRenderShadow = true;
    private final Map<String, Integer> draws = new java.util.TreeMap<>();
    private final Map<Entity, Vec3> drawnAt = new java.util.WeakHashMap<>();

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
                drawnAt.put(drawn, drawn.position());
            }
        });
    }

    /** How many draws each entity type's plain renderer took, by the type's id path. */
    public Map<String, Integer> draws() {
        return draws;
    }

    /** Where the plain renderers last drew each entity, in its own level. */
    public Map<Entity, Vec3> drawnAt() {
        return drawnAt;
    }

    /** Draws the fire around a burning entity; the stand-in host draws nothing. */
    private void renderFlame(PoseStack poseStack, MultiBufferSource buffers, Entity entity, Quaternionf rotation) {
    }

    public Quaternionf cameraOrientation() {
        return cameraOrientation;
    }
}
