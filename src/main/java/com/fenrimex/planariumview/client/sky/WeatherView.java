package com.fenrimex.planariumview.client.sky;

import com.fenrimex.planariumview.client.scenery.ClientView;
import com.fenrimex.planariumview.client.scenery.LitRenderingWorld;
import com.fenrimex.planariumview.client.scenery.SceneryParticles;
import com.fenrimex.planariumview.client.scenery.SubLevelView;
import com.fenrimex.planariumview.client.sound.OutsideSoundClient;
import com.fenrimex.planariumview.core.config.Config;
import com.fenrimex.planariumview.core.network.OutsideViewPayload;
import com.fenrimex.planariumview.integration.dynamic_surroundings.DsRipplesCompat;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.shaders.FogShape;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.Arrays;

import net.minecraft.client.Minecraft;
import net.minecraft.client.ParticleStatus;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CampfireBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.joml.Matrix4fStack;
import org.joml.Vector3f;

/**
 * Weather for the outside view: draws rain and snow streaks from the server's
 * cached rain tops and precipitation map, spawns rain impact particles on the
 * scenery, and plays rain sounds.
 */
public final class WeatherView {
    private static final ResourceLocation RAIN = ResourceLocation.withDefaultNamespace("textures/environment/rain.png");
    private static final ResourceLocation SNOW = ResourceLocation.withDefaultNamespace("textures/environment/snow.png");

    /** Each column is split into a CELLS x CELLS lattice of streaks. */
    private static final int CELLS = 2;
    /** Texture scale divisor for the streak V coordinate. */
    private static final float DROP_SCALE = 16f;
    /** Half-height of the streak window above and below the camera. */
    private static final float HEIGHT = 192f;
    /** Packed full sky light without block light. */
    private static final int SKY_LIGHT = LightTexture.pack(0, 15);

    private static ResourceLocation dim;
    private static BlockPos planarium;
    private static int radius;
    private static int size;
    /** The capture origin's world Y. */
    private static int originY;
    /**
     * World-Y rain top per column, indexed x * size + z like precip and shelter.
     */
    private static int[] tops;
    /** 0 none, 1 rain, 2 snow, per column. */
    private static byte[] precip;
    // Per column, the ceiling height a streak falls to (a planarium-local y;
    // NaN = open).
    private static float[] shelter;
    /**
     * Calls left until the next shelter survey.
     */
    private static int shelterAge;
    /** Spacing counter for rain sounds. */
    private static int rainSoundTime;
    /** Impact particles spawned per tick at most, and the attempts at full rain. */
    private static final int MAX_RAIN_IMPACTS = 8;
    private static final int RAIN_IMPACT_ATTEMPTS = 24;

    /** Streak stop for column {@code i}: the higher of the terrain top and any
     * shelter ceiling over it. */
    private static float stopY(int i) {
        float top = tops[i];
        float[] roof = shelter;
        // A missing map, one sized for a different grid, or a NaN cell (open sky) falls back to
        // the terrain top. Shelter values are planarium-local and are lifted to world Y by adding
        // the planarium's Y.
        if (roof == null || roof.length != tops.length || Float.isNaN(roof[i])) {
            return top;
        }
        return Math.max(top, planarium.getY() + roof[i]);
    }

    private static boolean sheltered(int i) {
        // The 0.01 margin keeps float rounding from marking a column sheltered when its ceiling
        // only matches its terrain top.
        return stopY(i) > tops[i] + 0.01f;
    }

    /** Re-derives the column ceilings every fifth call; a failed survey clears
     * the map so every column falls back to its rain top. */
    private static void updateShelter() {
        int cells = size * size;
        if (shelter == null || shelter.length != cells) {
            shelter = new float[cells];
            Arrays.fill(shelter, Float.NaN);
            shelterAge = 0;
        }
        // The pre-decrement makes a freshly allocated map (age 0) survey at once; after that the
        // age is reset to 5, so the next four calls skip and the fifth surveys again.
        if (--shelterAge > 0) {
            return;
        }
        shelterAge = 5;
        try {
            SubLevelView.rainShelter(planarium, radius, 8.0, -radius, shelter);
        } catch (RuntimeException e) {
            // The survey fills the array in place, so a failure part way could leave stale cells;
            // refilling with NaN makes every column stop at its rain top.
            Arrays.fill(shelter, Float.NaN);
        }
    }

