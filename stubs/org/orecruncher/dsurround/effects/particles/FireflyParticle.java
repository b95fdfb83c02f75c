// Stand-in for Dynamic Surroundings, written for this project's callers: a firefly, wandering
// among its obstacles and glowing as it renders (a firefly glow and a point light).
package org.orecruncher.dsurround.effects.particles;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.TextureSheetParticle;
import net.minecraft.world.level.Level;

/**
 * A firefly particle that lives 200 to 399 ticks and moves each tick by its WanderingFlight step,
 * ignoring collisions. On render it adds a pulsing glow to FireflyLights and PointLights. Only
 * create counts instances.
 */
public class FireflyParticle extends TextureSheetParticle {
    private static int made;
    private final WanderingFlight flight = new WanderingFlight();
    protected WanderingFlight.Obstacles obstacles;

    protected FireflyParticle(ClientLevel level, double x, double y, double z) {
        super(level, x, y, z);
        this.lifetime = 200 + random.nextInt(200);
        this.hasPhysics = false;
        this.obstacles = WanderingFlight.blocksIn(level);
    }

    public static FireflyParticle create(Level level, double x, double y, double z) {
        made++;
        return new FireflyParticle((ClientLevel) level, x, y, z);
    }

    /** How many fireflies were made. */
    public static int made() {
        return made;
    }

    @Override
    public void tick() {
        xo = x;
        yo = y;
        zo = z;
        if (age++ >= lifetime) {
            remove();
            return;
        }
        flight.tick(x, y, z, age, 0.05F, obstacles);
        move(flight.dx, flight.dy, flight.dz);
    }

    @Override
    public void move(double dx, double dy, double dz) {
        setBoundingBox(getBoundingBox().move(dx, dy, dz));
        x = (getBoundingBox().minX + getBoundingBox().maxX) / 2.0;
        y = getBoundingBox().minY;
        z = (getBoundingBox().minZ + getBoundingBox().maxZ) / 2.0;
    }

    @Override
    public void render(VertexConsumer buffer, Camera camera, float partialTick) {
        float glow = 0.5F + 0.5F * (float) Math.sin(age * 0.15);
        FireflyLights.add(x, y, z, 0.8F, 1.0F, 0.3F, glow);
        PointLights.add(x, y, z, 0.8F, 1.0F, 0.3F, glow, 2.0F);
    }

    @Override
    public ParticleRenderType getRenderType() {
        return ParticleRenderType.PARTICLE_SHEET_TRANSLUCENT;
    }
}
