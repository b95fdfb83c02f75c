/*
 * Replaces the dimension reported by the ambient-sound engine with the one AmbientSoundsCompat
 * picks for this engine instance. When the compat returns null, the engine's own lookup runs.
 */
package com.fenrimex.planariumview.mixin.compat;

import com.fenrimex.planariumview.compat.AmbientSoundsCompat;

import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * {@code AmbientEngine.getDimension} renvoie la dimension extérieure fournie
 * par {@link AmbientSoundsCompat} lorsqu'il y en a une.
 */
@Pseudo
@Mixin(targets = "team.creative.ambientsounds.engine.AmbientEngine", remap = false)
public abstract class AsEngineMixin {

    @Inject(method = "getDimension", at = @At("HEAD"), cancellable = true, require = 0)
    private void planariumview$outsideDimension(Level level, CallbackInfoReturnable<Object> cir) {
        // The value is handled as Object, so it must match the engine's own return type at the
        // caller. The level argument is ignored whenever a value comes back.
        Object swapped = AmbientSoundsCompat.dimension(this);
        if (swapped != null) {
            cir.setReturnValue(swapped);
        }
    }
}
