/*
 * Post-processes LevelRenderer's static packed-light lookup for views that count as the jar world.
 * The vanilla result is passed through SubLevelLight. Only if that changes it is the value
 * retagged by ClTag and returned. A live ClientLevel goes through retagJar, while chunk-build
 * regions and Sodium slices go through retagBakedJar. Priority 900 is below the Mixin default of
 * 1000.
 */
package com.fenrimex.planariumview.mixin.client;

import com.fenrimex.planariumview.client.jar.SubLevelLight;
import com.fenrimex.planariumview.integration.contraption_lights.ClTag;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.chunk.RenderChunkRegion;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Applies the sub-level light to packed light values and retags changed values for contraption lights.
 */
@Mixin(value = LevelRenderer.class, priority = 900)
public abstract class LevelRendererLightMixin {
    // Sodium's `LevelSlice` is matched by class name so Sodium need not be present.
    private static boolean planariumview$isJarWorld(BlockAndTintGetter level) {
        // && binds tighter than ||, so the null check guards only the class-name test. A null
        // level fails every branch and yields false.
        return level instanceof ClientLevel || level instanceof RenderChunkRegion
                || level != null
                && level.getClass().getName().equals("net.caffeinemc.mods.sodium.client.world.LevelSlice");
    }

    @Inject(
            method = "getLightColor(Lnet/minecraft/world/level/BlockAndTintGetter;Lnet/minecraft/world/level/block/state/BlockState;Lnet/minecraft/core/BlockPos;)I",
            at = @At("RETURN"), cancellable = true, require = 0
    )
    private static void planariumview$jarLight(BlockAndTintGetter level, BlockState state, BlockPos pos,
                                                 CallbackInfoReturnable<Integer> cir) {
        // Any other BlockAndTintGetter keeps vanilla's light untouched.
        if (!planariumview$isJarWorld(level)) return;
        int packed = cir.getReturnValueI();
        int next = SubLevelLight.packedLight(packed, pos);
        // An unchanged value skips retagging and the vanilla return stands, so ClTag only sees
        // values that SubLevelLight altered.
        if (next != packed) {
            if (level instanceof ClientLevel) {
                // Only a ClientLevel is read live. The else branch covers the chunk-build region
                // and the Sodium slice, which are the other views let through by the jar-world
                // check.
                next = ClTag.retagJar(next, level, pos);
            } else {
                next = ClTag.retagBakedJar(next, level, pos);
            }
            cir.setReturnValue(next);
        }
    }
}
