/*
 * Draws a blob shadow under each mob copy in the scenery, following the vanilla renderShadow
 * steps. frame() gathers the settings once per pass: the camera position in scenery space, the
 * dimension type and the sky darkening, which inside a known jar follow the source world. render()
 * then scans the block columns under the entity and emits one quad, through quad() and vertex(),
 * for each solid, lit support block. A null frame disables all shadows for that pass.
 */
package com.fenrimex.planariumview.client.scenery.entities;

import com.fenrimex.planariumview.client.sky.SkySync;
import com.fenrimex.planariumview.core.config.Config;
import com.fenrimex.planariumview.mixin.client.entities.EntityRenderDispatcherInvoker;
import com.fenrimex.planariumview.mixin.client.entities.EntityRendererShadowAccessor;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/** L'ombre d'une copie de mob, reprise des {@code EntityRenderer.renderShadow} vanilla. */
public final class MobShadows {
    /**
     * This is the vanilla shadow texture; vertex() centres it on the entity so that it spans two
     * radii.
     */
    private static final ResourceLocation TEXTURE = ResourceLocation.withDefaultNamespace("textures/misc/shadow.png");

    private MobShadows() {}

    /**
     * distanceScale multiplies the entity-to-camera offset before the distance fade, and
     * realLighting selects real block and sky light instead of full light 15.
     */
    public record Frame(Vector3f camera, DimensionType dimension, int skyDarken, boolean realLighting, float distanceScale) {}

    public static Frame frame(Matrix4f sceneryMatrix) {
        // This overload uses distanceScale 1 and the configured lighting mode.
        return frame(sceneryMatrix, 1f, Config.realLighting());
    }

    /** Capture une seule fois par passe les réglages communs aux ombres, ou null si les ombres
     * d'entités sont désactivées. */
    public static Frame frame(Matrix4f sceneryMatrix, float distanceScale, boolean realLighting) {
        Minecraft mc = Minecraft.getInstance();
        EntityRenderDispatcher dispatcher = mc.getEntityRenderDispatcher();
        // Returns null when there is no level, or when the shadow option or the dispatcher
        // disables shadows; render() then draws nothing.
        if (mc.level == null
                || !mc.options.entityShadows().get()
                || !((EntityRenderDispatcherInvoker) dispatcher).planariumview$shouldRenderShadow()) return null;
        DimensionType dimension = mc.level.dimensionType();
        // Dans un bocal connu, le type de dimension et l'assombrissement du ciel suivent la source.
        int skyDarken = mc.level.getSkyDarken();
        if (SkySync.inKnownJar(mc.level)) {
            ResourceLocation jarDimension = SkySync.sourceDimensionType();
            if (jarDimension != null) {
                DimensionType remote = mc.level.registryAccess()
                        .registryOrThrow(Registries.DIMENSION_TYPE).get(jarDimension);
                // An id that the local registry does not know leaves the local dimension type in
                // place.
                if (remote != null) dimension = remote;
            }
            skyDarken = skyDarken(SkySync.timeOfDay(mc.level), SkySync.rainLevel(mc.level),
                    SkySync.thunderLevel(mc.level));
        }
        return new Frame(camera(sceneryMatrix), dimension, skyDarken, realLighting, distanceScale);
    }

    private static Vector3f camera(Matrix4f sceneryMatrix) {
        // Inverting the scenery matrix and transforming the origin gives the camera position in
        // scenery coordinates.
        return new Matrix4f(sceneryMatrix).invert().transformPosition(new Vector3f());
    }

    /** Assombrissement du ciel, en niveaux comme {@code Level.getSkyDarken}. */
    private static int skyDarken(float timeOfDay, float rainLevel, float thunderLevel) {
        // With time 0, cos is 1, clamped to 0.25, so sky is 1 and the darkening is 0. At 0.5 the
        // clamp gives -0.25, so sky is 0 and the darkening is 11. Full rain alone scales 1 down to
        // 0.6875, which gives 3.
        double sky = 0.5 + 2.0 * Mth.clamp(Mth.cos(timeOfDay * (Mth.PI * 2f)), -0.25, 0.25);
        sky *= 1.0 - rainLevel * 5.0 / 16.0;
        sky *= 1.0 - thunderLevel * 5.0 / 16.0;
        return (int) ((1.0 - sky) * 11.0);
    }

    private static float strength(double distanceSquared, float rendererStrength) {
        // The fade runs linearly on squared distance and reaches zero at 256, that is 16 blocks:
        // at 8 blocks, 1 - 64/256 leaves 0.75 of the renderer strength.
        return (float) (Math.max(0.0, 1.0 - distanceSquared / 256.0) * rendererStrength);
    }

    private static int light(BlockAndTintGetter level, BlockPos pos, int skyDarken) {
        int block = level.getBrightness(LightLayer.BLOCK, pos);
        int sky = level.getBrightness(LightLayer.SKY, pos) - skyDarken;
        // Sky light is reduced by the frame's darkening before it is compared with block light.
        return Math.max(block, sky);
    }

