/*
 * Gives Ars Nouveau DimBoundary block states their light level from the JarWalls.LIGHT property
 * instead of the block's own emission setting. Two hooks do this. One overwrites the cached
 * lightEmission field at the end of the BlockStateBase constructor. The other answers
 * getLightEmission from the property at call time. Other blocks, and DimBoundary states without
 * the property, keep vanilla behaviour.
 */
package com.fenrimex.planariumview.mixin.common;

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

/**
 * Jar wall blocks take their emitted light from the {@link JarWalls#LIGHT} property of the block state.
 */
@Mixin(BlockBehaviour.BlockStateBase.class)
public abstract class BlockStateLightMixin {
    @Shadow
    @Final
    @Mutable
    private int lightEmission;

    /**
     * At TAIL the vanilla constructor has already set lightEmission, so this write replaces it.
     */
    @Inject(method = "<init>", at = @At("TAIL"))
    private void planariumview$initWallLight(final CallbackInfo callbackInfo) {
        // The cast through Object is needed because the mixin class is not a BlockState at compile
        // time.
        if ((Object) this instanceof BlockState state && state.getBlock() instanceof DimBoundary
                && state.hasProperty(JarWalls.LIGHT)) {
            this.lightEmission = state.getValue(JarWalls.LIGHT);
        }
    }

    /**
     * Setting a return value at HEAD skips the vanilla body, which would read the cached field.
     */
    @Inject(method = "getLightEmission", at = @At("HEAD"), cancellable = true)
    private void planariumview$wallLight(final CallbackInfoReturnable<Integer> callbackInfo) {
        if ((Object) this instanceof BlockState state && state.getBlock() instanceof DimBoundary
                && state.hasProperty(JarWalls.LIGHT)) {
            callbackInfo.setReturnValue(state.getValue(JarWalls.LIGHT));
        }
    }
}
