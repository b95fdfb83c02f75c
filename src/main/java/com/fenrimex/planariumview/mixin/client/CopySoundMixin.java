/*
 * Intercepts SoundManager at the head of both the play and queueTickingSound methods.
 * MachineSounds.capture decides per sound, and a true result stops vanilla from handling that
 * sound. Sounds it declines pass through unchanged.
 */
package com.fenrimex.planariumview.mixin.client;

import com.fenrimex.planariumview.client.sound.MachineSounds;

import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.resources.sounds.TickableSoundInstance;
import net.minecraft.client.sounds.SoundManager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(SoundManager.class)
public abstract class CopySoundMixin {
	/**
	 * Cancels every sound that {@code MachineSounds} captures, on both the play and the ticking-sound entry points.
	 */
	@Inject(method = "play", at = @At("HEAD"), cancellable = true)
	private void planariumview$previewSound(SoundInstance sound, CallbackInfo ci) {
		if (MachineSounds.capture(sound)) {
			ci.cancel();
		}
	}

	/**
	 * Covers sounds queued for ticking, which arrive through this method rather than through play.
	 */
	@Inject(method = "queueTickingSound", at = @At("HEAD"), cancellable = true)
	private void planariumview$previewLoop(TickableSoundInstance sound, CallbackInfo ci) {
		if (MachineSounds.capture(sound)) {
			ci.cancel();
		}
	}
}
