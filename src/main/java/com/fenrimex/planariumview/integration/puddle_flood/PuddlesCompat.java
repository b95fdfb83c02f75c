/*
 * Runs the puddleflood mod's client puddle simulation against captured scenery instead of the live
 * level. A SceneryLevel wraps a LitRenderingWorld: it shifts world coordinates by the payload
 * origin, answers biome, height and weather queries from the payload and the client sky, and
 * accepts only puddle or air writes inside the captured box. Accepted writes become visual
 * overrides on the world, plus extra render states grouped by 16-block section. Each tick rechecks
 * a time-limited batch of queued positions, runs the mod's tick on the SceneryLevel, reshapes
 * puddles at changed edges, and reports dirty positions to ClientView. Reflection is resolved
 * once, and any reflective failure disables the integration and clears its state.
 */
package com.fenrimex.planariumview.integration.puddle_flood;

import com.hollingsworth.arsnouveau.client.renderer.world.CulledStatePos;
import com.fenrimex.planariumview.client.scenery.BiomeGrid;
import com.fenrimex.planariumview.client.scenery.ClientView;
import com.fenrimex.planariumview.client.scenery.GiantSprites;
import com.fenrimex.planariumview.client.scenery.LitRenderingWorld;
import com.fenrimex.planariumview.client.sky.SkySync;
import com.fenrimex.planariumview.client.sound.OutsideAmbience;
import com.fenrimex.planariumview.core.config.Config;
import com.fenrimex.planariumview.core.network.OutsideViewPayload;
import com.mojang.logging.LogUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.QuartPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.ModList;

/**
 * Puddles &amp; Floods : la simulation du mod tourne côté client sur un niveau déguisé qui lit la scène ;
 * les flaques obtenues sont posées comme blocs visuels, et les positions changées sont remises à contrôler.
 */
public final class PuddlesCompat {

    /**
     * Set on the first ready() call and never reset, so a failed lookup is not retried.
     */
    private static boolean checked;
    private static Method tick;
    private static Method stateAt;
    private static Method flatSurface;
    private static Field config;
    private static Field range;
    private static Block puddle;
    /**
     * The single active simulation, bound to one world and one payload.
     */
    private static SceneryLevel scenery;

    private PuddlesCompat() {}

    /**
     * stateAt is assigned last and is nulled by disable, so a non-null stateAt means every handle
     * resolved.
     */
    private static boolean ready() {
        if (!checked) {
            checked = true;
            if (!ModList.get().isLoaded("puddleflood")) return false;
            try {
                Class<?> placement = Class.forName("pigcart.puddleflood.ClientBlockPlacementUtil");
                tick = placement.getMethod("tick", Level.class);
                flatSurface = placement.getMethod("isFlatSurface", Level.class, BlockPos.class);
                config = Class.forName("pigcart.puddleflood.config.ConfigManager").getField("config");
                range = config.getType().getField("range");
                puddle = BuiltInRegistries.BLOCK.get(
                        ResourceLocation.fromNamespaceAndPath("puddleflood", "puddle"));
                stateAt = puddle.getClass().getMethod("getStateAt", BlockPos.class, BlockGetter.class);
            } catch (ReflectiveOperationException | LinkageError e) {
                disable(e);
            }
        }
        return stateAt != null;
    }

    /**
     * Nulling stateAt makes ready() return false from now on, because checked stays true.
     */
    private static void disable(Throwable error) {
        tick = null;
        stateAt = null;
        clear();
        LogUtils.getLogger().warn("[Planarium Panorama] Integration Puddles & Floods indisponible", error);
    }

    /**
     * A payload with the same pocket dimension, origin and radius keeps the running simulation.
     * Its overrides are moved from the old world to the new one, and every override is queued for
     * recheck against the new captured blocks. Any other payload starts a fresh, empty
     * SceneryLevel.
     */
    public static void prepare(LitRenderingWorld world, OutsideViewPayload info) {
        if (info == null || !Config.weather() || !ready()) return;
        if (scenery != null && scenery.info.pocketDim().equals(info.pocketDim())
                && scenery.info.origin().equals(info.origin())
                && scenery.info.radius() == info.radius()) {
            scenery.world.setVisualBlocks(Map.of(), null);
            scenery.world = world;
            scenery.updateInfo(info);
            world.setVisualBlocks(scenery.overrides, puddle);
            scenery.checks.addAll(scenery.overrides.keySet());
        } else {
            clear();
            scenery = new SceneryLevel(world, info);
            world.setVisualBlocks(scenery.overrides, puddle);
        }
    }

