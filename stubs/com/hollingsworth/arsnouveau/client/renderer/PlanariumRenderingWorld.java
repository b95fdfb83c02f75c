// Stand-in for Ars Nouveau's PlanariumRenderingWorld, written for this project's callers: the world
// a miniature is drawn from. Its blocks are the structure's, by position; it has full sky light (the
// sky seen where no block stands above) and each block's own light; biomes and the rest come from
// the level it stands in. Blocks saved with block entity data get their block entity, of the type
// the data names, with that data, in this world.
package com.hollingsworth.arsnouveau.client.renderer;

import com.hollingsworth.arsnouveau.client.renderer.world.CulledStatePos;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.ColorResolver;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.lighting.LevelLightEngine;
import net.minecraft.world.level.material.FluidState;

public class PlanariumRenderingWorld extends Level implements BlockAndTintGetter {
    public final Map<BlockPos, BlockState> positions = new HashMap<>();
    public final Map<BlockPos, BlockEntity> blockEntityMap = new HashMap<>();
    private final Level level;
    private final BiomeManager biomeManager;

    public PlanariumRenderingWorld(Level level, List<CulledStatePos> states) {
        super(level.dimension(), level.registryAccess(), level.dimensionTypeRegistration(), true);
        this.level = level;
        this.biomeManager = new BiomeManager(this::getNoiseBiome, 0L);
        for (CulledStatePos state : states) {
            positions.put(state.pos, state.state);
            BlockEntity blockEntity = state.nbt == null ? null
                    : BlockEntity.loadStatic(state.pos, state.state, state.nbt, level.registryAccess());
            if (blockEntity == null) continue;
            blockEntity.setLevel(this);
            blockEntityMap.put(state.pos, blockEntity);
        }
    }

    @Override
    public ChunkSource getChunkSource() {
        return level.getChunkSource();
    }

    @Override
    public LevelLightEngine getLightEngine() {
        return level.getLightEngine();
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        return positions.getOrDefault(pos, Blocks.AIR.defaultBlockState());
    }

    @Override
    public FluidState getFluidState(BlockPos pos) {
        return getBlockState(pos).getFluidState();
    }

    @Override
    public BlockEntity getBlockEntity(BlockPos pos) {
        return blockEntityMap.get(pos);
    }

    @Override
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        if (state.isAir()) positions.remove(pos);
        else positions.put(pos.immutable(), state);
        return true;
    }

    /** Full sky; block light is the block's own. */
    @Override
    public int getBrightness(LightLayer layer, BlockPos pos) {
        return layer == LightLayer.SKY ? 15 : getBlockState(pos).getLightEmission(this, pos);
    }

    /** The sky is seen from a position with no block of the structure above it in its column. */
    @Override
    public boolean canSeeSky(BlockPos pos) {
        return pos.getY() >= getHeight(Heightmap.Types.WORLD_SURFACE, pos.getX(), pos.getZ());
    }

    @Override
    public float getShade(Direction direction, boolean shade) {
        if (!shade) return 1.0F;
        return switch (direction) {
            case DOWN -> 0.5F;
            case UP -> 1.0F;
            case NORTH, SOUTH -> 0.8F;
            default -> 0.6F;
        };
    }

    @Override
    public int getBlockTint(BlockPos pos, ColorResolver resolver) {
        return resolver.getColor(getBiome(pos).value(), pos.getX(), pos.getZ());
    }

    public BiomeManager getBiomeManager() {
        return biomeManager;
    }

    @Override
    public Holder<Biome> getNoiseBiome(int qx, int qy, int qz) {
        return level.getNoiseBiome(qx, qy, qz);
    }

    /** The top of the structure's column, one above its highest block. */
    @Override
    public int getHeight(Heightmap.Types type, int x, int z) {
        int top = 0;
        for (BlockPos pos : positions.keySet()) {
            if (pos.getX() == x && pos.getZ() == z) top = Math.max(top, pos.getY() + 1);
        }
        return top;
    }

    public boolean isRaining() {
        return false;
    }

    public boolean isThundering() {
        return false;
    }
}
