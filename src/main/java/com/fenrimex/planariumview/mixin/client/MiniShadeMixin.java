/*
 * Clamps BlockStateBase.getShadeBrightness from below after vanilla computes it. Only
 * LitRenderingWorld getters that are not giant are affected; all other getters keep vanilla's
 * shade.
 */
package com.fenrimex.planariumview.mixin.client;

import com.fenrimex.planariumview.client.scenery.LitRenderingWorld;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockBehaviour;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * In a non-giant lit rendering world, block shade brightness never drops below MINI_SHADE.
 */
@Mixin(BlockBehaviour.BlockStateBase.class)
public abstract class MiniShadeMixin {
    private static final float MINI_SHADE = 0.6f;

    @Inject(method = "getShadeBrightness", at = @At("RETURN"), cancellable = true)
    private void planariumview$softerMiniShade(BlockGetter level, BlockPos pos,
                                               CallbackInfoReturnable<Float> cir) {
        // The clamp only ever raises the value. A vanilla shade of 0.5 becomes 0.6, while 0.8 or
        // 1.0 stay as they are.
        if (level instanceof LitRenderingWorld && !LitRenderingWorld.isGiant(level) && cir.getReturnValueF() < MINI_SHADE)
            cir.setReturnValue(MINI_SHADE);
    }
}
