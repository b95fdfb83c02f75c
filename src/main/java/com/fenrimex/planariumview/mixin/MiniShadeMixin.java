/*
 * Lifts the ambient shade of block faces built through a non-giant LitRenderingWorld to a floor,
 * and leaves vanilla levels and giant views unchanged.
 */
package com.fenrimex.planariumview.mixin;

import com.fenrimex.planariumview.client.scenery.LitRenderingWorld;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockBehaviour;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Ombrage ambiant un peu moins severe dans les miniatures : un plancher doux
 * remonte les faces trop sombres.
 */
@Mixin(BlockBehaviour.BlockStateBase.class)
public abstract class MiniShadeMixin {

    /**
     * Floor on the shade factor: a face that vanilla shades at 0.2 is raised to 0.6, while a face
     * at 0.8 stays at 0.8.
     */
    private static final float MINI_SHADE = 0.6F;

    @Inject(method = "getShadeBrightness", at = @At("RETURN"), cancellable = true)
    private void planariumview$softerMiniShade(
            BlockGetter level, BlockPos pos, CallbackInfoReturnable<Float> cir) {
        if (level instanceof LitRenderingWorld && !LitRenderingWorld.isGiant(level)) {
            // Injecting at RETURN lets vanilla compute its value first, and only values below the
            // floor are replaced.
            if (cir.getReturnValueF() < MINI_SHADE) {
                cir.setReturnValue(MINI_SHADE);
            }
        }
    }
}
