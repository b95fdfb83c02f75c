package com.fenrimex.planariumview.integration.snow_real_magic;

import com.mojang.blaze3d.vertex.PoseStack;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.block.DoublePlantBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.neoforged.neoforge.client.model.data.ModelData;

/**
 * Renders Snow! Real Magic snow through its {@code RenderAPI} hook, drawing every part with a caller-supplied
 * painter. All access goes through reflection.
 */
public final class SnowRealMagicCompat {
	private static boolean checked;
	private static Class<?> snowVariant;
	private static Class<?> renderApi;
	private static Method renderHook;
	private static Method getRenderData;
	private static Method camo;
	private static Method options;

	private SnowRealMagicCompat() {
		/*
		 * utility class: only static members
		 */
	}

	/**
	 * The lookup runs only once. If any class or method is missing, snowVariant stays null and
	 * every later call returns false without retrying.
	 */
	private static boolean ready() {
		if (!checked) {
			checked = true;
			try {
				snowVariant = Class.forName("snownee.snow.block.SnowVariant");
				renderApi = Class.forName("snownee.snow.client.RenderAPI");
				Class<?> hooks = Class.forName("snownee.snow.client.ClientHooks");
				Class<?> renderData = Class.forName("snownee.snow.block.entity.RenderData");
				Class<?> optionsClass = Class.forName("snownee.snow.block.entity.SnowBlockEntity$Options");
				renderHook = hooks.getMethod("renderHook", BlockState.class, BlockState.class, optionsClass, RenderType.class,
						renderApi);
				camo = renderData.getMethod("camo");
				options = renderData.getMethod("options");
			} catch (Throwable e) {
				// Clearing snowVariant marks the whole hook unavailable, even if some lookups
				// before the failure succeeded.
				snowVariant = null;
			}
		}
		return snowVariant != null;
	}

	/**
	 * Renders snow through {@code painter}.
	 *
	 * @return true when the block was handled here
	 */
	public static boolean render(BlockAndTintGetter level, BlockState state, BlockPos pos, RenderType renderType, PoseStack poseStack, Painter painter) {
		if (!ready()) {
			return false;
		}
		if (!snowVariant.isInstance(state.getBlock())) {
			/*
			 * Not a snow block itself: it may still be the upper half of a plant standing in snow.
			 */
			return upperPlant(level, state, pos, renderType, poseStack, painter);
		}
		try {
			BlockEntity blockEntity = level.getBlockEntity(pos);
			if (blockEntity == null) {
				return false;
			}
			// Resolved from the first block entity's runtime class, then reused for every later
			// snow block entity.
			if (getRenderData == null) {
				getRenderData = blockEntity.getClass().getMethod("getRenderData");
			}
			Object data = getRenderData.invoke(blockEntity);
			if (data == null) {
				return false;
			}
			BlockState camoState = (BlockState) camo.invoke(data);
			Object opts = options.invoke(data);
			RandomSource random = RandomSource.create();
			/*
			 * Stand-in RenderAPI: draws each part handed to it through the painter and answers level and position
			 * queries.
			 */
			Object api = Proxy.newProxyInstance(renderApi.getClassLoader(), new Class[] { renderApi }, (proxy, method, args) -> switch (method.getName()) {
			case "render" -> {
				BlockState partState = (BlockState) args[0];
				// A part that is the snow block's own state is unwrapped from Snow's wrapper
				// model; any other part gets its snowy variant, if it has one.
				BakedModel model = partState == state ? unwrap((BakedModel) args[1]) : variant((BakedModel) args[1]);
				double yOffset = ((Number) args[2]).doubleValue();
				// Reseeding before each part makes the render-type check give the same answer for
				// the same model every time.
				random.setSeed(42L);
				// A null renderType draws every part. Otherwise a part whose model lacks that
				// layer is skipped and reports false.
				if (renderType != null && !model.getRenderTypes(partState, random, ModelData.EMPTY).contains(renderType)) {
					yield false;
				}
				poseStack.pushPose();
				if (yOffset != 0) {
					poseStack.translate(0, yOffset, 0);
				}
				// The finally block keeps the pose stack balanced even when the painter throws.
				try {
					painter.paint(partState, model, poseStack);
				} finally {
					poseStack.popPose();
				}
				yield true;
			}
			case "level" -> level;
			case "pos" -> pos;
			// The Object methods are answered here because a null result for their primitive
			// return types would throw.
			case "hashCode" -> System.identityHashCode(proxy);
			case "equals" -> proxy == args[0];
			case "toString" -> "PlanariumPanoramaRenderAPI";
			// Any other method gets null; for a primitive return type that throws, and render then
			// returns false through the catch below.
			default -> null;
			});
			// Counts as handled once the hook has run, even if every part was filtered out.
			renderHook.invoke(null, state, camoState, opts, renderType, api);
			return true;
		} catch (Throwable e) {
			return false;
		}
	}

