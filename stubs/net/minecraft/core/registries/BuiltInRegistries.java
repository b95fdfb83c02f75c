// Stand-in for Minecraft's BuiltInRegistries, written for this project's callers: the registries
// the game fills in code (blocks, sounds, entity and block entity types, fluids).
package net.minecraft.core.registries;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.material.Fluid;

public final class BuiltInRegistries {
    /** Every built-in registry, in order of creation. */
    public static final List<Registry<?>> REGISTRY = new ArrayList<>();

    /**
     * Each registry is a plain MappedRegistry, while the game makes BLOCK, ENTITY_TYPE, FLUID and
     * ITEM defaulted registries, which answer unknown lookups with a default entry.
     */
    public static final Registry<Block> BLOCK = create(Registries.BLOCK);
    public static final Registry<BlockEntityType<?>> BLOCK_ENTITY_TYPE = create(Registries.BLOCK_ENTITY_TYPE);
    public static final Registry<EntityType<?>> ENTITY_TYPE = create(Registries.ENTITY_TYPE);
    public static final Registry<Fluid> FLUID = create(Registries.FLUID);
    public static final Registry<Item> ITEM = create(Registries.ITEM);
    public static final Registry<SoundEvent> SOUND_EVENT = create(Registries.SOUND_EVENT);
    public static final Registry<ParticleType<?>> PARTICLE_TYPE = create(Registries.PARTICLE_TYPE);

    private BuiltInRegistries() {
    }

    private static <T> Registry<T> create(ResourceKey<? extends Registry<T>> key) {
        Registry<T> registry = new MappedRegistry<>(key);
        REGISTRY.add(registry);
        return registry;
    }
}
