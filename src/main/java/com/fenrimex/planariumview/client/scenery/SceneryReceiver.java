package com.fenrimex.planariumview.client.scenery;

import com.hollingsworth.arsnouveau.client.renderer.tile.PlanariumRenderer;
import com.hollingsworth.arsnouveau.client.renderer.world.CulledStatePos;
import com.fenrimex.planariumview.client.jar.ProjectorLighting;
import com.fenrimex.planariumview.client.jar.WallColors;
import com.fenrimex.planariumview.client.mini.MiniLight;
import com.fenrimex.planariumview.client.mini.MiniParticles;
import com.fenrimex.planariumview.client.mini.entities.MiniEntities;
import com.fenrimex.planariumview.client.scenery.entities.GiantEntities;
import com.fenrimex.planariumview.client.scenery.entities.OutsideMobs;
import com.fenrimex.planariumview.client.sky.LunarClient;
import com.fenrimex.planariumview.client.sky.SkySync;
import com.fenrimex.planariumview.client.sky.WeatherView;
import com.fenrimex.planariumview.client.sound.MachineSounds;
import com.fenrimex.planariumview.client.sound.OutsideAmbience;
import com.fenrimex.planariumview.client.sound.OutsideRecordClient;
import com.fenrimex.planariumview.client.sound.OutsideSoundClient;
import com.fenrimex.planariumview.core.network.OutsideViewDeltaPayload;
import com.fenrimex.planariumview.core.network.OutsideViewPayload;
import com.fenrimex.planariumview.integration.puddle_flood.PuddlesCompat;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reception des decors et leur cycle de vie.
 */
final class SceneryReceiver {

    /**
     * Logs under the ClientView category, so messages from this class share that logger name.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(ClientView.class);

    private SceneryReceiver() {}

    // --- Etat lie a la reception ---

    static StructureTemplate pendingTemplate;
    /**
     * Light and info travel with pendingTemplate; every path that sets the template sets these two
     * as well.
     */
    static byte[] pendingLight;
    static OutsideViewPayload pendingInfo;
    private static StructureTemplate lastTemplate;
    /** Derniere photo recue du decor (base de comparaison pour les patchs). */
    private static CompoundTag lastTemplateTag;
    /**
     * Light of the latest full snapshot; new patches and rebuilds start from it.
     */
    private static byte[] lastLight;
    /** Patch en attente, applique par le cycle normal. */
    static Map<BlockPos, SceneryPatcher.BlockChange> pendingPatch;
    /**
     * Follow the newest snapshot merged into the patch; deltas leave them unchanged.
     */
    static byte[] pendingPatchLight;
    static OutsideViewPayload pendingPatchInfo;
    /**
     * Summed diff time of all merged results; reset whenever the pending patch is dropped.
     */
    static long pendingDiffNanos;

