/*
 * Replays spawner visual effects on client-side block-entity copies. Each tick the spawn logic of
 * every visible classic or trial spawner copy runs once. The particles it emits are captured, and
 * that list is replayed on every later call until beginTick empties it. After each run the spin
 * and delay are saved per scene key and position, and written back once into a new copy at that
 * position, so a rebuilt scene carries on from the same state. A copy that throws is skipped until
 * clear, which also drops all saved state.
 */
package com.fenrimex.planariumview.client.scenery;

import com.fenrimex.planariumview.mixin.client.BaseSpawnerAccessor;
import com.fenrimex.planariumview.mixin.client.TrialSpawnerDataAccessor;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.BaseSpawner;
import net.minecraft.world.level.block.TrialSpawnerBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.SpawnerBlockEntity;
import net.minecraft.world.level.block.entity.TrialSpawnerBlockEntity;
import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;

/**
 * Reproduit localement les effets visuels des spawners copiés d'une panoramique.
 */
public final class SpawnerView {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final RandomSource RANDOM = RandomSource.create();
    /**
     * Delay a classic spawner restarts from once its countdown reaches 0. It also sets the slowest
     * spin step: 1000 / (400 + 200) ≈ 1.67 degrees.
     */
    private static final int RESET_DELAY = 400;

    /** Enregistrement d'un appel d'ajout de particule, émis par la logique de spawn. */
    private record Emission(ParticleOptions options, double x, double y, double z,
                            double vx, double vy, double vz) {}

    /**
     * Particules capturées pour chaque copie pendant le tick courant, rejouées à chaque appel.
     */
    private static final Map<BlockEntity, List<Emission>> EMISSIONS = new IdentityHashMap<>();
    /** Copies dont la logique a échoué : on n'insiste pas chaque frame. */
    private static final Set<BlockEntity> FAILED =
            Collections.newSetFromMap(new WeakHashMap<>());
    /**
     * État sauvegardé des spawners par scène ; au-delà de 64 scènes, la moins récemment
     * utilisée est oubliée.
     */
    private static final Map<String, Map<BlockPos, Saved>> SAVED =
            new LinkedHashMap<>(16, 0.75f, true) {
                @Override
                protected boolean removeEldestEntry(Map.Entry<String, Map<BlockPos, Saved>> eldest) {
                    // Returning true after an insertion evicts the eldest entry. With access order
                    // (the constructor flag true) that is the scene least recently looked up by
                    // tick, so adding a 65th scene drops one.
                    return size() > 64;
                }
            };
    /** Copies déjà restaurées (une seule fois chacune). */
    private static final Set<BlockEntity> RESTORED = Collections.newSetFromMap(new WeakHashMap<>());

    private SpawnerView() {
    }

    /**
     * Simulates every block-entity copy held by the world.
     */
    public static void tick(LitRenderingWorld world, String scope, Vec3 viewer,
                            Predicate<BlockPos> visible) {
        tick(world, world.blockEntityMap.values(), scope, viewer, visible);
    }

    /**
     * Simule les spawners parmi les copies de blocs du niveau.
     *
     * @param scope   clé d'identification de la scène (sauvegarde de l'état des spawners)
     * @param viewer  position de l'observateur ; {@code null} : pas de flammes ni de fumée
     *                pour les spawners classiques
     * @param visible {@code true} si le spawner à cette position doit être animé
     */
    public static void tick(LitRenderingWorld world, Iterable<BlockEntity> copies, String scope,
                            Vec3 viewer, Predicate<BlockPos> visible) {
        // computeIfAbsent also marks the scene as recently used in the LRU map. A new scene starts
        // empty, so restore finds nothing for its copies.
        Map<BlockPos, Saved> saved = SAVED.computeIfAbsent(scope, ignored -> new HashMap<>());
        Set<BlockPos> present = new HashSet<>();
        for (BlockEntity copy : copies) {
            // EMISSIONS is an identity map, so each copy object gets its own captured list even if
            // two copies compare equal.
            if (!(copy instanceof SpawnerBlockEntity) && !(copy instanceof TrialSpawnerBlockEntity)) {
                continue;
            }
            if (copy.isRemoved() || FAILED.contains(copy)) {
                continue;
            }
            BlockPos pos = copy.getBlockPos();
            // The position is recorded before the visibility test, so the saved state of a spawner
            // that is only out of view survives the retainAll pruning at the end.
            present.add(pos);
            if (!visible.test(pos)) {
                continue;
            }
            try {
                // A list already captured means the logic has run since the last beginTick. Later
                // calls only replay it, so spin and countdown advance once between beginTick calls
                // however often tick is called.
                List<Emission> emissions = EMISSIONS.get(copy);
                if (emissions == null) {
                    // restore runs before the first simulation so the copy continues from its
                    // saved spin and delay; it acts at most once per copy.
                    restore(copy, saved.get(pos));
                    List<Emission> captured = new ArrayList<>();
                    // The sink records each particle reported while the callback runs, so the same
                    // list can be replayed on later calls.
                    LitRenderingWorld.withSceneryParticles(
                            (source, options, x, y, z, vx, vy, vz) ->
                                    captured.add(new Emission(options, x, y, z, vx, vy, vz)),
                            () -> {
                                if (copy instanceof SpawnerBlockEntity spawner) {
                                    classic(world, pos, spawner.getSpawner(), viewer);
                                } else if (copy instanceof TrialSpawnerBlockEntity trial) {
                                    // The ominous flag is read from the block state; a state
                                    // without that property counts as not ominous.
                                    trial.getTrialSpawner().tickClient(world, pos,
                                            copy.getBlockState()
                                                    .getOptionalValue(TrialSpawnerBlock.OMINOUS)
                                                    .orElse(false));
                                }
                            });
                    // State is saved after the step, under an immutable key, because the position
                    // object could be mutable.
                    saved.put(pos.immutable(), save(copy));
                    EMISSIONS.put(copy, captured);
                    emissions = captured;
                }
                for (Emission emission : emissions) {
                    world.addParticle(emission.options(), emission.x(), emission.y(),
                            emission.z(), emission.vx(), emission.vy(), emission.vz());
                }
            } catch (Exception | LinkageError error) {
                // Any exception or linkage error marks the copy as failed, so it is skipped and
                // its saved state pruned until clear. The weak set lets a discarded copy drop out
                // without clear.
                FAILED.add(copy);
                LOGGER.debug("[Planarium Panorama] Spawner copie ignore en {}", pos, error);
            }
        }
        // Drops saved entries for positions not seen in this call: removed copies, failed copies,
        // or blocks that are no longer spawners.
        saved.keySet().retainAll(present);
    }

