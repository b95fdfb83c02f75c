/*
 * At the head of the targeted fog range calculator's render, returns the incoming data object
 * unchanged in the cases below. This cancels DSurround's own range calculation.
 */
package com.fenrimex.planariumview.mixin.integration.dynamic_surroundings;

import com.fenrimex.planariumview.client.scenery.OutsideFluidView;
import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.world.level.material.FogType;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** DSurround leaves the fog range alone for negative fogs and outside fluids. */
@Pseudo
@Mixin(targets = "org.orecruncher.dsurround.processing.fog.HolisticFogRangeCalculator", remap = false)
public abstract class DsFogCalculatorMixin {

    @Inject(method = "render", at = @At("HEAD"), cancellable = true, require = 0)
    private void planariumview$keepLiquidFog(@Coerce Object data, float renderDistance,
            float partialTick, CallbackInfoReturnable<Object> ci) {
        // Reads the fog range RenderSystem currently holds. A negative start or end, or any jar
        // fluid other than FogType.NONE, triggers the pass-through; @Coerce lets the data
        // parameter be typed as Object.
        if (RenderSystem.getShaderFogStart() < 0.0F
                || RenderSystem.getShaderFogEnd() < 0.0F
                || OutsideFluidView.jarFluid() != FogType.NONE) {
            ci.setReturnValue(data);
        }
    }
}
