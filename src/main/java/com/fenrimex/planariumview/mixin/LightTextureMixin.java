package com.fenrimex.planariumview.mixin;

import com.fenrimex.planariumview.client.sky.SkySync;

import net.minecraft.client.renderer.LightTexture;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Autour de la mise a jour du lightmap : signale a {@link SkySync} si elle va
 * recompiler et ouvre la portee meteo en tete, transmet le lightmap a la fin,
 * puis referme la portee meteo au retour.
 */
@Mixin(LightTexture.class)
public abstract class LightTextureMixin {

    @Inject(method = "updateLightTexture", at = @At("HEAD"))
    private void planariumview$head(float partialTick, CallbackInfo ci) {
        // The flag is read at HEAD, before the vanilla update clears it while recomputing. Read
        // later, it would report no recompute.
        SkySync.lightmapWillRecompute(((LightTextureAccessor) (Object) this).planariumview$getUpdateLightTexture());
        // Weather reads during the update then return the synced values instead of zero. This must
        // be balanced by the exit at RETURN.
        SkySync.enterWeatherScope();
    }

    @Inject(method = "updateLightTexture", at = @At("TAIL"))
    private void planariumview$tail(float partialTick, CallbackInfo ci) {
        SkySync.afterLightmapUpdate((LightTexture) (Object) this, partialTick, "lightmap");
    }

    /**
     * RETURN fires at every return point, while TAIL fires only at the last one. This closes the
     * scope on every path.
     */
    @Inject(method = "updateLightTexture", at = @At("RETURN"))
    private void planariumview$exitWeather(float partialTick, CallbackInfo ci) {
        SkySync.exitWeatherScope();
    }
}
