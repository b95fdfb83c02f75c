/*
 * Relays client events (world particles, mob deaths and mob particles, explosions and ambient
 * sounds) into the scaled scenery view. Each handler shifts positions into scenery-relative
 * coordinates and drops events outside ClientView.liveArea. It then hands the event to
 * SceneryParticles or OutsideSoundClient. Particles carry a FramedParticle.Frame, which bundles a
 * terrain-matrix supplier, a liveness check and the GIANT scale. The scenery frame is cached in
 * static fields until radius, origin or level change, while mob frames are built fresh on each
 * call. clearSceneryFrame bumps an epoch, so frames already handed out report themselves as no
 * longer live.
 */
package com.fenrimex.planariumview.client.scenery;

import com.fenrimex.planariumview.client.sound.OutsideSoundClient;
import com.fenrimex.planariumview.core.config.Config;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.LightLayer;

import org.joml.Matrix4d;

/**
 * Client-side hooks that forward particles, mob effects, explosions and ambient sounds into the scenery view.
 */
final class SceneryHooks {

    /**
     * Cached frame and the origin it was built for; both are reset by clearSceneryFrame.
     */
    private static FramedParticle.Frame sceneryFrame;
    private static BlockPos sceneryFrameOrigin;

    private SceneryHooks() {}

    static void onSceneryParticle(ParticleOptions particle,double x,double y,double z,double dx,double dy,double dz) {
        if (particle == null) {
            return;
        }
        if (SceneryParticles.allowed()) {
            int radius = SceneryState.currentRadius;
            int view = ClientView.viewRadius();
            // Scenery coordinates are offset by radius on each axis, so radius 32 and x 40 give
            // relX 8 for the live-area test.
            double relX = x - radius;
            double relZ = z - radius;
            // The half-block shift and the half-block wider limit test against the view radius
            // plus a margin.
            if (!ClientView.liveArea(relX - 0.5, relZ - 0.5, view + 0.5)) {
                return;
            }

            // Full brightness unless the scenery world can supply its own light at this position.
            int light = LightTexture.pack(15, 15);
            // Light is read only when the render data's fake world is a LitRenderingWorld;
            // otherwise the packed full-bright value from above is kept.
            if (SceneryState.renderData != null
                    && SceneryState.renderData.fakeRenderingWorld instanceof LitRenderingWorld litRenderingWorld) {
                BlockPos pos = BlockPos.containing(x, y, z);
                light = LightTexture.pack(litRenderingWorld.getBrightness(LightLayer.BLOCK, pos),
                        litRenderingWorld.getBrightness(LightLayer.SKY, pos));
            }

            LitRenderingWorld world = ClientView.sceneryWorld();
            if (world == null) return;
            // Copied into an effectively final local so the spawn lambda can capture it.
            final int spawnLight = light;
            // sceneryFrame() may be null here when there is no anchor, and it is passed on as is.
            SceneryParticles.inScenery(world, radius, sceneryFrame(),
                    space -> SceneryParticles.spawn(space, particle, x, y, z, dx, dy, dz, spawnLight));
        }
    }

    // Cached scenery frame; rebuilt only when radius, origin, or level change.
    private static int sceneryFrameRadius = -1;
    private static Object sceneryFrameLevel;
    private static long sceneryFrameEpoch;

    static FramedParticle.Frame sceneryFrame() {
        // Returns null without touching the cache, so a later call with an anchor still sees the
        // old frame.
        if (SceneryState.lastInfo == null || !SubLevelView.hasAnchor()) {
            return null;
        }
        BlockPos origin = SceneryState.lastInfo.origin();
        int radius = SceneryState.currentRadius;
        ClientLevel level = Minecraft.getInstance().level;
        // The level is compared by identity and the origin by equals; any mismatch or a null frame
        // rebuilds.
        if (sceneryFrame == null || radius != sceneryFrameRadius
                || !origin.equals(sceneryFrameOrigin) || level != sceneryFrameLevel) {
            // The captured epoch lets clearSceneryFrame() invalidate frames already handed out.
            long epoch = sceneryFrameEpoch;
            sceneryFrame = new FramedParticle.Frame(
                    cachedTerrain(origin, radius),
                    () -> sceneryFrameEpoch == epoch
                            && Minecraft.getInstance().level == level
                            && SceneryState.currentDim != null
                            && Config.sceneryParticles()
                            && !FlightView.active(),
                    ClientView.GIANT);
            sceneryFrameOrigin = origin;
            sceneryFrameRadius = radius;
            sceneryFrameLevel = level;
        }
        return sceneryFrame;
    }

    // Drops the cached frame and invalidates any frames already handed out.
    static void clearSceneryFrame() {
        // Bumping the epoch makes every earlier frame's liveness check fail, even frames held by
        // live particles.
        sceneryFrameEpoch++;
        sceneryFrame = null;
        sceneryFrameOrigin = null;
        // Together with the null frame, this guarantees the next sceneryFrame() call rebuilds.
        sceneryFrameRadius = -1;
        sceneryFrameLevel = null;
    }

    // Recomputes the terrain matrix at most once per millisecond.
    private static Supplier<Matrix4d> cachedTerrain(BlockPos origin, int radius) {
        // Single-element arrays give the lambda mutable state, so each supplier keeps its own
        // cache; a frame built at t=0 reuses the matrix at 0.6 ms and recomputes at 1.1 ms.
        long[] at = {0};
        Matrix4d[] cached = {null};
        return () -> {
            long now = System.nanoTime();
            if (cached[0] == null || now - at[0] > 1_000_000L) {
                cached[0] = terrainMatrix(origin, radius);
                at[0] = now;
            }
            return cached[0];
        };
    }

