/*
 * Gives jar boundary block states a light emission taken from their own LIGHT property, in two
 * places so both lookups agree. When a state finishes construction, the cached lightEmission field
 * is overwritten; when getLightEmission is called, the property value is returned before vanilla
 * runs. Both hooks test the same three conditions, so states of other blocks, or boundary states
 * without the property, keep vanilla light.
 */
package com.fenrimex.planariumview.mixin;

import com.hollingsworth.arsnouveau.common.block.DimBoundary;
import com.fenrimex.planariumview.client.jar.JarWalls;

import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Makes {@link DimBoundary} states that carry the {@link JarWalls#LIGHT} property
 *  emit that light: the cached emission is set when the state is built, and the
 *  emission getter answers it as well. */
@Mixin(BlockBehaviour.BlockStateBase.class)
public abstract class BlockStateLightMixin {

    @Shadow @Final @Mutable
    private int lightEmission;

    @Inject(method = "<init>", at = @At("TAIL"))
    private void planariumview$initWallLight(CallbackInfo ci) {
        // The cast through Object is needed because the mixin class is not a BlockState at compile
        // time.
        if ((Object) this instanceof BlockState self
                && self.getBlock() instanceof DimBoundary && self.hasProperty(JarWalls.LIGHT)) {
            this.lightEmission = self.getValue(JarWalls.LIGHT);
        }
    }

    @Inject(method = "getLightEmission", at = @At("HEAD"), cancellable = true)
    private void planariumview$wallLight(CallbackInfoReturnable<Integer> cir) {
        if ((Object) this instanceof BlockState self
                && self.getBlock() instanceof DimBoundary && self.hasProperty(JarWalls.LIGHT)) {
            cir.setReturnValue((int) self.getValue(JarWalls.LIGHT));
        }
    }
}
