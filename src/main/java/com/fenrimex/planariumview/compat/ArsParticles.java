/*
 * Replays the particle effects of Ars Nouveau lights, sconces, particle tiles, whirlisprig flowers
 * and imbuement chambers inside the streamed world. tick() walks the world's block entities. For
 * each visible supported tile it runs that tile's effect once, records the resulting particle
 * calls in EMISSIONS, and replays them, so later visits in the same pass reuse the recording.
 * beginTick() must run between passes to drop the recordings, and clear() also forgets the tiles
 * that failed. supported() and scale() act on single particles, mapping Ars sizes and line targets
 * into the scenery space.
 */
package com.fenrimex.planariumview.compat;

import com.hollingsworth.arsnouveau.client.particle.GlowParticleData;
import com.hollingsworth.arsnouveau.client.particle.ParticleColor;
import com.hollingsworth.arsnouveau.client.particle.ParticleGlow;
import com.hollingsworth.arsnouveau.client.particle.ParticleLine;
import com.hollingsworth.arsnouveau.client.particle.ParticleLineData;
import com.hollingsworth.arsnouveau.client.particle.ParticleSparkle;
import com.hollingsworth.arsnouveau.client.particle.ParticleUtil;
import com.hollingsworth.arsnouveau.common.block.tile.ImbuementTile;
import com.hollingsworth.arsnouveau.common.block.tile.LightTile;
import com.hollingsworth.arsnouveau.common.block.tile.ParticleTile;
import com.hollingsworth.arsnouveau.common.block.tile.SconceTile;
import com.hollingsworth.arsnouveau.common.block.tile.WhirlisprigTile;
import com.fenrimex.planariumview.client.scenery.LitRenderingWorld;
import com.fenrimex.planariumview.client.scenery.SceneryParticles;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.function.Predicate;

import net.minecraft.client.particle.Particle;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Particle effects of Ars Nouveau tiles in the streamed world: each supported tile's particle
 * calls are captured once per pass and replayed, and the resulting particles are rescaled.
 */
public final class ArsParticles {

    /** One captured particle call, replayed at the tile. */
    private record Emission(
            ParticleOptions options,
            double x, double y, double z, double vx, double vy, double vz) {
        /**
         * Sends the recorded call again, so random offsets chosen at capture stay the same on
         * every replay until the next pass.
         */
        void replay(LitRenderingWorld world) {
            world.addParticle(options, x, y, z, vx, vy, vz);
        }
    }

    /**
     * Fixed glow colour for whirlisprig particles; the next line is the line colour for imbuement
     * particles.
     */
    private static final ParticleColor WHIRLISPRIG_COLOR = new ParticleColor(50, 255, 20);
    private static final ParticleColor IMBUEMENT_COLOR = new ParticleColor(255, 25, 180);
    /** Tiles whose effect failed once, skipped afterwards. */
    private static final Set<BlockEntity> FAILED = Collections.newSetFromMap(new WeakHashMap<>());

    /** Particle calls captured per tile, by identity, until the next pass. */
    private static final Map<BlockEntity, List<Emission>> EMISSIONS = new IdentityHashMap<>();

    private ArsParticles() {
    }

    /** Replays the particle effects of the supported tiles of the streamed world. */
    public static void tick(LitRenderingWorld world, Predicate<BlockPos> visible) {
        // Particles are client-side only, so a server-side world gets nothing.
        if (!world.isClientSide) return;
        // Only the five tile types with a handler below pass this filter; anything else is skipped
        // without touching either cache.
        for (BlockEntity copy : world.blockEntityMap.values()) {
            if (!(copy instanceof LightTile) && !(copy instanceof SconceTile)
                    && !(copy instanceof ParticleTile) && !(copy instanceof WhirlisprigTile)
                    && !(copy instanceof ImbuementTile)) continue;
            BlockPos pos = copy.getBlockPos();
            // Removed tiles, tiles that threw before, and positions the predicate rejects are
            // skipped, and a skipped tile keeps any emissions it already recorded this pass.
            if (copy.isRemoved() || FAILED.contains(copy) || !visible.test(pos)) continue;
            try {
                // A cached list, even an empty one, means the effect already ran this pass; only
                // null triggers a capture, so an effect that emits nothing is not rerun.
                List<Emission> emissions = EMISSIONS.get(copy);
                if (emissions == null) {
                    List<Emission> captured = new ArrayList<>();
                    // The first argument collects into captured the particle calls made while the
                    // second argument runs the tile's effect.
                    LitRenderingWorld.withSceneryParticles(
                            (src, opts, x, y, z, vx, vy, vz) ->
                                    captured.add(new Emission(opts, x, y, z, vx, vy, vz)),
                            () -> {
                                if (copy instanceof WhirlisprigTile flower) {
                                    whirlisprig(world, pos, flower.progress);
                                } else if (copy instanceof ImbuementTile chamber) {
                                    imbuement(world, pos, chamber.draining);
                                } else {
                                    light(world, copy, pos);
                                }
                            });
                    // The list is stored before the replay, so a later visit to this same tile
                    // object in the same pass reuses it instead of running the effect again.
                    EMISSIONS.put(copy, captured);
                    emissions = captured;
                }
                for (Emission emission : emissions) {
                    emission.replay(world);
                }
            } catch (Exception | LinkageError e) {
                // Catching LinkageError as well means a missing Ars class or method disables only
                // this tile instead of escaping tick(); the tile stays skipped until clear().
                FAILED.add(copy);
                LogUtils.getLogger().debug(
                        "[Planarium Panorama] Effet Ars ignore pour {} en {}",
                        copy.getClass().getName(), pos, e);
            }
        }
    }