    /**
     * The order matters. Captured changes are rechecked before the mod's tick, so the tick sees
     * corrected overrides. Edges are refreshed after it, so puddles placed or removed this tick
     * get reshaped. Only then are dirty positions reported once. The sampling range is re-read
     * from the mod config on every tick and clamped to at least 0.
     */
    public static void tick(LitRenderingWorld world, OutsideViewPayload info) {
        if (world == null || info == null || Minecraft.getInstance().player == null || !Config.weather()) {
            clear();
            return;
        }
        if (scenery == null || scenery.world != world) prepare(world, info);
        // prepare leaves scenery null when weather is off or the mod handles could not be
        // resolved.
        if (scenery == null) return;
        try {
            scenery.updateInfo(info);
            scenery.sampleRange = Math.max(0, range.getInt(config.get(null)));
            scenery.checkCapturedChanges();
            tick.invoke(null, scenery);
            scenery.refreshEdges();
            if (!scenery.dirty.isEmpty()) {
                ClientView.visualBlocksChanged(world, scenery.dirty);
                scenery.dirty.clear();
            }
        } catch (ReflectiveOperationException | LinkageError e) {
            disable(e);
        }
    }

    /**
     * Each changed position yields ten candidates: itself, the block above, and the four
     * horizontal neighbours of both. Only candidates holding an override are queued, since they
     * are compared against override keys.
     */
    public static void blocksChanged(LitRenderingWorld world, Collection<BlockPos> positions) {
        if (scenery == null || scenery.world != world || scenery.overrides.isEmpty()) return;
        Set<BlockPos> affected = new HashSet<>();
        for (BlockPos pos : positions) {
            affected.add(pos);
            affected.add(pos.above());
            for (Direction side : Direction.Plane.HORIZONTAL) {
                affected.add(pos.relative(side));
                affected.add(pos.above().relative(side));
            }
        }
        affected.retainAll(scenery.overrides.keySet());
        scenery.checks.addAll(affected);
    }

    public static Collection<BlockPos> extraPositions(LitRenderingWorld world) {
        return scenery != null && scenery.world == world ? scenery.extra.keySet() : List.of();
    }

    public static void collectSprites(LitRenderingWorld world) {
        if (scenery != null && scenery.world == world) GiantSprites.add(scenery.spriteStates);
    }

    /**
     * Adds this section's extra puddle states to the captured list, but only those inside the
     * detail area (positions shifted by radius) whose captured block is still air. When there is
     * nothing to add, captured is returned unchanged, even if it is null. Otherwise a copy is
     * built, so the caller's list is not modified.
     */
    public static List<CulledStatePos> sectionStates(
            LitRenderingWorld world, int x, int y, int z, List<CulledStatePos> captured, int radius, int view) {
        if (scenery == null || scenery.world != world) return captured;
        Map<BlockPos, CulledStatePos> extra = scenery.sections.get(new Section(x, y, z));
        if (extra == null || extra.isEmpty()) return captured;
        List<CulledStatePos> result = new ArrayList<>(captured == null ? List.of() : captured);
        for (CulledStatePos state : extra.values()) {
            if (ClientView.inDetail(state.pos.getX() - radius, state.pos.getZ() - radius, view)
                    && world.getCapturedBlockState(state.pos).isAir()) result.add(state);
        }
        return result;
    }

    /**
     * Removes every override from the world and reports all formerly overridden positions as
     * changed, so they are redrawn without puddles.
     */
    public static void clear() {
        if (scenery == null) return;
        SceneryLevel old = scenery;
        scenery = null;
        old.world.setVisualBlocks(Map.of(), null);
        ClientView.visualBlocksChanged(old.world, old.overrides.keySet());
    }

