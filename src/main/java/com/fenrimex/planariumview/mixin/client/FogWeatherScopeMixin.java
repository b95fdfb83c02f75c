/*
 * Brackets FogRenderer's fog colour setup with SkySync's weather scope, so weather reads made
 * during setup see the synced sky. It also swaps the player's water vision for the outside fluid's
 * whenever the main camera's visual fog is water.
 */
package com.fenrimex.planariumview.mixin.client;

import com.fenrimex.planariumview.client.scenery.OutsideFluidView;
import com.fenrimex.planariumview.client.sky.SkySync;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.FogRenderer;
import net.minecraft.world.level.material.FogType;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Runs the fog colour setup inside the sky's weather scope.
 */
@Mixin(FogRenderer.class)
public abstract class FogWeatherScopeMixin {
    // When the camera visually sits in water, the outside fluid's water vision replaces the player's.
    @Redirect(method = "setupColor", at = @At(value = "INVOKE", target = "Lnet/minecraft/client/player/LocalPlayer;getWaterVision()F"))
    private static float planariumview$waterVision(LocalPlayer player) {
        // The choice follows the camera's visual fog, not the player's own fluid. For any fog
        // other than WATER, the player's own water vision is returned.
        return OutsideFluidView.visualFog(Minecraft.getInstance().gameRenderer.getMainCamera())
                == FogType.WATER ? OutsideFluidView.waterVision() : player.getWaterVision();
    }

    /**
     * Opens the weather scope before any vanilla code in setupColor runs. The hook at RETURN
     * closes it.
     */
    @Inject(method = "setupColor", at = @At("HEAD"), require = 0)
    private static void planariumview$start(CallbackInfo ci) {
        SkySync.enterWeatherScope();
    }

    /**
     * RETURN fires before every return in setupColor, so each exit path closes the scope that was
     * opened at HEAD.
     */
    @Inject(method = "setupColor", at = @At("RETURN"), require = 0)
    private static void planariumview$end(CallbackInfo ci) {
        SkySync.exitWeatherScope();
    }
}
