/*
 * Turns the scenery's block states into per-section GPU meshes and keeps them current by
 * rebuilding only what changed. States are grouped into 16-block sections. changedSections
 * compares the new render data with the previous one (block states, the light grid and the biome
 * grid) and returns the sections to rebuild, or every section when no comparison is possible.
 * buildPendingSections builds queued sections a few at a time within a per-call time budget, each
 * into one vertex buffer per render type, and translucent layers keep a sort state for later
 * re-sorting. The static fields are package-private shared state; the mob occlusion pass, for one,
 * reads pendingSections and failedSections.
 */
package com.fenrimex.planariumview.client.scenery;

import com.hollingsworth.arsnouveau.client.renderer.LiquidBlockVertexConsumer;
import com.hollingsworth.arsnouveau.client.renderer.tile.PlanariumRenderer;
import com.hollingsworth.arsnouveau.client.renderer.world.CulledStatePos;
import com.fenrimex.planariumview.core.network.OutsideViewPayload;
import com.fenrimex.planariumview.integration.contraption_lights.ColorCompat;
import com.fenrimex.planariumview.integration.puddle_flood.PuddlesCompat;
import com.fenrimex.planariumview.integration.snow_real_magic.SnowRealMagicCompat;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexSorting;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.ItemBlockRenderTypes;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.block.ModelBlockRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.model.data.ModelData;

