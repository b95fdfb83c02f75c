// Stand-in for Minecraft's RandomStrollGoal, written for this project's callers: a mob's goal of
// wandering about, which a mob idle for 100 ticks or more gives up. Now and then it picks a spot
// within 10 blocks and walks there in a straight line, on the level's surface.
package net.minecraft.world.entity.ai.goal;

import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.phys.Vec3;

public class RandomStrollGoal extends Goal {
    protected final PathfinderMob mob;
    private Vec3 wanted;

    public RandomStrollGoal(PathfinderMob mob) {
        this.mob = mob;
    }

    @Override
    public boolean canUse() {
        return mob.getNoActionTime() < 100;
    }

    @Override
    public boolean canContinueToUse() {
        return wanted != null && mob.position().distanceToSqr(wanted) > 0.04 && canUse();
    }

    /** One start in 10 picks a spot; the others stand still a tick. */
    @Override
    public void start() {
        wanted = mob.getRandom().nextInt(10) != 0 ? mob.position()
                : mob.position().add(mob.getRandom().nextInt(21) - 10, 0.0, mob.getRandom().nextInt(21) - 10);
    }

    @Override
    public void stop() {
        wanted = null;
    }

    /** A step of 0.2 blocks toward the spot, facing it. */
    @Override
    public void tick() {
        Vec3 step = wanted.subtract(mob.position());
        double length = Math.sqrt(step.x * step.x + step.z * step.z);
        if (length < 1.0E-4) return;
        mob.setYRot((float) (Math.atan2(step.z, step.x) * (180.0 / Math.PI)) - 90.0F);
        mob.yBodyRot = mob.yHeadRot = mob.getYRot();
        double go = Math.min(0.2, length) / length;
        mob.setPos(mob.getX() + step.x * go, mob.getY(), mob.getZ() + step.z * go);
    }
}
