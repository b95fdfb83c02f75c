// Stand-in for Minecraft's FlameParticle, written for this project's callers: one of the game's particles.
package net.minecraft.client.particle;

import net.minecraft.client.multiplayer.ClientLevel;

public class FlameParticle extends TextureSheetParticle {
    protected FlameParticle(ClientLevel level, double x, double y, double z, double xd, double yd, double zd) {
        super(level, x, y, z, xd, yd, zd);
    }

    /** A flame lights itself: full block light, the sky light of its place. */
    @Override
    public int getLightColor(float partialTick) {
        return super.getLightColor(partialTick) & 0xF00000 | 0xF0;
    }
}
