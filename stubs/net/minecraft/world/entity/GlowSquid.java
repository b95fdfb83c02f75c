// Stand-in for Minecraft's GlowSquid, written for this project's callers: a squid that glows, unless
// it was recently hurt (dark ticks).
package net.minecraft.world.entity;

import net.minecraft.world.entity.animal.Squid;
import net.minecraft.world.level.Level;

public class GlowSquid extends Squid {
    private int darkTicksRemaining;

    public GlowSquid(EntityType<? extends GlowSquid> type, Level level) {
        super(type, level);
    }

    public int getDarkTicksRemaining() {
        return darkTicksRemaining;
    }
}
