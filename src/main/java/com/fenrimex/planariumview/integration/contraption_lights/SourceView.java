/*
 * Presents another block getter shifted along x and z. Block, tint, light, block-entity and fluid
 * lookups at a position read the wrapped world at that position minus (dx, dz), while shade, the
 * light engine and height values pass straight through. With the one-argument constructor both
 * offsets are zero, so positions pass through unchanged.
 */
package com.fenrimex.planariumview.integration.contraption_lights;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.ColorResolver;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.lighting.LevelLightEngine;
import net.minecraft.world.level.material.FluidState;

import org.jetbrains.annotations.Nullable;

public class SourceView implements BlockAndTintGetter {
	private final BlockAndTintGetter world;
	private final int dx;
	private final int dz;

	public SourceView(BlockAndTintGetter world) {
		this(world, 0, 0);
	}

	public SourceView(BlockAndTintGetter world, int dx, int dz) {
		this.world = world;
		this.dx = dx;
		this.dz = dz;
	}

	/**
	 * For example, with dx=32 and dz=-16, pos (40,70,0) is read from (8,70,16); zero offsets
	 * return pos as is without allocating.
	 */
	private BlockPos local(BlockPos pos) {
		return dx == 0 && dz == 0 ? pos : pos.offset(-dx, 0, -dz);
	}

	@Override
	public float getShade(Direction direction, boolean shadeOnBlockModel) {
		return world.getShade(direction, shadeOnBlockModel);
	}

	@Override
	public LevelLightEngine getLightEngine() {
		return world.getLightEngine();
	}

	@Override
	public int getBlockTint(BlockPos pos, ColorResolver resolver) {
		return world.getBlockTint(local(pos), resolver);
	}

	@Override
	public int getBrightness(LightLayer lightType, BlockPos pos) {
		return world.getBrightness(lightType, local(pos));
	}

	/**
	 * Combines both light layers at the shifted position: sky light reduced by amount, but never
	 * below block light. For example, sky 15, block 7 and amount 11 give max(4,7)=7.
	 */
	public int getRawBrightness(BlockPos pos, int amount) {
		BlockPos source = local(pos);
		return Math.max(world.getBrightness(LightLayer.SKY, source) - amount,
				world.getBrightness(LightLayer.BLOCK, source));
	}

	@Override
	public @Nullable BlockEntity getBlockEntity(BlockPos pos) {
		return world.getBlockEntity(local(pos));
	}

	@Override
	public BlockState getBlockState(BlockPos pos) {
		return world.getBlockState(local(pos));
	}

	public FluidState getFluidState(BlockPos pos) {
		// Fluid is taken from the block state at the shifted position.
		return world.getBlockState(local(pos)).getFluidState();
	}

	@Override
	public int getHeight() {
		return world.getHeight();
	}

	@Override
	public int getMinBuildHeight() {
		return world.getMinBuildHeight();
	}
}
