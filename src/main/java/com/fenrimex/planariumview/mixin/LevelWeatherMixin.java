/*
 * Replaces the client's rain and thunder strength for levels of the Ars Nouveau dimension type by
 * cancelling the vanilla getters at their head with a value of its own. The value returned depends
 * on SkySync's weather-scope state, which LightTextureMixin opens and closes around each lightmap
 * update.
 */
package com.fenrimex.planariumview.mixin;

import com.hollingsworth.arsnouveau.ArsNouveau;
import com.fenrimex.planariumview.client.sky.SkySync;
import com.fenrimex.planariumview.config.Config;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Dans la dimension du bocal, la pluie et l'orage viennent de {@link SkySync}
 * tant que la portee meteo est ouverte, et valent zero ailleurs.
 */
@Mixin(Level.class)
public abstract class LevelWeatherMixin {

    /**
     * Server levels fail the ClientLevel test, and the config flag is checked before the dimension
     * type, so a disabled mod leaves the weather fully vanilla.
     */
    private boolean planariumview$isJar() {
        return (Object) this instanceof ClientLevel level
                && (Config.enabled() && level.dimensionTypeRegistration().is(ArsNouveau.DIMENSION_TYPE_KEY));
    }

    @Inject(method = "getRainLevel", at = @At("HEAD"), cancellable = true)
    private void planariumview$rain(float partialTick, CallbackInfoReturnable<Float> cir) {
        if (planariumview$isJar()) {
            ClientLevel level = (ClientLevel) (Object) this;
            // Setting a return value at HEAD cancels the vanilla computation, so partialTick goes
            // unused.
            cir.setReturnValue(SkySync.inWeatherScope(level) ? SkySync.rainLevel(level) : 0.0F);
        }
    }

    @Inject(method = "getThunderLevel", at = @At("HEAD"), cancellable = true)
    private void planariumview$thunder(float partialTick, CallbackInfoReturnable<Float> cir) {
        if (planariumview$isJar()) {
            ClientLevel level = (ClientLevel) (Object) this;
            cir.setReturnValue(SkySync.inWeatherScope(level) ? SkySync.thunderLevel(level) : 0.0F);
        }
    }
}