    /**
     * floorDiv puts negative coordinates in the correct section: x = -1 gives section -1, whereas
     * plain division would give 0.
     */
    private record Section(int x, int y, int z) {
        static Section of(BlockPos pos) {
            return new Section(
                    Math.floorDiv(pos.getX(), 16),
                    Math.floorDiv(pos.getY(), 16),
                    Math.floorDiv(pos.getZ(), 16));
        }
    }

    public static final class SceneryLevel extends LitRenderingWorld {
        private LitRenderingWorld world;
        private OutsideViewPayload info;
        private BiomeGrid grid;
        private List<Holder<Biome>> palette;
        private int sampleRange;
        private final RandomSource samples = RandomSource.create();
        /**
         * Keyed by local position. Holds only states that differ from the captured block.
         */
        private final Map<BlockPos, BlockState> overrides = new HashMap<>();
        /**
         * Render entries for non-air visual states placed where the capture has air, since the
         * captured render data has nothing to draw there.
         */
        private final Map<BlockPos, CulledStatePos> extra = new HashMap<>();
        /**
         * The same entries as extra, indexed by section so sectionStates can fetch them without
         * scanning.
         */
        private final Map<Section, Map<BlockPos, CulledStatePos>> sections = new HashMap<>();
        /**
         * Positions changed since the last ClientView report.
         */
        private final Set<BlockPos> dirty = new HashSet<>();
        /**
         * Positions whose puddle shape may need to be recomputed after the mod's tick.
         */
        private final Set<BlockPos> edgeUpdates = new HashSet<>();
        /**
         * Insertion order makes rechecks first-in, first-out, and queuing a position twice has no
         * effect.
         */
        private final Set<BlockPos> checks = new LinkedHashSet<>();
        private final Set<BlockState> spriteStates = new HashSet<>();

        private SceneryLevel(LitRenderingWorld world, OutsideViewPayload info) {
            super(Minecraft.getInstance().level, List.of());
            this.world = world;
            updateInfo(info);
        }

        /**
         * Compares by identity, so the grid and palette are rebuilt only when a new payload object
         * arrives. The grid side is radius*2+1, e.g. 17 for radius 8. Unknown biome ids map to
         * plains, so palette indices stay aligned with the payload's list.
         */
        private void updateInfo(OutsideViewPayload next) {
            if (info == next) return;
            info = next;
            grid = BiomeGrid.of(info.origin(), info.radius() * 2 + 1);
            Registry<Biome> registry = registryAccess().registryOrThrow(Registries.BIOME);
            palette = info.biomePalette().stream()
                    .map(id -> registry.getHolder(ResourceKey.create(Registries.BIOME, id))
                            .orElse(registry.getHolderOrThrow(Biomes.PLAINS)))
                    .map(holder -> (Holder<Biome>) holder)
                    .toList();
        }

        /**
         * Example: origin (100, 64, -20) and pos (105, 70, -18) give local (5, 6, 2).
         */
        private BlockPos local(BlockPos pos) {
            return pos.subtract(info.origin());
        }

        /**
         * Local X and Z must lie strictly between 0 and 2r, and Y must lie between 1 and 2r
         * inclusive. For r = 4 that means X and Z in 1..7 and Y in 1..8. The two blocks at column
         * (r, r) at heights r and r+1 are excluded.
         */
        private boolean inside(BlockPos pos) {
            int end = info.radius() * 2;
            return pos.getX() > 0
                    && pos.getX() < end
                    && pos.getZ() > 0
                    && pos.getZ() < end
                    && pos.getY() > 0
                    && pos.getY() <= end
                    && !(pos.getX() == info.radius()
                            && pos.getZ() == info.radius()
                            && (pos.getY() == info.radius() || pos.getY() == info.radius() + 1));
        }

        @Override
        public BlockState getBlockState(BlockPos pos) {
            return world.getBlockState(local(pos));
        }

        @Override
        public FluidState getFluidState(BlockPos pos) {
            return getBlockState(pos).getFluidState();
        }

