/*
 * Hooks the Ars Nouveau planarium renderer so the miniature structure looks more like the real
 * world when Config.enabled() is true. When enabled, translucent faces are sorted against the
 * camera, waterlogged blocks keep their model, fluids go to their own layer buffer, and block
 * models get template ModelData and an adjusted quad layer. generateRender is wrapped: per-build
 * state (last fluid position, outside light, colour scope, particle hues) is set before the
 * original body runs and cleared in a finally block. render is bracketed by HEAD and RETURN
 * injections that set and clear the static miniWorld, which the block-entity redirect reads in
 * between. Every injection uses require = 0, so a target the renderer lacks is skipped instead of
 * failing the mixin.
 */
package com.fenrimex.planariumview.mixin.integration.ars_nouveau;

import com.hollingsworth.arsnouveau.client.renderer.LiquidBlockVertexConsumer;
import com.hollingsworth.arsnouveau.client.renderer.PlanariumRenderingWorld;
import com.hollingsworth.arsnouveau.client.renderer.tile.PlanariumRenderer;
import com.hollingsworth.arsnouveau.client.renderer.world.CulledStatePos;
import com.hollingsworth.arsnouveau.common.block.tile.PlanariumTile;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.fenrimex.planariumview.client.jar.JarColor;
import com.fenrimex.planariumview.client.mini.MiniOutsideLight;
import com.fenrimex.planariumview.client.mini.MiniParticles;
import com.fenrimex.planariumview.client.mini.PlanariumFloor;
import com.fenrimex.planariumview.client.mini.entities.MiniEntities;
import com.fenrimex.planariumview.client.scenery.BlockModelData;
import com.fenrimex.planariumview.client.scenery.GiantSprites;
import com.fenrimex.planariumview.client.scenery.LitRenderingWorld;
import com.fenrimex.planariumview.client.scenery.SubLevelView;
import com.fenrimex.planariumview.core.config.Config;
import com.fenrimex.planariumview.integration.alexs_caves.AmbersolCompat;
import com.fenrimex.planariumview.integration.contraption_lights.ClTag;
import com.fenrimex.planariumview.integration.contraption_lights.ColorCompat;
import com.fenrimex.planariumview.integration.create.CreateCopies;
import com.fenrimex.planariumview.integration.snow_real_magic.SnowRealMagicCompat;
import com.fenrimex.planariumview.integration.swinging_lanterns.SwingingLanternsCompat;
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
import net.neoforged.neoforge.client.ChunkRenderTypeSet;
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

@Mixin(value = PlanariumRenderer.class, remap = false)
public abstract class PlanariumRendererMixin {

    // Tri de la transparence : données initiales (generateRender) puis recalculs (sort),
    // triés vers la vraie caméra.
    @Redirect(method = "generateRender",
            at = @At(value = "INVOKE",
                    target = "Lcom/mojang/blaze3d/vertex/VertexSorting;byDistance(Lcom/mojang/blaze3d/vertex/VertexSorting$DistanceFunction;)Lcom/mojang/blaze3d/vertex/VertexSorting;"),
            require = 0)
    private static VertexSorting planariumview$initialTransparencySort(
            VertexSorting.DistanceFunction original, PlanariumRenderer.StructureRenderData structureRenderData, Level level, BlockPos pos, Vec3 offset) {
        // During the initial build, the render offset stands in for the camera position; later
        // resorts use the live camera instead.
        return planariumview$miniSort(original, pos, offset);
    }

    @Redirect(method = "sort",
            at = @At(value = "INVOKE",
                    target = "Lcom/mojang/blaze3d/vertex/VertexSorting;byDistance(Lcom/mojang/blaze3d/vertex/VertexSorting$DistanceFunction;)Lcom/mojang/blaze3d/vertex/VertexSorting;"),
            require = 0)
    private static VertexSorting planariumview$updatedTransparencySort(
            VertexSorting.DistanceFunction original, PlanariumRenderer.StructureRenderData structureRenderData, BlockPos pos, RenderType renderType) {
        // Each resort reads the main camera at call time, so the order follows the camera as it
        // moves after the first build.
        return planariumview$miniSort(original, pos, Minecraft.getInstance().gameRenderer.getMainCamera().getPosition());
    }

    // Trie depuis la caméra exprimée relativement à la position de rendu ; sans la config, le tri d'origine.
    @Unique
    private static VertexSorting planariumview$miniSort(VertexSorting.DistanceFunction original, BlockPos pos, Vec3 cameraPos) {
        // With the config off this rebuilds exactly the sorting the untouched call would have
        // produced from the renderer's own distance function.
        if (!Config.enabled()) return VertexSorting.byDistance(original);
        // The sort point is the camera minus pos: camera (105.5, 70.0, -19.5) with pos (100, 64,
        // -20) gives (5.5, 6.0, 0.5), and the small differences are what get cast to float.
        return VertexSorting.byDistance((float) (cameraPos.x - pos.getX()),
                (float) (cameraPos.y - pos.getY()),
                (float) (cameraPos.z - pos.getZ()));
    }

