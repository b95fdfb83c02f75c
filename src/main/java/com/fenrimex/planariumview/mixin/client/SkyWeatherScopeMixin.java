package com.fenrimex.planariumview.mixin.client;

import com.fenrimex.planariumview.client.scenery.SubLevelView;
import com.fenrimex.planariumview.client.sky.SkySync;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;

import org.joml.Matrix4f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Orients the sky by the sub-level view while the synced sky is active, and renders the
 * sky inside the weather scope.
 */
@Mixin(LevelRenderer.class)
public abstract class SkyWeatherScopeMixin {
    /**
     * ordinal = 0 selects the first Matrix4f parameter, so only that matrix is reoriented.
     */
    @ModifyVariable(method = "renderSky", at = @At("HEAD"), argsOnly = true, ordinal = 0)
    private Matrix4f planariumview$skyOrientation(Matrix4f view) {
        // An inactive sky passes the matrix through untouched.
        return SkySync.skyActive(Minecraft.getInstance().level)
                ? SubLevelView.sky(view) : view;
    }

    /**
     * This runs at HEAD alongside the matrix change, so the whole sky render is inside the weather
     * scope.
     */
    @Inject(method = "renderSky", at = @At("HEAD"))
    private void planariumview$skyStart(CallbackInfo ci) {
        SkySync.enterWeatherScope();
    }

    /**
     * RETURN covers vanilla's early returns, so this exit stays paired with the enter at HEAD.
     */
    @Inject(method = "renderSky", at = @At("RETURN"))
    private void planariumview$skyEnd(CallbackInfo ci) {
        SkySync.exitWeatherScope();
    }
}
