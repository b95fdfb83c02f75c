/*
 * gathers the blocks of a box that can be seen, clipped to one chunk and the shape, along with
 * their light and one biome per 4×4 column cell, into lists that result() packs into a payload.
 * capture() walks each column up to the WORLD_SURFACE heightmap and keeps a non-air block only if
 * a face meets an exposed neighbour; its palette id and face masks go to info, its packed position
 * to blocks at the same index. Several capture calls can feed one instance: the palette and the
 * seen-sets span every call, so nothing is listed twice.
 */
package com.fenrimex.planariumview.server;

import com.fenrimex.planariumview.core.network.FarRingPayload;

import it.unimi.dsi.fastutil.bytes.ByteArrayList;
import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * ammasse les blocs visibles d'une zone rectangulaire, avec leur lumiere et
 * les biomes par quart.
 */
final class VisibleCapture {

    /** contains → emplacement dans la forme · skip → emplacement ignore · darkVisible → voisin garde visible meme sans lumiere */
    interface Shape {
        boolean contains(int x, int y, int z);

        /** sautes avant meme le getBlockState. */
        default boolean skip(int x, int y, int z) {
            return false;
        }

        default boolean darkVisible(int x, int y, int z) {
            return false;
        }
    }

    /**
     * values() makes a new array each call, so one copy is cached for the six-neighbour loop.
     */
    private static final Direction[] DIRECTIONS = Direction.values();

    private final int originX;
    private final int originY;
    private final int originZ;
    private final int biomeX;
    private final int biomeZ;
    /**
     * width of the square biome grid in 4-block cells, counted from biomeX/biomeZ.
     */
    private final int quarts;

    /**
     * keys are states, values are their slot in palette, which holds global state ids; this keeps
     * info's ids dense.
     */
    private final Map<BlockState, Integer> paletteIndex = new HashMap<>();

    private final IntArrayList palette = new IntArrayList();
    /**
     * each entry is a position relative to the origin, packed by FarRingPayload.pack; info holds
     * the matching entry at the same index.
     */
    final IntArrayList blocks = new IntArrayList();
    /**
     * low 16 bits are the palette id, bits 16–21 the solid faces, bits 22–27 the water faces, one
     * bit per get3DDataValue; e.g. id 5, solid DOWN and NORTH, water UP gives 5 | 0x50000 |
     * 0x800000 = 0x850005.
     */
    private final IntArrayList info = new IntArrayList();

    /**
     * parallel lists: each value byte is sky light in the high four bits and block light in the
     * low four, e.g. sky 15 and block 3 give 0xF3.
     */
    private final IntArrayList lightPos = new IntArrayList();
    private final ByteArrayList lightValue = new ByteArrayList();
    /**
     * world positions whose light has already been looked at, including opaque ones that were
     * turned down, so no position is tested twice.
     */
    private final LongOpenHashSet lightSeen = new LongOpenHashSet();

    private final List<ResourceLocation> biomePalette = new ArrayList<>();
    private final Map<ResourceLocation, Integer> biomeIndex = new HashMap<>();
    private final byte[] biomes;

    /**
     * stays null unless withNeighbors() was called; outsideCount then never grows, so the
     * neighbour loop in capture never reads it.
     */
    private LongOpenHashSet neighborsSeen;

    /** active aussi la capture des blocs voisins non opaques situes hors de la zone. */
    VisibleCapture withNeighbors() {
        this.neighborsSeen = new LongOpenHashSet();
        return this;
    }

    VisibleCapture(int originX, int originY, int originZ, int biomeX, int biomeZ, int quarts) {
        this.originX = originX;
        this.originY = originY;
        this.originZ = originZ;
        this.biomeX = biomeX;
        this.biomeZ = biomeZ;
        this.quarts = quarts;
        this.biomes = new byte[quarts * quarts];
    }

    private int local(int x, int y, int z) {
        return FarRingPayload.pack(x - originX, y - originY, z - originZ);
    }

    /**
     * a neighbour across a chunk edge comes from getChunkNow, which gives null for a chunk that is
     * not loaded; callers count null as a solid face.
     */
    private static BlockState stateAt(ServerLevel level, LevelChunk home, BlockPos pos) {
        if ((pos.getX() >> 4) == home.getPos().x && (pos.getZ() >> 4) == home.getPos().z) {
            return home.getBlockState(pos);
        }
        LevelChunk other = level.getChunkSource().getChunkNow(pos.getX() >> 4, pos.getZ() >> 4);
        return other == null ? null : other.getBlockState(pos);
    }

