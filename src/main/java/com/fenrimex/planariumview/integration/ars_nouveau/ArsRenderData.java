package com.fenrimex.planariumview.integration.ars_nouveau;

import com.hollingsworth.arsnouveau.client.renderer.tile.PlanariumRenderer;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.logging.LogUtils;

import org.slf4j.Logger;

/** Gestion du cycle de vie des ressources de rendu publiées par Ars Nouveau. */
public final class ArsRenderData {
    private static final Logger LOGGER = LogUtils.getLogger();

    private ArsRenderData() {
    }

    /** Ferme les buffers GPU et libere les caches CPU d'un rendu Planarium. */
    public static void free(final PlanariumRenderer.StructureRenderData data) {
        // Null data is a no-op.
        if (data == null) return;
        // Any step that throws skips every step after it, and the error is logged only at debug
        // level.
        try {
            // Each mesh is closed before the map is cleared; null entries are skipped.
            for (MeshData meshData : data.meshDatas.values())
                if (meshData != null) meshData.close();
            data.meshDatas.clear();
            data.sortStates.clear();
            data.bufferBuilders.clear();
            for (ByteBufferBuilder builder : data.builders.values())
                builder.close();
            for (VertexBuffer vertexBuffer : data.vertexBuffers.values())
                vertexBuffer.close();
        } catch (RuntimeException | LinkageError e) {
            LOGGER.debug("[Planarium Panorama] Erreur en liberant un rendu d'Ars", e);
        }
    }
}
