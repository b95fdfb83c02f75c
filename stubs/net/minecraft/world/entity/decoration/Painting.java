// Stand-in for Minecraft's Painting, written for this project's callers (the host hangs it): a painting on a block face.
package net.minecraft.world.entity.decoration;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class Painting extends HangingEntity {
    public Painting(EntityType<? extends Painting> type, Level level) {
        super(type, level);
    }
}
