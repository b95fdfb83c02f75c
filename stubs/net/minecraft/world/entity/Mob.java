// Stand-in for Minecraft's Mob, written for this project's callers: a living entity with a mind of
// its own (or none), possibly on a lead.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

public abstract class Mob extends LivingEntity {
    private boolean noAi;
    private Entity leashHolder;

    protected Mob(EntityType<? extends Mob> type, Level level) {
        super(type, level);
    }

    public boolean isNoAi() {
        return noAi;
    }

    public boolean isLeashed() {
        return leashHolder != null;
    }
}
