/*
 * Mixin generates these paired getters and setters over two private IronGolem fields, so outside
 * code can read the golem's animation timers and overwrite them.
 */
package com.fenrimex.planariumview.mixin.client.entities;

import net.minecraft.world.entity.animal.IronGolem;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Reads and writes the iron golem's private attack and flower-offering animation counters. */
@Mixin(IronGolem.class)
public interface IronGolemAnimationAccessor {

    @Accessor("attackAnimationTick")
    int planariumview$getAttackAnimationTick();

    /**
     * Stores the value as given, with no range check.
     */
    @Accessor("attackAnimationTick")
    void planariumview$setAttackAnimationTick(int ticks);

    @Accessor("offerFlowerTick")
    int planariumview$getOfferFlowerTick();

    @Accessor("offerFlowerTick")
    void planariumview$setOfferFlowerTick(int ticks);
}