    private static Matrix4d terrainMatrix(BlockPos origin, int radius) {
        PoseStack emitPose = new PoseStack();
        // The terrain pose is anchored at the origin shifted by radius on each axis; the final
        // translate by -radius happens in scaled space, so scenery point (radius, radius, radius)
        // maps to that anchor.
        SubLevelView.terrain(emitPose, origin.offset(radius, radius, radius));
        emitPose.translate(-0.08040201F, -25.080402F, -0.08040201F);
        emitPose.scale(ClientView.GIANT, ClientView.GIANT, ClientView.GIANT);
        emitPose.translate(-radius, -radius, -radius);
        // Copies the top pose into a double-precision matrix.
        return new Matrix4d(emitPose.last().pose());
    }

    static void onMobDeath(double entityX, double entityY, double entityZ, float width, float height) {
        LitRenderingWorld world = ClientView.sceneryWorld();
        if (!Config.sceneryParticles() || SceneryState.lastInfo == null || world == null
                || FlightView.active()) {
            return;
        }
        BlockPos origin = SceneryState.lastInfo.origin();
        int radius = SceneryState.currentRadius;
        // Mob positions are made relative to the scenery origin, and the live-area test then also
        // subtracts radius, with a one-block margin.
        double relX = entityX - origin.getX();
        double relY = entityY - origin.getY();
        double relZ = entityZ - origin.getZ();
        if (!ClientView.liveArea(relX - radius - 0.5, relZ - radius - 0.5, ClientView.viewRadius() + 1.0)) {
            return;
        }
        // A new mob frame is built on every death event and is not cached.
        SceneryParticles.mobDeath(world, mobFrame(origin, radius), relX, relY, relZ, width, height);
    }

    static void onMobParticle(ParticleOptions particle, double entityX, double entityY, double entityZ) {
        // Uses deltas of 1 on each axis when the caller gives none.
        onMobParticle(particle, entityX, entityY, entityZ, 1, 1, 1);
    }

    static void onMobParticle(ParticleOptions particle, double entityX, double entityY, double entityZ,
            double dx, double dy, double dz) {
        LitRenderingWorld world = ClientView.sceneryWorld();
        if (!Config.sceneryParticles() || SceneryState.lastInfo == null || world == null
                || FlightView.active()) {
            return;
        }
        BlockPos origin = SceneryState.lastInfo.origin();
        int radius = SceneryState.currentRadius;
        double relX = entityX - origin.getX();
        double relY = entityY - origin.getY();
        double relZ = entityZ - origin.getZ();
        if (!ClientView.liveArea(relX - radius - 0.5, relZ - radius - 0.5, ClientView.viewRadius() + 1.0)) {
            return;
        }
        SceneryParticles.mobParticle(world, mobFrame(origin, radius), particle, relX, relY, relZ,
                dx, dy, dz);
    }

    /**
     * Unlike the scenery frame, the terrain matrix is recomputed on every get without the time
     * cache. There is no epoch, so clearSceneryFrame does not affect these frames, but liveness
     * also requires Config.outsideMobs().
     */
    private static FramedParticle.Frame mobFrame(BlockPos origin, int radius) {
        ClientLevel level = Minecraft.getInstance().level;
        return new FramedParticle.Frame(
                () -> terrainMatrix(origin, radius),
                () -> Minecraft.getInstance().level == level
                        && SceneryState.currentDim != null
                        && Config.outsideMobs()
                        && Config.sceneryParticles()
                        && !FlightView.active(),
                ClientView.GIANT);
    }

    static void onOutsideExplosion(double worldX, double worldY, double worldZ) {
        int view = ClientView.viewRadius();
        // Explosion coordinates are tested directly, with a two-block margin, and only then
        // shifted by +radius into scenery space.
        if (!Config.sceneryParticles() || !ClientView.liveArea(worldX - 0.5, worldZ - 0.5, view + 2)) {
            return;
        }
        LitRenderingWorld world = ClientView.sceneryWorld();
        if (world == null) return;
        int radius = SceneryState.currentRadius;
        SceneryParticles.inScenery(world, radius, sceneryFrame(),
                space -> SceneryParticles.explosion(space, worldX + radius, worldY + radius,
                        worldZ + radius));
    }

    // Replays an ambient scenery sound at reduced volume, fading with distance up to the sound's range.
    static void onSceneryAmbientSound(double worldX, double worldY, double worldZ, SoundEvent sound,
            SoundSource source, float volume, float pitch) {
        if (sound == null || volume <= 0f) {
            return;
        }
        int radius = SceneryState.currentRadius;
        double relX = worldX - radius;
        double relY = worldY - radius;
        double relZ = worldZ - radius;
        // Distance is measured from the point 0.5 on each axis in relative coordinates.
        double distance = Math.sqrt((relX - 0.5) * (relX - 0.5)
                + (relY - 0.5) * (relY - 0.5) + (relZ - 0.5) * (relZ - 0.5));
        double range = sound.getRange(volume);
        // The negated comparison also rejects a NaN range.
        if (!(range > 0.0) || distance >= range) {
            return;
        }
        // The gain falls off linearly and is then scaled by 0.6; for volume 1, range 16 and
        // distance 8 this gives 0.5, then 0.3.
        float originalGain = (float) (volume * (1.0 - distance / range));
        float gain = originalGain * 0.6f;
        OutsideSoundClient.play(sound, source, gain, pitch, relX, relY, relZ, true);
    }
}
