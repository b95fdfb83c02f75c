// Stand-in for Minecraft's EnderMan, written for this project's callers.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

public class EnderMan extends Mob {
    public EnderMan(EntityType<? extends EnderMan> type, Level level) {
        super(type, level);
    }
}
