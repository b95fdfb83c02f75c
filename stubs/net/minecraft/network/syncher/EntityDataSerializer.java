// Stand-in for Minecraft's EntityDataSerializer, written for this project's callers: how one kind of
// an entity's synced values crosses the network.
package net.minecraft.network.syncher;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

public interface EntityDataSerializer<T> {
    StreamCodec<? super RegistryFriendlyByteBuf, T> codec();
}
