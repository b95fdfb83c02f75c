// Stand-in for Minecraft's Sheep (a mob), written for this project's callers.
package net.minecraft.world.entity.animal;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public class Sheep extends LivingEntity {
    /** Ticks left of eating grass. */
    private int eatAnimationTick;

    public Sheep(EntityType<? extends Sheep> type, Level level) {
        super(type, level);
    }
}
