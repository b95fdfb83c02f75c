// Stand-in for Ars Nouveau's PlanariumRenderer, written for this project's callers: the miniature
// renderer's shared pieces: the render data kept per pocket, culling of enclosed blocks, and the
// tessellation of one block. A Planarium's render builds its pocket's data from the structure the
// client received (again when the pocket changed), uploads its meshes and draws them each frame.
package com.hollingsworth.arsnouveau.client.renderer.tile;

import com.hollingsworth.arsnouveau.client.renderer.PlanariumRenderingWorld;
import com.hollingsworth.arsnouveau.client.renderer.world.CulledStatePos;
import com.hollingsworth.arsnouveau.common.block.tile.PlanariumTile;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexSorting;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.ItemBlockRenderTypes;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.block.ModelBlockRenderer;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.model.data.ModelData;

import org.joml.Matrix4f;

public class PlanariumRenderer {
    /** The render data of each pocket's miniature. */
    public static final Map<ResourceKey<Level>, StructureRenderData> structureRenderData = new HashMap<>();

    /** Blocks drawn through their baked model. */
    public static boolean isModelRender(BlockState state) {
        return state.getRenderShape() == RenderShape.MODEL;
    }

    /** A block enclosed by solid blocks on all six sides is not drawn. */
    public static void updateCulling(CulledStatePos statePos, BlockAndTintGetter world) {
        boolean enclosed = true;
        for (Direction side : Direction.values()) {
            BlockPos next = statePos.pos.relative(side);
            if (!world.getBlockState(next).isSolidRender(world, next)) {
                enclosed = false;
                break;
            }
        }
        statePos.setSkipRender(enclosed);
    }

    /** The packed light each block's top face was last drawn with, by the world it was drawn from. */
    public static final Map<BlockAndTintGetter, Map<BlockPos, Integer>> DRAWN_LIGHT = new WeakHashMap<>();

    /** One block's model: each face not hidden by a solid neighbour, lit by the renderer's own light there
     *  ({@link #getLightColor}), then its quads without a side, lit by the light at the block. */
    public static void tesselateBlock(CulledStatePos statePos, ModelBlockRenderer renderer, BlockAndTintGetter world,
                                      BakedModel model, BlockState state, BlockPos pos, PoseStack poseStack,
                                      VertexConsumer consumer, RandomSource random, long seed, int packedOverlay,
                                      ModelData modelData, RenderType renderType) {
        for (Direction side : Direction.values()) {
            random.setSeed(seed);
            BlockPos next = pos.relative(side);
            if (world.getBlockState(next).isSolidRender(world, next)) continue;
            int light = getLightColor(world, state, next);
            if (side == Direction.UP) DRAWN_LIGHT.computeIfAbsent(world, w -> new HashMap<>()).put(pos.immutable(), light);
            for (BakedQuad quad : model.getQuads(state, side, random, modelData, renderType)) {
                put(world, state, pos, poseStack, consumer, quad, light, packedOverlay);
            }
        }
        random.setSeed(seed);
        int light = getLightColor(world, state, pos);
        for (BakedQuad quad : model.getQuads(state, null, random, modelData, renderType)) {
            put(world, state, pos, poseStack, consumer, quad, light, packedOverlay);
        }
    }

    private static void put(BlockAndTintGetter world, BlockState state, BlockPos pos, PoseStack poseStack,
                            VertexConsumer consumer, BakedQuad quad, int light, int packedOverlay) {
        float shade = quad.getDirection() == null ? 1.0F : world.getShade(quad.getDirection(), quad.isShade());
        int tint = quad.isTinted() ? Minecraft.getInstance().getBlockColors().getColor(state, world, pos, quad.getTintIndex()) : -1;
        consumer.putBulkData(poseStack.last(), quad, new float[] {shade, shade, shade, shade}, (tint >> 16 & 255) / 255.0F,
                (tint >> 8 & 255) / 255.0F, (tint & 255) / 255.0F, 1.0F, new int[] {light, light, light, light}, packedOverlay, true);
    }

