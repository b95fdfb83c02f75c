package com.fenrimex.planariumview.client.scenery;

import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.client.model.data.ModelData;

/**
 * Resolves model data for a block: a null result from getModelData falls back to
 * {@link ModelData#EMPTY}, and any failure falls back to the base data.
 */
public final class BlockModelData {
    private BlockModelData() {}

    public static ModelData of(BakedModel model, BlockAndTintGetter world, BlockPos pos, BlockState state, ModelData base) {
        try {
            // A null base counts as EMPTY, both here and in the failure fallback.
            ModelData data = base == null ? ModelData.EMPTY : base;
            // Identity check: only an EMPTY base pulls data from the block entity; any other base
            // is passed on unchanged.
            if (data == ModelData.EMPTY && state.hasBlockEntity()) {
                BlockEntity blockEntity = world.getBlockEntity(pos);
                if (blockEntity != null) data = blockEntity.getModelData();
            }
            ModelData refreshed = model.getModelData(world, pos, state, data);
            return refreshed == null ? ModelData.EMPTY : refreshed;
        } catch (RuntimeException | LinkageError e) {
            return base == null ? ModelData.EMPTY : base;
        }
    }
}
