package com.fenrimex.planariumview.mixin.client;

import com.fenrimex.planariumview.client.sky.SkySync;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.OptionalLong;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.level.dimension.DimensionType;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(DimensionType.class)
public abstract class DimensionTypeMixin {
	/**
	 * The client level using this dimension type, when called on the render thread and its sky is synced;
	 * otherwise null.
	 */
	private static ClientLevel planariumview$level(Object self) {
		// Calls from any other thread get null and so keep vanilla values.
		if (!RenderSystem.isOnRenderThread()) {
			return null;
		}
		ClientLevel level = Minecraft.getInstance().level;
		// Compared by identity: only the instance held by the current client level is overridden,
		// never an equal type used by another level.
		if (level != null && level.dimensionType() == self && SkySync.skyActive(level)) {
			return level;
		}
		return null;
	}

	/**
	 * Uses the synced time of day.
	 */
	@Inject(method = "timeOfDay", at = @At("HEAD"), cancellable = true)
	private void planariumview$timeOfDay(long dayTime, CallbackInfoReturnable<Float> cir) {
		ClientLevel level = planariumview$level(this);
		if (level != null) {
			cir.setReturnValue(SkySync.timeOfDay(level));
		}
	}

	@Inject(method = "moonPhase", at = @At("HEAD"), cancellable = true)
	private void planariumview$moonPhase(long dayTime, CallbackInfoReturnable<Integer> cir) {
		ClientLevel level = planariumview$level(this);
		if (level != null) {
			cir.setReturnValue(SkySync.moonPhase(level));
		}
	}

	/**
	 * Fixes the time to the synced vanilla ticks while the level is in weather scope. Optional hook
	 * ({@code require = 0}).
	 */
	@Inject(method = "fixedTime", at = @At("HEAD"), cancellable = true, require = 0)
	private void planariumview$fixedTime(CallbackInfoReturnable<OptionalLong> cir) {
		ClientLevel level = planariumview$level(this);
		// Outside weather scope nothing is set, and vanilla's fixed time is kept.
		if (level != null && SkySync.inWeatherScope(level)) {
			cir.setReturnValue(OptionalLong.of(SkySync.vanillaTicks(level)));
		}
	}
}
