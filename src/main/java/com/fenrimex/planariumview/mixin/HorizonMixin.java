package com.fenrimex.planariumview.mixin;

import net.minecraft.world.level.LevelHeightAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Puts the horizon at the level's minimum build height while the jar sky is
 *  active. */
@Mixin(targets = "net.minecraft.client.multiplayer.ClientLevel$ClientLevelData")
public abstract class HorizonMixin {

    // require = 0: a missing target must not fail the mixin set.
    @Inject(method = "getHorizonHeight", at = @At("HEAD"), cancellable = true, require = 0)
    private void planariumview$jarHorizon(LevelHeightAccessor level, CallbackInfoReturnable<Double> cir) {
        // Only while the current client level shows the jar sky.
        if (com.fenrimex.planariumview.client.sky.SkySync.skyActive(
                net.minecraft.client.Minecraft.getInstance().level)) {
            // The gate reads Minecraft's current level. The passed accessor only supplies the
            // minimum build height.
            cir.setReturnValue((double) level.getMinBuildHeight());
        }
    }
}
