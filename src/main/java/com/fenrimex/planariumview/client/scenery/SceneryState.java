package com.fenrimex.planariumview.client.scenery;

import com.hollingsworth.arsnouveau.client.renderer.tile.PlanariumRenderer;
import com.fenrimex.planariumview.core.network.OutsideViewPayload;

import net.minecraft.resources.ResourceLocation;

/**
 * Static state of the scenery shown, shared by the scenery classes.
 */
final class SceneryState {

    private SceneryState() {}

    /**
     * Null when no scenery is shown; disposeRender resets it.
     */
    static ResourceLocation currentDim;
    /** Rayon du decor affiche. */
    static int currentRadius;
    /** Donnees de rendu Ars du decor affiche. */
    static PlanariumRenderer.StructureRenderData renderData;
    static OutsideViewPayload lastInfo;
    static OutsideViewPayload latestInfo;
}
