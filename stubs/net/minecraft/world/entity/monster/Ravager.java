// Stand-in for Minecraft's Ravager (a mob), written for this project's callers: hostile, it goes for
// the iron golems near it; its hit lunges with its head (entity event 4) for 10 ticks.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.RandomStrollGoal;
import net.minecraft.world.entity.animal.IronGolem;
import net.minecraft.world.level.Level;

public class Ravager extends PathfinderMob implements Enemy {
    /** Ticks left of an attack, and of being stunned. */
    private int attackTick;
    private int stunnedTick;

    public Ravager(EntityType<? extends Ravager> type, Level level) {
        super(type, level);
        setHealth(100.0F);
        goals.add(new MeleeAttackGoal(this, prey -> prey instanceof IronGolem));
        goals.add(new RandomStrollGoal(this));
    }

    @Override
    public void tick() {
        super.tick();
        if (attackTick > 0) attackTick--;
        if (stunnedTick > 0) stunnedTick--;
    }

    @Override
    public boolean doHurtTarget(Entity target) {
        attackTick = 10;
        level().broadcastEntityEvent(this, (byte) 4);
        return super.doHurtTarget(target);
    }

    @Override
    protected float getAttackDamage() {
        return 12.0F;
    }

    /** Event 4: the ravager strikes; 39: it is stunned. */
    @Override
    public void handleEntityEvent(byte id) {
        if (id == 4) attackTick = 10;
        else if (id == 39) stunnedTick = 40;
        else super.handleEntityEvent(id);
    }

    /** As the ravager's model reads them. */
    public int getAttackTick() {
        return attackTick;
    }
}
