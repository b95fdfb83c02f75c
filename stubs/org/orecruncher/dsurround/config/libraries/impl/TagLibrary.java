// Stand-in for Dynamic Surroundings, written for this project's callers: the mod's tag library. As
// it loads it binds its own tags (its data pack: the blocks fireflies come from, the fluids rain
// ripples, the particles the wind blows; entries the game lacks are left out), then answers from
// the registries' tags; its biome climate tag (is_hot) comes from the biome's temperature.
package org.orecruncher.dsurround.config.libraries.impl;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;

import org.orecruncher.dsurround.config.libraries.ITagLibrary;
import org.orecruncher.dsurround.tags.BlockEffectTags;
import org.orecruncher.dsurround.tags.FluidTags;
import org.orecruncher.dsurround.tags.ParticleTags;

public class TagLibrary implements ITagLibrary {
    private static final ResourceLocation IS_HOT = ResourceLocation.fromNamespaceAndPath("dsurround", "is_hot");

    public TagLibrary() {
        bind(BuiltInRegistries.BLOCK, BlockEffectTags.FIREFLIES, "grass_block", "short_grass", "tall_grass", "fern",
                "dandelion", "poppy");
        bind(BuiltInRegistries.FLUID, FluidTags.WATER_RIPPLES, "water");
        bind(BuiltInRegistries.PARTICLE_TYPE, ParticleTags.WIND_BLOWN, "rain", "smoke", "large_smoke", "poof",
                "campfire_cosy_smoke");
    }

    private static <T> void bind(Registry<T> registry, TagKey<T> tag, String... ids) {
        List<Holder<T>> members = Arrays.stream(ids).map(ResourceLocation::withDefaultNamespace)
                .filter(registry::containsKey).map(id -> registry.wrapAsHolder(registry.get(id))).toList();
        registry.bindTags(Map.of(tag, members));
    }

    @Override
    public boolean is(TagKey<Block> tag, BlockState state) {
        return state.is(tag);
    }

    @Override
    public boolean is(TagKey<Biome> tag, Biome biome) {
        if (tag.location().equals(IS_HOT)) return biome.getBaseTemperature() > 1.0F;
        var level = Minecraft.getInstance().level;
        return level != null && level.registryAccess().registryOrThrow(Registries.BIOME).wrapAsHolder(biome).is(tag);
    }

    @Override
    public boolean is(TagKey<Fluid> tag, FluidState state) {
        return state.is(tag);
    }

    @Override
    public boolean is(TagKey<ParticleType<?>> tag, ParticleType<?> type) {
        return BuiltInRegistries.PARTICLE_TYPE.wrapAsHolder(type).is(tag);
    }
}