import org.joml.Vector3f;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class SceneryMeshes {
    private static final Logger LOGGER = LoggerFactory.getLogger(ClientView.class);
    private static final int SECTION_SIZE = 16;

    static Map<SectionPos, List<CulledStatePos>> currentSectionStates = new HashMap<>();
    /**
     * Built meshes by section. buildNextSection takes an entry out before rebuilding and then
     * either stores the new mesh and closes the old one, or puts the old one back, so a mesh found
     * here has not been closed.
     */
    static final Map<SectionPos, SectionMesh> sectionMeshes = new HashMap<>();
    /**
     * States that buildNextSection tesselates for queued sections. It is reset to an empty
     * immutable map once the queue drains, so a section missing from it gets a null list and is
     * treated as empty.
     */
    static Map<SectionPos, List<CulledStatePos>> pendingSectionStates = Map.of();
    /**
     * Build queue, consumed from the front. pendingSectionSet mirrors it, and buildNextSection
     * removes a section from both at the same time.
     */
    static final ArrayDeque<SectionPos> pendingSections = new ArrayDeque<>();
    static final Set<SectionPos> pendingSectionSet = new HashSet<>();
    // Sections dont le retesselage a echoue : elles affichent encore l'ancienne mesh.
    static final Set<SectionPos> failedSections = new HashSet<>();
    /**
     * Render data that queued sections are tesselated from; while it is null, buildNextSection
     * does nothing.
     */
    static PlanariumRenderer.StructureRenderData pendingSectionData;
    // Vrai : le prochain diff rebake toutes les sections au lieu de comparer.
    static boolean forceAllSections;
    // Grilles de lumiere et de biomes du dernier rendu, pour detecter les sections a rebaker.
    static byte[] renderedLight;
    static byte[] renderedBiomes;
    // Origine et palette de biomes du dernier rendu.
    static BlockPos renderedOrigin;
    static List<ResourceLocation> renderedBiomePalette;
    /**
     * Passed with SceneryState.currentRadius to PuddlesCompat.sectionStates; -1 is its starting
     * value.
     */
    static int builtViewRadius = -1;
    /**
     * Time budget for one buildPendingSections call: 3,000,000 ns is 3 ms. It is checked only
     * between sections, so one slow section can run past it.
     */
    private static final long SECTION_BUDGET_NANOS = 3_000_000L;

    /**
     * Section coordinates in 16-block units. of uses floorDiv so that negative blocks land in
     * negative sections: block x = -1 is section -1, not 0.
     */
    record SectionPos(int x, int y, int z) {
        public static SectionPos of(BlockPos pos) {
            return new SectionPos(
                    Math.floorDiv(pos.getX(), SECTION_SIZE),
                    Math.floorDiv(pos.getY(), SECTION_SIZE),
                    Math.floorDiv(pos.getZ(), SECTION_SIZE)
            );
        }

        /**
         * Squared camera distance to the section centre. The centre (section * 16 + 8) is shifted
         * by the radius and ClientView.ARS_OFFSET, scaled by ClientView.GIANT and lowered by
         * ClientView.Y_SHIFT, and only then is the camera subtracted.
         */
        double distanceToSqr(int radius, Vec3 camera) {
            double x = (this.x * SECTION_SIZE + 8.0) - radius - ClientView.ARS_OFFSET;
            double y = (this.y * SECTION_SIZE + 8.0) - radius - ClientView.ARS_OFFSET;
            double z = (this.z * SECTION_SIZE + 8.0) - radius - ClientView.ARS_OFFSET;

            x *= ClientView.GIANT;
            y *= ClientView.GIANT;
            z *= ClientView.GIANT;
            y -= ClientView.Y_SHIFT;

            x -= camera.x;
            y -= camera.y;
            z -= camera.z;

            return (x * x) + (y * y) + (z * z);
        }

        /**
         * Squared distance from the section centre to the planarium centre, in unscaled blocks.
         * With radius 8, section (0,0,0) has its centre at 8 and gives 0, while section (1,0,0)
         * gives 16 * 16 = 256.
         */
        double distanceFromPlanariumSqr(int radius) {
            double x = (this.x * SECTION_SIZE + 8.0) - radius;
            double y = (this.y * SECTION_SIZE + 8.0) - radius;
            double z = (this.z * SECTION_SIZE + 8.0) - radius;
            return x * x + y * y + z * z;
        }
    }

    /**
     * GPU side of one section. buffers and sortStates are keyed by render type, and box holds the
     * bounds grown by SceneryFrustum.include during the build. close must be called to release the
     * buffers.
     */
    static final class SectionMesh {
        final Map<RenderType, VertexBuffer> buffers = new HashMap<>();
        final float[] box = SceneryFrustum.emptyBox();
        /**
         * Only translucent layers get a sort state; sort rebuilds their index order from it.
         */
        final Map<RenderType, MeshData.SortState> sortStates = new HashMap<>();
        /**
         * Scratch memory for sorted indices. It is created lazily at 4096 bytes per render type
         * and reused across sort calls.
         */
        final Map<RenderType, ByteBufferBuilder> sortBuffers = new HashMap<>();
        double cameraDistanceSqr;

        /**
         * Reorders translucent quads by distance from a new camera position. It writes a fresh
         * index buffer into the existing vertex buffer, so the vertices are not uploaded again.
         */
        public void sort(Vec3 camera) {
            for (Map.Entry<RenderType, MeshData.SortState> entry : sortStates.entrySet()) {
                RenderType renderType = entry.getKey();
                ByteBufferBuilder buffer = sortBuffers.computeIfAbsent(
                        renderType, ignored -> new ByteBufferBuilder(4096));
                VertexBuffer vertexBuffer = buffers.get(renderType);
                // A sort state without a buffer is skipped; the scratch buffer created above still
                // stays in sortBuffers, and close frees it.
                if (vertexBuffer == null) {
                    continue;
                }

                // Cleared before each build so that indices from the previous sort are not carried
                // over.
                buffer.clear();
                ByteBufferBuilder.Result indexBuffer = entry.getValue().buildSortedIndexBuffer(buffer,
                        VertexSorting.byDistance((float) camera.x, (float) camera.y, (float) camera.z));
                vertexBuffer.bind();
                vertexBuffer.uploadIndexBuffer(indexBuffer);
                VertexBuffer.unbind();
            }
        }

        /**
         * Frees the GPU buffers and the sort scratch memory and empties all three maps, so a
         * second call does nothing. box and cameraDistanceSqr are left as they are.
         */
        public void close() {
            for (VertexBuffer buffer : buffers.values()) {
                buffer.close();
            }
            for (ByteBufferBuilder buffer : sortBuffers.values()) {
                buffer.close();
            }
            buffers.clear();
            sortBuffers.clear();
            sortStates.clear();
        }
    }

    private SceneryMeshes() {}

    /**
     * Buckets states by section and keeps their order within each bucket. An empty list gives an
     * empty map, so no section gets an entry without states.
     */
    static Map<SectionPos, List<CulledStatePos>> groupSections(List<CulledStatePos> states) {
        Map<SectionPos, List<CulledStatePos>> sections = new HashMap<>();
        for (CulledStatePos state : states) {
            sections.computeIfAbsent(SectionPos.of(state.pos), ignored -> new ArrayList<>()).add(state);
        }
        return sections;
    }

    /**
     * Sections a rebaker : diff des etats de blocs, de la lumiere et des biomes. Toutes les
     * sections sont rendues si le diff n'est pas possible (premier rendu, origine changee,
     * {@link #forceAllSections}, grilles incomparables).
     */
    static Set<SectionPos> changedSections(PlanariumRenderer.StructureRenderData previous,
                                           PlanariumRenderer.StructureRenderData current,
                                           Map<SectionPos, List<CulledStatePos>> sections,
                                           byte[] light,
                                           OutsideViewPayload manifest,
                                           int radius) {
        Set<SectionPos> changed = new HashSet<>();
        BlockPos origin = manifest == null ? null : manifest.origin();
        // The && chain stops at the first false. The light and biome checks both write marks into
        // changed and also report whether their grids can be compared. The light grid is 2 *
        // radius + 3 cells per side: the 2 * radius + 1 scenery plus a one-cell border on each
        // side, so 11 for radius 4.
        boolean diffable = !forceAllSections
                && previous != null
                && Objects.equals(origin, renderedOrigin)
                && markLightChanges(changed, light, renderedLight, radius * 2 + 3)
                && markBiomeChanges(changed, manifest, renderedBiomePalette, renderedBiomes, radius);
        // If the light check passed and the biome check then failed, the marks already written are
        // dropped and every current section is rebuilt.
        if (!diffable) {
            changed.clear();
            changed.addAll(sections.keySet());
            return changed;
        }
        // Maps each previous position to its state. Each current state removes its entry, so the
        // entries left afterwards are positions that no longer have a state.
        Map<BlockPos, BlockState> previousStates = new HashMap<>();
        for (CulledStatePos old : previous.statePosCache) {
            previousStates.put(old.pos, old.state);
        }
        for (CulledStatePos st : current.statePosCache) {
            BlockState oldState = previousStates.remove(st.pos);
            // A position that is new in this render (null) or holds a different state marks its
            // own section and any section it borders.
            if (oldState == null || !oldState.equals(st.state)) {
                markAffectedSections(changed, st.pos);
            }
        }
        for (BlockPos removed : previousStates.keySet()) {
            markAffectedSections(changed, removed);
        }
        // Keeps only sections that have states now. Marks for sections without current states,
        // whether from light, biomes or removed blocks, are dropped.
        changed.retainAll(sections.keySet());
        return changed;
    }

    /**
     * Marks the block's own section and, if the block lies on a section face, the section across
     * that face, whose blocks touch it. A block at local (0, 5, 15) gets x offsets -1 and 0, y
     * offset 0 and z offsets 0 and 1, which is four sections; a corner block marks eight.
     */
    static void markAffectedSections(Set<SectionPos> dirty, BlockPos pos) {
        int secX = Math.floorDiv(pos.getX(), SECTION_SIZE);
        int secY = Math.floorDiv(pos.getY(), SECTION_SIZE);
        int secZ = Math.floorDiv(pos.getZ(), SECTION_SIZE);
        int[] xSections = sectionOffsets(pos.getX());
        int[] ySections = sectionOffsets(pos.getY());
        int[] zSections = sectionOffsets(pos.getZ());
        for (int deltaX : xSections) {
            for (int deltaY : ySections) {
                for (int deltaZ : zSections) {
                    dirty.add(new SectionPos(secX + deltaX, secY + deltaY, secZ + deltaZ));
                }
            }
        }
    }

    /**
     * Marque les sections autour des cases dont la lumiere a change. La grille a une bordure
     * d'une case : l'indice - 1 donne la position du bloc. Faux si les grilles sont incomparables.
     */
    static boolean markLightChanges(Set<SectionPos> dirty, byte[] light, byte[] lastLight, int size) {
        // Identical grids, including both being null, need no marks. Otherwise both grids must
        // exist, have the same length and hold size^3 cells; if not, the method returns false and
        // the caller rebuilds everything.
        if (Arrays.equals(light, lastLight)) {
            return true;
        }
        if (light == null || lastLight == null || light.length != lastLight.length
                || light.length != size * size * size) {
            return false;
        }
        int margin = 3;
        // Cells run with z fastest, then y, then x, so i = (x * size + y) * size + z. With size
        // 11, i = 133 gives x = 1, y = 1, z = 1, which is block (0, 0, 0) once the border is
        // removed. The box from -3 to 3 on each axis then marks sections -1 and 0 on every axis,
        // eight in all.
        for (int i = 0; i < light.length; i++) {
            if (light[i] != lastLight[i]) {
                int z = i % size;
                int y = (i / size) % size;
                int x = i / (size * size);
                markBox(dirty, x - 1 - margin, y - 1 - margin, z - 1 - margin,
                        x - 1 + margin, y - 1 + margin, z - 1 + margin);
            }
        }
        return true;
    }

    /**
     * Marque les sections des cellules dont le biome a change, en comparant les entrees de
     * palette par position. Faux si les grilles sont incomparables.
     */
    private static boolean markBiomeChanges(Set<SectionPos> dirty, OutsideViewPayload manifest,
                                            List<ResourceLocation> lastPalette,
                                            byte[] lastBiomes, int radius) {
        // A missing manifest counts as a null palette and null biomes: if the last render had
        // neither, the method returns true; otherwise it returns false.
        List<ResourceLocation> palette = manifest == null ? null : manifest.biomePalette();
        byte[] biomes = manifest == null ? null : manifest.biomes();
        if (Objects.equals(palette, lastPalette) && Arrays.equals(biomes, lastBiomes)) return true;
        if (palette == null || biomes == null || lastPalette == null || lastBiomes == null || biomes.length != lastBiomes.length) return false;
        // Une taille inattendue rend l'index inutilisable : rebake complet.
        BiomeGrid grid = BiomeGrid.of(manifest.origin(), 2 * radius + 1);
        if (biomes.length != grid.volume()) return false;
        BlockPos origin = manifest.origin();
        // Marge en blocs autour de chaque cellule de biome (4 blocs de cote) changee.
        int margin = 3;
        // Cells are compared by resolved biome name, not by raw id. A palette that lists the same
        // biomes in another order therefore marks nothing for unchanged cells. The layout is z
        // fastest, then y, then x.
        for (int i = 0; i < biomes.length; i++) {
            ResourceLocation now = paletteEntry(palette, biomes[i]);
            ResourceLocation then = paletteEntry(lastPalette, lastBiomes[i]);
            if (!Objects.equals(now, then)) {
                int z = i % grid.sizeZ();
                int y = (i / grid.sizeZ()) % grid.sizeY();
                int x = i / (grid.sizeZ() * grid.sizeY());
                // Converts the quart cell to blocks: (minQ + index) * 4, minus the origin, gives
                // the cell's first block relative to the origin. With minQx + x = 10 and origin x
                // 32, minX is 8, the marked range is 5..14, and only section x 0 is marked.
                int minX = (grid.minQx() + x) * 4 - origin.getX();
                int minY = (grid.minQy() + y) * 4 - origin.getY();
                int minZ = (grid.minQz() + z) * 4 - origin.getZ();
                markBox(dirty, minX - margin, minY - margin, minZ - margin,
                        minX + 3 + margin,
                        minY + 3 + margin,
                        minZ + 3 + margin);
            }
        }
        return true;
    }

    /**
     * Reads the id as unsigned, so byte -1 is entry 255. An id past the end of the palette gives
     * null, so two such ids compare equal.
     */
    private static ResourceLocation paletteEntry(List<ResourceLocation> palette, byte id) {
        int i = id & 0xFF;
        return i < palette.size() ? palette.get(i) : null;
    }

    /**
     * Marks every section that overlaps the inclusive block box. floorDiv rounds negative bounds
     * down, so minX -3 starts at section -1 and maxX 3 ends at section 0.
     */
    static void markBox(Set<SectionPos> dirty, int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
        int minSecX = Math.floorDiv(minX, SECTION_SIZE);
        int maxSecX = Math.floorDiv(maxX, SECTION_SIZE);
        int minSecY = Math.floorDiv(minY, SECTION_SIZE);
        int maxSecY = Math.floorDiv(maxY, SECTION_SIZE);
        int minSecZ = Math.floorDiv(minZ, SECTION_SIZE);
        int maxSecZ = Math.floorDiv(maxZ, SECTION_SIZE);
        for (int x = minSecX; x <= maxSecX; x++) {
            for (int y = minSecY; y <= maxSecY; y++) {
                for (int z = minSecZ; z <= maxSecZ; z++) {
                    dirty.add(new SectionPos(x, y, z));
                }
            }
        }
    }

    /**
     * Returns the section offsets a block affects on one axis. Local 0 adds the section before,
     * local 15 adds the section after, and any other position gives only its own section.
     */
    private static int[] sectionOffsets(int coordinate) {
        int local = Math.floorMod(coordinate, SECTION_SIZE);
        if (local == 0) {
            return new int[]{- 1, 0};
        }
        if (local == SECTION_SIZE - 1) {
            return new int[]{0, 1};
        }
        return new int[]{0};
    }

    /**
     * Tesselates one section into a new SectionMesh, with one buffer per render type. The shared
     * builders in renderData are cleared before and after, whatever happens, so vertices left over
     * from another section never reach this mesh. On a runtime failure the partly filled mesh is
     * closed, which releases buffers already uploaded, and the exception passes on to the caller.
     */
    private static SectionMesh buildSection(PlanariumRenderer.StructureRenderData renderData, int layers,
                                                   List<CulledStatePos> states, Vec3 cameraPos) {
        renderData.bufferBuilders.clear();
        SectionMesh mesh = new SectionMesh();
        try {
            ColorCompat.begin(renderData.fakeRenderingWorld);
            try {
                tesselate(renderData, layers, states);
            } finally {
                ColorCompat.end();
            }
            Vector3f camera = new Vector3f((float) cameraPos.x, (float) cameraPos.y, (float) cameraPos.z);
            for (Map.Entry<RenderType, BufferBuilder> entry : renderData.bufferBuilders.entrySet()) {
                RenderType renderType = entry.getKey();
                MeshData meshData = entry.getValue().build();
                // build gives null when a builder received no vertices, as with a layer builder
                // created in tesselateStates and then skipped; no buffer is made for it.
                if (meshData == null) continue;

                // Snap to the block grid; the flag is false for translucent meshes.
                GridSnap.snapMesh(meshData, renderType != RenderType.translucent());

                // The box is grown after snapping, so it matches the vertices uploaded below.
                SceneryFrustum.include(mesh.box, meshData);

                if (renderType == RenderType.translucent()) {
                    // Translucent quads are sorted once for the camera at build time. The kept
                    // sort state lets SectionMesh.sort reorder them later without a rebuild.
                    mesh.sortStates.put(renderType, meshData.sortQuads(renderData.getByteBuffer(renderType), VertexSorting.byDistance(camera)));
                }

                VertexBuffer buffer = new ClippedVertexBuffer();
                buffer.bind();
                buffer.upload(meshData);
                VertexBuffer.unbind();

                mesh.buffers.put(renderType, buffer);
            }
            return mesh;
        } catch (RuntimeException exception) {
            mesh.close();
            throw exception;
        } finally {
            VertexBuffer.unbind();
            renderData.bufferBuilders.clear();
            for (ByteBufferBuilder byteBuilder : renderData.builders.values()) {
                byteBuilder.clear();
            }
        }
    }

    static void buildPendingSections(Vec3 cameraPos) {
        // Builds sections until the queue is empty or the frame budget is spent.
        long buildStart = System.nanoTime();
        // The do-while means each call tries at least one section; with an empty queue
        // buildNextSection returns at once. The budget is checked only after a section finishes.
        do {
            buildNextSection(cameraPos);
        } while (pendingSectionData != null && !pendingSections.isEmpty()
                && System.nanoTime() - buildStart < SECTION_BUDGET_NANOS);
    }

    private static void buildNextSection(Vec3 cameraPos) {
        // Builds one queued section. A null pendingSectionData or an empty queue leaves all state
        // untouched.
        if (pendingSectionData == null || pendingSections.isEmpty()) {
            return;
        }
        // The section leaves both the queue and the set before building, so a failed section is
        // not retried unless it is queued again.
        SectionPos section = pendingSections.removeFirst();
        pendingSectionSet.remove(section);
        List<CulledStatePos> states = pendingSectionStates.get(section);
        // With a LitRenderingWorld, the list becomes whatever PuddlesCompat.sectionStates returns
        // for this section, given the current and built radii.
        if (pendingSectionData.fakeRenderingWorld instanceof LitRenderingWorld rw) {
            states = PuddlesCompat.sectionStates(rw, section.x(), section.y(), section.z(), states,
                    SceneryState.currentRadius, builtViewRadius);
        }
        // The old mesh is taken out first and is then either closed or put back.
        SectionMesh oldMesh = sectionMeshes.remove(section);
        // With no states, the section is now empty: its old mesh is freed and no entry is left for
        // it.
        if (states == null || states.isEmpty()) {
            if (oldMesh != null) {
                oldMesh.close();
            }
            failedSections.remove(section);
        } else {
            try {
                SectionMesh mesh = buildSection(pendingSectionData, SceneryState.currentRadius, states, cameraPos);
                sectionMeshes.put(section, mesh);
                // The old mesh is closed only after the new one is stored; if the build throws
                // instead, the catch block can still restore it.
                if (oldMesh != null) {
                    oldMesh.close();
                }
                failedSections.remove(section);
            } catch (Exception exception) {
                // Retesselage rate : on garde l'ancienne mesh et on note la section en echec.
                failedSections.add(section);
                if (oldMesh != null) {
                    sectionMeshes.put(section, oldMesh);
                }
                LOGGER.warn("[Planarium View] Echec du retesselage de la section {}; ancienne vue conservee",
                        section, exception);
            }
        }
        // Setting pendingSectionData to null also ends the buildPendingSections loop until new
        // data is set.
        if (pendingSections.isEmpty()) {
            // Fin du drain : on libere les donnees en attente.
            pendingSectionData = null;
            pendingSectionStates = Map.of();
        }
    }

    private static void tesselate(PlanariumRenderer.StructureRenderData renderData, int layers, List<CulledStatePos> statePosCache) {
        PoseStack matrixStack = new PoseStack();
        BlockRenderDispatcher blockRenderer = Minecraft.getInstance().getBlockRenderer();
        ModelBlockRenderer modelBlockRenderer = blockRenderer.getModelRenderer();
        RandomSource randomSource = RandomSource.create();
        // Masque les cellules du bocal pendant la tesselation ; showJarCells() est toujours rappele.
        LitRenderingWorld cull = renderData.fakeRenderingWorld instanceof LitRenderingWorld rw ? rw : null;
        // Jar cells are hidden and shown again only when the world is a LitRenderingWorld; any
        // other world is tesselated as it is.
        if (cull != null) {
            cull.hideJarCells(new BlockPos(layers, layers, layers));
        }
        try {
            tesselateStates(renderData, layers, statePosCache, blockRenderer, modelBlockRenderer, randomSource, matrixStack);
        } finally {
            if (cull != null) {
                cull.showJarCells();
            }
        }
    }

    /**
     * Writes each visible state into the builder for its render type in renderData.bufferBuilders,
     * at block offsets from the centre scaled by ClientView.GIANT. One pose is pushed per drawn
     * state and popped at the end of its loop body. The continue statements in the layer loop stay
     * between the push and the pop, and the earlier ones come before the push.
     */
    private static void tesselateStates(PlanariumRenderer.StructureRenderData renderData, int layers,
                                        List<CulledStatePos> statePosCache, BlockRenderDispatcher blockRenderer,
                                        ModelBlockRenderer modelBlockRenderer, RandomSource randomSource,
                                        PoseStack matrixStack) {
        for (CulledStatePos statePos : statePosCache) {
            BlockState fakeState = renderData.fakeRenderingWorld.getBlockState(statePos.pos);
            FluidState fluidState = statePos.state.getFluidState();
            boolean isModelRender = PlanariumRenderer.isModelRender(statePos.state);

            // Air in the fake world, or a state with neither a model render nor a fluid, draws
            // nothing. Air is checked on the fake world's state at the position, while the fluid
            // and model-render tests use the cached state.
            if (fakeState.isAir() || !isModelRender && fluidState.isEmpty()) {
                continue;
            }

            // Culling flags are computed lazily against the fake world, and only once until
            // needsUpdate is set again.
            if (statePos.needsUpdate()) {
                PlanariumRenderer.updateCulling(statePos, renderData.fakeRenderingWorld);
                statePos.setNeedsUpdate(false);
            }

            if (statePos.shouldSkipRender()) {
                continue;
            }

            BakedModel model = blockRenderer.getBlockModel(fakeState);
            // Modele adapte aux planariums voisins (position relative au centre).
            model = NeighborPockets.model(
                    model, fakeState, statePos.pos.offset(-layers, -layers, -layers));
            // Read before jar clipping can wrap the model, which would hide the
            // NeighborPlanariumModel type.
            boolean foldsNeighbor = model instanceof NeighborPlanariumModel;
            // Cellule centrale du planarium : les modeles qui la touchent sont clippes.
            BlockPos cell = new BlockPos(layers, layers, layers);
            if (JarClippedModel.touches(statePos.pos, cell)) {
                model = new JarClippedModel(
                        model, cell.subtract(statePos.pos));
            }
            matrixStack.pushPose();
            // The fixed translate and the GIANT scale come before the per-block offset, so block
            // offsets are in GIANT units and the block at (layers, layers, layers) sits at the
            // translated origin.
            matrixStack.translate(-0.08040201F, -25.080402F, -0.08040201F);
            matrixStack.scale(ClientView.GIANT, ClientView.GIANT, ClientView.GIANT);
            matrixStack.translate(statePos.pos.getX() - layers, statePos.pos.getY() - layers, statePos.pos.getZ() - layers);

            // Fluids go into the builder for their own layer, created on first use. A failing
            // fluid render is logged at debug level, and the block model is still drawn.
            if (!fluidState.isEmpty()) {
                RenderType fluidRenderType = ItemBlockRenderTypes.getRenderLayer(fluidState);
                BufferBuilder liquidBuilder = renderData.bufferBuilders.computeIfAbsent(
                        fluidRenderType, value -> new BufferBuilder(renderData.getByteBuffer(value), value.mode(), value.format()));
                try {
                    blockRenderer.renderLiquid(statePos.pos, renderData.fakeRenderingWorld,
                            new LiquidBlockVertexConsumer(liquidBuilder, matrixStack, statePos.pos), statePos.state, fluidState);
                } catch (Exception exception) {
                    LOGGER.debug("[Planarium View] Liquide ignore", exception);
                }
            }

            // Model data is queried only for model renders; the others use ModelData.EMPTY.
            ModelData modelData = isModelRender
                    ? BlockModelData.of(model, renderData.fakeRenderingWorld, statePos.pos, fakeState, ModelData.EMPTY)
                    : ModelData.EMPTY;
            for (RenderType layer : model.getRenderTypes(fakeState, randomSource, modelData)) {
                // The builder for each layer is created before the render-shape check. A non-MODEL
                // state therefore still leaves an empty builder, which buildSection drops when
                // build returns null.
                BufferBuilder bufferBuilder = renderData.bufferBuilders.computeIfAbsent(
                        layer, value -> new BufferBuilder(renderData.getByteBuffer(value), value.mode(), value.format()));

                if (fakeState.getRenderShape() != RenderShape.MODEL) {
                    continue;
                }

                VertexConsumer consumer = bufferBuilder;
                // Neige SnowRealMagic : seulement pour les modeles sans fluide et non clippes par le bocal.
                if (fakeState.getFluidState().isEmpty() && isModelRender
                        && !(model instanceof JarClippedModel)) {
                    // When the snow compat draws the block itself it returns true, and the normal
                    // tesselation for this layer is skipped.
                    if (SnowRealMagicCompat.render(
                            renderData.fakeRenderingWorld, fakeState, statePos.pos, layer, matrixStack,
                            (piecesState, piecesModel, poses) -> PlanariumRenderer.tesselateBlock(statePos,
                                    modelBlockRenderer, renderData.fakeRenderingWorld, piecesModel,
                                    piecesState, statePos.pos, poses, consumer, randomSource,
                                    piecesState.getSeed(statePos.pos), OverlayTexture.NO_OVERLAY,
                                    ModelData.EMPTY, layer))) {
                        continue;
                    }
                }

                if (isModelRender) {
                    try {
                        // The tint wrapper is used only while ColorCompat is building. For
                        // neighbor-folded models the result is wrapped again for lighting, and the
                        // unwrapped consumer is passed as well.
                        VertexConsumer tintSink = ColorCompat.building()
                                ? new FaceHueConsumer(consumer, renderData.fakeRenderingWorld, statePos.pos)
                                : consumer;
                        if (foldsNeighbor) {
                            tintSink = NeighborPlanariumModel.light(tintSink, consumer);
                        }
                        PlanariumRenderer.tesselateBlock(statePos, modelBlockRenderer,
                                renderData.fakeRenderingWorld, model, fakeState, statePos.pos,
                                matrixStack, tintSink, randomSource, fakeState.getSeed(statePos.pos),
                                OverlayTexture.NO_OVERLAY, modelData, layer);
                    } catch (Exception exception) {
                        // A failing block is logged and skipped; its pose is still popped below.
                        LOGGER.debug("[Planarium View] Bloc ignore", exception);
                    }
                }
            }
            matrixStack.popPose();
        }
    }

}
