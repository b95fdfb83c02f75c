package com.fenrimex.planariumview.mixin;

import com.hollingsworth.arsnouveau.client.renderer.tile.PlanariumRenderer;
import com.fenrimex.planariumview.client.mini.MiniLight;

import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Après la construction des données de rendu d'une structure, on y applique
 * l'éclairage réel calculé à partir du modèle.
 */
@Mixin(value = PlanariumRenderer.StructureRenderData.class, remap = false)
public abstract class StructureRenderDataMixin {

    /**
     * TAIL runs once the constructor has filled the render data, so MiniLight works on finished
     * data. With require = 0, loading goes on if the constructor cannot be matched.
     */
    @Inject(method = "<init>", at = @At("TAIL"), require = 0)
    private void planariumview$realLight(StructureTemplate template, long lastUpdatedAt, CallbackInfo ci) {
        MiniLight.apply((PlanariumRenderer.StructureRenderData) (Object) this, template);
    }
}
