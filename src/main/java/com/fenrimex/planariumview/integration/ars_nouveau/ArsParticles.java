/*
 * Replays, inside a rendered scene, the particles that Ars Nouveau light, sconce, particle,
 * whirlisprig and imbuement block entities would emit. tick walks the scene's block entities and
 * keeps those of these five types that are not removed, have not failed before and are visible. On
 * the first visit since beginTick it runs a per-type emitter under
 * LitRenderingWorld.withSceneryParticles and stores what the sink receives as Emission records in
 * EMISSIONS. Every later tick replays that stored list through world.addParticle, so beginTick
 * must be called to get fresh particles, and clear also drops the failure list. supported and
 * scale let the scene handle the three Ars particle classes, resizing them and moving line
 * destinations into scene space.
 */
package com.fenrimex.planariumview.integration.ars_nouveau;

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
 * Rejoue dans une scenographie les particules des blocs d'Ars Nouveau (lumieres, appliques,
 * blocs a particules, whirlisprig, chambre d'imprégnation).
 */
public final class ArsParticles {
    /** Particule capturee pendant le tick d'un bloc, rejouee telle quelle. */
    private record Emission(ParticleOptions options, double x, double y, double z, double vx, double vy, double vz) {
        /**
         * Passes the captured position and velocity back unchanged; for line particles the
         * velocity slots carry the destination point, as imbuement shows.
         */
        void replay(LitRenderingWorld world) {
            world.addParticle(options, x, y, z, vx, vy, vz);
        }
    }

    /**
     * Fixed RGB colours for the whirlisprig glows and imbuement lines, whose emitters build
     * particles here instead of ticking the tile.
     */
    private static final ParticleColor WHIRLISPRIG_COLOR = new ParticleColor(50, 255, 20);
    private static final ParticleColor IMBUEMENT_COLOR = new ParticleColor(255, 25, 180);

    /** Blocs dont le tick a leve une erreur, pour ne pas retenter l'impossible. */
    private static final Set<BlockEntity> FAILED = Collections.newSetFromMap(new WeakHashMap<>());

    /**
     * Captured particles per block entity, keyed by identity rather than equals; entries stay
     * until beginTick or clear, so a block's emissions are computed once and replayed on every
     * tick in between.
     */
    private static final Map<BlockEntity, List<Emission>> EMISSIONS = new IdentityHashMap<>();

    private ArsParticles() {
    }

    /**
     * Does nothing outside a client-side world; a block skipped as invisible keeps any earlier
     * capture in EMISSIONS.
     */
    public static void tick(LitRenderingWorld world, Predicate<BlockPos> visible) {
        if (!world.isClientSide) {
            return;
        }
        for (BlockEntity copy : world.blockEntityMap.values()) {
            if (!(copy instanceof LightTile) && !(copy instanceof SconceTile)
                    && !(copy instanceof ParticleTile) && !(copy instanceof WhirlisprigTile)
                    && !(copy instanceof ImbuementTile)) {
                continue;
            }
            BlockPos pos = copy.getBlockPos();
            // Removed or previously failed entities are skipped before any work, and visibility is
            // tested last, by block position.
            if (copy.isRemoved() || FAILED.contains(copy) || !visible.test(pos)) {
                continue;
            }
            try {
                // Les particules du bloc sont capturees une fois, puis rejouees jusqu'au prochain beginTick.
                List<Emission> emissions = EMISSIONS.get(copy);
                // A null entry means no capture since the last beginTick; an empty list is a valid
                // capture that replays nothing, so a block that emitted nothing is not re-run
                // until the cache is cleared.
                if (emissions == null) {
                    List<Emission> captured = new ArrayList<>();
                    // The sink lambda turns each reported particle into an Emission, and the
                    // runnable picks the emitter: whirlisprig from its progress, imbuement from
                    // its draining flag, and the other three types by ticking the tile itself.
                    LitRenderingWorld.withSceneryParticles(
                            (source, options, x, y, z, vx, vy, vz) -> captured.add(new Emission(options, x, y, z, vx, vy, vz)),
                            () -> {
                                if (copy instanceof WhirlisprigTile flower) {
                                    whirlisprig(world, pos, flower.progress);
                                } else if (copy instanceof ImbuementTile chamber) {
                                    imbuement(world, pos, chamber.draining);
                                } else {
                                    light(world, copy, pos);
                                }
                            });
                    // Stored only after the emitter finished; if it throws, the catch records the
                    // failure and nothing is cached for this entity.
                    EMISSIONS.put(copy, captured);
                    emissions = captured;
                }
                // Replay runs after the capture scope has ended, including on the very tick that
                // captured.
                for (Emission emission : emissions) {
                    emission.replay(world);
                }
            } catch (Exception | LinkageError error) {
                // Le bloc fautif est ecarte des ticks suivants.
                FAILED.add(copy);
                // LinkageError is caught along with Exception, so a missing or changed Ars class
                // or member disables only this block entity; FAILED holds it weakly, so the mark
                // lasts until clear or until the entity is no longer referenced.
                LogUtils.getLogger().debug("[Planarium Panorama] Effet Ars ignore pour {} en {}",
                        copy.getClass().getName(), pos, error);
            }
        }
    }

