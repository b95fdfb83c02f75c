// Stand-in for Dynamic Surroundings, written for this project's callers: the mod's tag lookups, for
// blocks, biomes, fluids and particle types.
package org.orecruncher.dsurround.config.libraries;

import net.minecraft.core.particles.ParticleType;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;

public interface ITagLibrary {
    boolean is(TagKey<Block> tag, BlockState state);

    boolean is(TagKey<Biome> tag, Biome biome);

    boolean is(TagKey<Fluid> tag, FluidState state);

    boolean is(TagKey<ParticleType<?>> tag, ParticleType<?> type);
}