    /** Builds the miniature's meshes: each block's fluid and model into the buffer of its layer (a
     *  waterlogged block shows its water only; blocks that do not hide what is behind them are
     *  translucent, the rest solid; enclosed blocks are left out), the translucent quads sorted from
     *  the camera (offset) as seen from pos. */
    public static void generateRender(StructureRenderData data, Level level, BlockPos pos, Vec3 offset) {
        BlockRenderDispatcher dispatcher = Minecraft.getInstance().getBlockRenderer();
        PoseStack poseStack = new PoseStack();
        for (CulledStatePos statePos : data.statePosCache) {
            BlockState state = statePos.state;
            if (statePos.needsUpdate()) {
                updateCulling(statePos, data.fakeRenderingWorld);
                statePos.setNeedsUpdate(false);
            }
            if (statePos.shouldSkipRender()) continue;
            RenderType layer = state.isSolidRender(data.fakeRenderingWorld, statePos.pos) ? RenderType.solid()
                    : RenderType.translucent();
            FluidState fluid = state.getFluidState();
            if (!fluid.isEmpty()) {
                dispatcher.renderLiquid(statePos.pos, data.fakeRenderingWorld,
                        buffer(data, ItemBlockRenderTypes.getRenderLayer(fluid)), state, fluid);
            }
            if (state.getRenderShape() == RenderShape.MODEL && fluid.isEmpty()) {
                poseStack.pushPose();
                poseStack.translate(statePos.pos.getX(), statePos.pos.getY(), statePos.pos.getZ());
                tesselateBlock(statePos, dispatcher.getModelRenderer(), data.fakeRenderingWorld, dispatcher.getBlockModel(state),
                        state, statePos.pos, poseStack, buffer(data, layer), RandomSource.create(),
                        statePos.pos.asLong(), OverlayTexture.NO_OVERLAY, ModelData.EMPTY, layer);
                poseStack.popPose();
            }
        }
        VertexSorting sorting = VertexSorting.byDistance(v -> v.distanceSquared((float) (offset.x - pos.getX()),
                (float) (offset.y - pos.getY()), (float) (offset.z - pos.getZ())));
        data.bufferBuilders.forEach((type, builder) -> {
            MeshData mesh = builder.build();
            if (mesh == null) return;
            if (type == RenderType.translucent()) data.sortStates.put(type, mesh.sortQuads(data.getByteBuffer(type), sorting));
            data.meshDatas.put(type, mesh);
        });
    }

    private static BufferBuilder buffer(StructureRenderData data, RenderType type) {
        return data.bufferBuilders.computeIfAbsent(type, t -> new BufferBuilder(data.getByteBuffer(t), t.mode(), t.format()));
    }

    /** Sorts a layer's quads again, from the main camera as it is now, into its vertex buffer. */
    public static void sort(StructureRenderData data, BlockPos pos, RenderType type) {
        Vec3 camera = Minecraft.getInstance().gameRenderer.getMainCamera().getPosition();
        MeshData.SortState state = data.sortStates.get(type);
        VertexSorting sorting = VertexSorting.byDistance(v -> v.distanceSquared((float) (camera.x - pos.getX()),
                (float) (camera.y - pos.getY()), (float) (camera.z - pos.getZ())));
        VertexBuffer buffer = data.vertexBuffers.get(type);
        if (state == null) return;
        if (buffer != null) data.getByteBuffer(type).clear();
        ByteBufferBuilder.Result sorted = state.buildSortedIndexBuffer(data.getByteBuffer(type), sorting);
        if (buffer != null && sorted != null) {
            buffer.bind();
            buffer.uploadIndexBuffer(sorted);
        }
    }

