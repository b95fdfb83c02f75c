// Stand-in for Minecraft's SingleQuadParticle, written for this project's callers: a particle drawn
// as one camera-facing quad of a size.
package net.minecraft.client.particle;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;

public abstract class SingleQuadParticle extends Particle {
    protected float quadSize;

    protected SingleQuadParticle(ClientLevel level, double x, double y, double z) {
        super(level, x, y, z);
        this.quadSize = 0.1F * (random.nextFloat() * 0.5F + 0.5F) * 2.0F;
    }

    protected SingleQuadParticle(ClientLevel level, double x, double y, double z, double xd, double yd, double zd) {
        super(level, x, y, z, xd, yd, zd);
        this.quadSize = 0.1F * (random.nextFloat() * 0.5F + 0.5F) * 2.0F;
    }

    public float getQuadSize(float partialTick) {
        return quadSize;
    }

    @Override
    public Particle scale(float scale) {
        quadSize *= scale;
        return super.scale(scale);
    }

    /** One quad facing the camera, at the particle's place relative to it, with the light the particle answers. */
    @Override
    public void render(VertexConsumer buffer, Camera camera, float partialTick) {
        float cx = (float) (x - camera.getPosition().x);
        float cy = (float) (y - camera.getPosition().y);
        float cz = (float) (z - camera.getPosition().z);
        float size = getQuadSize(partialTick);
        int light = lastLight = getLightColor(partialTick);
        float[][] corners = {{-1, -1}, {-1, 1}, {1, 1}, {1, -1}};
        for (float[] corner : corners) {
            org.joml.Vector3f at = new org.joml.Vector3f(corner[0], corner[1], 0.0F).rotate(camera.rotation())
                    .mul(size).add(cx, cy, cz);
            buffer.addVertex(at.x, at.y, at.z);
            buffer.setColor((int) (rCol * 255), (int) (gCol * 255), (int) (bCol * 255), (int) (alpha * 255));
            buffer.setLight(light);
        }
    }
}
