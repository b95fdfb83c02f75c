// Stand-in for Minecraft's RandomStrollGoal, written for this project's callers: a mob's goal of
// wandering about, which a mob idle for 100 ticks or more gives up.
package net.minecraft.world.entity.ai.goal;

import net.minecraft.world.entity.PathfinderMob;

public class RandomStrollGoal {
    protected final PathfinderMob mob;

    public RandomStrollGoal(PathfinderMob mob) {
        this.mob = mob;
    }

    public boolean canUse() {
        return mob.getNoActionTime() < 100;
    }
}
