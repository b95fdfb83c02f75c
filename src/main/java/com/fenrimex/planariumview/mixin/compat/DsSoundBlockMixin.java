/*
 * Stops DSurround's sound blocking from silencing scenery sounds. At the head of
 * shouldBlockSoundPlay the hook forces a false answer when outside ambience is enabled in Config
 * and OutsideSoundClient classes the sound as scenery.
 */
package com.fenrimex.planariumview.mixin.compat;

import com.fenrimex.planariumview.client.sound.OutsideSoundClient;
import com.fenrimex.planariumview.config.Config;

import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.resources.ResourceLocation;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(targets = "org.orecruncher.dsurround.sound.SoundInstanceHandler", remap = false)
public abstract class DsSoundBlockMixin {

    @Unique
    private static final ResourceLocation WATER_AMBIENT =
            ResourceLocation.withDefaultNamespace("block.water.ambient");

    @Inject(method = "shouldBlockSoundPlay", at = @At("HEAD"), cancellable = true, require = 0)
    private static void planariumview$letSceneryThrough(SoundInstance sound,
            CallbackInfoReturnable<Boolean> ci) {
        // Ambient water is left out, so the original blocking decision still applies to that sound
        // even when it counts as scenery.
        if (Config.outsideAmbience()
                && OutsideSoundClient.isScenery(sound)
                && !WATER_AMBIENT.equals(sound.getLocation())) {
            ci.setReturnValue(false);
        }
    }
}
