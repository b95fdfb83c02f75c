/*
 * Makes the skylight test of the ambersol light block return false at any jar wall, which is any
 * block whose class is DimBoundary or a subclass of it. The mixin is pseudo, so the target class
 * may be absent. With require = 0, the injection is skipped if the static method is missing.
 */
package com.fenrimex.planariumview.mixin.compat;

import com.hollingsworth.arsnouveau.common.block.DimBoundary;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Le test de lumière du ciel de l'ambersol échoue sur les parois de la jarre
 * ({@link DimBoundary}).
 */
@Pseudo
@Mixin(targets = "com.github.alexmodguy.alexscaves.server.block.AmbersolLightBlock", remap = false)
public abstract class AcAmbersolLightMixin {

    @Inject(method = "testSkylight", at = @At("HEAD"), cancellable = true, require = 0)
    private static void planariumview$stopAtJarWalls(LevelReader level, BlockState state, BlockPos pos,
                                                     CallbackInfoReturnable<Boolean> cir) {
        // Every other state falls through to the original test.
        if (state.getBlock() instanceof DimBoundary) {
            cir.setReturnValue(false);
        }
    }
}
