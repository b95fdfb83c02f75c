// Stand-in for Minecraft's Ravager (a mob), written for this project's callers.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public class Ravager extends LivingEntity {
    public Ravager(EntityType<? extends Ravager> type, Level level) {
        super(type, level);
    }
}
