/*
 * Adjusts how Ars Nouveau's planarium renderer builds and draws its miniature. While the mesh is
 * generated, a wrapper sets up shared outside light, the color context and particle hues, and
 * always tears the color context down. Redirects sort transparency from the real camera, keep
 * waterlogged block models, send fluids to their own layer and let SnowRealMagicCompat draw blocks
 * in parts. Each render first stores the mini's world in a static field, and the block-entity
 * redirect relights from it until the return hook clears it. These static fields are shared across
 * calls, so they hold for one generateRender or render at a time.
 */
package com.fenrimex.planariumview.mixin;

import com.hollingsworth.arsnouveau.client.renderer.LiquidBlockVertexConsumer;
import com.hollingsworth.arsnouveau.client.renderer.PlanariumRenderingWorld;
import com.hollingsworth.arsnouveau.client.renderer.tile.PlanariumRenderer;
import com.hollingsworth.arsnouveau.client.renderer.world.CulledStatePos;
import com.hollingsworth.arsnouveau.common.block.tile.PlanariumTile;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.fenrimex.planariumview.client.jar.JarColor;
import com.fenrimex.planariumview.client.mini.MiniEntities;
import com.fenrimex.planariumview.client.mini.MiniOutsideLight;
import com.fenrimex.planariumview.client.mini.MiniParticles;
import com.fenrimex.planariumview.client.mini.PlanariumFloor;
import com.fenrimex.planariumview.client.scenery.GiantSprites;
import com.fenrimex.planariumview.client.scenery.LitRenderingWorld;
import com.fenrimex.planariumview.client.scenery.SubLevelView;
import com.fenrimex.planariumview.compat.AmbersolCompat;
import com.fenrimex.planariumview.compat.ClTag;
import com.fenrimex.planariumview.compat.ColorCompat;
import com.fenrimex.planariumview.compat.CreateCopies;
import com.fenrimex.planariumview.compat.SnowRealMagicCompat;
import com.fenrimex.planariumview.compat.SwingingLanternsCompat;
import com.fenrimex.planariumview.config.Config;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexSorting;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.ItemBlockRenderTypes;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.block.ModelBlockRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.model.data.ModelData;

import org.slf4j.LoggerFactory;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.Slice;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Remap is off because the target is an Ars Nouveau class. Every hook uses require = 0, so a hook
 * whose target is not found is skipped instead of failing the mixin.
 */
@Mixin(value = PlanariumRenderer.class, remap = false)
public abstract class PlanariumRendererMixin {

    /**
     * generateRender receives the mini's corner and the camera position, and this redirect
     * captures both from its arguments.
     */
    @Redirect(method = "generateRender", at = @At(value = "INVOKE", target = "Lcom/mojang/blaze3d/vertex/VertexSorting;byDistance(Lcom/mojang/blaze3d/vertex/VertexSorting$DistanceFunction;)Lcom/mojang/blaze3d/vertex/VertexSorting;"), require = 0)
    private static VertexSorting planariumview$initialTransparencySort(VertexSorting.DistanceFunction original,
            PlanariumRenderer.StructureRenderData data, Level level, BlockPos renderPos, Vec3 cameraPosition) {
        return planariumview$miniSort(original, renderPos, cameraPosition);
    }

    /**
     * sort receives no camera, so the main camera's current position is read from the game
     * renderer instead.
     */
    @Redirect(method = "sort", at = @At(value = "INVOKE", target = "Lcom/mojang/blaze3d/vertex/VertexSorting;byDistance(Lcom/mojang/blaze3d/vertex/VertexSorting$DistanceFunction;)Lcom/mojang/blaze3d/vertex/VertexSorting;"), require = 0)
    private static VertexSorting planariumview$updatedTransparencySort(VertexSorting.DistanceFunction original,
            PlanariumRenderer.StructureRenderData data, BlockPos renderPos, RenderType renderType) {
        return planariumview$miniSort(original, renderPos, Minecraft.getInstance().gameRenderer.getMainCamera().getPosition());
    }

