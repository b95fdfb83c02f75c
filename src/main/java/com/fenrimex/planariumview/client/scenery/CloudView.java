/*
 * Draws a tiled cloud layer inside the jar from a SHAPE-square occupancy grid sampled once from
 * the clouds texture. draw returns early unless the config, sky state, cloud setting and source
 * cloud height all allow clouds. It then computes the anchor, placement, scrolled cell position
 * and cell count, and calls rebuild when any input recorded in the built fields differs. The mesh
 * lies around the base cell in local coordinates with white vertex colours. The source cloud
 * colour comes in per draw through the shader colour, and the sub-cell scroll offset through
 * localPlacement. clear drops all cached state, including the shape and the GPU buffer.
 */
package com.fenrimex.planariumview.client.scenery;

import com.fenrimex.planariumview.client.sky.SkySync;
import com.fenrimex.planariumview.core.config.Config;
import com.fenrimex.planariumview.core.network.OutsideViewPayload;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.logging.LogUtils;

import java.io.InputStream;
import java.lang.ref.WeakReference;

import net.minecraft.client.CloudStatus;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4d;
import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.lwjgl.opengl.GL11;
import org.slf4j.Logger;

/**
 * Clouds for the planarium jar: a slab at the source dimension's cloud height (from
 * {@link SkySync}), tinted with the source's cloud colour, scrolled with game time, and faded
 * toward the far plane. The cloud shape is read from the vanilla clouds texture. Fancy mode adds
 * a top face and wall panels along the shape's edges.
 */
final class CloudView {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final ResourceLocation CLOUDS = ResourceLocation.withDefaultNamespace("textures/environment/clouds.png");
    /**
     * Size of one cloud cell.
     */
    private static final float CELL = 12.0F;
    /**
     * Thickness of fancy clouds.
     */
    private static final float THICK = 4.0F;
    /**
     * Upper bound on the cells built on each side of the centre cell.
     */
    private static final int MAX_CELLS = 10;
    /**
     * Minimum alpha (0..255) for a clouds texture pixel to count as cloud.
     */
    private static final int OCCUPIED = 26;
    /**
     * Side of the occupancy grid; being a power of two lets filled wrap indices with a mask.
     */
    private static final int SHAPE = 256;

    /**
     * Occupancy indexed x + y * SHAPE, null until loadShape succeeds; shapeFailed stops repeated
     * load attempts.
     */
    private static boolean[] shape;
    private static boolean shapeFailed;
    private static VertexBuffer buffer;
    private static boolean built;
    /**
     * False when the last rebuild found no filled cell, so the stale buffer contents are not
     * drawn.
     */
    private static boolean hasMesh;
    /**
     * Inputs of the last rebuild, compared by needsRebuild.
     */
    private static int builtCi, builtCj, builtCells;
    private static boolean builtFancy;
    private static float builtBottom, builtFar;
    private static long builtTime;
    /**
     * Held weakly so a recorded level can still be collected.
     */
    private static WeakReference<ClientLevel> builtLevel = new WeakReference<>(null);

    private CloudView() {
    }