    /**
     * capture les blocs visibles de la zone bornee au chunk, chaque colonne jusqu'a
     * la heightmap WORLD_SURFACE, puis les biomes de la meme zone.
     */
    @SuppressWarnings("deprecation")
    void capture(ServerLevel level, LevelChunk chunk, int x0, int x1, int y0, int y1, int z0, int z1, Shape shape) {
        // the box is cut to this chunk and to the build height; if it ends up empty the loops
        // simply do not run.
        x0 = Math.max(x0, chunk.getPos().getMinBlockX());
        x1 = Math.min(x1, chunk.getPos().getMaxBlockX());
        z0 = Math.max(z0, chunk.getPos().getMinBlockZ());
        z1 = Math.min(z1, chunk.getPos().getMaxBlockZ());
        y0 = Math.max(y0, level.getMinBuildHeight());
        y1 = Math.min(y1, level.getMaxBuildHeight() - 1);

        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        BlockPos.MutableBlockPos next = new BlockPos.MutableBlockPos();
        for (int x = x0; x <= x1; x++) {
            for (int z = z0; z <= z1; z++) {
                // the column is tested only at y0, so a shape must be decided per column there.
                if (!shape.contains(x, y0, z)) {
                    continue;
                }
                // blocks above the surface heightmap are never scanned.
                int top = Math.min(y1, chunk.getHeight(Heightmap.Types.WORLD_SURFACE, x & 15, z & 15));
                for (int y = y0; y <= top; y++) {
                    if (shape.skip(x, y, z)) {
                        continue;
                    }
                    pos.set(x, y, z);
                    BlockState state = chunk.getBlockState(pos);
                    if (state.isAir()) {
                        continue;
                    }
                    int solidMask = 0;
                    int waterMask = 0;
                    boolean visible = false;
                    int outsideCount = 0;
                    for (Direction direction : DIRECTIONS) {
                        next.setWithOffset(pos, direction);
                        // without this, a face on the shape's edge would take its visibility from
                        // a block the payload never holds.
                        if (!shape.contains(next.getX(), next.getY(), next.getZ())) {
                            // hors forme : le dessus reste visible, les autres faces comptent comme pleines
                            if (direction == Direction.UP) {
                                visible = true;
                            } else {
                                solidMask |= 1 << direction.get3DDataValue();
                            }
                            continue;
                        }
                        BlockState neighbor = stateAt(level, chunk, next);
                        // an unloaded or opaque neighbour hides the face.
                        if (neighbor == null || neighbor.isSolidRender(level, next)) {
                            solidMask |= 1 << direction.get3DDataValue();
                        } else {
                            // only non-water, non-air neighbours outside the clipped box are kept,
                            // and only when withNeighbors() is on.
                            if (neighborsSeen != null && !neighbor.isAir()
                                    && !(neighbor.getBlock() instanceof LiquidBlock && neighbor.getFluidState().is(FluidTags.WATER))
                                    && (next.getX() < x0 || next.getX() > x1 || next.getY() < y0 || next.getY() > y1 || next.getZ() < z0 || next.getZ() > z1)) {
                                // at most one entry per direction, so six slots are enough; the
                                // arrays are reused and outsideCount resets for each block.
                                outside[outsideCount] = next.asLong();
                                outsideStates[outsideCount++] = neighbor;
                            }
                            if (neighbor.getBlock() instanceof LiquidBlock && neighbor.getFluidState().is(FluidTags.WATER)) {
                                waterMask |= 1 << direction.get3DDataValue();
                            }
                            // un liquide ne se montre pas a son propre fluide; sinon il faut de la lumiere, un fluide ou darkVisible
                            if ((!(state.getBlock() instanceof LiquidBlock) || !neighbor.getFluidState().getType().isSame(state.getFluidState().getType()))
                                    && (level.getBrightness(LightLayer.SKY, next) != 0
                                            || level.getBrightness(LightLayer.BLOCK, next) != 0
                                            || !neighbor.getFluidState().isEmpty()
                                            || shape.darkVisible(next.getX(), next.getY(), next.getZ()))) {
                                visible = true;
                            }
                        }
                    }
                    // a block with no exposed face adds nothing, not even its outside neighbours
                    // or light.
                    if (!visible) {
                        continue;
                    }
                    int paletteId = paletteId(state);
                    if (paletteId < 0) {
                        // -1 means the palette is full; the block is dropped.
                        continue;
                    }
                    blocks.add(local(x, y, z));
                    info.add(paletteId | (solidMask << 16) | (waterMask << 22));
                    // voisins hors zone, ajoutes une seule fois avec le drapeau 0x1000_0000
                    for (int i = 0; i < outsideCount; i++) {
                        // neighborsSeen spans every capture call, so a block next to several
                        // visible blocks is added once.
                        if (!neighborsSeen.add(outside[i])) {
                            continue;
                        }
                        int neighborId = paletteId(outsideStates[i]);
                        if (neighborId >= 0) {
                            BlockPos at = BlockPos.of(outside[i]);
                            blocks.add(local(at.getX(), at.getY(), at.getZ()));
                            info.add(neighborId | FarRingPayload.NEIGHBOR_ONLY);
                        }
                    }
                    // the visible block's own light is kept even when it is opaque.
                    if (lightSeen.add(BlockPos.asLong(x, y, z))) {
                        lightPos.add(local(x, y, z));
                        lightValue.add((byte) ((level.getBrightness(LightLayer.SKY, pos) << 4) | level.getBrightness(LightLayer.BLOCK, pos)));
                    }
                    // lumiere des voisins non opaques autour du bloc visible
                    for (int dx = -1; dx <= 1; dx++) {
                        for (int dy = -1; dy <= 1; dy++) {
                            for (int dz = -1; dz <= 1; dz++) {
                                if (dx == 0 && dy == 0 && dz == 0) {
                                    continue;
                                }
                                int nx = x + dx;
                                int ny = y + dy;
                                int nz = z + dz;
                                if (!shape.contains(nx, ny, nz)) {
                                    continue;
                                }
                                long key = BlockPos.asLong(nx, ny, nz);
                                if (!lightSeen.add(key)) {
                                    continue;
                                }
                                next.set(nx, ny, nz);
                                BlockState around = stateAt(level, chunk, next);
                                // the position is already in lightSeen at this point, so an opaque
                                // neighbour is skipped for good.
                                if (around == null || around.isSolidRender(level, next)) {
                                    continue;
                                }
                                lightPos.add(local(nx, ny, nz));
                                lightValue.add((byte) ((level.getBrightness(LightLayer.SKY, next) << 4) | level.getBrightness(LightLayer.BLOCK, next)));
                            }
                        }
                    }
                }
            }
        }
        // biomes are sampled over the same box as the blocks.
        captureBiomes(level, chunk, x0, x1, y0, y1, z0, z1);
    }

