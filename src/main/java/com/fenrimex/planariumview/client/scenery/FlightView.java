/*
 * Shows the scenery streamed by the server during a flight for the pocket dimension the player is
 * in. receive() takes each packet and updates shared static state: it queues section data in
 * pending, removes sections, or stores the view radius and vertical bounds. update() turns queued
 * data into vertex buffers within a time budget, keeps them hidden until the switch, and later
 * drops them. Each frame, prepare() culls sections into the frame list and drawLayer() then draws
 * that list once per render type. clear() resets everything.
 */
package com.fenrimex.planariumview.client.scenery;

import com.fenrimex.planariumview.core.config.Config;
import com.fenrimex.planariumview.core.network.FarRingPayload;
import com.fenrimex.planariumview.core.network.FlightCoverage;
import com.fenrimex.planariumview.core.network.FlightPayload;
import com.mojang.blaze3d.shaders.Uniform;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.logging.LogUtils;

import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.slf4j.Logger;

// Décor affiché pendant le vol. Le serveur envoie les sections de la vue ; le client les
// tessellise en gardant le rendu caché, puis bascule dessus quand le serveur a tout envoyé
// (ou après un délai), et le retire après l'atterrissage.
public final class FlightView {

    /**
     * box starts as SceneryFrustum.emptyBox() and is filled by FarRing.buildFlight in
     * section-local block coordinates; the culling code skips tests on boxes that
     * SceneryFrustum.known rejects.
     */
    private record Section(BlockPos origin, Map<RenderType, VertexBuffer> buffers,
                           float[] box) {}

    /**
     * Built by collectVisible for one frame. original is the shared matrix translated to the
     * section, and fog gives the model view and chunk offset that drawLayer uses when CHUNK_OFFSET
     * exists.
     */
    private record DrawFrame(Section section, Matrix4f original, FlightFog.Frame fog) {}

    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Tessellation budget of 2.5 ms per update call. The time is checked only after each section,
     * so at least one section is built per call even when that build alone runs over budget.
     */
    private static final long BUDGET_NANOS = 2_500_000;
    // Délai après lequel on bascule sur le vol même si le serveur n'a pas tout envoyé.
    private static final long SWITCH_TIMEOUT_NANOS = 3_000_000_000L;

    private static ResourceLocation pocket; // la poche du vol suivi
    private static boolean flying;          // flux de sections ouvert
    private static boolean ready;           // le serveur a tout envoyé pour cet envol
    private static long startedAt;          // System.nanoTime() du début du vol
    private static boolean drawing;         // bascule faite (et non encore défaite) : on voit le vol

    // Couverture des sections reçues, d'où l'on tire le rayon visible.
    private static final FlightCoverage coverage = new FlightCoverage();

    private static BlockPos viewCenter;     // centre de la dernière vue reçue du serveur
    private static int visibleRadius;       // l'emprise visible
    /**
     * Only grows. clearSections leaves it alone, so a new flight start keeps it; only clear() sets
     * it back to zero.
     */
    private static int knownRadius;         // plus grand rayon de vue reçu

    /**
     * Keyed by packed SectionPos long. The map owns the buffers: each removal or replacement
     * closes the old VertexBuffers.
     */
    private static final Map<Long, Section> sections = new HashMap<>();

    // Boîte englobante d'un groupe de sections (null si une boîte est inconnue).
    private record Region(double[] box, List<Section> members) {
    }
    /**
     * Cache of 64-block groups, rebuilt in collectVisible only when regionsDirty is set by a
     * change to sections.
     */
    private static final List<Region> regions = new ArrayList<>();
    private static boolean regionsDirty = true;

    /**
     * Insertion order makes update build sections in arrival order; a key sent again gets its data
     * replaced but keeps its place in the queue.
     */
    private static final LinkedHashMap<Long, FarRingPayload.Data> pending = new LinkedHashMap<>();
    /**
     * Cleared and refilled by prepare each frame, then read by each drawLayer call.
     */
    private static final List<DrawFrame> frame = new ArrayList<>();
    private static final SceneryFrustum frustum = new SceneryFrustum();