        @Override
        public BlockEntity getBlockEntity(BlockPos pos) {
            return world.getBlockEntity(local(pos));
        }
        /**
         * Uses the known ambient biome, or else plains, when the palette is empty or the biome
         * array length does not match the grid volume. Otherwise the cell at quart coordinates
         * (block / 4) is read as an unsigned byte and clamped to the last palette entry.
         */
        @Override
        public Holder<Biome> getBiome(BlockPos pos) {
            if (palette.isEmpty() || info.biomes().length != grid.volume()) {
                return OutsideAmbience.knownBiomeHolder() != null
                        ? OutsideAmbience.knownBiomeHolder()
                        : registryAccess().registryOrThrow(Registries.BIOME).getHolderOrThrow(Biomes.PLAINS);
            }
            int index = info.biomes()[grid.index(
                    QuartPos.fromBlock(pos.getX()),
                    QuartPos.fromBlock(pos.getY()),
                    QuartPos.fromBlock(pos.getZ()))] & 0xff;
            return palette.get(Math.min(index, palette.size() - 1));
        }

        /**
         * rainTops is stored X-major at index lx*size+lz, e.g. size 17, lx 2, lz 3 gives 37.
         * Columns outside the box, or an array of the wrong length, report origin Y - 1.
         */
        @Override
        public int getHeight(Heightmap.Types type, int x, int z) {
            int lx = x - info.origin().getX();
            int lz = z - info.origin().getZ();
            int size = info.radius() * 2 + 1;
            if (lx < 0
                    || lx >= size
                    || lz < 0
                    || lz >= size
                    || info.rainTops().length != size * size) {
                return info.origin().getY() - 1;
            }
            return info.rainTops()[lx * size + lz];
        }

        /**
         * Integer.MIN_VALUE stands in when no source sea level is known.
         */
        public int getSeaLevel() {
            return OutsideAmbience.known()
                    ? OutsideAmbience.sourceSeaLevel()
                    : Integer.MIN_VALUE;
        }

        /**
         * Rain counts once the client sky's rain level passes 0.2, and thunder once its thunder
         * level passes 0.9.
         */
        @Override
        public boolean isRaining() {
            return SkySync.rainLevel(Minecraft.getInstance().level) > 0.2f;
        }

        @Override
        public boolean isThundering() {
            return SkySync.thunderLevel(Minecraft.getInstance().level) > 0.9f;
        }

        @Override
        public boolean setBlock(BlockPos pos, BlockState state, int flags) {
            return setBlock(pos, state, flags, 512);
        }

        /**
         * pos is in world coordinates. A write succeeds only for puddle or air, inside the box,
         * where the captured block is air or a puddle, and when the new state is a different
         * object from the current one. On success, the position and its four horizontal neighbours
         * are queued for edge refresh.
         */
        public boolean setBlock(BlockPos pos, BlockState state, int flags, int recursion) {
            BlockPos at = local(pos);
            if (!inside(at) || !(state.is(puddle) || state.isAir())) return false;
            BlockState captured = world.getCapturedBlockState(at);
            if ((!captured.isAir() && !captured.is(puddle)) || getBlockState(pos) == state) return false;
            put(at, state);
            edgeUpdates.add(at);
            for (Direction side : Direction.Plane.HORIZONTAL) edgeUpdates.add(at.relative(side));
            return true;
        }

        /**
         * An override is dropped when the state equals the captured one or both are air, so
         * overrides only ever hold differences. The early return skips all work when the world
         * already shows this state and the extra entry already agrees with it. Otherwise the old
         * entry is replaced, a sprite state new to this level is registered once with
         * GiantSprites, an emptied section is removed, and the position is marked dirty.
         */
        private void put(BlockPos at, BlockState state) {
            BlockState before = world.getBlockState(at);
            BlockState captured = world.getCapturedBlockState(at);
            if (state == captured || (state.isAir() && captured.isAir())) overrides.remove(at);
            else overrides.put(at.immutable(), state);
            boolean needsExtra = !state.isAir() && captured.isAir();
            CulledStatePos previous = extra.get(at);
            if (before == state && (needsExtra ? previous != null && previous.state == state : previous == null)) return;

            Section key = Section.of(at);
            Map<BlockPos, CulledStatePos> section = sections.computeIfAbsent(key, ignored -> new HashMap<>());
            extra.remove(at);
            section.remove(at);
            if (needsExtra) {
                CulledStatePos added = new CulledStatePos(state, at.immutable(), null);
                extra.put(at.immutable(), added);
                section.put(at.immutable(), added);
                if (spriteStates.add(state)) GiantSprites.add(Set.of(state));
            }
            if (section.isEmpty()) sections.remove(key);
            dirty.add(at.immutable());
        }

