/*
 * Passes each DS dimension library to DsAltitude.setLibrary at the end of its constructor, once
 * its fields are set. With require = 0, the hook is skipped if no matching constructor is found.
 */
package com.fenrimex.planariumview.mixin.integration.dynamic_surroundings;

import com.fenrimex.planariumview.integration.dynamic_surroundings.DsAltitude;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Conserve la librairie des dimensions de DSurround pour {@link DsAltitude}.
 */
@Mixin(targets = "org.orecruncher.dsurround.config.libraries.impl.DimensionLibrary", remap = false)
public abstract class DsDimensionLibraryMixin {

    @Inject(method = "<init>", at = @At("TAIL"), require = 0)
    private void planariumview$keep(CallbackInfo ci) {
        DsAltitude.setLibrary(this);
    }
}
