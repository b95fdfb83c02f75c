/*
 * Tells the DS ceiling scanner that a jar wall is not a ceiling while the outside ambience is
 * active and the player is not sheltered. In every other case, and for every other block, the
 * scanner's own test runs.
 */
package com.fenrimex.planariumview.mixin.integration.dynamic_surroundings;

import com.fenrimex.planariumview.client.sound.OutsideAmbience;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * À l'extérieur et hors abri, la paroi de la jarre ne compte pas comme
 * plafond pour le scan de DS.
 */
@Mixin(targets = "org.orecruncher.dsurround.processing.scanner.CeilingScanner", remap = false)
public abstract class DsCeilingScannerMixin {

    @Inject(method = "actsAsCeiling", at = @At("HEAD"), cancellable = true, require = 0)
    private void planariumview$jarCeiling(Level world, BlockPos pos, BlockState state,
                                          CallbackInfoReturnable<Boolean> cir) {
        // The comparison uses the full namespaced key, so a block with the same path under another
        // namespace does not match.
        if (OutsideAmbience.active() && !OutsideAmbience.sheltered()
                && "ars_nouveau:dim_boundary".equals(BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString())) {
            cir.setReturnValue(false);
        }
    }
}
