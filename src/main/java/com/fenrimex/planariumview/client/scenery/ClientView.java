/*
 * Client-side hub for the outside scenery view. It registers event listeners and resource hooks
 * once at startup, then forwards payloads, ticks, render stages and particle or sound hooks to the
 * scenery helper classes. It also holds shared math for converting between real world positions
 * and captured cells, using GIANT, Y_SHIFT and PAD. It decides which captured cells count as
 * detail and how far the drawn edge reaches, smoothing that edge per frame in shownEdge. The fluid
 * lookups and depth-range queries read SceneryState, which the receiver fills, so they return
 * empty or zero results until the first scenery arrives.
 */
package com.fenrimex.planariumview.client.scenery;

import com.hollingsworth.arsnouveau.client.renderer.world.CulledStatePos;
import com.fenrimex.planariumview.DetailShape;
import com.fenrimex.planariumview.LogFilter;
import com.fenrimex.planariumview.client.jar.JarInteriorBiome;
import com.fenrimex.planariumview.client.jar.ProjectorLighting;
import com.fenrimex.planariumview.client.jar.WallColors;
import com.fenrimex.planariumview.client.mini.entities.MiniEntities;
import com.fenrimex.planariumview.client.sky.LightningView;
import com.fenrimex.planariumview.client.sky.LunarClient;
import com.fenrimex.planariumview.client.sky.SkySync;
import com.fenrimex.planariumview.client.sky.WeatherView;
import com.fenrimex.planariumview.core.config.Config;
import com.fenrimex.planariumview.core.config.ConfigScreen;
import com.fenrimex.planariumview.core.diagnostics.MixinHealthReport;
import com.fenrimex.planariumview.core.network.OutsideViewDeltaPayload;
import com.fenrimex.planariumview.core.network.OutsideViewPayload;
import com.fenrimex.planariumview.integration.serene_seasons.SeasonColors;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderFrameEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import net.neoforged.neoforge.common.NeoForge;

import org.joml.Matrix4d;
import org.joml.Vector3d;

/**
 * Thin coordinator. Mutable session/render state lives in {@link SceneryState},
 * inbound decoding in {@link SceneryReceiver}, mesh build/upload in
 * {@link SceneryMeshes}, and rendering in {@link SceneryRenderer}/{@link SceneryFog}.
 * The package-private members below are the surface those classes share.
 */
public final class ClientView {
    private ClientView() {}

    /** Small offset added to capture-local coordinates. */
    private static final float PAD = 0.0025f;
    public static final float ARS_SCALE = 0.03109375f;
    /**
     * Shares PAD's value, so outside callers apply the same capture-local offset that outsideFluid
     * adds to each axis.
     */
    public static final float ARS_OFFSET = PAD;
    /** Real blocks per captured block. */
    public static final float GIANT = 32.160805f;
    /** World-to-capture Y shift. */
    public static final float Y_SHIFT = 25f;
    /** True when the server supports neighbor pockets: detail uses the rounded shape instead of the square box. */
    private static boolean roundDetail;

    /**
     * Reads whether the current connection registered the neighbor-pocket channel; with no
     * connection the flag becomes false. The flag keeps its value until this is called again, so
     * it stays stale across reconnects until re-run.
     */
    static void updateRoundDetail() {
        var connection = net.minecraft.client.Minecraft.getInstance().getConnection();
        roundDetail = connection != null && connection.hasChannel(com.fenrimex.planariumview.core.network.NeighborPocketsPayload.TYPE);
    }

    /**
     * Core-detail membership: the rounded shape only while the far ring is hidden,
     * otherwise the square box.
     */
    public static boolean liveArea(double dx, double dz, double view) {
        // The rounded shape needs both conditions: round detail enabled and the far ring hidden.
        // Otherwise it falls back to the axis-aligned square of half-width view.
        if (!FarRing.visible() && roundDetail) return DetailShape.horizontal(dx, dz, view);
        return Math.abs(dx) <= view && Math.abs(dz) <= view;
    }

