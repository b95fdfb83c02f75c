package com.fenrimex.planariumview.mixin.integration.flywheel;

import com.fenrimex.planariumview.integration.flywheel.FlywheelCompat;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Flywheel's light data; {@code collectSection} is targeted by name with {@code require=0}. */
@Mixin(targets = "dev.engine_room.flywheel.backend.engine.LightDataCollector",
        remap = false)
public abstract class FwLightDataCollectorMixin {

    /** Lets the bottle raise the light of each collected section. */
    @Inject(method = "collectSection", at = @At("TAIL"), require = 0)
    private void planariumview$jarLight(long ptr, long section,
            CallbackInfo ci) {
        // Runs at TAIL, after Flywheel has collected this section's light at the given pointer.
        FlywheelCompat.boostSection(ptr, section);
    }
}