    /**
     * Trie la transparence depuis la camera du monde, exprimee relativement au
     * coin de la miniature.
     */
    @Unique
    private static VertexSorting planariumview$miniSort(VertexSorting.DistanceFunction original,
            BlockPos renderPos, Vec3 camera) {
        // When the mod is disabled, the original distance function is kept and Ars Nouveau's own
        // ordering stands.
        if (!Config.enabled()) return VertexSorting.byDistance(original);
        // The sort origin is the camera minus the mini's corner: a camera at (105.5, 70.0, 200.0)
        // with a corner at (100, 64, 196) gives (5.5, 6.0, 4.0).
        return VertexSorting.byDistance(
                (float) (camera.x - renderPos.getX()),
                (float) (camera.y - renderPos.getY()),
                (float) (camera.z - renderPos.getZ()));
    }

    /**
     * The slice begins at getRenderShape, so only isEmpty calls after it are redirected. When the
     * mod is enabled, that check always sees an empty fluid, so a block holding water still gets
     * its block model.
     */
    @Redirect(method = "generateRender", slice = @Slice(from = @At(value = "INVOKE", target = "Lnet/minecraft/world/level/block/state/BlockState;getRenderShape()Lnet/minecraft/world/level/block/RenderShape;")), at = @At(value = "INVOKE", target = "Lnet/minecraft/world/level/material/FluidState;isEmpty()Z"), require = 0)
    private static boolean planariumview$includeWaterloggedModel(FluidState fluid) {
        return Config.enabled() || fluid.isEmpty();
    }

    @Redirect(method = "generateRender", at = @At(value = "INVOKE", target = "Lnet/minecraft/client/renderer/block/BlockRenderDispatcher;renderLiquid(Lnet/minecraft/core/BlockPos;Lnet/minecraft/world/level/BlockAndTintGetter;Lcom/mojang/blaze3d/vertex/VertexConsumer;Lnet/minecraft/world/level/block/state/BlockState;Lnet/minecraft/world/level/material/FluidState;)V"), require = 0)
    private static void planariumview$fluidLayer(BlockRenderDispatcher dispatcher, BlockPos pos,
            BlockAndTintGetter world, VertexConsumer consumer, BlockState state, FluidState fluid,
            PlanariumRenderer.StructureRenderData data, Level level, BlockPos renderPos, Vec3 cameraPosition) {
        boolean enabled = Config.enabled();
        // The comparison is by identity, so only a second call with the very same BlockPos object
        // is dropped. The wrapper resets lastFluidPos to null before each generateRender.
        if (enabled && planariumview$lastFluidPos == pos) return;
        // Ars Nouveau's liquid consumer is rebuilt with the same pose and position. It writes to a
        // builder for the fluid's own layer, for example translucent for water, which is created
        // on first use in data.bufferBuilders.
        if (enabled && consumer instanceof LiquidBlockVertexConsumer liquid) {
            RenderType fluidLayer = ItemBlockRenderTypes.getRenderLayer(fluid);
            BufferBuilder builder = data.bufferBuilders.computeIfAbsent(fluidLayer,
                    type -> new BufferBuilder(data.getByteBuffer(type), type.mode(), type.format()));
            consumer = new LiquidBlockVertexConsumer(builder, liquid.pose(), liquid.pos());
        }
        dispatcher.renderLiquid(pos, world, consumer, state, fluid);
        // The position is recorded only when the mod is enabled and after renderLiquid returns, so
        // a draw that throws leaves the previous value in place.
        if (enabled) planariumview$lastFluidPos = pos;
    }

