// Stand-in for Minecraft's BubbleColumnUpParticle, written for this project's callers: one of the game's particles.
package net.minecraft.client.particle;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.tags.FluidTags;

public class BubbleColumnUpParticle extends TextureSheetParticle {
    protected BubbleColumnUpParticle(ClientLevel level, double x, double y, double z, double xd, double yd, double zd) {
        super(level, x, y, z, xd, yd, zd);
    }

    /** Rises up the column, and bursts out of water. */
    @Override
    public void tick() {
        yd += 0.005;
        super.tick();
        if (!level.getFluidState(BlockPos.containing(x, y, z)).is(FluidTags.WATER)) remove();
    }
}
