/*
 * Hooks FogRenderer so that fog follows what the main camera sees outside, not only where it
 * stands. setupFog ends by handing terrain fog to OutsideFluidView. setupColor is bracketed by
 * entering and leaving SkySync's weather scope, so the fixedTime override that checks this scope
 * applies during color setup. Its water-vision read is swapped for OutsideFluidView's value when
 * the visible fluid is water. At setupColor's return, black-water jars overwrite the computed fog
 * color.
 */
package com.fenrimex.planariumview.mixin;

import com.fenrimex.planariumview.client.scenery.OutsideFluidView;
import com.fenrimex.planariumview.client.sky.SkySync;
import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.client.renderer.FogRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Fog hooks: terrain fog is adjusted for the outside fluid
 *  ({@link OutsideFluidView}), the water vision comes from OutsideFluidView while
 *  the main camera sees water, {@code setupColor} runs inside SkySync's weather
 *  scope, and black-water jars get near-black fog and clear colors. */
@Mixin(FogRenderer.class)
public abstract class FogWeatherScopeMixin {

    /**
     * The shadowed static fog color components are written by the black-water hook, so the stored
     * fog color, not just the clear color, becomes near-black.
     */
    @Shadow
    private static float fogRed;
    @Shadow
    private static float fogGreen;
    @Shadow
    private static float fogBlue;

    @Inject(method = "setupFog", at = @At("TAIL"))
    private static void planariumview$fluidDistance(net.minecraft.client.Camera camera, FogRenderer.FogMode fogMode,
                                                    float renderDistance, boolean thickenFog, float partialTick,
                                                    CallbackInfo ci) {
        // Only terrain fog is adjusted, and sky fog is left as computed.
        if (fogMode == FogRenderer.FogMode.FOG_TERRAIN) OutsideFluidView.applyFog(camera);
    }

    @Redirect(method = "setupColor", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/client/player/LocalPlayer;getWaterVision()F"))
    private static float planariumview$waterVision(net.minecraft.client.player.LocalPlayer player) {
        // The check uses the main camera rather than the player, so a dry player who sees water
        // outside gets OutsideFluidView's vision value; otherwise the player's own value is kept.
        return OutsideFluidView.visualFog(net.minecraft.client.Minecraft.getInstance().gameRenderer.getMainCamera())
                == net.minecraft.world.level.material.FogType.WATER
                ? OutsideFluidView.waterVision()
                : player.getWaterVision();
    }

    @Inject(method = "setupColor", at = @At("HEAD"), require = 0)
    private static void planariumview$start(CallbackInfo ci) {
        SkySync.enterWeatherScope();
    }

    @Inject(method = "setupColor", at = @At("RETURN"), require = 0)
    private static void planariumview$blackWater(net.minecraft.client.Camera camera, float partialTick,
            net.minecraft.client.multiplayer.ClientLevel level, int renderDistance, float darkenWorldAmount,
            CallbackInfo ci) {
        // No level, a visual fog other than water, or a jar without black water each leave the
        // vanilla colors.
        if (level == null
                || OutsideFluidView.visualFog(camera)
                        != net.minecraft.world.level.material.FogType.WATER
                || !SkySync.blackWater(level)) return;

        fogRed = 0.015F;
        fogGreen = 0.015F;
        fogBlue = 0.02F;
        // The clear color reuses the same near-black values with alpha 0, so the cleared
        // background matches the fog.
        RenderSystem.clearColor(fogRed, fogGreen, fogBlue, 0.0F);
    }

    @Inject(method = "setupColor", at = @At("RETURN"), require = 0)
    private static void planariumview$end(CallbackInfo ci) {
        // This hook runs only at a normal return, so the scope entered at the head stays entered
        // if setupColor throws.
        SkySync.exitWeatherScope();
    }
}
