package com.fenrimex.planariumview.client.scenery;

import com.hollingsworth.arsnouveau.client.renderer.PlanariumRenderingWorld;
import com.hollingsworth.arsnouveau.client.renderer.world.CulledStatePos;
import com.fenrimex.planariumview.client.jar.JarLight;
import com.fenrimex.planariumview.client.sound.MachineSounds;

import java.util.Arrays;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.QuartPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ColorResolver;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * {@link PlanariumRenderingWorld} whose light can come from a baked array indexed by position + 1 instead of the
 * level, with optional outside light, stored biomes, tints and a far ring around it.
 */
public class LitRenderingWorld extends PlanariumRenderingWorld {

    /**
     * Collision lookups stay in this world.
     */
    public BlockGetter getChunkForCollisions(int chunkX, int chunkZ) {
        return this;
    }

    public void setOutsideLight(byte[] levels) {
        // A table with equal contents keeps the cached shaded copy. Any other table, including
        // null, drops it so it is rebuilt on the next lookup.
        if (Arrays.equals(this.outsideLevels, levels)) return;
        this.outsideLevels = levels;
        this.outsideLevelsShaded = null;
    }

    /**
     * Block light coming from outside the jar, looked up through {@link #outside}.
     */
    private byte[] outsideLevels;

    /**
     * {@link #outsideLevels} with this world's blocks casting their shadow.
     */
    private byte[] outsideLevelsShaded;

    private boolean shading;

    /**
     * Sky level outside the jar; -1 when it is unknown.
     */
    private int outsideSky = -1;

    public void setOutsideSky(int level) {
        this.outsideSky = level;
    }

    /**
     * Combines the baked sky level with the outside sky when a level below full is known.
     */
    private int sky(int baked) {
        // An unknown outside sky or a full one leaves the baked level unchanged.
        if (this.outsideSky < 0 || this.outsideSky >= 15) return baked;

        return combineSky(baked, this.outsideSky);
    }

    /**
     * Overlays two sky levels: both go through {@link #curve}, are multiplied, mapped back and rounded up to a level.
     */
    static int combineSky(int baked, int outside) {
        // Each level is mapped through curve, the two results are multiplied, and 4v / (1 + 3v)
        // undoes the curve. For example, baked 15 and outside 8 give curve values 1 and 0.222, so
        // the product is 0.222. Mapping that back gives 0.533, and 0.533 × 15 − 0.25 = 7.75, which
        // rounds up to 8. A full baked level therefore returns the outside level unchanged, and a
        // 0 on either side gives 0.
        float veil = curve(baked) * curve(outside);
        float combined = 4.0f * veil / (1.0f + 3.0f * veil);
        // The 0.25 offset stops float error from rounding an exact level up to the next one.
        // Math.min keeps the result at 15 or below.
        return (int) Math.min(15.0f, (float) Math.ceil(combined * 15.0f - 0.25f));
    }

    private static float curve(int level) {
        float u = level / 15.0f;

        // This maps 0..15 onto 0..1 with both ends fixed. Level 8 maps to 0.533 / 2.4 = 0.222.
        return u / (4.0f - 3.0f * u);
    }

    /**
     * Outside block light at a position, occluded on first use outside giant worlds; 0 without a table or out of range.
     */
    private int outside(BlockPos worldPos) {
        if (this.outsideLevels == null) return 0;
        // The table is offset one cell up, matching the y - 1 rows of passableMap and facesMap.
        int i = JarLight.tableIndex(worldPos.getX(), worldPos.getY() + 1, worldPos.getZ());
        if (i < 0) return 0;

        // The shading flag blocks re-entry while the occlusion maps are built through
        // getBlockState. Any nested lookup during that time reads the unshaded table.
        if (this.outsideLevelsShaded == null && !this.giant && !this.shading) {
            this.shading = true;
            try {
                this.outsideLevelsShaded = JarLight.occlude(this.outsideLevels, passableMap(), facesMap());
            } catch (Exception e) {
                // After a failure the unshaded table is cached as the shaded one, so occlusion is
                // not tried again until setOutsideLight gets different levels.
                this.outsideLevelsShaded = this.outsideLevels;
            } finally {
                this.shading = false;
            }
        }

        byte[] levels = this.outsideLevelsShaded != null ? this.outsideLevelsShaded : this.outsideLevels;

        return levels[i];
    }

