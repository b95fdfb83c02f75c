// Stand-in for Minecraft's Squid, written for this project's callers: a squid and the pose of its
// body and tentacles.
package net.minecraft.world.entity.animal;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class Squid extends WaterAnimal {
    public float xBodyRot;
    public float zBodyRot;
    public float tentacleAngle;

    public Squid(EntityType<? extends Squid> type, Level level) {
        super(type, level);
    }

    /** Squirts a cloud of ink when hurt; the stand-in level shows no particles. */
    private void spawnInk() {
    }

    public float xBodyRotO;
    public float zBodyRotO;
    public float oldTentacleAngle;
}
