package com.fenrimex.planariumview.mixin;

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
 * Pendant {@code renderSky} : si le ciel synchronisé est actif, la matrice de
 * vue est réorientée par {@link SubLevelView#sky}, et tout le rendu du ciel est
 * encadré par la portée météo de {@link SkySync}.
 */
@Mixin(LevelRenderer.class)
public abstract class SkyWeatherScopeMixin {

    /**
     * Only the first Matrix4f argument of renderSky is replaced, at entry. When the synced sky is
     * inactive, the same matrix passes through unchanged.
     */
    @ModifyVariable(
            method = "renderSky",
            at = @At("HEAD"),
            argsOnly = true,
            ordinal = 0
    )
    private Matrix4f planariumview$skyOrientation(Matrix4f poseStack) {
        return SkySync.skyActive(Minecraft.getInstance().level)
                ? SubLevelView.sky(poseStack) : poseStack;
    }

    @Inject(method = "renderSky", at = @At("HEAD"))
    private void planariumview$skyStart(CallbackInfo ci) {
        // Opened at HEAD and closed at RETURN, so the weather scope covers the whole sky render.
        // The two calls must stay paired.
        SkySync.enterWeatherScope();
    }

    @Inject(method = "renderSky", at = @At("RETURN"))
    private void planariumview$skyEnd(CallbackInfo ci) {
        // RETURN covers every normal return of renderSky, so the scope opened at entry is closed
        // on each path.
        SkySync.exitWeatherScope();
    }
}
