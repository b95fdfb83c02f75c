/*
 * Stops Dynamic Surroundings from skipping scenery sounds in its sound processor. The
 * shouldIgnoreSound check is forced to false for any sound that SceneryReverb handles, so those
 * sounds reach the reverb path that DsSoundFxMixin redirects. Every other sound keeps the original
 * decision.
 */
package com.fenrimex.planariumview.mixin.integration.dynamic_surroundings;

import com.fenrimex.planariumview.client.scenery.SceneryReverb;
import com.fenrimex.planariumview.core.diagnostics.Alternative;

import net.minecraft.client.resources.sounds.SoundInstance;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(targets = {
        "org.orecruncher.dsurround.runtime.audio.SoundFXProcessor",
        "org.orecruncher.dsurround.runtime.audio.EnhancedSoundProcessor"
}, remap = false)
public abstract class DsSoundProcessorMixin {

    @Inject(method = "shouldIgnoreSound", at = @At("HEAD"), cancellable = true, require = 0)
    @Alternative("ds_ignore_sound")
    private static void planariumview$processScenery(SoundInstance sound, CallbackInfoReturnable<Boolean> cir) {
        // Only sounds that SceneryReverb handles are changed. A false result here never makes the
        // processor ignore a sound it would otherwise process.
        if (SceneryReverb.handles(sound))
            cir.setReturnValue(false);
    }

}