    /** Rotation, délai, flammes et fumée d'un spawner classique. */
    private static void classic(LitRenderingWorld world, BlockPos pos, BaseSpawner spawner,
                                Vec3 viewer) {
        // oSpin takes the current spin first, so rendering can interpolate from the previous angle
        // to the new one.
        BaseSpawnerAccessor access = (BaseSpawnerAccessor) spawner;
        double spin = access.planariumview$getSpin();
        access.planariumview$setOSpin(spin);
        int range = access.planariumview$getRequiredPlayerRange();
        // Out of range, or with no viewer, the spawner stays frozen: spin and delay do not change.
        // Distances are compared squared, so a range of 16 allows up to 256.
        if (viewer == null || viewer.distanceToSqr(pos.getCenter()) > (double) range * range) {
            return;
        }
        // Without a display entity there is nothing to show, so there are no particles and no
        // rotation.
        if (spawner.getOrCreateDisplayEntity(world, pos) == null) {
            return;
        }
        // Smoke and flame share one random point inside the block.
        double x = pos.getX() + RANDOM.nextDouble();
        double y = pos.getY() + RANDOM.nextDouble();
        double z = pos.getZ() + RANDOM.nextDouble();
        world.addParticle(ParticleTypes.SMOKE, x, y, z, 0.0, 0.0, 0.0);
        world.addParticle(ParticleTypes.FLAME, x, y, z, 0.0, 0.0, 0.0);
        int delay = access.planariumview$getSpawnDelay();
        // In the countdown, 1 becomes 0 and 0 becomes RESET_DELAY, so one cycle is 401 steps long.
        delay = delay > 0 ? delay - 1 : RESET_DELAY;
        access.planariumview$setSpawnDelay(delay);
        // The spin step grows as the delay falls. Delay 0 gives 1000/200 = 5 degrees and delay 400
        // about 1.67. The modulo keeps the angle under 360.
        access.planariumview$setSpin((spin + 1000.0F / (delay + 200.0F)) % 360.0);
    }

    /** État d'un spawner conservé d'une copie à l'autre (rotation + délai). */
    private record Saved(double spin, int delay, boolean trial) {}

    /**
     * Trial spawners keep only their spin, with delay stored as 0. The trial flag lets restore
     * reject the entry if the block at that position has changed kind.
     */
    private static Saved save(BlockEntity copy) {
        if (copy instanceof SpawnerBlockEntity spawner) {
            BaseSpawnerAccessor access = (BaseSpawnerAccessor) spawner.getSpawner();
            return new Saved(access.planariumview$getSpin(),
                    access.planariumview$getSpawnDelay(), false);
        }
        // Anything that is not a classic spawner is cast to a trial spawner; this holds because
        // tick passes only those two kinds.
        TrialSpawnerDataAccessor data =
                (TrialSpawnerDataAccessor) ((TrialSpawnerBlockEntity) copy).getTrialSpawner().getData();
        return new Saved(data.planariumview$getSpin(), 0, true);
    }

    private static void restore(BlockEntity copy, Saved saved) {
        // RESTORED.add runs first, so a copy first seen with no saved state is still marked and is
        // never restored later. Spin and oSpin are set equal so the first frame does not jump.
        if (!RESTORED.add(copy) || saved == null || saved.trial() != (copy instanceof TrialSpawnerBlockEntity)) {
            return;
        }
        if (copy instanceof SpawnerBlockEntity spawner) {
            BaseSpawnerAccessor access = (BaseSpawnerAccessor) spawner.getSpawner();
            access.planariumview$setSpin(saved.spin());
            access.planariumview$setOSpin(saved.spin());
            access.planariumview$setSpawnDelay(saved.delay());
        } else if (copy instanceof TrialSpawnerBlockEntity trial) {
            TrialSpawnerDataAccessor data = (TrialSpawnerDataAccessor) trial.getTrialSpawner().getData();
            data.planariumview$setSpin(saved.spin());
            data.planariumview$setOSpin(saved.spin());
        }
    }

    /**
     * Must run once per tick before tick. Without it the captured lists are replayed indefinitely
     * and spawners stop advancing.
     */
    public static void beginTick() {
        EMISSIONS.clear();
    }

    /**
     * Forgets captured particles, failures, the saved state of every scene and the restored marks,
     * so the next tick starts from the copies' own state.
     */
    public static void clear() {
        EMISSIONS.clear();
        FAILED.clear();
        SAVED.clear();
        RESTORED.clear();
    }
}
