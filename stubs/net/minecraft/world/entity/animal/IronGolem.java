// Stand-in for Minecraft's IronGolem (a mob), written for this project's callers: it goes for the
// hostile mobs near it; its hit swings its arms (entity event 4) for 10 ticks.
package net.minecraft.world.entity.animal;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.RandomStrollGoal;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.level.Level;

public class IronGolem extends PathfinderMob {
    /** Ticks left of the arm swing of an attack, and of holding out a flower. */
    private int attackAnimationTick;
    private int offerFlowerTick;

    public IronGolem(EntityType<? extends IronGolem> type, Level level) {
        super(type, level);
        setHealth(100.0F);
        goals.add(new MeleeAttackGoal(this, prey -> prey instanceof Enemy));
        goals.add(new RandomStrollGoal(this));
    }

    @Override
    public void tick() {
        super.tick();
        if (attackAnimationTick > 0) attackAnimationTick--;
        if (offerFlowerTick > 0) offerFlowerTick--;
    }

    @Override
    public boolean doHurtTarget(Entity target) {
        attackAnimationTick = 10;
        level().broadcastEntityEvent(this, (byte) 4);
        return super.doHurtTarget(target);
    }

    @Override
    protected float getAttackDamage() {
        return 15.0F;
    }

    /** Event 4: the golem strikes; 11: it holds out a flower, 34: it takes it back. */
    @Override
    public void handleEntityEvent(byte id) {
        if (id == 4) attackAnimationTick = 10;
        else if (id == 11) offerFlowerTick = 400;
        else if (id == 34) offerFlowerTick = 0;
        else super.handleEntityEvent(id);
    }

    /** As the golem's model reads it: the arms raised while it counts down. */
    public int getAttackAnimationTick() {
        return attackAnimationTick;
    }
}
