// Stand-in for Minecraft's ModelBlockRenderer, written for this project's callers: writes a block
// model's quads into a consumer, with flat lighting: faces hidden by a solid neighbour are left
// out, each face takes the light of the cell it looks into, its shade and its tint.
package net.minecraft.client.renderer.block;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.client.model.data.ModelData;

public class ModelBlockRenderer {
    /**
     * Always uses flat lighting, whereas the game uses smooth lighting with ambient occlusion when
     * that option is on and the model asks for it.
     */
    public void tesselateBlock(BlockAndTintGetter level, BakedModel model, BlockState state, BlockPos pos,
                               PoseStack poseStack, VertexConsumer consumer, boolean checkSides, RandomSource random,
                               long seed, int packedOverlay, ModelData modelData, RenderType renderType) {
        for (Direction side : Direction.values()) {
            random.setSeed(seed);
            BlockPos next = pos.relative(side);
            // Hides a face only behind a solid-render neighbour, whereas the game's face test also
            // hides faces against matching shapes, such as glass against glass.
            if (checkSides && level.getBlockState(next).isSolidRender(level, next)) continue;
            int light = LevelRenderer.getLightColor(level, state, next);
            for (BakedQuad quad : model.getQuads(state, side, random, modelData, renderType)) {
                put(level, state, pos, poseStack, consumer, quad, light, packedOverlay);
            }
        }
        random.setSeed(seed);
        int light = LevelRenderer.getLightColor(level, state, pos);
        for (BakedQuad quad : model.getQuads(state, null, random, modelData, renderType)) {
            put(level, state, pos, poseStack, consumer, quad, light, packedOverlay);
        }
    }

    private static void put(BlockAndTintGetter level, BlockState state, BlockPos pos, PoseStack poseStack,
                            VertexConsumer consumer, BakedQuad quad, int light, int packedOverlay) {
        float shade = quad.getDirection() == null ? 1.0F : level.getShade(quad.getDirection(), quad.isShade());
        float r = 1.0F, g = 1.0F, b = 1.0F;
        if (quad.isTinted()) {
            int tint = Minecraft.getInstance().getBlockColors().getColor(state, level, pos, quad.getTintIndex());
            r = (tint >> 16 & 255) / 255.0F;
            g = (tint >> 8 & 255) / 255.0F;
            b = (tint & 255) / 255.0F;
        }
        consumer.putBulkData(poseStack.last(), quad, new float[] {shade, shade, shade, shade}, r, g, b, 1.0F,
                new int[] {light, light, light, light}, packedOverlay, true);
    }
}
