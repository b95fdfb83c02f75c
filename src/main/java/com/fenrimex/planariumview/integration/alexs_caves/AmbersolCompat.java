/*
 * Draws the rays of Alex's Caves' ambersol block entity, reaching its accessors and render type by
 * name. init() resolves them once, and if any lookup fails, entityClass stays null and render()
 * declines every block entity. draw() finds where the current pose puts the block and sizes the
 * rays by distance. It then emits one fading triangle per light from a fresh pose stack turned to
 * face the camera.
 */
package com.fenrimex.planariumview.integration.alexs_caves;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.lang.reflect.Method;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Draws the spinning, camera-facing rays of Alex's Caves' ambersol block entity. Every reference
 * is by name, Alex's Caves is optional.
 */
public final class AmbersolCompat {

    private static final Logger LOGGER = LoggerFactory.getLogger("planariumview");
    private static final String BLOCK_ENTITY =
            "com.github.alexmodguy.alexscaves.server.block.blockentity.AmbersolBlockEntity";
    /** sin 60°. */
    private static final float HALF_SQRT_3 = (float) (Math.sqrt(3.0D) / 2.0D);

    private static boolean initialized;
    private static Class<?> entityClass;
    private static Method lights;
    private static Method rotSpeed;
    private static Method rotOffset;
    private static Method shine;

    private AmbersolCompat() {
    }

    private static void init() {
        // Runs once, and a failed lookup is not retried.
        if (initialized) return;
        initialized = true;
        try {
            entityClass = Class.forName(BLOCK_ENTITY);
            lights = entityClass.getMethod("getLights");
            rotSpeed = entityClass.getMethod("getRotSpeed");
            rotOffset = entityClass.getMethod("getRotOffset");
            shine = Class.forName("com.github.alexmodguy.alexscaves.client.render.ACRenderTypes")
                    .getMethod("getAmbersolShine");
            LOGGER.info("[Planarium Panorama] Alex's Caves detecte : rayons de l'ambersol dessines a leur place");
        } catch (Throwable t) {
            // Clearing entityClass alone turns the feature off, since render() checks only that
            // field.
            entityClass = null;
        }
    }

    /** Draws an ambersol's rays; true when the block entity is an ambersol. */
    public static boolean render(BlockEntity blockEntity, float partialTick, PoseStack poseStack,
                                 MultiBufferSource bufferSource) {
        init();
        if (entityClass == null || !entityClass.isInstance(blockEntity)) return false;
        try {
            draw(blockEntity, partialTick, poseStack, bufferSource);
        } catch (Throwable t) {
            LOGGER.debug("[Planarium Panorama] Rayons de l'ambersol ignores", t);
        }
        // True even when drawing threw, since the entity is still an ambersol.
        return true;
    }

    private static void draw(BlockEntity blockEntity, float partialTick, PoseStack poseStack,
                             MultiBufferSource bufferSource) throws ReflectiveOperationException {
        Minecraft mc = Minecraft.getInstance();
        Entity viewer = mc.getCameraEntity();
        if (viewer == null) return;

        // Scale the rays to the size the block is drawn at
        Matrix4f matrix = poseStack.last().pose();
        // Block centre in the space the pose maps into. size is the pose's x scale, so
        // center.length()/size is the distance in the drawn scene's block units: a pose scaled by
        // 0.5 with the centre 25 away gives 50.
        Vector3f center = matrix.transformPosition(0.5f, 0.5f, 0.5f, new Vector3f());
        float size = matrix.getScale(new Vector3f()).x;
        if (size <= 0f) return;
        // Ray size follows a sine over the distance, capped at 200 blocks
        double distance = Math.min(center.length() / size, 200d);
        // Square root of half a sine period: distance 100 gives 3, 50 gives about 2.52, and 0
        // gives 0, which returns below. At the 200 cap the scale is close to zero.
        float scale = (float) Math.pow(Math.sin(distance / 200d * Math.PI), 0.5d) * 3f;
        if (scale <= 0f) return;

        int count = (int) lights.invoke(blockEntity);
        float speed = (float) rotSpeed.invoke(blockEntity);
        float offset = (float) rotOffset.invoke(blockEntity);
        RenderType type = (RenderType) shine.invoke(null);

        // Time follows the camera entity's tick count, so spin and swing are tied to the viewer
        // rather than to the block.
        float time = viewer.tickCount + partialTick;
        float spin = time * speed * 0.3f;
        float swing = time * 0.1f;
        Quaternionf camera = mc.getEntityRenderDispatcher().cameraOrientation();

        // A fresh stack starts from identity and is placed at the transformed centre and rescaled,
        // so the camera rotation applies without the block's own rotation.
        PoseStack rays = new PoseStack();
        rays.translate(center.x, center.y, center.z);
        rays.scale(size, size, size);
        rays.mulPose(camera);
        rays.mulPose(Axis.ZN.rotationDegrees(offset));
        VertexConsumer consumer = bufferSource.getBuffer(type);
        for (int i = 0; i < count; i++) {
            // Length swings between 2 and 4 times scale and width between 0.8 and 1 times scale,
            // with i shifting each ray's phase.
            float length = (float) (3D + Math.sin(swing + i * 2D)) * scale;
            float width = (float) (1D - 0.2F * Math.abs(Math.cos(swing - i * Math.PI * 0.5D))) * scale;
            rays.pushPose();
            // Rays spread evenly over the circle: with 4 rays they sit 90° apart, all turning with
            // spin.
            rays.mulPose(Axis.ZN.rotationDegrees(spin - (float) i / count * 360f));
            Matrix4f m = rays.last().pose();
            // Opaque at the centre, fading to zero alpha at the outer edge.
            consumer.addVertex(m, 0f, 0f, 0f).setColor(255, 254, 233, 230);
            consumer.addVertex(m, -HALF_SQRT_3 * width, length, 0f).setColor(215, 89, 32, 0);
            consumer.addVertex(m, HALF_SQRT_3 * width, length, 0f).setColor(215, 89, 32, 0);
            consumer.addVertex(m, -HALF_SQRT_3 * width, length, 0f).setColor(215, 89, 32, 0);
            rays.popPose();
        }
    }
}
