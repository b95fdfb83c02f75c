package com.fenrimex.planariumview.mixin.client.entities;

import com.google.common.collect.ImmutableList;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Sets an entity's vehicle, passengers and level fields directly, bypassing the usual methods. */
@Mixin(Entity.class)
public interface SceneryEntityAccessor {

    /**
     * A raw field write. The vehicle's passenger list is not updated, so callers keep both sides
     * consistent.
     */
    @Accessor("vehicle")
    void planariumview$setVehicle(Entity vehicle);

    @Accessor("passengers")
    void planariumview$setPassengers(ImmutableList<Entity> passengers);

    /**
     * Replaces the level reference only. No add or remove logic runs.
     */
    @Accessor("level")
    void planariumview$setLevel(Level level);
}
