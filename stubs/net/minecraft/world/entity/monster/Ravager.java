// Stand-in for Minecraft's Ravager (a mob), written for this project's callers.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public class Ravager extends LivingEntity {
    /** Ticks left of an attack, and of being stunned. */
    private int attackTick;
    private int stunnedTick;

    public Ravager(EntityType<? extends Ravager> type, Level level) {
        super(type, level);
    }
}
