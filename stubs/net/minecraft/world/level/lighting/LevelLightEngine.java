// Stand-in for Minecraft's LevelLightEngine, written for this project's callers: the sky and block
// light of a level, one data layer per section. Light is handed in (queueSectionData) or worked
// out here: a block that may change the light (checkBlock) marks its chunk and the loaded ones it
// reaches, and the next run (runLightUpdates) lights the marked chunks again from their blocks.
package net.minecraft.world.level.lighting;

import it.unimi.dsi.fastutil.ints.IntArrayFIFOQueue;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.DataLayer;
import net.minecraft.world.level.chunk.LevelChunk;

public class LevelLightEngine {
    private final Level level;
    private final Map<LightLayer, Long2ObjectOpenHashMap<DataLayer>> layers = new EnumMap<>(LightLayer.class);
    /** Chunks to light again at the next run. */
    private final LongOpenHashSet marked = new LongOpenHashSet();

    public LevelLightEngine(Level level) {
        this.level = level;
        for (LightLayer layer : LightLayer.values()) {
            layers.put(layer, new Long2ObjectOpenHashMap<>());
        }
    }

    public LayerLightEventListener getLayerListener(LightLayer layer) {
        Long2ObjectOpenHashMap<DataLayer> sections = layers.get(layer);
        return new LayerLightEventListener() {
            @Override
            public DataLayer getDataLayerData(SectionPos pos) {
                return sections.get(pos.asLong());
            }

            @Override
            public int getLightValue(BlockPos pos) {
                DataLayer data = sections.get(SectionPos.asLong(pos.getX() >> 4, pos.getY() >> 4, pos.getZ() >> 4));
                return data == null ? 0 : data.get(pos.getX() & 15, pos.getY() & 15, pos.getZ() & 15);
            }
        };
    }

    /** Stores (or, with null, drops) the light of one section. */
    public void queueSectionData(LightLayer layer, SectionPos pos, DataLayer data) {
        if (data == null) {
            layers.get(layer).remove(pos.asLong());
        } else {
            layers.get(layer).put(pos.asLong(), data);
        }
    }

    /** A block whose light may have changed: its chunk and the loaded chunks within 15 blocks of it. */
    public void checkBlock(BlockPos pos) {
        for (int x = (pos.getX() - 15) >> 4; x <= (pos.getX() + 15) >> 4; x++) {
            for (int z = (pos.getZ() - 15) >> 4; z <= (pos.getZ() + 15) >> 4; z++) {
                if (level.getChunkSource().hasChunk(x, z)) {
                    marked.add(ChunkPos.asLong(x, z));
                }
            }
        }
    }

    /** A whole chunk to light. */
    protected void checkChunk(ChunkPos pos) {
        marked.add(pos.toLong());
    }

    /**
     * Lights the marked chunks again, as the game's engine does, plainly: over them and 16 blocks
     * around (as far as light reaches), sky light falls down each column to the first block that
     * stops it, then sky and block light spread, a level less a step (more through blocks that dim
     * it). The marked chunks' sections keep the result. Chunks far apart (a ship's plot, far out) are
     * lit apart, each 32 x 32 chunk region in a box of its own. Returns how many chunks were lit.
     */
    public int runLightUpdates() {
        if (marked.isEmpty()) return 0;
        Long2ObjectOpenHashMap<LongOpenHashSet> regions = new Long2ObjectOpenHashMap<>();
        for (long chunk : marked) {
            ChunkPos pos = new ChunkPos(chunk);
            regions.computeIfAbsent(ChunkPos.asLong(pos.x >> 5, pos.z >> 5), r -> new LongOpenHashSet()).add(chunk);
        }
        int lit = marked.size();
        marked.clear();
        regions.values().forEach(this::light);
        return lit;
    }

