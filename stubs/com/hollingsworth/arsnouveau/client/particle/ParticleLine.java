// Stand-in for Ars Nouveau's ParticleLine, written for this project's callers: a particle moving
// toward a destination, with its starting scale.
package com.hollingsworth.arsnouveau.client.particle;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.TextureSheetParticle;

public class ParticleLine extends TextureSheetParticle {
    public float initScale;
    public float destX;
    public float destY;
    public float destZ;

    public ParticleLine(ClientLevel level, double x, double y, double z, double destX, double destY, double destZ) {
        super(level, x, y, z);
        this.destX = (float) destX;
        this.destY = (float) destY;
        this.destZ = (float) destZ;
        this.initScale = quadSize;
    }
}
