// Stand-in for Minecraft's Mob, written for this project's callers: a living entity with a mind of
// its own (or none), possibly on a lead.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.level.Level;

public abstract class Mob extends LivingEntity {
    private boolean noAi;
    private Entity leashHolder;
    /** The mob's goals, in order; one running goal is ticked until it can no longer go on. */
    protected final List<Goal> goals = new ArrayList<>();
    private Goal running;

    protected Mob(EntityType<? extends Mob> type, Level level) {
        super(type, level);
    }

    /** Idle time grows unless a player of the level is within 32 blocks; the goals run while the mob lives. */
    @Override
    public void tick() {
        super.tick();
        if (level().isClientSide || isNoAi() || isDeadOrDying()) return;
        boolean near = level().players().stream().anyMatch(p -> p.distanceToSqr(position()) < 32.0 * 32.0);
        noActionTime = near ? 0 : noActionTime + 1;
        if (running != null && !running.canContinueToUse()) {
            running.stop();
            running = null;
        }
        for (Goal goal : goals) {
            if (running == null && goal.canUse()) {
                running = goal;
                goal.start();
            }
        }
        if (running != null) running.tick();
    }

    /** Hits the target with the mob's attack damage: whether it took the hit. */
    public boolean doHurtTarget(Entity target) {
        return target instanceof LivingEntity living && living.hurt(getAttackDamage());
    }

    /** The damage of the mob's hit (its attack damage attribute). */
    protected float getAttackDamage() {
        return 2.0F;
    }

    public boolean isNoAi() {
        return noAi;
    }

    public void setNoAi(boolean noAi) {
        this.noAi = noAi;
    }

    public boolean isLeashed() {
        return leashHolder != null;
    }
}