    /**
     * Renders the cloud slab into the jar.
     */
    static void draw(Matrix4f modelView, Matrix4f projection, Vec3 camera, float partialTick, OutsideViewPayload source, int radius) {
        Minecraft minecraft = Minecraft.getInstance();
        ClientLevel level = minecraft.level;
        if (source == null || level == null || !Config.clouds()) return;
        // Clouds show only where the sky is active and not underground.
        if (!SkySync.skyActive(level) || SkySync.underground(level)) return;
        CloudStatus status = minecraft.options.getCloudsType();
        if (status == CloudStatus.OFF) return;
        float cloudHeight = SkySync.sourceCloudHeight();
        // NaN means no source cloud height is known; loadShape fails when the texture could not be
        // read.
        if (Float.isNaN(cloudHeight) || !loadShape()) return;

        // The default anchor sits radius blocks from the source origin on each axis; a moving
        // anchor from SubLevelView replaces it.
        BlockPos anchor = source.origin().offset(radius, radius, radius);
        BlockPos moving = SubLevelView.anchorPosition();
        if (moving != null) anchor = moving;
        // Points pass through the source frame first, then the scale, then the translation.
        Matrix4f placement = new Matrix4f(new Matrix4d()
            .translation(CloudView.ORIGIN_XZ, CloudView.ORIGIN_Y, CloudView.ORIGIN_XZ)
            .scale(CloudView.COORDINATE)
            .mul(SubLevelView.sourceFrame(anchor, 0)));
        float far = minecraft.gameRenderer.getDepthFar();
        // Far plane divided by ClientView.GIANT; this reach both culls the slab and sizes the
        // grid.
        float ahead = far / ClientView.GIANT;
        // Cloud bottom relative to the anchor: a cloud height of 192 with the anchor at y 64 gives
        // 128.33.
        float bottom = cloudHeight + 0.33F - anchor.getY();
        float top = status == CloudStatus.FANCY ? bottom + THICK : bottom;
        // The slab lies wholly above or below the reach, so nothing is built or drawn.
        if (bottom > ahead || top < -ahead) return;

        // Clouds drift 0.03 blocks per tick along x: after 1000 ticks, 30 blocks, or 2.5 cells.
        double drifted = (level.getGameTime() + partialTick) * 0.03;
        double cu = (anchor.getX() + drifted) / CELL;
        double cv = anchor.getZ() / CELL + 0.33;
        int ci = Mth.floor(cu);
        int cj = Mth.floor(cv);
        // With ahead 50, ceil(50 / 12) + 1 gives 6 cells per side, capped at 10; the grid spans 2
        // * cells + 1 cells each way.
        int cells = Math.min(MAX_CELLS, Mth.ceil(ahead / CELL) + 1);

        // The cloud colour is read inside the source's weather scope.
        float red, green, blue;
        SkySync.enterWeatherScope();
        try {
            Vec3 cloudColor = level.getCloudColor(partialTick);
            red = (float) cloudColor.x;
            green = (float) cloudColor.y;
            blue = (float) cloudColor.z;
        } finally {
            SkySync.exitWeatherScope();
        }

        // Alpha falls linearly from full at 55% of the far distance to zero at 95%.
        float fadeStart = far * 0.55F;
        float fadeEnd = far * 0.95F;
        // The buffer holds local geometry around its own origin; the placement is applied per draw.
        Matrix4f localPlacement = localPlacement(placement, cu, cv, ci, cj, bottom);
        boolean fancy = status == CloudStatus.FANCY;
        // Changes every 10 ticks, forcing a periodic rebuild that refreshes the camera-based fade.
        long contentTime = level.getGameTime() / 10L;
        if (needsRebuild(level, ci, cj, cells, fancy, bottom, far, contentTime)
                && !rebuild(localPlacement, camera, fadeStart, fadeEnd, ci, cj, cells, fancy)) {
            return;
        }
        // rebuild leaves the recorded fields untouched, so this repeated check still reports the
        // change and the new inputs are recorded here.
        if (needsRebuild(level, ci, cj, cells, fancy, bottom, far, contentTime)) {
            built = true; builtCi = ci; builtCj = cj; builtCells = cells;
            builtFancy = fancy; builtBottom = bottom; builtFar = far; builtTime = contentTime; builtLevel = new WeakReference<>(level);
        }
        if (!hasMesh || buffer == null) return;
        Matrix4f pose = new Matrix4f(modelView).mul(localPlacement);
        // The current shader colour is saved for restoring and multiplied, so an existing tint
        // combines with the cloud colour.
        float[] savedColour = RenderSystem.getShaderColor().clone();
        RenderSystem.setShaderColor(savedColour[0] * red, savedColour[1] * green, savedColour[2] * blue, savedColour[3]);
        RenderSystem.enableDepthTest();
        RenderSystem.disableCull();
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        try {
            buffer.bind();
            // Depth pre-pass with colour writes off, then the colour pass against that depth, so
            // only the nearest cloud surface shows.
            RenderSystem.colorMask(false, false, false, false);
            buffer.drawWithShader(pose, projection, GameRenderer.getPositionColorShader());
            RenderSystem.colorMask(true, true, true, true);
            // LEQUAL lets the colour pass succeed on fragments whose depth equals what the
            // pre-pass wrote.
            RenderSystem.depthFunc(GL11.GL_LEQUAL);
            buffer.drawWithShader(pose, projection, GameRenderer.getPositionColorShader());
        } finally {
            VertexBuffer.unbind();
            RenderSystem.colorMask(true, true, true, true);
            RenderSystem.setShaderColor(savedColour[0], savedColour[1], savedColour[2], savedColour[3]);
            RenderSystem.disableBlend();
            RenderSystem.enableCull();
        }
    }

