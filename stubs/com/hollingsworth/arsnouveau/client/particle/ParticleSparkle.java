// Stand-in for Ars Nouveau's ParticleSparkle, written for this project's callers: one of its particles, with
// its starting scale.
package com.hollingsworth.arsnouveau.client.particle;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.TextureSheetParticle;

public class ParticleSparkle extends TextureSheetParticle {
    public float initScale;

    public ParticleSparkle(ClientLevel level, double x, double y, double z, double xd, double yd, double zd) {
        super(level, x, y, z, xd, yd, zd);
        this.initScale = quadSize;
    }
}