        /**
         * A non-puddle captured block always wins. A visible puddle is reverted when the mod no
         * longer finds a flat surface under it. That test gets world coordinates (at plus origin),
         * because the mod sees this level in world space. Otherwise the visual state is applied
         * again, so its extra entry follows the new capture.
         */
        private void recheck(Collection<BlockPos> positions) throws ReflectiveOperationException {
            for (BlockPos at : positions) {
                BlockState visual = overrides.get(at);
                if (visual == null) continue;
                BlockState captured = world.getCapturedBlockState(at);
                if ((!captured.isAir() && !captured.is(puddle))
                        || (!visual.isAir()
                                && !(boolean) flatSurface.invoke(null, this, at.offset(info.origin())))) {
                    put(at, captured);
                } else put(at, visual);
                edgeUpdates.add(at);
                for (Direction side : Direction.Plane.HORIZONTAL) edgeUpdates.add(at.relative(side));
            }
        }

        /**
         * Handles at most 16 queued positions, and stops early once about 1 ms (1_000_000 ns) has
         * passed. The clock is checked after each position, so at least one is always handled. The
         * rest wait in order for later ticks.
         */
        private void checkCapturedChanges() throws ReflectiveOperationException {
            long start = System.nanoTime();
            for (int i = 0; i < 16 && !checks.isEmpty(); i++) {
                Iterator<BlockPos> iterator = checks.iterator();
                BlockPos at = iterator.next();
                iterator.remove();
                recheck(List.of(at));
                if (System.nanoTime() - start >= 1_000_000) break;
            }
        }

        /**
         * Positions that no longer show a puddle are skipped. For the others, the mod's block
         * computes a state from its neighbours in this level. Any existing render entry is flagged
         * for update, and a different state is stored through put.
         */
        private void refreshEdges() throws ReflectiveOperationException {
            for (BlockPos at : edgeUpdates) {
                if (!world.getBlockState(at).is(puddle)) continue;
                BlockState state = (BlockState) stateAt.invoke(puddle, at.offset(info.origin()), this);
                CulledStatePos existing = extra.get(at);
                if (existing != null) {
                    existing.setNeedsUpdate(true);
                    existing.setSkipRender(false);
                }
                if (state != world.getBlockState(at)) put(at, state);
            }
            edgeUpdates.clear();
        }

        /**
         * Maps the player position back into source coordinates. Each axis is divided by GIANT (Y
         * after adding Y_SHIFT), then offset from the origin by radius + ARS_OFFSET.
         */
        private Vec3 sourceCamera() {
            Vec3 camera = Minecraft.getInstance().player.position();
            return new Vec3(
                    info.origin().getX() + info.radius() + ClientView.ARS_OFFSET + camera.x / ClientView.GIANT,
                    info.origin().getY() + info.radius() + ClientView.ARS_OFFSET + (camera.y + ClientView.Y_SHIFT) / ClientView.GIANT,
                    info.origin().getZ() + info.radius() + ClientView.ARS_OFFSET + camera.z / ClientView.GIANT);
        }

        /**
         * X and Z follow a triangular distribution around the camera with spread sampleRange. Y is
         * the column's rain top, so samples outside the box fall at origin Y - 1.
         */
        public BlockState randomSurface(BlockPos.MutableBlockPos destination) {
            Vec3 center = sourceCamera();
            int x = (int) samples.triangle(center.x, sampleRange);
            int z = (int) samples.triangle(center.z, sampleRange);
            destination.set(x, getHeight(Heightmap.Types.MOTION_BLOCKING, x, z), z);
            return getBlockState(destination);
        }

        /**
         * Same as randomSurface, but Y is also sampled, using the caller's range on all three
         * axes.
         */
        public BlockState randomPosition(BlockPos.MutableBlockPos destination, int range) {
            Vec3 center = sourceCamera();
            destination.set(
                    (int) samples.triangle(center.x, range),
                    (int) samples.triangle(center.y, range),
                    (int) samples.triangle(center.z, range));
            return getBlockState(destination);
        }
    }
}
