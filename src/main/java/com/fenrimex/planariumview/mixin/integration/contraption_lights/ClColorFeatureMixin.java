/*
 * Short-circuits the color-tagging step of the contraption-lights mod while
 * ColorCompat.suppressed() is true. It returns the incoming packed lightmap value unchanged, so no
 * color is added. The full descriptor picks the overload taking a lightmap int, a level, three
 * coordinates and a flag.
 */
package com.fenrimex.planariumview.mixin.integration.contraption_lights;

import com.fenrimex.planariumview.integration.contraption_lights.ColorCompat;

import net.minecraft.world.level.BlockAndTintGetter;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Tant que {@link ColorCompat#suppressed()} est vrai, le marquage de couleur
 * du mod est sauté et la lightmap est renvoyée telle quelle.
 */
@Pseudo
@Mixin(targets = "xyz.atmerek.contraptionlights.light.color.ColorLightFeature", remap = false)
public abstract class ClColorFeatureMixin {

    @Inject(
            method = "tag(ILnet/minecraft/world/level/BlockAndTintGetter;IIIZ)I",
            at = @At("HEAD"),
            cancellable = true,
            require = 0
    )
    private static void planariumview$noColor(int lightmap, BlockAndTintGetter level, int x, int y, int z,
                                              boolean unlimited, CallbackInfoReturnable<Integer> cir) {
        // The flag is read on every call, so suppression takes effect the moment it flips, with no
        // cached state here.
        if (ColorCompat.suppressed()) {
            cir.setReturnValue(lightmap);
        }
    }
}
