// Stand-in for Minecraft's ArmorStand, written for this project's callers.
package net.minecraft.world.entity.decoration;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public class ArmorStand extends LivingEntity {
    public ArmorStand(EntityType<? extends ArmorStand> type, Level level) {
        super(type, level);
    }

    /** The game time of the last hit, which makes the stand wobble. */
    public long lastHit;
}
