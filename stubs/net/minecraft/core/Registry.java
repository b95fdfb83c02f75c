// Stand-in for Minecraft's Registry, written for this project's callers: entries by id, numeric id
// and holder, and the tags bound to them.
package net.minecraft.core;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

public interface Registry<T> extends Iterable<T> {
    ResourceKey<? extends Registry<T>> key();

    ResourceLocation getKey(T value);

    T get(ResourceLocation id);

    boolean containsKey(ResourceLocation id);

    int getId(T value);

    Optional<Holder.Reference<T>> getHolder(int id);

    Optional<Holder.Reference<T>> getHolder(ResourceKey<T> key);

    Holder.Reference<T> getHolderOrThrow(ResourceKey<T> key);

    /** The entry's reference holder, or a direct holder for a value not registered here. */
    Holder<T> wrapAsHolder(T value);

    /** Replaces the members of the given tags. */
    void bindTags(Map<TagKey<T>, List<Holder<T>>> tags);

    default Optional<T> getOptional(ResourceLocation id) {
        return Optional.ofNullable(get(id));
    }

    default Optional<Holder.Reference<T>> getHolder(ResourceLocation id) {
        return getHolder(ResourceKey.create(key(), id));
    }

    /** The registry's entries by key, as read by NBT decoding. */
    default HolderGetter<T> asLookup() {
        return this::getHolder;
    }

    static <V, T extends V> T register(Registry<V> registry, ResourceLocation id, T value) {
        ((MappedRegistry<V>) registry).register(ResourceKey.create(registry.key(), id), value);
        return value;
    }
}
