// Stand-in for Minecraft's WaterCurrentDownParticle, written for this project's callers: one of the game's particles.
package net.minecraft.client.particle;

import net.minecraft.client.multiplayer.ClientLevel;

public class WaterCurrentDownParticle extends TextureSheetParticle {
    protected WaterCurrentDownParticle(ClientLevel level, double x, double y, double z, double xd, double yd, double zd) {
        super(level, x, y, z, xd, yd, zd);
    }
}