    /** Runs the tile's own tick with its level temporarily set to the streamed world. */
    private static void light(LitRenderingWorld world, BlockEntity copy, BlockPos pos) {
        // The tile's own tick spawns through its level, so the level is swapped to the streamed
        // world; finally restores the previous level even when the tick throws.
        Level previous = copy.getLevel();
        copy.setLevel(world);
        try {
            if (copy instanceof LightTile light) {
                light.tick(world, copy.getBlockState(), pos);
            } else if (copy instanceof SconceTile sconce) {
                sconce.tick();
            } else if (copy instanceof ParticleTile particle) {
                particle.tick(world, copy.getBlockState(), pos);
            }
        } finally {
            copy.setLevel(previous);
        }
    }

    /** Glow particles above a whirlisprig flower, one per 20 progress. */
    private static void whirlisprig(LitRenderingWorld world, BlockPos pos, int progress) {
        // Integer division: progress 59 gives 2 glows, and anything under 20 gives none. Each glow
        // sits within ±0.1 of a point 0.5 into the block horizontally and 1.3 above its base.
        for (int i = 0; i < progress / 20; i++) {
            world.addParticle(
                    GlowParticleData.createData(WHIRLISPRIG_COLOR),
                    pos.getX() + 0.5 + ParticleUtil.inRange(-0.1, 0.1),
                    pos.getY() + 1.3 + ParticleUtil.inRange(-0.1, 0.1),
                    pos.getZ() + 0.5 + ParticleUtil.inRange(-0.1, 0.1),
                    0, 0, 0);
        }
    }

    /** Particle lines converging on the imbuement chamber. */
    private static void imbuement(LitRenderingWorld world, BlockPos pos, boolean draining) {
        // Draining gives a 1-in-3 chance per call of 2 lines with ages 20 to 39 and size 0.1 to
        // 0.2. Otherwise there is a 1-in-6 chance of 1 line with age 40 to 59 and size 0.05 to
        // 0.15.
        int baseAge = draining ? 20 : 40;
        int bound = draining ? 3 : 6;
        int count = draining ? 2 : 1;
        // Drawn once per call, so both lines of a draining burst share one size.
        float size = (float) (draining ? ParticleUtil.inRange(0.1, 0.2) : ParticleUtil.inRange(0.05, 0.15));
        if (world.random.nextInt(bound) != 0) return;
        Vec3 center = pos.getCenter();
        for (int i = 0; i < count; i++) {
            // Each line starts at the chamber centre plus a point from pointInSphere, and the
            // centre goes in the velocity slots as the line's target.
            Vec3 start = center.add(ParticleUtil.pointInSphere());
            world.addParticle(
                    ParticleLineData.createData(IMBUEMENT_COLOR, size, baseAge + world.random.nextInt(20)),
                    start.x, start.y, start.z,
                    center.x, center.y, center.z);
        }
    }

    /** The particle types scale() knows how to resize (exact classes, not subclasses). */
    public static boolean supported(Particle particle) {
        // Exact class matching keeps this in step with scale(): a subclass of ParticleGlow returns
        // false here, and scale() would leave it untouched.
        Class<?> type = particle.getClass();
        return type == ParticleGlow.class || type == ParticleLine.class
                || type == ParticleSparkle.class;
    }

    /** Resizes a supported Ars Nouveau particle to the scenery space, line targets included. */
    public static void scale(Particle particle, SceneryParticles.Space space) {
        // The same factor resizes glow, line and sparkle particles; any other class passes through
        // unchanged.
        float scale = (float) space.scale();
        if (particle.getClass() == ParticleGlow.class) {
            ((ParticleGlow) particle).initScale *= scale;
        } else if (particle.getClass() == ParticleLine.class) {
            ParticleLine line = (ParticleLine) particle;
            line.initScale *= scale;
            // The line target is a point, so it is scaled and then offset: with scale 0.1 and ox
            // 5, destX 100 becomes 100·0.1+5 = 15.
            line.destX = (float) (line.destX * space.scale() + space.ox());
            line.destY = (float) (line.destY * space.scale() + space.oy());
            line.destZ = (float) (line.destZ * space.scale() + space.oz());
        } else if (particle.getClass() == ParticleSparkle.class) {
            ((ParticleSparkle) particle).initScale *= scale;
        }
    }

    /**
     * Drops recorded calls and forgets failed tiles, so every tile is captured and tried again.
     */
    public static void clear() {
        beginTick();
        FAILED.clear();
    }

    /** Next pass: the particle calls are captured again. */
    public static void beginTick() {
        // After this, the next tick() visit to each tile captures afresh, picking up new random
        // values and tile state such as progress or draining.
        EMISSIONS.clear();
    }
}
