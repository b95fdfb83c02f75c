package com.fenrimex.planariumview.mixin.integration.dynamic_surroundings;

import com.fenrimex.planariumview.integration.dynamic_surroundings.DsFirefliesCompat;
import com.mojang.blaze3d.vertex.Tesselator;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyConstant;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Les lueurs des lucioles de DS peuvent être captées par
 * {@link DsFirefliesCompat}, qui les dessine ensuite à l'échelle.
 */
@Pseudo
@Mixin(targets = "org.orecruncher.dsurround.effects.particles.FireflyLights", remap = false)
public abstract class DsFireflyLightsMixin {

    @Inject(
            method = "add",
            at = @At("HEAD"),
            cancellable = true,
            require = 0
    )
    private static void planariumview$collect(double x, double y, double z,
                                              float r, float g, float b, float a,
                                              CallbackInfo ci) {
        // True means DsFirefliesCompat has taken the light, so the mod's add is skipped. False
        // lets the mod record it as usual.
        if (DsFirefliesCompat.captureLight(x, y, z, r, g, b, a)) {
            ci.cancel();
        }
    }

    /**
     * Le rayon de lueur (1.75) est adapté par {@link DsFirefliesCompat}.
     */
    @ModifyConstant(
            method = "drawLights",
            constant = @Constant(floatValue = 1.75F),
            require = 0
    )
    private static float planariumview$radius(float original) {
        // Only the float literal 1.75 in drawLights is swapped. With require = 0, a different
        // literal would simply match nothing.
        return DsFirefliesCompat.lightRadius(original);
    }

    /**
     * Après le dessin du mod, on dessine les lueurs captées à l'échelle.
     */
    @Inject(
            method = "draw",
            at = @At("RETURN"),
            require = 0
    )
    private static void planariumview$draw(Tesselator tesselator, CallbackInfo ci) {
        // Runs at RETURN, after the mod has drawn its own lights, so the scaled lights are drawn
        // afterwards with the same Tesselator.
        DsFirefliesCompat.drawScaledLights(tesselator);
    }
}
