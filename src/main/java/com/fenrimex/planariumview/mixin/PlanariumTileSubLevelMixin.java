/*
 * Reports every planarium tile to SubLevelServer at the head of each of its ticks, before the
 * tile's own logic runs. Remap is off because the target is an Ars Nouveau class.
 */
package com.fenrimex.planariumview.mixin;

import com.hollingsworth.arsnouveau.common.block.tile.PlanariumTile;
import com.fenrimex.planariumview.server.SubLevelServer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Signale chaque tick du planarium a {@link SubLevelServer}. */
@Mixin(value = PlanariumTile.class, remap = false)
public abstract class PlanariumTileSubLevelMixin {

    @Inject(method = "tick", at = @At("HEAD"))
    private void planariumview$subLevelViewers(CallbackInfo ci) {
        SubLevelServer.seen((PlanariumTile) (Object) this);
    }
}