    private VoxelShape[][] facesMap() {
        int dx = 32;
        int dy = 33;
        int dz = 32;
        VoxelShape[][] shapes = new VoxelShape[dx * dy * dz][];
        BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos();

        for (int x = 0; x < dx; x++) for (int y = 0; y < dy; y++) for (int z = 0; z < dz; z++) {
            // Row y = 0 is world y = -1, so 33 rows cover -1..31. The index (x * 33 + y) * 32 + z
            // must match the layout of the table passed to JarLight.occlude.
            at.set(x, y - 1, z);
            shapes[(x * dy + y) * dz + z] = JarLight.faceShapes(this.getBlockState(at), this, at);
        }

        return shapes;
    }

    private boolean[] passableMap() {
        int dx = 32;
        int dy = 33;
        int dz = 32;
        boolean[] passable = new boolean[dx * dy * dz];
        BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos();

        for (int x = 0; x < dx; x++) for (int y = 0; y < dy; y++) for (int z = 0; z < dz; z++) {
            at.set(x, y - 1, z);
            // A cell lets light through unless it blocks all 15 levels.
            passable[(x * dy + y) * dz + z] = this.getBlockState(at).getLightBlock(this, at) < 15;
        }

        return passable;
    }

    public LitRenderingWorld(Level level, List<CulledStatePos> baked) {
        super(level, baked);
    }

    /**
     * When set, occupied cells that are not solid take the brightest neighbour minus one.
     */
    private boolean occupiedFromNeighbors;

    void lightOccupiedFromNeighbors() {
        this.occupiedFromNeighbors = true;
    }

    /**
     * Outside the cube from 0 to {@code 2 * radius}, blocks come from {@link FarRing} instead.
     */
    private boolean farRingBeyond;
    private int farRingRadius;

    void useFarRingBeyond(int radius) {
        this.farRingRadius = radius;
        this.farRingBeyond = true;
    }

    /**
     * The far ring's state at a position, or null inside the cube or when no ring is used.
     */
    private BlockState farRing(BlockPos pos) {
        if (!this.farRingBeyond) return null;
        int radius = this.farRingRadius;
        int x = pos.getX();
        int y = pos.getY();
        int z = pos.getZ();
        // The cube is inclusive at both ends. Positions are passed to FarRing relative to its
        // centre (radius, radius, radius).
        if (x >= 0 && y >= 0 && z >= 0 && x <= 2 * radius && y <= 2 * radius && z <= 2 * radius) return null;
        return FarRing.stateAround(x - radius, y - radius, z - radius);
    }

    public static LitRenderingWorld giant(Level level, List<CulledStatePos> baked) {
        // The flag is set during construction so that isGiant answers true for anything the super
        // constructor runs before giant is assigned.
        constructingGiant = true;
        try {
            LitRenderingWorld world = new LitRenderingWorld(level, baked);
            world.giant = true;

            return world;
        } finally {
            constructingGiant = false;
        }
    }

    /**
     * Runs the work with {@link #isGiant} answering true, for consumers that hold no world reference.
     */
    public static <T> T asGiant(Supplier<T> work) {
        // The previous value is restored, so nested asGiant calls keep the outer state.
        boolean previous = constructingGiant;
        constructingGiant = true;
        try {
            return work.get();
        } finally {
            constructingGiant = previous;
        }
    }

    /**
     * Whether giant worlds pass their ambient sounds on to {@link ClientView}.
     */
    private static boolean ambientCapture;

