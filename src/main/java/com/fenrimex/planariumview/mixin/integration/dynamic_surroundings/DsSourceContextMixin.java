package com.fenrimex.planariumview.mixin.integration.dynamic_surroundings;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.fenrimex.planariumview.client.scenery.SceneryReverb;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;

@Pseudo
@Mixin(targets = "org.orecruncher.dsurround.runtime.audio.SourceContext", remap = false)
public abstract class DsSourceContextMixin {

    /**
     * The scope spans the whole updateImpl call, so the DsSoundFxMixin redirections see the
     * scenery context throughout.
     */
    @WrapMethod(method = "updateImpl", require = 0)
    private void planariumview$sceneryScope(Operation<Void> original) {
        try {
            // Open the scenery scope for this source before the update runs.
            try {
                // After a failed begin, end() runs here and again in finally, so end() must
                // tolerate being called with no scope open.
                SceneryReverb.begin(this);
            } catch (RuntimeException | LinkageError e) {
                // A failed begin leaves no scope open; the update still runs unmodified.
                SceneryReverb.end();
            }
            original.call();
        } finally {
            // Closes the scope even if the update throws, so no context leaks into later sounds.
            SceneryReverb.end();
        }
    }

}
