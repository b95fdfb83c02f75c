// Stand-in for Minecraft's Hoglin (a mob), written for this project's callers.
package net.minecraft.world.entity.monster.hoglin;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public class Hoglin extends LivingEntity {
    /** Ticks left of an attack's head swing. */
    private int attackAnimationRemainingTicks;

    public Hoglin(EntityType<? extends Hoglin> type, Level level) {
        super(type, level);
    }
}