    static void captureAmbientSounds(boolean on) {
        ambientCapture = on;
    }

    /**
     * Receives the particles of these worlds; without a sink they are dropped.
     */
    public interface ParticleSink {
        void accept(LitRenderingWorld scenery, ParticleOptions type, double x, double y, double z, double vx, double vy, double vz);
    }

    private static ParticleSink particleSink;

    public static void captureSceneryParticles(ParticleSink sink) {
        particleSink = sink;
    }

    /**
     * Installs the sink only while the render runs, restoring the previous one afterwards.
     */
    public static void withSceneryParticles(ParticleSink sink, Runnable render) {
        ParticleSink previous = particleSink;
        // The previous sink comes back even when the render throws.
        particleSink = sink;
        try {
            render.run();
        } finally {
            particleSink = previous;
        }
    }

    public void addParticle(ParticleOptions type, double x, double y, double z, double vx, double vy, double vz) {
        ParticleSink sink = particleSink;
        // Without a sink, the particle is dropped.
        if (sink != null) sink.accept(this, type, x, y, z, vx, vy, vz);
    }

    /* The other particle overloads all end up at the same sink. */

    public void addParticle(ParticleOptions type, boolean ignoreRange, double x, double y, double z, double vx, double vy, double vz) {
        this.addParticle(type, x, y, z, vx, vy, vz);
    }

    public void addAlwaysVisibleParticle(ParticleOptions type, double x, double y, double z, double vx, double vy, double vz) {
        this.addParticle(type, x, y, z, vx, vy, vz);
    }

    public void addAlwaysVisibleParticle(ParticleOptions type, boolean ignoreRange, double x, double y, double z, double vx, double vy, double vz) {
        this.addParticle(type, x, y, z, vx, vy, vz);
    }

    public void playLocalSound(double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch, boolean distanceDelay) {
        /* Machine sounds are handled first. */
        if (MachineSounds.local(x, y, z, sound, source, volume, pitch)) return;

        // Only giant worlds pass the rest on, and only while capturing
        if (!this.giant || !ambientCapture) return;

        ClientView.onSceneryAmbientSound(x, y, z, sound, source, volume, pitch);
    }

    /**
     * The planarium's cell and the one above it, read as air while hidden.
     */
    private BlockPos hiddenLow;
    private BlockPos hiddenHigh;

    /**
     * Only this thread sees the hidden cells as air; other threads keep the blocks.
     */
    private Thread hidingThread;

    public void hideJarCells(BlockPos planariumPos) {
        this.hiddenLow = planariumPos.immutable();
        this.hiddenHigh = planariumPos.above();
        this.hidingThread = Thread.currentThread();
    }

    public void showJarCells() {
        this.hidingThread = null;
    }

    private boolean hidden(BlockPos pos) {
        // The positions are kept after showJarCells; only clearing the thread ends the hiding.
        return this.hidingThread != null && this.hidingThread == Thread.currentThread() && (pos.equals(this.hiddenLow) || pos.equals(this.hiddenHigh));
    }

    private Map<BlockPos, BlockState> visualBlocks = Map.of();
    private Block visualBlock;

    /**
     * Blocks shown in place of captured cells that are air or the given block.
     */
    public void setVisualBlocks(Map<BlockPos, BlockState> visuals, Block planarium) {
        this.visualBlocks = visuals;
        this.visualBlock = planarium;
    }

    /**
     * The captured block under the position, bypassing hiding, the far ring and the visual blocks.
     */
    public BlockState getCapturedBlockState(BlockPos pos) {
        return super.getBlockState(pos);
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        // Order matters: hidden cells beat the far ring, and the far ring beats visual blocks.
        if (this.hidden(pos)) return Blocks.AIR.defaultBlockState();
        BlockState ringed = this.farRing(pos);
        if (ringed != null) return ringed;
        BlockState visual = this.visualBlocks == null ? null : this.visualBlocks.get(pos);
        if (visual != null) {
            BlockState captured = super.getBlockState(pos);
            // A captured block other than air or the planarium block wins over its visual
            // replacement.
            if (!captured.isAir() && !captured.is(this.visualBlock)) return captured;

            return visual;
        }

        return super.getBlockState(pos);
    }

