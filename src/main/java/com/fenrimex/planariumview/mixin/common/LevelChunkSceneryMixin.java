/*
 * Hooks the chunk-level block write so that ServerView.markSceneryDirty receives the level,
 * position, old state and new state of each block change. It only reads the result of the write
 * and never alters or cancels it.
 */
package com.fenrimex.planariumview.mixin.common;

import com.fenrimex.planariumview.server.ServerView;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Marks the scenery dirty whenever a chunk block state actually changes, at the chunk write point.
 */
@Mixin(LevelChunk.class)
public abstract class LevelChunkSceneryMixin {
    /**
     * The chunk's owning level, forwarded so ServerView knows which level changed.
     */
    @Shadow
    @Final
    private Level level;

    @Inject(method = "setBlockState", at = @At("RETURN"))
    private void planariumview$markSceneryDirty(final BlockPos pos, final BlockState state, final boolean moved,
                                                final CallbackInfoReturnable<BlockState> callbackInfo) {
        // Vanilla returns the state that was replaced, or null when it made no write.
        BlockState previous = callbackInfo.getReturnValue();
        // Null results and equal states are skipped, so only real changes reach ServerView.
        if (previous == null || previous.equals(state)) return;
        ServerView.markSceneryDirty(this.level, pos, previous, state);
    }
}
