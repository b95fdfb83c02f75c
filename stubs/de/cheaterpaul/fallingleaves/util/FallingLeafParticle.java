// Stand-in for Falling Leaves' FallingLeafParticle, written for this project's callers: a leaf (or
// a snow flake) of a colour, falling slowly, swaying, and carried by the wind until it lies on the
// ground a while.
package de.cheaterpaul.fallingleaves.util;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.particle.TextureSheetParticle;
import net.minecraft.core.particles.SimpleParticleType;

public class FallingLeafParticle extends TextureSheetParticle {
    private int grounded;

    protected FallingLeafParticle(ClientLevel level, double x, double y, double z, double r, double g, double b, SpriteSet sprites) {
        super(level, x, y, z);
        setColor((float) r, (float) g, (float) b);
        pickSprite(sprites);
        gravity = 0.08F;
        lifetime = 300;
    }

    @Override
    public void tick() {
        if (onGround && ++grounded > 60) age = lifetime;
        double sway = Math.sin((age + hashCode() % 40) * 0.15) * 0.02;
        xd += Wind.windX * 0.1 + sway * 0.1;
        zd += Wind.windZ * 0.1;
        super.tick();
        yd = Math.max(yd, -0.05);
    }

    public static class LeavesParticleFactory {
        LeavesParticleFactory() {
        }

        public Particle createParticle(SimpleParticleType type, ClientLevel level, double x, double y, double z,
                double r, double g, double b, SpriteSet sprites) {
            return new FallingLeafParticle(level, x, y, z, r, g, b, sprites);
        }
    }
}
