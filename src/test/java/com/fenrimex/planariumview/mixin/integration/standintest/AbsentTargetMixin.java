package com.fenrimex.planariumview.mixin.integration.standintest;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Test mixin of an optional mod that is not installed. */
@Mixin(targets = "org.standintest.Absent", remap = false)
public class AbsentTargetMixin {
    @Inject(method = "run", at = @At("HEAD"))
    private void planariumview$run(CallbackInfo ci) {
    }
}
