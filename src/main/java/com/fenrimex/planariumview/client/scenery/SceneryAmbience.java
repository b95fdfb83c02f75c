/*
 * Drives the client-side ambience of the scenery around the jar on each client tick.
 * tickSceneryAmbience first ticks the light, fluid, sound, puddle, waterfall and mob helpers. Each
 * of these gets either the scenery world or null, depending on whether the player is in the jar
 * and not paused. It then samples random blocks of the LitRenderingWorld and runs their vanilla
 * animateTick, biome particles, drips, wind and compat hooks, followed by spawners, campfire smoke
 * and Ars particles. Sound and particle capture on LitRenderingWorld is switched on only around
 * that sampling and always switched off in a finally block. Blocks whose animation throws are
 * recorded in AMBIENT_BROKEN and skipped on every later call of ambientTick and animateBlock.
 */
package com.fenrimex.planariumview.client.scenery;

import com.hollingsworth.arsnouveau.client.renderer.world.CulledStatePos;
import com.fenrimex.planariumview.client.jar.SubLevelLight;
import com.fenrimex.planariumview.client.mini.MiniParticles;
import com.fenrimex.planariumview.client.scenery.entities.OutsideMobs;
import com.fenrimex.planariumview.client.sound.MachineSounds;
import com.fenrimex.planariumview.client.sound.OutsideSoundClient;
import com.fenrimex.planariumview.client.sound.SceneryWaterfalls;
import com.fenrimex.planariumview.core.config.Config;
import com.fenrimex.planariumview.core.network.OutsideViewPayload;
import com.fenrimex.planariumview.integration.ars_nouveau.ArsParticles;
import com.fenrimex.planariumview.integration.dynamic_surroundings.DsFirefliesCompat;
import com.fenrimex.planariumview.integration.falling_leaves.FallingLeavesCompat;
import com.fenrimex.planariumview.integration.puddle_flood.PuddlesCompat;
import com.fenrimex.planariumview.integration.windy.WindyCompat;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.CampfireBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FlowingFluid;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.neoforge.client.event.ClientTickEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class SceneryAmbience {

    private SceneryAmbience() {}

    /**
     * Logged under ClientView's logger name, so these debug lines show up with ClientView's
     * messages.
     */
    private static final Logger LOGGER =
            LoggerFactory.getLogger(ClientView.class);

    /**
     * One shared random source serves sampling, animations, drips and smoke.
     */
    private static final RandomSource AMBIENT_RANDOM = RandomSource.create();
    /** Blocs dont l'animation a echoue une fois : ignores ensuite. */
    private static final Set<Block> AMBIENT_BROKEN = new HashSet<>();

    /**
     * Tick client de l'ambiance du decor : sons, particules et animations des
     * blocs echantillonnes autour du bocal.
     */
    static void tickSceneryAmbience(ClientTickEvent.Post event) {
        SubLevelLight.tick();
        OutsideFluidView.tick();
        Minecraft mc = Minecraft.getInstance();
        // insideJar only checks that the current dimension is the scenery's dimension; inJar also
        // excludes flight view, so machine sounds still get the insideJar flag while flying even
        // though they receive no world.
        boolean insideJar = mc.level != null && SceneryState.currentDim != null
                && mc.level.dimension().location().equals(SceneryState.currentDim);
        boolean inJar = insideJar && !FlightView.active();
        MachineSounds.tick(
                inJar ? ClientView.sceneryWorld() : null, SceneryState.currentRadius,
                SceneryState.lastInfo == null ? null : SceneryState.lastInfo.origin(), insideJar);
        CopyParticles.tick();
        // Passing a null world instead of skipping the call lets the helper know the scenery is
        // not active.
        if (!mc.isPaused())
            PuddlesCompat.tick(
                    inJar && Config.enabled() ? ClientView.sceneryWorld() : null,
                    SceneryState.lastInfo);
        // cascades du decor, muettes en pause
        SceneryWaterfalls.tick(!mc.isPaused() && inJar && Config.sceneryAmbience()
                && Config.outsideAmbience() ? ClientView.sceneryWorld() : null, SceneryState.currentRadius);
        if (!mc.isPaused()) {
            OutsideMobs.tick();
            OutsideMobs.tickSounds(inJar && SceneryState.lastInfo != null
                    ? SceneryState.lastInfo.origin() : null, SceneryState.currentRadius);
            OutsideSoundClient.tick();
            SceneryParticles.tick();
            if (Config.sceneryParticles()) MiniParticles.tick();
        }
        // les particules restent actives quand le son est coupe, et inversement
        boolean wantSound = Config.sceneryAmbience();
        boolean wantParticle = Config.sceneryParticles();
        // The sampling block needs render data whose fake world is a LitRenderingWorld, and at
        // least one of sound or particles enabled.
        if (mc.level != null && !mc.isPaused() && SceneryState.renderData != null
                && SceneryState.currentDim != null
                && (wantSound || wantParticle)
                && inJar
                && SceneryState.renderData.fakeRenderingWorld instanceof LitRenderingWorld rw) {
            int r = SceneryState.currentRadius;
            BlockPos.MutableBlockPos scan = new BlockPos.MutableBlockPos();
            // Capture must be active before any animateTick runs so that sounds and particles
            // emitted by blocks are routed into the scenery; the finally block below undoes both
            // even if a step throws.
            LitRenderingWorld.captureAmbientSounds(wantSound);
            LitRenderingWorld.captureSceneryParticles(wantParticle
                    ? (scenery, option, px, py, pz, dx, dy, dz) ->
                            ClientView.onSceneryParticle(option, px, py, pz, dx, dy, dz)
                    : null);
            try {
                windChecks = wantParticle;
                // 667 iterations with ranges 16 and 32 give 1334 block tries per tick, half of
                // them within 15 blocks of the centre and half within 31.
                for (int i = 0; i < 667; i++) {
                    ambientTick(rw, r, 16, scan);
                    ambientTick(rw, r, 32, scan);
                }
                windChecks = false;
                if (wantParticle) SceneryBubbles.tick(rw, r);
                int spawnerView = ClientView.viewRadius();
                // The spawner scope key combines dimension, radius and origin (0 when no view info
                // is known), so a change to any of them gives SpawnerView a new key.
                String spawnerScope = "giant:" + SceneryState.currentDim + ":" + r + ":" + (SceneryState.lastInfo != null ? SceneryState.lastInfo.origin().asLong() : 0L);
                SpawnerView.tick(rw, spawnerScope,
                        new Vec3(r + 0.5, r + 0.5, r + 0.5),
                        at -> ClientView.visibleSceneryPos(at, r, spawnerView));
                if (wantParticle) {
                    campfireSmoke(rw, r);
                    int view = ClientView.viewRadius();
                    ArsParticles.tick(rw,
                            at -> ClientView.visibleSceneryPos(at, r, view));
                }
            } finally {
                LitRenderingWorld.captureAmbientSounds(false);
                LitRenderingWorld.captureSceneryParticles(null);
            }
        }
    }

    /** Vrai pendant la boucle d'echantillonnage quand les particules sont voulues. */
    private static boolean windChecks;

    /** Un essai de tick d'ambiance sur un bloc tire au hasard autour du centre. */
    private static void ambientTick(LitRenderingWorld rw, int radius, int range, BlockPos.MutableBlockPos scan) {
        // Subtracting two draws from [0, range) gives offsets from -(range-1) to range-1 that
        // cluster near zero; for range 16, x lies in radius-15..radius+15.
        int x = radius + AMBIENT_RANDOM.nextInt(range) - AMBIENT_RANDOM.nextInt(range);
        int y = radius + AMBIENT_RANDOM.nextInt(range) - AMBIENT_RANDOM.nextInt(range);
        int z = radius + AMBIENT_RANDOM.nextInt(range) - AMBIENT_RANDOM.nextInt(range);
        // la place du joueur au centre est sautee
        if (x == radius && z == radius && (y == radius || y == radius + 1)) return;
        scan.set(x, y, z);
        BlockState state = rw.getBlockState(scan);
        // Biome particles and wind are only tried in cells that are not full collision blocks,
        // such as air or plants, and only while particles are wanted.
        if (windChecks && !state.isCollisionShapeFullBlock(rw, scan)) {
            SceneryAmbientParticles.tick(rw, scan, AMBIENT_RANDOM);
            OutsideViewPayload vi = SceneryState.lastInfo;
            BlockPos wOrig = vi != null ? vi.origin() : null;
            WindyCompat.tryWind(rw, scan.immutable(), radius, wOrig, AMBIENT_RANDOM);
        }
        // Fireflies receive BlockPos.ZERO when no view info exists, while wind receives null.
        if (!state.isAir() && !AMBIENT_BROKEN.contains(state.getBlock())) {
            if (windChecks && Config.outsideAmbience()) {
                SceneryBubbles.tryStart(rw, scan, state);
                OutsideViewPayload vi = SceneryState.lastInfo;
                DsFirefliesCompat.animate(rw, scan, state,
                        AMBIENT_RANDOM, vi != null ? vi.origin() : BlockPos.ZERO);
            }
            animateBlock(rw, scan.immutable(), state);
        }
    }

    /** L'animation client vanilla du bloc et de son fluide, gouttes comprises. */
    static void animateBlock(LitRenderingWorld rw, BlockPos pos, BlockState state) {
        if (state.isAir() || AMBIENT_BROKEN.contains(state.getBlock())) return;
        boolean caughtLeafProbe = false;
        try {
            // The falling-leaves hook runs first; its result tells the catch block whether a
            // ClassCastException came from that probe.
            caughtLeafProbe = FallingLeavesCompat.animate(rw, pos, state, AMBIENT_RANDOM);
            state.getBlock().animateTick(state, rw, pos, AMBIENT_RANDOM);
            FluidState fs = state.getFluidState();
            if (!fs.isEmpty()) {
                boolean vanillaWater = fs.getType() == Fluids.WATER || fs.getType() == Fluids.FLOWING_WATER;
                // Vanilla still or falling water shows an UNDERWATER particle with a 1 in 10
                // chance instead of its own animateTick; lava, flowing water that is not falling
                // and other fluids use the fluid's animateTick.
                if (vanillaWater && (fs.isSource() || fs.getValue(FlowingFluid.FALLING))) {
                    if (AMBIENT_RANDOM.nextInt(10) == 0) {
                        rw.addParticle(ParticleTypes.UNDERWATER, pos.getX() + AMBIENT_RANDOM.nextDouble(),
                                pos.getY() + AMBIENT_RANDOM.nextDouble(), pos.getZ() + AMBIENT_RANDOM.nextDouble(),
                                0.0, 0.0, 0.0);
                    }
                } else {
                    fs.animateTick(rw, pos, AMBIENT_RANDOM);
                }
                ParticleOptions drip = fs.getDripParticle();
                // Drips are tried with a 1 in 10 chance; sturdy is measured on the fluid block's
                // own bottom face and decides whether a drip may fall into a low block below.
                if (drip != null && AMBIENT_RANDOM.nextInt(10) == 0) {
                    boolean sturdy = state.isFaceSturdy(rw, pos, Direction.DOWN);
                    BlockPos below = pos.below();
                    dripUnder(rw, below, rw.getBlockState(below), drip, sturdy);
                }
            }
        } catch (Throwable t) {
            // A ClassCastException after the leaf probe ends this call without marking the block
            // as broken; any other failure marks the block so that it is skipped from then on.
            if (caughtLeafProbe && t instanceof ClassCastException) {
                return;
            }
            AMBIENT_BROKEN.add(state.getBlock());
            LOGGER.debug("[Planarium Panorama] Ambiance du bloc {} ignoree dans le decor", state.getBlock(), t);
        }
    }

    /** Goutte sous un bloc de fluide, selon la forme du bloc d'en dessous. */
    private static void dripUnder(LitRenderingWorld rw, BlockPos pos, BlockState state, ParticleOptions drip,
            boolean sturdy) {
        // A fluid in the block below stops any drip.
        if (!state.getFluidState().isEmpty()) {
            return;
        }
        VoxelShape shape = state.getCollisionShape(rw, pos);
        double top = shape.max(Direction.Axis.Y);
        // A block below with a low collision top, such as a bottom slab, drips across the whole
        // cell just under the fluid block, and only if that block's bottom face is sturdy.
        if (top < 1.0) {
            if (sturdy) {
                dripAt(rw, pos.getX(), pos.getX() + 1, pos.getZ(), pos.getZ() + 1, pos.getY() + 1 - 0.05, drip);
            }
        } else if (!state.is(BlockTags.IMPERMEABLE)) {
            double bottom = shape.min(Direction.Axis.Y);
            // For a full-height shape that starts above its floor, such as a top slab with bottom
            // 0.5, the drip falls 0.05 below the shape's bottom, at y+0.45, within the shape's x
            // and z extent.
            if (bottom > 0.0) {
                dripUnder(rw, pos, shape, pos.getY() + bottom - 0.05, drip);
            } else {
                BlockPos below = pos.below();
                BlockState under = rw.getBlockState(below);
                // A shape that reaches both floor and top passes the drip down only when the next
                // block down is low and holds no fluid; the drip then starts 0.05 below this
                // block.
                if (under.getCollisionShape(rw, below).max(Direction.Axis.Y) < 1.0 && under.getFluidState().isEmpty()) {
                    dripUnder(rw, pos, shape, pos.getY() - 0.05, drip);
                }
            }
        }
    }

    private static void dripUnder(LitRenderingWorld rw, BlockPos pos, VoxelShape shape, double y, ParticleOptions drip) {
        dripAt(rw, pos.getX() + shape.min(Direction.Axis.X), pos.getX() + shape.max(Direction.Axis.X),
                pos.getZ() + shape.min(Direction.Axis.Z), pos.getZ() + shape.max(Direction.Axis.Z), y, drip);
    }

    /**
     * Each drip spawns at a random x and z inside the given bounds, with no velocity.
     */
    private static void dripAt(LitRenderingWorld rw, double x1, double x2, double z1, double z2, double y,
            ParticleOptions drip) {
        rw.addParticle(drip, Mth.lerp(AMBIENT_RANDOM.nextDouble(), x1, x2), y,
                Mth.lerp(AMBIENT_RANDOM.nextDouble(), z1, z2), 0.0, 0.0, 0.0);
    }

    /** Version du decor pour laquelle la liste des feux de camp a ete relevee. */
    private static int campfireVersion = -1;
    private static List<BlockPos> campfires = List.of();

    private static void campfireSmoke(LitRenderingWorld rw, int radius) {
        // The campfire list is rebuilt only when the scenery version changes; between rebuilds
        // each stored position is read again, so lit state and block changes are still picked up.
        if (campfireVersion != ClientView.sceneryVersion()) {
            campfireVersion = ClientView.sceneryVersion();
            campfires = findCampfires(ClientView.sceneryStates());
        }
        int view = ClientView.viewRadius();
        for (BlockPos at : campfires) {
            // liveArea works in offsets from the jar centre, so the radius is subtracted from the
            // scenery coordinates.
            if (!ClientView.liveArea(at.getX() - radius, at.getZ() - radius, view)) {
                continue;
            }
            campfireTick(rw, at, rw.getBlockState(at));
        }
    }

    static List<BlockPos> findCampfires(Iterable<CulledStatePos> states) {
        List<BlockPos> found = new ArrayList<>();
        for (CulledStatePos statePos : states) {
            BlockState state = statePos.state;
            // Null states are skipped, and positions are copied with immutable() because the
            // stored position may be mutable.
            if (state != null && state.getBlock() instanceof CampfireBlock
                    && state.hasProperty(CampfireBlock.LIT)) {
                found.add(statePos.pos.immutable());
            }
        }
        return found;
    }

    static void campfireTick(LitRenderingWorld rw, BlockPos at, BlockState state) {
        // A lit campfire smokes with an 11% chance per tick, making 2 or 3 particle batches; a
        // failure is only logged and does not mark the block as broken.
        if (state.getBlock() instanceof CampfireBlock && state.getValue(CampfireBlock.LIT)
                && AMBIENT_RANDOM.nextFloat() < 0.11F) {
            boolean signal = state.getValue(CampfireBlock.SIGNAL_FIRE);
            int count = AMBIENT_RANDOM.nextInt(2) + 2;
            try {
                for (int i = 0; i < count; i++) {
                    CampfireBlock.makeParticles(rw, at, signal, false);
                }
            } catch (Throwable t) {
                LOGGER.debug("[Planarium Panorama] Fumee de feu de camp ignoree dans le decor", t);
            }
        }
    }
}
