/*
 * Gives client levels whose synced sky is active SkySync's day time instead of their own. Server
 * levels and inactive skies fall through to vanilla. Both getters are hooked at HEAD with the same
 * test, so both agree for any level.
 */
package com.fenrimex.planariumview.mixin.client;

import com.fenrimex.planariumview.client.sky.SkySync;
import com.fenrimex.planariumview.core.diagnostics.Alternative;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Level.class)
public abstract class LevelDayTimeMixin {
    /**
     * While the synced sky is active, a client level reports the synced day time.
     */
    @Inject(method = "getDayTime", at = @At("HEAD"), cancellable = true)
    @Alternative("level_day_time")
    private void planariumview$dayTime(CallbackInfoReturnable<Long> cir) {
        // The pattern match filters out server levels before SkySync is asked, so SkySync only
        // ever receives ClientLevel instances.
        if ((Object) this instanceof ClientLevel level && SkySync.skyActive(level))
            cir.setReturnValue(SkySync.dayTime(level));
    }

    // Same for the short-named getter; optional.
    @Inject(method = "dayTime", at = @At("HEAD"), cancellable = true, require = 0)
    @Alternative("level_day_time")
    private void planariumview$dayTimeShort(CallbackInfoReturnable<Long> cir) {
        // Uses the same test as getDayTime. Unlike that hook, this one is skipped silently when
        // the short getter does not exist.
        if ((Object) this instanceof ClientLevel level && SkySync.skyActive(level))
            cir.setReturnValue(SkySync.dayTime(level));
    }
}
