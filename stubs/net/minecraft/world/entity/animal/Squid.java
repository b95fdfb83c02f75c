// Stand-in for Minecraft's Squid, written for this project's callers: a squid and the pose of its
// body and tentacles.
package net.minecraft.world.entity.animal;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.level.Level;

public class Squid extends WaterAnimal {
    public float xBodyRot;
    public float zBodyRot;
    public float tentacleAngle;

    /** Where the squid swims, a step a tick, while in water. */
    private float tx;
    private float ty;
    private float tz;

    public Squid(EntityType<? extends Squid> type, Level level) {
        super(type, level);
        goals.add(new SquidRandomMovementGoal(this));
    }

    public void setMovementVector(float x, float y, float z) {
        tx = x;
        ty = y;
        tz = z;
    }

    public boolean hasMovementVector() {
        return tx != 0.0F || ty != 0.0F || tz != 0.0F;
    }

    @Override
    public void tick() {
        super.tick();
        if (isInWater()) setPos(getX() + tx, getY() + ty, getZ() + tz);
    }

    /** The squid's one goal: a new way to swim now and then, none once it has been idle over 100 ticks. */
    class SquidRandomMovementGoal extends Goal {
        private final Squid squid;

        SquidRandomMovementGoal(Squid squid) {
            this.squid = squid;
        }

        @Override
        public boolean canUse() {
            return true;
        }

        @Override
        public void tick() {
            if (squid.getNoActionTime() > 100) {
                squid.setMovementVector(0.0F, 0.0F, 0.0F);
            } else if (squid.getRandom().nextInt(50) == 0 || !squid.isInWater() || !squid.hasMovementVector()) {
                float angle = squid.getRandom().nextFloat() * (float) (Math.PI * 2.0);
                squid.setMovementVector(Mth.cos(angle) * 0.2F, -0.1F + squid.getRandom().nextFloat() * 0.2F,
                        Mth.sin(angle) * 0.2F);
            }
        }
    }

    /** A squid hurt on the server squirts its ink. */
    @Override
    public boolean hurt(float amount) {
        if (!super.hurt(amount)) return false;
        spawnInk();
        return true;
    }

    /** Squirts a cloud of ink; the stand-in server level sends no particles. */
    private void spawnInk() {
    }

    public float xBodyRotO;
    public float zBodyRotO;
    public float oldTentacleAngle;
}
