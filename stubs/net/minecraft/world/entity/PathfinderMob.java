// Stand-in for Minecraft's PathfinderMob, written for this project's callers: a mob that walks
// where its goals lead it.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

public abstract class PathfinderMob extends Mob {
    protected PathfinderMob(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
    }
}
