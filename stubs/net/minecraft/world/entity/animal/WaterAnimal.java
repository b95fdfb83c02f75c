// Stand-in for Minecraft's WaterAnimal, written for this project's callers: a mob that lives in
// water.
package net.minecraft.world.entity.animal;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public abstract class WaterAnimal extends LivingEntity {
    protected WaterAnimal(EntityType<? extends WaterAnimal> type, Level level) {
        super(type, level);
    }
}
