// Stand-in for Minecraft's Zoglin (a mob), written for this project's callers.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public class Zoglin extends LivingEntity {
    /** Ticks left of an attack's head swing. */
    private int attackAnimationRemainingTicks;

    public Zoglin(EntityType<? extends Zoglin> type, Level level) {
        super(type, level);
    }
}