    @Override
    public FluidState getFluidState(BlockPos pos) {
        // Visual blocks do not apply to fluids; only hiding and the far ring change them.
        if (this.hidden(pos)) return Fluids.EMPTY.defaultFluidState();
        BlockState ringed = this.farRing(pos);
        if (ringed != null) return ringed.getFluidState();

        return super.getFluidState(pos);
    }

    public static boolean isGiant(Object level) {
        return constructingGiant || (level instanceof LitRenderingWorld world && world.giant);
    }

    /**
     * Set while a giant world is built or while {@link #asGiant} runs; read by {@link #isGiant}.
     */
    private static boolean constructingGiant;

    /**
     * Baked light, sky in the high nibble and block light in the low one; null delegates to the level.
     */
    private byte[] light;
    private int sizeX, sizeY, sizeZ;

    private boolean giant;

    public void setLight(byte[] light, int size) {
        // One size is used for all three axes, so this is for a cube.
        setLight(light, size, size, size);
    }

    /**
     * Per-axis dimensions; an array whose length does not match them clears the light.
     */
    public void setLight(byte[] light, int sizeX, int sizeY, int sizeZ) {
        // A null or mismatched array leaves the old sizes in place. They are unused until a valid
        // array is set.
        if (light == null || light.length != sizeX * sizeY * sizeZ) {
            this.light = null;

            return;
        }

        this.light = light;
        this.sizeX = sizeX;
        this.sizeY = sizeY;
        this.sizeZ = sizeZ;
    }

    /**
     * World position of this world's origin, used for the stored biomes and tints.
     */
    private BlockPos origin = BlockPos.ZERO;

    /**
     * Stored biome palette and per-cell indices; without them the level's own biomes are used. Indices past the
     * palette take its last entry.
     */
    private List<Holder<Biome>> biomePalette;

    private byte[] biomes;

    private BiomeGrid grid;

    /**
     * Biome manager over the stored biomes, or null to use the level's own.
     */
    private BiomeManager biomeManager;

    public void setBiomes(List<Holder<Biome>> palette, byte[] biomes, int size, BlockPos origin) {
        BiomeGrid grid = BiomeGrid.of(origin, size);
        // Input that does not fit the grid is ignored silently, and any biomes set earlier stay in
        // place.
        if (palette == null || palette.isEmpty() || biomes == null || biomes.length != grid.volume()) return;

        this.biomePalette = palette;
        this.biomes = biomes;
        this.grid = grid;
        this.origin = origin;
        // Quart coordinates are jar-relative. They are moved by origin into the world quarts the
        // stored grid is keyed by.
        this.biomeManager = new BiomeManager((qx, qy, qz) -> this.worldBiome(QuartPos.fromBlock(origin.getX() + QuartPos.toBlock(qx)), QuartPos.fromBlock(origin.getY() + QuartPos.toBlock(qy)), QuartPos.fromBlock(origin.getZ() + QuartPos.toBlock(qz))), 0);
    }

    public boolean hasBiomes() {
        return this.biomes != null;
    }

    /**
     * Stored biome at a world quart position.
     */
    private Holder<Biome> worldBiome(int qx, int qy, int qz) {
        // The mask reads bytes 128..255 as indices instead of negative numbers.
        int value = this.biomes[this.grid.index(qx, qy, qz)] & 0xFF;

        return this.biomePalette.get(Math.min(value, this.biomePalette.size() - 1));
    }

    /**
     * Stored biome at a world block position.
     */
    private Holder<Biome> biomeAtBlock(int worldX, int worldY, int worldZ) {
        return this.worldBiome(QuartPos.fromBlock(worldX), QuartPos.fromBlock(worldY), QuartPos.fromBlock(worldZ));
    }