    private FlightView() {
    }

    // Traite un paquet de vol. Ignore les paquets d'une autre dimension que le niveau courant ;
    // un changement de poche vide tout l'état.
    public static void receive(FlightPayload payload) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || !mc.level.dimension().location().equals(payload.pocketDim()))
            return;
        // A different pocket resets all state, knownRadius included, before the new pocket is
        // stored.
        if (pocket != null && !pocket.equals(payload.pocketDim()))
            clear();
        pocket = payload.pocketDim();
        switch (payload.kind()) {
            case 0 -> { // début du vol
                // A new flight drops the previous sections and restarts the timer used for the
                // forced switch.
                clearSections();
                drawing = false;
                flying = true;
                ready = false;
                startedAt = System.nanoTime();
            }
            // Only queued here; built later in update under the budget.
            case 1 -> pending.put(payload.section(), payload.data()); // données d'une section
            case 2 -> { // sections retirées de la couverture
                for (long key : payload.sections()) {
                    // Unlike kind 6, these keys are removed from coverage rather than counted as
                    // ready.
                    coverage.drop(key);
                    pending.remove(key);
                    Section gone = sections.remove(key);
                    if (gone != null)
                        gone.buffers().values().forEach(VertexBuffer::close);
                    regionsDirty = true;
                }
            }
            case 3 -> ready = true; // tout est envoyé
            case 4 -> flying = false; // fin du vol
            case 5 -> { // vue du serveur : rayon et bornes verticales
                long[] view = payload.sections();
                // Accepted only with exactly three values: radius from 1 to 96, and a minimum no
                // greater than the maximum, both within -2048..2047. Any other packet leaves
                // coverage, viewCenter and knownRadius unchanged.
                if (view.length == 3 && view[0] > 0 && view[0] <= 96
                        && view[1] <= view[2]
                        && view[1] >= -2048
                        && view[2] <= 2047) {
                    coverage.view((int) view[0], (int) view[1], (int) view[2]);
                    viewCenter = BlockPos.of(payload.section());
                    knownRadius = Math.max(knownRadius, (int) view[0]);
                }
            }
            case 6 -> {
                // Sections retirées mais comptées comme couvertes.
                for (long key : payload.sections()) {
                    pending.remove(key);
                    Section gone = sections.remove(key);
                    if (gone != null)
                        gone.buffers().values().forEach(VertexBuffer::close);
                    regionsDirty = true;
                    coverage.ready(key);
                }
            }
        }
    }

    // Vrai une fois la bascule faite (et non encore défaite).
    public static boolean active() {
        return drawing;
    }

    static int visibleRadius() {
        // Never below 1, even before any coverage exists.
        return Math.max(1, visibleRadius);
    }

    static int knownRadius() {
        return knownRadius;
    }

    // Boucle : tessellise les nouvelles sections (budget), et synchronise la bascule : elle a
    // lieu quand le serveur a tout envoyé (ou après l'expiration du minuteur), le repli après
    // la fin du vol.
    static void update(Vec3 camera) {
        if (!Config.enabled())
            return;
        if (flying && !drawing) {
            // The switch happens once the server has reported everything and the queue is empty,
            // or 3 s after the flight start regardless. For example, if kind 3 never arrives, the
            // sections are shown anyway after 3 s.
            if ((ready && pending.isEmpty()) || System.nanoTime() - startedAt > SWITCH_TIMEOUT_NANOS)
                drawing = true;
        }
        // The fallback after the flight waits until ClientView.nearCaughtUp(). It also runs when
        // sections remain but were never shown.
        if (!flying && (drawing || !sections.isEmpty()) && ClientView.nearCaughtUp()) {
            drawing = false;
            clearSections();
        }

        // With nothing to build, the visible radius is still refreshed.
        if (pending.isEmpty()) {
            updateCoverage();
            return;
        }

        long start = System.nanoTime();
        do {
            // Takes the oldest entry and removes it before building, so a section that throws is
            // dropped, not retried.
            var it = pending.entrySet().iterator();
            var next = it.next();
            it.remove();
            long key = next.getKey();
            try {
                Section built = build(key, next.getValue(), camera);
                // A null build (no corners) removes any earlier section for that key. In both
                // cases the old buffers are closed and the key is marked ready in coverage.
                Section old = built == null ? sections.remove(key) : sections.put(key, built);
                if (old != null)
                    old.buffers().values().forEach(VertexBuffer::close);
                regionsDirty = true;
                coverage.ready(key);
            } catch (RuntimeException e) {
                LOGGER.debug("[Planarium Panorama] Section du decor en vol ignoree", e);
            }
        } while (!pending.isEmpty() && System.nanoTime() - start < BUDGET_NANOS);
        updateCoverage();
    }

    private static void updateCoverage() {
        // Prefers the anchor position and falls back to the last server view center. With neither,
        // or with a zero coverage radius, ClientView.viewRadius() is used.
        BlockPos center = SubLevelView.anchorPosition();
        if (center == null)
            center = viewCenter;
        visibleRadius = center == null ? ClientView.viewRadius() // pas de point de vue encore
                : (coverage.radius() == 0 ? ClientView.viewRadius() : coverage.edge(center));
    }

    // Tessellise une section à partir du paquet Far : les 17³ blocs autour de son origine,
    // remplis par le même FarRing.fill que le chemin Far du joueur.
    private static Section build(long key, FarRingPayload.Data data, Vec3 camera) {
        // The section coordinates shifted by 4 give the block origin: section x = 3 gives block x
        // = 48.
        BlockPos at = new BlockPos(SectionPos.x(key) << 4, SectionPos.y(key) << 4, SectionPos.z(key) << 4);
        List<BlockPos> corners = new ArrayList<>();
        int baseShift = data.quarts() == 8 ? -7 : 1;
        // The grid starts one block before the origin on each axis and spans 17 blocks, so it
        // covers origin-1 to origin+15.
        FarRing.FarWorld world = FarRing.fill(new FarRing.FarWorld(at.offset(-1, -1, -1), 17, baseShift), data,
                corners::add);
        if (corners.isEmpty())
            return null;
        // La caméra est ramenée dans le repère des blocs de la section.
        PoseStack pose = new PoseStack();
        // The inverse of the pose that terrainBlocks builds for this origin maps the world camera
        // into the section's block frame, which is the frame buildFlight receives.
        SubLevelView.terrainBlocks(pose, at);
        Vector3f local = new Matrix4f(pose.last().pose()).invertAffine()
                .transformPosition(new Vector3f((float) camera.x, (float) camera.y, (float) camera.z));
        float[] box = SceneryFrustum.emptyBox();
        Map<RenderType, VertexBuffer> buffers =
                FarRing.buildFlight(world, corners, new Vec3(local.x, local.y, local.z), box);
        return new Section(at, buffers, box);
    }

    // Collecte les sections visibles pour la frame, relatives à la section de l'ancre.
    static void prepare(PoseStack poseStack, Matrix4f projection) {
        frame.clear();
        // frame is cleared first, so drawLayer draws nothing stale before the switch or without an
        // anchor.
        if (!drawing || !SubLevelView.hasAnchor()) {
            return;
        }
        BlockPos anchor = SubLevelView.anchorPosition();
        if (anchor == null) {
            return;
        }
        // All offsets below are whole-block differences from the anchor's section origin.
        BlockPos cameraSection = SectionPos.of(anchor).origin();
        // Push and pop keep the terrainBlocks transform out of the caller's pose, even on
        // exceptions.
        poseStack.pushPose();
        try {
            SubLevelView.terrainBlocks(poseStack, cameraSection);
            Matrix4f common = new Matrix4f(poseStack.last().pose());
            FlightFog.Frame fog = FlightFog.frame(common);
            // The frustum uses the same common matrix, so the relative boxes below can be tested
            // directly.
            frustum.update(common, projection);
            collectVisible(cameraSection, common, fog);
        } finally {
            poseStack.popPose();
        }
    }

    // Tri par régions puis par sections contre le frustum ; positions relatives à l'origine.
    private static void collectVisible(BlockPos cameraSection, Matrix4f common, FlightFog.Frame fog) {
        if (regionsDirty) {
            buildRegions();
        }
        for (Region region : regions) {
            double[] regionBox = region.box();
            // A region without a box counts as 1. Result 0 skips the whole region, 1 asks for a
            // per-section test, and any other value adds every member without testing.
            int test = regionBox == null ? 1
                    : frustum.classify(
                    (float) (regionBox[0] - cameraSection.getX()),
                    (float) (regionBox[1] - cameraSection.getY()),
                    (float) (regionBox[2] - cameraSection.getZ()),
                    (float) (regionBox[3] - cameraSection.getX()),
                    (float) (regionBox[4] - cameraSection.getY()),
                    (float) (regionBox[5] - cameraSection.getZ()));
            if (test == 0) {
                continue;
            }
            for (Section s : region.members()) {
                int relX = s.origin().getX() - cameraSection.getX();
                int relY = s.origin().getY() - cameraSection.getY();
                int relZ = s.origin().getZ() - cameraSection.getZ();
                float[] local = s.box();
                // Sections with an unknown box are never culled individually.
                if (test == 1 && SceneryFrustum.known(local)
                        && !frustum.visible(local[0] + relX, local[1] + relY, local[2] + relZ,
                        local[3] + relX, local[4] + relY, local[5] + relZ)) {
                    continue;
                }
                frame.add(new DrawFrame(s,
                        new Matrix4f(common).translate(relX, relY, relZ), fog.section(relX, relY, relZ)));
            }
        }
    }

    private static void buildRegions() {
        regionsDirty = false;
        regions.clear();
        // The origin shifted by 6 groups sections into 64-block cells (4×4×4 sections). The shift
        // floors, so x = 80 goes to cell 1 and x = -16 to cell -1.
        Map<Long, List<Section>> groups = new HashMap<>();
        for (Section section : sections.values()) {
            BlockPos origin = section.origin();
            groups.computeIfAbsent(BlockPos.asLong(
                            origin.getX() >> 6,
                            origin.getY() >> 6,
                            origin.getZ() >> 6),
                    ignored -> new ArrayList<>()).add(section);
        }
        for (List<Section> group : groups.values()) {
            double[] bounds = {
                    Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY,
                    Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY
            };
            boolean missing = false;
            for (Section section : group) {
                float[] local = section.box();
                if (!SceneryFrustum.known(local)) {
                    missing = true;
                    continue;
                }
                BlockPos origin = section.origin();
                // Local float boxes are added to world origins in double precision.
                bounds[0] = Math.min(bounds[0], (double) origin.getX() + local[0]);
                bounds[1] = Math.min(bounds[1], (double) origin.getY() + local[1]);
                bounds[2] = Math.min(bounds[2], (double) origin.getZ() + local[2]);
                bounds[3] = Math.max(bounds[3], (double) origin.getX() + local[3]);
                bounds[4] = Math.max(bounds[4], (double) origin.getY() + local[4]);
                bounds[5] = Math.max(bounds[5], (double) origin.getZ() + local[5]);
            }
            // One member with an unknown box makes the region box null, so collectVisible tests
            // that region's members one by one.
            regions.add(new Region(!missing && !(bounds[0] > bounds[3]) ? bounds : null, group));
        }
    }

    // Dessine les sections de la couche demandée.
    static void drawLayer(RenderType type, Matrix4f projection) {
        if (!drawing) {
            return;
        }
        ShaderInstance shader = RenderSystem.getShader();
        if (shader == null) {
            return;
        }
        // Chunk offset and fog are saved here, and the fog range is divided by ClientView.GIANT
        // only when the shader has CHUNK_OFFSET. The finally block restores both.
        Uniform chunkOffset = shader.CHUNK_OFFSET;
        float previousX = 0.0f;
        float previousY = 0.0f;
        float previousZ = 0.0f;
        float previousFogStart = RenderSystem.getShaderFogStart();
        float previousFogEnd = RenderSystem.getShaderFogEnd();
        if (chunkOffset != null) {
            FloatBuffer previous = chunkOffset.getFloatBuffer();
            previousX = previous.get(0);
            previousY = previous.get(1);
            previousZ = previous.get(2);
            RenderSystem.setShaderFogStart(previousFogStart / ClientView.GIANT);
            RenderSystem.setShaderFogEnd(previousFogEnd / ClientView.GIANT);
        }
        boolean appliedShader = false;
        Matrix4f activeModelView = null;
        try {
            for (DrawFrame entry : frame) {
                VertexBuffer buffer = entry.section().buffers().get(type);
                if (buffer == null || buffer.getFormat() == null) {
                    continue;
                }
                buffer.bind();
                // Slow path, for ClippedVertexBuffer or a shader without CHUNK_OFFSET:
                // drawWithShader runs per section, after clearing any shader the fast path left
                // applied.
                if (chunkOffset == null || buffer instanceof ClippedVertexBuffer) {
                    if (appliedShader) {
                        shader.clear();
                        appliedShader = false;
                    }
                    if (chunkOffset != null) {
                        chunkOffset.set(entry.fog().chunkOffset());
                        buffer.drawWithShader(entry.fog().modelView(), projection, shader);
                    } else {
                        buffer.drawWithShader(entry.original(), projection, shader);
                    }
                } else {
                    // Fast path: the shader is applied once per distinct model view, then only the
                    // chunk offset is uploaded per section.
                    Matrix4f modelView = entry.fog().modelView();
                    // Model views are compared by reference, so each new Matrix4f instance causes
                    // a reapply.
                    if (!appliedShader || modelView != activeModelView) {
                        if (appliedShader) {
                            shader.clear();
                        }
                        shader.setDefaultUniforms(
                                VertexFormat.Mode.QUADS, modelView, projection, Minecraft.getInstance().getWindow());
                        appliedShader = true;
                        shader.apply();
                        activeModelView = modelView;
                    }
                    chunkOffset.set(entry.fog().chunkOffset());
                    chunkOffset.upload();
                    buffer.draw();
                }
            }
        } finally {
            // The nested finally blocks make sure the uniforms and fog are restored and the buffer
            // unbound even if shader.clear throws.
            try {
                if (appliedShader) {
                    shader.clear();
                }
            } finally {
                try {
                    if (chunkOffset != null) {
                        chunkOffset.set(previousX, previousY, previousZ);
                        RenderSystem.setShaderFogStart(previousFogStart);
                        RenderSystem.setShaderFogEnd(previousFogEnd);
                    }
                } finally {
                    VertexBuffer.unbind();
                }
            }
        }
    }

    // Libère les tampons et vide l'état des sections.
    private static void clearSections() {
        // Frees the section data only. flying, ready, drawing, pocket and knownRadius keep their
        // values, which suits a flight start and the fallback after landing.
        sections.values().forEach(section -> section.buffers().values().forEach(VertexBuffer::close));
        sections.clear();
        regions.clear();
        regionsDirty = true;
        pending.clear();
        frame.clear();
        coverage.clear();
        viewCenter = null;
        visibleRadius = 0;
    }

    /**
     * Full reset, also used when the pocket changes.
     */
    public static void clear() {
        clearSections();
        flying = false;
        ready = false;
        drawing = false;
        pocket = null;
        knownRadius = 0;
    }
}
