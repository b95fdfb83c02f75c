// Stand-in for Minecraft's CampfireSmokeParticle, written for this project's callers: one of the game's particles.
package net.minecraft.client.particle;

import net.minecraft.client.multiplayer.ClientLevel;

public class CampfireSmokeParticle extends TextureSheetParticle {
    protected CampfireSmokeParticle(ClientLevel level, double x, double y, double z, double xd, double yd, double zd) {
        super(level, x, y, z, xd, yd, zd);
    }
}
