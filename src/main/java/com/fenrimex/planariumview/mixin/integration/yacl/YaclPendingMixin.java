/*
 * Hooks YACL's option-change handler just before it calls the category tab's updateButtons. For
 * this mod's config it applies pending values at once and clears the pending flag, so the flag is
 * already false when that button refresh runs.
 */
package com.fenrimex.planariumview.mixin.integration.yacl;

import com.fenrimex.planariumview.core.config.ConfigScreen;

import dev.isxander.yacl3.api.YetAnotherConfigLib;
import dev.isxander.yacl3.gui.YACLScreen;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** La config applique aussitôt chaque changement et ne garde aucun
 * changement en attente. Hors config, intact. */
@Mixin(value = YACLScreen.class, remap = false)
public abstract class YaclPendingMixin {

    @Shadow
    @Final
    public YetAnotherConfigLib config;

    @Shadow
    private boolean pendingChanges;

    @Inject(method = "onOptionChanged",
            at = @At(value = "INVOKE",
                    target = "Ldev/isxander/yacl3/gui/YACLScreen$CategoryTab;updateButtons()V"),
            require = 0)
    private void planariumview$noPending(CallbackInfo ci) {
        // Screens for other configs keep YACL's default pending behaviour.
        if (ConfigScreen.isOurs(this.config)) {
            ConfigScreen.applyPending(this.config);
            this.pendingChanges = false;
        }
    }
}