    @Redirect(method = "generateRender", at = @At(value = "INVOKE", target = "Lcom/hollingsworth/arsnouveau/client/renderer/tile/PlanariumRenderer;tesselateBlock(Lcom/hollingsworth/arsnouveau/client/renderer/world/CulledStatePos;Lnet/minecraft/client/renderer/block/ModelBlockRenderer;Lnet/minecraft/world/level/BlockAndTintGetter;Lnet/minecraft/client/resources/model/BakedModel;Lnet/minecraft/world/level/block/state/BlockState;Lnet/minecraft/core/BlockPos;Lcom/mojang/blaze3d/vertex/PoseStack;Lcom/mojang/blaze3d/vertex/VertexConsumer;Lnet/minecraft/util/RandomSource;JILnet/neoforged/neoforge/client/model/data/ModelData;Lnet/minecraft/client/renderer/RenderType;)V"), require = 0)
    private static void planariumview$templatePos(CulledStatePos tile, ModelBlockRenderer renderer,
            BlockAndTintGetter level, BakedModel model, BlockState state, BlockPos worldPos,
            PoseStack poseStack, VertexConsumer consumer, RandomSource random, long seed, int overlay,
            ModelData modelData, RenderType renderType) {
        // Both branches pass tile.pos in place of the worldPos argument. When
        // SnowRealMagicCompat.render returns true, the block counts as drawn through the callback,
        // as parts that each have their own state, model and pose with ModelData.EMPTY; otherwise
        // it is drawn once with its own model and data.
        if (Config.enabled() && SnowRealMagicCompat.render(level, state, tile.pos, renderType, poseStack,
                (partState, partModel, pose) -> PlanariumRenderer.tesselateBlock(tile, renderer, level,
                        partModel, partState, tile.pos, pose, consumer, random, seed, overlay, ModelData.EMPTY, renderType))) {
            return;
        }
        PlanariumRenderer.tesselateBlock(tile, renderer, level, model, state, tile.pos,
                poseStack, consumer, random, seed, overlay, modelData, renderType);
    }

    @Inject(method = "getLightColor(Lnet/minecraft/world/level/BlockAndTintGetter;Lnet/minecraft/world/level/block/state/BlockState;Lnet/minecraft/core/BlockPos;)I", at = @At("RETURN"), cancellable = true, require = 0)
    private static void planariumview$colorTag(BlockAndTintGetter level, BlockState state, BlockPos pos,
                                               CallbackInfoReturnable<Integer> cir) {
        // This runs after Ars Nouveau packs a block's light, whether or not the mod is enabled.
        // ClTag.tagBaked may change the packed value for that position.
        int packed = cir.getReturnValueI();
        int tagged = ClTag.tagBaked(packed, level, pos);
        if (tagged != packed) cir.setReturnValue(tagged);
    }

    /**
     * Pose le contexte couleur pour toute la construction du mesh, puis le
     * retire.
     */
    @WrapMethod(method = "generateRender", require = 0)
    private static void planariumview$colorScope(PlanariumRenderer.StructureRenderData data, Level level,
            BlockPos renderPos, Vec3 cameraPosition, Operation<Void> original) {
        // Clears the fluid dedupe so that a position left over from an earlier mesh cannot
        // suppress a fluid in this one.
        planariumview$lastFluidPos = null;
        if (data != null) MiniOutsideLight.applyShared(data, level, renderPos);
        // The color context opens even when data is null, with a null world, so the end call in
        // the finally block always has a matching begin.
        ColorCompat.begin(data != null ? data.fakeRenderingWorld : null);
        try {
            if (data != null) MiniParticles.readHues(data);
            original.call(data, level, renderPos, cameraPosition);
        } finally {
            ColorCompat.end();
            JarColor.clearMini();
        }
    }

    @Inject(method = "render(Lcom/hollingsworth/arsnouveau/common/block/tile/PlanariumTile;FLcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;II)V", at = @At("HEAD"), require = 0)
    private void planariumview$outsideLight(PlanariumTile tile, float partialTick, PoseStack poseStack,
            MultiBufferSource buffers, int packedLight, int packedOverlay, CallbackInfo ci) {
        // A null key or a missing cache entry leaves miniWorld null, and the block-entity redirect
        // then keeps the light it is given.
        PlanariumRenderer.StructureRenderData miniData = tile.key != null ? PlanariumRenderer.structureRenderData.get(tile.key) : null;
        planariumview$miniWorld = miniData != null ? miniData.fakeRenderingWorld : null;
        // Because these run at HEAD, these extras are emitted before Ars Nouveau draws the mini's
        // mesh and block entities in this call.
        MiniOutsideLight.check(tile);
        MiniParticles.seen(tile, packedLight);
        PlanariumFloor.render(tile, poseStack, buffers, packedLight);
        MiniEntities.render(tile, partialTick, poseStack, buffers, packedLight);
        SubLevelView.mini(tile, partialTick, poseStack, buffers);
        if (tile.key != null && Config.enabled()) GiantSprites.markMini(PlanariumRenderer.structureRenderData.get(tile.key));
    }

