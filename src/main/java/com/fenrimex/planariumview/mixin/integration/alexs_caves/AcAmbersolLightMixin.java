/*
 * Makes Alex's Caves' ambersol light test treat any DimBoundary jar wall as not sky. Because the
 * mixin is @Pseudo with require = 0, it is skipped when that mod or method is absent.
 */
package com.fenrimex.planariumview.mixin.integration.alexs_caves;

import com.hollingsworth.arsnouveau.common.block.DimBoundary;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(targets = "com.github.alexmodguy.alexscaves.server.block.AmbersolLightBlock", remap = false)
public abstract class AcAmbersolLightMixin {
    /**
     * A jar wall block never counts as sky for the ambersol light test.
     */
    @Inject(method = "testSkylight", at = @At("HEAD"), cancellable = true, require = 0)
    private static void planariumview$stopAtJarWalls(final LevelReader level, final BlockState state, final BlockPos pos,
                                                     final CallbackInfoReturnable<Boolean> callbackInfo) {
        // For wall blocks, setting false at HEAD skips the original test. All other states fall
        // through to it unchanged.
        if (state.getBlock() instanceof DimBoundary) callbackInfo.setReturnValue(false);
    }
}
