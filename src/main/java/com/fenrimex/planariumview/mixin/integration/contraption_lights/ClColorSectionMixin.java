/*
 * Reroutes the per-section color calculation of the contraption-lights engine. On entry, the level
 * and the X and Z section coordinates are replaced by the values ColorCompat supplies, while Y is
 * never remapped. On return, JarColor may replace the computed color array. The local captures at
 * return read the parameter slots after the head rewrites, so localSectionX and localSectionZ
 * receive the remapped values.
 */
package com.fenrimex.planariumview.mixin.integration.contraption_lights;

import com.llamalad7.mixinextras.sugar.Local;
import com.fenrimex.planariumview.client.jar.JarColor;
import com.fenrimex.planariumview.integration.contraption_lights.ColorCompat;

import net.minecraft.world.level.BlockAndTintGetter;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Le calcul de couleur d'une section lit la source et les coordonnées X/Z
 * fournies par {@link ColorCompat} ; le résultat est ensuite recoloré par
 * {@link JarColor}.
 */
@Pseudo
@Mixin(targets = "xyz.atmerek.contraptionlights.light.color.ColorLightEngine", remap = false)
public abstract class ClColorSectionMixin {

    /**
     * Shared descriptor for the overload that returns a short array, so all four hooks bind to the
     * same method.
     */
    @Unique
    private static final String COLOR_SECTION = "colorSection(Lxyz/atmerek/contraptionlights/light/color/ColorLightEngine$Scratch;Lnet/minecraft/world/level/BlockAndTintGetter;IIIZ)[S";

    @ModifyVariable(
            method = COLOR_SECTION,
            at = @At("HEAD"),
            argsOnly = true,
            ordinal = 0,
            require = 0
    )
    private static BlockAndTintGetter planariumview$source(BlockAndTintGetter level) {
        return ColorCompat.sectionSource(level);
    }

    /**
     * Ordinal counts only int parameters, so 0 is sectionX and 2 below is sectionZ; the boolean is
     * not counted.
     */
    @ModifyVariable(
            method = COLOR_SECTION,
            at = @At("HEAD"),
            argsOnly = true,
            ordinal = 0,
            require = 0
    )
    private static int planariumview$sectionX(int sectionX) {
        return ColorCompat.sectionX(sectionX);
    }

    @ModifyVariable(
            method = COLOR_SECTION,
            at = @At("HEAD"),
            argsOnly = true,
            ordinal = 2,
            require = 0
    )
    private static int planariumview$sectionZ(int sectionZ) {
        return ColorCompat.sectionZ(sectionZ);
    }

    @Inject(
            method = COLOR_SECTION,
            at = @At("RETURN"),
            cancellable = true,
            require = 0
    )
    private static void planariumview$jarColor(CallbackInfoReturnable<short[]> cir,
                                               @Local(ordinal = 0, argsOnly = true) int sx,
                                               @Local(ordinal = 1, argsOnly = true) int sy,
                                               @Local(ordinal = 2, argsOnly = true) int sz) {
        short[] original = cir.getReturnValue();
        short[] result = JarColor.apply(original, ColorCompat.localSectionX(sx), sy, ColorCompat.localSectionZ(sz));
        // Identity check: returning the same array means no change, and the result is replaced
        // only when a different array comes back.
        if (result != original) {
            cir.setReturnValue(result);
        }
    }
}
