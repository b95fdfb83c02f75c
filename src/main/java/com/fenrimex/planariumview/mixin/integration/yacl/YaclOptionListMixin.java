/*
 * Injects at the return of YACL's option list getRowWidth and, only when the owning screen shows
 * this mod's config, lowers any width above ConfigScreen.ROW_WIDTH to that value. require = 0 lets
 * loading go on even if the target method is not found.
 */
package com.fenrimex.planariumview.mixin.integration.yacl;

import com.fenrimex.planariumview.core.config.ConfigScreen;

import dev.isxander.yacl3.gui.OptionListWidget;
import dev.isxander.yacl3.gui.YACLScreen;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Limite la largeur des lignes d'option YACL pour la config : la largeur
 * de ligne calculée est plafonnée à 320. Hors config, intact. */
@Mixin(value = OptionListWidget.class, remap = false)
public abstract class YaclOptionListMixin {

    @Shadow
    @Final
    private YACLScreen yaclScreen;

    @Inject(method = "getRowWidth", at = @At("RETURN"), cancellable = true,
            require = 0)
    private void planariumview$narrow(CallbackInfoReturnable<Integer> cir) {
        // The null test guards the shadowed screen field, and widths at or below the limit pass
        // through unchanged. getReturnValueI reads the returned value as an int.
        if (yaclScreen != null
                && ConfigScreen.isOurs(yaclScreen.config)
                && cir.getReturnValueI() > ConfigScreen.ROW_WIDTH) {
            cir.setReturnValue(ConfigScreen.ROW_WIDTH);
        }
    }
}