    @Override
    public BiomeManager getBiomeManager() {
        return this.biomeManager != null ? this.biomeManager : super.getBiomeManager();
    }

    @Override
    public Holder<Biome> getNoiseBiome(int qx, int qy, int qz) {
        if (this.biomes == null) return super.getNoiseBiome(qx, qy, qz);

        // The stored biomes are keyed by world coordinates, not jar coordinates
        return this.worldBiome(QuartPos.fromBlock(this.origin.getX() + QuartPos.toBlock(qx)), QuartPos.fromBlock(this.origin.getY() + QuartPos.toBlock(qy)), QuartPos.fromBlock(this.origin.getZ() + QuartPos.toBlock(qz)));
    }

    private final Map<ColorResolver, Map<Long, Integer>> tintCache = new IdentityHashMap<>();

    /**
     * Biome used for tints when no biomes are stored.
     */
    private Holder<Biome> tintBiome;

    public void setTintBiome(Holder<Biome> biome) {
        // Tints are cached per biome, so changing the biome reference drops them all.
        if (this.tintBiome != biome) this.tintCache.clear();

        this.tintBiome = biome;
    }

    @Override
    public int getBlockTint(BlockPos pos, ColorResolver resolver) {
        if (this.biomes == null) {
            // Without stored biomes, average the tint biome's colour over the blend radius
            if (this.tintBiome != null) {
                // Y is left out of the key because one biome covers every height here. Colours are
                // cached per resolver instance.
                long key = BlockPos.asLong(pos.getX(), 0, pos.getZ());
                Map<Long, Integer> cache = this.tintCache.computeIfAbsent(resolver, r -> new HashMap<>());
                Integer hit = cache.get(key);
                if (hit != null) return hit;

                // This samples (2r + 1)² points, for example 25 at radius 2. It never samples zero
                // points, since the loops always include the centre.
                int radius = Minecraft.getInstance().options.biomeBlendRadius().get();
                Biome biome = this.tintBiome.value();
                int red = 0;
                int green = 0;
                int blue = 0;
                int samples = 0;

                for (int x = -radius; x <= radius; x++) {
                    for (int z = -radius; z <= radius; z++) {
                        int rgb = resolver.getColor(biome, pos.getX() + x, pos.getZ() + z);
                        red += rgb >> 16 & 0xFF;
                        green += rgb >> 8 & 0xFF;
                        blue += rgb & 0xFF;
                        samples++;

                    }
                }

                int tint = (red / samples & 0xFF) << 16 | (green / samples & 0xFF) << 8 | blue / samples & 0xFF;
                cache.put(key, tint);

                return tint;
            }

            return super.getBlockTint(pos, resolver);
        }

        // With stored biomes, y is part of the key because the biome can change with height.
        long key = BlockPos.asLong(pos.getX(), pos.getY(), pos.getZ());
        Map<Long, Integer> cache = this.tintCache.computeIfAbsent(resolver, r -> new HashMap<>());
        Integer hit = cache.get(key);
        if (hit != null) return hit;

        // Average over a 5x5 square of stored biomes, in world coordinates
        int y = this.origin.getY() + pos.getY();
        int tint = blend(pos, y, resolver);
        cache.put(key, tint);

        return tint;

    }

    private int blend(BlockPos pos, int y, ColorResolver resolver) {
        int red = 0;
        int green = 0;
        int blue = 0;
        int samples = 0;

        // This uses a fixed 5×5 square, so samples is always 25.
        for (int x = -2; x <= 2; x++) {
            for (int z = -2; z <= 2; z++) {
                int worldX = this.origin.getX() + pos.getX() + x;
                int worldZ = this.origin.getZ() + pos.getZ() + z;
                int color = resolver.getColor(this.biomeAtBlock(worldX, y, worldZ).value(), worldX, worldZ);
                red += color >> 16 & 0xFF;
                green += color >> 8 & 0xFF;
                blue += color & 0xFF;
                samples++;


            }
        }

        return (red / samples & 0xFF) << 16 | (green / samples & 0xFF) << 8 | blue / samples & 0xFF;
    }