    @Inject(method = "render(Lcom/hollingsworth/arsnouveau/common/block/tile/PlanariumTile;FLcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;II)V", at = @At("RETURN"), require = 0)
    private void planariumview$miniWorldEnd(PlanariumTile tile, float partialTick, PoseStack poseStack,
            MultiBufferSource buffers, int packedLight, int packedOverlay, CallbackInfo ci) {
        // Cleared on return so that block entities rendered outside a planarium render do not see
        // this mini's world.
        planariumview$miniWorld = null;
    }

    /**
     * The fluid position last drawn in the current generateRender, which the fluid redirect
     * compares by identity.
     */
    @Unique
    private static BlockPos planariumview$lastFluidPos;

    /**
     * Set by the first relit block entity so that the debug line below is logged only once.
     */
    @Unique
    private static boolean planariumview$beLogged;

    /** Le monde de rendu de la miniature en cours de rendu (null hors rendu). */
    @Unique
    private static Level planariumview$miniWorld;

    @Redirect(method = "render(Lcom/hollingsworth/arsnouveau/common/block/tile/PlanariumTile;FLcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;II)V", at = @At(value = "INVOKE", target = "Lnet/minecraft/client/renderer/blockentity/BlockEntityRenderer;render(Lnet/minecraft/world/level/block/entity/BlockEntity;FLcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;II)V"), require = 0)
    private void planariumview$blockEntityLight(BlockEntityRenderer renderer, BlockEntity blockEntity, float partialTick,
            PoseStack poseStack, MultiBufferSource buffers, int packedLight, int packedOverlay) {
        // Renderers that SwingingLanternsCompat.skip picks out are not drawn inside the mini at
        // all.
        if (SwingingLanternsCompat.skip(renderer)) return;
        // When AmbersolCompat.render draws the block entity itself, the normal draw is skipped.
        if (Config.enabled() && AmbersolCompat.render(blockEntity, partialTick, poseStack, buffers)) return;
        int light = packedLight;
        // Relighting needs real lighting turned on and a LitRenderingWorld for the current mini.
        // Otherwise, or when the lookup throws, the caller's packed light is kept.
        if (Config.realLighting() && planariumview$miniWorld instanceof LitRenderingWorld lit) {
            try {
                // Calls Ars Nouveau's getLightColor, so the color-tag hook above also applies to
                // this value.
                light = PlanariumRenderer.getLightColor(lit, blockEntity.getBlockState(), blockEntity.getBlockPos());
            } catch (Exception ignored) {
                light = packedLight;
            }
            if (!planariumview$beLogged) {
                planariumview$beLogged = true;
                // sky and block unpack the two 0-15 channels; for example, 0x00F000F0 gives sky 15
                // and block 15.
                LoggerFactory.getLogger("planariumview").debug(
                        "[Planarium Panorama] Miniature : lumiere des blocs speciaux ({} : ciel {}, blocs {})",
                        BuiltInRegistries.BLOCK_ENTITY_TYPE.getKey(blockEntity.getType()),
                        LightTexture.sky(light), LightTexture.block(light));
            }
        }
        // Every block entity that reaches this point is drawn through CreateCopies with the chosen
        // light. The mini world is passed only when it is a PlanariumRenderingWorld, and null
        // otherwise.
        CreateCopies.render(renderer, blockEntity, planariumview$miniWorld instanceof PlanariumRenderingWorld world ? world : null,
                partialTick, poseStack, buffers, light, packedOverlay);
    }

}
