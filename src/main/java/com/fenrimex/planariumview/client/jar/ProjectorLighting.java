package com.fenrimex.planariumview.client.jar;

import com.fenrimex.planariumview.client.sky.SkySync;
import com.fenrimex.planariumview.core.config.Config;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.Sheets;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Eclaire les parois et le plancher du bocal par bloc : chaque quad est decoupe
 * en micro-quads dont les coins portent la lumiere bloc lissee, teintee via
 * ColorLightFeature (invoque par reflexion) quand il est present.
 */
public final class ProjectorLighting {
    private static final Logger LOGGER = LoggerFactory.getLogger(ProjectorLighting.class);

    /** Bornes du volume du bocal lu en lumiere. */
    private static final int MIN_XZ = 0;
    private static final int MAX_XZ = 31;
    private static final int MIN_Y = 1;
    private static final int MAX_Y = 31;
    private static final int SIZE = MAX_XZ - MIN_XZ + 1;

    /** Plafond de la decoupe d'un quad, en cases par cote. */
    private static final int MAX_STEPS = 32;

    /** Lumiere bloc par case du volume, cachee (-1 = pas encore lue).
     *  Invalidee par refreshCache. */
    private static final byte[] CACHE = new byte[SIZE * SIZE * SIZE];
    private static long cacheTime = Long.MIN_VALUE;
    private static ClientLevel cacheLevel;

    /** Teinte ColorLight resolue par (case, lumiere bloc). */
    private static final Map<Long, Integer> TAGGED = new ConcurrentHashMap<>();

    /** ColorLightFeature#tag, resolu par reflexion ; colorTagMissing si absent. */
    private static MethodHandle colorTag;
    private static boolean colorTagMissing;
    private static boolean loggedActive;

    /** Un quad dont la lumiere a vieilli n'est recalcule qu'une frame sur ROLLING. */
    private static final int ROLLING = 8;
    private static int lightGeneration;

    /** Quads decoupes, indexes par ordre d'arrivee dans la frame. */
    private static final List<QuadCache> QUADS = new ArrayList<>();
    private static int quadIndex;
    /** Compteur de frames du rolling. */
    private static int frame;

    /** Cache GPU des parois : mesh retenu entre les frames, reconstruit quand
     *  gpuDirty. */
    private static VertexBuffer gpuBuffer;
    private static ByteBufferBuilder gpuBytes;
    private static RenderType gpuType;
    /** Type du mesh construit. */
    private static RenderType builtType;
    /** Origine du mesh, soustraite aux vertex. */
    private static double originX, originY, originZ;
    private static boolean gpuHasMesh;
    private static boolean gpuDirty = true;
    private static boolean gpuFrame;
    /** wrap a intercepte la frame en cours. */
    private static boolean wrapped;
    /** Source de la frame, pour rejouer les quads GPU cote CPU. Au plus un
     *  upload par frame. */
    private static MultiBufferSource frameSource;
    private static boolean uploadedThisFrame;
    /** afterRender a deja ete appele : le chemin GPU peut servir. */
    private static boolean afterRenderWorks;
    /** Echec du chemin GPU : desactive pour le reste de la session. */
    private static boolean gpuFailed;
    /** Iris present ? Resolu par reflexion au premier appel. */
    private static Boolean irisPresent;
    private static Method irisInstance, irisShaders;
    /** ColorLightFeature#blendCorner, resolu par reflexion. */
    private static MethodHandle blendCorner;

    private ProjectorLighting() {}

    /** Debut de frame : autorise de nouveau un upload GPU. */
    public static void beginFrame() {
        uploadedThisFrame = false;
    }

