/*
 * Reports each squid ink burst to OutsideMobsServer by hooking the start of Squid.spawnInk.
 * Vanilla ink spawning still runs afterwards.
 */
package com.fenrimex.planariumview.mixin.common.entities;

import com.fenrimex.planariumview.server.entities.OutsideMobsServer;

import net.minecraft.world.entity.animal.Squid;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Squid.class)
public abstract class SquidInkMixin {
    /**
     * Captures the ink burst whenever the squid spawns ink.
     */
    @Inject(method = "spawnInk", at = @At("HEAD"))
    private void planariumview$ink(final CallbackInfo callbackInfo) {
        // The cast through Object is needed because the mixin class is not a Squid at compile
        // time.
        OutsideMobsServer.captureInk((Squid) (Object) this);
    }
}
