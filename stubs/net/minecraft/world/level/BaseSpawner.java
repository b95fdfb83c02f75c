// Stand-in for Minecraft's BaseSpawner, written for this project's callers: a spawner's logic, its
// spin and delay, and the entity shown turning inside it.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;

public abstract class BaseSpawner {
    protected int spawnDelay = 20;
    protected double spin;
    protected double oSpin;
    protected int requiredPlayerRange = 16;
    protected Entity displayEntity;

    /** The entity shown inside, null when the spawner holds none. */
    public Entity getOrCreateDisplayEntity(Level level, BlockPos pos) {
        return displayEntity;
    }
}
