/*
 * Exposes Boat's non-public getBubbleTime through an invoker, so callers cast a Boat to
 * BoatAccessor to read it.
 */
package com.fenrimex.planariumview.mixin.common.entities;

import net.minecraft.world.entity.vehicle.Boat;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(Boat.class)
public interface BoatAccessor {
    /**
     * Raw synced bubble counter of the boat.
     */
    @Invoker("getBubbleTime")
    public int planariumview$getBubbleTime();
}
