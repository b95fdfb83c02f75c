/*
 * Hooks the return of LevelChunk.setBlockState to report real changes. The returned value is the
 * state that was replaced. Only when it is present and differs from the new state are the chunk's
 * level, the position and both states passed to ServerView.
 */
package com.fenrimex.planariumview.mixin;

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

/** Reports every block-state change in a chunk to
 *  {@link ServerView#markSceneryDirty}. */
@Mixin(LevelChunk.class)
public abstract class LevelChunkSceneryMixin {
    /**
     * Shadowed so that the report names the level this chunk belongs to.
     */
    @Shadow @Final private Level level;

    @Inject(method = "setBlockState", at = @At("RETURN"))
    private void planariumview$markSceneryDirty(
            BlockPos pos, BlockState state, boolean isMoving, CallbackInfoReturnable<BlockState> cir) {
        BlockState previous = cir.getReturnValue();
        // Null returns are skipped, and so are equal states, so an unchanged block is never
        // reported.
        if (previous != null && !previous.equals(state)) {
            ServerView.markSceneryDirty(level, pos, previous, state);
        }
    }
}
