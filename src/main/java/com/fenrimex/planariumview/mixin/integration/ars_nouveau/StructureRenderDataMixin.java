/*
 * Injects at the tail of the StructureRenderData constructor, so MiniLight.apply runs once all
 * fields are assigned, with the new render data and the StructureTemplate it was built from. The
 * updateDelayMs argument is not used here, and require = 0 lets loading go on if the constructor
 * does not match.
 */
package com.fenrimex.planariumview.mixin.integration.ars_nouveau;

import com.hollingsworth.arsnouveau.client.renderer.tile.PlanariumRenderer;
import com.fenrimex.planariumview.client.mini.MiniLight;

import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

// Applique l'éclairage réel à chaque nouvelle donnée de rendu de structure.
@Mixin(value = PlanariumRenderer.StructureRenderData.class, remap = false)
public abstract class StructureRenderDataMixin {

    @Inject(method = "<init>", at = @At("TAIL"), require = 0)
    private void planariumview$realLight(StructureTemplate template, long updateDelayMs, CallbackInfo ci) {
        MiniLight.apply((PlanariumRenderer.StructureRenderData) (Object) this, template);
    }
}
