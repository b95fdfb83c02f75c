/*
 * Exposes the spin angle of a trial spawner's displayed entity for reading and writing. Its
 * previous-frame angle can only be written.
 */
package com.fenrimex.planariumview.mixin.client;

import net.minecraft.world.level.block.entity.trialspawner.TrialSpawnerData;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(TrialSpawnerData.class)
public interface TrialSpawnerDataAccessor {
    @Accessor("spin") double planariumview$getSpin();
    @Accessor("spin") void planariumview$setSpin(double v);
    /**
     * oSpin is the angle that rendering blends from, so setting spin without it leaves an
     * interpolation from the old value.
     */
    @Accessor("oSpin") void planariumview$setOSpin(double v);
}
