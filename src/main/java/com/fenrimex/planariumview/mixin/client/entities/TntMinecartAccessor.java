/*
 * Gives write-only access, since Mixin generates a setter over the minecart's private fuse field
 * with no matching getter.
 */
package com.fenrimex.planariumview.mixin.client.entities;

import net.minecraft.world.entity.vehicle.MinecartTNT;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Sets the TNT minecart's private fuse directly. */
@Mixin(MinecartTNT.class)
public interface TntMinecartAccessor {

    @Accessor("fuse")
    void planariumview$setFuse(int fuse);
}
