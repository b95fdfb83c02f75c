/*
 * Lowers the client level data's horizon height to the given level's minimum build height while
 * SkySync reports the sky active for the current client level.
 */
package com.fenrimex.planariumview.mixin.client;

import com.fenrimex.planariumview.client.sky.SkySync;

import net.minecraft.client.Minecraft;
import net.minecraft.world.level.LevelHeightAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * While the synced sky is active, the horizon is dropped to the level's minimum build height.
 */
@Mixin(targets = "net.minecraft.client.multiplayer.ClientLevel$ClientLevelData")
public abstract class HorizonMixin {
    @Inject(method = "getHorizonHeight", at = @At("HEAD"), cancellable = true, require = 0)
    private void planariumview$jarHorizon(LevelHeightAccessor level, CallbackInfoReturnable<Double> cir) {
        // Activity is checked on Minecraft's current level, not on the accessor that was passed
        // in. When the sky is inactive nothing is cancelled and vanilla runs.
        if (SkySync.skyActive(Minecraft.getInstance().level))
            cir.setReturnValue((double) level.getMinBuildHeight());
    }
}
