/*
 * Decides whether a living entity is hidden behind scenery blocks from the camera's point of view.
 * prepare builds a VoxelOcclusion grid of opaque, fully solid blocks from the render data, and
 * rebuilds it only when the render data or SceneryPatcher.sceneryVersion changes. It also records
 * the camera position in scenery space and starts a new frame on the grid. hidden then queries
 * that grid, and it answers false when no grid is set.
 */
package com.fenrimex.planariumview.client.scenery;

import com.hollingsworth.arsnouveau.client.renderer.tile.PlanariumRenderer;
import com.hollingsworth.arsnouveau.client.renderer.world.CulledStatePos;
import com.fenrimex.planariumview.core.config.Config;

import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.model.data.ModelData;

import org.joml.Matrix4f;
import org.joml.Vector3f;

final class SceneryMobOcclusion {
    private static PlanariumRenderer.StructureRenderData source;
    private static int version;
    private static VoxelOcclusion visibility;
    private static Vec3 camera;

    static void prepare(PlanariumRenderer.StructureRenderData renderData, Matrix4f sceneryToCamera) {
        // With the option off, in flight view, or while any section is queued or failed, the state
        // is cleared, so hidden returns false for every entity.
        if (!Config.outsideMobs() || FlightView.active()
                || !SceneryMeshes.pendingSections.isEmpty() || !SceneryMeshes.failedSections.isEmpty()) {
            clear();
            return;
        }
        if (source != renderData || version != SceneryPatcher.sceneryVersion) {
            clear();
            VoxelOcclusion.Grid grid = new VoxelOcclusion.Grid(2 * SceneryState.currentRadius + 1);
            // Solidity per block state, cached by identity for this build so that each distinct
            // state's model is checked once.
            Map<BlockState, Boolean> solids = new IdentityHashMap<>();
            for (CulledStatePos statePos : renderData.statePosCache) {
                try {
                    // A block must pass occluder before its model is checked. A state that throws
                    // while being checked is left out of the grid.
                    if (occluder(statePos.state, renderData.fakeRenderingWorld, statePos.pos) &&
                            solids.computeIfAbsent(statePos.state, SceneryMobOcclusion::solidModel)) {
                        grid.set(statePos.pos.getX(), statePos.pos.getY(), statePos.pos.getZ());
                    }
                } catch (RuntimeException | LinkageError ignored) {
                    // Un modèle tiers invalide n'est simplement pas compté comme occultant.
                }
            }
            visibility = new VoxelOcclusion(grid);
            source = renderData;
            version = SceneryPatcher.sceneryVersion;
        }
        camera = camera(sceneryToCamera);
        visibility.beginFrame();
    }

    /**
     * Inverts a copy of the matrix, leaving the caller's untouched, and maps the origin through
     * it; the result is the camera position in scenery coordinates.
     */
    static Vec3 camera(Matrix4f sceneryToCamera) {
        Vector3f position = new Matrix4f(sceneryToCamera).invert().transformPosition(new Vector3f());
        return new Vec3(position.x, position.y, position.z);
    }

    static boolean occluder(BlockState state, BlockGetter level, BlockPos pos) {
        return state.getRenderShape() == RenderShape.MODEL
                && !state.hasBlockEntity()
                && !(state.getBlock() instanceof LeavesBlock)
                && !(state.getBlock() instanceof SlabBlock)
                && !(state.getBlock() instanceof StairBlock)
                && state.isSolidRender(level, pos);
    }

    /**
     * Solid only if the model has at least one render type and all of them are solid: solid plus
     * cutout gives false, and no render types at all also gives false.
     */
    private static boolean solidModel(BlockState state) {
        BakedModel model = Minecraft.getInstance().getBlockRenderer().getBlockModel(state);
        boolean solid = false;
        for (RenderType layer : model.getRenderTypes(state, RandomSource.create(0L), ModelData.EMPTY)) {
            if (layer != RenderType.solid()) return false;
            solid = true;
        }
        return solid;
    }

    /**
     * Glowing, custom-named, name-showing and leashed entities are never reported hidden.
     */
    static boolean hidden(Entity entity, AABB planariumBox) {
        return visibility != null && entity instanceof LivingEntity &&
                !entity.isCurrentlyGlowing() && !entity.hasCustomName() && !entity.shouldShowName() &&
                !(entity instanceof Mob mob && mob.isLeashed()) &&
                visibility.hidden(entity, camera, planariumBox);
    }

    static void clear() {
        visibility = null;
        source = null;
        camera = null;
    }
}