    /**
     * Giant worlds answer from their own sky light.
     */
    @Override
    public boolean canSeeSky(BlockPos pos) {
        if (!this.giant) return super.canSeeSky(pos);

        // Only a fully open cell counts as seeing the sky.
        return this.getBrightness(LightLayer.SKY, pos) >= 15;
    }

    /**
     * Giant worlds scan down from y 80 for the first block that is not air.
     */
    @Override
    public int getHeight(Heightmap.Types type, int x, int z) {
        if (!this.giant) return super.getHeight(type, x, z);

        var pos = new BlockPos.MutableBlockPos();
        for (int y = 80; y >= 0; y--) {
            pos.set(x, y, z);
            // This returns the height above the first non-air block, or 0 when the whole column
            // down to y = 0 is air.
            if (!this.getBlockState(pos).isAir()) return y + 1;
        }

        return 0;
    }

    @Override
    public int getBrightness(LightLayer type, BlockPos pos) {
        int level = this.rawBrightness(type, pos);

        /* Occupied cells that are not solid take at least the brightest neighbour minus one. */
        if (this.occupiedFromNeighbors && this.light != null) {
            // This reads through getBlockState, so hidden, far ring and visual blocks count here.
            BlockState state = this.getBlockState(pos);
            if (!state.isAir() && !state.isSolidRender(this, pos)) {
                int glare = 0;

                BlockPos.MutableBlockPos probe = new BlockPos.MutableBlockPos();
                for (Direction dir : Direction.values()) {
                    probe.setWithOffset(pos, dir);
                    glare = Math.max(glare, this.rawBrightness(type, probe));
                }

                // A neighbour at 0 gives -1, and the max with level keeps the result at 0 or
                // above.
                return Math.max(level, glare - 1);
            }

            // When this mode is on, it returns here, so the solid-block rule below never applies.
            return level;
        }

        /* Dark solid blocks take the brightest neighbour minus one, outside giant worlds. */
        if (!this.giant && this.light != null && level <= 0 && this.getBlockState(pos).isSolidRender(this, pos)) {
            int glare = 0;

            BlockPos.MutableBlockPos probe = new BlockPos.MutableBlockPos();
            for (Direction dir : Direction.values()) {
                probe.setWithOffset(pos, dir);
                glare = Math.max(glare, this.rawBrightness(type, probe));
            }

            // This only lifts solid blocks whose own level is 0.
            return Math.max(0, glare - 1);
        }

        return level;
    }

    private int rawBrightness(LightLayer type, BlockPos pos) {
        if (this.light == null) {
            // Without baked light, the level's own light combined with the outside light and sky
            int real = super.getBrightness(type, pos);
            // Block light takes the brighter of the level's light and the outside light. Sky light
            // goes through the outside sky overlay.
            return type == LightLayer.BLOCK ? Math.max(real, this.outside(pos)) : this.sky(real);
        }

        // The baked array is offset by one, so it also covers the -1 border. For a 34-cell cube,
        // position (0, 0, 0) reads index (1 * 34 + 1) * 34 + 1 = 1191.
        int x = pos.getX() + 1;
        int y = pos.getY() + 1;
        int z = pos.getZ() + 1;
        // Outside the baked array: full sky, no block light
        if (x < 0 || y < 0 || z < 0 || x >= this.sizeX || y >= this.sizeY || z >= this.sizeZ)
            return type == LightLayer.SKY ? this.sky(15) : 0;

        // The mask keeps bytes above 127 positive before the nibbles are split.
        int combined = this.light[(x * this.sizeY + y) * this.sizeZ + z] & 0xFF;

        return type == LightLayer.SKY ? this.sky(combined >> 4) : Math.max(combined & 0xF, this.outside(pos));
    }
}
