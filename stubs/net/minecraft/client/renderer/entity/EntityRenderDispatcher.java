// Stand-in for Minecraft's EntityRenderDispatcher, written for this project's callers: the renderer
// registered for each entity type (a plain one, counting its draws, keeping where each entity was
// last drawn and what it read from it as the game's renderer of the type does, for a type without
// one) and the camera's orientation.
package net.minecraft.client.renderer.entity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.animal.IronGolem;
import net.minecraft.world.entity.animal.Sheep;
import net.minecraft.world.entity.animal.WaterAnimal;
import net.minecraft.world.entity.monster.Ravager;
import net.minecraft.world.entity.monster.hoglin.Hoglin;
import net.minecraft.world.entity.vehicle.Boat;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;

public class EntityRenderDispatcher {
    private final Map<EntityType<?>, EntityRenderer<?>> renderers = new HashMap<>();
    private final Quaternionf cameraOrientation = new Quaternionf();
    private boolean shouldRenderShadow = true;
    private final Map<String, Integer> draws = new java.util.TreeMap<>();
    private final Map<Entity, Vec3> drawnAt = new java.util.WeakHashMap<>();
    private final Map<String, java.util.Set<String>> answers = new java.util.TreeMap<>();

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
                List<String> read = read(drawn, partialTick);
                if (!read.isEmpty()) {
                    answers.computeIfAbsent(EntityType.getKey(drawn.getType()).getPath(), key -> new java.util.TreeSet<>()).addAll(read);
                }
            }
        });
    }

    /** What the game's renderer of the entity's type reads from it as it draws it, told as words: a boat's paddles,
     *  bubbling and whether it is under water; the swing of a living one's arm; whether a water creature is in water
     *  or a bubble column; a sheep eating, a golem's, a ravager's, a hoglin's attack; the way a sleeper's bed faces. */
    private static List<String> read(Entity entity, float partialTick) {
        List<String> read = new java.util.ArrayList<>();
        if (entity instanceof Boat boat) {
            read.add(String.format(java.util.Locale.ROOT, "paddles %.2f %.2f bubble %.1f underwater %b",
                    boat.getRowingTime(0, partialTick), boat.getRowingTime(1, partialTick), boat.getBubbleAngle(partialTick) + 0.0F,
                    boat.isUnderWater()));
        }
        if (entity instanceof LivingEntity living && living.getAttackAnim(partialTick) > 0.0F) read.add("swinging");
        if (entity instanceof LivingEntity living && living.hasPose(Pose.SLEEPING)) {
            Direction bed = living.getBedOrientation();
            read.add(bed != null ? "lying in a bed facing " + bed.name().toLowerCase(java.util.Locale.ROOT) : "asleep out of a bed");
        }
        if (entity instanceof WaterAnimal) read.add(entity.isInWaterOrBubble() ? "in water" : "out of water");
        if (entity instanceof Sheep sheep && sheep.getHeadEatPositionScale(partialTick) > 0.0F) read.add("eating");
        if (entity instanceof IronGolem golem && golem.getAttackAnimationTick() > 0
                || entity instanceof Ravager ravager && ravager.getAttackTick() > 0
                || entity instanceof Hoglin hoglin && hoglin.getAttackAnimationRemainingTicks() > 0) {
            read.add("attacking");
        }
        return read;
    }

    /** What each type's plain renderer read from the entities it drew, by the type's id path. */
    public Map<String, java.util.Set<String>> answers() {
        return answers;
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