    private WeatherView() {
    }

    /**
     * Average, minimum and maximum of the cached rain tops, or null before a
     * capture lands.
     */
    public static double[] terrainHeights() {
        int[] snap = tops;
        if (snap == null || snap.length == 0) {
            return null;
        }
        // The sum is kept in a long so large tops over many columns cannot overflow an int; the
        // empty check above rules out dividing by zero.
        long sum = 0;
        int min = Integer.MAX_VALUE;
        int max = Integer.MIN_VALUE;
        for (int v : snap) {
            sum += v;
            min = Math.min(min, v);
            max = Math.max(max, v);
        }
        return new double[] { (double) sum / snap.length, min, max };
    }

    /** Whether the cached rain top of the planarium column lies more than two
     * blocks above the planarium, or false for a missing map. */
    public static boolean roofedAtPlanarium() {
        int[] snap = tops;
        BlockPos at = planarium;
        // Index of the centre column in the x * size + z layout; with radius 2 and size 5 this is
        // 12.
        int mid = radius * size + radius;
        return snap != null && at != null && mid >= 0 && mid < snap.length
                && snap[mid] > at.getY() + 2;
    }

    /** Fraction of captured columns whose cached rain top is at most one block
     * above the planarium; 1 before a capture lands. */
    public static float openSkyFraction() {
        int[] snap = tops;
        BlockPos at = planarium;
        if (snap == null || at == null || snap.length == 0) {
            return 1f;
        }
        int open = 0;
        for (int v : snap) {
            if (v <= at.getY() + 1) {
                open++;
            }
        }
        return (float) open / snap.length;
    }

    /** The precipitation byte of the planarium column, or -1 for a missing map. */
    public static int precipitationAtPlanarium() {
        byte[] snap = precip;
        int mid = radius * size + radius;
        return snap != null && mid >= 0 && mid < snap.length ? snap[mid] : -1;
    }

    public static void init() {
        NeoForge.EVENT_BUS.addListener(WeatherView::onRender);
        NeoForge.EVENT_BUS.addListener(WeatherView::onClientTick);
    }

    public static void set(OutsideViewPayload p) {
        // The grid is 2r + 1 columns wide; radius 4 gives 9, so both arrays must hold 81 entries.
        int s = p.radius() * 2 + 1;
        // A payload whose arrays do not match the grid clears all weather state instead of keeping
        // half-valid data.
        if (p.rainTops().length != s * s || p.precip().length != s * s) {
            clear();
            return;
        }
        dim = p.pocketDim();
        radius = p.radius();
        size = s;
        originY = p.origin().getY();
        // The planarium is the centre of the captured cube, offset by radius on every axis.
        planarium = p.origin().offset(radius, radius, radius);
        tops = p.rainTops();
        precip = p.precip();
        // Keep the previous shelter map while the grid size is unchanged.
        if (shelter != null && shelter.length != s * s) {
            shelter = null;
        }
    }

    public static void clear() {
        dim = null;
        tops = null;
        precip = null;
        shelter = null;
    }

    private static boolean active(ClientLevel level) {
        return dim != null && tops != null && level != null && Config.weather()
                && level.dimension().location().equals(dim);
    }

    /** Maps a world coordinate to giant units relative to the planarium. */
    private static float giant(int world, int planarium) {
        // For example, one block east of the planarium maps to (1 - 0.0025) * 32.160805, about
        // 32.08 units.
        return (world - planarium - ClientView.ARS_OFFSET) * ClientView.GIANT;
    }

    private static float giantY(int planariumY) {
        return giantY((float) planariumY);
    }

    /** Float variant for streak stops, which may be fractional. */
    private static float giantY(float planariumY) {
        // The extra -25 shifts the result down; the planarium's own Y maps to about -25.08.
        return (planariumY - planarium.getY() - ClientView.ARS_OFFSET) * ClientView.GIANT - ClientView.Y_SHIFT;
    }

    private static void onRender(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_WEATHER) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        if (!active(level)) {
            return;
        }
        float rain = SkySync.rainLevel(level);
        if (rain <= 0f) {
            return;
        }
        Vec3 cam = event.getCamera().getPosition();
        Vector3f look = event.getCamera().getLookVector();
        float partialTick = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        int tick = event.getRenderTick();

