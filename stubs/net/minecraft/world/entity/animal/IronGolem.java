// Stand-in for Minecraft's IronGolem (a mob), written for this project's callers.
package net.minecraft.world.entity.animal;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public class IronGolem extends LivingEntity {
    /** Ticks left of the arm swing of an attack, and of holding out a flower. */
    private int attackAnimationTick;
    private int offerFlowerTick;

    public IronGolem(EntityType<? extends IronGolem> type, Level level) {
        super(type, level);
    }
}
