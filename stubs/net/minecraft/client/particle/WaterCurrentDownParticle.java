// Stand-in for Minecraft's WaterCurrentDownParticle, written for this project's callers: one of the game's particles.
package net.minecraft.client.particle;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;

public class WaterCurrentDownParticle extends TextureSheetParticle {
    protected WaterCurrentDownParticle(ClientLevel level, double x, double y, double z, double xd, double yd, double zd) {
        super(level, x, y, z, xd, yd, zd);
    }

    private float angle;

    /** Whirls round as it sinks, and ends out of water or on the ground. */
    @Override
    public void tick() {
        angle += 0.08F;
        xd = 0.6F * Mth.cos(angle) * 0.07;
        zd = 0.6F * Mth.sin(angle) * 0.07;
        super.tick();
        if (!level.getFluidState(BlockPos.containing(x, y, z)).is(FluidTags.WATER) || onGround) remove();
    }
}
