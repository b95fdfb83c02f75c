// Stand-in for Minecraft's BiomeManager, written for this project's callers: the biome at a block,
// read from a source of biomes per 4-block cell.
package net.minecraft.world.level.biome;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.QuartPos;

public class BiomeManager {
    private final NoiseBiomeSource source;
    private final long seed;

    public BiomeManager(NoiseBiomeSource source, long seed) {
        this.source = source;
        this.seed = seed;
    }

    public Holder<Biome> getBiome(BlockPos pos) {
        return source.getNoiseBiome(QuartPos.fromBlock(pos.getX()), QuartPos.fromBlock(pos.getY()),
                QuartPos.fromBlock(pos.getZ()));
    }

    @FunctionalInterface
    public interface NoiseBiomeSource {
        Holder<Biome> getNoiseBiome(int qx, int qy, int qz);
    }
}