    /** Detail membership: the square box, or the rounded shape when round detail is on. */
    public static boolean inDetail(int dx, int dz, int view) {
        // Square case example: dx=3, dz=-3, view=3 gives |3|<=3 on both axes, so the cell is
        // inside; dx=4 would be outside.
        if (!roundDetail) return Math.abs(dx) <= view && Math.abs(dz) <= view;
        return DetailShape.horizontal(dx, dz, view);
    }

    /** Local view radius; RENDER_DISTANCE fog caps it to what the render distance can show. */
    public static int viewRadius() {
        // Starts from the radius of the last received capture; only RENDER_DISTANCE fog can lower
        // it.
        int cap = SceneryState.currentRadius;
        if (Config.FOG.get() == Config.Fog.RENDER_DISTANCE) {
            // render distance measured in captured blocks
            int fakeEdge = (int) Math.ceil(net.minecraft.client.Minecraft.getInstance().options
                    .getEffectiveRenderDistance() * 16.0 / GIANT) + 1;
            cap = Math.min(cap, fakeEdge);
        }
        // Never returns below 1, even when no capture has set currentRadius yet.
        return Math.max(1, cap);
    }

    /** The radius the drawn edge moves toward: flight view, visible far ring, or the local view radius. */
    private static int targetEdge() {
        // Flight view wins over the far ring; under RENDER_DISTANCE fog its radius is still
        // clamped by viewRadius.
        if (FlightView.active()) {
            return Config.FOG.get() == Config.Fog.RENDER_DISTANCE
                    ? Math.min(viewRadius(), FlightView.visibleRadius()) : FlightView.visibleRadius();
        }
        return FarRing.visible() ? FarRing.radius() : viewRadius();
    }

    /**
     * Package-visible so the renderer can read the last smoothed edge without advancing the glide.
     */
    static float shownEdge = -1f;   // drawn view edge; -1 = uninitialized (snap first frame)
    /**
     * Timestamp of the previous edgeRadius call, used to turn frame time into glide progress.
     */
    private static long shownEdgeNanos;
    /**
     * Null until voxy() first checks the mod list; after that it is cached.
     */
    private static Boolean voxy;
    /**
     * Reflective handles into voxy's config, resolved together on the first drawDistance call that
     * finds voxy loaded.
     */
    private static Field voxyConfig;
    private static Method voxyEnabled;
    private static Field voxyDistance;

    /**
     * Meant to be called once per frame: it advances shownEdge toward targetEdge and records the
     * call time.
     */
    static float edgeRadius() {
        int target = targetEdge();
        long now = System.nanoTime();
        // The first call snaps to the target, and so does any shrink, so only growth is animated.
        if (shownEdge < 0f) shownEdge = target;
        else if (target < shownEdge) shownEdge = target;             // shrink: instant
        else if (shownEdge != target) {
            // framerate-independent exponential glide toward the target
            float dt = Math.min(0.25f, (now - shownEdgeNanos) / 1.0e9f);
            // Example at 60 fps: dt is about 0.0167, the factor is 1-exp(-0.0476), about 0.0465,
            // so growing from 4 to 8 moves about 0.19 this frame.
            shownEdge += (target - shownEdge) * (1f - (float) Math.exp(-dt / 0.35f));
            // Snaps when within 0.05, because the exponential step alone would never reach the
            // target exactly.
            if (Math.abs(target - shownEdge) < 0.05f) shownEdge = target;
        }
        // Updated on every call, even without a glide, so a later growth measures dt from the
        // previous frame.
        shownEdgeNanos = now;
        return shownEdge;
    }

    /**
     * Far plane distance needed to draw the scenery out to its edge. 0 = nothing to render.
     */
    public static float sceneryDepthFar() {
        var mc = net.minecraft.client.Minecraft.getInstance();
        // Zero whenever there is no render data, scenery is disabled, or the capture belongs to
        // another dimension than the client level.
        if (SceneryState.renderData == null || SceneryState.currentDim == null || mc.level == null
                || !Config.enabled() || !SceneryState.currentDim.equals(mc.level.dimension().location()))
            return 0f;
        // Outside RENDER_DISTANCE fog, also cover the known far ring and flight radius.
        int far = Config.FOG.get() == Config.Fog.RENDER_DISTANCE ? 0
                : Math.max(FarRing.knownRadius, FlightView.knownRadius());
        // The ceil of shownEdge covers an edge still drawn from the last edgeRadius call when the
        // target has since dropped.
        int edge = Math.max(Math.max(targetEdge(), far), (int) Math.ceil(Math.max(0f, shownEdge)));
        // Example: edge=6 gives (192.96483 + 32.160805 + 4) / 0.6, which is about 381.9 blocks.
        return (edge * GIANT + GIANT + 4f) / 0.6f;
    }

