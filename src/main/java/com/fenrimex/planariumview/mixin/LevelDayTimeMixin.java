package com.fenrimex.planariumview.mixin;

import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Answers a client level's day time from SkySync while its jar sky is
 *  active. */
@Mixin(Level.class)
public abstract class LevelDayTimeMixin {

    @Inject(method = "getDayTime", at = @At("HEAD"), cancellable = true)
    private void planariumview$dayTime(CallbackInfoReturnable<Long> cir) {
        // Only client levels are answered here. Other levels keep vanilla day time.
        if ((Object) this instanceof net.minecraft.client.multiplayer.ClientLevel level && com.fenrimex.planariumview.client.sky.SkySync.skyActive(level)) {
            cir.setReturnValue(com.fenrimex.planariumview.client.sky.SkySync.dayTime(level));
        }
    }

    // Same override for the short dayTime() accessor; require = 0 as it may be absent.
    @Inject(method = "dayTime", at = @At("HEAD"), cancellable = true, require = 0)
    private void planariumview$dayTimeShort(CallbackInfoReturnable<Long> cir) {
        // Same SkySync value as getDayTime, so both accessors agree while the jar sky is active.
        if ((Object) this instanceof net.minecraft.client.multiplayer.ClientLevel level
                && com.fenrimex.planariumview.client.sky.SkySync.skyActive(level)) {
            cir.setReturnValue(com.fenrimex.planariumview.client.sky.SkySync.dayTime(level));
        }
    }
}
