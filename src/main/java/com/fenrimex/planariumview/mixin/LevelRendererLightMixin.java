package com.fenrimex.planariumview.mixin;

import com.fenrimex.planariumview.client.jar.SubLevelLight;

import net.minecraft.client.renderer.LevelRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Lets {@link SubLevelLight} rewrite the packed light that
 *  getLightColor(level, state, pos) returns for blocks in jar worlds; a changed
 *  value is then retagged through ClTag. */
@Mixin(value = LevelRenderer.class, priority = 900)
public abstract class LevelRendererLightMixin {

    /* Client levels, vanilla chunk regions and Sodium's LevelSlice (matched by
     * class name, so Sodium need not be present). */
    private static boolean planariumview$isJarWorld(net.minecraft.world.level.BlockAndTintGetter level) {
        // Vanilla client levels and chunk render regions are matched by type.
        if (level instanceof net.minecraft.client.multiplayer.ClientLevel
                || level instanceof net.minecraft.client.renderer.chunk.RenderChunkRegion) return true;
        // Sodium's slice is matched by exact class name, so subclasses of it are not matched.
        return level != null && level.getClass().getName().equals(
                "net.caffeinemc.mods.sodium.client.world.LevelSlice");
    }

    /**
     * The full descriptor pins the (level, state, pos) overload. Priority 900 is below Mixin's
     * default of 1000.
     */
    @Inject(method = "getLightColor(Lnet/minecraft/world/level/BlockAndTintGetter;Lnet/minecraft/world/level/block/state/BlockState;Lnet/minecraft/core/BlockPos;)I",
            at = @At("RETURN"), cancellable = true, require = 0)
    private static void planariumview$jarLight(net.minecraft.world.level.BlockAndTintGetter level,
                                               net.minecraft.world.level.block.state.BlockState state,
                                               net.minecraft.core.BlockPos pos,
                                               CallbackInfoReturnable<Integer> cir) {
        // Other block getters keep the vanilla packed light.
        if (!planariumview$isJarWorld(level)) return;
        int packed = cir.getReturnValueI();
        int next = SubLevelLight.packedLight(packed, pos);
        // Retagging happens only when SubLevelLight changed the value. An unchanged value skips
        // ClTag entirely.
        if (next != packed) {
            // Live client levels and baked chunk views are retagged differently.
            if (level instanceof net.minecraft.client.multiplayer.ClientLevel) {
                next = com.fenrimex.planariumview.compat.ClTag.retagJar(next, level, pos);
            } else {
                // RenderChunkRegion and Sodium's LevelSlice both take the baked path.
                next = com.fenrimex.planariumview.compat.ClTag.retagBakedJar(next, level, pos);
            }
            cir.setReturnValue(next);
        }
    }
}