    /** Draws a Planarium's miniature: its pocket's render data, built (and its meshes uploaded) when
     *  missing or older than the structure received, each layer drawn with the translucent one
     *  sorted again, then its block entities through their renderers. */
    public void render(PlanariumTile tile, float partialTick, PoseStack poseStack, MultiBufferSource buffers,
                       int packedLight, int packedOverlay) {
        PlanariumTile.ClientDimEntry entry = tile.key == null ? null : PlanariumTile.clientTemplates.get(tile.key);
        StructureRenderData data = tile.key == null ? null : structureRenderData.get(tile.key);
        if (entry != null && (data == null || data.lastUpdated != entry.lastUpdated())) {
            data = new StructureRenderData(entry.template(), entry.lastUpdated());
            generateRender(data, tile.getLevel(), tile.getBlockPos(),
                    Minecraft.getInstance().gameRenderer.getMainCamera().getPosition());
            for (Map.Entry<RenderType, MeshData> mesh : data.meshDatas.entrySet()) {
                VertexBuffer buffer = new VertexBuffer(VertexBuffer.Usage.STATIC);
                buffer.bind();
                buffer.upload(mesh.getValue());
                data.vertexBuffers.put(mesh.getKey(), buffer);
            }
            VertexBuffer.unbind();
            structureRenderData.put(tile.key, data);
        }
        if (data == null || data.fakeRenderingWorld == null) return;
        sort(data, tile.getBlockPos(), RenderType.translucent());
        data.vertexBuffers.forEach((type, buffer) -> {
            buffer.bind();
            buffer.drawWithShader(poseStack.last().pose(), new Matrix4f(), null);
        });
        VertexBuffer.unbind();
        for (CulledStatePos statePos : data.statePosCache) {
            BlockEntity blockEntity = data.fakeRenderingWorld.getBlockEntity(statePos.pos);
            BlockEntityRenderer<BlockEntity> renderer = blockEntity == null ? null
                    : Minecraft.getInstance().getBlockEntityRenderDispatcher().getRenderer(blockEntity);
            if (renderer != null) renderer.render(blockEntity, partialTick, poseStack, buffers, packedLight, packedOverlay);
        }
    }

    /** A block's packed light in the miniature's world, as the level renderer reads it. */
    public static int getLightColor(BlockAndTintGetter world, BlockState state, BlockPos pos) {
        return LevelRenderer.getLightColor(world, state, pos);
    }

    public static void clearByteBuffers(StructureRenderData data) {
        data.builders.values().forEach(ByteBufferBuilder::close);
        data.builders.clear();
    }

    public static class StructureRenderData {
        public List<CulledStatePos> statePosCache;
        public PlanariumRenderingWorld fakeRenderingWorld;
        public final Map<RenderType, BufferBuilder> bufferBuilders = new HashMap<>();
        public final Map<RenderType, ByteBufferBuilder> builders = new HashMap<>();
        public final Map<RenderType, MeshData> meshDatas = new HashMap<>();
        public final Map<RenderType, MeshData.SortState> sortStates = new HashMap<>();
        public final Map<RenderType, VertexBuffer> vertexBuffers = new HashMap<>();
        public final long lastUpdated;

        /** The structure's blocks, and a rendering world over them in the client's level. */
        public StructureRenderData(StructureTemplate template, long lastUpdated) {
            this.lastUpdated = lastUpdated;
            this.statePosCache = states(template.save(new CompoundTag()));
            Level level = Minecraft.getInstance().level;
            this.fakeRenderingWorld = level == null ? null : new PlanariumRenderingWorld(level, statePosCache);
        }

        private static List<CulledStatePos> states(CompoundTag saved) {
            ListTag palette = saved.getList("palette", Tag.TAG_COMPOUND);
            ListTag blocks = saved.getList("blocks", Tag.TAG_COMPOUND);
            List<CulledStatePos> states = new ArrayList<>();
            for (int i = 0; i < blocks.size(); i++) {
                CompoundTag block = blocks.getCompound(i);
                ListTag pos = block.getList("pos", Tag.TAG_INT);
                BlockState state = NbtUtils.readBlockState(BuiltInRegistries.BLOCK.asLookup(),
                        palette.getCompound(block.getInt("state")));
                if (pos.size() == 3 && !state.isAir()) {
                    states.add(new CulledStatePos(state, new BlockPos(pos.getInt(0), pos.getInt(1), pos.getInt(2)),
                            block.contains("nbt", Tag.TAG_COMPOUND) ? block.getCompound("nbt") : null));
                }
            }
            return states;
        }

        public ByteBufferBuilder getByteBuffer(RenderType type) {
            return builders.computeIfAbsent(type, ignored -> new ByteBufferBuilder(1 << 16));
        }
    }
}
