/*
 * Hands three ClientLevel queries to SkySync while syncing is on. Each HEAD injector cancels with
 * SkySync's value when its check passes and otherwise lets vanilla run untouched. effects checks
 * isActive, while sky colour and darkening check skyActive.
 */
package com.fenrimex.planariumview.mixin.client;

import com.fenrimex.planariumview.client.sky.SkySync;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.DimensionSpecialEffects;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(ClientLevel.class)
public abstract class ClientLevelMixin {
	/**
	 * Supplies the synced dimension effects while sky sync is active.
	 */
	@Inject(method = "effects", at = @At("HEAD"), cancellable = true)
	private void planariumview$effects(CallbackInfoReturnable<DimensionSpecialEffects> cir) {
		if (SkySync.isActive((ClientLevel) (Object) this)) {
			cir.setReturnValue(SkySync.jarEffects());
		}
	}

	/**
	 * Supplies the synced sky colour while the sky is synced.
	 */
	@Inject(method = "getSkyColor", at = @At("HEAD"), cancellable = true)
	private void planariumview$skyColor(Vec3 pos, float partialTick, CallbackInfoReturnable<Vec3> cir) {
		ClientLevel level = (ClientLevel) (Object) this;
		if (SkySync.skyActive(level)) {
			cir.setReturnValue(SkySync.skyColor(level));
		}
	}

	/**
	 * The vanilla sky darkening curve, fed with the synced rain and thunder levels.
	 */
	@Inject(method = "getSkyDarken", at = @At("HEAD"), cancellable = true)
	private void planariumview$skyDarken(float partialTick, CallbackInfoReturnable<Float> cir) {
		ClientLevel level = (ClientLevel) (Object) this;
		if (!SkySync.skyActive(level)) {
			return;
		}
		float timeOfDay = level.getTimeOfDay(partialTick);
		// At noon the cosine is 1, which gives -1.2, clamped to 0 and then inverted to 1. At
		// midnight it is -1, which gives 2.8, clamped to 1 and then inverted to 0.
		float brightness = 1.0f - (Mth.cos(timeOfDay * ((float) Math.PI * 2)) * 2.0f + 0.2f);
		brightness = Mth.clamp(brightness, 0.0f, 1.0f);
		brightness = 1.0f - brightness;
		// Full rain and full thunder each remove 5/16, so a fully stormy noon gives 11/16 × 11/16
		// ≈ 0.473.
		brightness *= 1.0f - SkySync.rainLevel(level) * 5.0f / 16.0f;
		brightness *= 1.0f - SkySync.thunderLevel(level) * 5.0f / 16.0f;
		// Maps the result onto 0.2 to 1.0, so a clear noon returns 1.0 and the darkest sky returns
		// 0.2.
		cir.setReturnValue(brightness * 0.8f + 0.2f);
	}
}
