package com.fenrimex.planariumview.client.scenery;

import com.fenrimex.planariumview.client.sky.SkySync;
import com.fenrimex.planariumview.client.sound.OutsideAmbience;
import com.fenrimex.planariumview.core.config.Config;
import com.mojang.blaze3d.shaders.FogShape;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.core.Holder;
import net.minecraft.util.Mth;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/**
 * The scenery fog: the shader fog settings for the chosen mode, the fog wall at the scenery
 * edge, the underground cave dome and its cave fog color, and the fog applied to the
 * particle batch while the scenery view is being drawn.
 */
final class SceneryFog {

    private SceneryFog() {
    }

    /** Timestamp of the last scenery-view frame; gates re-applying fog to the particle batch. */
    private static volatile long lastDrawNanos;
    /**
     * Built lazily and reused; refilled in place when the edge radius changes.
     */
    private static VertexBuffer fogWall;

    static void markDrawn() {
        lastDrawNanos = System.nanoTime();
    }

    /**
     * Renders the particle batch: when the scenery view drew within the last quarter second,
     * the batch runs inside a save/restore of the fog state with the scenery fog and, if any,
     * the cave fog color applied. Otherwise the batch runs as-is.
     */
    static void renderParticles(boolean hasRenderData, Runnable draw) {
        // 250_000_000 ns is a quarter second; past that, or without render data, the batch draws
        // with whatever fog is already set.
        if (!hasRenderData || System.nanoTime() - lastDrawNanos > 250_000_000L) {
            draw.run();
            return;
        }
        float fogStart = RenderSystem.getShaderFogStart();
        float fogEnd = RenderSystem.getShaderFogEnd();
        FogShape fogShape = RenderSystem.getShaderFogShape();
        // Copied, since the returned array can be the one the setter below writes into, which
        // would spoil the restore.
        float[] fogColor = RenderSystem.getShaderFogColor().clone();
        try {
            applySceneryFog();
            float[] caveColor = caveColor(Minecraft.getInstance().level);
            if (caveColor != null) {
                // Keeps the saved alpha; only the cave tint changes.
                RenderSystem.setShaderFogColor(caveColor[0], caveColor[1], caveColor[2],
                        fogColor[3]);
            }
            draw.run();
        } finally {
            RenderSystem.setShaderFogStart(fogStart);
            RenderSystem.setShaderFogEnd(fogEnd);
            RenderSystem.setShaderFogShape(fogShape);
            RenderSystem.setShaderFogColor(fogColor[0], fogColor[1], fogColor[2], fogColor[3]);
        }
    }

    /**
     * Negative until the first build, so any real edge differs from it.
     */
    private static float fogWallEdge = -1f;
    private static VertexBuffer caveDome;

    /**
     * In {@link Config.Fog#SCENERY_EDGE} mode, draws a cylindrical wall just past the scenery
     * edge in the current fog color, opaque below and fading out toward its top. The wall is
     * rebuilt whenever the edge radius changes.
     */
    static void drawFogWall(PoseStack poseStack, Matrix4f projection, Vec3 camera) {
        if (Config.FOG.get() != Config.Fog.SCENERY_EDGE) {
            return;
        }
        // (edgeRadius + 0.5) * 32.160805 + 2, two past the scenery fog end; edgeRadius 2 gives
        // 82.40.
        float edge = ClientView.edgeRadius() * ClientView.GIANT + 16.080402f + 2f;
        // Exact float comparison: any change of the radius rebuilds the mesh.
        if (fogWall == null || edge != fogWallEdge) {
            buildFogWall(edge);
        }
        // Still null when the build produced no mesh; the next frame tries again.
        if (fogWall == null) {
            return;
        }
        // The mesh is white, so this tints it with the fog color; alpha 1 leaves the vertex alpha
        // to make the fade.
        float[] fog = RenderSystem.getShaderFogColor();
        RenderSystem.setShaderColor(fog[0], fog[1], fog[2], 1f);
        RenderSystem.enableDepthTest();
        RenderSystem.disableCull();
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        // The wall writes no depth, so it never hides what is drawn after it.
        RenderSystem.depthMask(false);
        fogWall.bind();
        fogWall.drawWithShader(poseStack.last().pose(), projection,
                GameRenderer.getPositionColorShader());
        VertexBuffer.unbind();
        RenderSystem.depthMask(true);
        RenderSystem.disableBlend();
        RenderSystem.enableCull();
        // Resets the tint so later draws aren't colored.
        RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
    }

