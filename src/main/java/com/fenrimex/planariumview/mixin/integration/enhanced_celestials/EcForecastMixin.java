/*
 * Lets client levels answer the Enhanced Celestials lunar forecast lookup with the forecast from
 * LunarClient. Server levels and a null level go to the original method.
 */
package com.fenrimex.planariumview.mixin.integration.enhanced_celestials;

import com.fenrimex.planariumview.client.sky.LunarClient;

import java.util.Optional;

import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(targets = "dev.corgitaco.enhancedcelestials2core.EnhancedCelestials", remap = false)
public abstract class EcForecastMixin {

    /** Client levels use the bottle's own lunar forecast when there is one. */
    @Inject(method = "lunarForecastWorldData", at = @At("HEAD"), cancellable = true, require = 0)
    private static void planariumview$jarForecast(Level level,
            CallbackInfoReturnable<Optional<Object>> ci) {
        if (level == null || !level.isClientSide()) {
            return;
        }
        Optional<Object> event = LunarClient.forecastFor(level);
        // An empty Optional from LunarClient falls through to the original lookup instead of being
        // returned, so a level without its own forecast behaves as before.
        if (event.isPresent()) {
            ci.setReturnValue(event);
        }
    }
}