	/**
	 * Draws the snowy variant model of a double plant's upper half when the block below it is a snow block.
	 * Returns false for any other block, or when the model has no snowy variant.
	 */
	private static boolean upperPlant(BlockAndTintGetter level, BlockState state, BlockPos pos, RenderType renderType, PoseStack poseStack, Painter painter) {
		try {
			// All three must hold: the state has a half, that half is the upper one, and the block
			// below is a snow block.
			if (!state.hasProperty(DoublePlantBlock.HALF) || state.getValue(DoublePlantBlock.HALF) != DoubleBlockHalf.UPPER || !snowVariant.isInstance(level.getBlockState(pos.below()).getBlock())) {
				return false;
			}
			BakedModel model = Minecraft.getInstance().getBlockRenderer().getBlockModel(state);
			BakedModel snowy = variant(model);
			if (snowy == model) {
				return false;
			}
			// Returns true even when the layer filter skips drawing, so the block counts as
			// handled in layers its snowy model does not use.
			if (renderType == null || snowy.getRenderTypes(state, RandomSource.create(42L), ModelData.EMPTY).contains(renderType)) {
				painter.paint(state, snowy, poseStack);
			}
			return true;
		} catch (Throwable e) {
			return false;
		}
	}

	/**
	 * The variant model held by a {@code SnowVariantModel}, or the model itself.
	 */
	private static BakedModel variant(BakedModel model) {
		// The class is matched by name, so Snow's classes never have to be linked directly.
		if (!model.getClass().getName().endsWith("SnowVariantModel")) {
			return model;
		}
		try {
			Field field = model.getClass().getDeclaredField("variantModel");
			field.setAccessible(true);
			Object variant = field.get(model);
			return variant instanceof BakedModel baked ? baked : model;
		} catch (Throwable e) {
			return model;
		}
	}

	/**
	 * The model wrapped by one of Snow's wrapper models, found through a {@code wrapped} field anywhere up the
	 * class hierarchy; otherwise the model itself.
	 */
	private static BakedModel unwrap(BakedModel model) {
		if (!model.getClass().getName().startsWith("snownee.snow")) {
			return model;
		}
		// Walks from the runtime class upward. A `wrapped` field that holds no BakedModel moves
		// the search to the superclass.
		for (Class<?> type = model.getClass(); type != null; type = type.getSuperclass()) {
			try {
				Field wrapped = type.getDeclaredField("wrapped");
				wrapped.setAccessible(true);
				Object inner = wrapped.get(model);
				if (!(inner instanceof BakedModel baked)) {
					continue;
				}
				return baked;
			} catch (NoSuchFieldException ignored) {
				/*
				 * the field may live higher up
				 */
			} catch (Throwable e) {
				// Any failure other than a missing field gives up and keeps the model as passed
				// in.
				return model;
			}
		}
		return model;
	}

	public interface Painter {
		void paint(BlockState state, BakedModel model, com.mojang.blaze3d.vertex.PoseStack poseStack);
	}
}