    // Avec la config, l'état fluide est traité comme vide à cet endroit, pour que le modèle
    // des blocs waterloggués soit aussi dessiné.
    @Redirect(method = "generateRender",
            slice = @Slice(from = @At(value = "INVOKE",
                    target = "Lnet/minecraft/world/level/block/state/BlockState;getRenderShape()Lnet/minecraft/world/level/block/RenderShape;")),
            at = @At(value = "INVOKE", target = "Lnet/minecraft/world/level/material/FluidState;isEmpty()Z"),
            require = 0)
    private static boolean planariumview$includeWaterloggedModel(FluidState fluidState) {
        // The slice starts at the first getRenderShape call, so only isEmpty checks after it are
        // affected. With the config on, the fluid state is never read and true is returned.
        return Config.enabled() || fluidState.isEmpty();
    }

    /**
     * Last fluid drawn in the current build, reset to null by colorScope. It is compared by
     * reference, so only the very same BlockPos object counts as already drawn.
     */
    @Unique
    private static BlockPos planariumview$lastFluidPos;
    /**
     * Set after the first block-entity light debug line and never reset here, so that line is
     * logged at most once.
     */
    @Unique
    private static boolean planariumview$beLogged;
    /**
     * Rendering world of the planarium being rendered, set at render HEAD and cleared at RETURN.
     * It stays null when the tile has no key or no stored structure data.
     */
    @Unique
    private static net.minecraft.world.level.Level planariumview$miniWorld;

    // Avec la config, le liquide est rendu dans le tampon de sa propre couche de rendu,
    // et un même BlockPos n'est pas rendu deux fois de suite.
    @Redirect(method = "generateRender",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/client/renderer/block/BlockRenderDispatcher;renderLiquid(Lnet/minecraft/core/BlockPos;Lnet/minecraft/world/level/BlockAndTintGetter;Lcom/mojang/blaze3d/vertex/VertexConsumer;Lnet/minecraft/world/level/block/state/BlockState;Lnet/minecraft/world/level/material/FluidState;)V"),
            require = 0)
    private static void planariumview$fluidLayer(BlockRenderDispatcher dispatcher, BlockPos pos,
                                                 BlockAndTintGetter level, VertexConsumer consumer, BlockState state,
                                                 net.minecraft.world.level.material.FluidState fluidState,
                                                 PlanariumRenderer.StructureRenderData structureRenderData,
                                                 net.minecraft.world.level.Level level1, BlockPos pos1, Vec3 offset) {
        boolean compat = Config.enabled();
        // Même position que le dernier liquide rendu : déjà dessiné.
        boolean alreadyDrawn = compat && planariumview$lastFluidPos == pos;
        if (alreadyDrawn) return;

        // Only a LiquidBlockVertexConsumer is rewrapped, because its pose and pos are needed to
        // build the replacement; any other consumer is used unchanged.
        if (compat && consumer instanceof LiquidBlockVertexConsumer vc) {
            // Redirige le liquide vers le tampon de la couche de rendu propre au fluide.
            RenderType type = ItemBlockRenderTypes.getRenderLayer(fluidState);
            // The fluid layer's buffer is created on first use and stored in bufferBuilders, so
            // later fluids of the same layer write into the same buffer.
            BufferBuilder bb = structureRenderData.bufferBuilders.computeIfAbsent(type,
                    t -> new BufferBuilder(structureRenderData.getByteBuffer(t), t.mode(), t.format()));
            consumer = new LiquidBlockVertexConsumer(bb, vc.pose(), vc.pos());
        }
        dispatcher.renderLiquid(pos, level, consumer, state, fluidState);
        // Recorded only after drawing, so an immediate repeat with the same object is skipped. A
        // different BlockPos object with equal coordinates still draws.
        if (compat) planariumview$lastFluidPos = pos;
    }