    /** Fait tiquer la copie dans le monde de rendu, puis lui rend son monde d'origine. */
    private static void light(LitRenderingWorld world, BlockEntity copy, BlockPos pos) {
        // The tile's level is swapped for the rendering world because sconce.tick() receives no
        // level argument; the finally block restores the previous level even if a tick throws, so
        // the copy never stays attached to the rendering world.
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

    /** Lignes convergeant vers le centre de la chambre, plus frequentes quand elle draine. */
    private static void imbuement(LitRenderingWorld world, BlockPos pos, boolean draining) {
        // Draining gives shorter lines (age 20 to 39 instead of 40 to 59), a 1-in-3 instead of
        // 1-in-6 chance per call, and two lines instead of one.
        int baseAge = draining ? 20 : 40;
        int bound = draining ? 3 : 6;
        int count = draining ? 2 : 1;
        float size = (float) (draining ? ParticleUtil.inRange(0.1, 0.2) : ParticleUtil.inRange(0.05, 0.15));
        // nextInt(bound) is 0 with probability 1/bound, so with draining false about five calls in
        // six return here without emitting.
        if (world.random.nextInt(bound) != 0) {
            return;
        }
        Vec3 center = pos.getCenter();
        for (int i = 0; i < count; i++) {
            // Each line starts at the center shifted by ParticleUtil.pointInSphere and gets the
            // center as its destination through the velocity arguments.
            Vec3 start = center.add(ParticleUtil.pointInSphere());
            world.addParticle(ParticleLineData.createData(IMBUEMENT_COLOR, size, baseAge + world.random.nextInt(20)),
                    start.x, start.y, start.z, center.x, center.y, center.z);
        }
    }

    /** Lueurs au-dessus du bloc, une par tranche de 20 de progression. */
    private static void whirlisprig(LitRenderingWorld world, BlockPos pos, int progress) {
        // Integer division sets the count: progress 65 gives 3 glows, anything below 20 gives
        // none; each glow sits at the block's X/Z center and 1.3 up, jittered within 0.1 either
        // way, with no velocity.
        for (int i = 0; i < progress / 20; i++) {
            world.addParticle(GlowParticleData.createData(WHIRLISPRIG_COLOR),
                    pos.getX() + 0.5 + ParticleUtil.inRange(-0.1, 0.1),
                    pos.getY() + 1.3 + ParticleUtil.inRange(-0.1, 0.1),
                    pos.getZ() + 0.5 + ParticleUtil.inRange(-0.1, 0.1),
                    0.0, 0.0, 0.0);
        }
    }

    /**
     * Compares exact classes, so subclasses of these three particle types are not reported as
     * supported; scale uses the same exact checks.
     */
    public static boolean supported(Particle particle) {
        Class<?> type = particle.getClass();
        return type == ParticleGlow.class || type == ParticleLine.class || type == ParticleSparkle.class;
    }

    /** Met la taille des particules, et la destination des lignes, a l'echelle de la scene. */
    public static void scale(Particle particle, SceneryParticles.Space space) {
        // Sizes are multiplied by the scale, and line destinations become point times scale plus
        // the space offset, for example destX 4 with scale 0.25 and ox 10 becomes 11.
        float scale = (float) space.scale();
        if (particle.getClass() == ParticleGlow.class) {
            ((ParticleGlow) particle).initScale *= scale;
        } else if (particle.getClass() == ParticleLine.class) {
            ParticleLine line = (ParticleLine) particle;
            line.initScale *= scale;
            line.destX = (float) (line.destX * space.scale() + space.ox());
            line.destY = (float) (line.destY * space.scale() + space.oy());
            line.destZ = (float) (line.destZ * space.scale() + space.oz());
        } else if (particle.getClass() == ParticleSparkle.class) {
            ((ParticleSparkle) particle).initScale *= scale;
        }
    }

    /** Liberation de la scenographie. */
    public static void clear() {
        // Drops the capture cache and also the failure set, so blocks that failed get another
        // attempt in the next scene.
        beginTick();
        FAILED.clear();
    }

    /** Oublie les emissions capturees pour que le prochain tick les recalcule. */
    public static void beginTick() {
        // Calling this before tick makes the next tick re-run every emitter; without it, tick
        // keeps replaying the earlier capture.
        EMISSIONS.clear();
    }
}
