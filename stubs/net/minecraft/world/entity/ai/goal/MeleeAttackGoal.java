// Stand-in for Minecraft's MeleeAttackGoal, written for this project's callers (the stand-in mobs'
// goals), with the choice of its target: the mob goes for the nearest living entity within 16 blocks
// that it hunts, walks up to it and, once within reach, swings and hits it every 20 ticks.
package net.minecraft.world.entity.ai.goal;

import java.util.Comparator;
import java.util.function.Predicate;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;

public class MeleeAttackGoal extends Goal {
    protected final PathfinderMob mob;
    private final Predicate<LivingEntity> hunted;
    private LivingEntity target;
    private int ticksUntilNextAttack;

    public MeleeAttackGoal(PathfinderMob mob, Predicate<LivingEntity> hunted) {
        this.mob = mob;
        this.hunted = hunted;
    }

    @Override
    public boolean canUse() {
        target = mob.level().getEntitiesOfClass(LivingEntity.class, mob.getBoundingBox().inflate(16.0),
                        e -> e != mob && e.isAlive() && hunted.test(e)).stream()
                .min(Comparator.comparingDouble(e -> e.distanceToSqr(mob.position()))).orElse(null);
        return target != null;
    }

    @Override
    public boolean canContinueToUse() {
        return target != null && target.isAlive() && target.distanceToSqr(mob.position()) < 16.0 * 16.0;
    }

    @Override
    public void start() {
        ticksUntilNextAttack = 0;
    }

    @Override
    public void stop() {
        target = null;
    }

    /** Faces the target; a step of 0.2 blocks toward it while out of reach, a hit when the time comes. */
    @Override
    public void tick() {
        double dx = target.getX() - mob.getX();
        double dz = target.getZ() - mob.getZ();
        mob.setYRot((float) (Math.atan2(dz, dx) * (180.0 / Math.PI)) - 90.0F);
        mob.yBodyRot = mob.yHeadRot = mob.getYRot();
        double reach = mob.getBbWidth() * 2.0F * mob.getBbWidth() * 2.0F + target.getBbWidth();
        ticksUntilNextAttack = Math.max(ticksUntilNextAttack - 1, 0);
        if (mob.distanceToSqr(target.position()) > reach) {
            double length = Math.sqrt(dx * dx + dz * dz);
            mob.setPos(mob.getX() + dx / length * 0.2, mob.getY(), mob.getZ() + dz / length * 0.2);
        } else if (ticksUntilNextAttack == 0) {
            ticksUntilNextAttack = 20;
            mob.swing(InteractionHand.MAIN_HAND);
            mob.doHurtTarget(target);
        }
    }
}