    /** True once the near scenery has no pending template, patch or section work left. */
    static boolean nearCaughtUp() {
        // lastInfo must be the same object as latestInfo, meaning the newest received info has
        // been applied, not just an equal one.
        return SceneryState.renderData != null
                && SceneryReceiver.pendingTemplate == null && SceneryReceiver.pendingPatch == null
                && SceneryMeshes.pendingSectionData == null
                && SceneryMeshes.pendingSections.isEmpty() && SceneryState.lastInfo != null
                && SceneryState.lastInfo == SceneryState.latestInfo;
    }

    static net.minecraft.resources.ResourceLocation currentDimension() { return SceneryState.currentDim; }

    static BlockPos nearCenter() {
        if (SceneryState.lastInfo == null) return null;
        int r = SceneryState.currentRadius;
        // The planarium sits at structure-local (r, r, r); visibleSceneryPos hides that cell.
        return SceneryState.lastInfo.origin().offset(r, r, r);
    }

    static int nearRadius() { return SceneryState.currentRadius; }

    private static boolean voxy() {
        if (voxy == null) {
            ModList mods = ModList.get();
            // A null ModList counts as voxy being absent, and that result is cached.
            voxy = mods != null && mods.isLoaded("voxy");
        }
        return voxy;
    }

    /** The distance actually drawn: vanilla's far plane, or voxy's section distance while voxy renders. */
    static float drawDistance() {
        // Without voxy, or while voxy is not rendering, this is vanilla's far plane.
        float far = Minecraft.getInstance().gameRenderer.getDepthFar();
        if (!voxy()) return far;
        try {
            // voxy is optional, so its config is read reflectively
            if (voxyConfig == null) {
                Class<?> configClass = Class.forName("me.cortex.voxy.client.config.VoxyConfig");
                voxyConfig = configClass.getField("CONFIG");
                voxyEnabled = configClass.getMethod("isRenderingEnabled");
                voxyDistance = configClass.getField("sectionRenderDistance");
            }
            Object config = voxyConfig.get(null);
            if (config == null || !(Boolean) voxyEnabled.invoke(config)) return far;
            // Never goes below vanilla's far plane; for example, a section distance of 16 gives
            // 16*32*4 = 2048.
            return Math.max(far, ((Number) voxyDistance.get(config)).floatValue() * 32f * 4f);
        } catch (Throwable e) {
            // Any reflective failure is treated as an unlimited draw distance.
            return Float.MAX_VALUE;
        }
    }

    public static void rebuild() {
        SceneryReceiver.rebuild();
    }

    static void farRingArrived() {
        SceneryReceiver.farRingArrived();
    }

