/*
 * Brackets LightTexture.updateLightTexture for SkySync. At its head, SkySync learns whether this
 * call recomputes the lightmap and the weather scope opens. Before the final return,
 * afterLightmapUpdate receives the texture and partial tick. At every return, the scope closes.
 */
package com.fenrimex.planariumview.mixin.client;

import com.fenrimex.planariumview.client.sky.SkySync;

import net.minecraft.client.renderer.LightTexture;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(LightTexture.class)
public abstract class LightTextureMixin {
    // Tells SkySync whether this call recomputes the lightmap, then runs it inside the weather scope.
    @Inject(method = "updateLightTexture", at = @At("HEAD"))
    private void planariumview$head(float partialTick, CallbackInfo ci) {
        // The dirty flag is read at HEAD, before vanilla's body clears it on a recompute, so
        // SkySync gets the value this call acts on.
        SkySync.lightmapWillRecompute(((LightTextureAccessor) this).planariumview$getUpdateLightTexture());
        SkySync.enterWeatherScope();
    }

    @Inject(method = "updateLightTexture", at = @At("TAIL"))
    private void planariumview$tail(float partialTick, CallbackInfo ci) {
        // TAIL fires only before the method's last return, so an early return skips this hand-off.
        SkySync.afterLightmapUpdate((LightTexture) (Object) this, partialTick, "lightmap");
    }

    @Inject(method = "updateLightTexture", at = @At("RETURN"))
    private void planariumview$exitWeather(float partialTick, CallbackInfo ci) {
        // RETURN covers every return point, so early exits also close the scope opened at HEAD.
        SkySync.exitWeatherScope();
    }
}
