/*
 * Hooks three points of every Particle for the scenery. The collision call inside move first asks
 * SceneryParticles for a miniature answer. getLightColor returns a scenery light looked up at most
 * once per scenery tick. The end of move hands the requested vertical step to
 * SceneryParticles.collide. All three hooks use require = 0, and the three unique fields hold each
 * particle's own light cache.
 */
package com.fenrimex.planariumview.mixin.client;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.fenrimex.planariumview.client.scenery.SceneryParticles;

import java.util.List;

import net.minecraft.client.particle.Particle;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Scenery particles: miniature collision, per-tick scenery light and ground handling.
 */
@Mixin(Particle.class)
public abstract class ParticleLightMixin {
    /** Uses the scenery's miniature collision when it has an answer, vanilla's otherwise. */
    @WrapOperation(method = "move", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/world/entity/Entity;collideBoundingBox(Lnet/minecraft/world/entity/Entity;Lnet/minecraft/world/phys/Vec3;Lnet/minecraft/world/phys/AABB;Lnet/minecraft/world/level/Level;Ljava/util/List;)Lnet/minecraft/world/phys/Vec3;"),
            require = 0)
    private Vec3 planariumview$miniCollisions(Entity entity, Vec3 motion, AABB box, Level level,
                                              List<VoxelShape> shapes, Operation<Vec3> original) {
        Vec3 result = SceneryParticles.miniCollision((Particle) (Object) this, motion, box);
        // A null result means the scenery has no answer, so vanilla's collision runs with the
        // original arguments. A non-null result replaces it, and vanilla is not called.
        return result != null ? result
                : original.call(entity, motion, box, level, shapes);
    }

    /**
     * Starts at Long.MIN_VALUE so the first call does a lookup, unless the tick count itself is
     * Long.MIN_VALUE.
     */
    @Unique private long planariumview$lightTick = Long.MIN_VALUE;
    /**
     * Records whether the last lookup returned a light. A null lookup sets it false until the next
     * tick.
     */
    @Unique private boolean planariumview$hasLight;
    /**
     * Holds the last non-null light. It may be stale after a null lookup, but it is only read
     * while hasLight is true.
     */
    @Unique private int planariumview$light;

    @Inject(method = "getLightColor", at = @At("HEAD"), cancellable = true, require = 0)
    private void planariumview$sceneryLight(float partialTick, CallbackInfoReturnable<Integer> cir) {
        // The scenery light is looked up once per scenery tick and cached on the particle.
        long tick = SceneryParticles.tickCount();
        // For frames at scenery ticks 7, 7 and 8, lookups happen on the first and third frames
        // only. A light change therefore shows up no sooner than the next tick.
        if (tick != planariumview$lightTick) {
            planariumview$lightTick = tick;
            Integer light = SceneryParticles.lightOf((Particle) (Object) this);
            planariumview$hasLight = light != null;
            if (light != null) planariumview$light = light;
        }
        // Without a cached light the callback is not cancelled and vanilla computes the light.
        if (planariumview$hasLight) cir.setReturnValue(planariumview$light);
    }

    @Inject(method = "move", at = @At("TAIL"), require = 0)
    private void planariumview$sceneryGround(double dx, double dy, double dz, CallbackInfo ci) {
        // Receives dy, the requested vertical motion, rather than what remained after collision.
        SceneryParticles.collide((Particle) (Object) this, dy);
    }
}
