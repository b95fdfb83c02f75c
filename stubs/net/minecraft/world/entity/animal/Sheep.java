// Stand-in for Minecraft's Sheep (a mob), written for this project's callers.
package net.minecraft.world.entity.animal;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.goal.RandomStrollGoal;
import net.minecraft.world.level.Level;

public class Sheep extends PathfinderMob {
    /** Ticks left of eating grass. */
    private int eatAnimationTick;

    public Sheep(EntityType<? extends Sheep> type, Level level) {
        super(type, level);
        goals.add(new RandomStrollGoal(this));
    }
}
