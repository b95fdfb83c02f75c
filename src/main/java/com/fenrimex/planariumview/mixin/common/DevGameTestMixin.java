/*
 * Lets a JVM system property turn off NeoForge game tests: isGametestEnabled reports false when
 * planariumview.disableGameTests is true, and otherwise its own check runs.
 */
package com.fenrimex.planariumview.mixin.common;

import net.neoforged.neoforge.gametest.GameTestHooks;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = GameTestHooks.class, remap = false)
public abstract class DevGameTestMixin {
    @Inject(method = "isGametestEnabled", at = @At("HEAD"), cancellable = true)
    private static void planariumview$disableDevelopmentGameTests(final CallbackInfoReturnable<Boolean> callbackInfo) {
        // Boolean.getBoolean is true only when the property's value equals "true", ignoring case,
        // so an unset property changes nothing.
        if (Boolean.getBoolean("planariumview.disableGameTests")) {
            callbackInfo.setReturnValue(false);
        }
    }
}