    // Avec la config, le modèle reçoit ses ModelData depuis la position du gabarit et la couche de ses quads
    // est ajustée ; Snow Real Magic peut dessiner le bloc en plusieurs parties.
    @Redirect(method = "generateRender",
            at = @At(value = "INVOKE",
                    target = "Lcom/hollingsworth/arsnouveau/client/renderer/tile/PlanariumRenderer;tesselateBlock(Lcom/hollingsworth/arsnouveau/client/renderer/world/CulledStatePos;Lnet/minecraft/client/renderer/block/ModelBlockRenderer;Lnet/minecraft/world/level/BlockAndTintGetter;Lnet/minecraft/client/resources/model/BakedModel;Lnet/minecraft/world/level/block/state/BlockState;Lnet/minecraft/core/BlockPos;Lcom/mojang/blaze3d/vertex/PoseStack;Lcom/mojang/blaze3d/vertex/VertexConsumer;Lnet/minecraft/util/RandomSource;JILnet/neoforged/neoforge/client/model/data/ModelData;Lnet/minecraft/client/renderer/RenderType;)V"),
            require = 0)
    private static void planariumview$templatePos(CulledStatePos pos, ModelBlockRenderer modelRenderer,
                                            BlockAndTintGetter level, BakedModel model, BlockState state,
                                            BlockPos posOverride, PoseStack poseStack, VertexConsumer consumer,
                                            RandomSource random, long seed, int packedOverlay, ModelData modelData,
                                            RenderType renderTypeOverride) {
        // posOverride is ignored; the template position pos.pos, the model and the incoming
        // ModelData are combined by BlockModelData.of, and pos.pos is also what both tessellate
        // calls receive.
        if (Config.enabled()) modelData = BlockModelData.of(model, level, pos.pos, state, modelData);

        // A true result from SnowRealMagicCompat ends the method. Each part handed to the callback
        // is tessellated with empty ModelData and a layer computed from that part's own model and
        // state.
        if (Config.enabled() && SnowRealMagicCompat.render(level, state, pos.pos, renderTypeOverride, poseStack,
                (partState, partModel, partPose) -> PlanariumRenderer.tesselateBlock(pos, modelRenderer, level, partModel, partState, pos.pos, partPose, consumer, random,
                        seed, packedOverlay, ModelData.EMPTY, planariumview$quadLayer(partModel, partState, seed, ModelData.EMPTY, renderTypeOverride)))) return;
        // With the config off, the requested layer passes through unchanged.
        RenderType quadLayer = (Config.enabled())? planariumview$quadLayer(model, state, seed, modelData, renderTypeOverride) : renderTypeOverride;
        PlanariumRenderer.tesselateBlock(pos, modelRenderer, level, model, state, pos.pos, poseStack, consumer, random, seed, packedOverlay, modelData, quadLayer);
    }

    // Couche de rendu des quads : un modèle demandé en translucent mais qui ne déclare que cutout
    // est rendu en cutout ; sinon la couche demandée.
    @Unique
    private static RenderType planariumview$quadLayer(BakedModel model, BlockState state, long seed, ModelData modelData, RenderType renderTypeOverride) {
        // Only a translucent request can be changed; every other layer is returned as is.
        if (renderTypeOverride != RenderType.translucent()) return renderTypeOverride;
        try {
            // The render types are queried with a RandomSource seeded from the same seed used for
            // tessellation.
            ChunkRenderTypeSet layers = model.getRenderTypes(state, RandomSource.create(seed), modelData);
            // Layers {cutout} give cutout; {cutout, translucent} stay translucent; {solid} alone
            // also stays translucent, because cutout is absent.
            if (layers.contains(RenderType.translucent())) return renderTypeOverride;
            if (!layers.contains(RenderType.cutout())) return renderTypeOverride;
            return RenderType.cutout();
        } catch (RuntimeException t) {
            // A runtime error while querying the model falls back to the requested layer.
            return renderTypeOverride;
        }
    }

    // Laisse ClTag marquer la lumière calculée pour y porter la couleur des sources lumineuses.
    @Inject(method = "getLightColor(Lnet/minecraft/world/level/BlockAndTintGetter;Lnet/minecraft/world/level/block/state/BlockState;Lnet/minecraft/core/BlockPos;)I",
            at = @At("RETURN"), cancellable = true, require = 0)
    private static void planariumview$colorTag(BlockAndTintGetter level, BlockState state, BlockPos pos,
                                                 CallbackInfoReturnable<Integer> cir) {
        // getReturnValueI reads the int result directly, without unboxing an Integer.
        int original = cir.getReturnValueI();
        int light = ClTag.tagBaked(original, level, pos);
        // The return value is replaced only when ClTag actually changed it.
        if (light != original) cir.setReturnValue(light);
    }

    // Prépare la lumière extérieure, les couleurs et les teintes de particules le temps du rendu, puis les nettoie.
    @WrapMethod(method = "generateRender", require = 0)
    private static void planariumview$colorScope(PlanariumRenderer.StructureRenderData structureRenderData,
            net.minecraft.world.level.Level level, BlockPos pos, Vec3 offset, Operation<Void> original) {
        // Cleared at the start of every build, so a fluid position kept from an earlier build
        // cannot suppress the first fluid of this one.
        planariumview$lastFluidPos = null;
        if (structureRenderData != null) MiniOutsideLight.applyShared(structureRenderData, level, pos);
        // With no structure data, begin receives null instead of a rendering world.
        ColorCompat.begin(structureRenderData != null ? structureRenderData.fakeRenderingWorld : null);
        try {
            if (structureRenderData != null) MiniParticles.readHues(structureRenderData);
            original.call(structureRenderData, level, pos, offset);
        } finally {
            // Running in finally means ColorCompat.end and JarColor.clearMini run even when the
            // original throws, so colour state does not carry into the next render.
            ColorCompat.end();
            JarColor.clearMini();
        }
    }

