/*
 * Exposes SynchedEntityData's itemsById array so callers can read an entity's synced data items
 * directly.
 */
package com.fenrimex.planariumview.mixin.common.entities;

import net.minecraft.network.syncher.SynchedEntityData;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(SynchedEntityData.class)
public interface SynchedEntityDataAccessor {
    @Accessor("itemsById")
    SynchedEntityData.DataItem<?>[] planariumview$getItems();
}
