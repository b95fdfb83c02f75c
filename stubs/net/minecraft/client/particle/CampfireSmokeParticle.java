// Stand-in for Minecraft's CampfireSmokeParticle, written for this project's callers: one of the game's particles.
package net.minecraft.client.particle;

import net.minecraft.client.multiplayer.ClientLevel;

public class CampfireSmokeParticle extends TextureSheetParticle {
    protected CampfireSmokeParticle(ClientLevel level, double x, double y, double z, double xd, double yd, double zd) {
        super(level, x, y, z, xd, yd, zd);
    }

    /** Drifts a little sideways as it rises. */
    @Override
    public void tick() {
        xd += random.nextFloat() / 5000.0F * (random.nextBoolean() ? 1 : -1);
        zd += random.nextFloat() / 5000.0F * (random.nextBoolean() ? 1 : -1);
        super.tick();
    }
}