    @SuppressWarnings("deprecation")
    void captureBiomes(ServerLevel level, LevelChunk chunk, int x0, int x1, int y0, int y1, int z0, int z1) {
        x0 = Math.max(x0, chunk.getPos().getMinBlockX());
        x1 = Math.min(x1, chunk.getPos().getMaxBlockX());
        z0 = Math.max(z0, chunk.getPos().getMinBlockZ());
        z1 = Math.min(z1, chunk.getPos().getMaxBlockZ());
        y0 = Math.max(y0, level.getMinBuildHeight());
        y1 = Math.min(y1, level.getMaxBuildHeight() - 1);
        // unlike capture, an empty box must return here, since the clamped probe coordinates below
        // assume x0 ≤ x1.
        if (x0 > x1 || z0 > z1 || y0 > y1) {
            return;
        }
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        // grid cells covering the box, kept inside the grid; e.g. biomeX 96, quarts 8, x0 100, x1
        // 111 gives cells 1 to 3.
        int qx0 = Math.max(0, (x0 - biomeX) >> 2), qx1 = Math.min(quarts - 1, (x1 - biomeX) >> 2);
        int qz0 = Math.max(0, (z0 - biomeZ) >> 2), qz1 = Math.min(quarts - 1, (z1 - biomeZ) >> 2);
        // un biome par quart, sonde au centre du quart et a la surface du relief
        for (int qx = qx0; qx <= qx1; qx++) {
            for (int qz = qz0; qz <= qz1; qz++) {
                // probe at cell offset 2, pulled back into the box; for cell 1 above, x = 96 + 4 +
                // 2 = 102.
                int x = Math.max(x0, Math.min(x1, biomeX + qx * 4 + 2));
                int z = Math.max(z0, Math.min(z1, biomeZ + qz * 4 + 2));
                int y = Math.max(y0, Math.min(y1, chunk.getHeight(Heightmap.Types.WORLD_SURFACE, x & 15, z & 15)));
                // a biome with no registry key is stored as minecraft:plains.
                ResourceLocation id = level.getBiome(pos.set(x, y, z)).unwrapKey().map(ResourceKey::location).orElse(ResourceLocation.withDefaultNamespace("plains"));
                Integer index = biomeIndex.get(id);
                if (index == null) {
                    // palette pleine : le quart retombe sur l'index 0
                    index = biomePalette.size() < 255 ? biomePalette.size() : 0;
                    if (index == biomePalette.size()) {
                        biomePalette.add(id);
                        biomeIndex.put(id, index);
                    }
                }
                // row-major by x: cell (qx, qz) sits at qx * quarts + qz.
                biomes[qx * quarts + qz] = (byte) index.intValue();
            }
        }
    }

    private final long[] outside = new long[6];
    private final BlockState[] outsideStates = new BlockState[6];

    private int paletteId(BlockState state) {
        Integer id = paletteIndex.get(state);
        if (id == null) {
            // ids must fit the low 16 bits of info, so the palette stops at 0xFFFF entries.
            if (palette.size() >= 0xFFFF) {
                return -1;
            }
            id = palette.size();
            palette.add(Block.getId(state));
            paletteIndex.put(state, id);
        }
        return id;
    }

    /**
     * the lists are copied to arrays, but the biomes array is passed as is, so later captureBiomes
     * calls on this instance would change it.
     */
    FarRingPayload.Data result() {
        return new FarRingPayload.Data(
                palette.toIntArray(), blocks.toIntArray(), info.toIntArray(),
                lightPos.toIntArray(), lightValue.toByteArray(),
                List.copyOf(biomePalette), biomes, quarts);
    }
}
