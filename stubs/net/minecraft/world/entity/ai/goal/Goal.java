// Stand-in for Minecraft's Goal, written for this project's callers (the stand-in mobs' goals): a
// thing a mob wants to do, started when it can and ticked while it runs.
package net.minecraft.world.entity.ai.goal;

public abstract class Goal {
    public abstract boolean canUse();

    public boolean canContinueToUse() {
        return canUse();
    }

    public void start() {
    }

    public void stop() {
    }

    public void tick() {
    }
}
