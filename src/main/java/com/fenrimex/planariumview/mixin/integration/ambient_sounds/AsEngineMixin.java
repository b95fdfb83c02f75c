/*
 * Lets AmbientSoundsCompat substitute the dimension that Ambient Sounds' AmbientEngine reports for
 * a level.
 */
package com.fenrimex.planariumview.mixin.integration.ambient_sounds;

import com.fenrimex.planariumview.integration.ambient_sounds.AmbientSoundsCompat;

import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Lets the compat layer replace the dimension returned by {@code AmbientEngine.getDimension(Level)}.
 */
@Pseudo
@Mixin(targets = "team.creative.ambientsounds.engine.AmbientEngine", remap = false)
public abstract class AsEngineMixin {
    /**
     * The callback is typed as Object, so this class needs no compile-time reference to the
     * Ambient Sounds dimension type.
     */
    @Inject(method = "getDimension", at = @At("HEAD"), cancellable = true, require = 0)
    private void planariumview$outsideDimension(final Level level, final CallbackInfoReturnable<Object> callbackInfo) {
        // The compat layer receives the engine itself, not the level argument.
        Object dimension = AmbientSoundsCompat.dimension(this);
        // A null result means no override, and the original lookup runs.
        if (dimension != null) callbackInfo.setReturnValue(dimension);
    }
}
