/*
 * Takes over two random block picks in the targeted puddle placement utility. When the level
 * passed in implements PuddlesCompat.SceneryLevel, its own randomSurface or randomPosition result
 * replaces the original one; for any other level the original method runs.
 */
package com.fenrimex.planariumview.mixin.integration.puddle_flood;

import com.fenrimex.planariumview.integration.puddle_flood.PuddlesCompat;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Lets scenery levels pick their own random placement positions. */
@Pseudo
@Mixin(targets = "pigcart.puddleflood.ClientBlockPlacementUtil", remap = false)
public abstract class PfPlacementMixin {

    @Inject(method = "getRandomHeightmapPos", at = @At("HEAD"), cancellable = true, require = 0)
    private static void planariumview$surface(Level level, BlockPos.MutableBlockPos scratch,
            CallbackInfoReturnable<BlockState> ci) {
        // The caller's scratch position goes straight to the scenery level, whose returned block
        // state becomes the method's result.
        if (level instanceof PuddlesCompat.SceneryLevel scenery) {
            ci.setReturnValue(scenery.randomSurface(scratch));
        }
    }

    @Inject(method = "getRandomPosition", at = @At("HEAD"), cancellable = true, require = 0)
    private static void planariumview$position(Level level, BlockPos.MutableBlockPos scratch,
            int range, CallbackInfoReturnable<BlockState> ci) {
        // range is forwarded unchanged; how it bounds the choice is up to the scenery level.
        if (level instanceof PuddlesCompat.SceneryLevel scenery) {
            ci.setReturnValue(scenery.randomPosition(scratch, range));
        }
    }
}