        // Draw through the captured level matrix with an identity stack.
        Matrix4fStack stack = RenderSystem.getModelViewStack();
        // The push must be matched by the pop in the finally block, or the model-view stack would
        // grow every frame.
        stack.pushMatrix();
        stack.identity();
        stack.mul(event.getModelViewMatrix());
        RenderSystem.applyModelViewMatrix();
        // Save the current fog so it can be restored after the scenery fog.
        float fogStart = RenderSystem.getShaderFogStart();
        float fogEnd = RenderSystem.getShaderFogEnd();
        FogShape fogShape = RenderSystem.getShaderFogShape();
        ClientView.applySceneryFog();
        SkySync.giantLight(true, partialTick);
        LightTexture lightTexture = mc.gameRenderer.lightTexture();
        lightTexture.turnOnLightLayer();
        RenderSystem.disableCull();
        RenderSystem.enableBlend();
        // Colour is alpha-blended, while the target's alpha is replaced by the source alpha (ONE,
        // ZERO).
        RenderSystem.blendFuncSeparate(
                GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA,
                GlStateManager.SourceFactor.ONE, GlStateManager.DestFactor.ZERO);
        RenderSystem.enableDepthTest();
        // The depth test stays on so terrain hides streaks, but depth writes are off so
        // overlapping translucent streaks do not cut into each other.
        RenderSystem.depthMask(false);
        RenderSystem.setShader(GameRenderer::getParticleShader);
        // The finally block restores GL state and the matrix even if a pass throws.
        try {
            float maxDistance = mc.options.getEffectiveRenderDistance() * 16f;
            // One pass per texture, since each pass binds a single sprite before drawing.
            drawPass(cam, look, rain, tick, partialTick, maxDistance, (byte) 1, RAIN);
            drawPass(cam, look, rain, tick, partialTick, maxDistance, (byte) 2, SNOW);
        } finally {
            RenderSystem.depthMask(true);
            RenderSystem.enableCull();
            RenderSystem.disableBlend();
            RenderSystem.defaultBlendFunc();
            lightTexture.turnOffLightLayer();
            SkySync.giantLight(false, partialTick);
            RenderSystem.setShaderFogStart(fogStart);
            RenderSystem.setShaderFogEnd(fogEnd);
            RenderSystem.setShaderFogShape(fogShape);
            stack.popMatrix();
            RenderSystem.applyModelViewMatrix();
        }
    }

    /**
     * One pass over the precipitation field for one type: camera-facing
     * ribbons per lattice cell, scrolled for rain and jittered for snow, each
     * clipped at its column's stop.
     */
    private static void drawPass(Vec3 cam, Vector3f look, float rain, int tick, float partialTick,
            float maxDistance, byte type, ResourceLocation sprite) {
        BufferBuilder buffer = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS,
                DefaultVertexFormat.PARTICLE);
        // Half a block in giant units.
        float cellSize = 16.080402f;
        float halfWidth = cellSize * 0.5f;
        float dTime = tick + partialTick;
        float yTop = (float) cam.y + HEIGHT;
        float yBottom = (float) cam.y - HEIGHT;
        // Streaks never reach below the capture's lowest layer.
        float yFloor = giantY(originY);
        RandomSource random = RandomSource.create();

        int max = ClientView.viewRadius();
        LitRenderingWorld litWorld = ClientView.sceneryWorld();
        // World Y matching the camera height, used to sample block light along each column.
        int skyProbeY = Mth.floor((cam.y + ClientView.Y_SHIFT) / ClientView.GIANT + ClientView.ARS_OFFSET)
                + planarium.getY();
        BlockPos.MutableBlockPos probePos = new BlockPos.MutableBlockPos();
        for (int x = 0; x < size; x++) {
            for (int z = 0; z < size; z++) {
                int i = x * size + z;
                if (precip[i] != type) {
                    continue;
                }
                // The planarium's own column gets no streaks.
                if (x == radius && z == radius) {
                    continue;
                }
                if (!ClientView.liveArea(x - radius, z - radius, max)) {
                    continue;
                }
                float columnStop = stopY(i);
                // Clip the lower end to the column stop, the capture floor and the window.
                float columnBottom = Math.max(Math.max(giantY(columnStop), yFloor), yBottom);
                if (columnBottom >= yTop) {
                    continue;
                }
                int ribbonLight = SKY_LIGHT;
                if (litWorld != null) {
                    // Sample between the column's rain top and 15 blocks above it,
                    // following the camera height.
                    int columnTop = tops[i];
                    // For example, with a rain top of 70 and a probe height of 100 the sample is
                    // taken at 85.
                    int visibleY = Math.max(columnTop,
                            Math.min(skyProbeY, columnTop + 15));
                    try {
                        int block = LightTexture.block(SceneryParticles.rawLight(litWorld,
                                probePos.set(x, visibleY - planarium.getY() + radius, z)));
                        if (block > 0) {
                            // Tinted by the column's block light hue.
                            ribbonLight = LightTexture.pack(block, 15)
                                    | SceneryParticles.columnHue(litWorld, x, z);
                        }
                    } catch (Exception ignored) {
                        // Keep sky light when the scenery can't be sampled.
                    }
                }
                int wx = planarium.getX() - radius + x;
                int wz = planarium.getZ() - radius + z;
                float columnX = giant(wx, planarium.getX());
                float columnZ = giant(wz, planarium.getZ());
                for (int cell = 0; cell < CELLS; cell++) {
                    for (int c = 0; c < CELLS; c++) {
                        // Lattice cell centres sit 0.5 and 1.5 cell widths (about 8.04 and 24.12
                        // units) from the column's low edge.
                        float cellX = columnX + (cell + 0.5f) * cellSize;
                        float cellZ = columnZ + (c + 0.5f) * cellSize;
                        float dx = (float) (cellX - cam.x);
                        float dz = (float) (cellZ - cam.z);
                        float horizontal = Mth.sqrt(dx * dx + dz * dz);
                        // Streaks closer than 1 unit are dropped because toX and toZ divide by
                        // this distance; maxDistance is the render distance in blocks.
                        if (horizontal < 1f || horizontal > maxDistance) {
                            continue;
                        }
                        // Past 64 units, skip streaks behind the camera.
                        if (horizontal > 64f
                                && (dx * look.x() + dz * look.z()) / horizontal < -0.5f) {
                            continue;
                        }
                        // Position-derived seed keeps each streak's animation stable.
                        long seed = wx * 3121L + wz * 45238971L
                                + cell * 13L + c * 7L;
                        random.setSeed(seed);
                        // Half-width offset perpendicular to the camera direction.
                        float toX = -dz / horizontal * halfWidth;
                        float toZ = dx / horizontal * halfWidth;
                        // Alpha runs from 0.85 * rain at the camera down to 0.35 * rain at the
                        // maximum distance; halfway at full rain it is 0.6.
                        float fade = Mth.clamp(1f - horizontal / maxDistance, 0f, 1f);
                        float alpha = rain * (0.35f + 0.5f * fade);
                        float u0;
                        float base;
                        if (type == 1) {
                            // Java binds + tighter than &, so the phase is (tick + mirror) & 31, a
                            // value 0..31 that repeats every 32 ticks; masking the seed to 31 bits
                            // keeps mirror non-negative.
                            int mirror = (int) (seed & 0x7FFFFFFFL);
                            u0 = 0f;
                            base = -((tick + mirror & 31) + partialTick)
                                    / 32.0f * (3f + random.nextFloat());
                        } else {
                            u0 = (float) (random.nextDouble() + dTime * 0.01 * random.nextGaussian());
                            // Snow scrolls over a 512-tick cycle, with a per-streak random offset
                            // that drifts slowly with time.
                            base = -((tick & 511) + partialTick) / 512f
                                    + (float) (random.nextDouble() + dTime * random.nextGaussian() * 0.001);
                        }
                        float u1 = u0 + cellSize / 16f;
                        // V is taken from heights rather than from the quad's size, at 1/64 of a
                        // texture repeat per unit, so clipping the bottom never stretches the
                        // texture.
                        float vTop = -yTop * 0.25f / DROP_SCALE + base;
                        float vBot = -columnBottom * 0.25f / DROP_SCALE + base;

                        // Vertices are camera-relative because the stack holds only the event's
                        // model-view matrix.
                        float relX = (float) (cellX - cam.x);
                        float relZ = (float) (cellZ - cam.z);
                        float yNear = (float) (columnBottom - cam.y);
                        float yFar = (float) (yTop - cam.y);
                        // Corners go top-left, top-right, bottom-right, bottom-left; culling is
                        // off, so winding does not matter.
                        buffer.addVertex(relX - toX, yFar, relZ - toZ).setUv(u0, vTop)
                                .setColor(1f, 1f, 1f, alpha).setLight(ribbonLight);
                        buffer.addVertex(relX + toX, yFar, relZ + toZ).setUv(u1, vTop)
                                .setColor(1f, 1f, 1f, alpha).setLight(ribbonLight);
                        buffer.addVertex(relX + toX, yNear, relZ + toZ).setUv(u1, vBot)
                                .setColor(1f, 1f, 1f, alpha).setLight(ribbonLight);
                        buffer.addVertex(relX - toX, yNear, relZ - toZ).setUv(u0, vBot)
                                .setColor(1f, 1f, 1f, alpha).setLight(ribbonLight);
                    }
                }
            }
        }

        MeshData mesh = buffer.build();
        // build() returns null when no vertices were added, so an empty pass draws nothing.
        if (mesh != null) {
            RenderSystem.setShaderTexture(0, sprite);
            BufferUploader.drawWithShader(mesh);
        }
    }

    /**
     * Spawns rain impact particles on random open rainy columns within render
     * distance: smoke on hot surfaces, ripples on fluid surfaces when available,
     * plain rain otherwise.
     */
    private static void rainImpacts(Minecraft mc, float rain, RandomSource random) {
        if (!Config.sceneryParticles()
                || mc.options.particles().get() == ParticleStatus.MINIMAL) {
            return;
        }
        LitRenderingWorld world = ClientView.sceneryWorld();
        if (world == null) {
            return;
        }
        Vec3 cam = mc.gameRenderer.getMainCamera().getPosition();
        // Giant units per block.
        double gridCellSize = ClientView.GIANT;
        // Inverts giant() for the camera. A camera at x = 0 sits in column radius + 0.0025, the
        // planarium column.
        double eye = radius + ClientView.ARS_OFFSET;
        double cellX = eye + cam.x / gridCellSize;
        double cellZ = eye + cam.z / gridCellSize;
        // For example, 12 chunks is 192 blocks, and 192 / 32.16 gives a reach of about 5.97
        // columns.
        double effectiveReach = mc.options.getEffectiveRenderDistance() * 16.0 / gridCellSize;
        int viewMinX = Math.max(0, Mth.floor(cellX - effectiveReach));
        int viewMaxX = Math.min(size - 1, Mth.floor(cellX + effectiveReach));
        int viewMinZ = Math.max(0, Mth.floor(cellZ - effectiveReach));
        int viewMaxZ = Math.min(size - 1, Mth.floor(cellZ + effectiveReach));
        if (viewMinX > viewMaxX || viewMinZ > viewMaxZ) {
            return;
        }
        int max = ClientView.viewRadius();
        float scale = Mth.clamp(rain, 0f, 1f) / (Minecraft.useFancyGraphics() ? 1f : 2f);
        // Scaled by intensity squared, so light rain spawns few impacts.
        int budget = (int) (RAIN_IMPACT_ATTEMPTS * scale * scale);
        BlockPos.MutableBlockPos mutable = new BlockPos.MutableBlockPos();
        int spawned = 0;
        // The loop ends when the attempt budget runs out or MAX_RAIN_IMPACTS particles have
        // spawned.
        for (int attempt = 0; attempt < budget && spawned < MAX_RAIN_IMPACTS; attempt++) {
            int x = viewMinX + random.nextInt(viewMaxX - viewMinX + 1);
            int z = viewMinZ + random.nextInt(viewMaxZ - viewMinZ + 1);
            int column = x * size + z;
            if (precip[column] != 1 || (x == radius && z == radius)
                    || sheltered(column) || !ClientView.liveArea(x - radius, z - radius, max)) {
                continue;
            }
            // Local y of the block under the rain top.
            int planariumY = tops[column] - originY - 1;
            if (planariumY < 0 || planariumY >= size) {
                continue;
            }
            double offX = random.nextDouble();
            double offZ = random.nextDouble();
            double dx = x + offX - cellX;
            double dz = z + offZ - cellZ;
            if (dx * dx + dz * dz > effectiveReach * effectiveReach) {
                continue;
            }
            mutable.set(x, planariumY, z);
            try {
                BlockState state = world.getBlockState(mutable);
                FluidState fluid = world.getFluidState(mutable);
                // The impact height is the higher of the collision shape's top at the chosen
                // offset and the fluid height. A spot with neither gives no positive height and is
                // skipped.
                double impactHeight = Math.max(
                        state.getCollisionShape(world, mutable)
                                .max(Direction.Axis.Y, offX, offZ),
                        fluid.getHeight(world, mutable));
                if (!Double.isFinite(impactHeight) || impactHeight <= 0) {
                    continue;
                }
                double impactY = planariumY + impactHeight + 0.001;
                // Skip impacts outside the streak window around the camera.
                double bentY = (impactY - radius - ClientView.ARS_OFFSET) * gridCellSize - ClientView.Y_SHIFT;
                if (Math.abs(bentY - cam.y) > HEIGHT) {
                    continue;
                }
                boolean hot = fluid.is(FluidTags.LAVA)
                        || state.is(Blocks.MAGMA_BLOCK)
                        || CampfireBlock.isLitCampfire(state);
                ParticleOptions particle = hot ? ParticleTypes.SMOKE : ParticleTypes.RAIN;
                // The impact counts as landing on the fluid only when no collision surface rises
                // above the fluid level.
                if (!hot && impactHeight <= fluid.getHeight(world, mutable) + 1.0E-4D) {
                    // The impact lands on the fluid surface.
                    ParticleOptions ring = DsRipplesCompat.ripple(world, mutable, fluid);
                    if (ring != null) {
                        particle = ring;
                    }
                }
                ClientView.onSceneryParticle(particle, x + offX, impactY, z + offZ, 0.0, 0.0, 0.0);
                spawned++;
            } catch (Exception ignored) {
                // Skip this impact.
            }
        }
    }

    /**
     * Whether a blocking or fluid block stands over the given feet (from two
     * blocks up) before the dimension boundary is reached.
     */
    static boolean roofedInJar(ClientLevel level, BlockPos feet) {
        Block boundary = BuiltInRegistries.BLOCK.get(
                ResourceLocation.fromNamespaceAndPath("ars_nouveau", "dim_boundary"));
        BlockPos.MutableBlockPos pos = feet.mutable();
        for (int y = feet.getY() + 2; y < level.getMaxBuildHeight(); y++) {
            pos.setY(y);
            BlockState state = level.getBlockState(pos);
            // Reaching the boundary block before any blocking or fluid block counts as open sky.
            if (state.is(boundary)) {
                return false;
            }
            if (state.blocksMotion() || !state.getFluidState().isEmpty()) {
                return true;
            }
        }
        return false;
    }

    private static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        if (mc.isPaused() || mc.player == null || !active(level)) {
            return;
        }
        float rain = SkySync.rainLevel(level);
        if (rain <= 0f) {
            return;
        }
        RandomSource random = level.getRandom();
        // The shelter map is refreshed before impacts so sheltered() sees the current ceilings.
        updateShelter();
        rainImpacts(mc, rain, random);
        // A roofed planarium column plays rain through the outside sound client instead.
        int center = radius * size + radius;
        // stopY includes shelter ceilings, so a ceiling more than 1.5 blocks above the planarium
        // also counts as roofed.
        if (stopY(center) > planarium.getY() + 1.5f) {
            outsideRain(random);
            return;
        }
        // Only play rain sounds when rain falls near the planarium.
        boolean rainbelow = false;
        // Scans the 5x5 columns around the planarium, clipped to the grid; the outer condition and
        // the inner break end both loops on the first hit.
        for (int x = Math.max(0, radius - 2); x <= Math.min(size - 1, radius + 2) && !rainbelow; x++) {
            for (int z = Math.max(0, radius - 2); z <= Math.min(size - 1, radius + 2); z++) {
                int i = x * size + z;
                if (precip[i] == 1 && stopY(i) <= planarium.getY() + 3) {
                    rainbelow = true;
                    break;
                }
            }
        }
        if (!rainbelow) {
            return;
        }
        // Pick a landing spot within 10 blocks of the player inside the 32-block jar.
        BlockPos feet = mc.player.blockPosition();
        BlockPos sound = null;
        for (int attempt = 0; attempt < 20 && sound == null; attempt++) {
            int x = feet.getX() + random.nextInt(21) - 10;
            int z = feet.getZ() + random.nextInt(21) - 10;
            // Only spots inside the 32-block jar (0..31 on x and z) are tried.
            if (x < 0 || z < 0 || x >= 32 || z >= 32) {
                continue;
            }
            int top = rainTop(level, x, z);
            // A spot is accepted only if its rain top is no more than 10 blocks above the feet.
            if (top <= feet.getY() + 10) {
                // No more than 4 blocks below the player.
                int y = Math.max(top, feet.getY() - 4);
                sound = new BlockPos(x, y, z);
            }
        }
        // The spacing counter makes a sound impossible on the first try after a reset, 1 in 3 on
        // the next, 2 in 3 after that and certain from the fourth, so sounds come every few ticks.
        // outsideRain shares the counter.
        if (sound != null && random.nextInt(3) < rainSoundTime++) {
            rainSoundTime = 0;
            // Muffled rain when the landing is overhead and the player is roofed.
            if (sound.getY() > feet.getY() + 1 && roofedInJar(level, feet)) {
                level.playLocalSound(sound, SoundEvents.WEATHER_RAIN_ABOVE, SoundSource.WEATHER, 0.1f, 0.5f, false);
            } else {
                level.playLocalSound(sound, SoundEvents.WEATHER_RAIN, SoundSource.WEATHER, 0.2f, 1.0f, false);
            }
        }
    }

    /**
     * Plays rain from a random rainy column within 10 columns of the planarium
     * whose stop lies within 10 blocks of it, relative to the planarium and
     * attenuated linearly over the sound's range.
     */
    private static void outsideRain(RandomSource random) {
        int markerY = planarium.getY();
        int px = -1;
        int pz = -1;
        int py = 0;
        // px < 0 marks that no column has been found yet; up to 20 random tries are made.
        for (int attempt = 0; attempt < 20 && px < 0; attempt++) {
            int x = radius + random.nextInt(21) - 10;
            int z = radius + random.nextInt(21) - 10;
            if (x < 0 || z < 0 || x >= size || z >= size) {
                continue;
            }
            int column = x * size + z;
            // The stop is rounded up to a whole block, and the sound plays from the block just
            // below it.
            int surface = Mth.ceil(stopY(column));
            if (precip[column] == 1
                    && surface > markerY - 10 && surface <= markerY + 10) {
                px = x;
                pz = z;
                py = surface - 1;
            }
        }
        if (px >= 0 && random.nextInt(3) < rainSoundTime++) {
            rainSoundTime = 0;
            boolean above = py > markerY + 1;
            SoundEvent sound = above ? SoundEvents.WEATHER_RAIN_ABOVE : SoundEvents.WEATHER_RAIN;
            float volume = above ? 0.1f : 0.2f;
            float pitch = above ? 0.5f : 1.0f;
            // Position relative to the planarium.
            double dx = px - radius;
            double dy = py - markerY;
            double dz = pz - radius;
            double markerRange = sound.getRange(volume);
            double markerDistance = Math.sqrt(dx * dx + dy * dy + dz * dz);
            // For example, with a range of 16 and a distance of 4, the sound plays at 0.75 of its
            // volume.
            if (markerRange <= 0 || markerDistance >= markerRange) {
                return;
            }
            OutsideSoundClient.play(sound, SoundSource.WEATHER,
                    (float) (volume * (1.0 - markerDistance / markerRange)), pitch,
                    dx, dy, dz, false);
        }
    }

    /** Highest boundary, blocking or fluid block in the jar column at
     * {@code x, z}, scanning down from y 31; 0 if none. */
    private static int rainTop(ClientLevel level, int x, int z) {
        Block boundary = BuiltInRegistries.BLOCK.get(
                ResourceLocation.fromNamespaceAndPath("ars_nouveau", "dim_boundary"));
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos(x, 31, z);
        // A hit at y 0 and a column with no hit both return 0.
        for (int y = 31; y >= 0; y--) {
            pos.setY(y);
            BlockState state = level.getBlockState(pos);
            if (state.is(boundary)) {
                return y;
            }
            if (state.blocksMotion() || !state.getFluidState().isEmpty()) {
                return y;
            }
        }
        return 0;
    }
}
