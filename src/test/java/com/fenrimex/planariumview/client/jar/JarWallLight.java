package com.fenrimex.planariumview.client.jar;

import com.hollingsworth.arsnouveau.common.block.DimBoundary;

import java.util.function.IntUnaryOperator;

import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

/** Loaded through the mixin host: the light a pocket wall state gives off for a LIGHT value. */
public class JarWallLight implements IntUnaryOperator {
    @Override
    public int applyAsInt(int light) {
        // The block's own light is 15, so a wall state below that shows the property's value won.
        BlockState wall = new DimBoundary(BlockBehaviour.Properties.of().lightLevel(state -> 15)).defaultBlockState();
        return wall.setValue(JarWalls.LIGHT, light).getLightEmission();
    }
}
