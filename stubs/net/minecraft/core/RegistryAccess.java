// Stand-in for Minecraft's RegistryAccess, written for this project's callers: the registries of a
// server or world. The game's built-in registries are always among them.
package net.minecraft.core;

import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;

public interface RegistryAccess {
    <E> Registry<E> registryOrThrow(ResourceKey<? extends Registry<? extends E>> key);

    /** The registry, or empty when this access has none of that key. */
    default <E> java.util.Optional<Registry<E>> registry(ResourceKey<? extends Registry<? extends E>> key) {
        try {
            return java.util.Optional.of(registryOrThrow(key));
        } catch (IllegalStateException missing) {
            return java.util.Optional.empty();
        }
    }

    /** Data registries (biomes, dimension types, songs...) beside the built-in ones. */
    class ImmutableRegistryAccess implements RegistryAccess {
        private final List<? extends Registry<?>> registries;

        public ImmutableRegistryAccess(List<? extends Registry<?>> registries) {
            this.registries = registries;
        }

        @Override
        @SuppressWarnings("unchecked")
        public <E> Registry<E> registryOrThrow(ResourceKey<? extends Registry<? extends E>> key) {
            for (Registry<?> registry : registries) {
                if (registry.key().equals(key)) {
                    return (Registry<E>) registry;
                }
            }
            for (Registry<?> registry : BuiltInRegistries.REGISTRY) {
                if (registry.key().equals(key)) {
                    return (Registry<E>) registry;
                }
            }
            throw new IllegalStateException("Missing registry: " + key);
        }
    }
}