    /**
     * The slab's placement: offsets the base cell from the scrolled cloud position and lifts it to
     * the cloud bottom.
     */
    static Matrix4f localPlacement(Matrix4f placement, double cu, double cv, int ci, int cj, float bottom) {
        // For example, cu = 10.4 with ci = 10 shifts the slab by -4.8 blocks along x.
        return new Matrix4f(placement)
            .translate((float) ((ci - cu) * CELL), bottom, (float) ((cj - cv) * CELL));
    }

    private static boolean needsRebuild(ClientLevel level, int baseU, int baseV, int cells, boolean fancy, float bottom, float far, long contentTime) {
        // Cloud bottom may move up to one block before a rebuild; every other input must match
        // exactly.
        return !built
            || builtLevel.get() != level
            || baseU != builtCi
            || baseV != builtCj
            || cells != builtCells
            || fancy != builtFancy
            || Math.abs(bottom - builtBottom) > 1f
            || far != builtFar
            || contentTime != builtTime;
    }

    static void clear() {
        built = false;
        hasMesh = false;
        builtLevel.clear();
        shape = null;
        shapeFailed = false;
        VertexBuffer gone = buffer;
        buffer = null;
        if (gone != null) {
            // May be called off the render thread.
            if (RenderSystem.isOnRenderThread()) {
                gone.close();
            } else {
                RenderSystem.recordRenderCall(gone::close);
            }
        }
    }

    private static boolean rebuild(Matrix4f placement, Vec3 camera, float fadeStart, float fadeEnd, int baseU, int baseV, int cells, boolean fancy) {
        // Vertex colours stay white; the tint comes from the shader colour in draw, so colour
        // changes need no rebuild.
        float red = 1f, green = 1f, blue = 1f;
        BufferBuilder builder = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);
        Builder slab = new Builder(builder, camera, placement, fadeStart, fadeEnd);
        float bottom = 0f;
        float top = fancy ? THICK : 0f;
        // Visits the (2 * cells + 1) squared cells around the base cell.
        for (int i = baseU - cells; i <= baseU + cells; i++) {
            for (int j = baseV - cells; j <= baseV + cells; j++) {
                if (!filled(i, j)) continue;
                // The base cell spans 0..12 on local x and z; neighbours are offset by whole
                // cells.
                float u0 = (i - baseU) * CELL;
                float u1 = u0 + CELL;
                float v0 = (j - baseV) * CELL;
                float v1 = v0 + CELL;
                if (!fancy) {
                    slab.quad(u0, bottom, v0, u1, bottom, v0, u1, bottom, v1, u0, bottom, v1, red, green, blue, 1f);
                } else {
                    // Underside at 0.7, then top, then the edge walls darker (0.9 on the x sides,
                    // 0.8 on the z sides), emitted only against empty cells.
                    slab.quad(u0, bottom, v0, u1, bottom, v0, u1, bottom, v1, u0, bottom, v1, red, green, blue, 0.7f);
                    slab.quad(u0, top, v0, u0, top, v1, u1, top, v1, u1, top, v0, red, green, blue, 1f);
                    // Walls appear only next to empty cells, so faces shared by two cloudy cells
                    // are not emitted.
                    if (!filled(i - 1, j)) slab.quad(u0, bottom, v0, u0, bottom, v1, u0, top, v1, u0, top, v0, red, green, blue, 0.9f);
                    if (!filled(i + 1, j)) slab.quad(u1, bottom, v0, u1, top, v0, u1, top, v1, u1, bottom, v1, red, green, blue, 0.9f);
                    if (!filled(i, j - 1)) slab.quad(u0, bottom, v0, u0, top, v0, u1, top, v0, u1, bottom, v0, red, green, blue, 0.8f);
                    if (!filled(i, j + 1)) slab.quad(u0, bottom, v1, u1, bottom, v1, u1, top, v1, u0, top, v1, red, green, blue, 0.8f);
                }
            }
        }

