/*
 * Three hooks into YACLScreen, each passing the screen's config to ConfigScreen: one at Escape
 * handling, one after reset and one on close.
 */
package com.fenrimex.planariumview.mixin.integration.yacl;

import com.fenrimex.planariumview.core.config.ConfigScreen;

import dev.isxander.yacl3.gui.YACLScreen;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Makes Escape always close Planarium's config screen. */
@Mixin(value = YACLScreen.class, remap = false)
public abstract class YaclEscapeMixin {

    @Inject(method = "shouldCloseOnEsc", at = @At("HEAD"), cancellable = true, require = 0)
    private void planariumview$alwaysClose(CallbackInfoReturnable<Boolean> ci) {
        // Other YACL screens keep their own Escape rule, since the original method still runs for
        // them.
        if (ConfigScreen.isOurs(((YACLScreen) (Object) this).config)) {
            ci.setReturnValue(true);
        }
    }

    /**
     * Runs after cancelOrReset finishes on any YACL screen. There is no isOurs check here, so
     * ConfigScreen.applyPending gets every screen's config.
     */
    @Inject(method = "cancelOrReset", at = @At("TAIL"), require = 0)
    private void planariumview$afterReset(CallbackInfo ci) {
        ConfigScreen.applyPending(((YACLScreen) (Object) this).config);
    }

    /**
     * At HEAD, before YACL's own close logic, ConfigScreen.onClosed is called with the config; as
     * with the reset hook, there is no isOurs check.
     */
    @Inject(method = "onClose", at = @At("HEAD"), require = 0)
    private void planariumview$closed(CallbackInfo ci) {
        ConfigScreen.onClosed(((YACLScreen) (Object) this).config);
    }
}
