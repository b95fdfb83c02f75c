package com.fenrimex.planariumview.client.scenery;

import com.fenrimex.planariumview.core.config.Config;
import com.fenrimex.planariumview.core.network.SubLevelTransforms;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4d;
import org.joml.Quaternionf;
import org.joml.Vector3d;
import org.joml.Vector3f;

// Particule enveloppée, rendue dans un cadre mobile : position et boîte exprimées dans le
// monde, sommets transformés par la matrice du cadre à l'envoi.
public final class FramedParticle extends Particle {
    // Décalage du repère local du cadre.
    static final double OFFSET = 1024.0;

    // Matrice du cadre : pose, mise à l'échelle 1/scale, puis décalage de OFFSET.
    public record Frame(Supplier<Matrix4d> pose, BooleanSupplier alive, double scale) {
        /**
         * A fresh matrix each call, leaving the supplied pose untouched. A local point (1024,
         * 1024, 1024) maps to the pose origin. A point 1024 + scale further along x lands one unit
         * along the pose's x axis.
         */
        public Matrix4d matrix() {
            return new Matrix4d(pose.get()).scale(1.0 / scale)
                    .translate(-OFFSET, -OFFSET, -OFFSET);
        }
    }

    // Caméra exprimée dans le repère du cadre, pour que la particule s'oriente correctement.
    private static final class LocalCamera extends Camera {
        void update(Camera camera, Matrix4d matrix) {
            // The camera is expressed in frame coordinates so the inner particle's camera-relative
            // math works in its own frame.
            Matrix4d inverse = new Matrix4d(matrix).invert();
            var position = camera.getPosition();
            var p = inverse.transformPosition(new Vector3d(position.x, position.y, position.z));
            setPosition(p.x, p.y, p.z);

            // The frame's rotation is inverted and then composed with the camera's rotation.
            Quaternionf q = inverse.getUnnormalizedRotation(new Quaternionf()).normalize()
                    .mul(camera.rotation());
            Vector3f look = new Vector3f(0, 0, -1).rotate(q);
            setRotation(
                    (float) Math.toDegrees(Math.atan2(-look.x, look.z)),
                    (float) -Math.toDegrees(Math.asin(Math.clamp(look.y, -1f, 1f))),
                    0);
            // Yaw and pitch are set for code that reads the angles. The quaternion and axes are
            // then overwritten from q so a frame roll, which the angles cannot carry, is kept.
            rotation().set(q);
            getLookVector().set(look);
            getUpVector().set(0, 1, 0).rotate(q);
            getLeftVector().set(-1, 0, 0).rotate(q);
        }
    }

    private final Particle inner;
    private final Frame frame;
    private final LocalCamera localCamera = new LocalCamera();
    private final boolean ember;

    FramedParticle(Particle inner, Frame frame) {
        // Zero is only a placeholder; locate() sets the real position and box before use.
        super(Minecraft.getInstance().level, 0, 0, 0); // position provisoire, fixée par locate()
        this.inner = inner;
        this.frame = frame;
        // Les braises sont repérées par nom de classe et rendues en pleine lumière.
        this.ember = inner.getClass().getName().endsWith(".HotAirEmberParticle");
        // The wrapper's box follows the frame, so world collision is turned off.
        hasPhysics = false;
        locate();
        // Previous positions match the first location so the first frame does not interpolate from
        // the origin.
        xo = x;
        yo = y;
        zo = z;
    }

    // Position et boîte dans le monde : la boîte de la particule interne portée par le cadre ;
    // la position est au centre de sa base.
    private void locate() {
        AABB local = inner.getBoundingBox();
        AABB world = SubLevelTransforms.bounds(frame.matrix(), local);
        x = (world.minX + world.maxX) * 0.5;
        y = world.minY;
        z = (world.minZ + world.maxZ) * 0.5;
        setBoundingBox(world);
    }

    @Override
    public void tick() {
        // The inner particle is removed too, so it is not left alive without its wrapper.
        if (!Config.enabled() || !Config.sceneryParticles() || !frame.alive.getAsBoolean()) {
            // option coupée ou cadre disparu : on retire aussi la particule interne
            inner.remove();
            remove();
            return;
        }
        // Saved before ticking so render interpolation runs from the last position to the new one.
        xo = x;
        yo = y;
        zo = z;
        SceneryParticles.tickFramed(inner, frame);
        if (!inner.isAlive()) {
            remove();
            return;
        }
        locate();
    }

    @Override
    public ParticleRenderType getRenderType() {
        return inner.getRenderType();
    }

    @Override
    public void render(VertexConsumer buffer, Camera camera, float partialTick) {
        // The frame may vanish between ticks; drawing is skipped until tick() removes the
        // particle.
        if (!frame.alive.getAsBoolean()) {
            return;
        }
        Matrix4d matrix = frame.matrix();
        localCamera.update(camera, matrix);
        // braise : lumière de bloc au maximum
        Integer light = ember ? SceneryParticles.lightOf(inner) : null;
        inner.render(new TransformedBuffer(buffer, matrix,
                light == null ? null : light | 0xF0), localCamera, partialTick);
    }

    // Transmet les sommets et normales transformés par la matrice du cadre.
    private record TransformedBuffer(VertexConsumer inner, Matrix4d matrix,
                                     Integer light) implements VertexConsumer {
        @Override
        public VertexConsumer addVertex(float x, float y, float z) {
            // The inner particle emits vertices relative to the local camera, so only the linear
            // part of the frame matrix applies. The translation is already covered by the camera
            // conversion.
            var p = matrix.transformDirection(new Vector3d(x, y, z));
            inner.addVertex((float) p.x, (float) p.y, (float) p.z);
            return this;
        }

        @Override
        public VertexConsumer setColor(int r, int g, int b, int a) {
            inner.setColor(r, g, b, a);
            return this;
        }

        @Override
        public VertexConsumer setUv(float u, float v) {
            inner.setUv(u, v);
            return this;
        }

        @Override
        public VertexConsumer setUv1(int u, int v) {
            inner.setUv1(u, v);
            return this;
        }

        @Override
        public VertexConsumer setUv2(int u, int v) {
            // A forced light is split back into block (low 16 bits) and sky (high 16 bits).
            inner.setUv2(light == null ? u : (light & 0xFFFF), light == null ? v : (light >>> 16));
            return this;
        }

        @Override
        public VertexConsumer setNormal(float x, float y, float z) {
            // The frame's 1/scale changes the normal's length, so it is renormalized.
            var n = matrix.transformDirection(new Vector3d(x, y, z)).normalize();
            inner.setNormal((float) n.x, (float) n.y, (float) n.z);
            return this;
        }
    }
}