    private void light(LongOpenHashSet marked) {
        int minX = Integer.MAX_VALUE, minZ = Integer.MAX_VALUE, maxX = Integer.MIN_VALUE, maxZ = Integer.MIN_VALUE;
        for (long chunk : marked) {
            ChunkPos pos = new ChunkPos(chunk);
            minX = Math.min(minX, pos.getMinBlockX() - 16);
            minZ = Math.min(minZ, pos.getMinBlockZ() - 16);
            maxX = Math.max(maxX, pos.getMaxBlockX() + 17);
            maxZ = Math.max(maxZ, pos.getMaxBlockZ() + 17);
        }
        int bottom = level.getMinBuildHeight(), height = level.getHeight(), sizeX = maxX - minX, sizeZ = maxZ - minZ;
        int cells = sizeX * height * sizeZ;
        byte[] dims = new byte[cells];
        byte[] emits = new byte[cells];
        boolean[] open = new boolean[cells];
        BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos();
        for (int x = 0; x < sizeX; x++) {
            for (int z = 0; z < sizeZ; z++) {
                LevelChunk chunk = level.getChunkSource().getChunkNow((minX + x) >> 4, (minZ + z) >> 4);
                for (int y = 0; y < height; y++) {
                    at.set(minX + x, bottom + y, minZ + z);
                    BlockState state = chunk == null ? Blocks.AIR.defaultBlockState() : chunk.getBlockState(at);
                    int i = (x * height + y) * sizeZ + z;
                    dims[i] = (byte) Math.max(1, state.getLightBlock(level, at));
                    emits[i] = (byte) state.getLightEmission();
                    open[i] = state.propagatesSkylightDown(level, at);
                }
            }
        }
        for (LightLayer layer : LightLayer.values()) {
            byte[] light = new byte[cells];
            IntArrayFIFOQueue queue = new IntArrayFIFOQueue();
            for (int x = 0; x < sizeX; x++) {
                for (int z = 0; z < sizeZ; z++) {
                    boolean sky = layer == LightLayer.SKY && level.dimensionType().hasSkyLight();
                    for (int y = height - 1; y >= 0; y--) {
                        int i = (x * height + y) * sizeZ + z;
                        sky &= open[i];
                        light[i] = sky ? 15 : layer == LightLayer.BLOCK ? emits[i] : 0;
                        if (light[i] > 0) queue.enqueue(i);
                    }
                }
            }
            while (!queue.isEmpty()) {
                int i = queue.dequeueInt();
                int x = i / (height * sizeZ), y = i / sizeZ % height, z = i % sizeZ;
                for (int[] step : STEPS) {
                    int nx = x + step[0], ny = y + step[1], nz = z + step[2];
                    if (nx < 0 || nx >= sizeX || ny < 0 || ny >= height || nz < 0 || nz >= sizeZ) continue;
                    int next = (nx * height + ny) * sizeZ + nz;
                    int dimmed = light[i] - dims[next];
                    if (dimmed > light[next]) {
                        light[next] = (byte) dimmed;
                        queue.enqueue(next);
                    }
                }
            }
            for (long chunk : marked) {
                ChunkPos pos = new ChunkPos(chunk);
                for (int sy = bottom >> 4; sy < (bottom + height) >> 4; sy++) {
                    DataLayer data = new DataLayer();
                    for (int j = 0; j < 4096; j++) {
                        int x = pos.getMinBlockX() + (j & 15) - minX, y = sy * 16 + (j >> 8) - bottom;
                        int z = pos.getMinBlockZ() + (j >> 4 & 15) - minZ;
                        int value = light[(x * height + y) * sizeZ + z];
                        if (value > 0) data.set(j & 15, j >> 8, j >> 4 & 15, value);
                    }
                    queueSectionData(layer, SectionPos.of(pos.x, sy, pos.z), data);
                }
            }
        }
    }

    private static final int[][] STEPS = {{1, 0, 0}, {-1, 0, 0}, {0, 1, 0}, {0, -1, 0}, {0, 0, 1}, {0, 0, -1}};

    public int getMinLightSection() {
        return level.getMinSection() - 1;
    }

    public int getMaxLightSection() {
        return level.getMinSection() + level.getSectionsCount() + 1;
    }
}