    /** Enveloppe la source de rendu : tous les quads y passent decoupes et
     *  eclaires ; les types solides et cutout vont au cache GPU quand il est
     *  permis. */
    public static MultiBufferSource wrap(MultiBufferSource source) {
        wrapped = false; gpuFrame = false; frameSource = null;
        if (!SkySync.projectorFollowsOutside()) return source;
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) return source;
        refreshCache(level);
        quadIndex = 0; frame++;
        Vec3 camera = Minecraft.getInstance().gameRenderer.getMainCamera().getPosition();
        wrapped = true;
        frameSource = source;
        // The GPU path stays off until afterRender has run at least once, so a caller that never
        // calls it keeps the CPU path.
        gpuFrame = afterRenderWorks && gpuAllowed(source);
        return type -> {
            // Only one render type is cached on the GPU: the first supported type claims gpuType
            // until closeGpu, and any other type takes the CPU path in the same frame.
            if (gpuFrame && supported(type) && (gpuType == null || gpuType == type)) {
                if (gpuType != type) gpuDirty = true;
                gpuType = type;
                // A null output makes the Subdivider only record quads; afterRender draws them.
                return new Subdivider(null, level, camera);
            }
            return new Subdivider(source.getBuffer(type), level, camera);
        };
    }

    /** Dessine le mesh GPU des parois, ou rejoue ses quads cote CPU si un
     *  upload a deja eu lieu dans cette frame. */
    public static void afterRender() {
        if (!wrapped) return;
        wrapped = false;
        afterRenderWorks = true;
        // Entries past this frame's quad count belong to quads no longer drawn; dropping them
        // changes the mesh.
        if (QUADS.size() > quadIndex) {
            QUADS.subList(quadIndex, QUADS.size()).clear();
            gpuDirty = true; // quads en trop retires : forme changee
        }
        if (!gpuFrame || gpuType == null) return;
        try {
            boolean rebuild = gpuDirty || builtType != gpuType;
            if (rebuild) {
                // Au plus un upload par frame ; les suivants rejouent cote CPU.
                if (uploadedThisFrame) {
                    replayGpu(frameSource, gpuType);
                    return;
                }
                uploadedThisFrame = true;
                upload();
                gpuDirty = false;
            }
            if (gpuHasMesh) draw();
        } catch (RuntimeException | LinkageError e) {
            // gpuAllowed returns false from now on, so every later frame uses the CPU path.
            gpuFailed = true;
            // Kept before closeGpu, which sets gpuType to null.
            RenderType fallback = gpuType;
            try { closeGpu(); } catch (RuntimeException | LinkageError cleanup) { e.addSuppressed(cleanup); }
            // Repli : les quads GPU sont rejoues cote CPU.
            replayGpu(frameSource, fallback);
            LOGGER.debug("[Planarium Panorama] Cache GPU des parois du bocal desactive", e);
        }
    }

    /** Rejoue les quads GPU depuis le cache CPU dans la source donnee. */
    private static void replayGpu(MultiBufferSource source, RenderType type) {
        if (source == null || type == null) return;
        // Positions are made camera-relative again with the current camera.
        Vec3 camera = Minecraft.getInstance().gameRenderer.getMainCamera().getPosition();
        VertexConsumer out = source.getBuffer(type);
        for (QuadCache c : QUADS) {
            if (!c.gpu) continue;
            for (int i = 0; i < c.count; i++)
                out.addVertex((float) (c.xyz[i * 3] - camera.x),
                        (float) (c.xyz[i * 3 + 1] - camera.y),
                        (float) (c.xyz[i * 3 + 2] - camera.z),
                        c.color, c.uv[i * 2], c.uv[i * 2 + 1],
                        c.overlay, c.lights[i], c.nx, c.ny, c.nz);
        }
    }

    /** Construit le mesh des quads GPU (coordonnees relatives a l'origine) et
     *  l'uploade. */
    private static void upload() {
        List<QuadCache> entries = new ArrayList<>();
        for (QuadCache entry : QUADS)
            if (entry.gpu && entry.count > 0) entries.add(entry);
        builtType = gpuType;
        gpuHasMesh = false;
        if (entries.isEmpty()) return;
        // Vertices are stored relative to the floored first vertex so the float offsets stay small
        // far from the world origin; draw adds the origin back relative to the camera.
        originX = Math.floor(entries.get(0).xyz[0]);
        originY = Math.floor(entries.get(0).xyz[1]);
        originZ = Math.floor(entries.get(0).xyz[2]);
        if (gpuBytes == null) gpuBytes = new ByteBufferBuilder(65536);
        BufferBuilder builder = new BufferBuilder(gpuBytes, gpuType.mode(), gpuType.format());
        for (QuadCache c : entries) for (int i = 0; i < c.count; i++)
            builder.addVertex((float) (c.xyz[i * 3] - originX),
                    (float) (c.xyz[i * 3 + 1] - originY),
                    (float) (c.xyz[i * 3 + 2] - originZ),
                    c.color, c.uv[i * 2], c.uv[i * 2 + 1],
                    c.overlay, c.lights[i], c.nx, c.ny, c.nz);
        MeshData mesh = builder.build();
        // build returns null when nothing was added; gpuHasMesh then stays false and nothing is
        // drawn.
        if (mesh == null) return;
        // Created once and re-uploaded on each rebuild until closeGpu.
        if (gpuBuffer == null) gpuBuffer = new VertexBuffer(VertexBuffer.Usage.STATIC);
        gpuBuffer.bind();
        try { gpuBuffer.upload(mesh); }
        finally { VertexBuffer.unbind(); }
        gpuHasMesh = true;
    }

    /** Dessine le mesh cache, translate de l'origine vers la camera. */
    private static void draw() {
        Vec3 camera = Minecraft.getInstance().gameRenderer.getMainCamera().getPosition();
        // Works on a copy, so the shared model-view matrix is left unchanged.
        Matrix4f view = new Matrix4f(RenderSystem.getModelViewMatrix())
                .translate((float) (originX - camera.x),
                        (float) (originY - camera.y),
                        (float) (originZ - camera.z));
        // Paired with clearRenderState in the finally block, even if drawing throws.
        builtType.setupRenderState();
        try {
            gpuBuffer.bind();
            gpuBuffer.drawWithShader(view, RenderSystem.getProjectionMatrix(), RenderSystem.getShader());
        } finally {
            VertexBuffer.unbind();
            builtType.clearRenderState();
        }
    }

    /** Chemin GPU permis : pas d'echec passe, source de rendu principale et
     *  pas de shader pack. */
    private static boolean gpuAllowed(MultiBufferSource source) {
        // Only the main buffer source qualifies; other sources, or an active shader pack, keep the
        // CPU path.
        return !gpuFailed && source == Minecraft.getInstance().renderBuffers().bufferSource() && !shaderPack();
    }

    /** Types solides et cutout geres par le cache GPU. */
    private static boolean supported(RenderType type) {
        return type == Sheets.cutoutBlockSheet() || type == Sheets.solidBlockSheet()
                || type == RenderType.cutout() || type == RenderType.cutoutMipped()
                || type == RenderType.solid();
    }

    /** Shader pack Iris actif ? Sans Iris : non ; erreur a l'appel : oui. */
    private static boolean shaderPack() {
        if (irisPresent == null) {
            // Set to false before the lookup so a missing Iris is probed only once.
            irisPresent = false;
            try {
                Class<?> api = Class.forName("net.irisshaders.iris.api.v0.IrisApi");
                irisInstance = api.getMethod("getInstance");
                irisShaders = api.getMethod("isShaderPackInUse");
                irisPresent = true;
            } catch (Throwable ignored) { /* Iris absent */ }
        }
        if (!irisPresent) return false;
        try {
            return (boolean) irisShaders.invoke(irisInstance.invoke(null));
        } catch (Throwable e) {
            // Treated as a shader pack in use, which keeps the GPU path off.
            return true;
        }
    }

    private static void closeGpu() {
        if (gpuBuffer != null) { gpuBuffer.close(); gpuBuffer = null; }
        if (gpuBytes != null) { gpuBytes.close(); gpuBytes = null; }
        gpuHasMesh = false;
        gpuType = null;
        builtType = null;
        gpuDirty = true;
    }

    /** Vide tous les caches (changement de monde). */
    public static void clear() {
        cacheLevel = null;
        cacheTime = Long.MIN_VALUE;
        Arrays.fill(CACHE, (byte) -1);
        TAGGED.clear();
        CORNERS.clear();
        QUADS.clear();
        quadIndex = 0;
        // Bumping the generation marks every cached quad stale.
        lightGeneration++;
        wrapped = false; frameSource = null;
        // Les ressources GL sont liberees sur le render thread.
        if (RenderSystem.isOnRenderThread()) closeGpu();
        else RenderSystem.recordRenderCall(ProjectorLighting::closeGpu);
    }

    /** Vide les caches de lumiere si le level change, si l'horloge monde
     *  recule ou tous les 10 ticks. */
    private static void refreshCache(ClientLevel level) {
        long time = level.getGameTime();
        // Refreshes on a level change, a clock that went backwards, or 10 game ticks elapsed.
        // Right after clear the level check is what fires: time - Long.MIN_VALUE overflows to a
        // negative value, so the tick test alone would not.
        if (level != cacheLevel || time < cacheTime || time - cacheTime >= 10) {
            Arrays.fill(CACHE, (byte) -1);
            TAGGED.clear();
            CORNERS.clear();
            cacheLevel = level;
            cacheTime = time;
            // Stale quads are then recomputed gradually by the rolling check in flush.
            lightGeneration++;
        }
    }

    /** Lumiere bloc normalisee via JarLight d'une case du volume (coordonnees
     *  bornees au volume), cachee. */
    private static int bl(ClientLevel level, int x, int y, int z) {
        x = Mth.clamp(x, MIN_XZ, MAX_XZ);
        y = Mth.clamp(y, MIN_Y, MAX_Y);
        z = Mth.clamp(z, MIN_XZ, MAX_XZ);
        // y keeps the full stride of 32 though only 1..31 is read; x=2, y=3, z=4 gives
        // (2*32+3)*32+4 = 2148.
        int index = (x * SIZE + y) * SIZE + z;
        byte cached = CACHE[index];
        // A negative byte means not yet read; clear and refreshCache refill the array with -1.
        if (cached < 0) {
            cached = (byte) JarLight.blockLight(x, y, z,
                    level.getBrightness(LightLayer.BLOCK,
                            new BlockPos(x, y, z)));
            CACHE[index] = cached;
        }
        return cached;
    }

    /** Lumiere bloc lissee sur les 8 cases autour d'un point, bornee a 240. */
    private static int smoothBlockLight(ClientLevel level, double wx, double wy, double wz) {
        // Subtracting 0.5 picks the two cells whose centres bracket the point on each axis: wx =
        // 3.2 reads cells 2 and 3, wx = 3.7 reads cells 3 and 4.
        int x0 = Mth.floor(wx - 0.5), y0 = Mth.floor(wy - 0.5), z0 = Mth.floor(wz - 0.5);
        int sum = 0;
        for (int dx = 0; dx <= 1; dx++) for (int dy = 0; dy <= 1; dy++) for (int dz = 0; dz <= 1; dz++)
            sum += bl(level, x0 + dx, y0 + dy, z0 + dz);
        // The sum doubled is the 8-cell average times 16, the packed block-light unit; eight cells
        // at 15 give 15 * 8 * 2 = 240, eight at 7 give 112, and the clamp caps larger sums.
        return Mth.clamp(sum * 2, 0, 240);
    }

    /** Lumiere packee d'une case, teintee par ColorLightFeature#tag quand il
     *  est present et active, cachee. */
    private static int tagged(ClientLevel level, int blockU, int bx, int by, int bz) {
        int packed = 0xf00000 | blockU;
        if (colorTagMissing || !Config.jarColoredLight())
            return packed;
        int x = Mth.clamp(bx, MIN_XZ, MAX_XZ);
        int y = Mth.clamp(by, MIN_Y, MAX_Y);
        int z = Mth.clamp(bz, MIN_XZ, MAX_XZ);
        // The clamped cell index is shifted left 8 with blockU in the low 8 bits; blockU is at
        // most 240 from smoothBlockLight, so the two fields do not overlap.
        long key = (((long) ((x * SIZE + y) * SIZE + z)) << 8) | blockU;
        Integer cached = TAGGED.get(key);
        if (cached != null) return cached;
        int result = packed;
        try {
            if (colorTag == null) {
                Class<?> feature = Class.forName("xyz.atmerek.contraptionlights.light.color.ColorLightFeature");
                colorTag = MethodHandles.publicLookup().findStatic(feature, "tag", MethodType.methodType(
                        int.class, int.class, BlockAndTintGetter.class, int.class, int.class, int.class));
            }
            // invokeExact needs the call's static types to match the handle exactly; without the
            // cast to BlockAndTintGetter and the int result cast it throws
            // WrongMethodTypeException, which would set colorTagMissing.
            result = (int) colorTag.invokeExact(packed, (BlockAndTintGetter) level, x, y, z);
        } catch (Throwable e) {
            // Any failure, lookup or call, turns tinting off for the session in both tagged and
            // corner; the untinted value is still cached.
            colorTagMissing = true; // pas de nouvel essai
        }
        TAGGED.put(key, result);
        return result;
    }

    /** Teinte des coins, cachee par position, axe et lumiere bloc. */
    private static final Map<Long, Integer> CORNERS = new ConcurrentHashMap<>();

    /** Teinte d'un coin : melange des 4 cases voisines dans le plan du quad via
     *  ColorLightFeature#blendCorner, sinon la teinte de la premiere. */
    private static int corner(ClientLevel level, int blockU, double wx, double wy, double wz, int axis) {
        int base = 0xf00000 | blockU;
        if (colorTagMissing || !Config.jarColoredLight()) return base;
        // Key layout: x, y, z rounded to half blocks and masked to 12 bits each at bits 40, 28 and
        // 16, the axis at bit 8, blockU in the low 8 bits; corners that round to the same
        // half-block position share one entry.
        long key = ((long) (Math.round(wx * 2) & 0xfff) << 40) | ((long) (Math.round(wy * 2) & 0xfff) << 28)
                | ((long) (Math.round(wz * 2) & 0xfff) << 16) | ((long) axis << 8) | blockU;
        Integer hit = CORNERS.get(key);
        if (hit != null) return hit;
        double[] w = {wx, wy, wz};
        int[] lo = new int[3];
        int[] hi = new int[3];
        for (int i = 0; i < 3; i++) {
            // Along the normal axis only the cell holding the corner is read, and two cells on
            // each other axis, so the loop yields exactly 4 tags.
            if (i == axis) lo[i] = hi[i] = Mth.floor(w[i]); // une seule case sur l'axe du quad
            else { lo[i] = Mth.floor(w[i] - 0.5); hi[i] = lo[i] + 1; }
        }
        int[] tags = new int[4];
        int n = 0;
        for (int dx = lo[0]; dx <= hi[0]; dx++)
            for (int dy = lo[1]; dy <= hi[1]; dy++)
                for (int dz = lo[2]; dz <= hi[2]; dz++)
                    if (n < 4) tags[n++] = tagged(level, blockU, dx, dy, dz);
        int result = n > 0 ? tags[0] : base;
        try {
            if (blendCorner == null) {
                Class<?> feature = Class.forName("xyz.atmerek.contraptionlights.light.color.ColorLightFeature");
                blendCorner = MethodHandles.publicLookup().findStatic(feature, "blendCorner",
                        MethodType.methodType(int.class, int.class, int.class, int.class, int.class, int.class));
            }
            if (n == 4) result = (int) blendCorner.invokeExact(base, tags[0], tags[1], tags[2], tags[3]);
        } catch (Throwable ignored) {
            // Sans blend, la teinte de la premiere case reste.
        }
        CORNERS.put(key, result);
        return result;
    }

    /**
     * Decoupe chaque quad recu en micro-quads eclaires a leurs coins, rejoues
     * depuis le cache tant que rien ne change.
     */
    private static final class Subdivider implements VertexConsumer {
        /**
         * Collects vertices four at a time, cuts each quad into cells about one block wide and
         * writes them to out, or only records them when out is null.
         */
        private final VertexConsumer out;
        private final ClientLevel level;
        private final Vec3 camera;

        private final float[][] pos = new float[4][3];
        private final int[] color = new int[4];
        private final float[][] uv = new float[4][2];
        private final int[] overlay = new int[4];
        private final float[][] normal = new float[4][3];

        private int count;
        /** Sommet en cours : ses attributs suivent addVertex(x, y, z). */
        private int current = -1;

        /** Quad en cours de decoupe. */
        private QuadCache building;

        Subdivider(VertexConsumer out, ClientLevel level, Vec3 camera) {
            this.out = out;
            this.level = level;
            this.camera = camera;
        }

        /** Vertex complet ; le quad est decoupe au 4e sommet. */
        @Override
        public void addVertex(float x, float y, float z, int argb, float u, float v,
                              int packedOverlay, int packedLight, float nx, float ny, float nz) {
            int i = count;
            pos[i][0] = x; pos[i][1] = y; pos[i][2] = z;
            color[i] = argb; uv[i][0] = u; uv[i][1] = v;
            overlay[i] = packedOverlay;
            normal[i][0] = nx; normal[i][1] = ny; normal[i][2] = nz;
            // Light from the caller is dropped; the grid computes it.
            current = -1; // la lumiere fournie est ignoree
            if (++count == 4) flush();
        }

        /** Vertex position seule : ses attributs suivent, la normale le termine. */
        @Override
        public VertexConsumer addVertex(float x, float y, float z) {
            // Fluent vertex: attributes set after this go to this slot, and only setNormal counts
            // it, so a vertex without setNormal never completes the quad.
            current = count;
            pos[current][0] = x; pos[current][1] = y; pos[current][2] = z;
            color[current] = 0xFFFFFFFF; overlay[current] = 0;
            return this;
        }

        @Override public VertexConsumer setColor(int r, int g, int b, int a) {
            if (current >= 0) color[current] = (a & 0xff) << 24 | (r & 0xff) << 16 | (g & 0xff) << 8 | (b & 0xff);
            return this;
        }
        @Override public VertexConsumer setUv(float u, float v) {
            if (current >= 0) { uv[current][0] = u; uv[current][1] = v; }
            return this;
        }
        @Override public VertexConsumer setUv1(int u, int v) {
            // Overlay packs v in the high 16 bits and u in the low 16, the form the full addVertex
            // receives.
            if (current >= 0) overlay[current] = (v & 0xffff) << 16 | (u & 0xffff);
            return this;
        }
        @Override public VertexConsumer setUv2(int u, int v) { return this; } // lumiere calculee par la grille
        @Override public VertexConsumer setNormal(float nx, float ny, float nz) {
            if (current >= 0) {
                normal[current][0] = nx; normal[current][1] = ny; normal[current][2] = nz;
                current = -1; // la normale termine le sommet courant
                if (++count == 4) flush();
            }
            return this;
        }

        private void flush() {
            count = 0;
            if (!loggedActive) {
                loggedActive = true;
                LOGGER.debug("[Planarium Panorama] Parois et plancher du bocal : eclairage par bloc actif");
            }
            // Edge lengths from corner 0 to 1 and from 0 to 3 set the cell counts, so corners must
            // come in order around the quad. ceil(len - 0.01) absorbs near-integer lengths: 1.005
            // gives 1 cell, 2.5 gives 3, 0.3 gives 1, and a 40-block edge is capped at 32.
            float w = dist(pos[0], pos[1]), h = dist(pos[0], pos[3]);
            int stepsA = Mth.clamp(Mth.ceil(w - 0.01f), 1, MAX_STEPS);
            int stepsB = Mth.clamp(Mth.ceil(h - 0.01f), 1, MAX_STEPS);
            // Axe dominant de la normale.
            float nx = Math.abs(normal[0][0]), ny = Math.abs(normal[0][1]), nz = Math.abs(normal[0][2]);
            // Ties favour x, then y.
            int axis = nx >= ny && nx >= nz ? 0 : (ny >= nz ? 1 : 2);

            // Quads are matched to cache entries only by their arrival order in this frame; if the
            // draw order changes, the shape and look checks fail and the entries are rebuilt.
            int index = quadIndex++;
            QuadCache cached = index < QUADS.size() ? QUADS.get(index) : null;
            // A quad moving between GPU and CPU output is rebuilt, since its vertices go to a
            // different place.
            boolean valid = cached != null && cached.stepsA == stepsA && cached.stepsB == stepsB
                    && cached.gpu == (out == null)
                    && sameShape(cached) && sameLook(cached);

            // Rejeu si la lumiere est a jour, ou si le rolling ne tombe pas sur
            // ce quad cette frame.
            if (valid && (cached.generation == lightGeneration || (index + frame) % ROLLING != 0)) {
                replay(cached);
                return;
            }

            // Lumiere de chaque coin de la grille.
            int[][] light = new int[stepsA + 1][stepsB + 1];
            for (int a = 0; a <= stepsA; a++) for (int b = 0; b <= stepsB; b++) {
                float sa = (float) a / stepsA, sb = (float) b / stepsB;
                double wx = lerp2(sa, sb, 0) + camera.x, wy = lerp2(sa, sb, 1) + camera.y, wz = lerp2(sa, sb, 2) + camera.z;
                light[a][b] = corner(level, smoothBlockLight(level, wx, wy, wz), wx, wy, wz, axis);
            }
            // Same light after recomputing: only the generation is renewed, the vertices stay and
            // the GPU mesh is not marked dirty.
            if (valid && Arrays.deepEquals(cached.light, light)) {
                cached.generation = lightGeneration;
                replay(cached);
                return;
            }

            // The old entry object is reused; count = 0 below discards its vertices.
            QuadCache entry = cached != null ? cached : new QuadCache();
            for (int i = 0; i < 4; i++) {
                entry.corners[i * 3] = pos[i][0] + camera.x;
                entry.corners[i * 3 + 1] = pos[i][1] + camera.y;
                entry.corners[i * 3 + 2] = pos[i][2] + camera.z;
                entry.cornerUv[i * 2] = uv[i][0];
                entry.cornerUv[i * 2 + 1] = uv[i][1];
            }
            entry.stepsA = stepsA; entry.stepsB = stepsB;
            entry.light = light;
            entry.generation = lightGeneration; entry.color = color[0];
            entry.overlay = overlay[0]; entry.nx = normal[0][0]; entry.ny = normal[0][1]; entry.nz = normal[0][2];
            // Marks the mesh dirty when the quad was on the GPU or goes there now.
            if (entry.gpu || out == null) gpuDirty = true; // contenu GPU change
            entry.gpu = out == null; entry.count = 0;

            building = entry;
            emitMerged(stepsA, stepsB, light, merge(stepsA, stepsB, light));
            building = null;
            if (index < QUADS.size()) QUADS.set(index, entry); else QUADS.add(entry);
            replay(entry);
        }

        /** Le cache correspond-il encore a la forme de ce quad ? */
        private boolean sameShape(QuadCache c) {
            // Compared in world coordinates with a 0.01 tolerance, so camera movement alone does
            // not invalidate.
            for (int i = 0; i < 4; i++)
                if (Math.abs(c.corners[i * 3] - (pos[i][0] + camera.x)) >= 0.01
                        || Math.abs(c.corners[i * 3 + 1] - (pos[i][1] + camera.y)) >= 0.01
                        || Math.abs(c.corners[i * 3 + 2] - (pos[i][2] + camera.z)) >= 0.01) return false;
            return true;
        }

        /** Le cache correspond-il encore a l'apparence du quad (uv, couleur,
         *  overlay, normale) ? */
        private boolean sameLook(QuadCache c) {
            for (int i = 0; i < 4; i++)
                if (c.cornerUv[i * 2] != uv[i][0] || c.cornerUv[i * 2 + 1] != uv[i][1]) return false;
            return c.color == color[0] && c.overlay == overlay[0]
                    && c.nx == normal[0][0] && c.ny == normal[0][1] && c.nz == normal[0][2];
        }

        private void replay(QuadCache c) {
            if (out == null) return; // chemin GPU : dessine dans afterRender
            double[] xyz = c.xyz; float[] uvs = c.uv; int[] lights = c.lights;
            for (int i = 0; i < c.count; i++)
                out.addVertex((float) (xyz[i * 3] - camera.x), (float) (xyz[i * 3 + 1] - camera.y),
                        (float) (xyz[i * 3 + 2] - camera.z), c.color, uvs[i * 2], uvs[i * 2 + 1],
                        c.overlay, lights[i], c.nx, c.ny, c.nz);
        }

        /** Emet les rectangles de lumiere unie (case par case ou en eventail),
         *  puis les cases restantes avec la lumiere de chaque coin. */
        private void emitMerged(int stepsA, int stepsB, int[][] light, int[] rects) {
            boolean[][] covered = new boolean[stepsA][stepsB];
            // rects holds groups of four ints a0, b0, a1, b1 with exclusive ends.
            for (int i = 0; i + 3 < rects.length; i += 4) {
                int a0 = rects[i], b0 = rects[i + 1], a1 = rects[i + 2], b1 = rects[i + 3];
                for (int a = a0; a < a1; a++) for (int b = b0; b < b1; b++) covered[a][b] = true;
                int value = light[a0][b0];
                int w = a1 - a0, h = b1 - b0;
                // Petit rectangle : une case par cellule ; sinon eventail des bords.
                if (w * h <= 2 * (w + h)) {
                    for (int a = a0; a < a1; a++) for (int b = b0; b < b1; b++)
                        cell(a, b, stepsA, stepsB, value, value, value, value);
                } else fan(a0, b0, a1, b1, stepsA, stepsB, value);
            }
            // Cells left out of every rectangle keep a distinct light per corner.
            for (int a = 0; a < stepsA; a++) for (int b = 0; b < stepsB; b++)
                if (!covered[a][b]) cell(a, b, stepsA, stepsB, light[a][b], light[a + 1][b], light[a + 1][b + 1], light[a][b + 1]);
        }

        /** Une case en un quad, avec la lumiere propre a chaque coin. */
        private void cell(int a, int b, int stepsA, int stepsB, int l00, int l10, int l11, int l01) {
            float s0 = (float) a / stepsA, s1 = (float) (a + 1) / stepsA;
            float t0 = (float) b / stepsB, t1 = (float) (b + 1) / stepsB;
            emit(s0, t0, l00); emit(s1, t0, l10); emit(s1, t1, l11); emit(s0, t1, l01);
        }

        /** Eventail du rectangle [a0,a1[ x [b0,b1[ autour de son centre : un quad
         *  degenere (triangle) par segment de bord. */
        private void fan(int a0, int b0, int a1, int b1, int stepsA, int stepsB, int value) {
            float sc = (a0 + a1) * 0.5f / stepsA, tc = (b0 + b1) * 0.5f / stepsB;
            // Walks the border once from (a0,b0): along b0 to a1, up a1 to b1, back along b1 to
            // a0, then down a0; 2*(w+h) unit steps return to the start.
            int total = 2 * ((a1 - a0) + (b1 - b0));
            int pa = a0, pb = b0;
            for (int i = 0; i < total; i++) {
                int na = pa, nb = pb;
                if (pb == b0 && pa < a1) na++;
                else if (pa == a1 && pb < b1) nb++;
                else if (pb == b1 && pa > a0) na--;
                else nb--;
                emit(sc, tc, value);
                emit((float) pa / stepsA, (float) pb / stepsB, value);
                emit((float) na / stepsA, (float) nb / stepsB, value);
                // The third point is repeated so the triangle still fits the four-vertex quad
                // layout.
                emit((float) na / stepsA, (float) nb / stepsB, value); // triangle
                pa = na; pb = nb;
            }
        }

        /** Les 4 coins de la case portent la meme lumiere. */
        private static boolean flatCell(int[][] light, int a, int b) {
            int v = light[a][b];
            return light[a + 1][b] == v && light[a][b + 1] == v && light[a + 1][b + 1] == v;
        }

        /** Rectangles [a0,a1[ x [b0,b1[ de cases unies de meme lumiere, fusionnees
         *  de facon gloutonne. */
        private static int[] merge(int stepsA, int stepsB, int[][] light) {
            boolean[][] used = new boolean[stepsA][stepsB];
            int[] rects = new int[16];
            int n = 0;
            // Scans b then a; each rectangle extends along a first, then grows along b while the
            // whole row a..a1 is flat, unused and of the same value.
            for (int b = 0; b < stepsB; b++) for (int a = 0; a < stepsA; a++) {
                if (used[a][b] || !flatCell(light, a, b)) continue;
                int value = light[a][b];
                int a1 = a;
                while (a1 + 1 < stepsA && !used[a1 + 1][b] && flatCell(light, a1 + 1, b)
                        && light[a1 + 1][b] == value) a1++;
                int b1 = b;
                grow: while (b1 + 1 < stepsB) {
                    for (int x = a; x <= a1; x++) {
                        if (used[x][b1 + 1] || !flatCell(light, x, b1 + 1) || light[x][b1 + 1] != value)
                            break grow;
                    }
                    b1++;
                }
                for (int x = a; x <= a1; x++) for (int y = b; y <= b1; y++) used[x][y] = true;
                // Doubles the array when the next four ints would not fit.
                if (n + 4 > rects.length) rects = Arrays.copyOf(rects, rects.length * 2);
                rects[n++] = a; rects[n++] = b; rects[n++] = a1 + 1; rects[n++] = b1 + 1;
            }
            return Arrays.copyOf(rects, n);
        }

        private void emit(float s, float t, int packedLight) {
            building.add(snap(lerp2(s, t, 0), camera.x), snap(lerp2(s, t, 1), camera.y),
                    snap(lerp2(s, t, 2), camera.z), lerpUv(s, t, 0), lerpUv(s, t, 1), packedLight);
        }

        /** Coordonnee monde arrondie a 1/1024 de bloc. */
        private static double snap(float relative, double camera) {
            // Rounds to multiples of 1/1024 (about 0.001 block); 10.0004 becomes 10.0, so nearly
            // equal positions collapse to one value.
            return Math.rint((relative + camera) * 1024.0) / 1024.0;
        }

        private float lerp2(float s, float t, int axis) {
            // Bilinear: s runs from corner 0 toward 1 and t from 0 toward 3; (0,0), (1,0), (1,1),
            // (0,1) give corners 0, 1, 2, 3.
            return (1 - s) * (1 - t) * pos[0][axis] + s * (1 - t) * pos[1][axis]
                    + s * t * pos[2][axis] + (1 - s) * t * pos[3][axis];
        }

        private float lerpUv(float s, float t, int axis) {
            return (1 - s) * (1 - t) * uv[0][axis] + s * (1 - t) * uv[1][axis]
                    + s * t * uv[2][axis] + (1 - s) * t * uv[3][axis];
        }

        private static float dist(float[] p, float[] q) {
            float dx = p[0] - q[0], dy = p[1] - q[1], dz = p[2] - q[2];
            return Mth.sqrt(dx * dx + dy * dy + dz * dz);
        }
    }

    /** Un quad decoupe en micro-quads, rejoue d'une frame a l'autre tant que sa
     *  forme, son apparence et sa lumiere ne changent pas. */
    private static final class QuadCache {
        /**
         * World-space corners and every field marked key must match for the stored micro-quads to
         * be replayed; xyz, uv and lights hold 3, 2 and 1 values per emitted vertex.
         */
        final double[] corners = new double[12];   // forme en coordonnees monde (cle)
        final float[] cornerUv = new float[8];     // uv des coins du quad (cle)
        int stepsA, stepsB;                        // decoupe du quad (cle)
        int[][] light;                             // lumiere de chaque coin (cle)
        int generation = -1;                       // lightGeneration au dernier calcul
        int color, overlay;                        // apparence (cle)
        float nx, ny, nz;                          // normale (cle)
        boolean gpu;                               // sortie vers le cache GPU

        double[] xyz = new double[96];
        float[] uv = new float[64];
        int[] lights = new int[32];
        int count;

        void add(double wx, double wy, double wz, float u, float v, int light) {
            // The three arrays grow together when lights is full, starting at 32 vertices.
            if (count == lights.length) { xyz = Arrays.copyOf(xyz, xyz.length * 2); uv = Arrays.copyOf(uv, uv.length * 2); lights = Arrays.copyOf(lights, lights.length * 2); }
            xyz[count * 3] = wx; xyz[count * 3 + 1] = wy; xyz[count * 3 + 2] = wz;
            uv[count * 2] = u; uv[count * 2 + 1] = v;
            lights[count++] = light;
        }
    }
}
