// Stand-in for Minecraft's Particle, written for this project's callers: a particle's place,
// motion, box and life; tick() moves it by its motion and gravity and ages it.
package net.minecraft.client.particle;

import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.List;

import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public abstract class Particle {
    protected final ClientLevel level;
    protected double xo;
    protected double yo;
    protected double zo;
    protected double x;
    protected double y;
    protected double z;
    protected double xd;
    protected double yd;
    protected double zd;
    private AABB bb;
    protected boolean onGround;
    protected boolean hasPhysics = true;
    protected boolean removed;
    protected float bbWidth = 0.6F;
    protected float bbHeight = 1.8F;
    protected final RandomSource random = RandomSource.create();
    protected int age;
    protected int lifetime;
    protected float gravity;
    /** How much of its motion the particle keeps from one tick to the next. */
    protected float friction = 0.98F;
    protected float rCol = 1.0F;
    protected float gCol = 1.0F;
    protected float bCol = 1.0F;
    protected float alpha = 1.0F;
    /** The packed light the particle was last drawn with (the engine reads it back). */
    int lastLight;

    protected Particle(ClientLevel level, double x, double y, double z) {
        this.level = level;
        setSize(0.2F, 0.2F);
        setPos(x, y, z);
        this.xo = x;
        this.yo = y;
        this.zo = z;
        this.lifetime = (int) (4.0F / (random.nextFloat() * 0.9F + 0.1F));
    }

    protected Particle(ClientLevel level, double x, double y, double z, double xd, double yd, double zd) {
        this(level, x, y, z);
        this.xd = xd;
        this.yd = yd;
        this.zd = zd;
    }

    public abstract ParticleRenderType getRenderType();

    public abstract void render(VertexConsumer buffer, Camera camera, float partialTick);

    public void tick() {
        xo = x;
        yo = y;
        zo = z;
        if (age++ >= lifetime) {
            remove();
            return;
        }
        yd -= 0.04 * gravity;
        move(xd, yd, zd);
        xd *= friction;
        yd *= friction;
        zd *= friction;
    }

    /** Moves by the motion as far as the blocks let it, standing on what stops it going down. */
    public void move(double dx, double dy, double dz) {
        if (hasPhysics && (dx != 0.0 || dy != 0.0 || dz != 0.0)) {
            Vec3 allowed = Entity.collideBoundingBox(null, new Vec3(dx, dy, dz), getBoundingBox(), level, List.of());
            onGround = allowed.y != dy && dy < 0.0;
            dx = allowed.x;
            dy = allowed.y;
            dz = allowed.z;
        }
        setBoundingBox(getBoundingBox().move(dx, dy, dz));
        x = (bb.minX + bb.maxX) / 2.0;
        y = bb.minY;
        z = (bb.minZ + bb.maxZ) / 2.0;
    }

    /** The packed light at the particle's place. */
    public int getLightColor(float partialTick) {
        return LevelRenderer.getLightColor(level, BlockPos.containing(x, y, z));
    }

    public Particle scale(float scale) {
        setSize(0.2F * scale, 0.2F * scale);
        return this;
    }

    public void setColor(float red, float green, float blue) {
        rCol = red;
        gCol = green;
        bCol = blue;
    }

    protected void setSize(float width, float height) {
        bbWidth = width;
        bbHeight = height;
        if (bb != null) setPos(x, y, z);
    }

    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
        float half = bbWidth / 2.0F;
        bb = new AABB(x - half, y, z - half, x + half, y + bbHeight, z + half);
    }

    public AABB getBoundingBox() {
        return bb;
    }

    public void setBoundingBox(AABB box) {
        bb = box;
    }

    public boolean isAlive() {
        return !removed;
    }

    public void remove() {
        removed = true;
    }
}
