/*
 * Each Accessor pair is bound to a Ravager field by the name in its annotation, so both methods of
 * a pair reach the same field.
 */
package com.fenrimex.planariumview.mixin.client.entities;

import net.minecraft.world.entity.monster.Ravager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Reads and writes the ravager's private attack and stun counters. */
@Mixin(Ravager.class)
public interface RavagerAnimationAccessor {

    @Accessor("attackTick")
    int planariumview$getAttackTick();

    @Accessor("attackTick")
    void planariumview$setAttackTick(int ticks);

    /**
     * This second pair is for the stun counter.
     */
    @Accessor("stunnedTick")
    int planariumview$getStunnedTick();

    @Accessor("stunnedTick")
    void planariumview$setStunnedTick(int ticks);
}
