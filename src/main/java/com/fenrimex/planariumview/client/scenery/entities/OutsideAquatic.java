/*
 * Blends two mob environment snapshots by a partial-tick factor, pushes a snapshot onto a live
 * entity (including a squid's body and tentacle pose) and computes a fading glow light level.
 */
package com.fenrimex.planariumview.client.scenery.entities;

import com.fenrimex.planariumview.core.network.entities.MobEnvironment;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.animal.Squid;

/** Shared smoothing and copies for mob environment states. */
public final class OutsideAquatic {
    private OutsideAquatic() {
    }

    public static MobEnvironment interpolate(MobEnvironment before, MobEnvironment after, float partial) {
        // If either snapshot is missing, `before` is returned unchanged, even when it is null.
        if (before == null || after == null) {
            return before;
        }
        MobEnvironment.SquidPose squid = before.squid();
        if (squid != null && after.squid() != null) {
            // `rotLerp` wraps degrees, so pitch 350 to 10 at 0.5 gives 360 (same as 0), not 180.
            squid = new MobEnvironment.SquidPose(Mth.rotLerp(partial, squid.pitch(), after.squid().pitch()),
                    Mth.rotLerp(partial, squid.roll(), after.squid().roll()),
                    Mth.lerp(partial, squid.tentacleAngle(), after.squid().tentacleAngle()));
        }
        // The four flags come from `before` unblended; only the velocities are interpolated.
        return new MobEnvironment(before.inWater(), before.underwater(), before.waterOrBubble(), before.onGround(),
                Mth.lerp(partial, before.velocityX(), after.velocityX()),
                Mth.lerp(partial, before.velocityY(), after.velocityY()),
                Mth.lerp(partial, before.velocityZ(), after.velocityZ()),
                squid);
    }

    public static void apply(Entity entity, MobEnvironment state) {
        if (state == null) {
            return;
        }
        ((EnvironmentCopy) entity).planariumview$environment(state);
        entity.setDeltaMovement(state.velocityX(), state.velocityY(), state.velocityZ());
        if (entity instanceof Squid squid && state.squid() != null) {
            // Old and current values are set together, so the renderer's own tick blending adds no
            // second interpolation.
            squid.xBodyRot = squid.xBodyRotO = state.squid().pitch();
            squid.zBodyRot = squid.zBodyRotO = state.squid().roll();
            squid.tentacleAngle = squid.oldTentacleAngle = state.squid().tentacleAngle();
        }
    }

    /** Glow that fades in as the dark pause runs out, never below the raw light level. */
    public static int glowLight(int darkPauseRemaining, int rawLight) {
        // 10 remaining gives 0, 5 gives 7 and 0 gives 15; the lerp clamps values outside 0 to 10.
        return Math.max(rawLight, (int) Mth.clampedLerp(0.0f, 15.0f, 1.0f - darkPauseRemaining / 10.0f));
    }

    public interface EnvironmentCopy {
        void planariumview$environment(MobEnvironment environment);
    }
}