    /**
     * Underground, draws a closed cylinder around the scenery in the cave color, so the
     * world outside can't show behind it. Its radius follows the scenery edge but stays
     * within 60% of the draw distance.
     */
    static void drawCaveDome(PoseStack poseStack, Matrix4f projection) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || !SkySync.underground(mc.level)) {
            return;
        }
        // One block farther out than the fog wall, capped at 60% of the draw distance; edgeRadius
        // 2 with a draw distance of 128 gives min(83.40, 76.8) = 76.8.
        float edge = Math.min(ClientView.edgeRadius() * ClientView.GIANT + 16.080402f + 3f,
                ClientView.drawDistance() * 0.6f);
        // A failed build leaves caveDome null, so the next frame rebuilds despite the stored edge.
        if (caveDome == null || edge != caveDomeEdge) {
            caveDome = buildDome(caveDome, edge);
            caveDomeEdge = edge;
        }
        if (caveDome == null) {
            return;
        }
        float[] color = caveColor(mc.level);
        if (color == null) {
            return;
        }
        RenderSystem.setShaderColor(color[0], color[1], color[2], 1f);
        RenderSystem.enableDepthTest();
        RenderSystem.disableCull();
        RenderSystem.depthMask(false);
        caveDome.bind();
        caveDome.drawWithShader(poseStack.last().pose(), projection,
                GameRenderer.getPositionColorShader());
        VertexBuffer.unbind();
        RenderSystem.depthMask(true);
        RenderSystem.enableCull();
        RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
    }

    private static float caveDomeEdge = -1f;

    /**
     * The cave color: near black in black caves; otherwise the known biome's fog color,
     * as-is while custom biome fog is on, else scaled by daylight
     * (cos(timeOfDay * 2 pi) * 2 + 0.5, clamped to [0, 1]) and darkened by rain and thunder.
     * Without a known biome it is the current shader fog color. Null when the level is
     * missing or not underground.
     */
    static float[] caveColor(ClientLevel level) {
        if (level == null || !SkySync.underground(level)) {
            return null;
        }
        if (SkySync.blackCave(level)) {
            return new float[] {0.015f, 0.015f, 0.02f};
        }
        Holder<Biome> holder = OutsideAmbience.knownBiomeHolder();
        if (holder != null) {
            int fog = SkySync.fogColorOf(holder.value());
            // Unpacks 0xRRGGBB into channels from 0 to 1.
            float fr = ((fog >> 16) & 0xFF) / 255f;
            float fg = ((fog >> 8) & 0xFF) / 255f;
            float fb = (fog & 0xFF) / 255f;
            if (SkySync.customBiomeFog()) {
                return new float[] {fr, fg, fb};
            }
            // timeOfDay 0 gives 2.5, clamped to 1; 0.5 gives -1.5, clamped to 0; so daylight is
            // flat over most of day and night with short ramps between.
            float daylight = Mth.clamp(
                    Mth.cos(SkySync.timeOfDay(level) * (float) (Math.PI * 2)) * 2f + 0.5f,
                    0f, 1f);
            // Floors of 0.06 for red and green and 0.09 for blue keep a slight blue tint at zero
            // daylight.
            fr *= daylight * 0.94f + 0.06f;
            fg *= daylight * 0.94f + 0.06f;
            fb *= daylight * 0.91f + 0.09f;
            // Full rain and full thunder together leave 0.5 * 0.5 = 0.25 of the color.
            float weather = (1f - SkySync.rainLevel(level) * 0.5f)
                    * (1f - SkySync.thunderLevel(level) * 0.5f);
            return new float[] {fr * weather, fg * weather, fb * weather};
        }
        // A fresh three-channel array, like the other branches, so callers never write into the
        // returned fog color.
        float[] fog = RenderSystem.getShaderFogColor();
        return new float[] {fog[0], fog[1], fog[2]};
    }

    /**
     * A closed 48-sided cylinder of white quads (side walls plus bottom and top caps),
     * uploaded into {@code target} or a new buffer. Returns {@code target} when nothing
     * was built.
     */
    private static VertexBuffer buildDome(VertexBuffer target, float edge) {
        final int sides = 48;
        final float cx = 16f;
        final float cz = 16f;
        // The dome reaches 0.8 of the radius above and below y = 32; edge 76.8 spans about -29.4
        // to 93.4.
        final float bottom = 32f - edge * 0.8f;
        final float top = 32f + edge * 0.8f;
        BufferBuilder builder = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS,
                DefaultVertexFormat.POSITION_COLOR);
        for (int i = 0; i < sides; i++) {
            double angleA = 2 * Math.PI * i / sides;
            double angleB = 2 * Math.PI * (i + 1) / sides;
            float ax = cx + (float) Math.cos(angleA) * edge;
            float az = cz + (float) Math.sin(angleA) * edge;
            float bx = cx + (float) Math.cos(angleB) * edge;
            float bz = cz + (float) Math.sin(angleB) * edge;
            builder.addVertex(ax, bottom, az).setColor(1f, 1f, 1f, 1f);
            builder.addVertex(bx, bottom, bz).setColor(1f, 1f, 1f, 1f);
            builder.addVertex(bx, top, bz).setColor(1f, 1f, 1f, 1f);
            builder.addVertex(ax, top, az).setColor(1f, 1f, 1f, 1f);
            // Cap slices at bottom and top, as quads with a doubled center vertex.
            for (float faceY : new float[] {bottom, top}) {
                builder.addVertex(cx, faceY, cz).setColor(1f, 1f, 1f, 1f);
                builder.addVertex(cx, faceY, cz).setColor(1f, 1f, 1f, 1f);
                builder.addVertex(bx, faceY, bz).setColor(1f, 1f, 1f, 1f);
                builder.addVertex(ax, faceY, az).setColor(1f, 1f, 1f, 1f);
            }
        }
        MeshData mesh = builder.build();
        // Returns target unchanged, possibly null, so the caller keeps the old mesh or retries.
        if (mesh == null) {
            return target;
        }
        // Reuses the existing buffer instead of allocating a new one on every radius change.
        VertexBuffer vbo = target != null ? target
                : new VertexBuffer(VertexBuffer.Usage.STATIC);
        vbo.bind();
        vbo.upload(mesh);
        VertexBuffer.unbind();
        return vbo;
    }

    private static void buildFogWall(float edge) {
        // A 48-sided wall from far below up to y = 32: opaque up to 14% of the radius
        // below the top, then fading to transparent, with a closed floor.
        final int sides = 48;
        final float cx = 16f;
        final float cz = 16f;
        final float top = 32f;
        // The wall reaches twice the radius below y = 32; edge 82.40 gives a bottom of -132.8 and
        // a solid band up to about 20.5.
        final float bottom = top - edge * 2f;
        final float solid = top - edge * 0.14f;
        BufferBuilder builder = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS,
                DefaultVertexFormat.POSITION_COLOR);
        for (int i = 0; i < sides; i++) {
            double angleA = 2 * Math.PI * i / sides;
            double angleB = 2 * Math.PI * (i + 1) / sides;
            float ax = cx + (float) Math.cos(angleA) * edge;
            float az = cz + (float) Math.sin(angleA) * edge;
            float bx = cx + (float) Math.cos(angleB) * edge;
            float bz = cz + (float) Math.sin(angleB) * edge;
            // Opaque lower band.
            builder.addVertex(ax, bottom, az).setColor(1f, 1f, 1f, 1f);
            builder.addVertex(bx, bottom, bz).setColor(1f, 1f, 1f, 1f);
            builder.addVertex(bx, solid, bz).setColor(1f, 1f, 1f, 1f);
            builder.addVertex(ax, solid, az).setColor(1f, 1f, 1f, 1f);
            // Opaque-to-transparent gradient on the upper band.
            builder.addVertex(ax, solid, az).setColor(1f, 1f, 1f, 1f);
            builder.addVertex(bx, solid, bz).setColor(1f, 1f, 1f, 1f);
            // Top vertices carry alpha 0, so blending fades the band from opaque at solid to clear
            // at the top.
            builder.addVertex(bx, top, bz).setColor(1f, 1f, 1f, 0f);
            builder.addVertex(ax, top, az).setColor(1f, 1f, 1f, 0f);
            // Floor slice: a quad with a doubled center vertex, closing the wall's bottom.
            builder.addVertex(cx, bottom, cz).setColor(1f, 1f, 1f, 1f);
            builder.addVertex(cx, bottom, cz).setColor(1f, 1f, 1f, 1f);
            builder.addVertex(bx, bottom, bz).setColor(1f, 1f, 1f, 1f);
            builder.addVertex(ax, bottom, az).setColor(1f, 1f, 1f, 1f);
        }
        MeshData mesh = builder.build();
        if (mesh == null) {
            return;
        }
        if (fogWall == null) {
            fogWall = new VertexBuffer(VertexBuffer.Usage.STATIC);
        }
        fogWall.bind();
        fogWall.upload(mesh);
        VertexBuffer.unbind();
        // Recorded only after a successful upload, so a failed build is retried next frame.
        fogWallEdge = edge;
    }

    /**
     * Applies the chosen fog, unless the outside fluid view already set its own:
     * {@link Config.Fog#OFF} pushes the fog out of reach, {@link Config.Fog#SCENERY_EDGE}
     * ends a cylinder fog at the scenery edge, and any other mode ends a cylinder fog at the
     * render distance.
     */
    static void applySceneryFog() {
        // The fluid view's fog wins; nothing below overrides it.
        if (OutsideFluidView.applyFog(Minecraft.getInstance().gameRenderer.getMainCamera())) {
            return;
        }
        Config.Fog mode = Config.FOG.get();
        if (mode == Config.Fog.OFF) {
            // Both finite with start below end, so the fog range is never zero and fog never
            // reaches visible distances.
            RenderSystem.setShaderFogStart(Float.MAX_VALUE * 0.5f);
            RenderSystem.setShaderFogEnd(Float.MAX_VALUE);
            return;
        }
        if (mode == Config.Fog.SCENERY_EDGE) {
            float edge = ClientView.edgeRadius() * ClientView.GIANT + 16.080402f;
            // The fade band is a quarter of the edge, clamped to 32.16..514.57; edge 80.40 gives
            // 20.10, raised to 32.16, so fog runs from 48.24 to 80.40.
            RenderSystem.setShaderFogStart(edge - Mth.clamp(edge / 4f, ClientView.GIANT, 514.5729f));
            RenderSystem.setShaderFogEnd(edge);
            RenderSystem.setShaderFogShape(FogShape.CYLINDER);
            return;
        }
        float renderDistance = Minecraft.getInstance().options.getEffectiveRenderDistance() * 16f;
        // The band is a tenth of the block distance, clamped to 4..64; 12 chunks give 192 blocks
        // and fog from 172.8 to 192.
        float fogStart = renderDistance - Mth.clamp(renderDistance / 10f, 4f, 64f);
        RenderSystem.setShaderFogStart(fogStart);
        RenderSystem.setShaderFogEnd(renderDistance);
        RenderSystem.setShaderFogShape(FogShape.CYLINDER);
    }
}
