/*
 * Replaces the temperature reported by the targeted vanilla seasons compat class with the outside
 * biome's temperature, sampled at planarium height.
 */
package com.fenrimex.planariumview.mixin.compat;

import com.fenrimex.planariumview.client.sound.OutsideAmbience;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.Biome;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Feeds DSurround's plain Minecraft seasonal compatibility with bottle climate. */
@Mixin(
        targets = "org.orecruncher.dsurround.lib.seasons.compat.VanillaSeasons",
        remap = false)
public abstract class DsVanillaSeasonsMixin {

    @Inject(
            method = "getTemperature",
            at = @At("HEAD"),
            cancellable = true,
            require = 0)
    private void planariumview$temperature(BlockPos pos,
            CallbackInfoReturnable<Float> ci) {
        // Without an outside biome holder the original temperature stands. Unlike the Serene
        // Seasons hook, no seasonal temperature is consulted here.
        Holder<Biome> biome = OutsideAmbience.biomeHolder();
        if (biome != null) {
            ci.setReturnValue(OutsideAmbience.biomeTemperature(
                    biome, OutsideAmbience.atPlanariumHeight(pos)));
        }
    }
}
