/*
 * Overrides rain and thunder levels for client levels whose dimension type is
 * ArsNouveau.DIMENSION_TYPE_KEY, while Config.enabled() is true. Inside SkySync's weather scope
 * the synced values are returned. Outside it both read 0. Levels that fail the check keep
 * vanilla's values.
 */
package com.fenrimex.planariumview.mixin.client;

import com.hollingsworth.arsnouveau.ArsNouveau;
import com.fenrimex.planariumview.client.sky.SkySync;
import com.fenrimex.planariumview.core.config.Config;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * In the jar dimension, rain and thunder follow the synced sky inside the weather scope
 * and are zero outside it.
 */
@Mixin(Level.class)
public abstract class LevelWeatherMixin {
    private boolean planariumview$isJar() {
        // The instanceof test comes first, so a server level returns false without touching the
        // config or the dimension registry.
        return (Object) this instanceof ClientLevel level
                && (Config.enabled() && level.dimensionTypeRegistration()
                .is(ArsNouveau.DIMENSION_TYPE_KEY));
    }

    @Inject(method = "getRainLevel", at = @At("HEAD"), cancellable = true)
    private void planariumview$rain(float partialTick, CallbackInfoReturnable<Float> cir) {
        if (planariumview$isJar()) {
            ClientLevel level = (ClientLevel) (Object) this;
            // The fog colour, lightmap and sky hooks in these mixins enter the weather scope.
            // Whenever inWeatherScope is false, rain reads 0.
            cir.setReturnValue(SkySync.inWeatherScope(level)
                    ? SkySync.rainLevel(level) : 0f);
        }
    }

    @Inject(method = "getThunderLevel", at = @At("HEAD"), cancellable = true)
    private void planariumview$thunder(float partialTick, CallbackInfoReturnable<Float> cir) {
        if (planariumview$isJar()) {
            ClientLevel level = (ClientLevel) (Object) this;
            // Thunder follows the same rule as rain, with SkySync.thunderLevel supplying the
            // in-scope value.
            cir.setReturnValue(SkySync.inWeatherScope(level)
                    ? SkySync.thunderLevel(level) : 0f);
        }
    }
}
