package com.fenrimex.planariumview.mixin.common;

import com.fenrimex.planariumview.server.ServerView;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Hands every level event (jukebox start and stop, block sounds) to the outside view, so it can
 * reach the pockets watching this level.
 */
@Mixin(ServerLevel.class)
public abstract class ServerLevelEventMixin {
    @Inject(method = "levelEvent", at = @At("HEAD"))
    private void planariumview$levelEvent(final Player player, final int type, final BlockPos pos, final int data,
                                          final CallbackInfo callbackInfo) {
        ServerView.onLevelEvent((ServerLevel) (Object) this, player, type, pos, data);
    }
}
