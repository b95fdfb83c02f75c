// Stand-in for Minecraft's Turtle, written for this project's callers.
package net.minecraft.world.entity.animal;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public class Turtle extends LivingEntity {
    public Turtle(EntityType<? extends Turtle> type, Level level) {
        super(type, level);
    }
}
