/*
 * Lets DSurround fireflies spawned as scenery fly in bottle units while they move in world units.
 * A SceneryParticles.Space set through the SceneryFirefly interface holds an origin and a scale;
 * while it is null every hook leaves the particle untouched. In tick, the positions handed to
 * WanderingFlight are converted into bottle space. In move, the resulting deltas are scaled back
 * to world units before the bounding box shifts, and SceneryParticles.collide then gets the
 * world-scale vertical delta. Render is bracketed so DsFirefliesCompat knows the space of the
 * firefly being drawn.
 */
package com.fenrimex.planariumview.mixin.integration.dynamic_surroundings;

import com.fenrimex.planariumview.client.scenery.SceneryParticles;
import com.fenrimex.planariumview.integration.dynamic_surroundings.DsFirefliesCompat;
import com.fenrimex.planariumview.integration.dynamic_surroundings.SceneryFirefly;

import net.minecraft.client.particle.Particle;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyArgs;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.invoke.arg.Args;

/** DSurround firefly flight in bottle units. */
@Pseudo
@Mixin(targets = "org.orecruncher.dsurround.effects.particles.FireflyParticle", remap = false)
public abstract class DsFireflyParticleMixin implements SceneryFirefly {

    /**
     * Null until the setter below is called; null marks an ordinary firefly.
     */
    @Unique
    private SceneryParticles.Space planariumview$space;

    @Override
    public SceneryParticles.Space planariumview$space() {
        return planariumview$space;
    }

    /** Scenery fireflies ride unscaled particles; they run in bottle units. */
    @Override
    public void planariumview$space(SceneryParticles.Space s) {
        planariumview$space = s;
    }

    /** Feeds the flight model positions in bottle units. */
    @ModifyArgs(
            method = "tick",
            at = @At(value = "INVOKE",
                    target = "Lorg/orecruncher/dsurround/effects/particles/WanderingFlight;tick(DDDIFLorg/orecruncher/dsurround/effects/particles/WanderingFlight$Obstacles;)V"),
            require = 0)
    private void planariumview$flightPosition(Args args) {
        SceneryParticles.Space s = planariumview$space;
        if (s == null) {
            return;
        }
        // World to bottle: subtract the origin, then divide by the scale. With ox 100 and scale
        // 0.5, x 101 becomes 2. Only the first three arguments, the coordinates, change.
        args.set(0, ((double) args.get(0) - s.ox()) / s.scale());
        args.set(1, ((double) args.get(1) - s.oy()) / s.scale());
        args.set(2, ((double) args.get(2) - s.oz()) / s.scale());
    }

    /** Flight deltas come in bottle units; the box moves in world units. */
    @ModifyArgs(
            method = "move",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/world/phys/AABB;move(DDD)Lnet/minecraft/world/phys/AABB;"),
            require = 0)
    private void planariumview$flightMovement(Args args) {
        if (planariumview$space == null) {
            return;
        }
        // Bottle to world, the inverse of the division in tick: a delta of 2 at scale 0.5 moves
        // the box 1 block.
        double scale = planariumview$space.scale();
        args.set(0, (double) args.get(0) * scale);
        args.set(1, (double) args.get(1) * scale);
        args.set(2, (double) args.get(2) * scale);
    }

    @Inject(
            method = "move",
            at = @At("RETURN"),
            require = 0)
    private void planariumview$bounds(double dx, double dy, double dz,
            CallbackInfo ci) {
        // The dy parameter still holds the unmodified bottle-unit delta, because the redirect
        // above only changed the AABB.move call, so it is scaled again here.
        if (planariumview$space != null) {
            SceneryParticles.collide(
                    (Particle) (Object) this, dy * planariumview$space.scale());
        }
    }

    /** Marks the scenery space while the firefly renders. */
    @Inject(method = "render", at = @At("HEAD"), require = 0)
    private void planariumview$beginLight(CallbackInfo ci) {
        // Passes this firefly's space, which may be null, to DsFirefliesCompat for the length of
        // the render; the RETURN hook below clears it again.
        DsFirefliesCompat.rendering(planariumview$space);
    }

    @Inject(method = "render", at = @At("RETURN"), require = 0)
    private void planariumview$endLight(CallbackInfo ci) {
        DsFirefliesCompat.rendering(null);
    }
}
