/*
 * Keeps the light array the server sends for each jar dimension and uses it to prepare the jar's
 * miniature. receive stores the array, passes it to PlanariumFloor and drops the cached
 * StructureRenderData for that dimension so the renderer builds a new one. apply then runs on that
 * fresh data: it finds the dimension by template, collects sprites and floor emitters, and
 * installs a LitRenderingWorld when light data or biome colors call for one. rebuildAll drops
 * every cached miniature the same way, and clear empties this class's map and PlanariumFloor's
 * state.
 */
package com.fenrimex.planariumview.client.mini;

import com.hollingsworth.arsnouveau.client.renderer.tile.PlanariumRenderer;
import com.hollingsworth.arsnouveau.common.block.tile.PlanariumTile;
import com.fenrimex.planariumview.client.scenery.GiantSprites;
import com.fenrimex.planariumview.client.scenery.LitRenderingWorld;
import com.fenrimex.planariumview.core.config.Config;
import com.fenrimex.planariumview.core.network.MiniLightPayload;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

import org.slf4j.Logger;

public final class MiniLight {
    private MiniLight() {}
    private static final Logger LOGGER = LogUtils.getLogger();
    // Lumière reçue du serveur pour chaque dimension de bocal
    private static final Map<ResourceLocation, byte[]> LIGHT = new HashMap<>();

    public static void receive(MiniLightPayload payload) {
        LIGHT.put(payload.pocketDim(), payload.light());
        PlanariumFloor.setLight(payload.pocketDim(), payload.light());

        // On jette la miniature en cache pour qu'elle soit reconstruite avec la nouvelle lumière
        ResourceKey<Level> key = ResourceKey.create(Registries.DIMENSION, payload.pocketDim());
        // Removing the entry, rather than editing it, leaves the renderer with no data for this
        // key, so it builds a new miniature that goes through apply with the new light.
        PlanariumRenderer.StructureRenderData cached = PlanariumRenderer.structureRenderData.remove(key);
        if (cached != null) {
            try {
                PlanariumRenderer.clearByteBuffers(cached);
                // The removed data is no longer held by the map, so its byte buffers and vertex
                // buffers are freed here; a failure is only logged, since the entry is already
                // gone.
                for (VertexBuffer b : cached.vertexBuffers.values()) b.close();
            } catch (Exception e) {
                LOGGER.debug("[Planarium View] Erreur en liberant la miniature", e);
            }
        }
    }

    public static void clear() {
        LIGHT.clear();
        PlanariumFloor.clear();
    }

    // Prépare une miniature fraîchement construite pour le gabarit donné
    public static void apply(PlanariumRenderer.StructureRenderData newData, StructureTemplate template) {
        if (newData.statePosCache == null) return; // grotte vide : rien à éclairer

        for (Map.Entry<ResourceKey<Level>, PlanariumTile.ClientDimEntry> e : PlanariumTile.clientTemplates.entrySet()) {
            // The dimension is found by template identity, not equality; if no entry holds this
            // exact template, nothing is prepared.
            if (e.getValue().template() != template) continue;

            GiantSprites.collectMini(newData);

            // Lumières de sol du bocal
            try {
                PlanariumFloor.setEmitters(e.getKey().location(), newData.statePosCache);
            } catch (Exception ex) {
                LOGGER.debug("[Planarium View] Lumieres du bocal ignorees", ex);
            }

            // With both options off, no wrapper is set, so fakeRenderingWorld keeps whatever the
            // new data already held.
            if (!Config.realLighting() && !Config.biomeColors()) return; // vanilla : pas de monde factice

            // With real lighting off and biome colors on, light is null, so the wrapper is still
            // built for tints but gets no setLight call.
            byte[] light = Config.realLighting() ? LIGHT.get(e.getKey().location()) : null;
            if (light != null || Config.biomeColors()) {
                LitRenderingWorld wrapper = new LitRenderingWorld(
                        Minecraft.getInstance().level, newData.statePosCache);
                if (light != null) wrapper.setLight(light, MiniLightPayload.SIZE_X, MiniLightPayload.SIZE_Y, MiniLightPayload.SIZE_Z);
                newData.fakeRenderingWorld = wrapper;
            }
            // Only the first matching dimension is handled.
            return;
        }
    }

    // Jette toutes les miniatures pour qu'elles soient reconstruites (changement de config)
    public static void rebuildAll() {
        // The keys are copied first so that the loop can remove entries without iterating over the
        // live key set.
        List<ResourceKey<Level>> keys = new ArrayList<>(PlanariumRenderer.structureRenderData.keySet());
        for(ResourceKey<Level> k: keys) {
            PlanariumRenderer.StructureRenderData data = PlanariumRenderer.structureRenderData.remove(k);
            if (data == null) continue;
            try {
                PlanariumRenderer.clearByteBuffers(data);
                for (VertexBuffer b : data.vertexBuffers.values()) b.close();
            } catch (Exception e) {
                LOGGER.debug("[Planarium View] Erreur en liberant la miniature", e);
            }
        }
    }
}
