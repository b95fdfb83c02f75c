/*
 * Adds JarWalls.LIGHT to the block state definition of Ars Nouveau's DimBoundary, so each pocket
 * wall state can carry its own light value.
 */
package com.fenrimex.planariumview.mixin.integration.ars_nouveau;

import com.fenrimex.planariumview.client.jar.JarWalls;
import com.hollingsworth.arsnouveau.common.block.DimBoundary;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Gives the pocket walls the {@link JarWalls#LIGHT} property, which the walls' light is written to.
 */
@Mixin(value = DimBoundary.class, remap = false)
public abstract class DimBoundaryLightMixin {
    /**
     * At TAIL the property joins after the block's own ones, so setValue(JarWalls.LIGHT, n) then
     * works on any DimBoundary state.
     */
    @Inject(method = "createBlockStateDefinition", at = @At("TAIL"))
    private void planariumview$lightProperty(StateDefinition.Builder<Block, BlockState> builder, CallbackInfo ci) {
        builder.add(JarWalls.LIGHT);
    }
}
