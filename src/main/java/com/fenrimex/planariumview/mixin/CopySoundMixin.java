/*
 * Routes sounds through MachineSounds.capture before the sound manager handles them. Both play and
 * queueTickingSound are hooked at their head, and a true result cancels the call so the manager
 * never starts that sound. A false result lets the call proceed unchanged.
 */
package com.fenrimex.planariumview.mixin;

import com.fenrimex.planariumview.client.sound.MachineSounds;

import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.resources.sounds.TickableSoundInstance;
import net.minecraft.client.sounds.SoundManager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Offers every played and queued ticking sound to {@link MachineSounds};
 *  sounds it captures are not played by the sound manager. */
@Mixin(SoundManager.class)
public abstract class CopySoundMixin {

    @Inject(method = "play", at = @At("HEAD"), cancellable = true)
    private void planariumview$previewSound(SoundInstance sound, CallbackInfo ci) {
        if (MachineSounds.capture(sound)) ci.cancel();
    }

    /**
     * Ticking sounds enter through this separate method, so they need their own hook to be offered
     * for capture.
     */
    @Inject(method = "queueTickingSound", at = @At("HEAD"), cancellable = true)
    private void planariumview$previewLoop(TickableSoundInstance sound, CallbackInfo ci) {
        if (MachineSounds.capture(sound)) ci.cancel();
    }
}