        MeshData result = builder.build();
        // build gives null when no quad was added.
        if (result == null) {
            // No cloudy cell in range: nothing to draw, and the old mesh must not be drawn.
            hasMesh = false;
            return true;
        }
        if (buffer == null) buffer = new VertexBuffer(VertexBuffer.Usage.DYNAMIC);
        buffer.bind();
        try {
            buffer.upload(result);
        } finally {
            VertexBuffer.unbind();
        }
        hasMesh = true;
        return true;
    }

    private static boolean filled(int i, int j) {
        // The mask wraps any index into the grid: -1 maps to 255 and 300 to 44.
        return shape[(i & (SHAPE - 1)) + (j & (SHAPE - 1)) * SHAPE];
    }

    private static boolean loadShape() {
        if (shape != null) return true;
        if (shapeFailed) return false;
        // Any failure while opening or decoding is logged once and marks the shape as failed.
        try (InputStream stream = Minecraft.getInstance().getResourceManager().open(CLOUDS)) {
            try (NativeImage image = NativeImage.read(stream)) {
                int width = image.getWidth();
                int height = image.getHeight();
                boolean[] cells = new boolean[SHAPE * SHAPE];
                for (int x = 0; x < SHAPE; x++) {
                    for (int y = 0; y < SHAPE; y++) {
                        // Nearest-pixel sampling onto the grid: for a 512-wide texture, x = 3
                        // reads pixel 6.
                        int pixel = image.getPixelRGBA(x * width / SHAPE, y * height / SHAPE);
                        // The alpha byte sits in the top 8 bits; the unsigned shift yields 0..255.
                        cells[x + y * SHAPE] = (pixel >>> 24) >= OCCUPIED;
                    }
                }
                shape = cells;
                return true;
            }
        } catch (Exception failure) {
            LOGGER.warn("[Planarium Panorama] Texture des nuages illisible, pas de nuages dans le bocal", failure);
            shapeFailed = true;
            return false;
        }
    }

    /**
     * Scale and offset that map source blocks into the jar's virtual space.
     */
    private static final double COORDINATE = 32.160804748535156D;
    private static final double ORIGIN_XZ = -0.08040200918912888D;
    private static final double ORIGIN_Y = -25.080402374267578D;

    private record Builder(BufferBuilder builder, Vec3 camera, Matrix4f placement, Vector3f scratch, float fadeStart, float fadeEnd) {
        Builder(BufferBuilder builder, Vec3 camera, Matrix4f placement, float fadeStart, float fadeEnd) {
            this(builder, camera, placement, new Vector3f(), fadeStart, fadeEnd);
        }

        /**
         * Emits one cloud face with shading and distance fade.
         */
        void quad(float x0, float y0, float z0, float x1, float y1, float z1, float x2, float y2, float z2, float x3, float y3, float z3, float red, float green, float blue, float shade) {
            vertex(x0, y0, z0, red, green, blue, shade);
            vertex(x1, y1, z1, red, green, blue, shade);
            vertex(x2, y2, z2, red, green, blue, shade);
            vertex(x3, y3, z3, red, green, blue, shade);
        }

        /**
         * Emits one cloud vertex, faded by the distance between its placed position and the camera.
         */
        private void vertex(float x, float y, float z, float red, float green, float blue, float shade) {
            // Only the placed copy in scratch measures distance to the camera; the vertex itself
            // is written in local coordinates.
            placement.transformPosition(scratch.set(x, y, z));
            double distanceX = scratch.x - camera.x;
            double distanceY = scratch.y - camera.y;
            double distanceZ = scratch.z - camera.z;
            float distance = (float) Math.sqrt(distanceX * distanceX + distanceY * distanceY + distanceZ * distanceZ);
            // With far 100 the fade runs from 55 to 95; a vertex 75 away gets (95 - 75) / 40 =
            // 0.5, so alpha 0.4.
            float fade = Mth.clamp((fadeEnd - distance) / (fadeEnd - fadeStart), 0f, 1f);
            builder
                .addVertex(x, y, z)
                .setColor(red * shade, green * shade, blue * shade, 0.8F * fade);
        }
    }
}
