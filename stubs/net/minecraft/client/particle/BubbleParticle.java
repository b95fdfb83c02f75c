// Stand-in for Minecraft's BubbleParticle, written for this project's callers: one of the game's particles.
package net.minecraft.client.particle;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.tags.FluidTags;

public class BubbleParticle extends TextureSheetParticle {
    protected BubbleParticle(ClientLevel level, double x, double y, double z, double xd, double yd, double zd) {
        super(level, x, y, z, xd, yd, zd);
    }

    /** Rises faster and faster, and bursts out of water. */
    @Override
    public void tick() {
        yd += 0.002;
        super.tick();
        if (!level.getFluidState(BlockPos.containing(x, y, z)).is(FluidTags.WATER)) remove();
    }
}
