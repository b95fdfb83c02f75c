package com.fenrimex.planariumview.mixin.client;

import com.fenrimex.planariumview.client.scenery.SceneryParticles;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.WaterDropParticle;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/** A scenery drop (rain, splash) meets the scenery's block at its foot, not the real level's. */
@Mixin(WaterDropParticle.class)
public abstract class WaterDropParticleMixin {
	@Redirect(method = "tick", at = @At(value = "INVOKE", target = "Lnet/minecraft/client/multiplayer/ClientLevel;getBlockState(Lnet/minecraft/core/BlockPos;)Lnet/minecraft/world/level/block/state/BlockState;"), require = 0)
	private BlockState planariumview$sceneryBlock(ClientLevel level, BlockPos pos) {
		// Null means the drop is not carried by a scenery, and the real level answers.
		BlockState scenery = SceneryParticles.blockAt((Particle) (Object) this);
		return scenery != null ? scenery : level.getBlockState(pos);
	}
}
