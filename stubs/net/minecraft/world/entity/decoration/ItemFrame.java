// Stand-in for Minecraft's ItemFrame, written for this project's callers (the host hangs it): an item frame on a block face.
package net.minecraft.world.entity.decoration;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class ItemFrame extends HangingEntity {
    public ItemFrame(EntityType<? extends ItemFrame> type, Level level) {
        super(type, level);
    }
}
