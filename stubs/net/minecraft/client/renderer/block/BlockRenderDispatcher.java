// Stand-in for Minecraft's BlockRenderDispatcher, written for this project's callers: the baked
// model of each block state (a state without a model of its own gets a full cube faced with its
// block's sprite of the block atlas, NAMESPACE:block/NAME, or with the missing sprite where the
// atlas has none), the model renderer, and fluid surfaces.
package net.minecraft.client.renderer.block;

import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;

public class BlockRenderDispatcher {
    private final ModelBlockRenderer modelRenderer = new ModelBlockRenderer();
    private final Map<BlockState, BakedModel> models = new HashMap<>();
    private final Map<Block, BakedModel> cubes = new HashMap<>();

    public BakedModel getBlockModel(BlockState state) {
        BakedModel model = models.get(state);
        return model != null ? model : cubes.computeIfAbsent(state.getBlock(), this::cube);
    }

    /** Gives a state its model (the host's model loading). */
    public void setBlockModel(BlockState state, BakedModel model) {
        models.put(state, model);
    }

    public ModelBlockRenderer getModelRenderer() {
        return modelRenderer;
    }

    /**
     * The fluid's top surface at its height, in the section's own coordinates (as the game's
     * liquid renderer), unless the same fluid lies above.
     */
    public void renderLiquid(BlockPos pos, BlockAndTintGetter level, VertexConsumer consumer, BlockState state,
                             FluidState fluid) {
        if (level.getFluidState(pos.above()).getType().isSame(fluid.getType())) return;
        float x = pos.getX() & 15;
        float y = (pos.getY() & 15) + fluid.getHeight(level, pos);
        float z = pos.getZ() & 15;
        int light = net.minecraft.client.renderer.LevelRenderer.getLightColor(level, pos);
        float[][] corners = {{0, 0}, {0, 1}, {1, 1}, {1, 0}};
        for (float[] corner : corners) {
            consumer.addVertex(x + corner[0], y, z + corner[1]);
            consumer.setColor(255, 255, 255, 255);
            consumer.setUv(corner[0], corner[1]);
            consumer.setLight(light);
            consumer.setNormal(0.0F, 1.0F, 0.0F);
        }
    }

    private BakedModel cube(Block block) {
        ResourceLocation id = BuiltInRegistries.BLOCK.getKey(block);
        TextureAtlasSprite sprite = Minecraft.getInstance().getTextureManager().getAtlas(TextureAtlas.LOCATION_BLOCKS)
                .getSprite(id == null ? ResourceLocation.withDefaultNamespace("missingno")
                        : ResourceLocation.fromNamespaceAndPath(id.getNamespace(), "block/" + id.getPath()));
        Map<Direction, List<BakedQuad>> faces = new EnumMap<>(Direction.class);
        for (Direction side : Direction.values()) faces.put(side, List.of(face(side, sprite)));
        return new BakedModel() {
            @Override
            public List<BakedQuad> getQuads(BlockState state, Direction side, RandomSource random) {
                return side == null ? List.of() : faces.get(side);
            }

            @Override
            public TextureAtlasSprite getParticleIcon() {
                return sprite;
            }
        };
    }

    /** The face of the unit cube on a side, corners counter-clockwise seen from outside. */
    private static BakedQuad face(Direction side, TextureAtlasSprite sprite) {
        List<float[]> corners = new ArrayList<>();
        int axis = side.getAxis().ordinal();
        float level = side.getAxisDirection() == Direction.AxisDirection.POSITIVE ? 1.0F : 0.0F;
        float[][] square = {{0, 0}, {0, 1}, {1, 1}, {1, 0}};
        for (float[] s : square) {
            float[] p = new float[3];
            p[axis] = level;
            p[(axis + 1) % 3] = s[0];
            p[(axis + 2) % 3] = s[1];
            corners.add(p);
        }
        if (side.getAxisDirection() == Direction.AxisDirection.NEGATIVE) java.util.Collections.reverse(corners);
        int normal = (side.getStepX() * 127) & 255 | ((side.getStepY() * 127) & 255) << 8 | ((side.getStepZ() * 127) & 255) << 16;
        int[] vertices = new int[32];
        for (int i = 0; i < 4; i++) {
            float[] p = corners.get(i);
            vertices[i * 8] = Float.floatToRawIntBits(p[0]);
            vertices[i * 8 + 1] = Float.floatToRawIntBits(p[1]);
            vertices[i * 8 + 2] = Float.floatToRawIntBits(p[2]);
            vertices[i * 8 + 3] = -1;
            vertices[i * 8 + 4] = Float.floatToRawIntBits(square[i][0]);
            vertices[i * 8 + 5] = Float.floatToRawIntBits(square[i][1]);
            vertices[i * 8 + 7] = normal;
        }
        return new BakedQuad(vertices, -1, side, sprite, true, true);
    }
}
