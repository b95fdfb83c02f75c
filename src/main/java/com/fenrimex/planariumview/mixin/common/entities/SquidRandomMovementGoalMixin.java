/*
 * Keeps observed squids swimming by rewriting the idle time that the squid's random movement goal
 * reads in tick.
 */
package com.fenrimex.planariumview.mixin.common.entities;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;
import com.fenrimex.planariumview.server.entities.OutsideMobsServer;

import net.minecraft.world.entity.animal.Squid;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Targeted by name because the goal is a nested class of Squid.
 */
@Mixin(targets = "net.minecraft.world.entity.animal.Squid$SquidRandomMovementGoal")
public abstract class SquidRandomMovementGoalMixin {
    /**
     * The goal's owning squid, tested for observation.
     */
    @Shadow
    @Final
    private Squid squid;

    /**
     * While the squid is observed, an idle time above 100 is reported as 0 so it keeps swimming.
     */
    @ModifyExpressionValue(method = "tick", at = @At(value = "INVOKE", target = "Lnet/minecraft/world/entity/animal/Squid;getNoActionTime()I"))
    private int planariumview$swimWhileObserved(final int noActionTime) {
        // The test is strict, so 101 becomes 0 for an observed squid while 100 passes through.
        // Because of &&, observed is only queried above 100.
        if (noActionTime > 100 && OutsideMobsServer.observed(this.squid)) return 0;
        return noActionTime;
    }
}