    private static int alpha(float strength, double height, float blockBrightness) {
        // The shadow fades by half a unit for each block of height below the entity and is halved
        // overall: strength 1, height 0 and brightness 1 give 0.5, that is alpha 127.
        float clamped = Mth.clamp((strength - (float) height * 0.5f) * 0.5f * blockBrightness, 0f, 1f);
        return Mth.floor(clamped * 255f);
    }

    /** Trace l'ombre de l'entité sur les blocs pleins situés sous elle. */
    public static void render(Frame frame, Entity entity, Level level, PoseStack poseStack, MultiBufferSource bufferSource) {
        if (frame == null || entity.isInvisible()) return;
        EntityRenderDispatcher dispatcher = Minecraft.getInstance().getEntityRenderDispatcher();
        EntityRenderer<Entity> renderer = dispatcher.getRenderer(entity);
        if (!(renderer instanceof EntityRendererShadowAccessor shadow)) return;
        // The radius is capped at 32, which bounds the scan to at most 65 by 65 columns.
        float radius = Math.min(shadow.planariumview$shadowRadius(entity), 32f);
        double worldX = entity.getX();
        double worldY = entity.getY();
        double worldZ = entity.getZ();
        double dx = (worldX - frame.camera().x) * frame.distanceScale();
        double dy = (worldY - frame.camera().y) * frame.distanceScale();
        double dz = (worldZ - frame.camera().z) * frame.distanceScale();
        float strength = strength(dx * dx + dy * dy + dz * dz, shadow.planariumview$shadowStrength());
        // The distance check happens first, so far or zero-radius shadows skip the block scan
        // completely.
        if (radius <= 0f || strength <= 0f) return;

        // The scan goes down from the entity's block by strength/0.5 blocks, or by the radius if
        // that is smaller, since lower cells would fade to zero alpha.
        int minY = Mth.floor(worldY - Math.min(strength / 0.5f, radius));
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        VertexConsumer vertices = bufferSource.getBuffer(RenderType.entityShadow(TEXTURE));
        poseStack.pushPose();
        try {
            // Translating to the entity makes every quad coordinate relative to it; the finally
            // block pops the pose even if drawing throws.
            poseStack.translate(worldX, worldY, worldZ);
            for (int z = Mth.floor(worldZ - radius); z <= Mth.floor(worldZ + radius); z++) {
                for (int x = Mth.floor(worldX - radius); x <= Mth.floor(worldX + radius); x++) {
                    for (int y = minY; y <= Mth.floor(worldY); y++) {
                        pos.set(x, y, z);
                        BlockPos supportPos = pos.below();
                        BlockState below = level.getBlockState(supportPos);
                        // Only blocks with a full collision box that are actually rendered can
                        // hold a shadow; pos is the cell above the support block.
                        if (below.getRenderShape() == RenderShape.INVISIBLE
                                || !below.isCollisionShapeFullBlock(level, supportPos)) continue;
                        int light = frame.realLighting() ? light(level, pos, frame.skyDarken()) : 15;
                        // With real lighting off, light is fixed at 15, so this check never skips
                        // a cell.
                        if (light <= 3) continue;
                        VoxelShape shape = below.getShape(level, supportPos);
                        if (shape.isEmpty()) continue;
                        int alpha = alpha(strength, worldY - y, LightTexture.getBrightness(frame.dimension(), light));
                        if (alpha > 0) quad(poseStack.last(), vertices, pos, shape.bounds(),
                                worldX, worldY, worldZ, radius, alpha);
                    }
                }
            }
        } finally {
            poseStack.popPose();
        }
    }

    private static void quad(PoseStack.Pose pose, VertexConsumer vertices, BlockPos pos, AABB bounds,
                             double x, double y, double z, float radius, int alpha) {
        // The quad is horizontal at height pos.y plus the shape's minY, spans the shape's x and z
        // bounds, and is offset by the entity position to match the translated pose.
        float minX = (float) (pos.getX() + bounds.minX - x);
        float maxX = (float) (pos.getX() + bounds.maxX - x);
        float minY = (float) (pos.getY() + bounds.minY - y);
        float minZ = (float) (pos.getZ() + bounds.minZ - z);
        float maxZ = (float) (pos.getZ() + bounds.maxZ - z);
        vertex(pose, vertices, minX, minY, minZ, radius, alpha);
        vertex(pose, vertices, minX, minY, maxZ, radius, alpha);
        vertex(pose, vertices, maxX, minY, maxZ, radius, alpha);
        vertex(pose, vertices, maxX, minY, minZ, radius, alpha);
    }

    private static void vertex(PoseStack.Pose pose, VertexConsumer vertices, float x, float y, float z,
                               float radius, int alpha) {
        vertices.addVertex(pose, x, y, z)
                .setColor(255, 255, 255, alpha)
                .setUv(-x / (2f * radius) + 0.5f, -z / (2f * radius) + 0.5f)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(0xF000F0)
                .setNormal(pose, 0f, 1f, 0f);
    }

}
