// Stand-in for Dynamic Surroundings, written for this project's callers: a ripple where a raindrop
// hits water: a flat ring on the surface, in the config's style, that widens by its growth rate
// each tick and fades out.
package org.orecruncher.dsurround.effects.particles;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.TextureSheetParticle;

import org.orecruncher.dsurround.config.Configuration;

public class WaterRippleParticle extends TextureSheetParticle {
    private static int made;
    private final Configuration.WaterRippleStyle style;
    private float growthRate = 0.03F;

    protected WaterRippleParticle(Configuration.WaterRippleStyle style, ClientLevel level, double x, double y, double z) {
        super(level, x, y, z);
        this.style = style;
        this.lifetime = 12;
        this.quadSize = 0.05F;
        this.hasPhysics = false;
        made++;
    }

    public static WaterRippleParticle create(Configuration.WaterRippleStyle style, ClientLevel level, double x, double y,
                                             double z) {
        return new WaterRippleParticle(style, level, x, y, z);
    }

    @Override
    public void tick() {
        if (age++ >= lifetime) {
            remove();
            return;
        }
        quadSize += growthRate;
        alpha = 1.0F - (float) age / lifetime;
    }

    /** A flat square on the water, the ring's texture in it. */
    @Override
    public void render(VertexConsumer buffer, Camera camera, float partialTick) {
        float cx = (float) (x - camera.getPosition().x);
        float cy = (float) (y - camera.getPosition().y);
        float cz = (float) (z - camera.getPosition().z);
        float[][] corners = {{-1, -1}, {-1, 1}, {1, 1}, {1, -1}};
        for (float[] corner : corners) {
            buffer.addVertex(cx + corner[0] * quadSize, cy, cz + corner[1] * quadSize);
            buffer.setColor((int) (rCol * 255), (int) (gCol * 255), (int) (bCol * 255), (int) (alpha * 255));
            buffer.setLight(0xF000F0);
        }
    }

    @Override
    public ParticleRenderType getRenderType() {
        return style == Configuration.WaterRippleStyle.SMOOTH_CIRCLE ? ParticleRenderType.PARTICLE_SHEET_TRANSLUCENT
                : ParticleRenderType.PARTICLE_SHEET_OPAQUE;
    }

    /** How many ripples were made. */
    public static int made() {
        return made;
    }
}