    /**
     * Thread dedie a la comparaison client des photos, pour ne pas bloquer le rendu. Un resultat
     * devenu perime (diffGeneration changee pendant le calcul) est abandonne.
     */
    private static final ExecutorService DIFF_THREAD = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "Planarium Panorama - comparaison du decor");
        // Daemon so the worker never keeps the JVM alive; lower priority so it yields to the
        // render thread.
        t.setDaemon(true);
        t.setPriority(Thread.NORM_PRIORITY - 1);
        return t;
    });
    /**
     * Bumped by every full build, rebuild and render disposal; a diff or delta captured under an
     * older value is dropped in onDiffReady.
     */
    private static int diffGeneration;
    /** Blocs recus par delta depuis la derniere photo complete. */
    private static final Map<BlockPos, SceneryPatcher.BlockChange> deltaOverlay = new HashMap<>();

    // --- Reception du decor ---

    /** Recoit une photo complete du decor : patch par comparaison si possible, sinon reconstruction complete. */
    static void receive(OutsideViewPayload payload) {
        if (!payload.active()) {
            dispose();   // decor desactive : on libere tout
            return;
        }

        // Changement de dimension ou de rayon : on repart d'un decor vierge. Sans dimension
        // courante, un rendu restant est aussi libere.
        boolean switched = SceneryState.currentDim != null && !SceneryState.currentDim.equals(payload.pocketDim());
        boolean resized = SceneryState.currentDim != null && SceneryState.currentRadius != payload.radius();
        // Disposal runs before patchable is computed: it nulls renderData and pendingTemplate, so
        // a switch or resize always ends in a full build.
        if (switched || resized || (SceneryState.currentDim == null && SceneryState.renderData != null)) disposeRender();
        /*
         * Patch possible quand un rendu existe, qu'aucune reconstruction n'est en attente et que
         * l'origine et les biomes sont inchanges; sinon reconstruction complete.
         */
        boolean patchable = SceneryState.renderData != null && pendingTemplate == null && lastTemplateTag != null
                && SceneryState.latestInfo != null
                && Objects.equals(SceneryState.latestInfo.origin(), payload.origin())
                && Objects.equals(SceneryState.latestInfo.biomePalette(), payload.biomePalette())
                && Arrays.equals(SceneryState.latestInfo.biomes(), payload.biomes());
        SceneryState.currentDim = payload.pocketDim();
        SceneryState.currentRadius = payload.radius();
        // Previous snapshot, taken before lastTemplateTag is overwritten; the diff compares it
        // with the new one.
        CompoundTag base = lastTemplateTag;
        /* Positions touchees par les deltas depuis la derniere photo, transmises a la comparaison. */
        java.util.Set<BlockPos> overlayPositions = new java.util.HashSet<>(deltaOverlay.keySet());
        // The new snapshot already holds those blocks, so the overlay is emptied; their positions
        // still go to the diff.
        deltaOverlay.clear();
        lastTemplateTag = payload.template();
        SceneryState.latestInfo = payload;
        WeatherView.set(payload);
        /* La lumiere suit toujours la derniere photo complete. */
        lastLight = payload.light();

        if (patchable) {
            // Comparaison en tache de fond; le resultat est applique sur le thread client.
            lastTemplate = null;
            // Captured now, so any rebuild or disposal before the result arrives makes it stale.
            int generation = diffGeneration;
            net.minecraft.nbt.CompoundTag next = payload.template();
            try {
                DIFF_THREAD.execute(() -> {
                    long start = System.nanoTime();
                    java.util.Map<net.minecraft.core.BlockPos, SceneryPatcher.BlockChange> diff = null;
                    try {
                        diff = SceneryPatcher.diffTemplates(base, next, overlayPositions);
                    } catch (Exception e) {
                        LOGGER.debug("[Planarium View] Comparaison des photos impossible; reconstruction complete", e);
                    }
                    // A null result here makes onDiffReady fall back to a full build.
                    java.util.Map<net.minecraft.core.BlockPos,
                            SceneryPatcher.BlockChange> result = diff;
                    long nanos = System.nanoTime() - start;
                    // onDiffReady touches client state, so it is posted to the client thread.
                    net.minecraft.client.Minecraft.getInstance().execute(() ->
                            onDiffReady(generation, payload.pocketDim(), payload, result, nanos));
                });
                // Skips the full build; it only happens later if the diff fails or is stale.
                return;
            } catch (java.util.concurrent.RejectedExecutionException e) {
                // Tache refusee : reconstruction complete.
            }
        }

        scheduleFullBuild();
    }

    /** Prepare une reconstruction complete depuis la derniere photo. */
    private static void scheduleFullBuild() {
        // Bumped first, even without a snapshot, so any diff still in flight is discarded.
        diffGeneration++;
        if (lastTemplateTag == null) return;
        StructureTemplate template = SceneryPatcher.loadTemplate(lastTemplateTag);
        pendingPatch = null;
        pendingPatchLight = null;
        pendingPatchInfo = null;
        pendingDiffNanos = 0L;
        // Runs after the patch fields are cleared, so deltas received since the snapshot survive
        // the rebuild as a fresh patch.
        reapplyOverlay();
        pendingTemplate = template;
        pendingLight = lastLight;
        pendingInfo = SceneryState.latestInfo;
        // Kept so rebuild and farRingArrived can reuse it without parsing the tag again.
        lastTemplate = template;
    }

    /**
     * Applique le resultat d'une comparaison ou d'un delta : fusion dans le patch en attente, ou
     * reconstruction complete si la comparaison a echoue ou si le patch depasserait 4096 blocs.
     * Les resultats perimes sont ignores.
     */
    private static void onDiffReady(int generation, ResourceLocation dim, OutsideViewPayload payload,
                                    java.util.Map<BlockPos, SceneryPatcher.BlockChange> diff, long nanos) {
        // Stale when a rebuild or disposal happened since capture, or the view moved to another
        // dimension.
        if (generation != diffGeneration || SceneryState.currentDim == null || !SceneryState.currentDim.equals(dim)) return;
        // Example: 4000 pending plus 200 new is 4200 > 4096, so full build. A first result is
        // never capped, since pendingPatch is then null.
        if (diff == null || (pendingPatch != null && pendingPatch.size() + diff.size() > 4096)) {
            scheduleFullBuild();
            return;
        }
        if (pendingPatch == null) {
            // LinkedHashMap keeps changes in arrival order.
            pendingPatch = new java.util.LinkedHashMap<>();
            // A new patch starts from the latest snapshot's light and info; deltas bring none of
            // their own.
            pendingPatchLight = lastLight;
            pendingPatchInfo = SceneryState.latestInfo;
        }
        // Les patchs successifs remplacent simplement les positions deja presentes.
        pendingPatch.putAll(diff);
        // Only snapshot diffs carry a payload; deltas pass null and keep the current light and
        // info.
        if (payload != null) {
            pendingPatchLight = payload.light();
            pendingPatchInfo = payload;
        }
        pendingDiffNanos += nanos;
    }

    /** Reinjecte les deltas recus depuis la derniere photo dans le patch en attente. */
    private static void reapplyOverlay() {
        if (deltaOverlay.isEmpty()) return;
        // Replaces any pending patch outright; callers clear the patch fields before calling.
        pendingPatch = new java.util.LinkedHashMap<>(deltaOverlay);
        pendingPatchLight = lastLight;
        pendingPatchInfo = SceneryState.latestInfo;
    }

    /** Delta de blocs envoye par le serveur : applique comme patch sur le decor affiche, sans
     *  comparaison. Une divergence se corrige a la prochaine photo. */
    static void receiveDelta(OutsideViewDeltaPayload delta) {
        // Applies only to the scenery shown: same dimension, radius and origin, and only after a
        // first snapshot.
        if (SceneryState.currentDim == null || !SceneryState.currentDim.equals(delta.pocketDim())
                || SceneryState.currentRadius != delta.radius()
                || SceneryState.latestInfo == null
                || !java.util.Objects.equals(SceneryState.latestInfo.origin(), delta.origin())
                || lastTemplateTag == null) return;

        java.util.Map<BlockPos, SceneryPatcher.BlockChange> changes = new java.util.LinkedHashMap<>();
        try {
            net.minecraft.nbt.ListTag blocks = delta.changes().getList("blocks", net.minecraft.nbt.Tag.TAG_COMPOUND);
            for (int i = 0; i < blocks.size(); i++) {
                net.minecraft.nbt.CompoundTag tag = blocks.getCompound(i);
                BlockPos pos = SceneryPatcher.readPos(tag);
                // Entries without a readable position are skipped; the rest of the delta still
                // applies.
                if (pos == null) continue;
                // A missing state or nbt compound is stored as null in the change.
                net.minecraft.world.level.block.state.BlockState state = tag.contains("state",
                        net.minecraft.nbt.Tag.TAG_COMPOUND)
                        ? net.minecraft.nbt.NbtUtils.readBlockState(
                                net.minecraft.core.registries.BuiltInRegistries.BLOCK.asLookup(),
                                tag.getCompound("state")) : null;
                net.minecraft.nbt.CompoundTag nbt = tag.contains("nbt",
                        net.minecraft.nbt.Tag.TAG_COMPOUND) ? tag.getCompound("nbt") : null;
                changes.put(pos, new SceneryPatcher.BlockChange(state, nbt));
            }
        } catch (Exception e) {
            // Delta illisible : on attend la prochaine photo complete plutot que d'afficher faux.
            LOGGER.debug("[Planarium View] Blocs changes illisibles; ignores jusqu'a la prochaine photo", e);
            return;
        }
        if (changes.isEmpty()) return;

        // Recorded so a later full build can reapply it and the next snapshot's diff rechecks
        // these positions.
        deltaOverlay.putAll(changes);

        // Passe par le thread de comparaison pour rester apres les comparaisons en cours; si la
        // tache est refusee, application directe.
        java.util.Map<BlockPos, SceneryPatcher.BlockChange> result = changes;
        // Captured now; a rebuild before the task runs makes this delta stale, and the rebuild
        // reapplies it from the overlay.
        int generation = diffGeneration;
        ResourceLocation dim = delta.pocketDim();
        try {
            DIFF_THREAD.execute(() -> net.minecraft.client.Minecraft.getInstance().execute(() ->
                    onDiffReady(generation, dim, null, result, 0L)));
        } catch (java.util.concurrent.RejectedExecutionException e) {
            onDiffReady(generation, dim, null, result, 0L);
        }
    }

    /**
     * Full rebuild from the kept snapshot with all sections forced. Scenery is untouched when
     * there is no snapshot or no dimension, but mini lights are always rebuilt.
     */
    static void rebuild() {
        // Photo pas encore chargee : on la charge.
        if (lastTemplate == null && lastTemplateTag != null)
            lastTemplate = SceneryPatcher.loadTemplate(lastTemplateTag);
        // Reconstruction totale depuis la photo conservee, toutes sections forcees; tout patch en
        // vol est abandonne.
        if (lastTemplate != null && SceneryState.currentDim != null) {
            pendingPatch = null;
            pendingDiffNanos = 0L;
            diffGeneration++;
            reapplyOverlay();
            pendingTemplate = lastTemplate;
            pendingLight = lastLight;
            pendingInfo = SceneryState.latestInfo;
            SceneryMeshes.forceAllSections = true;
        }
        MiniLight.rebuildAll();
    }

    /**
     * Anneau lointain recu : reconstruction complete depuis la derniere photo, toutes sections forcees.
     */
    static void farRingArrived() {
        // Needs a shown render, a snapshot (parsed or not) and a current dimension.
        if (SceneryState.renderData == null || (lastTemplate == null && lastTemplateTag == null) || SceneryState.currentDim == null) return;
        if (lastTemplate == null) lastTemplate = SceneryPatcher.loadTemplate(lastTemplateTag);
        pendingPatch = null;
        pendingDiffNanos = 0L;
        diffGeneration++;
        reapplyOverlay();
        pendingTemplate = lastTemplate;
        pendingLight = lastLight;
        pendingInfo = SceneryState.latestInfo;
        SceneryMeshes.forceAllSections = true;
    }

    /**
     * All per-server client state is dropped on logout.
     */
    static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        ViewPrefsSender.reset();
        MachineSounds.clear();
        OutsideRecordClient.clear();
        SceneryParticles.clear();
        SceneryBubbles.clear();
        MiniParticles.clear();
        dispose();
        OutsideMobs.logout();
        MiniLight.clear();
        MiniEntities.clear();
        SubLevelView.clear();
        LunarClient.clear();
    }

    /**
     * Full teardown including the kept snapshot, so the next receive can never patch and always
     * builds from scratch.
     */
    static void dispose() {
        OutsideFluidView.clearImmersion();
        SubLevelView.clearOutside();
        FarRing.clear();         // decor disparu
        NeighborPockets.clear();
        // Reset so the next far ring is treated as unknown size.
        FarRing.knownRadius = 0;
        FlightView.clear();
        CloudView.clear();
        ClientView.shownEdge = -1f;
        disposeRender();
        lastTemplate = null;
        lastTemplateTag = null;
        lastLight = null;
        SceneryState.lastInfo = null;
        SceneryState.latestInfo = null;
        OutsideAmbience.clear();
        SkySync.clear();
        WeatherView.clear();
        WallColors.clear();
        GiantSprites.clear();
        OutsideMobs.clear();
        OutsideSoundClient.clear();
        ProjectorLighting.clear();
    }

    /**
     * Drops GPU data and pending work but keeps the last snapshot. Clears currentDim, which the
     * next receive sets again.
     */
    private static void disposeRender() {
        SceneryMobOcclusion.clear();
        SceneryHooks.clearSceneryFrame();
        SceneryParticles.cancelHues();
        PuddlesCompat.clear();
        GiantEntities.clear();
        SceneryPatcher.sceneryEntityLight.clear();
        // Chaque mesh GPU est libere et retire avant de poser un nouvel etat.
        releaseRenderData(SceneryState.renderData);
        for (SceneryMeshes.SectionMesh mesh : SceneryMeshes.sectionMeshes.values()) mesh.close();
        SceneryMeshes.sectionMeshes.clear();
        SceneryMeshes.failedSections.clear();
        SceneryMeshes.pendingSections.clear();
        SceneryMeshes.pendingSectionSet.clear();
        SceneryMeshes.pendingSectionStates = java.util.Map.of();
        SceneryMeshes.pendingSectionData = null;
        SceneryMeshes.renderedLight = null;
        SceneryMeshes.renderedBiomes = null;
        SceneryMeshes.renderedOrigin = null;
        SceneryMeshes.renderedBiomePalette = null;
        SceneryState.renderData = null;
        pendingPatch = null;
        pendingPatchLight = null;
        pendingPatchInfo = null;
        pendingDiffNanos = 0L;
        // Invalidates diffs and deltas still in flight for the old render.
        diffGeneration++;
        deltaOverlay.clear();
        // Fresh maps are assigned, not cleared, so a map already handed out
        // (neighborPocketsChanged stores currentSectionStates as pendingSectionStates) keeps its
        // contents.
        SceneryPatcher.statePosByPos = new java.util.HashMap<>(); SceneryMeshes.currentSectionStates = new java.util.HashMap<>();
        SceneryMeshes.builtViewRadius = -1;
        pendingTemplate = null;
        SceneryMeshes.forceAllSections = false;
        SceneryState.currentDim = null;
    }

    /** Libere les donnees de rendu Ars compilees. */
    static void releaseRenderData(PlanariumRenderer.StructureRenderData data) {
        // Null accepted: nothing compiled yet.
        if (data == null) return;
        com.fenrimex.planariumview.integration.ars_nouveau.ArsRenderData.free(data);
    }

    // --- Poches voisines ---

    /** Poches voisines changees : remet en file les sections contenant un Planarium. */
    static void neighborPocketsChanged(ResourceLocation dim) {
        // The diff thread does not run here; this checks the view still shows that dimension.
        if (SceneryState.currentDim == null || !SceneryState.currentDim.equals(dim)) return;   // panorama ferme/deplace entre-temps
        if (pendingTemplate != null) {
            // Reconstruction deja en attente : toutes les sections seront reconstruites.
            SceneryMeshes.forceAllSections = true;
            return;
        }
        if (SceneryState.renderData == null) return;   // decor pas encore pose : son arrivee portera tout
        // Met en file les sections contenant un Planarium.
        for (java.util.Map.Entry<SceneryMeshes.SectionPos, java.util.List<CulledStatePos>> section
                : SceneryMeshes.currentSectionStates.entrySet()) {
            // Only sections holding an Ars Planarium block are requeued.
            if (section.getValue().stream()
                    .noneMatch(s -> s.state.getBlock() instanceof com.hollingsworth.arsnouveau.common.block.Planarium)) continue;
            // pendingSectionSet keeps each section queued at most once.
            if (SceneryMeshes.pendingSectionSet.add(section.getKey()))
                SceneryMeshes.pendingSections.addLast(section.getKey());
        }
        if (!SceneryMeshes.pendingSections.isEmpty()) {
            // Queued sections are built against the current render data and section states.
            SceneryMeshes.pendingSectionData = SceneryState.renderData;
            SceneryMeshes.pendingSectionStates = SceneryMeshes.currentSectionStates;
        }
    }
}
