// Stand-in for Minecraft's LevelChunkSection, written for this project's callers: the 16^3 block
// states and 4^3 biomes of one section of a chunk.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.biome.Climate;

import net.minecraft.world.level.biome.BiomeResolver;

import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public class LevelChunkSection {
    private final PalettedContainer<BlockState> states;
    private final PalettedContainer<Holder<Biome>> biomes;
    private int nonAirCount;

    /** All air, all of the given biome. */
    public LevelChunkSection(Holder<Biome> biome) {
        this.states = new PalettedContainer<>(16, Blocks.AIR.defaultBlockState());
        this.biomes = new PalettedContainer<>(4, biome);
    }

    public BlockState getBlockState(int x, int y, int z) {
        return states.get(x, y, z);
    }

    /** Section-local coordinates; returns the state it replaced. */
    public BlockState setBlockState(int x, int y, int z, BlockState state) {
        BlockState old = states.getAndSet(x, y, z, state);
        nonAirCount += (state.isAir() ? 0 : 1) - (old.isAir() ? 0 : 1);
        return old;
    }

    public boolean hasOnlyAir() {
        return nonAirCount == 0;
    }

    public Holder<Biome> getNoiseBiome(int x, int y, int z) {
        return biomes.get(x, y, z);
    }

    /** Each 4^3 biome cell from the resolver, at the section's first quart cell plus its own. */
    public void fillBiomesFromNoise(BiomeResolver resolver, Climate.Sampler sampler, int qx, int qy, int qz) {
        for (int x = 0; x < 4; x++) {
            for (int y = 0; y < 4; y++) {
                for (int z = 0; z < 4; z++) {
                    biomes.getAndSet(x, y, z, resolver.getNoiseBiome(qx + x, qy + y, qz + z, sampler));
                }
            }
        }
    }

    public PalettedContainerRO<Holder<Biome>> getBiomes() {
        return biomes;
    }
}
