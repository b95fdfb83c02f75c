// Stand-in for Minecraft's EntityDataAccessor, written for this project's callers: the key of one
// of an entity's synced values, by its id, with the serializer of its kind.
package net.minecraft.network.syncher;

public record EntityDataAccessor<T>(int id, EntityDataSerializer<T> serializer) {
}
