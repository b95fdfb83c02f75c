package com.fenrimex.planariumview.mixin.common.entities;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;
import com.fenrimex.planariumview.server.entities.OutsideMobsServer;

import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.goal.RandomStrollGoal;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;

/**
 * While a mob is observed, an idle time of 100 or more is reported as 0 so the mob keeps strolling.
 */
@Mixin(RandomStrollGoal.class)
public abstract class RandomStrollGoalMixin {
    /**
     * The goal's mob, checked for observation before its idle time is changed.
     */
    @Shadow
    @Final
    protected PathfinderMob mob;

    // Match getNoActionTime() on either owner; one of the targets must resolve.
    @ModifyExpressionValue(method = "canUse", at = {
            @At(value = "INVOKE", target = "Lnet/minecraft/world/entity/PathfinderMob;getNoActionTime()I"),
            @At(value = "INVOKE", target = "Lnet/minecraft/world/entity/LivingEntity;getNoActionTime()I") }, require = 1)
    private int planariumview$strollWhileObserved(final int noActionTime) {
        // The cheap threshold test comes first. Idle time 99 passes through unchanged; 100 or more
        // becomes 0 only while the mob is observed.
        if (noActionTime < 100 || !OutsideMobsServer.observed(this.mob)) return noActionTime;
        return 0;
    }
}
