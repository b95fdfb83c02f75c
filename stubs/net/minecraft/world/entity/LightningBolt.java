// Stand-in for Minecraft's LightningBolt, written for this project's callers: a bolt of lightning,
// with the seed its shape is drawn from.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

public class LightningBolt extends Entity {
    public long seed;

    public LightningBolt(EntityType<? extends LightningBolt> type, Level level) {
        super(type, level);
        seed = level.random.nextLong();
    }

    private boolean visualOnly;

    /** A bolt that is only seen: it sets nothing on fire and hurts nobody. */
    public void setVisualOnly(boolean visualOnly) {
        this.visualOnly = visualOnly;
    }
}
