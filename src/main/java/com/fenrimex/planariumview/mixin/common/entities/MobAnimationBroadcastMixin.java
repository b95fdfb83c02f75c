/*
 * Taps both ServerChunkCache entity broadcast methods at HEAD. OutsideMobsServer.capture sees each
 * entity and packet before vanilla sends it on. The hook never cancels, so normal delivery to
 * tracking players is unchanged.
 */
package com.fenrimex.planariumview.mixin.common.entities;

import com.fenrimex.planariumview.server.entities.OutsideMobsServer;

import net.minecraft.network.protocol.Packet;
import net.minecraft.server.level.ServerChunkCache;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ServerChunkCache.class)
public abstract class MobAnimationBroadcastMixin {
    // Both broadcast paths hand their entity packets to the outside mob capture.
    @Inject(method = { "broadcast", "broadcastAndSend" }, at = @At("HEAD"))
    private void planariumview$mobAnimation(final Entity entity, final Packet<?> packet,
                                            final CallbackInfo callbackInfo) {
        // Runs for every broadcast packet of any entity type, so any filtering is left to capture.
        OutsideMobsServer.capture(entity, packet);
    }
}