    // Avant le rendu : retient le monde miniature et dessine plancher, entités et sous-niveaux de la miniature.
    @Inject(method = "render(Lcom/hollingsworth/arsnouveau/common/block/tile/PlanariumTile;FLcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;II)V",
            at = @At("HEAD"), require = 0)
    private void planariumview$outsideLight(PlanariumTile planarium, float partialTick, PoseStack poseStack,
                                             MultiBufferSource bufferSource, int packedLight, int packedOverlay,
                                             CallbackInfo ci) {
        // The structure data is looked up by the tile's key; a null key or missing entry leaves
        // miniWorld null, which turns off miniature lighting in blockEntityLight.
        PlanariumRenderer.StructureRenderData data = planarium.key != null ? PlanariumRenderer.structureRenderData.get(planarium.key) : null;
        planariumview$miniWorld = data != null ? data.fakeRenderingWorld : null;
        MiniOutsideLight.check(planarium);
        MiniParticles.seen(planarium, packedLight);
        // Floor, entities and sub-levels are all drawn at HEAD, before any of the original render
        // body runs.
        PlanariumFloor.render(planarium, poseStack, bufferSource, packedLight);
        MiniEntities.render(planarium, partialTick, poseStack, bufferSource, packedLight);
        SubLevelView.mini(planarium, partialTick, poseStack, bufferSource);
        // The lookup can return null here, and that value is passed to markMini as is.
        if (planarium.key != null && Config.enabled())
            GiantSprites.markMini(PlanariumRenderer.structureRenderData.get(planarium.key));
    }

    // Fin du rendu : oublie le monde miniature.
    @Inject(method = "render(Lcom/hollingsworth/arsnouveau/common/block/tile/PlanariumTile;FLcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;II)V",
            at = @At("RETURN"), require = 0)
    private void planariumview$miniWorldEnd(PlanariumTile planarium, float partialTick, PoseStack poseStack,
                                             MultiBufferSource bufferSource, int packedLight, int packedOverlay,
                                             CallbackInfo ci) {
        // Cleared so the world reference does not outlive this render call.
        planariumview$miniWorld = null;
    }

    // Rendu des block entities de la miniature, avec la lumière du monde miniature quand l'éclairage réel est actif.
    @Redirect(method = "render(Lcom/hollingsworth/arsnouveau/common/block/tile/PlanariumTile;FLcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;II)V",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/client/renderer/blockentity/BlockEntityRenderer;render(Lnet/minecraft/world/level/block/entity/BlockEntity;FLcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;II)V"),
            require = 0)
    private void planariumview$blockEntityLight(BlockEntityRenderer renderer, BlockEntity blockEntity, float partialTick, PoseStack poseStack, MultiBufferSource bufferSource, int packedLight, int packedOverlay) {
        // Block entities whose renderer SwingingLanternsCompat picks are not drawn at all.
        if (SwingingLanternsCompat.skip(renderer)) return;
        // On a true result from AmbersolCompat the regular draw below is skipped.
        if (Config.enabled() && AmbersolCompat.render(blockEntity, partialTick, poseStack, bufferSource)) return;
        int light = packedLight;
        // Recomputing the light needs both the real-lighting flag and a LitRenderingWorld;
        // otherwise the light supplied by the renderer is kept.
        if (Config.realLighting() && planariumview$miniWorld instanceof LitRenderingWorld lit) {
            try {
                // Light is recomputed at the block entity's own position in the miniature world,
                // and any exception falls back to the incoming light.
                light = PlanariumRenderer.getLightColor(lit, blockEntity.getBlockState(), blockEntity.getBlockPos());
            } catch (Exception e) { light = packedLight; }
            if (!planariumview$beLogged) {
                planariumview$beLogged = true;
                LoggerFactory.getLogger("planariumview").debug("[Planarium Panorama] Miniature : lumiere des blocs speciaux ({} : ciel {}, blocs {})",
                        BuiltInRegistries.BLOCK_ENTITY_TYPE.getKey(blockEntity.getType()), LightTexture.sky(light), LightTexture.block(light));
            }
        }
        // CreateCopies does the actual draw. It receives the miniature world only when that world
        // is a PlanariumRenderingWorld, and null otherwise.
        CreateCopies.render(renderer, blockEntity,
                planariumview$miniWorld instanceof PlanariumRenderingWorld frw ? frw : null,
                partialTick, poseStack, bufferSource, light, packedOverlay);
    }
}
