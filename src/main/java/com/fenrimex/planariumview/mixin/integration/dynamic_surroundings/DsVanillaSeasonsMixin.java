package com.fenrimex.planariumview.mixin.integration.dynamic_surroundings;

import com.fenrimex.planariumview.client.sound.OutsideAmbience;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.Biome;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Dynamic Surroundings' vanilla season compat ({@code VanillaSeasons#getTemperature}): while an
 * outside biome is known, the temperature is that of the outside biome at the planetarium's height.
 */
@Mixin(targets = "org.orecruncher.dsurround.lib.seasons.compat.VanillaSeasons", remap = false)
public abstract class DsVanillaSeasonsMixin {

    /**
     * Needs only an outside biome, with no season check. Without one, the original temperature is
     * used. The biome is sampled at the planetarium's height, not the queried height.
     */
    @Inject(method = "getTemperature", at = @At("HEAD"), cancellable = true, require = 0)
    private void planariumview$temperature(BlockPos pos, CallbackInfoReturnable<Float> cir) {
        Holder<Biome> biome = OutsideAmbience.biomeHolder();
        if (biome != null)
            cir.setReturnValue(OutsideAmbience.biomeTemperature(biome, OutsideAmbience.atPlanariumHeight(pos)));
    }
}
