// Stand-in for Minecraft's DripParticle, written for this project's callers: a drop of a fluid. The
// hanging drop lets go of its falling particle when its time is up; the falling drop becomes its
// landing particle on the ground.
package net.minecraft.client.particle;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.particles.ParticleOptions;

public class DripParticle extends TextureSheetParticle {
    DripParticle(ClientLevel level, double x, double y, double z, double xd, double yd, double zd) {
        super(level, x, y, z, xd, yd, zd);
        setSize(0.01F, 0.01F);
    }

    /**
     * Unlike the game's drip, the motion is not damped by 0.98 after the move, and a drop is not
     * removed when it sinks into its own fluid.
     */
    @Override
    public void tick() {
        xo = x;
        yo = y;
        zo = z;
        preMoveUpdate();
        if (removed) return;
        yd -= gravity;
        move(xd, yd, zd);
        postMoveUpdate();
    }

    protected void preMoveUpdate() {
        if (lifetime-- <= 0) remove();
    }

    protected void postMoveUpdate() {
    }

    public static class DripHangParticle extends DripParticle {
        private final ParticleOptions fallingParticle;

        public DripHangParticle(ClientLevel level, double x, double y, double z, double xd, double yd, double zd,
                                ParticleOptions fallingParticle) {
            super(level, x, y, z, xd, yd, zd);
            this.fallingParticle = fallingParticle;
        }

        @Override
        protected void preMoveUpdate() {
            if (lifetime-- <= 0) {
                remove();
                level.addParticle(fallingParticle, x, y, z, xd, yd, zd);
            }
        }
    }

    public static class FallAndLandParticle extends DripParticle {
        private final ParticleOptions landParticle;

        public FallAndLandParticle(ClientLevel level, double x, double y, double z, double xd, double yd, double zd,
                                   ParticleOptions landParticle) {
            super(level, x, y, z, xd, yd, zd);
            this.landParticle = landParticle;
            gravity = 0.06F;
        }

        @Override
        protected void postMoveUpdate() {
            if (onGround) {
                remove();
                level.addParticle(landParticle, x, y, z, 0.0, 0.0, 0.0);
            }
        }
    }
}
