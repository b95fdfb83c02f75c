// Stand-in for Minecraft's HolderGetter, written for this project's callers: the entries of a
// registry by key, for decoding.
package net.minecraft.core;

import java.util.Optional;

import net.minecraft.resources.ResourceKey;

@FunctionalInterface
public interface HolderGetter<T> {
    Optional<Holder.Reference<T>> get(ResourceKey<T> key);
}
