/*
 * Injects at the head of PlanariumTile.tick, so SubLevelServer.seen receives the tile on every
 * tick before the tile's own tick logic runs.
 */
package com.fenrimex.planariumview.mixin.integration.ars_nouveau;

import com.hollingsworth.arsnouveau.common.block.tile.PlanariumTile;
import com.fenrimex.planariumview.server.SubLevelServer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

// Signale à SubLevelServer chaque tick du planarium.
@Mixin(value = PlanariumTile.class, remap = false)
public abstract class PlanariumTileSubLevelMixin {

    @Inject(method = "tick", at = @At("HEAD"))
    private void planariumview$subLevelViewers(CallbackInfo ci) {
        SubLevelServer.seen((PlanariumTile)(Object)this);
    }
}
