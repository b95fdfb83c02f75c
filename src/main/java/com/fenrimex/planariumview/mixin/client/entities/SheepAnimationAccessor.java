/*
 * Mixin generates both methods over the one Sheep field named in their annotations, so the getter
 * and setter share that field.
 */
package com.fenrimex.planariumview.mixin.client.entities;

import net.minecraft.world.entity.animal.Sheep;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Reads and writes the sheep's private grass-eating animation counter. */
@Mixin(Sheep.class)
public interface SheepAnimationAccessor {

    @Accessor("eatAnimationTick")
    int planariumview$getEatAnimationTick();

    @Accessor("eatAnimationTick")
    void planariumview$setEatAnimationTick(int ticks);
}
