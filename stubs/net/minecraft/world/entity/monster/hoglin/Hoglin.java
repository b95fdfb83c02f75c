// Stand-in for Minecraft's Hoglin (a mob), written for this project's callers: hostile, it goes for the
// other mobs near it; its hit throws its head up (entity event 4) for 10 ticks.
package net.minecraft.world.entity.monster.hoglin;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.RandomStrollGoal;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.level.Level;

public class Hoglin extends PathfinderMob implements Enemy {
    /** Ticks left of an attack's head swing. */
    private int attackAnimationRemainingTicks;

    public Hoglin(EntityType<? extends Hoglin> type, Level level) {
        super(type, level);
        setHealth(40.0F);
        goals.add(new MeleeAttackGoal(this, prey -> !(prey instanceof Enemy)));
        goals.add(new RandomStrollGoal(this));
    }

    @Override
    public void tick() {
        super.tick();
        if (attackAnimationRemainingTicks > 0) attackAnimationRemainingTicks--;
    }

    @Override
    public boolean doHurtTarget(Entity target) {
        attackAnimationRemainingTicks = 10;
        level().broadcastEntityEvent(this, (byte) 4);
        return super.doHurtTarget(target);
    }

    @Override
    protected float getAttackDamage() {
        return 6.0F;
    }

    /** Event 4: the head swing of a hit. */
    @Override
    public void handleEntityEvent(byte id) {
        if (id == 4) attackAnimationRemainingTicks = 10;
        else super.handleEntityEvent(id);
    }

    /** As the model reads it. */
    public int getAttackAnimationRemainingTicks() {
        return attackAnimationRemainingTicks;
    }
}