    public static void init(ModContainer modContainer) {
        modContainer.registerExtensionPoint(
                IConfigScreenFactory.class,
                (container, parent) -> ConfigScreen.create(parent)
        );
        NeoForge.EVENT_BUS.addListener(ClientView::onRenderStage);
        // LOWEST priority with receiveCanceled true, so the fluid fog handler runs last and still
        // sees fog events that other listeners cancelled.
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, true, OutsideFluidView::onRenderFog);
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, OutsideFluidView::onFogColor);
        NeoForge.EVENT_BUS.addListener(ClientView::onLoggingOut);
        MiniEntities.init();
        // Report which optional mixins applied, on each login.
        NeoForge.EVENT_BUS.addListener(
                ClientPlayerNetworkEvent.LoggingIn.class, e -> MixinHealthReport.summary());
        NeoForge.EVENT_BUS.addListener(ClientView::sendToggle);
        NeoForge.EVENT_BUS.addListener(ClientView::tickSceneryAmbience);
        JarInteriorBiome.init();
        WeatherView.init();
        LightningView.init();
        LunarClient.init();
        // Per-frame lighting and weather-scope state is reset before each frame renders.
        NeoForge.EVENT_BUS.addListener(RenderFrameEvent.Pre.class, e -> {
            ProjectorLighting.beginFrame();
            SkySync.resetWeatherScope();
        });
        SeasonColors.init();
        // Drop resource-dependent caches on every resource reload.
        modContainer.getEventBus()
                .addListener(net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent.class, e ->
                        e.registerReloadListener((net.minecraft.server.packs.resources.ResourceManagerReloadListener) r -> {
                            ProjectorLighting.clear();
                            com.fenrimex.planariumview.client.mini.PlanariumFloor.resourcesReloaded();
                            CloudView.clear();
                        })
                );
        modContainer.getEventBus()
                .addListener(FMLClientSetupEvent.class, e -> e.enqueueWork(() -> {
                    WallColors.register();
                    LogFilter.install();
                }));
    }

    public static void receive(OutsideViewPayload payload) {
        SceneryReceiver.receive(payload);
    }

    public static void receiveDelta(OutsideViewDeltaPayload payload) {
        SceneryReceiver.receiveDelta(payload);
    }

    public static float openSkyShare() {
        return SceneryPatcher.openSkyShare;
    }

    public static net.minecraft.world.level.Level outsideWorld() {
        var data = SceneryState.renderData;
        return data != null ? data.fakeRenderingWorld : null;
    }

    public static BlockPos outsideAbovePlanarium() {
        int r = SceneryState.currentRadius;
        // The cell directly above the planarium, the second of the two cells visibleSceneryPos
        // always hides.
        return new BlockPos(r, r + 1, r);
    }

    private static void tickSceneryAmbience(ClientTickEvent.Post e) {
        SceneryAmbience.tickSceneryAmbience(e);
    }

    public static void animateBlock(LitRenderingWorld liveWorld, BlockPos worldPos, BlockState state) {
        SceneryAmbience.animateBlock(liveWorld, worldPos, state);
    }

    public static java.util.List<BlockPos> findCampfires(Iterable<CulledStatePos> visible) {
        return SceneryAmbience.findCampfires(visible);
    }

    public static void campfireTick(LitRenderingWorld liveWorld, BlockPos worldPos, BlockState state) {
        SceneryAmbience.campfireTick(liveWorld, worldPos, state);
    }

    /** The live render world, or null before the first arrival. */
    public static LitRenderingWorld sceneryWorld() {
        var data = SceneryState.renderData;
        // Null both before the first arrival and when the fake world is not a LitRenderingWorld.
        return data != null && data.fakeRenderingWorld instanceof LitRenderingWorld world
                ? world : null;
    }

    /**
     * The captured fluid at the camera's position. Inside the planarium a miss also tries
     * the four horizontal neighbors, then the level just above it.
     */
    static FluidState outsideFluid(Vec3 camera) {
        LitRenderingWorld world = sceneryWorld();
        if (world == null || SceneryState.lastInfo == null) return Fluids.EMPTY.defaultFluidState();
        // Example: camera (16, 7, 16) maps to about (0.5, 0.9975, 0.5), since 32/32.160805 is
        // about 0.995, plus PAD.
        Vector3d local = new Vector3d(camera.x / GIANT + PAD, (camera.y + Y_SHIFT) / GIANT + PAD, camera.z / GIANT + PAD);
        // Inverting the capture frame maps these local coordinates back into captured block space.
        Matrix4d toCapture = SubLevelView.sourceFrame(SceneryState.lastInfo.origin(), SceneryState.currentRadius).invert();
        FluidState exact = capturedFluid(world, toCapture, local);
        // Fallbacks apply only when the camera lies inside the unit cube [0,1) on every axis, the
        // planarium's own cell.
        if (exact.isEmpty() && local.x >= 0 && local.x < 1
                && local.y >= 0 && local.y < 1 && local.z >= 0 && local.z < 1) {
            // Tries +x, -x, +z, -z one cell away in local space and returns the first fluid found.
            for (double[] off : new double[][] {{1, 0}, {-1, 0}, {0, 1}, {0, -1}}) {
                exact = capturedFluid(world, toCapture, new Vector3d(local).add(off[0], 0, off[1]));
                if (!exact.isEmpty()) return exact;
            }
            // Last try is y=1.05, just above the cube's top, keeping the camera's x and z.
            return capturedFluid(world, toCapture, new Vector3d(local.x, 1.05, local.z));
        }
        return exact;
    }

    private static FluidState capturedFluid(LitRenderingWorld world, Matrix4d toCapture, Vector3d local) {
        Vector3d capture = toCapture.transformPosition(new Vector3d(local));
        BlockPos pos = BlockPos.containing(capture.x, capture.y, capture.z);
        FluidState fluid = world.getCapturedBlockState(pos).getFluidState();
        // A fluid counts only below its surface. Example: a fluid of height 0.5 at y=10 covers
        // capture y 10.3 but not 10.7.
        boolean covered = !fluid.isEmpty() && capture.y < pos.getY() + fluid.getHeight(world, pos);
        return covered ? fluid : Fluids.EMPTY.defaultFluidState();
    }

    static int sceneryVersion() { return SceneryPatcher.sceneryVersion; }
    static java.util.Collection<CulledStatePos> sceneryStates() { return SceneryPatcher.statePosByPos.values(); }
    static int sceneryRadius() { return SceneryState.currentRadius; }

    public static void onSceneryParticle(ParticleOptions op, double rx, double ry, double rz, double vx, double vy, double vz) {
        SceneryHooks.onSceneryParticle(op, rx, ry, rz, vx, vy, vz);
    }

    public static void onMobDeath(double x, double y, double z, float width, float height) {
        SceneryHooks.onMobDeath(x, y, z, width, height);
    }

    public static void onMobParticle(ParticleOptions op, double x, double y, double z) {
        SceneryHooks.onMobParticle(op, x, y, z);
    }

    public static void onMobParticle(ParticleOptions op, double x, double y, double z, double vx, double vy, double vz) {
        SceneryHooks.onMobParticle(op, x, y, z, vx, vy, vz);
    }

    public static void onOutsideExplosion(double x, double y, double z) {
        SceneryHooks.onOutsideExplosion(x, y, z);
    }

    static void onSceneryAmbientSound(double x, double y, double z, SoundEvent sound, SoundSource source, float volume,
            float pitch) {
        SceneryHooks.onSceneryAmbientSound(x, y, z, sound, source, volume, pitch);
    }

    private static void sendToggle(ClientTickEvent.Post e) {
        ViewPrefsSender.sendToggle(e);
    }

    /** Drops the scenery when leaving the server. */
    private static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        SceneryReceiver.onLoggingOut(event);
    }

    private static void onRenderStage(RenderLevelStageEvent event) {
        SceneryRenderer.onRenderStage(event);
    }

    static ArrayList<CulledStatePos> statesOf(StructureTemplate template) {
        return SceneryPatcher.statesOf(template);
    }

    /**
     * Should the scenery include this structure-local cell? The planarium's own cell and the
     * one above it are never shown; a negative {@code detailRadius} skips the detail test.
     */
    static boolean visibleSceneryPos(BlockPos pos, int r, int detailRadius) {
        // Example r=4: cells (4,4,4) and (4,5,4) are always hidden; (6,4,2) with detailRadius 2
        // passes, since dx=2 and dz=-2.
        if (pos.getX() == r && pos.getZ() == r && (pos.getY() == r || pos.getY() == r + 1))
            return false;
        return detailRadius < 0 || inDetail(pos.getX() - r, pos.getZ() - r, detailRadius);
    }

    public static void visualBlocksChanged(LitRenderingWorld world, java.util.Collection<BlockPos> positions) {
        SceneryPatcher.visualBlocksChanged(world, positions);
    }

    static void neighborPocketsChanged(net.minecraft.resources.ResourceLocation dimension) {
        SceneryReceiver.neighborPocketsChanged(dimension);
    }

    public static void renderParticles(Runnable draw) {
        // Passes whether render data exists, so SceneryFog can tell if scenery is present while
        // drawing particles.
        SceneryFog.renderParticles(SceneryState.renderData != null, draw);
    }

    public static void applySceneryFog() {
        SceneryFog.applySceneryFog();
    }
}
